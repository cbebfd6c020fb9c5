package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

public class SheetInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
