/*
 * Drives an edit form for a derive rule that belongs to a scheme. The form has a fixed grid
 * (entryentity) that holds, per scheme base item, a field type, a condition and a code rule. It
 * also builds two grids at runtime, sample rows (suffix _s) and preview rows (suffix _p), each
 * with one text column per base item. The base item list is queried per thread, given data types
 * from the scheme's source object or table, and serialized into the page cache so every hook that
 * builds columns, properties or controls sees the same set. Loading fills the grids from the saved
 * rule, saving validates and rewrites it, and preview filters sample rows through the rules into
 * the preview grid.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.DIDeriveRule;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.enums.integration.di.DIRuleEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 特殊转换规则编辑页面
 *
 */
public class DiDeriveRuleEditPlugin extends AbstractBaseFormPlugin {
    /**
     * 数据集成表单分录控件key（默认分录）
     */
    private static final String CTL_ENTRYENTITY = "entryentity";
    /**
     * 数据集成表单分录控件key后缀（命中源数据）
     */
    private static final String ENTRYENTITY_S = "_s";
    /**
     * 数据集成表单分录控件key后缀（预览数据）
     */
    private static final String ENTRYENTITY_P = "_p";
    private static final String IS_CHANGE = "is_change";

    @Override
    public void initialize() {
        super.initialize();
        // 动态插入动态单据体
        getView().addCustomControls(new String[]{CTL_ENTRYENTITY + ENTRYENTITY_S, CTL_ENTRYENTITY + ENTRYENTITY_P});
        // Column controls are attached here and again in beforeBindData, each time built from the
        // cached base list, so the column keys match the properties registered in getEntityType.
        beforeBindEntryGrid(ENTRYENTITY_S);
        beforeBindEntryGrid(ENTRYENTITY_P);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 分录标题加载
        getView().updateView(CTL_ENTRYENTITY + ENTRYENTITY_S);
        getView().updateView(CTL_ENTRYENTITY + ENTRYENTITY_P);
        // 初始化数据
        initData();

        // Must run after initData, because initData sets the hasperm flag from the loaded rule's
        // status; before that the flag is unset and hasPerm returns true.
        setDisableControl();
    }

    private void initData() {
        // 基本信息初始化
        getModel().setValue("model", getModelId());
        getModel().setValue("scheme", getFormCustomParam("scheme"));

        // 初始化基础资料字段
        Long deriveRuleId = getFormCustomParam("deriveRuleId", 0L);
        // Maps base item id to its saved entry row; stays empty for a new rule (id 0) or a missing
        // record, so every row then starts with only its base defaults.
        Map<Long, DynamicObject> rules = Collections.emptyMap();
        if (deriveRuleId != 0L) {
            // The id is kept in the page cache because validateSaveInfo and actionSave read it
            // from there rather than from the form parameter.
            getPageCache().put("deriveRuleId", deriveRuleId + "");
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(deriveRuleId, "di_deriverule");
            if (dy != null) {
                // Editing is allowed only while the stored status is false; an enabled rule stores
                // hasperm "0", which setDisableControl then acts on.
                setPerm(!dy.getBoolean("status"));
                DynamicObjectCollection entryentity = dy.getDynamicObjectCollection(CTL_ENTRYENTITY);
                // Keyed by basefield.id; if two saved entries point at the same base item, the
                // first one is kept by the merge function.
                rules = entryentity.stream().collect(Collectors.toMap(k -> k.getLong("basefield.id"), v -> v, (v1, v2) -> v1));
                // 基本信息初始化
                initDeriveRule(dy);
            }
        }
        // Runs even when rules is empty, so a new rule still gets one row per base item.
        initDeriveRuleFields(rules);
    }

    private void setDisableControl() {
        // Locks the save, new line and delete line buttons, the header fields, the rule grid and
        // the sample grid; the preview grid and preview button stay usable, so a locked rule can
        // still be previewed.
        if (!hasPerm()) {
            getView().setEnable(false, "btn_save", "newline", "deleteline", "number", "name", "description");
            getView().setEnable(false, "entryentity", CTL_ENTRYENTITY + ENTRYENTITY_S);
        }
    }

    private boolean hasPerm() {
        // Only an explicit "0" denies; a missing value, as on a new rule, counts as permitted.
        String perm = getPageCache().get("hasperm");
        return !"0".equals(perm);
    }

    private void setPerm(boolean perm) {
        getPageCache().put("hasperm", perm ? "1" : "0");
    }

