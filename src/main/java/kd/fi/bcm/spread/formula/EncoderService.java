package kd.fi.bcm.spread.formula;

// AUTO-SKELETON
import java.io.Serializable;

public class EncoderService implements Serializable {

    private static final long serialVersionUID = 1L;

}
