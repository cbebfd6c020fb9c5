package kd.fi.bcm.business.util;

public class ProcessUtils {
    /**
     * The process member data is stored under for a process number: the process itself (each
     * process number is its own storage member); null stays null.
     */
    public static String getRealProcess(Object process) {
        return process == null ? null : process.toString();
    }

}
