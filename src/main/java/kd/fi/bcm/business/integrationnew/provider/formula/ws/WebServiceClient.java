package kd.fi.bcm.business.integrationnew.provider.formula.ws;


public class WebServiceClient {

    public static Object getInstance() {
        // PENDING formplugin/intergration/util/ISSchemeDataCollectHelper.java:242
        return null;
    }

}
