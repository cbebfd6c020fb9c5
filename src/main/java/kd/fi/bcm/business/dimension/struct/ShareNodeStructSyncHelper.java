/*
 * Brings share members of one dimension, or of every dimension of a model, into line with the
 * members they copy. syncShareNodes loads the dimension's members once, indexes them by id, and
 * gives each member that has a copyfrom id the share storage type and, when following the base,
 * the base's name. With followBase, a share whose base is not among the loaded members is deleted.
 * Changed rows are saved in one batch after the deletions.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ShareNodeStructSyncHelper {

    public static void resyncShareNodeStructure(String entityName, long modelId, long dimensionId) {
        // Share members (copyfrom) of the dimension follow their base member: an orphan share is removed,
        // the others take the base member's name and keep the share storage type.
        syncShareNodes(entityName, modelId, dimensionId, true);
    }

    /**
     * Dimensions without a member entity name are skipped; every other dimension is synced against
     * its own entity.
     */
    public static void resyncShareNodeStructureForAllDimensions(long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,membermodel", new QFilter("model", "=", modelId).toArray())) {
            String entity = dim.getString("membermodel");
            if (entity != null && !entity.isEmpty()) {
                syncShareNodes(entity, modelId, dim.getLong("id"), true);
            }
        }
    }

    public static void syncICNodeStorageType(long modelId, long dimensionId) {
        // Intercompany members that copy another member carry the share storage type.
        syncShareNodes("bcm_icmembertree", modelId, dimensionId, false);
    }

    private static void syncShareNodes(String entity, long modelId, long dimId, boolean followBase) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimId));
        DynamicObject[] members = BusinessDataServiceHelper.load(entity, "id,number,name,copyfrom,storagetype", filter.toArray());
        // Base members are looked up only here, so a base outside this model and dimension counts
        // as missing.
        Map<Long, DynamicObject> byId = new HashMap<>(members.length * 2);
        for (DynamicObject m : members) {
            byId.put(m.getLong("id"), m);
        }
        List<DynamicObject> changed = new ArrayList<>();
        Set<Object> orphans = new HashSet<>();
        for (DynamicObject m : members) {
            // A null or zero copyfrom marks an ordinary member, which is left untouched.
            long copyfrom = m.get("copyfrom") == null ? 0L : copyfromId(m.get("copyfrom"));
            if (copyfrom == 0L) {
                continue;
            }
            DynamicObject base = byId.get(copyfrom);
            // Without followBase, a share whose base is missing is kept and only its storage type
            // is set.
            if (base == null && followBase) {
                orphans.add(m.getPkValue());
                continue;
            }
            boolean dirty = false;
            // Comparing before setting keeps rows that already hold the share type out of the
            // save.
            if (!kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.index.equals(m.getString("storagetype"))) {
                m.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.index);
                dirty = true;
            }
            if (followBase && base != null && base.get("name") != null && !base.get("name").equals(m.get("name"))) {
                m.set("name", base.get("name"));
                dirty = true;
            }
            if (dirty) {
                changed.add(m);
            }
        }
        // Orphans are never in changed, since the loop moves on right after recording them.
        if (!orphans.isEmpty()) {
            DeleteServiceHelper.delete(entity, new QFilter("id", "in", new ArrayList<>(orphans)).toArray());
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * copyfrom may come back as a loaded object, a number or its text; each yields the id, e.g.
     * "1024" gives 1024.
     */
    private static long copyfromId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
