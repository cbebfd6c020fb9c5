package kd.fi.bcm.business.olap;

public class PeriodRelaMembSupplier {

    public PeriodRelaMembSupplier(String arg0, String arg1, String arg2) {
    }

    public PeriodRelaMembSupplier(String arg0, String arg1, String arg2, String arg3) {
    }
}
