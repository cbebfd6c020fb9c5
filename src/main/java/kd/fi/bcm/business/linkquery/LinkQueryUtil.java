package kd.fi.bcm.business.linkquery;

import java.util.Map;

public class LinkQueryUtil {

    public static Map<String,Object> getLinkParam(long modelId, Map<String,String> dimMemberMap, Long extModelId) {
        // Not done: link parameters come from the integration (data-collection) schemes engine, which is not in this repo.
        return null;
    }

    public static Map<Long,String> getMatchTemplates(long modelId, Map<String,String> dim2Member) {
        // Not done: matching link templates needs the integration (data-collection) engine, which is not in this repo.
        return null;
    }

    public static boolean isAllLeaf4DataTrace(String modelNum, Map<String,String> memberMap) {
        // Whether every member (dimension number -> member number) of the cell is a leaf of its dimension.
        return allMembers(modelNum, memberMap, node -> node.isLeaf());
    }

    private static boolean allMembers(String modelNumber, Map<String, String> members,
            java.util.function.Predicate<kd.fi.bcm.common.cache.IDNumberTreeNode> test) {
        if (members == null || members.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> member : members.entrySet()) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, member.getKey(), member.getValue());
            if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode || !test.test(node)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isStorage(String modelNum, Map<String,String> memberMap) {
        // Whether every member of the cell holds stored data: a leaf, or a member of storage type "storage".
        return allMembers(modelNum, memberMap, node -> node.isLeaf() || node.getStorageType() == kd.fi.bcm.common.enums.StorageTypeEnum.STORAGE);
    }
}
