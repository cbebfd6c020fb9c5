/*
 * Holds matching tree nodes and a cursor that starts before the first node; next moves the cursor
 * by a signed step and get returns the node under it.
 */
package kd.fi.bcm.formplugin.template;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 模型下的维度下的树形列表，搜索成员的搜索结果，可向前和向后搜索、持久化服务器端缓存
 * 
 *
 */
class SearchResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<TreeNode> searchNodes;// 查询结果
	private int pos;// 当前节点位置

	public SearchResult(List<TreeNode> searchNodes) {
		this.searchNodes = searchNodes;
		this.pos = -1;
	}

	/**
	 * A step that would leave the list is undone, so the cursor stays put. Example: at pos 0,
	 * next(-1) returns null and pos stays 0.
	 */
	public TreeNode next(int step) {
		this.pos += step;
		if (this.pos >= 0 && this.pos < this.searchNodes.size()) {
			return this.searchNodes.get(this.pos);
		} else {
			this.pos -= step;
			return null;
		}
	}

	public TreeNode get() {
		if (this.pos >= 0 && this.pos < this.searchNodes.size()) {
			return this.searchNodes.get(this.pos);
		} else {
			return null;
		}
	}
}
