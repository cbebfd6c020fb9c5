package kd.fi.bcm.spread.formula.expr;

import java.io.Serializable;

public class ReferenceExpr implements Serializable {

    private static final long serialVersionUID = 1L;
}
