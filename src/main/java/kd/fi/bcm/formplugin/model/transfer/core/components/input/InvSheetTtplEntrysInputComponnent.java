/*
 * Rewrites the reference fields of imported records so that they point at records in the target
 * model. It first builds the set of property names that exist on the record type and also appear
 * in the entity type's referenced-property map. For the invelimtplentry entry it adds the two
 * rule-expression fields to that set. It then visits each record through iteratorBatchProcess and
 * maps the record's current primary key back to its source key with pkExchanger. That source key
 * locates every exchange, so each non-blank reference is replaced by the new key that pkExchanger
 * returns, while references to entities outside the bcm_ prefix are set to the current user or
 * kept.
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
 * 模板规则字段处理
 */
@TransferComponent(entityNumber = "bcm_invsheetttplentrys")
public class InvSheetTtplEntrysInputComponnent extends CommonBillInputComponent {

    /**
     * Rule-expression fields are not in the referenced-property map, so they are added to the
     * exchange set by hand, and their values are exchanged as keys of bcm_structofextend.
     */
    private static final String RULE_EXPR = "ruleexpr";
    private static final String RULE_EXPR_DEPT = "ruleexprdept";

    public InvSheetTtplEntrysInputComponnent(TransferContext transferContext, EntityName entityName,
                                      PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        // The record type comes from the first record, so billOrEntries must not be empty;
        // otherwise get(0) throws.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        // Keeps only names present on both sides. For example, type properties {id, org, name} and
        // referenced props {org, creator} leave {org}.
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        // 模板规则字段
        if(entityName.getEntryName().equals("invelimtplentry")){
            exchangeSimpleProps.add(RULE_EXPR);
            exchangeSimpleProps.add(RULE_EXPR_DEPT);
        }
        // The current user id is parsed once, before the loop, and is reused for every user
        // reference that gets reset.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        iteratorBatchProcess((x) -> {
            DynamicObject dynObj = x;
            Object newPk = dynObj.get(pkProp);
            // Each locator below is keyed by this source-side key, so every exchange is tied to
            // the record it came from.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = dynObj.get(referIdProp);
                // Null, a Long zero and an empty string mean there is no reference to exchange. A
                // string "0" is not skipped here.
                if (Objects.isNull(oldPk) ||
                        ((oldPk instanceof Long) && 0 == (Long)oldPk) ||
                        ((oldPk instanceof String) && StringUtils.isEmpty(oldPk.toString()))) {
                    continue;
                }
                String propEntityName = null;
                // 处理模板规则字段
                if(RULE_EXPR.equals(referIdProp) || RULE_EXPR_DEPT.equals(referIdProp)){
                    // 没选择 不处理
                    if(!"bn".equals(dynObj.getString(referIdProp))){
                        // A value of "bn" is left untouched; any other value is exchanged. The
                        // continue afterwards runs in both cases, so these two fields never reach
                        // the basedata cast below, where a missing map entry would fail on
                        // getBaseEntityId.
                        propEntityName = "bcm_structofextend";
                        dynObj.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), dynObj.get(referIdProp).toString(), true));
                    }
                    continue;
                }

                IDataEntityProperty basedataProp = referPropMap.get(referIdProp);
                // The cast assumes every entry of referPropMap that reaches this point is a
                // BasedataProp.
                propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();

                // References outside bcm_ are not exchanged. Creator and modifier fields always
                // take the current user, and other user fields take it unless the transfer is
                // LOCAL_COPY. bos_org with id 100000 is kept, a bos_user reference takes the
                // current user outside LOCAL_COPY, and any other entity keeps its old value. The
                // bos_org test casts the old value to Long.
                if (!propEntityName.startsWith("bcm_")) {
                    // 用户字段使用当前用户id
                    if (basedataProp instanceof UserProp) {
                        //如果是新建、修改人
                        if (basedataProp instanceof CreaterProp|| basedataProp instanceof ModifierProp) {
                            dynObj.set(referIdProp, curUserId);
                        }else if(transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            dynObj.set(referIdProp, curUserId);
                        }
                    } else if ("bos_org".equals(propEntityName) && (Long) oldPk == 100000L) {
                        //skip
                    } else if ("bos_user".equals(propEntityName)) {
                        if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            dynObj.set(referIdProp, curUserId);
                        }
                    }
                    continue;//非bcm_开头的ref不做主键交换
                }
                // 跳过基础导航菜单
                if ("bcm_guidemenu".equals(entityName.getMainEntityName())
                        && "menu_id".equals(referIdProp)) {
                    // For bcm_guidemenu, menu_id keeps its old value instead of being exchanged.
                    continue;
                }
                // The new key is looked up by (entity, property, source key), with propEntityName
                // as the target entity and the old value as a string.
                dynObj.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), dynObj.get(referIdProp).toString(), true));
            }
        });
    }
}
