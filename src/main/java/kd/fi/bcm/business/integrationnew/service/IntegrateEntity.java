package kd.fi.bcm.business.integrationnew.service;

import java.util.List;
import java.util.Set;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeDataCollectPlugin2;

public class IntegrateEntity {
    private Object currency;
    private Object model;
    private List<Pair<Long, String>> currency4Rate;
    private List<Object> orgSchemePairs;

    public void setModel(Long modelId, String modelNumber) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:800
    }

    public void setCurrency(Long currencyId, Object value) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:806
    }

    public void putCustomParam(String text, Long executeId) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:809
    }

    public void setCurrency(Object value) {
        this.currency = value;
    }

    public void putCustomParam(String text, List<Long> selectTemplate) {
        // PENDING formplugin/intergration/di/DISchemeDataCollectListPlugin.java:1256; formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1556
    }

    public void putCustomParam(String text, boolean isEntryIntegrate) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1546; formplugin/excel/action/ExcelDataIntegrationAction.java:284
    }

    public void putCustomParam(String text, ISSchemeDataCollectPlugin2 iSSchemeDataCollectPlugin2) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1550
    }

    public void putCustomParam(String text, Set<String> batchName) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1553
    }

    public Object getModel() {
        return model;
    }

    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    public List<Object> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    public void setModel(long modelId, String modelNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:279
    }

    public void setScene(long scenarioId, String scenarioNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:280
    }

    public void setYear(long yearId, String yearNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:281
    }

    public void setPeriod(long periodId, String periodNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:282
    }

    public void setCurrency(long currencyId, String currencyNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:283
    }

    public void putCustomParam(String text, String batchName) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:285
    }

    public void addOrgSchemePair(long orgId, String orgNumber, long schemeId, String schemeNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:299; formplugin/excel/action/ExcelDataIntegrationAction.java:302
    }

}
