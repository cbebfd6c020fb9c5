package kd.fi.bcm.business.check;

import kd.fi.bcm.common.Pair;

public interface ICheckContext {

    CheckParam getCheckParam();

    CheckResult getCheckResult();

    Pair<Long,String> getModel();

    Object getUserDefineDims();

    boolean isAvailable();

    boolean isSpptMyCompany();
}
