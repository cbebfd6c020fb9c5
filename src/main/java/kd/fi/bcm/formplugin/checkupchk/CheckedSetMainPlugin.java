/*
 * Drives the main page for one check-formula setting. It embeds three sub-forms, keeps the edited
 * ChkFormulaModel serialized in the page cache, and turns toolbar clicks into save, close,
 * add-level and base-info flows. Requests go to a sub-form as CommandParam objects through
 * sendMsg, and replies arrive in dealMsg. saveModel then builds a bcm_chkformulasetting record,
 * fills its formula text, effective periods and stageallocate, and deletes and re-saves the row in
 * one transaction. Page-cache keys such as oldCheckModel, addlevelFlag, needRecycleNumber and
 * isNotCreateOrg carry state between these separate callbacks.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 勾稽设置主页面插件，控制基本信息和校验信息页面的显示与保存
 */
public class CheckedSetMainPlugin extends AbstractBaseFormPlugin implements MainPage {
    /**
     * In-memory copy of the model, filled lazily by getChkFormulaModel; cacheChkFormulaModel
     * writes only the page cache and leaves this field unchanged.
     */
    protected ChkFormulaModel checkmodel;

    //新增保存日志
    private String getOperationSave() {
        return ResManager.loadKDString("新增保存", "CheckedSetMainPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    //修改保存日志
    private String getOperationModifySave() {
        return ResManager.loadKDString("修改保存", "CheckedSetMainPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    //状态成功日志
    private String getOperationStstusSuccess() {
        // These three localized strings are passed to writeOperationLog in saveModel, where
        // model.isEdit() picks the add or the modify operation text.
        return ResManager.loadKDString("成功", "CheckedSetMainPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏添加按钮监听
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The three sub-forms are embedded before the oldCheckModel snapshot is taken, and each
        // receives the current model serialized under checkmodel through showFromView.
        showFromView("base", "bcm_checkedbasicinfo");
        showFromView("spreadpanel", "bcm_chksettingrpt");
        showFromView("formula", "bcm_checkedformula");
        // 存储勾稽关系初始值
        getPageCache().put("oldCheckModel", toByteSerialized(this.getChkFormulaModel()));
        // An add operation starts with the add-level button disabled; saveModel enables it after a
        // successful save.
        String operaType = (String) this.getView().getFormShowParameter().getCustomParams().get("operation");
        if ("add".equals(operaType)) {
            getView().setEnable(Boolean.FALSE, new String[]{"bar_itemaddlevel"});
        }
        // 非当前操作组织创建的数据，不允许修改
        String orgId = this.getFormCustomParam("org").toString();
        // The org custom param must be present, because toString on a null value would throw. When
        // checkOrg fails, save and add-level are hidden, and isNotCreateOrg lets bar_close skip
        // the unsaved-change prompt.
        if (!CheckedSettingUtil.checkOrg(getModelId(), this.getChkFormulaModel().getOrg(), Long.parseLong(orgId))) {
            this.getView().showTipNotification(ResManager.loadKDString("非当前组织创建的勾稽关系，不允许修改。", "CheckedSetMainPlugin_2", "fi-bcm-formplugin", new Object[0]));
            this.getView().setVisible(false, new String[]{"bar_save", "bar_itemaddlevel"});
            this.getPageCache().put("isNotCreateOrg", "true");
        }
    }

    /**
     * 显示子页面
     *
     * @param panelId  子页面容器ID
     * @param formName 子页面名称
     */
    private void showFromView(String panelId, String formName) {
        // Opens formName inside the panelId container. The sub-page inherits every custom param of
        // this page plus the serialized model, and its page id is obtained from getPageIdAndCache
        // with this page's cache.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(panelId);
        formShowParameter.setFormId(formName);
        formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), formName));
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("checkmodel", toByteSerialized(this.getChkFormulaModel()));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 弹出基础信息子页面
     *
     * @param model 校验设置数据包
     */
    private void showBaseInfo(ChkFormulaModel model) {
        // The modal page id is derived from this page's id, so a second request finds the open
        // dialog through getView and activates it instead of opening another.
        String pageId = "chkBaseInfo-" + getView().getPageId();
        IFormView baseInfoView = getView().getView(pageId);
        if (baseInfoView == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(pageId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chkinfosubpage");
            formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
            formShowParameter.setCustomParam("checkmodel", toByteSerialized(model));
            // closedCallBack matches the action id bcm_chkinfosubpage to pick up the edited model
            // when the dialog closes.
            CloseCallBack cb = new CloseCallBack(this, "bcm_chkinfosubpage");
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);
        } else {
            baseInfoView.activate();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When a pageId custom param was passed, it becomes this view's parent page id before the
        // page closes.
        if (this.getFormCustomParam("pageId") != null) {
            getView().getFormShowParameter().setParentPageId((String) this.getFormCustomParam("pageId"));
        }
        // A code-rule number taken for a new, unsaved setting is given back on close. saveModel
        // sets needRecycleNumber to false so a saved number is kept, and a model marked as edit
        // never recycles its number.
        if (isNeedRecycleNumber() && !getChkFormulaModel().isEdit()) {
            CodeRuleUtil.recycleCodeRuleNumber("bcm_chkformulasetting",
                    this.getChkFormulaModel().getNumber());
        }
    }

    /**
     * 子页面关闭回调
     *
     * @param closedCallBackEvent 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Closing the base-info dialog without return data cancels a pending add-level request by
        // dropping addlevelFlag.
        if ("bcm_chkinfosubpage".equals(key) && closedCallBackEvent.getReturnData() == null) {
            this.getPageCache().remove("addlevelFlag");
        }
        //更新基本信息页面数据
        if ("bcm_chkinfosubpage".equals(key) && closedCallBackEvent.getReturnData() != null) {
            ChkFormulaModel model = (ChkFormulaModel) getReturnData(closedCallBackEvent);
            //如果父页面标识为添加级次，则处理完数据后立即打开新页面
            if ("1".equals(this.getPageCache().get("addlevelFlag"))) {
                ChkFormulaModel newCkm = initAddLevelChkFormulaModel(model,2);
                openNewTabForAddLevel(newCkm);
                this.getView().close();
                return;
            }
            // 已保存过的勾稽设置标记为编辑
            if (QueryServiceHelper.exists("bcm_chkformulasetting", model.getId())) {
                model.setEdit(true);
            }
            // An org change is pushed to the basic-info sub-form before the model is cached, and a
            // non-empty template list is pushed to the report sub-form after caching.
            if (model.getOrg() != this.getChkFormulaModel().getOrg()) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
                        "changeOrg", model);
                sendMsg(getView(), com);
            }
            cacheChkFormulaModel(model);
            if (!model.getMultiTemplate().isEmpty()) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_chksettingrpt",
                        "changeTmp", model);
                sendMsg(getView(), com);
            }
        }
    }

    /**
     * Builds an unsaved model with id 0 and enabled status that keeps the model id, number and
     * org. opttype 2 also copies name, allowamount, chkeffecttype, umtemp, the multi-template list
     * and mulCslscheme; any other value, such as 0 from addLevel, leaves these unset.
     */
    private ChkFormulaModel initAddLevelChkFormulaModel(ChkFormulaModel model,int opttype) {
        ChkFormulaModel newCkm = new ChkFormulaModel();
        newCkm.setId(0);
        newCkm.setModelId(model.getModelId());
        newCkm.setNumber(model.getNumber());
        newCkm.setOrg(model.getOrg());
        newCkm.setStatus(CHKFormulaStatusEnum.enable.getIndex());
        if(opttype == 2) {
            newCkm.setName(model.getName());
            newCkm.setAllowamount(model.getAllowamount());
            newCkm.setChkeffecttype(model.getChkeffecttype());
            newCkm.setUmtemp(model.getUmtemp());
            newCkm.setMultiTemplate(model.getMultiTemplate());
            newCkm.setMulCslscheme(model.getMulCslscheme());
        }
        return newCkm;
    }
    /*
     * 打开新的TAB页
     * */
    private void openNewTabForAddLevel(ChkFormulaModel newCkm) {
        // The new main page is opened from the parent view with a random page id, so each
        // add-level creates a separate tab. sendFormAction then sends the parent view's actions
        // from this view.
        IFormView parentView = getView().getParentView();
        //重新打开一个
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        // This page's custom params are copied first, so the put below replaces checkmodel with
        // the new model while org and the other params carry over.
        params.putAll(getView().getFormShowParameter().getCustomParams());
        params.put("checkmodel", toByteSerialized(newCkm));
        // temp carries the template list serialized on its own, and is added only when the list is
        // not null.
        if (newCkm.getMultiTemplate() != null) {
            params.put("temp", toByteSerialized(newCkm.getMultiTemplate()));
        }
        showParameter.setFormId("bcm_checkedmainpage");
        String pageId = "bcm_checkedmainpage" + UUID.randomUUID().toString().replace("-", "");
        showParameter.setPageId(pageId);
        showParameter.setCustomParams(params);
        //页签样式
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(showParameter);
        getView().sendFormAction(parentView);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Save stamps the create time on the cached model and asks the basic-info sub-form for
        // saveModel. The reply reaches saveModel through dealMsg, as either a message string or
        // the model.
        if ("bar_save".equals(key)) {
            ChkFormulaModel chkFormulaModel = getChkFormulaModel();
            chkFormulaModel.setCreateTime(TimeServiceHelper.now());
            CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
                    "saveModel", this.getChkFormulaModel());
            sendMsg(getView(), com);
        }
        if ("bar_base".equals(key)) {
            this.showBaseInfo(this.getChkFormulaModel());
        }
        if ("bar_itemaddlevel".equals(key)) {
            // Add-level asks the formula sub-form first. Its reply arrives in dealMsg as addLevel,
            // with an int option of 0, 1 or 2 as the first param.
            CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedformula",
                    "addLevel", this.getChkFormulaModel());
            sendMsg(this.getView(), com);
        }
        if ("bar_close".equals(key)) {
            // A setting created by another org cannot be saved here, so closing skips the change
            // check.
            if (Boolean.parseBoolean(this.getPageCache().get("isNotCreateOrg"))) {
                this.getView().close();
                return;
            }
            // Changes are found by comparing the serialized current model with the oldCheckModel
            // snapshot, which is taken at creation and refreshed after each save. If they match,
            // the basic-info sub-form receives closed instead.
            if (!toByteSerialized(getChkFormulaModel()).equals(this.getPageCache().get("oldCheckModel"))) {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closedConfirm", this));
            } else {
                CommandParam com = new CommandParam("bcm_checkedmainpage",
                        "bcm_checkedbasicinfo", "closed", getChkFormulaModel());
                sendMsg(this.getView(), com);
            }
        }
    }

    /*
     * 0：不保存，直接打开新页签 1：保存后弹出基本信息界面 2：不保存，弹出基本信息界面
     * */
    private void addLevel(int opt) {
        if (opt == 0) {
            //取新编码后在新页签中打开
            ChkFormulaModel ckm = this.getChkFormulaModel();
            // Option 0 gives the current model a new code-rule number before copying it with
            // opttype 0. The new tab gets only that number, the model id and the org.
            ckm.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime"));
            ChkFormulaModel newCkm = initAddLevelChkFormulaModel(ckm,0);
            openNewTabForAddLevel(newCkm);
        } else if (opt == 1 || opt == 2) {
            // Option 1 first requests a save through the basic-info sub-form. Both options then
            // reset the in-memory model to a blank one with a fresh number and open the base-info
            // dialog, and closedCallBack sees addlevelFlag and moves the result to a new tab.
            if (opt == 1) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
                        "saveModel", this.getChkFormulaModel());
                sendMsg(this.getView(), com);
            }
            ChkFormulaModel model = this.getChkFormulaModel();
            this.getPageCache().put("addlevelFlag", "1");
            model.setName("");
            model.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime"));
            model.setId(0);
            // The new level defaults to the TipAndNotReport effect, a zero allowamount, no
            // templates and no mulCslscheme.
            model.setChkeffecttype(CHKCheckEffectEnum.TipAndNotReport.getIndex());
            model.setAllowamount(0);
            model.setMultiTemplate(new ArrayList<>(0));
            model.setMulCslscheme(null);
            showBaseInfo(model);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("saveModel".equals(com.getOperation())) {
            saveModel(com);
        } else if ("addLevel".equals(com.getOperation())) {
            // The first param is cast to int, so the sender must place an Integer there. The
            // button stays disabled until saveModel enables it after the next save.
            int opt = (int) com.getParam().get(0);
            addLevel(opt);
            getView().setEnable(Boolean.FALSE, new String[]{"bar_itemaddlevel"});
        } else if ("closedConfirm".equals(com.getOperation())) {
            // When the first param is a String, the save prompt is shown again and no comparison
            // is made.
            if (com.getParam().get(0) instanceof String) {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closedConfirm", this));
                return;
            }
            // Otherwise the param's toString is compared with the toString of the deserialized
            // snapshot. Equal text closes the page, and different text prompts to save again.
            String newFormula = com.getParam().get(0).toString();
            String oldFormula = deSerializedBytes(this.getPageCache().get("oldCheckModel")).toString();
            if (newFormula == null || newFormula.equals(oldFormula)) {
                this.getView().close();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closedConfirm", this));
            }
        } else if ("addlevelConfirm".equals(com.getOperation())) {
            // Add-level uses the same comparison. No change goes straight to addLevel(2), and a
            // change prompts, with the answer reaching confirmCallBack as addlevelConfirm.
            if (com.getParam().get(0) instanceof String) {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addlevelConfirm", this));
                return;
            }
            String newFormula = com.getParam().get(0).toString();
            String oldFormula = deSerializedBytes(this.getPageCache().get("oldCheckModel")).toString();
            if (newFormula == null || newFormula.equals(oldFormula)) {
                addLevel(2);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addlevelConfirm", this));
            }
        }
    }

    private void saveModel(CommandParam com) {
        // The user's permission is checked for the bcm_checkuplist item on this model in the CM
        // app. A result of 0 passes only when MemberPermHelper reports root permission on the
        // model; otherwise a KDBizException stops the save.
        int permission = PermissionServiceHelper.checkPermission(this.getUserId(), "bcm_model"
                , this.getModelId(), AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(),
                "bcm_checkuplist", "4715a0df000000ac");
        if (permission == 0 && !MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()))) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "CheckedSetMainPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        // A String in place of the model is shown as an error notification, and nothing is saved.
        if (com.getParam().get(0) instanceof String) {
            this.getView().showErrorNotification(com.getParam().get(0).toString());
            return;
        }
        ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
        // If isCheckDimCombOver reports too many dimension combinations, the save ends with a tip
        // before anything is written.
        if (ChkCheckServiceHelper.isCheckDimCombOver(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前勾稽设置可能产生较多数据，在校验时会花费较长时间，建议缩小或者减少适用维度范围。",
                    "CheckedSetMainPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Template rows are built whenever templates exist, even if umtemp is false, but they are
        // attached to the record only when umtemp is set.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        List<MultiTemplateModel> multiTemplateModels = model.getMultiTemplate();
        // 当为多模板类型则需要将对应的模板对应的映射上
        if (CollectionUtils.isNotEmpty(multiTemplateModels)) {
            //根据编码重新获取模板ID
            Map<String, Long> numberToid = this.getTempIdMap(multiTemplateModels);
            // Each template becomes a new multitemplate entry row with a fresh global id. Its
            // fbasedataid is a reference of the template's basetype, keyed by the id found by
            // number: if number T01 maps to 1001, the row uses 1001 even when tempId holds 900.
            for (MultiTemplateModel multiTemplateModel : multiTemplateModels) {
                DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject(
                        "bcm_chkformulasetting");
                DynamicObject dynamicObject = new DynamicObject(
                        chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(),
                        DB.genGlobalLongId());
                //按编码取到模板ID时使用该ID，否则使用原模板ID
                long tid = numberToid.containsKey(multiTemplateModel.getNumber()) ? numberToid.get(multiTemplateModel.getNumber()) :
                        (multiTemplateModel.getTempId());
                DynamicObject dybase = new DynamicObject(multiTemplateModel.getBasetype(), tid);
                dynamicObject.set("fbasedataid", dybase);
                doc.add(dynamicObject);
            }
        }
        // genDynamicObject yields the record to write. Its pk is what the delete below removes, so
        // the save replaces the stored row with the same id.
        DynamicObject oo = model.genDynamicObject();
        //名称取多语言的名称
        oo.set("name", model.getMultiLangName());
        if (model.getUmtemp()) {
            oo.set("multitemplate", doc);
        } else {
            oo.set("multitemplate", new DynamicObjectCollection());
        }
        // mulCslscheme rows are copied with new ids and keep only fbasedataid. When
        // isDistcslscheme is false, the collection is cleared.
        if (model.isDistcslscheme()) {
            DynamicObjectCollection mulCslscheme = new DynamicObjectCollection();
            model.getMulCslscheme().forEach(c -> {
                DynamicObject dynamicObject = new DynamicObject(c.getDynamicObjectType(),
                        DB.genGlobalLongId());
                dynamicObject.set("fbasedataid", c.get("fbasedataid"));
                mulCslscheme.add(dynamicObject);
            });
            oo.set("mulcslscheme", mulCslscheme);
        } else {
            oo.set("mulcslscheme", new DynamicObjectCollection());
        }
        // These steps must come before the transaction: saveEffectiveInfo and saveStageallocate
        // read the stored row with the same pk from cache, which the delete below removes.
        changeFormula(this.getModelId(), oo);
        saveEffectiveInfo(oo, model);
        saveStageallocate(oo);
        oo.set("vrangetxt", ChkCheckServiceHelper.buildChkScope(model));
        oo.set("vfixdimtxt", ChkCheckServiceHelper.buildChkSuitDim(model));
        oo.set("modifier", RequestContext.getOrCreate().getUserId());
        oo.set("modifytime", TimeServiceHelper.now());
        // The number is checked for duplicates before the transaction opens, so any exception
        // thrown here leaves the stored row untouched.
        CheckedFormulaUtil.existsFormula("number", model.getNumber(),
                ResManager.loadKDString("编码",
                        "CheckedSetMainPlugin_9", "fi-bcm-formplugin", new Object[0]),
                model.getId(), getModelId());
        // Delete and save run in one required transaction. Any throwable marks it for rollback and
        // is rethrown, so a failed save does not leave the old row deleted.
        try (TXHandle tx = TX.required("bcm_chkformulasetting_save")) {
            try {
                BusinessDataWriter.delete(oo.getDataEntityType(), new Object[]{oo.getPkValue()});
                SaveServiceHelper.save(oo.getDataEntityType(), new Object[]{oo});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        //保存后不需要回收编码
        this.getPageCache().put("needRecycleNumber", "false");
        // oldCheckModel is refreshed from getChkFormulaModel, the same source bar_close compares
        // against, so closing right after a save finds no change.
        cacheChkFormulaModel(model);
        this.getPageCache().put("oldCheckModel", toByteSerialized(this.getChkFormulaModel()));
        getView().setEnable(Boolean.TRUE, new String[]{"bar_itemaddlevel"});
        this.getPageCache().remove("ismodifer");
        // isEdit picks both the log operation and the message; the modify message tells the user
        // that checks must be run again.
        if (model.isEdit()) {
            writeOperationLog(getOperationModifySave(), oo.getString("number"),
                    oo.getString("name"), getOperationStstusSuccess());
            this.getView().showSuccessNotification(ResManager.loadKDString("勾稽公式设置已更新，需要重新执行勾稽检查才能更新检查结果。",
                    "CheckedSetMainPlugin_7", "fi-bcm-formplugin", new Object[0]));
        } else {
            writeOperationLog(getOperationSave(), oo.getString("number"),
                    oo.getString("name"), getOperationStstusSuccess());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckedSetMainPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Yes on closedConfirm saves through the basic-info sub-form without closing. No on
        // closedConfirm, and any other callback id, fall into the last branch and close the page.
        if ("closedConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            ChkFormulaModel chkFormulaModel = getChkFormulaModel();
            chkFormulaModel.setCreateTime(TimeServiceHelper.now());
            CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo",
                    "saveModel", this.getChkFormulaModel());
            sendMsg(getView(), com);
        } else if ("addlevelConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                addLevel(1);
            } else {
                addLevel(0);
            }
        } else {
            getView().close();
        }
    }

    /**
     * 按编码查询当前模型下的模板ID
     *
     * @param tmps 模板列表
     * @return 模板编码到模板ID的映射
     */
    private Map<String, Long> getTempIdMap(List<MultiTemplateModel> tmps) {
        List<String> numbers = new ArrayList<>(tmps.size());
        for (MultiTemplateModel multiTemplateModel : tmps) {
            numbers.add(multiTemplateModel.getNumber());
        }
        // Only this model's templates with type 0 or 1 and versionnumber 1.0 are matched. Numbers
        // that are not found are absent from the map, and if two rows share a number, the later
        // one in iteration order wins.
        QFilter ft = new QFilter("model", "=", this.getModelId()).and(new QFilter("number", "in", numbers)).and(
                new QFilter("templatetype","in",new String[]{"0","1"}).and(
                        new QFilter("versionnumber","=",new BigDecimal("1.0"))));
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(
                "bcm_templateentity", "id,number", new QFilter[]{ft});
        Map<String, Long> result = new HashMap<>();
        if (doc != null) {
            for (DynamicObject obj : doc.values()) {
                result.put(obj.getString("number"), obj.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Effective periods come from the model's effectivedata when it is present. Otherwise the
     * entries of the stored row with the same pk are copied into oo, keeping seq, applytype,
     * yearscope and the year and period ids.
     */
    private void saveEffectiveInfo(DynamicObject oo, ChkFormulaModel model) {
        @SuppressWarnings("unchecked")
        Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) model.get("effectivedata");
        if (effectiveMap != null) {
            EffectiveYearPeriodUtil.saveEffectiveInfo(oo, effectiveMap);
        } else {
            // A null pk, a missing stored row or an empty entry list leaves oo's effective entries
            // as genDynamicObject built them.
            Object pkValue = oo.getPkValue();
            if (pkValue != null) {
                DynamicObject chkdy = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
                        "bcm_chkformulasetting", "effective.seq, effective.applytype, effective.yearscope, "
                                + "effective.effectiveyear, effective.effectiveperiod");
                if (chkdy != null) {
                    DynamicObjectCollection effectiveDys = chkdy.getDynamicObjectCollection("effective");
                    if (!effectiveDys.isEmpty()) {
                        DynamicObjectCollection effectives = oo.getDynamicObjectCollection("effective");
                        DynamicObjectType effectiveType = effectives.getDynamicObjectType();
                        for (DynamicObject dy : effectiveDys) {
                            DynamicObject effective = new DynamicObject(effectiveType);
                            effective.set("seq", dy.getInt("seq"));
                            effective.set("applytype", dy.getString("applytype"));
                            effective.set("yearscope", dy.getString("yearscope"));
                            effective.set("effectiveyear", dy.getLong("effectiveyear.id"));
                            effective.set("effectiveperiod", dy.getLong("effectiveperiod.id"));
                            effectives.add(effective);
                        }
                    }
                }
            }
        }
    }
    /**
     * Copies stageallocate from the stored row with the same pk, read before saveModel deletes
     * that row; when no row is found, oo keeps its own value.
     */
    private void saveStageallocate(DynamicObject oo) {
        Object pkValue = oo.getPkValue();
        String filed= "stageallocate";
        DynamicObject chkdy = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
                "bcm_chkformulasetting", filed);
        if (chkdy != null) {
            oo.set(filed,chkdy.get(filed));
        }
    }

    /**
     * Returns true when the flag is absent or parses as true. The false written by saveModel, or
     * any other text, turns recycling off.
     */
    private boolean isNeedRecycleNumber() {
        return this.getPageCache().get("needRecycleNumber") == null
                || Boolean.parseBoolean(this.getPageCache().get("needRecycleNumber"));
    }

    /**
     * Builds three readable forms of the formula, each as lformulatemp, the comparetype symbol and
     * rformulatemp. vformula uses the type 2 display setting at mode 2, chineseformula uses type 1
     * at mode 1, and mformula uses type 1 at mode 1 with mix.
     */
    private void changeFormula(long modelid, DynamicObject oo) {
        QFilter qFilter = new QFilter("model", "=", modelid);
        DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting",
                "type,selectdims", new QFilter[]{qFilter});
        DynamicObject vSetting = null;
        DynamicObject chineseSettring = null;
        // If several display settings share a type, the last one read is used; a missing type
        // passes null to tranFormulasQuick.
        for (DynamicObject dot : settings) {
            if (dot.getInt("type") == 1) {
                chineseSettring = dot;
            }
            if (dot.getInt("type") == 2) {
                vSetting = dot;
            }
        }
        List<String> dimList = new ArrayList<>();
        if (chineseSettring != null) {
            dimList.addAll(Arrays.asList(chineseSettring.getString("selectdims").split(";")));
        }
        if (vSetting != null) {
            dimList.addAll(Arrays.asList(vSetting.getString("selectdims").split(";")));
        }
        if (dimList.isEmpty()) {
            dimList.add(DimTypesEnum.ACCOUNT.getNumber());
        }
        // Formulas are translated against this model's fixed and dynamic templates with status 1,
        // ordered newest version first.
        QFilter typeFilter = new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),
                String.valueOf(TemplateTypeEnum.DYNA.getType())));
        QFilter stsFilter = new QFilter("status", "=", "1");
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                "number,name", new QFilter[]{qFilter, typeFilter, stsFilter}, "versionnumber desc");
        String right = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 2, vSetting, templates);
        String vFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 2,
                vSetting, templates) + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype")) + right;
        String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 1,
                chineseSettring, templates) + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype"))
                + ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 1,
                chineseSettring, templates);
       String mixFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 1,
                chineseSettring, templates,"mix") + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype"))
                + ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 1,
                chineseSettring, templates,"mix");
        oo.set("vformula", vFormula);
        oo.set("chineseformula", chineseFormula);
        oo.set("mformula",mixFormula);
    }

    /**
     * 获取勾稽设置关系包
     *
     * @return 勾稽设置关系包
     */
    protected ChkFormulaModel getChkFormulaModel() {
        // The model is looked up in the field, then the page cache, then the checkmodel custom
        // param, and finally created empty. A model loaded from the custom param or created new is
        // written to the page cache, so later requests find it there.
        if (checkmodel != null) {
            return checkmodel;
        }
        String serial = getPageCache().get("checkmodel");
        Predicate<String> p = StringUtils::isEmpty;
        if (p.test(serial)) {
            serial = (String) this.getFormCustomParam("checkmodel");
            if (!p.test(serial)) {
                checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
            } else {
                checkmodel = new ChkFormulaModel();
            }
            this.getPageCache().put("checkmodel", toByteSerialized(checkmodel));
        } else {
            checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
        }
        return checkmodel;
    }

    /**
     * 缓存勾稽设置关系包
     *
     * @param model 勾稽设置关系包
     */
    protected void cacheChkFormulaModel(ChkFormulaModel model) {
        getPageCache().put("checkmodel", toByteSerialized(model));
    }
}
