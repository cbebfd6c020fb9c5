package kd.fi.bcm.business.script.run;

import kd.fi.bcm.common.PairList;

public class RunScriptBuilder {
    private Object sourceEnum;

    public RunScriptBuilder(String modelnumber) {
    }

    public void addDimensionScope(String number, String[] memberNumbers) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void appendEqualSign() {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void appendStr(Object text) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void appendV(PairList leftpairList) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void endRunExpress() {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void runScript() {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void runScript(boolean async) {
        // Not done: the run-script syntax and its executor belong to the cube (OLAP) script engine, which is not in this repo.
    }

    public void setSourceEnum(Object sourceEnum) {
        this.sourceEnum = sourceEnum;
    }
}
