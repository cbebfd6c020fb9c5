package kd.fi.bcm.business.check;

public interface ICheckContext {

    Object getCheckParam();

    CheckResult getCheckResult();

    Object getModel();

    Object getUserDefineDims();

    boolean isAvailable();

    boolean isSpptMyCompany();
}
