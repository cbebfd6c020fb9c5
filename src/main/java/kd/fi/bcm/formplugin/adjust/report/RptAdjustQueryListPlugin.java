/*
 * Drives the list of adjustment/elimination entry query plans, always scoped to the model chosen
 * on the page. The selected model id is kept in the page cache under KEY_MODEL_ID. The list
 * filter, the model-change handler, the toolbar and the hyperlink all read it from there, and the
 * edit forms they open receive it as a parameter. Before an operation runs, the number and name of
 * each selected plan are captured in a static map. After a delete, that map lets successfully
 * deleted plans still be logged by number and name, since their rows no longer exist. Closing an
 * opened edit tab refreshes the list.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplyScopeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 调整抵销分录查询列表
 */

public class RptAdjustQueryListPlugin  extends AbstractBaseListPlugin {
    /**
     * Holds plan id as a string mapped to [number, name]. It is static, so the value is refreshed
     * in each beforeDoOperation and read in the following afterDoOperation.
     */
    private static Map<String, ArrayList<Object>> logMessageMap =null;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(RptAdjustQueryListPlugin.class);
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no model selected, the branch below adds "1 = 0", which forces an empty list
        // instead of showing plans from every model.
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (StringUtils.isNotEmpty(modelId)) {
            QFilter qcf4All = new QFilter("applyscope", "=", ApplyScopeEnum.ALL.getIndex());
            RequestContext tx = RequestContext.get();
            QFilter scopeQcf4Self = new QFilter("applyscope", "=", ApplyScopeEnum.SELF.getIndex());
            QFilter scopeQcf4Modify = new QFilter("modifier", "=", LongUtil.toLong(tx.getUserId()));
            QFilter qcf4Self = scopeQcf4Self.and(scopeQcf4Modify);
            // A row is visible if its scope is ALL, or if its scope is SELF and the current user
            // is its modifier; the model filter is then ANDed on top.
            QFilter qcf4Scope = qcf4All.or(qcf4Self);
            QFilter qcf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
            e.getQFilters().add(qcf4Scope);
            e.getQFilters().add(qcf4Model);
        } else {
            QFilter none = new QFilter("1", "=", 0);
            e.getQFilters().add(none);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        String modelId = null;
        // A model passed by the opening form takes priority over the user's remembered selection.
        Object modelIdObj = getView().getFormShowParameter().getCustomParam("model");
        if (modelIdObj != null) {
            modelId = modelIdObj.toString();
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        }
        if(StringUtils.isNotEmpty(modelId)){
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
        }
        // A "0" id is treated the same as no model. Note that a "0" id is still written to the
        // field and the cache above.
        if (modelId == null || modelId.equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("model".equals(e.getProperty().getName())) {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (modelId != null) {
                // Re-selecting the model already cached skips saving the selection and refreshing
                // the list.
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                BillList billList = this.getControl("billlistap");
                billList.refresh();
            } else {
                // Clearing the field restores the cached model, so the page is never left without
                // one once a model has been set.
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar item is blocked until a model id has been cached.
        if (getPageCache().get("KEY_MODEL_ID") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建体系。", "RptAdjustQueryListPlugin_0",
                    "fi-bcm-formplugin"));
            return;
        }
        String key = evt.getItemKey();
        if ("btn_addnew".equals(key)) {
            ListShowParameter param = new ListShowParameter();
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            param.setBillFormId("bcm_rptadjustdata");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("bcm_rptadjustquery_edit");
            // "ADDNEW" tells the edit form to start a new plan. Its close callback "ajustPlanNew"
            // triggers the list refresh in closedCallBack.
            param.setCustomParam("pageopentype", "ADDNEW");
            param.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "RptAdjustQueryListPlugin_1", "fi-bcm-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "ajustPlanNew");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            // The snapshot is taken before the operation because deleted plans can no longer be
            // queried afterwards. A failure is only logged and does not stop the operation.
            logMessageMap=getlogMessageMap();
        } catch (Exception  e) {
            logger.error(e);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("delete".equals(afterDoOperationEventArgs.getObjectId())) {
            if(logMessageMap !=null) {
                for (Map.Entry<String, ArrayList<Object>> entry : logMessageMap.entrySet()) {
                    // Only ids the delete reported as successful are logged. Keys are compared as
                    // strings because the map stores the id via getString.
                    if (afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream().noneMatch(pk -> String.valueOf(pk).equals(entry.getKey()))) {
                        continue;
                    }
                    ArrayList<Object> value = entry.getValue();
                    String number = (String) value.get(0);
                    String name = (String) value.get(1);
                    writeLog(OpItemEnum.DELETE.getName(), String.format("%1$s %2$s,%3$s%4$s",number, name, OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName()));
                }
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        BillList billList = this.getControl("billlistap");
        // Both the new and the edit callbacks just refresh the list; any other action id is
        // ignored.
        switch (actionId) {
            case "ajustPlanNew":
            case "ajustPlanEdit":
                billList.refresh();
                break;
            default:
                break;
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled, and this method opens the plan itself.
        args.setCancel(true);
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);
        // A plan that has been deleted or changed meanwhile raises a business exception instead of
        // opening an empty form.
        if (!QueryServiceHelper.exists("bcm_rptadjustqueryplan", id)){
            throw new KDBizException(ResManager.loadKDString("您要读取的底稿式分录查询报表方案数据在系统中不存在，可能已经被删除或者修改。",
                    "RptAdjustQueryListPlugin_9", "fi-bcm-formplugin"));
        }
        // The tab id is this page's id with the plan id appended, for example "abc" + 123 gives
        // "abc123". Clicking the same plan again therefore finds and activates the tab that is
        // already open.
        String pageId = getView().getPageId() + id;

        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {

            ListShowParameter param = new ListShowParameter();
            param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            param.setBillFormId("bcm_rptadjustdata");
            param.setCustomParam("pkId", id);
            param.setCaption(ResManager.loadKDString("调整抵销分录查询", "RptAdjustQueryListPlugin_6", "fi-bcm-formplugin"));
            param.setStatus(OperationStatus.ADDNEW);
            param.setCustomParam("pageopentype", "EDIT");
            param.setFormId(id.toString());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("bcm_rptadjustquery_edit");
            param.setPageId(pageId);
            CloseCallBack closeCallBack = new CloseCallBack(this, "ajustPlanEdit");
            param.setCloseCallBack(closeCallBack);
            // Without a parent view, the form opens from this view. Otherwise the parent opens it,
            // and the action is sent to the parent so it takes effect there.
            if (parentView == null) {
                this.getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }

        HashMap<String, ArrayList<Object>> map = null;
        try {
            // The lookup entries are built from the list's currently selected rows, not only from
            // the clicked plan, and each such plan gets one LOOKUP success entry.
            map=getlogMessageMap();
            for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
                ArrayList<Object> value = entry.getValue();
                String number = (String) value.get(0);
                String name = (String) value.get(1);
                writeLog(OpItemEnum.LOOKUP.getName(), String.format("%1$s %2$s,%3$s%4$s", number, name, OpItemEnum.LOOKUP.getName(), ResultStatusEnum.SUCCESS.getName()));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Queries number and name for the selected primary keys and returns them keyed by id string.
     * If nothing is selected, the map is empty.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        BillList billlistap = this.getView().getControl("billlistap");
        DynamicObjectCollection planDyns = QueryServiceHelper.query("bcm_rptadjustqueryplan", "id,name,number", new QFBuilder("id", QCP.in, billlistap.getSelectedRows().getPrimaryKeyValues()).toArray());
        HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
        for (DynamicObject dyn : planDyns) {
            ArrayList<Object> list=new ArrayList<>(10);
            list.add(dyn.getString("number"));
            list.add(dyn.getString("name"));
            map.put(dyn.getString("id"), list);
        }
        return map;
    }

}
