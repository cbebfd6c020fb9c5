package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A member as a node of a dimension tree. A shared member (storage type 3) points at the stored
 * member it copies (copyfrom); in the tree it shows the stored member's data and its subtree as
 * view-only nodes (DimNodeType.SHARE_V). Extra values can be kept with a node (setPropExtend).
 */
public class DimensionNode {

    public static final String SHARE = "3";

    private final DynamicObject dyn;

    private final DynamicObject shareDyn;

    private long id;

    private Long parent;

    private String storageType;

    private String longNumber;

    private DimNodeType nodeType;

    private boolean leaf = true;

    private final Map<String, Object> propExtend = new HashMap<>();

    public DimensionNode(DynamicObject dyn) {
        this(dyn, null, DimNodeType.STORE);
    }

    private DimensionNode(DynamicObject dyn, DynamicObject shareDyn, DimNodeType nodeType) {
        this.dyn = dyn;
        this.shareDyn = shareDyn;
        DynamicObject own = shareDyn != null ? shareDyn : dyn;
        this.id = own.getLong("id");
        this.parent = parentId(own);
        // a view-only node is shared as the share above it is: its children, read when it is expanded, are view-only too
        this.storageType = nodeType == DimNodeType.SHARE_V ? SHARE : has(own, "storagetype") ? own.getString("storagetype") : null;
        this.longNumber = has(own, "longnumber") ? own.getString("longnumber") : null;
        this.nodeType = nodeType;
        // a member whose children were not read (the manager reads two levels) is a group node as it is stored
        this.leaf = !has(dyn, "isleaf") || dyn.getBoolean("isleaf");
    }

    static long parentId(DynamicObject row) {
        if (!has(row, "parent")) {
            return 0L;
        }
        Object p = row.get("parent");
        if (p instanceof DynamicObject) {
            return ((DynamicObject) p).getLong("id");
        }
        return p == null || p.toString().isEmpty() ? 0L : Long.parseLong(p.toString());
    }

    private static boolean has(DynamicObject row, String field) {
        return row.getDataEntityType().getProperty(field) != null;
    }

    /** The member data shown (for a shared member the stored member's). */
    public DynamicObject getDyn() {
        return dyn;
    }

    /** The shared member itself; null for a stored member. */
    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Id of the parent member (0 for none). */
    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    /** Id of the stored member the node shows (for a share read without it, the member it copies). */
    public long getMemberId() {
        long copied = shareDyn != null && has(shareDyn, "copyfrom") ? toLong(shareDyn.get("copyfrom")) : 0L;
        return copied != 0L ? copied : dyn.getLong("id");
    }

    public String getNumber() {
        return dyn.getString("number");
    }

