package kd.fi.bcm.business.chkcheck.util;

public class CheckedSettingUtil {

    public static boolean checkOrg(long modelId, Object createOrg, long orgId) {
        // Whether the organisation orgId may edit a setting created by organisation createOrg (id or member): the
        // same organisation, or a setting with no creating organisation.
        Object org = createOrg instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) createOrg).getPkValue() : createOrg;
        if (org == null || String.valueOf(org).trim().isEmpty() || "0".equals(String.valueOf(org))) {
            return true;
        }
        return String.valueOf(org).equals(String.valueOf(orgId));
    }

    public static String convertDim2ChkRange(String dimNumber, int limitType) {
        // The label of a dimension's range in a check setting's range text (rangetxt), as the formula's pages write it:
        // for the entity dimension "组织适用范围" (in range) or "例外组织范围" (out of range), else the dimension's name.
        if (kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            if (kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(String.valueOf(limitType))) {
                return kd.bos.dataentity.resource.ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_20", "fi-bcm-formplugin", new Object[0]);
            }
            if (kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(String.valueOf(limitType))) {
                return kd.bos.dataentity.resource.ResManager.loadKDString("例外组织范围", "ChechedBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return kd.fi.bcm.common.enums.DimTypesEnum.getDimTypesEnumByNumber(dimNumber).getName();
    }
}
