package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class VersionFilter {

    public VersionFilter(long arg0, long arg1) {
    }

    public VersionFilter(Long arg0, Long arg1, boolean arg2) {
    }
}
