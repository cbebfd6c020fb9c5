// Stand-in for the host platform: a logger that writes to standard error.
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Log {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable t) {
        write("WARN", String.valueOf(t.getMessage()), t);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t.getMessage()), t);
    }

    public boolean isDebugEnabled() {
        return Boolean.getBoolean("stub.log.debug");
    }

    public boolean isInfoEnabled() {
        return true;
    }

    /** Puts the arguments in the message's {} places; a last Throwable argument is printed with its stack. */
    private void write(String level, String msg, Object... args) {
        if ("DEBUG".equals(level) && !isDebugEnabled()) {
            return;
        }
        Throwable thrown = null;
        int n = args == null ? 0 : args.length;
        if (n > 0 && args[n - 1] instanceof Throwable) {
            thrown = (Throwable) args[n - 1];
            n--;
        }
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(msg);
        int from = 0;
        int i = 0;
        while (i < n) {
            int at = text.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(text, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        PrintStream err = System.err;
        synchronized (err) {
            err.println(LocalDateTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName() + "] "
                    + name + " - " + sb);
            if (thrown != null) {
                thrown.printStackTrace(err);
            }
        }
    }
}
