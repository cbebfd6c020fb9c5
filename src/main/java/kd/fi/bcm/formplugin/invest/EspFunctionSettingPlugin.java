/*
 * Drives a dialog that builds an Esp formula from a share-scale type, a number type, scenario,
 * year and period members, and a holder organisation, and hands it back to the parent form.
 * initialize and onGetControl supply custom F7 editors for the member fields. afterCreateNewData
 * fills the fields either from default parameters or by parsing an existing formula. Changes to
 * sharescaletype rebuild the numbertype choices through rebuildNumberType. Pressing confirm
 * validates the input, assembles the formula text and returns it with a display name before
 * closing.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.EncoderService;

public class EspFunctionSettingPlugin extends AbstractBaseFormPlugin {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(EspFunctionSettingPlugin.class);
    /**
     * The three dimension fields that get leaf-level single-member F7 editors in initialize and
     * before-F7-select listeners in registerListener.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    /**
     * Custom-parameter key. When its value is Boolean TRUE, the invholderorg label is shown
     * instead of the holderorg F7, and validateData stops requiring holderorg.
     */
    protected final static String IS_DRAFT = "is_draft";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 设置一组F7基础值
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Each key in dimKeys is mapped to LEAF, and the map goes to initSingleMemberF7.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        // Registering holderorg as a custom control is what lets onGetControl supply its editor
        // below.
        this.getView().addCustomControls(new String[]{"holderorg"});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // 持股单位f7
        if (ctrlKey.equals("holderorg")) {
            // The holder editor is a tree-list F7 over bcm_icmembertree, shown and searched by
            // number. It is limited to the current model.
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择", "EspFunctionSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
            bsEdit.setModelId(this.getModelId());
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name("holderorg");
            bsEdit.setKey("holderorg");
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setDisplayProp("number");
            bsEdit.setFieldKey("holderorg");
            bsEdit.setEditSearchProp("number");
            bsEdit.setQFilter(new QFilter("model", "=", this.getModelId()));
            // This filter is appended to the list rather than replacing it, so both the model
            // condition and the exclusion of the ICNone member apply.
            bsEdit.getQFilters().add(new QFilter("number", "!=", "ICNone"));
            e.setControl(bsEdit);
        } else if (getDimKeysFromCache().containsKey(ctrlKey)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(ctrlKey);
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.getModelId());
            qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(ctrlKey, this.getModelId()));
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", qf.toArray());
            BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
                this.getView(), this.getModel(), this.getModelId(), dim.getLong("id"), ctrlKey, null, false, type);
            basedataSingleF7.setDisplayAllFyOrPeriodMemb(true);
            e.setControl(basedataSingleF7);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm");
        // Each of the four F7 fields registers this plugin as a before-select listener.
        BasedataEdit shareholderidEdit = this.getView().getControl("holderorg");
        shareholderidEdit.addBeforeF7SelectListener(this);

        BasedataEdit sceneEdit = this.getView().getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);

        BasedataEdit yearEdit = this.getView().getControl("year");
        yearEdit.addBeforeF7SelectListener(this);

        BasedataEdit periodEdit = this.getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("invholderorg", ResManager.loadKDString("投资单位", "EspFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        this.getModel().setValue("investorg", ResManager.loadKDString("被投资单位", "EspFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));

        // The parent form id or the draft flag picks which holder field is visible. With
        // bcm_invchangeformula as parent or draft set, the text label shows; otherwise the
        // holderorg F7 shows.
        if ("bcm_invchangeformula".equals(getView().getFormShowParameter().getParentFormId()) ||
            Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            getView().setVisible(true, new String[]{"invholderorg"});
            getView().setVisible(false, new String[]{"holderorg"});
        } else {
            getView().setVisible(false, new String[]{"invholderorg"});
            getView().setVisible(true, new String[]{"holderorg"});
        }
        // numberType is declared outside the try so a parsed value can be reapplied after
        // initComboItems, because rebuildNumberType resets numbertype to the default of the
        // current share-scale type.
        String numberType = null;
        //打开函数参数时
        if (getFormCustomParam("formula") != null) {
            String formula = (String) getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
                String sharescaletype = pair.p2.get(0).getParamList().get(0).toString(); // 持股比例关系
                numberType = pair.p2.get(0).getParamList().get(1).toString(); // 取数类型
                String sNumber = pair.p2.get(0).getParamList().get(2).toString(); // 场景维
                String yearNumber = pair.p2.get(0).getParamList().get(3).toString(); // 年维
                String periodNumber = pair.p2.get(0).getParamList().get(4).toString(); // 期间维
                String holderNumber = pair.p2.get(0).getParamList().get(5).toString(); // 持股单位
                DynamicObject s = DimensionServiceHelper.queryMemberIdByNumber("bcm_scenemembertree", getModelId(), sNumber); // 场景
                DynamicObject year = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", getModelId(), yearNumber); // 年维
                DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", getModelId(), periodNumber); // 期间
                DynamicObject holder = DimensionServiceHelper.queryMemberIdByNumber("bcm_icmembertree", getModelId(), holderNumber); // 持股单位

                if (s != null) {
                    this.getModel().setValue("scenario", s.getLong("id"));
                }
                if (year != null) {
                    this.getModel().setValue("year", year.getLong("id"));
                }
                if (period != null) {
                    this.getModel().setValue("period", period.getLong("id"));
                }
                if (holder != null) {
                    this.getModel().setValue("holderorg", holder.getLong("id"));
                }

                // The combo is rebuilt before numbertype is set, since the rebuild replaces the
                // items and writes its own default value.
                rebuildNumberType(sharescaletype);
                setShareType(sharescaletype);
                this.getModel().setValue("numbertype", numberType);
            } catch (Exception e1) {
                log.error("error", e1);
            }
            //获取默认参数
        } else {
            // New formula: the share-scale type comes straight from the caller's sharescaletype
            // parameter, which may be null.
            setShareType((String) getFormCustomParam("sharescaletype"));
            rebuildNumberType((String) getFormCustomParam("sharescaletype"));
        }

        // Runs on both paths. It loads the enabled relation types, may override sharescaletype
        // from the invrelationtype parameter, and rebuilds numbertype again.
        initComboItems(getModelId());
        // Only the formula path sets numberType, so this restores the parsed value that
        // initComboItems just overwrote.
        if (StringUtils.isNotEmpty(numberType)) {
            this.getModel().setValue("numbertype", numberType);
        }
    }

    /**
     * Does nothing on forms without a sharescaletype control, so subclasses can reuse this plugin
     * with such layouts.
     */
    protected void setShareType(String sharescaletype) {
        if (this.getControl("sharescaletype") == null) {
            return;
        }
        this.getModel().setValue("sharescaletype", sharescaletype);
    }

    /**
     * 持股比例类型下拉项初始化
     *
     * @param modelId 模型id
     */
    private void initComboItems(Long modelId) {
        // Without the sharescaletype combo, the numbertype defaults set earlier are left as they
        // are.
        ComboEdit ce = (ComboEdit) this.getControl("sharescaletype");
        if (ce == null) {
            return;
        }
        List<ComboItem> items = InvRelationTypeHelper.getComboItems(modelId,
            qf -> qf.add("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
        ce.setComboItems(items);

        initShareScaleTypeValue(items);

        // After the items and any invrelationtype override are applied, a null share-scale type
        // clears numbertype. Otherwise numbertype is rebuilt to match.
        Object shareScaleType = this.getModel().getValue("sharescaletype");
        if (shareScaleType == null) {
            this.getModel().setValue("numbertype", null);
        } else {
            rebuildNumberType((String) shareScaleType);
        }
    }

    private void initShareScaleTypeValue(List<ComboItem> items) {
        // Only acts when the invrelationtype parameter is present. sharescaletype is cleared
        // first, then set to the first enabled item whose value equals the parameter, so an
        // unmatched or disabled type leaves it null.
        Object formCustomParam = getFormCustomParam("invrelationtype");
        if(null != formCustomParam) {
            this.getModel().setValue("sharescaletype", null);
            for (ComboItem item : items) {
                String value = item.getValue();
                if(value.equals(formCustomParam)) {
                    this.getModel().setValue("sharescaletype",value);
                    break;
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the confirm button is handled.
        if ("confirm".equals(key)) {
            // Both checks throw KDBizException, which stops the handler before any formula is
            // built. The holder check runs before the required-type check.
            this.validateData();
            this.mustInputCheck();//校验必录项
            // 确定时，将用户选择的值转换为公式
            String sNumber = this.getModel().getValue("scenario") == null ? "" : ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
            String yNumber = this.getModel().getValue("year") == null ? "" : ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String pNumber = this.getModel().getValue("period") == null ? "" : ((DynamicObject) this.getModel().getValue("period")).getString("number");
            String hNumber = this.getModel().getValue("holderorg") == null ? "" : ((DynamicObject) this.getModel().getValue("holderorg")).getString("number");
            String sharescaletype = (String) this.getModel().getValue("sharescaletype");
            String numberType = (String) this.getModel().getValue("numbertype");
            // Example: type "1", number type N, members S, FY, P and holder H give
            // Esp("1","N","S","FY","P","H",""). The seventh argument is always empty.
            String invFormula = "Esp(\"" + sharescaletype + "\",\"" + numberType + "\",\"" + sNumber + "\",\"" + yNumber + "\",\"" + pNumber + "\",\"" + hNumber + "\",\"\")";
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", invFormula);
            String name = HolderTypeEnum.getNameByNumber(numberType);
            // Types "4" and "5" are named UniteScale because rebuildNumberType gives them little's
            // number under the UniteScale label. A lookup by number alone would name them after
            // little.
            if("4".equals(sharescaletype) || "5".equals(sharescaletype)){
                name = HolderTypeEnum.UniteScale.getName();
            }
            map.put("name", name);
            // The parent receives a map with the keys formula and name, and only then does the
            // dialog close.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change entry is read. An empty or null new value falls back to the old
        // one, so clearing the selection rebuilds the choices for the previous type.
        if ("sharescaletype".equals(key)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            newValue = e.getChangeSet() != null && !StringUtils.isEmpty(newValue) ? newValue : oldValue;
            rebuildNumberType(newValue);
        }
    }

    /**
     * 根据持股比例关系刷新取数类型
     *
     * @param newValue newValue
     */
    private void rebuildNumberType(String newValue) {
        // Maps each share-scale type to its numbertype choices and default. "1" gives
        // equivalentAdd or littleAdd, default equivalentAdd. "2" gives direct or little, default
        // direct. "3" gives equivalentMulti or littleMulti, default equivalentMulti. "4" and "5"
        // give a single item. Anything else, including null, gives little or DefindScale, default
        // DefindScale.
        if ("1".equals(newValue)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentAdd.getName()), HolderTypeEnum.equivalentAdd.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleAdd.getName()), HolderTypeEnum.littleAdd.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            // The default is written between beginInit and endInit so it is treated as
            // initialization rather than a user edit. updateView then pushes the new items and
            // value to the client.
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.equivalentAdd.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("2".equals(newValue)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.direct.getName()), HolderTypeEnum.direct.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()), HolderTypeEnum.little.getNumber());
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
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentMulti.getName()), HolderTypeEnum.equivalentMulti.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleMulti.getName()), HolderTypeEnum.littleMulti.getNumber());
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
            // The single item pairs the UniteScale label with little's number, so the formula
            // stores little's number for these types.
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.UniteScale.getName()), HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.little.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else {
            ComboEdit comboEdit = (ComboEdit) this.getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()), HolderTypeEnum.little.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.DefindScale.getName()), HolderTypeEnum.DefindScale.getNumber());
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
     * holderorg is required only when the parent is neither bcm_invchangeformula nor
     * bcm_invsheettemplateedit and the draft flag is not TRUE. The method is protected, so
     * subclasses may replace this rule.
     */
    protected void validateData(){
        String curform = this.getView().getFormShowParameter().getParentFormId();
        if(!"bcm_invchangeformula".equals(curform) && !"bcm_invsheettemplateedit".equals(curform)
            && !Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))
            && getModel().getValue("holderorg") == null){
            throw new KDBizException(ResManager.loadKDString("请选择投资单位。","EspFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 必录项校验
     */
    private void mustInputCheck(){
        // Only null is rejected, so an empty string would pass these checks and reach the formula.
        String shareScaleType = (String)this.getModel().getValue("sharescaletype");
        if(Objects.isNull(shareScaleType)){
            throw new KDBizException(ResManager.loadKDString("请选择持股比例类型。","EspFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        String numberType = (String)this.getModel().getValue("numbertype");
        if(Objects.isNull(numberType)){
            throw new KDBizException(ResManager.loadKDString("请选择取数类型。","EspFunctionSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }

}
