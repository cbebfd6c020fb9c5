/*
 * Refuses every open request for this dimension: checkOpen never returns an empty message, so no
 * member can be added by hand here.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 币别维度Action类
 */
public class CurrencyAction extends DimemberBaseAction {

	public CurrencyAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@Override
	public String checkOpen(String memberId) {
		// The share-add action gets its own message, and any other action id falls to the generic
		// refusal.
		if ("baritemaddshare".equals(this.getActionId())) {
			return ResManager.loadKDString("不可新增币别共享成员，只可通过系统引入功能生成币别成员。",
					"CurrencyAction_0", "fi-bcm-formplugin");
		}

		return ResManager.loadKDString("当前维度不支持手动创建新成员。",
				"CurrencyAction_1", "fi-bcm-formplugin");
	}

}
