package kd.fi.bcm.business.serviceHelper;

public class ExpressionServiceHelper {

    public static boolean checkFactorComplete(int arg0, String arg1) {
        // In a formula skeleton each factor is a run of capital letters; the letter at arg0 completes
        // a factor when it is the last capital of its run.
        if (arg1 == null || arg0 < 0 || arg0 >= arg1.length()) {
            return false;
        }
        char c = arg1.charAt(arg0);
        if (c < 'A' || c > 'Z') {
            return false;
        }
        if (arg0 + 1 >= arg1.length()) {
            return true;
        }
        char next = arg1.charAt(arg0 + 1);
        return next < 'A' || next > 'Z';
    }
}
