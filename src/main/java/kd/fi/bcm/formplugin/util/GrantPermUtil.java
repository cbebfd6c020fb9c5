/*
 * Answers permission questions for the current user on model members, combining the user's own id
 * with the ids of all groups they belong to. Grant rows come from bcm_member_grant through
 * hasGrantPermFromDb, cached per thread by model and member type, and are turned into sets of
 * member numbers, with rows marked includesub expanded through MembRangeItem. getGrantPerm returns
 * those numbers, hasGrantPerm tests that a member's whole range lies inside them, and
 * memberCanShow searches a member tree for any granted number. getPermClass reads permission
 * classes from bcm_class_grant in the same user-plus-groups way.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <h1> 授权项权限处理工具类 </h1>
 */

public class GrantPermUtil {

    /**
     * 获取当前模型 下权限分类集合
     *
     * @param modelId
     * @return
     */
    public static Set<Long> getPermClass(Long modelId) {
        // 当前用户和用户组
        Long currUserId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(currUserId);
        // The user's own id joins the group ids so grants made directly to the user match the same
        // users filter as grants made to a group.
        groupIds.add(currUserId);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("users", "in", groupIds);
        // A class granted to several of these ids appears once in the result, since the ids are
        // collected into a set.
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_class_grant", "permclass.id", qfBuilder.toArray());
        return dys.stream().map(dy -> dy.getLong("permclass.id"))
                .collect(Collectors.toSet());
    }

    /**
     * 权限范围内的成员是否能展示 递归判断
     *
     * @param modelId        模型id
     * @param entityName     授权项所维护的 成员模型类型
     * @param grantPermIds   有权限记录的成员 number
     * @param memberId       通过设置模型层级结构和递归查询当前id下所有层级节点
     * @param relationMap    父子关系成员层级结构
     * @return
     */
    public static boolean memberCanShow(Long modelId, String entityName
            , Set<String> grantPermIds, Long memberId, Map<Long, List<Long>> relationMap) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
        // A member missing from the model counts as hidden, and its children in relationMap are
        // not searched.
        if (Objects.equals(member, IDNumberTreeNode.NotFoundTreeNode)) {
            return false;
        }

