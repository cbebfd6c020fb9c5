/*
 * Tightens the base open check with rules that read the chosen member. A non-empty base message is
 * returned first. A child may not be added under a level-2 system member. Adding a child or
 * sibling is blocked wherever checkIfSeqNodeCanOp finds a sequence node. An empty string means the
 * action may open.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description 自定义维度Action类
 */
public class DefinedDimensionAction extends DimemberBaseAction {

	public DefinedDimensionAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@Override
	public String checkOpen(String memberId) {
		String message = super.checkOpen(memberId);
		if (StringUtils.isNotEmpty(message)) {
			return message;
		}

		String selectFields = "id,level,issysmember,number,parent,isleaf";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), entityid, selectFields, filters,
				"");
		// Unless exactly one row comes back, both rules are skipped and the action is allowed.
		if (null != dcs && dcs.size() == 1) {
			int level = dcs.get(0).getInt("level");
			int issystem = dcs.get(0).getInt("issysmember");
			String number = dcs.get(0).getString("number");

			if (isAddDown() && level == 2 && issystem == 1) {
				return String.format(ResManager.loadKDString("“%s”不允许新增下级。",
						"DefinedDimensionAction_0", "fi-bcm-formplugin"), number);
			}

			// This runs after the level check, so a level-2 system member gets that message
			// instead. Any action id other than adding a child is reported as adding a sibling.
			if (checkIfSeqNodeCanOp(dcs.get(0))) {
				if (isAddDown()) {
					return String.format(ResManager.loadKDString("“%s”的自定义维度序号不允许新增下级。",
							"DefinedDimensionAction_1", "fi-bcm-formplugin"), number);
				}
				return String.format(ResManager.loadKDString("“%s”的自定义维度序号不允许新增平级。",
						"DefinedDimensionAction_2", "fi-bcm-formplugin"), number);
			}
		}
		return "";
	}

	private boolean isAddDown() {
		return "baritemaddsub".equals(this.getActionId());
	}

	/**
	 * This is true when the node tested is in bcm_userdefinedmembertree with isseq set. For a leaf
	 * that node is its parent. For a non-leaf it is the member itself, and only when adding a
	 * child; otherwise the result is false.
	 */
	private boolean checkIfSeqNodeCanOp(DynamicObject dynamicObject) {
		boolean isLeaf = dynamicObject.getBoolean("isleaf");
		if (isLeaf || isAddDown()) {
			QFilter qFilter;
			/* 叶子节点按上级查询，否则按自身查询 */
			if (isLeaf) {
				qFilter = new QFilter("id", "=", dynamicObject.getLong("parent"));
			} else {
				qFilter = new QFilter("id", "=", dynamicObject.getLong("id"));
			}
			return QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[] { qFilter, 
				new QFilter("isseq", "=", true)});
		} else {
			return false;
		}
	}
}
