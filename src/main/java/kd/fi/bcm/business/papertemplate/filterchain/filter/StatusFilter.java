package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class StatusFilter {

    public StatusFilter(boolean arg0) {
    }
}
