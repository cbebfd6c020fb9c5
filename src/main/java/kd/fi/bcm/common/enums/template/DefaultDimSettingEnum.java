/*
 * Pairs each of four member tree entities, within an application code, with a member number and an
 * int range. The static lookup walks the constants in declaration order and returns the first one
 * whose entity and appnum both equal the arguments.
 */
package kd.fi.bcm.common.enums.template;

public enum DefaultDimSettingEnum {
    BCM_CURRENCY("bcm_currencymembertree", "cm", "EC", 10),
    BCM_PROCESS("bcm_processmembertree", "cm", "IRpt", 10),
    BCM_AUDITTRAIL("bcm_audittrialmembertree", "cm", "EntityInput", 10),
    RPT_SCENARIO("bcm_scenemembertree", "rpt", "MRpt", 10);

    public final String entity;
    public final String appnum;
    public final String number;
    public final int range;

    DefaultDimSettingEnum(String entity, String appnum, String number, int range) {
        this.entity = entity;
        this.appnum = appnum;
        this.number = number;
        this.range = range;
    }

    public String getEntity() {
        return entity;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getNumber() {
        return number;
    }

    public int getRange() {
        return range;
    }

    /** The default member of the member entity for the app; null when it has none. */
    public static DefaultDimSettingEnum getDefaultDimSettingEnumByEntity(String entity, String appnum) {
        for (DefaultDimSettingEnum e : values()) {
            // equals is called on the constant's fields, so a null argument gives no match rather
            // than an exception. For example, ("bcm_scenemembertree", "cm") returns null because
            // that entity is listed only under "rpt".
            if (e.entity.equals(entity) && e.appnum.equals(appnum)) {
                return e;
            }
        }
        return null;
    }
}
