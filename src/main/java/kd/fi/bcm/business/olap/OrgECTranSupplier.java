package kd.fi.bcm.business.olap;

public class OrgECTranSupplier {

    public OrgECTranSupplier(long arg0) {
    }
}
