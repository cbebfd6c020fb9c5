/*
 * Builds a read-only grid that shows, for a set of template assignment records, each adjustment
 * template paired with every organisation unit it ends up applying to. Both the new-data event and
 * a change of the "temororgcombo" field call showDetailBilllistrap, which rebuilds the grid from
 * scratch. The rebuild reads the record ids, resolves each template's unit range into base
 * members, and subtracts units from exception records. For users who are not model administrators
 * it also removes units without permission, then writes one row per template and unit. The
 * templateMap field is filled as a side effect of resolving the ranges, so that step must run
 * before any rows are written.
 */
package kd.fi.bcm.formplugin.adjust.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.EntryGridUtils;

public class AdjustTemplateAssignDetailPlugin extends AbstractFormPlugin implements DynamicPage {

    /**
     * Columns read for the selected assignment records; template.bussnesstype is needed to decide
     * whether the template belongs to a related process.
     */
    private String assignTemplateField = "template,template.name,template.number,template.id,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number," +
            "template.bussnesstype";

    //符合数据的key:模板id,value:[0]:模板id,[1]表号,[2]表名,[3]模板分类,[4]是否关联流程
    private Map<Long, Object[]> templateMap;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showDetailBilllistrap();
    }

    /**
     * Each call deletes all entry rows and recreates them, so switching the combo simply reruns
     * the whole query and filter chain.
     */
    private void showDetailBilllistrap() {
        String entityType = "bcm_templateassignrecord";
        //key:调整模板id  value:模板配置范围单位id集
        Map<Long, Set<Long>> assignTempOrgMap = getAssignTempId2OrgId(entityType);
        //key:调整模板id  value:模板例外配置的单位id集
        Map<Long, Set<Long>> exceptTemplateOrg = getExceptTempId2OrgId(assignTempOrgMap.keySet());

        // The model id also picks the permission service and resolves unit numbers and names for
        // each row.
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
        // 判断当前用户是否是模型管理员，模型管理员不过滤权限成员数据
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        //所有模板配置范围单位集
        Set<Long> allOrgs = assignTempOrgMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toSet());
        //无权限单位
        Set<Long> noPermissionIds = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                "bcm_entitymembertree", allOrgs);
        Set<Long> orgSet = new HashSet<>(16);
        // The sets are filtered in place inside assignTempOrgMap, so the row-writing loop below
        // sees only the remaining units.
        assignTempOrgMap.forEach((templateId, orgs) -> {
            //存在例外配置则去除此部分
            if (exceptTemplateOrg.containsKey(templateId)) {
                // Example: template 10 covers units {1, 2, 3} and its exception records cover {2},
                // which leaves {1, 3}.
                orgs.removeAll(exceptTemplateOrg.get(templateId));
            }
            // 普通用户，过滤模板范围内无查看数据权限的单位
            if (!modelManage && orgs.size() > 0) {
                orgs.removeIf(noPermissionIds::contains);
            }
            orgSet.addAll(orgs);
        });

        // 处理实体的可见
        setEntityVisibleByCombo();

        //清空
        this.getModel().deleteEntryData("entryentity");
        // A template whose unit set became empty after filtering produces no rows.
        assignTempOrgMap.forEach((templateId, orgs) -> {
            if (!orgs.isEmpty()) {
                // templateMap has the same template ids as keys because both maps come from the
                // same query result.
                Object[] templateInfo = templateMap.get(templateId);
                for (Long orgId : orgs) {
                    int row = this.getModel().createNewEntryRow("entryentity");
                    // Template and unit cells use the display format number|name.
                    this.getModel().setValue("template", templateInfo[1] + "|" + templateInfo[2], row);
                    this.getModel().setValue("tempcatalog", templateInfo[3], row);
                    IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelId, orgId);
                    this.getModel().setValue("entity", merge.getNumber() + "|" + merge.getName(), row);
                    //判断是否涉及关联流程，关联流程要显示范围明细
                    if ((boolean) templateInfo[4]) {
                        // For related-process templates the scope lists every unit in the
                        // assignment's data range, joined by semicolons, for example
                        // "A|Alpha;B|Beta".
                        String datarange = AdjustTemplateHelper.getAssignTemplateOrgDataRange(modelId, merge.getId(), (Long) templateInfo[0]).stream()
                                .map(e -> {
                                    IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, e);
                                    return org.getNumber() + "|" + org.getName();
                                }).collect(Collectors.joining(";"));
                        this.getModel().setValue("orgscope", datarange, row);
                    } else {
                        //不涉及关联流程的范围就是本身
                        this.getModel().setValue("orgscope", merge.getNumber() + "|" + merge.getName(), row);
                    }
                }
            }
        });
    }

    /**
     * The "ids" custom parameter is a JSON array of assignment record ids. Records are queried
     * ordered by template.
     */
    private Map<Long, Set<Long>> getAssignTempId2OrgId(String entityType) {
        Object[] ids = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
        String orderBys = "template";

        DynamicObjectCollection assignTempList = queryCollectionByParams(entityType, ids, assignTemplateField, orderBys);
        //templateMap key为模板id，
        templateMap = assignTempList.stream().collect(Collectors.toMap(k1 -> k1.getLong("template"), v1 -> {
                    //获取流程对应编码并判断是否是关联流程
                    String processNumber = BusinessTypeEnum.searchByName(v1.getString("template.bussnesstype")).getProcessNumber();
                    // Array layout is id, number, name, catalogue name and the related-process
                    // flag. When several records share a template, the merge function keeps the
                    // first entry.
                    return new Object[]{v1.getLong("template.id"), v1.getString("template.number"), v1.getString("template.name"),
                            v1.getString("template.templatecatalog.name"), OrgRelaProcessMembPool.isRelaProcess(processNumber)};
                },
                (k1, k2) -> k1));

        // The same records are then turned into a map from each template to its resolved units.
        return resolveOrgRange(assignTempList);
    }

    /**
     * 获取是例外配置的分配记录中的实体范围合集
     */
    private Map<Long, Set<Long>> getExceptTempId2OrgId(Set<Long> templateIds) {
        String selectFields = "template,template.name,template.number,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number";
        QFilter qFilter = new QFilter("template", "in", templateIds);
        // Only records flagged as exceptions are read; their units are later subtracted from the
        // normal ranges.
        qFilter.and("isexcept", "=", "1");
        DynamicObjectCollection assignTemplateList = QueryServiceHelper.query("bcm_templateassignrecord",
                selectFields, qFilter.toArray(), "template");
        return resolveOrgRange(assignTemplateList);
    }

    /**
     * key:模板id  value:单位id集
     */
    private Map<Long, Set<Long>> resolveOrgRange(DynamicObjectCollection assignTemplateList) {
        // Here the model id is passed on as the raw String parameter.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
        Map<Long, Set<Long>> template2OrgIdMap = new HashMap<>(16);
        for (DynamicObject dy : assignTemplateList) {
            // Several records for one template add their units to a single shared set.
            Set<Long> orgSet = template2OrgIdMap.computeIfAbsent(dy.getLong("template"), k -> new HashSet<>(16));
            // 实体不为空，且属性字段为空时处理MemberIDS
            if (dy.getLong("entity") != 0 && dy.getLong("propertyvalue.id") == 0) {
                // When an entity is given and no property value is set, the range is taken
                // relative to that entity member.
                orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getLong("entity"), dy.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
            } else { // 按属性取值：Add MemberIDS
                // Otherwise, including when the entity id is 0, the range is defined by the
                // property value.
                orgSet.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree",
                        dy.getLong("propertyvalue.id"), dy.getString("propertyvalue.number"), dy.getInt("range"),
                        modelid, DetailTypeEnum.TEMPLATEDIS));
            }
        }
        //转换为基础成员
        for (Map.Entry<Long, Set<Long>> kv : template2OrgIdMap.entrySet()) {
            // Replacing the value of an existing key is not a structural change to the HashMap, so
            // this does not break the iteration.
            template2OrgIdMap.put(kv.getKey(), QueryMemberDetailsHelper.change2BaseMember(kv.getValue()));
        }
        return template2OrgIdMap;
    }


    private DynamicObjectCollection queryCollectionByParams(String entitytype, Object[] ids, String selectFields, String orderBys) {
        // The ids are converted to Long before filtering on the primary key.
        QFilter filter = new QFilter("id", "in", ConvertUtil.convertArrayToLong(ids));
        return QueryServiceHelper.query(entitytype, selectFields, new QFilter[]{filter}, orderBys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the template/unit combo triggers a rebuild; other fields are ignored.
        switch (key) {
            case "temororgcombo":
                showDetailBilllistrap();
                break;
            default:
                break;
        }
    }

    /**
     * 处理显示情况
     */
    private void setEntityVisibleByCombo() {
        // If the combo is empty, String.valueOf gives "null", which falls into the branch that
        // puts the entity column first.
        String value = String.valueOf(this.getModel().getValue("temororgcombo"));

        EntryGridUtils.changeCols(this.getView(), "entryentity", beans -> {

            if ("1".equals(value)) {
                moveItem(beans, "template");
            } else {
                moveItem(beans, "entity");
            }
        });

    }

    /**
     * Takes the first column config whose field key matches, removes it and reinserts it at index
     * 0. Nothing changes if the key is not found.
     */
    private void moveItem(List<GridConfigurationRow> beans, String key) {
        Optional<GridConfigurationRow> first = beans.stream().filter(e -> e.getFieldKey().equals(key)).findFirst();
        if (first.isPresent()) {
            beans.remove(first.get());
            //移动到第一列
            beans.add(0, first.get());
        }

    }


}
