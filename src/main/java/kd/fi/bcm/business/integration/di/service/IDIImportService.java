package kd.fi.bcm.business.integration.di.service;


public interface IDIImportService {

    void importData(String url, Long schemeId, String importModel);

    Object getErrorMsgs();

    Object getSuccessCount();

}
