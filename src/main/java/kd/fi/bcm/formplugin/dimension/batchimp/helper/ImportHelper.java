/*
 * Static helpers for the dimension-member batch import. They read the import type option, drop
 * rows whose numeric columns fail to parse, classify rows and members by their storagetype value,
 * and fetch cached lookups by model and dimension. They also read one- or two-level property paths
 * from row JSON, copy dimension-mapping entries onto a target member, and build error text from
 * exceptions. The only state kept here is the fixed set of unshareable storage types; lookups go
 * through DBBatchCache, DefaultValueDBCache and BatchImportReadOnlyCache.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.defaultValue.DefaultValueDBCache;
import kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty.DBBatchCache;

/**
 * import utils
 */
public class ImportHelper {
	/**
	 * Private so the class is used only through its static members.
	 */
	private ImportHelper() {

	}

	/**
	 * 不允许设置为共享类型的storagetype类型集合
	 */
	public static final Set<String> NOT_PERMIT_SHARED_TYPES = new HashSet<>(2);
	static {
		// The set holds only the UNSHARE index, although it is sized for two entries.
		NOT_PERMIT_SHARED_TYPES.add(StorageTypeEnum.UNSHARE.index);
	}
	/**
	 * 获取导入类型
	 *
	 * @param ctx
	 * @return
	 */
	public static ImportOperateType getImportType(ImportContext ctx) {
		// codeOf throws IllegalArgumentException when the option is absent or unknown, so an
		// import without an "importtype" option fails here.
		return ImportOperateType.codeOf((String) ctx.getOption().get("importtype"));
	}

