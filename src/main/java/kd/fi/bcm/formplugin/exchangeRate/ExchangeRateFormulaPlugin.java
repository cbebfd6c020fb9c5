/*
 * Edits the stored exchange-rate formula records of the current model in one entry grid and saves
 * them back as a whole. afterCreateNewData loads every record of the model into the grid and keeps
 * a Base64 snapshot of them in the page cache. Account and entity pickers are narrowed by model,
 * number or parent, and by the user's member permissions. The formula itself is edited in a modal
 * child form whose result comes back through closedCallBack into the current row. On OK the rows
 * are checked, every snapshotted record is deleted, and all grid rows are inserted again with new
 * ids.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 汇率公式配置界面
 */
public class ExchangeRateFormulaPlugin extends AbstractBaseFormPlugin {
    private static final String ENTRYENTITY = "rateformulaentry";
    private static final String entity = "entity";
    private static final String account = "account";
    private static final String btncancel = "btncancel";
    private static final String btnok = "btnok";
    private static final String FORMULA = "formula";
    private static final String FORMULATEXT = "formulatext";
    /**
     * Page cache key for the Base64 snapshot of the records as loaded. Save deletes exactly these
     * records, so rows removed from the grid disappear from storage.
     */
    private static final String ORIGIN_ENTRYENTITY = "origin_entryentity";


