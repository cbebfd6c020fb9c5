package kd.fi.bcm.common.tab;

// AUTO-SKELETON
import java.io.Serializable;

public class AbstractTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

}
