package kd.fi.bcm.common.constant.invest.sharerela;

import java.io.Serializable;

public class InvDynamicStockRatioConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The row fields and, after them, the extra fields given (e.g. numbers of the referenced members). */
    public static String getSelectFields(String extra1, String extra2, String extra3, String extra4) {
        StringBuilder sb = new StringBuilder(getSelectFields());
        for (String extra : new String[]{extra1, extra2, extra3, extra4}) {
            if (extra != null && !extra.trim().isEmpty()) {
                sb.append(',').append(extra.trim());
            }
        }
        return sb.toString();
    }

    /** The fields of a dynamic stock ratio (bcm_dynamicstockratio) row, as a select list. */
    public static String getSelectFields() {
        return "id,number,merge,merge.number,shareholder,investeecompany,invchangetype,sheettemplate,sheettemplate.number,"
                + "seqnum,status,scenario,year,period,openscale,changescale,sharescale,confirmopenscale,confirmchangescale,confirmsharescale,"
                + "sharecase,modifytime";
    }

    /** Whether a setting applies to the members ("0") or excepts them ("1"), as the "isexcept" fields store it. */
    public static enum ExceptEnum {
        APPLICABLE("0", "适用"),
        EXCEPT("1", "例外");

        private final String code;

        ExceptEnum(String code, String name) {
            this.code = code;
        }

        public static ExceptEnum getExceptByCode(String code) {
            for (ExceptEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }
    }

    /** The level of a dynamic stock ratio row: 2 is a row per group change type. */
    public static enum LevelEnum {
        GROUP_CHANGE_TYPE(2);

        private final int code;

        LevelEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** The status of a dynamic stock ratio row: "0" live, "1" deleted. */
    public static enum StatusEnum {
        DISABLE("1"),
        ENABLE("0");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
