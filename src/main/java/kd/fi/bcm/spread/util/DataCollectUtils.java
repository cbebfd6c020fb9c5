package kd.fi.bcm.spread.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/** Checks and look-ups for collecting report data from the general ledger. */
public class DataCollectUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Checks that the ledger period of the organisation is closed, as the collection from the general
     * ledger needs when parameter CM042 is off and the report is a monthly management report
     * (scenario MRpt, year FY..., period M_M...). Returns the tip for an open ledger, null when the
     * check passes or does not apply; throws when the ledger service fails.
     */
    public static String checkGlBookClosing(long modelId, String orgNumber, String scenario, String year, String period) {
        if (orgNumber == null || ConfigServiceHelper.getBoolParam(modelId, "CM042")) {
            return null;
        }
        boolean isMonth = "MRpt".equals(scenario) && year != null && year.startsWith("FY") && period != null && period.startsWith("M_M");
        if (!isMonth) {
            return null;
        }
        String glOrg = getDimMemMapByNum(modelId, Collections.singleton(orgNumber), "Entity").get(orgNumber);
        Map<String, Boolean> closed;
        try {
            closed = (Map<String, Boolean>) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService",
                    "isAccountBookCloseBatch", new Object[]{new ArrayList<>(Collections.singletonList(glOrg)), null,
                            year.substring(2), period.substring(3)});
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("总账接口异常, 跳过结账校验 : %s", "DataCollectCheckUtils_6",
                    "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generatekernelMessageInfo(e, 10)));
        }
        if (closed == null) {
            return null;
        }
        List<String> openOrgs = new ArrayList<>(1);
        for (Map.Entry<String, Boolean> e : closed.entrySet()) {
            if (!Boolean.TRUE.equals(e.getValue())) {
                openOrgs.add(e.getKey());
            }
        }
        if (openOrgs.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("%s 组织总账未结账, 不执行取数。", "DataCollectCheckUtils_5",
                "fi-bcm-formplugin", new Object[0]), String.join(",", openOrgs));
    }

    /**
     * Member number to the mapped general ledger member number (bcm_membermapentity: bcmmember to
     * asstmember) for the members of the dimension; a member without a mapping maps to itself.
     */
    public static Map<String, String> getDimMemMapByNum(long modelId, Set<String> memberNumbers, String dimNumber) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return result;
        }
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId), new QFilter("bcmdim.number", "=", dimNumber),
                new QFilter("bcmmember", "in", memberNumbers)};
        for (DynamicObject mapping : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember", filters)) {
            String asst = mapping.getString("asstmember");
            if (asst != null && !asst.isEmpty()) {
                result.putIfAbsent(mapping.getString("bcmmember"), asst);
            }
        }
        for (String number : memberNumbers) {
            result.putIfAbsent(number, number);
        }
        return result;
    }

    public static Map<String, String> getDimMemMapByNum(Long modelId, Set<String> memberNumbers, String dimNumber) {
        return getDimMemMapByNum(modelId == null ? 0L : modelId.longValue(), memberNumbers, dimNumber);
    }
}
