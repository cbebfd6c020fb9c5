package kd.fi.bcm.formplugin.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The save of the task page (bcm_taskconfigedit, TaskConfigPlugin): the page's values become the stored task
 * (bcm_taskconfig). A changed task keeps its id (tablefkid); a new one's long number is its parent's and its own
 * number. The page's description, templates (reporttemplates), tasks before it and reminder choices are kept in the
 * task's fields that TaskConfigPlugin.editModel reads back; the report tasks' status rows follow the templates. The task
 * lists' tasks kept in the common cache (TaskTreeBulider: "bcm_taskconfig_" and the list ids) are dropped, so My tasks reads
 * the saved task.
 */
public class TaskConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject task : e.getDataEntities()) {
            long id = Long.parseLong(task.getString("tablefkid"));
            if (id != 0L) {
                task.set("id", id);
            } else {
                task.set("longnumber", task.getString("longnumber") + "." + task.getString("number"));
            }
            task.set("discription", task.get("description"));
            DynamicObjectCollection templates = task.getDynamicObjectCollection("templates");
            templates.clear();
            for (DynamicObject row : task.getDynamicObjectCollection("reporttemplates")) {
                DynamicObject template = templates.addNew();
                template.set("template", row.get("fbasedataid"));
                template.set("seq", String.valueOf(templates.size() - 1));
            }
            for (DynamicObject row : task.getDynamicObjectCollection("pretasks")) {
                row.set("taskconf", row.get("fbasedataid"));
            }
            // the page's reminder radio keys 1 to 4 stand for the frequencies 2, 4, 6 and 8 (TaskConfigPlugin.setRadioGroupKey)
            int beginType = task.getInt("radiogroupfield");
            task.set("warningbegintype", beginType);
            task.set("warningfrequency", 2 * task.getInt("radiogroupfield1"));
            task.set("outfrequency", 2 * task.getInt("radiogroupfield11"));
            if (beginType == 2) {
                task.set("warningbegintime", new Date(task.getDate("endtime").getTime() - task.getInt("integerfield") * 24L * 60 * 60 * 1000));
            } else if (beginType == 3) {
                task.set("warningbegintime", task.getDate("datefield"));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        MyTaskStatusHelper.refreshTaskStatusRecord(e.getDataEntities());
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("bcm_taskconfig_");
    }
}
