/*
 * Edit form for a catalog's explanation task. On a new record it fills taskcatalog from the
 * opener's taskcatalogid parameter. After a successful save it stamps the catalog's
 * explanation-type bcm_taskconfig row with the current time and user, reports back to the parent
 * and closes.
 */
package kd.fi.bcm.formplugin.task;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TaskTypeEnum;

public class TaskExplainEdit extends AbstractBasePlugIn{

    private static final String TASK_CATALOG_ID = "taskcatalogid";
    
    @Override
    public void initialize(){
        super.initialize();
    }
        
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The opener must supply taskcatalogid, since toString is called on it directly; the value
        // is both bound to the field and kept in the page cache.
        String taskcatalogid = this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID).toString();
        this.getModel().setValue("taskcatalog", taskcatalogid);
        this.getPageCache().put(TASK_CATALOG_ID, taskcatalogid);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        // Acts only on a Save whose result exists and succeeded; other operations and failed saves
        // leave the form open.
        if (afterDoOperationEventArgs.getSource() instanceof Save && afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // Here the same parameter must arrive as a Long for the cast to work.
            long taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID);
            QFilter qf1 = new QFilter("taskcatalog",QCP.equals,taskcatalogid);
            // The task type is compared as text, so the enum value is turned into a String.
            QFilter qf2 = new QFilter("tasktype",QCP.equals,TaskTypeEnum.EXPLAIN.getValue() + "");
            DynamicObject dt = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", "name,modifytime,modifier", new QFilter[]{qf1,qf2});
            // If the catalog has no explanation config row, nothing is stamped, but the parent is
            // still told the save succeeded.
            if (dt != null) {

                dt.set("modifytime", TimeServiceHelper.now());//从公共服务中取时间戳
                dt.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
                Object[] dataEntities = new Object[]{dt};
                SaveServiceHelper.save(dt.getDataEntityType(), dataEntities);
            }
            this.getView().returnDataToParent("savesuccess");
            this.getView().close();
        }
    }
}
