/*
 * Holds the shared context of a report batch, namely the scenario, year, period, currency, model
 * and optional version keys, together with an ordered list of key pairs and a list of report list
 * ids. Subclasses pick the sort mode through getTabSort, and that choice drives isSortByEntity and
 * getFormEntityNumber. Subclasses also decide how each pair maps to a tab key and a sort key.
 * Pairs and report list ids only grow, through addPair and addReportListId.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ToStringHelper;

public abstract class AbstractReportPostman implements ITabSort {
    private static final long serialVersionUID = 1L;
    private Object scenarioPK;
    private Object yearPK;
    private Object periodPK;
    private Object currencyPK;
    private Object modelPK;
    private Object versionPK;
    private List<Pair<Object, Object>> pairs;
    // 关联的报表列表id
    private List<Long> reportListIds=new ArrayList<>(8);
    /**
     * Shared by every instance and subclass; ReportPostmanByEntity uses it so that tab keys differ
     * between calls.
     */
    protected transient static final Random random = new Random();


    /**
     * Leaves versionPK null, so getVersionPK returns null for postmen built this way.
     */
    public AbstractReportPostman(Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
        pairs = new ArrayList();
    }

    public AbstractReportPostman(Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK, Object versionPK) {
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
        this.versionPK = versionPK;
        pairs = new ArrayList();
    }

    public void addPair(Object entityPk, Object reportPk) {
        pairs.add(Pair.onePair(entityPk, reportPk));
    }

    /**
     * Returns the live list, so changes made by callers show up in the equals and hashCode of the
     * subclasses that compare pairs.
     */
    public List<Pair<Object, Object>> getPairs() {
        return this.pairs;
    }

    public Object getScenarioPK() {
        return scenarioPK;
    }

    public Object getYearPK() {
        return yearPK;
    }

    public Object getPeriodPK() {
        return periodPK;
    }

    public Object getCurrencyPK() {
        return currencyPK;
    }

    public Object getModelPK() {
        return modelPK;
    }

    public Object getVersionPK() {
        return versionPK;
    }

    public String getFormEntityNumber() {
        // Entity-sorted postmen get the template entity number bcm_templateentity, and all others
        // get the entity member tree number.
        return isSortByEntity() ? ITabSort.SortEnum.SORT_TEMPLATE.getEntityNumber() : ITabSort.SortEnum.SORT_ENT.getEntityNumber();
    }

    public abstract Object querySortPrimaryPK(Pair<Object, Object> curPair);

    public abstract Object getSortViewPK();

    public boolean isSortByEntity() {
        return ITabSort.SortEnum.SORT_ENT == this.getTabSort();
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    public List<Long> getReportListId() {
        return reportListIds;
    }

    public void addReportListId(Long reportListId) {
        this.reportListIds.add(reportListId);
    }

    /**
     * Year and period feed equals and hashCode in both keyed subclasses, so changing them on a
     * postman held in a hash set or used as a map key breaks its lookup.
     */
    public void setYearPK(Object yearPK) {
        this.yearPK = yearPK;
    }

    public void setPeriodPK(Object periodPK) {
        this.periodPK = periodPK;
    }
}
