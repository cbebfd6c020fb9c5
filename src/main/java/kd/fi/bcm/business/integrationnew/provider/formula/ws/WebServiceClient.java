package kd.fi.bcm.business.integrationnew.provider.formula.ws;


public class WebServiceClient {

    private static final WebServiceClient INSTANCE = new WebServiceClient();

    public static WebServiceClient getInstance() {
        return INSTANCE;
    }

    /**
     * Report data of an integration scheme fetched from the source system's web service.
     * Stand-in: no source system is reachable from this project; the result says so
     * ("success" false, "message") and holds no rows ("data" empty).
     */
    public java.util.Map<String, Object> getRptDataList(Long schemeId, java.util.Map<String, Object> filter) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        result.put("success", Boolean.FALSE);
        result.put("message", "source web service not available");
        result.put("data", new java.util.ArrayList<>(0));
        return result;
    }

}
