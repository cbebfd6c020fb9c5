/*
 * Loads what change-case handling works on and names its lock. The selected page-dimension records
 * are loaded in one call and the cases they refer to in a second call, both keyed by id in load
 * order. The lock key joins the model, scenario and year ids.
 */
package kd.fi.bcm.business.invest.changecase;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

public class InvChangeHandleServiceHelper {

    /**
     * The selected page-dimension records (bcm_invcasepagedim) by id, and the change cases
     * (bcm_invchangecaseentity) they refer to by case id.
     */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] selectedKey) {
        Map<Long, DynamicObject> dims = new java.util.LinkedHashMap<>(16);
        Map<Long, DynamicObject> cases = new java.util.LinkedHashMap<>(16);
        // A null or empty selection returns two empty maps without querying.
        if (selectedKey == null || selectedKey.length == 0) {
            return Pair.onePair(dims, cases);
        }
        DynamicObject[] pages = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_invcasepagedim", "*",
                new kd.bos.orm.query.QFilter("id", "in", java.util.Arrays.asList(selectedKey)).toArray());
        // Records that share a case add its id once, so each case is loaded once.
        java.util.Set<Long> caseIds = new java.util.LinkedHashSet<>(16);
        for (DynamicObject page : pages) {
            dims.put(page.getLong("id"), page);
            // The reference may be a loaded object or a raw id. A null reference adds no id, so
            // that record has no entry in the case map.
            Object c = page.get("case");
            if (c instanceof DynamicObject) {
                caseIds.add(((DynamicObject) c).getLong("id"));
            } else if (c != null) {
                caseIds.add(Long.valueOf(c.toString()));
            }
        }
        if (!caseIds.isEmpty()) {
            DynamicObject[] caseObjs = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_invchangecaseentity", "*",
                    new kd.bos.orm.query.QFilter("id", "in", caseIds).toArray());
            for (DynamicObject caseObj : caseObjs) {
                cases.put(caseObj.getLong("id"), caseObj);
            }
        }
        return Pair.onePair(dims, cases);
    }

    /** The lock of change-case handling in a context: by model, scenario and year. */
    public static String getLockKey(ExecuteContext context) {
        // Model, scenario and fiscal year must all be set; ids 1, 2 and 3 give
        // bcm/invchangehandle/1/2/3.
        return "bcm/invchangehandle/" + context.getModel().getId() + "/" + context.getScenario().getId() + "/" + context.getFy().getId();
    }

}
