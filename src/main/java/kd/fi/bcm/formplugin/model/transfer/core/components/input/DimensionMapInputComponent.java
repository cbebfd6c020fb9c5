/*
 * Imports dimension mapping table rows and converts the isfloat flag from true/false text to 1/0,
 * after the inherited non-key property handling.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 维度映射表模型数据输入组件
 *
 */
@TransferComponent(entityNumber = "bcm_dimensionmapnew")
public class DimensionMapInputComponent extends CommonBillInputComponent {
    public DimensionMapInputComponent(TransferContext transferContext, EntityName entityName,
                                      PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // Inherited handling runs first, so the flag conversion works on the final value.
        super.updateEntityNonPKProps();
        // 将 true/false 形式的浮动标识转换为 1/0
        iteratorBatchProcess(entity -> {
            DynamicObject row = entity;
            String isfloat = row.getString("isfloat");
            // Only the exact lower-case strings are converted. Null, "1", "0" or any other text is
            // left as it is.
            if ("true".equals(isfloat)) {
                row.set("isfloat", "1");
            } else if ("false".equals(isfloat)) {
                row.set("isfloat", "0");
            }
        });
    }
}
