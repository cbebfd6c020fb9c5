/*
 * Runs the dialog where an inner-trade template sets, for each dimension, either a fixed member or
 * a member scope. On creation it fills the entry grid from custom parameters: entity and
 * internal-company rows first, then the template's dimension fields and enum-typed extension
 * fields, sorted by seq. The grid shows only the scope text. The full scope list of each row is
 * kept as JSON in the page cache, keyed by the row's dimension number. Picker dialogs report back
 * through closedCallBack, which updates the grid and that cache. On OK each row is checked, turned
 * into one or more PaperTemplateDimFieldScopeEntry objects and returned byte-serialized with a
 * modified flag.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * 内部交易模板维度字段范围设置表单插件
 */
public class IntrTmplDimFieldScopePlugin extends AbstractBaseFormPlugin {

    private static final String FIXVALUE = "fixvalue";
    private static final String DIMENTRY = "dimentry";
    /**
     * LIST_* keys, ISFIX and MEMBERSCOPE are entry-grid field keys; the value of the LIST_DIMNUM
     * field also serves as the page-cache key for that row's scope JSON.
     */
    public static final String LIST_SHOWDIM = "showdim";
    public static final String LIST_DIM = "dim";
    public static final String LIST_DIMID = "dimid";
    public static final String LIST_DIMNUM = "dimnum";
    public static final String ISFIX = "isfix";
    public static final String MEMBERSCOPE = "memberscope";
    public static final String BTNOK = "btnok";
    public static final String LIST_DIAPLAYMODE = "diaplaymode";
    /**
     * Page-cache key of the modified flag that setModified writes and isModified reads; it is
     * returned to the parent as "is_modify".
     */
    private static final String IS_MODIFY = "is_modify";

