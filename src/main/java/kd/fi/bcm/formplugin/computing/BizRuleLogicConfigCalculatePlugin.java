/*
 * Drives the editor for one calculation step of a business rule. A custom formula control,
 * "bizconfigformulatext", holds the expression, and sub-dialogs for V, rate, ESP, template and
 * extends formulas insert tokens into it or edit them. The control's text is read only by asking
 * for it with packGetText; the reply arrives as a getText custom event, and the page-cache flags
 * set beforehand (isActionSave, getNewFormudata) decide whether that reply saves, runs the exit
 * check or re-renders the text. closedCallBack stores each token's formula in the page cache under
 * a sign key, so later edits and rebuildFormula can resolve it. Saving writes the step into an
 * entry row of the bcm_bizruleentityconfig record named by bizRuleId and saves the parent view in
 * the same transaction.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunction;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionV;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 业务规则计算逻辑设置界面插件
 */
public class BizRuleLogicConfigCalculatePlugin extends BizRuleLogicConfigBasePlugin implements MainPage, DynamicPage {
    /**
     * 注册立即响应事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("esp", "rate");
    }

    /**
     * 保存：校验通过后请求公式文本，在getText事件中执行保存
     * @return
     */
    @Override
    protected boolean btnSave() {
       // Saving happens in two phases: this method only sets the isActionSave flag and asks the
       // control for its text, and actionSave runs later in the getText branch of customEvent. The
       // true result therefore means the request was sent, not that the rule was saved. When
       // checkNull fails, no request is sent.
       if ( checkNull()) {
           CustomControl custom = (CustomControl) this.getView().getControl("bizconfigformulatext");
           this.getPageCache().put("isActionSave","true");
           custom.setData(BizRuleConfigFormulaHelper.packGetText());
       }
       return true;
    }

    /**
     * 点击退出／关闭
     */
    @Override
    protected void btnExit() {

        // ismodifer is set when a dialog result or a child message changes the expression, and it
        // is removed after a successful save. While it is set, the user is asked whether to save,
        // and confirmCallBack handles the answer.
        if(this.getPageCache().get("ismodifer")!=null){
            this.getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeBeforeSave", this));
        }else{
            // Even with no recorded change the text is still fetched: the getText branch compares
            // it with oldformuldata and closes directly only when the two match after trimming or
            // are both empty.
            CustomControl custom = (CustomControl) this.getView().getControl("bizconfigformulatext");
            this.getPageCache().put("getNewFormudata","true");
            custom.setData(BizRuleConfigFormulaHelper.packGetText());
        }
    }

    /**
     * 新建数据后、事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //清空分录，防止显示以前的分录记录
        getModel().deleteEntryData("entryentity");
        // Both entry grids are cleared before the base initialisation runs, so rows from an
        // earlier rule do not stay visible.
        getModel().deleteEntryData("entryentity1");
        super.afterCreateNewData(e);
        // Embeds the bcm_chksettingrpt form inside the spreadpanel container.
        showFromView("spreadpanel", "bcm_chksettingrpt");

        //初始化已更新规则
        JSONObject bizruleconfig = (JSONObject) this.getFormCustomParam("bizruleconfig");
        // An existing step arrives as the bizruleconfig parameter; without that parameter the
        // editor starts empty and oldformuldata stays unset.
        if (bizruleconfig != null) {
            CustomControl control = (CustomControl) this.getControl("bizconfigformulatext");
            String formulaData = bizruleconfig.getString("logic_expression");
            // Three period calls are quoted before display; replacePeriod explains when a text is
            // left unchanged.
            formulaData = replacePeriod(formulaData,"getLastYearEnd()");
            formulaData = replacePeriod(formulaData,"getLastPeriod()");
            formulaData = replacePeriod(formulaData,"FY@ctx.FY.lastYear()");
            if (StringUtils.isNotEmpty(formulaData)) {
                // packHyperClickText receives the page cache, so the loaded expression can be
                // shown as clickable tokens. oldformuldata becomes the baseline that the exit
                // check in customEvent compares against.
                control.setData(BizRuleConfigFormulaHelper.packHyperClickText(formulaData, this.getPageCache()));
                this.getPageCache().put("oldformuldata",formulaData);
            }
        }
    }

    /**
     * Wraps every occurrence of periodStr with BizRuleUtil.wrapQuote, but only when the quoted
     * form appears nowhere in the text yet. A text that already contains the quoted form is
     * returned unchanged, even if it also has bare occurrences, and null is returned as null. For
     * "a+getLastPeriod()", the call becomes wrapQuote("getLastPeriod()").
     */
    private String replacePeriod(String formulaData, String periodStr) {
        if (formulaData != null && formulaData.contains(periodStr) && !formulaData.contains(BizRuleUtil.wrapQuote(periodStr))){
            formulaData = formulaData.replace(periodStr,BizRuleUtil.wrapQuote(periodStr));
        }
        return formulaData;
    }

