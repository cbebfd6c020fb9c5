/*
 * Shows the rows of bcm_invchangehandlelog for the model, scenario and year picked in the header
 * F7 fields, and lets the user delete selected rows or clear every row for that combination. The
 * header fields are first filled from the custom parameters the form is opened with. Each model
 * change and each toolbar click ends in refrushBillList, which rebuilds the list filter from the
 * header fields. Delete and clear remove rows through DeleteServiceHelper and then write an
 * operation log. The model F7 is limited to models the user may use.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class InvCaseHandleLogListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Scenario and year are registered in initialize as single-member F7s that accept leaf members
     * only.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year");

    public static final String BILLLISTAP = "billlistap";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvCaseHandleLogListPlugin.class);
    /**
     * The model-dependent header fields handed to propertyChangedModelUse when the model changes;
     * unlike dimKeys, this list also includes cslscheme.
     */
    private static final List<String> ALL_KEYS = Arrays.asList("scenario", "year", "cslscheme");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the model F7 is filtered here. A model passes if either the user's limited model
        // list or the effective permission on bcm_invchangehandle contains it.
        if (!"model".equals(beforeF7SelectEvent.getProperty().getName())) {
            super.beforeF7Select(beforeF7SelectEvent);
            return;
        }
        QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
        QFilter haspermid = new QFilter("id", "in",
                BcmFunPermissionHelper.getEffectiveByPermModel("bcm_invchangehandle", ApplicationTypeEnum.CM));
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>(2);
        qFilterList.add(superid.or(haspermid));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // cslSchemeId is cast to Long and the other parameters to String, so a caller passing
        // other types gets a ClassCastException here.
        Long cslSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("cslSchemeId");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        String scenarioId = (String) this.getView().getFormShowParameter().getCustomParam("scenarioId");
        String yearId = (String) this.getView().getFormShowParameter().getCustomParam("yearId");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", scenarioId);
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("cslscheme", cslSchemeId);
        refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a null or DynamicObject new value enters the model handling; any other change skips
        // straight to the list refresh below.
        if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if ("model".equals(propName)) {
                // While a chooseBackModel entry exists in the page cache, model changes are
                // ignored entirely, and the list is not refreshed either.
                if (this.getPageCache().get("chooseBackModel") != null) {
                    return;
                }
                // an emptied model selection falls back to the previous model
                if (newValue == null) {
                    // The return skips the refresh for the emptied value; the list is rebuilt once
                    // the old model is restored.
                    getModel().setValue("model",
                            ((DynamicObject) e.getChangeSet()[0].getOldValue()).get("id"));
                    return;
                }
                propertyChangedModelUse(ALL_KEYS);
                // The model id passed on is read from the page cache under KEY_MODEL_ID, not taken
                // from newValue.
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                initCslschemeValue(modelId, false);
            }
        }
        refrushBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_delete":
                BillList billList = this.getView().getControl(InvCaseHandleLogListPlugin.BILLLISTAP);
                // With nothing selected, the method returns before the success notification and
                // the refresh.
                if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                    // Rows are deleted by the primary keys of the selected rows, whatever the
                    // header filter is; success is logged right after the call.
                    DeleteServiceHelper.delete("bcm_invchangehandlelog", new QFilter("id", "in", ids).toArray());
                    writeOperationLog(OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName());
                }
                break;
            case "btn_clear":
                // All four header fields must be set, but the delete filter below uses only model,
                // scenario and year, so rows for every consolidation scheme under that combination
                // are removed.
                if (StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "model")) ||
                        StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "scenario")) ||
                        StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "year")) ||
                        StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "cslscheme"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。", "InvCaseHandleLogListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    Long modelId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "model"));
                    Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "scenario"));
                    // The year id is read from the year field's DynamicObject rather than from
                    // UserSelectUtil as the other two ids are; this line relies on the check above
                    // having found a year.
                    Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
                    QFilter filter = new QFilter("casepagedim.model", "=", modelId);
                    filter.and("casepagedim.scenario", "=", scenarioId);
                    filter.and("casepagedim.year", "=", yearId);
                    DeleteServiceHelper.delete("bcm_invchangehandlelog", filter.toArray());
                    writeOperationLog(OpItemEnum.DELETEALL.getName(), ResultStatusEnum.SUCCESS.getName());
                }
                break;
            case "btn_refresh":
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            default:
                break;
        }
        // The success tip appears for every key except btn_refresh that reaches this point,
        // including keys handled by the default branch.
        if (!"btn_refresh".equals(key)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InvCaseHandleLogListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        refrushBillList();
    }

    /**
     * Rebuilds the list from the header fields. If any of the four fields is empty, it shows a tip
     * and empties the list. Otherwise it filters on casepagedim, for example model 1, scenario 2
     * and year 3 give casepagedim.model = 1 and casepagedim.scenario = 2 and casepagedim.year = 3.
     * The consolidation scheme is required here but is not part of the filter.
     */
    protected void refrushBillList() {
        BillList billList = this.getView().getControl(InvCaseHandleLogListPlugin.BILLLISTAP);
        String modelIdString = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioIdString = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearIdString = UserSelectUtil.getF7SelectId(getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
        if (StringUtils.isEmpty(modelIdString) || StringUtils.isEmpty(scenarioIdString) ||
                StringUtils.isEmpty(yearIdString) || StringUtils.isEmpty(cslschemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。", "InvCaseHandleLogListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            billList.clearData();
            return;
        }
        Long modelId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "model"));
        Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "scenario"));
        Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
        QFilter filter = new QFilter("casepagedim.model", "=", modelId);
        filter.and("casepagedim.scenario", "=", scenarioId);
        filter.and("casepagedim.year", "=", yearId);
        // The selection is cleared before the new filter is applied, so btn_delete cannot act on
        // rows selected under the previous filter.
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, null));
        billList.refresh();
    }
}
