/*
 * Validates the dimension-combination columns of an import row and turns their cells into
 * member-range entries that are attached to the row as "existingDmEntry". On the first call it
 * loads the model's dimensions and their template column names, once per validator instance. Each
 * row then passes three stages: an id check, a rejection of filled combination columns that this
 * model has no dimension for, and the building of entries. To build an entry, the cell is split
 * into items, the matching members or property values are queried, and scope-coded JSON is
 * produced. Query results are cached per item set, member form, model and dimension.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.export.EffectiveDimensionEnum;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * Class description: 维度有效组合校验，校验导入行中的维度组合列，并构建维度成员范围分录
 */
public class DimensionEffectiveCombinationValidator extends AbstractDimensionImportValidator {
    /**
     * Column names taken from every EffectiveDimensionEnum value. Only data columns in this set go
     * through the existence check in creatDmEntry.
     */
    private static Set<String> ALLOW_DIMENSION_COLS = Arrays.stream(EffectiveDimensionEnum.values())
            .map(x -> x.getColName()).collect(Collectors.toSet());

    /**
     * Stays null until the first validate call loads it. The field is volatile so the
     * double-checked load can be read without taking the lock.
     */
    private volatile DynamicObject[] allDimensions = null;

    /**
     * Template column names of the loaded dimensions, looked up through each dimension's short
     * number.
     */
    private Set<String> effectiveCols = null;

    /**
     * 为提高性能使用，利用缓存entryBuildCache构建EntryList
     */
    private Map<String, JSONArray> entryBuildCache = Collections.synchronizedMap(new HashMap<>(16));

    /**
     * Loads the dimensions lazily, then either returns the first error from creatDmEntry or stores
     * the built entry list on the row and reports success.
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (Objects.isNull(allDimensions)) {
            synchronized (this) {
                if (Objects.isNull(allDimensions)) {
                    DynamicObject[] dimensions = loadDimension();
                    // 获取导入文件的字段名
                    effectiveCols = Arrays.stream(dimensions).map(x -> {
                        // 维度简称
                        String sName = x.getString("shortnumber");
                        DimShortNumAndFieldMap dimShortNumAndFieldMap = BatchImportReadOnlyCache.getDimShortNumAndFieldMap(String.valueOf(getModelId()));
                        return dimShortNumAndFieldMap.getColFieldByDimShortNumber(sName);
                    }).collect(Collectors.toSet());
                    // Assigned last, after effectiveCols. The volatile write therefore also
                    // publishes the column set, so a thread that sees allDimensions as non-null
                    // also sees effectiveCols.
                    allDimensions = dimensions;
                }
            }
        }
        // 构建维度成员范围分录
        Pair<String, List<Map<String, Object>>> entryResult = creatDmEntry(bill);
        // A non-empty first value of the pair is an error message, and its list is null. Otherwise
        // the list holds one map for each filled dimension column.
        if (StringUtils.isNotEmpty(entryResult.p1)) {
            return Optional.of(entryResult.p1);
        }
        RowDataExtUtil.addExtObject(bill, entryResult.p2, "existingDmEntry");
        return Optional.empty();
    }

    private static String NUMBER_MARK = "number";

    private static String NAME_MARK = "name";

    private static String PID_MARK = "pid";

    private static String ID_MARK = "id";

    private static String DIMENSION_MARK = "dimension";

    private static String MODEL_MARK = "model";

    private static String EMPTY_STRING = "";

    private static String COLON_STRING = ":";

    private static String LEFT_BRACKETS = "(";

    private static String RIGHT_BRACKETS = ")";

    /**
     * The same three columns are read from members, properties and property values, so they can be
     * mapped the same way.
     */
    private static String SELECT_PROPERTIES = "id,name,number";

