/*
 * Finds the EPM client package that matches a requested version or, in latest mode, the newest
 * package above it. Enabled packages visible to the current user are read newest first, and both
 * versions are normalised by upper-casing, removing every V and trimming. compareVersion orders
 * versions segment by segment. In latest mode every newer package is gathered and getLatestVersion
 * returns the last one after sorting, carrying the remarks of all of them.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;

import org.apache.commons.lang3.StringUtils;

public final class ExcelVersionAction {
    private static final String FIELD_VERSION = "version";

    private ExcelVersionAction() {

    }


    public static EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("status", "=", true));
        // A package with no whitelist entry is visible to everyone; otherwise the current user
        // must be listed.
        qFilters.add(new QFilter("userwhitelist.fbasedataid", "=", RequestContext.get().getCurrUserId()).or(new QFilter("userwhitelist.fbasedataid", "is null", null)));
        String selectFields = "id,version,attach.fbasedataid.url url";
        DynamicObjectCollection clientInfos = QueryServiceHelper.query("bcm_epmclient_info", selectFields,
                qFilters.toArray(new QFilter[0]), "version desc");
        //查询版本备注
        //取到当前用户所有有权限的id查询备注
        if (clientInfos.isEmpty()) {
            // No visible package at all yields null, the same as finding no match.
            return null;
        }
        List<Long> ids = clientInfos.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        QFilter idsFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection remarks = QueryServiceHelper.query("bcm_epmclient_info", "id,remark", new QFilter[]{idsFilter});
        Map<Long, String> idToRemarkMap = remarks.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("remark")));
        boolean isLatest = (boolean) param.get("isLatest");
        List<EpmClientVersion> epmVersions = new ArrayList<>(16);
        // Both sides are normalised the same way, e.g. "v1.2.3 " becomes "1.2.3".
        String version = param.get(FIELD_VERSION).toString().toUpperCase().replace("V", "").trim();
        for (DynamicObject clientInfo : clientInfos) {
            //统一大写并去掉版本号中的V
            String versionTarget = clientInfo.getString(FIELD_VERSION).toUpperCase().replace("V", "").trim();
            Long id = clientInfo.getLong("id");
            if (isLatest) {
                // Collects every package strictly newer than the requested one; a version without
                // exactly three segments compares as equal and is never collected, which also
                // ensures getFullVersion always gets three segments.
                if (compareVersion(version, versionTarget) < 0) {
                    EpmClientVersion epmClientVersion = new EpmClientVersion();
                    epmClientVersion.setVersion(clientInfo.getString(FIELD_VERSION));
                    if (idToRemarkMap.containsKey(id)) {
                        epmClientVersion.setRemark(idToRemarkMap.get(id));
                    }
                    epmClientVersion.setUrl(clientInfo.getString("url"));
                    epmClientVersion.setFullVersion(getFullVersion(versionTarget));
                    epmVersions.add(epmClientVersion);
                }
            } else if (version.equals(versionTarget)) {
                EpmClientVersion epmClientVersion = new EpmClientVersion();
                epmClientVersion.setVersion(clientInfo.getString(FIELD_VERSION));
                if (idToRemarkMap.containsKey(id)) {
                    epmClientVersion.setRemark(idToRemarkMap.get(id));
                }
                epmClientVersion.setUrl(clientInfo.getString("url"));
                return epmClientVersion;
            }
        }
        if (isLatest && !epmVersions.isEmpty()) {
            return getLatestVersion(epmVersions);
        }
        return null;
    }

    /**
     * 按照每段值比较版本高低
     */
    private static int compareVersion(String version1, String version2) {
        String[] versionArray1 = version1.split("\\.");
        String[] versionArray2 = version2.split("\\.");
        int diff = 0;
        // Returns a negative, zero or positive value in the manner of compareTo.
        if ((versionArray1.length != 3) || (versionArray2.length != 3)) {
            return diff;
        }
        // For the first two segments a longer string counts as larger and equal lengths compare by
        // characters, e.g. "9" is below "10" by length and "12" below "13" by characters.
        for (int index = 0; index < 2 && (diff = versionArray1[index].length() - versionArray2[index].length()) == 0
                && (diff = versionArray1[index].compareTo(versionArray2[index])) == 0; index++)
            ;
        if (diff == 0) {
            // The third segment is right-padded to four digits and compared as a number, e.g. "5"
            // gives 5000 and "12" gives 1200, so 1.0.5 ranks above 1.0.12; a non-numeric segment
            // makes parseInt throw NumberFormatException.
            String thridStr1 = StringUtils.rightPad(versionArray1[2], 4, "0");
            String thridStr2 = StringUtils.rightPad(versionArray2[2], 4, "0");
            diff = Integer.parseInt(thridStr1) - Integer.parseInt(thridStr2);
        }
        return diff;
    }

    /**
     * 按照0填充规则获取版本全称，前两段左补0、末段右补0至4位
     */
    private static String getFullVersion(String version) {
        // For example "1.2.5" gives "0001.0002.5000".
        String[] versionArray = version.split("\\.");
        String first = StringUtils.leftPad(versionArray[0], 4, "0");
        String second = StringUtils.leftPad(versionArray[1], 4, "0");
        String third = StringUtils.rightPad(versionArray[2], 4, "0");
        return String.format("%s.%s.%s", first, second, third);
    }


    /***
     * 获取比较大的最新版本，并将版本备注做汇总
     */
    private static EpmClientVersion getLatestVersion(List<EpmClientVersion> versions) {
        // Sorting uses EpmClientVersion's natural ordering; remarks are joined in that order with
        // no separator, and the last element, taken as the newest, receives them all.
        Collections.sort(versions);
        String remarks = "";
        for (EpmClientVersion version : versions
        ) {
            if (kd.bos.util.StringUtils.isNotEmpty(version.getRemark())) {
                remarks = remarks.concat(version.getRemark());
            }
        }
        EpmClientVersion latest = versions.get(versions.size() - 1);
        latest.setRemark(remarks);
        return latest;
    }


}
