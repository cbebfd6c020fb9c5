package kd.fi.bcm.business.integration.di.service;


public class DIBaseEntAutoCreateService {

    public DIBaseEntAutoCreateService(long schemeId) {
        // schemeId
    }

    public void excute() {
        // PENDING formplugin/intergration/di/DISBaseEntQueryListPlugin.java:452
    }

}
