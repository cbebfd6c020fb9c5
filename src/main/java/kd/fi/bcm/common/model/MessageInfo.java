package kd.fi.bcm.common.model;

// AUTO-SKELETON
import java.io.Serializable;

public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object getMessage() {
        return null;
    }
}
