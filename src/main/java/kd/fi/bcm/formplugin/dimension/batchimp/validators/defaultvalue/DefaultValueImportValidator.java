/*
 * Checks one imported default-value row and resolves the dimension member it names. The row's
 * dimension number must exist in the import model. Whether a default value for that dimension and
 * menu may already exist depends on the import type. The member is then matched by long number, or
 * by plain number if no long number is given. On success the member's name and id are written back
 * into the row data.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.defaultvalue;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.defaultValue.DefaultValueDBCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class DefaultValueImportValidator extends AbstractDimensionImportValidator {

	@Override
	public Optional<String> validate(ImportBillData bill) {

		DynamicObject model = ImportContextHolder.getImportContext().getImportModel();
		long modelId = model.getLong("id");
		String modelNumber = model.getString("number");

		JSONObject data = bill.getData();
		String dimensionnum = data.getString("dimensionnum");
		// Null when the current model has no dimension with this number.
		DynamicObject dimDy = MemberReader.getDimDyoByModelId(modelId).get(dimensionnum);

		if (dimDy == null) {
			return Optional.of(ImportMsgUtils.notExistOfDimNum());
		}
		String usedinmenu = data.getString("usedinmenu");

		DynamicObject defaultValue = DefaultValueDBCache.getDBBatchCacheOfDefaultValue(modelId).getDefaultValue(dimensionnum, usedinmenu);
		// NEW rejects the row only when a default value exists and the current user created it, so
		// another user's record does not block it. OVERRIDE requires a record created by the
		// current user. Other import types skip this check.
		if (ImportOperateType.NEW == ImportContextHolder.getImportContext().getImportType()) {
			if (Objects.nonNull(defaultValue) && RequestContext.get().getCurrUserId() == getCreateId(defaultValue)) {
				return Optional.of(ImportMsgUtils.existDefaultValueOfModel());
			}
		} else if (ImportOperateType.OVERRIDE == ImportContextHolder.getImportContext().getImportType()) {
			if (Objects.isNull(defaultValue) || RequestContext.get().getCurrUserId() != getCreateId(defaultValue)) {
				return Optional.of(ImportMsgUtils.notExistDefaultValueOfModel());
			}
		}

		String longnumber = data.getString("longnumber");
		String defaultnumber = data.getString("defaultnumber");
		IDNumberTreeNode memberDy;
		if (StringUtils.isNotEmpty(longnumber)) {

			// Long numbers are "!"-separated paths, and the last segment must be the default
			// number: "A!B!C" requires defaultnumber "C".
			String[] nums = longnumber.split("!");
			if (!nums[nums.length - 1].equals(defaultnumber)) {
				return Optional.of(ImportMsgUtils.noEqualOfLongnumberAndNum());
			}
			memberDy = MemberReader.findMemberByLongNumber(modelNumber, dimensionnum, longnumber);
			if (memberDy == IDNumberTreeNode.NotFoundTreeNode) {
				return Optional.of(ImportMsgUtils.notExistMemByLongnumber());
			}

			// For the bcm_adjustoffset_entry menu, every dimension except Entity accepts only leaf
			// members.
			if ("bcm_adjustoffset_entry".equals(usedinmenu) && !SysDimensionEnum.Entity.getNumber().equals(dimensionnum)) {

				if (!memberDy.isLeaf()) {
					return Optional.of(ImportMsgUtils.notChoiseNonLeafNode());
				}
			}

		} else {
			// Without a long number, the first member in list order with this number wins, as long
			// as its storage type index is not "3".
			Optional<IDNumberTreeNode> memberOp = MemberReader.getAllNodeByDimNum(dimensionnum,modelNumber).stream()
					.filter(x -> !"3".equals(x.getStorageType().getOIndex()) && defaultnumber.equals(x.getNumber())).findFirst();
			if (!memberOp.isPresent()) {
				return Optional.of(ImportMsgUtils.notExistStoMemBynumber());
			}
			memberDy = memberOp.get();

			if ("bcm_adjustoffset_entry".equals(usedinmenu) && !SysDimensionEnum.Entity.getNumber().equals(dimensionnum)) {
				if (!memberDy.isLeaf()) {
					return Optional.of(ImportMsgUtils.notChoiseNonLeafNode());
				}
			}
		}

		// The resolved name and id are stored on the row for later processing.
		data.put("defaultvalue", memberDy.getName());
		data.put("defaultvalueid", memberDy.getId());

		return Optional.empty();
	}

	/**
	 * creatorid may be a loaded reference object or a raw id value. A null record yields 0, which
	 * matches no user in the comparisons above.
	 */
	private long getCreateId(DynamicObject dy) {
		if (Objects.isNull(dy)) {
			return 0L;
		}
		Object creatorid = dy.get("creatorid");
		return creatorid instanceof DynamicObject ? ((DynamicObject) creatorid).getLong("id") : Long.parseLong(creatorid.toString());
	}

}
