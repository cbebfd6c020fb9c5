/*
 * Reads a model's cycle tables and how they are distributed to organisations and templates; each
 * method runs its own queries and returns a new collection. getCycleTablesDisByOrg first gathers
 * every cycle table of the model through getAllCycleTables. It then expands each distribution
 * row's organisation and range into member ids and keeps only those inside the requested
 * organisation range. getCycleTablesSetDisByOrg flattens that map into one set, and the template
 * methods read the template-to-cycle-table link rows, either as joined names per template or as
 * template ids per cycle table.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CycleTablesServiceHelper {

    /**
     * Ids of every cycle table whose model is modelid, in query order; the list is empty when the
     * model has none.
     */
    public static Collection<Long> getAllCycleTables(Long modelid) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletable", "id", new QFilter("model", "=", modelid).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Map<Long,Set<Long>> getCycleTablesDisByOrg(long modelId, Set<Long> orgrange) {
        // Organisation id -> the cycle tables distributed to it (bcm_cycletabledisentity: an organisation and its range).
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // A null or empty organisation range can match nothing, so no query is run.
        if (orgrange == null || orgrange.isEmpty()) {
            return result;
        }
        Set<Long> cycleTables = new HashSet<>(getAllCycleTables(modelId));
        // Without cycle tables the in-filter below would have no values, so the method returns
        // before querying.
        if (cycleTables.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletabledisentity", "cycletable,entity,range",
                new QFilter("cycletable", "in", new ArrayList<>(cycleTables)).toArray())) {
            long entity = row.getLong("entity");
            // Distribution rows with no organisation (id 0) are skipped.
            if (entity == 0L) {
                continue;
            }
            // A missing or zero range falls back to 10 before members are expanded, e.g. null or 0
            // is passed on as 10 and 30 stays 30.
            int range = row.get("range") == null ? 10 : row.getInt("range");
            Set<Long> orgs = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", entity, range == 0 ? 10 : range,
                    String.valueOf(modelId), kd.fi.bcm.common.enums.DetailTypeEnum.OTHERS);
            for (Long org : orgs) {
                if (orgrange.contains(org)) {
                    // One table can be listed under many organisations and one organisation can
                    // collect many tables; a table reached twice for the same organisation
                    // collapses in its set.
                    result.computeIfAbsent(org, k -> new HashSet<>()).add(row.getLong("cycletable"));
                }
            }
        }
        return result;
    }

    public static Set<Long> getCycleTablesSetDisByOrg(Long modelid, Set<Long> orgrange) {
        Set<Long> result = new HashSet<>();
        // A union over all organisations, so a table distributed to two organisations appears
        // once.
        for (Set<Long> tables : getCycleTablesDisByOrg(modelid, orgrange).values()) {
            result.addAll(tables);
        }
        return result;
    }

    public static Map<Long,String> getTmplDisCtDetail(long modelId) {
        // Template id -> names of the cycle tables it is distributed to, joined by commas.
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_tempdiscycletable", "template,cycletable.name ctname", new QFilter("model", "=", modelId).toArray())) {
            long template = row.getLong("template");
            // A null name is joined as an empty string, e.g. names A, null and B for one template
            // give "A,,B".
            String name = row.getString("ctname") == null ? "" : row.getString("ctname");
            result.merge(template, name, (a, b) -> a + "," + b);
        }
        return result;
    }

    public static Map<Long,Set<Long>> getTmplDisCycleTablesDetail(long modelId, Set<Long> cycleTablesIds) {
        // Cycle table id -> the templates distributed to it.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        if (cycleTablesIds != null) {
            // A null set means every cycle table of the model; an empty set matches none and
            // returns at once, without a query.
            if (cycleTablesIds.isEmpty()) {
                return result;
            }
            filter.and(new QFilter("cycletable", "in", new ArrayList<>(cycleTablesIds)));
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_tempdiscycletable", "cycletable,template", filter.toArray())) {
            result.computeIfAbsent(row.getLong("cycletable"), k -> new HashSet<>()).add(row.getLong("template"));
        }
        return result;
    }

    public static boolean isExitCycleTableRecord(long modelId, Long cycletableId) {
        // Whether reports of the cycle table exist in the model.
        return QueryServiceHelper.exists("bcm_cycletablereport", new QFilter("cycletable", "=", cycletableId).toArray());
    }

    public static boolean isExitTmplDisCycleTables(long modelId, Long templateId) {
        // Whether the template is distributed to a cycle table of the model.
        return QueryServiceHelper.exists("bcm_tempdiscycletable", new QFilter("model", "=", modelId).and(new QFilter("template", "=", templateId)).toArray());
    }
}
