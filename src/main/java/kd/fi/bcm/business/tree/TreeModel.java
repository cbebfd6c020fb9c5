package kd.fi.bcm.business.tree;

import org.apache.commons.lang3.tuple.Pair;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A whole tree with an id index of its nodes. It is kept in the page cache between requests
 * (serialized) and turned into the platform's tree nodes for a tree view.
 */
public class TreeModel<T extends ITreeNode<?>> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Page cache key used when no key is given. */
    public static final String CACHE_KEY = "treemodel";

    private T root;

    private Map<String, ITreeNode<?>> dict = new LinkedHashMap<>();

    public TreeModel(T root) {
        this.root = root;
        index(root);
    }

    private void index(ITreeNode<?> node) {
        if (node == null) {
            return;
        }
        dict.put(node.getId(), node);
        List<? extends ITreeNode<?>> children = node.getChildren();
        if (children != null) {
            for (ITreeNode<?> child : children) {
                index(child);
            }
        }
    }

    public T getRoot() {
        return root;
    }

    /** All nodes of the tree by id, as the tree is now (its builders add the children after making the model). */
    public Map<String, ITreeNode<?>> getDict() {
        index(root);
        return dict;
    }

    @SuppressWarnings("unchecked")
    public T searchByNodeId(String id) {
        if (id == null) {
            return null;
        }
        ITreeNode<?> node = dict.get(id);
        if (node == null && root != null) {
            node = find(root, n -> id.equals(n.getId()));
        }
        if (node == null && "0".equals(id)) {
            node = root; // a click on the root is kept as the id 0 (the report list's tab info)
        }
        return (T) node;
    }

    /** The first node, root included, that the predicate accepts (depth first); null if none. */
    @SuppressWarnings("unchecked")
    public T searchByNodeAttribute(Predicate<T> p) {
        return root == null ? null : (T) find(root, n -> p.test((T) n));
    }

    private static ITreeNode<?> find(ITreeNode<?> node, Predicate<ITreeNode<?>> p) {
        if (p.test(node)) {
            return node;
        }
        List<? extends ITreeNode<?>> children = node.getChildren();
        if (children != null) {
            for (ITreeNode<?> child : children) {
                ITreeNode<?> found = find(child, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void collect(ITreeNode<?> node, boolean deep, Predicate<T> p, List<T> out) {
        List<? extends ITreeNode<?>> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (ITreeNode<?> child : children) {
            if (p.test((T) child)) {
                out.add((T) child);
            }
            if (deep) {
                collect(child, true, p, out);
            }
        }
    }

    /** Every descendant of the given node that the predicate accepts, parents before children. */
    public List<T> seekAllChildrenIf(String nodeId, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        T node = searchByNodeId(nodeId);
        if (node != null) {
            collect(node, true, p, out);
        }
        return out;
    }

    /** The given node itself and every descendant that the predicate accepts. */
    public List<T> seekAllChildren(String nodeId, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        T node = searchByNodeId(nodeId);
        if (node != null) {
            if (p.test(node)) {
                out.add(node);
            }
            collect(node, true, p, out);
        }
        return out;
    }

    /** The first descendant of the given node that the predicate accepts; null if none. */
    public T seekChildIf(String nodeId, Predicate<T> p) {
        List<T> all = seekAllChildrenIf(nodeId, p);
        return all.isEmpty() ? null : all.get(0);
    }

    /** All descendants of the given node, with the node itself first when includeSelf is set. */
    public List<T> seekChildrenByGivenNode(String nodeId, boolean includeSelf) {
        List<T> out = new ArrayList<>();
        T node = searchByNodeId(nodeId);
        if (node != null) {
            if (includeSelf) {
                out.add(node);
            }
            collect(node, true, n -> true, out);
        }
        return out;
    }

    /** The direct children of the given node that the predicate accepts, with the node first when includeSelf is set. */
    public List<T> seekChildrenIf(String nodeId, boolean includeSelf, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        T node = searchByNodeId(nodeId);
        if (node != null) {
            if (includeSelf) {
                out.add(node);
            }
            collect(node, false, p, out);
        }
        return out;
    }

    /**
     * Turns the tree into platform tree nodes (id, parent id, name, open flag, detail data), shows
     * it in the given tree view and returns the root tree node.
     */
    public TreeNode buildEntryTree(TreeView treeView) {
        if (root == null) {
            return null;
        }
        TreeNode node = toTreeNode(root);
        if (treeView != null) {
            treeView.addNode(node);
        }
        return node;
    }

    private static TreeNode toTreeNode(ITreeNode<?> node) {
        ITreeNode<?> parent = node.getParent();
        TreeNode tn = new TreeNode(parent == null ? "" : parent.getId(), node.getId(), node.getName());
        if (node instanceof AbstractTreeNode) {
            AbstractTreeNode<?> an = (AbstractTreeNode<?>) node;
            tn.setIsOpened(an.isOpened());
            if (!an.getDetailData().isEmpty()) {
                tn.setData(an.getDetailData());
            }
        }
        List<? extends ITreeNode<?>> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            for (ITreeNode<?> child : children) {
                tn.addChild(toTreeNode(child));
            }
        }
        return tn;
    }

    /** Keeps the model in the page cache under the default key. */
    public void cache2page(IPageCache pageCache) {
        ache2page(pageCache, CACHE_KEY);
    }

    /** Keeps the model in the page cache under the given key. */
    public void ache2page(IPageCache pageCache, String key) {
        pageCache.put(key, ObjectSerialUtil.toByteSerialized(this));
    }

    /** The model kept under the default key; null when none. */
    public static <N extends ITreeNode<?>> TreeModel<N> toTreeModel(IPageCache pageCache) {
        return toTreeModel(pageCache, CACHE_KEY);
    }

    /** The model kept under the given key; null when none. */
    @SuppressWarnings("unchecked")
    public static <N extends ITreeNode<?>> TreeModel<N> toTreeModel(IPageCache pageCache, String key) {
        String serial = pageCache.get(key);
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        return (TreeModel<N>) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /** The ids of all nodes of the model kept under the default key; null when none is kept. */
    public static Set<String> getDictNodeSet(IPageCache pageCache) {
        TreeModel<ITreeNode<?>> model = toTreeModel(pageCache);
        return model == null ? null : new HashSet<>(model.getDict().keySet());
    }
    /**
     * The subtree below the node (the root when the node is unknown or not given) as view nodes,
     * and the ids of the nodes in it; the subtree is shown in the given tree view.
     */
    public Pair<TreeNode, Set<String>> loadtoNode(TreeView mTree, String pNodeId) {
        ITreeNode<?> start = pNodeId == null ? null : getDict().get(pNodeId);
        if (start == null) {
            start = getRoot();
        }
        TreeNode node = start == null ? new TreeNode() : toTreeNode(start);
        if (mTree != null) {
            mTree.addNode(node);
        }
        Set<String> ids = new java.util.LinkedHashSet<>();
        if (start != null) {
            java.util.Deque<ITreeNode<?>> stack = new java.util.ArrayDeque<>();
            stack.push(start);
            while (!stack.isEmpty()) {
                ITreeNode<?> n = stack.pop();
                ids.add(n.getId());
                if (n.getChildren() != null) {
                    for (ITreeNode<?> c : n.getChildren()) {
                        stack.push(c);
                    }
                }
            }
        }
        return Pair.of(node, ids);
    }

}
