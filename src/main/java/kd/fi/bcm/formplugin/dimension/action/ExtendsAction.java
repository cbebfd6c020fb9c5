/*
 * Checks whether members of an extension dimension may be cut and pasted, and returns an empty
 * string to allow the action or a localized message to refuse it. Cutting is allowed only for
 * level-3 field members that are not shared. Pasting needs a level-2 business group as the target.
 * That group must not already be the parent of the pasted members or hold one of their numbers.
 * Last, pasting is refused when the members are referenced by an extension model or already have
 * data.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

@SuppressWarnings("deprecation")
public class ExtendsAction extends DimemberBaseAction {

	public ExtendsAction(String id, String dimensionNumber, String entityid, String actionId, String modelid, long schemeId) {
		this(id, dimensionNumber, entityid, actionId, modelid);
	}

	public ExtendsAction(String id, String dimensionNumber, String entityid, String actionId, String modelid) {
		this.id = id;
		this.dimensionNumber = dimensionNumber;
		this.entityid = entityid;
		this.actionId = actionId;
		this.modelid = modelid;
	}

	@SuppressWarnings("unchecked")
	public String checkCutOperation(Long memberId) {

		String selectFields = "storagetype,level";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObject dcs = QueryServiceHelper.queryOne(entityid, selectFields, filters);
		if (dcs != null) {
			int storagetype = dcs.getInt("storagetype");
			int level = dcs.getInt("level");
			// The level is checked before the storage type, so a shared member that is not at
			// level 3 gets the non-field-member message.
			if (level != 3) {
				return ResManager.loadKDString("成员剪切失败，失败原因如下：非字段成员不可剪切。", "ExtDimEditPlugin_61",
						"fi-bcm-formplugin", new Object[] {});
			}
			if (storagetype == 3) {
				return ResManager.loadKDString("成员剪切失败，原因：共享成员不允许被剪切。", "DimemberBaseAction_9",
						"fi-bcm-formplugin", new Object[] {});
			}
		}
		return "";
	}
	@SuppressWarnings("unchecked")
	@Override
	public String checkPasteOperation(Long memberId, String[] pks) {
		// dcs is the paste target; pks are the ids of the members being pasted.
		String selectFields = "number,level,model,model.shownumber,grouptype";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObject dcs = QueryServiceHelper.queryOne(entityid, selectFields, filters);
		List<Long> ids = Arrays.stream(pks).map(x -> Long.valueOf(x)).collect(Collectors.toList());
		QFilter qf = new QFilter("id", "in", ids);
		DynamicObjectCollection dyTrees = QueryServiceHelper.query(entityid, "parent,number", new QFilter[] { qf });

		// The parent of the first pasted member is loaded as the source group and passed on to the
		// data check.
		QFilter qfp = new QFilter("id", "=", dyTrees.get(0).getLong("parent"));
		DynamicObject sourcePar = QueryServiceHelper.queryOne(entityid, selectFields, new QFilter[] { qfp });

		// When the target member is not found, every rule is skipped and an empty string is
		// returned.
		if (dcs != null) {
			long level = dcs.getInt("level");
			dcs.getLong("model");
			String modelNumber = dcs.getString("model.shownumber");

			// Level 1 is refused as the root business group; any level other than 1 or 2 is
			// refused as a field member.
			if (level != 2l) {
				if (level == 1) {
					return ResManager.loadKDString("成员粘贴失败，失败原因如下：不能粘贴到根业务分组下。", "ExtDimEditPlugin_65",
							"fi-bcm-formplugin", new Object[] {});
				}
				return ResManager.loadKDString("成员粘贴失败，失败原因如下：不能粘贴到字段成员下。", "ExtDimEditPlugin_66",
						"fi-bcm-formplugin", new Object[] {});
			}

			// Pasting back into the group the members already sit in is refused when any one of
			// them has the target as its parent.
			if (dyTrees.stream().anyMatch(x -> memberId == x.getLong("parent"))) {
				return ResManager.loadKDString("成员粘贴失败，失败原因如下：不能粘贴到同业务分组下。", "ExtDimEditPlugin_63",
						"fi-bcm-formplugin", new Object[] {});
			}

			List<String> number = dyTrees.stream().map(x -> x.getString("number")).collect(Collectors.toList());

			QFilter qf1 = new QFilter("number", "in", number);
			QFilter qf2 = new QFilter("parent", "=", memberId);

			// Refused when a child of the target already has the number of any pasted member.
			if ( QueryServiceHelper.exists(entityid, new QFilter[] { qf1, qf2 })) {
				return ResManager.loadKDString("成员粘贴失败，失败原因如下：该业务分组下有相同编码的字段成员。", "ExtDimEditPlugin_68",
						"fi-bcm-formplugin", new Object[] {});
			}

			List<Long> pkIds = Arrays.asList(pks).stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());
 			// The extension-model reference check runs before the data check, so a member with
 			// both gets the reference message.
 			if( ExtDataServiceHelper.isExistQuoteOfExtModel(pkIds) ) {
				return ResManager.loadKDString("成员剪切失败。失败原因如下：该成员已被拓展模型引用。", "ExtDimEditPlugin_203",
						"fi-bcm-formplugin", new Object[] {});
			}
			if( ExtDataServiceHelper.isExistDataOfExt(modelNumber, pkIds,sourcePar)) {
				return ResManager.loadKDString("成员剪切失败，失败原因如下：该成员已有数据。", "ExtDimEditPlugin_64",
						"fi-bcm-formplugin", new Object[] {});
			}
		}
		return "";
	}

}
