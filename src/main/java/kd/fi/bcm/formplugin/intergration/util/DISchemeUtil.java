/*
 * Static helpers that read and change integration scheme data. They cover the text metrics of a
 * scheme, clearing dimension-mapping entries, deleting member maps, and formatting a source member
 * condition. They also look up the dimensions and fields of an extension model and the names of a
 * model's fixed dimensions. Each method runs its own queries or saves; the only state they share
 * is the logger and the fixed dimension list, so no call order is required.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 集成中方案相关的工具类
 */
public class DISchemeUtil {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DISchemeUtil.class);
    /**
     * Numbers of the seven fixed dimensions that getFixedDim looks up in a model.
     */
    private static final List<String> fixedDimension= Arrays.asList("Entity","Year","Period","Scenario","Process","Currency","AuditTrail");
    /**
     * 获取方案中，单文件下的文本字段和文本单行字段中的指标(去除两个字段中的重复数)
     *
     * @param schemeId 文件导入的方案id
     * @return
     */
    public static Set<String> getSchemeTextMetric(Long schemeId) {
        // A set, so when singlemetric and textfield hold the same metric it appears once; empty or
        // null values are skipped, giving an empty set when neither is filled.
        Set<String> textMetricList = new HashSet<>(2);
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_isscheme", "singlemetric,textfield", filter.toArray());
        String singlemetric = dyn.getString("singlemetric");
        String textfield = dyn.getString("textfield");
        if (StringUtils.isNotEmpty(singlemetric)) {
            textMetricList.add(singlemetric);
        }
        if (StringUtils.isNotEmpty(textfield)) {
            textMetricList.add(textfield);
        }
        return textMetricList;
    }
    //根据bcm_isdimmap的id清空对应的目标和源分录
    public static void deleteDefMapping(Set<Long> dimMapId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isdimmap");
        // All ids are loaded at once; the target and source entry collections of each record are
        // emptied, and every record is saved in a single call.
        DynamicObject[] loads = BusinessDataServiceHelper.load(dimMapId.toArray(), dataEntityType);
        for (DynamicObject load : loads) {
            removeEntry(load.getDynamicObjectCollection("isdimmaptargentry"));
            removeEntry(load.getDynamicObjectCollection("isdimmapsrcentry"));
        }
        SaveServiceHelper.save(loads);
    }

    /**
     * Drains the collection through its iterator, so each row is removed from the owning record
     * before that record is saved.
     */
    private static void removeEntry(DynamicObjectCollection dyns) {
        Iterator<DynamicObject> iterator = dyns.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
    //根据bcm_isdimmap的id删除对应的成员映射的信息
    public static void deleteMemberMap(Set<Long> mapIds) {
        try {
        	// Removes every bcm_isgroupmap row whose dimmapid is in the given set; any failure is
        	// logged with its cause text and rethrown as a localized business exception.
        	DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[]{new QFilter("dimmapid","in",mapIds)});
        } catch (Exception e) {
            log.error("deleteMemberMap failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
            throw new KDBizException(ResManager.loadKDString("删除维度映射对应的成员映射失败。", "DIDimMapListPlugin_6",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }
    /**
     * Joins the "name" of the referenced object in each row with the delimiter; rows with no
     * reference are skipped, and no delimiter is added before the first name appended, e.g.
     * "B".
     */
    public static String getDimName(DynamicObjectCollection srcDynCollection, String columnName, String delimiter) {
        String srcname = "";
        int size = srcDynCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject = src.getDynamicObject(columnName);
            if (dynamicObject != null) {
                String name = dynamicObject.getString("name");
                // An empty first name leaves srcname empty, so the next name found starts the
                // string without a delimiter.
                if ("".equals(srcname)) {
                    srcname = name;
                } else {
                    srcname += delimiter + name;
                }
            }
        }
        return srcname;
    }
    /**
     * Builds the condition text from the scope of the first member, so the list must not be empty,
     * and the range scopes read a second member as the upper bound. Example: INCLUDE over A and B
     * appends "A," and "B," after "in(", then drops the last comma, giving in(A,B); RANGE over A
     * and B gives between(A,B). A scope without a case returns an empty string.
     */
    public static String getSrcNumber(List<DynamicObject> members) {
        int scope = members.get(0).getInt("scope");
        switch (MapScopeEnum.getEnumByindex(scope)) {
            case EQUALS:
                return members.get(0).getString("srcmembnumber");
            case RANGE:
                return "between(" + members.get(0).getString("srcmembnumber") + "," + members.get(1).getString("srcmembnumber") + ")";
            case LIKE:
                return "like(" + members.get(0).getString("srcmembnumber") + ")";
            case INCLUDE:
                StringBuilder sb = new StringBuilder();
                sb.append("in(");
                members.forEach(m -> sb.append(m.getString("srcmembnumber")).append(","));
                return sb.substring(0, sb.length() - 1) + ")";
            case NOT_EQUALS:
                return "notequal(" + members.get(0).getString("srcmembnumber") + ")";
            case NOT_RANGE:
                return "notbetween(" + members.get(0).getString("srcmembnumber") + "," + members.get(1).getString("srcmembnumber") + ")";
            case NOT_LIKE:
                return "notlike(" + members.get(0).getString("srcmembnumber") + ")";
            case NOT_INCLUDE:
                StringBuilder temp = new StringBuilder();
                temp.append("notin(");
                members.forEach(m -> temp.append(m.getString("srcmembnumber")).append(","));
                return temp.substring(0, temp.length() - 1) + ")";
        }
        return "";
    }

    public static DynamicObject getStructOfExtendById(Long id) {
        QFBuilder qfBuilder = new QFBuilder("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_structofextend", "name,number", qfBuilder.toArray());
    }
	public static void enableScheme(Long schemeId) {
		// Loads the full scheme, sets enable to the string 1 and saves it back.
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
		scheme.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[]{scheme});
	}
    /**
     * 取某个扩展模型所有扩展维度的编码和名称
     * @param extendsModelId id
     * return Map<维度编码,维度名称>
     */
    public static Map<String, String> getDimNumber2Name(Long extendsModelId){
        Map<String,String> dimMap = new HashMap<>(8);
        // The query orders by sequence, but the HashMap does not keep that order; if two rows
        // share a dimension number, the row read later overwrites the earlier one.
        BusinessDataServiceHelper.loadFromCache("bcm_extmodeldim",
                "id,dimension.number,dimension.name",
                        new QFilter("extmodelid", "=", extendsModelId).toArray(), "sequence")
                .values()
                .forEach(f->{
                    String s = dimMap.put(f.getString("dimension.number"), f.getString("dimension.name"));
                });
        return dimMap;
    }

    /**
     * Maps each extension field number to a tuple of name, data type and field id, in the order
     * the loaded rows are iterated. Fields typed as enumerations then get their data type replaced
     * by their enum item's type, or by the text type when they have none. Callers therefore see
     * the value type behind each enum.
     */
    public static Map<String, Tuple<String,String,Long>> getFieldNumber2NameDTID(Long extendsModelId){
        Map<String,Tuple<String,String,Long>> fieldNumber2Name_DT_ID = new LinkedHashMap<>();
        BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                "id,extfield.number,extfield.name,extfield.datatype, extfield.id",
                new QFilter("extmodelid", "=", extendsModelId).toArray(), "sequence")
                .values()
                .forEach(f->{
                    Tuple tuple = fieldNumber2Name_DT_ID.put(f.getString("extfield.number"), Tuple.create(f.getString("extfield.name"),f.getString("extfield.datatype"),f.getLong("extfield.id")));
                });

        // Collects the ids of enum-typed fields so their structures are fetched in one query.
        List<Long> enumFields = new ArrayList<>(4);
        for (Tuple<String,String,Long> entry : fieldNumber2Name_DT_ID.values()) {
                if(entry.p2.equals(DataTypeEnum.ENUMTP.getOIndex())){
                    enumFields.add(entry.p3);
                }
        }
        if(!enumFields.isEmpty()){
            BusinessDataServiceHelper.loadFromCache("bcm_structofextend"
                    , "number, enumitem"
                    , new QFilter("id", "in", enumFields).toArray())
                    .values().forEach(e->{
                        DynamicObject enumitem = e.getDynamicObject("enumitem");
                        String field = e.getString("number");
                        // The structure's number is the key into the map built above, and the name
                        // and field id of the existing tuple are kept.
                        Tuple<String,String,Long> tuple = fieldNumber2Name_DT_ID.get(field);
                        if(enumitem != null){
                            fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1,enumitem.getString("datatype"), tuple.p3));
                        }else {
                            fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1,DataTypeEnum.TXT.getOIndex(), tuple.p3));
                        }
                    });
        }
        return fieldNumber2Name_DT_ID;
    }
    public static long getExtendsModelId(String srcExtModel,Long modelId) {
    	QFilter fModel = new QFilter("model", "=",modelId);
    	QFilter fNumber = new QFilter("number", "=",srcExtModel);
    	DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel","id",new QFilter[] {fModel,fNumber});
        return dynamicObject.getLong("id");
    }
    public static Map<String,String> getFixedDim(Long modelId){
    	QFilter fModel = new QFilter("model", "=",modelId);
    	// Only the fixed dimensions of the given model are returned, as number to name;
    	// Collectors.toMap throws IllegalStateException if two rows share a number.
    	QFilter fNumber = new QFilter("number", "in",fixedDimension);
    	return QueryServiceHelper.query("bcm_dimension", "number,name", new QFilter[] {fNumber,fModel})
    			.stream().collect(Collectors.toMap(f->{return f.getString("number");}, f->{return f.getString("name");}));
    }

    public static DynamicObject getSchemeById(Long schemeId) {
    	return  BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
	}
}
