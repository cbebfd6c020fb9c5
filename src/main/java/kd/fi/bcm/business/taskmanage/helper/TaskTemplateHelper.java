package kd.fi.bcm.business.taskmanage.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;

/** Reads, deletes, enables/disables and copies task templates (bcm_tasktemplate). */
public class TaskTemplateHelper {

    /** The templates (id, number, name, enable, type, model) with these ids. */
    public static DynamicObjectCollection getDynByIds(List<Object> ids) {
        return QueryServiceHelper.query(TaskTemplateModel.ENTITY, "id,number,name,enable,type,model",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Deletes the templates and their activities. */
    public static void delete(List<Object> ids) {
        DeleteServiceHelper.delete(TaskTemplateActModel.ENTITY, new QFilter[]{new QFilter("tasktemplate", "in", ids)});
        DeleteServiceHelper.delete(TaskTemplateModel.ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Sets the templates' enable status to updateEnable (the status value; isEnable tells which it is). */
    public static void updateStatus(List<Object> ids, boolean isEnable, String updateEnable) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String value = updateEnable != null ? updateEnable
                : (isEnable ? TaskTemplateModel.EnableEnum.ENABLE : TaskTemplateModel.EnableEnum.DISABLE).getStatusValue();
        DynamicObject[] rows = BusinessDataServiceHelper.load(TaskTemplateModel.ENTITY, "id,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("enable", value);
        }
        SaveServiceHelper.save(rows);
    }

    /** A copy of the stored template for a task record (see TaskTemplateModel.copyAsNew); null when none. */
    public static TaskTemplateModel copyTaskTemplate(Long templateId) {
        TaskTemplateModel m = TaskTemplateModel.dynToModel(templateId);
        return m == null ? null : m.copyAsNew();
    }
}
