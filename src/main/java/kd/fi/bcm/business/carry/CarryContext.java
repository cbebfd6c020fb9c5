package kd.fi.bcm.business.carry;

import java.util.Set;
import kd.fi.bcm.common.Pair;

public class CarryContext {

    public CarryContext(Pair<Long,String> arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<?,?> arg5, Set<String> arg6, Set<String> arg7, Set<String> arg8) {
    }

    public CarryContext(Pair<Long,String> arg0, String arg1, String arg2, String arg3, String arg4, String arg5, Set<String> arg6, Set<String> arg7, Set<String> arg8) {
    }
}
