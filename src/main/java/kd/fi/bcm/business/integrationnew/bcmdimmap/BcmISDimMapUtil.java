/*
 * Fills in a default target member on a model's dimension mappings. It resolves the dimension and
 * then the member from the member cache. It walks the target entries of every mapping in the
 * model's schemes, adds one default row to each matching entry that has none, and saves the
 * changed mappings in a single batch.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

public class BcmISDimMapUtil {
    /**
     * Gives the member (id) as the default target value to the model's dimension mappings
     * (bcm_isdimmap of its schemes) whose target is the dimension and that have no default yet.
     */
    public void setDimMapTargDef(long modelId, long dimensionId, long id) {
        kd.bos.dataentity.entity.DynamicObject dim = kd.fi.bcm.common.cache.MemberReader.getDimensionDynById(dimensionId);
        // An unknown dimension leaves every mapping untouched.
        if (dim == null) {
            return;
        }
        // The member is looked up in the dimension's member model, so the id must belong to that
        // dimension; otherwise nothing is written.
        kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId,
                dim.getString("membermodel"), Long.valueOf(id));
        if (member == null || member == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> changed = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject mapping : kd.fi.bcm.business.integration.mapping.MappingService.queryDimmapping(
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("scheme.model", "=", modelId)})) {
            boolean touched = false;
            for (kd.bos.dataentity.entity.DynamicObject targ : mapping.getDynamicObjectCollection("isdimmaptargentry")) {
                Object tagdim = targ.get("tagdimension");
                // The target dimension may be loaded as an object or as a bare id; both are
                // reduced to a long, and null counts as 0.
                long tagDimId = tagdim instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) tagdim).getLong("id")
                        : tagdim == null ? 0L : Long.parseLong(tagdim.toString());
                kd.bos.dataentity.entity.DynamicObjectCollection defs = targ.getDynamicObjectCollection("isdimmaptargdefval");
                // Entries that already have a default keep it, so calling again adds no
                // duplicates.
                if (tagDimId != dimensionId || !defs.isEmpty()) {
                    continue;
                }
                kd.bos.dataentity.entity.DynamicObject def = defs.addNew();
                def.set("tagmemname", member.getName());
                // The member id is stored as text; the name and number are copied from the cache
                // as they are now.
                def.set("tagmemb", String.valueOf(id));
                def.set("targetmemnum", member.getNumber());
                // The new row is the entry's only default, hence sequence 1.
                def.set("seq", 1);
                touched = true;
            }
            // Only mappings with at least one new default are saved.
            if (touched) {
                changed.add(mapping);
            }
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
    }

}