	/**
	 * 检查导入数据中数字是否正确，如果不正确使用批处理剔除无效的数据
	 *
	 * @param billDatas
	 * @param logger
	 */
	public static void numberCheck(List<ImportBillData> billDatas, ImportLogger logger) {
		// An explicit iterator lets rows be removed while walking, so the caller's list shrinks in
		// place and later steps see only rows that passed.
		Iterator<ImportBillData> iterator = billDatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData row = iterator.next();
			JSONObject data = row.getData();
			ImportEntityMapping entityMapping = row.getEntityMapping();
			// a row is removed once, even if several columns are invalid
			boolean[] invalid = {false};
			// Only columns that have a non-null value and are mapped to a big-integer, integer or
			// decimal property are checked. Each failing column logs its own message, so a row
			// with two bad columns gets two log entries but one removal.
			entityMapping.getCols().forEach((k, v) -> {
				// property class
				IDataEntityProperty property = v.getProperty();
				if (Objects.nonNull(data.get(k))
						&& (property instanceof BigIntProp
								|| property instanceof IntegerProp
								|| property instanceof DecimalProp)) {
					
					try {
						@SuppressWarnings("unused")
						BigDecimal parsedBigDecimal = new BigDecimal((String) data.get(k));
					} catch (NumberFormatException e) {
						String displayName = v.getDisplayName();
						// The message names the column's display name and marks the row's start
						// index as failed.
						logger.log(row.getStartIndex(),ResManager.loadKDString("%s请输入数字类型", "InvShareRelaImportPlugin_31", "fi-bcm-formplugin", displayName)).fail();
						invalid[0] = true;
					}
				}
			});
			if (invalid[0]) {
				iterator.remove();
			}
		}

	}

	/**
	 * 查询成员自定义属性实体
	 *
	 * @return
	 */
	public static  Map<String, DynamicObject> queryUserDefinedPropertyEntities(List<String> numbers,long modelId, long dimensionId) {
		// The result is the property-values map held by the DBBatchCache obtained for this model
		// and dimension, not a query filtered by the given numbers.
		DBBatchCache dbBatchCache = DBBatchCache.getDBBatchCacheSingleInstance(modelId,dimensionId);
		return dbBatchCache.getPropertyValuesCache();
		
	}

	/**
	 * 查询成员维度默认值实体
	 *
	 * @return
	 */
	public static Map<String, DynamicObject> queryDefaultValueEntities(long modelId) {
		DefaultValueDBCache dbCache = DefaultValueDBCache.getDBBatchCacheOfDefaultValue(modelId);
		return dbCache.getDefaultValuesCache();
	}

	/**
	 * 是否是共享存储类型
	 *
	 * @return
	 */
	public static boolean isShareType(Map<String, Object> rowData) {
		Object storageType = rowData.get("storagetype");
		// String.valueOf turns a missing key into "null", which matches no storage type, so such
		// rows count as not shared.
		return isShareType(String.valueOf(storageType));
	}

	public static boolean isShareType(DynamicObject member) {
		return isShareType(member.getString("storagetype"));
	}

	/**
	 * 不自己存储类型
	 * 
	 * @param storageType
	 * @return
	 */
	public static boolean isShareType(String storageType) {
		// The constant is on the left of equals, so a null argument gives false instead of
		// throwing.
		return StorageTypeEnum.SHARE.index.equals(storageType);
	}
	
	/**
	 * 是否是自己存储
	 * 
	 * @param rowData
	 * @return
	 */
	public static boolean isStorageType(Map<String, Object> rowData) {
		Object storageType = rowData.get("storagetype");
		return isStorageType(String.valueOf(storageType));
	}

	/**
	 * 自己存储类型
	 * 
	 * @param storageType
	 * @return
	 */
	public static boolean isStorageType(String storageType) {
		return  StorageTypeEnum.STORAGE.index.equals(storageType);
	}
	
	/**
	 * 对象模式, 是否是自己存储
	 * 
	 * @param member
	 * @return
	 */
	public static boolean isStorageType(DynamicObject member) {
		return isStorageType(member.getString("storagetype"));
	}

	/**
	 * 获取父编码
	 * 
	 * @param rowData
	 * @return
	 */
	@Deprecated
	public static String getParentNumber(Map<String, Object> rowData) {
		// A missing or empty parent gives "" rather than null.
		if (Objects.isNull(rowData.get("parent")) || StringUtils.isEmpty(rowData.get("parent").toString())) {
			return "";
		}
		// the parent is a json object, take its number
		return (String) SilentJSONUtils.cast(rowData.get("parent").toString(), LinkedHashMap.class).get("number");
	}

	/**
	 * 获取'往来单位'设置的IC维度ID
	 * 
	 * @param modelId
	 * @return
	 */
	public static long getIcDimensionID(long modelId) {
		Optional<Long> icDimensionId = BatchImportReadOnlyCache.getIcDimensionIDByModel(modelId);
		if (!icDimensionId.isPresent()) {
			// The model has no intercompany dimension, so the import cannot continue; the message
			// embeds the intercompany dimension type number.
			throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在往来组织“%s”所在维度，请检查体系创建是否完善。", "ImportHelper_0", "fi-bcm-formplugin", new Object[0]),
					DimTypesEnum.INTERCOMPANY.getNumber()));
		}
		return icDimensionId.get();
	}

	/**
	 * 获取'组织'设置的维度ID
	 * 
	 * @param modelId
	 * @return
	 */
	public static long getMyOrgDimensionID(long modelId) {
		Optional<Long> myOrgDimensionId = BatchImportReadOnlyCache.getMyOrgDimensionIDByModel(modelId);
		if (!myOrgDimensionId.isPresent()) {
			// Unlike the intercompany lookup, a missing organisation dimension does not throw;
			// callers must treat 0 as "none".
			return 0L;
		}
		return myOrgDimensionId.get();
	}

	/**
	 * 根据实体获取number
	 * 
	 * @param dynamicObject
	 * @return
	 */
	public static String getNumber(DynamicObject dynamicObject) {
		return dynamicObject.getString("number");
	}

	/**
	 * synchronous entry of dimension-member mapping to share data
	 *
	 * @param sourceDmEntrys
	 * @param targetMemberTreeDy
	 */
	public static void syncDimmEffectiveSetting(DynamicObjectCollection sourceDmEntrys, DynamicObject targetMemberTreeDy) {
		DynamicObjectCollection shareDmEntry = targetMemberTreeDy.getDynamicObjectCollection("dm_entry");
		// The target's entries are cleared first, so afterwards they match the source exactly and
		// seq restarts at 1; with three source entries they get seq 1, 2 and 3.
		shareDmEntry.clear();
		int seq = 1;
		for (DynamicObject storeDmEntry : sourceDmEntrys) {
			DynamicObject dmDyn = shareDmEntry.addNew();
			dmDyn.set("dm_val", storeDmEntry.getString("dm_val"));
			dmDyn.set("dm_dim", storeDmEntry.get("dm_dim"));
			dmDyn.set("seq", seq);
			seq++;
		}
	}

	/**
	 * The property may hold either a raw Long id or a referenced DynamicObject; a null value gives
	 * 0, and otherwise the id is read from whichever form is present.
	 */
	public static long getBaseDataIdCompatible(DynamicObject dyn, String prop) {
		return Objects.isNull(dyn.get(prop)) ? 0L
				: (dyn.get(prop) instanceof Long ? dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id"));
	}

	/**
	 * get the import bill property. depth is 2.
	 * 
	 * @param billData
	 * @param prop
	 * @return
	 */
	public static Object getImportBillProp(ImportBillData billData, String prop) {
		// "parent.number" splits into ["parent", "number"] and reads one level down; "a.b.c"
		// throws because only two levels are supported.
		String[] propPathKeys = prop.split("\\.");
		if (propPathKeys.length > 2) {
			throw new IllegalArgumentException("current just support the depth 2. ");
		}
		// A missing or null top-level key gives "" so callers can call toString on the result
		// safely.
		if (Objects.isNull(billData.getData().get(propPathKeys[0]))) {
			return "";
		}
		Object parentObj = billData.getData().get(propPathKeys[0]);
		if (propPathKeys.length < 2) {
			return parentObj;
		}
		// A second level is read only when the first value is a Map, which a fastjson JSONObject
		// is.
		if (!(parentObj instanceof Map)) {
			throw new IllegalArgumentException("invalid prop path, parentObj is " + (parentObj == null ? "null" : parentObj.getClass()));
		}
		Map<String, Object> parentMap = (Map<String, Object>) parentObj;
		if (!parentMap.containsKey(propPathKeys[1])) {
			return "";
		}
		Object secondObj = parentMap.get(propPathKeys[1]);
		// Both a missing second key and a null value give "".
		return Objects.isNull(secondObj) ? "" : secondObj;
	}

	/**
	 * get the import bill property with entity parent. depth is 2.
	 * 
	 * @param billData
	 * @param prop
	 * @return
	 */
	public static List<Object> getImportBillProp(ImportBillData billData, String entity, String prop) {
		String[] propPathKeys = prop.split("\\.");
		if (propPathKeys.length > 2) {
			throw new IllegalArgumentException("current just support the depth 2. ");
		}
		// The entity key must hold a JSONArray of JSONObjects; the result has one value per
		// element, in the same order.
		JSONArray entityList = (JSONArray) billData.getData().get(entity);
		List<Object> res = Lists.newArrayListWithExpectedSize(entityList.size());
		for (Object jObj : entityList) {
			res.add(getImportBillProp((JSONObject) jObj, propPathKeys));
		}
		return res;
	}

	/**
	 * get the prop path.
	 * 
	 * @param jObj
	 * @param propPathKeys
	 * @return
	 */
	private static Object getImportBillProp(JSONObject jObj, String[] propPathKeys) {
		// This applies the same one- or two-level rules as the single-row overload, but to one
		// element of an entry list.
		Object parentObj = jObj.get(propPathKeys[0]);
		if (Objects.isNull(parentObj)) {
			return "";
		}
		if (propPathKeys.length < 2) {
			return parentObj;
		}
		if (!(parentObj instanceof Map)) {
			throw new IllegalArgumentException("invalid prop path, parentObj is " + (parentObj == null ? "null" : parentObj.getClass()));
		}
		Map<String, Object> parentMap = (Map<String, Object>) parentObj;
		if (!parentMap.containsKey(propPathKeys[1])) {
			return "";
		}
		Object secondObj = parentMap.get(propPathKeys[1]);
		return Objects.isNull(secondObj) ? "" : secondObj;
	}

	/**
	 * get the import bill boolean property. depth is 2.
	 * 
	 * @param billData
	 * @param prop
	 * @return
	 */
	public static boolean getImportBillBooleanProp(ImportBillData billData, String prop) {
		Object value = getImportBillProp(billData, prop);
		// A Boolean is returned as is. Otherwise "1", "yes" or "true" in any case, or the
		// localized ImportHelper_1 text, give true, and anything else gives false, including the
		// "" returned for a missing key.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if ("1".equals(value.toString()) || "yes".equalsIgnoreCase(value.toString())
				|| ResManager.loadKDString("是", "ImportHelper_1", "fi-bcm-formplugin", new Object[0]).equals(value.toString())
				|| Boolean.TRUE.toString().equalsIgnoreCase(value.toString())) {
			return true;
		}
		return false;
	}

	public static String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple) {
		// Only stack frames from classes under the kd.fi.bcm package are kept; simple mode renders
		// each as file name and line, such as "ImportHelper.java:91".
		List<String> stackMsgs = Arrays.stream(e.getStackTrace())
				.filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.fi.bcm"))
				.map(ele -> isSimple ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString())
				.collect(Collectors.toList());
		// A limit of 0 or less keeps every frame; a limit of 2 with five frames keeps the first
		// two.
		if (stackLimit > 0) {
			stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
		}
		// The result reads: the unexpected-error text, then the exception message, then the
		// request trace id in brackets, then the frames joined by commas.
		return String.format("%s %s[%s] %s", ImportMsgUtils.unexpectedError(), e.getMessage(), RequestContext.get().getTraceId(),
				String.join(",", stackMsgs));
	}
}
