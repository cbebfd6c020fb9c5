/*
 * Task tree node that carries a task id, org id, node type, model id and catalog, and converts
 * itself and its subtree into the platform TreeNode. toTreeNode copies nodes depth-first, moving
 * each node's type, parent id, text and id onto a new TreeNode. It also writes type-specific keys
 * into the node's detail data, which becomes the new node's data. The conversion changes the
 * source nodes, because every node that is not a report unit is given a fresh global id.
 */
package kd.fi.bcm.formplugin.tree.task;

import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

public class TaskTreeNode  extends AbstractTreeNode<ReportPostmanByEntity> {
	private static final long serialVersionUID = 1L;

	private Object taskId ;
	private Object orgId ;
	private TaskTypeEnum nodetype;
	private Object modelId;
	private TaskCataLog catalog;

	public TaskTreeNode(String id, String name) {
		super(id, name);
	}

	public TaskTreeNode(String id, String name, TaskTreeNode parent) {
		super(id, name, parent);
	}

	public Object getTaskId() {
		return taskId;
	}

	public void setTaskId(Object taskId) {
		this.taskId = taskId;
	}

	public Object getOrgId() {
		return orgId;
	}

	public void setOrgId(Object orgId) {
		this.orgId = orgId;
	}

	public void setNodetype(TaskTypeEnum nodetype) {
		this.nodetype = nodetype;
	}

	public TaskTypeEnum getNodetype() {
		return nodetype;
	}

	public Object getModelId() {
		return modelId;
	}

	public void setModelId(Object modelId) {
		this.modelId = modelId;
	}

	public TaskCataLog getCatalog() {
		return catalog;
	}

	public void setCatalog(TaskCataLog catalog) {
		this.catalog = catalog;
		// The catalog must not be null, and the root id is copied once from its rootTaskid.
		this.setRootid(catalog.getRootTaskid());;
	}

	public TreeNode toTreeNode(){
		TreeNode virtualRoot= clone(this);
		return  virtualRoot;
	}
	/**
	 * Every node in the subtree needs a node type, because the id and detail-data steps call
	 * getNodetype().getValue() without a null check.
	 */
	private TreeNode clone(TaskTreeNode node) {
		TreeNode newNode = new TreeNode();
		if (node.getNodetype() != null)
			newNode.setType(String.valueOf(node.getNodetype().getValue()));
		// Parents are converted before their children, so this reads the parent's regenerated id
		// and matches the parent TreeNode's id.
		if (node.getParent() != null)
			newNode.setParentid(node.getParent().getId());
		newNode.setText(node.getName());
		/** 只有节点级别为报表单元需特殊赋值，其他节点使用全局生成的ID */
		if (TaskTypeEnum.REPORT_UNIT.getValue()!=node.getNodetype().getValue()) {
			// A new id is drawn on every conversion, so calling toTreeNode twice gives different
			// ids to every node except report units.
			node.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));;
		}
		newNode.setId(node.getId());

		// A root node uses its root id as both memberid and taskid.
		if (TaskTypeEnum.ROOT.getValue() == node.getNodetype().getValue()) {
			node.getDetailData().put("taskname", node.getName());
			node.getDetailData().put("memberid",node.getRootid());
			node.getDetailData().put("taskid",node.getRootid());
			node.getDetailData().put("tasktype", node.getNodetype().getValue());
		}else if(TaskTypeEnum.ORG_DISPLAY.getValue() == node.getNodetype().getValue()){
			node.getDetailData().put("tasktype", node.getNodetype().getValue());
			node.getDetailData().put("orgid", Long.valueOf(node.getOrgId().toString()));
			node.getDetailData().put("taskname", node.getName());
			node.getDetailData().put("memberid", Long.valueOf(node.getOrgId().toString()));
			node.getDetailData().put("rootid", node.getRootid());
			node.getDetailData().put("taskid", Long.valueOf(node.getOrgId().toString()));
		}else if(TaskTypeEnum.PARAM.getValue() == node.getNodetype().getValue() || TaskTypeEnum.EXPLAIN.getValue() == node.getNodetype().getValue() ) {
			node.getDetailData().put("taskname", node.getName());
			node.getDetailData().put("memberid", Long.valueOf(node.getTaskId().toString()));
			node.getDetailData().put("taskid", Long.valueOf(node.getTaskId().toString()));
			node.getDetailData().put("id",node.getId());
			node.getDetailData().put("tasktype", node.getNodetype().getValue());
			node.getDetailData().put("rootid", node.getRootid());
		}

		newNode.setData(node.getDetailData());

		// Children are converted in list order, and each result is appended to this node's
		// TreeNode.
		if (node.getChildren().size() > 0) {
			for (int i = 0; i < node.getChildren().size(); i++) {
				TaskTreeNode child = (TaskTreeNode) node.getChildren().get(i);
				TreeNode newChild = clone(child);
				newNode.addChild(newChild);
			}
		}
		return newNode;
	}

}
