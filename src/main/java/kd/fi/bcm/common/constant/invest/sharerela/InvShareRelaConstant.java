package kd.fi.bcm.common.constant.invest.sharerela;

import java.io.Serializable;

public class InvShareRelaConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Fields that identify a share relation row: shareholder, investee company and investment date. */
    public static java.util.List<String> uniqueCombo() {
        return java.util.Arrays.asList("shareholder", "investeecompany", "investdate");
    }

    /** Fields an import updates on an existing share relation row. */
    public static java.util.List<String> otherUpdateField() {
        return java.util.Arrays.asList("sharescale", "iscontrol", "investamount", "invchangetype", "holderec", "remark");
    }
}
