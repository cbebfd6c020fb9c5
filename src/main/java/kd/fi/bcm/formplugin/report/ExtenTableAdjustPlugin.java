/*
 * Opens a dialog that lists selected extended-data rows beside editable adjustment columns, and
 * saves the adjustments as separate rows of the same entity. On creation the form resolves the
 * common dimension members, builds the grid columns from the extends model and its field mapping,
 * then loads the original rows and any existing adjustment rows into the grid. Column lists
 * computed while building the grid are serialized into the page cache, and later steps, including
 * the save click, read them back from there. An adjustment row is found either by equal
 * unique-field values under the adjustment process and audit trail, or by a sid made of an
 * underscore plus the original id. Saving updates the found row or clones the original into a new
 * one.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * <strong> description </strong> 扩展表调整
 * </p>
 */
public class ExtenTableAdjustPlugin extends BaseTableAdjustplugin {

    /**
     * Page cache key for the storage columns that are numeric and among the selected columns; each
     * gets an editable adjustment column in the grid.
     */
    private final static String ADJ_COL_NUMS = "adjColNums";

    /**
     * 指不允许调整的数字字段
     */
    private final static String COL_NUMS_WITHOUT_ADJ = "colNumsWithOutAdj";

    /**
     * Page cache key for the storage columns that hold the extends model's unique fields, used to
     * match adjustment rows by value.
     */
    private final static String UNIQUE_COL_NUMS = "uniqueColNums";

    /**
     * Key in each selected cell map that holds the id of the original extended-data row.
     */
    private final static String EXTROWPKID = "extrowpkid";

    /**
     * Page cache key for the entity name chosen in bulidEntry, which the save click reads back.
     */
    private final static String EXTEND_ENTITY = "extendEntity";

    /**
     * Appended to a storage column name to form the key of its adjustment column, e.g. numext1
     * becomes numext1adj.
     */
    private final static String ADJ_COL_SUFFIX = "adj";

    /**
     * Storage columns whose names start with this prefix are treated as numeric.
     */
    private final static String NUMBER_TTPE = "numext";

    /**
     * Common dimensions that must match when adjustment rows are searched by unique fields.
     */
    private final static List<String> DIMS = Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency");


    /**
     * Order matters: createTable must run before fillData, because it caches the adjustable,
     * non-adjustable and unique column lists that filling and report matching read back.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        String cube = (String) getView().getFormShowParameter().getCustomParam("cube");

        // 选中的格子
        @SuppressWarnings("unchecked")
        List<Map<String, String>> selectDimCell = (List<Map<String, String>>) getView().getFormShowParameter().getCustomParam(SELECTCELL);
        // 公共成员
        Map<String, String> commonMember = (Map<String, String>) getView().getFormShowParameter().getCustomParam("commonMember");

        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,membermodel,name,id", new QFilter[]{filter});
        Map<String, IDNumberTreeNode> dim2mem = new HashMap<>(10);
        Map<String, DynamicObject> commonDimModelNum2dimDy = new HashMap<>(10);
        // Keeps only dimensions whose number is a key of the common member map, keyed by member
        // model entity name so setDefaultValue can build objects of that entity type.
        for (DynamicObject dim : dims) {
            String dimNum = dim.getString("number");
            if (commonMember.containsKey(dimNum)) {
                dim2mem.put(dim.getString("membermodel"), MemberReader.findMemberByNumber(cube, dimNum, commonMember.get(dimNum)));
                commonDimModelNum2dimDy.put(dim.getString("membermodel"), dim);
            }
        }

        //展示公共维度值
        initNewStylePageViewPanel(commonDimModelNum2dimDy);

        //绑定维度字段
        bindCtrlMapping(commonDimModelNum2dimDy);

        // Writes the common members into the header fields before the grid is built.
        setDefaultValue(dim2mem);

        //创建表格
        List<String> allCols = createTable(modelId);
        //填充数据
        fillData(allCols, selectDimCell);
    }

    /**
     * 动态创建表格
     */
    private List<String> createTable(Long modelId) {
        String extModelNumber = (String) getFormCustomParam("extModelNumber");
        ExtendsModel extendsModel = getExtendsModel(modelId, extModelNumber);

        Map<String, DynaEntityObject> rowCols = new LinkedHashMap<>(16);
        ArrayList<String> dimFields = new ArrayList<>(16);
        ArrayList<String> extFields = new ArrayList<>(16);
        collectFields(extendsModel, rowCols, dimFields, extFields);
        String extendsgroup = extendsModel.getExtendsGroupNumber();
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extendsgroup);
        List<String> selectColNums = getSelectColNums();
        List<String> canAdjNums = new ArrayList<>(10);
        List<String> numberNumsWithOutAdj = new ArrayList<>(10);
        Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(extFields.toArray(new String[]{}));
        // A mapped column starting with numext goes to the adjustable list when its ext field
        // number is selected, and to the non-adjustable list otherwise; other columns go to
        // neither. E.g. f1→numext1 selected, f2→numext2 not selected and f3→textext1 give
        // [numext1] and [numext2].
        colsFieldMapped.forEach((k, v) -> {
            if (selectColNums.contains(k) && v.startsWith(NUMBER_TTPE)) {
                canAdjNums.add(v);
            } else if (v.startsWith(NUMBER_TTPE)) {
                numberNumsWithOutAdj.add(v);
            }
        });
        getPageCache().put(ADJ_COL_NUMS, ObjectSerialUtil.toByteSerialized(canAdjNums));
        getPageCache().put(COL_NUMS_WITHOUT_ADJ, ObjectSerialUtil.toByteSerialized(numberNumsWithOutAdj));

