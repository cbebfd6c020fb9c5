package kd.fi.bcm.business.invest.helper;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.model.InvShareCase;

public class InvShareCaseHelper {

    private static final String ENTITY = "bcm_invsharecase";
    private static final String FIELDS = "id,number,name,model,scope";
    /** The number of the share case every model has. */
    public static final String DEFAULT_NUMBER = "defaultInvest";

    /** The model's default share case (number defaultInvest); null when it has none. */
    public static InvShareCase getDefaultCaseBy(long modelId) {
        return InvShareCase.genEntityBy(kd.bos.servicehelper.QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", DEFAULT_NUMBER)}));
    }

    public static QFilter getScopeFilter(Long modelId) {
        return getScopeFilter(modelId == null ? 0L : modelId.longValue());
    }

    /** The model's share cases the current user may see (those with no permission left out). */
    public static QFilter getScopeFilter(long modelId) {
        QFilter f = new QFilter("model", "=", modelId);
        java.util.Set<Long> noPerm = kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(modelId, ENTITY,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO);
        if (!noPerm.isEmpty()) {
            f.and(new QFilter("id", "not in", noPerm));
        }
        return f;
    }

    public static InvShareCase getInvShareCaseById(long id) {
        return InvShareCase.genEntityBy(kd.bos.servicehelper.QueryServiceHelper.queryOne(ENTITY, FIELDS,
                new QFilter[]{new QFilter("id", "=", id)}));
    }

    /** Whether the current user may only read the case: it is governed by a permission class granting read only. */
    public static boolean isReadOnly(InvShareCase shareCase) {
        if (shareCase == null || !shareCase.isPermClassScope()) {
            return false;
        }
        return kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(shareCase.getModelId(), ENTITY,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.READ).contains(shareCase.getId());
    }

}
