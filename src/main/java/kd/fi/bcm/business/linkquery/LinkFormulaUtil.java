package kd.fi.bcm.business.linkquery;

import java.util.List;
import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.PairList;

public class LinkFormulaUtil {

    /**
     * What the formula rows of one function (V, REF, ACCT, ...) link to: for the report formulas (V, REF) the
     * report of each row's template (FormulaLinkShowForm's map: template, the cell's organisation, scenario,
     * year and period ids, the model and the cell's members from the common parameters). The fetch formulas of
     * other systems (ACCT and the like) link to pages of those systems, which this application does not have:
     * they give none.
     */
    public static List<?> getLinkPageParam(String formulaType, PairList<String,Long> pairList, Map<String,Object> commParam) {
        List<Map<String, Object>> pages = new java.util.ArrayList<>();
        if (!"V".equalsIgnoreCase(formulaType) && !"REF".equalsIgnoreCase(formulaType)) {
            return pages;
        }
        long modelId = ((Number) commParam.get("model")).longValue();
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        for (kd.fi.bcm.common.Pair<String, Long> row : pairList) {
            if (row.p2 == null || row.p2 == 0L) {
                continue;
            }
            Map<String, Object> page = new java.util.HashMap<>(16);
            page.put("tem", row.p2);
            page.put("model", modelId);
            page.put("entity", memberId(modelNumber, "Entity", commParam.get("Entity"), commParam.get("org")));
            page.put("scene", memberId(modelNumber, "Scenario", commParam.get("Scenario"), null));
            page.put("fyear", memberId(modelNumber, "Year", commParam.get("Year"), commParam.get("fy")));
            page.put("period", memberId(modelNumber, "Period", commParam.get("Period"), commParam.get("period")));
            if (commParam.get("memberMap") != null) {
                page.put("numtomems", commParam.get("memberMap"));
            }
            pages.add(page);
        }
        return pages;
    }

    /** The member's id: the id given, else the id of the dimension's member of the number given; 0 when neither. */
    private static Long memberId(String modelNumber, String dimNumber, Object id, Object number) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        kd.fi.bcm.common.cache.IDNumberTreeNode node = number == null ? null
                : kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNumber, number.toString());
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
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
