/*
 * Drives a dialog that builds a Getinvper formula with seven quoted parameters: share case number,
 * change type, fetch type, holder, investee, start date and end date. When new data is created, an
 * existing formula passed in the custom parameter is parsed and its parameters are loaded into the
 * fields through checkAndInitParameters and reBuildCombo. Without a formula, the model's default
 * share case is set instead. Picking the member, specified-date or list option in a combo opens a
 * popup. The old value is cached under CHANGE_PROP so closedCallBack can put it back if the popup
 * returns nothing. On OK, the formula is rebuilt from the fields and returned to the parent view.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.enums.invest.InvOrgType;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 投资持股比例
 */
public class GetInvPerFormulaPlugin extends AbstractBaseFormPlugin {
    protected static final String SHARE_CASE="invsharecase";
    protected static final String CHANGE_TYPE="invchangetype";
    protected static final String CHOOSE_TYPE="changetype";
    protected static final String FETCH_TYPE="invfetchtype";
    //获取持股比例 持股方
    protected static final String HOLD_ORG="holdorg";
    //被投资方
    protected static final String INVEST_CORG="investorg";
    //开始取数时点
    protected static final String START_DATE="startdate";
    //结束取数时点
    protected static final String END_DATE = "enddate";
    /**
     * Page cache key for a serialized map of the last changed property name to its old value.
     * propertyChanged writes it and closedCallBack reads it.
     */
    protected static final String CHANGE_PROP = "propoldvalue";
    public static final String FORMULA="formula";

    /**
     * Adds the hidden changetype control to nothing; it registers the two buttons for click and
     * hooks the share case F7. The null check covers a form layout without that control.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btn_cancel","btn_ok");
        BasedataEdit basedata = this.getControl(SHARE_CASE);
        if(basedata!=null){
            basedata.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Adds the model's scope filter so the share case F7 only offers cases within the current
     * model's permitted range.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        beforeF7SelectEvent.addCustomQFilter(getPermCaseQfilter());
    }

    /**
     * The changetype control is hidden before the fields are filled, so only the invchangetype
     * combo is shown for the change type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //加载成新数据给个默认的投资方案，当前持股比例等各项属性
        // 跟parse解析出来的公式解析的值对齐
        this.getView().setVisible(Boolean.FALSE,new String[]{"changetype"});
        initParameterValues();
    }

    /**
     * 新建的情况下直接给默认的方案
     */
    private void initPlan() {
        // Only runs when no formula is passed in, so a new formula starts from the model's default
        // share case.
        InvShareCase defaultCaseBy = InvShareCaseHelper.getDefaultCaseBy(this.getModelId());
        this.getModel().setValue(SHARE_CASE,defaultCaseBy.getId());
    }

    private QFilter getPermCaseQfilter() {
        //获取权限范围方案
        Long modelId = this.getModelId();
        return InvShareCaseHelper.getScopeFilter(modelId);
    }

