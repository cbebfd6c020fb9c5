package kd.fi.bcm.business.dimension.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class CslSchemeServiceHelper {

    public static TreeNode addTreeNode(long arg0, boolean arg1, TreeView arg2, boolean arg3) {
        // TODO behaviour
        return null;
    }

    public static TreeNode addTreeNode2TreeView(long arg0, boolean arg1, TreeView arg2) {
        // TODO behaviour
        return null;
    }

    public static void addTreeNode2TreeView(long arg0, boolean arg1, TreeView arg2, boolean arg3) {
        // TODO behaviour
    }

    public static boolean checkOrgIsRateOrgById(long arg0, Long arg1) {
        // TODO behaviour
        return false;
    }

    public static boolean existScheme(Long arg0) {
        // TODO behaviour
        return false;
    }

    public static void filterByPerm(DynamicObjectCollection arg0, long arg1) {
        // TODO behaviour
    }

    public static DynamicObjectCollection filterOrgSetting(Long arg0, Long arg1, Long arg2, Long arg3, DynamicObjectCollection arg4) {
        // TODO behaviour
        return null;
    }

    public static void forceDeleteScheme(List<Long> arg0) {
        // TODO behaviour
    }

    public static QFilter genQueryFilter(QueryOrgParam arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String arg0, boolean arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getEntityOrgId(long arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getNoPermCslSchemeIds(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getRateCslScheme(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static long getRptDefaultSchemeId(long arg0) {
        // TODO behaviour
        return 0;
    }

    public static DynamicObjectCollection getTreeAllEntityContainShare(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static class QueryOrgParam {
    }
}
