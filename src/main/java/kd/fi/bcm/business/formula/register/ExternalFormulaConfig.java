package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One contributed set of formula functions, each a map (number, name, catalog, description, ...). */
public class ExternalFormulaConfig {

    private List<Map> formulas = new ArrayList<>();

    public List<Map> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<Map> formulas) {
        this.formulas = formulas == null ? new ArrayList<>() : formulas;
    }
}
