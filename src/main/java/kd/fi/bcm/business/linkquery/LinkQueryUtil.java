package kd.fi.bcm.business.linkquery;

import java.util.Map;

public class LinkQueryUtil {

    public static Map<String,Object> getLinkParam(long arg0, Map<String,String> arg1, Long arg2) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,String> getMatchTemplates(long arg0, Map<String,String> arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean isAllLeaf4DataTrace(String arg0, Map<String,String> arg1) {
        // TODO behaviour
        return false;
    }

    public static boolean isStorage(String arg0, Map<String,String> arg1) {
        // TODO behaviour
        return false;
    }
}
