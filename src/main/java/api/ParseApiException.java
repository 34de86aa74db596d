/*
 * Checked exception that carries only a message text, with no cause or status field.
 */
package api;

/**
 * Failure of a Parse REST call; for a login the server rejects the message is
 * "404, <response text>".
 */
public class ParseApiException extends Exception {

    public ParseApiException(String message) {
        super(message);
    }
}
