/*
 * Drives a list of RPA scheme task records narrowed by the model field and, optionally, the
 * rpaschemeid field. afterCreateNewData fills both fields from the opener's model and schemeid
 * parameters, and setFilter adds a query filter built from these two values. The F7 pickers are
 * limited to models the user may use and to schemes of the current model. A model change clears
 * the scheme, refreshes the list and is saved as the user's selection. The btn_showlog button
 * opens the log URL that the RPA service returns for the first selected task.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 *
 *查看RPA日志界面
 */
public class RpaschemetasklistPlugin extends AbstractBaseListPlugin {

    private static final String BILLLISTTAP="billlistap";
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The value is cast to String, so the schemeid parameter must be a String or absent; when
        // absent, the scheme field is left untouched.
        String  schemeId= (String) this.getView().getFormShowParameter().getCustomParam("schemeid");
        QFilter qf=null;
        // The model parameter is optional; when given, it fills the model field and seeds a filter
        // on modeid that is set on the list before its first refresh.
        if(this.getView().getFormShowParameter().getCustomParam("model")!=null){
            long  modelId= LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            this.getModel().setValue("model",modelId);
            qf=new QFilter("modeid","=",modelId);
        }
        if(schemeId!=null){
            this.getModel().setValue("rpaschemeid",LongUtil.toLong(schemeId));
        }
        BillList billList=(BillList) this.getControl(BILLLISTTAP);
        if(Objects.nonNull(qf)) {
            billList.setFilter(qf);
        }
        billList.refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check lets the plugin run on a form layout that has no rpaschemeid control.
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("rpaschemeid");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the F7 of the field named by getModelSign gets the model restrictions below, and
        // any other F7 goes to the inherited handling. The scheme check further down runs in
        // either case.
        if ((((BasedataEdit) beforeF7SelectEvent.getSource()).getKey()).equals(this.getModelSign())) {
            if (StringUtils.isNotEmpty(getModelSign()) && getControl(this.getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(this.getModelSign())).getQFilters();
                // Filters already on the control are kept, and a null list starts empty.
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                QFilter superid = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
                ApplicationTypeEnum applicationTypeEnum=ModelUtil.queryApp(getView());
                QFilter haspermid = new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel("bcm_isrptschemelist",applicationTypeEnum));
                QFilter hasReportPermid = new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel("bcm_report_list",applicationTypeEnum));
                QFilter perRoleids = new QFilter("id", QCP.in, BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", applicationTypeEnum, "bcm_isrptschemelist", "47150e89000000ac"));
                QFilter perReportRoleids = new QFilter("id", QCP.in, BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", applicationTypeEnum, "bcm_report_list", "47150e89000000ac"));
                // A model passes if any one of the five sets holds its id: models limited by user,
                // models with effective permission on the scheme list or the report list, or
                // models granted by role for either list. The application filter is added as a
                // separate entry.
                qFilterList.add(superid.or(haspermid).or(hasReportPermid).or(perRoleids).or(perReportRoleids));
                qFilterList.add(ModelUtil.getModelQfilterByApp(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }

        } else {
            super.beforeF7Select(beforeF7SelectEvent);
        }

        String key = beforeF7SelectEvent.getProperty().getName();
        // Schemes offered in the rpaschemeid picker are limited to the current model, so a scheme
        // from another model cannot be picked.
        if ("rpaschemeid".equalsIgnoreCase(key)){
            QFilter filter = new QFilter("model", "=", this.getModelId());
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                this.refresh();
                break;
            case "btn_showlog":
                this.showLog();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first selected row is used. The record is reloaded as bcm_rpaschemetask to read
     * rpataskid. A missing record or an empty task id shows the no-log tip at the end, and any
     * exception from the service call is logged and shows the same tip.
     */
    private void showLog() {
        BillList billList=(BillList) this.getControl(BILLLISTTAP);
        ListSelectedRowCollection dy=billList.getSelectedRows();
        if(dy == null || dy.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一条数据再操作。", "RpaschemetasklistPlugin_0", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }

        // The primary key is cast to Long, so the listed entity must use long ids.
        Long id= (Long) dy.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_rpaschemetask");
        if (dynamicObject != null) {
            String taskId = dynamicObject.getString("rpataskid");
            if (StringUtils.isNotEmpty(taskId)){
                try{
                    final Object serviceRet = DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskLogUrl", new Object[]{taskId});

                    String url = (String) serviceRet;

                    this.getView().openUrl(url);

                    // The operation log is written only after openUrl returns, and it records
                    // success with the row's number and name.
                    this.writeOperationLog(ResManager.loadKDString("查看日志", "RpaschemetasklistPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            dy.get(0).getNumber(), dy.get(0).getName(), ResManager.loadKDString("成功", "ISSchemeListPlugin_6", "fi-bcm-formplugin", new Object[0]));
                }catch (Exception e) {
                    log.error("RPA get log url error", e);
                    this.getView().showTipNotification(ResManager.loadKDString("该方案暂无日志。", "ISRpaSchemeListPlugin_10", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(1500));
                }

                // Returning here keeps the no-log tip below from also showing after a success or a
                // caught failure.
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("该方案暂无日志。", "ISRpaSchemeListPlugin_10", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(1500));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "model":
                // The scheme is cleared first because schemes are filtered by model, so the old
                // choice may not belong to the new model.
                this.setValue("rpaschemeid","");
                // A cleared model is put back to its old value, and this pass returns without
                // refreshing or saving.
                if(e.getChangeSet()[0].getNewValue()==null){
                    this.setValue("model",e.getChangeSet()[0].getOldValue());
                    return;
                }
                this.refresh();
                saveUserSelect(e);
                break;
            case "rpaschemeid":
                this.refresh();
                break;
            default:

                break;
        }
    }


    private void saveUserSelect(PropertyChangedArgs e) {
        // The stored selection is looked up under the view's application; when none exists, a new
        // one is created for the current user with the view's application and onlyModel set to
        // false, otherwise only its model is replaced.
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
        // This is reached only when the new value is non-null; it is read as a DynamicObject, and
        // its id is stored as a string.
        DynamicObject dobj = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String modelId = dobj.getString("id");
        if (user == null) {
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModifier(RequestContext.get().getUserId());
            userSelectModel.setApplication(application);
            userSelectModel.setModel(modelId);
            userSelectModel.setOnlyModel(false);
            UserSelectServiceHelper.saveUserSelect(userSelectModel);
        } else {
            user.setModel(modelId);
            UserSelectServiceHelper.saveUserSelect(user);
        }

    }


    private void refresh() {
        // With no model chosen, refresh only shows a tip. Otherwise the selection is cleared after
        // reloading, so showLog does not act on a row picked before the reload.
        if (this.checkModelIsNull()) {
            return;
        }
        BillList billList = (BillList) this.getView().getControl(BILLLISTTAP);
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * 校验体系是否为空
     */
    private boolean checkModelIsNull() {
        // A model id of 0 means no model is chosen.
        if (this.getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "IntellScheduleListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        long modelId = this.getModelId();
        QFilter qf;
        // Without a model, the condition compares the constant 1 with 0, which no row satisfies,
        // so the list stays empty until a model is picked.
        if (modelId == 0L) {
            qf = new QFilter("1", QCP.equals, 0);
        } else {
            qf = new QFilter("modeid", QCP.equals, modelId);
            // The scheme value is read as a DynamicObject; when it is set, its id is joined with
            // and onto the modeid filter.
            Object rpaschemeid = this.getModel().getValue("rpaschemeid");
            if(rpaschemeid!=null) {
                long id = ((DynamicObject) rpaschemeid).getLong("id");
                qf.and(new QFilter("rpascheme.id", QCP.equals, LongUtil.toLong(id)));
            }
        }
        e.getQFilters().add(qf);
    }

}
