package kd.fi.bcm.business.chkcheck.util;

import java.util.List;
import java.util.Set;

public class DimMemberQueryUtil {

    public static Set<Object> findDimAllSonMembs(long arg0, String arg1, List<String> arg2) {
        // The ids of all members below the given members (numbers) of the member entity arg1 of the model.
        Set<Object> ids = new java.util.LinkedHashSet<>(16);
        if (arg2 == null || arg2.isEmpty()) {
            return ids;
        }
        for (kd.fi.bcm.common.cache.IDNumberTreeNode node : kd.fi.bcm.common.cache.MemberReader.getAllNodeFromCache(arg1, arg0).values()) {
            if (arg2.contains(node.getNumber())) {
                ids.addAll(node.getAllChildrenIds());
            }
        }
        return ids;
    }
}
