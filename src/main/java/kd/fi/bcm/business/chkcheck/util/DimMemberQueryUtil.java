package kd.fi.bcm.business.chkcheck.util;

import java.util.List;
import java.util.Set;

public class DimMemberQueryUtil {

    public static Set<Object> findDimAllSonMembs(long modelId, String memberEntity, List<String> numbers) {
        // The ids of all members below the given members (numbers) of the member entity memberEntity of the model.
        Set<Object> ids = new java.util.LinkedHashSet<>(16);
        if (numbers == null || numbers.isEmpty()) {
            return ids;
        }
        for (kd.fi.bcm.common.cache.IDNumberTreeNode node : kd.fi.bcm.common.cache.MemberReader.getAllNodeFromCache(memberEntity, modelId).values()) {
            if (numbers.contains(node.getNumber())) {
                ids.addAll(node.getAllChildrenIds());
            }
        }
        return ids;
    }
}
