/*
 * Bundles a request id, its JSON reply and the tracker's id, message and photo file into final
 * fields set once.
 */
package events;

import org.json.JSONObject;

/**
 * Successful REST result of ParseDotComApi2, posted to the open screen with the request id
 * (100-103 or a push item id) and the tracker it concerns.
 */
public class VolleyResultOkEvent {

    public final int requestType;
    /**
     * The parsed reply is a mutable JSONObject, shared by every subscriber that receives this
     * event.
     */
    public final JSONObject response;
    public final String message;
    public final String objectId;
    public final String photoFile;

    public VolleyResultOkEvent(int requestType, JSONObject response, String message, String objectId, String photoFile) {
        this.requestType = requestType;
        this.response = response;
        this.message = message;
        this.objectId = objectId;
        this.photoFile = photoFile;
    }
}
