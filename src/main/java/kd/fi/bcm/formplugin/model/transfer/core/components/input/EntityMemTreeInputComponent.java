/*
 * Imports entity member tree data after the inherited non-key property handling. For change-record
 * entry rows, it converts numeric change type codes "1" to "10" into values of
 * OrgBizChangeTypeEnum. Rows of other entries or of the main bill get only the inherited handling.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 公司成员模型数据输入组件
 *
 */
@TransferComponent(entityNumber = "bcm_entitymembertree")
public class EntityMemTreeInputComponent extends CommonBillInputComponent {

    public EntityMemTreeInputComponent(TransferContext transferContext, EntityName entityName,
                                       PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     变更记录分录的变更类别转换
     */
    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
       // Only bill entry rows of the bizchangerds entry carry a changetype to convert.
       if (entityName.isBillEntry() && "bizchangerds".equals(entityName.getEntryName())) {
            iteratorBatchProcess(entity -> {
                mappingChangeTypeOld2New(entity);
            });
        }
    }

    // 将旧版变更类别编码转换为新枚举值
    private void mappingChangeTypeOld2New(DynamicObject x) {
        String changetype = x.getString("changetype");
        // Null or empty codes are skipped. A code outside 1 to 10 falls through the switch and is
        // written back unchanged.
        if (StringUtils.isNotEmpty(changetype)) {
            switch (changetype) {
                case "1":
                    // Example: a row with changetype "4" is set to the value of
                    // OrgBizChangeTypeEnum.liquidationDisposal.
                    changetype = OrgBizChangeTypeEnum.initNewlyAdded.getValue();
                    break;
                case "2":
                    changetype = OrgBizChangeTypeEnum.mergerNewlyAdded.getValue();
                    break;
                case "3":
                    changetype = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue();
                    break;
                case "4":
                    changetype = OrgBizChangeTypeEnum.liquidationDisposal.getValue();
                    break;
                case "5":
                    changetype = OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue();
                    break;
                case "6":
                    changetype = OrgBizChangeTypeEnum.sameControlDisposal.getValue();
                    break;
                case "7":
                    changetype = OrgBizChangeTypeEnum.disable.getValue();
                    break;
                case "8":
                    changetype = OrgBizChangeTypeEnum.newAdd.getValue();
                    break;
                case "9":
                    changetype = OrgBizChangeTypeEnum.newSetMergeEnable.getValue();
                    break;
                case "10":
                    changetype = OrgBizChangeTypeEnum.newSetMergeDisable.getValue();
                    break;
            }
            // The set happens for every non-empty code, including unmatched ones, which keep their
            // value.
            x.set("changetype", changetype);
        }
    }
}
