package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;

import com.google.common.collect.Multimap;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * What a data collection run works on: model, scenario, year and period, the rows chosen per
 * organisation, the group, and whether it sorts and collects again.
 */
public class DCContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    /** Organisation id to the ids of the templates to collect for it. */
    private final Multimap orgTemplates;
    /** The rows the user chose (organisation id to template ids), collected even when collected before. */
    private Multimap realSelectRow;
    private Long group;
    private boolean sort;
    private boolean reCollect;

    public DCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, Multimap realSelectRow) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.orgTemplates = realSelectRow;
        this.realSelectRow = realSelectRow;
    }

    public Multimap getOrgTemplates() {
        return orgTemplates;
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

    public Multimap getRealSelectRow() {
        return realSelectRow;
    }

    public void setRealSelectRow(Multimap realSelectRow) {
        this.realSelectRow = realSelectRow;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isReCollect() {
        return reCollect;
    }

    public void setReCollect(boolean reCollect) {
        this.reCollect = reCollect;
    }
}
