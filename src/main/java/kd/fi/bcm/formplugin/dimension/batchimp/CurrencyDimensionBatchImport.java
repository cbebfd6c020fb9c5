/*
 * Fills in currency dimension members during batch import. It swaps the parent-number check for
 * currency-specific validators and adds a post-import handler bound to the import context. Each
 * member's name comes from the bd_currency record with the same number, not from the row. Shared
 * members copy name, description and issysmember from the stored member.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CurrencyPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.IDimensionImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.currency.IsNotSystemCurrencyValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.currency.UnifyParentCurrencyValidator;

/**
 * @dec 币种 Dimension member Batch import
 */
public class CurrencyDimensionBatchImport extends AbstractDimensionBatchImport {

	/**
	 * Removal matches the exact class, so a subclass of ParentNumberExistAndSetValidator would
	 * stay in the list; the two currency checks are appended afterwards.
	 */
	@Override
	protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
		// 移除父级编码存在校验器
		existingValidators.removeIf(x -> ParentNumberExistAndSetValidator.class.equals(x.getClass()));
		existingValidators.add(new UnifyParentCurrencyValidator());
		existingValidators.add(new IsNotSystemCurrencyValidator());
	}

	@Override
	protected void customizeHandlers(DimensionImportContext context, List<IDimensionImportHandler> existingHandlers) {
		existingHandlers.add(new CurrencyPostImportHandler(context));
	}

	@Override
	public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
		super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
		// 获取原币种原数据，直接保存数据库时一定要保证值的正确性。
		QFBuilder qfBuilder = new QFBuilder("number", "=", bill.getData().getString("number"));
		// Looks up bd_currency by the row's number through the cache and overwrites the name set
		// by the base assembly, so the member name follows the currency record rather than the
		// imported text.
		DynamicObject curr = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name", qfBuilder.toArray());
		memberTreeDy.set("name", curr.getString("name"));
	}

	@Override
	public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

	}

	@Override
	public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
		super.assemBySpecialExcel(bill, memberTreeDy);
		Map<String, Object> data = bill.getData();
		data.keySet();
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", "1");
	}

	@Override
	public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
		currentMemTreeDy.set("name", existingStoreMemTree.get("name"));
		currentMemTreeDy.set("description", existingStoreMemTree.get("description"));
		// Unlike the account and change-type importers, issysmember is copied from the stored
		// member rather than fixed at 2.
		currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
		currentMemTreeDy.set("status", "C");
		currentMemTreeDy.set("enable", "1");
	}

	@Override
	public String getMemberName() {
		return "bcm_currencymember";
	}

}
