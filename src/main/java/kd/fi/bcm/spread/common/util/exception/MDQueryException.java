package kd.fi.bcm.spread.common.util.exception;

/**
 * A multidimensional query that cannot be run as asked; the message tells the user why.
 */
public class MDQueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        super(message);
    }
}
