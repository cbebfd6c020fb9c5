package kd.fi.bcm.common.proxy;

// AUTO-SKELETON
import java.io.Serializable;

public class ITransationHandle implements Serializable {

    private static final long serialVersionUID = 1L;

}
