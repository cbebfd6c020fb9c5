package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 维度列表
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

	protected void searchDimension(EnumTime timeClick,String modelId) {
		if (StringUtils.isEmpty(modelId)) {
			modelId = this.getPageCache().get("KEY_MODEL_ID");
		}
		String qf_model = "model";
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		
		QFilter fmodelid = new QFilter(qf_model,"=",ConvertUtil.convertStrToLong(modelId));
		QFilter[] filters = { fmodelid};
		String orderBys = "dseq";

		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, filters, orderBys);

		// 查询扩展维度
		DynamicObject extDim = null;
		if (modelId != null && !"0".equals(modelId)) {
			selectFields = "id,name,number,shortnumber,dseq";
			extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
		}

		boolean flag = false;
		if (extDim != null) {
			// The extension dimension goes after every queried row, whatever its dseq.
			dcs.add(extDim);
			flag = true;
		}

		if (dcs != null && dcs.size() > 0) {
			TreeView tree = this.getView().getControl("treeviewap");
			TreeNode root = new TreeNode();
			root.setId("root");

			Set<String> hiddenDims = new HashSet<>();
			String sign = ModelUtil.queryApp(this.getView()).toString();
			if (sign == null) {
				sign = ApplicationTypeEnum.RPT.toString();
			}
			// In the report application, which is also the fallback when no application is found,
			// the process and audit trail dimensions are hidden.
			if (ApplicationTypeEnum.RPT.toString().equals(sign)) {
				hiddenDims = Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
			}

			for (DynamicObject dimObj : dcs) {
				
				String qf_issysmember = "issysmember";
				if (DimEntityNumEnum.MYCOMPANY.getNumber().equals(dimObj.getString("number"))) {
					selectFields = "count(*) as num";
					QFilter fmodelid2 = new QFilter(qf_issysmember,"!=",Integer.valueOf(1));
					filters = new QFilter[] { fmodelid, fmodelid2 };
					DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
					int num = 1;
					if (dcs2 != null && dcs2.size() > 0) {
						num = Integer.parseInt(dcs2.get(0).get("num").toString());
					}
					// The company dimension is hidden only when it has no non-system members; if
					// the count query returns no row, num stays 1 and the dimension is shown.
					if (num == 0) {
						continue;
					}
				}
				// 去除不需要显示的维度
				if (hiddenDims.contains(dimObj.getString("number"))) {
					continue;
				}

				// The data type dimension is hidden when isstate is "2" or absent; any other value
				// shows it.
				if (SysDimensionEnum.DataType.getNumber().equals(dimObj.getString("number")) && "2".equals(getView().getFormShowParameter().getCustomParam("isstate"))) {
					continue;
				}

				if(getView().getFormShowParameter().getCustomParam("isstate")==null&& SysDimensionEnum.DataType.getNumber().equals(dimObj.getString("number"))){
					continue;
				}

				TreeNode dimensionNode = new TreeNode();
				dimensionNode.setId(dimObj.getString("id"));
				// Shown as name(shortnumber), e.g. "Entity" and "E" give "Entity(E)".
				dimensionNode.setText(String.format("%s(%s)", dimObj.getString("name"), dimObj.getString("shortnumber")));
				dimensionNode.setData(dimObj);
				root.addChild(dimensionNode);
			}

			tree.deleteAllNodes();
			tree.addNode(root);
			tree.expand("root");

			// A, B and D focus the cached focusNodeId or else the first shown dimension, C the
			// last one, and E the one cached under dimensionCacheKey.
			if (timeClick == EnumTime.A || timeClick == EnumTime.B ||timeClick == EnumTime.D ) {
				String focusNodeId = this.getPageCache().get("focusNodeId");
				if (focusNodeId == null) {
					tree.focusNode(root.getChildren().get(0));// 选中指定树节点
					// 触发树节点的默认点击事件
					tree.treeNodeClick("root", root.getChildren().get(0).getId());
					this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
				} else {
					tree.focusNode(root.getTreeNode(focusNodeId, 10));
					tree.treeNodeClick("root", focusNodeId);
					this.getPageCache().put(dimensionCacheKey, focusNodeId);
				}
			} else if (timeClick == EnumTime.C) {
				tree.focusNode(root.getChildren().get(root.getChildren().size() -1));// 选中最后一个维度
				tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() -1).getId());
				this.getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() -1).getId());
			} else if (timeClick == EnumTime.E) {
				tree.focusNode(this.searchTreeNode(root, this.getPageCache().get(dimensionCacheKey)));
			}
			
			if (flag) {
				// The extension dimension was appended last at line 54, so dropping the last
				// element removes only that row and leaves the queried dimensions in dcs.
				dcs.remove(dcs.size() -1);
			}
		} else {
			// With no dimension rows, the split containers are hidden.
			this.getView().setVisible(false,"splitcontainerap2");
			this.getView().setVisible(false,"splitcontainerap1");
			this.getView().setVisible(false,"splitcontainerap3");
		}
	}
	
	
	/**
	 * 选中缓存节点缓存
	 */
	protected static String dimensionCacheKey = "select";

	public enum EnumTime {
		A, B, C,D,E;
	}

	/**
	 * Searches direct children only and falls back to the first child when nodeId is not found;
	 * nodeId must be non-null.
	 */
	private TreeNode searchTreeNode(TreeNode root, String nodeId) {
		for (TreeNode node : root.getChildren()) {
			if (nodeId.equals(node.getId())) {
				return node;
			} 
		}
		return root.getChildren().get(0);
	}

	 
}
