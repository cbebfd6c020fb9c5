/*
 * Edits a report-adjustment template seeded from the page's adjustment model, checks its code and
 * name on save, and stores it in bcm_adjusttemplate. The template model lives serialized in the
 * page cache under "adjusttmp_model". When that cache is empty it is rebuilt from the show
 * parameter, and the adjusttemplate field memoizes it. Saving takes two steps: itemClick runs
 * spread validation and asks the client for the spread JSON, and the client's callback reaches
 * actionSave, which replaces any stored row in one transaction. Closing with unsaved changes
 * raises a Yes/No confirm; its answer either saves or closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

public class RptAdjustTemplateNewPlugin extends RptAdjustOffsetPlugin {

    /**
     * Memoized template model, null until getAdjustTemplateModel first loads it, so later getters
     * in the same instance skip the page cache.
     */
    private AdjustTemplateModel adjusttemplate;

    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);

        // Only btn_save1 gets extra validators here; other operation keys keep just the ones the
        // superclass adds.
        switch (e.getOperationKey()) {
            case "btn_save1":
                // 添加模板名称、模板编码校验器
                e.addValidator(new AbstractSpreadValidator() {
                    @Override
                    protected void beforeValidate() {
                    }

                    @Override
                    protected void dealValidate() {
                        //模板编码 校验
                        Object number = RptAdjustTemplateNewPlugin.this.getModel().getValue("number");
                        // The checks run in order: code present, code format, name present, code
                        // unique in the model. Each failure adds one error and returns, so at most
                        // one of these messages comes per validation.
                        if (number == null) {
                            addErrorMessage(-1, ResManager
                                    .loadKDString("编码不能为空。", "RptAdjustTemplateNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
                            return;
                        } else {
                            if (!BCMNumberRule.checkNumber(number.toString())) {
                                addErrorMessage(-1, ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、" +
                                                "半角横线和半角下划线以外的字符，不可以半角小数点、" +
                                                "半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                                        "LinkageMappingImport_3", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }
                        }

                        //模板名称 校验
                        Object name = RptAdjustTemplateNewPlugin.this.getModel().getValue("name");
                        if (name == null) {
                            addErrorMessage(-1,
                                    ResManager.loadKDString("名称不能为空。", "RptAdjustTemplateNewPlugin_2", "fi-bcm-formplugin",
                                            new Object[0]));
                            return;
                        }

                        // The query excludes the template's own id, so re-saving an existing
                        // template under its current code is not reported as a duplicate. It is
                        // scoped by model id, so the same code may exist in another model.
                        QFBuilder qfBuilder = new QFBuilder("id", "!=", RptAdjustTemplateNewPlugin.this.getAdjustTemplateModel().getId());
                        qfBuilder.and("model", "=", getModelId());
                        qfBuilder.and("number", "=", number);
                        boolean exists = QueryServiceHelper.exists("bcm_adjusttemplate", qfBuilder.toArray());
                        if (exists){
                            addErrorMessage(-1, ResManager.loadKDString("编码已存在。",
                                            "RptAdjustTemplateNewPlugin_3", "fi-bcm-formplugin",
                                            new Object[0]));
                            return;
                        }
                    }

                    @Override
                    protected String getValidatorKey() {
                        return null;
                    }
                });
                // 校验 匹配维度成员整体合法性（调整模板）
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The adjustment model's dimension entries are copied into the template before the
        // adjustment fields are reset below.
        initAdjustTemplate();

        //从维护状态初始化，清空分录数据
        getAdjustModel().setSpreadJson(null);
        getAdjustModel().setId(0L);
        getAdjustModel().setMultiplecurrency("0");
        getAdjustModel().setCvtBeforeCurrencyId(0L);
        getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());

        if (getView().getFormShowParameter().getCustomParams().containsKey("entrysheet")) {
            getAdjustModel().setData((String) getView().getFormShowParameter().getCustomParam("entrysheet"));
        }
        // The reset model is cached before the superclass handler runs, so the page cache already
        // holds these values when it does.
        cacheAdjustModel(getAdjustModel());
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.FALSE, "btn_showcalcount", "btn_copy");
    }

    @Override
    protected void refreshSheetData() {
        // The sheet is reloaded from the effective sheet through the spread-model path.
        refreshSheetDataBySm(getEffectiveSheet());
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only "returnEntry" is handled. Its first parameter is a map of entries; the keys are
        // dropped and only the values are added to the report.
        if ("returnEntry".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            Map<String, Map<String, Object>> entryList = (Map<String, Map<String, Object>>) param.get(0);
            addEntryToReport(new ArrayList<>(entryList.values()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        checkPerm(key);
        switch (key) {
            case "btn_save1":
                // Validation runs first. The record is written later, when the client returns the
                // spread JSON to actionSave.
                spreadValidate("btn_save1");
                invokeSaveEvent(null);
                break;
            default:
                super.itemClick(evt);
                break;

        }
    }

    @Override
    protected void invokeSaveEvent(String saveStatus) {

        // The client is asked to send the spread JSON back through the "invokeAction" callback,
        // naming actionSave as the method to run.
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
    }

    private void initAdjustTemplate() {
        // Does nothing when no template model can be loaded. The entry lists are cleared before
        // re-adding, so repeated calls mirror the adjustment model's entries without duplicating
        // them.
        if (getAdjustTemplateModel() != null) {
            //设置联动生成抵消分录成员
            getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
            //设置平衡属性
            getModel().setValue("balancetype", getAdjustTemplateModel().getBalanceType());
            AdjustTemplateModel adjusttemplate = getAdjustTemplateModel();
            adjusttemplate.setOwnerOrg(getAdjustModel().getMergeId());
            adjusttemplate.getCommDimensionEntries().clear();
            adjusttemplate.getSpreadDimensionEntries().clear();
            getAdjustModel().getCommDimensionEntries().forEach(p -> adjusttemplate.addCommDimensionEntries(p));
            getAdjustModel().getSpreadDimensionEntries().forEach(p -> adjusttemplate.addSpreadDimensionEntries(p));
            cacheAdjustTemplateModel(adjusttemplate);
        }
    }

    protected void cacheAdjustTemplateModel(AdjustTemplateModel model) {

        // The whole model is stored as one serialized string; getAdjustTemplateModel reads the
        // same key back with deSerializedBytes.
        this.getPageCache().put("adjusttmp_model", toByteSerialized(model));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        // Any field change marks the page modified, which makes beforeClosed prompt to save.
        this.setModifyStatus(true);
    }

    protected AdjustTemplateModel getAdjustTemplateModel() {
        // 缓存获取，优化性能
        if (adjusttemplate == null) {
            // The page cache is tried first. If it has nothing, the "adjusttmp_model" show
            // parameter is deserialized as a bcm_adjusttemplate object and the result is cached.
            String serial = getPageCache().get("adjusttmp_model");
            if (serial == null) {
                serial = (String) getView().getFormShowParameter().getCustomParam("adjusttmp_model");
                DynamicObject dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_adjusttemplate", serial);
                adjusttemplate = new AdjustTemplateModel();
                adjusttemplate.loadDynaObj2Model(dy);
                cacheAdjustTemplateModel(adjusttemplate);
                // A template whose id is not yet in the database counts as new, so the page is
                // marked modified at once and closing prompts even with no edits.
                if (!QueryServiceHelper.exists("bcm_adjusttemplate",dy.getLong("id"))){
                    this.setModifyStatus(true);
                }
            } else {
                adjusttemplate = (AdjustTemplateModel) deSerializedBytes(serial);
            }
        }
        return adjusttemplate;

    }

    @Override
    protected void setDefaultValue() {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        Map<String, String> cache = new HashMap<>(16);
        // KEY_MODEL_ID must be passed. A zero id leaves the model field unset and keeps the key
        // out of the page cache, but it is still copied into the adjustment model below.
        if (modelId != 0L) {
            getModel().setValue("model", modelId);
            cache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }

        getAdjustModel().setModelId(modelId);

        // 业务类型、平衡属性、描述等基础信息。
        getModel().setValue("bussnesstype", getAdjustTemplateModel().getBussnesstype());
        getModel().setValue("balancetype", getAdjustTemplateModel().getBalanceType());
        getModel().setValue("businesstypetext",
                BusinessTypeEnum.searchByName(getAdjustTemplateModel().getBussnesstype()).getText());
        getModel().setValue("name", getAdjustTemplateModel().getName());
        getModel().setValue("number", getAdjustTemplateModel().getNumber());
        getModel().setValue("journaltype", getAdjustTemplateModel().getJournaltype());
        getModel().setValue("description", getAdjustTemplateModel().getDescription());

        // 调整组织成员
        getModel().setValue("entity", getAdjustTemplateModel().getOwnerOrg());

        // A zero merge id is replaced by the default consolidation org's id. Otherwise that org's
        // cslscheme is read and written both to the field and to the show parameter, which
        // cacheFormShowParameter keeps for later requests.
        if (getAdjustModel().getMergeId() == 0L) {
            getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
        } else {
            DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                    new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
            if (merge != null) {
                getModel().setValue("cslscheme", merge.getLong("cslscheme"));
                getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
                getView().cacheFormShowParameter();
            }
        }

        // The cache map holds KEY_MODEL_ID only when the id was nonzero.
        getPageCache().put(cache);
        cacheAdjustModel(getAdjustModel());
        cacheSpreadModel();
    }

    @Override
    public void actionSave(String spreadJson) {
        //从界面中获取数据
        getAdjustTemplateModel().setBussnesstype(getAdjustModel().getBussnesstype());
        // journaltype, name and number must be non-null here, or toString throws; journaltype must
        // also parse as an integer.
        getAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
        getAdjustTemplateModel().setName(getValue("name").toString());
        getAdjustTemplateModel().setNumber(getValue("number").toString());
        // An empty balance type is saved as "1".
        getAdjustTemplateModel().setBalanceType(getValue("balancetype") == null ? "1" : getValue("balancetype").toString());
        initAdjustTemplate();
        // Entry ids are zeroed so the entries are stored as new rows after the old record is
        // deleted.
        getAdjustTemplateModel().getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        getAdjustTemplateModel().getCommDimensionEntries().forEach(p -> p.setId(0L));
        DynamicObject dy = getAdjustTemplateModel().genDynamicObject();
        // The spreadjson column holds the serialized adjustment model and the data column holds
        // the serialized spread model.
        dy.set("spreadjson", toSerialAdjustModel(getAdjustModel()));
        dy.set("data", getSpreadModelSerial());
        String modelNum = MemberReader.findModelNumberById(getModelId());
        SchemeContext schemeContext = new SchemeContext(getModelId());
        // For each spread entry, spreadmembid is set to the member whose number equals its
        // dimension's number, and the entry id is nulled so a new row is written.
        dy.getDynamicObjectCollection("spreadmembentry").forEach(spread -> {
            Dimension dim = schemeContext.getDimensionById(spread.getLong("spreaddimension"));
            spread.set("spreadmembid",
                    MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dim.getNumber()).getId());
            spread.set("id", null);
        });

        Date now = TimeServiceHelper.now();
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        // The delete and the save share one transaction. Any exception marks it for rollback, so a
        // deleted row is restored, and the error is rethrown as KDBizException carrying the stack
        // text.
        try (TXHandle tx = TX.required()) {

            try {
                Long id = getAdjustTemplateModel().getId();
                // An existing template is deleted and saved again under the same id with modifier
                // and modify time set. A new one gets a generated global id plus creator and
                // create time.
                if (QueryServiceHelper.exists("bcm_adjusttemplate", id)) {
                    DeleteServiceHelper.delete("bcm_adjusttemplate", new QFilter[]{new QFilter("id", "=", id)});
                    getAdjustTemplateModel().setModifyTime(now);
                    dy.set("modifytime", now);
                    getAdjustTemplateModel().setModifierId(userId);
                    dy.set("modifier", userId);
                } else {
                    id = GlobalIdUtil.genGlobalLongId();
                    getAdjustTemplateModel().setId(id);
                    dy.set("id", id);
                    getAdjustTemplateModel().setCreateTime(now);
                    dy.set("createtime", now);
                    getAdjustTemplateModel().setCreatorId(userId);
                    dy.set("creator", userId);
                }
                SaveServiceHelper.save(new DynamicObject[]{dy});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "RptAdjustTemplateNewPlugin_4", "fi-bcm-formplugin", new Object[0]));

            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // Once committed, the modified flag is cleared and the template, now holding its id, is
        // cached again, so the next save takes the existing-row branch.
        setModifyStatus(false);
        cacheAdjustTemplateModel(getAdjustTemplateModel());

    }

    @Override
    protected void showFromView(String tab, String form) {
        // bcm_adjusttemplate_tmp opens inside the given tab container; its page id comes from
        // getPageIdAndCache for this page cache.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId("bcm_adjusttemplate_tmp");
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttemplate_tmp", true));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getAdjustModel().getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);
        getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // "save_comfirm_temp" comes from the prompt in beforeClosed. Yes sets canCloseWindow,
        // validates and saves with SAVE status, and stores false under "close_window". No clears
        // the modified flag and closes the view.
        if ("save_comfirm_temp".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save1");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);

            } else {
                this.setModifyStatus(false);
                // With the flag cleared, this close passes through beforeClosed to the branch that
                // releases the mutex lock.
                getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (this.isModifyStatus()) {
            // Saving needs operation permission and the btn_save button permission; a missing
            // btn_save entry counts as 1, which grants it.
            boolean hasSavePerm = getOperationPerm() && getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            if (hasSavePerm) {
                this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20",
                                "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_temp", this));
                // The close is cancelled while the confirm is shown; its answer is handled in
                // confirmCallBack.
                e.setCancel(true);
            }else {
                // Without save permission the window closes, unsaved changes are dropped, and the
                // mutex lock is released.
                releaseMutexLock();
            }
        }else {
            releaseMutexLock();
        }

    }

    @Override
    protected void setTitle() {

        Label title = getControl("title");
        // The title reads "name|<name> ； business type|<text>"; an unmapped business type shows as
        // empty text.
        StringJoiner sj = new StringJoiner(" ； ");
        sj.add(ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0])
                .concat(getAdjustModel().getName())).add(
                ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
                        .concat(AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(),
                                "")));
        title.setText(sj.toString());
    }

    /**
     * The override has no body, so no superclass behaviour for the common title runs on this form.
     */
    @Override
    protected void setCommonTitle() {
    }

}
