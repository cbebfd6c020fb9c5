/*
 * Shows the flow task history for one business record. On new data it loads every bcm_flowtask
 * whose bizid matches the "bizid" show parameter, newest finish time first. It writes one entry
 * row per task and sets the header "currentstate" from the most recent task. When no task exists,
 * it sets a localized in-process text and leaves the entry empty.
 */
package kd.fi.bcm.formplugin.flow;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class FlowTaskViewPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object bizid = this.getView().getFormShowParameter().getCustomParam("bizid");
        QFilter filter = new QFilter("bizid", QCP.equals, LongUtil.toLong(bizid));
        // Sorting by finishtime descending puts the latest task at index 0, which the loop below
        // treats as the current node.
        DynamicObject tasks[] = BusinessDataServiceHelper.load("bcm_flowtask", "id,flowstep,actor,action,finishtime,opinion", filter.toArray(),"finishtime desc");
        if(tasks== null || tasks.length == 0){
            getModel().setValue("currentstate", ResManager.loadKDString("处理中", "FlowTaskViewPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Rows are created in one batch before filling, so entry row i matches tasks[i] one to
        // one.
        getModel().batchCreateNewEntryRow("entryentity", tasks.length);
        for(int i=0;i<tasks.length;i++){
            DynamicObject task=tasks[i];
            getModel().setValue("username", task.get("actor.name"), i);
            getModel().setValue("action", task.get("action"), i);
            getModel().setValue("status", task.get("flowstep.flowstatus"), i);
            getModel().setValue("finishtime", task.get("finishtime"), i);
            getModel().setValue("opinion", task.get("opinion"), i);
            //第一条记录为当前节点数据
            if(i==0){
                getModel().setValue("currentstate", task.get("flowstep.flowstatus"));
            }
        }
    }
}
