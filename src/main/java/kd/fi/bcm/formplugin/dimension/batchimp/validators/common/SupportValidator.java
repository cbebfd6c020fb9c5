/*
 * Rejects import rows the current dimension cannot accept. The organisation tree allows only NEW
 * and OVERRIDE imports. The account and change-type root members cannot be imported. Share-type
 * rows are allowed only for the four entities listed in canAddShareDim.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * check whether the current dimension supports the import row
 */
public class SupportValidator extends AbstractDimensionImportValidator {

    /**
     * Entity names whose dimensions accept share-type rows. Any other entity rejects them.
     */
    private static final Set<String> canAddShareDim = Collections.unmodifiableSet(
            Sets.newHashSet("bcm_entitymembertree","bcm_accountmembertree","bcm_changetypemembertree","bcm_userdefinedmembertree"));


    @Override
    public Optional<String> validate(ImportBillData billData) {
        DimensionImportContext context = ImportContextHolder.getImportContext();

        // 企管组织维度只支持（新增和覆盖）
        String dataNumber = billData.getData().getString("number");
        if ("bcm_entitymembertree".equals(context.getEntityName()) && (ImportOperateType.NEW != context.getImportType() && ImportOperateType.OVERRIDE != context.getImportType())) {
            return Optional.of(ImportMsgUtils.orgOnlySupportNewAndOverride());
        }
        // 科目根节点不支持覆盖导入
        if ("bcm_accountmembertree".equals(context.getEntityName()) && "Account".equals(dataNumber)) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());
        }
        // 变动根节点不支持覆盖导入
        if ("bcm_changetypemembertree".equals(context.getEntityName()) && MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(this.getModelId())) && "ChangeType".equals(dataNumber)) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());
        }
        // 不支持共享增量的维度
        boolean canShare = canAddShareDim.contains(context.getEntityName());
        if(!canShare && ImportHelper.isShareType(billData.getData())){
            return Optional.of(ImportMsgUtils.curDimensionNotSupportShareMem());
        }
        return Optional.empty();
    }
}
