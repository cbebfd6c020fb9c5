/*
 * Carries one entity's year, period, currency and model keys together with an ordered list of
 * template and report key pairs. It stands apart from the ITabSort hierarchy and has no sort mode
 * or tab key logic.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * 报表邮递员，用于装载模板和报表对。
 */
public class ReportPostman implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object entityPK;
    private Object yearPK;
    private Object periodPK;
    private Object currencyPK;
    private Object modelPK;
    // 模板和报表的映射	key=模板id  值=报表id
    private List<Pair<Object, Object>> trPairs;

    public ReportPostman(Object entityPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        this.entityPK = entityPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
        // Starts empty; pairs are added only through addTemplateAndRptPair, and duplicates are
        // kept.
        trPairs = new ArrayList();
    }

    public void addTemplateAndRptPair(Object tmplPK, Object rptPK) {
        trPairs.add(Pair.onePair(tmplPK, rptPK));
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Pair<Object, Object>> getTemplateAndRptPairs() {
        return this.trPairs;
    }

    public Object getEntityPK() {
        return this.entityPK;
    }

    public Object getYearPK() {
        return this.yearPK;
    }

    public Object getPeriodPK() {
        return this.periodPK;
    }

    public Object getCurrencyPK() {
        return this.currencyPK;
    }

    public Object getModelPK() {
        return this.modelPK;
    }

    /**
     * modelPK is the only key that can change after construction.
     */
    public void setModelPK(Object modelPK) {
        this.modelPK = modelPK;
    }

}
