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

    public static Set<String> getRowColLinkMemNumbers(Object modelid, Map<String,String> userdefinedDim, String number, String dimensionNumber, DynamicObject linkmappingEntry) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getUserDefinedDim(long modelid) {
        // TODO behaviour
        return null;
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

    public static List<Long> queryIdsByOrgId(Long modelId, long orgIdByBusinessType, List<DynamicObject> linkages) {
        // TODO behaviour
        return null;
    }

    public static String validateAll(long modelId, Long scenarioId, List<Long> ids) {
        // TODO behaviour
        return null;
    }
}
