package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class OrgServiceHelper {

    public static void addAllChildrens(IDNumberTreeNode arg0, Set<Long> arg1) {
        // TODO behaviour
    }

    public static void checkChangeTypeUsed(long arg0, Set<String> arg1, BiConsumer<String,String> arg2) {
        // TODO behaviour
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection arg0, Object arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection arg0, Object arg1, String arg2, String arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static void dealNoMergeOrgs(DynamicObjectCollection arg0, Long arg1, Long arg2, Long arg3, Long arg4, OrgTreeNode arg5) {
        // TODO behaviour
    }

    public static Collection<? extends Long> findAllParentOrgs(long arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getAllOrgChildren(Long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static long getCslSchemeId(Long arg0) {
        // TODO behaviour
        return 0;
    }

    public static PairList<String,Object> getDeleteRateOrgPairList(long arg0, List<String> arg1) {
        // TODO behaviour
        return null;
    }

    public static String getEnumTextByValue(String arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static void getMergeOrgListByParentDisable(DynamicObjectCollection arg0, String arg1, long arg2, String arg3, String arg4, Object arg5) {
        // TODO behaviour
    }

    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgList(long arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgListByPremOnWrite(long arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }
}
