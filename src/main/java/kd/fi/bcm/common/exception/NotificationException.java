package kd.fi.bcm.common.exception;

/**
 * A failure whose message is meant to be shown to the user as a tip, not as an error.
 */
public class NotificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
