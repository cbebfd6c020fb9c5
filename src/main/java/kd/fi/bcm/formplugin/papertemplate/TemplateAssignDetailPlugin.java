/*
 * Builds a read-only view of which organisations each paper template is assigned to. It loads the
 * assignment records whose ids come in the "ids" custom parameter and expands each record's member
 * or custom-property range into base entity member ids per template. It then removes organisations
 * named by exclusion records (isexcept = 1) for the same templates. Unless the model is in the
 * user's limited-model list, it also drops organisations the user has no permission on.
 * getAssignTempId2OrgId must run before the rows are built because it fills templateMap, which the
 * row loop reads. Two entries are filled with the same rows, and the "temororgcombo" field chooses
 * which one is shown.
 */
package kd.fi.bcm.formplugin.papertemplate;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 模板分配明细显示页 <br/>
 * <p>
 * 根据模板分配记录的ID找到对应的模板下所有应用组织ID集合，剔除排除的组织并按权限过滤后，
 * 将组织ID转为名称加入显示分录
 **/
public class TemplateAssignDetailPlugin extends AbstractFormPlugin {

    /**
     * Fields selected for assignment records; resolveOrgRange reads entity, range and
     * propertyvalue.*, and templateMap is built from the template.* fields.
     */
    private String assignTemplateField = "template,template.name,template.number,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number";
    /**
     * Template id mapped to {number, name, catalog name}; stays null until getAssignTempId2OrgId
     * runs.
     */
    private Map<Long, String[]> templateMap;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //拼接两个单据的分录
        showDetailBilllistrap();

    }

    /**
     * 显示分配的模板详情
     */
    private void showDetailBilllistrap() {
        String entityType = "bcm_templateassignrecord";
        // When the parent is the investment-elimination distribution form, assignments are read
        // from its own record entity instead of the default one.
        if ("bcm_invelim_distribution".equals(getView().getParentView().getFormShowParameter().getFormId())) {
            entityType = "bcm_invelimtplassign";
        }

        Map<Long, Set<Long>> assignTempOrgMap = getAssignTempId2OrgId(entityType);
        // 查询历史分配过的剔除配置
        Map<Long, Set<Long>> exceptTemplateOrg = getExceptTempId2OrgId(entityType, assignTempOrgMap.keySet());

        Long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("modelid"));
        // 判断当前用户模型是否是被管理模型
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        // 查询所有分配组织中无权限的组织
        Set<Long> allOrgs = assignTempOrgMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toSet());
        // Computed once over the union of all assigned organisations, before exclusions are
        // applied, so one permission lookup serves every template.
        Set<Long> noPermissionIds = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", allOrgs);

        // 非被管理模型时过滤掉无权限的组织
        Set<Long> orgSet = new HashSet<>(16);
        assignTempOrgMap.forEach((templateId, orgs) -> {
            // 处理剔除组织
            if (exceptTemplateOrg.containsKey(templateId)) {
                // Mutates the set held in assignTempOrgMap, which the row-building loop below
                // reads; e.g. assigned {A, B, C} with excluded {B} leaves {A, C}.
                orgs.removeAll(exceptTemplateOrg.get(templateId));
            }
            if (!modelManage && orgs.size() > 0) {
                orgs.removeIf(noPermissionIds::contains);
            }
            // The union of surviving organisations is used only to load all member names in one
            // query.
            orgSet.addAll(orgs);
        });


        // Result is keyed by member id, so entityDy.get(orgId) below finds each organisation's
        // name.
        Map<Object, DynamicObject> entityDy = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,name", new QFilter[]{new QFilter("id", "in", orgSet)});

        DynamicObjectCollection entryentity2 = this.getModel().getEntryEntity("entryentity2");
        // Writes one row per template/organisation pair into both entries: entryentity1 through
        // the model, entryentity2 straight into the entry collection. Templates left with no
        // organisations produce no rows.
        assignTempOrgMap.forEach((templateId, orgs) -> {
            // 添加组织
            if (!orgs.isEmpty()) {
                String[] templateInfo = templateMap.get(templateId);
                for (Long orgId : orgs) {
                    int row = this.getModel().createNewEntryRow("entryentity1");
                    this.getModel().setValue("tempnumber1", templateInfo[0], row);
                    this.getModel().setValue("template1", templateInfo[1], row);
                    this.getModel().setValue("tempcatalog1", templateInfo[2], row);
                    this.getModel().setValue("entity1", entityDy.get(orgId).get("name"), row);
                    DynamicObject dy2 = entryentity2.addNew();
                    dy2.set("tempnumber2", templateInfo[0]);
                    dy2.set("template2", templateInfo[1]);
                    dy2.set("tempcatalog2", templateInfo[2]);
                    dy2.set("entity2", entityDy.get(orgId).get("name"));
                }
            }
        });

        if (!CollectionUtils.isEmpty(entryentity2)) {
            // Only entryentity2 is sorted by organisation name; entryentity1 keeps the map's
            // iteration order, grouped by template.
            entryentity2.sort(Comparator.comparing(d -> d.getString("entity2")));
            // Pushes the sorted collection back into the model's entry cache so the view shows the
            // new order.
            this.getModel().updateEntryCache(entryentity2);
        }
        // Applies the initial visibility from the combo's current value.
        setEntityVisibleByCombo();
    }

    /**
     * 根据获取的分配记录id，找到分配范围中，key 模板，val 分配组织
     *
     * @param entityType 分配记录实体名
     */
    private Map<Long, Set<Long>> getAssignTempId2OrgId(String entityType) {
        // The "ids" parameter is a JSON array string of assignment record ids.
        Object[] ids = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
        String orderBys = "template";
        DynamicObjectCollection assignTempList = queryCollectionByParams(entityType, ids, assignTemplateField, orderBys);
        // Several records can share a template; the merge function keeps the first entry's
        // strings.
        templateMap = assignTempList.stream().collect(Collectors.toMap(k -> k.getLong("template"), v ->
                        new String[]{v.getString("template.number"), v.getString("template.name"), v.getString("template.templatecatalog.name")},
                (k1, k2) -> k1));
        return resolveOrgRange(assignTempList);
    }


    /**
     * 查询添加过剔除组织配置的模板被剔除的组织
     *
     * @param entityType  分配记录实体名
     * @param templateIds 模板ID
     * @return Map<模板ID, Set < 被剔除的分配组织成员ID>>
     */
    private Map<Long, Set<Long>> getExceptTempId2OrgId(String entityType, Set<Long> templateIds) {
        String selectFields = "template,template.name,template.number,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number";
        // Only exclusion records (isexcept = 1) for the templates already found are read, and they
        // are resolved through the same range logic as assignments.
        QFilter qFilter = new QFilter("template", "in", templateIds);
        qFilter.and("isexcept", "=", "1");
        // A null entity type falls back to the template assignment record entity.
        entityType = entityType == null ? "bcm_templateassignrecord" : entityType;
        DynamicObjectCollection assignTemplateList = QueryServiceHelper.query(entityType, selectFields,
                qFilter.toArray(), "template");
        return resolveOrgRange(assignTemplateList);
    }


    /**
     * 解析模板实际应用的分配组织
     *
     * @param assignTemplateList 分配数据
     * @return Map<模板ID, Set < 成员ID>>
     */
    private Map<Long, Set<Long>> resolveOrgRange(DynamicObjectCollection assignTemplateList) {
        // The modelid custom parameter is cast to String here but converted with LongUtil in
        // showDetailBilllistrap.
        String modelid = (String) getView().getFormShowParameter().getCustomParam("modelid");
        Map<Long, Set<Long>> template2OrgIdMap = new HashMap<>(16);
        for (DynamicObject dy : assignTemplateList) {
            // computeIfAbsent merges every record of the same template into one set, so a
            // template's organisations are the union of all its ranges.
            Set<Long> orgSet = template2OrgIdMap.computeIfAbsent(dy.getLong("template"), k -> new HashSet<>(16));
            // 指定了实体成员且无自定义属性值时按成员范围解析，否则按自定义属性值解析
            if (dy.getLong("entity") != 0 && dy.getLong("propertyvalue.id") == 0L) {
                // 如果是实体,则需要根据范围解析方式解析范围
                orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", dy.getLong("entity"), dy.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
            } else {
                // 实体自定义属性的ID和编号
                orgSet.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree", dy.getLong("propertyvalue.id"),
                        dy.getString("propertyvalue.number"), dy.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
            }
        }
        // 将应用组织成员统一转为基础成员
        for (Map.Entry<Long, Set<Long>> kv : template2OrgIdMap.entrySet()) {
            // Replaces each template's set with base members, so exclusion and permission matching
            // compare base member ids.
            template2OrgIdMap.put(kv.getKey(), QueryMemberDetailsHelper.change2BaseMember(kv.getValue()));
        }
        return template2OrgIdMap;
    }


    /**
     * 【辅助】【通用】根据entitytype、ids等参数查询数据库符合的参数
     *
     * @param entitytype  查询实体名
     * @param ids         查询的记录ID
     * @param selectFields      查询字段
     * @param orderBys    排序
     */
    private DynamicObjectCollection queryCollectionByParams(String entitytype,
                                                            Object[] ids, String selectFields, String orderBys) {
        // Record ids arrive as generic objects and are converted to longs for the "in" filter.
        QFilter filter = new QFilter("id", "in", ConvertUtil.convertArrayToLong(ids));
        return QueryServiceHelper.query(entitytype, selectFields,
                new QFilter[]{filter}, orderBys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "temororgcombo":
                setEntityVisibleByCombo();
                break;
            default:
                break;
        }
    }

    private void setEntityVisibleByCombo() {
        String value = String.valueOf(this.getModel().getValue("temororgcombo"));
        // A value of "1" shows entryentity1 (template order). Any other value shows entryentity2
        // (sorted by organisation), and so does an unset field, since String.valueOf(null) gives
        // "null".
        if ("1".equals(value)) {
            this.getView().setVisible(false, "entryentity2");
            this.getView().setVisible(true, "entryentity1");
        } else {
            this.getView().setVisible(false, "entryentity1");
            this.getView().setVisible(true, "entryentity2");
        }
    }


}
