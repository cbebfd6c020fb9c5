package kd.fi.bcm.business.integration.di.service;


public class DIBaseEntAutoCreateService {

    public DIBaseEntAutoCreateService(long schemeId) {
        // schemeId
    }

    public void excute() {
        // Missing: the rules for creating base entities from source data are not in this repo.
    }

}