    /**
     * 创建维度成员范围
     **/
    private Pair<String, List<Map<String, Object>>> creatDmEntry(ImportBillData billData) {
        Map<String, Object> data = billData.getData();
        //成员ID无效时
        if (!RowDataExtUtil.isIdValid(billData)) {
            // An invalid row id ends validation before any combination column is read.
            return new Pair<>(ResManager.loadKDString("异常数据，成员不存在。",
                    "DimensionEffectiveCombinationValidator_0",
                    "fi-bcm-formplugin"),
                    null);
        }
        // A combination column counts as filled only when its value is non-null and its text is
        // non-empty. Blank columns pass even when the model lacks that dimension.
        for (String col : data.keySet().stream().filter(col -> ALLOW_DIMENSION_COLS.contains(col)).collect(Collectors.toSet())) {
            Object colValue = data.get(col);
            if (Objects.nonNull(colValue) && StringUtils.isNotEmpty(colValue.toString())
                    && !effectiveCols.contains(col)) {
                return new Pair<>(String.format(
                        ResManager.loadKDString("当前体系中不存在有效组合“%s”。 ",
                                "DimensionEffectiveCombinationValidator_1",
                                "fi-bcm-formplugin")
                        , col), null);
            }
        }
        List<Map<String, Object>> dynamicObjectList = new ArrayList<>(16);
        // seq starts at 1 and grows only for dimensions whose column has a value. Entries are
        // therefore numbered without gaps, in dseq order, because loadDimension sorts by dseq.
        int seq = 1;
        for (DynamicObject dyn : allDimensions) {
            //获取模板的字段名，通过比对模板字段的简称可以获取到
            String sName = dyn.getString("shortnumber");
            DimShortNumAndFieldMap dimShortNumAndFieldMap = BatchImportReadOnlyCache.getDimShortNumAndFieldMap(String.valueOf(getModelId()));
            String value = dimShortNumAndFieldMap.getColFieldByDimShortNumber(sName);
            //科目模板中包含此列，且此列不为空时
            if (data.containsKey(value) && data.get(value) != null) {
                //成员范围的成员
                String singCellValue = (String) data.get(value);
                // The cell is cast to String, so these columns are expected to hold text.
                List<String> entryList = getListFromValue(singCellValue);
                Map<String, Object> singMap = new HashMap<>(8);
                //根据成员编码获取成员范围
                JSONArray entry = getEntryStrFromCache(entryList, dyn.getString("memberform"), getModelId(), dyn.getLong(ID_MARK));
                // Null means the query found no member at all for the items. If some rows are
                // found but no item key matches them, the result is an empty array and no error is
                // raised.
                if (Objects.isNull(entry)) {
                    return new Pair<>(String.format(
                            ResManager.loadKDString("%s列的自定义维度组合设置值异常，请检查后重新输入。",
                                    "DimensionEffectiveCombinationValidator_3",
                                    "fi-bcm-formplugin")
                            , value), null);
                }
                // The range is stored as JSON text, together with the dimension object and its
                // sequence number.
                singMap.put("dm_val", entry.toJSONString());
                singMap.put("dm_dim", dyn);
                singMap.put("seq", seq);
                seq++;
                dynamicObjectList.add(singMap);
            }
        }
        return new Pair<>(null, dynamicObjectList);
    }

    /**
     * 从缓存中获取EntryStr
     */
    private JSONArray getEntryStrFromCache(List<String> entryList, String mark, long modelId, long dimensionId) {
        // Sorting makes the cache key independent of item order. For example, "B;A" and "A;B" both
        // produce "entry:A|B_…". The sort also changes the list in place, so the JSON follows the
        // sorted order.
        Collections.sort(entryList);
        String cacheKey = String.format("entry:%s_mark:%s_model:%s_dimension:%s",
                CollectionUtils.isEmpty(entryList) ? "" : String.join("|", entryList), mark, modelId, dimensionId);
        // The map alone makes each single call atomic. Checking again inside the lock keeps two
        // threads from building the same key twice.
        if (!entryBuildCache.containsKey(cacheKey)) {
            synchronized (this) {
                if (!entryBuildCache.containsKey(cacheKey)) {
                    JSONArray entryResult = getEntryStr(entryList, mark, modelId, dimensionId);
                    entryBuildCache.put(cacheKey, entryResult);
                }
            }
        }
        return entryBuildCache.get(cacheKey);
    }


