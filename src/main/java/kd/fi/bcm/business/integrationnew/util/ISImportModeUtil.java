package kd.fi.bcm.business.integrationnew.util;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.common.Pair;


public interface ISImportModeUtil {

    Object getImportModeBySchemeDI(long schemeId);

    Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(long id);

}
