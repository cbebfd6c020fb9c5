package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;

public class OrgAssignFilter {

    public OrgAssignFilter(HashSet<Long> arg0) {
    }
}