    public int getDseq() {
        DynamicObject own = shareDyn != null ? shareDyn : dyn;
        return has(own, "dseq") ? own.getInt("dseq") : 0;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public Object getAggoprt() {
        return value("aggoprt");
    }

    public Object getModifyTime() {
        return value("modifytime");
    }

    public Object getModifier() {
        return value("modifier");
    }

    private Object value(String field) {
        DynamicObject own = shareDyn != null ? shareDyn : dyn;
        return has(own, field) ? own.get(field) : null;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public DimNodeType getNodeType() {
        return nodeType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public Object getPropExtend(String key) {
        return propExtend.get(key);
    }

    public void setPropExtend(String key, Object value) {
        propExtend.put(key, value);
    }

    // ------------------------------------------------------------------ trees

    /**
     * Tree of the members (id, number, parent, storagetype, copyfrom, ...): a shared member shows
     * the subtree of its stored member below it as view-only nodes. Null for no members.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members) {
        if (members == null || members.length == 0) {
            return null;
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> childrenOf = new HashMap<>();
        for (DynamicObject m : members) {
            byId.put(m.getLong("id"), m);
        }
        DynamicObject rootDyn = null;
        for (DynamicObject m : members) {
            long p = parentId(m);
            if (byId.containsKey(p) && p != m.getLong("id")) {
                childrenOf.computeIfAbsent(p, k -> new ArrayList<>()).add(m);
            } else if (rootDyn == null) {
                rootDyn = m;
            }
        }
        for (List<DynamicObject> list : childrenOf.values()) {
            list.sort(Comparator.comparingInt(d -> has(d, "dseq") ? d.getInt("dseq") : 0));
        }
        DimensionTree<String, DimensionNode> root = new DimensionTree<>(rootDyn.getString("number"),
                new DimensionNode(rootDyn));
        build(root, rootDyn.getLong("id"), byId, childrenOf, false, new HashSet<>());
        return root;
    }

    private static void build(DimensionTree<String, DimensionNode> node, long memberId, Map<Long, DynamicObject> byId,
            Map<Long, List<DynamicObject>> childrenOf, boolean view, Set<Long> path) {
        if (!path.add(memberId)) {
            return;
        }
        List<DynamicObject> children = childrenOf.get(memberId);
        if (children != null) {
            for (DynamicObject child : children) {
                DimensionNode data;
                long subtreeOf = child.getLong("id");
                boolean share = SHARE.equals(has(child, "storagetype") ? child.getString("storagetype") : null);
                DynamicObject stored = share && has(child, "copyfrom") ? byId.get(toLong(child.get("copyfrom"))) : null;
                if (view) {
                    data = new DimensionNode(child, null, DimNodeType.SHARE_V);
                    data.parent = node.getData().getId();
                } else if (share) {
                    // a share whose stored member was not read (a level the manager did not read) shows its own row
                    data = new DimensionNode(stored != null ? stored : child, child, DimNodeType.SHARE_E);
                    subtreeOf = stored != null ? stored.getLong("id") : subtreeOf;
                } else {
                    data = new DimensionNode(child);
                }
                DimensionTree<String, DimensionNode> childNode = node.addChild(
                        new DimensionTree<>(data.getNumber(), data));
                node.getData().leaf = false;
                build(childNode, subtreeOf, byId, childrenOf, view || share, path);
            }
        }
        path.remove(memberId);
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    /** Sets the long numbers below the root: the parent's long number, "!", the member's number. */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree) {
        DimensionNode root = tree.getData();
        if (root.getLongNumber() == null) {
            root.setLongNumber(root.getNumber());
        }
        tree.dfsPreOrder(t -> {
            if (t.getParent() != null) {
                t.getData().setLongNumber(t.getParent().getData().getLongNumber() + '!' + t.getData().getNumber());
            }
        });
    }

    /**
     * Copies the subtree below source under target, each node of the type the tree built for it,
     * as view-only nodes below a shared (or view-only) target; the copies' parent ids are the target
     * nodes'. index is the position the copies start at among target's children.
     */
    public static void refChildrenOfDim(DimensionTree<String, DimensionNode> target,
            DimensionTree<String, DimensionNode> source, int index, String entityName) {
        int i = index;
        boolean view = SHARE.equals(target.getData().getStorageType()) || target.getData().getNodeType() == DimNodeType.SHARE_V;
        for (DimensionTree<String, DimensionNode> child : source.getChildren()) {
            DimensionNode copy = new DimensionNode(child.getData().getDyn(), child.getData().getShareDyn(),
                    view ? DimNodeType.SHARE_V : child.getData().getNodeType());
            copy.parent = target.getData().getId();
            copy.leaf = child.getData().isLeaf();
            DimensionTree<String, DimensionNode> node = new DimensionTree<>(child.getKey(), copy);
            node.setParent(target);
            target.getChildren().add(Math.min(i++, target.getChildren().size()), node);
            target.getData().leaf = false;
            refChildrenOfDim(node, child, 0, entityName);
        }
    }

    /** The members whose parent chain comes back to themselves. */
    public static List<DimensionCircleNode> checkDimTreeCircleWithPath(DynamicObject[] members) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject m : members) {
            byId.put(m.getLong("id"), m);
        }
        List<DimensionCircleNode> circles = new ArrayList<>();
        for (DynamicObject m : members) {
            long start = m.getLong("id");
            List<String> path = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            long cur = start;
            while (byId.containsKey(cur) && seen.add(cur)) {
                path.add(byId.get(cur).getString("number"));
                cur = parentId(byId.get(cur));
                if (cur == start) {
                    path.add(m.getString("number"));
                    circles.add(new DimensionCircleNode(start, m.getString("number"), path));
                    break;
                }
            }
        }
        return circles;
    }
}
