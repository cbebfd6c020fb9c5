package kd.fi.bcm.business.scheme;

import java.util.Set;

/**
 * One multi-currency conversion scheme of adjustment entries: the organisations and business
 * types it applies to and the currencies it converts into.
 */
public class AdjustCvtCurrencyScheme {
    private Set<Long> curIds;
    private Set<Long> orgIds;
    private Set<String> businessTypes;

    public AdjustCvtCurrencyScheme(Set<Long> orgIds, Set<String> businessTypes, Set<Long> curIds) {
        this.orgIds = orgIds;
        this.businessTypes = businessTypes;
        this.curIds = curIds;
    }

    /** Whether the scheme applies to the organisation and business type; an empty scope applies to all. */
    public boolean ishit(long orgId, String businessType) {
        boolean orgHit = orgIds == null || orgIds.isEmpty() || orgIds.contains(orgId);
        boolean typeHit = businessTypes == null || businessTypes.isEmpty() || businessTypes.contains(businessType);
        return orgHit && typeHit;
    }

    public Set<Long> getCurIds() {
        return curIds;
    }
}
