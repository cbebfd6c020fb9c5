/*
 * Builds two id-keyed views of the members of one dimension in one model, then compares them field
 * by field for the import diff screen. The first view comes from the database: getFieldFormDB
 * loads the members, walks them in tree order and turns each into a JSONObject whose entries,
 * custom properties, permissions and permission class are flattened into the text form an import
 * row uses. The second view, from getFieldFormImportExcel, holds the rows that the import stored
 * in the application cache. The fillPageField methods take one member from each view and, for a
 * field that differs, append a field label plus an old and a new value to three caller-owned
 * lists, which appendStr later joins into cell text. modelId, dimensionId, entityName and time are
 * the shared state; time may start null and is then filled once from the cache.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 维度成员导入界面的比较数据工具类
 */
public abstract class AbstractDiffShowModel {

    /**
     * Row columns that setNoneNotShow walks; only "number" and "diffstatus" match a branch there,
     * so "name" is never copied. The list is immutable, so callers of getEntryFields cannot change
     * it.
     */
    private final static List<String> entryFields = ImmutableList.of(
        "number",
        "name",
        "diffstatus"
    );

    /**
     * Columns common to every member type, used as the prefix of each per-type select list below;
     * it is protected so subclasses can use the same base column set.
     */
    protected final static String sameFieldString = "number, name,simplename,longnumber,storagetype,description," +
            "dpropertyid1, dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6," +
            "dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";
    /**
     * Beyond the common columns, this loads the three change-record entries and their sub-fields,
     * which getJsonObject flattens into text, and entitypart, whose isouterorg replaces the
     * member's own value.
     */
    private static final String EntitySelectField = sameFieldString + ",isinnerorg,isouterorg"
            + ",isindependentorg" + ",parent" + ",orgcode,entitypart,aggoprt,ctrlorg,currency"
            + ",isclearorg,dimension,cslscheme" + ",sectoryclass,namechangerds,currencychangerds"
            + ",bizchangerds,copyfrom" + ",entitypart,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate"
            + ",namechangerds,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate"
            + ",currencychangerds,currencychangerds.currencyrds,currencychangerds.currencyrds.number,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate";
    /**
     * dm_entry with dm_val and dm_dim feeds the combination columns built in getJsonObject, and
     * accountpart feeds isaccountoffset in setDynValue.
     */
    private static final String AccountSelectField = sameFieldString + ",entryrate,parent,"
            +"aggoprt,accounttype,drcrdirect,datatype,exchange,isparticipmerge,dimension" + ",isaccountoffset"
            + ",iscaltype,effectivecombinationat,effectivecombinationct,effectivecombinationic,effectivecombinationmg,effectivecombinationds"
            + ",effectivecombinationc1,effectivecombinationc2,effectivecombinationc3,effectivecombinationc4"
            + ",effectivecombinationc5,effectivecombinationc6,enumitem,bizchangerds,sectoryclass,copyfrom"
            + ",accountpart,dm_entry,dm_val,dm_dim,dm_entry.seq"
            + ",bizchangerds,bizchangerds.bizeffdate,bizchangerds.bizexpdate";
    /**
     * Columns for the audit-trail member type: the common set plus parent, aggregation, data
     * source, shielded dimensions and the permission-class and copy-source fields.
     */
    private static final String AuditTrailSelectField = sameFieldString + ",parent,aggoprt,dimension,datasource,shielddim,sectoryclass,copyfrom";
    /**
     * Columns for the change-type member type, including the change way and the merge and exchange
     * flags that fillPageField turns into labels.
     */
    private static final String ChangeTypeSelectField = sameFieldString + ",aggoprt,changeway,isyearendchargeagaint"
            + ",parent,dimension,datatype,ismerge,isexchange,enumitem,sectoryclass,copyfrom";
    private static final String UserDefinedSelectField = sameFieldString + ",parent,aggoprt,datatype,description,dimension"
            + ",enumitem,sectoryclass,copyfrom";
    private static final String ICOSelectField = sameFieldString + ",parent,aggoprt,datatype,"
            + "description,dimension,sectoryclass,copyfrom";
    private static final String ExtOSelectField = sameFieldString + ",parent,datatype,"
            + "description,dimension,sectoryclass,copyfrom,enumitem"
            + ",grouptype,isparticipmerge,isaccountoffset,exchange" + ",entryrate,permclass";
    /**
     * Stored entryrate codes "0" to "5" mapped to localized labels; fillPageField swaps both sides
     * to these labels before comparing, so only these six codes get a label.
     */
    private static final Map<String,String> entryExchange=new ImmutableMap.Builder<String,String>()
            .put("0", ResManager.loadKDString("不折算","AbstractDiffShowModel_0","fi-bcm-formplugin",new Object[0]))
            .put("1",ResManager.loadKDString("期末汇率","AbstractDiffShowModel_1","fi-bcm-formplugin",new Object[0]))
            .put("2",ResManager.loadKDString("平均汇率","AbstractDiffShowModel_2","fi-bcm-formplugin",new Object[0]))
            .put("3",ResManager.loadKDString("自定义汇率","AbstractDiffShowModel_3","fi-bcm-formplugin",new Object[0]))
            .put("4",ResManager.loadKDString("汇率为1","AbstractDiffShowModel_4","fi-bcm-formplugin",new Object[0]))
            .put("5",ResManager.loadKDString("历史汇率","AbstractDiffShowModel_5","fi-bcm-formplugin",new Object[0]))
            .build();
    /**
     * Model whose members are loaded and whose permission, property and short-number data are
     * read.
     */
    protected long modelId;

    protected long dimensionId;

    /**
     * Member entity name; it picks the select list, names the metadata used for field labels and
     * filters the permission rows.
     */
    protected String entityName;

    /**
     * Suffix of the import cache key; when null at construction it is filled from the cache by
     * getFieldFormImportExcel.
     */
    protected String time;

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public String getEntityName() {
        return entityName;
    }