    /**
     * Opens a popup when a combo is set to an option that needs a further choice. The returned
     * value is written back in closedCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, since these are single-value header
        // fields.
        Object valueobj = e.getChangeSet()[0].getNewValue();
        Object oldobj = e.getChangeSet()[0].getOldValue();

        // The cache holds one entry at a time, so only the most recent change can be restored when
        // a popup is closed empty.
        this.getPageCache().remove(CHANGE_PROP);
        Map<String,Object> changeObj = Maps.newHashMap();
        changeObj.put(propertyName,oldobj);
        this.getPageCache().put(CHANGE_PROP,ObjectSerialUtil.toByteSerialized(changeObj));
        // Combo values are strings, so any other property type never opens a popup.
        if(valueobj instanceof String){
            String value = valueobj.toString();
            Long modelId = this.getModelId();

            // Value "3" is the member option of the holder and investee combos.
            if((HOLD_ORG.equals(propertyName) || INVEST_CORG.equals(propertyName)) && "3".equals(value)){ //选择公共成员
                Long dimId=0L;
                Map<String,Object> customData = new HashMap<>();
                customData.put("f7Click","true");
                // The holder picks from the intercompany dimension with the scheme option off. The
                // investee picks from the entity dimension with it on.
                if("3".equals(value) && HOLD_ORG.equals(propertyName)) {
                    dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
                    customData.put("enableScheme",false);
                }else if ("3".equals(value) && INVEST_CORG.equals(propertyName)){
                    dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
                    customData.put("enableScheme",true);
                }

                BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                        this.getModel(),Long.valueOf(this.getModelId()), dimId, propertyName, null, false);
                basedataSingleF7.setF7title(ResManager.loadKDString("成员选择","InvChangeDataCaseSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
                basedataSingleF7.setCallBackClassName(this.getClass().getName());
                basedataSingleF7.setCustomData(customData);
                // Limits the offered members to the current model.
                QFilter qFilter = new QFilter("model","=",modelId);

                basedataSingleF7.setCustomFilter(qFilter);
                basedataSingleF7.click();
            }else if((START_DATE.equals(propertyName) || END_DATE.equals(propertyName)) && "4".equals(value)){
                //选择指定日期时弹出日期选择页面
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_datepick");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, propertyName));
                this.getView().showForm(formShowParameter);
            }else if("2".equals(value) && CHANGE_TYPE.equals(propertyName)){
                //弹出列表
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bcm_invchangetype", Boolean.FALSE, 0, Boolean.TRUE);
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(getQFilter());
                CloseCallBack closeCallBack = new CloseCallBack(this, CHANGE_TYPE);
                listShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * Only btn_ok is handled here. It sends the built formula and the formula's display name to
     * the parent and then closes the dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(opkey)) {
            //点击确定后，把公式返回到父页面
            String formuladetail = buildGentInvPerFormula();
            Map<String,String> maps = Maps.newHashMap();
            maps.put("formula",formuladetail);
            maps.put("name", FormulaEnum.Getinvper.getText());
            this.getView().returnDataToParent(maps);
            this.getView().close();
        }

    }

    /**
     * Writes a popup's result back into the field named by the action id. It relies on the old
     * value cached by propertyChanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object obj = closedCallBackEvent.getReturnData();
        String oldStr = this.getPageCache().get(CHANGE_PROP);
        //当回填的对象为空的时候,需要把控件转回之前的值
        if(obj == null && !StringUtils.isEmpty(oldStr)){
            HashMap oldValue = (HashMap) ObjectSerialUtil.deSerializedBytes(oldStr);
            if(oldValue.containsKey(actionId)){
                this.getModel().setValue(actionId,oldValue.get(actionId));
                return;
            }
        }else if(obj == null){
                return;
            }
        // The member F7 returns a record. The date picker returns a string. The change type list
        // returns the selected rows, of which only the first row's key is used to load the record.
        if(HOLD_ORG.equals(actionId) || INVEST_CORG.equals(actionId)){
            DynamicObject dy = (DynamicObject)closedCallBackEvent.getReturnData();
            reBuildCombo(actionId,dy);
        }else if(START_DATE.equals(actionId) || END_DATE.equals(actionId)){
            String date = (String) closedCallBackEvent.getReturnData();
            reBuildCombo(actionId,date);
        }else if(CHANGE_TYPE.equals(actionId)){
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if(rows.size()>0){
                Object id = rows.get(0).getPrimaryKeyValue();
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(id,"bcm_invchangetype");
                reBuildCombo(actionId,dy);
            }
        }
    }

    /**
     * Rebuilds a combo from a chosen record. The fixed options are kept, and a hidden item
     * carrying the record's number and name is added so the combo can hold and display a value
     * outside its fixed options. Only the change type, holder and investee keys rebuild items
     * here.
     */
    protected void reBuildCombo(String key,DynamicObject dy){
        List<ComboItem> comboItems = Lists.newArrayList();
        ComboEdit comboEdit = this.getControl(key);
        if(CHANGE_TYPE.equals(key)){
            ComboItem item1 = new ComboItem(new LocaleString(InvChangeType.None.getDesc()),"1");
            ComboItem item2 = new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()),"2");
            ComboItem item3;

