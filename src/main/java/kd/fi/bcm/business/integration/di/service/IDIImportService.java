package kd.fi.bcm.business.integration.di.service;

import java.util.List;

/** Imports one scheme's data-integration settings from an uploaded workbook. */
public interface IDIImportService {

    /** Imports the file at the url into the scheme; importModel is the chosen import mode code. */
    void importData(String url, long schemeId, String importModel);

    /** The messages of rows that could not be imported. */
    List<Object> getErrorMsgs();

    /** How many rows were imported. */
    Integer getSuccessCount();
}
