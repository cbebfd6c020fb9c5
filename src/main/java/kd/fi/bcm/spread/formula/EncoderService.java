package kd.fi.bcm.spread.formula;

import java.io.Serializable;

/**
 * The encoder handed to formula parsing (ExpressParser) by the formula editors; the parsers call
 * nothing on it, so it holds no state.
 */
public class EncoderService implements Serializable {

    private static final long serialVersionUID = 1L;

}
