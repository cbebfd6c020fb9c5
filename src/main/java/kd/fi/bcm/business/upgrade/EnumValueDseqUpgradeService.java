package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gives the values of each enum item (bcm_enumvalue by enumitemid) the display sequence 1..n: values
 * imported without a sequence (0) come after the others, ties keep their value code order.
 */
public class EnumValueDseqUpgradeService {

    private static final String ENUM_VALUE = "bcm_enumvalue";

    /** Renumbers the sequences; answers how many values got a new one. */
    public static int upgrade() {
        Map<Long, List<DynamicObject>> byItem = new LinkedHashMap<>(16);
        for (DynamicObject value : BusinessDataServiceHelper.load(ENUM_VALUE, "id,enumitemid,enumvalue,dseq", null)) {
            byItem.computeIfAbsent(value.getLong("enumitemid"), k -> new ArrayList<>()).add(value);
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (List<DynamicObject> values : byItem.values()) {
            values.sort(Comparator.comparingInt((DynamicObject v) -> v.getInt("dseq") <= 0 ? Integer.MAX_VALUE : v.getInt("dseq"))
                    .thenComparing(v -> String.valueOf(v.getString("enumvalue"))));
            int seq = 1;
            for (DynamicObject value : values) {
                if (value.getInt("dseq") != seq) {
                    value.set("dseq", seq);
                    changed.add(value);
                }
                seq++;
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
