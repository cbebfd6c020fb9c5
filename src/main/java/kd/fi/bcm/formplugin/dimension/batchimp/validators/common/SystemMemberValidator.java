/*
 * Blocks two operations on system members for certain dimension entities. Overriding an existing
 * system member is blocked for the four entities in DISABLE_OVERRIDE_ENTITIES. Adding a child
 * under a system member that is a leaf is blocked for the two entities in
 * DISABLE_ADDCHILD_ENTITIES. The existing record and parent are read from what earlier validators
 * stored on the row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @desc: 系统成员不允许覆盖，也不允许在无子成员的系统成员下新增子成员
 */
public class SystemMemberValidator extends AbstractDimensionImportValidator {

    /**
     * Filled once in the static block and never changed afterwards. Change-type and audit-trial
     * entities are in both sets, while currency and extension structure only block overrides.
     */
    private static Set<String> DISABLE_OVERRIDE_ENTITIES = null;
    private static Set<String> DISABLE_ADDCHILD_ENTITIES = null;
    static {
        DISABLE_OVERRIDE_ENTITIES = new HashSet<>(3);
        DISABLE_OVERRIDE_ENTITIES.add("bcm_changetypemembertree");
        DISABLE_OVERRIDE_ENTITIES.add("bcm_audittrialmembertree");
        DISABLE_OVERRIDE_ENTITIES.add("bcm_currencymembertree");
        DISABLE_OVERRIDE_ENTITIES.add("bcm_structofextend");
        DISABLE_ADDCHILD_ENTITIES = new HashSet<>(2);
        DISABLE_ADDCHILD_ENTITIES.add("bcm_changetypemembertree");
        DISABLE_ADDCHILD_ENTITIES.add("bcm_audittrialmembertree");
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String entityName = ImportContextHolder.getEntityName();
        // An absent existing record means the row adds a member, so this branch lets it pass.
        if (DISABLE_OVERRIDE_ENTITIES.contains(entityName)) {
            Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);
            // 覆盖场景：不允许覆盖已存在的系统成员
            if (existingRecord.isPresent() && isSysMember(existingRecord.get())) {
                return Optional.of(ImportMsgUtils.isSysMember());
            }
        }

        if (DISABLE_ADDCHILD_ENTITIES.contains(entityName)) {
            Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
            // 新增场景：父成员是系统成员，且无子成员
            if (parent.isPresent() && isSysMember(parent.get()) && parent.get().getBoolean("isleaf")) {
                return Optional.of(ImportMsgUtils.notAllowAppendChildForSysMember());
            }
        }

        return Optional.empty();
    }

    private boolean isSysMember(DynamicObject existingRecord) {
        // A member counts as a system member when its issysmember value equals the SYSMEM index.
        return DimMemTypeEnum.SYSMEM.getIndex() == existingRecord.getInt("issysmember");
    }
}
