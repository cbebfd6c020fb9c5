package kd.fi.bcm.business.export;

import kd.bos.dataentity.entity.DynamicObject;

public class NewExportUtil {
    /**
     * The entities (of entity text3) written with the import template text2 as a file named after
     * text4; returns the download url.
     */
    public static String export(String text, DynamicObject[] dynamicObjects, String text2, String text3, String text4) {
        String fileName = (text4 == null || text4.trim().isEmpty() ? text3 : text4.trim()) + ".xlsx";
        return ExportUtil.export(dynamicObjects == null ? new DynamicObject[0] : dynamicObjects, text2, text, text3, fileName);
    }

}
