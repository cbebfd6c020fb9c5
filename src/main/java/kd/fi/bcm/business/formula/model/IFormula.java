package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.param.ParamList;

/** A function call of the formula language: its name and parameters; toString gives its text. */
public interface IFormula {

    String getName();

    ParamList getParamList();

    /** A key unique to this call within its formula (the parser's factor A, B, ...), to tell calls with the same text apart. */
    String getUUID();
}
