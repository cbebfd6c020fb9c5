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

    public static FormShowParameter getLinkQueryParameter(String traceJson, String entity, String cellValue, String period, Map<String,Object> commonParamId) {
        // Not done: the link pages of a fetch formula come from the integration engine, which is not in this repo.
        return null;
    }

    public static FormShowParameter getLinkQueryParameter(boolean traceJson, String express, Object cellValue, String orgNum, String number, String periodNumber, Map<String,Object> commParam) {
        // Not done: the link pages of a fetch formula come from the integration engine, which is not in this repo.
        return null;
    }
}
