package kd.fi.bcm.business.integrationnew.util;

import java.util.Map;
import java.util.Set;


public class IsRpaSchemeUtil {

    public static String getMessageDetail(String noEffOrgs) {
        // PENDING formplugin/intergration/scheme/ISRpaSchemeListPlugin.java:620
        return null;
    }

    public static String trimFirstAndLastChar(String runrobot, String text) {
        // PENDING formplugin/intergration/scheme/IsRpaSchemePlugin.java:584; formplugin/intergration/scheme/IsRpaSchemePlugin.java:634
        return null;
    }

    public static void buildJqExportParamMap(long id, Map<String,Map<String,String>> jqOrgMappingsingleMap, Map<String,Set<String>> reportData2OrgMap) {
        // PENDING formplugin/intergration/scheme/ISRpaExecuteParamPlugin.java:895
    }

    public static void buildJqExportParamMap(Long isSchemeId, Map<String,Map<String,String>> jqOrgMappingsingleMap, Map<String,Set<String>> reportData2OrgMap) {
        // PENDING formplugin/report/ReportMultiExportPlugin.java:929; formplugin/report/ReportMultiExportPlugin.java:1851
    }

}
