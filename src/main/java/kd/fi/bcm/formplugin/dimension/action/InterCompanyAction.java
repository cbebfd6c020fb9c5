/*
 * Limits manual member creation in the intercompany dimension. It allows adding a child only under
 * the member numbered "ICOEntity", and adding a sibling only to a level-4 member whose long number
 * contains "ICOEntity". Any other case returns a refusal message, and the inherited checks are not
 * called.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class InterCompanyAction extends DimemberBaseAction {

	public InterCompanyAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String checkOpen(String memberId) {
		String selectFields = "number,storagetype,parent,level,longnumber";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields,
				filters, "");
		// A member that is not found exactly once, or an action other than add child or add
		// sibling, falls through to the general refusal at the end.
		if (dcs != null && dcs.size() == 1) {
			int level = dcs.get(0).getInt("level");
			String number = dcs.get(0).getString("number");
			String longnumber = dcs.get(0).getString("longnumber");
			if ("baritemaddsub".equals(actionId)) {
				if(StringUtils.equals(number, "ICOEntity")) {
					return "";
				}
				return ResManager.loadKDString("当前成员不可新增下级。", "InterCompanyAction_0", "fi-bcm-formplugin",
							new Object[] {});
			}else if("baritemaddlevel".equals(actionId)) {
				if(level==4 && longnumber.contains("ICOEntity")) {
					return "";
				}
				
				return ResManager.loadKDString("当前成员不可新增平级。", "InterCompanyAction_1", "fi-bcm-formplugin",
						new Object[] {});
			}
		}
		return ResManager.loadKDString("当前维度不可通过手工录入或导入方式创建新成员。", "InterCompanyAction_2",
				"fi-bcm-formplugin", new Object[] {});
	}
}
