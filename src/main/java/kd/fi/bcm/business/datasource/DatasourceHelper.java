package kd.fi.bcm.business.datasource;

public class DatasourceHelper {

    public static void CreatedataSourceQuote(long arg0) {
        // TODO behaviour
    }

    public static void deletedataSourceQuote(long arg0) {
        // TODO behaviour
    }
}
