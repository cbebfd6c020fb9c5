package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;

public class OrgAssignFilter {

    private final HashSet<Long> orgIds;

    public OrgAssignFilter(HashSet<Long> orgIds) {
        this.orgIds = orgIds == null ? new HashSet<>() : orgIds;
    }

    /** The ids assigned (bcm_templateassignrecord) to at least one of the organisations. */
    public java.util.Set<Long> doFilter(long modelId, java.util.Set<Long> ids) {
        return new HashSet<>(kd.fi.bcm.business.innertrade.report.IntrTemplateHelper.queryDispensedTmpls(modelId, orgIds, ids).values());
    }
}
