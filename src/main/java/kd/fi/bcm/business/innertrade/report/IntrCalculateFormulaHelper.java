package kd.fi.bcm.business.innertrade.report;

public class IntrCalculateFormulaHelper {
}
