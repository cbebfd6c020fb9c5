/*
 * Keeps or drops template ids by their stored status, read in one query over all the ids.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class StatusFilter {

    private final boolean enabled;

    public StatusFilter(boolean enabled) {
        this.enabled = enabled;
    }

    /** The ids whose template status is enabled ("1") when built with true, otherwise not enabled. */
    public java.util.Set<Long> doFilter(java.util.Set<Long> ids) {
        java.util.Set<Long> result = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
            // Comparing the test with enabled serves both modes: a null or other status passes
            // only when enabled is false, and an id without a row never passes.
            if ("1".equals(row.getString("status")) == enabled) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }
}
