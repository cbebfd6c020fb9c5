/*
 * Fills in change-type dimension members during batch import, appending three checks to the
 * validator list and defaulting blank columns. assemMemberTree extends the base step with the data
 * source, which depends on a per-model configuration switch. assemBySpecialExcel sets change way,
 * data type, flags and value after the base Excel assembly. Shared members copy their attributes
 * from the stored member instead.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.changetype.NewMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DataFromValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.EnumAndDataTypeValidator;

/**
 * @dec 变动类型 Dimension member Batch import
 */
public class ChangeTypeDimensionBatchImport extends AbstractDimensionBatchImport {

	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ChangeTypeDimensionBatchImport.class);

	@Override
	protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
		existingValidators.add(new NewMemberValidator());
		existingValidators.add(new EnumAndDataTypeValidator());
		existingValidators.add(new DataFromValidator());
	}

	@Override
	public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

	}

	@Override
	public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
		super.assemBySpecialExcel(bill, memberTreeDy);
		Map<String, Object> data = bill.getData();
		Set<String> keySet = data.keySet();
		if(keySet.contains("simplename")) {
			memberTreeDy.set("simplename", data.get("simplename"));
		}
		// Blank changeway becomes 4, blank datatype the default data type index, and blank
		// isyearendchargeagaint, ismerge and isexchange false.
		memberTreeDy.set("changeway",
				Objects.isNull(data.get("changeway")) ? Integer.valueOf(4) : data.get("changeway"));
		memberTreeDy.set("datatype",
				Objects.isNull(data.get("datatype")) ? DataTypeEnum.DEFAULT.index : data.get("datatype"));
		memberTreeDy.set("isyearendchargeagaint",
				Objects.isNull(data.get("isyearendchargeagaint")) ? false : data.get("isyearendchargeagaint"));
		memberTreeDy.set("ismerge", Objects.isNull(data.get("ismerge")) ? false : data.get("ismerge"));
		memberTreeDy.set("isexchange", Objects.isNull(data.get("isexchange")) ? false : data.get("isexchange"));
		// enumitem and value both take the same row value.
		memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill));
		memberTreeDy.set("value", RowDataExtUtil.getValue(bill));
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", "1");
	}

	@Override
	public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
		// Copies from the stored member, with enumitem taken from its value field and issysmember
		// fixed at 2.
		currentMemTreeDy.set("simplename", existingStoreMemTree.get("simplename"));
		currentMemTreeDy.set("changeway", existingStoreMemTree.get("changeway"));
		currentMemTreeDy.set("datatype", existingStoreMemTree.get("datatype"));
		currentMemTreeDy.set("isyearendchargeagaint", existingStoreMemTree.get("isyearendchargeagaint"));
		currentMemTreeDy.set("description", existingStoreMemTree.get("description"));
		currentMemTreeDy.set("status", "C");
		currentMemTreeDy.set("enable", "1");
		currentMemTreeDy.set("issysmember", 2);
		currentMemTreeDy.set("value", existingStoreMemTree.get("value"));
		currentMemTreeDy.set("enumitem", existingStoreMemTree.get("value"));
	}

	@Override
	public String getMemberName() {
		return "bcm_changetypemember";
	}

	@Override
	public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
		super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
		// With the model's isCusConfigDataFromOfCT switch on, only datafromnum is copied from the
		// row and datafrom is left alone. Otherwise a blank datafrom becomes "0" only when the row
		// has no existing record, so re-importing an existing member with the column blank keeps
		// its stored source. A filled datafrom is always copied.
		Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
		// 是否启用自定义来源
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(ImportContextHolder.getModelId()), "isCusConfigDataFromOfCT")) {
			memberTreeDy.set("datafromnum", bill.getData().get("datafromnum"));
		} else if (Objects.isNull(bill.getData().get("datafrom"))) {
			if (!existingDy.isPresent()) {
				memberTreeDy.set("datafrom", "0");
			}
		} else {
			memberTreeDy.set("datafrom", bill.getData().get("datafrom"));
		}
	}
}
