/*
 * Transfer handler for bcm_pageselect records. It runs the inherited non-key property update
 * first. It then walks every record in the batch and rewrites the record's member reference
 * through replaceMemberIdProp.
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
 * 显示维度组件处理器。
 */
@TransferComponent(entityNumber = "bcm_pageselect")
public class PageSelectInputComponent extends CommonBillInputComponent {

    public PageSelectInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // The inherited update still runs in full, and the member rewrite is added after it rather
        // than in its place.
        super.updateEntityNonPKProps();
        // 重置member成员属性
        iteratorBatchProcess(obj -> replaceMemberIdProp(obj,"member"));
    }
}
