package kd.fi.bcm.common.proxy;

// AUTO-SKELETON
import java.io.Serializable;

public class Interceptor implements Serializable {

    private static final long serialVersionUID = 1L;

    public Interceptor(kd.bos.form.plugin.FormViewPluginProxy p0, Object p1) {
    }

    public Interceptor() {
    }

    public Object createProxy() {
        return null;
    }
}
