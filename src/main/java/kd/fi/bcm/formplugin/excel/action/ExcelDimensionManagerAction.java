/*
 * Answers two Excel-side requests about one dimension, which the inherited param map names by
 * modelId and dimensionNumber. Both methods find the dimension's member entity the same way: first
 * from the membermodel of its bcm_dimension row, and otherwise through a bcm_dimension_ext row,
 * which always maps to bcm_structofextend. getDimProperties turns the entity's metadata into
 * DimMetaField descriptors and uses getProperties to mark and order the visible ones.
 * getMemberDataByFieldLazy filters members down to one slice of the tree, then flattens each row
 * into a map of plain display values.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ComboItem;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * <h2> 维度管理 </h2>
 *
 */
public class ExcelDimensionManagerAction extends AbstractExcelAction {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    /**
     * The map goes to the base class, and the methods below read their request keys from the
     * inherited param field.
     */
    public ExcelDimensionManagerAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * <p> 获取维度的字段 </p>
     */
    public List<DimMetaField> getDimProperties(){
        long modelId = LongUtil.toLong(param.get("modelId"));
        // dimensionNumber is required, because a missing key fails at toString before any query
        // runs.
        String dimensionNumber = param.get("dimensionNumber").toString();
        // 根据维度编码,获取维度所属实体
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));
        qFilters.add(new QFilter("number", "=", dimensionNumber));

        // queryOne yields a single matching row or null, and null sends the lookup on to the
        // extension-dimension table.
        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension","id,membermodel,issysdimension", qFilters.toArray(new QFilter[0]));
        String memberModel = "";
        if (null != dimData) {
            memberModel = dimData.getString("membermodel");
        } else {
            dimData= QueryServiceHelper.queryOne("bcm_dimension_ext","id", qFilters.toArray(new QFilter[0]));
            if (null != dimData) {
                //如果果是扩展维度。维度属性就是BCM_STRUCTOFEXTEND,固定的属性
                memberModel = "bcm_structofextend";
            }

        }
        // An empty member model means neither table knows the dimension, so an empty list is
        // returned before any metadata lookup.
        if(StringUtil.isEmptyString(memberModel)){
            return new ArrayList<DimMetaField>();
        }
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);
        // 获取要在前台展示的属性
        List<String> showField = getProperties(memberModel, "cm");
        List<DimMetaField> result = new ArrayList<>();
        // Every property of the entity becomes one field, whether shown or not. Only properties in
        // the show list get visible set and a sequence; the rest keep DimMetaField's defaults.
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            DimMetaField field = new DimMetaField();
            // A property without a display name falls back to its internal name, so every field
            // still has a label.
            if(null == p.getDisplayName()){
                field.setDisplayName(p.getName());
            }else {
                field.setDisplayName(p.getDisplayName().getLocaleValue());
            }
            // The "parent" property is shown whenever the show list names "parent.name", and
            // in that case the field takes the position of "parent.name" as its sequence.
            if (showField.contains(p.getName()) || (showField.contains("parent.name") && p.getName().equals("parent"))) {
                field.setVisible(true);
                // For example, with a show list starting [number, name, parent.name], the parent
                // property gets sequence 2, the position of "parent.name".
                int index = showField.contains(p.getName()) ? showField.indexOf(p.getName()) : showField.indexOf("parent.name");
                field.setSequ(index);
            }
            field.setName(p.getName());
            field.setEnableNull(p.isEnableNull());
            field.setReadonly(p.getReadOnly());
            // For a base-data reference, displayProp records which property of the referenced
            // record should be shown.
            if(p instanceof BasedataProp){
                field.setDisplayProp(((BasedataProp) p).getDisplayProp());
            }
            if(p instanceof ComboProp){
                // Each combo option is copied as its localized text plus the stored value, so the
                // client can map between the two.
                List<ComboItem> items = new ArrayList<>();
                ((ComboProp) p).getComboItems().forEach(x -> {
                    ComboItem item = new ComboItem();
                    item.setText(x.getName().getLocaleValue());
                    item.setValue(x.getValue());
                    items.add(item);
                });
                field.setComboItems(items);
            }
            result.add(field);
        }
        return result;
    }

    /**
     * <p> 按字段懒加载维度成员数据 </p>
     */
    public List<Map<String,Object>> getMemberDataByFieldLazy(){
        long modelId = LongUtil.toLong(param.get("modelId"));
        String dimensionNumber = param.get("dimensionNumber").toString();
        List<String> fields = new ArrayList<>();
        // queryFields is optional; when it is absent the list stays empty and is later filled with
        // every property of the member entity.
        if(param.containsKey("queryFields")){
            fields.addAll((List<String>) param.get("queryFields"));
        }
        // 根据维度编码,获取维度所属实体
        List<QFilter> qFiltersDim = new ArrayList<>(2);
        qFiltersDim.add(new QFilter("model_id", "=", modelId));
        qFiltersDim.add(new QFilter("number", "=", dimensionNumber));
        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension","id,membermodel,issysdimension", qFiltersDim.toArray(new QFilter[0]));

        // Stays 0 when neither dimension table matches, which is the not-found signal checked
        // below.
        long DimensionId = 0L;
        String memberModel = "";
        if (null != dimData) {
            DimensionId = dimData.getLong("id");
            memberModel = dimData.getString("membermodel");
        }else {
            dimData= QueryServiceHelper.queryOne("bcm_dimension_ext","id", qFiltersDim.toArray(new QFilter[0]));
            if (null != dimData) {
                DimensionId = dimData.getLong("id");
                //如果果是扩展维度。维度属性就是BCM_STRUCTOFEXTEND,固定的属性
                memberModel = "bcm_structofextend";
            }
        }
        if(0L == DimensionId ){
            return new ArrayList<Map<String, Object>>();
        }
        //查找成员数据
        List<QFilter> qFiltersMember = new ArrayList<>();
        qFiltersMember.add(new QFilter("model_id","=",modelId));
        QFilter qcd = new QFilter("dimension","=", DimensionId);
        qFiltersMember.add(qcd);
        // The consolidation-scheme filter applies only to the entity dimension, and only when a
        // schemeId is supplied.
        if (param.containsKey("schemeId")&&dimensionNumber.equals(PresetConstant.ENTITY_DIM)) {

            qFiltersMember.add(new QFilter("cslscheme.id","=", LongUtil.toLong(param.get("schemeId"))));
        }
        // Members whose status is "A" are always left out, whichever loading mode is used.
        qFiltersMember.add(new QFilter("status", "!=", "A"));
        // 提供懒加载模式
        if(param.containsKey("parentId")){
            // When parentId is given, longNumber and expandLevel must be given too; expandLevel
            // must be stored as an Integer, because the cast unboxes it.
            long parentId = LongUtil.toLong(param.get("parentId"));
            String longNumber = param.get("longNumber").toString();
            switch ((int)param.get("expandLevel")){
                // 只展开下级
                case 1:
                    qFiltersMember.add(new QFilter("parent.id","=",parentId));
                    break;
                // 展开所有
                case 2:
                    // Long numbers join levels with "!", so for a node "A!B" the pattern "A!B!%"
                    // matches "A!B!C" and "A!B!C!D" but not "A!B" itself or a sibling "A!BC".
                    qFiltersMember.add(new QFilter("longNumber","!=", longNumber));
                    qFiltersMember.add(new QFilter("longNumber","like", longNumber+"!%"));
                    break;
                // 可下钻
                case 3:
                    qFiltersMember.add(new QFilter("longNumber","!=", longNumber));
                    qFiltersMember.add(new QFilter("longNumber","like", longNumber+"!%"));
                    // Drill-down mode keeps the same descendant range as case 2 but keeps only
                    // leaf members.
                    qFiltersMember.add(new QFilter("isLeaf","=","1"));
                    break;
                // Any other level value behaves like case 1 and loads only direct children.
                default:
                    qFiltersMember.add(new QFilter("parent.id","=",parentId));
                    break;
            }

        }else {
            // 默认只加载1,2级成员
            qFiltersMember.add(new QFilter("level","in",Arrays.asList(1,2)));
        }

        if(fields.isEmpty()){
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);
            // 未指定字段时查询实体的全部属性
            dataEntityType.getProperties().forEach(x->{
                fields.add(x.getName());
            });
        }
        // Duplicate field names are removed from the select list only, and rows come back newest
        // id first. The loop below still walks the original list, so a duplicate just rewrites the
        // same map key.
        DynamicObjectCollection memberData = QueryServiceHelper.query(getClass().getName(), memberModel
                , String.join(",", fields.stream().distinct().collect(Collectors.toList())),
                qFiltersMember.toArray(new QFilter[0]), "id desc");

        List<Map<String, Object>> result = new ArrayList<>(10);
        for (DynamicObject dyobj : memberData) {
            Map<String, Object> map = new HashMap<>();
            for(String field : fields){
                // Each value becomes something the client can show: a reference becomes its name
                // text, multi-valued collections become "", localized text uses the current
                // language, and other values pass through unchanged.
                Object valueObj = dyobj.get(field);
                if(valueObj instanceof DynamicObject) {
                     IDataEntityType  entityType = ((DynamicObject) dyobj.get(field)).getDataEntityType();
                    if(entityType instanceof RefEntityType){
                        String nameProperty = ((RefEntityType) entityType).getNameProperty();
                        if(null != nameProperty && !"".equals(nameProperty)){
                            // Uses the reference's name in the current language and falls back to
                            // its plain string value when that is empty.
                            String translater = ((DynamicObject) valueObj).getLocaleString(nameProperty).getLocaleValue();
                            if(StringUtils.isEmpty(translater)) {
                                translater= ((DynamicObject) valueObj).getString(nameProperty);
                            }
                            map.put(field, translater);
                        }else {
                            // A referenced entity with no declared name property has nothing to
                            // show, so an empty string is stored.
                            map.put(field, "");
                        }
                    }else if(valueObj instanceof OrmLocaleValue){
                        if(StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())){
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                        }else {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                        }

                    }else {
                        map.put(field, "");
                    }

                } else if (valueObj instanceof OrmLocaleValue) {
                    // Localized text with no value for the current language falls back to its
                    // Simplified Chinese value.
                    if(StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())){
                        map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                    }else {
                        map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                    }
                } else if (valueObj instanceof DynamicObjectCollection) {
                    map.put(field, "");
                }else {
                    // Scalar values such as numbers, strings and dates are stored as read from the
                    // row.
                    map.put(field, dyobj.get(field));
                }
            }
            result.add(map);
        }
        return result;
    }

    /**
     * <p> 根据维度的memberentity，找到维度实体相关需要显示的字段 </p>
     * @param memberentityid
     * @param appId
     */
    private List<String> getProperties(String memberentityid, String appId) {
        // The show configuration is chosen by the member entity name together with the app sign,
        // which is "cm" for getDimProperties.
        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(memberentityid, appId);
        List<String> properties = new ArrayList<>(Arrays.asList(showpro.getShowlist()));
        // 特殊维度对特殊字段的处理
        if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH))) {
            properties.add("cycle");
        }
        // 追加通用的展示字段
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");

        return properties;
    }

}
