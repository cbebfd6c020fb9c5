package kd.fi.bcm.common.constant.invest.sharerela;

import java.io.Serializable;

public class InvStaticStockRatioConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The fields of a static stock ratio row, as a select list, followed by the extra fields given. */
    public static String selectFields(String extra1, String extra2, String extra3) {
        StringBuilder sb = new StringBuilder("id,number,group,invrelatype,relaseq,isdelete,orgunit,shareholder,"
                + "investeecompany,sheettemplate,sheettemplate.number,scenario,year,period");
        for (String extra : new String[]{extra1, extra2, extra3}) {
            if (extra != null && !extra.trim().isEmpty()) {
                sb.append(',').append(extra.trim());
            }
        }
        return sb.toString();
    }

    /** Whether a static stock ratio row is deleted (its "isdelete"): "1" deleted, "0" kept. */
    public static enum DeleteStatus {
        DELETE("1"),
        SAVE("0");

        private final String code;

        DeleteStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Whether a setting applies to the members ("0") or excepts them ("1"), as the "isexcept" fields store it. */
    public static enum ExceptEnum {
        APPLICABLE("0", "适用"),
        EXCEPT("1", "例外");

        private final String code;
        private final String name;

        ExceptEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public static ExceptEnum getExceptByCode(String code) {
            for (ExceptEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }
    }
}
