package kd.fi.bcm.business.formula.model;

import java.io.Serializable;
import java.util.UUID;

import kd.fi.bcm.business.formula.param.ParamList;

/** A formula function call: name and parameters, written as NAME(p1,p2,...). */
public class Formula implements IFormula, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private ParamList paramList = new ParamList();

    private String uuid = UUID.randomUUID().toString();

    public Formula(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    public void initParam(ParamList paramList) {
        this.paramList = paramList == null ? new ParamList() : paramList;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /** The call's key in its formula's skeleton (A, B, ...), which the parser gives it. */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /** The call as a business-rule formula under the given function name. */
    public String toBizRuleFormulaString(String formulaName) {
        return formulaName + "(" + paramList + ")";
    }

    @Override
    public String toString() {
        return toBizRuleFormulaString(name);
    }
}
