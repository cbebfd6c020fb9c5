package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.List;

public class GetJLEntryCalculate {
    public static final List<Object> indexMap = null;

}
