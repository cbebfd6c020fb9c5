package kd.fi.bcm.business.upgrade;


public abstract class AbstractUpgradeService {
    public static final String ExcuteEnum = "excuteenum";

}
