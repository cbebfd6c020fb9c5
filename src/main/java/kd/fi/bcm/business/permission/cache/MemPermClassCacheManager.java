/*
 * Looks up the current user's permission on one member of a model through the member's permission
 * class. getMemPermClassType finds the dimension row and the member tree node by their numbers. It
 * then asks PermClassEntityHelper for a permission map limited to that single member id and turns
 * the key holding the id into a PermEnum. Nothing is kept between calls besides the model id, so
 * each call queries again.
 */
package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.PermEnum;

public class MemPermClassCacheManager {

    // The model whose members' permission classes are read for the current user.
    private final long modelId;

    public MemPermClassCacheManager(long modelId) {
        this.modelId = modelId;
    }

    public PermEnum getMemPermClassType(String dimensionNumber, String number) {
        // The current user's permission on the member (dimension number, member number) through its
        // permission class; null when the member has no class.
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", dimensionNumber)});
        // MemberReader is searched by model number, so the model id is first turned into its
        // number.
        kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(
                kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId), dimensionNumber, number);
        // A missing dimension or member, including the NotFoundTreeNode sentinel, gives null, the
        // same result as a member with no permission class.
        if (dim == null || member == null || member == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        java.util.ArrayList<Long> ids = new java.util.ArrayList<>(1);
        ids.add(member.getId());
        // Model administrators get an empty map from getPermissionMapBatch, so for them this
        // method also returns null.
        com.google.common.collect.ArrayListMultimap<String, Long> perms = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getPermissionMapBatch(
                dim.getString("membermodel"), String.valueOf(modelId), String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), ids);
        // Per-class values are merged per object with Math::max before the map is built, so the id
        // sits under one key only and at most one of these checks matches.
        if (perms.get(kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(member.getId())) {
            return PermEnum.NOPERM;
        }
        if (perms.get(kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.READONLY.getValue()).contains(member.getId())) {
            return PermEnum.READONLY;
        }
        if (perms.get(kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.READWRITE.getValue()).contains(member.getId())) {
            return PermEnum.READWRITE;
        }
        // Reached when the member has no permission-class record, because any recorded member gets
        // at least the no-permission value.
        return null;
    }
}
