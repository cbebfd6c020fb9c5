/*
 * Selection (F7) list over template catalogs that shows the model's root catalog under the
 * localized label "分录分类". afterBindData looks up the root catalog record: it must belong to the
 * model passed as KEY_MODEL_ID, have parent id 0 and number "root". If that record is found and
 * the view has a tree list, it relabels the matching tree node and pushes the change to the tree
 * control. beforePackageData, registered on the bill list in initialize, gives the same label to
 * any list row whose number is "root", ignoring case, before the rows are packaged.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class AdjTemCalogF7Plugin extends StandardF7FormPlugin implements BeforePackageDataListener{

	/**
	 * Control keys of the tree and the bill list on this form.
	 */
	private static String treeview = "treeview";
	private static String billlistap = "billlistap";
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getView().getControl(billlistap);
		billList.addBeforePackageDataListener(this);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		TreeView treeView = this.getView().getControl(treeview);
		FormShowParameter parameters = this.getView().getFormShowParameter();
		QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(parameters.getCustomParam("KEY_MODEL_ID")));
		qFilter.and(new QFilter("parent.id","=",0));
		qFilter.and(new QFilter("number","=","root"));
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templatecatalog", "id,name,number,parent,catalogtype", new QFilter[] { qFilter });
		if(dyn!=null) {
			IListView listView = null;
			if(this.getView() instanceof IListView) {
				listView = (IListView)this.getView();
			}
			// The tree is relabelled only when the view is a list view that has a tree list. Other
			// views leave the tree text unchanged.
			if(listView != null && listView.getTreeListView()!=null) {
				ITreeListView treeListView = listView.getTreeListView();
	            TreeListModel treeListModel = treeListView.getTreeModel();
	            TreeNode root = treeListModel.getRoot();
	            // Finds the tree node whose id equals the queried catalog id. If the tree has no
	            // such node, nothing is updated.
	            TreeNode adjRoot = root.getTreeNode(dyn.getString("id"));
	            if(adjRoot!=null) {
	            	adjRoot.setText(ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin", new Object[0]));
	            	treeView.updateNode(adjRoot);
	            }
			}
		}
	}
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		// Changes the name on the page data itself, so the grid shows the label without the stored
		// name being touched.
		for(DynamicObject object : e.getPageData()) {
            if ("root".equalsIgnoreCase(object.getString("number"))) {
            	object.set("name",ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
		
	}


}
