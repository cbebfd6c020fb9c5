package kd.fi.bcm.business.integration.di.service;

import java.util.List;

public class DIMemberMapImportImp {
    private Object errorMsgs;
    private Object successCount;

    public void importData(String url, Long schemeId, String modelNumber, List<Long> selectedDimMappingIds, boolean deleteBeforeSave) {
        // PENDING formplugin/intergration/di/DIMemberImportStartPlugin.java:209
    }

    public Object getErrorMsgs() {
        return errorMsgs;
    }

    public Object getSuccessCount() {
        return successCount;
    }

}
