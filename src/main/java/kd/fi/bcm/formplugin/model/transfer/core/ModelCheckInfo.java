package kd.fi.bcm.formplugin.model.transfer.core;

// AUTO-SKELETON
import java.io.Serializable;

public class ModelCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public java.util.List getErrors() {
        return null;
    }
}
