package kd.fi.bcm.spread.formula;

import java.io.Serializable;

public class ExcelFormulaPaserHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
