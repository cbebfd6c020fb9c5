package kd.fi.bcm.business.chkcheck.util;

public class CheckedSettingUtil {

    public static boolean checkOrg(long arg0, Object arg1, long arg2) {
        // Whether the organisation arg2 may edit a setting created by organisation arg1 (id or member): the
        // same organisation, or a setting with no creating organisation.
        Object org = arg1 instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) arg1).getPkValue() : arg1;
        if (org == null || String.valueOf(org).trim().isEmpty() || "0".equals(String.valueOf(org))) {
            return true;
        }
        return String.valueOf(org).equals(String.valueOf(arg2));
    }

    public static String convertDim2ChkRange(String arg0, int arg1) {
        // The label of a dimension's range in a check setting's range text: for the entity dimension
        // "ValidEntities" (in range) or "InvalidEntities" (out of range), else the dimension's short number.
        if (kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber().equals(arg0)) {
            if (kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(String.valueOf(arg1))) {
                return "ValidEntities";
            }
            if (kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(String.valueOf(arg1))) {
                return "InvalidEntities";
            }
        }
        return kd.fi.bcm.common.enums.DimTypesEnum.getShortNumberByNumber(arg0);
    }
}
