package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.express.ExpressStatus;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

public class CalculateService {

    public CalculateService(CalContext calContext) {
        // calContext
    }

    public Object singleCalculate(String formula) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportService.java:524; formplugin/excel/ExcelSerivce.java:1021
        return null;
    }

    public Object addCalculateExpress(String ruleexpr) {
        // PENDING formplugin/adjust/report/RptAdjustOffsetPlugin.java:1799
        return null;
    }

    public void batchCalculate() {
        // PENDING formplugin/adjust/report/RptAdjustOffsetPlugin.java:1805
    }

    public Object evalExpress(ExpressStatus expressStatus) {
        // PENDING formplugin/adjust/report/RptAdjustOffsetPlugin.java:1833
        return null;
    }

}
