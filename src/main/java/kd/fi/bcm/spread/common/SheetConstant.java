package kd.fi.bcm.spread.common;

// AUTO-SKELETON
import java.io.Serializable;

public class SheetConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";
}
