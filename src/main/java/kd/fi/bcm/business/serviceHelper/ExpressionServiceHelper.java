package kd.fi.bcm.business.serviceHelper;

public class ExpressionServiceHelper {

    public static boolean checkFactorComplete(int factorIndex, String pair) {
        // In a formula skeleton each factor is a run of capital letters; the letter at factorIndex completes
        // a factor when it is the last capital of its run.
        if (pair == null || factorIndex < 0 || factorIndex >= pair.length()) {
            return false;
        }
        char c = pair.charAt(factorIndex);
        if (c < 'A' || c > 'Z') {
            return false;
        }
        if (factorIndex + 1 >= pair.length()) {
            return true;
        }
        char next = pair.charAt(factorIndex + 1);
        return next < 'A' || next > 'Z';
    }
}