        // Entity is added after collectFields, so its storage column is always selected and filled
        // even when the extends model has no entity field.
        dimFields.add(DimTypesEnum.ENTITY.getNumber());
        Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(dimFields.toArray(new String[]{}));
        // Dimension columns come first, then ext columns; this list is both the query select list
        // and the fill list.
        List<String> allCols = Lists.newArrayList(dimsFieldMapped.values());
        allCols.addAll(colsFieldMapped.values());

        List<String> uniqueField = TemplateExtendModelRefUtil.getUniqueField(extendsModel);
        List<String> uniqueMapDim = new ArrayList<>(16);
        // Each unique field is resolved through the ext mapping if it is an ext field, otherwise
        // through the dimension mapping.
        for (String dim : uniqueField) {
            String dimNum = extFields.contains(dim) ? colsFieldMapped.get(dim) : dimsFieldMapped.get(dim);
            uniqueMapDim.add(dimNum);
        }
        getPageCache().put(UNIQUE_COL_NUMS, ObjectSerialUtil.toByteSerialized(uniqueMapDim));

        Page page = new Page();
        DynamicEntry entity = new DynamicEntry("entryentity");
        LocaleString width = new LocaleString("10%");
        // The entity column always comes first, keyed by the lowercased entity dimension number.
        entity.addElement(createTextEditElement(DimTypesEnum.ENTITY.getName(), DimTypesEnum.ENTITY.getNumber().toLowerCase(), width, 0, true));
        for (Map.Entry<String, DynaEntityObject> entry : rowCols.entrySet()) {
            String dimName = extFields.contains(entry.getKey()) ? ((ExtFieldEntry) entry.getValue()).getExtField().getName() : ((DimFieldEntry) entry.getValue()).getDimension().getName();
            String dimNum = extFields.contains(entry.getKey()) ? colsFieldMapped.get(entry.getKey()) : dimsFieldMapped.get(entry.getKey());
            // An adjustable column yields two grid columns, the report value under the storage
            // column name and the adjustment under the suffixed name; the adjustment column is the
            // only one created with the last flag false.
            if (canAdjNums.contains(dimNum)) {
                TextEditElement textEditElement = createTextEditElement(String.format(ResManager.loadKDString("%s报表数", "ExtTableAdjustPlugin_1", "fi-bcm-formplugin", new Object[]{}), dimName), dimNum, width, 0, true);
                TextEditElement extAdjustElement = createTextEditElement(String.format(ResManager.loadKDString("%s表式调整数", "ExtTableAdjustPlugin_2", "fi-bcm-formplugin", new Object[]{}), dimName), dimNum + ADJ_COL_SUFFIX, width, 0, false);
                entity.addElement(textEditElement);
                entity.addElement(extAdjustElement);
            } else {
                entity.addElement(createTextEditElement(dimName, dimNum, width, 0, true));
            }
        }

        // Ids of the original row and of its adjustment row; fillData hides them, and the save
        // click reads them to find the records.
        entity.addElement(createTextEditElement("id", "id", width, 0, true));
        entity.addElement(createTextEditElement("adjid", "adjid", width, 0, true));

