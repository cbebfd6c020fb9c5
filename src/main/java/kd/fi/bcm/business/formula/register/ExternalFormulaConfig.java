package kd.fi.bcm.business.formula.register;

import java.util.List;
import java.util.Map;

public class ExternalFormulaConfig {
    private List<Map> formulas;

    public List<Map> getFormulas() {
        return formulas;
    }

}
