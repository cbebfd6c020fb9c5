/*
 * Refuses every manual or import creation in this dimension: checkOpen returns one fixed message
 * whatever the member, and skips the inherited check.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;

public class ProcessAction extends DimemberBaseAction {

	public ProcessAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@Override
	public String checkOpen(String memberId) {
		return ResManager.loadKDString("当前维度不可通过手工录入或导入方式创建新成员。", "ProcessAction_0",
				"fi-bcm-formplugin", new Object[] {});
	}
}
