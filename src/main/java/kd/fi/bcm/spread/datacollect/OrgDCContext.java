/*
 * Holds what one organisation's collection run works on and the state that OrgDataCollectService
 * shares across its templates. The five items come only from the constructor; base organisation,
 * group, template ids and common members are set before excute, which loops over the template ids,
 * reads each template's common members and takes the spread from the context. The spread is
 * rebuilt from the template whenever none is set or more than one template runs. The three
 * counters only grow, summed over all templates.
 */
package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * What a data collection run for one organisation works on (model, scenario, year, period,
 * organisation and its base member), the report spread, the common members per template, the
 * templates to run, and the counts of the run.
 */
public class OrgDCContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; the id and number getters then return null, but collect in
     * OrgDataCollectService calls getNumber on scenario, year, period and organisation directly.
     */
    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem org;
    /**
     * Stays 0 until set; it goes into setCaculateStatus with each status change.
     */
    private long baseOrgId;
    /** The run (bcm_collectrecord) the collection belongs to; 0 when it belongs to none. */
    private long group;
    private boolean hasDim;
    private SpreadManager spreadManager;
    /**
     * Template id to dimension number to member number; collect reads the currency entry and falls
     * back to "EC" when a template has none.
     */
    private Map<Long, Map<String, String>> comMemMaps = new HashMap<>();
    /**
     * When empty, excute collects nothing and returns the context unchanged.
     */
    private List<Long> allExcuteTempIds = new ArrayList<>();
    private int successacctSum;
    private int failacctSum;
    private int tipSum;

    public OrgDCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.org = org;
    }

    public Long getModelId() {
        return model == null ? null : model.getId();
    }

    public String getModelNumber() {
        return model == null ? null : model.getNumber();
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

    public Long getScenarioId() {
        return scenario == null ? null : scenario.getId();
    }

    public Long getFyId() {
        return fy == null ? null : fy.getId();
    }

    public Long getPeriodId() {
        return period == null ? null : period.getId();
    }

    public SimpleItem getOrg() {
        return org;
    }

    public long getBaseOrgId() {
        return baseOrgId;
    }

    public void setBaseOrgId(long baseOrgId) {
        this.baseOrgId = baseOrgId;
    }

    public long getGroup() {
        return group;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    /**
     * The live map is returned, so callers may fill it in place; the setter swaps the whole
     * reference.
     */
    public Map<Long, Map<String, String>> getComMemMaps() {
        return comMemMaps;
    }

    public void setComMemMaps(Map<Long, Map<String, String>> comMemMaps) {
        this.comMemMaps = comMemMaps;
    }

    public List<Long> getAllExcuteTempIds() {
        return allExcuteTempIds;
    }

    public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
        this.allExcuteTempIds = allExcuteTempIds;
    }

    /** Accounts collected without error. */
    public int getSuccessacctSum() {
        return successacctSum;
    }

    /**
     * Counts are never reset: templates reporting "3!1!0" and "2!0!1" leave 5 successes, 1 failure
     * and 1 tip.
     */
    public void addSuccessacct(int count) {
        successacctSum += count;
    }

    /** Accounts whose collection failed. */
    public int getFailacctSum() {
        return failacctSum;
    }

    public void addFailacct(int count) {
        failacctSum += count;
    }

    /** Formulas of the run that ended with a tip (logged as tips). */
    public int getTipLogSum() {
        return tipSum;
    }

    public void addTipLog(int count) {
        tipSum += count;
    }
}
