package kd.fi.bcm.business.script;

public class RunScriptRecordUtil {

    public static Long findMemberIdByNumber(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }
}
