package kd.fi.bcm.spread.formula;

public interface IExpressionHandler {
}
