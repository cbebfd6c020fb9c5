package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.HashSet;
import java.util.Set;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperTmplChainFilter {

    public PaperTmplChainFilter(long arg0, PaperTemplateTypeEnum arg1) {
    }

    public PaperTmplChainFilter(long arg0, PaperTemplateTypeEnum arg1, boolean arg2) {
    }

    public Object addFilter(VersionFilter arg0) {
        // TODO behaviour
        return null;
    }

    public Object addFilter(ReadOrWriteAuthFilter arg0) {
        // TODO behaviour
        return null;
    }

    public Object addFilter(SceneFilter arg0) {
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
