package kd.fi.bcm.business.integration.di.service;

/** Prepares the staging area of a data-integration scheme. */
public interface IDIDataHandleService {

    /** Creates the staging plan (sandbox) of the scheme for the year and period. */
    void createPlan(Long schemeId, Long yearId, Long periodId);
}
