package kd.fi.bcm.business.epm;

public class EPMUtils {
}
