/*
 * Remaps the reference keys in imported default-value rows so they point at records of the target
 * model. The defaultvalueid column is also treated as a reference, and its target member tree
 * depends on the row's dimension field. updateEntityReferPK works out which columns to remap from
 * the row type and the entity's reference properties, then walks the rows in batches through
 * iteratorBatchProcess. Each column is first offered to the inherited per-property overload. Only
 * when that returns false does this class apply its own rules, which either rewrite user
 * references to the current user or look up the new key through pkExchanger.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.UserProp;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 默认引导值模型数据输入组件
 *
 */
@TransferComponent(entityNumber = "bcm_defaultvalue")
public class DefaultValueInputComponent extends CommonBillInputComponent {
    /**
     * Column holding the default member's id. It is not among the declared reference properties,
     * so it is added to the remap set by hand.
     */
    private static final String DEFAULTVALUEID = "defaultvalueid";

    public DefaultValueInputComponent(TransferContext transferContext, EntityName entityName,
                                      PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        // Reference properties of the entity, keyed by property name. A column is remapped only if
        // its name is a key here or it is DEFAULTVALUEID.
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        // The first row's type stands for all rows, so billOrEntries must hold at least one row
        // when this runs.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();

        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        // Keeps only the columns that both exist on the row type and are reference properties.
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        exchangeSimpleProps.add(DEFAULTVALUEID);

        // Read once before the loop and used to replace user references in the branches below.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());

        iteratorBatchProcess(entity -> {
            DynamicObject x = entity;
            Object newPk = x.get(pkProp);
            // Source-side key of this row, asked of pkExchanger from the row's current key. It
            // goes into each RecordLocator, so lookups are tied to this record.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Null, 0L and empty strings mean there is no reference, so the column is left as
                // it is.
                if (Objects.isNull(oldPk)) continue;
                if (oldPk instanceof Long && ((Long) oldPk) == 0L) continue;
                if (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())) continue;
                IDataEntityProperty basedataProp = null;
                String propEntityName = null;
                if (DEFAULTVALUEID.equals(referIdProp)) {
                    // A fresh BasedataProp is not a UserProp, so the user rules below never apply
                    // to this column. Its target entity is the member tree that SysDimensionEnum
                    // gives for the row's dimension number.
                    basedataProp = new BasedataProp();
                    propEntityName = SysDimensionEnum.getMemberTreemodelByNumber(x.getString("dimension"));
                } else {
                    basedataProp = referPropMap.get(referIdProp);
                    propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
                }

                // The inherited overload gets the first try. A true result means the column is
                // already handled and nothing below runs.
                boolean isProccessed = updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp, propEntityName);
                if (!isProccessed) {
                    // References to entities without the bcm_ prefix are not remapped by key.
                    // Creator and modifier become the current user, while other user properties
                    // and bos_user references do so only when the transfer type is not LOCAL_COPY.
                    // A bos_org reference of 100000 is kept. Example: a bos_user column under
                    // LOCAL_COPY keeps its old id.
                    if (!propEntityName.startsWith("bcm_")) {
                        if (basedataProp instanceof UserProp) {
                            if (basedataProp instanceof CreaterProp || basedataProp instanceof ModifierProp) {
                                //将创建人/修改人改为当前用户
                                x.set(referIdProp, curUserId);
                            } else if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                                //跨环境导入时除创建人/修改人外，其他人员类型修改为当前用户
                                x.set(referIdProp, curUserId);
                            }
                        } else if ("bos_org".equals(propEntityName) && (long) oldPk == 100000L) {
                            // 基础平台组织的组织id为100000时不处理
                        } else if ("bos_user".equals(propEntityName) && transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            //跨环境导入时，用户属性值修改为当前人
                            x.set(referIdProp, curUserId);
                        }
                        continue;
                    }
                    // A bcm_ reference is replaced by the key pkExchanger finds for the old value
                    // in the target entity, located by this entity, the column and the source row
                    // key.
                    x.set(referIdProp,
                            pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)),
                                    x.get(referIdProp).toString(), true));
                }
            }
        });
    }

    /**
     * 根据维度编码获取对应的成员树实体名
     */
    private String getDefaultValueId(String dimension) {
        String entityName = "";
        // Any number not listed below falls to the default case, bcm_userdefinedmembertree. A null
        // dimension throws NullPointerException at the switch. Example: "Year" gives
        // bcm_fymembertree.
        switch (dimension) {
            case "Entity":
                entityName = "bcm_entitymembertree";
                break;
            case "Account":
                entityName = "bcm_accountmembertree";
                break;
            case "Scenario":
                entityName = "bcm_scenemembertree";
                break;
            case "Year":
                entityName = "bcm_fymembertree";
                break;
            case "Period":
                entityName = "bcm_periodmembertree";
                break;
            case "Process":
                entityName = "bcm_processmembertree";
                break;
            case "Currency":
                entityName = "bcm_currencymembertree";
                break;
            case "AuditTrail":
                entityName = "bcm_audittrialmembertree";
                break;
            case "ChangeType":
                entityName = "bcm_changetypemembertree";
                break;
            case "InternalCompany":
                entityName = "bcm_icmembertree";
                break;
            case "MultiGAAP":
                entityName = "bcm_rulemembertree";
                break;
            case "DataSort":
                entityName = "bcm_datasortmembertree";
                break;
            default:
                entityName = "bcm_userdefinedmembertree";
                break;
        }
        return entityName;
    }
}
