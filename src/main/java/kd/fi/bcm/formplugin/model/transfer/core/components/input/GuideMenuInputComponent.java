/*
 * Handles guide-menu records in a transfer. updateEntityReferPK runs the inherited reference step
 * and then remaps the classification field to template-catalog keys. saveData works on header
 * records only. It maps each menu's key back to its source key, looks up the id the PKExchanger
 * holds for the matching bcm_guidemenuperm record, re-keys the menu and its parent_id with it,
 * deletes existing rows with those ids and saves the batch. Bill entries are not written by this
 * component's saveData.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_guidemenu")
public class GuideMenuInputComponent extends CommonBillInputComponent {
    /**
     * Entity whose key map supplies the new ids for menus and their parents in saveData.
     */
    private final static EntityName _guideMenuPermEntity = new EntityName("bcm_guidemenuperm");
    private final static EntityName _guideMenuEntity = new EntityName("bcm_guidemenu");
    public GuideMenuInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries){
        super(transferContext, entityName, pkExchanger, billOrEntries);

    }

    @Override
    public int getSaveOrder(){
        // Fixed save order of 1000 instead of the inherited value.
        return 1000;
    }

    @Override
    public void updateEntityReferPK(){
        super.updateEntityReferPK();
        iteratorBatchProcess(item -> {
            DynamicObject entity = item;
            if (!entityName.isBillEntry()) {
                String classification = entity.getString("classification");
                // Only header records are handled here. A classification of null or "-1" is kept,
                // and the lookup locator carries an empty source key.
                if(null != classification && !"-1".equals(classification)) {
                    entity.set("classification", pkExchanger.getNewPK(new RecordLocator(entityName, "classification", ""),
                            Optional.of(new EntityName("bcm_templatecatalog")), entity.get("classification").toString(), true));
                }
            }
        });
    }

    @Override
    public void saveData() {
        // Nothing to write for an empty batch, which also keeps the get(0) calls below from
        // running on no data.
        if(this.billOrEntries.isEmpty())
            return;
        if(!entityName.isBillEntry()) {
            List<Object> ids = new ArrayList<>(16);
            List<DynamicObject> refershDys = this.billOrEntries.stream().map(x ->{
                //获取该菜单在"参数->菜单"的新id
                String originGuidMenuPk = pkExchanger.getOldPK(Optional.of(_guideMenuEntity), x.getValue().getPkValue().toString(), true);
                RecordLocator recordLocator = new RecordLocator(_guideMenuEntity, "id", originGuidMenuPk);
                // The permission-menu id is looked up from the menu's source key. When none is
                // found, the record is saved under its own id and is not added to the delete list.
                Object guideMenuPermNewId = pkExchanger.getNewPK(recordLocator, Optional.of(_guideMenuPermEntity), originGuidMenuPk, false);
                if (Objects.isNull(guideMenuPermNewId) || StringUtils.isEmpty(guideMenuPermNewId.toString())) {
                    return x.getValue();
                }
                DynamicObjectType menuGuidType = x.getValue().getDynamicObjectType();
                // The record is edited in place, so the object returned is the same one held by
                // the wrapper.
                DynamicObject cachedMenuDy = x.getValue();
                cachedMenuDy.set("id", guideMenuPermNewId);
                ids.add(guideMenuPermNewId);
                for (String prop: EntityPropertyParseHelper.listExportProps(menuGuidType)){
                    if(prop == menuGuidType.getPrimaryKey().getName()){
                        continue;
                    }
                    Object propValue = x.getValue().get(prop);
                    if(Objects.isNull(propValue)){
                        continue;
                    }
                    //修改该菜单父节点在"参数->菜单"的新id
                    if("parent_id".equals(prop) && !"0".equals(propValue.toString()) ) {
                        String _parentGuideMenuPk = propValue.toString();
                        String _originParentGuidMenuPk = pkExchanger.getOldPK(Optional.of(_guideMenuEntity), _parentGuideMenuPk, true );
                        RecordLocator curRecordLocator = new RecordLocator(_guideMenuEntity, "parent_id", originGuidMenuPk);
                        Object _parentGuideMenuNewId =pkExchanger.getNewPK(curRecordLocator,Optional.of(_guideMenuPermEntity),_originParentGuidMenuPk, false );
                        if(Objects.isNull(_parentGuideMenuNewId) || StringUtils.isEmpty(_parentGuideMenuNewId.toString())){
                            cachedMenuDy.set("parent_id", propValue);
                            continue;
                        }
                        cachedMenuDy.set("parent_id",_parentGuideMenuNewId);
                    }
                }
                return cachedMenuDy;
            }).collect(Collectors.toList());
            // Rows with the new ids are deleted before the save, so the batch is written under
            // those ids. Both calls use the first record's type for every record, and the save is
            // told not to update the modify date.
            DeleteServiceHelper.delete(refershDys.get(0).getDynamicObjectType(), ids.toArray());
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            BusinessDataWriter.save(refershDys.get(0).getDynamicObjectType(),refershDys.toArray(new DynamicObject[]{}),op);
        }


    }

}
