/*
 * Stores and resolves which share case applies to which organisation in a model. queryBy loads the
 * model's assignment rows, sorted by creation date, and wraps each one in an InvShareCaseSet.
 * saveBatch deletes every stored row of the model before it inserts the grid's rows, so each save
 * replaces the whole set. findShareCaseByOrg walks queryBy's rows in that creation order, and the
 * earliest assignment whose range covers an org wins.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.util.QFBuilder;

/** Reads and saves the share-case assignments of orgs (bcm_invsharecaseset). */
public class InvShareCaseSetHelper {

    private static final String ENTITY = "bcm_invsharecaseset";
    private static final String SELECT = "id,entity,range,scenario,sharecase,creator,createdate";

    /** The model's assignments, in stored order. */
    public static List<InvShareCaseSet> queryBy(long modelId) {
        return queryBy(modelId, new QFBuilder());
    }

    /** The model's assignments that also match the extra filters. */
    public static List<InvShareCaseSet> queryBy(long modelId, QFBuilder qfBuilder) {
        // The model filter always comes first, so extra builder filters can only narrow within the
        // model.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        if (qfBuilder != null) {
            for (QFilter f : qfBuilder.toArray()) {
                filters.add(f);
            }
        }
        List<InvShareCaseSet> list = new ArrayList<>();
        // Sorting by createdate is what gives findShareCaseByOrg its meaning of the first match
        // being the earliest created assignment.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, SELECT, filters.toArray(new QFilter[0]), "createdate")) {
            list.add(new InvShareCaseSet(row));
        }
        return list;
    }

    /** Replaces the model's assignments with the rows of the setting grid (entity, range, scenario, sharecase). */
    public static void saveBatch(DynamicObjectCollection setting, long modelId) {
        // The delete runs before any insert, so an empty setting leaves the model with no
        // assignments at all.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> rows = new ArrayList<>(setting.size());
        for (DynamicObject s : setting) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            for (String f : new String[]{"entity", "range", "scenario", "sharecase"}) {
                Object v = s.get(f);
                // Reference fields in the grid come as DynamicObjects and only their primary key
                // is stored; plain values are copied as they are.
                row.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            // The grid's type may not declare creator or createdate, so the property is checked
            // before reading it; when there is no creator value, the current user is recorded.
            Object creator = s.getDataEntityType().getProperty("creator") == null ? null : s.get("creator");
            row.set("creator", creator instanceof DynamicObject ? ((DynamicObject) creator).getPkValue()
                    : creator != null ? creator : RequestContext.get().getCurrUserId());
            Object date = s.getDataEntityType().getProperty("createdate") == null ? null : s.get("createdate");
            // When there is no stored date, the save time is used, which places the row after
            // older ones in queryBy's order.
            row.set("createdate", date != null ? date : new java.util.Date());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Org id -> the share case assigned to it in the scenario: the first assignment (by creation)
     * whose entity and member range cover the org. Orgs without one are left out.
     */
    public static Map<Long, Long> findShareCaseByOrg(long modelId, long scenarioId, Set<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(16);
        // A null or empty org set returns an empty map without any query.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", scenarioId);
        for (InvShareCaseSet set : queryBy(modelId, qf)) {
            // Each assignment runs its own member-range query on the entity tree, so the cost
            // grows with the number of assignments.
            Set<Long> covered = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", set.getEntityId(),
                    set.getRange(), String.valueOf(modelId), null);
            for (Long org : orgIds) {
                // The containsKey check keeps the first match. For example, if org 7 is covered
                // first by an assignment to case 10 and later by one to case 20, it maps to 10.
                if (!result.containsKey(org) && covered.contains(org)) {
                    result.put(org, set.getShareCaseId());
                }
            }
        }
        return result;
    }
}
