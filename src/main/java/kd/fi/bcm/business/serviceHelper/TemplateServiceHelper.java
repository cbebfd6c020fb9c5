package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TemplateServiceHelper {

    public static void cacheTemplateWholeModel(TemplateModel[] arg0) {
        // TODO behaviour
    }

    public static Map<Long,Long> getGroupId2LastTempIdMap(long arg0) {
        // TODO behaviour
        return null;
    }

    public static TemplateModel getTemplateModelById(long arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Object,DynamicObject> getTemplates(Object[] arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean isNotFinTemplate(Object arg0) {
        // TODO behaviour
        return false;
    }

    public static void removeTemplateModelCacheByIds(long arg0, Object[] arg1) {
        // TODO behaviour
    }

    public static void removeTemplateModelCacheByIds(String arg0, Object[] arg1) {
        // TODO behaviour
    }
}
