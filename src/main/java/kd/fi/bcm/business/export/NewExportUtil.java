package kd.fi.bcm.business.export;

import kd.bos.dataentity.entity.DynamicObject;

public class NewExportUtil {
    /**
     * The entities (of entity entityNumber) written with the import template importTemplate as a file
     * named after fileTitle; returns the download url.
     */
    public static String export(String routeAppId, DynamicObject[] rows, String importTemplate, String entityNumber, String fileTitle) {
        String fileName = (fileTitle == null || fileTitle.trim().isEmpty() ? entityNumber : fileTitle.trim()) + ".xlsx";
        return ExportUtil.export(rows == null ? new DynamicObject[0] : rows, importTemplate, routeAppId, entityNumber, fileName);
    }

}
