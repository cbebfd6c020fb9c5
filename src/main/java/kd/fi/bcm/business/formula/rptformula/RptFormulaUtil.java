package kd.fi.bcm.business.formula.rptformula;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The report-information formulas (lower-case prefixes) that a report cell may hold. */
public class RptFormulaUtil {

    public static final List<String> rptformulas = Collections.unmodifiableList(Arrays.asList("rptinfo", "rptdate", "newrptinfo"));

    private RptFormulaUtil() {
    }
}
