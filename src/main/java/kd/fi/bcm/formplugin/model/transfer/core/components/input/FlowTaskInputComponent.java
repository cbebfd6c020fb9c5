/*
 * Writes bcm_flowtask records during transfer. It runs the inherited non-key property step first.
 * It then points each task's bizid at the key the same transfer gave to the matching
 * bcm_mergecontrolstatus record. The lookup uses the PKExchanger's per-entity key map, so it
 * depends on that map holding entries for bcm_mergecontrolstatus.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 流程任务写入组件
 *
 */
@TransferComponent(entityNumber = "bcm_flowtask")
public class FlowTaskInputComponent extends CommonBillInputComponent {

    public FlowTaskInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // 根据和并控制表里的mergecontrolstatus修改bizid
        Map<String, String> mergecontrolPkMap = this.getPkExchanger().getEntityPkMap().get(new EntityName("bcm_mergecontrolstatus"));
        iteratorBatchProcess(item -> {
            DynamicObject entity = item;
            // With no map, the candidate is "0". With a map but no entry for this bizid, it is
            // null. bizid is overwritten only when LongUtil.isvalidLong accepts the candidate;
            // otherwise the record keeps its value.
            String bizid = Objects.nonNull(mergecontrolPkMap) ? mergecontrolPkMap.get(entity.getString("bizid")): "0";
            if (LongUtil.isvalidLong(bizid)) {
                entity.set("bizid", bizid);
            }
        });

    }
}
