package kd.fi.bcm.business.template.model;

import java.util.Set;

public class RightVersionTemplateParams {
    private boolean query;
    private Set<Long> templateIds;
    private Set<Long> orgIds;

    public RightVersionTemplateParams(long modelid, long sceneid, long yearid, long periodid, long cyid, boolean flag) {
        // modelid
        // sceneid
        // yearid
        // periodid
        // cyid
        // flag
    }

    public void setQuery(boolean flag) {
        this.query = flag;
    }

    public void setTemplateIds(Set<Long> set) {
        this.templateIds = set;
    }

    public void setOrgIds(Set<Long> set) {
        this.orgIds = set;
    }

}
