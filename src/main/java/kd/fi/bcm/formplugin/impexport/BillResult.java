package kd.fi.bcm.formplugin.impexport;

import java.io.Serializable;

public class BillResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
