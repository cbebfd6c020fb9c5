/*
 * Creates dimension-mapping records (bcm_isdimmap) for the data integration scheme passed to the
 * constructor. insertDimPerData picks one of three paths. With an extension model, it first loads
 * that model's dimensions and fields into the two instance maps, then writes one simple mapping
 * per fixed dimension, extension dimension and extension field. For an EAS report push scheme, it
 * writes six fixed dimension-to-base-data mappings and then enables the scheme. Otherwise it
 * writes one target-only mapping per model dimension in dseq order. createSpecialDimMap adds a
 * single special mapping that combines all model dimensions with the scheme's base-entity lists.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

/**
 * 维度映射操作：为数据集成方案生成维度映射
 *
 */
public class DimMapService {
    /**
     * On the extension path, these numbers always get a mapping, ahead of the extension dimensions
     * and fields.
     */
    private static final List<String> fixedDimension = Arrays.asList("Entity", "Year", "Period", "Scenario", "Process", "Currency", "AuditTrail");
    Map<String,String> dimNumber2Name = new LinkedHashMap<>();
    /**
     * Filled by initExtendFieldData. p2 is stored as the mapping's datatype, and p3 as the target
     * dimension id of type bcm_structofextend.
     */
    Map<String,Tuple<String,String,Long>> fieldNumber2Name_DT_ID = new LinkedHashMap<>();
    DynamicObject schemeDy;
    public DimMapService(DynamicObject schemeDy) {
        this.schemeDy = schemeDy;
    }

