/*
 * Runs a dialog that saves an analytics solution, either by updating the existing record in edit
 * status or by deep-cloning it into a new record in add-new status. afterCreateNewData puts the
 * model id in the page cache and the solution id in the view cache. It then fills the fields from
 * the current solution, which getCurrentAnalyticsSolution loads by id or deserializes from the
 * solutionSerial parameter. Changing scope shows or hides the permission-class field, and clears
 * it when the scope is not by permission class. The catalog picker is replaced by a modal tree
 * form whose callback loads the chosen catalog. Save checks permission, validates name and
 * permission class, checks that the name is unique in the model, then writes the record, saves the
 * permission class and logs the operation.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * No instance fields are kept. Dialog state lives in the form model, the page cache (KEY_MODEL_ID)
 * and the view object cache (solutionId).
 */
public class AnalyticsSolutionSaveOtherPlugin extends AbstractBaseFormPlugin {

    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_CATALOG = "catalog";
    private static final String SCOPE = "scope";
    /**
     * Scope value for a solution restricted by permission class. It controls whether the permclass
     * field is shown and whether its value is loaded.
     */
    private static final String SCOPE_BY_PERM_CLASS = "2";
    private static final String PERM_CLASS = "permclass";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The catalog field gets an F7 listener so that beforeF7Select can replace the standard
        // picker with the tree form. The null check covers forms that lack this control.
        BasedataEdit basedataEdit = (BasedataEdit) getControl(BTN_CATALOG);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        addClickListeners(BTN_CANCEL, BTN_SAVE, BTN_CATALOG);
        // Passes the permclass field and the current model id to the helper that sets the field's
        // filter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERM_CLASS), getModelId());
    }

    /**
     * 数据加载事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The model parameter must be present, otherwise toString throws. Its text is cached under
        // KEY_MODEL_ID.
        String modelId = customParams.get("model").toString();
        getPageCache().put("KEY_MODEL_ID", modelId);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        boolean editFlag = status == OperationStatus.EDIT;
        Object solutionId = customParams.get("solutionId");
        if (solutionId != null && editFlag) {
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
        }
        // In edit status the solution id from the parameters is cached first, because
        // getCurrentAnalyticsSolution reads it back from the view cache and falls back to the
        // serialized solution when it is absent.
        if (editFlag) {
            SearchHelper.setObjectCache(getView(), "solutionId", customParams.get("solutionId"));
            // 获取分析方案数据
            DynamicObject solution = getCurrentAnalyticsSolution();
            if (solution != null) {
                getModel().setValue("solutionname", solution.getString("solutionname"));
                getModel().setValue("scope", solution.getString("scope"));
                getModel().setValue("explanation", solution.getString("explanation"));
                // 设置分类
                getModel().setValue("catalog", solution.get("catalog"));
                // setPermClassValue reads scope from the model, so it must run after scope is set
                // just above.
                setPermClassValue(solution);
                // 设置方案名称和范围是否可编辑
                setEnableFields(solution.getString("solutionname"));

                // When the permission helper reports that the user may not edit this solution, all
                // five editable fields are locked, including those setEnableFields left open.
                if (QueryAnalysisPermHelper.isNoPermEdit(getModelId(), solution, getBizAppId())) {
                    this.getView().setEnable(false, "solutionname", "scope", PERM_CLASS, "explanation", BTN_CATALOG);
                }
            }
            setVisibleByIsHwApp();
        }

        // Applied in both statuses: permclass is visible only when the scope value equals
        // SCOPE_BY_PERM_CLASS.
        setPermClassVisibleStatus(SCOPE_BY_PERM_CLASS.equals(this.getValue(SCOPE)));
        // Runs last, so the catalog field ends up hidden on every path, regardless of what
        // setVisibleByIsHwApp set.
        this.getView().setVisible(false, BTN_CATALOG);
    }

    /**
     * 设置方案名称和范围是否可编辑，默认方案不可编辑
     */
    private void setEnableFields(String solutionname) {
        // Compares against the default name loaded from the resource bundle, so the match depends
        // on the current language's text. The solutionname passed in must not be null.
        if (solutionname.equals(ResManager.loadKDString("默认方案", "AnalyticsSolutionSaveOtherPlugin_1",
                "fi-bcm-formplugin",
                new Object[0]))) {
            this.getView().setEnable(Boolean.FALSE, "solutionname", "scope");
        }
    }

    /**
     * 按应用配置设置分类字段可见性，不满足配置时隐藏分类
     */
    private void setVisibleByIsHwApp() {
        boolean isHwApp = ConfigServiceHelper.isHwApp();
        if (!isHwApp) {
            this.getView().setVisible(Boolean.FALSE, BTN_CATALOG);
        }
    }

    /**
     * 方案范围为权限类则为权限类字段赋值
     */
    private void setPermClassValue(DynamicObject solution) {
        if (SCOPE_BY_PERM_CLASS.equals(this.getValue(SCOPE))) {
            // Looks up the permission-class entity bound to this solution id in the current model.
            // When none exists, the field keeps its empty value.
            DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry", solution.getLong("id"), getModelId());
            if (permClass != null) {
                this.getModel().setValue(PERM_CLASS, permClass.getLong("permclass.id"));
            }
        }
    }

 
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changePropertyName = e.getProperty().getName();
        // Switching away from the permission-class scope both hides and clears permclass, so a
        // class chosen earlier is not saved with another scope.
        if (SCOPE.equals(changePropertyName)) {
            if (SCOPE_BY_PERM_CLASS.equals(this.getValue(SCOPE))) {
                setPermClassVisibleStatus(true);
            } else {
                setPermClassVisibleStatus(false);
                // 如果不是按权限类的方案范围，需要把权限类的值清空
                this.getModel().setValue(PERM_CLASS, null);
            }
        }

    }

    /**
     * 单击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the save button is handled here. The item permission check for that key runs before
        // any field validation.
        if (BTN_SAVE.equals(key)) {// 保存或者更新信息
            QueryAnalysisPermHelper.checkItemPerm(getModelId(), key, getBizAppId());
            saveOrUpdateInfo();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // 选择分类,弹出分类界面
        if (BTN_CATALOG.equals(key)) {
            // Cancelling stops the standard base-data list from opening. The modal tree form opens
            // instead, and its close callback uses the form id as the action id so that
            // closedCallBack can match it.
            beforeF7SelectEvent.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_filelistentitytree");
            showParameter.setCaption(ResManager.loadKDString("分类", "AnalyticsSolutionSaveOtherPlugin_2", "fi-bcm-formplugin", new Object[0]));
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_filelistentitytree");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * 分类弹框返回
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_filelistentitytree":
                Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
                // A null return means the tree was closed without a choice, so the catalog stays
                // unchanged.
                if (result == null) {
                    return;
                }
                // The returned map must carry an id. It is parsed as a long, and the full catalog
                // record is loaded to set the field.
                long catalogId = Long.parseLong(result.get("id").toString());
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_templatecatalog");
                this.getModel().setValue(BTN_CATALOG, dy);
                break;
        }
    }

    /**
     * 获取当前分析方案
     */
    private DynamicObject getCurrentAnalyticsSolution() {
        // The cache holds the value stored in afterCreateNewData. A missing id, or one of 0 or
        // below, switches to the serialized copy passed in the solutionSerial parameter.
        Long solutionId = (Long) SearchHelper.getObjectCache(this.getView(), "solutionId");
        DynamicObject solution;
        if (solutionId != null && solutionId > 0) {
            solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
        } else {
            String solutionSerial = (String) this.getFormCustomParam("solutionSerial");
            solution = (DynamicObject) deSerializedBytes(solutionSerial);
        }
        return solution;
    }

    /**
     * 保存或更新信息
     */
    private void saveOrUpdateInfo() {
        String solutionName = (String) getModel().getValue("solutionname");
        // Validation stops at the first failure: an empty name comes first, then a missing
        // permission class, then a duplicate name.
        if (StringUtil.isEmptyString(solutionName)) {
            this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为空", "AnalyticsSolutionSaveOtherPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String scope = (String) getModel().getValue("scope");
        // The enum key is turned into a string to compare with the scope text. A permission-class
        // scope needs a chosen class.
        if (StringUtil.equals(AnalyticsSolutionScopeEnum.PERM_CLASS.getKey() + "", scope) && this.getValue(PERM_CLASS) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("权限类不能为空。", "AnalyticsSolutionSaveOtherPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String opName = "";
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject solution = getCurrentAnalyticsSolution();

        // Name uniqueness is checked within the current model. In edit status the solution's own
        // id is excluded, so keeping the same name passes.
        if (!validataBeforeSave(status, solutionName, solution.getLong("id"))) {
            return;
        }
        if (status == OperationStatus.EDIT) {
            // A non-empty tip from the permission helper stops the update and is shown to the
            // user.
            String tips = QueryAnalysisPermHelper.beforeModifyData(getPageCache(), Lists.newArrayList(solution), getModelId());
            if (StringUtils.isNotEmpty(tips)) {
                getView().showTipNotification(tips);
                return;
            }
            solution.set("updateuserid", getUserId());
            solution.set("updatetime", TimeServiceHelper.now());
            solution.set("solutionname", solutionName);
            solution.set("scope", getModel().getValue("scope"));
            solution.set("explanation", getModel().getValue("explanation"));
            solution.set("catalog", getModel().getValue("catalog"));

            // The existing record is updated in place. The permission class is then saved for the
            // same primary key even when none is chosen, unlike the add-new branch.
            SaveServiceHelper.update(solution);
            PermClassEntityHelper.savePermClass(getModel(), solution.getDataEntityType().getExtendName(), (Long) solution.getPkValue(), getModelId(), status);
            opName = ResManager.loadKDString("编辑方案", "AnalyticsSolutionSaveOtherPlugin_5", "fi-bcm-formplugin", new Object[0]);

        } else if (status == OperationStatus.ADDNEW) {

            Date now = TimeServiceHelper.now();
            // 对象深克隆
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject newSolution = (DynamicObject) cloneUtils.clone(solution.getDataEntityType(), solution);
            // The clone carries the source's field values, so a fresh global id is assigned to
            // make the saved copy a separate record. Creation and update times share one
            // timestamp.
            newSolution.set("id", GlobalIdUtil.genGlobalLongId());
            newSolution.set("createtime", now);
            newSolution.set("updatetime", now);
            newSolution.set("createuserid", getUserId());
            newSolution.set("updateuserid", getUserId());
            // 单据编号
            newSolution.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
            LocaleString ls_solutionName = new LocaleString();
            // The same typed name is stored for all three locales, so the new solution shows that
            // name in each of them.
            ls_solutionName.put("zh_CN", solutionName);
            ls_solutionName.put("en_US", solutionName);
            ls_solutionName.put("zh_TW", solutionName);
            newSolution.set("solutionname", ls_solutionName);
            newSolution.set("turnstatus", 0);
            // A null scope defaults to "1". Otherwise only the first character of the scope text
            // is stored.
            newSolution.set("scope", getModel().getValue("scope") == null ? "1" : getModel().getValue("scope").toString().charAt(0));
            newSolution.set("explanation", getModel().getValue("explanation"));
            // Sets a chosen catalog on the cloned newSolution that gets saved; without one it keeps
            // the source solution's catalog.
            if (getModel().getValue("catalog") != null) {
                newSolution.set("catalog", getModel().getValue("catalog"));
            }

            // Each page dimension has its dimid reference flattened to the plain id, and its
            // member taken from pageDimValueMap, which is keyed by dimension id. Example: with the
            // map {100 → 501}, the row for dimension 100 gets menberid 501, and a row for
            // dimension 200 has its member cleared.
            DynamicObjectCollection pageDim = newSolution.getDynamicObjectCollection("pagedim");
            Map<Long, Object> dimValueMap = (Map<Long, Object>) this.getView().getFormShowParameter().getCustomParam("pageDimValueMap");
            for (DynamicObject dynamic : pageDim) {
                long dimId = dynamic.getDynamicObject("dimid").getLong("id");
                dynamic.set("dimid", dimId);
                dynamic.set("dimid_id", dimId);
                // orderindex_id copies the order index so that the saved row keeps the cloned
                // ordering by id.
                dynamic.set("orderindex_id", dynamic.getInt("orderindex"));
                Long memberId = (Long) dimValueMap.get(dimId);
                // 未取到该维度的成员时清空成员
                if (memberId == null) {
                    dynamic.set("menberid", null);
                    continue;
                }
                dynamic.set("menberid", memberId);
            }
            // Row dimensions get the same id flattening as page dimensions but take no member
            // values from the caller.
            DynamicObjectCollection rowDim = newSolution.getDynamicObjectCollection("rowdim");
            for (DynamicObject dim : rowDim) {
                long dimId = dim.getDynamicObject("rowdimid").getLong("id");
                dim.set("rowdimid", dimId);
                dim.set("rowdimid_id", dimId);
                dim.set("roworderindex_id", dim.getInt("roworderindex"));
            }
            // Column dimensions are flattened the same way through columndimid and colorderindex.
            DynamicObjectCollection coldim = newSolution.getDynamicObjectCollection("coldim");
            for (DynamicObject dim : coldim) {
                long dimId = dim.getDynamicObject("columndimid").getLong("id");
                dim.set("columndimid", dimId);
                dim.set("columndimid_id", dimId);
                dim.set("colorderindex_id", dim.getInt("colorderindex"));
            }

            SaveServiceHelper.save(new DynamicObject[]{newSolution});
            // The permission class is saved only when one was chosen. It is saved after the record
            // so it can be linked by the new primary key.
            if (this.getValue(PERM_CLASS) != null) {
                PermClassEntityHelper.savePermClass(getModel(), newSolution.getDataEntityType().getExtendName(), (Long) newSolution.getPkValue(), getModelId(), status);
            }
            // The ItemKey parameter separates a save-as from a plain add, and only changes the
            // logged operation name.
            String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("ItemKey");
            opName = StringUtil.equals("btn_saveother", itemKey) ? ResManager.loadKDString("方案另存为", "AnalyticsSolutionSaveOtherPlugin_6", "fi-bcm-formplugin", new Object[0]) :
                    ResManager.loadKDString("新增方案", "AnalyticsSolutionSaveOtherPlugin_7", "fi-bcm-formplugin", new Object[0]);
            // The parent receives the new id as return data, and its show parameters get the model
            // id and a serialized copy of the new solution before this dialog closes.
            this.getView().returnDataToParent(newSolution.getLong("id"));
            this.getView().getParentView().getFormShowParameter().setCustomParam("model", getModelId());
            this.getView().getParentView().getFormShowParameter().setCustomParam("solutionSerial", toByteSerialized(newSolution));
            this.getView().close();
        }

        // opName stays empty when the status is neither edit nor add-new, so no log entry is
        // written.
        if (!StringUtil.isEmptyString(opName)) {
            String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionSaveOtherPlugin_8", "fi-bcm-formplugin", new Object[0]), solutionName);
            writeLog(opName, opDescribe, "bcm_analyticssolutiondata");
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionSaveOtherPlugin_9", "fi-bcm-formplugin", new Object[0]));

    }


    /**
     * 设置权限类字段的可见性
     */
    private void setPermClassVisibleStatus(boolean flag) {
        this.getView().setVisible(flag, PERM_CLASS);
    }

    /**
     * 校验操作状态和方案名称是否已存在
     */
    private boolean validataBeforeSave(OperationStatus opStatus, String solutionName, Long solutionId) {
        // Every check is scoped to the current model. Statuses other than edit and add-new pass
        // without a query.
        QFilter qf = new QFilter("model", QCP.equals, getModelId());
        // 编辑方案校验方案名称
        if (opStatus == OperationStatus.EDIT) {
            qf.and("solutionname", QCP.equals, solutionName);
            // Excluding the edited solution's own id lets an unchanged name pass. Example: editing
            // solution 10 named A succeeds unless another solution in the model, such as 11, is
            // also named A.
            qf.and("id", "!=", solutionId);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        } else if (opStatus == OperationStatus.ADDNEW) {
            // 新增方案校验方案名称
            qf.and("solutionname", QCP.equals, solutionName);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
