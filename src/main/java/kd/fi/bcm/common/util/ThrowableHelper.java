package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions and stacks for logs and messages.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The exception with its whole stack trace. */
    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }

    /** Same as {@link #toString(Throwable)}. */
    public static String printError(Throwable t) {
        return toString(t);
    }

    private static Throwable rootCause(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static String describe(Throwable t, int lines) {
        StringBuilder sb = new StringBuilder();
        sb.append(t.getClass().getName()).append(": ").append(t.getMessage());
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length && i < lines; i++) {
            sb.append("\n\tat ").append(stack[i]);
        }
        return sb.toString();
    }

    /** The first (innermost) cause of the exception with at most {@code lines} lines of its stack. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int lines) {
        if (t == null) {
            return "";
        }
        return describe(rootCause(t), lines);
    }

    /** The exception and each of its causes, each with at most {@code lines} lines of stack. */
    public static String generatekernelMessageInfo(Throwable t, int lines) {
        if (t == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(describe(t, lines));
        Throwable cause = t.getCause();
        while (cause != null && cause != t) {
            sb.append("\nCaused by: ").append(describe(cause, lines));
            if (cause.getCause() == cause) {
                break;
            }
            cause = cause.getCause();
        }
        return sb.toString();
    }

    /** The current thread's stack, at most {@code level} frames (this method's own frames left out). */
    public static String generateThreadStackTraceMessageInfo(int level) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 2; i < stack.length && shown < level; i++, shown++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("\tat ").append(stack[i]);
        }
        return sb.toString();
    }
}
