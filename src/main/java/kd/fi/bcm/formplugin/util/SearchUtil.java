/*
 * Searches and navigates a TreeNode tree shown in a TreeView, keeping search state in the page
 * cache. searchMember parses the tree cached as JSON under treeCacheName, collects the nodes whose
 * text contains the search text regardless of case, selects the first hit, and stores the
 * Base64-serialized hits together with focus index "0". getLeftOrRight reads those ResultList and
 * Focus entries to move the focus one hit back or forward, so a search using the default keys must
 * run first. The helpers walk the tree depth-first (seekChildrenIf, getNodeList) or level by level
 * (getQueue, getList), and expand opens the ancestors of a node up to the root.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;

public class SearchUtil {

    /**
     * Cache keys for the serialized hit list and the current hit index; the first searchMember
     * overload writes them and getLeftOrRight reads them.
     */
    public static final String ResultList = "resultlist";
    public static final String Focus = "focus";

    /**
     * 查找符合条件的节点
     *
     * @param p  过滤规则
     */
    public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {
        // The Recorder holds one list shared across the recursion, which runs in pre-order; for
        // example, root R with children A (child A1) and B yields R, A, A1, B when every node
        // matches.
        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<>());
        if (p.test(root)) {
            r.getRecord().add(root);
        }
        if (root.getChildren() != null) {
            cycleSeekNodes(root, p, r);
        }
        return r.getRecord();
    }

    private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            if (p.test(t)) {
                r.getRecord().add(t);
            }
            if (t.getChildren() != null) {
                cycleSeekNodes(t, p, r);
            }
        });
    }

    /** 将树展开为节点列表 */
    public static List<TreeNode> getNodeList(TreeNode root) {
        // Same pre-order walk without a filter, so the root is always first.
        Recorder<List<TreeNode>> r = new Recorder<List<TreeNode>>(new ArrayList<>());
        r.getRecord().add(root);
        if (root.getChildren() != null) {
            addChildren2List(root, r);
        }
        return r.getRecord();
    }

    private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            r.getRecord().add(t);
            if (t.getChildren() != null) {
                addChildren2List(t, r);
            }
        });
    }

    /**
     * @param root   根节点
     * @return 按层遍历得到的全部节点
     * @Description: 队列完全遍历树结构
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        // The queue holds nodes still to visit in FIFO order, so result comes out level by level;
        // for the tree above this gives R, A, B, A1.
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            result.add(node);
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    queue.add(child);
                }
            }
        }
        return result;
    }

    /**
     * @param parentid
     * @Description: 从指定父节点逐级向上展开到根节点
     */
    public static void expand(String parentid, TreeView treeView, TreeNode root) {
        // Expands each ancestor while climbing parent ids, and stops at the root's id or an empty
        // string. parentid must be non-null, and every step rescans the whole flattened tree to
        // find the next parent.
        while (!parentid.equals(root.getId()) && !parentid.equals("")) {
            treeView.expand(parentid);
            List<TreeNode> nodes = getNodeList(root);
            for (TreeNode node : nodes) {
                if (node.getId().equals(parentid)) {
                    parentid = node.getParentid();
                    break;
                }
            }
        }
        // The loop stops before reaching the root, so the root is expanded here.
        treeView.expand(root.getId());
    }

    /**
     * @param nodes   筛选到的节点
     * @param setcolor 颜色开关
     * @Description: 选中首个节点
     */
    private static void selectNode(List<TreeNode> nodes, TreeView tree, TreeNode root, boolean setcolor, IPageCache pageCache) {
        // nodes must be non-empty; only the first hit is selected.
        TreeNode fnode = nodes.get(0);
        if (setcolor) {
            // In colour mode the last highlighted node is kept Base64-serialized under "oldnode"
            // so its colour can be cleared before the new hit turns blue; otherwise the hit is
            // clicked and checked instead.
            String oldnode = pageCache.get("oldnode");
            TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
            if (old != null) {
                old.setColor("");
                tree.updateNode(old);
            }
            fnode.setColor("blue");
            tree.updateNode(fnode);
            pageCache.put("oldnode", SerializationUtils.serializeToBase64(fnode));
        } else {
            tree.treeNodeClick(fnode.getParentid(), fnode.getId());
            tree.checkNode(fnode);
        }
        expand(fnode.getParentid(), tree, root);
        tree.focusNode(fnode);
    }

    /**
     * @Description: 取消选中全部树节点
     */

    public static void allClear(TreeNode root, TreeView tree) {
        // Unchecks every node by id, recursing in pre-order.
        tree.uncheckNode(root.getId());
        if (root.getChildren() != null) {
            root.getChildren().forEach(t -> allClear(t, tree));
        }
    }

    public static TreeNode searchMember(String text, boolean setcolor, IFormView view, IPageCache pageCache, TreeView treeView, String treeCacheName) {
        String tree = pageCache.get(treeCacheName);
        if (tree == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return null;
        }
        TreeNode root = SerializationUtils.fromJsonString(tree, TreeNode.class);

        // Matches a case-insensitive substring using English-locale lowercasing, so an empty text
        // matches every node.
        List<TreeNode> nodes = SearchUtil.seekChildrenIf(root, p -> p.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        if (!nodes.isEmpty()) {
            selectNode(nodes, treeView, root, setcolor, pageCache);
            pageCache.put(ResultList, SerializationUtils.serializeToBase64(nodes));
            // Resetting the focus to "0" makes the next getLeftOrRight call move relative to the
            // first hit.
            pageCache.put(Focus, "0");
            return nodes.get(0);
        }
        view.showTipNotification(MessageConstant.getNO_DATA());
        return null;
    }
    
    /**
     * Same search, but it stores the hits and the index under keys the caller supplies and returns
     * nothing.
     */
    public static void searchMember(String text, boolean setcolor, IFormView view, IPageCache pageCache, TreeView treeView, String treeCacheName, String resultList, String focus) {
        String treeCache = pageCache.get(treeCacheName);
        if (treeCache == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);

        List<TreeNode> nodes = SearchUtil.seekChildrenIf(root, p -> p.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        if (!nodes.isEmpty()) {
            selectNode(nodes, treeView, root, setcolor, pageCache);
            pageCache.put(resultList, SerializationUtils.serializeToBase64(nodes));
            pageCache.put(focus, "0");
        } else {
            view.showTipNotification(MessageConstant.getNO_DATA());
        }
    }

    /**
     * @Description: 在搜索结果中前后移动焦点结点
     */
    public static Pair<String, String> getLeftOrRight(IPageCache pageCache, IFormView view, String key, TreeView treeView, String[] btns, String treeCacheName) {
        // btns[0] is treated as the "previous" button; any other key moves forward.
        String rowcache = pageCache.get(ResultList);
        if (rowcache == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return null;
        }
        List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);

        // The focus index is expected to have been written by a prior search.
        int rowCount = Integer.parseInt(pageCache.get(Focus));

        TreeNode beforeFocusNode;
        if (btns[0].equals(key)) {

            // Boundaries leave the cache unchanged and show a notice; for example, with 3 hits,
            // "previous" at index 0 or "next" at index 2 stops here.
            if (0 == rowCount) {
                view.showTipNotification(MessageConstant.getSELECT_FIRST());
                return null;
            } else {
                beforeFocusNode = rowList.get(rowCount);
                rowCount = rowCount - 1;
            }

        } else {
            if ((rowList.size() - 1) == rowCount) {
                view.showTipNotification(MessageConstant.getSELECT_LAST());
                return null;
            } else {
                beforeFocusNode = rowList.get(rowCount);
                rowCount = rowCount + 1;
            }
        }

        // The new index is saved before the view is updated.
        pageCache.put(Focus, String.valueOf(rowCount));
        TreeNode focusNode = rowList.get(rowCount);
        // The tree is parsed again from the cache so that expand can climb its ancestors.
        TreeNode root = SerializationUtils.fromJsonString(pageCache.get(treeCacheName), TreeNode.class);
        treeView.checkNode(focusNode);
        treeView.focusNode(focusNode);
        // The previous hit is unchecked after the new one has been checked and focused.
        treeView.uncheckNode(beforeFocusNode.getId());
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        expand(focusNode.getParentid(), treeView, root);
        // Moving from index 0 to 1, for example, returns the ids of hit 0 and hit 1.
        return new Pair<>(beforeFocusNode.getId(), focusNode.getId());
    }

    /**
     * Uses the same match rule as searchMember, but returns the hits in breadth-first order over
     * the whole tree.
     */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        Queue<TreeNode> queue = getQueue(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