    /** 
    * @description: 扩展模型或c00模型 , 生成基本数据维度的映射数据.
    *
    */ 
    public void insertDimPerData() {
        Long schemeId = schemeDy.getLong("id");
        Long modelId = schemeDy.getLong("model.id");
        Long extendsModelId=schemeDy.getLong("extendsmodel_id");
        String dataSrcType = schemeDy.getString("datasrctype");
        // A non-zero extension model id takes precedence over the data source type check.
        if (extendsModelId!=0){
            initExtendFieldData(extendsModelId);
            insertDimPerDataForExt(schemeId,modelId);
        }else {
            if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
                insertDimPerDataForPush2EASReport();
                //数据集成方案（数据流）创建完成后，默认启用
                DISchemeUtil.enableScheme(schemeId);
            } else {
                // This covers every data source type other than EAS report push when no extension
                // model is set.
                insertDimPerDataForCM(schemeId, modelId);
            }
        }
    }


    /** 
    * @description:  收集映射中的源维度编码和目标维度编码.
    * 
    */ 

    private kd.fi.bcm.business.integration.mapping.Tuple<Set<String>,Set<String>> getTupleNumber(String[][] oneMappings) {
        // Each entry is {target, source}: index 0 goes to the target set and index 1 to the source
        // set. The sets drop duplicates, so each number is queried once.
        Set<String> srcNumbers = new HashSet<>(16);
        Set<String> targetNumbers = new HashSet<>(16);

        for (String[] out : oneMappings) {
            srcNumbers.add(out[1]);     // EAS
            targetNumbers.add(out[0]);  // CM
        }
        return new kd.fi.bcm.business.integration.mapping.Tuple<>(srcNumbers, targetNumbers);
    }

    // 单向推送EAS报表系统时，生成维度映射
    private void insertDimPerDataForPush2EASReport() {
        List<DynamicObject> dimmappings = new ArrayList<>(8);
        // Each pair is {target dimension number, source base-data number}. The loop below splits
        // each side on "@" so one mapping could join several dimensions.
        String[][] oneMappings = new String[][]{
                {"Entity", "Entity"}, {"Year", "Year"}, {"Period", "Period"}, {"Currency", "Currency"},
                {"ChangeType", "DataElement"}, {"Account", "ReportItem"}};
        kd.fi.bcm.business.integration.mapping.Tuple<Set<String>,Set<String>> tupleNumbers = getTupleNumber(oneMappings);
        // Source numbers are matched among this scheme's base-entity lists, and target numbers
        // among the model's dimensions. getQFilter selects that scope from the entity name.
        Map<String,DynamicObject> srcDynDim = queryDim(tupleNumbers.getF(), "bcm_isbaseentlist");
        Map<String,DynamicObject> targetDynDim = queryDim(tupleNumbers.getB(), "bcm_dimension");
        int seq = 1;
        // The label lets a failed lookup abandon the whole current mapping rather than only the
        // current entry.
        mappingLoop:
        for (String[] out : oneMappings) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            String[] srcNumbers = out[1].split("@"); //EAS
            String[] targetNumbers = out[0].split("@"); //CM
            // Example: target "ChangeType" and source "DataElement" give "ChangeType-DataElement".
            // A target of "A@B" would become "A+B".
            String number = Stream.of(targetNumbers).collect(Collectors.joining("+"))+"-"+Stream.of(srcNumbers).collect(Collectors.joining("+"));//目标维度-源维度
            dimMapping.set("number", number);
            dimMapping.set("scheme", schemeDy.getLong("id"));
            // seq is incremented before the lookups, so a mapping skipped later still consumes its
            // sequence number.
            dimMapping.set("sequence", seq++);
            dimMapping.set("mappedtype", DimMappTypeEnum.SIMPLE.getCode());
            dimMapping.set("creator",Long.valueOf(RequestContext.get().getUserId()));
            dimMapping.set("createtime",new Date());
            //源维度
            DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
            int index =1;
            String srcname = "";
            for(String srcnumber:srcNumbers){
                // The entry is added before the null check. On a skip it is discarded along with
                // the unsaved dimMapping.
                DynamicObject dimMappingsrc = srcCollections.addNew();
                DynamicObject srcDimDyn = srcDynDim.get(srcnumber);
                // A missing source or target dimension skips that mapping; the other mappings are
                // still saved.
                if (srcDimDyn == null){
                    continue mappingLoop;
                }
                dimMappingsrc.set("srcbyfrom",2);//1:维度；2：基本数据
                dimMappingsrc.set("srcdimension",srcDimDyn.get("id"));
                dimMappingsrc.set("srcdimtype","bcm_isbaseentlist");
                // Names join with "+" in split order. For example, two sources named X and Y give
                // "X+Y".
                if (index==1){
                    srcname=srcDimDyn.getString("name");
                }else{
                    srcname=srcname+"+"+srcDimDyn.getString("name");
                }

                dimMappingsrc.set("seq",index++);
            }
            //目标维度
            index =1;
            String targname="";
            DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            for(String targnumber:targetNumbers){
                DynamicObject dimMappingtarg = targCollections.addNew();
                DynamicObject targDimDyn = targetDynDim.get(targnumber);
                if (targDimDyn == null){
                    continue mappingLoop;
                }
                dimMappingtarg.set("tagbyfrom",1);//1:维度；2：基本数据
                dimMappingtarg.set("tagdimension",targDimDyn.get("id"));
                dimMappingtarg.set("tagdimtype","bcm_dimension");
                if (index==1){
                    targname=targDimDyn.getString("name");
                }else{
                    targname=targname+"+"+targDimDyn.getString("name");
                }
                dimMappingtarg.set("seq",index++);
            }
            // Target names and source names follow the same order as the number built above.
            dimMapping.set("name",targname+"-"+srcname);
            dimmappings.add(dimMapping);
        }
        DynamicObject[] result = dimmappings.toArray(new DynamicObject[dimmappings.size()]);
        // The save is skipped when every mapping was dropped for a missing dimension.
        if(result.length>0){
            SaveServiceHelper.save(result);
        }

    }

    private Map<String,DynamicObject> queryDim(Set<String> numbers,String entityName){
        String selectFields="";
        if ("bcm_dimension".equals(entityName)){
            // membermodel is aliased to entitynumber so both entity types return the same column
            // names.
            selectFields="id, name, number, membermodel as entitynumber";
        }else{
            selectFields="id, name, number, entitynumber";
        }
        DynamicObjectCollection result = QueryServiceHelper.query(entityName, selectFields,
                new QFilter[]{new QFilter("number","in",numbers), getQFilter(entityName)});
        // Collectors.toMap throws IllegalStateException if two rows share a number within the
        // filtered scope.
        return result.stream().collect(Collectors.toMap(v->v.getString("number"),v->v));
    }

    /**
     * Dimensions are scoped to the scheme's model, and any other entity is scoped to the scheme
     * itself.
     */
    private QFilter getQFilter(String entityName) {
        if ("bcm_dimension".equals(entityName)){
            DynamicObject model = schemeDy.getDynamicObject("model");
            return new QFilter("model", "=", model.get("id"));
        }else{
            return new QFilter("scheme","=",schemeDy.get("id"));
        }

    }

    /**
     * A number is checked against the extension field map first. Only when absent there is it
     * resolved as a model dimension through dimNumber2Id.
     */
    private void insertDimPerDataForExt(Long schemeId, Long modelId) {

        // The list is not deduplicated, so a number present in two sources produces two mappings.
        List<String> allDim = new ArrayList<>(10);

        allDim.addAll(fixedDimension);
        allDim.addAll(dimNumber2Name.keySet());
        allDim.addAll(fieldNumber2Name_DT_ID.keySet());
        // Built with toMap, so duplicate dimension numbers within the model throw
        // IllegalStateException.
        Map<String, Object> dimNumber2Id = QueryServiceHelper.query("bcm_dimension", "number,id", new QFilter("model", "=", modelId).toArray())
                .stream().collect(Collectors.toMap(f -> f.getString("number"), f -> f.get("id")));

        int seq = 1;
        // One user id and one timestamp are shared by every record created in this call.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> dimMappings = new ArrayList<>(allDim.size());
        for (String dimNumber : allDim) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            dimMapping.set("scheme", schemeId);
            dimMapping.set("sequence", seq++);
            dimMapping.set("creator", currUserId);
            dimMapping.set("createtime", date);
            DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject dimMappingtarg = targCollections.addNew();
            dimMappingtarg.set("tagbyfrom", "1");
            if (fieldNumber2Name_DT_ID.containsKey(dimNumber)){
                dimMappingtarg.set("tagdimtype", "bcm_structofextend");
                dimMappingtarg.set("tagdimension", fieldNumber2Name_DT_ID.get(dimNumber).p3);
                dimMapping.set("datatype", fieldNumber2Name_DT_ID.get(dimNumber).p2);
            }else{
                dimMappingtarg.set("tagdimtype", "bcm_dimension");
                dimMappingtarg.set("tagdimension", dimNumber2Id.get(dimNumber));
            }
            dimMappingtarg.set("seq", 1);
            dimMapping.set("mappedtype", DimMappTypeEnum.SIMPLE.getCode());
            dimMapping.set("issys",1);
            dimMappings.add(dimMapping);
        }
        // All records are saved in one call. The list always holds at least the seven fixed
        // dimensions.
        SaveServiceHelper.save(dimMappings.toArray(new DynamicObject[0]));

    }


    /**
     * Must run before insertDimPerDataForExt, which reads both maps. It replaces the empty maps
     * set at construction.
     */
    private void initExtendFieldData(Long extendsmodelId) {
        dimNumber2Name=DISchemeUtil.getDimNumber2Name(extendsmodelId);
        fieldNumber2Name_DT_ID = DISchemeUtil.getFieldNumber2NameDTID(extendsmodelId);
    }

    /**
     * Each model dimension gets a record with one target entry, no source entries, and no number
     * or name.
     */
    private void insertDimPerDataForCM(Long schemeId, Long modelId) {
        Map<String, DynamicObject> allDimMap = getDimDyoByModelId(modelId);
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<String> allDim = new ArrayList<>(allDimMap.size());
        allDim.addAll(allDimMap.keySet());

        List<DynamicObject> dimMappings = new ArrayList<>(allDim.size());
        int seq = 1;
        for (String dimNumber : allDim) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            dimMapping.set("scheme", schemeId);
            dimMapping.set("sequence", seq++);
            dimMapping.set("creator", currUserId);
            dimMapping.set("createtime", date);
            dimMapping.set("issys",1);
            DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject dimMappingtarg = targCollections.addNew();
            dimMappingtarg.set("tagbyfrom", "1");
            dimMappingtarg.set("tagdimtype", "bcm_dimension");
            // allDimMap.get cannot miss here, because allDim was copied from the same map's keys.
            dimMappingtarg.set("tagdimension", allDimMap.get(dimNumber).getLong("id"));
            dimMappings.add(dimMapping);
        }
        SaveServiceHelper.save(dimMappings.toArray(new DynamicObject[0]));
    }


    /**
     * The LinkedHashMap keeps the query's dseq order. A repeated number keeps the later row, since
     * put overwrites.
     */
    public static Map<String, DynamicObject> getDimDyoByModelId(long modelId) {
        Map<String, DynamicObject> map = new LinkedHashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel",
                        new QFilter("model", "=", modelId).toArray(), "dseq asc")
                .forEach(e -> map.put(e.getString("number"), e));
        return map;
    }

    /**
     * 选择自定义维度时生成维度映射
     */
    public void createSpecialDimMap() {
        Long schemeId = schemeDy.getLong("id");
        Long modelId = schemeDy.getLong("model.id");
        QFBuilder filter = new QFBuilder("scheme", "=", schemeId);
        filter.add("mappedtype", "=", DimMappTypeEnum.SPECIAL.getCode());
        // Returns early if the scheme already has a special mapping, so repeated calls add at most
        // one.
        if (QueryServiceHelper.exists("bcm_isdimmap", filter.toArray())) return;
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMapping.set("scheme", schemeId);
        dimMapping.set("creator", currUserId);
        dimMapping.set("createtime", date);
        dimMapping.set("mappedtype", DimMappTypeEnum.SPECIAL.getCode());
        DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        List<Tuple<Long, String, String>> allDim = getAllDimByModel(modelId);
        doTagDimMap(tagCollections, allDim);
        DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        List<Tuple<Long, String, String>> allBaseEntList = getBaseEntListByScheme(schemeId);
        doSrcDimMap(srcCollections, allBaseEntList);
        // Numbers and names are joined with ",". For example, dimensions Entity and Account with
        // sources S1 and S2 give the number "Entity,Account-S1,S2".
        String tagNumber = allDim.stream().map(tuple -> tuple.p2).collect(Collectors.joining(","));
        String tagName = allDim.stream().map(tuple -> tuple.p3).collect(Collectors.joining(","));
        String srcNumber = allBaseEntList.stream().map(tuple -> tuple.p2).collect(Collectors.joining(","));
        String srcName = allBaseEntList.stream().map(tuple -> tuple.p3).collect(Collectors.joining(","));
        dimMapping.set("number", tagNumber + "-" + srcNumber);
        dimMapping.set("name", tagName + "-" + srcName);
        // Only the highest existing sequence is fetched. If it is 8 the new record gets 9, and if
        // the scheme has no mappings it gets 1.
        DynamicObjectCollection maxSeq = QueryServiceHelper.query("bcm_isdimmap", "sequence",
                new QFilter("scheme", "=", schemeId).toArray(), "sequence desc", 1);
        int seq = maxSeq.size() > 0 ? maxSeq.get(0).getInt("sequence") + 1 : 1;
        dimMapping.set("sequence", seq);
        SaveServiceHelper.save(new DynamicObject[]{dimMapping});
    }


    /**
     * Source entries are numbered from 1 in list order, which is the base-entity number order from
     * getBaseEntListByScheme.
     */
    private void doSrcDimMap(DynamicObjectCollection srcCollections, List<Tuple<Long, String, String>> allBaseEntList) {
        int indexSrc = 1;
        for (Tuple<Long, String, String> baseEnt : allBaseEntList) {
            DynamicObject dimMappingsrc = srcCollections.addNew();
            dimMappingsrc.set("srcbyfrom", "2");
            dimMappingsrc.set("srcdimtype", "bcm_isbaseentlist");
            dimMappingsrc.set("srcdimension", baseEnt.p1);
            dimMappingsrc.set("seq", indexSrc);
            ++indexSrc;
        }
    }

    private void doTagDimMap(DynamicObjectCollection tagCollections, List<Tuple<Long, String, String>> allDim) {
        int indexTag = 1;

        for (Tuple<Long, String, String> dim : allDim) {
            DynamicObject dimMappingtarg = tagCollections.addNew();
            dimMappingtarg.set("tagbyfrom", "1");
            dimMappingtarg.set("tagdimtype", "bcm_dimension");
            dimMappingtarg.set("tagdimension", dim.p1);
            dimMappingtarg.set("seq", indexTag);
            ++indexTag;
        }
    }

    /**
     * Returns the scheme's base-entity lists as (id, number, name), sorted by number. Numbers
     * listed as text metrics for the scheme are excluded.
     */
    private List<Tuple<Long, String, String>> getBaseEntListByScheme(Long schemeId) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        Set<String> textMetricList = DISchemeUtil.getSchemeTextMetric(LongUtil.toLong(schemeId));
        // The exclusion filter is added only when the scheme has text metrics.
        if(textMetricList.size() > 0){
            QFilter excludeNumber = new QFilter("number", "not in", textMetricList);
            qFilter.and(excludeNumber);
        }

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_isbaseentlist", "id,number,name", qFilter.toArray(), "number");
        List<Tuple<Long, String, String>> allBaseEntList = new ArrayList<>(doc.size());
        for (DynamicObject baseEnt : doc) {
            allBaseEntList.add(Tuple.create(baseEnt.getLong("id"), baseEnt.getString("number"), baseEnt.getString("name")));
        }
        return allBaseEntList;
    }

    /**
     * Returns the model's dimensions as (id, number, name) in dseq order, the same order
     * getDimDyoByModelId uses.
     */
    private List<Tuple<Long, String, String>> getAllDimByModel(Long modelId) {
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number,name", new QFilter("model", "=", modelId).toArray(), "dseq asc");
        List<Tuple<Long, String, String>> allDim = new ArrayList<>(doc.size());
        for (DynamicObject dim : doc) {
            allDim.add(Tuple.create(dim.getLong("id"), dim.getString("number"), dim.getString("name")));
        }
        return allDim;
    }

}
