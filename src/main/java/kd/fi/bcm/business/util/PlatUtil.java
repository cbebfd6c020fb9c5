package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/** Running work in a database transaction, and finding out which method a caller runs in. */
public class PlatUtil {

    private PlatUtil() {
    }

    /**
     * Runs the work in the current transaction (or a new one when there is none); an exception
     * marks the transaction for rollback and is passed on.
     */
    public static void executeWithTX(Consumer<TXHandle> work) {
        run(TX.required(), work);
    }

    /** Runs the work in a new transaction of its own. */
    public static void executeWithTXNew(Consumer<TXHandle> work) {
        run(TX.requiresNew(), work);
    }

    private static void run(TXHandle tx, Consumer<TXHandle> work) {
        try (TXHandle h = tx) {
            try {
                work.accept(h);
            } catch (RuntimeException | Error e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Name of the platform method that started the running request (e.g. "click" or
     * "getLookupList" for a picker): the nearest caller outside the application and the JDK.
     */
    public static String getOpMethod() {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String c = e.getClassName();
            if (!c.startsWith("kd.fi.bcm.") && !c.startsWith("java.") && !c.startsWith("jdk.")
                    && !c.startsWith("sun.")) {
                return e.getMethodName();
            }
        }
        return null;
    }
}
