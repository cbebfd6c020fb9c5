/*
 * Configures batch import of intercompany members ("bcm_intercompanymember") on top of the
 * inherited dimension import flow. It adds a duplicate-transaction validator, forces status "C"
 * and enable "1" on assembled rows, and marks share members with issysmember 2.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.icentity.IcTransactionDuplicateValidator;

public class ICEntityDimensionBatchImport extends AbstractDimensionBatchImport {

    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        // The duplicate-transaction check is added alongside the inherited validators.
        existingValidators.add(new IcTransactionDuplicateValidator());
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        // Share members always get issysmember 2, whatever the stored member has.
        currentMemTreeDy.set("issysmember", 2);
    }

    @Override
    public String getMemberName() {
        return "bcm_intercompanymember";
    }

}
