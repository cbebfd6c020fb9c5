package kd.fi.bcm.business.integrationnew.util;

import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.common.Pair;


public interface ISImportModeUtil {

    Object getImportModeBySchemeDI(long schemeId);

    Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(long id);

    void updateImportMode(Tuple<Long,String,String> tuple, ISImpModeEnum iSImpModeEnum);

}
