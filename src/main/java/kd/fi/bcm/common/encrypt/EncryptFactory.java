package kd.fi.bcm.common.encrypt;

// AUTO-SKELETON
import java.io.Serializable;

public class EncryptFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.common.encrypt.Encrypt getInstance(String p0) {
        return null;
    }
}
