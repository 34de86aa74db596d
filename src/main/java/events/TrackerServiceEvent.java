/*
 * Carries three final values set once by the constructor, so an event cannot change after it is
 * posted.
 */
package events;

/**
 * EventBus message posted by the tracker's services (report, GPS ping, SOS call watch)
 * to the open tracker screens: {@code type} 1-12, a result {@code code} and a text to show.
 */
public class TrackerServiceEvent {

    public final int type;
    public final int code;
    public final String message;

    public TrackerServiceEvent(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }
}
