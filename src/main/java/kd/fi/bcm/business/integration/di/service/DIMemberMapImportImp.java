package kd.fi.bcm.business.integration.di.service;

import java.util.List;

public class DIMemberMapImportImp {
    private List<Object> errorMsgs = new java.util.ArrayList<>();
    private Integer successCount = 0;

    public void importData(String url, Long schemeId, String modelNumber, List<Long> selectedDimMappingIds, boolean deleteBeforeSave) {
        // Missing: the layout of the member-mapping import file is not in this repo.
    }

    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

}
