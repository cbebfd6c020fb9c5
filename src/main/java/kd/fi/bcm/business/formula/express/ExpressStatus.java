package kd.fi.bcm.business.formula.express;

public class ExpressStatus {
}