    private void initDeriveRuleFields(Map<Long, DynamicObject> rules) {
        List<Map<String, Object>> docs = getISBaseEntListCache();
        // With no base items there is nothing to derive, so the grid is left without rows and only
        // a tip is shown.
        if (docs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先维护方案基础资料。",
                    "DiDeriveRuleEditPlugin_1", "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        // 加载基础资料
        getModel().batchCreateNewEntryRow(CTL_ENTRYENTITY, docs.size());
        for (int index = 0; index < docs.size(); index++) {
            // 基础资料
            getModel().setValue("basefield", docs.get(index).get("id"), index);
            // 初始化派生条件相关数据
            DynamicObject rule = rules.get(docs.get(index).get("id"));
            // The derived field type is written first and then overwritten at the rule branch
            // below, so a saved choice wins over the type derived from the source column.
            if (docs.get(index).get("fieldtype") != null) {
                getModel().setValue("fieldtype", docs.get(index).get("fieldtype"), index);
            }
            // 数据类型
            getModel().setValue("datatype", docs.get(index).get("datatype"), index);
            if (rule != null) {
                // 基础资料字段类型
                getModel().setValue("fieldtype", rule.getString("fieldtype"), index);
                // 派生条件类型
                getModel().setValue("conditontype", rule.getString("conditontype"), index);
                // 派生条件值
                getModel().setValue("conditonvalue", rule.getString("conditonvalue"), index);
                // 派生规则编码
                getModel().setValue("coderule", rule.getString("coderule"), index);
                // 派生规则编码值
                getModel().setValue("coderulevalue", rule.getString("coderulevalue"), index);
            }
        }
    }

    private Long getSchemeId() {
        // Before the view exists, in getEntityType or control loading, the scheme comes from the
        // show parameter stored by loadCustomControlMetas; a null parameter gives 0.
        if (this.getView() == null) {
            return ((Long) formShowParameter.getCustomParam("scheme")) == null ? 0L
                    : ((Long) formShowParameter.getCustomParam("scheme"));
        }
        return getFormCustomParam("scheme", 0L);
    }

    private List<Map<String, Object>> getISBaseEntListCache() {
        // Without a page cache the list is rebuilt each call; otherwise the first call stores it
        // byte-serialized under isBaseEntListCache and later calls deserialize a fresh copy,
        // keeping the set stable across requests of the same page.
        if (getPageCache() == null) {
            return getISBaseEntList();
        } else {
            String baseList = getPageCache().get("isBaseEntListCache");
            if (StringUtils.isEmpty(baseList)) {
                List<Map<String, Object>> resList = getISBaseEntList();
                getPageCache().put("isBaseEntListCache", ObjectSerialUtil.toByteSerialized(resList));
                return resList;
            } else {
                return ((List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(baseList));
            }
        }
    }

    private List<Map<String, Object>> getISBaseEntList() {
        // ThreadCache memoizes the result under isBaseEntList for the current thread, so repeated
        // calls in one request do not re-query.
        return (List<Map<String, Object>>) ThreadCache.get("isBaseEntList", () -> {

            //查询方案基础资料
            QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_isbaseentlist", "id,name,number", qFilter.toArray(), "number");
            if (query.isEmpty()) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> list = new ArrayList<>(10);
            // Rows are keyed by number, so a duplicate number keeps only the later row; because
            // the final list is read from this HashMap, its order follows hashing, not the number
            // sort of the query.
            Map<String, Map<String, Object>> map = new HashMap<>(query.size());
            query.forEach(e -> {
                HashMap<String, Object> res = new HashMap<>(16);
                res.put("id", e.getLong("id"));
                res.put("name", e.getString("name"));
                res.put("number", e.getString("number"));
                map.put(e.getString("number"), res);
            });
            //查询方案源对象
            DynamicObject isscheme = QueryServiceHelper.queryOne("bcm_isscheme", "sourceobj,extendstable,datasrctype,singlemetric", new QFilter[]{new QFilter("id", "=", getSchemeId())});
            // The column named by singlemetric is always treated as numeric, whatever its stored
            // data type.
            String singlemetric = isscheme.getString("singlemetric");
            // Type enrichment happens only for a service-object source with sourceobj set, or for
            // a current-system table; other source types leave datatype and fieldtype absent.
            if (isscheme.get("sourceobj") != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(isscheme.getString("datasrctype"))) {
                DynamicObject src = BusinessDataServiceHelper.loadSingle(isscheme.getLong("sourceobj"), "isc_metadata_schema",
                        "group,prop_entryentity.prop_name,prop_entryentity.prop_label,prop_entryentity.data_type");
                DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
                prop_entryentity.forEach(p -> {
                    // A schema property matches a base item only when prop_name equals the base
                    // number exactly.
                    Map<String, Object> res = map.get(p.getString("prop_name"));
                    if (res != null) {
                        res.put("datatype", p.getString("data_type"));
                        if (p.getString("prop_name").equals(singlemetric)) {
                            res.put("fieldtype", DiDeriveRuleFieldTypeEnum.NUMBERIC.getCode());
                        } else {
                            //查询基础资料对应字段
                            DiDeriveRuleFieldTypeEnum fieldtype = DiDeriveRuleFieldTypeEnum.searchEnumByDB(p.getString("data_type"));
                            // Data types with no matching field type leave fieldtype absent, so
                            // initDeriveRuleFields skips setting it for that row.
                            if (fieldtype != null) {
                                res.put("fieldtype", fieldtype.getCode());
                            }
                        }
                    }
                });
            } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(isscheme.getString("datasrctype"))) {
                String extendstable = isscheme.getString("extendstable");
                // The table must appear in the route's table list, compared in lower case with the
                // English locale; column names are then matched to base numbers as returned by the
                // database.
                if (StringUtils.isNotEmpty(extendstable) && DB.getTables(BCMConstant.DBROUTE).contains(extendstable.toLowerCase(Locale.ENGLISH))) {
                    List<FieldInfo> columnNames = DB.getFieldInfo(BCMConstant.DBROUTE, extendstable);
                    columnNames.forEach(p -> {
                        Map<String, Object> res = map.get(p.getFieldName());
                        if (res != null) {
                            res.put("datatype", p.getDataType());

                            if (p.getFieldName().equals(singlemetric)) {
                                res.put("fieldtype", DiDeriveRuleFieldTypeEnum.NUMBERIC.getCode());
                            } else {
                                //查询基础资料对应字段
                                DiDeriveRuleFieldTypeEnum fieldtype = DiDeriveRuleFieldTypeEnum.searchEnumByDB(p.getDataType());
                                if (fieldtype != null) {
                                    res.put("fieldtype", fieldtype.getCode());
                                }
                            }
                        }

                    });
                }
            }

            map.forEach((k, v) -> {
                list.add(v);
            });

            return list;
        });
    }

    private void initDeriveRule(DynamicObject dy) {
        // 基本信息初始化
        getModel().setValue("number", dy.get("number"));
        getModel().setValue("name", dy.get("name"));
        getModel().setValue("scheme", dy.get("scheme"));
        getModel().setValue("templatecatalog", dy.get("templatecatalog"));
        // 源数据预览
        String rulepreview = dy.getString("rulepreview");
        if (StringUtils.isNotEmpty(rulepreview)) {
            // rulepreview holds a list of maps keyed by base number without suffix, as written by
            // actionSave; each map becomes one sample row.
            List<Map<String, Object>> vals = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(rulepreview);
            getModel().batchCreateNewEntryRow(CTL_ENTRYENTITY + ENTRYENTITY_S, vals.size());
            for (int i = 0; i < vals.size(); i++) {
                Map<String, Object> val = vals.get(i);
                // Base items missing from a saved map get null, and keys for items no longer in
                // the scheme are ignored.
                for (Map<String, Object> base : getISBaseEntListCache()) {
                    String number = (String) base.get("number");
                    getModel().setValue(number + ENTRYENTITY_S, val.get(number), i);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        beforeBindEntryGrid(ENTRYENTITY_S);
        beforeBindEntryGrid(ENTRYENTITY_P);
    }

    private void beforeBindEntryGrid(String s) {
        // Builds the runtime container from the same layout used for metadata, then adds each
        // child control to the grid bound to the current view; children of a nested container are
        // added one level deep.
        EntryAp entryAp = createEntryAp(s);
        IFormView formView = getView();
        EntryGrid entryGrid = (EntryGrid) formView.getControl(CTL_ENTRYENTITY + s);
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
            if (fieldEdit instanceof Container) {
                List<Control> listCol = ((Container) fieldEdit).getItems();
                for (Control col : listCol) {
                    col.setView(formView);
                    entryGrid.getItems().add(col);
                }
            }
        }
    }

    /**
     * Captured in loadCustomControlMetas so getSchemeId can read the scheme before getView is
     * available.
     */
    private FormShowParameter formShowParameter = null;

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        formShowParameter = (FormShowParameter) e.getSource();
        // Supplies column metadata for the two grids whose controls were registered in initialize.
        e.getItems().add(getCustomEntryEntity(ENTRYENTITY_S));
        e.getItems().add(getCustomEntryEntity(ENTRYENTITY_P));
    }

    private Map<String, Object> getCustomEntryEntity(String suffix) {
        Map<String, Object> mapEntry = new HashMap<>(16);
        EntryAp entryAp = createEntryAp(suffix);

        // The id must equal the control key registered in initialize, for example entryentity_s,
        // for the columns to reach that grid.
        mapEntry.put("id", CTL_ENTRYENTITY + suffix);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        return mapEntry;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The original type is cloned so the added properties go only onto this form's copy.
            MainEntityType oldMainType = e.getOriginalEntityType();

            MainEntityType newMainType = (MainEntityType) oldMainType.clone();
            // Each dynamic grid gets one text property per base item; without these, setValue on
            // keys such as number_s would have no property to write.
            registerEntityType(newMainType, ENTRYENTITY_S);
            registerEntityType(newMainType, ENTRYENTITY_P);
            e.setNewEntityType(newMainType);
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
            // A clone failure is logged and rethrown as a platform exception, so the form cannot
            // open with a partial type.
            throw new KDException(exp, new ErrorCode("", exp.getMessage()));
        }
    }

    /**
     * 分录字段布局
     * 注意EntryFieldAp字段id和key需要另外设置值= 基础资料编码+ENTRYENTITY_S || 基础资料编码+ENTRYENTITY_P
     */
    private EntryAp createEntryAp(String suffix) {
        // For base number "acct" and suffix "_s" each column gets id, key and field key "acct_s",
        // 100px wide, titled with the base name; these keys must equal the property names from
        // registerEntityType and the keys resolved in onGetControl.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        for (Map<String, Object> base : getISBaseEntListCache()) {
            EntryFieldAp apMat = new EntryFieldAp();
            apMat.setId(base.get("number") + suffix);
            apMat.setKey(base.get("number") + suffix);
            apMat.setWidth(new LocaleString("100px"));
            apMat.setName(new LocaleString((String) base.get("name")));
            TextField textFiled = new TextField();
            textFiled.setKey((String) base.get("number") + suffix);
            textFiled.setDefValue(null);
            apMat.setField(textFiled);
            entryAp.getItems().add(apMat);
        }
        return entryAp;
    }