    @Override
    public void initialize() {
        super.initialize();
        // The formula text field takes a click listener so that clicking it opens the formula
        // editor rather than being typed into.
        addClickListeners(btncancel, btnok, FORMULATEXT);
        addItemClickListeners("advcontoolbarap");
        BasedataEdit source = (BasedataEdit) this.getControl("account");
        if (source != null) {
            source.addBeforeF7SelectListener(this);
        }
        BasedataEdit plan = (BasedataEdit) this.getControl(entity);
        if (plan != null) {
            plan.addBeforeF7SelectListener(this);
            // Batch fill is turned off only for the entity picker, so an entity choice lands in
            // the current row. Several account choices are spread over new rows in closedCallBack
            // instead.
            plan.setF7BatchFill(Boolean.FALSE);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loading must happen here, before any save, or the page cache holds no snapshot and save
        // deletes nothing.
        loadRateFormula();
        if (Objects.equals("1", getFormCustomParam("readOnly"))) {
            // With readOnly "1" the grid still loads and can be edited, but it cannot be saved.
            this.getView().setEnable(false, "btnok");
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (FORMULATEXT.equals(propName)) {
            if (newValue == null || "".equals(newValue)) {
                // Clearing the display text also clears the stored formula, so that the two never
                // disagree. The row used is the grid's current row, not the row taken from the
                // change set.
                getModel().setValue(FORMULA, "", getModel().getEntryCurrentRowIndex(ENTRYENTITY));
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        //所属模型
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        String key = beforeF7SelectEvent.getProperty().getName();
        if (account.equals(key)) {//会计科目
            // Accounts offered are those whose number starts with UserdefinedRate, or is exactly
            // ClosingRate or AverageRate. The three tests are ORed together and then ANDed onto
            // the model filter.
            QFilter qfnumber = new QFilter("number", QCP.like, "UserdefinedRate%");
            qfnumber.or("number", QCP.equals, "ClosingRate");
            qfnumber.or("number", QCP.equals, "AverageRate");
            // getPermFilter changes qFilter in place, so its return value is not needed.
            getPermFilter(qFilter, "bcm_accountmembertree");
            qFilter.and(qfnumber);
            // The action id "account" sends the picker result to the matching case in
            // closedCallBack.
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, account));
        } else if (entity.equals(key)) {//汇率主体
            // Entities offered must be direct children of the member numbered RateEntity in this
            // model and must be flagged as exchange-rate entities.
            IDNumberTreeNode rateEntityNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), "RateEntity");
            qFilter.and("isexchangerate", QCP.equals, "1");
            qFilter.and("parent", QCP.equals, rateEntityNode.getId());
            getPermFilter(qFilter, "bcm_entitymembertree");
            beforeF7SelectEvent.getFormShowParameter().addCustPlugin("kd.fi.bcm.formplugin.convertscheme.FiledCustomVisiblePlugin");
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("汇率方案", "ConvertSettingPlugin_6", "fi-bcm-formplugin"));
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, entity));//为新的换面加监听
        }
        // Keys other than account and entity still receive the bare model filter.
        beforeF7SelectEvent.addCustomQFilter(qFilter);//目标过滤条件赋值
    }

    @Override
    public void click(EventObject evt) {

        String opkey = ((Control) evt.getSource()).getKey();
        // Cancel is handled before super.click, so it closes the form without any base click
        // handling.
        if (btncancel.equals(opkey)) { // 取消按钮
            this.getView().close();
            return;
        }

        super.click(evt);

        if (FORMULATEXT.equalsIgnoreCase(opkey)) { //汇率公式编辑
            openCvtFormula();
        } else if (btnok.equalsIgnoreCase(opkey)) {   //保存按钮
            // checkData stops at the first bad row and has already shown the error.
            if (checkData() == Boolean.FALSE) {
                return;
            }
            DynamicObjectCollection rateColl = getModel().getEntryEntity(ENTRYENTITY);
            String origin = getPageCache().get(ORIGIN_ENTRYENTITY);
            // An empty cache means nothing was loaded, and the save is then a pure insert.
            if (StringUtils.isNotEmpty(origin)) {
                DynamicObject[] originformulas = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(origin);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rateformula"), originformulas);
            }
            // Insert comes after delete, so each row is stored once, under a freshly generated id.
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_rateformula"), generateRateFormulas(rateColl));
            String context = (String) this.getView().getFormShowParameter().getCustomParam("context");
            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotEmpty(context)) {
                // The context parameter is a Base64 FixedItem. Its text opens the log message,
                // followed by the success status name.
                FixedItem ctx = (FixedItem) SerializationUtils.deSerializeFromBase64(context);
                sb.append(ctx.getNoEntityInfo());
            }
            sb.append(ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(ResManager.loadKDString("汇率公式设置", "ExchangeRateMaintainPlugin_51", "fi-bcm-formplugin"), sb.toString(), getModelId(), "bcm_exchangerateplan_edit");
            this.getView().showTipNotification(ResManager.loadKDString("保存成功。", "ExchangeRateFormulaPlugin_3", "fi-bcm-formplugin"));
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void checkPerm(String opkey) {
        String[] perm = getPerm("btn_configformula", "bcm_exchangerate_maintain");
        // A null permission pair means there is nothing to check.
        if (perm == null) {
            return;
        }
        String bizAppId = getBizAppId();
        // The BGMD application is checked under the EB application's permissions.
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        doCheckPermission(perm[0], perm[1], getModelId(), bizAppId);
        doCheckUnionPerm(perm);
    }

    /**
     * Rows are checked in grid order, and within each row the account comes first, then the
     * formula text, then the status. The message shows a 1-based row number, so a blank status on
     * the third row reports row 3. An account object whose id is 0 counts as empty.
     */
    private Boolean checkData() {
        DynamicObjectCollection rateColl = getModel().getEntryEntity(ENTRYENTITY);
        int i = 0;
        for (DynamicObject rate : rateColl) {
            if (rate.get(account) == null || rate.getLong("account.id") == 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行汇率科目不能为空。", "ExchangeRateFormulaPlugin_0", "fi-bcm-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            if (StringUtils.isEmpty(rate.getString(FORMULATEXT))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行公式不能为空。", "ExchangeRateFormulaPlugin_1", "fi-bcm-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            if (StringUtils.isEmpty(rate.getString("status"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行状态不能为空。", "ExchangeRateFormulaPlugin_2", "fi-bcm-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            i++;
        }
        return Boolean.TRUE;
    }

    /**
     * Builds one new bcm_rateformula object per grid row, in grid order. The model always comes
     * from the current model, not from the row. Only the stored formula is copied, not its display
     * text. The row's own id is ignored.
     */
    private DynamicObject[] generateRateFormulas(DynamicObjectCollection entryentity) {
        List<DynamicObject> result = new ArrayList<>(entryentity.size());
        // Ids are allocated in one batch sized to the row count. For three rows, ids[0] goes to
        // the first row and ids[2] to the last.
        long[] ids = GlobalIdUtil.genGlobalLongIds(entryentity.size());
        int i = 0;
        for (DynamicObject s : entryentity) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_rateformula");
            object.set("model", getModelId());
            object.set("executionorder", s.get("executionorder"));
            object.set(account, s.get(account));
            object.set(entity, s.get(entity));
            object.set(FORMULA, s.get(FORMULA));
            object.set("description", s.get("description"));
            object.set("status", s.get("status"));
            object.set("id", ids[i]);
            result.add(object);
            i++;
        }
        return result.toArray(new DynamicObject[0]);
    }

    private void openCvtFormula() {//帮助本地维护汇率公式

        // A model id of 0 stops here with a tip, and no editor opens.
        if (0L == getModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_convertformula_edit");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("汇率公式编辑", "ExchangeRateMaintainPlugin_54", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("showtype", "1");
        // The current row's stored formula, if not blank, is handed to the editor so it opens with
        // that formula.
        int index = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        Object myformula = getModel().getValue(FORMULA, index);

        if (null != myformula && StringUtils.isNotBlank(String.valueOf(myformula))) {
            formShowParameter.setCustomParam(FORMULA, myformula);
        }

        // "RateFormula" is the action id matched in closedCallBack.
        final CloseCallBack closeCallBack = new CloseCallBack(this, "RateFormula");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Skips everything for an invalid model id, which also leaves no snapshot in the page cache.
     * Otherwise it loads all fields of the model's records sorted by id. It creates that many rows
     * and fills them by index from 0, which assumes the grid starts empty.
     */
    private void loadRateFormula() {
        Long modelId = getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            return;
        }
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_rateformula").getAllFields().keySet();
        DynamicObject[] rateformula = BusinessDataServiceHelper.load("bcm_rateformula", StringUtils.join(fields, ","),
                new QFBuilder("model", QCP.equals, modelId).toArray(), "id");
        if (rateformula == null || rateformula.length == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow(ENTRYENTITY, rateformula.length);
        int index = 0;
        for (DynamicObject entry : rateformula) {
            getModel().setValue("id", entry.get("id"), index);
            getModel().setValue("executionorder", entry.get("executionorder"), index);
            getModel().setValue(account, entry.getDynamicObject(account), index);
            getModel().setValue(entity, entry.getDynamicObject(entity), index);
            getModel().setValue("status", entry.get("status"), index);
            getModel().setValue("description", entry.get("description"), index);
            getModel().setValue(FORMULA, entry.get(FORMULA), index);
            // Stored formulas hold ids. The display text is the same formula with those ids turned
            // into codes.
            String translated = FormulaServiceHelper.analyCvtFullFormula(entry.getString(FORMULA), null, getModelId());//id 转CODE显示值
            getModel().setValue(FORMULATEXT, translated, index);
            index++;
        }
        // The snapshot is taken only after a non-empty load.
        getPageCache().put(ORIGIN_ENTRYENTITY, SerializationUtils.serializeToBase64(rateformula));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object result = closedCallBackEvent.getReturnData();
        // Null return data means the child form closed without a result, and nothing changes.
        if (null == result) {
            return;
        }
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "RateFormula"://汇率公式编辑
                // p1 is the stored formula and p2 its display text. Both are written to the row
                // that is current when the editor closes.
                Pair<String, String> myformula = (Pair<String, String>) deSerializedBytes(String.valueOf(result));
                {
                    int entryIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                    getModel().setValue(FORMULA, myformula.p1, entryIndex);
                    getModel().setValue(FORMULATEXT, myformula.p2, entryIndex);
                    break;
                }
            case entity://汇率主体
                ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
                // Only the first selected entity is used.
                if (rows.isEmpty()) {
                    return;
                }
                getModel().setItemValueByID(entity, rows.get(0).getPrimaryKeyValue(), getModel().getEntryCurrentRowIndex(ENTRYENTITY));
                break;
            case account: //汇率会计科目
                rows = (ListSelectedRowCollection) result;
                if (rows.isEmpty()) {
                    return;
                }
                int i = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                // The first selected account goes into the current row. Each further one gets a
                // new row appended at that row index, with k tracking the selection. Three picks
                // made on row 2 fill row 2 with the first pick and the two new rows with the
                // second and third.
                getModel().setValue(account, rows.get(0).getPrimaryKeyValue(), i);
                if (rows.size() > 1) {
                    int[] rowindex = getModel().appendEntryRow(ENTRYENTITY, i, rows.size() - 1);
                    int k = 1;
                    for (int j : rowindex) {
                        getModel().setValue(account, rows.get(k).getPrimaryKeyValue(), j);
                        k++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Users with root permission on the model get the filter unchanged. For all other users,
     * members in the NOPERM or READONLY permission classes are excluded, so read-only members
     * cannot be picked either. The same filter object is changed and returned.
     */
    private QFilter getPermFilter(QFilter qFilter, String entity) {
        Long modelId = getModelId();
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch(entity,
                    String.valueOf(modelId), RequestContext.get().getUserId());

            Set<Long> ids = new HashSet<>(16);
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
            qFilter.and("id", QCP.not_in, ids);
        }
        return qFilter;
    }
}
