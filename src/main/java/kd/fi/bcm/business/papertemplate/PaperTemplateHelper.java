package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperTemplateHelper {

    public static void buildTemplateEffectDate(Map<String,Set<Long>> arg0, DynamicObject arg1) {
        // TODO behaviour
    }

    public static boolean checkEffectiveScenario(long arg0, List<Map<String,Object>> arg1) {
        // TODO behaviour
        return false;
    }

    public static void deleteTmplScene(long arg0, Set<Long> arg1) {
        // TODO behaviour
    }

    public static Object findTmplScene(long arg0, PaperTemplateTypeEnum arg1, Set<Long> arg2) {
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
