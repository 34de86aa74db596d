/*
 * Bundles a failed request's id, its VolleyError and the tracker's id, message and photo file into
 * final fields for EventBus subscribers.
 */
package events;

import com.android.volley.VolleyError;

/**
 * Failed REST request of ParseDotComApi2, posted to the open screen with the request id
 * (100-103 or a push item id), the Volley error and the tracker it concerns.
 */
public class VolleyResultErrorEvent {

    /**
     * Uses the same id space as VolleyResultOkEvent, so one request id matches either its success
     * event or its failure event.
     */
    public final int requestType;
    public final VolleyError error;
    public final String message;
    public final String objectId;
    public final String photoFile;

    public VolleyResultErrorEvent(int requestType, VolleyError error, String message, String objectId, String photoFile) {
        this.requestType = requestType;
        this.error = error;
        this.message = message;
        this.objectId = objectId;
        this.photoFile = photoFile;
    }
}
