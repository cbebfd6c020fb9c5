package kd.fi.bcm.common.encrypt;

// AUTO-SKELETON
import java.io.Serializable;

public class Encrypt implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ecode(String p0) {
        return null;
    }
}
