package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/** Helpers for member trees shown in pickers. */
public class BCMTreeUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How many children of one parent a member tree shows at most: the model's "dimMaxCount"
     * parameter; 0 (no limit) when it is not set. A model id of 0 means the model of the current
     * request (ThreadCache "getModelId").
     */
    public static int getMaxCount(long modelId) {
        long id = modelId;
        if (id == 0) {
            id = LongUtil.toLong(ThreadCache.get("getModelId"));
        }
        if (id == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(ConfigServiceHelper.getStringParam(id, "dimMaxCount"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int getMaxCount(Long modelId) {
        return getMaxCount(modelId == null ? 0L : modelId.longValue());
    }

    /** Opens every node of the tree. */
    public static void spreadAllNode(TreeNode root) {
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                spreadAllNode(child);
            }
        }
    }

    /**
     * Hangs the members (maps of id, parentid, number, name, ...) under the root, starting with those
     * whose parent is headId. While a search text is in the ThreadCache ("search_text"), only members
     * whose number or name contains it (ignoring case) are kept, with the members above them, and
     * those are opened.
     */
    public static void setEntryNode(TreeNode root, List<Map<String, String>> memberList, String headId) {
        if (root == null || memberList == null) {
            return;
        }
        Map<String, List<Map<String, String>>> children = new LinkedHashMap<>(16);
        for (Map<String, String> member : memberList) {
            String parent = member.get("parentid") == null ? "" : member.get("parentid");
            children.computeIfAbsent(parent, k -> new ArrayList<>(8)).add(member);
        }
        Object search = ThreadCache.get("search_text");
        String text = search == null ? "" : search.toString().trim().toLowerCase(Locale.ROOT);
        addChildren(root, headId == null ? "" : headId, children, text, new HashSet<>(16));
    }

    public static void setEntryNode(TreeNode root, List<Map<String, String>> memberList, Object headId) {
        setEntryNode(root, memberList, headId == null ? null : String.valueOf(headId));
    }

    /** Adds the children of parentId below node; returns whether any added node matches the search. */
    private static boolean addChildren(TreeNode node, String parentId, Map<String, List<Map<String, String>>> children,
            String text, Set<String> visited) {
        List<Map<String, String>> members = children.get(parentId);
        if (members == null || !visited.add(parentId)) {
            return false;
        }
        boolean anyMatch = false;
        for (Map<String, String> member : members) {
            String id = member.get("id");
            TreeNode child = new TreeNode(node.getId(), id, member.get("name"), member);
            boolean below = addChildren(child, id, children, text, visited);
            boolean self = text.isEmpty() || contains(member.get("number"), text) || contains(member.get("name"), text);
            if (text.isEmpty() || self || below) {
                if (!text.isEmpty()) {
                    child.setIsOpened(below);
                }
                child.setLeaf(child.getChildren() == null || child.getChildren().isEmpty());
                node.addChild(child);
                anyMatch |= self || below;
            }
        }
        if (anyMatch && !text.isEmpty()) {
            node.setIsOpened(true);
        }
        return anyMatch;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }

    /** Removes from the tree every node that does not match and has no matching node below it; returns the root. */
    public static TreeNode filterTree(TreeNode root, Predicate<TreeNode> keep) {
        if (root == null || root.getChildren() == null) {
            return root;
        }
        java.util.Iterator<TreeNode> it = root.getChildren().iterator();
        while (it.hasNext()) {
            TreeNode child = it.next();
            filterTree(child, keep);
            boolean hasChildren = child.getChildren() != null && !child.getChildren().isEmpty();
            if (!keep.test(child) && !hasChildren) {
                it.remove();
            }
        }
        return root;
    }
}
