/*
 * Rewrites the references held by imported template entity records so that they point at the keys
 * used on the target side. Header rows get new group ids first: each distinct old group maps to
 * one freshly generated global id. Next, the spreadsheet JSON in "data", and in "rptdata" when
 * present, is parsed and has its member ids swapped in place before it is serialized back. Entry
 * rows instead get their member id column rewritten, with the column chosen by the entry name.
 * Every id lookup goes through pkExchanger. The lookup is anchored by a RecordLocator built from
 * the row's original primary key.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@TransferComponent(entityNumber = "bcm_templateentity")
public class TemplateEntityInputComponent extends CommonBillInputComponent  {

    public TemplateEntityInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * Header rows and entry rows take separate paths. For entry rows, an entry name outside the
     * five listed below leaves the rows untouched.
     */
    @Override
    public void updateEntityNonPKProps() {
        if(!entityName.isBillEntry()){
            //单表头
            //分组重置
            final Set<Long> allGroupIds = billOrEntries.stream()
                    .map(x -> x.getValue().getLong("group"))
                    .filter(x -> x > 0)
                    .collect(Collectors.toSet());
            // The map is built once, before any row changes, so rows that shared a group still
            // share one. For example, rows with groups 7, 7, 9 and 0 give {7→A, 9→B}, where A and
            // B are new global ids. Group 0 or below is not a group and stays as it is.
            final Map<Long, Long> oldNewGroupIdMap = allGroupIds.stream().collect(Collectors.toMap(x -> x, x -> GlobalIdUtil.genGlobalLongId()));
            // This first pass only reassigns group ids. It relies on the map above having been
            // built from the unchanged values.
            iteratorBatchProcess(row -> {
                DynamicObject x = row;

                long oldGroupId = x.getLong("group");
                if(oldGroupId>0) {
                     x.set("group", oldNewGroupIdMap.get(oldGroupId));
                }
            });

            // The primary key is read from each row so its original key can be recovered for the
            // lookups in transSpreadManagerId.
            final ISimpleProperty pkProperty = entityType.getPrimaryKey();
            iteratorBatchProcess(row -> {
                DynamicObject x = row;
                // The JSON is parsed, its ids are changed in place on the SpreadManager, and the
                // result is written back over the same field.
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("data"));
                transSpreadManagerId(pkProperty, x, spreadManager);
                x.set("data", JsonSerializerUtil.toJson(spreadManager));

                // The report spreadsheet is optional, so it is converted only when the field is
                // not empty.
                if(kd.bos.util.StringUtils.isNotEmpty(x.getString("rptdata"))){
                    SpreadManager rptdata = JsonSerializerUtil.toSpreadManager(x.getString("rptdata"));
                    transSpreadManagerId(pkProperty, x, rptdata);
                    x.set("rptdata", JsonSerializerUtil.toJson(rptdata));

                }
            });
        }else{
            //vp
            if(entityName.getEntryName().equals("viewpointmembentry")){
                // The view point, page, column and row entries each pass their own member id
                // column to the inherited replaceMemberIdProp.
                iteratorBatchProcess(row -> replaceMemberIdProp(row, "viewmembid"));
            }else if(entityName.getEntryName().equals("pagemembentry")){
                iteratorBatchProcess(row -> replaceMemberIdProp(row, "pagemembid"));
            }else if(entityName.getEntryName().equals("colmembdetail")){//报表方案
                iteratorBatchProcess(row -> replaceMemberIdProp(row, "colmembid"));
            }else if(entityName.getEntryName().equals("rowmembdetail")){
                iteratorBatchProcess(row -> replaceMemberIdProp(row, "rowmembid"));
            }else if(entityName.getEntryName().equals("filtermembentry")){
                // Filter entries need the dimension and property columns as well, because the
                // member's entity depends on them.
                iteratorBatchProcess(row -> replaceMemberIdProp2(row, "filtermembid", "filterdimension_id", "filtermemproperty_id"));
            }
        }



    }


    /**
     * The row's key field already holds the new key, so getOldPK recovers the source key to build
     * the locator for every lookup. Each position info is then processed in three steps: its float
     * dimensions, its enum value ranges, and the inner lines of every base point. All of these are
     * changed in place.
     */
    private void transSpreadManagerId(ISimpleProperty pkProperty, DynamicObject x, SpreadManager spreadManager) {
        Object newPk = x.get(pkProperty);
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        spreadManager.getAreaManager().getPostionInfoSet().forEach(positionInfo -> {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();

            if(extendInfo!=null && extendInfo.getFloatdims()!=null){
                extendInfo.getFloatdims().forEach(floatDimInfo -> {
                    replaceIdForMembSetting(floatDimInfo, recordLocator);
                });
            }

            replaceIdForEnumMemRange(extendInfo, recordLocator);

            positionInfo.getBasePoints().forEach(basePointInfo -> {
                basePointInfo.getBasePointInnerLineInfo().forEach(inner -> {
                    replaceIdForMembSetting(inner, recordLocator);
                });
            });
        });
    }

    /**
     * Each enum value id (p1) is mapped to its new bcm_enumvalue key, and its label (p2) is kept.
     * Pairs with no mapping are dropped, and a key whose list ends up empty is removed. For
     * example, [(11,"a"),(12,"b")] with only 11 mapped to 101 becomes [(101,"a")].
     */
    private void replaceIdForEnumMemRange(ExtendInfo extendInfo, RecordLocator recordLocator) {
        if (extendInfo != null ) {
            Map<String, List<Pair<Long, String>>> enumValueRangeMap  = extendInfo.getEnumValueRangeMap();
            if(MapUtils.isNotEmpty(enumValueRangeMap)){
                // The keys are copied first because the loop puts and removes entries on the same
                // map.
                new ArrayList<>(enumValueRangeMap.keySet()).forEach(k -> {
                    List<Pair<Long, String>> v = enumValueRangeMap.get(k);
                    List<Pair<Long, String>> values = new ArrayList<>(16);
                    if(CollectionUtils.isNotEmpty(v)){
                        v.forEach(p -> {
                            Object newId = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_enumvalue")), p.p1 + "", true);
                            if (newId != null) {
                                values.add(Pair.onePair(LongUtil.toLong(newId), p.p2));
                            }
                        });
                    }
                    if(CollectionUtils.isNotEmpty(values)){
                        enumValueRangeMap.put(k, values);
                    }else{
                        enumValueRangeMap.remove(k);
                    }
                });
                extendInfo.setEnumValueRangeMap(enumValueRangeMap);
            }
        }
    }

    /**
     *替换成员id，浮动的 or 常量成员
     */
    private void replaceIdForMembSetting(Object obj, RecordLocator recordLocator) {

        // The list defaults to empty, so the scope loop does nothing for other object types and
        // for fixed float dimensions.
        List<DynaMembScopeInfo> dynaMembScopeInfos = new ArrayList<>(16);
        IDimMember member = null;
        // A float dimension carries either a fixed member or dynamic scopes. A base point inner
        // line contributes both its scopes and its member.
        if (obj instanceof FloatDimInfo) {
            if(((FloatDimInfo) obj).isFixMember()){
                member = ((FloatDimInfo) obj).getMember();
            }else{
                dynaMembScopeInfos = ((FloatDimInfo) obj).getDynaMembScopes();
            }

        } else if (obj instanceof BasePointInnerLineInfo) {
            dynaMembScopeInfos = ((BasePointInnerLineInfo) obj).getDynaMembScopes();
            member = ((BasePointInnerLineInfo) obj).getMemberAddOf(false);
        }

        dynaMembScopeInfos.forEach(scope -> {
            EntityName inMemberEntityName  =  null;
            // Custom scopes hold defined property values. All other scopes look up the member
            // entity from the dimension number.
            if(scope.isCustom()) {
                inMemberEntityName   =  new EntityName("bcm_definedpropertyvalue");
            }else {
                inMemberEntityName   =  new EntityName(DimEntityNumEnum.getEntieyNumByNumber(scope.getMember().getDimension().getNumber()));
            }
            Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(scope.getMember().getId()), true);
            // When no mapping exists, the scope keeps its old id.
            if (scopeIdValue != null) {
                scope.getMember().setId(Long.parseLong(scopeIdValue.toString()));
            }
        });



        // The fixed member is resolved the same way, through its dimension's entity number. Its
        // old id is kept if no mapping is found.
        if(member != null){

            EntityName inMemberEntityName =  new EntityName(DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber()));
            Object fixMemId = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(member.getId()), true);
            if (fixMemId != null) {
                member.setId(Long.parseLong(fixMemId.toString()));
            }
        }

    }

    /**
     * 过滤成员转化为成员ID
     * @param dynamicObject
     * @param memberIdPropName
     */
    protected void replaceMemberIdProp2(DynamicObject dynamicObject, String memberIdPropName,String dimField,String dpropertyFiled) {
        // An empty member id, "0" or "-1" marks no member and returns early with the column
        // unchanged. Otherwise the filter dimension is loaded to find which entity the member
        // belongs to.
        final ISimpleProperty pkProperty = entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);
        String memberIdValue = dynamicObject.getString(memberIdProp);
        if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
            return;
        }

        long filterdimension = dynamicObject.getLong(dimField);//获取过滤维度值
        QFilter qf = new QFilter("id", "=", filterdimension);
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id, membermodel", qf.toArray());
        //判断过滤值是否为自定义维度
        long filtermemproperty_id = 0;
        // The property column is optional. A non-zero property id means the member is a defined
        // property value rather than a dimension member.
        if(kd.bos.util.StringUtils.isNotEmpty(dpropertyFiled)){
            filtermemproperty_id =  dynamicObject.getLong(dpropertyFiled);
        }
        // If the dimension is not found, newMemId stays 0L and the column is set from that value.
        Object newMemId = 0L;
        EntityName entityName = null;
        if (dimMap.size() != 0 ) {
            if(filtermemproperty_id!=0){
                entityName = new EntityName("bcm_definedpropertyvalue");
            }else{
                String membermodel = dimMap.values().iterator().next().getString("membermodel");
                entityName = new EntityName(membermodel);
            }
            // this.entityName is used here because the local entityName names the member's entity,
            // not this record's.
            String originPk = pkExchanger.getOldPK(Optional.of(this.entityName), newPk.toString(), true);
            RecordLocator recordLocator = new RecordLocator(this.entityName, pkProperty.getName(), originPk);
            newMemId = pkExchanger.getNewPK(recordLocator, Optional.of(entityName), memberIdValue, false);
        }
        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemId));
    }
}