    /**
     *点击保存，生成规则脚本并保存分录
     *
     * @return
     */
    private Boolean actionSave(String formula) {
        // Writes the step into the entry grid of the bizRuleId record and saves it. Returns FALSE
        // when that parameter is missing, the record is not found, checkBasicInfo fails, the
        // script cannot be built, the scope check fails or the save throws.
        Object bizRuleId = this.getView().getFormShowParameter().getCustomParam("bizRuleId");
        if (bizRuleId != null) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(bizRuleId), "bcm_bizruleentityconfig");
            if (dyo != null) {
                if(!checkBasicInfo(dyo)) {
                    return Boolean.FALSE;
                }
                String logicNumber = this.getModel().getValue("logic_number").toString();
                DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
                // The entry to update is found by id: the id show parameter first, otherwise the
                // id cached by an earlier save from this page. A second save therefore updates the
                // row the first one created instead of appending another.
                Object id = this.getView().getFormShowParameter().getCustomParam("id");
                String logicName = this.getModel().getValue("logic_name").toString();
                String logicLog = this.getModel().getValue("logic_log").toString();
                String logicType = this.getModel().getValue("logic_type").toString();
                DynamicObject entity = null;
                if (id == null && getPageCache().get("id") != null) {
                    id = getPageCache().get("id");
                }
                if (id != null) {
                    for (DynamicObject entry : entries) {
                        if (entry.getString("id").equals(id)) {
                            entity = entry;
                            break;
                        }
                    }
                }
                boolean isNew = false;
                // When no row matches, a new entry with a fresh global id is appended and marked
                // with the NEW logic status. Its id is cached under "id" for the lookup above.
                if (entity == null) {
                    entity = new DynamicObject(dyo.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                    long entityId = GlobalIdUtil.genGlobalLongId();
                    getPageCache().put("id", String.valueOf(entityId));
                    entity.set("id", entityId);
                    entity.set("isdelete", BizRuleLogicStatusEnum.NEW.getStatus());
                    entries.add(entity);
                    isNew = true;
                }
                entity.set("logic_number", logicNumber);
                entity.set("logic_name", logicName);
                entity.set("logic_log", logicLog);
                entity.set("logic_type", logicType);

                // The condition grid and the scope grid become components. BizRuleFunctionRuns
                // combines them with the V expression to produce the JavaScript stored in
                // logic_js, and the string form of each part is stored alongside it.
                List<BizRuleIfCondition> bizRuleIfConditions = generateCondition();
                List<BizRuleScope> bizRuleScopes = generateScope();
                BizRuleComponent bizRuleFunctionIfCondition = new BizRuleComponentIfCondition(bizRuleIfConditions);
                BizRuleComponent bizRuleFunctionScope = new BizRuleComponentScope(bizRuleScopes, getModelId());
                try {
                    // getMaxJsFormula derives the JS form of the expression. Any exception between
                    // here and the scope check is shown to the user and ends the save with
                    // isActionSave cleared.
                    String jsFormula = BizRuleConfigFormulaHelper.getMaxJsFormula(formula);
                    BizRuleFunction bizRuleFunctionV = new BizRuleFunctionV(formula, jsFormula);
                    BizRuleComponent bizRuleFunctionRuns = new BizRuleFunctionRuns(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope, bizRuleFunctionV);
                    entity.set("logic_condition", bizRuleFunctionIfCondition.toString());
                    entity.set("logic_scope", bizRuleFunctionScope.toString());
                    entity.set("logic_expression", bizRuleFunctionV.toString());
                    getPageCache().put("logic_expression",bizRuleFunctionV.toString());
                    entity.set("logic_js", bizRuleFunctionRuns.generateJsScript());

                    //同一维度不能同时出现在表达式左边和范围域中
                    if (checkScopeRepetitive(formula)) {
                        // The scope check runs after the entry fields are set, but a failure
                        // returns before anything is saved, so those changes exist only in the
                        // loaded object.
                        removeCache("isActionSave");
                        return Boolean.FALSE;
                    }

                } catch (Exception ex) {
                    this.getView().showErrorNotification(ex.getMessage());
                    removeCache("isActionSave");
                    return Boolean.FALSE;
                }
                if (isNew) {
                    // seq is read after the add, so a new row gets its 1-based position at the
                    // end: with two existing rows, it gets 3.
                    entity.set("seq", entries.size());
                }
                // 标记修改状态
                if (BizRuleRunStatusEnum.COMMITED.getIndex() == dyo.getInt("runstatus")) {
                    // A rule that is already committed moves back to MODIFIED; any other run
                    // status is left as it is.
                    dyo.set("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
                }
                // The record save and the parent view's save share one transaction. The parent
                // view is refreshed first, and a failed parent save is turned into an exception,
                // so the catch marks the whole transaction for rollback.
                try (TXHandle tx = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{dyo});


                        IFormView parentView = this.getParentView();
                        parentView.invokeOperation("refresh");
                        OperationResult result1 = parentView.invokeOperation("save");
                        if (!result1.isSuccess()) {
                            throw new KDBizException(result1.getMessage());
                        }
                        // For a new step, the parent view's cache maps its logic number to this
                        // page id.
                        if (isNew) {
                            //在父界面缓存中记录新增规则所在的页面

                            parentView.getPageCache().put(logicNumber, this.getView().getPageId());
                        }
                        removeCache("isActionSave");
                    } catch (Exception ex) {
                        tx.markRollback();
                        removeCache("isActionSave");
                        log.error(String.format("[%s][%s]save error!", logicNumber, logicName), ex);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败。%s", "BizRuleConfigPlugin_21", "fi-bcm-formplugin", new Object[0]), ex.getMessage()));
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Cleans and validates the editor text, then turns it into the stored formula. Newlines and
     * Unicode control characters are removed first. A KDBizException is thrown for text containing
     * '%' or the {"bn"} token (unless the text is exactly that token), for Chinese characters, and
     * for a pure number. Empty text returns "" and leaves maps untouched.
     */
    private String getFormula(String   text, Map<String, String> maps){
        String formula = "";
        if (!StringUtil.isEmptyString(text)) {
            text = text.replaceAll("\n", "");
            text = text.replaceAll("\\p{C}", "");
            if ((text.contains("{\"bn\"}") && !"{\"bn\"}".equals(text)) || text.contains("%")) {
                throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // 公式中不能有汉字
            if (ChkCheckServiceHelper.isChinese(text)) {
                throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。",
                        "InvChangeFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            if (ChkCheckServiceHelper.isNumber(text)) {
                throw new KDBizException(ResManager.loadKDString("公式不能为纯数字，请检查公式。",
                        "InvChangeFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }

            // 解析公式,这里已经把公式转换了
            String transformed = BizRuleConfigFormulaHelper.transFormula(text, getPageCache());


            String formulaName = "";
            // transFormula returns "formula@@@name", which is split into the returned formula and
            // the "formula" and "name" map entries. A bare "@@@" leaves both empty. For example,
            // "v(a)=1@@@Step" gives formula "v(a)=1" and name "Step".
            if("@@@".equalsIgnoreCase(transformed)){
                maps.put("formula", "");
                maps.put("name", "");

            }else{
                String[] fs = transformed.split("@@@");
                formula = fs[0];
                formulaName = fs[1];
            }

            maps.put("formula", formula);
            maps.put("name", formulaName);
        }
        return formula;
    }

    /**
     * 显示界面
     *
     * @param tab
     * @param form
     */
    private void showFromView(String tab, String form) {
        //设置布局
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the form embedded in the given container rather than as a dialog. It passes the
        // model id, plus a serialized empty list as "temp".
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form));
        formShowParameter.setCustomParam("temp", toByteSerialized(Collections.emptyList()));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }


    /**
     * 接收子界面的数据
     *
     * @param com
     */
    @Override
    public void dealMsg(CommandParam com) {


        // addFormula comes from a child page carrying a formula text. The modified flag is set in
        // the cache of this view's parent, not in this page's cache.
        if("addFormula".equals(com.getOperation())) {

            this.getPageCache(this.getView().getParentView()).put("ismodifer", Boolean.toString(true));

            String formula = com.getParam().get(0).toString();
            // The formula is parsed twice because removing context dimensions edits the parsed
            // object in place. The copy without context dimensions is offered as the editable
            // formula, and the unchanged copy as originalformula. The bcm_choosevtype result comes
            // back through the formula_temp callback.
            VFormula formulaWithoutContextDims = this.getFormula(formula, true);
            VFormula originalFormula = this.getFormula(formula, false);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("formula", formulaWithoutContextDims.toBizRuleFormulaString("v"));
            formShowParameter.setCustomParam("originalformula", originalFormula.toBizRuleFormulaString("v"));
            formShowParameter.setFormId("bcm_choosevtype");
            formShowParameter.setCustomParam("formula_temp", Boolean.TRUE);
            CloseCallBack closeCallBack = new CloseCallBack(this, "formula_temp");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
        // addExtendFormula opens the extends dialog only when the first parameter is a map;
        // otherwise the message is ignored.
        if ("addExtendFormula".equals(com.getOperation())){
            List<Object> param = com.getParam();
            if (CollectionUtils.isNotEmpty(param) && param.get(0) instanceof Map) {
                showExtendsFormula((Map<String, Object>) com.getParam().get(0), "addExtendFormula");
            }
        }

    }

    /**
     * Opens bcm_extendsformula as a modal child of this page. paramMap is copied into its custom
     * params, the model id is added, and extendsmodel and extendsfield are resolved to ids. The
     * callback key is addExtendFormula for a new formula, or the token key when an existing one is
     * edited.
     */
    private void showExtendsFormula(Map<String, Object> paramMap, String key){

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_extendsformula");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.putAll(paramMap);
        customParams.put("KEY_MODEL_ID", this.getModelId());
        setExtendsModelAndField(customParams, paramMap);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));

        this.getView().showForm(formShowParameter);
    }

    /**
     * Values that are already Long are treated as ids and kept as copied from paramMap; any other
     * value is treated as a number and looked up. The model is searched within the current model;
     * if it is not found, both fields become null and the field lookup is skipped.
     */
    private void setExtendsModelAndField(Map<String, Object> customParams, Map<String, Object> paramMap){
        Object extModel = paramMap.get("extendsmodel");
        if (!(extModel instanceof Long)){
            String extendsModel = String.valueOf(extModel);
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId())).and(new QFilter("number", "=", extendsModel));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
            if (dynamicObject == null){
                customParams.put("extendsmodel", null);
                customParams.put("extendsfield", null);
                return;
            }
            long extendsModelId = dynamicObject.getLong("id");
            customParams.put("extendsmodel", extendsModelId);
        }
        Object extField = paramMap.get("extendsfield");
        if (!(extField instanceof Long)){
            String extendsField = String.valueOf(extField);
            // The field lookup filters on the model id held in customParams, so it relies on the
            // step above. A miss sets only extendsfield to null.
            QFilter qFilter1 = new QFilter("extmodelid", "=", customParams.get("extendsmodel")).and(new QFilter("extfield.number", "=", extendsField));
            DynamicObject extModelField = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield", qFilter1.toArray());
            if (extModelField == null){
                customParams.put("extendsfield", null);
                return;
            }
            customParams.put("extendsfield", extModelField.getLong("extfield"));
        }
    }

    /**
     * 获取公式
     */
    private VFormula getFormula(String formula, boolean excludeContextDims) {
        //手动移除上下文维度
        List<IFormula> iFormulaList = ChkFormulaServiceHelper.getIFormulaList(formula, VFormula.getVName());
        if (CollectionUtils.isEmpty(iFormulaList)) {
            return new VFormula();
        } else {
            VFormula vFormula = (VFormula)iFormulaList.get(0);
            if (excludeContextDims) {
                Iterator<ParamItem> iterator = vFormula.getParamList().iterator();
                while (iterator.hasNext()) {
                    ParamItem p = iterator.next();
                    String[] split = p.toString().split("@", 2);
                    if (BizRuleConstant.CONTEXT_DIMS.contains(split[0])) {
                        iterator.remove();
                    }
                }
                return vFormula;
            } else {
                return vFormula;
            }
        }
    }

    /**
     * 接收子界面的数据
     *
     * @param cb
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        // Handles each dialog result by its action id. Exact ids insert a new token with
        // packAddText. Prefixed ids in the default branch belong to an existing token: the new
        // formula is stored under that token's key, and the text is requested again with
        // packGetText, which the getText branch re-renders through rebuildFormula. A null return
        // changes nothing.
        String actionId = cb.getActionId();
        Object data = cb.getReturnData();
        CustomControl custom = (CustomControl) this.getView().getControl("bizconfigformulatext");
        // dataCache collects sign-to-formula pairs. It is written to the page cache only after the
        // switch, together with the modified flag; a case that throws writes neither.
        Map<String, String> dataCache = Maps.newHashMap();
        if (cb.getReturnData() != null) {
           // Results that the base class handles only set the modified flag.
           if(this.controlClosedCallBack(cb,actionId)) {
               this.getPageCache().put("ismodifer","true");
               return;
           }
            switch (actionId) {
                case "getratelacb": {
                    // A new sign is made for the rate token. The page cache maps the formula text
                    // to BizRuleUtil.getTemporaryStr of it, while dataCache maps the sign to the
                    // formula.
                    String rateSign = BizRuleConfigFormulaHelper.getComboSign("getratelacb", "");
                    String getRateformula = ((HashMap) data).get("formula").toString();
                    String temporaryStr = BizRuleUtil.getTemporaryStr(getRateformula);
                    this.getPageCache().put(getRateformula, temporaryStr);
                    dataCache.put(rateSign, getRateformula);
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(rateSign, getRateformula));
                    break;
                }
                case "espformulacb": {
                    String espSign = BizRuleConfigFormulaHelper.getComboSign("espformulacb", "");
                    String espformula = ((HashMap) data).get("formula").toString();
                    String espformulaName = ((HashMap) data).get("name").toString();
                    dataCache.put(espSign, espformula);
                    // ESP tokens also keep their name, stored under the sign plus "name".
                    dataCache.put(espSign + "name", espformulaName);
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(espSign, espformula));
                    break;
                }
                case "formula_temp":
                    String formula = ((HashMap) data).get("formula").toString();
                    String radiogroupfield = ((HashMap) data).get("radiogroupfield").toString();
                    // Template tokens are keyed by the radiogroupfield the dialog returns, and
                    // they are written straight to the page cache rather than to dataCache.
                    String key = BizRuleConfigFormulaHelper.getComboSign("formula_temp_", radiogroupfield);
                    this.getPageCache().put(key, formula);
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(key, formula));
                    break;
                case "formulacb":
                    String sign=BizRuleConfigFormulaHelper.getComboSign("formula_fx_", "");
                    String vformula = ((HashMap) data).get("formula").toString();
                    dataCache.put(sign, vformula);
                    try {
                        // A failure while inserting the token is only logged; the formula is still
                        // cached under its sign.
                        custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                    } catch (Exception ex) {
                        log.error("error",ex);
                    }
                    break;
                case "formulacb_choosetype":
                    if(StringUtils.isNotEmpty(data.toString())){
                        // The returned formula and jsFormula each carry a one-character prefix.
                        // The first character of formula is the radiogroupfield, and that
                        // character is dropped from both. For example, formula "Qv(a)" gives
                        // radiogroupfield "Q" and token formula "v(a)". The JS text is cached
                        // under the formula text itself, and an empty JS text raises an error
                        // instead of adding a token.
                        String vformula1 = ((HashMap) data).get("formula").toString().substring(1);
                        String radiogroupfield1 = ((HashMap) data).get("formula").toString().substring(0, 1);
                        String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                        String sign1 = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", radiogroupfield1);
                        if (StringUtils.isNotEmpty(jsFormula)) {
                            this.getPageCache().put(vformula1, jsFormula);
                            dataCache.put(sign1, vformula1);
                            dataCache.put("radiogroupfield", radiogroupfield1);
                            try {
                                custom.setData(BizRuleConfigFormulaHelper.packAddText(sign1, vformula1));
                            } catch (Exception ex) {
                                log.error("error",ex);
                            }
                        }else{
                            throw new KDBizException(ResManager.loadKDString("解析js公式异常。",
                                    "BizRuleConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    break;
                // Same handling as formulacb_choosetype, reached when a callback key is exactly
                // formula_temp_.
                case "formula_temp_":
                    if(StringUtils.isNotEmpty(data.toString())){
                        String vformula1 = ((HashMap) data).get("formula").toString().substring(1);
                        String radiogroupfield1 = ((HashMap) data).get("formula").toString().substring(0, 1);
                        String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                        String sign1 = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", radiogroupfield1);
                        if (StringUtils.isNotEmpty(jsFormula)) {
                            this.getPageCache().put(vformula1, jsFormula);
                            dataCache.put(sign1, vformula1);
                            dataCache.put("radiogroupfield", radiogroupfield1);
                            try {
                                custom.setData(BizRuleConfigFormulaHelper.packAddText(sign1, vformula1));
                            } catch (Exception ex) {
                                log.error("error",ex);
                            }
                        }else{
                            throw new KDBizException(ResManager.loadKDString("解析js公式异常。",
                                    "BizRuleConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    break;

                default:
                    // Editing a rate token: the new formula replaces the one stored under the
                    // token's own action id.
                    if ( actionId.startsWith("getratelacb")) {
                        String getRateFormula = ((HashMap) data).get("formula").toString();

                        BizRuleConfigFormulaHelper.getComboSign("espformulacb", "");
                        String getRateformula = ((HashMap) data).get("formula").toString();
                        String temporaryStr = BizRuleUtil.getTemporaryStr(getRateformula);
                        this.getPageCache().put(getRateformula, temporaryStr);
                        dataCache.put(actionId, getRateFormula);
                        custom.setData(BizRuleConfigFormulaHelper.packGetText());
                    }else if ( actionId.startsWith("espformulacb")) {
                        // ESP edits replace only the formula; the name cached earlier under the
                        // key plus "name" is kept.
                        String espformula = ((HashMap) data).get("formula").toString();
                        dataCache.put(actionId, espformula);
                        custom.setData(BizRuleConfigFormulaHelper.packGetText());
                    } else if (actionId.startsWith("formula_temp_")) {
                        if (StringUtils.isNotEmpty(data.toString())) {
                            // Template edits strip the same one-character prefix as above, keep
                            // the token key and update radiogroupfield.
                            String vformula1 = ((HashMap) data).get("formula").toString().substring(1);
                            String radiogroupfield1 = ((HashMap) data).get("formula").toString().substring(0, 1);
                            String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                            if (StringUtils.isNotEmpty(jsFormula)) {
                                this.getPageCache().put(vformula1, jsFormula);
                                dataCache.put(actionId, vformula1);
                                dataCache.put("radiogroupfield", radiogroupfield1);
                                try {
                                    custom.setData(BizRuleConfigFormulaHelper.packGetText());
                                } catch (Exception ex) {
                                    log.error("error", ex);
                                }
                            } else {
                                throw new KDBizException(ResManager.loadKDString("解析js公式异常。",
                                        "BizRuleConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
                            }
                        }
                    }else if (actionId.startsWith("formula_fx_")) {
                        //回传填充公式
                        vformula = ((HashMap) data).get("formula").toString();
                        try {
                            // The returned fx formula also begins with a prefix character, which
                            // is removed before caching.
                            dataCache.put(actionId, vformula.substring(1));
                            custom.setData(BizRuleConfigFormulaHelper.packGetText());
                        } catch (Exception ex) {
                            log.error("error", ex);
                        }
                    }else if("addExtendFormula".equals(actionId)) {
                        // A new extends formula gets a sign from CheckedFormulaUtil, while an edit
                        // reuses its token key. putXdmFormula2Cache does the caching and the
                        // control update for both.
                        String sign1 = CheckedFormulaUtil.getComboSign("formula_extends_");
                        this.putXdmFormula2Cache(cb, sign1, actionId);
                    } else if (actionId.startsWith("formula_extends_")){
                        this.putXdmFormula2Cache(cb, actionId, actionId);
                    } else {
                        // Any other action id goes to multiControlClosedCallBack.
                        multiControlClosedCallBack(cb,actionId);
                    }
                    break;
            }
            this.getPageCache().put("ismodifer", "true");
            if (MapUtils.isNotEmpty(dataCache)) {
                this.getPageCache().put(dataCache);
            }
        }
    }

    /**
     * Caches the extends formula returned under xdmscriptbuilder. The formatted expression is
     * cached under the sign for display, and the unformatted value under "bizruleformula_" plus
     * the sign; customEvent later parses that value to reopen the dialog with its settings. The
     * modified flag goes into the parent view's cache. A new formula is inserted with
     * CheckedFormulaUtil.packAddText, while an edit requests the text again.
     */
    private void putXdmFormula2Cache(ClosedCallBackEvent cb, String sign, String key) {
        if (cb.getReturnData() != null) {
            Map<String, String> extendsFormula = (Map<String, String>)cb.getReturnData();
            String fullFormula = extendsFormula.get("xdmscriptbuilder");
            this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
            CustomControl custom = (CustomControl) this.getView().getControl("bizconfigformulatext");
            String formatXdmExpression = ChkFormulaServiceHelper.formatXdmExpression(fullFormula);
            if ("addExtendFormula".equals(key)){
                custom.setData(CheckedFormulaUtil.packAddText(sign, formatXdmExpression));
            } else {
                custom.setData(CheckedFormulaUtil.packGetText());
            }
            this.getPageCache().put(sign, formatXdmExpression);
            this.getPageCache().put("bizruleformula_".concat(sign), fullFormula);
        }
    }

    /**
     * 检查选择的启动范围是否重复，同一维度是否同时出现等式两边
     *
     * @param vformula 计算表达式
     */
    private Boolean checkScopeRepetitive(String vformula) {
        // Returns TRUE, after showing a tip, when the save must stop. With no scope rows there is
        // nothing to check; with scope rows, an empty expression is refused.
        DynamicObjectCollection doc = getModel().getEntryEntity("entryentity1");
        if (!doc.isEmpty()) {

            if (StringUtils.isNotEmpty(vformula)) {
                // The V call to the left of the first "=" is checked. If "v(" first appears after
                // that "=", the text from the last "=" to the last ")" is used instead. Example:
                // "v("A@x","B@y")=1" gives vstr v("A@x","B@y"), and splitting on commas gives the
                // members "A@x" and "B@y", each still in its quotes.
                int start = vformula.indexOf("v(");
                int end = vformula.indexOf("=");
                String vstr = "";
                if (start > end) {
                    vstr = vformula.substring(vformula.lastIndexOf("="), vformula.lastIndexOf(")") + 1);

                } else {
                    vstr = vformula.substring(start, end);
                }
                String memberStr = vstr.substring(vstr.indexOf("(") + 1, vstr.length() - 1);
                String[] strs = memberStr.split(",");
                // 获取全部范围约束的维度
                final Set<String> checkSet = doc.stream()
                        .map(dyo -> SysDimensionEnum.getEnumByNumber(dyo.getString("dimension")) != null ? SysDimensionEnum.getEnumByNumber(dyo.getString("dimension")).getShortnumber() : dyo.getString("dimension"))
                        .collect(Collectors.toSet());

                for (String member : strs) {
                    if (member.contains("@")) {
                        // The dimension is the text between the member's first character and its
                        // first '@', so the quoted "A@x" from the example gives A. Only the first
                        // clash is reported.
                        String dim = member.substring(1, member.indexOf("@"));
                        if (checkSet.contains(dim)) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString(
                                            "同一维度(%s)不能同时出现表达式左边和范围域中", "BizRuleConfigPlugin_8",
                                            "fi-bcm-formplugin", new Object[0]), dim));
                            return Boolean.TRUE;
                        }
                    }
                }

            } else{
                this.getView().showTipNotification(
                        ResManager.loadKDString("已经选择范围计算表达式不能为空","BizRuleConfigPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * 自定义控件的回调方法
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the formula control's events. The event args carry the clicked token key or, for
        // getText, the editor's text.
        String key = e.getEventArgs();
        switch (e.getEventName()) {
            //参考公式
            case "f(x)":
                // f(x) without a token opens the V-type chooser with an empty V formula; its
                // result returns as formulacb_choosetype and is added as a new token.
                if (StringUtils.isEmpty(key)) {
                    VFormula v = new VFormula();
                    v.initParam(new ParamList());
                    showVPanel("chooseVType", null, v.toString());
                    return;
                }
                // Clicking an existing token reopens its dialog with the formula cached under the
                // token key. Because the callback then uses that key, closedCallBack treats the
                // result as an edit.
                if (key.startsWith("formula_fx_")) {
                    Map<String, String> dataMap = new HashMap<>(2);
                    if (StringUtils.isNotEmpty(this.getPageCache().get("radiogroupfield"))) {
                        dataMap.put("radiogroupfield", this.getPageCache().get("radiogroupfield"));
                    }
                    dataMap.put(key, this.getPageCache().get(key));
                    showVPanel("formula_fx_", key, dataMap);
                } else if (key.startsWith("getratelacb")) {
                    showVPanel("getratelacb", key, this.getPageCache().get(key));
                } else if (key.startsWith("espformulacb")) {
                    showVPanel("espformulacb", key, this.getPageCache().get(key));
                } else if (key.startsWith("formula_temp_")) {
                    showVPanel("formula_temp_", key, this.getPageCache().get(key));
                } else if (key.startsWith("formula_extends_")){
                    Map<String, Object> paramMap = new HashMap<>();
                    // The extends dialog is rebuilt from the serialized builder cached by
                    // putXdmFormula2Cache. Its conditions and the current model's dimension ids
                    // are copied into the parameters the dialog expects, with entryconditions
                    // passed as entryentity.
                    String extendsFormula = ChkFormulaServiceHelper.parseXdmFormula(this.getPageCache().get("bizruleformula_".concat(key)));
                    CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(extendsFormula);
                    paramMap.put("extendsmodel", xdmFormulaBuilder.getCondition("extendsmodel"));
                    paramMap.put("extendsfield", xdmFormulaBuilder.getCondition("extendsfield"));
                    paramMap.put("extendsmdfield", xdmFormulaBuilder.getCondition("extendsmdfield"));
                    paramMap.put("scenario", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.SCENARIO.getNumber()));
                    paramMap.put("extendsmdfieldvalue", xdmFormulaBuilder.getCondition("extendsmdfieldvalue"));
                    paramMap.put("templatename", xdmFormulaBuilder.getCondition("templatename"));
                    paramMap.put("template", xdmFormulaBuilder.getCondition("template"));
                    paramMap.put("entryentity", xdmFormulaBuilder.getCondition("entryconditions"));
                    //维度
                    paramMap.put("year", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.YEAR.getNumber()));
                    paramMap.put("period", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.PERIOD.getNumber()));
                    paramMap.put("entity", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.ENTITY.getNumber()));
                    paramMap.put("currency", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
                    paramMap.put("process", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.PROCESS.getNumber()));
                    paramMap.put("audittrail", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber()));
                    this.showExtendsFormula(paramMap, key);
                }
                break;
            case "getRate":
                // getRate and esp open empty dialogs whose callback ids match the exact cases in
                // closedCallBack, so each result adds a new token.
                showVPanel("getratelacb", "getratelacb", null);
                break;
            case "esp":
                showVPanel("espformulacb", "espformulacb", null);
                break;
            case "getText":
                // getText is the reply to packGetText. The text is validated and converted before
                // any mode is chosen, so an invalid formula throws in every mode. With the save
                // flag the step is saved; with the exit flag the exit check runs; with neither,
                // the text is re-rendered after a token edit.
                String text = e.getEventArgs();

