/*
 * Edits a shareholding-ratio formula for a business rule and hands it back to the calling form. On
 * open, afterCreateNewData fills the relation-type and organisation combos. It then either parses
 * an incoming formula string and spreads its seven parameters over the fields, or sets defaults.
 * Changing the relation type rebuilds the numbertype combo and its default through
 * rebuildNumberType. On OK, click validates, rebuilds an EspFormula from the fields in the same
 * parameter order the parser reads, and returns the formula text and a display name to the parent
 * before closing.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 业务规则持股比例公式编辑插件
 *
 */
public class BizRuleEspFormulaPlugin extends AbstractBaseFormPlugin {

    /**
     * Scenario, year and period pickers; initialize limits each one to leaf members.
     */
    private static final List<String> DIMKEYS = Lists.newArrayList("scenario", "year", "period");
    /**
     * Expression strings stored as values in the holder and invested organisation combos, next to
     * plain member numbers. They are written into the formula unchanged.
     */
    private static String PARENTORG = "ctx.E.parent().controlOrg";
    private static String ORGNOW = "ctx.E.number";

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combos are filled first so that the values set below match existing items.
        initComboItems(getModelId());
        if (getFormCustomParam("formula") != null) {
            String formula = (String) getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
                // Parameter positions are 0 relation type, 1 number type, 2 holder org, 3 invested
                // org, then the scenario, year and period numbers at 4 to 6. This is the order
                // click writes them. Only the first parsed formula is read.
                String sharescaletype = pair.p2.get(0).getParamList().get(0).toString();
                // The numbertype options are rebuilt before numbertype is set, because
                // rebuildNumberType writes its own default, which the parsed value then replaces.
                this.rebuildNumberType(sharescaletype);
                String numberType = pair.p2.get(0).getParamList().get(1).toString();
                String invholderorg = pair.p2.get(0).getParamList().get(2).toString();
                String investorg = pair.p2.get(0).getParamList().get(3).toString();
                String sNumber = pair.p2.get(0).getParamList().get(4).toString();
                String yearNumber = pair.p2.get(0).getParamList().get(5).toString();
                String periodNumber = pair.p2.get(0).getParamList().get(6).toString();
                // Members are looked up by number within the model. A number not found leaves its
                // field empty rather than failing.
                DynamicObject scenario = DimensionServiceHelper.queryMemberIdByNumber("bcm_scenemembertree", getModelId(), sNumber);
                DynamicObject year = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", getModelId(), yearNumber);
                DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", getModelId(), periodNumber);
                if (scenario != null) {
                    this.getModel().setValue("scenario", scenario.getLong("id"));
                }
                if (year != null) {
                    this.getModel().setValue("year", year.getLong("id"));
                }
                if (period != null) {
                    this.getModel().setValue("period", period.getLong("id"));
                }
                this.getModel().setValue("sharescaletype", sharescaletype);
                this.getModel().setValue("numbertype", numberType);
                this.getModel().setValue("invholderorg", invholderorg);
                this.getModel().setValue("investorg", investorg);
            } catch (Exception e1) {
                // Any parse or lookup failure is only logged, and fields set before it keep their
                // values.
                log.error("error", e1);
            }
        } else {
            // A new formula defaults to the direct relation type and its number types, with the
            // holder org set to PARENTORG and the invested org to ORGNOW.
            rebuildNumberType(InvRelaTypeEnum.DirectRelaType.getType());
            this.getModel().setValue("invholderorg", PARENTORG);
            this.getModel().setValue("investorg", ORGNOW);
            this.getModel().setValue("sharescaletype", InvRelaTypeEnum.DirectRelaType.getType());
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // The plugin itself is registered as the before-select listener on all three member
        // pickers.
        BasedataEdit sceneEdit = (BasedataEdit) this.getView().getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);
        BasedataEdit yearEdit = (BasedataEdit) this.getView().getControl("year");
        yearEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodEdit = (BasedataEdit) this.getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Validation runs before the key check for every click that reaches this handler. A thrown
        // KDBizException stops the OK path, so nothing is returned.
        validateData();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // An unset member adds an empty string, not null, to the parameter list.
            String sNumber = getModel().getValue("scenario") == null ? "" : ((DynamicObject) getModel().getValue("scenario")).getString("number");
            String yNumber = getModel().getValue("year") == null ? "" : ((DynamicObject) getModel().getValue("year")).getString("number");
            String pNumber = getModel().getValue("period") == null ? "" : ((DynamicObject) getModel().getValue("period")).getString("number");
            String invholderorg = (String) getModel().getValue("invholderorg");
            String investorg = (String) getModel().getValue("investorg");
            String sharescaletype = (String) getModel().getValue("sharescaletype");
            String numberType = (String) getModel().getValue("numbertype");
            EspFormula espFormula = new EspFormula();
            ParamList paramList = new ParamList();
            // This order must match the positions afterCreateNewData reads back when the formula
            // is reopened.
            paramList.add(new ParamItem(sharescaletype));
            paramList.add(new ParamItem(numberType));
            paramList.add(new ParamItem(invholderorg));
            paramList.add(new ParamItem(investorg));
            paramList.add(new ParamItem(sNumber));
            paramList.add(new ParamItem(yNumber));
            paramList.add(new ParamItem(pNumber));
            espFormula.initParam(paramList);
            String invFormula = espFormula.toBizRuleFormulaString("esp");
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", invFormula);
            String name = HolderTypeEnum.getNameByNumber(numberType);
            // For types 4 and 5, numbertype holds little's number under a UniteScale label. The
            // name looked up from that number is therefore replaced with the UniteScale name, to
            // match what the user saw.
            if ("4".equals(sharescaletype) || "5".equals(sharescaletype)) {
                name = HolderTypeEnum.UniteScale.getName();
            }
            map.put("name", name);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }


    }

    /**
     * Relation-type items are the enabled types whose number belongs to an InvRelaTypeEnum type
     * below 9. An enabled type numbered 9 or above is left out.
     */
    private void initComboItems(Long modelId) {
        ComboEdit ce = (ComboEdit) getControl("sharescaletype");
        List<ComboItem> items = InvRelationTypeHelper.getComboItems(modelId, qfBuilder -> {
            List<String> oldRelationTypeNumber = Arrays.stream(InvRelaTypeEnum.values())
                    .filter(invRelaTypeEnum -> Integer.parseInt(invRelaTypeEnum.getType()) < 9)
                    .map(invRelaTypeEnum -> invRelaTypeEnum.getType())
                    .collect(Collectors.toList());

            qfBuilder.add("status","=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode())
                    .add("number", "in", oldRelationTypeNumber);
        });
        ce.setComboItems(items);
        ComboEdit ce1 = (ComboEdit) getControl("invholderorg");
        ComboEdit ce2 = (ComboEdit) getControl("investorg");
        List<ComboItem> items1 = new ArrayList<>();
        // Organisation choices are the model's leaf entity members with storagetype 2, preceded by
        // the two expression entries. Both organisation combos get the same list, and if the query
        // returns null both stay empty.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("isleaf", "=", "1"));
        qf.and(new QFilter("storagetype", "=", "2"));
        DynamicObjectCollection dcol = QueryServiceHelper.query("bcm_entitymembertree", "number,name", qf.toArray());
        if (dcol != null) {
            items1.add(new ComboItem(new LocaleString(ResManager.loadKDString("当前组织母公司", "BizRuleEspFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])), PARENTORG));
            items1.add(new ComboItem(new LocaleString(ResManager.loadKDString("当前组织", "BizRuleEspFormulaPlugin_2", "fi-bcm-formplugin", new Object[0])), ORGNOW));
            for (DynamicObject dy : dcol) {
                String number = dy.getString("number");
                String name = dy.getString("name");
                items1.add(new ComboItem(new LocaleString(name), number));
            }
        }
        ce1.setComboItems(items1);
        ce2.setComboItems(items1);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("sharescaletype".equals(key)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // Falls back to the old value when the new one is empty, so clearing the field still
            // rebuilds the options for the previous type.
            newValue = (e.getChangeSet() != null && !StringUtils.isEmpty(newValue)) ? newValue : oldValue;
            this.rebuildNumberType(newValue);

        }

    }

    /**
     * Sets numbertype's options and default for a relation type. Type 1 offers equivalentAdd or
     * littleAdd, defaulting to equivalentAdd. Type 2 offers direct or little, defaulting to
     * direct. Type 3 offers equivalentMulti or littleMulti, defaulting to equivalentMulti. Types 4
     * and 5 get a single UniteScale entry. Anything else, null included, offers little or
     * DefindScale, defaulting to DefindScale.
     */
    private void rebuildNumberType(String newValue) {
        if ("1".equals(newValue)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentAdd.getName()),
                    HolderTypeEnum.equivalentAdd.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleAdd.getName()),
                    HolderTypeEnum.littleAdd.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            // The default is set between beginInit and endInit, and updateView then pushes it to
            // the page.
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.equivalentAdd.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("2".equals(newValue)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.direct.getName()),
                    HolderTypeEnum.direct.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()),
                    HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.direct.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("3".equals(newValue)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentMulti.getName()),
                    HolderTypeEnum.equivalentMulti.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleMulti.getName()),
                    HolderTypeEnum.littleMulti.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.equivalentMulti.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("4".equals(newValue) || "5".equals(newValue)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            // The label is UniteScale but the stored number is little's; click relies on this when
            // it names the formula.
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.UniteScale.getName()),
                    HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.little.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()),
                    HolderTypeEnum.little.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.DefindScale.getName()),
                    HolderTypeEnum.DefindScale.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.DefindScale.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        }
    }


    /**
     * A holder organisation is required unless the parent form is bcm_invchangeformula, where it
     * may be left empty.
     */
    private void validateData() {
        // 按父页面区分是业务规则还是投资穿透
        if (!"bcm_invchangeformula".equals(this.getView().getFormShowParameter().getParentFormId())
                && getModel().getValue("invholderorg") == null) {
            throw new KDBizException((ResManager.loadKDString("请选择投资单位。", "BizRuleEspFormulaPlugin_0", "fi-bcm-formplugin", new Object[0])));
        }
    }
}
