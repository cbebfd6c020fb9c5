/*
 * Reads a dimension's member tree in a model as flat text maps (id, parentid, number, copyfrom)
 * and walks it to collect a node's descendants. Every walk uses collectChildren, which indexes the
 * nodes by parentid and goes depth-first into a set the caller owns, filling it in place and
 * returning it. queryChildNodeCopy repeats that walk for share copies until a pass finds no new
 * node.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryTreenodeHelper {

    public static List<Map<String,String>> getallnode(String entityId, String dimensionid, String modelId) {
        // All members of the dimension in the model: id, parentid, number and copyfrom, as text.
        List<Map<String, String>> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, "id,parent,number,copyfrom",
                new QFilter("model", "=", Long.valueOf(modelId)).and(new QFilter("dimension", "=", Long.valueOf(dimensionid))).toArray())) {
            Map<String, String> node = new HashMap<>(8);
            node.put("id", row.getString("id"));
            // Roots and members without a base get "0" instead of null, so the parent index puts
            // every root under "0" and the copyfrom test in queryChildNodeCopy only has to compare
            // text.
            node.put("parentid", row.get("parent") == null ? "0" : row.getString("parent"));
            node.put("number", row.getString("number"));
            node.put("copyfrom", row.get("copyfrom") == null ? "0" : row.getString("copyfrom"));
            nodes.add(node);
        }
        return nodes;
    }

    public static Map<String,Map<String,String>> getallnodeAndCopy(String entityName, String dimensionID, String modelId) {
        // The same, by id.
        Map<String, Map<String, String>> nodes = new LinkedHashMap<>(64);
        for (Map<String, String> node : getallnode(entityName, dimensionID, modelId)) {
            nodes.put(node.get("id"), node);
        }
        return nodes;
    }

    /**
     * Each overload adds to the caller's set, so ids already in it stay there and are not walked
     * again.
     */
    public static Set<String> queryAllChildNodeSet(String nodeId, List<Map<String,String>> treelist, Set<String> allnodelist) {
        return collectChildren(nodeId, treelist, allnodelist);
    }

    public static Set<String> queryAllChildNodeSet(String nodeId, Collection<Map<String,String>> treelist, HashSet<String> allnodelist) {
        return collectChildren(nodeId, treelist, allnodelist);
    }

    public static Set<String> queryAllChildNodeSet(String nodeId, List<Map<String,String>> treelist, HashSet<String> allnodelist) {
        return collectChildren(nodeId, treelist, allnodelist);
    }

    public static Collection<? extends String> queryChildNodeCopy(String nodeId, Map<String,Map<String,String>> treesMap, HashSet<String> sourceIds) {
        // The node, its descendants, the share copies of any of them, and the copies' descendants.
        collectChildren(nodeId, treesMap.values(), sourceIds);
        boolean grown = true;
        // Full passes repeat until one adds nothing, because a copy found in one pass can have
        // descendants that are bases of further copies. Example: A, B under A, C copying A, D
        // under C; the first walk gives {A, B}, the first pass adds C and D, and the second pass
        // adds nothing and stops.
        while (grown) {
            grown = false;
            for (Map<String, String> node : treesMap.values()) {
                String id = node.get("id");
                // Each hit adds at least the copy's own id, which was missing from the set, so
                // there are never more passes than nodes.
                if (!sourceIds.contains(id) && node.get("copyfrom") != null && sourceIds.contains(node.get("copyfrom"))) {
                    collectChildren(id, treesMap.values(), sourceIds);
                    grown = true;
                }
            }
        }
        return sourceIds;
    }

    /** Adds the node and all its descendants (by parentid) to the set, and returns the set. */
    private static Set<String> collectChildren(String nodeId, Collection<Map<String, String>> nodes, Set<String> result) {
        Map<String, List<String>> children = new HashMap<>(nodes.size() * 2);
        for (Map<String, String> node : nodes) {
            children.computeIfAbsent(node.get("parentid"), k -> new ArrayList<>()).add(node.get("id"));
        }
        List<String> stack = new ArrayList<>();
        stack.add(nodeId);
        while (!stack.isEmpty()) {
            String id = stack.remove(stack.size() - 1);
            // A node already in the set is not expanded, which stops the walk on cycles; it also
            // means that a start node already present adds none of its descendants.
            if (result.add(id)) {
                List<String> subs = children.get(id);
                if (subs != null) {
                    stack.addAll(subs);
                }
            }
        }
        return result;
    }
}
