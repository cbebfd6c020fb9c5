/*
 * Rejects an imported row that would add a child under any of the fixed parent numbers listed
 * below, but only when the current model has a change-type dimension; every other row passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.changetype;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 新增成员: 变动类型维度需要校验
 */
public class NewMemberValidator extends AbstractDimensionImportValidator {

	private static final String[] canaddlevelStr= new String[]{"EndingBalance","YTD","CurrentPeriod","BFLY",
			"BBOY01","BBOY02","BBOY03","BBOY04","FYTraDif","BOP","CPTraDif"};
	@Override
	public Optional<String> validate(ImportBillData bill) {
		// Assumes the row's parent is already resolved; get() throws NoSuchElementException when
		// it is empty.
		String parentNum = RowDataExtUtil.getParent(bill).get().getString("number");
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId())) && Arrays.asList(canaddlevelStr).contains(parentNum)) {
			return Optional.of(ImportMsgUtils.cannotAddNewChild(parentNum));
		}

		return Optional.empty();
	}
}
