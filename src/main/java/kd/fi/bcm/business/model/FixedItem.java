/*
 * Describes one fixed data context for messages and lookups. Model, scenario, fiscal year and
 * period are fixed at construction through the newOne factories, the entity is kept as given, and
 * org, orgList and scheme may be filled in later by setters. The id getters turn a missing item or
 * id into 0, while getEntityId keeps null; the number getters give null for a missing item.
 * getInfo and getNoEntityInfo join the numbers with spaces.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.List;

/**
 * A fixed data context: model, scenario, fiscal year, period and, optionally, entity.
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    private SimpleItem entity;
    private Object org;
    private List<SimpleItem> orgList;
    private SimpleItem scheme;

    /**
     * Private, so the two newOne factories are the only way in; the four-argument one passes a
     * null entity.
     */
    private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem entity) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.entity = entity;
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        return new FixedItem(model, scenario, fy, period, null);
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem entity) {
        return new FixedItem(model, scenario, fy, period, entity);
    }

    /**
     * Maps both a null item and a null id to 0, so callers of the long getters cannot tell an
     * absent member from an id of 0.
     */
    private static long idOf(SimpleItem item) {
        return item == null || item.getId() == null ? 0L : item.getId();
    }

    private static String numberOf(SimpleItem item) {
        return item == null ? null : item.getNumber();
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getEntity() {
        return entity;
    }

    public long getModelId() {
        return idOf(model);
    }

    public long getScenarioId() {
        return idOf(scenario);
    }

    public long getFyId() {
        return idOf(fy);
    }

    public long getPeriodId() {
        return idOf(period);
    }

    /**
     * Unlike the other id getters, this keeps null for a missing entity or a missing id, hence the
     * boxed Long.
     */
    public Long getEntityId() {
        return entity == null ? null : entity.getId();
    }

    public String getModelNum() {
        return numberOf(model);
    }

    public String getScenarioNum() {
        return numberOf(scenario);
    }

    public String getFyNum() {
        return numberOf(fy);
    }

    public String getPeriodNum() {
        return numberOf(period);
    }

    public String getEntityNum() {
        return numberOf(entity);
    }

    /** "scenario fiscal-year period" numbers, for messages. */
    public String getNoEntityInfo() {
        // A missing number shows as the text "null": a scenario numbered S with no fiscal year and
        // period P01 gives "S null P01".
        return getScenarioNum() + " " + getFyNum() + " " + getPeriodNum();
    }

    /** "scenario fiscal-year period entity" numbers, for messages. */
    public String getInfo() {
        return entity == null ? getNoEntityInfo() : getNoEntityInfo() + " " + getEntityNum();
    }

    public Object getOrg() {
        return org;
    }

    public void setOrg(Object org) {
        this.org = org;
    }

    public List<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    public SimpleItem getScheme() {
        return scheme;
    }

    public void setScheme(SimpleItem scheme) {
        this.scheme = scheme;
    }
}
