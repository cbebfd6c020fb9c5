package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.List;

public class FormulaConstant {
    public static final List<Object> IGNORFORMULAS = null;

}
