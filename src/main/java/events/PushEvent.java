/*
 * Carries one push item to EventBus subscribers in final fields that are set once by the
 * constructor.
 */
package events;

import org.json.JSONObject;

/**
 * A received push item forwarded to the open screen: {@code type} 104 (message to the
 * tracker), 105 (status), 106 (pairing refused), 107 (tracker network failure), with the
 * item's JSON data, the tracker photo file and the notification texts.
 */
public class PushEvent {

    public final int type;
    /**
     * The JSONObject itself is mutable, and the same instance reaches every subscriber, so a
     * change made by one subscriber is seen by the others.
     */
    public final JSONObject data;
    public final String photo;
    public final String title;
    public final String message;
    public final String summary;

    public PushEvent(int type, JSONObject data, String photo, String title, String message, String summary) {
        this.type = type;
        this.data = data;
        this.photo = photo;
        this.title = title;
        this.message = message;
        this.summary = summary;
    }
}
