package kd.fi.bcm.business.extdata;

import java.util.List;
import java.util.Map;

public class ExtFieldMappedService {

    public ExtFieldMappedService(Long modelId, String extendsgroup) {
        // modelId
        // extendsgroup
    }

    public List<Object> getColsFieldMapped(String[] strings) {
        // PENDING formplugin/report/MultiTabReportProcess4TemplateStyleShowPlugin.java:336; formplugin/report/ExtenTableAdjustPlugin.java:137
        return null;
    }

    public Map<String, String> getDimsFieldMapped(String[] strings) {
        // PENDING formplugin/report/ExtenTableAdjustPlugin.java:154; formplugin/report/ExtenTableAdjustPlugin.java:518
        return null;
    }

}
