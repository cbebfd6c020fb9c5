/*
 * Carries the key under which template versions are looked up. The five address ids are fixed at
 * construction, while organisation, user, template set, organisation set and the query flag are
 * optional. The short constructor leaves orgId and userId at 0 and both sets null; the long one
 * delegates to it and then adds organisation, user and templates.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.Set;

/**
 * The data address for which the right template versions (and their reports) are looked up:
 * model, scenario, year, period, currency, and optionally organisation, user and templates.
 */
public class RightVersionTemplateParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long sceneId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;
    private long orgId;
    private long userId;
    /**
     * Unlike the five ids, this flag can be changed after construction through setQuery.
     */
    private boolean query;
    private Set<Long> templateIds;
    /**
     * Neither constructor fills this set; it stays null until setOrgIds is called.
     */
    private Set<Long> orgIds;

    public RightVersionTemplateParams(long modelId, long sceneId, long yearId, long periodId, long currencyId,
            boolean query) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.query = query;
    }

    public RightVersionTemplateParams(long modelId, long orgId, long sceneId, long yearId, long periodId,
            long currencyId, long userId, Set<Long> templateIds, boolean query) {
        // Delegating first keeps the five final ids assigned in one place.
        this(modelId, sceneId, yearId, periodId, currencyId, query);
        this.orgId = orgId;
        this.userId = userId;
        this.templateIds = templateIds;
    }

    public long getModelId() {
        return modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Set<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
