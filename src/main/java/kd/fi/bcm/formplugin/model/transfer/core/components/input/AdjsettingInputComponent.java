/*
 * Remaps the foreign keys of imported adjustment-setting records and their entryentity rows,
 * turning source ids into target ids through the PKExchanger. updateEntityReferPK collects the
 * reference properties present on the records, adds templateid for the bill and debit/credit for
 * entry rows, then walks every record in batches. For each non-empty reference it first offers the
 * inherited hook. It then either keeps the value, resets a user reference to the current user, or
 * looks up the new PK for bcm_ entities, falling back to bcm_dimension_ext for dimensions.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.UserProp;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_adjsetting")
public class AdjsettingInputComponent extends CommonBillInputComponent {

    /**
     * Names forced into the remap set, since retainAll below may have dropped them.
     */
    private static final String TEMPLATE_ID = "templateid";
    private static final String DEBIT = "debit";
    private static final String CREDIT = "credit";

    public AdjsettingInputComponent(TransferContext transferContext,
                                    EntityName entityName,
                                    PKExchanger pkExchanger,
                                    List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        // Only properties that exist on the records' type and also appear in the reference map are
        // remapped. The type comes from the first record, so the list must not be empty.
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties()
                .stream().map(IMetadata::getName).collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        if ("bcm_adjsetting".equals(entityType.getName())) {
            exchangeSimpleProps.add(TEMPLATE_ID);
        }
        if ("entryentity".equals(entityType.getName())) {
            exchangeSimpleProps.add(DEBIT);
            exchangeSimpleProps.add(CREDIT);
        }
        // Read once before the loop. getUserId must hold a numeric string, or parseLong throws.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        iteratorBatchProcess(x -> {
            Object newPk = x.get(pkProp);
            // Old PK of the record itself, used as the locator key for every reference it holds.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Null, 0L and empty-string references are skipped everywhere. Because && binds
                // tighter than ||, the "Bn()" string is skipped only on entryentity rows.
                if (Objects.isNull(oldPk) || ((oldPk instanceof Long && ((Long) oldPk) == 0))
                        || (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString()))
                        || (oldPk instanceof String && "Bn()".equals(oldPk)) && "entryentity".equals(entityType.getName())) {
                    continue;
                }
                IDataEntityProperty basedataProp = null;
                String propEntityName = null;
                // templateid, debit and credit get a bare BasedataProp with a fixed target entity.
                // Every other name is cast to BasedataProp to read its target entity.
                if (TEMPLATE_ID.equals(referIdProp)) {
                    basedataProp = new BasedataProp();
                    propEntityName = "bcm_papertemplate";
                } else if (DEBIT.equals(referIdProp) || CREDIT.equals(referIdProp)) {
                    basedataProp = new BasedataProp();
                    propEntityName = "bcm_structofextend";
                } else {
                    basedataProp = referPropMap.get(referIdProp);
                    propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
                }
                // A true result from the overloaded hook means the reference was handled there, so
                // it is left alone.
                boolean isProccessed = this.updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp, propEntityName);
                if (isProccessed) {
                    continue;
                }
                // References to non-bcm entities are never looked up in the exchanger; they are
                // either kept or reset to the current user.
                if (!propEntityName.startsWith("bcm_")) {
                    if (basedataProp instanceof UserProp) {
                        // Creator and modifier always become the current user; other user
                        // properties do so only outside a local copy.
                        if (basedataProp instanceof CreaterProp || basedataProp instanceof ModifierProp) {
                            x.set(referIdProp, curUserId);
                            continue;
                        }
                        // 本地复制，自然映射
                        if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            x.set(referIdProp, curUserId);
                        }
                        continue;
                    }
                    // 用户基础资料在非本地复制时改为当前用户
                    if ("bos_org".equals(propEntityName) && (long) oldPk == 100000
                            || !"bos_user".equals(propEntityName)
                            || transferContext.getTransferType() == ModelTransferType.LOCAL_COPY) {
                        continue;
                    }
                    x.set(referIdProp, curUserId);
                    continue;
                } else {
                    // Guide-menu menu_id references keep their source value.
                    if ("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
                        continue;
                    }
                    List<String> fields = Arrays.asList("account_id", "audittrail_id", "dim1_id", "dim2_id", "dim3_id", "dim4_id", "dim5_id", "dim6_id",
                            "datasort_id", "multigaap_id", "changetype_id", "entity", "mycompany", "opcompany");
                    // On entry rows, these dimension and company fields keep the value 30
                    // unchanged instead of being remapped.
                    if ("entryentity".equals(entityType.getName()) && fields.contains(referIdProp) && oldPk != null && "30".equals(oldPk.toString())) {
                        continue;
                    }
                    Object newPK = this.pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true);
                    // Example: a bcm_dimension reference 123 with no mapping (null, empty or 0) is
                    // looked up again under bcm_dimension_ext, and that result is stored even if
                    // it is also empty.
                    if (propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))) {
                        x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension_ext")), x.get(referIdProp).toString(), true));
                    } else {
                        x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
                    }
                }

            }
        });
    }
}
