package kd.fi.bcm.business.invest.invstructuretable;


public class InvDynamicStockService {
    public static final String CalcRangeEnum = "calcrangeenum";

}
