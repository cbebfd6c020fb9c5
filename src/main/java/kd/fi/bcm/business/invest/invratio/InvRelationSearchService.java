/*
 * Narrows sets of organisations for investment relation search by period status and member
 * permission. dealPeriodOpen maps ids to member numbers, asks the period settings which numbers
 * have an open data status, and then trims the caller's set in place. dealNoPermOrg builds a new
 * set from each org's own permission, or from the dimension default when the org has none.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.HashSet;
import java.util.Set;

public class InvRelationSearchService {

    /** Drops (in place) the organisations whose data period is not open. */
    public static void dealPeriodOpen(Long modelId, Set<Long> orgSet, Long scenarioId, Long yearId, Long periodId) {
        // When any key is null, the set is left as it is rather than emptied.
        if (orgSet == null || orgSet.isEmpty() || modelId == null || scenarioId == null || yearId == null || periodId == null) {
            return;
        }
        java.util.Map<String, Long> numberToId = new java.util.HashMap<>(orgSet.size() * 2);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", orgSet)})) {
            // Ids that are not found in the entity tree get no number, so they never reach openIds
            // and are dropped.
            numberToId.put(row.getString("number"), row.getLong("id"));
        }
        Set<String> open = kd.fi.bcm.business.period.PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, numberToId.keySet(),
                scenarioId, yearId, periodId, "datastatus");
        Set<Long> openIds = new HashSet<>(open.size() * 2);
        for (String number : open) {
            openIds.add(numberToId.get(number));
        }
        // This changes the caller's own set instead of returning a copy.
        orgSet.retainAll(openIds);
    }

    /** The organisations the current user has permission on (member permission not "no permission"). */
    public static Set<Long> dealNoPermOrg(Set<Long> orgUnitIds, long modelId) {
        Set<Long> result = new HashSet<>(orgUnitIds == null ? 0 : orgUnitIds.size() * 2);
        if (orgUnitIds == null || orgUnitIds.isEmpty()) {
            return result;
        }
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "=", "Entity")});
        // When the model has no Entity dimension, every org is kept.
        if (dim == null) {
            result.addAll(orgUnitIds);
            return result;
        }
        long dimId = dim.getLong("id");
        java.util.Map<Long, Integer> perms = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimId, modelId);
        int defaultPerm = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getDefaultPermValue(dimId);
        for (Long id : orgUnitIds) {
            Integer perm = perms.get(id);
            // An org with no explicit permission falls back to the dimension default. For example,
            // if the default is "no permission", an unlisted org is excluded.
            if ((perm == null ? defaultPerm : perm.intValue()) != kd.fi.bcm.common.enums.PermEnum.NOPERM.getValue()) {
                result.add(id);
            }
        }
        return result;
    }

    /** The organisations (numbers) whose period status is open. */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, HashSet<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        // A null number set is passed on as an empty set.
        return kd.fi.bcm.business.period.PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId,
                orgNumbers == null ? new HashSet<String>() : orgNumbers, scenarioId, yearId, periodId, statusField);
    }

}
