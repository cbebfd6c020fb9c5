/*
 * Rejects an imported member whose parent is the dimension root, that is, whose parent number
 * equals the import dimension's number followed by "None".
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.udefinedim;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * <h1>不能在根节点下增加成员</h1>
 *
 */
public class NewMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        
        String parentNum = ImportHelper.getImportBillProp(bill, "parent.number").toString();
        
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // For example, when the import dimension is numbered "X1" the root number is "X1None". A
        // row with parent "X1None" is rejected, while a row with parent "X1" passes.
        String rootNumber = context.getImportDimension().getString("number") + "None";
        
        if (rootNumber.equals(parentNum)) {
            return Optional.of(ImportMsgUtils.cannotAddNewChild(parentNum));
        }
        
        return Optional.empty();
    }
}
