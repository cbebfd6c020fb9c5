package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class NumericConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String FIFTY = "fifty";
    public static final String TEN_THOUSAND = "ten_thousand";
}
