/*
 * Maps the keys that bcm_papertemplate records and their entries point at, when a model is
 * transferred. It also rewrites member ids stored inside each template's serialized spreadsheet
 * data. updateEntityReferPK builds the set of reference properties from the entity's base-data
 * properties, plus fixed extras chosen by entity name. For each value it picks the referenced
 * entity and asks the PKExchanger for the new key. Member and fixed-value references take their
 * entity from the member model of their dimension in the target model. For header records,
 * updateEntityNonPKProps turns the data JSON into a SpreadManager, maps each cell's membid, and
 * writes the JSON back.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.UserProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.UserObject;

@TransferComponent(entityNumber = "bcm_papertemplate")
public class PapertemplateInputComponent extends CommonBillInputComponent {
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(PapertemplateInputComponent.class);
    /**
     * Reference fields that are not declared as base-data properties, so they are added to the
     * exchange set by hand depending on which entity is being handled.
     */
    private static final String COMMENBID = "commembid";
    private static final String MEMBER_ID ="memberid";
    private static final String PROPERTY_ID = "propertyid";
    private static final String FIXVALUE_ID ="fixvalueid";
    private static final String CVT_BEFORE_CURRENCY = "cvtbeforecurrency";

    public PapertemplateInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
                                   List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        // Maps each property name to its reference property; by default only names found both here
        // and on the record type are exchanged.
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        // get(0) needs a non-empty batch, and the first record's type stands for every record in
        // it.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        if ("commembentry".equals(entityType.getName())) {
            exchangeSimpleProps.add(COMMENBID);
        }
        if("dimscope".equals(entityType.getName())) {
            // 维度范围分录补充成员、属性、固定值属性
            exchangeSimpleProps.add(MEMBER_ID);
            exchangeSimpleProps.add(PROPERTY_ID);
            exchangeSimpleProps.add(FIXVALUE_ID);
        }
        // 报表模板中存在折算前币种成员属性
        if("bcm_papertemplate".equals(entityType.getName())){
            exchangeSimpleProps.add(CVT_BEFORE_CURRENCY);
        }
        // The target model's dimensions, found by its show number, give the member model entity
        // for each dimension id.
        String shownumber = transferContext.getTargetModelShowNumber();
        QFilter qf = new QFilter("model.shownumber","=",shownumber);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, membermodel", qf.toArray());
        // With no dimensions in the target model the method returns before the loop, so no
        // reference at all is exchanged, not even ones unrelated to dimensions.
        if (CollectionUtils.isEmpty(dims)) {
            return;
        }
        // Duplicate ids keep the first member model: two rows with id 5 and models A and B give 5
        // -> A.
        Map<Long, String> dimMap = dims.stream().collect(Collectors.toMap(x -> x.getLong("id"), y->y.getString("membermodel"), (v1, v2)->v1));
        // Current user's id, written into user references that should not keep the source user.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        iteratorBatchProcess(obj -> {
            DynamicObject x = obj;
            Object newPk = x.get(pkProp);
            // The record's key in the source model; together with each property name it locates
            // the mapping for that referenced value.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                // Unset references are skipped: null, a Long 0, or an empty string.
                if (Objects.isNull(oldPk) || (oldPk instanceof Long && (Long) oldPk == 0L)|| (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString()))) {
                    continue;
                }
                IDataEntityProperty referProp = null;
                String propEntityName = null;
                // commembid names its target entity in the record's own comentitysign field.
                if(COMMENBID.equals(referIdProp)){
                    referProp = new BasedataProp();
                    propEntityName = x.getString("comentitysign");
                }else if(MEMBER_ID.equals(referIdProp) || FIXVALUE_ID.equals(referIdProp)){
                    // 按维度的成员模型确定引用实体
                    long dimension = x.getLong("dimension_id");
                    // A nonzero dimension picks the entity from dimMap, and referProp stays null.
                    // A zero dimension means the value is treated as an enumeration value instead.
                    if(dimension != 0L){
                        propEntityName = dimMap.get(dimension);
                        // 维度id未在目标模型中找到时，先转换维度id再查找
                        if (StringUtils.isEmpty(propEntityName)) {
                            // This fallback exchanges the dimension id against the dimension
                            // mapping and then looks the new id up in the map of long ids.
                            // A null entity name here would fail at the prefix check below.
                            Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension")), String.valueOf(dimension), false);
                            propEntityName = Objects.isNull(newPK) ? null : dimMap.get(Long.parseLong(newPK.toString()));
                        }
                    }else {
                        referProp = new BasedataProp();
                        propEntityName = "bcm_enumvalue";
                    }
                }else if(PROPERTY_ID.equals(referIdProp)){
                    referProp = new BasedataProp();
                    propEntityName = "bcm_definedpropertyvalue";
                }else if(CVT_BEFORE_CURRENCY.equalsIgnoreCase(referIdProp)){
                    referProp = new BasedataProp();
                    propEntityName = "bcm_currencymembertree";
                }else{
                    // Default case: the declared base-data property supplies the referenced entity
                    // through getBaseEntityId.
                    referProp = referPropMap.get(referIdProp);
                    propEntityName = ((BasedataProp) referProp).getBaseEntityId();
                }

                // Reports whether the inherited overload handled the property; everything below
                // runs only when it returns false.
                boolean isProccessed = updateEntityReferPK(entityName, x, originPk, referIdProp, referProp, propEntityName);

                if (!isProccessed) {
                    // Entities without the bcm_ prefix are never sent to the exchanger; each
                    // branch here ends in continue, either leaving the value or setting the
                    // current user.
                    if (!propEntityName.startsWith("bcm_")) {
                        // 交换用户idProp
                        if (referProp instanceof UserProp) {
                            // 创建人，修改人记为当前用户
                            if (referProp instanceof CreaterProp || referProp instanceof ModifierProp) {
                                x.set(referIdProp, curUserId);
                                continue;
                            }
                            if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                                x.set(referIdProp, curUserId);
                            }
                        } 
                        else if("bos_org".equals(propEntityName) && (Long)oldPk == 100000L ){
                            // 公司单独处理
                            continue;
                        } else if("bos_user".equals(propEntityName)){
                            // 本地复制时忽略
                            if(transferContext.getTransferType() == ModelTransferType.LOCAL_COPY){
                                continue;
                            }
                            x.set(referIdProp, curUserId);
                        }
                        continue;
                    }
                    // The guide menu's menu_id keeps its source value.
                    if ("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
                        continue;
                    }
                    Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true);
                    // When the dimension lookup gives null, empty or "0", the key is looked up
                    // again under bcm_dimension_ext and that result is stored as it is.
                    if(propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString())) ){
                        // 维度未转换时，按维度扩展实体转换
                        x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension_ext")), x.get(referIdProp).toString(), true));
                        continue;
                    }
                    // The mapping is looked up again and stored; for example, old member 7001
                    // mapped to 9001 sets the property to 9001.
                    x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
                }
            }
        }); 
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Entries are skipped; only header records have their data JSON rewritten.
        if (!entityName.isBillEntry()) {
            // 更新data里面的id
            ISimpleProperty pkProperty = entityType.getPrimaryKey();
            iteratorBatchProcess(obj -> {
                DynamicObject x = obj;
                // Records with empty data are left as they are; otherwise the field is replaced by
                // the re-serialized SpreadManager after its cells are mapped.
                if (StringUtils.isNotEmpty(x.getString("data"))) {
                    SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("data"));
                    transSpreadManagerId(pkProperty, x, spreadManager);
                    x.set("data", JsonSerializerUtil.toJson(spreadManager));
                }
            });
        }
    }
    
    /**
     * 转换表格数据中单元格的成员id
     */
    private void transSpreadManagerId(ISimpleProperty pkProperty, DynamicObject x,
                                      SpreadManager spreadManager) {
        Object newPk = x.get(pkProperty);
        // The source key, recovered from the current key, and the primary key's name form one
        // locator shared by every cell of this record.
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        // Only the first sheet of the book is scanned, and a null book leaves the data unchanged.
        if (spreadManager.getBook() != null) {
            spreadManager.getBook().getSheet(0).getTable().forEach(table -> table.forEach(cell -> {
                if (cell != null) {
                    UserObject userObject = cell.getUserObject();
                    Object membid = userObject.get("membid");
                    // Cells with no membid or with 0 have nothing to map.
                    if (membid == null || ((Long) membid) == 0L) {
                        return;
                    }
                    // Each cell names its own member entity in entitysign, so cells on one sheet
                    // may map against different entities.
                    EntityName entityName = new EntityName((String) userObject.get("entitysign"));
                    Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(entityName), String.valueOf(membid), true);
                    // A missing mapping leaves the old membid in place; a found one is stored as a
                    // Long, so "9001" becomes 9001L.
                    if (scopeIdValue != null) {
                        userObject.put("membid", Long.parseLong(scopeIdValue.toString()));
                    }
                }
            }));
        }
    }
}
