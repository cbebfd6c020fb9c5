package kd.fi.bcm.business.check.helper;

public class CheckTmplCatalogServiceHelper {

    public static void setDefaultRootNode(Long arg0, long arg1) {
        // TODO behaviour
    }
}
