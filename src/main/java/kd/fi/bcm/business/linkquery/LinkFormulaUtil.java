package kd.fi.bcm.business.linkquery;

import java.util.List;
import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.PairList;

public class LinkFormulaUtil {

    public static List<?> getLinkPageParam(String formula, PairList<String,Long> pairList, Map<String,Object> commParam) {
        // Not done: the link pages of a fetch formula come from the integration engine, which is not in this repo.
        return null;
    }

    /**
     * The link page (bcm_formulalist) of a traced cell: the trace (DataTraceFrom as JSON), the cell's
     * organisation, year and period and the common parameters (model, member map, dimension ids).
     */
    public static FormShowParameter getLinkQueryParameter(String traceJson, String orgNumber, String yearNumber, String periodNumber, Map<String,Object> commonParamId) {
        FormShowParameter parameter = linkPage(orgNumber, yearNumber, periodNumber, commonParamId);
        parameter.setCustomParam("datatrace", traceJson);
        parameter.setCustomParam("isEntityTab", Boolean.TRUE);
        return parameter;
    }

    /** The link page (bcm_formulalist) of a formula cell: its formula, its value, and as the traced one. */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String express, Object cellValue, String orgNum, String yearNumber, String periodNumber, Map<String,Object> commParam) {
        FormShowParameter parameter = linkPage(orgNum, yearNumber, periodNumber, commParam);
        parameter.setCustomParam("formulas", express);
        parameter.setCustomParam("cellValue", cellValue == null ? null : cellValue.toString());
        parameter.setCustomParam("isEntityTab", isEntityTab);
        return parameter;
    }

    private static FormShowParameter linkPage(String orgNumber, String yearNumber, String periodNumber, Map<String,Object> commonParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulalist");
        parameter.setCustomParam("org", orgNumber);
        parameter.setCustomParam("year", yearNumber);
        parameter.setCustomParam("period", periodNumber);
        parameter.setCustomParam("ids", commonParam);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        return parameter;
    }
}
