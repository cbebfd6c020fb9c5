/*
 * Carries the query parameters for one template. Scenario, year, period, currency and model go to
 * the base class, while the template key and the entity/report pairs are held here. Each pair
 * added through addEntityAndRptPair becomes one tab, whose key joins the template key and the
 * pair's entity key with '|'. The sort hooks order tabs by template, then by entity. Equality and
 * hash cover template, year, currency, period and the pair list, but not scenario, model, readonly
 * or the consolidation flag.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ITabSort;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * @Description 选择模板及（组织实体、抵销组织实体）后获得的参数信息
 **/
public class IntrReportPostmanByTemplate extends AbstractReportPostman {

    private static final long serialVersionUID = -8793823734746000153L;
    private Object templatePK;
    //当前是否是只读模式
    private boolean readonly = false;
    //是否是合并主体表
    private boolean isCslReport = Boolean.FALSE;

    /**
     * isCslReport is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public IntrReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK, Boolean isCslReport) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.templatePK = templatePK;
        this.isCslReport = isCslReport;
    }

    public void addEntityAndRptPair(Object entityPK, Object rptPK) {
        super.addPair(entityPK, rptPK);
    }

    @Override
    public String getTabKey(Pair<Object, Object> p) {
        // For example, template 100 and a pair whose entity key is 200 give the tab key "100|200";
        // the pair's report key p2 plays no part in it.
        return templatePK.toString() + "|" + p.p1;
    }

    @Override
    public ITabSort.SortEnum getTabSort() {
        return ITabSort.SortEnum.SORT_TEMPLATE;
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> p) {
        return p.p1;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        // The pair argument is ignored, so callers may pass null, as the IntrReportTabInfo
        // constructor does.
        return this.templatePK;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        return getEntityPK(p);
    }

    @Override
    public Object getSortViewPK() {
        return templatePK;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isCslReport() {
        return isCslReport;
    }

    public void setCslReport(boolean cslReport) {
        isCslReport = cslReport;
    }

    @Override
    public int hashCode() {
        // Pairs are hashed and compared as arrays, so their order matters; hashCode and equals use
        // the same fields.
        HashCodeBuilder hcb = new HashCodeBuilder().append(templatePK)
                .append(getYearPK())
                .append(getCurrencyPK())
                .append(getPeriodPK())
                .append(getPairs().toArray());
        return hcb.build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntrReportPostmanByTemplate)) {
            return false;
        }
        IntrReportPostmanByTemplate t = (IntrReportPostmanByTemplate) o;
        EqualsBuilder eb = new EqualsBuilder().append(templatePK, t.templatePK)
                .append(getYearPK(), t.getYearPK())
                .append(getCurrencyPK(), t.getCurrencyPK())
                .append(getPeriodPK(), t.getPeriodPK())
                .append(getPairs().toArray(), t.getPairs().toArray());
        return eb.isEquals();
    }
}
