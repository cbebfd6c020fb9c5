/*
 * Shows the template tree for the model in the show parameter, optionally narrowed by a serialized
 * query filter. It focuses the template the opener passes and forwards node clicks to other pages
 * as "bcm_templatetree" module commands. The serialized control tree is cached under the tree
 * view's own key and shared by the search box and the previous/next buttons. Opening the page
 * sends one click for the focused node, so listeners receive an initial selection.
 */
package kd.fi.bcm.formplugin.module;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.tree.chk.ChkTreeBuilder;
import kd.fi.bcm.formplugin.util.SearchUtil;

public class TemplateTreePlugin extends AbstractBaseFormPlugin implements SubPage, TreeNodeClickListener {

	private static final String TREEVIEW_TEMPLATE = "treeview_template";
	private static final String SEARCH_BOFORE = "searchbefore";
	private static final String SEARCH_NEXT = "searchnext";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initLeftTree();
	}

	private TreeModel<AbstractTreeNode<Object>> initLeftTree() {
		// Without a model id nothing is built and the tree stays empty.
		if (this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID") == null) {
			return null;
		}

		String showType = (String) this.getModel().getValue("showtmptype");
		String temFilter = (String) this.getView().getFormShowParameter().getCustomParam("customTemFilter");
		TemplateTreeNode root;
		if (temFilter != null) {
			// customTemFilter holds a byte-serialized QFilter; when present, the filtered
			// getTempTree overload is used.
			QFilter qFilter = ObjectSerialUtil.deSerializedBytes(temFilter);
			root = ChkTreeBuilder.getTempTree(this.getModelId(), showType, qFilter, false);
		}else{
			root = ChkTreeBuilder.getTempTree(this.getModelId(), showType, false);
		}
		TreeView tree = this.getView().getControl(TREEVIEW_TEMPLATE);
		TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
		TreeNode realroot = treemodel.buildEntryTree(tree);
		// The cache key equals the control key; search and prev/next read the tree under this key.
		this.getPageCache().put(TREEVIEW_TEMPLATE, SerializationUtils.toJsonString(realroot));
		TreeNode focusNode = getFocusNode(root);
		tree.focusNode(focusNode);
		// Besides clicking on the control, treeNodeClick below is called directly with a built
		// event, so the initial selection is sent to other pages even during load.
		tree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		TreeNodeEvent evt = new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId());
		this.treeNodeClick(evt);
		return treemodel;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		TreeView modelTreeView = this.getControl(TREEVIEW_TEMPLATE);
		modelTreeView.addTreeNodeClickListener(this);
		addClickListeners(SEARCH_BOFORE, SEARCH_NEXT);
		Search sl = this.getControl("entitysearchap");
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent searchEvent) {
				// Same rule as the organization tree: lowercased and trimmed text, while empty
				// input clears the result list.
				if (searchEvent.getText() != null && !"".equals(searchEvent.getText())) {
					SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), false, view, pageCache,
							modelTreeView, TREEVIEW_TEMPLATE);
				} else {
					getPageCache().put("resultlist", null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				}
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (SEARCH_BOFORE.equals(key) || SEARCH_NEXT.equals(key)) {
			String[] btns = { SEARCH_BOFORE, SEARCH_NEXT };
			SearchUtil.getLeftOrRight(getPageCache(), getView(), key, (TreeView) getControl(TREEVIEW_TEMPLATE), btns,
					TREEVIEW_TEMPLATE);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		if (evt.getSource() instanceof TreeView) {
			TreeView t = (TreeView) evt.getSource();
			// Forwards this page id, the control key and the event to pages listening for
			// bcm_templatetree.
			CommandParam com = new CommandParam("bcm_templatetree", null, "treeNodeClick", this.getView().getPageId(),
					t.getKey(), evt);
			com.setModule(true);
			sendMsg(getView(), com);
		}
	}

	private TreeNode getFocusNode(ITreeNode<Object> root) {
		// A matching template is focused with its parent id and name; an empty or unmatched id
		// falls back to the root with parent "0".
		String templateId = (String) this.getFormCustomParam("templateId");
		ITreeNode<Object> focusNode = findNodeInTree(root, templateId);
		if (focusNode != null) {
			return new TreeNode(focusNode.getParent().getId(), focusNode.getId(), focusNode.getName());
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	private ITreeNode<Object> findNodeInTree(ITreeNode<Object> currentNode, String templateId) {
		// An empty id makes every recursive level return null at once.
		if (StringUtils.isEmpty(templateId)){
			return null;
		}
		if (templateId.equals(currentNode.getId())) {
			return currentNode;
		}
		List<ITreeNode<Object>> children = currentNode.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}
		// Depth-first, pre-order search. findFirst on the lazy stream stops at the first child
		// subtree that contains a match, so later siblings are not searched.
		return children.stream().map(child ->
				findNodeInTree(child, templateId)
		).filter(Objects::nonNull).findFirst().orElseGet(() -> null);
	}
}
