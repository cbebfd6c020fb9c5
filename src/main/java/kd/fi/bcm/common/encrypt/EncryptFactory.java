package kd.fi.bcm.common.encrypt;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out one encoder per name; the same name always gives the same instance. */
public class EncryptFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, Encrypt> INSTANCES = new ConcurrentHashMap<>(4);

    public static Encrypt getInstance(String name) {
        return INSTANCES.computeIfAbsent(name == null ? "" : name, Encrypt::new);
    }
}
