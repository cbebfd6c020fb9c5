package kd.fi.bcm.business.script;

public class CommonFormulaModel {

    public CommonFormulaModel() {
    }

    public void addCondition(String arg0, Object arg1) {
        // TODO behaviour
    }

    public void addDim(Object arg0, String arg1) {
        // TODO behaviour
    }

    public String getCondition(String arg0) {
        // TODO behaviour
        return null;
    }

    public String getDim(String arg0) {
        // TODO behaviour
        return null;
    }

    public long getDimId(String arg0, Object arg1) {
        // TODO behaviour
        return 0;
    }
}
