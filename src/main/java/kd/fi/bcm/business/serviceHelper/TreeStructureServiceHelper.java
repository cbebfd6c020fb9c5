package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class TreeStructureServiceHelper {

    public static Map<Long,IDNumberTreeNode> getAllNode(String arg0, Long arg1) {
        // TODO behaviour
        return null;
    }

    public static List<SimpleItem> getChild(Object arg0, long arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static long getEntityBaseMemberId(long arg0) {
        // TODO behaviour
        return 0;
    }

    public static Map<Long,Long> getEntityBaseMemberIds(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,Long> getEntityBaseMemberIds(Collection<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Long> getEntityBaseMemberNumbers(Collection<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,String> getEntityBaseMemberid2Numbers(Collection<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getIds(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static Object getLongNumber(String arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,MemberTreeNode> getOrgInYearAndPeriod(long arg0, long arg1, long arg2, long arg3, long arg4, Pair<Supplier<String>,Function<DynamicObject,Map>> arg5) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getSelfById(Object arg0, long arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean isLeafMembNode(String arg0, String arg1, Long arg2) {
        // TODO behaviour
        return false;
    }
}
