package kd.fi.bcm.business.olap;

public class OrgRelaMembSupplier {

    public OrgRelaMembSupplier(long arg0, String arg1, long arg2) {
    }

    public String access(String arg0) {
        // TODO behaviour
        return null;
    }

    public String get_mainOrgId() {
        // TODO behaviour
        return null;
    }

    public Object get_modelId() {
        // TODO behaviour
        return null;
    }
}
