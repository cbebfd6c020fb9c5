package kd.fi.bcm.business.integration.di.service;

import java.util.List;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIMemberMapExportImp {
    private List<Object> errors;

    public XSSFWorkbook exportData(Long schemeid, String modelNumber, List<Long> dimMapIds) {
        // PENDING formplugin/intergration/di/DIMemberMappingPlugin.java:911
        return null;
    }

    public List<Object> getErrors() {
        return errors;
    }

}
