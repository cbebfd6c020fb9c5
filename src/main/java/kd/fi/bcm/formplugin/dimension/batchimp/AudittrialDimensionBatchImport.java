/*
 * Fills in bcm_audittrialmember members during batch import, appending only the
 * association-storage check to the validator list. After the base Excel assembly it sets
 * association values, copies datasource from the row, and marks the member with status C and
 * enable 1. Shared members and base members get nothing extra.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;

/**
 * @dec 审计科目 Dimension member Batch import
 */
public class AudittrialDimensionBatchImport extends AbstractDimensionBatchImport {

	@Override
	protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
		existingValidators.add(new AssoStorageValidator());
	}

	@Override
	public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

	}

	@Override
	public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
		super.assemBySpecialExcel(bill, memberTreeDy);
		JSONObject data = bill.getData();
		
		setAssoValue(bill, memberTreeDy);		
		// datasource has no default, so a row without it sets null.
		memberTreeDy.set("datasource", data.get("datasource"));
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", Integer.valueOf(1));
	}

	@Override
	public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject memberTreeDy) {

	}

	@Override
	public String getMemberName() {
		return "bcm_audittrialmember";
	}

}
