package kd.fi.bcm.business.convert.util;

public class ConvertDiffHelper {

    public static String replaceAT(long modelId, String withTemp) {
        // Not done: the "@" tokens of conversion-difference formulas belong to the formula engine, whose syntax is not in this repo.
        return null;
    }

    public static String replaceLeftformulaAT2C(long modelId, String lformulatemp) {
        // Not done: the "@" tokens of conversion-difference formulas belong to the formula engine, whose syntax is not in this repo.
        return null;
    }
}
