/*
 * Adapts the shared dimension batch import to user-defined dimension members. It adds three
 * validators to the base list and fills each imported member-tree object from the row's data after
 * the base class has filled it. Shared members take the name, data type, value, description and
 * system flag of the stored member they point to.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.EnumAndDataTypeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.udefinedim.NewMemberValidator;

/**
 * <p>自定义维度 批量引入</p>
 */
public class UserDefindDimensionBatchImport extends AbstractDimensionBatchImport {

    private static final WatchLogger log = BcmLogFactory
            .getWatchLogInstance(UserDefindDimensionBatchImport.class);

    /**
     * Appends to the list it receives, so validators already in it stay in place and these three
     * follow them in this order.
     */
    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        existingValidators.add(new EnumAndDataTypeValidator());
        existingValidators.add(new NewMemberValidator());
        // 关联存储方式校验
        existingValidators.add(new AssoStorageValidator());
    }
	@Override
	public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy,
			boolean isNewMem) {
		super.assemMemberTree(bill, memberTreeDy, memberDy, isNewMem);
	}

	/**
	 * With an empty body, no fields are taken from a base member for this dimension.
	 */
	@Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String entityNumber) {
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        // The base class fills the object first; the steps below then set or overwrite the fields
        // specific to this dimension.
        super.assemBySpecialExcel(bill, memberTreeDy);
        Map<String, Object> data = bill.getData();
        //只有数据有简称的时候进行赋值
        Set<String> keySet = data.keySet();
        // Tests the key, not the value: a row without the column leaves the field as the base left
        // it, while a present key holding null sets null.
        if(keySet.contains("simplename")){
            memberTreeDy.set("simplename",data.get("simplename"));
        }
        // A missing data type and a null one both fall back to the default index.
        memberTreeDy.set("datatype",data.get("datatype")==null ? DataTypeEnum.DEFAULT.index : data.get("datatype"));
        // 值
        memberTreeDy.set("value", RowDataExtUtil.getValue(bill));
        // 枚举值
        memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill));
        // 状态
        memberTreeDy.set("status", "C");
        // Status and enable are fixed for every imported member, whatever the row holds.
        memberTreeDy.set("enable", "1");
        // 关联值
        setAssoValue(bill, memberTreeDy);
    }
    /**
     * Copies fields from the stored member so the shared one shows the same values; status and
     * enable are fixed as for a new import.
     */
    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        // 名称
        currentMemTreeDy.set("name", existingStoreMemTree.get("name"));
        // 简称
        currentMemTreeDy.set("simplename", existingStoreMemTree.get("simplename"));
        // 扩展属性
        currentMemTreeDy.set("datatype",existingStoreMemTree.get("datatype"));
        // 值
        currentMemTreeDy.set("value",existingStoreMemTree.get("value"));
        // 枚举值
        currentMemTreeDy.set("enumitem",existingStoreMemTree.get("value"));
        // 描述
        currentMemTreeDy.set("description", existingStoreMemTree.get("description"));
        // 状态
        currentMemTreeDy.set("status", "C");

        currentMemTreeDy.set("enable", "1");
        currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
    }

    @Override
    public String getMemberName() {
        return "bcm_userdefinedmember";
    }
}
