/*
 * Builds .xlsx workbooks for a data-integration scheme: a template, or data for the given primary
 * key values.
 */
package kd.fi.bcm.business.integration.di.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface IDIExportService {

    XSSFWorkbook exportTemplate(Long schemeId);

    XSSFWorkbook exportData(Long schemeid, Object[] primaryKeyValues);

}
