package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the stored member order (bcm_memberorder: model, membertype, memberid, number, dseq) of a
 * dimension in step with its member tree: changes to a dimension are marked with
 * upadteDimChangeTime, and compareTimeOfChangeAndRefresh rebuilds the order of a dimension changed
 * since its last rebuild. The dseq written is the member's position in a depth-first walk of the
 * tree, children in their own dseq order. Change and rebuild marks are kept in this process.
 */
public class DimMemberSortUtil {

    private static final Map<String, Long> CHANGED = new ConcurrentHashMap<>();
    private static final Map<String, Long> REFRESHED = new ConcurrentHashMap<>();

    private static String key(Long modelId, Long cslSchemeId, Long dimensionId) {
        return modelId + "|" + (cslSchemeId == null ? 0L : cslSchemeId) + "|" + dimensionId;
    }

    /** Marks the dimension (within the consolidation scheme, 0/null for none) as changed now. */
    public static void upadteDimChangeTime(Long modelId, Long cslSchemeId, Long dimensionId, String field) {
        CHANGED.put(key(modelId, cslSchemeId, dimensionId), System.nanoTime());
    }

    /** Rebuilds the dimension's stored member order when it changed since the last rebuild (or was never built). */
    public static void compareTimeOfChangeAndRefresh(long modelId, Long cslschemeId, Long dimensionId) {
        if (dimensionId == null) {
            return;
        }
        String k = key(modelId, cslschemeId, dimensionId);
        Long changed = CHANGED.get(k);
        Long refreshed = REFRESHED.get(k);
        if (refreshed != null && (changed == null || changed <= refreshed)) {
            return;
        }
        long start = System.nanoTime();
        rebuild(modelId, dimensionId);
        REFRESHED.put(k, start);
    }

    /** Member number -> stored order position for the given members of the dimension (all when numbers is null). */
    public static Map<String, Integer> getMemberNumber2SequenceMap(long modelId, String dimNumber, long schemeId, Collection<String> numbers) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        Map<String, Integer> map = new HashMap<>(16);
        if (dim == null) {
            return map;
        }
        compareTimeOfChangeAndRefresh(modelId, schemeId == 0L ? null : schemeId, dim.getLong("id"));
        QFilter f = new QFilter("model", "=", modelId).and(new QFilter("membertype", "=", dim.getString("membermodel")));
        if (numbers != null) {
            f.and(new QFilter("number", "in", numbers));
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberorder", "number,dseq", new QFilter[]{f})) {
            map.putIfAbsent(row.getString("number"), row.getInt("dseq"));
        }
        return map;
    }

    private static void rebuild(long modelId, long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()) {
            return;
        }
        String entity = dim.getString("membermodel");
        List<DynamicObject> members = new ArrayList<>(QueryServiceHelper.query(entity, "id,number,parent,dseq",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)}));
        Map<Long, List<DynamicObject>> children = new HashMap<>(16);
        java.util.Set<Long> ids = new java.util.HashSet<>(members.size() * 2);
        for (DynamicObject m : members) {
            ids.add(m.getLong("id"));
        }
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject m : members) {
            long parent = m.getLong("parent");
            if (parent == 0L || !ids.contains(parent)) {
                roots.add(m);
            } else {
                children.computeIfAbsent(parent, p -> new ArrayList<>()).add(m);
            }
        }
        Comparator<DynamicObject> bySeq = Comparator.comparingInt(m -> m.getInt("dseq"));
        roots.sort(bySeq);
        children.values().forEach(l -> l.sort(bySeq));
        List<DynamicObject> rows = new ArrayList<>(members.size());
        int[] seq = {0};
        java.util.Deque<DynamicObject> stack = new java.util.ArrayDeque<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            stack.push(roots.get(i));
        }
        while (!stack.isEmpty()) {
            DynamicObject m = stack.pop();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
            row.set("model", modelId);
            row.set("membertype", entity);
            row.set("memberid", m.getLong("id"));
            row.set("number", m.getString("number"));
            row.set("dseq", ++seq[0]);
            rows.add(row);
            List<DynamicObject> kids = children.get(m.getLong("id"));
            if (kids != null) {
                for (int i = kids.size() - 1; i >= 0; i--) {
                    stack.push(kids.get(i));
                }
            }
        }
        // Rows of the other dimensions sharing the member entity stay; this dimension's rows, and those of deleted members, go.
        java.util.Set<Long> others = new java.util.HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query(entity, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "!=", dimensionId)})) {
            others.add(m.getLong("id"));
        }
        QFilter stale = new QFilter("model", "=", modelId).and(new QFilter("membertype", "=", entity));
        if (!others.isEmpty()) {
            stale.and(new QFilter("memberid", "not in", others));
        }
        DeleteServiceHelper.delete("bcm_memberorder", new QFilter[]{stale});
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
