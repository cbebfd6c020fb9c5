/*
 * Provides shared behaviour for list pages built around a tree control: searching the tree by node
 * name, stepping through the matches, and exporting data through an import template. Text entered
 * in the entitysearchap box runs searchMember. searchMember collects the matching node ids into
 * the page cache under ROWLLIST and sets the match index in LFOCUS to zero. click then reads both
 * keys to move between matches. Both paths focus a node, fire its click and expand each ancestor
 * above it. Nothing is found unless the tree model is already stored in the page cache under
 * cache_treeorg.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @Description: 投资共享平台插件基类
 *
 */
@SDKMark
public abstract class AbstractInvShareBasePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    protected static final String IMPORTDATABACK = "importdataback";
    protected static final String ROWLLIST = "llist";
    protected static final String LFOCUS = "lfocus";
    protected static final String tree_org = "tree_org";
    protected static final String cache_treeorg = "cache_treeentity";
    protected static final String showorgtype_cache = "showorgtype";

    protected static final String selectorgs = "selectorgs";
    protected static final String nodeSelected = "nodeSelected";
    protected static final String modelCacheKey = "KEY_MODEL_ID";

    /**
     * These three return localized texts used together by exportData for the operation log: the
     * fail status, the success status and the export operation name.
     */
    protected String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "AbstractInvShareBasePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    protected String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "AbstractInvShareBasePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    protected String getOperationExport() {
        return ResManager.loadKDString("导出", "AbstractInvShareBasePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Handles the four search navigation buttons. searchbefore and searchnext move the stored
     * match index by one and save it back. searchbefore1 and searchnext1 leave the index and
     * LFOCUS unchanged and only refocus the current match. Example: with three matches and LFOCUS
     * "1", searchbefore selects index 0 and searchnext selects index 2. At index 0 searchbefore
     * only shows a tip, and so does searchnext at index 2.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key)
                || "searchnext1".equals(key)) {
            TreeView treeView = this.getControl(AbstractInvShareBasePlugin.tree_org);
            TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), this.cache_treeorg);
            String rowcache = this.getPageCache().get(ROWLLIST);
            String count = this.getPageCache().get(LFOCUS);
            // A missing LFOCUS is read as index 0.
            int rowCount = 0;
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            // ROWLLIST is absent until a search has run, and an empty search entry resets it to
            // null, so navigation asks the user to search first.
            if (rowcache == null) {
                getView().showTipNotification(ResManager
                        .loadKDString("请先输入需要搜索的内容后按回车键。", "AbstractInvShareBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                // The list holds the matching node ids stored by searchMember, in match order.
                List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
                if ("searchbefore".equals(key)) {
                    if (0 == rowCount) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                                "AbstractInvShareBasePlugin_4", "fi-bcm-formplugin", new Object[0]));
                        return;
                    } else
                        --rowCount;
                } else if ("searchnext".equals(key)) {
                    if (rowList.size() - 1 == rowCount) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                                "AbstractInvShareBasePlugin_5", "fi-bcm-formplugin", new Object[0]));
                        return;
                    } else
                        ++rowCount;
                }
                // The index is only persisted for the two stepping buttons.
                String focusnode = String.valueOf(rowList.get(rowCount));
                if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                    this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
                }

                String parentId = null;
                // A node without a parent leaves parentId null, so nothing is expanded for it.
                AbstractTreeNode node = (AbstractTreeNode) treeModel.searchByNodeId(focusnode);
                if (node.getParent() != null) {
                    parentId = ((AbstractTreeNode) node.getParent()).getId();
                }
                // Focusing the node and then firing its click selects it and runs the tree click
                // listener registered in registerListener.
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
                // Walks upward from the parent and expands each ancestor until one without a
                // parent is reached, so every level above the focused node is opened.
                while (parentId != null) {
                    String temp = parentId;
                    treeView.expand(temp);
                    if (((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent() != null)
                        parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent().getId();
                    else
                        break;
                }
            }
        }
    }

    /**
     * Exports the rows matching qFilters through InvChangeAcctExportPlugin and pushes a download
     * to the client. An empty filter array exports nothing. The template is the first
     * bos_importtemplate primary key whose bizobject number equals entityName and whose template
     * type is IMPT or unset; at most two keys are fetched.
     */
    protected void exportData(String entityName, QFilter[] qFilters) {
        if (qFilters.length == 0) {
            return;
        }
        String entityNameImp = entityName;
        long modelId = getModelId();
        QFilter[] filters = new QFilter[]{
                new QFilter("bizobject.number", "=", entityNameImp),
                new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null))};

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
        // Any exception inside, including pkIds.get(0) when no template matches, writes a failure
        // log entry and is rethrown as a KDBizException that asks the user to check the export
        // template.
        try {
            FormView formView = (FormView) getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();

            InvChangeAcctExportPlugin exportor = new InvChangeAcctExportPlugin();
            // The org value normally comes from the page cache key export_orgnum. For
            // bcm_invrelation it is replaced by the id of the object in the cslscheme field.
            String orgnum = getPageCache().get("export_orgnum");
            if (entityNameImp.equalsIgnoreCase("bcm_invrelation")) {
                DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
                orgnum = String.valueOf(cslscheme.getLong("id"));
            }
            String url = exportor.export(routeAppId, entityNameImp, modelId, qFilters, (Long) pkIds.get(0),
                    entityNameImp, orgnum);
            // An empty URL ends the export with no download and no log entry.
            if (StringUtils.isNotEmpty(url)) {
                // The URL is authorized for this view's entity before the client is told to
                // download it.
                DownFileUtil.authorizedDownLoadFileUrl4CM(url, getView().getEntityId());
                getClientViewProxy().addAction("download", url);
                //成功写操作日志
                writeOperationLog(getOperationExport(), getOperationStstusSuccess());
            }
        } catch (Exception e) {
            //失败写操作日志
            writeOperationLog(getOperationExport(), getOperationStstusFail());
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！",
                    "AbstractInvShareBasePlugin_6", "fi-bcm-formplugin", new Object[0])));
        }

    }

    /**
     * Collects the ids of nodes under the root whose name contains text, ignoring case, and
     * focuses the first one. Example: text "nor" matches "North" and "Northwest"; their ids are
     * stored in the order seekAllChildrenIf returns them, and LFOCUS is set to "0".
     */
    @SuppressWarnings("unchecked")
    protected void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<String>(10);
        TreeView treeView = this.getControl(AbstractInvShareBasePlugin.tree_org);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(),
                this.cache_treeorg);
        // No tree model in the page cache means nothing has been loaded to search.
        if (treeModel == null) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }

        // A match replaces the previous list and resets the index. With no match, the previous
        // ROWLLIST is kept and only a tip is shown.
        if (list.size() > 0) {
            this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
            this.getPageCache().put(LFOCUS, "0");
            String focusnode = list.get(0);
            String parentId = null;
            AbstractTreeNode node = (AbstractTreeNode) treeModel.searchByNodeId(focusnode);
            if (node.getParent() != null) {
                parentId = ((AbstractTreeNode) node.getParent()).getId();
            }
            // Uses the same focus, click and ancestor expansion as click, so the first match is
            // visible.
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent() != null)
                    parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent().getId();
                else
                    break;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7",
                    "fi-bcm-formplugin", new Object[0]));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree control reports node clicks to this plugin.
        TreeView orgTreeView = this.getControl(AbstractInvShareBasePlugin.tree_org);
        orgTreeView.addTreeNodeClickListener(this);
        Search sl = this.getControl("entitysearchap");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {

                // An empty entry clears ROWLLIST, so the navigation buttons prompt for a search.
                // Other text is lower-cased and trimmed before searching.
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(ROWLLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                AbstractInvShareBasePlugin.this
                        .searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);

            }
        });
    }
}
