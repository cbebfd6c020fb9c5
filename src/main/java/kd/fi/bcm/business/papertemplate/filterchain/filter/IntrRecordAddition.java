package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

public class IntrRecordAddition {

    public IntrRecordAddition(Object arg0, Long arg1) {
    }

    public IntrRecordAddition(Set<Long> arg0, HashSet<Long> arg1, long arg2, long arg3, long arg4) {
    }
}
