package kd.fi.bcm.business.convert.util;

import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.PairList;

public class ConvertSchemeServiceHelper {

    public static BaseConvertFormula getBaseConvertFormula(long arg0, long arg1) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }

    public static PairList<Long,String> getOrgConvertPath(BaseData arg0, Long arg1) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }
}
