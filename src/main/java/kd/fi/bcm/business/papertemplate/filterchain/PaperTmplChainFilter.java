package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.HashSet;
import java.util.Set;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperTmplChainFilter {

    public PaperTmplChainFilter(long arg0, PaperTemplateTypeEnum arg1) {
    }

    public PaperTmplChainFilter(long arg0, PaperTemplateTypeEnum arg1, boolean arg2) {
    }

    public kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter addFilter(Object arg0) {
        // TODO behaviour
        return null;
    }

    public void clearFilter() {
        // TODO behaviour
    }

    public Set<Long> doFilter(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public Set<Long> doFilter(HashSet<Long> arg0) {
        // TODO behaviour
        return null;
    }
}
