/*
 * Runs the entity dimension's extra checks before member-tree actions and returns an empty string
 * when the action may go ahead, or a localized refusal message when it may not. The checks on open
 * and cut run the inherited checks first and add their own rule only when those pass. The import
 * check has its own query. Each check reads the entity form named by entityid through
 * QueryServiceHelper.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class EntityAction extends DimemberBaseAction {

	public EntityAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	/**
	 * Delegates to the five-argument constructor and then stores schemeId, so the scheme is set
	 * after the other fields.
	 */
	public EntityAction(String id, String dimensionNumber, String entityid, String actionId, String modelid, long schemeId) {
		this(id, dimensionNumber, entityid, actionId, modelid);
		this.schemeId = schemeId;
	}

	/**
	 * Assigns the inherited fields directly rather than through the four-argument super
	 * constructor; modelid is needed by checkImpOperation for its model filter.
	 */
	public EntityAction(String id, String dimensionNumber, String entityid, String actionId, String modelid) {
		this.id = id;
		this.dimensionNumber = dimensionNumber;
		this.entityid = entityid;
		this.actionId = actionId;
		this.modelid = modelid;
	}

	/**
	 * 主数据—单据—维度树控制
	 */
	@Override
	public String checkOpen(String memberId) {
		String message = super.checkOpen(memberId);
		// The liquidation rule is checked only when the base check returned no message and the
		// action is "baritemaddsub" (add child).
		if (StringUtils.isEmpty(message)) {
			if (actionId.equals("baritemaddsub")) { // 新增下级
				message = checkIsLiquidation(memberId);
			}
		}
		return message;
	}

	/**
	 * 校验清算状态
	 * @return
	 */
	private String checkIsLiquidation(String memberId) {
		// Reads the change type of every business-change row of this member, ordered by
		// bizchangerds.seq, so the last row is the latest change.
		DynamicObjectCollection allData = QueryServiceHelper.query(entityid, "bizchangerds.changetype",
				new QFilter[] { new QFilter("id", "=", LongUtil.toLong(memberId)) }, "bizchangerds.seq");
		// Only the latest change counts: rows [new, liquidationDisposal] block adding a child, but
		// [liquidationDisposal, new] do not.
		if (allData.size() > 0 && allData.get(allData.size() - 1) != null
				&& StringUtil.equals(allData.get(allData.size() - 1).getString("bizchangerds.changetype"), OrgBizChangeTypeEnum.liquidationDisposal.getValue())) {
			return ResManager.loadKDString("该组织为清算处置状态，不能新增下级成员。", "EntityAction_0",
					"fi-bcm-formplugin", new Object[] {});
		}
		return "";
	}

	@Override
	public String checkCutOperation(Long memberId, Long schemeId) {
		String message = super.checkCutOperation(memberId, schemeId);
		if (!StringUtils.isEmpty(message)) {
			return message;
		}

		/**
		 * 校验记录数据
		 */
		QFilter filter = new QFilter("ctrlorg", "=", LongUtil.toLong(memberId) );
		// A schemeId of 0 means the search is not limited to one consolidation scheme.
		if( schemeId!=0 ) {
			filter = filter.and(new QFilter("cslscheme", "=", schemeId));
		}
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dys = QueryServiceHelper.query(entityid, "id", filters);
		// Any row whose ctrlorg is this member means it is a controlling organization for some
		// record, so cutting it is refused.
		if (null != dys && !dys.isEmpty()) {
			return ResManager.loadKDString("该组织被设置为控股组织，不能再被剪切粘贴。", "EntityAction_1", "fi-bcm-formplugin", new Object[] {});
		}
		return message;
	}

	/**
	 * 检查导入功能
	 */
	@Override
	public String  checkImpOperation( String memberId) {
		QFilter selfFil= new QFilter( "ctrlorg.id", "=",LongUtil.toLong(memberId));
		QFilter modelFil = new QFilter( "model.id", "=",LongUtil.toLong(modelid) );
		QFilter selfFil2= new QFilter( "ctrlorg.number", "=", memberId);
		// memberId may hold either an id or a number, so rows match (ctrlorg id or ctrlorg number)
		// and the model.
		QFilter[] filters = new QFilter[] { selfFil.or(selfFil2).and(modelFil) };
		DynamicObjectCollection dys = QueryServiceHelper.query(entityid, "id", filters );
		if( dys!=null && !dys.isEmpty()) {
			// Loads the organization by the same id-or-number rule inside the model, so its number
			// and name can fill %1$s and %2$s in the message.
			DynamicObject org = BusinessDataServiceHelper.loadSingle(entityid, "id, name, number", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(memberId) ).or(new QFilter("number", "=", memberId)).and(modelFil) });
			return String.format(ResManager.loadKDString("“%1$s %2$s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "EntityAction_2", "fi-bcm-formplugin", new Object[] {}),org.getString("number"),org.getString("name"));
		}
		return "";
	}

}
