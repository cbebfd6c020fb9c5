/*
 * Input transfer component for bcm_auth_info that, after the inherited non-key property handling,
 * remaps ids held in head-level simple properties whose names start with level. Those ids refer to
 * bcm_flowstep records. Each non-empty, non-zero value is looked up in the PKExchanger and
 * replaced with the converted new flow step id. The lookup locates the record by its original
 * primary key. Entry instances collect the level properties but change nothing.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 控制策略方案
 */
@TransferComponent(entityNumber = "bcm_auth_info")
public class AuthInfoInputComponent extends CommonBillInputComponent {

    public AuthInfoInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // The base class runs before the level ids are remapped, so any level value it touched is
        // then mapped to a flow step key.
        super.updateEntityNonPKProps();
        // level属性指向流程状态表,需要重新调整level属性指向
        // 查询需要替换的属性,属性名以level开头
        Set<IDataEntityProperty> levelProps = entityType.getProperties().stream()
                .filter(x -> x instanceof ISimpleProperty && !x.isDbIgnore() && x.getName().startsWith("level"))
                .collect(Collectors.toSet());
        // Level ids are rewritten only on the bill head; for entry instances this method adds
        // nothing beyond the inherited processing.
        if (!entityName.isBillEntry()) {
            iteratorBatchProcess(obj -> {
                DynamicObject bill = obj;
                // The record's current primary key is the new key, so getOldPK maps it back to the
                // source key, and the locator built from it names this record in the source data.
                String originPk = pkExchanger.getOldPK(Optional.of(entityName),bill.getPkValue().toString(), true);
                RecordLocator recordLocator = new RecordLocator(entityName, "id", originPk);
                levelProps.forEach(levelProp -> {
                    String originLevelId = bill.getString(levelProp);
                    // An empty value or 0 means no flow step is referenced, so that property keeps
                    // its value and no lookup is made.
                    if(StringUtils.isEmpty(originLevelId) || "0".equals(originLevelId)){
                        return;
                    }
                    // Naming bcm_flowstep as the target entity tells the exchanger which mapping
                    // to resolve the old level id against; the result goes through the inherited
                    // defaultIdConverter before it is stored.
                    Object newPropValue = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_flowstep")), originLevelId, true);
                    bill.set(levelProp, defaultIdConverter.apply(newPropValue));
                });
            });
        }
    }
}
