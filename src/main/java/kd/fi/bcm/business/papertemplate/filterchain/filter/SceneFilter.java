/*
 * Narrows template ids to those whose template group's scenario settings, turned into scenario ids
 * by PaperTemplateHelper, contain one scenario; every id of a group gets the same answer.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class SceneFilter {

    private final long sceneId;

    /** No scenario (null) keeps every id. */
    public SceneFilter(Long sceneId) {
        this.sceneId = sceneId == null ? 0L : sceneId;
    }

    /**
     * The ids whose group's scenario settings (bcm_tmplscenario) take in the scenario; all ids when
     * no scenario is given (0).
     */
    public java.util.Set<Long> doFilter(long modelId, kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum type, java.util.Set<Long> ids) {
        if (sceneId == 0L) {
            return ids;
        }
        // Settings are stored per group, not per template id, so each id is first mapped to its
        // group; an id with no bcm_papertemplate row drops out here.
        java.util.Map<Long, Long> groupOf = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
            groupOf.put(row.getLong("id"), row.getLong("group"));
        }
        java.util.Map<Long, java.util.List<java.util.Map<String, Object>>> settings = new java.util.HashMap<>();
        // With no template type no settings are read, so every group finds no items and every id
        // is dropped.
        if (type != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.fi.bcm.business.papertemplate.PaperTemplateHelper.findTmplScene(modelId, type,
                    new java.util.HashSet<>(groupOf.values()))) {
                java.util.Map<String, Object> item = new java.util.HashMap<>(4);
                item.put("id", row.getLong("scenario.id"));
                item.put("scope", row.getString("scope"));
                item.put("isexcept", row.getString("isexcept"));
                // Each setting row becomes the same map (scenario id, scope, isexcept) that
                // importOne passes to saveTmplScene, collected under its groupid.
                settings.computeIfAbsent(row.getLong("groupid"), k -> new java.util.ArrayList<>()).add(item);
            }
        }
        java.util.Set<Long> result = new java.util.HashSet<>();
        for (java.util.Map.Entry<Long, Long> e : groupOf.entrySet()) {
            java.util.List<java.util.Map<String, Object>> items = settings.get(e.getValue());
            // A group with no setting rows drops all its ids; the group's rows are resolved
            // together into one set of scenario ids.
            if (items != null && kd.fi.bcm.business.papertemplate.PaperTemplateHelper.resolveScenes(modelId, items).contains(sceneId)) {
                result.add(e.getKey());
            }
        }
        return result;
    }
}
