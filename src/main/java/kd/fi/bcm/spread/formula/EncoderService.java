package kd.fi.bcm.spread.formula;

import java.io.Serializable;

public class EncoderService implements Serializable {

    private static final long serialVersionUID = 1L;
}
