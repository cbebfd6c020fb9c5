package kd.fi.bcm.business.script.run;

import kd.fi.bcm.common.PairList;

public class RunScriptBuilder {
    private Object sourceEnum;

    public RunScriptBuilder(String arg0) {
    }

    public void addDimensionScope(String arg0, String[] arg1) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void appendEqualSign() {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void appendStr(Object arg0) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void appendV(PairList arg0) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void endRunExpress() {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void runScript() {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void runScript(boolean arg0) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void setSourceEnum(Object sourceEnum) {
        this.sourceEnum = sourceEnum;
    }
}
