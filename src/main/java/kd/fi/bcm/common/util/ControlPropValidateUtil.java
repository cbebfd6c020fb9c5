package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ControlPropValidateUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.Optional<String> validateData(Object p0) {
        return null;
    }
}