            item3 = new ComboItem(new LocaleString(dy.getString("name")),dy.getString("number"));
            item3.setItemVisible(false);
            comboItems.add(item1);
            comboItems.add(item2);
            comboItems.add(item3);
            comboEdit.setComboItems(comboItems);
        }else if(HOLD_ORG.equals(key) || INVEST_CORG.equals(key)){
            //组装对应的控件值
            ComboItem item1 = new ComboItem(new LocaleString(InvOrgType.HOLDER.getDesc()),"1");
            ComboItem item2 = new ComboItem(new LocaleString(InvOrgType.INVESTORG.getDesc()),"2");
            ComboItem item3 = new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()),"3");
            ComboItem item4 = new ComboItem(new LocaleString(dy.getString("name")),dy.getString("number"));
            item4.setItemVisible(false);
            comboItems.add(item1);
            comboItems.add(item2);
            comboItems.add(item3);
            comboItems.add(item4);
            comboEdit.setComboItems(comboItems);
        }
        // Setting the value inside beginInit and endInit keeps the model from raising
        // propertyChanged again, which would otherwise reopen the popup.
        this.getModel().beginInit();
        this.getModel().setValue(key, dy.getString("number"));
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    /**
     * Turns a formula parameter or picked date into a combo value. Known type names are mapped to
     * their codes. Other non-empty strings are treated as a specific date, change type number or
     * member number and added as a hidden item.
     */
    protected void reBuildCombo(String key,String valueStr) {
        List<ComboItem> comboItems = Lists.newArrayList();
        ComboEdit comboEdit = this.getControl(key);
        if(START_DATE.equals(key)){
            ComboItem item1 = new ComboItem(new LocaleString(InvDateType.PeriodBegin.getDesc()),"1");
            ComboItem item2 = new ComboItem(new LocaleString(InvDateType.BeginYear.getDesc()),"3");
            ComboItem item3 = new ComboItem(new LocaleString(InvDateType.None.getDesc()),"5");
            ComboItem item4 = new ComboItem(new LocaleString(InvDateType.SignedDate.getDesc()),"4");
            comboItems.add(item1);
            comboItems.add(item2);
            comboItems.add(item3);
            comboItems.add(item4);
            // An empty start date becomes "5", the None option. A name unknown to InvDateType is a
            // specific date, shown as a hidden item whose text and value are the string itself.
            if(StringUtils.isEmpty(valueStr)){
                valueStr="5";
            }else if(StringUtils.isEmpty(InvDateType.getTypeByName(valueStr))){
                ComboItem item5 = new ComboItem(new LocaleString(valueStr),valueStr);
                item5.setItemVisible(false);
                comboItems.add(item5);
            } else{
                valueStr = InvDateType.getTypeByName(valueStr);
            }
            comboEdit.setComboItems(comboItems);
        }else if(END_DATE.equals(key)){
            ComboItem item1 = new ComboItem(new LocaleString(InvDateType.PeriodEnd.getDesc()),"2");
            ComboItem item4 = new ComboItem(new LocaleString(InvDateType.SignedDate.getDesc()),"4");
            comboItems.add(item1);
            comboItems.add(item4);
            // An empty end date or the PeriodEnd name becomes "2".
            if(StringUtils.isEmpty(valueStr) || InvDateType.PeriodEnd.name().equals(valueStr)){
                valueStr="2";
            }else if(StringUtils.isEmpty(InvDateType.getTypeByName(valueStr))){
                ComboItem item5 = new ComboItem(new LocaleString(valueStr),valueStr);
                item5.setItemVisible(false);
                comboItems.add(item5);
            }
            comboEdit.setComboItems(comboItems);
        }else if(CHANGE_TYPE.equals(key)){
            ComboItem item1 = new ComboItem(new LocaleString(InvChangeType.None.getDesc()),"1");
            ComboItem item2 = new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()),"2");
            ComboItem item3;
            comboItems.add(item1);
            comboItems.add(item2);
            // A change type number other than None is looked up among enabled change types of the
            // model. That record's name and number form the hidden item. An empty value is left
            // empty, so no option is selected.
            if(!StringUtils.isEmpty(valueStr) && !InvChangeType.None.name().equals(valueStr)){
                //预置字典信息组装
                DynamicObject obj=getDyByNumber("bcm_invchangetype",valueStr);
                item3 = new ComboItem(new LocaleString(obj.getString("name")),obj.getString("number"));
                item3.setItemVisible(false);
                comboItems.add(item3);
            }else if(InvChangeType.None.name().equals(valueStr)){
                valueStr="1";
            }
            comboEdit.setComboItems(comboItems);
        }else if(HOLD_ORG.equals(key) || INVEST_CORG.equals(key)){
            //组装对应的控件值
            ComboItem item1 = new ComboItem(new LocaleString(InvOrgType.HOLDER.getDesc()),"1");
            ComboItem item2 = new ComboItem(new LocaleString(InvOrgType.INVESTORG.getDesc()),"2");
            ComboItem item3 = new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()),"3");
            comboItems.add(item1);
            comboItems.add(item2);
            comboItems.add(item3);
            // An empty holder defaults to "1" (holder) and an empty investee to "2" (investee).
            if(StringUtils.isEmpty(valueStr)){
                valueStr= HOLD_ORG.equals(key) ? "1" : "2";
            }else if(StringUtils.isEmpty(InvOrgType.getTypeByName(valueStr))){
                // A name unknown to InvOrgType is a member number. It is looked up in the
                // intercompany member tree for the holder and in the entity member tree for the
                // investee.
                String entityname="bcm_entitymembertree";
                if(HOLD_ORG.equals(key)){
                    entityname="bcm_icmembertree";
                }
                DynamicObject obj=getDyByNumber(entityname,valueStr);
                ComboItem item4 = new ComboItem(new LocaleString(obj.getString("name")),obj.getString("number"));
                item4.setItemVisible(false);
                comboItems.add(item4);
                // Items are replaced only in the member branch. In the other branches the control
                // keeps its existing options, which already contain codes "1" to "3".
                comboEdit.setComboItems(comboItems);
            }else{
                valueStr = InvOrgType.getTypeByName(valueStr);
            }
        }
        this.getModel().beginInit();
        this.getModel().setValue(key, valueStr);
        this.getModel().endInit();
        comboEdit.getView().updateView(key);
    }

    /**
     * Joins the seven values in the order checkAndInitParameters expects, each in double quotes.
     * For example, holder "1", investee "2" and change type "1" appear as "HOLDER", "INVESTORG"
     * and "None".
     */
    private String buildGentInvPerFormula(){
        String shareCaseNumber = this.getModel().getDataEntity().getString(SHARE_CASE + ".number");
        String changeTypeNumber = getChangeNumber();
        String fetchType = getFetchType();
        String holderNumber = getHoldNumber();
        String investNumber = getInvestNumber();
        String startdate = getStartDate();
        String enddate = getEndDate();
        StringBuilder sb=new StringBuilder("Getinvper(");
        sb.append("\"").append(shareCaseNumber).append("\",\"").append(changeTypeNumber).append("\",\"")
                .append(fetchType).append("\",\"").append(holderNumber).append("\",\"")
                .append(investNumber).append("\",\"").append(startdate).append("\",\"")
                .append(enddate).append("\")");
        return sb.toString();

    }

    /**
     * Converts the stored fetch type code to the number used in the formula through InvFetchType.
     */
    protected String getFetchType(){
        String type=(String)this.getModel().getValue(FETCH_TYPE);
        return InvFetchType.getNumberByType(type);
    }

    /**
     * Codes "1" and "2" become the enum names HOLDER and INVESTORG. Any other value, normally a
     * member number held by a hidden item, is returned as is.
     */
    protected String getHoldNumber(){
        //表面值是枚举值，要转化为number
        String orgNumber = this.getModel().getDataEntity().getString(HOLD_ORG);
        if("1".equals(orgNumber)){
            return InvOrgType.HOLDER.name();
        }else if("2".equals(orgNumber)){
            return InvOrgType.INVESTORG.name();
        }else{
            return orgNumber;
        }
    }

    /**
     * An empty change type gives an empty parameter and "1" gives None. Otherwise the stored value
     * is returned, which is the number of the type picked from the list.
     */
    protected String getChangeNumber(){
        String number = this.getModel().getDataEntity().getString(CHANGE_TYPE);
        if(StringUtils.isEmpty(number)){
            return "";
        }
        if("1".equals(number)){
            return InvChangeType.None.name();
        }else{
            return number;
        }
    }

    protected String getInvestNumber(){
        String orgNumber = this.getModel().getDataEntity().getString(INVEST_CORG);
        if("1".equals(orgNumber)){
            return InvOrgType.HOLDER.name();
        }else if("2".equals(orgNumber)){
            return InvOrgType.INVESTORG.name();
        }else{
            return orgNumber;
        }
    }

    /**
     * Converts the stored start date code back to its InvDateType name for the formula.
     */
    protected String getStartDate(){
        String startTtype = (String)this.getModel().getValue(START_DATE);
        return InvDateType.getNameByType(startTtype);
    }

    protected String getEndDate(){
        String endtype = (String)this.getModel().getValue(END_DATE);
        return InvDateType.getNameByType(endtype);
    }

    /**
     * Reads the formula passed by the opener, parses it as a function call and strips every double
     * quote from each argument's text before validating it. Validation errors are shown as a
     * notification. Any exception during parsing or loading, including one raised while filling
     * the fields, is rethrown as a business exception naming the formula. The fetch type hook and
     * the change type requirement run in both cases.
     */
    public void initParameterValues() {
        List<String> parameters = new ArrayList<>(10);
        String formula = (String) this.getFormCustomParam(FORMULA);
        if (!StringUtils.isEmpty(formula)) {
            try {
                FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
                expr.getParameters().forEach(e -> {
                    String param = e.toString().replaceAll("\"", "");
                    parameters.add(param);
                });
                ResultBox resultBox = checkAndInitParameters(parameters);
                //参数不合法处理
                if (resultBox.isError()) {
                    this.getView().showErrorNotification(resultBox.getMessageText());
                }
            } catch (Exception ex) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
            }
        } else {
            initPlan();
        }
        initFetchType();
        //非投资模板编辑和投资公式选择页面打开时，变动类型必录
        checkchangetypeMust();
    }

    /**
     * The change type becomes mandatory unless the parent form is the investment sheet template
     * editor or the investment formula picker.
     */
    private void checkchangetypeMust() {
        //获取父页面
        String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        if(!"bcm_invsheettemplateedit".equalsIgnoreCase(parentFormId) && !"bcm_formulapicker_invest".equalsIgnoreCase(parentFormId)) {
            ComboEdit edit = this.getControl("invchangetype");
            if(edit!=null) {
                edit.setMustInput(Boolean.TRUE);
            }
        }
    }

    /**
     * Empty hook that subclasses can override. It is called after the fields are filled or
     * defaulted.
     */
    protected void initFetchType(){

    }

    /**
     * Checks the parsed parameters and loads them into the fields in formula order. It stops at
     * the first error and leaves later fields untouched.
     */
    protected ResultBox checkAndInitParameters(List<String> parameters) {
        ResultBox box = ResultBox.of();
        if (parameters == null) {
            box.addError(ResManager.loadKDString("公式为空。", "VFormulaPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return box;
        }
        // Exactly seven parameters are required, matching what buildGentInvPerFormula writes.
        if (parameters.size() != 7) {
            box.addError(ResManager.loadKDString("公式个数不符合规范。", "VFormulaPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return box;
        }
        //方案
        String planNumber = parameters.get(0);
        // The share case must exist in the current model under the given number. Otherwise the
        // error names the missing number.
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.and("number", "=", planNumber);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_invsharecase", qfBuilder.toArray());
        if(obj==null){
            box.addError(String.format(ResManager.loadKDString("%s方案不存在。", "VFormulaPlugin_9", "fi-bcm-formplugin", new Object[0]),planNumber));
            return box;
        }
        this.getModel().setValue(SHARE_CASE,obj);
        //变动类型
        String changetype = parameters.get(1);
        // Each combo is filled through reBuildCombo, so enum names such as None or HOLDER become
        // codes. Member numbers, change type numbers and specific dates become hidden items.
        reBuildCombo(CHANGE_TYPE,changetype);
        //取数类型
        String fetchtypename = parameters.get(2);
        // The fetch type has no hidden-item case. Its name is mapped straight to the combo code.
        this.getModel().setValue(FETCH_TYPE, InvFetchType.getTypeByName(fetchtypename));
        //持股方
        String holder = parameters.get(3);
        reBuildCombo(HOLD_ORG,holder);
        //被投资方
        String invest = parameters.get(4);
        reBuildCombo(INVEST_CORG,invest);
        //期初日期
        String startdatestr = parameters.get(5);
        reBuildCombo(START_DATE,startdatestr);
        //期末日期
        String enddatestr = parameters.get(6);
        reBuildCombo(END_DATE,enddatestr);
        return box;
    }

    //根据编码寻找对象
    DynamicObject getDyByNumber(String entityname,String number) {
        QFBuilder qfBuilder = new QFBuilder("number", "=", number);
        if("bcm_invchangetype".equalsIgnoreCase(entityname)) {
            qfBuilder.and(getQFilter());
        } else
            qfBuilder.and("model", "=", this.getModelId());

        return BusinessDataServiceHelper.loadSingleFromCache(entityname, qfBuilder.toArray());
    }

    /**
     * Enabled change types of the current model, used both for the list popup and for number
     * lookups.
     */
    public QFilter getQFilter() {
        Long modelid = this.getModelId();
        return new QFilter("model", "=", modelid).and("enable", "=", "1");
    }
}
