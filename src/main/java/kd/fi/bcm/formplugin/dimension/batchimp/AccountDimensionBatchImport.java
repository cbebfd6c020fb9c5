/*
 * Fills in account dimension members during batch import, appending account-specific validators
 * and giving blank columns defaults. assemBySpecialExcel runs after the base Excel assembly and
 * sets type, direction, data type, flags and effective-dimension entries. Outside a dry run it
 * also writes the linked account-structure record to the database during assembly.
 * assemBySpecialExcelForShareMember instead copies the same attributes from an already stored
 * member, so a shared member mirrors it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.AccountChangeRecordInputFormatValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.DimensionEffectiveCombinationValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.DynamicAccountIllegalValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.ScaleValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.account.StorageValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.EnumAndDataTypeValidator;

/**
 * @dec 科目 Dimension member Batch import
 */
public class AccountDimensionBatchImport extends AbstractDimensionBatchImport {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AccountDimensionBatchImport.class);

	@Override
	protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
		existingValidators.add(new EnumAndDataTypeValidator());
		existingValidators.add(new DynamicAccountIllegalValidator());
		existingValidators.add(new StorageValueValidator());
		existingValidators.add(new DimensionEffectiveCombinationValidator());
		existingValidators.add(new AccountChangeRecordInputFormatValidator());
		existingValidators.add(new ScaleValueValidator());
		existingValidators.add(new AssoStorageValidator());
	}

	/**
	 * Adds nothing from the base member for accounts.
	 */
	@Override
	public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
	}

	@Override
	public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
		super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
	}

	@Override
	public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
		super.assemBySpecialExcel(bill, memberTreeDy);
		Map<String, Object> data = bill.getData();
		Set<String> keySet = data.keySet();
		// simplename is set only when the row has that column, so an absent column leaves the
		// member's current value.
		if(keySet.contains("simplename")) {
			memberTreeDy.set("simplename", data.get("simplename"));
		}
		// accountuse and accounttype default to 1 when blank; accounttype must be set here because
		// the direction defaults below read it back from the tree.
		memberTreeDy.set("accountuse",
				data.get("accountuse") == null ? Integer.valueOf(1) : data.get("accountuse"));
		memberTreeDy.set("accounttype", data.get("accounttype") == null ? Integer.valueOf(1) : data.get("accounttype"));
		dealDmEntry(data, memberTreeDy);
		// Maps the boolean column to 1 or 0: blank gives 0, true gives 1, false gives 0.
		memberTreeDy.set("iscaltype",Integer.valueOf(data.get("iscaltype") == null?0:((Boolean)data.get("iscaltype")) ?1:0));
		Object drcrdirect = null;
		Object exchange = null;
		// Defaults are derived only when drcrdirect or exchange is blank. DEBT gives 2 and 1;
		// RIGHTS or LOSS give 2 and 2; EXCHANGERATE gives 0 and 0; ASSET gives 1 and 1; CASHFLOW
		// gives 1 and 2; any other type gives 1 and 0. A non-blank imported value still wins for
		// each field separately, so a row with only drcrdirect filled keeps it and gets the
		// derived exchange.
		if (data.get("drcrdirect") == null || data.get("exchange") == null) {
			String accounttype = memberTreeDy.getString("accounttype");
			if (accounttype.equals(AccountTypeEnum.DEBT.index) || accounttype.equals(AccountTypeEnum.RIGHTS.index)
					|| accounttype.equals(AccountTypeEnum.LOSS.index)) {
				drcrdirect = 2;
				exchange = accounttype.equals(AccountTypeEnum.DEBT.index) ? 1 : 2;
			} else if(accounttype.equals(AccountTypeEnum.EXCHANGERATE.index)){
				drcrdirect = 0;
				exchange = 0;
			}else {
				drcrdirect = 1;
				exchange = accounttype.equals(AccountTypeEnum.ASSET.index) ? 1
						: (accounttype.equals(AccountTypeEnum.CASHFLOW.index) ? 2
								: 0);
			}
		}
		memberTreeDy.set("drcrdirect", data.get("drcrdirect") == null ? drcrdirect : data.get("drcrdirect"));
		memberTreeDy.set("datatype",
				data.get("datatype") == null ? DataTypeEnum.DEFAULT.index : data.get("datatype"));
		// value and enumitem both take the same value read from the row.
		memberTreeDy.set("value", RowDataExtUtil.getValue(bill));
		memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill));
		memberTreeDy.set("exchange", data.get("exchange") == null ? exchange : data.get("exchange"));
		// Blank isparticipmerge defaults to true, blank isrelateorg and isyearendcarried to false,
		// and a blank entryrate to the string "1".
		memberTreeDy.set("isparticipmerge",
				data.get("isparticipmerge") == null ? true : data.get("isparticipmerge"));
		memberTreeDy.set("isrelateorg",
				data.get("isrelateorg") == null ? false : data.get("isrelateorg"));
		memberTreeDy.set("isyearendcarried",
				data.get("isyearendcarried") == null ? false : data.get("isyearendcarried"));
		memberTreeDy.set("entryrate",
				data.get("entryrate") == null ? "1" : data.get("entryrate"));
		
		// 非试运行时，同步科目结构中的抵销属性
		if (!ImportContextHolder.isDryRun()) {
			boolean userDefinedIsAccountOffset = ImportHelper.getImportBillBooleanProp(bill, "isaccountoffset");
			DynamicObject accountPartDy = memberTreeDy.getDynamicObject("accountpart");
			// A member with no linked structure record gets a newly saved one; an existing record
			// is updated in place. In both branches the row's isaccountoffset is written to the
			// database at once.
			if (Objects.isNull(accountPartDy)) {
				DynamicObject newPart = createNewAccountPart(userDefinedIsAccountOffset);
				memberTreeDy.set("accountpart", newPart);
			} else {
				accountPartDy.set("isaccountoffset", userDefinedIsAccountOffset);
				SaveServiceHelper.update(new DynamicObject[] { accountPartDy });
			}
		}

		setAssoValue(bill, memberTreeDy);

		// Every member assembled here gets status C and enable 1, whatever the row holds.
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", "1");
	}

	/**
	 * Saves a new bcm_structofaccountp record with a fresh global long id and the given offset
	 * flag, and returns the first element of the save result so the caller links the saved object.
	 */
	private DynamicObject createNewAccountPart(boolean userDefinedIsAccountOffset) {
		DynamicObject newPartDy = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
		newPartDy.set("id", DBServiceHelper.genGlobalLongId());
		newPartDy.set("isaccountoffset", userDefinedIsAccountOffset);
		return (DynamicObject) SaveServiceHelper
				.save(newPartDy.getDynamicObjectType(), new DynamicObject[] { newPartDy })[0];
	}

	@Override
	public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
		// Copies attributes from the stored member so the shared member matches it. enumitem comes
		// from the stored value field, effective-dimension rows are synced from its dm_entry, and
		// issysmember is fixed at 2.
		currentMemTreeDy.set("simplename", existingStoreMemTree.get("simplename"));
		currentMemTreeDy.set("accountuse", existingStoreMemTree.get("accountuse"));
		currentMemTreeDy.set("accounttype", existingStoreMemTree.get("accounttype"));
		currentMemTreeDy.set("iscaltype", existingStoreMemTree.get("iscaltype"));
		currentMemTreeDy.set("drcrdirect", existingStoreMemTree.get("drcrdirect"));
		currentMemTreeDy.set("datatype", existingStoreMemTree.get("datatype"));
		currentMemTreeDy.set("value", existingStoreMemTree.get("value"));
		currentMemTreeDy.set("enumitem", existingStoreMemTree.get("value"));
		currentMemTreeDy.set("exchange", existingStoreMemTree.get("exchange"));
		currentMemTreeDy.set("isparticipmerge", existingStoreMemTree.get("isparticipmerge"));
		currentMemTreeDy.set("isrelateorg", existingStoreMemTree.get("isrelateorg"));
		currentMemTreeDy.set("isyearendcarried", existingStoreMemTree.get("isyearendcarried"));
		currentMemTreeDy.set("description", existingStoreMemTree.get("description"));
		currentMemTreeDy.set("isaccountoffset", existingStoreMemTree.get("isaccountoffset"));
		currentMemTreeDy.set("accountpart", existingStoreMemTree.get("accountpart"));
		currentMemTreeDy.set("entryrate", existingStoreMemTree.get("entryrate"));
		ImportHelper.syncDimmEffectiveSetting(existingStoreMemTree.getDynamicObjectCollection("dm_entry"), currentMemTreeDy);
		currentMemTreeDy.set("status", "C");
		currentMemTreeDy.set("enable", "1");
		currentMemTreeDy.set("issysmember", 2);
	}

	/**
	 * Clears dm_entry, then adds one row per map in the existingDmEntry list, copying dm_val and
	 * dm_dim; a null or empty list leaves the entry empty. seq is copied only when the entry type
	 * has that property.
	 */
	private void dealDmEntry(Map<String, Object> data, DynamicObject memberTreeDy) {
		DynamicObjectCollection dynamicObjectCollection = memberTreeDy
				.getDynamicObjectCollection("dm_entry");
		dynamicObjectCollection.clear();
		List<Map<String, Object>> dynamicObjects = (List<Map<String, Object>>) data
				.get("existingDmEntry");
		if (dynamicObjects == null || dynamicObjects.size() == 0)
			return;
		for (Map<String, Object> sing : dynamicObjects) {
			DynamicObject dynamicObject = dynamicObjectCollection.addNew();
			dynamicObject.set("dm_val", sing.get("dm_val"));
			dynamicObject.set("dm_dim", sing.get("dm_dim"));
			if(dynamicObject.getDataEntityType().getProperties().containsKey("seq")) {
				dynamicObject.set("seq", sing.get("seq"));
			}
		}
	}

	@Override
	public String getMemberName() {
		return "bcm_accountmember";
	}

}
