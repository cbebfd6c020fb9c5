package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;

/**
 * Brings the investment change types (bcm_invchangetype) to the current form: a type stored without
 * the enable flag is enabled, and a type without a display sequence is put after the others of its
 * model.
 */
public class InvChangeTypeUpgradeService {

    private static final String CHANGE_TYPE = "bcm_invchangetype";

    /** Answers how many change types were brought up to date. */
    public static int upgrade() {
        DynamicObject[] types = BusinessDataServiceHelper.load(CHANGE_TYPE, "id,model,number,enable,dseq", null, "dseq");
        java.util.Map<Long, Integer> lastSeq = new java.util.HashMap<>(16);
        for (DynamicObject type : types) {
            lastSeq.merge(UpgradeIds.idOf(type.get("model")), type.getInt("dseq"), Math::max);
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        Set<Long> models = new HashSet<>(16);
        for (DynamicObject type : types) {
            long modelId = UpgradeIds.idOf(type.get("model"));
            boolean change = false;
            String enable = type.getString("enable");
            if (enable == null || enable.trim().isEmpty()) {
                type.set("enable", "1");
                change = true;
            }
            if (type.getInt("dseq") <= 0) {
                int seq = lastSeq.merge(modelId, 1, Integer::sum);
                type.set("dseq", seq);
                change = true;
            }
            if (change) {
                changed.add(type);
                models.add(modelId);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        models.forEach(InvestServiceHelper::clearInvChangetypeSettingCache);
        return changed.size();
    }
}
