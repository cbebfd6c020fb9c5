/*
 * Searches node names of a tree model kept in the page cache, ignoring case, and steps forward and
 * back through the matches. searchMember stores the matching node ids, the current match index and
 * the search text in the page cache, then focuses one match. searchBefore and searchNext read the
 * list and index back, move the index by one and focus that node. Focusing selects the node and
 * expands each of its ancestors up to the top.
 */
package kd.fi.bcm.formplugin.invest.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;

@SuppressWarnings("DuplicatedCode")
public class TreeNodeSearchUtil {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String ROW_LIST = "treeNodeSearchUtil_row_list";
    private static final String FOCUS_NUMBER = "treeNodeSearchUtil_focus_number";
    private static final String BEFORE_TEXT = "treeNodeSearchUtil_text";

    private IFormView view;
    private String treeKey;
    private String treeModelKey;
    /**
     * Last valid match index, recomputed from the match list on every search call.
     */
    private int maxRowCount;

    public TreeNodeSearchUtil(IFormView view, String treeKey, String treeModelKey) {
        this.view = view;
        this.treeKey = treeKey;
        this.treeModelKey = treeModelKey;
    }

    /**
     * 搜索字段匹配节点List
     */
    public void searchMember(String text) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView = (TreeView) view.getControl(treeKey);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(view.getPageCache(), treeModelKey);
        if (Objects.isNull(treeModel)) {
            noTreeTip();
            return;
        }
        ITreeNode<?> root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }
        if (!list.isEmpty()) {
            int nextRow = 0;
            maxRowCount = list.size() - 1;
            String newListString = SerializationUtils.toJsonString(list);
            // Must run before the cache is overwritten, since it compares against the previous
            // text and list.
            nextRow = getNextRow(text, nextRow, newListString);
            view.getPageCache().put(ROW_LIST, newListString);
            view.getPageCache().put(FOCUS_NUMBER, String.valueOf(nextRow));
            view.getPageCache().put(BEFORE_TEXT, text);
            focus(treeView, treeModel, list.get(nextRow));
        } else {
            // The search text is kept, but with the list gone, searchBefore and searchNext show
            // the enter-search tip.
            view.getPageCache().remove(ROW_LIST);
            view.getPageCache().remove(FOCUS_NUMBER);
            noTreeTip();
        }
    }

    /**
     * 上一条
     */
    public void searchBefore() {
        search(rowCount -> {
            // At the first match the tip is shown, and true tells search to stop without moving
            // focus.
            if (0 == rowCount.get()) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TreeNodeSearchUtil_0", FI_BCM_FORMPLUGIN));
                return Boolean.TRUE;
            }
            rowCount.decrementAndGet();
            return Boolean.FALSE;
        });
    }

    /**
     * 下一条
     */
    public void searchNext() {
        search(rowCount -> {
            // Same check for the last match.
            if (maxRowCount == rowCount.get()) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TreeNodeSearchUtil_1", FI_BCM_FORMPLUGIN));
                return Boolean.TRUE;
            }
            rowCount.incrementAndGet();
            return Boolean.FALSE;
        });
    }

    private void search(Predicate<? super AtomicInteger> predicate) {
        int rowCount = 0;
        TreeView treeView = (TreeView) view.getControl(treeKey);
        TreeModel<?> treeModel = TreeModel.toTreeModel(view.getPageCache(), treeModelKey);
        if (Objects.isNull(treeModel)) {
            noTreeTip();
            return;
        }
        String rowCache = view.getPageCache().get(ROW_LIST);
        String count = view.getPageCache().get(FOCUS_NUMBER);
        // A missing index counts as 0.
        if (count != null) {
            rowCount = Integer.parseInt(count);
        }
        if (rowCache == null) {
            view.showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "TreeNodeSearchUtil_2", FI_BCM_FORMPLUGIN));
            return;
        }
        List<String> rowList = (List<String>) SerializationUtils.fromJsonString(rowCache, List.class);
        // Set before the predicate runs, so searchNext compares against the size of this cached
        // list.
        maxRowCount = rowList.size() - 1;
        // The AtomicInteger only serves as a mutable holder the predicate can move; false means it
        // moved and focus follows.
        AtomicInteger atomicInteger = new AtomicInteger(rowCount);
        if (predicate.test(atomicInteger)) {
            return;
        }
        rowCount = atomicInteger.get();
        view.getPageCache().put(FOCUS_NUMBER, String.valueOf(rowCount));
        focus(treeView, treeModel, rowList.get(rowCount));
    }

    private void focus(TreeView treeView, TreeModel<?> treeModel, String focusNode) {
        ITreeNode<?> parent = treeModel.searchByNodeId(focusNode).getParent();
        // Focus and click both take the parent id, which is null for a top node.
        String parentId = parent == null ? null : parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusNode, ""));
        treeView.treeNodeClick(parentId, focusNode);
        String temp;
        // Expands ancestors from the nearest parent upward and stops at the node with no parent.
        // Example: node under B, which is under top node A: expands B, then A, then stops.
        while (parentId != null) {
            temp = parentId;
            treeView.expand(temp);
            if (treeModel.searchByNodeId(temp).getParent() == null) {
                break;
            }
            parentId = treeModel.searchByNodeId(parentId).getParent().getId();
        }
    }

    /**
     * Repeating the same text with an unchanged match list moves to the next match, wrapping to 0
     * past the end; anything else starts at 0. Example: with 3 matches (maxRowCount 2), cached
     * index 2 gives 0 and cached index 1 gives 2.
     */
    private int getNextRow(String text, int nextRow, String newListString) {
        String oldText = view.getPageCache().get(BEFORE_TEXT);
        if (Objects.equals(text, oldText)) {
            String oldListString = view.getPageCache().get(ROW_LIST);
            if (Objects.equals(newListString, oldListString)) {
                String currentRowCache = view.getPageCache().get(FOCUS_NUMBER);
                int currentRow = Integer.parseInt(currentRowCache);
                nextRow = currentRow + 1 > maxRowCount ? 0 : currentRow + 1;
            }
        }
        return nextRow;
    }

    private void noTreeTip() {
        view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeNodeSearchUtil_3", FI_BCM_FORMPLUGIN));
    }
}