    private String getSuarKey(String fieldKey, String suffix) {
        // Strips the last occurrence of the suffix: "acct_s" with "_s" gives "acct", and "a_s_s"
        // gives "a_s"; a key without the suffix gives null.
        if (fieldKey.endsWith(suffix)) {
            return fieldKey.substring(0, fieldKey.lastIndexOf(suffix));
        }
        return null;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // A key ending in _s is treated as a sample column and one ending in _p as a preview
        // column; any other key is left to the default handling.
        String prefix = key.endsWith(ENTRYENTITY_S) ? ENTRYENTITY_S : (key.endsWith(ENTRYENTITY_P) ? ENTRYENTITY_P : null);
        if (StringUtils.isNotEmpty(prefix)) {
            List<Map<String, Object>> docs = getISBaseEntListCache();
            // Only keys whose stripped part equals a base number get a control, so other controls
            // that happen to end in _s or _p fall through unchanged.
            Optional<Map<String, Object>> options = docs.stream().filter(a -> getSuarKey(key, prefix).equals(a.get("number"))).findFirst();
            if (options.isPresent()) {
                Map<String, Object> dy = options.get();
                // The created edit is tied to the matching grid through setEntryKey so values land
                // in the right grid's rows.
                FieldEdit bdMatEdit = new FieldEdit();
                bdMatEdit.setKey(dy.get("number") + prefix);
                bdMatEdit.setEntryKey(CTL_ENTRYENTITY + prefix);
                bdMatEdit.setView(this.getView());
                e.setControl(bdMatEdit);
            }
        }
    }

