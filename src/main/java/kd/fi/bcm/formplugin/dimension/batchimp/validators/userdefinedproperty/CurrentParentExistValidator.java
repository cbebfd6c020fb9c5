/*
 * Rejects an imported property value whose parent number is not among the values already stored
 * for the same property. The batch cache passed to the constructor supplies every stored value.
 * Each validate call filters those values down to the row's property and checks whether the parent
 * number is in the result.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty.DBBatchCache;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * <h1>属性值上级编码存在校验
 */
public class CurrentParentExistValidator extends AbstractDimensionImportValidator {
	
	private DBBatchCache dbBatchCache;
	
	@Override
    public int getWeight() {
        // The lowest weight among these validators: 500, against 1000 for InputContentValidator
        // and 1500 for FormatValidator and NumberNameContentCheck.
        return 500;
    }
	
    public CurrentParentExistValidator(DBBatchCache initDbBatchCache) {
    	super();
    	this.dbBatchCache = initDbBatchCache;
    }
	
	@Override
	public Optional<String> validate(ImportBillData bill) {
		
		Map<String, Object> inputRowData = bill.getData();
		// Both fields go through String.valueOf, so a missing value becomes the text "null" and is
		// looked up as that text instead of throwing.
		String propertyNumber = String.valueOf(inputRowData.get("userdefinedkindnumber"));
		String parentNumber = String.valueOf(inputRowData.get("parentnumber"));
		// The set is rebuilt from the whole cache for every row.
		Set<String> dbHasMember = getOnePropertyValues(propertyNumber);
		
		if (!dbHasMember.contains(parentNumber)) {
			return Optional.of(ImportMsgUtils.parentNumberNotExist());
		}
		return Optional.empty();
	}
	
    private Set<String> getOnePropertyValues(String propertyNumber) {
    	// The property's root value (long number equal to the property number) and the values
    	// under it ("P1!..."); values under "P10" do not match "P1".
    	return Arrays.stream(dbBatchCache.getAllValues())
    			.filter(x -> x.getString("longnumber").equals(propertyNumber) || x.getString("longnumber").startsWith(propertyNumber + '!'))
    			.map(x -> x.getString("number"))
    			.collect(Collectors.toSet());
    }

}
