package kd.fi.bcm.business.adjust.link;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class LinkageMappingServiceHelper {

    public static boolean checkIsMatch(IDNumberTreeNode linkNode, IDNumberTreeNode cellNode, boolean selfOnly) {
        // linkNode: the member a linkage names (none: any member matches); cellNode: the member of the cell;
        // selfOnly: only the named member itself matches, otherwise also every member below it.
        if (linkNode == null || linkNode == IDNumberTreeNode.NotFoundTreeNode) {
            return true;
        }
        if (cellNode == null || cellNode == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        if (linkNode.getId() != null && linkNode.getId().equals(cellNode.getId())) {
            return true;
        }
        return !selfOnly && linkNode.getAllChildrenIds().contains(cellNode.getId());
    }

    public static String getQuerySelectFields() {
        // The header and mapping-entry fields the linkage pages read (one row per entry).
        return "id,name,number,description,status,model,entryentity.id,entryentity.groupnum,entryentity.groupname,"
                + "entryentity.template,entryentity.template.id,entryentity.template.number,entryentity.template.name,"
                + "entryentity.template.group,entryentity.linkagetype,entryentity.operator,entryentity.weight,entryentity.dimshow,"
                + "entryentity.account,entryentity.account.id,entryentity.account.number,entryentity.account.name,entryentity.accountrange,"
                + "entryentity.changetype,entryentity.changetype.id,entryentity.changetype.number,entryentity.changetype.name,entryentity.changetyperange,"
                + "entryentity.audittrial,entryentity.audittrial.id,entryentity.audittrial.number,entryentity.audittrial.name,entryentity.audittrialrange,"
                + "entryentity.mycompany,entryentity.mycompany.id,entryentity.mycompany.number,entryentity.mycompany.name,entryentity.mycompanyrange,"
                + "entryentity.intercompany,entryentity.intercompany.id,entryentity.intercompany.number,entryentity.intercompany.name,entryentity.intercompanyrange,"
                + "entryentity.userdefined,entryentity.userdefinedrange";
    }

    /**
     * The numbers of the members that a linkage mapping entry names for a dimension of a row or column
     * (number: the dimension number; dimensionNumber: the dimension whose members are read): the entry's member
     * field of the dimension ("userdefined" with the number of the mapped field for a user-defined dimension,
     * "intercompany", else the dimension number) and its range field, expanded to the members it covers.
     */
    public static Set<String> getRowColLinkMemNumbers(Object modelid, Map<String,String> userdefinedDim, String number, String dimensionNumber, DynamicObject linkmappingEntry) {
        String mapped = userdefinedDim == null ? null : userdefinedDim.get(number);
        String field = mapped != null ? "userdefined" + mapped.replace("dim", "")
                : "InternalCompany".equals(number) ? "intercompany" : number.toLowerCase(java.util.Locale.ENGLISH);
        String rangeField = mapped != null ? "userdefinedrange" + mapped.replace("dim", "") : field + "range";
        String memberEntity = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelid), dimensionNumber);
        return kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberNumbersByRange(memberEntity,
                linkmappingEntry.getLong("entryentity." + field + ".id"), linkmappingEntry.getString("entryentity." + field + ".number"),
                linkmappingEntry.getInt("entryentity." + rangeField), String.valueOf(modelid), kd.fi.bcm.common.enums.DetailTypeEnum.OTHERS);
    }

    /** The model's user-defined dimensions: dimension number -> the entry field mapped to it ("dim1", ...). */
    public static Map<String,String> getUserDefinedDim(long modelid) {
        Map<String, String> dims = new java.util.LinkedHashMap<>(8);
        for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelid), new kd.bos.orm.query.QFilter("membermodel", "=", "bcm_userdefinedmembertree")}, "dseq")) {
            if (dim.getString("fieldmapped") != null && !dim.getString("fieldmapped").isEmpty()) {
                dims.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
        }
        return dims;
    }

    public static DynamicObjectCollection queryById(long viewId) {
        return kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, getQuerySelectFields(),
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", viewId)});
    }

    private static final String LINKAGE = "bcm_linkagemapping";


    public static DynamicObjectCollection queryByIds(List<Long> linkMappingIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, getQuerySelectFields(),
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", linkMappingIds == null ? new java.util.ArrayList<Long>() : linkMappingIds)});
    }

    public static List<Long> queryEnableIdsByModelid(long modelid) {
        // Ids of the model's enabled (status "1") linkage mappings.
        List<Long> ids = new java.util.ArrayList<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelid), new kd.bos.orm.query.QFilter("status", "=", "1")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static List<Long> queryIds(long modelId, long scenarioId) {
        // Ids of the model's linkage mappings that apply to the scenario (their "scenarios" entry).
        return new java.util.ArrayList<>(kd.fi.bcm.business.check.CheckUtil.getApplySceneTmpls(modelId, scenarioId, LINKAGE));
    }

    /**
     * Ids of the linkage mappings (of those given) that apply to the organisation: a mapping without apply
     * organisations applies to every one; otherwise the organisation must be in its apply-organisation rows'
     * ranges (applyentity: entitymeb, entityrange) and in no excepted row's range (entityisexcept "1").
     */
    public static List<Long> queryIdsByOrgId(Long modelId, long orgIdByBusinessType, List<DynamicObject> linkages) {
        List<Long> ids = new java.util.ArrayList<>(linkages.size());
        List<Object> linkageIds = new java.util.ArrayList<>(linkages.size());
        linkages.forEach(linkage -> linkageIds.add(linkage.getPkValue()));
        Map<Long, List<DynamicObject>> applyRows = new java.util.HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, "id,applyentity.entitymeb.id entity,applyentity.entityrange range,applyentity.entityisexcept isexcept",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", linkageIds)})) {
            if (row.getLong("entity") != 0L) {
                applyRows.computeIfAbsent(row.getLong("id"), k -> new java.util.ArrayList<>(4)).add(row);
            }
        }
        for (DynamicObject linkage : linkages) {
            long id = linkage.getLong("id");
            List<DynamicObject> rows = applyRows.get(id);
            if (rows == null) {
                ids.add(id);
                continue;
            }
            boolean included = false;
            boolean excepted = false;
            for (DynamicObject row : rows) {
                Set<Long> covered = new java.util.HashSet<>(16);
                String range = row.getString("range");
                new kd.fi.bcm.business.permission.cache.MembRangeItem("bcm_entitymembertree", row.getLong("entity"), null,
                        range == null || range.isEmpty() ? kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue() : Integer.parseInt(range), false, modelId)
                        .matchItems(item -> covered.add(item.getId()));
                if (covered.contains(orgIdByBusinessType)) {
                    if ("1".equals(row.getString("isexcept"))) {
                        excepted = true;
                    } else {
                        included = true;
                    }
                }
            }
            if (included && !excepted) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Checks the selected linkage mappings that apply to the scenario for repeated settings: two entries (of one
     * mapping or of two) on the same template with the same members and ranges of the linkage dimensions.
     * One line a repeat; empty when there is none.
     */
    public static String validateAll(long modelId, Long scenarioId, List<Long> ids) {
        List<Long> applying = new java.util.ArrayList<>(ids);
        applying.retainAll(queryIds(modelId, scenarioId == null ? 0L : scenarioId));
        String[] fields = {"account", "changetype", "audittrial", "mycompany", "intercompany"};
        Map<String, DynamicObject> seen = new java.util.HashMap<>(16);
        StringBuilder result = new StringBuilder();
        for (DynamicObject entry : queryByIds(applying)) {
            if (entry.getLong("entryentity.template.id") == 0L) {
                continue;
            }
            StringBuilder key = new StringBuilder().append(entry.getLong("entryentity.template.id"));
            for (String field : fields) {
                key.append('|').append(entry.getLong("entryentity." + field + ".id")).append(':').append(entry.getString("entryentity." + field + "range"));
            }
            key.append('|').append(entry.getString("entryentity.userdefined")).append(':').append(entry.getString("entryentity.userdefinedrange"));
            DynamicObject first = seen.putIfAbsent(key.toString(), entry);
            if (first != null) {
                result.append(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s 与 %2$s 在模板 %3$s 上的联动设置重复。",
                        "LinkageMappingServiceHelper_0", "fi-bcm-business"), first.getString("number"), entry.getString("number"),
                        entry.getString("entryentity.template.number"))).append('\n');
            }
        }
        return result.toString();
    }
}
