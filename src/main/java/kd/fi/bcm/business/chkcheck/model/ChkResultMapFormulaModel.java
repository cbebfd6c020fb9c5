package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import java.util.Map.Entry;

public class ChkResultMapFormulaModel {
    private String abstractFormula;

    public ChkResultMapFormulaModel(String arg0, String arg1) {
    }

    public List<Entry<String,String>> entrySet() {
        // TODO behaviour
        return null;
    }

    public Object get(String arg0) {
        // TODO behaviour
        return null;
    }

    public String getAbstractFormula() {
        return abstractFormula;
    }

    public void init() {
        // TODO behaviour
    }
}
