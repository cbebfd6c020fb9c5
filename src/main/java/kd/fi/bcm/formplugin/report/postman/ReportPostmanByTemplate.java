/*
 * Models a batch sorted by template: one fixed template key plus entity and report pairs. The tab
 * key joins the template key and curPair.p1 with no random part, so it is repeatable.
 * querySortPrimaryPK and getEntityPK both return curPair.p1, while getTemplatePK and getSortViewPK
 * return the fixed template.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReportPostmanByTemplate extends AbstractReportPostman {
	private static final long serialVersionUID = -8793823734746000153L;
	private Object templatePK;

	public ReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK,Object currencyPK,Object modelPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK,modelPK);
		this.templatePK = templatePK;
	}
	
	public ReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK,Object currencyPK,Object modelPK,Object versionPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK,modelPK,versionPK);
		this.templatePK = templatePK;
	}

	
	public void addEntityAndRptPair(Object entityPK, Object rptPK) {
		addPair(entityPK, rptPK);
	}
	@Override
	public String getTabKey(Pair<Object, Object> curPair) {
		// Template 5 and curPair.p1 9 give "5|9"; a null templatePK throws NullPointerException
		// here.
		return templatePK.toString() + "|" + curPair.p1;
	}

	@Override
	public SortEnum getTabSort() {
		return SortEnum.SORT_TEMPLATE;
	}
	
	@Override
	public Object getEntityPK(Pair<Object, Object> p) {
		return p.p1;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return this.templatePK;
	}
	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> curPair) {
		return getEntityPK(curPair);
	}
	

	@Override
	public Object getSortViewPK() {
		return templatePK;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, in the same order, which keeps the two
		// consistent. Pair order matters because the list is compared as an array.
		return new HashCodeBuilder()
				.append(this.templatePK)
				.append(this.getYearPK())
				.append(this.getCurrencyPK())
				.append(this.getPeriodPK())
				.append(this.getPairs().toArray())
				.build();
	}

	@Override
	public boolean equals(Object o) {
		if(o==null)return false;
		// The cast has no type check, so any non-null argument of another class throws
		// ClassCastException.
		ReportPostmanByTemplate t=(ReportPostmanByTemplate)o;
		return new EqualsBuilder()
				.append(this.templatePK, t.templatePK)
				.append(this.getYearPK(), t.getYearPK())
				.append(this.getCurrencyPK(), t.getCurrencyPK())
				.append(this.getPeriodPK(),t.getPeriodPK())
				.append(this.getPairs().toArray(), t.getPairs().toArray())
				.isEquals();
	}
	
}