                Map<String, String> maps = Maps.newHashMap();
                String formula=this.getFormula(text,maps);
                Object isActionSave = this.getPageCache().get("isActionSave");
                Object getNewFormulaData =this.getPageCache().get("getNewFormudata");
                if(isActionSave!=null && Boolean.parseBoolean(isActionSave.toString())) {
                    String logicNumber = this.getModel().getValue("logic_number").toString();
                    String logicName = this.getModel().getValue("logic_name").toString();
                    //计算规则调用保存前，表达式不为空且有效性验证通过才会调用保存规则。
                    if(StringUtils.isEmpty(formula)){
                        // Clearing the save flag here keeps the next getText reply from being
                        // taken as another save.
                        this.getView().showTipNotification(ResManager.loadKDString("请输入计算表达式。", "BizRuleLogicConfigCalculatePlugin_1", "fi-bcm-formplugin", new Object[0]));
                        removeCache("isActionSave");
                        return;
                    }
                    Boolean rst = this.actionSave(formula);
                    if (rst) {
                        //记录已保存的公式
                        this.getPageCache().put("oldformuldata",formula);
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleConfigPlugin_3", "fi-bcm-formplugin", new Object[0]));
                        // The add-save log is written only for the first save of a page opened as
                        // new. isfirstSave is set afterwards, so later saves are logged as
                        // updates.
                        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && this.getPageCache().get("isfirstSave") == null) {
                            writeOperationLog(BizRuleConstant.getOperationAddSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusSuccess());
                        } else {
                            writeOperationLog(BizRuleConstant.getOperationUpdateSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusSuccess());
                        }
                        this.getView().setFormTitle(new LocaleString(String.format(
                                ResManager.loadKDString("%1$s-%2$s", "BizRuleListPlugin_65", "fi-bcm-formplugin", new Object[0]),
                                getModel().getDataEntityType().getDisplayName().getLocaleValue(), getModel().getValue("logic_name"))));
                        // After a successful save, the modified flag is dropped and isSaved is set
                        // to "true".
                        this.getPageCache().remove("ismodifer");
                        this.getPageCache().put("isSaved", "true");
                        this.getPageCache().put("isfirstSave", "false");


                    } else {
                        // A failure is logged only while isSaved is unset, which means only a
                        // failure before any success. isSaved then becomes "false", so later
                        // failures are not logged again.
                        if (this.getPageCache().get("isSaved") == null) {
                            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && this.getPageCache().get("isfirstSave") == null) {
                                writeOperationLog(BizRuleConstant.getOperationAddSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusFail());
                            } else {
                                writeOperationLog(BizRuleConstant.getOperationUpdateSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusFail());
                            }
                            this.getPageCache().put("isSaved", "false");
                        }

                    }
                }else if(getNewFormulaData!=null && Boolean.parseBoolean(getNewFormulaData.toString())){
                    String oldforwula=this.getPageCache().get("oldformuldata");
                    // Exit check: texts that match after trimming, or that are both empty, close
                    // the page. A difference, or only one side being empty, asks the user to save
                    // first.
                    if(StringUtils.isNotEmpty(oldforwula) && StringUtils.isNotEmpty(formula)){
                        if(!oldforwula.trim().equals(formula.trim())){
                            this.getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10",
                                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeBeforeSave", this));
                        }else{
                            this.getView().close();
                        }
                    }else if(StringUtils.isEmpty(oldforwula) && StringUtils.isEmpty(formula)){
                        this.getView().close();
                    }else{
                        this.getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10",
                                "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeBeforeSave", this));
                    }
                    this.getPageCache().remove("getNewFormudata");
                }else{
                    // rebuildFormula resolves the tokens in the text against the page cache,
                    // including entries just written by closedCallBack, and the control is updated
                    // with the result.
                    String data = BizRuleConfigFormulaHelper.rebuildFormula(text, getPageCache());
                    CustomControl custom = (CustomControl) this.getView().getControl("bizconfigformulatext");
                    custom.setData(BizRuleConfigFormulaHelper.packUpdateText(data));
                }
                break;
        }
    }


    /**
     * Opens a modal formula dialog, bcm_rulevnewformula unless replaced below, with the model id
     * and param as "formula". A non-null key means an existing token or the fixed rate or ESP key:
     * the form is chosen by type, and the callback id is the key itself. A null key means a new
     * formula, with a callback id that the exact cases in closedCallBack handle.
     */
    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rulevnewformula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("formula", param);
        CloseCallBack closeCallBack = null;
        if (key != null) {
            if ("getratelacb".equals(type)) {
                formShowParameter.setFormId("bcm_rulegetrateformula");
            }else if("espformulacb".equals(type)) {
                formShowParameter.setFormId("bcm_ruleespformula");
            } else if (StringUtils.isNotEmpty(type) && type.startsWith("formula_fx_")) {
                //功能公式规则框键值对
                if (key.charAt(key.length() - 2) == '_') {
                    formShowParameter.setCustomParam("radiogroupfield", key.substring(key.length() - 1));
                } else {
                    formShowParameter.setCustomParam("radiogroupfield", ((HashMap) param).get("radiogroupfield"));
                }
                formShowParameter.setCustomParam("formula", ((HashMap) param).get(key));
            }else if (key.startsWith("formula_temp_")) {
                //模板规则框
                formShowParameter.setCustomParam("radiogroupfield", key.substring(key.length() - 1));
                formShowParameter.setCustomParam("formula", param);
            }
            closeCallBack = new CloseCallBack(this, key);
        } else {
            // Without a key, formula_fx_ keeps the default form and the cached radiogroupfield,
            // with callback formulacb. espformulacb opens the ESP form. Any other type, such as
            // chooseVType, opens bcm_choosevtype.
            switch (type) {
                case "formula_fx_":
                    formShowParameter.setCustomParam("radiogroupfield", this.getPageCache().get("radiogroupfield"));
                    closeCallBack = new CloseCallBack(this, "formulacb");
                    break;
                case "espformulacb":
                    formShowParameter.setFormId("bcm_ruleespformula");
                    closeCallBack = new CloseCallBack(this, "espformulacb");
                    break;
                default:
                    formShowParameter.setFormId("bcm_choosevtype");
                    closeCallBack = new CloseCallBack(this, "formulacb_choosetype");
                    break;
            }
        }

        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The base handler runs first. Answering Yes to closeBeforeSave checks the logic number
        // with validBizRuleNumber; if that check and checkNull both pass, it starts the same
        // text-request save as btnSave. Answering No closes the page without saving.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("closeBeforeSave".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                String msg = BizRuleUtil.validBizRuleNumber(this.getModel().getValue("logic_number").toString());
                if(!StringUtils.isEmpty(msg)){
                    this.getView().showTipNotification(msg);
                    return;
                }
                if ( checkNull()) {
                    CustomControl custom = (CustomControl) this.getView().getControl("bizconfigformulatext");
                    this.getPageCache().put("isActionSave","true");
                    custom.setData(BizRuleConfigFormulaHelper.packGetText());
                }
            }else {
                this.getView().close();
            }
        }
    }
}
