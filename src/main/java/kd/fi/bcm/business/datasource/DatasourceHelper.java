package kd.fi.bcm.business.datasource;

public class DatasourceHelper {

    public static void CreatedataSourceQuote(long arg0) {
        // Not done: the host's registry of data-source references (which keeps a used data source from deletion) is not in this repo.
    }

    public static void deletedataSourceQuote(long arg0) {
        // Not done: the host's registry of data-source references is not in this repo; nothing holds a reference to drop.
    }
}
