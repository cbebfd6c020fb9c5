package kd.fi.bcm.business.disclosure.perm;

public class FIDMAuthExportStrategy {

    public FIDMAuthExportStrategy() {
    }
}
