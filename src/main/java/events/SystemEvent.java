/*
 * Carries three values that are fixed at construction and cannot change after posting.
 */
package events;

/**
 * EventBus message posted between the app's screens, services and receivers.
 * {@code type} says what happened, {@code code} carries a result or sub-state and
 * {@code data} an optional value (0, a tracker objectId or phone number, an Integer,
 * a list of permissions, or the pairing request of type 22).
 */
public class SystemEvent {

    public final int type;
    public final int code;
    /**
     * Typed as Object, so receivers cast by type. It can also be 0 or null when the type carries
     * no value.
     */
    public final Object data;

    public SystemEvent(int type, int code, Object data) {
        this.type = type;
        this.code = code;
        this.data = data;
    }
}
