/*
 * A form plugin that edits one check formula in the custom control "formulasettingtext". It works
 * as a sub-page: dealMsg takes CommandParam operations from "bcm_checkedmainpage", and sendMsg
 * returns results to it. Formula pieces live in the page cache under keys with the prefixes
 * formula_fx_, formula_temp_ and formula_extends_. They are edited in the modal forms bcm_vformula
 * and bcm_extendsformula, whose close callbacks write the pieces back. Saving, adding a level or
 * closing stores the model and any flag, then hands the control packGetText data. The control's
 * "getText" event then routes the text to validation.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections.CollectionUtils;

/**
 * dealMsg is where the main page's operations arrive. Every reply goes through sendMsg with
 * "bcm_checkedformula" as sender and "bcm_checkedmainpage" as receiver.
 */
public class CheckedFormulaPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage{

    /**
     * Page-cache key for the serialized list of number/name maps received through the "cacheMap"
     * operation. Both buildTicketer variants read it to add extra tickets.
     */
    private String MAPCACHE = "mapcache";
    
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // click reacts only to keys starting with formula_fx_ or formula_temp_. The panel and
        // operator-button keys registered here reach click but take neither branch there.
        addClickListeners("leftpanel", "rightpanel");
        addClickListeners("btn_del","btn_+","btn_-","btn_*","btn_/","btn_(","btn_)","btn_v");
    }

    
    @Override
    public void getEntityType(GetEntityTypeEventArgs e){
        try {
            // This view gets its own clone of the original entity type, not the shared instance.
            // CloneNotSupportedException is checked, so it is rethrown unchecked.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());    
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }
        
    }
    
    
    @Override
    public void initialize(){
        super.initialize();
        // Control mappings are bound only when a dynamic page is available for this view.
        if(getPage(getView())!=null)
            getPage(getView()).bindCtrlMapping(getView());
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        checkAndBuildEditPage();
    }

    /**
     * Reads the "checkmodel" custom param and refills the control only when the model is in edit
     * mode. A judge formula, as detected from the left template formula, is rebuilt with
     * buildJudgeFormula; any other formula uses packFormula. Both helpers also receive the page
     * cache.
     */
    private void checkAndBuildEditPage(){
        ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String)getFormCustomParam("checkmodel"));
        if(model!=null && model.isEdit()){
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            
            if(ChkFormulaServiceHelper.isJudgeFormula(model.getLformulatemp())){//判断公式
                custom.setData(CheckedFormulaUtil.buildJudgeFormula(model, getPageCache()));
            }else{
                custom.setData(CheckedFormulaUtil.packFormula(model, getPageCache()));    
            }
        }
    }
    
    @Override
    public void click(EventObject evt){
        // Reopens the editor for a piece that already exists, passing the text cached under the
        // clicked key.
        String key = ((Control)evt.getSource()).getKey();
        if(key.startsWith("formula_fx_")){
            showVPanel("formula_fx_",key,getPageCache().get(key));
        }else if(key.startsWith("formula_temp_")){
            showVPanel("formula_temp_",key,getPageCache().get(key));
        }
    }

    /**
     * Opens bcm_vformula modally, passing the model id, a serialized ticketer and the current
     * formula text. For an existing piece the callback id is the piece key, so closedCallBack
     * overwrites that entry. A null key, used for a new formula from f(x), gives "formulacb",
     * which allocates a fresh formula_fx_ key.
     */
    private void showVPanel(String type, String key,Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_vformula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        FormulaTicketer<DynamicObject> ticketer = buildTicketer(type,key);
        // The ticketer is sent as the string returned by toByteSerialized, not as an object.
        formShowParameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
        formShowParameter.setCustomParam("formula",param);
        CloseCallBack closeCallBack;
        if(key!=null){
            closeCallBack = new CloseCallBack(this,key);          
        }else{
            closeCallBack = new CloseCallBack(this,"formulacb");     
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);        
    }

    /**
     * Builds one ticket per model dimension. Entity and currency trees get no validator and flags
     * false,false. Period, fy, scene and process trees get no validator and true,true. Every other
     * tree is keyed by sugarF7Key(entity, number) and gets the NotNull validator. Entries from
     * MAPCACHE come after these and use the four-argument FTicket constructor with no validator.
     * The type and key arguments do not enter the result.
     */
    private FormulaTicketer buildTicketer(String type, String key) {
        FormulaTicketer<DynamicObject>  ticketer = new FormulaTicketer<DynamicObject> ();
        IValidate<DynamicObject>  notnull = (IValidate<DynamicObject> )IValidate.build(NotNullValidate.class);
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for(DynamicObject obj:alldims){
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            if("bcm_entitymembertree".equals(entity)||"bcm_currencymembertree".equals(entity)){
                ticketer.addTicket(entity, new FTicket<DynamicObject> (entity,name, null,false,false));
            }else if("bcm_periodmembertree".equals(entity)
                    ||"bcm_fymembertree".equals(entity)
                    ||"bcm_scenemembertree".equals(entity)
                    ||"bcm_processmembertree".equals(entity)){
                ticketer.addTicket(entity, new FTicket<DynamicObject> (entity,name, null,true,true));
            }else{
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket<DynamicObject> (entity,name, notnull,true,true));    
            }    
        }
        String csche = getPageCache().get(MAPCACHE);
        if(csche!=null){
            List<Map<String,String>> doc = (List<Map<String, String>>) deSerializedBytes(csche);
            for(Map<String,String> obj:doc){
                String number = obj.get("number");
                String name = obj.get("name");
                // Each map entry's number is turned into a tree entity name. User-defined trees
                // are then keyed per dimension with sugarF7Key, the same way as the loop above.
                String sign = DimEntityNumEnum.getEntieyNumByNumber(number);
                if("bcm_userdefinedmembertree".equals(sign)){
                    sign = sugarF7Key(sign, number);
                }
                ticketer.addTicket(sign, new FTicket<DynamicObject> (DimEntityNumEnum.getEntieyNumByNumber(number),name, null,true));
            }  
        }
        return ticketer;
    }
    
    /**
     * Same construction as the DynamicObject variant, except that bcm_audittrialmembertree is also
     * in the no-validator group. checkModelFormula uses this variant and keeps only the tickets
     * that carry a validator.
     */
    private FormulaTicketer<String> buildTicketer() {
        FormulaTicketer<String>  ticketer = new FormulaTicketer<String> ();
        IValidate<String>  notnull = (IValidate<String> )IValidate.build(NotNullValidate.class);
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for(DynamicObject obj:alldims){
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            if("bcm_entitymembertree".equals(entity)||"bcm_currencymembertree".equals(entity)){
                ticketer.addTicket(entity, new FTicket<String> (entity,name, null,false,false));
            }else if("bcm_periodmembertree".equals(entity)||"bcm_fymembertree".equals(entity)
                    ||"bcm_scenemembertree".equals(entity)||"bcm_processmembertree".equals(entity)
                    ||"bcm_audittrialmembertree".equals(entity)){
                ticketer.addTicket(entity, new FTicket<String> (entity,name, null,true,true));
            }else{
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket<String> (entity,name, notnull,true,true));    
            }    
        }
        String csche = getPageCache().get(MAPCACHE);
        if(csche!=null){
            List<Map<String,String>> doc = (List<Map<String, String>>) deSerializedBytes(csche);
            for(Map<String,String> obj:doc){
                String number = obj.get("number");
                String name = obj.get("name");
                String sign = DimEntityNumEnum.getEntieyNumByNumber(number);
                if("bcm_userdefinedmembertree".equals(sign)){
                    sign = sugarF7Key(sign, number);
                }
                ticketer.addTicket(sign, new FTicket<String> (DimEntityNumEnum.getEntieyNumByNumber(number),name, null,true));
            }  
        }
        return ticketer;
    }
    
    
    
    /**
     * The order of checks matters. "formulacb" and every formula_extends_ key also start with
     * "formula", so they must be tested before the generic prefix branch, or they would be stored
     * as plain V formulas. "addExtendFormula" does not start with "formula", so it is tested last.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if("formulacb".equals(key)){
            if(cb.getReturnData()!=null){
                String formula = cb.getReturnData().toString();
                // A new formula gets a fresh formula_fx_ sign. packAddText inserts it into the
                // control, labelled with the formula as translated by translateChkformla in mode
                // 1.
                String sign = CheckedFormulaUtil.getComboSign("formula_fx_");
                getPageCache().put(sign, formula);
                // The parent page's cache gets "ismodifer" set to "true" after every accepted
                // edit.
                getPageCache(getView().getParentView()).put("ismodifer", "true");
                CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
                custom.setData(CheckedFormulaUtil.packAddText(sign,ChkFormulaServiceHelper.translateChkformla(formula, getModelId(), 1)));
            }
        }else if(key.startsWith("formula_extends_")){
            // When an existing extended piece is edited, sign and key are the same key. The cache
            // entry is replaced in place and the control is refreshed rather than appended to.
            putXdmFormula2Cache(cb,key,key);
        }else if(key.startsWith("formula")){
            if(cb.getReturnData()!=null){
                String formula = cb.getReturnData().toString();
                // An edited fx or temp piece is cached under its own key. The control is then
                // refreshed through packGetText.
                getPageCache().put(key, formula);
                
                // 临时字典
                String tmpnumber = getPageCache().get(key+"formula_temp");    
                if(StringUtils.isNotEmpty(tmpnumber)){
                    // The template number is inserted as the first argument of each "V("
                    // substring. With template T1, V("a","b") becomes V("@TMP.T1","a","b"). The
                    // result is cached separately under key+"formula_withtemp", so the plain
                    // version stays under key.
                    String formulatmp = formula.replaceAll("V\\(", "V\\(\"@TMP."+tmpnumber+"\",");    
                    getPageCache().put(key+"formula_withtemp", formulatmp);
                }
                
                CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
                custom.setData(CheckedFormulaUtil.packGetText());
                getPageCache(getView().getParentView()).put("ismodifer", "true");
            }
        }else if("addExtendFormula".equals(key)){
            // A new extended formula gets a fresh formula_extends_ sign. Passing
            // "addExtendFormula" as key makes putXdmFormula2Cache insert a new labelled piece.
            String sign = CheckedFormulaUtil.getComboSign("formula_extends_");
            putXdmFormula2Cache(cb,sign,key);
        }
    }
    
    /**
     * The return data is a map, and its "xdmscriptbuilder" entry holds the full extended formula.
     * It is parsed and deserialized into a CommonFormulaModel before anything is cached, so a
     * failure there leaves the cache and the control untouched.
     */
    private void putXdmFormula2Cache(ClosedCallBackEvent cb,String sign,String key) {
        if(cb.getReturnData()!=null){
            @SuppressWarnings("unchecked")
            Map<String,String> extendsFormula = (Map<String, String>) cb.getReturnData();
            String fullFormula = extendsFormula.get("xdmscriptbuilder");
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
                    .deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(fullFormula));
            getPageCache().put(sign, fullFormula);
            getPageCache(getView().getParentView()).put("ismodifer", "true");
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            if("addExtendFormula".equals(key)){
                // A new piece is labelled in the control with the model's "chinesename" condition.
                // An edited piece only triggers a packGetText refresh.
                custom.setData(CheckedFormulaUtil.packAddText(sign,(String)xdmFormulaBuilder.getCondition("chinesename")));
            }else{
                custom.setData(CheckedFormulaUtil.packGetText());
            }
        }
    }


    @Override
    public void dealMsg(CommandParam com) {
        if("addFormula".equals(com.getOperation())){
            // For addFormula, param 0 is the formula, param 1 is the formula with template, and
            // param 2 is the template number.
            addFormulaCache("formula_temp_", com.getParam().get(0).toString(),com.getParam().get(1).toString(),com.getParam().get(2).toString());
            getPageCache(getView().getParentView()).put("ismodifer", "true");
            
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            // The three values go under key, key+"formula_withtemp" and key+"formula_temp".
            // closedCallBack later reads that same suffix layout. The control shows the translated
            // template version, which is param 1.
            String key = CheckedFormulaUtil.getComboSign("formula_temp_");
            getPageCache().put(key, com.getParam().get(0).toString());
            getPageCache().put(key+"formula_withtemp", com.getParam().get(1).toString());
            getPageCache().put(key+"formula_temp", com.getParam().get(2).toString());
            custom.setData(CheckedFormulaUtil.packAddText(key,ChkFormulaServiceHelper.translateChkformla(com.getParam().get(1).toString(), getModelId(), 1)));
        }
        // The model is cached as "checkmodel" with no flag. The next getText therefore takes the
        // full validation path and replies with saveModel.
        if("saveModel".equals(com.getOperation())){
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            custom.setData(CheckedFormulaUtil.packGetText());
            
            ChkFormulaModel model = (ChkFormulaModel)com.getParam().get(0);
            getPageCache().put("checkmodel", toByteSerialized(model));    
        }
        if("cacheMap".equals(com.getOperation())){
            List<Map<String,String>> doc = (List<Map<String, String>>) com.getParam().get(0);
            // The list is stored serialized, and each buildTicketer call deserializes it again.
            getPageCache().put(MAPCACHE, toByteSerialized(doc));
        }
        // The model is stored together with addlevelFlag "1", so the next getText is routed to
        // addLevelOperate.
        if("addLevel".equals(com.getOperation())){
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            custom.setData(CheckedFormulaUtil.packGetText());
            ChkFormulaModel model = (ChkFormulaModel)com.getParam().get(0);
            getPageCache().put("checkmodel", toByteSerialized(model));
            getPageCache().put("addlevelFlag", "1");
        }
        if("sureAddLevel".equals(com.getOperation())){
            // Clears the control text once the main page confirms adding a level.
            addLevel();
        }
        // closedFlag is checked in getText before addlevelFlag. If both are set, the close path
        // runs and addlevelFlag stays in the cache.
        if("closed".equals(com.getOperation())){
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            custom.setData(CheckedFormulaUtil.packGetText());
            ChkFormulaModel model = (ChkFormulaModel)com.getParam().get(0);
            getPageCache().put("checkmodel", toByteSerialized(model));
            getPageCache().put("closedFlag", "1");
        }
        
        if("addExtendFormula".equals(com.getOperation())){
            List<Object> param = com.getParam();
            // The call is ignored unless the first parameter is a Map. A null key makes the dialog
            // callback id "addExtendFormula".
            if(CollectionUtils.isNotEmpty(param)&&param.get(0) instanceof Map){
               showExtendsFormula((Map<String, Object>) com.getParam().get(0), null);
            }
        }
    }

    /**
     * Caller values are copied into the custom params first, then the model id is added. After
     * that, setExtendsModelAndField replaces "extendsmodel" and "extendsfield" with ids or null.
     */
    private void showExtendsFormula(Map<String, Object> paramMap, String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_extendsformula");
        formShowParameter.setParentPageId(getView().getPageId());
        // 设置弹窗打开方式 Modal:模态窗口 Default:默认窗口
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.putAll(paramMap);
        customParams.put("KEY_MODEL_ID", getModelId());
        setExtendsModelAndField(customParams,paramMap);
        // 弹窗关闭后，回传的回调参数——监听弹窗页面的关闭事件
        formShowParameter.setCloseCallBack(new CloseCallBack(this, StringUtils.isEmpty(key) ? "addExtendFormula":key));
        // 显示弹窗
        getView().showForm(formShowParameter);
    }

    /**
     * A Long value is taken as an id already. Any other value, including null, becomes a string
     * and is looked up by number: the model in bcm_extendsmodel within the current model, and the
     * field in bcm_extmodelfield under the resolved model id. For example, "EM01" and "F1" become
     * the model's id and then the field's extfield id. If the model is not found, both are set to
     * null and the field lookup is skipped.
     */
    private void setExtendsModelAndField(Map<String, Object> customParams,Map<String, Object> paramMap) {
        Object extModel = paramMap.get("extendsmodel");
        if(!(extModel instanceof Long)){
            String extendsModel = String.valueOf(extModel);
            QFilter qFilter = new QFilter("model", "=", getModelId())
                    .and(new QFilter("number", "=", extendsModel));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
            if(dynamicObject==null){
                customParams.put("extendsmodel", null);
                customParams.put("extendsfield", null);
                return;
            }else{
                long extendsModelId = dynamicObject.getLong("id");
                customParams.put("extendsmodel", extendsModelId);
            }
        }
        Object extField = paramMap.get("extendsfield");
        if(!(extField instanceof Long)){
            String extendsField = String.valueOf(extField);
            // This reads the resolved model id from customParams. If extendsmodel was already a
            // Long, that is the value copied in by putAll.
            QFilter qFilter1 = new QFilter("extmodelid", "=", customParams.get("extendsmodel"))
                    .and(new QFilter("extfield.number", "=", extendsField));
            DynamicObject extModelField = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield",
                    qFilter1.toArray());
            if(extModelField==null){
                customParams.put("extendsfield", null);
                return;
            }else{
                customParams.put("extendsfield", extModelField.getLong("extfield"));
            }
        }
        
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        switch (e.getEventName()){
        // Empty arguments mean a new formula, so the editor opens with default members. A prefixed
        // key reopens the cached piece of that kind.
        case "f(x)":
            String key = e.getEventArgs();
            if(StringUtils.isEmpty(key)){
                VFormula v = buildDefaultFormula();
                showVPanel("formula_fx_",null,v.toString());
            }else if(key.startsWith("formula_fx_")){
                showVPanel("formula_fx_",key,getPageCache().get(key));
            }else if(key.startsWith("formula_temp_")){
                showVPanel("formula_temp_",key,getPageCache().get(key));
            }else if (key.startsWith("formula_extends_")) {
                // Rebuilds the extends dialog's input from the cached formula. It takes the model
                // conditions and the ids of the scenario, year, period, entity, currency, process
                // and audit trail dimensions. The "entryconditions" condition is passed as
                // "entryentity". setExtendsModelAndField then resolves any model or field value
                // that is not a Long.
                Map<String, Object> paramMap = new HashMap<>();
                String extendsFormula = ChkFormulaServiceHelper.parseXdmFormula(getPageCache().get(key));
                CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(extendsFormula);
                paramMap.put("extendsmodel", xdmFormulaBuilder.getCondition("extendsmodel"));
                paramMap.put("extendsfield", xdmFormulaBuilder.getCondition("extendsfield"));
                paramMap.put("extendsmdfield", xdmFormulaBuilder.getCondition("extendsmdfield"));
                paramMap.put("scenario", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.SCENARIO.getNumber()));
                paramMap.put("extendsmdfieldvalue", xdmFormulaBuilder.getCondition("extendsmdfieldvalue"));
                paramMap.put("templatename", xdmFormulaBuilder.getCondition("templatename"));
                paramMap.put("template", xdmFormulaBuilder.getCondition("template"));
                paramMap.put("entryentity", xdmFormulaBuilder.getCondition("entryconditions"));
                paramMap.put("year", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.YEAR.getNumber()));
                paramMap.put("period", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.PERIOD.getNumber()));
                paramMap.put("entity", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.ENTITY.getNumber()));
                paramMap.put("currency", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
                paramMap.put("process", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.PROCESS.getNumber()));
                paramMap.put("audittrail", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber()));
                showExtendsFormula(paramMap,key);
            }
            break;        
        case "getText":
            getText(e);
            break;
        }    
    }

    /**
     * Handles text sent back by the control. Newlines and every character in Unicode category C
     * are removed first, so invisible characters such as zero-width spaces cannot reach the
     * parser. Routing follows a fixed order: closing first, then adding a level, then display-only
     * rebuild when no model is cached, then an empty-text error, then full validation.
     */
    private void getText(CustomEventArgs e){
        String text = e.getEventArgs();
        text = text.replaceAll("\n", "");
        text = text.replaceAll("\\p{C}", "");
        
        String serial = getPageCache().get("checkmodel");
        if(isClosedOperate()){
            closeOperate(text, serial);
            return;
        }
        if(isAddLevelOperate()){
            addLevelOperate(text, serial);
            return;
        }
        // No cached model means the request did not come from a save. The text is only rebuilt for
        // display and sent back through the "updateText" operate.
        if(StringUtils.isEmpty(serial)){
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            String newtext = CheckedFormulaUtil.rebuildDatabyFormula(text, getPageCache(), getModelId());
            JSONObject data = new JSONObject();
            data.put("operate","updateText"); 
            data.put("data",newtext);
            custom.setData(data);
            return;
        }
        
        if(StringUtils.isEmpty(text)){
            String errorText = ResManager.loadKDString("请填写公式。", "CheckedFormulaPlugin_2", "fi-bcm-formplugin",  new Object[0]);
            // An empty formula is not thrown as an error. The message goes back to the main page
            // as the saveModel payload.
            CommandParam com1 = new CommandParam("bcm_checkedformula","bcm_checkedmainpage","saveModel", errorText);
            sendMsg(getView(), com1);
            return;
        }
        // The model is removed before validation. If any check below throws, the next getText
        // finds no model and only refreshes the display until saveModel stores one again.
        getPageCache().remove("checkmodel");
        ChkFormulaModel checkmodel =  (ChkFormulaModel) deSerializedBytes(serial);
        
        // V函数中的成员名称替换成成员编码
        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text,getPageCache());
        
        // 文本公式做拦截
        String formula = CheckedFormulaUtil.removeTextFormulaItem(String.valueOf(resultList[1]));
        // The pattern is matched against the formula after text items have been removed.
        Matcher matcher = ParamConstant.INVALID_FORMULA_PATTERN.matcher(String.valueOf(formula));
        if(matcher.find()){
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaTextFormatError"));
        }
        
        //解析公式返回公式池
        String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
        // An empty pool means nothing could be parsed, and the counts on the converted text choose
        // the error. V("a")+V("b" has 4 quotes but 2 "(" against 1 ")", so MissingSymbol is
        // raised. V("a") is balanced, so it gives BracketError if full-width brackets remain, or
        // MissingEquation otherwise. An odd quote count always gives MissingSymbol.
        if(!poolMng.iterator().hasNext()){
            long quoteCount = String.valueOf(resultList[1]).chars().filter(c -> c == '"').count();

            long leftBracketCount = String.valueOf(resultList[1]).chars().filter(c -> c == '(').count();
            long rightBracketCount = String.valueOf(resultList[1]).chars().filter(c -> c == ')').count();

            if(quoteCount % 2 == 0 && leftBracketCount == rightBracketCount){
                if(formula.contains("（") || formula.contains("）")){
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaBracketError"));
                }
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaMissingEquation"));
            }

            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaMissingSymbol"));
        }

        // 校验文本公式项格式
        if(!CheckedFormulaUtil.validFormulaTextItem(String.valueOf(resultList[1]))){
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkFormulaTextFormatError"));
        }
        
        // 特殊函数必须是数值类型
        ChkFormulaServiceHelper.checkSpecialFunctionIsNumber(poolMng, getModelId());
        // Formulas containing an Excel function run the execution and judge checks, and
        // "comparetype" is dropped from the model. All other formulas are checked against the text
        // and cache, then for empty required dimensions.
        if(ChkFormulaServiceHelper.includeExcelFormula(poolMng)){
            CheckedFormulaUtil.checkCanExcecute(resultList);
            CheckedFormulaUtil.checkFormulaJudge(resultList,checkmodel);
            checkmodel.remove("comparetype");
        }else{
            CheckedFormulaUtil.checkFormula(text,getPageCache(),checkmodel,(String)resultList[1]);
            checkModelFormula(checkmodel);
        }
        
        // The validated model goes back to the main page as the saveModel payload.
        CommandParam com1 = new CommandParam("bcm_checkedformula","bcm_checkedmainpage","saveModel", checkmodel);
        sendMsg(getView(), com1);       
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId){
        case "addLevel":
            if(MessageBoxResult.Yes.equals(evt.getResult())){ 
                CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","addLevel", 1);
                sendMsg(getView(), com);
            }else if(MessageBoxResult.No.equals(evt.getResult())){ 
                CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","addLevel", 0);
                sendMsg(getView(), com);
            }
            break;
        }
    }
    
    /**
     * Clears the control by sending "updateText" with empty data.
     */
    private void addLevel() {
        CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
        JSONObject data = new JSONObject();
        data.put("operate","updateText"); 
        data.put("data","");
        custom.setData(data);
    }
    
    /**
     * Allocates a new formula_temp_ sign and caches the formula, its template version and the
     * template number under the suffix layout used elsewhere.
     */
    private void addFormulaCache(String type,String formula,String formulawithtmp,String tempnumber){
        String sign = CheckedFormulaUtil.getComboSign(type);
        getPageCache().put(sign, formula);
        getPageCache().put(sign+"formula_withtemp", formulawithtmp);
        getPageCache().put(sign+"formula_temp", tempnumber);
    }
    
    /**
     * Builds a V formula with one default member per model dimension, in the form short number dot
     * member. Examples are ICNone for intercompany, PRCGAAP for multi-GAAP, Actual for data sort,
     * EndingBalance for change type and ATTotal for audit trail. The last two apply only when
     * their existence checks pass. Any other non-system dimension with short number C1 gets
     * "C1.C1None". System dimensions that match no case get no parameter.
     */
    private VFormula buildDefaultFormula(){
        VFormula v = new VFormula();
        v.initParam(new ParamList());
        
        QFilter qf = new QFilter("model.id","=",getModelId());
        QFilter[] qfs = new QFilter[] {qf};
        String selectFields = "id,name,number,shortnumber,issysdimension";
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qfs);
        for(DynamicObject dim:dcs){
            String shortnumber = dim.getString("shortnumber");
            boolean issysdimension = dim.getBoolean("issysdimension");
            // If the change type existence check fails, the dimension falls to the final branch
            // and gets the generic None member only when it is not a system dimension. The same
            // holds for audit trail.
            if(DimTypesEnum.CHANGETYPE.getShortNumber().equals(shortnumber) && isExistChangeTypeDimension()){
                ParamItem pi = new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber()+"."+"EndingBalance");
                v.getParamList().add(pi);
            }else if(DimTypesEnum.INTERCOMPANY.getShortNumber().equals(shortnumber)){
                ParamItem pi = new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber()+"."+"ICNone");
                v.getParamList().add(pi);
            }else if(DimTypesEnum.MULTIGAAP.getShortNumber().equals(shortnumber)){
                ParamItem pi = new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber()+"."+"PRCGAAP");
                v.getParamList().add(pi);
            }else if(DimTypesEnum.DATASORT.getShortNumber().equals(shortnumber)){
                ParamItem pi = new ParamItem(DimTypesEnum.DATASORT.getShortNumber()+"."+"Actual");
                v.getParamList().add(pi);
            }else if(DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shortnumber) && isExistAuditTrailDimension()){
                ParamItem pi = new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber()+"."+"ATTotal");
                v.getParamList().add(pi);
            }else{
                if(!issysdimension){
                    ParamItem pi = new ParamItem(shortnumber+"."+shortnumber + "None");
                    v.getParamList().add(pi);    
                }
            }
        }
        return v;
    }



    /**
     * Unlike getText, this reads "checkmodel" from the parent view's cache.
     */
    protected ChkFormulaModel getChkFormulaModel() {
        String serial = getPageCache(getView().getParentView()).get("checkmodel");
        ChkFormulaModel checkmodel =  (ChkFormulaModel) deSerializedBytes(serial);
        return(checkmodel);
    }
    
    /**
     * Collects the short numbers of the dimensions that must be filled. These are the dimensions
     * whose tickets carry a validator, less those already covered by the model's mapdim entries.
     * Every V call in the left and right formulas is then checked. The first missing dimension
     * throws, naming that dimension. If nothing is missing, the method returns true.
     */
    private boolean checkModelFormula(ChkFormulaModel model){
        
        FormulaTicketer<String> formulaTicketer = buildTicketer();
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(getCurModelNumber());
        Map<String, String> dimNumber2Name = MemberReader.getDimNumberMapNameById(getModelId());
        Map<String,String> dimensionNumber2ShortNumberMap = new HashMap<>();
        dimensionShortNumber2NumberMap.forEach((k, v1) -> {
            // Numbers are lower-cased on both sides, so the lookup ignores case. If two numbers
            // differ only in case, the later one wins.
            String s = dimensionNumber2ShortNumberMap.put(v1.toLowerCase(Locale.ENGLISH), k);
        });
        List<String> needDims = new ArrayList<>();
        formulaTicketer.forEach(ticketEntry -> {
            if(ticketEntry.getValue() == null || ticketEntry.getValue().getValidate() == null){
                return;
            }
            String dimensionNumber = null;
            // A user-defined ticket key has its tree prefix stripped to give the dimension number.
            // For example, "bcm_userdefinedmembertree_UD1" becomes "ud1". Other keys are mapped
            // back through DimEntityNumEnum.
            if (ticketEntry.getKey().contains("bcm_userdefinedmembertree")) {
                 dimensionNumber  = ticketEntry.getKey().replace("bcm_userdefinedmembertree_", "").toLowerCase(Locale.ENGLISH);
            }else{
                 dimensionNumber = DimEntityNumEnum.getNumberByEntieyNum(ticketEntry.getKey()).toLowerCase(Locale.ENGLISH);
            }
            if (dimensionNumber2ShortNumberMap.containsKey(dimensionNumber)){
                needDims.add(dimensionNumber2ShortNumberMap.get(dimensionNumber));
            }
        });
        for(MemberRangeEntry mre:model.getMapdim()){
             // remove drops only the first matching entry from needDims.
             needDims.remove(mre.getDimension().getShortNumber());  
        }
        List<String> leftVList = ChkFormulaServiceHelper.getVList(model.getLeftformula());
        for(String v:leftVList){
            String  missedDim = ChkCheckServiceHelper.checkFormula(v,needDims);
            if(StringUtils.isNotEmpty(missedDim)){
                // The message resolves the missing short number to its number and then to its
                // display name.
                throw new KDBizException(String.format(ResManager.loadKDString("请检查公式，维度【%s】不允许为空。","CheckedFormulaPlugin_7", "fi-bcm-formplugin",  new Object[0]),dimNumber2Name.get(dimensionShortNumber2NumberMap.get(missedDim))));
            }
        }
        List<String> rightVList = ChkFormulaServiceHelper.getVList(model.getRightformula());
        for(String v:rightVList){
            String  missedDim = ChkCheckServiceHelper.checkFormula(v,needDims);
            if(StringUtils.isNotEmpty(missedDim)){
                throw new KDBizException(String.format(ResManager.loadKDString("请检查公式，维度【%s】不允许为空。","CheckedFormulaPlugin_7", "fi-bcm-formplugin",  new Object[0]),dimNumber2Name.get(dimensionShortNumber2NumberMap.get(missedDim))));
            }
        }
        return true;
    }

    /**
     * Only the exact value "1" counts as set.
     */
    private boolean isClosedOperate(){
        return getPageCache().get("closedFlag") != null && "1".equals(getPageCache().get("closedFlag"));
    }
    
    /**
     * The flag is removed first, so each close request is handled once. With a model, empty text
     * confirms at once with an empty payload, and other text is validated. Without a model, the
     * display is only rebuilt, as in getText.
     */
    private void closeOperate(String text, String serial){
        CommandParam com1 = null;
        getPageCache().remove("closedFlag");
        if(StringUtils.isNotEmpty(serial)){
            if(StringUtils.isEmpty(text)){
                com1 = new CommandParam("bcm_checkedformula","bcm_checkedmainpage","closedConfirm", "");
                sendMsg(getView(), com1);
            }else{
                refreshAndCheckFormula(text, serial, "closedConfirm");
            }
        }else{
            CustomControl custom = (CustomControl) getView().getControl("formulasettingtext");
            String newtext = CheckedFormulaUtil.rebuildDatabyFormula(text, getPageCache(), getModelId());
            JSONObject data = new JSONObject();
            data.put("operate","updateText"); 
            data.put("data",newtext);
            custom.setData(data);
        }
    }
    
    private boolean isAddLevelOperate(){
        return getPageCache().get("addlevelFlag") != null && "1".equals(getPageCache().get("addlevelFlag"));
    }
    
    /**
     * Same one-shot flag handling as closeOperate. When no model is cached, nothing is sent and
     * the control is not updated.
     */
    private void addLevelOperate(String text, String serial){
        CommandParam com = null;
        getPageCache().remove("addlevelFlag");
        if(StringUtils.isNotEmpty(serial)){
            if(StringUtils.isEmpty(text)){
                com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","addlevelConfirm", "");
                sendMsg(getView(), com);
            }else{
                refreshAndCheckFormula(text, serial, "addlevelConfirm");
            }
        }
    }
    
    /**
     * A lighter form of the getText checks. Empty parse results reply with an empty payload
     * instead of throwing, and "comparetype" is kept. Any KDBizException is caught and its message
     * is sent as the payload. The main page therefore receives an empty string, the model or an
     * error text, always under the given operation.
     */
    private void refreshAndCheckFormula(String text, String serial, String operation){
        try{
            // The model is removed before parsing, as in getText, so even a failed check consumes
            // the cached model.
            getPageCache().remove("checkmodel");
            ChkFormulaModel checkmodel =  (ChkFormulaModel) deSerializedBytes(serial);
            Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text,getPageCache());
            String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
            if(!poolMng.iterator().hasNext()){
                CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage", operation, "");
                sendMsg(getView(), com);
                return;
            }
            if(ChkFormulaServiceHelper.includeExcelFormula(poolMng)){
                CheckedFormulaUtil.checkCanExcecute(resultList);
                CheckedFormulaUtil.checkFormulaJudge(resultList,checkmodel);
            }else{
                CheckedFormulaUtil.checkFormula(text,getPageCache(),checkmodel,(String)resultList[1]);
                checkModelFormula(checkmodel);
            }
            CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage", operation, checkmodel);
            sendMsg(getView(), com);
        }catch(KDBizException kde){
            CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage", operation, kde.getMessage());
            sendMsg(getView(), com);
        }
    }
}
