package kd.fi.bcm.business.adjust.link;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class LinkageMappingServiceHelper {

    public static boolean checkIsMatch(IDNumberTreeNode arg0, IDNumberTreeNode arg1, boolean arg2) {
        // arg0: the member a linkage names (none: any member matches); arg1: the member of the cell;
        // arg2: only the named member itself matches, otherwise also every member below it.
        if (arg0 == null || arg0 == IDNumberTreeNode.NotFoundTreeNode) {
            return true;
        }
        if (arg1 == null || arg1 == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        if (arg0.getId() != null && arg0.getId().equals(arg1.getId())) {
            return true;
        }
        return !arg2 && arg0.getAllChildrenIds().contains(arg1.getId());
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

    public static Set<String> getRowColLinkMemNumbers(Object arg0, Map<String,String> arg1, String arg2, String arg3, DynamicObject arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getUserDefinedDim(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryById(long arg0) {
        return kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, getQuerySelectFields(),
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", arg0)});
    }

    private static final String LINKAGE = "bcm_linkagemapping";


    public static DynamicObjectCollection queryByIds(List<Long> arg0) {
        return kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, getQuerySelectFields(),
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg0 == null ? new java.util.ArrayList<Long>() : arg0)});
    }

    public static List<Long> queryEnableIdsByModelid(long arg0) {
        // Ids of the model's enabled (status "1") linkage mappings.
        List<Long> ids = new java.util.ArrayList<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(LINKAGE, "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", arg0), new kd.bos.orm.query.QFilter("status", "=", "1")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static List<Long> queryIds(long arg0, long arg1) {
        // Ids of the model's linkage mappings that apply to the scenario (their "scenarios" entry).
        return new java.util.ArrayList<>(kd.fi.bcm.business.check.CheckUtil.getApplySceneTmpls(arg0, arg1, LINKAGE));
    }

    public static List<Long> queryIdsByOrgId(Long arg0, long arg1, List<DynamicObject> arg2) {
        // TODO behaviour
        return null;
    }

    public static String validateAll(long arg0, Long arg1, List<Long> arg2) {
        // TODO behaviour
        return null;
    }
}
