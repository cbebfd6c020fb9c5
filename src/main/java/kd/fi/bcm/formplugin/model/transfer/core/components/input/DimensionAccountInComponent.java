/*
 * Runs the inherited reference remapping first. For dm_entry rows it then rewrites the member ids
 * embedded as JSON in the dm_val column so they match the target model. Other entries get only the
 * inherited behaviour.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 科目成员模型数据输入组件
 *
 */
@TransferComponent(entityNumber = "bcm_accountmembertree")
public class DimensionAccountInComponent extends CommonBillInputComponent{

    public DimensionAccountInComponent(TransferContext transferContext, EntityName entityName,
                                       PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK(){
        // Inherited remapping runs first, so ordinary reference columns are already converted
        // before the JSON pass.
        super.updateEntityReferPK();
        ISimpleProperty pkProp = entityType.getPrimaryKey();
        // The JSON pass applies only when this component is handling the dm_entry entry.
        if("dm_entry".equals(entityName.getEntryName())){
            iteratorBatchProcess(entity -> {
                DynamicObject x = entity;
                Object pk = x.get(pkProp);
                String value = x.getString("dm_val");
                List<Map<String, Object>> dataList = null;
                if(StringUtils.isNotEmpty(value)){
                    // dm_val holds a JSON array of objects. A null or empty value is skipped and
                    // left untouched.
                    dataList = JacksonUtils.fromJson(value, new TypeReference<List<Map<String, Object>>>(){
                    });
                    for(Map<String, Object> item : dataList){
                        String idPropValue = (String)item.get("id");
                        if(StringUtils.isNotEmpty(idPropValue)){
                            // Each non-empty id is swapped for the key pkExchanger gives under a
                            // locator built from this row's current key, with no target entity.
                            // Keys other than id are kept. Example: [{"id":"123","n":"a"}] becomes
                            // [{"id":<new key for 123>,"n":"a"}].
                            Object referIdReplacer = pkExchanger.getNewPK(new RecordLocator(entityName, "dm_val", pk),
                                    Optional.empty(), idPropValue, false);
                            item.put("id", referIdReplacer);
                        }
                    }
                    // The whole list is written back, even if no id changed.
                    x.set("dm_val", JacksonUtils.toJson(dataList));
                }
            });
        }
    }
}
