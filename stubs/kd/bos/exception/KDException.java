// Stand-in for the host platform: the platform's base runtime exception, carrying an error code and its message.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args) == null || (args.length == 0 && String.valueOf(errorCode.getMessage()).contains("%s"))
                ? String.valueOf(cause) : format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The message of the code, with the arguments put in where it has %s-style places; else the arguments appended. */
    static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (args == null || args.length == 0) {
            return msg;
        }
        if (msg != null && msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (IllegalFormatException e) {
                // fall through: the message is not a format
            }
        }
        StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
        for (Object arg : args) {
            if (arg != null && !String.valueOf(arg).isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