    private DynamicObject[] loadDimension() {
        QFilter modelFilter = new QFilter(MODEL_MARK, "=", getModelId());
        // The type filter matches dimensions whose number is in AccountMemberUtil.dimMapNumbers or
        // whose fieldmapped value is not empty. The or mutates typeFilter itself, and the result
        // is then combined by AND with the model filter.
        QFilter typeFilter = new QFilter(NUMBER_MARK, "in", AccountMemberUtil.dimMapNumbers);
        typeFilter.or(new QFilter("fieldmapped", "!=", ""));
        return BusinessDataServiceHelper.load("bcm_dimension",
                "id,dseq,isuseddataperm,masterid,memberform,membermodel,name,number,shortnumber",
                new QFilter[]{modelFilter, typeFilter}, "dseq");
    }

    private JSONArray getEntryStr(List<String> entryList, String mark, long modelId, long dimensionId) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL_MARK, "=", modelId);

        // Extracts the member number from a wrapped item, taking the text between the first "("
        // and the first ")". For example, "Child(1001)" becomes "1001". Items without both
        // brackets are only trimmed.
        List<String> sList = new ArrayList<>(entryList.size());
        for (String s : entryList) {
            s = s.trim();
            sList.add(s.contains(LEFT_BRACKETS) && s.contains(RIGHT_BRACKETS) ? s.substring(s.indexOf(LEFT_BRACKETS) + 1, s.indexOf(RIGHT_BRACKETS)) : s);
        }
        DynamicObjectCollection objects;
        //包含“：”说明属性自定义维度成员
        String pId = EMPTY_STRING;
        String pNumber = EMPTY_STRING;
        String pName = EMPTY_STRING;
        // Only the first item decides whether the whole list is read as property values
        // ("property:value") or as plain member numbers.
        if (sList.get(0).contains(COLON_STRING)) {
            List<String> tempList = new ArrayList<>(sList.size());
            for (int i = 0; i < sList.size(); i++) {
                String tempNumber = sList.get(i);
                // In property mode, items without a colon are skipped. pNumber ends up as the
                // prefix of the last colon item, so "P1:V2" gives pNumber "P1" and queries value
                // "V2".
                if (tempNumber.contains(COLON_STRING)) {
                    pNumber = tempNumber.split(COLON_STRING)[0];
                    tempList.add(tempNumber.split(COLON_STRING)[1]);
                }
            }
            qf.add(DIMENSION_MARK, "=", dimensionId);
            qf.add(NUMBER_MARK, "=", pNumber);
            // qf already holds the model filter, so the property is looked up by model, dimension
            // and number. If it is not found, pId and pName stay empty.
            DynamicObject dyo = QueryServiceHelper.queryOne("bcm_definedproperty", SELECT_PROPERTIES, qf.toArray());
            if (dyo != null) {
                pId = Long.toString(dyo.getLong(ID_MARK));
                pName = dyo.getString(NAME_MARK);
            }
            objects = QueryServiceHelper.query("bcm_definedpropertyvalue", SELECT_PROPERTIES, creatBuilder(modelId, dimensionId, tempList).toArray());
        } else {
            qf.add(NUMBER_MARK, "in", sList);
            // In member mode, the entity named by the dimension's memberform is queried by model
            // and member numbers.
            objects = QueryServiceHelper.query(mark, SELECT_PROPERTIES, qf.toArray());
        }
        // An empty result returns null, which creatDmEntry reports as an invalid combination
        // setting for the column.
        if (objects.size() == 0) {
            return null;
        }
        Map<String, Map<String, String>> dynamicObjectMap = new HashMap<>(entryList.size());
        for (DynamicObject dynamicObject : objects) {
            Map<String, String> tempMap = new HashMap<>(8);
            // In property mode the key is rebuilt as "P1:V2", so it matches the extracted item
            // text in the loop below.
            String tempNumber = EMPTY_STRING.equals(pNumber) ? dynamicObject.getString(NUMBER_MARK)
                    : pNumber + COLON_STRING + dynamicObject.getString(NUMBER_MARK);
            tempMap.put(NUMBER_MARK, tempNumber);
            // The name gets the property number as a prefix only when the property record was
            // found.
            tempMap.put(NAME_MARK, EMPTY_STRING.equals(pName) ? dynamicObject.getString(NAME_MARK) : pNumber + COLON_STRING + dynamicObject.getString(NAME_MARK));
            tempMap.put(ID_MARK, dynamicObject.getString(ID_MARK));
            tempMap.put(PID_MARK, pId);
            dynamicObjectMap.put(tempNumber, tempMap);
        }
        JSONArray jsonArray = new JSONArray();
        // pNumber is reused here as the lookup key for each item. Items that have no matching row
        // are dropped silently.
        for (String s : entryList) {
            s = s.trim();
            // Items are trimmed here as well as before the query, so a padded item is queried and
            // matched by key after trimming.
            pNumber = s.contains(LEFT_BRACKETS) && s.contains(RIGHT_BRACKETS) ? s.substring(s.indexOf(LEFT_BRACKETS) + 1, s.indexOf(RIGHT_BRACKETS)) : s;
            if (dynamicObjectMap.containsKey(pNumber)) {
                JSONObject valueJson;
                // The item prefix sets the range scope. For example, "Descendant(1001)" gives key
                // "1001" with scope "40", and a bare "1001" gives "10". The prefix match is
                // case-sensitive.
                if (s.startsWith("Child")) {
                    valueJson = creatJsonObject("20", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Ichild")) {
                    valueJson = creatJsonObject("30", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Descendant")) {
                    valueJson = creatJsonObject("40", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Hierarchy")) {
                    valueJson = creatJsonObject("50", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Sibling")) {
                    valueJson = creatJsonObject("60", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Isibling")) {
                    valueJson = creatJsonObject("70", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Base")) {
                    valueJson = creatJsonObject("90", dynamicObjectMap.get(pNumber));
                } else {
                    valueJson = creatJsonObject("10", dynamicObjectMap.get(pNumber));
                }
                jsonArray.add(valueJson);
            }
        }
        return jsonArray;
    }

    private QFBuilder creatBuilder(long modelId, Long dimensionId, List<String> lNumber) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL_MARK, "=", modelId);
        qfBuilder.add(DIMENSION_MARK, "=", dimensionId);
        qfBuilder.add(NUMBER_MARK, "in", lNumber);
        return qfBuilder;
    }


    /**
     * Copies number, name, pid and id from the mapped row, and adds the scope code.
     */
    private JSONObject creatJsonObject(String scope, Map<String, String> dynamicObject) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(NUMBER_MARK, dynamicObject.get(NUMBER_MARK));
        jsonObject.put("scope", scope);
        jsonObject.put(NAME_MARK, dynamicObject.get(NAME_MARK));
        jsonObject.put(PID_MARK, dynamicObject.get(PID_MARK));
        jsonObject.put(ID_MARK, dynamicObject.get(ID_MARK));
        return jsonObject;
    }

    /**
     * Splits the cell on ";". For example, "A;B" gives [A, B], and trailing empty pieces are
     * dropped by String.split. A value with no semicolon becomes a one-element list. Both list
     * kinds allow the in-place sort in getEntryStrFromCache.
     */
    private List<String> getListFromValue(String entryValue) {
        List<String> list = new ArrayList<>(2);
        if (entryValue.contains(";")) {
            return Arrays.asList(entryValue.split(";"));
        } else {
            list.add(entryValue);
            return list;
        }
    }
}
