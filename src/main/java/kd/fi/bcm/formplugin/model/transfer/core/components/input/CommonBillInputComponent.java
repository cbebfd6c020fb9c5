/*
 * Base input step of a model transfer for one entity, or for one entry of it, whose rows are held
 * as wrapped dynamic objects and changed in place. exchangePk builds an old-to-new key map for a
 * set of keys. updatePk, updateEntityReferPK and replaceMemberIdProp look up new keys in the
 * shared PKExchanger. The last two also recover each row's old key from the exchanger, so they
 * treat the row's current key as already replaced. saveData writes the rows in batches. Subclasses
 * override these methods, isRequireSave and the protected updateEntityReferPK hook to add
 * entity-specific rules.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.UserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 通用处理逻辑
 *
 */

public class CommonBillInputComponent {
	private static final Log LOG = LogFactory.getLog(CommonBillInputComponent.class);
	protected final TransferContext transferContext;

	protected final EntityName entityName;
	protected final PKExchanger pkExchanger;
	protected final List<DynamicObjWrap> billOrEntries;

	/**
	 * Metadata type of the main entity, or of the named entry when entityName is an entry; the
	 * key, property list and date properties are all read from it.
	 */
	protected DynamicObjectType entityType;

	// 空值转化为默认值
	protected Function<Object, Object> defaultIdConverter = x -> {
		return !Objects.isNull(x) && !StringUtils.isEmpty(x.toString()) ? x : 0;
	};

	public CommonBillInputComponent(TransferContext transferContext, EntityName entityName,
			PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super();
		this.transferContext = transferContext;
		this.entityName = entityName;
		this.pkExchanger = pkExchanger;
		this.billOrEntries = billOrEntries;
		// For an entry, the main type must be a MainEntityType whose getAllEntities map contains
		// the entry name; otherwise the cast fails or entityType becomes null.
		this.entityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
		if (entityName.isBillEntry()) {
			this.entityType = (DynamicObjectType) ((MainEntityType) this.entityType).getAllEntities()
					.get(entityName.getEntryName());
		}
	}

	public int getSaveOrder() {
		return 0;
	}

	/**
	 * @Description 各个组建主键值转换，主键类型默认转换成Long
	 * @return
	 */
	public Map<String, String> exchangePk(Set<String> oldPks) {
		// A null or empty key set returns an immutable empty map, and no ids are generated.
		if (CollectionUtils.isEmpty(oldPks)) {
			return Collections.emptyMap();
		}
		ISimpleProperty pkProperty = entityType.getPrimaryKey();
		Class<?> pkPropType = pkProperty.getPropertyType();
		List<Object> newPks;
		// Primitive or Long keys get fresh global long ids, and any other key type gets generated
		// string ids; exactly one id is generated per old key.
		if (pkPropType.isPrimitive() || pkPropType == Long.class) {
			// 基本类型或者Long类型
			newPks = Arrays.stream(GlobalIdUtil.genGlobalLongIds(oldPks.size())).boxed().collect(Collectors.toList());
		} else {
			// String类型
			newPks = Arrays.asList(GlobalIdUtil.genStringIds(oldPks.size()));
		}

		Map<String, String> oldNewPkMap = new HashMap<>(oldPks.size());
		// The set is copied to an array so that position i pairs with the i-th new id, in the
		// set's iteration order; e.g. old keys {a, b} with new ids [10, 11] give a->10 and b->11.
		Object[] oldPkData = new ArrayList<>(oldPks).toArray(new Object[oldPks.size()]);
		for (int i = 0; i < oldPkData.length; i++) {
			Object oldPk = oldPkData[i];
			Object newPk = newPks.get(i);
			oldNewPkMap.put(oldPk.toString(), newPk.toString());
		}
		addDimVarPair(oldNewPkMap);

		return oldNewPkMap;
	}