    private void registerEntityType(MainEntityType newMainType, String suffix) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(CTL_ENTRYENTITY + suffix);
        for (Map<String, Object> base : getISBaseEntListCache()) {
            TextProp textProp = new TextProp();
            // dbIgnore keeps these columns out of persistence; sample values survive only through
            // the rulepreview serialization in actionSave.
            textProp.setDbIgnore(true);
            textProp.setName(base.get("number") + suffix);
            textProp.setAlias("");
            textProp.setDefValue(null);
            entryType.registerSimpleProperty(textProp);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Button keys come from the toolbars registered in registerListener; other keys are
        // ignored.
        switch (key) {
            case "btn_save":
                actionSave();
                break;
            case "preview":
                actionPreview();
                break;
            default:
                break;
        }
    }

    @Override
    public void checkPerm(String opkey) {
        // Saving is checked as an add-new permission on a new form and as an edit permission
        // otherwise, against the list entity returned by getPermEntityId.
        if ("btn_save".equals(opkey)) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                opkey = "btn_addnew";
            } else {
                opkey = "btn_edit";
            }
        }
        super.checkPerm(opkey);
    }

    @Override
    public String getPermEntityId() {
        return "di_derive_rule_list";
    }

    private boolean validateSaveInfo() {
        // Checks run in order and stop at the first failure, each showing one tip: required
        // fields, number format, then uniqueness.
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
        if (showTipMesg.isPresent()) {
            this.getView().showTipNotification(showTipMesg.get());
            return false;
        }
        if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
            getView().showTipNotification(ResManager.loadKDString(
                    "特殊转换规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "AdjustPaperTemplatePlugin_5", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }

        Long deriveRuleId = LongUtil.toLong(getPageCache().get("deriveRuleId"));
        // The id != filter excludes the rule being edited, so re-saving its own number is not a
        // duplicate; uniqueness is checked only within the current scheme.
        QFilter qf = new QFilter("id", "!=", deriveRuleId);
        qf.and("scheme", "=", getSchemeId()).and("number", "=", getModel().getValue("number"));
        if (QueryServiceHelper.exists("di_deriverule", qf.toArray())) {
            getView().showTipNotification(
                    ResManager.loadKDString("编码已重复。", "DiDeriveRuleEditPlugin_2", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    private boolean validateRuleCondition() {
        DynamicObjectCollection details = getModel().getEntryEntity("entryentity");
        StringJoiner sj = new StringJoiner("\n");
        // Collects every row's problems into one newline-joined tip instead of stopping at the
        // first row.
        for (DynamicObject e : details) {
            String fieldtype = e.getString("fieldtype");
            String conditontype = e.getString("conditontype");
            String conditonvalue = e.getString("conditonvalue");
            String coderule = e.getString("coderule");
            String coderulevalue = e.getString("coderulevalue");
            // A row with none of condition type, condition value, code rule and code value is
            // skipped; a field type alone does not make it count.
            if (StringUtils.isEmpty(conditontype) && StringUtils.isEmpty(conditonvalue) && StringUtils.isEmpty(coderule) && StringUtils.isEmpty(coderulevalue)) {
                continue;
            }
            DiDeriveRuleFieldTypeEnum fieldTypeEnum = DiDeriveRuleFieldTypeEnum.getEnumByCode(fieldtype);
            DiConditionEnum condtionEnum = DiConditionEnum.getEnumByCode(conditontype);
            if (StringUtils.isNotEmpty(conditonvalue)) {
                // A value without a type is an error, and the row's type checks are skipped since
                // there is no type to check against.
                if (condtionEnum == null) {
                    sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件类型】未设置，请维护完整数据。",
                            "DiDeriveRuleEditPlugin_3", "fi-bcm-formplugin", new Object[]{}),
                            e.getInt("seq")));
                    continue;
                }
                // Dispatch is by field type first, so validateBetween is reached only for field
                // types other than numeric and integer.
                if (DiDeriveRuleFieldTypeEnum.NUMBERIC == fieldTypeEnum) {
                    validateNumber(condtionEnum, conditonvalue, e.getInt("seq"), sj);
                } else if (DiDeriveRuleFieldTypeEnum.INT == fieldTypeEnum) {
                    validateInt(condtionEnum, conditonvalue, e.getInt("seq"), sj);
                } else if (DiConditionEnum.BETWEEN == condtionEnum) {
                    validateBetween(conditonvalue, e.getInt("seq"), sj);
                }
            } else {
                // An empty value is an error only for condition types that need a value; types
                // flagged as needing none pass.
                if (condtionEnum != null && !condtionEnum.isNonCondValue()) {
                    sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件值】未设置，请维护完整数据。",
                            "DiDeriveRuleEditPlugin_7", "fi-bcm-formplugin", new Object[]{}),
                            e.getInt("seq")));
                    continue;
                }
            }

            // Exclusive-or: setting exactly one of code rule and code value is an error, while
            // both or neither pass.
            if (StringUtils.isEmpty(coderule) ^ StringUtils.isEmpty(coderulevalue)) {
                sj.add(String.format(ResManager.loadKDString("第%s行派生条件规则编码或规则编码值未设置，请维护完整数据。",
                        "DiDeriveRuleEditPlugin_10", "fi-bcm-formplugin", new Object[]{}),
                        e.getInt("seq")));
            }
        }
        if (sj.length() > 0) {
            this.getView().showTipNotification(sj.toString());
            return false;
        }
        return true;
    }

    private void validateNumber(DiConditionEnum condtionEnum, String conditonvalue, int seq, StringJoiner sj) {
        // Multi-value conditions are split on commas and empty pieces skipped; for "1,,x" the "1"
        // passes, the empty piece is skipped and "x" adds one message before returning.
        if (condtionEnum.isMultiCondValue()) {
            for (String s : conditonvalue.split(",")) {
                if (StringUtils.isNotEmpty(s) && !NumberUtils.isNumber(s)) {
                    sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件值】设置错误，无法转换为数值。",
                            "DiDeriveRuleEditPlugin_4", "fi-bcm-formplugin", new Object[]{}), seq));
                    return;
                }
            }
        } else if (condtionEnum.isSingleCondValue() && !NumberUtils.isNumber(conditonvalue)) {
            sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件值】设置错误，无法转换为数值。",
                    "DiDeriveRuleEditPlugin_4", "fi-bcm-formplugin", new Object[]{}), seq));
        } else {
            // Reached for a single-value condition whose value parses, or for a type flagged
            // neither single nor multi; pattern and list types are then rejected for numeric
            // fields.
            if (DiConditionEnum.LIKE == condtionEnum
                    || DiConditionEnum.NOT_LIKE == condtionEnum
                    || DiConditionEnum.LLIKE == condtionEnum
                    || DiConditionEnum.RLIKE == condtionEnum
                    || DiConditionEnum.IN == condtionEnum
                    || DiConditionEnum.NOT_IN == condtionEnum) {
                sj.add(String.format(ResManager.loadKDString("第%s行派生条件中数值类型不支持包含，不包含，以..开始，以..结束，在..中，不在..中等条件类型。",
                        "DiDeriveRuleEditPlugin_8", "fi-bcm-formplugin", new Object[]{}), seq));
                return;
            }
        }
    }

    private void validateInt(DiConditionEnum condtionEnum, String conditonvalue, int seq, StringJoiner sj) {
        // isDigits accepts only digit characters, so "-5" or "1.0" fail here even though
        // validateNumber would accept them.
        if (condtionEnum.isMultiCondValue()) {
            for (String s : conditonvalue.split(",")) {
                if (StringUtils.isNotEmpty(s) && !NumberUtils.isDigits(s)) {
                    sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件值】设置错误，无法转换为整型。",
                            "DiDeriveRuleEditPlugin_5", "fi-bcm-formplugin", new Object[]{}), seq));
                    return;
                }
            }
        } else if (condtionEnum.isSingleCondValue() && !NumberUtils.isDigits(conditonvalue)) {
            sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件值】设置错误，无法转换为整型。",
                    "DiDeriveRuleEditPlugin_5", "fi-bcm-formplugin", new Object[]{}), seq));
        } else {
            // Unlike validateNumber, the in and not-in types are not rejected in this branch for
            // integer fields.
            if (DiConditionEnum.LIKE == condtionEnum
                    || DiConditionEnum.NOT_LIKE == condtionEnum
                    || DiConditionEnum.LLIKE == condtionEnum
                    || DiConditionEnum.RLIKE == condtionEnum) {
                sj.add(String.format(ResManager.loadKDString("第%s行派生条件中整型类型不支持包含，不包含，以..开始，以..结束等条件类型。",
                        "DiDeriveRuleEditPlugin_9", "fi-bcm-formplugin", new Object[]{}), seq));
                return;
            }
        }
    }

    private void validateBetween(String conditonvalue, int seq, StringJoiner sj) {
        // Needs exactly two non-empty parts: "1,100" passes; "1," splits to one part because
        // trailing empties are dropped, and ",100" has only one non-empty part, so both fail.
        String[] vs = conditonvalue.split(",");
        if (vs.length != 2
                || Arrays.stream(vs).filter(a -> StringUtils.isNotEmpty(a)).count() != 2) {
            sj.add(String.format(ResManager.loadKDString("第%s行派生条件【条件值】设置错误，不符合在..之间，如1,100。",
                    "DiDeriveRuleEditPlugin_6", "fi-bcm-formplugin", new Object[]{}), seq));
            return;
        }
    }

    private void actionSave() {
        if (!validateSaveInfo() || !validateRuleCondition()) {
            return;
        }
        // Status is checked against the stored record, not the page flag, so a rule enabled since
        // the form opened is still refused.
        Long deriveRuleId = LongUtil.toLong(getPageCache().get("deriveRuleId"));
        DynamicObject newDy = null;
        if (deriveRuleId != 0L) {
            newDy = BusinessDataServiceHelper.loadSingle(deriveRuleId, "di_deriverule");
            if (newDy.getBoolean("status")) {
                getView().showTipNotification(ResManager.loadKDString("该派生类是启用状态，不可修改",
                        "DiDeriveRuleEditPlugin_12", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        } else {
            // Creator, creation time and status "0" are set only on creation; an existing record
            // keeps its own.
            newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("di_deriverule"));
            newDy.set("status", "0");
            newDy.set("creator", RequestContext.get().getCurrUserId());
            newDy.set("createtime", TimeServiceHelper.now());
        }

        newDy.set("number", getValue("number"));
        newDy.set("name", getValue("name"));
        newDy.set("scheme", getValue("scheme"));
        newDy.set("templatecatalog", getValue("templatecatalog"));
        newDy.set("description", getValue("description"));

        DynamicObjectCollection entryentity = newDy.getDynamicObjectCollection(CTL_ENTRYENTITY);
        // Entries are cleared and rebuilt from the grid, skipping rows with none of the four
        // condition or code fields; such a base item is not stored and on reload gets only its
        // derived field type.
        entryentity.clear();
        DynamicObjectCollection details = getModel().getEntryEntity("entryentity");
        for (DynamicObject e : details) {
            String fieldtype = e.getString("fieldtype");
            String conditontype = e.getString("conditontype");
            String conditonvalue = e.getString("conditonvalue");
            String coderule = e.getString("coderule");
            String coderulevalue = e.getString("coderulevalue");
            if (StringUtils.isEmpty(conditontype) && StringUtils.isEmpty(conditonvalue) && StringUtils.isEmpty(coderule) && StringUtils.isEmpty(coderulevalue)) {
                continue;
            }
            DynamicObject addNew = entryentity.addNew();
            addNew.set("basefield", e.get("basefield"));
            addNew.set("fieldtype", fieldtype);
            addNew.set("conditontype", conditontype);
            addNew.set("conditonvalue", conditonvalue);
            addNew.set("coderule", coderule);
            addNew.set("coderulevalue", coderulevalue);
        }
        DynamicObjectCollection entryentity1 = getModel().getEntryEntity(CTL_ENTRYENTITY + ENTRYENTITY_S);
        if (!entryentity1.isEmpty()) {
            List<Map<String, Object>> dataMaps = new ArrayList<>(entryentity1.size());
            // Each sample row becomes a map keyed by base number without the suffix, the format
            // initDeriveRule reads back.
            entryentity1.forEach(e -> {
                Map<String, Object> map = new HashMap<>(16);
                for (Map<String, Object> base : getISBaseEntListCache()) {
                    String number = (String) base.get("number");
                    map.put(number, e.get(number + ENTRYENTITY_S));
                }
                dataMaps.add(map);
            });
            // Only set when sample rows exist, so saving an existing rule with an empty sample
            // grid leaves its stored preview unchanged.
            newDy.set("rulepreview", ObjectSerialUtil.toByteSerialized(dataMaps));
        }

        newDy.set("modifier", RequestContext.get().getCurrUserId());
        newDy.set("modifytime",TimeServiceHelper.now());

        // The save runs in a required transaction; any failure marks it for rollback, logs it and
        // rethrows it as a business exception.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(newDy.getDataEntityType(), new DynamicObject[]{newDy});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "DiDeriveRuleEditPlugin_11", "fi-bcm-formplugin", new Object[]{}));

                // Storing the assigned id makes the next save load and update this record instead
                // of creating another one.
                getPageCache().put("deriveRuleId", newDy.getString("id"));
                // Clearing the flag stops beforeClosed from prompting after a successful save.
                getModel().setDataChanged(false);
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw new KDBizException(
                        String.format(ResManager.loadKDString("特殊转换规则保存失败：%s", "DiDeriveRuleListPlugin_16", "fi-bcm-formplugin", new Object[0]), e));

            }
        }

    }

    private void actionPreview() {
        // The preview grid is emptied first, so stale rows disappear even when validation fails
        // below.
        getModel().deleteEntryData(CTL_ENTRYENTITY + ENTRYENTITY_P);
        if (!validateRuleCondition()) return;

        DynamicObjectCollection entryEntityS = getModel().getEntryEntity(CTL_ENTRYENTITY + ENTRYENTITY_S);
        if (entryEntityS.isEmpty()) return;
        DynamicObjectCollection details = getModel().getEntryEntity("entryentity");

        List<DIDeriveRule> transform = DIDeriveRule.transform(details, "");
        List<DynamicObject> canCreate = new ArrayList<>(16);
        StringJoiner sj = new StringJoiner("\n");
        List<Map<String, Object>> bases = getISBaseEntListCache();
        // A sample row qualifies only if DiDeriveRuleHelper.filter accepts its value for every
        // rule; the first rejecting rule ends the check for that row.
        entryEntityS.forEach(e -> {
            boolean isCreate = true;
            for (DIDeriveRule deriveRule : transform) {
                String v = e.getString(deriveRule.getFieldName() + ENTRYENTITY_S);
                Object value = v;
                // Integer fields are converted to Long and numeric fields to BigDecimal, empty
                // text becomes null, and other field types pass the raw string.
                if (deriveRule.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.INT) {
                    if (StringUtils.isNotEmpty(v) && !NumberUtils.isDigits(v)) {
                        // The error names the column by its base name, falling back to the field
                        // name when no base item matches.
                        Object column = bases.stream().filter(a -> deriveRule.getFieldName().equals(a.get("number"))).map(a -> a.get("name")).findFirst().orElseGet(() -> deriveRule.getFieldName());
                        sj.add(String.format(ResManager.loadKDString("第%1$s行%2$s列的值【%3$s】无法解析为整型类型。",
                                "DiDeriveRuleEditPlugin_13", "fi-bcm-formplugin", new Object[]{}),
                                e.getInt("seq"),
                                column, v
                        ));
                        // An unparsable value skips only this rule for the row; since any message
                        // aborts the preview below, no rows are written in that case.
                        continue;
                    }
                    value = StringUtils.isNotEmpty(v) ? Long.valueOf(Long.parseLong(v)) : null;
                }
                if (deriveRule.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.NUMBERIC) {
                    if (StringUtils.isNotEmpty(v) && !NumberUtils.isNumber(v)) {
                        Object column = bases.stream().filter(a -> deriveRule.getFieldName().equals(a.get("number"))).map(a -> a.get("name")).findFirst().orElseGet(() -> deriveRule.getFieldName());
                        sj.add(String.format(ResManager.loadKDString("第%1$s行%2$s列的值【%3$s】无法解析为数值类型。",
                                "DiDeriveRuleEditPlugin_14", "fi-bcm-formplugin", new Object[]{}),
                                e.getInt("seq"),
                                column, v
                        ));
                        continue;
                    }
                    value = StringUtils.isNotEmpty(v) ? new BigDecimal(v) : null;
                }
                if (!DiDeriveRuleHelper.filter(deriveRule, value)) {
                    isCreate = false;
                    break;
                }
            }
            if (isCreate) {
                canCreate.add(e);
            }
        });
        if (sj.length() > 0) {
            this.getView().showTipNotification(sj.toString());
            return;
        }
        // Each qualifying row first gets every base column copied from its sample row, then the
        // code-rule columns overwrite theirs.
        if (!canCreate.isEmpty()) {
            canCreate.forEach(e -> {
                int rowIndex = getModel().createNewEntryRow(CTL_ENTRYENTITY + ENTRYENTITY_P);
                // 源数据
                for (Map<String, Object> basis : bases) {
                    getModel().setValue((String) basis.get("number") + ENTRYENTITY_P, e.getString((String) basis.get("number") + ENTRYENTITY_S), rowIndex);
                }
                //预览数据
                for (DIDeriveRule deriveRule : transform) {
                    if (deriveRule.getCodeRuleEnum() != null) {
                        String value = e.getString(deriveRule.getFieldName() + ENTRYENTITY_S);
                        // With code value "X" and sample "100", PREFIX gives "X100" and any other
                        // code rule gives "100X"; rules without a code rule keep the copied value.
                        value = deriveRule.getCodeRuleEnum() == DIRuleEnum.PREFIX ? deriveRule.getCodeRuleValue() + value
                                : value + deriveRule.getCodeRuleValue();
                        getModel().setValue(deriveRule.getFieldName() + ENTRYENTITY_P, value, rowIndex);
                    }
                }
            });

            getView().showSuccessNotification(
                    ResManager.loadKDString("已生成预览数据。", "DiDeriveRuleEditPlugin_15", "fi-bcm-formplugin", new Object[]{})
            );
        } else {
            getView().showTipNotification(ResManager.loadKDString("无可生成的预览数据。", "DiDeriveRuleEditPlugin_16", "fi-bcm-formplugin", new Object[]{}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and any change marks the form dirty so
        // beforeClosed will ask to save.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        getModel().setDataChanged(true);
        switch (name) {
            case "fieldtype":
                DiDeriveRuleFieldTypeEnum fieldTypeEnum = DiDeriveRuleFieldTypeEnum.getEnumByCode((String) newValue);
                // Switching a row to numeric clears its code rule and code value in that same row.
                if (fieldTypeEnum == DiDeriveRuleFieldTypeEnum.NUMBERIC) {
                    getModel().setValue("coderule", "", changeSet.getRowIndex());
                    getModel().setValue("coderulevalue", "", changeSet.getRowIndex());
                }
                break;
            case "conditontype":
                DiConditionEnum conditionTypeEnum = DiConditionEnum.getEnumByCode((String) newValue);
                // An unknown condition code changes nothing; a type that takes no value clears the
                // row's condition value.
                if (conditionTypeEnum == null) {
                    break;
                }
                if (conditionTypeEnum.isNonCondValue()) {
                    getModel().setValue("conditonvalue", "", changeSet.getRowIndex());
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks from these two toolbars reach itemClick.
        this.addItemClickListeners("toolbarap", "advcontoolbarap1");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When data changed, closing is cancelled and a yes/no prompt is shown; the answer arrives
        // in confirmCallBack under the id save_comfirm.
        if (this.getModel().getDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？",
                    "DiDeriveRuleEditPlugin_17", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Yes saves but leaves the form open; a failed validation keeps the data-changed
                // flag set.
                this.actionSave();
            } else {
                // The flag is cleared before closing, otherwise beforeClosed would cancel the
                // close and prompt again.
                getModel().setDataChanged(false);
                getView().close();
            }
        }

    }
}
