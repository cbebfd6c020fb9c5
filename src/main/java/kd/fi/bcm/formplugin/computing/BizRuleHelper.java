/*
 * Static helpers for business rule state: resetting a model's merge calculation status, and
 * testing whether a rule logic record is marked deleted.
 */
package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.ArrayUtils;

public class BizRuleHelper {

    /**
     * Blocks instantiation, including through reflection, since the class has only static members.
     */
    private BizRuleHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * Loads the model's merge control rows whose calculatestatus is C and whose flowstatus is not
     * C, sets calculatestatus to F on each, and saves them in one update. Nothing is saved when no
     * row matches.
     */
    public static void updateCalculateStatus(String modelId) {
        QFilter qf = new QFilter("model", "=", LongUtil.toLong(modelId));
        qf.and("calculatestatus", "=", "C");
        qf.and("flowstatus", "!=", "C");
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus", qf.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        for (DynamicObject mergeObj : mergeObjs) {
            mergeObj.set("calculatestatus", "F");
        }
        SaveServiceHelper.update(mergeObjs);
    }

    /**
     * True when the record's isdelete value equals the DELETE status of BizRuleLogicStatusEnum.
     */
    public static boolean isDelete (DynamicObject lg){
        return BizRuleLogicStatusEnum.DELETE.getStatus().equals(lg.getString("isdelete"));
    }




}
