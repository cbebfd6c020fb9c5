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
    public static String trimFirstAndLastChar(String runrobot, String separator) {
        if (runrobot == null || separator == null || separator.isEmpty()) {
            return runrobot;
        }
        String result = runrobot;
        while (result.startsWith(separator)) {
            result = result.substring(separator.length());
        }
        while (result.endsWith(separator) && !result.isEmpty()) {
            result = result.substring(0, result.length() - separator.length());
        }
        return result;
    }

    /** See buildJqExportParamMap(Long, ...). */
    public static void buildJqExportParamMap(long id, Map<String,Map<String,String>> jqOrgMappingsingleMap, Map<String,Set<String>> reportData2OrgMap) {
        buildJqExportParamMap(Long.valueOf(id), jqOrgMappingsingleMap, reportData2OrgMap);
    }

    /**
     * The scheme's organisation mappings for the export to the JQ system, as its single-member mapping sheet
     * keeps them (bcm_issinglemap): for "organisation number@report data type", the enterprise code (the source
     * member), the company name, the report type code and the report data type; for each report data type,
     * the ids of the organisations mapped under it (the export's report keys name an organisation by its id).
     */
    public static void buildJqExportParamMap(Long isSchemeId, Map<String,Map<String,String>> jqOrgMappingsingleMap, Map<String,Set<String>> reportData2OrgMap) {
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_issinglemap",
                "targmembnumber,targmembid,srcmembnumber,srcmembname,srcreporttype,reportdatatype",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("schemeid", "=", isSchemeId)})) {
            String dataType = row.getString("reportdatatype");
            String org = row.getString("targmembnumber");
            if (dataType == null || dataType.trim().isEmpty() || org == null) {
                continue;
            }
            Map<String, String> mapping = new java.util.HashMap<>(8);
            mapping.put(kd.fi.bcm.common.enums.integration.ExportFileRuleEnum.ENTERPRISECODE.getCode(), row.getString("srcmembnumber"));
            mapping.put(kd.fi.bcm.common.enums.integration.ExportFileRuleEnum.COMPANY_NAME.getCode(), row.getString("srcmembname"));
            mapping.put(kd.fi.bcm.common.enums.integration.ExportFileRuleEnum.REPORTTYPECODE.getCode(), row.getString("srcreporttype"));
            mapping.put(kd.fi.bcm.common.enums.integration.ExportFileRuleEnum.REPORTDATATYPE.getCode(), dataType);
            jqOrgMappingsingleMap.put(org + "@" + dataType, mapping);
            reportData2OrgMap.computeIfAbsent(dataType, k -> new java.util.LinkedHashSet<>()).add(row.getString("targmembid"));
        }
    }

}
