/*
 * Sends adjustment data grouped under one adjustment template rather than by report. Each added
 * pair holds an entity key and a report key, both converted to Long. Every pair maps to the same
 * tab key, template and sort view, so all of the data lands in that single template tab. Equality
 * and hash use only the template, year, currency, period and pairs, so two postmen that differ
 * only in scenario, model or version compare equal.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ITabSort;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 按调整模板发送调整数据
 */
public class AdjustPostmanByTemplate extends AbstractReportPostman {

    private static final long serialVersionUID = -8793823734746000156L;
    // 发送数据任务对应的模板pk
    private Object templatePK;

    // 重载一个带sceanrio的构造函数
    public AdjustPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(scenarioPK,yearPK,periodPK,currencyPK,modelPK);
        this.templatePK = templatePK;
    }

    // 重载一个带sceanrio的构造函数
    public AdjustPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK, Object versionPK) {
        super(scenarioPK,yearPK,periodPK,currencyPK,modelPK,versionPK);
        this.templatePK = templatePK;
    }

    /**
     * 添加发送任务对
     * @param entityPK 调整pk
     * @param rptPK 模板pk
     */
    public void addEntityAndRptPair(Object entityPK, Object rptPK) {
        // Both keys are converted to Long so that pairs compare by their long values.
        this.addPair(LongUtil.toLong(entityPK), LongUtil.toLong(rptPK));
    }

    @Override
    public String getTabKey(Pair<Object, Object> p) {
        // Example: template key 1001 gives the tab key 1001|0 for every pair.
        return templatePK.toString() + "|" + 0L; // 按模板发送数据，使用模板pk
    }

    @Override
    public ITabSort.SortEnum getTabSort() {
        return ITabSort.SortEnum.SORT_TEMPLATE; // 选择模板排序
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> p) {
        // The first element of a pair is the entity key passed to addEntityAndRptPair.
        return p.p1;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return templatePK;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        // Sorting is keyed on the entity key of each pair.
        return this.getEntityPK(p);
    }

    @Override
    public Object getSortViewPK() {
        return this.templatePK;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.templatePK)
                .append(this.getYearPK())
                .append(this.getCurrencyPK())
                .append(this.getPeriodPK())
                .append(this.getPairs().toArray()).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdjustPostmanByTemplate)) {
            return false;
        }
        // Null or an object of another type returns false above, so this cast is safe.
        AdjustPostmanByTemplate t = (AdjustPostmanByTemplate) o;
        // Pairs are compared as arrays element by element, so the same pairs in a different order
        // are not equal.
        return new EqualsBuilder().append(this.templatePK, t.templatePK)
                .append(this.getYearPK(), t.getYearPK())
                .append(this.getCurrencyPK(), t.getCurrencyPK())
                .append(this.getPeriodPK(), t.getPeriodPK())
                .append(this.getPairs().toArray(), t.getPairs().toArray())
                .isEquals();
    }
}
