package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Map;

public class CreateCommonFieldUtil {
    public static List<Map<String, String>> getMembList(String text) {
        // PENDING formplugin/database/MultipleMemberF7BasePlugin.java:1726; formplugin/disclosure/report/DMMultipleMemberF7.java:1125
        return null;
    }

}
