package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.PermEnum;

public class MembPermCacheManager {

    // The model whose member permissions of the current user are read (through MemberPermHelper).
    private final long modelId;

    public MembPermCacheManager(long modelId) {
        this.modelId = modelId;
    }

    /** {dimension id, member entity} of the model's dimension with the number, or null. */
    private Object[] dimension(String dimNumber) {
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
        return dim == null ? null : new Object[]{dim.getLong("id"), dim.getString("membermodel")};
    }

    private static PermEnum byValue(int value) {
        for (PermEnum perm : PermEnum.values()) {
            if (perm.getValue() == value) {
                return perm;
            }
        }
        return null;
    }

    public PermEnum getMemDefaultPermType(String dimensionNumber, String number) {
        // The permission members of the dimension have when no rule names them (the dimension's default).
        Object[] dim = dimension(dimensionNumber);
        return dim == null ? PermEnum.READWRITE
                : byValue(kd.fi.bcm.business.serviceHelper.MemberPermHelper.getDefaultPermValue((Long) dim[0]));
    }

    public PermEnum getMemPermControlTypeAllowNull(String dimensionNumber, String number) {
        // The current user's permission rule on the member (dimension number, member number); null when none names it.
        Object[] dim = dimension(dimensionNumber);
        if (dim == null) {
            return null;
        }
        kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(
                kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId), dimensionNumber, number);
        if (member == null || member == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        Integer perm = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getMemberPermission((String) dim[1], (Long) dim[0], modelId).get(member.getId());
        return perm == null ? null : byValue(perm);
    }
}
