package kd.fi.bcm.business.adjust.util;

import java.util.Set;

public class AdjustTemplateHelper {

    public static void clearAllSceneTemplateCache(long modelId) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static void clearAllSceneTemplateCache(long modelId, String[] templateNumbers) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static void clearAssignTemplateCache(long modelId, long scenarioId) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static void clearDistributeMapFromAllCache(long modelId, long scenarioId) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    /**
     * The organisations whose data a template assigned to a merge organisation covers (its data range,
     * bcm_merge_assign_data of type "1": organisation rows with their ranges, an excepted row taken out);
     * every organisation below the merge organisation when no range is set.
     */
    public static Set<Long> getAssignTemplateOrgDataRange(Long modelId, Long mergeOrgId, Long templateId) {
        Set<Long> included = new java.util.LinkedHashSet<>(16);
        Set<Long> excepted = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_merge_assign_data",
                "isexcept, entryentity.entity entity, entryentity.range range", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("mergeorg", "=", mergeOrgId), new kd.bos.orm.query.QFilter("belongid", "=", templateId),
                        new kd.bos.orm.query.QFilter("type", "=", "1")})) {
            if (row.getLong("entity") == 0L) {
                continue;
            }
            String range = row.getString("range");
            new kd.fi.bcm.business.permission.cache.MembRangeItem("bcm_entitymembertree", row.getLong("entity"), null,
                    range == null || range.isEmpty() ? kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue() : Integer.parseInt(range), false, String.valueOf(modelId))
                    .matchItems(item -> ("1".equals(row.getString("isexcept")) ? excepted : included).add(item.getId()));
        }
        if (included.isEmpty() && excepted.isEmpty()) {
            included.addAll(kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, mergeOrgId).getAllChildrenIds());
        }
        included.removeAll(excepted);
        return included;
    }
}
