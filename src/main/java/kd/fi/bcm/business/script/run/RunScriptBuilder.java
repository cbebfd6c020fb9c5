package kd.fi.bcm.business.script.run;

import kd.fi.bcm.common.PairList;

public class RunScriptBuilder {
    private Object sourceEnum;

    public RunScriptBuilder(String arg0) {
    }

    public void addDimensionScope(String arg0, String[] arg1) {
        // TODO behaviour
    }

    public void appendEqualSign() {
        // TODO behaviour
    }

    public void appendStr(Object arg0) {
        // TODO behaviour
    }

    public void appendV(PairList arg0) {
        // TODO behaviour
    }

    public void endRunExpress() {
        // TODO behaviour
    }

    public void runScript() {
        // TODO behaviour
    }

    public void runScript(boolean arg0) {
        // TODO behaviour
    }

    public void setSourceEnum(Object sourceEnum) {
        this.sourceEnum = sourceEnum;
    }
}
