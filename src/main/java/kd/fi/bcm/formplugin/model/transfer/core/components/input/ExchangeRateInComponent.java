/*
 * Remaps the reference columns of imported exchange rate rows so they point at records of the
 * target model. This includes fromid, which refers to another exchange rate row.
 * updateEntityReferPK picks the columns from the row type and the entity's reference properties,
 * adds fromid, and walks the rows in batches through iteratorBatchProcess. fromid is looked up in
 * bcm_exchagerate, and other bcm_ references are looked up in their own entity through
 * pkExchanger. References to entities without the bcm_ prefix are either left alone or set to the
 * current user, and no inherited per-property overload is consulted first.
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
 * 汇率模型数据导入组件
 *
 */
@TransferComponent(entityNumber = "bcm_exchagerate")
public class ExchangeRateInComponent extends CommonBillInputComponent {

    /**
     * Column referring to another exchange rate record. It is not a declared reference property,
     * so it is added to the remap set by hand.
     */
    private static String FROM_ID = "fromid";

    public ExchangeRateInComponent(TransferContext transferContext, EntityName entityName,
                                   PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        // The first row's type stands for all rows, so the list must hold at least one row.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();

        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        // Keeps only the columns that exist on the row type and are reference properties.
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        exchangeSimpleProps.add(FROM_ID);

        // Current user id, read once and used by the user-reference rules below.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());

        iteratorBatchProcess(entity -> {
            DynamicObject x = entity;
            Object newPk = x.get(pkProp);
            // Source-side key of this row, placed in each RecordLocator below.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Null, 0L and empty strings mean there is no reference, so the column is skipped.
                if (Objects.isNull(oldPk)) continue;
                if (oldPk instanceof Long && ((Long) oldPk) == 0L) continue;
                if (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())) continue;
                IDataEntityProperty basedataProp = null;
                String propEntityName = null;
                if (!FROM_ID.equals(referIdProp)) {
                    basedataProp = referPropMap.get(referIdProp);
                    propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
                } else {
                    // A non-empty fromid is resolved against bcm_exchagerate and then skips the
                    // rules below, since it has no property object to test.
                    propEntityName = "bcm_exchagerate";
                    x.set(referIdProp,
                            pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, originPk),
                                    Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
                    continue;
                }

                // References without the bcm_ prefix are not looked up by key. Creator and
                // modifier become the current user, while other user properties and bos_user
                // references do so only outside LOCAL_COPY. A bos_org reference of 100000 is kept,
                // and anything else is left. Example: a bos_user column in a non-LOCAL_COPY
                // transfer becomes curUserId.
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
                //导航菜单的 menu_id 不做转换
                if ("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
                    continue;
                }
                // Any other bcm_ reference is replaced by the key pkExchanger finds for the old
                // value in the referenced entity, located by this entity, the column and the
                // source row key.
                x.set(referIdProp,
                        pkExchanger.getNewPK(new RecordLocator(this.entityName, referIdProp, originPk),
                                Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
            }
        });
    }
}
