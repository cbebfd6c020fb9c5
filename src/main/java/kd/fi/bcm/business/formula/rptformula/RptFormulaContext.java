package kd.fi.bcm.business.formula.rptformula;

import kd.bos.dataentity.entity.DynamicObject;


public class RptFormulaContext {
    private Object result;

    public Object getResult() {
        return result;
    }

    public RptFormulaContext(String formula, DynamicObject year, DynamicObject period, DynamicObject report) {
        // PENDING ctor formplugin/report/ReportMultiExportService.java:3282
    }

}
