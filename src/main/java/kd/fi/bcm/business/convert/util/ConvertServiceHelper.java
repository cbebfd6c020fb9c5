package kd.fi.bcm.business.convert.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

public class ConvertServiceHelper {

    public static boolean checkCanDisplayFormula(long arg0, String arg1, String arg2, String arg3, String arg4) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return false;
    }

    public static Set<String> convertByPath(List<Pair<Long,String>> arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<Long,String> arg5) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }

    public static boolean generateBeginPeriodCarry(TemplateModel arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<Long,String> arg5, Pair<Long,String> arg6) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return false;
    }

    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<Long,String> arg5, Pair<Long,String> arg6, boolean arg7) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return false;
    }

    public static List<Pair<Long,String>> getCurrectCvtPath(List<Pair<Long,String>> arg0, Long arg1, Long arg2, Long arg3) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }

    public static PairList<Long,String> getOrgConvertPath(FixedItem arg0) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }

    public static String getUserDefindedRateNumber(List<Pair<Long,String>> arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<Long,String> arg5, Map<String,String[]> arg6, Map<Integer,List<DynamicObject>> arg7) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }

    public static boolean isSingleOrgConvert(String arg0) {
        // Not done: the codes of the conversion scope ("cvtscope") are not shown by any caller.
        return false;
    }
}
