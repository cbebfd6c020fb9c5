package kd.fi.bcm.business.integrationnew.util;

import java.util.Map;
import java.util.Set;


public class IsRpaSchemeUtil {

    /** The organisations that were not exported (comma separated), one a line, for the message detail. */
    public static String getMessageDetail(String noEffOrgs) {
        if (noEffOrgs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String org : noEffOrgs.split(",")) {
            String t = org.trim();
            if (!t.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /** The text without the separator repeated at its start and end (",a,b," -> "a,b"). */
    public static String trimFirstAndLastChar(String runrobot, String text) {
        if (runrobot == null || text == null || text.isEmpty()) {
            return runrobot;
        }
        String result = runrobot;
        while (result.startsWith(text)) {
            result = result.substring(text.length());
        }
        while (result.endsWith(text) && !result.isEmpty()) {
            result = result.substring(0, result.length() - text.length());
        }
        return result;
    }

    public static void buildJqExportParamMap(long id, Map<String,Map<String,String>> jqOrgMappingsingleMap, Map<String,Set<String>> reportData2OrgMap) {
        // Missing: the storage of the scheme's JQ org mappings (enterprise code, report type code, data type) is not in this repo.
    }

    public static void buildJqExportParamMap(Long isSchemeId, Map<String,Map<String,String>> jqOrgMappingsingleMap, Map<String,Set<String>> reportData2OrgMap) {
        // Missing: the storage of the scheme's JQ org mappings (enterprise code, report type code, data type) is not in this repo.
    }

}
