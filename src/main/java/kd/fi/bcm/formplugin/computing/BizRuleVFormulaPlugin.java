/*
 * Builds a V formula for a business rule from a dialog where the user picks dimension members and,
 * optionally, a relative period. On OK, each filled "bcm_" member property becomes a
 * shortnumber@number parameter, and the period combo adds a period-function parameter. The formula
 * text and its JavaScript form are returned to the parent, each prefixed with the
 * "radiogroupfield" custom parameter. When an existing formula is passed in,
 * initPageviewPanelValues parses it back into the combo and the member fields. propertyChanged
 * keeps the period combo and the fiscal-year/period member fields mutually exclusive.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BizRuleVFormulaPlugin extends VFormulaPlugin {
    /**
     * When radiogroupfield equals this value, afterCreateNewData hides the scenario, entity,
     * process and currency member trees and every period input, leaving only the other dimensions
     * selectable.
     */
    private static final String TARGET = "2";
    /**
     * Dimension keys whose single-member F7 pickers are restricted to leaf members in initialize.
     */
    private static final List<String> DIMKEYS = Lists.newArrayList("account", "audittrail", "changetype", "internalcompany", "multibook", "scenario", "entity", "process", "currency");
    /**
     * These three codes serve as the combo item values, as the switch keys in click and as the
     * values restored in initPageviewPanelValues, so all three places must stay in step.
     */
    private static final String LASTYEAREND = "1";
    private static final String SAMEPERIODLASTYEAR = "2";
    private static final String LASTPERIOD = "3";

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Every key in DIMKEYS is mapped to LEAF before the map is handed to initSingleMemberF7.
        asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);//叶子
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String radiogroupfield = (String) this.getFormCustomParam("radiogroupfield");
        if (TARGET.equals(radiogroupfield)) getView().setVisible(Boolean.FALSE, "bcm_scenemembertree", "bcm_entitymembertree", "bcm_processmembertree", "bcm_currencymembertree",
                "combo_period","bcm_periodmembertree","bcm_fymembertree");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener click would never see the OK button, and no formula would be
        // returned.
        addClickListeners("btnok");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // combo_period exists only because addFieldToMemberpanel adds it at runtime, so its
        // control is built here; the field key binding lets getModel().getValue("combo_period")
        // read the choice.
        if ("combo_period".equals(e.getKey())) {
            //期间选择
            ComboEdit edit = new ComboEdit();
            edit.setKey(e.getKey());
            edit.setFieldKey(e.getKey());//绑定model属性值
            edit.setView(this.getView());
            edit.setModel(this.getModel());
            e.setControl(edit);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Whichever control fired, the view is closed at the end; data is returned only for btnok
        // with a non-empty radiogroupfield.
        String item = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(item)) {
            String radiogroupfield = (String) this.getFormCustomParam("radiogroupfield");
            if (StringUtils.isNotEmpty(radiogroupfield)) {
                VFormula vFormula = new VFormula();
                vFormula.initParam(new ParamList());
                boolean formulaEmpty = true;
                //设置参数
                for (IDataEntityProperty p : this.getModel().getDataEntity().getDataEntityType().getProperties()) {
                    // Companion "_id" properties are skipped so each dimension is added once; each
                    // non-null member adds one parameter, e.g. an entity member numbered E01 gives
                    // "<entity shortnumber>@E01".
                    if (p.getName().startsWith("bcm_") && !p.getName().endsWith("_id")) {
                        String dimName = p.getName();
                        if (this.getModel().getValue(dimName) != null) {//设置了该维度成员
                            vFormula.getParamList().add(new ParamItem(wrapFormulaParam(dimName)));
                            formulaEmpty = false;
                        }
                    }
                }
                // Any non-empty combo value clears formulaEmpty, even one that matches no case and
                // adds no parameter.
                String choosePeriod = (String)this.getModel().getValue("combo_period");
                if(StringUtils.isNotEmpty(choosePeriod)){
                    switch (choosePeriod)
                    {
                        case LASTYEAREND: vFormula.getParamList().add((new ParamItem("getLastYearEnd()"))); break;
                        case SAMEPERIODLASTYEAR:  vFormula.getParamList().add((new ParamItem("FY@ctx.FY.lastYear()"))); break;
                        case LASTPERIOD:  vFormula.getParamList().add((new ParamItem("getLastPeriod()"))); break;
                        default: break;
                    }
                    formulaEmpty = false;
                }
                // Thrown before returnDataToParent and close, so when nothing was chosen the
                // dialog stays open and returns nothing.
                if (formulaEmpty) {
                    throw new KDBizException(ResManager.loadKDString("v\u516c\u5f0f\u4e0d\u80fd\u4e3a\u7a7a", "BizRuleVFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }

                Map<String, StringBuffer> formulaData = new HashMap<String, StringBuffer>(16);
                // Locale.ENGLISH keeps the lower-cased name independent of the server's default
                // locale.
                formulaData.put("formula", new StringBuffer(radiogroupfield).append(vFormula.toBizRuleFormulaString(vFormula.getName().toLowerCase(Locale.ENGLISH))));
                formulaData.put("jsFormula", new StringBuffer(radiogroupfield).append(BizRuleUtil.convert2Js(vFormula)));
                this.getView().returnDataToParent(formulaData);
            }
        }
        getView().close();

    }

    @Override
    protected String wrapFormulaParam(String propName) {
        StringBuilder param = new StringBuilder();
        DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(propName);
        if (propName.contains("bcm_userdefinedmembertree_")) {
            // The +1 skips the underscore after the prefix, so "bcm_userdefinedmembertree_ud1"
            // gives "ud1". That name is then resolved case-insensitively to a dimension number in
            // the current model.
            String userdefindMember = propName.substring("bcm_userdefinedmembertree".length() + 1);
            //获取自定义维度的简码
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId()).add("membermodel", "=", "bcm_userdefinedmembertree");
            qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(userdefindMember, getModelId()));
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,shortnumber", qf.toArray());
            if (dim != null) {//自定义维度
                param.append(dim.getString("shortnumber"));
            }
        } else {
            //系统维度
            SysDimensionEnum enumInfo = SysDimensionEnum.getEnumByTreeNumber(propName);
            if (enumInfo != null) {
                param.append(enumInfo.getShortnumber());
            }
        }
        param.append("@");
        param.append(dyna.getString("number"));
        return param.toString();
    }

    @Override
    public void initPageviewPanelValues() {
        Map<String, String> membValues = new HashMap<>();
        String formula = (String) getFormCustomParam("formula");
        if (formula != null) {
            try {
                // Any failure inside this try, including the empty-list case just below, is
                // rethrown as the same invalid-formula message naming the whole formula.
                List<IFormula> iFormulaList = ChkFormulaServiceHelper.getIFormulaList(formula, VFormula.getVName());
                if(CollectionUtils.isEmpty(iFormulaList)){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s \u65e0\u6548\u516c\u5f0f", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
                }
                VFormula vFormula =(VFormula) iFormulaList.get(0);
                String periodStr = "";
                for (ParamItem p : vFormula.getParamList()) {
                    // Quotes are stripped before matching. The split falls at the first "@", or at
                    // "." when there is none: "ENT@E01" gives "ENT" and "E01". A parameter with
                    // neither character makes substring(0, -1) throw, which is reported as an
                    // invalid formula.
                    String param = p.getParam().toString().replace("\"", "");
                    switch (param) {
                        case "getLastYearEnd()":periodStr = LASTYEAREND; break;
                        case "FY@ctx.FY.lastYear()": periodStr = SAMEPERIODLASTYEAR; break;
                        case "getLastPeriod()": periodStr = LASTPERIOD; break;
                        default:
                            int pointIndex = param.indexOf("@");
                            if (pointIndex < 0) pointIndex = param.indexOf(".");
                            String shortNum = param.substring(0, pointIndex);
                            String memberNum = param.substring(pointIndex + 1);
                            membValues.put(shortNum, memberNum);
                            break;
                    }
                }
                // The combo is set only when a period function was found; if several are present,
                // the last one wins.
                if(org.apache.commons.lang.StringUtils.isNotEmpty(periodStr)){
                    getModel().beginInit();
                    getModel().setValue("combo_period",periodStr);
                    getModel().endInit();
                    getView().updateView("combo_period");
                }
            } catch (Exception e1) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s \u65e0\u6548\u516c\u5f0f", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
            }
            // This runs outside the try, so member lookup errors are not turned into the
            // invalid-formula message. Short numbers unknown to shortNumber2NumberName are skipped
            // silently. Members whose lookup returns id -1 raise a tip and are skipped, while the
            // rest are still filled.
            membValues.forEach((key, value) -> {
                Tuple<String, String, String> dimInfo = super.shortNumber2NumberName.get(key);
                if (dimInfo == null) return;
                String membEntityNum = dimInfo.p3;
                String dimnum = dimInfo.p1;
                String modelNum = MemberReader.findModelNumberById(getModelId());
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, dimnum, value);
                if (memberByNumber.getId() == -1) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6[%1$s]\u4e2d\u4e0d\u5b58\u5728\u8be5\u6210\u5458\u7f16\u7801[%2$s]", "VFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]), dimInfo.p2, value));
                    return;
                }
                // Only id, name and number are filled; that is enough for the F7 field picked by
                // sugarF7Key to show the member.
                DynamicObject o1 = BusinessDataServiceHelper.newDynamicObject(membEntityNum);
                o1.set("id", memberByNumber.getId());
                o1.set("name", memberByNumber.getName());
                o1.set("number", memberByNumber.getNumber());
                getModel().setValue(sugarF7Key(membEntityNum, dimInfo.p1), o1);
            });
        }
    }

    @Override
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
        super.addFieldToMemberpanel(fieldsetpanelap, style);
        FieldAp f7Field = new FieldAp();
        String key = "combo_period";
        f7Field.setName(new LocaleString(ResManager.loadKDString("\u671f\u95f4\u9009\u62e9", "BizRuleVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])));
        f7Field.setKey(key);
        f7Field.setFieldId(key);
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("right");
        f7Field.setAlignSelf("center");
        f7Field.setStyle(style);
        f7Field.setLabelDirection("h");
        ComboField comboField = new ComboField();
        comboField.setKey(key);
        List<ComboItem> comboItems = getPeriodDimComboItems();
        comboField.setItems(comboItems);
        comboField.setDefValue("1");
        comboField.setName(new LocaleString(ResManager.loadKDString("\u671f\u95f4\u9009\u62e9", "BizRuleVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])));
        comboField.setMustInput(false);
        f7Field.setField((Field)comboField);
        f7Field.setFireUpdEvt(true);
        fieldsetpanelap.getItems().add(f7Field);
        this.getView().updateView("combo_period");
    }
    /**
     * 构建环比、同比，不包括当期
     * 1上年期末
     * 2上年同期
     * 3上期
     */
    private List<ComboItem> getPeriodDimComboItems(){
        // Items are added in order 1, 2, 3, and each item's value is the constant that click
        // switches on.
        List<ComboItem> comboItems = Lists.newArrayList();
        ComboItem item1 = new ComboItem(1,new LocaleString(ResManager.loadKDString("\u4e0a\u5e74\u671f\u672b","VFormulaPlugin_3","fi-bcm-formplugin",new Object[0])),LASTYEAREND);
        ComboItem item2 = new ComboItem(2,new LocaleString(ResManager.loadKDString("\u4e0a\u5e74\u540c\u671f","VFormulaPlugin_4","fi-bcm-formplugin",new Object[0])),SAMEPERIODLASTYEAR);
        ComboItem item3 = new ComboItem(3,new LocaleString(ResManager.loadKDString("\u4e0a\u671f","VFormulaPlugin_5","fi-bcm-formplugin",new Object[0])),LASTPERIOD);
        comboItems.add(item1);comboItems.add(item2);
        comboItems.add(item3);
        return comboItems;
    }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      // Picking a combo value clears the fiscal-year and period members, and picking either member
      // clears the combo. For example, choosing "3" means no bcm_periodmembertree parameter is
      // emitted next to getLastPeriod().
      String propertyName = e.getProperty().getName();
      if("combo_period".equals(propertyName)){
          //期间选择改变时清空财年、期间成员
          String key = (String)e.getChangeSet()[0].getNewValue();
          getModel().beginInit();
          getModel().setValue("combo_period",key);
          getModel().setValue("bcm_fymembertree",null);
          getModel().setValue("bcm_periodmembertree",null);
          getModel().endInit();
          getView().updateView();
      }else if("bcm_fymembertree".equals(propertyName)||"bcm_periodmembertree".equals(propertyName)){
          getModel().beginInit();
          getModel().setValue("combo_period",null);
          getModel().endInit();
          getView().updateView("combo_period");
      }

  }



}
