/*
 * Models a batch sorted by entity: one fixed entity key plus template and report pairs, where each
 * pair yields its own tab. The tab key prefers a copied-from base entity when one is set and
 * appends a random number. Equality ignores scenario, model, version, base entity and report list
 * ids.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReportPostmanByEntity extends AbstractReportPostman {
	private static final long serialVersionUID = 1L;
	private Object entityPK;
	private Object baseEntityPK;

	public void setBaseEntityPK(Object baseEntityPK) {
		this.baseEntityPK = baseEntityPK;
	}

	public ReportPostmanByEntity(Object entityPK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
			Object modelPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
		this.entityPK = entityPK;
	}

	public ReportPostmanByEntity(Object entityPK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
			Object modelPK, Object versionPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK, modelPK, versionPK);
		this.entityPK = entityPK;
	}

	public void addTemplateAndRptPair(Object tmplPK, Object rptPK) {
		addPair(tmplPK, rptPK);
	}

	@Override
	public String getTabKey(Pair<Object, Object> curPair) {
		// Uses baseEntityPK unless it is null or prints as "0", and falls back to entityPK
		// otherwise. For example, base 0, entity 100 and curPair.p1 7 give "100|7|" plus a random
		// long, so repeated calls for one pair give different keys. A null entityPK throws here
		// when the base is not used.
		return (baseEntityPK != null && !"0".equals(baseEntityPK.toString()) ? baseEntityPK.toString()
				: entityPK.toString()) + "|" + curPair.p1 + "|" + random.nextLong();
	}

	@Override
	public SortEnum getTabSort() {
		return ITabSort.SortEnum.SORT_ENT;
	}

	@Override
	public Object getEntityPK(Pair<Object, Object> p) {
		return entityPK;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return p.p1;
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> curPair) {
		return getTemplatePK(curPair);
	}

	@Override
	public Object getSortViewPK() {
		return entityPK;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(entityPK).append(this.getYearPK())
				.append(this.getCurrencyPK()).append(this.getPeriodPK()).append(this.getPairs().toArray()).build();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		// Any non-null argument must be a ReportPostmanByEntity, or this cast throws
		// ClassCastException.
		ReportPostmanByEntity t = (ReportPostmanByEntity) o;

		return new EqualsBuilder().append(entityPK, t.entityPK).append(this.getYearPK(), t.getYearPK())
				.append(this.getCurrencyPK(), t.getCurrencyPK()).append(this.getPeriodPK(), t.getPeriodPK())
				.append(this.getPairs().toArray(), t.getPairs().toArray()).isEquals();
	}

}
