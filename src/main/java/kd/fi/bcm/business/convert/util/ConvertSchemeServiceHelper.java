package kd.fi.bcm.business.convert.util;

import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.PairList;

public class ConvertSchemeServiceHelper {

    public static BaseConvertFormula getBaseConvertFormula(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static PairList<Long,String> getOrgConvertPath(BaseData arg0, Long arg1) {
        // TODO behaviour
        return null;
    }
}