    @Override
    public void initialize() {
        super.initialize();
        // Lets beforeF7Select intercept fixed-member picks, so it can swap in the member tree or
        // narrow the list.
        BasedataEdit fixvalue = this.getControl(FIXVALUE);
        fixvalue.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, FIXVALUE,MEMBERSCOPE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a cleared scope matters here; only the first entry of the change set is read.
        if (MEMBERSCOPE.equals(key) && (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue()))) {
            // Dropping the cached JSON means OK then emits one entry without a member for this
            // row, unless checkDim first rejects the blank scope.
            String cacheKey = e.getChangeSet()[0].getDataEntity().getString(LIST_DIMNUM);
            this.getPageCache().remove(cacheKey);
            this.setModified(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These columns hold the row's member model, dimension id and dimension number, which the
        // code needs but the user need not see.
        this.getView().setVisible(false, LIST_DIM, LIST_DIMID, LIST_DIMNUM);
        // The "model" custom parameter is required: toString on a missing value throws before the
        // grid is built.
        getPageCache().put("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("model").toString());
        // The grid is built only for a non-null, non-zero mergenode; otherwise a tip is shown and
        // the grid stays empty.
        Long mergeModelId = (Long) this.getView().getFormShowParameter().getCustomParam("mergenode");
        if(mergeModelId != null && mergeModelId != 0L){
            initGrid();
            // 不允许修改时，确定按钮置灰
            if ("true".equals(getFormCustomParam("noModify"))) {
                this.getView().setEnable(false, BTNOK);
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域。",
                    "IntrTmplDimFieldScopePlugin_1", "fi-bcm-formplugin",new Object[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // The platform's operation name tells how the F7 was opened: a click gets the leaf-only
        // single-member picker, while a typed lookup or "show more" keeps the standard list and
        // only narrows it.
        String methodName = PlatUtil.getOpMethod();
        if ("click".equalsIgnoreCase(methodName)) {
            this.showSingleF7(event, SingleF7TypeEnum.LEAF);
        } else {
            if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
                this.setModified(true);
                EntryGrid eg = this.getControl(DIMENTRY);
                // The first selected grid row is taken as the row being edited.
                DynamicObject obj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
                QFilter filter;
                String orderBy = "id";
                // Enum rows are limited to the extension field's enum values, ordered by dseq;
                // dimension rows are limited by dimension id, ordered by id.
                if (isExtendFieldEnum(obj)) {
                    DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(obj.getLong(LIST_DIMID));
                    filter = new QFilter("id", QCP.in,enumItems.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
                    orderBy = "dseq";
                } else {
                    filter = new QFilter("dimension", QCP.equals, obj.get(LIST_DIMID));
                }
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>(10);
                qFilters.add(filter);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, orderBy));
                // The choice comes back to closedCallBack under FIXVALUE, where shared members are
                // mapped to their source.
                showParameter.setCloseCallBack(new CloseCallBack(this, FIXVALUE));
            }
        }
    }

    private void showSingleF7(BeforeF7SelectEvent event, SingleF7TypeEnum typeEnum) {
        BasedataEdit bs = (BasedataEdit) event.getSource();
        EntryGrid eg = this.getControl(DIMENTRY);
        DynamicObject obj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
        // Enum rows keep the standard list F7, filtered to the field's enum values; dimension rows
        // cancel it and open the single-member tree instead.
        if (isExtendFieldEnum(obj)){
            //枚举值按拓展字段id过滤
            if (event.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(obj.getLong(LIST_DIMID));
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("id",QCP.in,enumItems.stream().map(e -> e.getLong("id")).collect(Collectors.toSet())));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, "dseq"));
            }
        }else {
            event.setCancel(true);
            // Built for the model, the row's dimension id and the clicked field's key, with the
            // leaf-only type passed in from beforeF7Select.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), Long.valueOf(getModelId()), obj.getLong(LIST_DIMID), bs.getKey(), null, true, typeEnum);
            f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17",
                    "fi-bcm-formplugin", new Object[0]));
            f7.setCallBackClassName(this.getClass().getName());
            f7.setStatus(OperationStatus.EDIT);
            f7.click();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Opens a multi-select picker for the selected row's scope; both branches report back
            // under MEMBERSCOPE.
            case MEMBERSCOPE:
                EntryGrid eg = this.getControl(DIMENTRY);
                DynamicObject obj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
                FormShowParameter formParam = new FormShowParameter();
                // Enum rows get a non-modal multi-select list of bcm_enumvalue, pre-ticked with
                // the ids already cached for the row and filtered to this field's values.
                if(isExtendFieldEnum(obj)){
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setFormId("bos_listf7");
                    listShowParameter.setBillFormId("bcm_enumvalue");
                    listShowParameter.setStatus(OperationStatus.ADDNEW);
                    listShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
                    StyleCss css = new StyleCss();
                    css.setWidth("960px");
                    css.setHeight("580px");
                    listShowParameter.getOpenStyle().setInlineStyleCss(css);
                    listShowParameter.setF7Style(0);
                    listShowParameter.setShowTitle(false);
                    listShowParameter.setHasRight(true);
                    listShowParameter.setMultiSelect(true);
                    listShowParameter.setShowFilter(false);
                    listShowParameter.setShowQuickFilter(false);
                    listShowParameter.setLookUp(true);
                    listShowParameter.setSelectedRows(getSelectedRowIds(obj).toArray());
                    DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(obj.getLong(LIST_DIMID));
                    QFilter filter = new QFilter("id", QCP.in, enumItems.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
                    listShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(filter), "dseq"));
                    formParam = listShowParameter;
                }else{
                    // The intercompany dimension has its own member form; other dimensions use the
                    // generic one, given the dimension number as "sign" and its dseq.
                    if (obj.getString(LIST_DIMNUM).equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        formParam.setFormId("bcm_mulmemberf7_tem_ic");
                    } else {
                        formParam.setFormId("bcm_mulmemberf7base_tem");
                    }
                    formParam.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("sign", obj.getString(LIST_DIMNUM));
                    DynamicObject doc = MemberReader.getDimensionDynById(obj.getLong(LIST_DIMID));
                    params.put("dimension", doc.getString("dseq"));
                    formParam.setCustomParams(params);
                    formParam.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16",
                            "fi-bcm-formplugin", new Object[0]), obj.getString(LIST_SHOWDIM)));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERSCOPE);
                formParam.setCloseCallBack(closeCallBack);
                this.getView().showForm(formParam);
                break;
            case BTNOK:
                DynamicObjectCollection dimEntrys = this.getModel().getEntryEntity(DIMENTRY);
                List<PaperTemplateDimFieldScopeEntry> result = new ArrayList<>(16);
                // The first row failing checkDim stops OK entirely: nothing is returned and the
                // dialog stays open with checkDim's error shown.
                for (DynamicObject dim : dimEntrys) {
                    if(!checkDim(dim)){
                        return;
                    }
                    // 是否固定成员
                    boolean isFix = dim.getBoolean("isfix");
                    // A fixed row yields one entry; a scope row yields one entry per cached scope
                    // item, for example two cached members give two entries with the same
                    // dimension and seq.
                    if (isFix) {
                        result.add(converToEntry(dim, null));
                    } else {
                        String dimNum = dim.getString(LIST_DIMNUM);
                        String scopeStr = getPageCache().get(dimNum);
                        if (StringUtils.isNotEmpty(scopeStr)) {
                            List<Map<String, String>> scopeMapList = SerializationUtils.fromJsonStringToList(scopeStr, Map.class);
                            if (CollectionUtils.isNotEmpty(scopeMapList)) {
                                for (Map<String, String> scopeMap : scopeMapList) {
                                    result.add(converToEntry(dim, scopeMap));
                                }
                            } else {
                                // If the cache is missing or holds an empty list, the row still
                                // yields a single entry that carries no member or scope.
                                result.add(converToEntry(dim, null));
                            }
                        } else {
                            result.add(converToEntry(dim, null));
                        }
                    }
                }
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("dimFieldScope",result);
                // Tells the parent whether anything was edited after loading, since initGrid
                // resets the flag.
                returnData.put("is_modify",isModified());
                this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(returnData));
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the row's cached scope JSON and returns its "id" values, used to pre-tick the enum
     * list; it returns an empty list when nothing is cached.
     */
    private List<Long> getSelectedRowIds(DynamicObject obj) {
        List<Long> result = new ArrayList<>(16);
        String scopeStr = getPageCache().get(obj.getString(LIST_DIMNUM));
        if (StringUtils.isNotEmpty(scopeStr)) {
            List<Map<String, String>> scopeMapList = SerializationUtils.fromJsonStringToList(scopeStr, Map.class);
            if (CollectionUtils.isNotEmpty(scopeMapList)) {
                for (Map<String, String> scopeMap : scopeMapList) {
                    result.add(LongUtil.toLong(scopeMap.get("id")));
                }
            }
        }
        return result;
    }

    /**
     * 校验维度：实体、内部往来及关联字段维度不校验；其他维度固定成员或成员范围未填写时，不允许确定
     * @return 校验是否通过
     */
    private boolean checkDim(DynamicObject dim){
        boolean isFix = dim.getBoolean("isfix");
        String dimNum = dim.getString(LIST_DIMNUM);
        // Join-field dimension ids arrive byte-serialized and are decoded again for every row
        // checked; an absent parameter means an empty set.
        Object joinFieldDimensionIdstr = this.getView().getFormShowParameter().getCustomParam("joinFieldDimensionIds");
        Set<Long> joinFieldDimensionIds = new HashSet<>(16);
        if (joinFieldDimensionIdstr != null){
            joinFieldDimensionIds =  (Set<Long>) ObjectSerialUtil.deSerializedBytes(joinFieldDimensionIdstr.toString());
        }
        // Entity, internal-company and join-field dimension rows always pass; other rows need a
        // fixed member when isfix is on, or else non-blank scope text.
        if(!PresetConstant.ENTITY_DIM.equals(dimNum) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum) && !joinFieldDimensionIds.contains(dim.getLong(LIST_DIMID))){
            if(isFix){
                DynamicObject fixDoc = dim.getDynamicObject(FIXVALUE);
                if(fixDoc == null){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写%s的固定成员。",
                                    "IntrTmplDimFieldScopePlugin_3",
                                    "fi-bcm-formplugin", new Object[0]),
                            dim.getString(LIST_SHOWDIM)));
                    return false;
                }
            } else{
                // 成员范围
                if(StringUtils.isBlank(dim.getString(MEMBERSCOPE))){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写%s的成员范围。",
                                    "IntrTmplDimFieldScopePlugin_4",
                                    "fi-bcm-formplugin", new Object[0]),
                            dim.getString(LIST_SHOWDIM)));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For fixed rows only the fixed member id is set, and only if one was picked; for scope rows
     * the map's "pid" decides the slot.
     */
    private PaperTemplateDimFieldScopeEntry converToEntry(DynamicObject dim, Map<String, String> scopeMap) {
        PaperTemplateDimFieldScopeEntry entry = new PaperTemplateDimFieldScopeEntry();
        boolean isFix = dim.getBoolean("isfix");
        // 固定成员
        if (isFix) {
            DynamicObject fixDoc = dim.getDynamicObject(FIXVALUE);
            if (fixDoc != null) {
                entry.setFixvalueid(fixDoc.getLong("id"));
            }
        } else if (scopeMap != null) {
            // buildParam and the member picker put a non-zero pid only on property values. So
            // {"id":"123","pid":"123","scope":"10"} sets propertyid 123, and pid "0" would set
            // memberid. Integer.parseInt throws on a missing or non-numeric scope.
            Long pid = LongUtil.toLong(scopeMap.get("pid"));
            if (pid != 0L) {
                entry.setPropertyid(LongUtil.toLong(scopeMap.get("id")));
            } else {
                entry.setMemberid(LongUtil.toLong(scopeMap.get("id")));
            }
            entry.setScope(Integer.parseInt(scopeMap.get("scope")));
        }
        entry.setDisplaymode(dim.getString(LIST_DIAPLAYMODE));
        // Enum rows store their id as extendFieldId, other rows as dimension; initGrid groups
        // saved entries by the same rule, so the settings round-trip.
        if (isExtendFieldEnum(dim)) {
            entry.setExtendFieldId(dim.getLong(LIST_DIMID));
        } else {
            entry.setDimension(dim.getLong(LIST_DIMID));
        }
        entry.setIsFix(isFix);
        entry.setSeq(dim.getInt("seq"));
        return entry;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A dialog closed without a choice returns null and changes nothing.
        if (event.getReturnData() == null) {
            return;
        }
        if (MEMBERSCOPE.equals(actionId)) {
            MultiF7Results mps = new MultiF7Results();
            EntryGrid eg = this.getControl(DIMENTRY);
            DynamicObject selobj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
            // Each ticked enum value becomes a scope item with RangeEnum.VALUE_10, the same scope
            // getDefaultScope gives enum values.
            if (isExtendFieldEnum(selobj)){
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) event.getReturnData();
                for (ListSelectedRow row:rowCollection){
                    MultiF7Result mp = new MultiF7Result();
                    mp.setId(LongUtil.toLong(row.getPrimaryKeyValue()));
                    mp.setName(row.getName());
                    mp.setScope(RangeEnum.VALUE_10.getValue());
                    mps.getList().add(mp);
                }
            }else{
                DynamicObjectCollection doc = (DynamicObjectCollection) event.getReturnData();
                mps = MultiF7Results.buildParam(doc);
                for (MultiF7Result res:mps.getList()) {
                    // Only plain members (pid 0) are checked: a shared copy is replaced by the
                    // member it was copied from, so stored ids point to the source.
                    if(res.getPid() == 0L){
                        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),selobj.getString(LIST_DIM),res.getId());
                        if(IDNumberTreeNode.NotFoundTreeNode != node && node.isShare()){
                            res.setId(node.getCopyfromId());
                        }
                    }
                }
            }
            // The grid shows the text while the full list goes to the cache under the dimension
            // number, where OK and getSelectedRowIds read it.
            this.getModel().setValue(MEMBERSCOPE, mps.getShowText(), eg.getSelectRows()[0]);
            this.setModified(true);
            getPageCache().put(selobj.getString(LIST_DIMNUM), SerializationUtils.toJsonString(mps.toList()));
        } else if (FIXVALUE.equals(actionId)) {
            EntryGrid eg = this.getControl(DIMENTRY);
            DynamicObject selobj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
            Object pkId = null;
            // The list F7 returns selected rows, of which the first is used; the single-member
            // tree returns a DynamicObject whose "id" is read.
            if(event.getReturnData() instanceof ListSelectedRowCollection){
                pkId = ((ListSelectedRowCollection)event.getReturnData()).get(0).getPrimaryKeyValue();
            }else{
                pkId = ((DynamicObject)event.getReturnData()).get("id");
            }
            // Dimension members get the same shared-to-source mapping as the scope items; enum ids
            // are kept as is.
            if(!isExtendFieldEnum(selobj)){
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),selobj.getString(LIST_DIM),LongUtil.toLong(pkId));
                if(IDNumberTreeNode.NotFoundTreeNode != node && node.isShare()){
                    pkId = node.getCopyfromId();
                }
            }
            this.getModel().setValue(FIXVALUE, pkId, eg.getSelectRows()[0]);
            this.setModified(true);
        }
    }

    /**
     * 是否为拓展维度-枚举
     */
    private boolean isExtendFieldEnum(DynamicObject row) {
        // initRowData sets the dim field to "bcm_enumvalue" for extension rows and to the
        // dimension's membermodel otherwise, so this test separates the two kinds.
        return "bcm_enumvalue".equals(row.getString(LIST_DIM));
    }

    private void initGrid() {
        //初始化维度配置列表：实体维度、内部往来维度、模板配置的维度及枚举类型的拓展字段
        String fieldRefIdStr = (String) this.getView().getFormShowParameter().getCustomParam("fieldRefIds");
        Set<Long> fieldRefIds = new HashSet<>(16);
        if (!StringUtils.isBlank(fieldRefIdStr)) {
            fieldRefIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(fieldRefIdStr);
        }
        //当前模板配置的维度
        List<IntrField> dimFields = ExtDimHelper.getDimFieldByRefIds(fieldRefIds);
        //拓展字段维度类型为枚举时，展示在维度配置列表中
        String extfieldIdStr = (String) this.getView().getFormShowParameter().getCustomParam("extfieldIds");
        Set<Long> extfieldRefIds = new HashSet<>(16);
        if (!StringUtils.isBlank(extfieldIdStr)) {
            extfieldRefIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(extfieldIdStr);
        }
        // Only enum-typed extension fields are kept, minus the one numbered "INTR_000", and the
        // merged list is sorted by seq so both kinds interleave.
        List<IntrField> extFields = ExtDimHelper.getExtendFieldsByRefIds(extfieldRefIds).stream().filter(e -> DataTypeEnum.ENUMTP.getOIndex().equals(e.getDataType()) && !"INTR_000".equals(e.getNumber()))
                .sorted(Comparator.comparingInt(IntrField::getSeq)).collect(Collectors.toList());
        dimFields.addAll(extFields);
        dimFields = dimFields.stream().sorted(Comparator.comparing(IntrField::getSeq)).collect(Collectors.toList());
        //初始化维度、拓展数据维度配置数据，将字段区域的配置赋值给界面
        Object dimScopeStr = this.getView().getFormShowParameter().getCustomParam("paperTemplateDimFieldScope");
        Map<Long, List<PaperTemplateDimFieldScopeEntry>> dimensionScopeMap = null;
        if (dimScopeStr != null) {
            List<PaperTemplateDimFieldScopeEntry> scopeEntrys = (List<PaperTemplateDimFieldScopeEntry>) ObjectSerialUtil.deSerializedBytes(dimScopeStr.toString());
            // Saved entries are grouped by dimension id, or by extension field id when the
            // dimension is null or 0, which matches the dimId that initRowData looks up.
            dimensionScopeMap = scopeEntrys.stream().collect(Collectors.groupingBy(e -> e.getDimension() != null && e.getDimension() != 0L ? e.getDimension() : e.getExtendFieldId()));
        }
        Object joinFieldDimensionIdstr = this.getView().getFormShowParameter().getCustomParam("joinFieldDimensionIds");
        Set<Long> joinFieldDimensionIds = new HashSet<>(16);
        if (joinFieldDimensionIdstr != null){
            joinFieldDimensionIds =  (Set<Long>) ObjectSerialUtil.deSerializedBytes(joinFieldDimensionIdstr.toString());
        }
        // The rows are filled between beginInit and endInit; the grid is then refreshed and the
        // modified flag reset, so loading does not count as an edit.
        this.getModel().beginInit();
        // Two extra rows hold entity (row 0) and internal company (row 1); template fields start
        // at row 2 in seq order.
        this.getModel().batchCreateNewEntryRow(DIMENTRY, dimFields.size()+2);
        //实体维度
        Long entityDimId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        initRowData(false, 0, dimensionScopeMap, entityDimId, PresetConstant.ENTITY_DIM,IntrConstant.getSellerName(), joinFieldDimensionIds);
        // The entity row is locked: no fixed member, fixed switch or scope can be edited; the
        // internal-company row below gets the same.
        this.getView().setEnable(false, 0, FIXVALUE,ISFIX,MEMBERSCOPE);
        //内部往来维度
        Long internalCompanyDimId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.INTERNALCOMPANY_DIM);
        initRowData(false, 1, dimensionScopeMap, internalCompanyDimId, PresetConstant.INTERNALCOMPANY_DIM,IntrConstant.getBuyerName(), joinFieldDimensionIds);
        this.getView().setEnable(false, 1, FIXVALUE,ISFIX,MEMBERSCOPE);
        int rowIndex = 2;
        //其他维度
        for (IntrField field : dimFields) {
            initRowData("ext".equals(field.getExtFieldRefType()), rowIndex, dimensionScopeMap, field.getId(), field.getNumber(), field.getName(), joinFieldDimensionIds);
            rowIndex++;
        }
        this.getModel().endInit();
        this.getView().updateView("dimentry");
        setModified(false);
    }

    private void initRowData(boolean isExtendField, int rowIndex,
                             Map<Long, List<PaperTemplateDimFieldScopeEntry>> dimensionScopeMap,
                             Long dimId, String dimNum, String dimName, Set<Long> joinFieldDimensionIds) {
        // Name, id and number are set before any early return, so a row whose dimension is missing
        // from the cache still shows them.
        this.getModel().setValue(LIST_SHOWDIM, dimName, rowIndex);
        this.getModel().setValue(LIST_DIMID, dimId, rowIndex);
        this.getModel().setValue(LIST_DIMNUM, dimNum, rowIndex);
        DynamicObject dimDyn= null;
        // Extension rows use display mode "1", locked; dimension rows take their member model from
        // the cached dimension, or show an error and stop if it is not found.
        if (isExtendField) {
            this.getModel().setValue(LIST_DIM, "bcm_enumvalue", rowIndex);
            this.getModel().setValue(LIST_DIAPLAYMODE, "1", rowIndex);
            this.getView().setEnable(false, rowIndex, LIST_DIAPLAYMODE);
        } else {
            dimDyn = MemberReader.getDimensionDynById(dimId);
            if (dimDyn == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("缓存中找不到id为%1$s的%2$s，请清除缓存再重试。",
                                "IntrTmplDimFieldScopePlugin_2",
                                "fi-bcm-formplugin", new Object[0]),
                        dimId,dimName));
                return;
            }
            this.getModel().setValue(LIST_DIM, dimDyn.getString("membermodel"), rowIndex);
        }
        if (dimensionScopeMap != null && CollectionUtils.isNotEmpty(dimensionScopeMap.get(dimId))) {
            List<PaperTemplateDimFieldScopeEntry> dimScopes = dimensionScopeMap.get(dimId);
            // The first saved entry gives the row's fixed switch, fixed member and display mode,
            // since converToEntry copies these onto every entry of a row.
            this.getModel().setValue(ISFIX, dimScopes.get(0).isFix(), rowIndex);
            this.getModel().setValue(FIXVALUE, dimScopes.get(0).getFixvalueid(), rowIndex);
            this.getModel().setValue(LIST_DIAPLAYMODE, dimScopes.get(0).getDisplaymode(), rowIndex);
            //关联字段的维度不可修改，置灰
            if(!joinFieldDimensionIds.contains(dimId)){
                MultiF7Results f7result = null;
                // 仅有一条未填成员的配置时，使用默认成员范围
                if (dimScopes.size() == 1 && (dimScopes.get(0).getMemberid() == null || dimScopes.get(0).getMemberid() == 0L)
                        && (dimScopes.get(0).getPropertyid() == null || dimScopes.get(0).getPropertyid() == 0L)
                        && (dimScopes.get(0).getFixvalueid() == null || dimScopes.get(0).getFixvalueid() == 0L)
                        && !PresetConstant.ENTITY_DIM.equals(dimNum)
                        && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
                    f7result = buildParam(dimId, dimDyn, getDefaultScope(isExtendField, dimId, dimNum));
                } else {
                    f7result = buildParam(dimId, dimDyn, dimScopes);
                }
                this.getModel().setValue(MEMBERSCOPE, f7result.getShowText(), rowIndex);
                // Seeds the cache that OK and the enum pre-tick read, even if the user never opens
                // the picker.
                getPageCache().put(dimNum, SerializationUtils.toJsonString(f7result.toList()));
            } else {
                // Join-field dimension rows keep their saved values but are locked and get no
                // cached scope.
                this.getView().setEnable(false, rowIndex,FIXVALUE,ISFIX,MEMBERSCOPE);
            }
        } else {
            //没找到配置，实体和内部往来维度跳过不处理
            if (PresetConstant.ENTITY_DIM.equals(dimNum)
                    || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
                return;
            }
            //关联字段的维度不可修改，置灰
            if(joinFieldDimensionIds.contains(dimId)){
                this.getView().setEnable(false, rowIndex, FIXVALUE,ISFIX,MEMBERSCOPE);
                return;
            }
            MultiF7Results f7result = buildParam(dimId, dimDyn, getDefaultScope(isExtendField, dimId, dimNum));
            this.getModel().setValue(MEMBERSCOPE, f7result.getShowText(), rowIndex);
            getPageCache().put(dimNum, SerializationUtils.toJsonString(f7result.toList()));
        }
    }

    /**
     * 获取默认成员范围
     *
     * @param isExtendField 是否是拓展维度
     * @param dimId         维度id
     * @param dimNum        维度标识
     * @return 默认成员范围
     */
    private List<PaperTemplateDimFieldScopeEntry> getDefaultScope(boolean isExtendField, Long dimId, String dimNum) {
        List<PaperTemplateDimFieldScopeEntry> defaultScopes = new ArrayList<>(16);
        // For an extension field every enum value becomes a VALUE_10 item. For a dimension there
        // is one VALUE_90 item: the member whose number equals the dimension number, looked up by
        // the model's number.
        if (isExtendField) {
            DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(dimId);
            for (DynamicObject enumItem : enumItems) {
                PaperTemplateDimFieldScopeEntry defaultScope = new PaperTemplateDimFieldScopeEntry();
                defaultScope.setMemberid(enumItem.getLong("id"));
                defaultScope.setName(enumItem.getString("enumvalue"));
                defaultScope.setScope(RangeEnum.VALUE_10.getValue());
                defaultScopes.add(defaultScope);
            }
        } else {
            PaperTemplateDimFieldScopeEntry defaultScope = new PaperTemplateDimFieldScopeEntry();
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.
                            findModelNumberById(getModelId()), dimNum, dimNum);
            defaultScope.setMemberid(node.getId());
            defaultScope.setScope(RangeEnum.VALUE_90.getValue());
            defaultScopes.add(defaultScope);
        }
        return defaultScopes;
    }

    private MultiF7Results buildParam(Long dimId, DynamicObject dimDyn, List<PaperTemplateDimFieldScopeEntry> dimScopes) {
        MultiF7Results mps = new MultiF7Results();
        // An empty or null list yields empty results, with blank scope text.
        if (CollectionUtils.isEmpty(dimScopes)) {
            return mps;
        }
        // A non-null dimDyn marks a dimension row. Member ids are resolved in the member tree, and
        // ids that are not found leave the item without id or name.
        if (dimDyn != null) {
            for (PaperTemplateDimFieldScopeEntry dimscope : dimScopes) {
                MultiF7Result mp = new MultiF7Result();
                if (dimscope.getMemberid() != null && dimscope.getMemberid() != 0L) {
                    IDNumberTreeNode memberNode = MemberReader.
                            findMemberById(getModelId(), dimDyn.getString("membermodel"), dimscope.getMemberid());
                    if (IDNumberTreeNode.NotFoundTreeNode != memberNode) {
                        mp.setId(memberNode.getId());
                        mp.setName(memberNode.getName());
                        mp.setNumber(memberNode.getNumber());
                    }
                }
                if (dimscope.getPropertyid() != null && dimscope.getPropertyid() != 0L) {
                    // Property values come from bcm_definedpropertyvalue, and pid is set equal to
                    // id so converToEntry later files the item as a property.
                    DynamicObject propertyDyn = QueryServiceHelper.queryOne(
                            "bcm_definedpropertyvalue",
                            "id,name,number",
                            new QFilter[]{new QFilter("id", QCP.equals, dimscope.getPropertyid())}
                    );
                    if (propertyDyn != null) {
                        mp.setId(propertyDyn.getLong("id"));
                        mp.setPid(propertyDyn.getLong("id"));
                        mp.setName(propertyDyn.getString("name"));
                        mp.setNumber(propertyDyn.getString("number"));
                    }
                }
                // Only entries with a non-null, non-zero scope are kept, so a fixed-member entry
                // adds nothing to the scope list.
                if (dimscope.getScope() != null && dimscope.getScope() != 0L) {
                    mp.setScope(dimscope.getScope());
                    mps.getList().add(mp);
                }
            }
        } else {
            //拓展维度
            DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(dimId);
            // Enum values keyed by id (a duplicate id keeps the later one); saved entries whose
            // member id is no longer an enum value of the field are dropped.
            Map<Long, DynamicObject> enumMap = enumItems.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
            for (PaperTemplateDimFieldScopeEntry dimFieldScopeEntry : dimScopes) {
                DynamicObject dynamicObject = enumMap.get(dimFieldScopeEntry.getMemberid());
                if (dynamicObject != null) {
                    MultiF7Result mp = new MultiF7Result();
                    mp.setId(dimFieldScopeEntry.getMemberid());
                    mp.setName(dynamicObject.getString("enumvalue"));
                    mp.setScope(dimFieldScopeEntry.getScope());
                    mps.getList().add(mp);
                }
            }
        }
        return mps;
    }

    /**
     * Kept in the page cache under IS_MODIFY; initGrid clears it after loading, and edits, picks
     * and cleared scopes set it.
     */
    private void setModified(boolean isModified) {
        cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    private boolean isModified() {
        return isTrueFlagInCache(IS_MODIFY);
    }

}
