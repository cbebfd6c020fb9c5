/*
 * Gives checking code its parameter, its result, the model as a (Long, String) pair, the names of
 * the user-defined dimensions and two flags.
 */
package kd.fi.bcm.business.check;

import java.util.List;
import kd.fi.bcm.common.Pair;

public interface ICheckContext {

    CheckParam getCheckParam();

    CheckResult getCheckResult();

    Pair<Long,String> getModel();

    List<String> getUserDefineDims();

    boolean isAvailable();

    boolean isSpptMyCompany();
}
