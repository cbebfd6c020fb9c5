/*
 * Import-side component for analysis-helper bills that runs the inherited reference remapping,
 * then fixes ids stored in plain fields. Rows of the anaysisdimrange entry hold a member id in
 * dimrangevalue, and dimentity names that member's entity. Other rows hold "dimensionId/suffix"
 * text in anaysisdim. Modify-date properties are then overwritten with each row's create time.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.ModifyDateProp;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.lang3.StringUtils;

@TransferComponent(entityNumber = "bcm_analysishelper")
public class AnalysiShelperInputComponent extends CommonBillInputComponent {

    public AnalysiShelperInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        // Runs first, so generic references are remapped before the text-encoded ids below.
        super.updateEntityReferPK();
        if (entityName.isBillEntry() && "anaysisdimrange".equals(entityName.getEntryName())) {
            iteratorBatchProcess(x -> {
                long dimrangevalue = x.getLong("dimrangevalue");
                String dimentity = x.getString("dimentity");
                if (StringUtils.isNotEmpty(dimentity)) {
                    // The target entity comes from the row's own dimentity, so each row may map
                    // into a different member table. An empty dimentity leaves the value
                    // untouched.
                    Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, "anaysisdim", dimrangevalue), Optional.of(new EntityName(dimentity)), String.valueOf(dimrangevalue), true);
                    // Only a non-empty, non-zero new PK replaces the value; a missing mapping
                    // keeps the source id.
                    if (newPK != null && StringUtils.isNotEmpty(newPK.toString()) && Long.parseLong(newPK.toString()) != 0) {
                        x.set("dimrangevalue", newPK);
                    }
                }
            });
        } else {
            iteratorBatchProcess(x -> {
                String anaysisdim = x.getString("anaysisdim");
                if (StringUtils.isNotEmpty(anaysisdim) && anaysisdim.contains("/")) {
                    // Example: "123/T" with 123 mapped to 456 becomes "456/T". Only the part
                    // before the first slash is remapped, and text without a slash is kept.
                    String[] dimInfo = anaysisdim.split("/");
                    String dimId = dimInfo[0];
                    String memberTable = dimInfo[1];
                    Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, "anaysisdim", dimId), Optional.of(new EntityName("bcm_dimension")), dimId, true);
                    if (newPK != null && StringUtils.isNotEmpty(newPK.toString()) && Long.parseLong(newPK.toString()) != 0) {
                        x.set("anaysisdim", newPK + "/" + memberTable);
                    }
                }
            });
        }
    }
    //修改时间设为创建时间
    @Override
    public void updateEntityNonPKProps() {
        List<ISimpleProperty> simpleProps = entityType.getProperties().stream().filter(x -> x instanceof ISimpleProperty && !x.isDbIgnore())
                .map(x -> (ISimpleProperty) x).collect(Collectors.toList());
        // This override does not call super, so no other non-PK property is updated here.
        // dateProps is built once from the non-ignored simple properties.
        List<ISimpleProperty> dateProps = simpleProps.stream().filter(x -> x instanceof ModifyDateProp).collect(Collectors.toList());
        iteratorBatchProcess(x -> {
            dateProps.forEach(dp -> x.set(dp, x.getDate("createtime")));
        });
    }
}
