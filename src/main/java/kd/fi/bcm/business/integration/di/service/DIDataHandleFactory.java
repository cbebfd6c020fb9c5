package kd.fi.bcm.business.integration.di.service;

/**
 * Chooses the staging handler for a data source kind. Stand-in: the staging area is not part of
 * this project, so creating a plan prepares nothing.
 */
public class DIDataHandleFactory {

    public static IDIDataHandleService getDataHandleService(String issrc) {
        return (schemeId, yearId, periodId) -> {
            // stand-in: no staging tables to prepare
        };
    }
}
