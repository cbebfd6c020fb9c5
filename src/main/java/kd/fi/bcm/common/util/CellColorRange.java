package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CellColorRange implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object getR() {
        return null;
    }

    public Object getC() {
        return null;
    }

    public Object getRc() {
        return null;
    }

    public Object getCc() {
        return null;
    }
}
