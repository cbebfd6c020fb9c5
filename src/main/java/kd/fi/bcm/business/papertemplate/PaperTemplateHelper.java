package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperTemplateHelper {

    public static void buildTemplateEffectDate(Map<String,Set<Long>> arg0, DynamicObject arg1) {
        // Rebuilds the template's "effective" entry from the edited ranges: key "seq@yearId@applytype@yearscope"
        // -> period ids; one row per period, or one row without period when the group has none.
        if (arg0 == null || arg1 == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection effectives = arg1.getDynamicObjectCollection("effective");
        effectives.clear();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = effectives.getDynamicObjectType();
        new java.util.TreeMap<>(arg0).forEach((key, periodIds) -> {
            String[] split = key.split("@");
            Object year = "null".equals(split[1]) ? null : Long.valueOf(split[1]);
            java.util.List<Long> periods = periodIds == null ? new ArrayList<>() : new ArrayList<>(periodIds);
            if (periods.isEmpty()) {
                periods.add(null);
            }
            for (Long period : periods) {
                DynamicObject effective = new DynamicObject(type);
                effective.set("seq", Integer.parseInt(split[0]));
                effective.set("effectiveyear", year);
                effective.set("effectiveperiod", period);
                effective.set("applytype", split[2]);
                effective.set("yearscope", split.length > 3 ? split[3] : null);
                effectives.add(effective);
            }
        });
    }

    public static boolean checkEffectiveScenario(long arg0, List<Map<String,Object>> arg1) {
        // TODO behaviour
        return false;
    }

    public static void deleteTmplScene(long arg0, Set<Long> arg1) {
        // TODO behaviour
    }

    public static List<DynamicObject> findTmplScene(long arg0, PaperTemplateTypeEnum arg1, Set<Long> arg2) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Object> findTmplScene4Setting(long arg0, PaperTemplateTypeEnum arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static void saveTmplScene(long arg0, PaperTemplateTypeEnum arg1, long arg2, List arg3) {
        // TODO behaviour
    }

    public static void saveTmplScene(long arg0, PaperTemplateTypeEnum arg1, long arg2, ArrayList<Map<String,Object>> arg3) {
        // TODO behaviour
    }
}
