/*
 * Checks an imported property value's number and name against the values stored in the batch cache
 * for the current model and dimension, and against the name set given to the constructor. The
 * reserved number PR_NONE is refused first, then an existing number on a NEW import, then name
 * clashes. The first failure is returned.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty.DBBatchCache;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * <h1>属性编码、名称导入校验
 */
public class NumberNameContentCheck extends AbstractDimensionImportValidator {
	
	private Set<String> notOnceNameInExcel;
	
	public NumberNameContentCheck(Set<String> names) {
		super();
		notOnceNameInExcel = names;
	}
	
    @Override
    public int getWeight() {
        return 1500;
    }
	
	@Override
	public Optional<String> validate(ImportBillData bill) {
		DimensionImportContext context = ImportContextHolder.getImportContext();
		Map<String, Object> billData = bill.getData();
		
		DBBatchCache dbBatchCache = DBBatchCache.getDBBatchCacheSingleInstance(getModelId(), getDimensionId());
		DynamicObject dbDy = dbBatchCache.getPropertyValue(String.valueOf(billData.get("number")));
		DynamicObject dbDyOfName = dbBatchCache.getPropertyValue(String.valueOf(billData.get("name")));
		String billName = billData.get("name").toString();
		String billNumber = billData.get("number").toString();
		
		//编码为系统预置的PR_NONE时报错（即使新增）
		if ( "PR_NONE".equalsIgnoreCase(billNumber)) {
			return Optional.of(ImportMsgUtils.existNumberOfSys());
		}
		
		if (ImportOperateType.NEW == context.getImportType() && dbDy != null) {
			return Optional.of(ImportMsgUtils.existNumber());
		}
		
		if (dbDy != null) {
			if (dbDyOfName != null) {
				String dbName = dbDyOfName.getString("name");
				String dbNumber = dbDyOfName.getString("number");
				
			  // When the number already exists, a record found by the name clashes only if its
			  // name equals the row's and its number differs. Re-importing a value under its own
			  // name therefore passes.
			  if (dbName.equals(billName) && !dbNumber.equals(billNumber)) {
			  	return Optional.of(ImportMsgUtils.nameHasExist());
			  }
			}
		} else {
			// When the number is new, any cache hit for the name, or the name being in the
			// constructor's set, counts as a clash.
			if (notOnceNameInExcel.contains(billName) || dbDyOfName != null) {
		  	return Optional.of(ImportMsgUtils.nameHasExist());
			}
			
	  }

		return Optional.empty();
	}

}
