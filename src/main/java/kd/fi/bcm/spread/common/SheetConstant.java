package kd.fi.bcm.spread.common;

import java.io.Serializable;

public class SheetConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
