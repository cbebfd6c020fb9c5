package kd.fi.bcm.formplugin.report.merge.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 判断维度成员范围中是否存在动态父成员, 若存在则替换为其明细成员
 */
public class MergeSumMemberUtil {


    /**
     * 以模型id + 维度成员范围map (key:维度编码,
     * value: 成员集合) 做为参数列表
     * 传入参数后 会遍历当前维度的成员集合, 若存在动态父成员, 则把动态父成员取出, 取到明细成员
     * 然后以明细成员覆盖掉当前成员集合
     * @param modelId
     * @param dimMemberScopeMap
     */
    public static Map<String, Set<String>> replaceDynamicMemberToLeafMember(Long modelId, Map<String, Set<String>> dimMemberScopeMap) {

        // Expansion happens only when this model parameter is on; otherwise the map is returned
        // untouched.
        boolean boolParam043 = ConfigServiceHelper.getBoolParam(modelId, "CM043");

        if(boolParam043){
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // Each member set is rewritten in place, so the returned map is the same instance the
            // caller passed in.
            for(Map.Entry<String, Set<String>> entry : dimMemberScopeMap.entrySet()){

                String dimNumber = entry.getKey();
                Set<String> memberSet = entry.getValue();
                Set<String> replaceRes = new HashSet<>();
                Set<String> hasReplaceMemberLongNumberSet = new HashSet<>();

                for(String memberNumber : memberSet){
                    IDNumberTreeNode baseTreeNode = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber).getBaseTreeNode();
                    //如果不是最明细, 为动态父
                    if(!baseTreeNode.isLeaf() && baseTreeNode.getStorageType() == StorageTypeEnum.DYNAMIC){
                        // A dynamic parent that lies under an already replaced parent is skipped,
                        // so its leaves are not collected twice.
                        if(checkIfHasReplace(hasReplaceMemberLongNumberSet, baseTreeNode.getLongNumber())){
                            continue;
                        }
                        // A dynamic parent with no leaf children contributes nothing, so it simply
                        // drops out of the result.
                        List<IDNumberTreeNode> allLeafChildren = baseTreeNode.getAllChildren(2);
                        if(allLeafChildren != null && !allLeafChildren.isEmpty()){
                            // Label members are excluded here just as they are for non-dynamic
                            // members below.
                            Set<String> leafNumberSet = allLeafChildren.stream().filter(r -> r.getStorageType() != StorageTypeEnum.LABEL).map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                            replaceRes.addAll(leafNumberSet);
                        }
                        //更新替换过的动态父成员

                        hasReplaceMemberLongNumberSet.add(baseTreeNode.getLongNumber());
                    }
                    else{
                        //过滤掉label
                        if(baseTreeNode.getStorageType() != StorageTypeEnum.LABEL) {
                            replaceRes.add(baseTreeNode.getNumber());
                        }
                    }
                }
                // The set is cleared and refilled rather than replaced, because the caller may
                // keep a reference to it.
                memberSet.clear();
                memberSet.addAll(replaceRes);
            }
        }
        return dimMemberScopeMap;
    }

    /**
     * 判断当前成员是否已经替换过
     * @param hasReplaceMemberLongNumberSet 已替换成员集合 {"0001","0002"}
     * @param longNumber
     * @return
     */
    private static boolean checkIfHasReplace(Set<String> hasReplaceMemberLongNumberSet, String longNumber){

        // An exact match is checked first as the quick path before the substring scan.
        if(hasReplaceMemberLongNumberSet.contains(longNumber)){
            return true;
        }

        for(String delOrgLongNumber : hasReplaceMemberLongNumberSet){
            // This is an ancestor-path test, so only a replaced long number that is a parent path
            // of this one counts as a match.
            if(longNumber.startsWith(delOrgLongNumber + "!")){
                return true;
            }
        }

        return false;
    }
}
