package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/** A tree of data items under keys (e.g. member numbers), with depth-first walks. */
public class DimensionTree<K, V> {

    private final K key;

    private V data;

    private DimensionTree<K, V> parent;

    private List<DimensionTree<K, V>> children = new ArrayList<>();

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public V getData() {
        return data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public void setParent(DimensionTree<K, V> parent) {
        this.parent = parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void setChildren(List<DimensionTree<K, V>> children) {
        this.children = children;
    }

    public DimensionTree<K, V> addChild(DimensionTree<K, V> child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    /** Number of nodes, this one included. */
    public int count() {
        int n = 1;
        for (DimensionTree<K, V> c : children) {
            n += c.count();
        }
        return n;
    }

    /** Visits this node and then its subtrees (parents before children). */
    public void dfsPreOrder(Consumer<DimensionTree<K, V>> consumer) {
        consumer.accept(this);
        for (DimensionTree<K, V> c : new ArrayList<>(children)) {
            c.dfsPreOrder(consumer);
        }
    }

    /** Same as dfsPreOrder. */
    public void dfs(Consumer<DimensionTree<K, V>> consumer) {
        dfsPreOrder(consumer);
    }

    /** Visits the subtrees and then this node (children before parents). */
    public void dfsPostTravel(Consumer<DimensionTree<K, V>> consumer) {
        for (DimensionTree<K, V> c : new ArrayList<>(children)) {
            c.dfsPostTravel(consumer);
        }
        consumer.accept(this);
    }

    /** Pre-order walk numbering the nodes from start (this node gets start). */
    public void dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, int start) {
        AtomicInteger idx = new AtomicInteger(start);
        dfsPreOrder(t -> consumer.accept(t, idx.getAndIncrement()));
    }

    /** Pre-order walk of the nodes below this one, numbered from start. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void dfsWithoutRoot(BiConsumer<DimensionTree, Integer> consumer, int start) {
        AtomicInteger idx = new AtomicInteger(start);
        for (DimensionTree<K, V> c : children) {
            c.dfsPreOrder(t -> consumer.accept(t, idx.getAndIncrement()));
        }
    }

    /**
     * Tree of entity rows (id, number, parent) keyed by number: rows whose parent is not among the
     * rows are the top rows; with several top rows the first is the root and the others are left
     * out. Null for no rows.
     */
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] rows) {
        if (rows == null || rows.length == 0) {
            return null;
        }
        Map<Long, DimensionTree<String, DynamicObject>> byId = new HashMap<>();
        for (DynamicObject row : rows) {
            byId.put(row.getLong("id"), new DimensionTree<>(row.getString("number"), row));
        }
        DimensionTree<String, DynamicObject> root = null;
        for (DynamicObject row : rows) {
            DimensionTree<String, DynamicObject> node = byId.get(row.getLong("id"));
            DimensionTree<String, DynamicObject> parent = byId.get(DimensionNode.parentId(row));
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