	/**
	 * Only for a bill head whose entity is a system dimension member tree: each system variable id
	 * is added mapped to itself, so those ids keep their value after exchange. The merge function
	 * keeps the first entry when ids repeat.
	 */
	private void addDimVarPair(Map<String, String> oldNewPkMap) {
		// 当为系统维度时,替换系统变量ID
		Set<String> dimSigns = Arrays.stream(SysDimensionEnum.values()).map(x -> x.getMemberTreemodel())
				.collect(Collectors.toSet());
		if (!entityName.isBillEntry() && dimSigns.contains(entityName.getMainEntityName())) {
			Map<String, String> dimVarId2Id = Arrays.stream(SystemVarsEnum.values())
					.map(x -> x.getId())
					.collect(Collectors.toMap(k -> k, v -> v, (k, v) -> k));

			oldNewPkMap.putAll(dimVarId2Id);
		}
	}

	/**
	 * @Description 各个组建主键值更新，从exchangePk获取主键映射关系即可
	 */
	public void updatePk() {
		// Each row's key is replaced by the exchanger's new key for the old key, located by this
		// entity, the key property name and the old key. Every row must have a non-null key.
		ISimpleProperty pkProperty = entityType.getPrimaryKey();
		iteratorBatchProcess(e -> {
			Object oldPk = e.get(pkProperty);
			Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName, pkProperty.getName(), oldPk),
					Optional.of(entityName), oldPk.toString(), true);
			e.set(pkProperty, newPk);
		});
	}

	/**
	 * @Description 各个组建基础资料，引用的组件的主键值更新，获取传入的对象映射中的主键映射关系即可
	 */
	public void updateEntityReferPK() {
		// Only reference properties present on both the metadata type and the rows' own type are
		// rewritten. The rows' type is read from the first row, so this needs at least one row.
		Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
		DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
		ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
		Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName())
				.collect(Collectors.toSet());
		exchangeSimpleProps.retainAll(referPropMap.keySet());

		long curUserId = RequestContext.get().getCurrUserId();
		iteratorBatchProcess(x -> {

			// The row's key has already been replaced, so the old key is read back from the
			// exchanger and used in every locator for this row.
			Object newPk = x.get(pkProp);
			String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(),
					true);

			for (String referIdProp : exchangeSimpleProps) {
				Object oldPk = x.get(referIdProp);
				// References that are null, 0L or an empty string are left unchanged.
				if (Objects.isNull(oldPk) ||
						oldPk instanceof Long && (long) oldPk == 0L ||
						oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())) {
					continue;
				}
				IDataEntityProperty basedataProp = referPropMap.get(referIdProp);
				String propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
				// 各个组件自行处理特殊逻辑
				boolean isProcessed = this.updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp,
						propEntityName);
				if (isProcessed) {
					continue;
				}

				// References to bcm_ entities are remapped through the exchanger with the
				// referenced entity as the type hint; bcm_guidemenu's menu_id is kept as it is.
				if (propEntityName.startsWith("bcm_")) {
					if ("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
						continue;
					}
					Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk),
							Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true);
					// When a bcm_dimension reference yields a null, empty or "0" key, it is looked
					// up again as bcm_dimension_ext; otherwise the key found for the referenced
					// entity is stored.
					if (propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK)
							|| StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))) {// 自定义属性
						x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk),
								Optional.of(new EntityName("bcm_dimension_ext")), x.get(referIdProp).toString(), true));
					} else {
						x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk),
								Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
					}

				} else {
					// 用户处理逻辑：创建者、修改者变成当前用户，其他用户字段在非本地复制时变成当前用户
					if (basedataProp instanceof UserProp) {
						if (basedataProp instanceof CreaterProp || basedataProp instanceof ModifierProp) {
							x.set(referIdProp, curUserId);
						} else if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
							x.set(referIdProp, curUserId);
						}
					} else {
						// For other references, organization 100000 is kept and bos_user
						// references become the current user unless the transfer is LOCAL_COPY;
						// everything else keeps its old value. The cast assumes the organization
						// reference holds a Long.
						if ("bos_org".equals(propEntityName) && (long) oldPk == 100000L) {
							// 内置组织不需要处理
						} else if ("bos_user".equals(propEntityName) && transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
							x.set(referIdProp, curUserId);
						}
					}
				}
			}
		});

	}

	/**
	 * 用于更新各个组建特殊的引用字段基础资料ID
	 * 
	 * @param curEntityName - 当前单据
	 * @param dynamicObject - 当前单据数据
	 * @param dyOriginPk    - 当前单据旧ID
	 * @param referIdPropName   - 当前属性对应的ID的属性名称
	 * @param basedataProp  - 当前属性
	 * @param propEntityName- 当前属性引用的基础资料实体名称
	 */
	protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk,String referIdPropName,
			IDataEntityProperty basedataProp, String propEntityName) {
		// 各个组件自行处理特殊逻辑
		return false;
	}

	/**
	 * @Description 各个组建非主键字段的处理，包括时间字段的更新
	 */
	public void updateEntityNonPKProps() {
		//日期属性更新
		List<ISimpleProperty> simpleProps = entityType.getProperties().stream()
				.filter(x -> x instanceof ISimpleProperty && !x.isDbIgnore()).map(x -> (ISimpleProperty) x)
				.collect(Collectors.toList());
		// Only simple, non-db-ignored properties that are create or modify dates are chosen, and
		// each row gets them set to the current time.
		List<ISimpleProperty> dateProps = simpleProps.stream()
				.filter(x -> x instanceof CreateDateProp || x instanceof ModifyDateProp)
				.collect(Collectors.toList());
		iteratorBatchProcess(
				entity -> dateProps
						.forEach((java.util.function.Consumer<ISimpleProperty>) dp -> entity.set(dp, new Date())));

	}

	// 是否需要保存
	protected boolean isRequireSave() {
		// Subclasses return false to make saveData skip writing.
		return true;
	}

	public void saveData() {
		// Nothing is written when saving is disabled or there are no rows.
		if (!isRequireSave() || billOrEntries.isEmpty()) {
			return;
		}

		// 保存时不更新修改时间
		OperateOption op = OperateOption.create();
		op.setVariableValue("updateModifyDate", "false");

		// The save type is taken from the first row, so all rows must share it.
		DynamicObjectType objectType = billOrEntries.get(0).getValue().getDynamicObjectType();
		// Rows go to batchConsume with a batch size of 2000, and each batch is saved in one call.
		// A failure is logged with the type name and rethrown, which ends the save.
		BatchProcessHelper.batchConsume(billOrEntries, 2000, list -> {

			DynamicObject[] savedDys = list.stream().map(x -> x.getValue()).toArray(DynamicObject[]::new);
			try {
				BusinessDataWriter.save(objectType, savedDys, op);
			} catch (Exception e) {
				LOG.error("model_transfer_save_failed on " + objectType.getName() + " on " + e.getMessage(), e);
				throw e;
			}
		});
	}

	/**
	 * Runs the consumer on each row's DynamicObject in list order; changes are made in place.
	 */
	protected void iteratorBatchProcess(Consumer<DynamicObject> updateFieldFunc) {
		billOrEntries.stream().map(x -> x.getValue()).forEach(x -> updateFieldFunc.accept(x));
	}

    /**
     * 更新维度成员字段
     *
     * @param dynamicObject  动态对象
     * @param memberIdPropName 成员ID属性名
     */
    protected void replaceMemberIdProp(DynamicObject dynamicObject, String memberIdPropName) {
        // The row's old key, recovered from its current key, goes into the locator, and no entity
        // type hint is passed. Empty, "0" and "-1" member ids are left alone, and a missing new id
        // is stored as 0.
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true); // 获取旧的主键ID
        String memberIdValue = dynamicObject.getString(memberIdProp);
        if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
            return;
        }

        // 获取新的成员ID
        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.empty(), memberIdValue, true);
        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemberIdValue)); // 设置新的成员ID;
    }

	public TransferContext getTransferContext() {
		return transferContext;
	}

	public EntityName getEntityName() {
		return entityName;
	}

	public PKExchanger getPkExchanger() {
		return pkExchanger;
	}

	public List<DynamicObjWrap> getBillOrEntries() {
		return billOrEntries;
	}

	public DynamicObjectType getEntityType() {
		return entityType;
	}

}
