/*
 * Remaps ids on transferred report adjustment bills so they point at records in the target.
 * Template catalog references are swapped through the PK exchanger. Head records are handled
 * without calling the base class: spreadjson and data are cleared, the checkrecord link is
 * remapped, and an audited status is reset when OLAP data is not being transferred. For entry
 * rows, the base update runs first. commembentry rows then get their member ids remapped in the
 * entity named by their dimension's membermodel. spreadmembentry rows go through
 * replaceMemberIdProp.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
        entityNumber = "bcm_rptadjust"
)
public class RptAdjustInputComponent extends CommonBillInputComponent {
    public RptAdjustInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
        // The check is a substring test, so a property named bcm_templatecatalog or
        // templatecatalog takes this branch.
        if ("bcm_templatecatalog".contains(basedataProp.getName())) {
            String oldTempateCatalogId = dynamicObject.getString(referIdPropName);
            // The bill's original id and the old catalog id identify the reference, and the
            // property's own entity names the table to look in.
            Object newTemplateCatId =
                    pkExchanger.getNewPK(new RecordLocator(entityName, "id", dyOriginPk), Optional.of(new EntityName(propEntityName)), oldTempateCatalogId, false);
            // A null or empty result leaves the old id in place, and true is returned in both
            // cases.
            if (Objects.nonNull(newTemplateCatId) && StringUtils.isNotEmpty(newTemplateCatId.toString())) {
                dynamicObject.set(referIdPropName, newTemplateCatId);
            }
            return true;
        }
        return false;
    }


    @Override
    public void updateEntityNonPKProps() {
            // Head records take this branch only.
            if (!entityName.isBillEntry()) {
                iteratorBatchProcess(obj -> {
                    DynamicObject x = obj;
                    x.set("spreadjson", null);
                    x.set("data", null);
                    Object checkrecord = x.get("checkrecord");
                    // A null checkrecord stays null; otherwise it is replaced with the exchanger's
                    // result, which is stored even if null.
                    if (!Objects.isNull(checkrecord)) {
                        // Shadows the entityName field within the lambda, so the locator targets
                        // bcm_checkrecord.
                        EntityName entityName = new EntityName("bcm_checkrecord");
                        Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName, "id", checkrecord), Optional.of(entityName), checkrecord.toString(), true);
                        x.set("checkrecord", newPk);
                    }

                    // When OLAP data is transferred, the audited status is kept as is.
                    if (!getTransferContext().isTransferOLAPData() &&
                            RptAdjustStatusEnum.AUDIT.status().equals(x.getString("status"))) {
                        // 审核状态需要改为暂存
                        x.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                    }
                });
                // Returning here means super.updateEntityNonPKProps runs only for entry rows.
                return;
            }
            super.updateEntityNonPKProps();
            if (entityName.getEntryName().equals("commembentry")) {
                // Gathers the distinct non-null, non-zero dimension ids of all rows, so one query
                // covers the whole batch.
                Set<Long> collect = getBillOrEntries().stream().filter(x -> !Objects.isNull(x.getValue().get("comdimension_id")) &&
                        0 != x.getValue().getLong("comdimension_id")).map(x -> x.getValue().getLong("comdimension_id")).collect(Collectors.toSet());
                QFilter qf = new QFilter("id", "in", collect);
                // Each dimension's membermodel names the entity in which its members are looked
                // up.
                DynamicObjectCollection results = QueryServiceHelper.query("bcm_dimension", "id,membermodel", qf.toArray());
                Map<Long, String> idToTab = new HashMap<>(16);
                for (DynamicObject dy : results) {
                    idToTab.put(dy.getLong("id"), dy.getString("membermodel"));
                }

                iteratorBatchProcess(obj -> {
                    DynamicObject x = obj;
                    ISimpleProperty pkProperty = entityType.getPrimaryKey();
                    IDataEntityProperty memberIdProp = entityType.getProperties().get("commembid");
                    Object newPk = x.get(pkProperty);
                    // The row's current key is mapped back through getOldPK, and that value is
                    // used to locate the row.
                    String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                    String memberIdValue = x.getString(memberIdProp);
                    // Empty, 0 and -1 member ids carry no member to remap and are left unchanged.
                    if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
                        return;
                    }
                    String comentitysign = idToTab.get(x.getLong("comdimension_id"));
                    // Rows whose dimension was not found, or has no membermodel, keep their old
                    // member id.
                    if (StringUtils.isEmpty(comentitysign)) {
                        return;
                    }
                    RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
                    // For example, a row whose comdimension_id maps to membermodel X has its
                    // commembid looked up in entity X.
                    Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName(comentitysign)), memberIdValue, true);
                    x.set(memberIdProp, defaultIdConverter.apply(newMemberIdValue));
                });
            } else if (entityName.getEntryName().equals("spreadmembentry")) {
                iteratorBatchProcess(obj -> {
                    DynamicObject x = obj;
                    replaceMemberIdProp(x, "spreadmembid");
                });
            }
    }

}
