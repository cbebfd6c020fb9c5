/*
 * Keeps, of each template group, the one version in force on the last day of a year and period.
 * Two queries run: one maps the given ids to their groups, one reads every version of those groups
 * in the model.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class VersionFilter {

    private final long yearId;
    private final long periodId;

    public VersionFilter(long yearId, long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /**
     * latestOnly is not stored; a null year or period becomes 0.
     */
    public VersionFilter(Long yearId, Long periodId, boolean latestOnly) {
        this(yearId == null ? 0L : yearId, periodId == null ? 0L : periodId);
    }

    /**
     * Of each template group, keeps the version in force at the end of the year/period: the one
     * with the latest effective date on or before that day (templates without a group pass).
     */
    public java.util.Set<Long> doFilter(long modelId, java.util.Set<Long> ids) {
        java.util.Date day = kd.fi.bcm.business.util.TemplateUtil.periodEnd(yearId, periodId);
        java.util.Map<Long, Long> groupOf = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
            groupOf.put(row.getLong("id"), row.getLong("group"));
        }
        java.util.Set<Long> groups = new java.util.HashSet<>(groupOf.values());
        // Group 0 marks a template without a group: it is left out of the version query and passed
        // straight through at the end.
        groups.remove(0L);
        java.util.Map<Long, Long> right = new java.util.HashMap<>();
        java.util.Map<Long, java.util.Date> best = new java.util.HashMap<>();
        if (!groups.isEmpty()) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate",
                    "id,group,effectivedate", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                            new kd.bos.orm.query.QFilter("group", "in", groups)})) {
                java.util.Date eff = row.getDate("effectivedate");
                // A version dated after the day is skipped; when day is null none is skipped, so
                // the latest dated version wins.
                if (eff != null && day != null && eff.after(day)) {
                    continue;
                }
                long group = row.getLong("group");
                // A missing effective date, as importOne leaves on a new version, counts as the
                // epoch, so that version wins only if no dated one qualifies; after() is strict,
                // so on a tie the row read first stays. E.g. versions effective in month 3 and
                // month 9 with the day in month 6: the month-3 version is kept.
                java.util.Date e = eff == null ? new java.util.Date(0L) : eff;
                if (!best.containsKey(group) || e.after(best.get(group))) {
                    best.put(group, e);
                    right.put(group, row.getLong("id"));
                }
            }
        }
        java.util.Set<Long> result = new java.util.HashSet<>();
        for (java.util.Map.Entry<Long, Long> e : groupOf.entrySet()) {
            // right holds the winner among all of the group's versions, not only the given ids, so
            // a given id is dropped when a version not passed in is the one in force.
            if (e.getValue() == 0L || e.getKey().equals(right.get(e.getValue()))) {
                result.add(e.getKey());
            }
        }
        return result;
    }
}
