/*
 * Maps a member entity to the property columns shown for its members. The sign is the entity
 * number, except for "all" (the full list) and "others" (the common columns).
 */
package kd.fi.bcm.common.enums;

public enum DimShowPropertyEnum {
    ALL("all", new String[]{"number", "name", "storagetype", "aggoprt", "currency", "ctrlorg", "isinnerorg", "bizchangetype", "accounttype", "drcrdirect", "datatype", "cycle", "shortnumber"}),
    ENTITY("bcm_entitymembertree", new String[]{"number", "name", "storagetype", "aggoprt", "currency", "ctrlorg", "isinnerorg", "bizchangetype"}),
    ACCOUNT("bcm_accountmembertree", new String[]{"number", "name", "storagetype", "aggoprt", "accounttype", "drcrdirect", "datatype"}),
    CURRENCY("bcm_currencymembertree", new String[]{"number", "name", "storagetype", "aggoprt"}),
    CHANGETYPE("bcm_changetypemembertree", new String[]{"number", "name", "storagetype", "aggoprt"}),
    /**
     * Every dimension kept in the user-defined tree matches this constant, so all of them get the
     * same four columns.
     */
    DATATYPE("bcm_userdefinedmembertree", new String[]{"number", "name", "storagetype", "aggoprt"}),
    OTHERS("others", new String[]{"number", "name", "storagetype", "aggoprt"});

    public final String sign;
    public final String[] showlist;

    DimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    public String[] getShowlist() {
        return showlist;
    }

    /** The columns shown for the member entity ("all": every property column); an entity without its own list shows the common ones. */
    public static DimShowPropertyEnum getEnumBySign(String sign, String appId) {
        // The sign is matched exactly and case-sensitively. A null or unlisted entity, such as
        // bcm_scenemembertree, falls through to OTHERS and shows number, name, storagetype and
        // aggoprt.
        for (DimShowPropertyEnum e : values()) {
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        return OTHERS;
    }
}
