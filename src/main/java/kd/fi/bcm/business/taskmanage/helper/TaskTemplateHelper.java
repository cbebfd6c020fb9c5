package kd.fi.bcm.business.taskmanage.helper;

import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaskTemplateHelper {

    public static DynamicObjectCollection getDynByIds(List<Object> ids) {
        // PENDING formplugin/taskmanage/TaskTemplateListPlugin.java:345; formplugin/taskmanage/TaskTemplateListPlugin.java:364
        return null;
    }

    public static void delete(List<Object> ids) {
        // PENDING formplugin/taskmanage/TaskTemplateListPlugin.java:346
    }

    public static void updateStatus(List<Object> ids, boolean isEnable, String updateEnable) {
        // PENDING formplugin/taskmanage/TaskTemplateListPlugin.java:400; formplugin/taskmanage/TaskTemplateConfigPlugin.java:1125
    }

    public static TaskTemplateModel copyTaskTemplate(Long value) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:390
        return null;
    }

}
