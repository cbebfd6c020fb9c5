/*
 * Adds previous/next stepping through search hits in the template catalog tree. The hits are read
 * from the page cache under "rowlist" as a JSON array of tree nodes, and the current position is
 * read under "focus". Each click moves that position by one within bounds and writes it back. The
 * node highlighted last time is kept Base64-serialized under "oldnode" so that its colour can be
 * cleared before the new hit is coloured blue and focused.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.formplugin.template.TemplateMovePlugin;

public class AdjModelMovePlugin extends TemplateMovePlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("searchbefore","searchnext");
			}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control)evt.getSource()).getKey();
		if("searchbefore".equals(key)||"searchnext".equals(key)) {
			String rowcache = this.getPageCache().get("rowlist");
			// Without cached hits there is nothing to step through, so the user is told to type a
			// search and press Enter.
			if(rowcache==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "AdjModelMovePlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode rowList[] = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
			int rowCount = Integer.parseInt(this.getPageCache().get("focus"));
			// Bounds check: with 3 hits at position 0, "previous" only shows a tip. At position 2,
			// "next" only shows a tip. At position 1, "previous" moves to 0 and "next" moves to 2.
			if("searchbefore".equals(key)) {
				if(0==rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AdjModelMovePlugin_2", "fi-bcm-formplugin", new Object[0]));
					return;
				}else {
					rowCount--;
				}
			}else{
				if(rowList.length-1==rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AdjModelMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				}else {
					rowCount++;
				}
			}
			// The new position is stored before highlighting, so the next click continues from
			// here.
			this.getPageCache().put("focus", String.valueOf(rowCount));
			TreeNode focusNode = rowList[rowCount];
			TreeView treeView = this.getControl("templatecatalog");
			String oldnode = this.getPageCache().get("oldnode");
			TreeNode old = (oldnode==null)?null:SerializationUtils.deSerializeFromBase64(oldnode);
			// Clears the previous highlight first. Otherwise every visited node would stay blue.
			if(old!=null) {
				old.setColor("");
				treeView.updateNode(old);
			}
			focusNode.setColor("blue");
			treeView.updateNode(focusNode);
			treeView.focusNode(focusNode);
			this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
		}
		
	}

}
