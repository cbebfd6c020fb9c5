package kd.fi.bcm.business.invest.orgchart;


public class ChartDataConst {
    public static final String MinShareHolding = "minshareholding";
    public static final String InitType = "inittype";

}