    public AbstractDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.entityName = entityName;
        this.time = time;
    }

    /**
     * Result keys are member ids as strings, the same form used by getFieldFormImportExcel, so a
     * caller can look up both sides with one id.
     */
    public Map<String, JSONObject> getFieldFormDB() {
        DynamicObject[] dysFromDB = queryDBDataForCompare(modelId, dimensionId, entityName);
        return getSameFormatData(entityName, dysFromDB, modelId, dimensionId);
    }

    /**
     * 查询导入后的缓存数据
     */
    public Map<String, Map> getFieldFormImportExcel() {
        // 获取导入解析的数据
        if (time == null) {
            // The stored import time is read and then removed, so it is handed over once; a later
            // instance built without a time gets null here and builds a key ending in "null".
            time = (String) AppCacheServiceHelper.get("view_import_time");
            AppCacheServiceHelper.remove("view_import_time");
        }

        // The key joins a fixed prefix, the current user id, the dimension id and the time, so a
        // user with id 7 on dimension 9 with time "t" reads "dim_import_ret179t".
        Object importExcelData = AppCacheServiceHelper.get("dim_import_ret1" + RequestContext.get().getUserId() + dimensionId + time);
        Set<Map> billDataSet = null;
        if (importExcelData != null) {
            // The cached value is JSON text of an array of row objects, read back as a raw Set of
            // Maps, one Map per parsed import row.
            billDataSet = JacksonUtils.fromJson(importExcelData.toString(), Set.class);
        }
        Map<String, Map> ans = new HashMap<>(16);
        // 根据id，来获取导入的数据
        if (billDataSet != null) {
            for (Map importBillData : billDataSet) {
                // Rows are keyed by the string form of their "id"; a row without an id lands under
                // "null", and a later row with an id already seen replaces the earlier one.
                ans.put(importBillData.get("id") + "", importBillData);
            }
        }
        return ans;
    }

    /**
     * 将节点的对比值填充到行对象，由子类实现
     */
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB, Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
    }

    /**
     * 判断节点是否应该展示到差异界面上
     * @return true: 不应该展示.false:应该展示
     */
    protected boolean setNoneNotShow(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB, Map<String, Map> dysFromExcel) {
        // Every node whose diffstatus is not "override", ignoring case and including a null
        // status, gets true and a row filled only with its number, status, id, group flag and
        // parent; an override node gets false and rowObj is left untouched.
        boolean notShow = false;
        String status = (String) node.getPropExtend("diffstatus");
        if (!"override".equalsIgnoreCase(status)) {
            notShow = true;
        }
        if (notShow) {
            DynamicObject dyn = node.getDyn();
            JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
            Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
            for (String field : entryFields) {
                if ("number".equals(field)) {
                    // The number comes from the node's own data object, not from either compared
                    // map.
                    rowObj.set("number", dyn.getString("number"));
                } else if ("diffstatus".equals(field)) {
                    rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                }
            }
            rowObj.set("id", node.getId());
            // A node with children is marked as a group row.
            rowObj.set("isgroupnode", !node.isLeaf());
            rowObj.set("pid", node.getParent());
        }

        return notShow;
    }

    /**
     * 查询一个维度里面的所有对应类型的数据
     **/
    protected DynamicObject[] queryDBDataForCompare(long modelId, long dimensionId, String entityName) {
        // getSelectField yields null for any entity name not in its switch, so only the listed
        // member types get a chosen column set.
        String selectField = getSelectField(entityName);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension.id", "=", dimensionId);
        // Both filters apply together, so only members of this model and this dimension are
        // loaded.
        return BusinessDataServiceHelper.load(entityName, selectField, qfBuilder.toArray());
    }

    /**
     * DynamicObject 转json对象
     * @param extendData 实体类型
     * @param arrSeq     数据集合
     * @return id-JSONObject
     */
    protected Map<String, JSONObject> getSameFormatData(String extendData, DynamicObject[] arrSeq, long modelId, long dimensionId) {
        Map<String, JSONObject> ans = new HashMap<>(16);
        List<DynamicObject> exportList = new ArrayList<>(10);

        //按树顺序收集数据
        setDynValue(arrSeq, extendData, exportList);

        // These ids limit the custom-property query in getIdPropertyMap to the members being
        // converted.
        List<Long> ids = exportList.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // Maps each shared member id to the id of a non-shared member with the same number, so
        // shared copies can show the permission class of their stored member.
        Map<Long, Long> shareIdToStorageIdMap = getShareToStorageId(exportList);

        //自定义属性 拼接
        Map<Long, String> idPropertyMap = getIdPropertyMap(extendData, ids, modelId, dimensionId);
        Map<Long, String> idPermMap = getIdPermMap(extendData, ids, modelId);
        // Consolidation schemes loaded in getJsonObject are kept here by scheme id, so each scheme
        // is loaded at most once per call.
        Map<Long, DynamicObject> schemeParent = new HashMap<>();

        Map<Long, DynamicObject> id2permClass = null;
        // Period and fiscal-year trees skip the permission-class lookup; id2permClass then stays
        // null and getJsonObject leaves sectoryclass as loaded.
        if (
                !"bcm_periodmembertree".equalsIgnoreCase(extendData)
                        && !"bcm_fymembertree".equalsIgnoreCase(extendData)) {
            id2permClass = getThisDimensionMemberPermClass(modelId, extendData);
        }
        //[绑定字段，短编码]
        DimShortNumAndFieldMap dimShortNumAndFieldMap = new DimShortNumAndFieldMap(modelId);
        for (DynamicObject dyn : exportList) {
            JSONObject jsonObject = getJsonObject(extendData, idPropertyMap, idPermMap, schemeParent, dyn, dimShortNumAndFieldMap, id2permClass, shareIdToStorageIdMap);
            // Each member is stored under its id string, matching the keys of the import view.
            ans.put(jsonObject.get("id") + "", jsonObject);
        }
        // The user-defined short-number cache is emptied once all members are converted, so later
        // calls do not reuse its entries.
        UserDefinedDimShortNumAndFieldMapCache.clear();

        return ans;
    }

    /**
     * 获取json对象
     */
    private JSONObject getJsonObject(String extendData, Map<Long, String> idPropertyMap, Map<Long, String> idPermMap, Map<Long, DynamicObject> schemeParent, DynamicObject dyn, DimShortNumAndFieldMap dimShortNumAndFieldMap, Map<Long, DynamicObject> id2permClass, Map<Long, Long> shareIdToStorageIdMap) {
        // The platform serializer writes the member to JSON and fastjson reads it back, so fields
        // can be replaced in place by the text forms an import row holds.
        String f = SerializationUtils.toJsonString(dyn);
        JSONObject jsonObject = (JSONObject) JSONObject.parse(f);
        //修改科目的维度父类值 和 集合类型的值
        if ("bcm_accountmembertree".equals(extendData)) {
            // For accounts "value" is always blanked, so that field never carries a database value
            // into the comparison.
            jsonObject.put("value", "");
            // Empty combination entries serialize as "[]" and are skipped; each other entry with a
            // non-empty dm_val becomes one column value.
            if (!jsonObject.get("dm_entry").toString().equals("[]")) {
                JSONArray dmEntryArr = (JSONArray) jsonObject.get("dm_entry");
                if (null != dmEntryArr && dmEntryArr.size() != 0) {
                    dmEntryArr.forEach(dmEntry -> {
                        JSONObject dmEntryObject = (JSONObject) dmEntry;
                        if (dmEntryObject.size() != 0) {
                            // dm_val holds JSON array text of {number, scope} items;
                            // getCombination turns it into a formula string.
                            String tempJson = (String) dmEntryObject.get("dm_val");
                            if (!"".equals(tempJson)) {
                                //解析组合值
                                JSONArray dmvalJsom = JSONArray.parseArray(tempJson);
                                //获取组合字符串
                                String str = getCombination(dmvalJsom);
                                //获取短编码
                                JSONObject dmDimObj = (JSONObject) dmEntryObject.get("dm_dim");
                                String shortNumber = (String) dmDimObj.get("shortnumber");
                                //获取映射字段
                                String colName = dimShortNumAndFieldMap.getColFieldByDimShortNumber(shortNumber);
                                //放入jsonObject中
                                if (colName != null) {
                                    // With dm_val
                                    // [{"number":"A","scope":"20"},{"number":"B","scope":"10"}],
                                    // the column gets "Child(A);B", the trailing separator having
                                    // been removed.
                                    jsonObject.put(colName, str);
                                }
                            }
                        }
                    });
                }
            }
            //业务变更记录具体拼接
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            // Each non-empty entry adds "effective,expiry;" plus a newline, keeping only the text
            // before the first space of each date; an entry with only an effective date gives
            // "X,;" and a newline.
            if (!jsonObject.get("bizchangerds").toString().equals("[]")) {
                StringBuilder excelBiz = new StringBuilder();
                //判断是否为空
                if (bizChangeRdsEntryArr != null && bizChangeRdsEntryArr.size() != 0) {
                    bizChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject bizEntryObject = (JSONObject) Entry;
                        if (bizEntryObject.size() != 0) {
                            String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                            String bizExpDate = (String) bizEntryObject.get("bizexpdate");
                            if (!StringUtils.isEmpty(bizEffDate)) {
                                excelBiz.append(bizEffDate.split(" ")[0]).append(",");
                            }
                            if (!StringUtils.isEmpty(bizExpDate)) {
                                excelBiz.append(bizExpDate.split(" ")[0]);
                            }
                            excelBiz.append(";\n");
                        }
                    });
                }
                // The entry array is replaced by the flat string so it can be compared with the
                // text an import row holds.
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
        }

        //修改公司的组织集合类型的值
        if ("bcm_entitymembertree".equals(extendData)) {
            JSONObject cslscheme = (JSONObject) jsonObject.get("cslscheme");
            if (cslscheme != null) {
                jsonObject.put("cslscheme", cslscheme);
                DynamicObject group;
                // The scheme is loaded on first sight and cached; its parent, serialized in key
                // order, becomes cslschemegroup.
                if (schemeParent.get(cslscheme.getLong("id")) == null) {
                    group = BusinessDataServiceHelper.loadSingle(cslscheme.getLong("id"), "bcm_cslscheme");
                    schemeParent.put(cslscheme.getLong("id"), group);
                } else {
                    group = schemeParent.get(cslscheme.getLong("id"));
                }
                jsonObject.put("cslschemegroup", JSONObjectUtil.parseObjectOrder(SerializationUtils.toJsonString(group.get("parent"))));
            }

            // When the member has an entitypart, that part's isouterorg replaces the member's own
            // flag in the compared data.
            DynamicObject entitypart = dyn.getDynamicObject("entitypart");

            if(entitypart != null){
                jsonObject.put("isouterorg", dyn.get("entitypart.isouterorg"));
            }
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            // Entity business changes use the same layout as accounts with the change type in
            // front, e.g. "T,X,Y;" and a newline for type T.
            if (!jsonObject.get("bizchangerds").toString().equals("[]")) {
                StringBuilder excelBiz = new StringBuilder();
                if (bizChangeRdsEntryArr != null && bizChangeRdsEntryArr.size() != 0) {
                    bizChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject bizEntryObject = (JSONObject) Entry;
                        if (bizEntryObject.size() != 0) {
                            String changeType = (String) bizEntryObject.get("changetype");
                            String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                            String bizExpDate = (String) bizEntryObject.get("bizexpdate");
                            if (StringUtils.isNotEmpty(changeType)) {
                                excelBiz.append(changeType).append(",");
                            }
                            if (StringUtils.isNotEmpty(bizEffDate)) {
                                excelBiz.append(bizEffDate.split(" ")[0]).append(",");
                            }
                            if (StringUtils.isNotEmpty(bizExpDate)) {
                                excelBiz.append(bizExpDate.split(" ")[0]);
                            }
                            excelBiz.append(";\n");
                        }
                    });
                }
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
            JSONArray nameChangeRdsEntryArr = (JSONArray) jsonObject.get("namechangerds");
            // Each name record adds "name,effective,expiry;" and a newline, where the name is the
            // value stored for the current language's name and becomes empty when absent.
            if (!jsonObject.get("namechangerds").toString().equals("[]")) {
                StringBuilder excelName = new StringBuilder();
                if (nameChangeRdsEntryArr != null && nameChangeRdsEntryArr.size() != 0) {
                    nameChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject nameEntryObject = (JSONObject) Entry;
                        if (nameEntryObject.size() != 0) {
                            Object nameObj = ((JSONObject) nameEntryObject.get("namerds")).get(Lang.get().name());
                            String nameRd = "";
                            if (nameObj != null) {
                                nameRd = nameObj.toString();
                            }
                            String nameEffDate = (String) nameEntryObject.get("nameeffdate");
                            String nameExpDate = (String) nameEntryObject.get("nameexpdate");
                            if (StringUtils.isNotEmpty(nameRd)) {
                                excelName.append(nameRd).append(",");
                            }
                            if (StringUtils.isNotEmpty(nameEffDate)) {
                                excelName.append(nameEffDate.split(" ")[0]).append(",");
                            }
                            if (StringUtils.isNotEmpty(nameExpDate)) {
                                excelName.append(nameExpDate.split(" ")[0]);
                            }
                            excelName.append(";\n");
                        }
                    });
                }
                jsonObject.put("namechangerds", excelName.toString());
            }
            JSONArray currencyChangeRdsEntryArr = (JSONArray) jsonObject.get("currencychangerds");
            // Each currency record adds the currency number, if present, then the dates in the
            // same "a,b,c;" form.
            if (!jsonObject.get("currencychangerds").toString().equals("[]")) {
                StringBuilder excelCurr = new StringBuilder();
                if (currencyChangeRdsEntryArr != null && currencyChangeRdsEntryArr.size() != 0) {
                    currencyChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject currencyEntryObject = (JSONObject) Entry;
                        if (currencyEntryObject.size() != 0) {
                            String currEffDate = (String) currencyEntryObject.get("currencyeffdate");
                            String currExpDate = (String) currencyEntryObject.get("currencyexpdate");
                            if (currencyEntryObject.get("currencyrds") != null) {
                                String currency = ((JSONObject) currencyEntryObject.get("currencyrds")).getString("number");
                                if (StringUtils.isNotEmpty(currency)) {
                                    excelCurr.append(currency).append(",");
                                }
                            }
                            if (StringUtils.isNotEmpty(currEffDate)) {
                                excelCurr.append(currEffDate.split(" ")[0]).append(",");
                            }
                            if (StringUtils.isNotEmpty(currExpDate)) {
                                excelCurr.append(currExpDate.split(" ")[0]);
                            }
                            excelCurr.append(";\n");
                        }
                    });
                }
                jsonObject.put("currencychangerds", excelCurr.toString());
            }
        }

        String idString = jsonObject.getString("id");
        //自定义属性拼接
        String strings = idPropertyMap.get(Long.valueOf(idString));
        Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);
        //自定义属性放置入json对象中
        if (!definedProps.isEmpty()) {
            definedProps.entrySet().stream().forEach(entry -> {
                String newColName = ExportUtil.buildDefinedPropertyColumnName(entry.getKey());
                jsonObject.put(newColName, entry.getValue());
            });
        }

        //存储类型为3时取复制来源成员的id
        Integer storagetype = jsonObject.getInteger("storagetype");
        if (storagetype != null && 3 == storagetype) {
            Map<String, Object> tempMap = (Map<String, Object>) jsonObject.get("copyfrom");
            try {
                idString = Long.toString((Long) tempMap.get("id"));
            } catch (Exception e) {
                idString = jsonObject.getString("id");
            }
        }
        // A member with no permission rows gets no memberpermissions entry.
        String s = idPermMap.get(Long.valueOf(idString));
        if (s != null) {
            jsonObject.put("memberpermissions", s);
        }

        if (id2permClass != null) {
            Long memberId = dyn.getLong("id");
            // A shared member with a known storage member is looked up under the storage member's
            // id, so it shows that member's permission class.
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype")) && shareIdToStorageIdMap.size() > 0 && shareIdToStorageIdMap.get(memberId) != null) {
                memberId = shareIdToStorageIdMap.get(memberId);
            }
            DynamicObject permClass = id2permClass.get(memberId);
            if (permClass != null) {
                // The permission class number replaces whatever sectoryclass held after
                // serialization.
                jsonObject.put("sectoryclass", permClass.getString("number"));
            }

        }


        return jsonObject;
    }

    /**
     * 获得科目组合值
     *
     * @param dmvalJsom json对象
     * @return 组合值
     */
    private String getCombination(JSONArray dmvalJsom) {
        // Each non-null item adds a fragment ending in ";", and the last character is cut off; an
        // empty array, or items whose scopes produce nothing, give null rather than "".
        StringBuilder strBu = new StringBuilder();
        //开始获取组合值
        dmvalJsom.forEach(o -> {
            if (o != null) {
                JSONObject dObject = (JSONObject) o;
                String number = (String) dObject.get("number");
                String scope = (String) dObject.get("scope");
                strBu.append(creatRangeStr(number, scope));
            }
        });
        return strBu.length() == 0 ? null : strBu.substring(0, strBu.length() - 1);
    }

    /**
     * 创建扩展维度范围字段
     */
    private StringBuilder creatRangeStr(String value, String range) {
        // Scope codes 20 to 90 wrap the value in the named function, 10 keeps it bare, and 110 or
        // any other code gives an empty builder; every non-empty result ends in ";", which
        // getCombination and getIdPermMap rely on when cutting the last character.
        StringBuilder str1 = new StringBuilder();
        switch (range) {
            case "10": {
                str1.append(value).append(";");
            }
            break;
            case "20":
                str1.append("Child(").append(value).append(");");
                break;
            case "30":
                str1.append("Ichild(").append(value).append(");");
                break;
            case "40":
                str1.append("Descendant(").append(value).append(");");
                break;
            case "50":
                str1.append("Hierarchy(").append(value).append(");");
                break;
            case "60":
                str1.append("Sibling(").append(value).append(");");
                break;
            case "70":
                str1.append("Isibling(").append(value).append(");");
                break;
            case "90":
                str1.append("Base(").append(value).append(");");
                break;
            case "110": {
                //先不做处理
            }
            break;
            default:
                break;
        }
        return str1;
    }

    /**
     * 获取自定义属性的拼接字符，格式:属性编码:属性值;
     */
    private Map<Long, String> getIdPropertyMap(String entityName, Collection<Long> ids, long modelId, long dimensionId) {
        // The dimension filter is added only when dimensionId is non-zero; with zero, the property
        // values of the whole model are read.
        Map<Long, String> result = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        if (dimensionId != 0) {
            QFilter qf1 = new QFilter("dimension", "=", dimensionId);
            qf = qf.and(qf1);
        }

        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue",
                "id,number,propertyid.number pnumber", new QFilter[]{qf});
        // Property value id mapped to {property number, value number}, so each slot id on a member
        // resolves to a "property:value" pair.
        Map<Long, String[]> propIdValueMap = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            String[] data = new String[2];
            data[0] = dc.getString("pnumber");
            data[1] = dc.getString("number");
            propIdValueMap.put(dc.getLong("id"), data);
        }

        String selectFields = "id,dpropertyid1,dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";
        QFilter qfd = new QFilter("id", "in", ids);
        QFilter[] qfsd = {qfd};
        // The ids filter limits this query to the members collected by setDynValue.
        DynamicObjectCollection dcsd = QueryServiceHelper.query(entityName, selectFields, qfsd);

        for (DynamicObject dyn : dcsd) {
            long id = dyn.getLong("id");
            StringBuilder sb = new StringBuilder();
            for (int propIndex = 1; propIndex <= 10; propIndex++) {
                // Slots are read by position: index 0 is id and indexes 1 to 10 follow the
                // dpropertyid order in selectFields, so that order must not change.
                long propId = dyn.getLong(propIndex);
                if (propId != 0) {
                    String[] ss = propIdValueMap.get(propId);
                    if (ss != null) {
                        // Slot ids of zero or with no known value are skipped; a slot resolving to
                        // {p1, a} adds "p1:a;", and a member with no slots gets "".
                        sb.append(String.format("%s:%s;", ss[0], ss[1]));
                    }
                }
            }
            result.put(id, sb.toString());
        }

        return result;
    }

    /**
     * 更改相关字段并按树顺序收集数据
     */
    private void setDynValue(DynamicObject[] dync, String extendData, List<DynamicObject> exportList) {
        // An empty array leaves exportList empty, and a null tree collects nothing.
        if (dync.length > 0) {
            //构建维度树
            DimensionTree<String, DynamicObject> tree = DimensionTree.createTreeFromDyn(dync);
            DataEntityPropertyCollection properties = dync[0].getDataEntityType().getProperties();
            // The property check uses the first member's entity type, which covers all members
            // since they come from one entity.
            boolean hasAccPart = properties.containsKey("accountpart") && properties.containsKey("isaccountoffset");
            boolean hasEffDate = properties.containsKey("effdate") && extendData.equals("bcm_entitymembertree");
            if (tree != null) {
                tree.dfs(t -> {
                    DynamicObject data = t.getData();
                    //科目-是否抵消（表体不判断）
                    DynamicObject accountpart = hasAccPart ? data.getDynamicObject("accountpart") : null;
                    // The account part's offset flag replaces the member's own, so compared data
                    // shows the part's value.
                    if (accountpart != null) data.set("isaccountoffset", accountpart.get("isaccountoffset"));
                    exportList.add(data);
                });
            }
        }
    }

    /**
     * 获取模型指定实体类型的成员的分配权限
     *
     * @param extendData 实体类型
     * @param ids        id集合
     * @param modelId    模型id
     * @return maps
     */
    @SuppressWarnings("rawtypes")
    private Map<Long, String> getIdPermMap(String extendData, List<Long> ids, Long modelId) {
        // Each permission row becomes "usertype,user number,permission" wrapped by its range code
        // through creatRangeStr; rows whose range gives nothing are dropped, and the rest are
        // joined per member.
        Map<Long, StringBuilder> result = new HashMap<>(16);
        String selects = "member,usertype,users,username,range,permission,users.id,users.number";
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("membertype", "=", extendData);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_memberperm",
                selects, new QFilter[]{filter, filter1});

        for (DynamicObject dyo : load) {
            // The member id is read from the reference's id column, so rows are grouped per member
            // id.
            long member = dyo.getLong("member_id");
            String usertype = dyo.getString("usertype");
            String number = dyo.getString("users.number");
            String permission = dyo.getString("permission");
            StringBuilder tempStr = new StringBuilder();
            tempStr.append(usertype).append(",").append(number).append(",").append(permission);
            tempStr = creatRangeStr(tempStr.toString(), dyo.getString("range"));

            String s = tempStr.toString();
            if (s.length() > 0) {
                // With two rows for one member, range 20 with user n1 and range 10 with user n2,
                // the builder holds "Child(u,n1,p);u,n2,p;".
                result.computeIfAbsent(member, k -> new StringBuilder()).append(s);
            }
        }
        Map<Long, String> r = new HashMap<>(16);
        for (Map.Entry<Long, StringBuilder> entry : result.entrySet()) {
            StringBuilder value = entry.getValue();
            // The final ";" is cut, so the example above becomes "Child(u,n1,p);u,n2,p".
            String s = value.length() == 0 ? "" : value.substring(0, value.length() - 1);
            r.put(entry.getKey(), s);
        }
        return r;
    }

    /**
     * 获取实体真实-共享关系
     *
     * @param exportList 数据集合
     * @return 共享成员id-存储成员id
     */
    private Map<Long, Long> getShareToStorageId(List<DynamicObject> exportList) {
        Map<Long, Long> shareIdToStorageId = new HashMap<>(16);

        // Members are grouped by number; only a group holding at least one shared and one
        // non-shared member produces entries.
        Map<String, List<DynamicObject>> sameNumberDys = exportList.stream().collect(Collectors.groupingBy(x -> x.getString("number")));

        for (Map.Entry<String, List<DynamicObject>> stringListEntry : sameNumberDys.entrySet()) {
            List<DynamicObject> sameGroup = stringListEntry.getValue();
            List<DynamicObject> storage = sameGroup.stream().filter(x -> !(StorageTypeEnum.SHARE.index.equals(x.getString("storagetype")))).collect(Collectors.toList());
            List<DynamicObject> shares = sameGroup.stream().filter(x -> StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
            if (shares.size() >= 1 && storage.size() >= 1) {
                // Every shared member in the group maps to the first non-shared member in tree
                // order.
                Long storageId = storage.get(0).getLong("id");
                for (DynamicObject share : shares) {
                    shareIdToStorageId.put(share.getLong("id"), storageId);
                }
            }
        }
        return shareIdToStorageId;
    }

    /**
     * 获取此维度下所有的成员的权限类
     *
     * @param modelId    模型id
     * @param entityName 实体类型
     * @return 维度成员id-权限类
     */
    private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName) {

        // Each permission-class row maps its entityid to its permclass; a repeated entityid keeps
        // the later row.
        DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId, entityName);
        Map<Long, DynamicObject> memberId2permClass = new HashMap<>(16);
        for (DynamicObject memberPermClass : allMemberPermClass) {
            memberId2permClass.put(memberPermClass.getLong("entityid"), memberPermClass.getDynamicObject("permclass"));
        }
        return memberId2permClass;
    }

    /**
     * 获取数据选择字段
     *
     * @param entityName 实体类型
     * @return 字段拼接字符串
     */
    private String getSelectField(String entityName) {
        String selectField;
        switch (entityName) {
            case "bcm_entitymembertree":
                selectField = EntitySelectField;
                break;
            case "bcm_accountmembertree":
                selectField = AccountSelectField;
                break;
            case "bcm_audittrialmembertree":
                selectField = AuditTrailSelectField;
                break;
            case "bcm_changetypemembertree":
                selectField = ChangeTypeSelectField;
                break;
            case "bcm_userdefinedmembertree":
                selectField = UserDefinedSelectField;
                break;
            case "bcm_icmembertree":
                selectField = ICOSelectField;
                break;
            case "bcm_structofextend":
                selectField = ExtOSelectField;
                break;
            default:
                selectField = null;
                break;
        }
        return selectField;
    }

    /**
     * 比较增强不能对比的字段 例如：科目组合
     **/
    protected void fillPageField(JSONObject formDBPropertiesValue, Map fromExcelPropertiesValue, DynamicObject rowObj, String field, List<String> oldValueList, List<String> newValueList, List<String> fieldName) {
        String nameFromDB = "";
        Object nameFromExcel = "";
        // cslscheme and longnumber are never compared, so they append nothing to the lists.
        if ("cslscheme".equals(field) || "longnumber".equals(field)) {
            //这两个字段无需对比
        } else {
            // The database side is read as a string, while the import side keeps its raw type, so
            // flag fields may arrive as Boolean.
            if ((formDBPropertiesValue != null) && formDBPropertiesValue.getString(field) != null) {
                nameFromDB = formDBPropertiesValue.getString(field);
            }
            if ((fromExcelPropertiesValue != null) && (fromExcelPropertiesValue.get(field) != null)) {
                nameFromExcel = fromExcelPropertiesValue.get(field);
            }

            // Storage types are compared by their enum names on both sides.
            if ("storagetype".equals(field)) {
                nameFromDB = StorageTypeEnum.stringToStorageType(nameFromDB).name;
                nameFromExcel = StorageTypeEnum.stringToStorageType((String) nameFromExcel).name;
            }

            // Change-record fields are read but never compared, so they append nothing.
            if ("bizchangerds".equals(field) || "namechangerds".equals(field) || "currencychangerds".equals(field)) {
                //变更记录字段不对比
            } else {
                // Coded fields are turned into display names on each non-empty side before
                // comparing, so a code and its name are never compared directly.
                if ("accounttype".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = AccountTypeEnum.getEnum(nameFromDB).getName();
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = AccountTypeEnum.getEnum((String) nameFromExcel).getName();
                    }
                }

                if ("drcrdirect".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = DrCRDirectEnum.getDrCRDirectEnum(nameFromDB).getName();
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = DrCRDirectEnum.getDrCRDirectEnum((String) nameFromExcel).getName();
                    }
                }

                if ("datatype".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = DataTypeEnum.getDataTypeEnumByIndex(nameFromDB).getName();
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = DataTypeEnum.getDataTypeEnumByIndex((String) nameFromExcel).getName();
                    }
                }
                if ("exchange".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = ExchangeEnum.getExchangeEnumByIndex(nameFromDB).getName();
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = ExchangeEnum.getExchangeEnumByIndex((String) nameFromExcel).getName();
                    }
                }
                if ("aggoprt".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = AggOprtEnum.getAggOprtEnumBySign(nameFromDB).name;
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = AggOprtEnum.getAggOprtEnumBySign((String) nameFromExcel).name;
                    }
                }
                if ("datasource".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = DataSourceEnum.getDataSourceEnumByIndex(nameFromDB).getName();
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = DataSourceEnum.getDataSourceEnumByIndex((String) nameFromExcel).getName();
                    }
                }
                if ("changeway".equals(field)) {
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = ChangewayEnum.getChangewayEnumByIndex(nameFromDB).getName();
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = ChangewayEnum.getChangewayEnumByIndex((String) nameFromExcel).getName();
                    }
                }
                if("entryrate".equals(field)){
                    if (StringUtils.isNotEmpty(nameFromDB)) {
                        nameFromDB = entryExchange.get(nameFromDB);
                    }
                    if (StringUtils.isNotEmpty((String) nameFromExcel)) {
                        nameFromExcel = entryExchange.get((String) nameFromExcel);
                    }
                }


                //对导入导出布尔字段值的中英文格式进行转换
                if ("isindependentorg".equals(field) || "iscaltype".equals(field) || "isaccountoffset".equals(
                        field) || "isparticipmerge".equals(field) || "isouterorg".equals(field) ||
                        "isclearorg".equals(field) || "isinnerorg".equals(field) || "ismerge".equals(field) || "isexchange".equals(field)) {
                    // Flag fields become the localized yes or no label; the import value must be a
                    // Boolean when it is not empty, because it is cast directly.
                    if (StringUtils.isNotEmpty(nameFromDB) && "false".equalsIgnoreCase(nameFromDB)) {
                        nameFromDB = ResManager.loadKDString("否", "AbstractDiffShowModel_6", "fi-bcm-formplugin", new Object[0]);
                    } else if (StringUtils.isNotEmpty(nameFromDB) && "true".equalsIgnoreCase(nameFromDB)) {
                        nameFromDB = ResManager.loadKDString("是", "AbstractDiffShowModel_7", "fi-bcm-formplugin", new Object[0]);
                    }
                    if (!"".equals(nameFromExcel.toString())) {
                        if ((boolean) nameFromExcel) {
                            nameFromExcel = ResManager.loadKDString("是", "AbstractDiffShowModel_7", "fi-bcm-formplugin", new Object[0]);
                        } else {
                            nameFromExcel = ResManager.loadKDString("否", "AbstractDiffShowModel_6", "fi-bcm-formplugin", new Object[0]);
                        }
                    }
                }

                // Equality is checked, ignoring case and newlines, only when the import value is a
                // String; any other type reaches the lists as a difference.
                if (nameFromExcel instanceof String) {
                    String nameFromExcelTemp = (String) nameFromExcel;
                    if (nameFromDB.replace("\n", "").equalsIgnoreCase(nameFromExcelTemp.replace("\n", "")))
                        return;
                }

                // sectoryclass gets a fixed localized label, while other fields use the entity's
                // display name.
                if ("sectoryclass".equals(field)) {
                    fieldName.add(ResManager.loadKDString("权限类", "AbstractDiffShowModel_8", "fi-bcm-formplugin", new Object[0]));
                } else {
                    fieldName.add(getFieldLocalName(field));
                }

                // With both sides present, values are trimmed and blanks shown as "NA"; with only
                // the import side, its raw field value is shown unconverted, and with only the
                // database side the converted value is kept.
                if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue != null)) {
                    oldValueList.add(StringUtils.isEmpty(nameFromDB.trim()) ? "NA" : nameFromDB.trim());
                    newValueList.add(StringUtils.isEmpty(nameFromExcel.toString().trim()) ? "NA" : nameFromExcel.toString().trim());
                } else if ((formDBPropertiesValue == null) && (fromExcelPropertiesValue != null)) {
                    oldValueList.add("NA");
                    newValueList.add(fromExcelPropertiesValue.get(field).toString());
                } else if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue == null)) {
                    oldValueList.add(nameFromDB);
                    newValueList.add("NA");
                }
            }
        }
    }

    /**
     * 比较标准父级字段的差异，由子类实现
     **/
    protected void fillPageFieldForParentName(JSONObject formDBPropertiesValue, Map fromExcelPropertiesValue, DynamicObject rowObj, String field, List<String> oldValueList, List<String> newValueList, List<String> fieldName) {
    }

    /**
     * 比较名称字段上面的是否有变化 只需要比较显示出来不同的地方
     **/
    protected void fillPageFieldForName(JSONObject formDBPropertiesValue, Map fromExcelPropertiesValue, DynamicObject rowObj, String field, List<String> oldValueList, List<String> newValueList, List<String> fieldName) {
        String nameFromDB = "";
        String nameFromExcel = "";
        // Names are multi-language objects; only the value for the current language's name is
        // compared, ignoring case and newlines.
        if ((formDBPropertiesValue != null) && formDBPropertiesValue.get(field) != null) {
            nameFromDB = (String) ((JSONObject) formDBPropertiesValue.get(field)).get(Lang.get().name());
        }
        if ((fromExcelPropertiesValue != null) && fromExcelPropertiesValue.get(field) != null) {
            nameFromExcel = (String) ((Map) fromExcelPropertiesValue.get(field)).get(Lang.get().name());
        }

        // A missing database value for this language never counts as equal, so the field is
        // recorded.
        if (nameFromDB != null && nameFromDB.replace("\n", "").equalsIgnoreCase(nameFromExcel.replace("\n", ""))) {
            return;
        }

        fieldName.add(getFieldLocalName(field));
        if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue != null)) {
            oldValueList.add(StringUtils.isEmpty(nameFromDB) ? "NA" : nameFromDB);
            newValueList.add(StringUtils.isEmpty(nameFromExcel) ? "NA" : nameFromExcel);
        } else if ((formDBPropertiesValue == null) && (fromExcelPropertiesValue != null)) {
            newValueList.add(nameFromExcel);
            oldValueList.add("NA");
        } else if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue == null)) {
            oldValueList.add(nameFromDB);
            newValueList.add("NA");
        }
    }

    /**
     * 比较基础属性字段上面的是否有变化 只需要比较显示出来不同的地方
     **/
    protected void fillPageFieldForBaseProperty(JSONObject formDBPropertiesValue, Map fromExcelPropertiesValue, DynamicObject rowObj, String field, String numberOrName, List<String> oldValueList, List<String> newValueList, List<String> fieldName) {
        String nameFromDB = "";
        String nameFromExcel = "";
        // numberOrName picks the sub-key of the referenced object; if that value is itself
        // multi-language, the current language tag is used.
        if (formDBPropertiesValue != null && formDBPropertiesValue.get(field) != null) {
            Object nameObj = ((JSONObject) formDBPropertiesValue.get(field)).get(numberOrName);
            if (nameObj instanceof JSONObject) {
                nameFromDB = ((JSONObject) nameObj).getString(Lang.get().getLangTag());
            } else {
                nameFromDB = (String) nameObj;
            }
        }

        //获取导入的currency
        if ("currency".equals(field) && fromExcelPropertiesValue != null) {
            nameFromExcel = (String) fromExcelPropertiesValue.get("currency");
        }

        // Otherwise the import side is a Map and the same sub-key is read from it, e.g. "number"
        // from {"number":"X1"}.
        if ((fromExcelPropertiesValue != null) && (fromExcelPropertiesValue.get(field) != null) && StringUtils.isEmpty(nameFromExcel)) {
            nameFromExcel = (String) ((Map) fromExcelPropertiesValue.get(field)).get(numberOrName);
        }

        if ((nameFromDB != null) && nameFromDB.replace("\n", "").equalsIgnoreCase(nameFromExcel.replace("\n", ""))) {
            return;
        }
        fieldName.add(getFieldLocalName(field));
        if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue != null)) {
            oldValueList.add(StringUtils.isEmpty(nameFromDB) ? "NA" : nameFromDB);
            newValueList.add(StringUtils.isEmpty(nameFromExcel) ? "NA" : nameFromExcel);
        } else if ((formDBPropertiesValue == null) && (fromExcelPropertiesValue != null)) {
            newValueList.add(nameFromExcel);
            oldValueList.add("NA");
        } else if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue == null)) {
            oldValueList.add(nameFromDB);
            newValueList.add("NA");
        }
    }

    /**
     * 比较自定义属性字段上面的是否有变化 只需要比较显示出来不同的地方
     **/
    protected void fillPageFieldForUserDefinedProperty(JSONObject formDBPropertiesValue, Map fromExcelPropertiesValue, DynamicObject rowObj, String field, Map<String, String> valueAndProperty, List<String> oldValueList, List<String> newValueList, List<String> fieldName) {
        String nameFromDB = "";
        String nameFromExcel = "";
        StringBuilder nameFromExcelSb = new StringBuilder();
        if (formDBPropertiesValue != null) {
            StringBuilder sb = new StringBuilder();
            // Each dpropertyid slot with a value number adds a "property : value" line, the
            // property coming from valueAndProperty; a value number missing from that map gives
            // "null" as the property.
            for (String s : formDBPropertiesValue.keySet()) {
                if (s.startsWith("dpropertyid")) {
                    if (formDBPropertiesValue.getJSONObject(s) != null) {
                        if (formDBPropertiesValue.getJSONObject(s).get("number") != null) {
                            String propertyValue = (String) formDBPropertiesValue.getJSONObject(s).get("number");
                            sb.append(valueAndProperty.get(propertyValue)).append(" : ").append(propertyValue).append("\n");
                        }
                    }
                }
            }
            nameFromDB = sb.toString();
        }

        if (fromExcelPropertiesValue != null) {
            // Import keys starting with "definedpropertyvalue" carry the property after the first
            // "-"; each non-empty value adds a "property : value" line.
            for (Object entry : fromExcelPropertiesValue.entrySet()) {
                String key = (String) ((Map.Entry) entry).getKey();
                Object value = ((Map.Entry) entry).getValue();
                if (key.startsWith("definedpropertyvalue") && value != null && !"".equals(value)) {
                    nameFromExcelSb.append(key.split("-")[1]);
                    nameFromExcelSb.append(" : ");
                    nameFromExcelSb.append(value).append("\n");
                }
            }
        }
        if (nameFromExcelSb.length() > 0) {
            nameFromExcel = nameFromExcelSb.toString();
        }

        if (nameFromDB.trim().equalsIgnoreCase(nameFromExcel.trim())) {
            return;
        }
        // 导入的自定义属性值，如果没有在模型已有属性中找到对应的值，那么就默认为它是没变化的
        if (StringUtils.isNotEmpty(nameFromDB) && StringUtils.isNotEmpty(nameFromExcel)) {
            // A difference is recorded only when every import line is found in the database text;
            // with database "p1 : a" and "p2 : b" and import "p1 : a", the lists get "p1 : a;p2 :
            // b;" and "p1 : a;", while import "p1 : c" adds nothing.
            String[] property = nameFromExcel.split("\n");
            for (String s : property) {
                if (!nameFromDB.contains(s)) {
                    return;
                }
            }
        }

        fieldName.add(ResManager.loadKDString("自定义属性", "AbstractDiffShowModel_9", "fi-bcm-formplugin", new Object[0]));

        if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue != null)) {
            // Only the both-sides branch turns newlines into ";"; the one-side branches keep the
            // newline layout.
            oldValueList.add(StringUtils.isEmpty(nameFromDB) ? "NA" : nameFromDB.replace('\n', ';'));
            newValueList.add(StringUtils.isEmpty(nameFromExcel) ? "NA" : nameFromExcel.replace('\n', ';'));
        } else if ((formDBPropertiesValue == null) && (fromExcelPropertiesValue != null)) {
            newValueList.add(nameFromExcel);
            oldValueList.add("NA");
        } else if ((formDBPropertiesValue != null) && (fromExcelPropertiesValue == null)) {
            newValueList.add("NA");
            oldValueList.add(nameFromDB);
        }
    }

    /**
     * 获取自定义属性值编码与属性编码的对应关系
     **/
    public Map<String, String> getDimensionUserDefinedPropertiesNameByValue() {
        // Each property value number maps to the text before the first "!" of its longnumber, so
        // "p1!a" gives "p1"; a repeated value number keeps the later row.
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter dimensionQf = new QFilter("dimension", "=", dimensionId);
        String selectFields = "id, number,longnumber";
        DynamicObject[] definedPropertyValueArrSeq = BusinessDataServiceHelper.load("bcm_definedpropertyvalue", selectFields, new QFilter[]{modelQf, dimensionQf});
        Map<String, String> valueAndProperty = new HashMap<>(16);
        for (DynamicObject dy : definedPropertyValueArrSeq) {
            String longNumber = dy.getString("longnumber");
            valueAndProperty.put(dy.getString("number"), longNumber.split("!")[0]);
        }
        return valueAndProperty;
    }

    /**
     * 比较成员分配权限上面的是否有变化 只需要比较显示出来不同的地方
     **/
    protected void fillPageFieldForMemberPermissions(JSONObject formDBPropertiesValue, Map fromExcelPropertiesValue, DynamicObject rowObj, List<String> oldValueList, List<String> newValueList, List<String> fieldName) {
        // Both sides are the strings built by getIdPermMap and getJsonObject; they are compared
        // ignoring case, and a missing import value always counts as a difference.
        String tempA = "";
        String tempB = "";
        if (fromExcelPropertiesValue != null) {
            tempA = (String) fromExcelPropertiesValue.get("memberpermissions");
        }
        if (formDBPropertiesValue != null) {
            tempB = formDBPropertiesValue.getString("memberpermissions");
        }
        if (tempA != null && tempA.equalsIgnoreCase(tempB)) {
            return;
        }
        fieldName.add(ResManager.loadKDString("成员分配权限", "AbstractDiffShowModel_10", "fi-bcm-formplugin", new Object[0]));
        // Unlike the other fill methods, this one appends to all three lists whenever the values
        // differ, with null standing for a missing side.
        oldValueList.add(tempB);
        newValueList.add(tempA);
    }

    public List<String> getEntryFields() {
        return entryFields;
    }

    /**
     * 获取某个字段的本地名字
     *
     * @param field 字段名
     * @return 本地化字段名
     */
    private String getFieldLocalName(String field) {
        // Labels come from the metadata of the entity named by getEntityName in the current
        // locale; an unknown field, or one without a display name, falls back to its raw name.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(getEntityName()).getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(field);
        if (iDataEntityProperty == null) {
            return field;
        } else {
            LocaleString displayName = iDataEntityProperty.getDisplayName();
            if (displayName != null) {
                return displayName.getLocaleValue();
            }
        }
        return field;
    }

    /**
     * 拼接list字符串添加换行符
     */
    public String appendStr(List<String> list) {
        // Joins the items with newlines and no trailing newline, so ["a","b"] gives "a\nb" and a
        // null or empty list gives "".
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        list.forEach(str -> {
            sb.append(str).append('\n');
        });
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

}
