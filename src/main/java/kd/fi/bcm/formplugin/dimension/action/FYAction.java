/*
 * Stops a child from being added under a standard fiscal-year member, after the inherited open
 * checks have passed. A member counts as standard when it sits at level 3 and its number starts
 * with "fy" or "FY". It returns an empty string to allow the action and a localized message
 * otherwise.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

public class FYAction extends DimemberBaseAction {

	public FYAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	/**
	 * 标准财年成员不允许增加下级成员
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String checkOpen(String memberId) {
		String message = super.checkOpen(memberId);
		if (StringUtils.isNotEmpty(message)) {
			return message;
		}

		String selectFields = "level,number";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields,
				filters, "");
		// Only an exact single match is checked; for example, a level-3 member numbered "FYxx"
		// blocks "baritemaddsub", while a level-2 one, or any other action, passes.
		if (dcs != null && dcs.size() == 1) {
			int level = dcs.get(0).getInt("level");
			if ("baritemaddsub".equals(actionId)) {
				if (level == 3 && (dcs.get(0).getString("number").startsWith("fy")
						|| dcs.get(0).getString("number").startsWith("FY"))) {
					return ResManager.loadKDString("标准财年不可新增下级。", "FYAction_0", "fi-bcm-formplugin",
							new Object[] {});
				}
			}
		}
		return "";
	}

}
