package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class SysMembConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static java.util.List rateNumbers;

    public static class CurrencyVariable implements Serializable {

    }
}
