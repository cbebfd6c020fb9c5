/*
 * Restricts the add-child action on scenario members: once the base open check passes, adding a
 * sub-member (action id baritemaddsub) is refused unless the chosen member's number is Scenario.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description 场景Action
 */
public class SecenceAction extends DimemberBaseAction{

	public SecenceAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	/**
	 * 打开前校验，添加子成员时只允许在场景根成员下添加
	 */
	@Override
	public String checkOpen(String memberId) {
		String message=super.checkOpen(memberId);
		if(!StringUtils.isEmpty(message)) {
			return message;
		}
		if("baritemaddsub".equals(actionId)) {
			// 只有场景的根成员才可以添加子成员
			QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
			QFilter[] filters = new QFilter[] { filter };
			// Loads only the number of the selected member. If no row matches, dy is null and the
			// add is allowed. Any other action skips this lookup.
			DynamicObject dy = QueryServiceHelper.queryOne(entityid, "number", filters);
			if(dy!=null && !"Scenario".equals(dy.getString("number"))) {
				return ResManager.loadKDString("不可创建当前成员的下级成员。", "SecenceAction_0", "fi-bcm-formplugin");
			}
		}
		return message;
	}
}