        if (grantPermIds.contains(member.getNumber())) {
            return true;
        }
        // Depth-first search: the member shows if it or any descendant reachable through
        // relationMap is granted; for relationMap {1:[2,3]} and grants {"B"} where member 3 has
        // number "B", 1 and 2 fail and 3 returns true.
        if (relationMap.get(memberId) != null) {
            for (long l : relationMap.get(memberId)) {
                if (memberCanShow(modelId, entityName, grantPermIds, l, relationMap)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 拿到授权项的授权范围成员
     *
     * @param modelId
     * @param dimId
     * @param isCustomProp 是否是自定义属性值 true 自定义属性值   false 成员模型
     * @return
     */
    public static Set<String> getGrantPerm(Long modelId, Long dimId, Boolean isCustomProp) {

        DynamicObject dim = MemberReader.getDimensionDynById(dimId);
        if (Objects.isNull(dim)) {
            return Collections.emptySet();
        }
        String entityName = dim.getString("membermodel");
        // Grant rows are read using the dimension's own member model as membertype, before
        // entityName may switch to the property value entity used for the member lookups below.
        DynamicObjectCollection dys = hasGrantPermFromDb(modelId, entityName);
        if (isCustomProp) {
            entityName = "bcm_definedpropertyvalue";
        }
        Set<String> returnNumbers = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dy : dys) {
            // Only rows whose iscustomprop flag matches the request are kept, so member grants and
            // property value grants of one dimension stay apart.
            if (!Objects.equals(dy.getBoolean("iscustomprop"), isCustomProp)) {
                continue;
            }
            IDNumberTreeNode memberById
                    = MemberReader.findMemberById(modelId, entityName, dy.getLong("member.id"));
            if (Objects.equals(memberById, IDNumberTreeNode.NotFoundTreeNode)) {
                continue;
            }
            // includesub rows add every number matched by MembRangeItem with RangeEnum.VALUE_50
            // from that member; other rows add only the member's own number.
            if (dy.getBoolean("includesub")) {
                new MembRangeItem(entityName, memberById.getId(), memberById.getNumber()
                        , RangeEnum.VALUE_50.getValue(), isCustomProp, modelId).matchItems(c -> returnNumbers.add(c.number));
            } else {
                returnNumbers.add(memberById.getNumber());
            }
        }
        return returnNumbers;
    }

    /**
     * 当前成员是否有权限维护
     *
     * @param modelId
     * @param dimId
     * @param memberId
     * @param isCustomProp 是否是自定义属性值 true 自定义属性值   false 成员模型
     * @return 只要订阅的成员任一子集 有一个 未授权给当前用户，则无权限
     */
    public static boolean hasGrantPerm(Long modelId, Long dimId, Long memberId, RangeEnum rangeEnum, Boolean isCustomProp) {
        //管理员绕过检查
        if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
            return true;
        }
        DynamicObject dim = MemberReader.getDimensionDynById(dimId);
        if (Objects.isNull(dim)) {
            return false;
        }
        String entityName = dim.getString("membermodel");
        String findEntityName = entityName;
        if (isCustomProp) {
            findEntityName = "bcm_definedpropertyvalue";
        }

        IDNumberTreeNode member
                = MemberReader.findMemberById(modelId, findEntityName, memberId);
        if (Objects.equals(member, IDNumberTreeNode.NotFoundTreeNode)) {
            return false;
        }
        // 如果是共享成员，则以共享源成员来判断
        if(member.isShare()){
            // For a shared member the range below is built from the source member's id, while the
            // number passed alongside stays the shared member's own.
            memberId=member.getCopyfromId();
        }

        DynamicObjectCollection dys = hasGrantPermFromDb(modelId, entityName);
        //当前操作的成员范围
        Set<String> curMemberNumbers = Sets.newHashSetWithExpectedSize(16);
        // Collects every number the requested range covers from this member; this is the set the
        // user must be granted in full.
        new MembRangeItem(entityName, memberId, member.getNumber(), rangeEnum.getValue(), isCustomProp, modelId).matchItems(c -> curMemberNumbers.add(c.number));

        //当前成员有权限的范围
        Set<String> hasGrantPermNumbers = getHasGrantPermNumbers(modelId, findEntityName, dys, isCustomProp);
        // Every number in the range must be granted; a single missing one denies, and an empty
        // range passes because containsAll of an empty set is true.
        return hasGrantPermNumbers.containsAll(curMemberNumbers);
    }

    /**
     * Expands grant rows into member numbers the same way getGrantPerm does, except that rows are
     * not filtered by iscustomprop here.
     */
    private static Set<String> getHasGrantPermNumbers(Long modelId, String entityName, DynamicObjectCollection dys, Boolean isCustomProp) {
        Set<String> hasGrantPermNumbers = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dy : dys) {
            IDNumberTreeNode memberById
                    = MemberReader.findMemberById(modelId, entityName, dy.getLong("member.id"));
            if (Objects.equals(memberById, IDNumberTreeNode.NotFoundTreeNode)) {
                continue;
            }
            if (dy.getBoolean("includesub")) {
                new MembRangeItem(entityName, memberById.getId(), memberById.getNumber(), RangeEnum.VALUE_50.getValue()
                        , isCustomProp, modelId).matchItems(c -> hasGrantPermNumbers.add(c.number));
            } else {
                hasGrantPermNumbers.add(memberById.getNumber());
            }
        }
        return hasGrantPermNumbers;
    }

    private static DynamicObjectCollection hasGrantPermFromDb(Long modelId, String entityName) {
        // The cache key holds model and member type but not the user, so within one thread the
        // first query's rows are reused for later calls with the same pair.
        return ThreadCache.get("GrantPermUtil#hasGrantPermFromDb#" + modelId + '#' + entityName, () -> {
            // 当前用户和用户组
            long currUserId = RequestContext.get().getCurrUserId();
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(currUserId);
            groupIds.add(currUserId);
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("membertype", "=", entityName);
            qfBuilder.add("users", "in", groupIds);
            return QueryServiceHelper.query("bcm_member_grant", "member.id,includesub,iscustomprop", qfBuilder.toArray());
        });
    }
}
