/*
 * Checks whether change cases may be enabled. One query finds which cases have any mapping row,
 * and each case without one adds a line naming its number.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.HashSet;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;


public class InvChangeCaseService {

    public InvChangeCaseService(long modelId) {
        // modelId
    }

    /**
     * The reasons the change cases may not be enabled, one per case: a case needs at least one
     * dimension mapping row (bcm_invchangecaseentry). Empty when all may be enabled.
     */
    public StringJoiner enableCheck(HashSet<DynamicObject> cases) {
        StringJoiner result = new StringJoiner("\r\n");
        // A null or empty set gives an empty joiner without running the query.
        if (cases == null || cases.isEmpty()) {
            return result;
        }
        java.util.Set<Long> caseIds = new java.util.HashSet<>(16);
        for (DynamicObject caseObj : cases) {
            caseIds.add(caseObj.getLong("id"));
        }
        // Holds the case ids that appear in at least one entry row; several rows of one case count
        // once.
        java.util.Set<Long> withEntries = new java.util.HashSet<>(16);
        for (DynamicObject entry : kd.bos.servicehelper.QueryServiceHelper.query("bcm_invchangecaseentry", "invchangecase",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("invchangecase", "in", caseIds)})) {
            withEntries.add(entry.getLong("invchangecase"));
        }
        for (DynamicObject caseObj : cases) {
            if (!withEntries.contains(caseObj.getLong("id"))) {
                // Lines are joined with CRLF, one per case that has no mapping row.
                result.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("方案“%s”没有维度映射记录，不能启用。",
                        "InvChangeCaseService_0", "fi-bcm-business", new Object[0]), caseObj.getString("number")));
            }
        }
        return result;
    }

}
