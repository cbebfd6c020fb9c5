/*
 * Drives the investment-side V formula dialog: it adds combo fields for organisation, intercompany
 * organisation, my-company organisation, currency and fetch position to the member panel, turns
 * their choices into formula arguments, and reads an existing formula's members back into those
 * combos. On new data, initKVMap drops the combos whose member forms the model does not use, and
 * addOtherKVMap then restores the fetch-position combo. Most methods share the three maps, and
 * they are pruned before the inherited afterCreateNewData runs. Picking the member option in a
 * combo opens a single-member picker. The picker's callback stores the chosen member as a hidden
 * combo item whose value is the member number plus "num", and addFormulaParam strips that suffix
 * again. In draft mode the fixed choices carry a "$" prefix, which the reverse lookups strip.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.common.enums.invest.InvOrgType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;

/**
 * 权益中V内置取数公式插件
 */
public class InvVFormulaPlugin extends VFormulaPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String COMBO_ORG = "combo_org";
    private static final String COMBO_IC = "combo_ic";
    private static final String COMBO_MYORG = "combo_myorg";
    private static final String COMBO_CURRENCY = "combo_currency";
    private static final String COMBO_FSCONFIG = "combo_fsconfig";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String IS_DRAFT = "is_draft";
    /**
     * Put before fixed member codes when the form is opened with is_draft set to TRUE, and
     * stripped again when a formula is read back in draft mode.
     */
    private static final String PRE_FIX = "$";
    /**
     * Fetch-position codes recognised when reading a formula's FS value back; getFsComboKey maps
     * them to combo values 1 and 2.
     */
    private static final String DIRECT_SUPER = "DIRECTSUPER";
    private static final String COMMON_PARENT = "COMMONPARENT";
    /**
     * Maps each combo field key to the member-tree form whose single-member picker the combo
     * opens. The fetch-position key maps to an empty form because it has no picker. Because this
     * is a LinkedHashMap, its order is the order in which the fields are added to the panel.
     */
    private Map<String, String> keyToEntity = new LinkedHashMap<>(16);
    /**
     * Reverse of keyToEntity for the four picker forms. closedCallBack uses it to find the combo
     * from the callback action id, and initKVMap prunes it to the forms the model has.
     */
    private Map<String, String> entityToKey = new HashMap<>(16);
    /**
     * Display label for each combo key, used for both the panel field and its combo.
     */
    private Map<String, String> keyToName = new HashMap<>(16);

    /**
     * Fills all three maps with every combo; afterCreateNewData later removes the ones the current
     * model cannot use.
     */
    public InvVFormulaPlugin() {
        keyToEntity.put(COMBO_ORG, "bcm_entitymembertree");
        keyToEntity.put(COMBO_IC, "bcm_icmembertree");
        keyToEntity.put(COMBO_MYORG, "bcm_mycompanymembertree");
        keyToEntity.put(COMBO_CURRENCY, "bcm_currencymembertree");
        // 增加一个取数位置的对应关系
        keyToEntity.put(COMBO_FSCONFIG, "");
        entityToKey.put("bcm_entitymembertree", COMBO_ORG);
        entityToKey.put("bcm_icmembertree", COMBO_IC);
        entityToKey.put("bcm_mycompanymembertree", COMBO_MYORG);
        entityToKey.put("bcm_currencymembertree", COMBO_CURRENCY);
        keyToName.put(COMBO_ORG, ResManager.loadKDString("组织", "InvVFormulaPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
        keyToName.put(COMBO_IC, ResManager.loadKDString("往来组织", "InvVFormulaPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        keyToName.put(COMBO_MYORG, ResManager.loadKDString("我方组织", "InvVFormulaPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
        keyToName.put(COMBO_CURRENCY, ResManager.loadKDString("币别", "InvVFormulaPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
        keyToName.put(COMBO_FSCONFIG, ResManager.loadKDString("取数位置", "InvVFormulaPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * Order matters: the maps are pruned and the fetch-position entry restored before the
     * inherited handler runs, and the enable lock is applied after it.
     */
    public void afterCreateNewData(EventObject e) {
        initKVMap();
        addOtherKVMap();
        super.afterCreateNewData(e);
        setEnableLock();
    }

    /**
     * initKVMap removes the fetch-position entries from keyToEntity and keyToName because
     * entityToKey has no entry for them, so they are put back here. Being reinserted, the
     * fetch-position key ends up last in the panel order.
     */
    private void addOtherKVMap() {
        keyToEntity.put(COMBO_FSCONFIG, "");
        keyToName.put(COMBO_FSCONFIG, ResManager.loadKDString("取数位置", "InvVFormulaPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * When the form is opened with custom parameter enable set to C, this disables the confirm
     * button and every combo still in keyToEntity, so the dialog cannot be changed or confirmed.
     */
    private void setEnableLock() {
        if (getFormCustomParam("enable") != null) {
            String enableStatus = (String) getFormCustomParam("enable");
            if ("C".equals(enableStatus)) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"confirm"});
                for (String k : keyToEntity.keySet()) {
                    getView().setEnable(Boolean.valueOf(false), new String[]{k});
                }
            }
        }
    }

    private void initKVMap() {
        // Reads which member forms the model's dimensions use, limited to the forms listed in
        // keyToEntity; the fetch-position empty string is among the values queried.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "memberform",
                new QFBuilder().add("model", "=", Long.valueOf(getModelId()))
                        .add("memberform", "in", keyToEntity.values()).toArray());
        Set<String> forms = Sets.newHashSet();
        for (DynamicObject object : doc) {
            forms.add(object.getString("memberform"));
        }
        // Drops every picker form that no dimension row of the model uses; for example, if no row
        // has memberform bcm_mycompanymembertree, that form and its combo key are removed here.
        Iterator<?> it = entityToKey.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            if (!forms.contains(key)) {
                it.remove();
            }
        }
        // Then keeps only the combo keys still reachable from entityToKey. The fetch-position key
        // never appears there, so it is removed too and later restored by addOtherKVMap.
        Iterator<?> keIt = keyToEntity.keySet().iterator();
        Iterator<?> kNIt = keyToName.keySet().iterator();
        while (keIt.hasNext()) {
            Object key = keIt.next();
            if (!entityToKey.values().contains(key)) {
                keIt.remove();
            }
        }
        // Same pruning for the labels, so keyToName stays in step with keyToEntity.
        while (kNIt.hasNext()) {
            Object key = kNIt.next();
            if (!entityToKey.values().contains(key)) {
                kNIt.remove();
            }
        }
    }

    /**
     * The confirm check runs after the inherited operation handling, and a failing check ends it
     * with a KDBizException.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {
            mustInputCheck();
        }
    }

    /**
     * The combos are added at runtime rather than designed on the form, so a ComboEdit bound to
     * this view and model is supplied for each combo key. rebuildComboEdit relies on getControl
     * returning one of these.
     */
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (keyToEntity.containsKey(e.getKey())) {
            ComboEdit edit = new ComboEdit();
            edit.setKey(e.getKey());
            edit.setFieldKey(e.getKey());
            edit.setView(getView());
            edit.setModel(getModel());
            e.setControl(edit);
        }
    }

    /**
     * Adds one horizontally labelled combo per remaining key, in keyToEntity order, each
     * defaulting to value 1 and required. The fetch-position combo is optional and carries a hint
     * tip instead. Update events are enabled so that propertyChanged sees each selection.
     */
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
        super.addFieldToMemberpanel(fieldsetpanelap, style);

        for (String key : keyToEntity.keySet()) {
            FieldAp f7Field = new FieldAp();
            f7Field.setName(new LocaleString(keyToName.get(key)));
            f7Field.setKey(key);
            f7Field.setFieldId(key);
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");

            ComboField comboField = new ComboField();
            comboField.setKey(key);
            List<ComboItem> comboItems = getOrgDimComboItems(key);
            comboField.setItems(comboItems);
            comboField.setDefValue("1");
            comboField.setName(new LocaleString(keyToName.get(key)));
            comboField.setMustInput(true);

            if (key.equals(COMBO_FSCONFIG)) {
                comboField.setMustInput(false);
                Tips tips = new Tips();
                tips.setContent(new LocaleString(ResManager.loadKDString("指定父_子过程取数位置", "InvVFormulaPlugin_14", FI_BCM_FORMPLUGIN, new Object[0])));
                tips.setType("text");
                f7Field.setCtlTips(tips);
            }

            f7Field.setField((Field) comboField);
            f7Field.setFireUpdEvt(true);
            fieldsetpanelap.setHeight(new LocaleString("100%"));
            fieldsetpanelap.getItems().add(f7Field);
        }
    }

    /**
     * Fixed choices for a combo: currency gets values 1 to 4 only outside draft mode, plus 5 and 6
     * always; fetch position gets 1 and 2; every other key gets the three org choices 1 to 3. In
     * the currency and org sets, the last value (6 or 3) is the member option that propertyChanged
     * turns into a picker.
     */
    public List<ComboItem> getOrgDimComboItems(String key) {
        List<ComboItem> comboItems = Lists.newArrayList();

        if (key.equals(COMBO_CURRENCY)) {

            if (!Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
                ComboItem item1 = new ComboItem(1, new LocaleString(InvCurrencyType.HOLDEREC.getDesc()), "1");
                ComboItem item2 = new ComboItem(2, new LocaleString(InvCurrencyType.HOLDERPC.getDesc()), "2");
                ComboItem item3 = new ComboItem(3, new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()), "3");
                ComboItem item4 = new ComboItem(4, new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()), "4");
                comboItems.add(item1);
                comboItems.add(item2);
                comboItems.add(item3);
                comboItems.add(item4);
            }
            ComboItem item5 = new ComboItem(5, new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()), "5");
            ComboItem item6 = new ComboItem(6, new LocaleString(InvCurrencyType.MEMBER.getDesc()), "6");
            comboItems.add(item5);
            comboItems.add(item6);
        } else if (key.equals(COMBO_FSCONFIG)) {
            ComboItem item1 = new ComboItem(1, new LocaleString(InvFsfetchType.DIRECT_SUPER.getDesc()), "1");
            ComboItem item2 = new ComboItem(2, new LocaleString(InvFsfetchType.COMMON_PARENT.getDesc()), "2");
            comboItems.add(item1);
            comboItems.add(item2);
        } else {
            ComboItem item1 = new ComboItem(1, new LocaleString(InvOrgType.HOLDER.getDesc()), "1");
            ComboItem item2 = new ComboItem(2, new LocaleString(InvOrgType.INVESTORG.getDesc()), "2");
            ComboItem item3 = new ComboItem(3, new LocaleString(InvOrgType.MEMBER.getDesc()), "3");

            comboItems.add(item1);
            comboItems.add(item2);
            comboItems.add(item3);
        }

        return comboItems;
    }

    /**
     * Appends one quoted argument per dimension after the inherited ones, in a fixed order:
     * entity, intercompany, my-company (only when the model has that dimension), then currency,
     * followed by fetch position only when one was chosen. For example, outside draft mode an org
     * value of 1 gives the entity short number, a dot and HolderOrg; a picked member valued
     * E001num gives one ending in E001.
     */
    public void addFormulaParam(StringBuffer formula) {
        super.addFormulaParam(formula);

        String keyOrg = (String) getModel().getValue("combo_org");
        String keyIc = (String) getModel().getValue("combo_ic");
        String keymyorg = (String) getModel().getValue("combo_myorg");
        String keyCY = (String) getModel().getValue("combo_currency");
        String keyFS = (String) getModel().getValue("combo_fsconfig");


        String orgParam = DimTypesEnum.ENTITY.getShortNumber() + "." + getComboMembNumber(keyOrg, "InvestOrg", "HolderOrg");
        String icParam = DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + getComboMembNumber(keyIc, "InvestOrg", "HolderOrg");
        String cyParam = DimTypesEnum.CURRENCY.getShortNumber() + "." + getCYComboMembNumber(keyCY);

        formula.append(",\"");
        formula.append(orgParam);
        formula.append('"');

        formula.append(",\"");
        formula.append(icParam);
        formula.append('"');

        if (DimensionServiceHelper.existsMyCompanyDim(getModelId())) {
            String myorgParam = DimTypesEnum.MYCOMPANY.getShortNumber() + "." + getComboMembNumber(keymyorg, "InvestOrg", "HolderOrg");
            formula.append(",\"");
            formula.append(myorgParam);
            formula.append('"');
        }

        formula.append(",\"");
        formula.append(cyParam);
        formula.append('"');

        // Fetch position is optional, so an empty value writes no FS argument at all.
        if (StringUtils.isNotEmpty(keyFS)) {
            String fsParam = "FS" + "." + getFSComboMembNumber(keyFS);
            formula.append(",\"");
            formula.append(fsParam);
            formula.append('"');
        }
    }

    /**
     * Maps a fetch-position combo value to its code, with the $ prefix in draft mode.
     */
    private String getFSComboMembNumber(String key) {
        String prefix = "";
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            prefix = PRE_FIX;
        }
        switch (key) {
            case "1":
                return prefix + InvFsfetchType.DIRECT_SUPER.getCode();
            case "2":
                return prefix + InvFsfetchType.COMMON_PARENT.getCode();
            default:
                // strip the "num" suffix of a member item value
                return key.substring(0, key.length() - 3);
        }
    }

    /**
     * Value 1 gives the holder argument and value 2 the investee argument, both prefixed with $ in
     * draft mode. Any other value is taken as a picked member's number plus num, and its last
     * three characters are cut off; for example E001num gives E001.
     */
    private String getComboMembNumber(String key, String invOrg, String holderOrg) {
        String prefix = "";
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            prefix = PRE_FIX;
        }
        switch (key) {
            case "1":
                return prefix + holderOrg;
            case "2":
                return prefix + invOrg;
            default:
                return key.substring(0, key.length() - 3);
        }
    }

    /**
     * Values 1 to 5 map to fixed currency codes. As in getComboMembNumber, any other value is
     * treated as a picked member number carrying the num suffix.
     */
    private String getCYComboMembNumber(String key) {
        String prefix = "";
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            prefix = PRE_FIX;
        }
        switch (key) {
            case "1":
                return prefix + "HOLDERORGEC";
            case "2":
                return prefix + "HOLDERORGPC";
            case "3":
                return prefix + "INVESTORGEC";
            case "4":
                return prefix + "INVESTORGPC";
            case "5":
                return prefix + "COMMONORGEC";
            default:
                return key.substring(0, key.length() - 3);
        }
    }

    /**
     * Reverse of addFormulaParam: takes the member map parsed from an existing formula, sets each
     * combo from it and removes the entries it consumes. An empty map leaves the combos at their
     * defaults.
     */
    public void dealmembValues(Map<String, String> membValues) {
        super.dealmembValues(membValues);

        if (membValues.size() == 0) {
            return;
        }

        String cyNum = membValues.get(DimTypesEnum.CURRENCY.getShortNumber());
        String orgNum = membValues.get(DimTypesEnum.ENTITY.getShortNumber());
        String icNum = membValues.get(DimTypesEnum.INTERCOMPANY.getShortNumber());
        String myorgNum = membValues.get(DimTypesEnum.MYCOMPANY.getShortNumber());
        String fsNum = membValues.get("FS");
        String cyKey = getCYComboKey(cyNum);
        String orgKey = getComboKey(orgNum);
        String icKey = getComboKey(icNum);
        String myorgKey = getComboKey(myorgNum);
        String fsKey = getFsComboKey(fsNum);

        // Org values 1 and 2 are fixed roles; any other value from getComboKey (it returns 4)
        // means the number names a real member. Currency value 7 plays the same role.
        Predicate<String> isMember = s -> "1".equals(s) || "2".equals(s);
        Predicate<String> iscyMember = s -> "7".equals(s);

        // A specific currency member is looked up in this model and shown through a hidden combo
        // item; if the lookup finds nothing, the currency combo is left as it was.
        if (iscyMember.test(cyKey)) {
            DynamicObject cy = QueryServiceHelper.queryOne("bcm_currencymembertree",
                    "id,name,number",
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())),
                            new QFilter(NUMBER, "=", cyNum)});
            if (cy != null) {
                rebuildComboEdit(COMBO_CURRENCY, cy, cyNum);
            }
        } else {
            // beginInit/endInit set the value as initialisation, so propertyChanged does not react
            // to this programmatic change; updateView then pushes the new value to the client.
            getModel().beginInit();
            getModel().setValue(COMBO_CURRENCY, cyKey);
            getModel().endInit();

            getView().updateView(COMBO_CURRENCY);
        }

        // Unlike currency, a missing org member reaches rebuildComboEdit as null, which shows a
        // not-found tip naming the number.
        if (!isMember.test(orgKey)) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number",
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())),
                            new QFilter(NUMBER, "=", orgNum)});
            rebuildComboEdit(COMBO_ORG, org, orgNum);
        } else {
            getModel().beginInit();
            getModel().setValue(COMBO_ORG, orgKey);
            getModel().endInit();

            getView().updateView(COMBO_ORG);
        }

        if (!isMember.test(icKey)) {
            DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "id,name,number",
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())),
                            new QFilter(NUMBER, "=", icNum)});
            rebuildComboEdit(COMBO_IC, ic, icNum);
        } else {
            getModel().beginInit();
            getModel().setValue(COMBO_IC, icKey);
            getModel().endInit();

            getView().updateView(COMBO_IC);
        }

        // The else branch also runs when the model has no my-company dimension, setting that combo
        // directly from myorgKey.
        if (DimensionServiceHelper.existsMyCompanyDim(getModelId()) && !isMember.test(myorgKey)) {
            DynamicObject myorg = QueryServiceHelper.queryOne("bcm_mycompanymembertree", "id,name,number",
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())),
                            new QFilter(NUMBER, "=", myorgNum)});
            rebuildComboEdit(COMBO_MYORG, myorg, myorgNum);
        } else {
            getModel().beginInit();
            getModel().setValue(COMBO_MYORG, myorgKey);
            getModel().endInit();

            getView().updateView(COMBO_MYORG);
        }

        // The CVTBOOLEAN entry feeds the iscvtalone field. The fetch-position combo gets an empty
        // value when the formula had no FS entry or an unknown one.
        String isCVTalone = membValues.get("CVTBOOLEAN");
        getModel().beginInit();
        getModel().setValue("iscvtalone", isCVTalone);
        getModel().endInit();

        getView().updateView("iscvtalone");
        getModel().beginInit();
        getModel().setValue(COMBO_FSCONFIG, fsKey);
        getModel().endInit();

        getView().updateView(COMBO_FSCONFIG);
        // Consumed entries are removed so that the map afterwards holds only the other dimensions.
        // The audit-trail dimension defaults to ATTotal when the formula did not name one.
        membValues.remove("CVTBOOLEAN");
        membValues.remove(DimTypesEnum.CURRENCY.getShortNumber());
        membValues.remove(DimTypesEnum.ENTITY.getShortNumber());
        membValues.remove(DimTypesEnum.INTERCOMPANY.getShortNumber());
        membValues.remove(DimTypesEnum.MYCOMPANY.getShortNumber());
        membValues.remove("FS");
        if (!membValues.containsKey(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
            membValues.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal");
        }
    }


    /**
     * Maps an org member number back to a combo value: HolderOrg gives 1, InvestOrg gives 2, and
     * anything else, including null, gives 4. The $ prefix is stripped only in draft mode, so
     * outside it $HolderOrg gives 4.
     */
    private String getComboKey(String key) {
        if (key == null) {
            return "4";
        }
        if (key.startsWith(PRE_FIX) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            key = key.substring(1);
        }
        switch (key) {
            case "HolderOrg":
                return "1";
            case "InvestOrg":
                return "2";
            default:
                return "4";
        }
    }

    /**
     * Currency counterpart: a missing number gives 5, the five fixed codes give 1 to 5, and any
     * other number gives 7, which dealmembValues treats as a specific member.
     */
    private String getCYComboKey(String key) {
        if (key == null) {
            return "5";
        }
        if (key.startsWith(PRE_FIX) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            key = key.substring(1);
        }
        switch (key) {
            case "HOLDERORGEC":
                return "1";
            case "HOLDERORGPC":
                return "2";
            case "INVESTORGEC":
                return "3";
            case "INVESTORGPC":
                return "4";
            case "COMMONORGEC":
                return "5";
            default:
                return "7";
        }
    }

    /**
     * Fetch-position counterpart: null and unknown codes give an empty value, which leaves the
     * optional combo unset.
     */
    private String getFsComboKey(String key) {
        if (key == null) {
            return "";
        }
        if (key.startsWith(PRE_FIX) && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
            key = key.substring(1);
        }
        switch (key) {
            case DIRECT_SUPER:
                return "1";
            case COMMON_PARENT:
                return "2";
            default:
                return "";
        }
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Reacts only to the combo fields; any other property name has no entry in keyToEntity, so the
     * lookup returns null and the method returns. The previous value is cached so that
     * closedCallBack can restore it if the picker is cancelled.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        String property = keyToEntity.get(propertyName);

        if (property == null) {
            return;
        }
        String key = (String) e.getChangeSet()[0].getNewValue();
        String oldkey = (String) e.getChangeSet()[0].getOldValue();
        getPageCache().put("oldkey", oldkey);
        // Continues only for the member option of a combo that has a picker: value 3 for an org
        // combo or 6 for currency. The fetch-position combo has an empty form and always stops
        // here. For example, choosing 2 on the org combo returns here, while choosing 3 goes on.
        if (!StringUtils.isNotEmpty(property) || (!property.equals("bcm_currencymembertree") && !"3".equals(key))
                || (property.equals("bcm_currencymembertree") && !"6".equals(key))) {
            return;
        }

        // Opens the single-member picker control registered under the member form's id, with this
        // class as the callback so that the result arrives in closedCallBack.
        BasedataEditSingleMemberF7 changetypeEdit = (BasedataEditSingleMemberF7) getView().getControl(property);
        changetypeEdit.setCallBackClassName(getClass().getName());
        changetypeEdit.click();
    }

    /**
     * Handles picker results. The action id is expected to be one of the member form ids, and
     * entityToKey maps it back to its combo key.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if (!keyToEntity.values().contains(actionId)) {
            return;
        }

        String key = entityToKey.get(actionId);

        // No return data means the picker was closed without a choice, so the combo goes back to
        // the cached previous value instead of staying on the member option.
        if (e.getReturnData() == null) {
            getModel().beginInit();
            getModel().setValue(key, getPageCache().get("oldkey"));
            getModel().endInit();
            getPageCache().remove("oldkey");
            getView().updateView(key);
            return;
        }

        // A chosen member replaces the combo's items and becomes its value.
        DynamicObject dy = (DynamicObject) e.getReturnData();
        rebuildComboEdit(key, dy, dy.getString(NUMBER));
    }

    /**
     * Shows a selected member in a combo. If dy is null, only a tip naming dimensionnumber appears
     * and the combo is untouched. Otherwise the items are replaced and the value is set to the
     * member number plus num; for example, member E001 gives E001num, which getComboMembNumber
     * later turns back into E001.
     */
    private void rebuildComboEdit(String key, DynamicObject dy, String dimensionnumber) {
        if (dy == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的维度成员不存在，请检查！", "InvVFormulaPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]), dimensionnumber));
            return;
        }

        ComboEdit comboEdit = (ComboEdit) getControl(key);

        List<kd.bos.form.field.ComboItem> comboItems = getComboItems(dy, key);
        comboEdit.setComboItems(comboItems);
        comboEdit.setMustInput(true);

        getModel().beginInit();
        getModel().setValue(key, dy.getString(NUMBER) + "num");
        getModel().endInit();

        comboEdit.getView().updateView(key);
    }

    /**
     * Builds runtime items with the same fixed choices as getOrgDimComboItems for currency or org
     * combos, plus one item for dy. That item is hidden from the list but still matches the value
     * rebuildComboEdit sets.
     */
    private List<kd.bos.form.field.ComboItem> getComboItems(DynamicObject dy, String key) {
        List<kd.bos.form.field.ComboItem> comboItems = Lists.newArrayList();
        if (key.equals(COMBO_CURRENCY)) {
            if (!Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
                kd.bos.form.field.ComboItem item1 = new kd.bos.form.field.ComboItem(new LocaleString(InvCurrencyType.HOLDEREC.getDesc()), "1");
                kd.bos.form.field.ComboItem item2 = new kd.bos.form.field.ComboItem(new LocaleString(InvCurrencyType.HOLDERPC.getDesc()), "2");
                kd.bos.form.field.ComboItem item3 = new kd.bos.form.field.ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()), "3");
                kd.bos.form.field.ComboItem item4 = new kd.bos.form.field.ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()), "4");
                comboItems.add(item1);
                comboItems.add(item2);
                comboItems.add(item3);
                comboItems.add(item4);
            }
            kd.bos.form.field.ComboItem item5 = new kd.bos.form.field.ComboItem(new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()), "5");
            kd.bos.form.field.ComboItem item6 = new kd.bos.form.field.ComboItem(new LocaleString(InvCurrencyType.MEMBER.getDesc()), "6");
            kd.bos.form.field.ComboItem item7 = new kd.bos.form.field.ComboItem(new LocaleString(dy.getString("name")), dy.getString(NUMBER) + "num");
            item7.setItemVisible(false);
            comboItems.add(item5);
            comboItems.add(item6);
            comboItems.add(item7);
        } else {
            kd.bos.form.field.ComboItem item1 = new kd.bos.form.field.ComboItem(new LocaleString(InvOrgType.HOLDER.getDesc()), "1");
            kd.bos.form.field.ComboItem item2 = new kd.bos.form.field.ComboItem(new LocaleString(InvOrgType.INVESTORG.getDesc()), "2");
            kd.bos.form.field.ComboItem item3 = new kd.bos.form.field.ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()), "3");
            kd.bos.form.field.ComboItem item4 = new kd.bos.form.field.ComboItem(new LocaleString(dy.getString("name")), dy.getString(NUMBER) + "num");
            item4.setItemVisible(false);
            comboItems.add(item1);
            comboItems.add(item2);
            comboItems.add(item3);
            comboItems.add(item4);
        }
        return comboItems;
    }

    /**
     * Runs on confirm and throws the currency-empty message when the currency value is 7, or is 1
     * while in draft mode. Operator precedence ties the draft test to the 1 check only, and a null
     * value never throws.
     */
    private void mustInputCheck() {
        Object value = getModel().getValue(COMBO_CURRENCY);
        String name = ResManager.loadKDString("币别", "InvVFormulaPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
        String msg = ResManager.loadKDString("%1$s不能为空。", "InvVFormulaPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]);
        if (!Objects.isNull(value) && (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_DRAFT)) && "1".equals(value) || "7".equals(value))) {
            throw new KDBizException(String.format(msg, name));
        }
    }
}
