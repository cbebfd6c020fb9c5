package kd.fi.bcm.common.constant.invest.invsheet;

import java.io.Serializable;

/** Codes of generating elimination sheets (the options of the generate dialog's radio groups). */
public class InvSheetConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Which organisations get sheets ("orgrangeradio"): the selected one, or it and all below it. */
    public static enum GenerateRangEnum {
        CURRENT_ORG(1),
        CURRENT_ORG_AND_SUB(2);

        private final int code;

        GenerateRangEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** How sheets are generated ("generateradio"): from the investment relations, or from chosen templates. */
    public static enum GenerateTypeEnum {
        INVEST_WAY("1"),
        TEMPLATION_WAY("2");

        private final String code;

        GenerateTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