        page.addEntry(entity);

        setPage(getView(), page);

        // The page is registered on the view first and only then pushed to it, so the entry exists
        // before rows are created.
        page.updatePage(getView());
        return allCols;
    }

    /**
     * Puts dimension entries before ext entries into the ordered map, so grid columns keep that
     * order; the two lists receive the bare dimension and ext field numbers for later mapping.
     */
    private static void collectFields(ExtendsModel extendsModel, Map<String, DynaEntityObject> rowCols, ArrayList<String> dimFields, ArrayList<String> extFields) {
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        if (dimFieldEntryList != null && !dimFieldEntryList.isEmpty()) {
            dimFieldEntryList.forEach((dimFieldEntry) -> {
                rowCols.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry);
                dimFields.add(dimFieldEntry.getDimension().getNumber());
            });
        }
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        if (extFieldEntrys != null && !extFieldEntrys.isEmpty()) {
            extFieldEntrys.forEach((extFieldEntry) -> {
                rowCols.put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
                extFields.add(extFieldEntry.getExtField().getNumber());
            });
        }
    }

    private static ExtendsModel getExtendsModel(Long modelId, String extModelNumber) {
        // Looks up the extends model row by model and number, then loads the full model by that
        // row's id.
        DynamicObject extModelDy = getExtModel(modelId, extModelNumber);
        return new ExtendsModel().getExtendsModel(extModelDy.getLong("id"));
    }

    private static DynamicObject getExtModel(Long modelId, String extModelNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", extModelNumber);
        return QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.number", qFilter.toArray());
    }

    /**
     * 填充数据
     */
    private void fillData(List<String> allCols, List<Map<String, String>> selectDimCell) {
        // Rows are built while the model is in init mode, and the entry is refreshed on the view
        // only after endInit.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        getView().setVisible(false, "id", "adjid");
        bulidEntry(allCols, selectDimCell);
        model.endInit();
        getView().updateView("entryentity");

    }

    /**
     * 填充页面数据
     */
    private void bulidEntry(List<String> allCols, List<Map<String, String>> selectDimCell) {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        String extModelNumber = (String) getFormCustomParam("extModelNumber");
        // A common-type extension group reads bcm_extenddata, any other group reads
        // bcm_extenddata_bus.
        String grouptype = getGrouptypeByExtModelNumber(modelId, extModelNumber);
        String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(grouptype) ?
                "bcm_extenddata" : "bcm_extenddata_bus";
        getPageCache().put(EXTEND_ENTITY, extendEntity);

        // The original row ids come from the selected cells, converted to Long.
        List<Long> extIds = selectDimCell.stream().map(e -> LongUtil.toLong(e.get(EXTROWPKID))).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", extIds);
        StringJoiner selectsJoiner = new StringJoiner(",");
        selectsJoiner.add("id").add("sid");
        allCols.forEach(col -> selectsJoiner.add(col));
        getPageCache().put("selects", selectsJoiner.toString());
        DynamicObjectCollection extDatas = QueryServiceHelper.query(extendEntity, selectsJoiner.toString(), qf.toArray());
        // Keyed by id as a string, so it can be looked up with the raw extrowpkid value from a
        // selected cell.
        Map<String, DynamicObject> id2extData = extDatas.stream().collect(Collectors.toMap(e -> e.getString("id"), e -> e));

        Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");

        // The adjustment process member is derived from the common Process member, and both
        // adjustment searches filter on it.
        String adjProcess = dealProcessAndAudit("Process", commonMember.get("Process"), "");
        Map<Long, DynamicObject> id2adjExtDataByReport = getReportExtData(modelId, extModelNumber, extendEntity, selectsJoiner, extDatas, adjAtMem, commonMember, adjProcess);

        // An adjustment row points to its original through sid, e.g. original id 1001 gives sid
        // "_1001".
        Set<String> extDataSids = extIds.stream().map(id -> "_" + id).collect(Collectors.toSet());
        QFilter qFilter = getAdjExtDataQf(extDataSids, adjProcess, adjAtMem);
        DynamicObjectCollection adjExtDatas = QueryServiceHelper.query(extendEntity, selectsJoiner.toString(), qFilter.toArray());
        // substring(1) strips the underscore, so "_1001" becomes "1001" to match extrowpkid
        // strings; toMap throws if two matching rows share a sid.
        Map<String, DynamicObject> id2adjExtData = adjExtDatas.stream().collect(Collectors.toMap(e -> e.getString("sid").substring(1), e -> e));

        IDataModel model = this.getModel();
        // Rows are filled by loop index 0 to n-1, not by the indexes returned here; the row at
        // index n, which the loop never fills, is deleted at the end.
        int[] rows = model.batchCreateNewEntryRow("entryentity", selectDimCell.size());
        List<String> adjColNums = getAdjColNums();
        for (int i = 0; i < rows.length; i++) {
            Map<String, String> extDataId = selectDimCell.get(i);
            fillData(allCols, id2extData.get(extDataId.get(EXTROWPKID)), model, i);
            // A match by unique-field values takes precedence over a match by sid.
            if (id2adjExtDataByReport.containsKey(LongUtil.toLong(extDataId.get(EXTROWPKID)))) {
                fillAdjExtData(adjColNums, id2adjExtDataByReport.get(LongUtil.toLong(extDataId.get(EXTROWPKID))), model, i);
            } else if (id2adjExtData.containsKey(extDataId.get(EXTROWPKID))) {
                fillAdjExtData(adjColNums, id2adjExtData.get(extDataId.get(EXTROWPKID)), model, i);
            }
        }

        model.deleteEntryRow("entryentity", selectDimCell.size());
    }

    /**
     * Finds adjustment rows whose unique-field values equal those of the original rows, returned
     * as original id to adjustment row. Without cached unique columns it returns an empty map.
     */
    private Map<Long, DynamicObject> getReportExtData(Long modelId, String extModelNumber, String extendEntity, StringJoiner selectsJoiner, DynamicObjectCollection extDatas, String adjAtMem, Map<String, String> commonMember, String adjProcess) {
        List<String> uniqueColNums = getPageCacheByNum(UNIQUE_COL_NUMS);
        if (CollectionUtils.isEmpty(uniqueColNums)) {
            return new HashMap<>(1);
        }
        String showNumber = MemberReader.findModelSNumberById(modelId);
        QFBuilder adjExtDataQf = getAdjExtDataQf(adjProcess, adjAtMem, commonMember, extModelNumber, showNumber, modelId);
        QFBuilder qb = new QFBuilder();
        // Starts from a condition that is never true, so OR-ing one group per original row gives
        // exactly those groups, and no original rows match nothing.
        qb.add("1", "!=", 1);
        // key-唯一性验证值
        Map<String, Long> uniqueNum2Id = new HashMap<>();
        // For each original row this builds an AND of its unique columns and a key from their
        // values appended in order, e.g. "A" and 12 give "A12". A later row with the same key
        // replaces the earlier id.
        for (DynamicObject extData : extDatas) {
            StringBuilder sb = new StringBuilder();
            QFBuilder qfBuilder = new QFBuilder();
            for (String uniqueColNum : uniqueColNums) {
                qfBuilder.and(uniqueColNum, "=", extData.get(uniqueColNum));
                sb.append(extData.get(uniqueColNum));
            }
            qb.or(qfBuilder);
            uniqueNum2Id.put(sb.toString(), extData.getLong("id"));
        }
        adjExtDataQf.and(qb);
        DynamicObjectCollection adjExtDatasByReport = QueryServiceHelper.query(extendEntity, selectsJoiner.toString(), adjExtDataQf.toArray());
        // 利用唯一性验证字段取数据
        Map<String, List<DynamicObject>> uniqueNum2Dy = adjExtDatasByReport.stream().collect(Collectors.groupingBy(data -> {
            StringBuilder sb = new StringBuilder();
            for (String uniqueColNum : uniqueColNums) {
                sb.append(data.get(uniqueColNum));
            }

            return sb.toString();
        }));
        Map<Long, DynamicObject> id2adjExtDataByReport = new HashMap<>();
        for (Map.Entry<String, Long> unique2id : uniqueNum2Id.entrySet()) {
            List<DynamicObject> data = uniqueNum2Dy.get(unique2id.getKey());
            // Only a key with exactly one adjustment row is used, so a match is never ambiguous.
            if (data == null || data.size() != 1) {
                // 数据不存在及存在多条数据时跳过
                continue;
            }
            id2adjExtDataByReport.put(unique2id.getValue(), data.get(0));
        }
        return id2adjExtDataByReport;
    }

    private static String getGrouptypeByExtModelNumber(Long modelId, String extModelNumber) {
        // Resolves the extends model's group number, then that group's type.
        String extendsgroup = getExtGroup(modelId, extModelNumber);

        DynamicObject extGroupByNumber = ExtDimensionHelper.getExtGroupByNumber(modelId, extendsgroup);

        String grouptype = extGroupByNumber.getString("grouptype");

        return grouptype;
    }

    private static String getExtGroup(Long modelId, String extModelNumber) {
        DynamicObject extModelDy = getExtModel(modelId, extModelNumber);
        return extModelDy.getString("extendsgroup.number");
    }

    /**
     * Copies every column of the original row into grid row i and records its id.
     */
    private static void fillData(List<String> allCols, DynamicObject extData, IDataModel model, int i) {

        allCols.forEach(extNum -> {
            Object value = extData.get(extNum);
            // Decimals are shown without trailing zeros in plain notation, e.g. 12.500 gives
            // "12.5" and 1000 gives "1000" instead of "1E+3".
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            model.setValue(extNum, value, i);
        });

        model.setValue("id", extData.get("id"), i);
    }

    /**
     * Writes the adjustable columns of an adjustment row into the suffixed columns of grid row i
     * and records its id as adjid.
     */
    private static void fillAdjExtData(List<String> allCols, DynamicObject adjExtData, IDataModel model, int i) {
        allCols.forEach(extNum -> {
            Object value = adjExtData.get(extNum);
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            model.setValue(extNum + ADJ_COL_SUFFIX, value, i);
        });
        model.setValue("adjid", adjExtData.get("id"), i);
    }


    /**
     * 设置默认值
     */
    private void setDefaultValue(Map<String, IDNumberTreeNode> dim2mem) {
        // For each common member, builds an object of its member model entity with id, number and
        // name, and sets it on the matching header field. The name is passed through
        // dealProcessAndAuditname with adjAtName first.
        ORM orm = ORM.create();
        for (Map.Entry<String, IDNumberTreeNode> entry : dim2mem.entrySet()) {
            String dimModelNum = entry.getKey();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(dimModelNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            memberDyna.set("id", entry.getValue().getId());
            memberDyna.set("number", entry.getValue().getNumber());
            String name = entry.getValue().getName();
            name = dealProcessAndAuditname(entry.getKey(), adjAtName, name);
            memberDyna.set("name", name);

            this.getModel().getDataEntity().set(sugarF7Key(dimModelNum, entry.getValue().getDimNumber()), memberDyna);
        }
    }

    /**
     * On btn_save, writes every grid row's adjustment back to storage, then returns TRUE to the
     * parent and closes the dialog.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            //保存数据
            DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
            String extendEntity = getPageCache().get(EXTEND_ENTITY);
            Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");
            String process = commonMember.get("Process");
            String adjProcess = dealProcessAndAudit("Process", process, "");
            // The audit trail member is read from the view's page cache under ADJUST_AT_MEM.
            String adjAudit = getView().getPageCache().get(ADJUST_AT_MEM);
            List<String> adjColNums = getAdjColNums();
            Set<Long> extIds = datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
            Set<String> extDataSids = extIds.stream().map(id -> "_" + id).collect(Collectors.toSet());

            IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject(extendEntity).getDataEntityType();
            // Loads the originals by the grid id column and the existing adjustment rows by the
            // adjid column, each as a map by id.
            DynamicObject[] extDatas = BusinessDataServiceHelper.load(extIds.toArray(), dataEntityType);
            Map<Long, DynamicObject> id2ExtDy = Arrays.stream(extDatas).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            Set<Long> adjextIds = datas.stream().map(data -> data.getLong("adjid")).collect(Collectors.toSet());
            DynamicObject[] hasAdjExtDatas = BusinessDataServiceHelper.load(adjextIds.toArray(), dataEntityType);
            Map<Long, DynamicObject> id2hasAdjExtDy = Arrays.stream(hasAdjExtDatas).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            List<DynamicObject> adjExtDys = new ArrayList<>(10);
            CloneUtils cloneUtils = new CloneUtils(true, true);
            List<String> numberColNumsWithOutAdj = getNumberColNumsWithOutAdj();
            for (DynamicObject data : datas) {
                long id = data.getLong("id");
                long adjId = data.getLong("adjid");
                // A row whose adjid is among the loaded adjustment rows is updated in place;
                // otherwise a row with a loaded original gets a new adjustment row.
                if (id2hasAdjExtDy.containsKey(adjId)) {
                    DynamicObject adjExtDy = id2hasAdjExtDy.get(adjId);
                    for (String colNum : adjColNums) {
                        String value = data.getString(colNum + ADJ_COL_SUFFIX);
                        // Adjustment text that is not a number leaves the stored value as it is.
                        if (NumberUtils.isNumber(value)) {
                            adjExtDy.set(colNum, new BigDecimal(value));
                        }
                    }
                    adjExtDys.add(adjExtDy);
                } else if (extIds.contains(id)) {
                    // The new adjustment row starts as a clone of the original row.
                    DynamicObject adjExtDy = (DynamicObject) cloneUtils.clone(dataEntityType, id2ExtDy.get(id));
                    for (String colNum : adjColNums) {
                        String value = data.getString(colNum + ADJ_COL_SUFFIX);
                        if (NumberUtils.isNumber(value)) {
                            adjExtDy.set(colNum, new BigDecimal(value));
                        }
                    }
                    // Numeric columns not open to adjustment are zeroed in the new row;
                    // non-numeric columns keep the cloned values.
                    for (String colNum : numberColNumsWithOutAdj) {
                        adjExtDy.set(colNum, 0);
                    }
                    // Process, audit trail and sid mark the clone as the adjustment of the
                    // original, so bulidEntry finds it again by sid.
                    adjExtDy.set("process", adjProcess);
                    adjExtDy.set("audittrail", adjAudit);
                    adjExtDy.set("sid", "_" + id);
                    adjExtDys.add(adjExtDy);
                }
            }
            // All changed and new adjustment rows are saved in one call, and only if there is at
            // least one.
            if (!adjExtDys.isEmpty()) {
                BusinessDataWriter.save(dataEntityType, adjExtDys.toArray());
            }

            // 返回关闭页面，重新装载界面
            this.getView().returnDataToParent(Boolean.TRUE);
            //关闭弹窗界面
            this.getView().close();

        }
    }

    /**
     * Matches adjustment rows by sid and by the adjustment process and audit trail members.
     */
    private static QFilter getAdjExtDataQf(Set<String> extDataSids, String adjProcess, String adjAudit) {
        QFilter deleteQf = new QFilter("sid", "in", extDataSids);
        deleteQf.and("process", "=", adjProcess);
        deleteQf.and("audittrail", "=", adjAudit);
        return deleteQf;
    }

    /**
     * Filters by the model's show number, the extends model number, the common dimension members,
     * and the adjustment process and audit trail, each dimension on its mapped storage column.
     */
    private static QFBuilder getAdjExtDataQf(String adjProcess, String adjAudit, Map<String, String> commonMember, String dataModel, String showNumber, Long modelId) {
        String extGroup = getExtGroup(modelId, dataModel);
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extGroup);
        Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(commonMember.keySet().toArray(new String[0]));
        QFBuilder qfBuilder = new QFBuilder();
        QFilter qf = new QFilter("modelnumber", "=", showNumber);
        qf.and("datamodel", "=", dataModel);
        for (String dim : DIMS) {
            qf.and(dimsFieldMapped.get(dim), "=", commonMember.get(dim));
        }
        qf.and(dimsFieldMapped.get("Process"), "=", adjProcess);
        qf.and(dimsFieldMapped.get("AuditTrail"), "=", adjAudit);
        qfBuilder.add(qf);
        return qfBuilder;
    }

    private List<String> getAdjColNums() {
        return getPageCacheByNum(ADJ_COL_NUMS);
    }

    private List<String> getNumberColNumsWithOutAdj() {
        return getPageCacheByNum(COL_NUMS_WITHOUT_ADJ);
    }

    /**
     * Returns an empty list when nothing is cached under the key, otherwise the deserialized
     * column list.
     */
    private List<String> getPageCacheByNum(String key) {
        String cloNamesCache = getPageCache().get(key);
        if (StringUtil.isEmptyString(cloNamesCache)) {
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }

    /**
     * Reads the selected ext field numbers passed by the caller as a serialized list; with none
     * passed, no numeric column is adjustable.
     */
    private List<String> getSelectColNums() {
        String selects = (String) getFormCustomParam("selects");
        if (StringUtil.isEmptyString(selects)) {
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(selects);
    }


}
