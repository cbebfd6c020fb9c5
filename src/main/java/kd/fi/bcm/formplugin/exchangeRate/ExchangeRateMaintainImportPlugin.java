/*
 * Imports exchange-rate rows into bcm_exchagerate and keeps the OLAP copy and the rate caches in
 * step. beforeSave first loads the referenced members and the existing rate records into
 * number-keyed maps, checks which periods are open and takes a data lock for each
 * model/scene/year/period/entity combination. Each row is then validated against those maps and
 * matched to an existing record or to its reverse "mutual" record. It becomes one DynamicObject,
 * or two when mutual is set, with the second holding the reciprocal. After saving, each affected
 * combination gets triangle rates recalculated, rate values written to OLAP, operation logs
 * written and its rate cache cleared. validateBillData, getDbOld and the build methods read maps
 * filled in beforeSave, and afterImport releases the locks taken there.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.DataMutextHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 汇率维护导入
 *
 */
public class ExchangeRateMaintainImportPlugin extends AbsCommonImport {

	/**
	 * Used only to record the exception when batchInsert rolls back its transaction.
	 */
	private static final Log log = LogFactory.getLog(ExchangeRateMaintainImportPlugin.class);

	/**
	 * Keys from getRepeatKey for rows that have passed validation so far; a later row with the
	 * same key is rejected as a duplicate in the file. The set is never cleared, so it spans every
	 * batch this plugin instance validates.
	 */
	private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
	/**
	 * Base rate columns pushed to OLAP by saveOlap; getAllrateColumns appends the model's
	 * user-defined rate accounts to them.
	 */
	private final String[] rateColumns4Olap = {"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend","average", "userdefine"};
	/**
	 * Existing rate records of the imported models, keyed by getRepeatKey(DynamicObject), so rows
	 * and stored records share one key format; null until initData runs.
	 */
	private Map<String, DynamicObject> recordMap;
	/**
	 * This map and the member maps below are keyed by the member's number (the model by its show
	 * number) and filled by getDynamicObjFromDb; a number absent from the database simply has no
	 * entry.
	 */
	private Map<String, DynamicObject> modelMap = new HashMap<>(16);
	private Map<String, DynamicObject> fyMap = new HashMap<>(16);
	private Map<String, DynamicObject> sceneMap = new HashMap<>(16);
	private Map<String, DynamicObject> periodMap = new HashMap<>(16);
	private Map<String, DynamicObject> entityMap = new HashMap<>(16);
	/**
	 * Source currencies are looked up in the process member tree, while targetMap uses the
	 * currency member tree.
	 */
	private Map<String, DynamicObject> sourceMap = new HashMap<>(16);
	private Map<String, DynamicObject> targetMap = new HashMap<>(16);
	/**
	 * Key "modelId;sceneId;fyId;periodId;entityId" maps to TRUE only for entities whose period
	 * passed the open check; a missing key means the row is treated as closed.
	 */
	private Map<String, Boolean> periodOpenMap = new HashMap<>(16);
	/**
	 * Same five-part key mapped to whether the data lock for that combination was obtained;
	 * validateBillData rejects rows whose value is not TRUE.
	 */
	private Map<String, Boolean> loeckedMap = new HashMap<>(16);
	/**
	 * Data keys of locks this import actually acquired, so afterImport releases only those.
	 */
	private HashSet<String> loeckedKey = new HashSet<>(16);
	/**
	 * Used to copy an existing record before it is updated and to derive the reverse record from a
	 * built one.
	 */
	private final CloneUtils cloneUtils = new CloneUtils(true, true);
	/**
	 * Row-data key holding the id of an existing reverse record; set in updateWithExistId and read
	 * by buildDynamicObject and saveOverrideNew.
	 */
	private static final String MUTUAL_RATE_ID = "mutualRateId";

	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		// Points the inherited import logic at the exchange-rate entity.
		super.setContext(rc, ctx, startArgs);
		this.entityName = "bcm_exchagerate";
		return this;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
		// initData runs after the parent's preparation so every map the later validation and
		// building steps read is filled for this batch.
		super.beforeSave(billDatas, logger);
		this.initData(billDatas);
	}

	/**
	 * 初始化影响保存与否的变量
	 */
	private void initData(List<ImportBillData> billDatas) {
		// The model map must be loaded first, because getDynamicObjFromDb restricts every other
		// member lookup to the models in its key set.
		this.modelMap = this.getDynamicObjFromDb(billDatas, "model.shownumber", "bcm_model");
		this.sceneMap = this.getDynamicObjFromDb(billDatas, "scene.number", "bcm_scenemembertree");
		this.periodMap = this.getDynamicObjFromDb(billDatas, "period.number", "bcm_periodmembertree");
		this.entityMap = this.getDynamicObjFromDb(billDatas, "entity.number", "bcm_entitymembertree");
		this.sourceMap = this.getDynamicObjFromDb(billDatas, "source.number", "bcm_processmembertree");
		this.targetMap = this.getDynamicObjFromDb(billDatas, "target.number", "bcm_currencymembertree");
		this.fyMap = this.getDynamicObjFromDb(billDatas, "fy.number", "bcm_fymembertree");
		// Depends on modelMap too, as its filter uses the model show numbers.
		this.recordMap = this.getDataFromDb();
		// Needs all member maps above, since it turns row numbers into ids through them.
		initPeriodOpenMap(billDatas);
	}

    /**
     * 初始化期间开闭关系及数据锁
     */
    private void initPeriodOpenMap(List<ImportBillData> billDatas) {
        // Groups entity numbers under a four-part key (model;scene;fy;period ids), so the
        // open-period service is called once per group rather than once per row.
        HashMultimap<String, String> group = HashMultimap.create();
        // Five-part keys (group key plus entity id), one per distinct combination to lock.
        HashSet<String> lockTag = new HashSet<>(16);
        billDatas.stream().forEach(t -> {
            List<String> tag = new ArrayList<>();
            DynamicObject model = modelMap.get(ImportHelper.getImportBillProp(t, "model.shownumber").toString());
            DynamicObject scene = sceneMap.get(ImportHelper.getImportBillProp(t, "scene.number").toString());
            DynamicObject fy = fyMap.get(ImportHelper.getImportBillProp(t, "fy.number").toString());
            DynamicObject period = periodMap.get(ImportHelper.getImportBillProp(t, "period.number").toString());
            String entityNum = ImportHelper.getImportBillProp(t, "entity.number").toString();
            DynamicObject entity = entityMap.get(entityNum);
            // A member not found in its map contributes an empty string, so the key keeps its
            // slots; a row whose scene is unknown gives a key such as "12;;34;56".
            tag.add(model == null ? "" : model.getString("id"));
            tag.add(scene == null ? "" : scene.getString("id"));
            tag.add(fy == null ? "" : fy.getString("id"));
            tag.add(period == null ? "" : period.getString("id"));
            // The entity number is grouped before the entity id is appended, so the group key
            // still has only four parts here.
            group.put(String.join(";", tag), entityNum);
            tag.add(entity == null ? "" : entity.getString("id"));
            lockTag.add(String.join(";", tag));
        });
        group.asMap().forEach((k, v) -> {
            String[] keys = k.split("\\;");
            // Entity numbers not found in entityMap are skipped here, so validation can report them.
            Set<Long> entityIds = v.stream().map(entityMap::get).filter(Objects::nonNull).map(s -> s.getLong("id")).collect(Collectors.toSet());
            // Returns the subset of the given entity ids whose period is open for this model,
            // scene, year and period.
            Set<Long> validEntityIds = ExchangeRateShareSceneHelper.checkRatePeriodSceneOpen(LongUtil.toLong(keys[0]), entityIds, LongUtil.toLong(keys[1]), LongUtil.toLong(keys[2]), LongUtil.toLong(keys[3]));
            validEntityIds.forEach(s -> {
                // Appending the entity id rebuilds the exact five-part key that validateBillData
                // looks up.
                String tag = k + ";" + s;
                periodOpenMap.put(tag, Boolean.TRUE);
            });
        });
        lockTag.forEach(s -> {
            // The -1 limit keeps trailing empty parts, so keys[4] exists even when the entity id
            // slot is empty.
            String[] keys = s.split("\\;", -1);
            Long modelId = LongUtil.toLong(keys[0]);
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(keys[1]));
            IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, LongUtil.toLong(keys[2]));
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(keys[3]));
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(keys[4]));
            // Tries to lock the combination now; the outcome is stored for validateBillData to
            // check per row.
            Boolean flag = requireLock(modelNum, sceneNode, fyNode, periodNode, entityNode);
            loeckedMap.put(s, flag);
        });
    }

	/**
	 * Returns FALSE without requesting a lock when any member is not found. Otherwise it builds a
	 * data key from the model number, scene id and the year, period and entity numbers, and
	 * requests the lock under the maintain-page operation key.
	 */
	private Boolean requireLock(String modelNum, IDNumberTreeNode sceneNode, IDNumberTreeNode fyNode,
			IDNumberTreeNode periodNode, IDNumberTreeNode entityNode) {
		if (sceneNode == IDNumberTreeNode.NotFoundTreeNode || fyNode == IDNumberTreeNode.NotFoundTreeNode
				|| periodNode == IDNumberTreeNode.NotFoundTreeNode || entityNode == IDNumberTreeNode.NotFoundTreeNode) {
			return Boolean.FALSE;
		}
		Long sceneId = sceneNode.getId();
		// For an entity whose scene is part of a rate share, scene 0 is used, so every scene in
		// that share contends for one lock.
		if (ExchangeRateShareSceneHelper.isInRateShare(entityNode.getId().toString(), sceneNode.getId().toString())) {
			sceneId = 0L;
		}
		// Plain concatenation; model "M1", scene 0, year "FY1", period "P1" and entity "E1" give
		// "M10FY1P1E1".
		String datakey = modelNum + sceneId + fyNode.getNumber() + periodNode.getNumber() + entityNode.getNumber();
		boolean lockSucess = DataMutextHelper.request(datakey, "bcm_exchangerate_maintain", "updateRate",
				Boolean.FALSE);
		// Only successful locks are recorded, so releaseLock never touches another user's lock
		// taken for the same key.
		if (lockSucess) {
			// remember the key so the lock is released after the import
			loeckedKey.add(datakey);
		}
		return lockSucess;

	}

	/**
	 * For each recorded key, releases the lock only while the current lock holder is the current
	 * user; keys whose lock is gone or held by someone else are skipped.
	 */
	private void releaseLock(HashSet<String> keys) {
		for (String key : keys) {
			Map<String, String> lockInfo = DataMutextHelper.getLockInfo(key, "bcm_exchangerate_maintain",
					"updateRate");
			// The holder's user id is compared as a string with the request context's user id.
			if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				DataMutextHelper.release(key, "bcm_exchangerate_maintain", "updateRate");
			}
		}

	}

	@Override
	protected void afterImport() {
		super.afterImport();
		// Locks are freed after the parent's post-import work, so they cover the whole save.
		this.releaseLock(loeckedKey);
	}

    /**
     * 校验组织权限
     */
	private Boolean getInPerm(Long modelId, Long entityId) {
		return ThreadCache.get(modelId + entityId, () -> {
			boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
			if (!adminUserBol) {
				ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
				Map<String, String> allTmplPermMap = new HashMap<>();
				for (String key : tmplPermMap.keySet()) {
					List<Long> ids = tmplPermMap.get(key);
					ids.forEach(id -> allTmplPermMap.put(id.toString(), key));
				}
				if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()).contains(entityId)) {
					return Boolean.FALSE;
				}
				if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(entityId)) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		});
	}

	/**
	 * Loads every field of every rate record of the imported models and indexes them by
	 * getRepeatKey(DynamicObject). For records of a shared-scene entity the scene part is blank;
	 * when two records map to one key, the first is kept. No records give an immutable empty map.
	 */
	private Map<String, DynamicObject> getDataFromDb() {
		QFilter filter = new QFilter("model.shownumber", "in", this.modelMap.keySet());
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_exchagerate",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()), new QFilter[] {filter });
		if (ArrayUtils.isEmpty(mcs)) {
			return Collections.emptyMap();
		}
		return Arrays.stream(mcs).collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (v1, v2) -> v1));
	}

    /**
     * 从数据库获取对象
     */
    private Map<String, DynamicObject> getDynamicObjFromDb(List<ImportBillData> importBillData, String field,
			String entity) {
		Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, field).toString())
				.collect(Collectors.toSet());
		String[] fieldParts = field.split("\\.");
		String entityNumber = fieldParts[0];
		String fieldNumber = fieldParts[1];
		QFilter qf = new QFilter(fieldNumber, "in", numbers);
		if (Objects.equals("model", entityNumber)) {
			qf = new QFilter("shownumber", "in", numbers);
		} else {
			qf.and("model.shownumber", "in", this.modelMap.keySet());
		}
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entity,
				"id,name,number," + fieldNumber, new QFilter[] {qf});
		// An empty result gives a mutable empty map, so later lookups just return null.
		if (CollectionUtils.isEmpty(map)) {
			return Maps.newHashMapWithExpectedSize(16);
		}
		// distinct drops repeated objects; when one number exists in several loaded models, the
		// first one wins.
		return map.values().stream().distinct().collect(Collectors.toMap(t -> t.getString(fieldNumber), Function.identity(), (v1, v2) -> v1));
	}

	@Override
	protected void updateWithExistId(List<ImportBillData> rowdatas, boolean addNew) {
		List<ImportBillData> newDataList = Lists.newArrayListWithCapacity(16);
		for (ImportBillData rowData : rowdatas) {
			Optional<DynamicObject> dbOld = getDbOld(rowData);
			if (dbOld.isPresent()) {
				// The stored record is kept so buildDynamicObject can clone it and saveOverride
				// can tell update rows apart.
				rowData.getData().put("id", dbOld.get().get("id"));
				rowData.getData().put("existingRecordDy", dbOld.get());
				continue;
			}
			if ((boolean) ImportHelper.getImportBillProp(rowData, "mutual")) {
				DynamicObject mutualDy = this.recordMap.get(getMutualRepeatKey(rowData));
				if (mutualDy != null) {
					// The row itself is new, so it needs a fresh id, while the reverse record's id
					// is reused later for the derived reciprocal, which then overwrites it on
					// save.
					rowData.getData().put("id", DBServiceHelper.genGlobalLongId());
					rowData.getData().put(MUTUAL_RATE_ID, mutualDy.get("id"));
					continue;
				}
			}
			if (addNew) {
				newDataList.add(rowData);
			}
		}
		if (!CollectionUtils.isEmpty(newDataList)) {
			updateWithNewId(newDataList);
		}
	}

    /**
     * 校验导入数据合法性
     */
    @Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		String modelShowNumber = ImportHelper.getImportBillProp(bill, "model.shownumber").toString();
		String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		Long modelId = MemberReader.findModelIdByNum(modelNumber);
		if (StringUtils.isEmpty(modelNumber)) {
			String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "ExchangeRateMaintainImportPlugin_1",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		String sceneNumber = ImportHelper.getImportBillProp(bill, "scene.number").toString();
		if ((sceneNumber == null) || (sceneNumber.isEmpty())) {
			String msg = ResManager.loadKDString("情景不能为空", "ExchangeRateMaintainImportPlugin_2",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(modelNumber, sceneNumber);
		if (scene == IDNumberTreeNode.NotFoundTreeNode) {
			String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "ExchangeRateMaintainImportPlugin_3",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		String fyNumber = ImportHelper.getImportBillProp(bill, "fy.number").toString();
		if ((fyNumber == null) || (fyNumber.isEmpty())) {
			String msg = ResManager.loadKDString("财年不能为空", "ExchangeRateMaintainImportPlugin_4",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelNumber, fyNumber);
		if (fy == IDNumberTreeNode.NotFoundTreeNode) {
			String msg = ResManager.loadKDString("系统中不存在导入的财年编码", "ExchangeRateMaintainImportPlugin_5",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		Long fyId = fy.getId();
		String periodNumber = ImportHelper.getImportBillProp(bill, "period.number").toString();
		if ((periodNumber == null) || (periodNumber.isEmpty())) {
			String msg = ResManager.loadKDString("期间不能为空", "ExchangeRateMaintainImportPlugin_6",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber);
		if (period == IDNumberTreeNode.NotFoundTreeNode) {
			String msg = ResManager.loadKDString("系统中不存在导入的期间编码", "ExchangeRateMaintainImportPlugin_7",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		Long periodId = period.getId();
		String entityNumber = ImportHelper.getImportBillProp(bill, "entity.number").toString();
		if ((entityNumber == null) || (entityNumber.isEmpty())) {
			String msg = ResManager.loadKDString("组织方案不能为空", "ExchangeRateMaintainImportPlugin_8",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(modelNumber, entityNumber);
		if (entity == IDNumberTreeNode.NotFoundTreeNode || null == entity) {
			String msg = ResManager.loadKDString("系统中不存在导入的组织方案编码", "ExchangeRateMaintainImportPlugin_9",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}

		Long entityId = entity.getId();
		if (!getInPerm(modelId, entityId)) {
			String msg = ResManager.loadKDString("您无权操作该汇率方案。", "ExchangeRateMaintainImportPlugin_28",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		Long sceneId = scene.getId();
		// The open-period check applies only when the model's CM012 parameter is on.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
			// Same id order as the keys built in initPeriodOpenMap, otherwise the lookup would
			// always miss.
			List tag = Lists.newArrayList(new String[]{modelId.toString(), sceneId.toString(), fyId.toString(), periodId.toString(), entityId.toString()});
			Boolean isPeriodOpen = this.periodOpenMap.get(String.join(";", tag));
			if (isPeriodOpen == null || isPeriodOpen != Boolean.TRUE) {
				String msg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，不能导入，如果是共享情景方案，请检查所有情景期间是否都开启。", "ExchangeRateMaintainImportPlugin_37",
						"fi-bcm-formplugin");
				return Optional.of(msg);
			}
		}
		List tag = Lists.newArrayList(new String[]{modelId.toString(), sceneId.toString(), fyId.toString(), periodId.toString(), entityId.toString()});
		// The lock check is unconditional: a combination whose lock was not obtained, or was never
		// tried, rejects the row.
		Boolean isLocekd = this.loeckedMap.get(String.join(";", tag));
		if (isLocekd == null || isLocekd != Boolean.TRUE) {
			String msg = ResManager.loadKDString("当前数据被其他用户锁定无法执行导入操作。", "ExchangeRateMaintainImportPlugin_38",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		if (!ExchangeRateShareSceneHelper.hasWritePermInAllScene(modelId, entityId, sceneId, periodId)) {
			String msg = String.format(ResManager.loadKDString("无情景成员%s写入权限，如果是共享情景需要所关联情景都有写入权限。", "ExchangeRateMaintainImportPlugin_33",
							"fi-bcm-formplugin"), scene.getNumber());
			return Optional.of(msg);
		}
		// An entity whose scene is in a rate share stores rates under scene 0. An entity that has
		// a share open but not for this scene is rejected.
		if (ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), sceneId.toString())) {
			sceneId = 0L;
		} else if (ExchangeRateShareSceneHelper.isOpenRateShare(entityId.toString())) {
			String msg = ResManager.loadKDString("导入情景不在此共享情景中，无法导入。",
					"ExchangeRateMaintainImportPlugin_27",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		String sourceNumber = ImportHelper.getImportBillProp(bill, "source.number").toString();
		if ((sourceNumber == null) || (sourceNumber.isEmpty())) {
			String msg = ResManager.loadKDString("原币不能为空", "ExchangeRateMaintainImportPlugin_10",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		IDNumberTreeNode source = MemberReader.findProcessMemberByNum(modelNumber, sourceNumber);
		if (source == IDNumberTreeNode.NotFoundTreeNode) {
			String msg = ResManager.loadKDString("系统中不存在导入的原币编码", "ExchangeRateMaintainImportPlugin_11",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		Long sourceId = source.getId();
		String targetNumber = ImportHelper.getImportBillProp(bill, "target.number").toString();
		if ((targetNumber == null) || (targetNumber.isEmpty())) {
			String msg = ResManager.loadKDString("目标币不能为空", "ExchangeRateMaintainImportPlugin_12",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		IDNumberTreeNode target = MemberReader.findCurrencyMemberByNum(modelNumber, targetNumber);
		if (target == IDNumberTreeNode.NotFoundTreeNode) {
			String msg = ResManager.loadKDString("系统中不存在导入的目标币编码", "ExchangeRateMaintainImportPlugin_13",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		Long targetId = target.getId();
		// Looks for the one stored rate with exactly these seven ids; sceneId is already 0 for
		// shared scenes.
		DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid,triangle",
				getUniqueFilters(modelId, sceneId, fyId, periodId, entityId, sourceId, targetId));
		if ((rate != null) && StringUtils.isNotEmpty(rate.getString("triangle"))) {
			String msg = ResManager.loadKDString("系统中存在汇率为三角汇率，不允许导入",
					"ExchangeRateMaintainImportPlugin_25", "fi-bcm-formplugin");
			return Optional.of(msg);
		}
		// A non-zero fromid marks a record derived as a reciprocal (see getMutualDynamicObject),
		// which is not imported over directly.
		if ((rate != null) && rate.getLong("fromid") != 0) {
			String msg = ResManager.loadKDString("系统中存在汇率为互算得到，不允许导入。", "ExchangeRateMaintainImportPlugin_26",
					"fi-bcm-formplugin");
			return Optional.of(msg);
		}
		ImportOperateType importType = ImportHelper.getImportType(ctx);
		// In NEW mode a row may neither match a stored record nor have its reverse already stored,
		// since either would be overwritten.
		if (Objects.equals(importType, ImportOperateType.NEW)) {
			Optional<DynamicObject> dbOld = getDbOld(bill);
			if (dbOld.isPresent()) {
				return Optional
						.of(ResManager.loadKDString("本条数据已存在，无法新增。", "ExchangeRateMaintainImportPlugin_36", "fi-bcm-formplugin"));
			}
			if ((boolean) ImportHelper.getImportBillProp(bill, "mutual") && recordMap.containsKey(getMutualRepeatKey(bill))) {
				return Optional.of(ResManager.loadKDString("本条数据的互算汇率已存在，无法新增。", "ExchangeRateMaintainImportPlugin_34", "fi-bcm-formplugin"));
			}
		}
        if (!StringUtil.isEmpty((String) ImportHelper.getImportBillProp(bill, "triangle"))) {
			return Optional.of(ResManager.loadKDString("三角汇率不能导入。", "ExchangeRateMaintainImportPlugin_35", "fi-bcm-formplugin"));
		}
		// The key is claimed only after all other checks pass, so a row rejected earlier does not
		// block a later identical row.
		String repeatKey = getRepeatKey(bill);
		if (!this.repeatKeys.add(repeatKey)) {
			return Optional
					.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "fi-bcm-formplugin"));
		}
		return Optional.empty();
	}

	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		DynamicObject dynamicObject = this.recordMap.get(getRepeatKey(rowData));
		return Optional.ofNullable(dynamicObject);
	}

	/**
	 * Saves all objects in a fresh transaction and then runs the per-combination follow-up steps.
	 * Any exception rolls the whole batch back and adds errors to errorMap via buildErrorMap. Null
	 * or empty input returns errorMap unchanged.
	 */
	protected Map<Object, String> batchInsert(DynamicObject[] dys, Map<Object, String> errorMap) {
		if (Objects.isNull(dys) || dys.length == 0) {
			return errorMap;
		}
		try (TXHandle tx = TX.requiresNew("insertBatch")) {
			try {
				// Groups only non-derived records (fromid 0) by "id.number" pairs for model,
				// scene, year, period and entity, for example
				// "100.M1|200.S1|300.FY1|400.P1|500.E1". This runs before handleScene, which may
				// clear the scene.
				Map<String, List<DynamicObject>> result = Arrays.stream(dys).filter(s -> s.getLong("fromid") == 0)
						.collect(Collectors.groupingBy(s -> (s.getString("model.id") + "." + s.getString("model.number")
								+ "|" + s.getString("scene.id") + "." + s.getString("scene.number") + "|"
								+ s.getString("fy.id") + "." + s.getString("fy.number") + "|" + s.getString("period.id")
								+ "." + s.getString("period.number") + "|" + s.getString("entity.id") + "."
								+ s.getString("entity.number"))));
				this.handleScene(dys);
				// Saves the reciprocal records too; they were only left out of the grouping.
				SaveServiceHelper.save(dys);
				result.forEach((key, value) -> {
					// Within each group, triangle rates are recalculated before the OLAP write so
					// the stored set is complete when it is pushed.
					Pair<Boolean, FixedItem> item = this.getFixItem(key);
					ExchangeRateShareSceneHelper.calcTriangleRate(item.p2);
					this.saveOlap(item.p2);
					this.writeImportLog(value.toArray(new DynamicObject[0]),
							OpItemEnum.IMPORT.getName() + OpItemEnum.ADD.getName());
					ExchangeQueryHelper.clearRateCache(new BaseData(item.p2));
				});
			} catch (Exception e) {
				log.error("insert_import_submit rollback, error:" + e.getMessage(), e);
				// Marks the transaction for rollback so nothing from this batch persists.
				tx.markRollback();
				return buildErrorMap(dys, e, errorMap);
			}
		}
		return errorMap;
	}

	/**
	 * Writes one operation-log entry per record, listing members, currencies, each rate and
	 * precision. User-defined rate names come from dys[0]'s model, so dys must be non-empty and
	 * share one model, which holds for each group built by the callers.
	 */
	private void writeImportLog(DynamicObject[] dys, String opName) {
		Map<String, String> userdefinedRateNum2Names = ExchageRateServiceHelper.getUserdefinedrateNum2NameIgnoreCase(dys[0].getLong("model.id"));
		for (DynamicObject dy : dys) {
			StringBuilder sb = new StringBuilder();
			String sourceName = dy.getString("source.name");
			String targetName = dy.getString("target.name");
			sb.append(ResManager.loadKDString("导入：", "ExchangeRateMaintainImportPlugin_16", "fi-bcm-formplugin"))
					.append(ResManager.loadKDString("方案编码", "ExchangeRateMaintainImportPlugin_29", "fi-bcm-formplugin"))
					.append(" ").append(dy.getString("entity.number")).append("，")
					.append(ResManager.loadKDString("情景", "ExchangeRateMaintainImportPlugin_30", "fi-bcm-formplugin"))
					.append(" ").append(dy.getString("scene.number")).append("，")
					.append(ResManager.loadKDString("财年", "ExchangeRateMaintainImportPlugin_31", "fi-bcm-formplugin"))
					.append(" ").append(dy.getString("fy.number")).append("，")
					.append(ResManager.loadKDString("期间", "ExchangeRateMaintainImportPlugin_32", "fi-bcm-formplugin"))
					.append(" ").append(dy.getString("period.number")).append("，")
					.append(ResManager.loadKDString("原币", "ExchangeRateMaintainImportPlugin_17", "fi-bcm-formplugin"))
					.append(" ").append(sourceName).append(" -> ")
					.append(ResManager.loadKDString("目标币", "ExchangeRateMaintainImportPlugin_18", "fi-bcm-formplugin"))
					.append(" ").append(targetName).append('，');
			String periodend = dy.getString("periodend");
			sb.append(ResManager.loadKDString("期末汇率", "ExchangeRateMaintainImportPlugin_19", "fi-bcm-formplugin"))
					.append(" ").append(periodend).append("，");
			String average = dy.getString("average");
			sb.append(ResManager.loadKDString("平均汇率", "ExchangeRateMaintainImportPlugin_20", "fi-bcm-formplugin"))
					.append(" ").append(average).append('，');
			String userdefine = dy.getString("userdefine");
			sb.append(ResManager.loadKDString("自定义汇率", "ExchangeRateMaintainImportPlugin_21", "fi-bcm-formplugin"))
					.append(" ").append(userdefine).append('，');
			userdefinedRateNum2Names.forEach((number, name) ->{
				BigDecimal val = dy.getBigDecimal(number);
				// A missing value prints as empty, and trailing zeros are dropped, so 1.2500
				// prints as "1.25".
				sb.append(name).append(" ").append(val == null ? "" : val.stripTrailingZeros().toPlainString()).append("，");
			});

			String precision = dy.getString("precision");
			sb.append(String.format(
					ResManager.loadKDString("精度 %s，成功", "ExchangeRateMaintainImportPlugin_22", "fi-bcm-formplugin"),
					precision));
			OperationLogUtil.writeOperationLog(opName, sb.toString(), dy.getLong("model.id"),
					"bcm_exchangerate_maintain");
		}
	}

	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		return buildDynamicObject(billDataList, false);
	}

	/**
	 * Builds one object per row and, for mutual rows, its reciprocal, skipping any whose repeat
	 * key was already produced. For example, rows USD→CNY (mutual) and CNY→USD: the first adds
	 * both directions, so the second row is skipped.
	 */
	protected DynamicObject[] buildDynamicObject(List<ImportBillData> billDataList, boolean isUpdate) {
		List<DynamicObject> alldys = new ArrayList<>(billDataList.size());
		Set<String> mutualkeys = new HashSet<>(billDataList.size());
		for (ImportBillData billData : billDataList) {
			if (mutualkeys.contains(getRepeatKey(billData))){
				continue;
			}
			DynamicObject dyn = getDynamicObject(billData, isUpdate);
			mutualkeys.add(getRepeatKey(billData));
			alldys.add(dyn);
			if (dyn.getBoolean("mutual")) {
				DynamicObject mutualDyn = getMutualDynamicObject(dyn);
				// When the reverse record already exists, its id is reused so the save replaces it
				// instead of adding a duplicate.
				if (billData.getData().containsKey(MUTUAL_RATE_ID)) {
					mutualDyn.set("id", billData.getData().get(MUTUAL_RATE_ID));
				}
				if (mutualkeys.contains(getRepeatKey(mutualDyn))) {
					continue;
				}
				mutualkeys.add(getRepeatKey(mutualDyn));
				alldys.add(mutualDyn);
			}
		}
		return alldys.toArray(new DynamicObject[0]);
	}

	/**
	 * Copies the rate, swaps currencies and inverts every rate at the row's precision. The old
	 * target number is resolved as a process member and the old source as a currency member,
	 * because source and target use different trees. fromid links the copy to the original row,
	 * which is what later deletes and validation rely on.
	 */
	private DynamicObject getMutualDynamicObject(DynamicObject dyn) {
		DynamicObject mutualDyn = (DynamicObject) this.cloneUtils.clone(dyn);
		String modelNumber = MemberReader.findModelNumberById(dyn.getLong("model.id"));
		IDNumberTreeNode mutualSourceProcess = MemberReader.findProcessMemberByNum(modelNumber, dyn.getString("target.number"));
		IDNumberTreeNode mutualTargetProcess = MemberReader.findCurrencyMemberByNum(modelNumber, dyn.getString("source.number"));
		DynamicObject source = BusinessDataServiceHelper.loadSingle(mutualSourceProcess.getId(), "bcm_processmembertree");
		DynamicObject target = BusinessDataServiceHelper.loadSingle(mutualTargetProcess.getId(),"bcm_currencymembertree");
		mutualDyn.set("source", source);
		mutualDyn.set("target", target);
		// With precision 4, a period-end rate of 8 becomes 0.1250.
		int precision = dyn.getInt("precision");
		mutualDyn.set("precision", precision);
		mutualDyn.set("beginyear",
				getReciprocal(dyn.getBigDecimal("beginyear"), precision));
		mutualDyn.set("boyaveragerate",
				getReciprocal(dyn.getBigDecimal("boyaveragerate"), precision));
		mutualDyn.set("boyuserdefinedrate",
				getReciprocal(dyn.getBigDecimal("boyuserdefinedrate"), precision));
		mutualDyn.set("periodend", getReciprocal(dyn.getBigDecimal("periodend"), precision));
		mutualDyn.set("average", getReciprocal(dyn.getBigDecimal("average"), precision));
		mutualDyn.set("userdefine", getReciprocal(dyn.getBigDecimal("userdefine"), precision));
		Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(dyn.getLong("model.id"));
		if (!userdefinedRates.isEmpty()){
			for (String userdefinedRate : userdefinedRates) {
				BigDecimal val = dyn.getBigDecimal(userdefinedRate);
				if (val != null){
					mutualDyn.set(userdefinedRate, getReciprocal(val, precision));
				}
			}
		}
		mutualDyn.set("modifier", RequestContext.get().getCurrUserId());
		mutualDyn.set("modifytime", TimeServiceHelper.now());
		// Gives the copy its own sequence number right after the original's.
		mutualDyn.set("eseq", getNextSeq(dyn.getLong("model.id"), dyn.getLong("scene.id"),
				dyn.getLong("fy.id"), dyn.getLong("period.id"), dyn.getLong("entity.id")));
		mutualDyn.set("mutual", true);
		mutualDyn.set("fromid", dyn.getLong("id"));
		return mutualDyn;
	}

	private BigDecimal getReciprocal(BigDecimal rate, int precision) {
		// A zero rate maps to zero at the requested scale instead of dividing by zero. Otherwise
		// 1/rate is rounded HALF_UP, so 3 at precision 2 gives 0.33.
		return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP) : BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);
	}

	/**
	 * On update, clones the stored record and re-attaches the model from modelMap. On insert,
	 * builds a new record from the member maps. The row's precision, rates, modifier, time,
	 * sequence, mutual flag, id and scene are then applied to either one.
	 */
	private DynamicObject getDynamicObject(ImportBillData billData, boolean isUpdate) {
		JSONObject data = billData.getData();
		DynamicObject dyn = null;
		DynamicObject scene = this.sceneMap
				.get(ImportHelper.getImportBillProp(billData, "scene.number").toString());
		if (isUpdate && billData.getData().get("existingRecordDy") != null) {
			dyn = (DynamicObject) this.cloneUtils.clone((DynamicObject) billData.getData().get("existingRecordDy"));
			String modelShowNumber = dyn.getString("model.shownumber");
			DynamicObject model = this.modelMap.get(modelShowNumber);
			dyn.set("model", model);
		} else {
			DynamicObject model = this.modelMap.get(ImportHelper.getImportBillProp(billData, "model.shownumber").toString());
			DynamicObject entity = this.entityMap.get(ImportHelper.getImportBillProp(billData, "entity.number").toString());
			DynamicObject fy = this.fyMap.get(ImportHelper.getImportBillProp(billData, "fy.number").toString());
			DynamicObject period = this.periodMap.get(ImportHelper.getImportBillProp(billData, "period.number").toString());
			DynamicObject source = this.sourceMap.get(ImportHelper.getImportBillProp(billData, "source.number").toString());
			DynamicObject target = this.targetMap.get(ImportHelper.getImportBillProp(billData, "target.number").toString());
			dyn = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
			dyn.set("model", model);
			dyn.set("entity", entity);
			dyn.set("scene", scene);
			dyn.set("fy", fy);
			dyn.set("period", period);
			dyn.set("source", source);
			dyn.set("target", target);
		}
		dyn.set("precision", data.get("precision"));
		int precision = dyn.getInt("precision");
		// Precision outside 0..15 falls back to 15, so 20 or -1 both become 15.
		if (precision < 0 || precision > 15) {
			precision = 15;
			dyn.set("precision", precision);
		}
		// Beginning-of-year rates are written only when the model's CM009 parameter is on;
		// otherwise a cloned record keeps its old values and a new one leaves them unset.
		boolean isUpdateRate = ConfigServiceHelper.getBoolParam(dyn.getLong("model.id"), "CM009");
		if (isUpdateRate){
			dyn.set("beginyear", data.getBigDecimal("beginyear").setScale(precision, RoundingMode.HALF_UP));
			dyn.set("boyaveragerate", data.getBigDecimal("boyaveragerate").setScale(precision, RoundingMode.HALF_UP));
			dyn.set("boyuserdefinedrate", data.getBigDecimal("boyuserdefinedrate").setScale(precision, RoundingMode.HALF_UP));
			dyn.set("beginyear", dyn.getBigDecimal("beginyear").setScale(precision, RoundingMode.HALF_UP));
			dyn.set("boyaveragerate", dyn.getBigDecimal("boyaveragerate").setScale(precision, RoundingMode.HALF_UP));
			dyn.set("boyuserdefinedrate", dyn.getBigDecimal("boyuserdefinedrate").setScale(precision, RoundingMode.HALF_UP));
		}
		Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(dyn.getLong("model.id"));
		if (!userdefinedRates.isEmpty()){
			for (String userdefinedRate : userdefinedRates) {
				// When CM009 is off, user-defined rates whose name starts with boyuserdefinedrate
				// are skipped like the built-in beginning-of-year rates.
				if (!isUpdateRate && userdefinedRate.startsWith("boyuserdefinedrate")) {
					continue;
				}
				BigDecimal val = data.getBigDecimal(userdefinedRate);
				if (val != null){
					dyn.set(userdefinedRate, val.setScale(precision, RoundingMode.HALF_UP));
				}
			}
		}
		// Rounded HALF_UP to the precision: 6.125 at precision 2 becomes 6.13.
		dyn.set("periodend", data.getBigDecimal("periodend").setScale(precision, RoundingMode.HALF_UP));
		dyn.set("average", data.getBigDecimal("average").setScale(precision, RoundingMode.HALF_UP));
		dyn.set("userdefine", data.getBigDecimal("userdefine").setScale(precision, RoundingMode.HALF_UP));
		dyn.set("periodend", dyn.getBigDecimal("periodend").setScale(precision, RoundingMode.HALF_UP));
		dyn.set("average", dyn.getBigDecimal("average").setScale(precision, RoundingMode.HALF_UP));
		dyn.set("userdefine", dyn.getBigDecimal("userdefine").setScale(precision, RoundingMode.HALF_UP));
		dyn.set("modifier", RequestContext.get().getCurrUserId());
		dyn.set("modifytime", TimeServiceHelper.now());
		dyn.set("eseq", getNextSeq(dyn.getLong("model.id"), dyn.getLong("scene.id"), dyn.getLong("fy.id"), dyn.getLong("period.id"), dyn.getLong("entity.id")));
		dyn.set("mutual", data.get("mutual"));
		// The id comes from row data, set by updateWithExistId or the parent's new-id assignment.
		dyn.set("id", data.get("id"));
		// Set last so even a cloned record carries the scene named in the row; handleScene may
		// clear it again before saving.
		dyn.set("scene", scene);
		return dyn;
	}

	/**
	 * Groups records by entity id plus scene id, and for each pair that belongs to a rate share
	 * clears the scene on every record in the group. Shared rates are thus stored without a scene,
	 * matching the scene 0 used in validation and locking.
	 */
	private void handleScene(DynamicObject[] dys) {
		Map<String, List<DynamicObject>> result = Arrays.stream(dys)
				.collect(Collectors.groupingBy(s -> (s.getString("entity.id") + s.getString("scene.id"))));
		result.forEach((k, v) -> {
            String entityId = v.get(0).getString("entity.id");
            String sceneId = v.get(0).getString("scene.id");
            if (ExchangeRateShareSceneHelper.isInRateShare(entityId, sceneId)) {
				v.stream().forEach(s -> s.set("scene", null));
			}
		});
	}

	@Override
	protected Map<Object, String> saveNew(List<ImportBillData> billDataList) {
		// Each call starts its own error map.
		DynamicObject[] dys = this.buildInsertDynamicObject(billDataList);
		return batchInsert(dys, Maps.newHashMapWithExpectedSize(16));
	}

	@Override
	protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
		List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
		Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
		for (ImportBillData billData : billDataList) {
			if (Objects.nonNull(billData.getData().get("existingRecordDy"))) {
				needUpdate.add(billData);
			} else {
				errorMap.put(billData.getData().getLong("id"),
						ResManager.loadKDString("未找到匹配记录不更新。", "AbsCommonImport_2", "fi-bcm-formplugin"));
			}
		}
		return batchUpdate(needUpdate, errorMap);
	}

	@Override
	protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
		DynamicObject[] dys = this.buildInsertDynamicObject(billDataList);
		Map<String, List<DynamicObject>> result = Arrays.stream(dys).filter(s -> s.getLong("fromid") == 0)
				.collect(Collectors.groupingBy(s -> (s.getString("model.id") + "." + s.getString("model.number")
						+ "|" + s.getString("scene.id") + "." + s.getString("scene.number") + "|"
						+ s.getString("fy.id") + "." + s.getString("fy.number") + "|" + s.getString("period.id") + "."
						+ s.getString("period.number") + "|" + s.getString("entity.id") + "."
						+ s.getString("entity.number"))));
		this.handleScene(dys);
		SaveServiceHelper.save(dys);
		result.forEach((key, value) -> {
			Pair<Boolean, FixedItem> item = this.getFixItem(key);
			ExchangeRateShareSceneHelper.calcTriangleRate(item.p2);
			this.saveOlap(item.p2);
			this.writeImportLog(value.toArray(new DynamicObject[0]),
					OpItemEnum.IMPORT.getName() + OpItemEnum.ADD.getName());
			ExchangeQueryHelper.clearRateCache(new BaseData(item.p2));
		});
	}

	/**
	 * Parses a group key back into members: "100.M1|200.S1|300.FY1|400.P1|500.E1" gives model,
	 * scene, year, period and entity items in that order. When the entity has a rate share open,
	 * the scene id becomes 0 and the flag TRUE, so downstream steps address the shared records.
	 */
	protected Pair<Boolean, FixedItem> getFixItem(String key) {
		String[] conditions = key.split("\\|");
		List<SimpleItem> items = new ArrayList<>(conditions.length);
		for (String one : conditions) {
			String[] data = one.split("\\.");
			SimpleItem item = SimpleItem.newOne(LongUtil.toLong(data[0]), data[1]);
			items.add(item);
		}
		// Indices follow the key order built by the grouping steps: 0 model, 1 scene, 4 entity.
		Long entityId = items.get(4).getId();
		Long realSceneId = items.get(1).getId();
		Boolean flag = Boolean.FALSE;
		if (ExchangeRateShareSceneHelper.isOpenRateShare(entityId.toString())) {
			realSceneId = 0L;
			flag = Boolean.TRUE;
		}
		FixedItem result = FixedItem.newOne(items.get(0),
				SimpleItem.newOne(realSceneId, items.get(1).getNumber()), items.get(2), items.get(3), items.get(4));
		return new Pair<>(flag, result);
	}

	@Override
	protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
		DynamicObject[] dys = this.buildUpdateDynamicObject(billDataList);
		// Zero ids are dropped so the delete filter targets only stored records.
		List<Long> ids = Arrays.stream(dys).map(e -> e.getLong("id"))
				.filter(e -> e.longValue() != 0)
				.collect(Collectors.toList());
		// Deleting by fromid as well removes old reciprocals, so an updated row that no longer has
		// mutual set loses its reverse record.
		DeleteServiceHelper.delete("bcm_exchagerate",
				new QFilter("id", "in", ids).or("fromid", "in", ids).toArray());
		Map<String, List<DynamicObject>> result = Arrays.stream(dys).filter(s -> s.getLong("fromid") == 0).collect(
				Collectors.groupingBy(s -> (s.getString("model.id") + "." + s.getString("model.number")
						+ "|" + s.getLong("scene.id") + "." + s.getString("scene.number") + "|"
						+ s.getString("fy.id") + "." + s.getString("fy.number") + "|" + s.getString("period.id") + "."
						+ s.getString("period.number") + "|" + s.getString("entity.id") + "."
						+ s.getString("entity.number"))));
		this.handleScene(dys);
		SaveServiceHelper.save(dys);
		result.forEach((key, value) -> {
			Pair<Boolean, FixedItem> item = this.getFixItem(key);
			ExchangeRateShareSceneHelper.calcTriangleRate(item.p2);
			this.saveOlap(item.p2);
			this.writeImportLog(value.toArray(new DynamicObject[0]),
					OpItemEnum.IMPORT.getName() + OpItemEnum.EDIT.getName());
		});
	}

	@Override
	protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
		List<ImportBillData> needInsert = Lists.newArrayListWithCapacity(16);
		List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
		for (ImportBillData billData : billDataList) {
			if (Objects.nonNull(billData.getData().get("existingRecordDy"))
					|| billData.getData().containsKey(MUTUAL_RATE_ID)) {
				needUpdate.add(billData);
			} else {
				needInsert.add(billData);
			}
		}
		Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
		this.batchUpdate(needUpdate, errorMap);
		this.batchInsert(needInsert, errorMap);
		return errorMap;
	}

	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		return buildDynamicObject(billDataList, true);
	}

    /**
     * 按体系、情景、财年、期间、组织、原币、目标币拼接唯一键，组织开启共享情景时情景置空
     */
    private String getRepeatKey(ImportBillData data) {
		String modelShowNumber = ImportHelper.getImportBillProp(data, "model.shownumber").toString();
		String sceneNumber = ImportHelper.getImportBillProp(data, "scene.number").toString();
		String fyNumber = ImportHelper.getImportBillProp(data, "fy.number").toString();
		String periodNumber = ImportHelper.getImportBillProp(data, "period.number").toString();
		String entityNumber = ImportHelper.getImportBillProp(data, "entity.number").toString();
		String sourceNumber = ImportHelper.getImportBillProp(data, "source.number").toString();
		String targetNumber = ImportHelper.getImportBillProp(data, "target.number").toString();
		String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumber, entityNumber);
		if (ExchangeRateShareSceneHelper.isOpenRateShare(node.getId().toString())) {
			sceneNumber = "";
		}
		return new StringJoiner("|").add(modelShowNumber).add(sceneNumber).add(fyNumber).add(periodNumber)
				.add(entityNumber).add(sourceNumber).add(targetNumber).toString();
	}

	/**
	 * The same key with source and target swapped, used to find an existing reverse record. The
	 * scene is blanked for shared-scene entities, as in getRepeatKey.
	 */
	private String getMutualRepeatKey(ImportBillData data) {
		String modelNumber = ImportHelper.getImportBillProp(data, "model.shownumber").toString();
		String sceneNumber = ImportHelper.getImportBillProp(data, "scene.number").toString();
		String fyNumber = ImportHelper.getImportBillProp(data, "fy.number").toString();
		String periodNumber = ImportHelper.getImportBillProp(data, "period.number").toString();
		String entityNumber = ImportHelper.getImportBillProp(data, "entity.number").toString();
		String targetNumber = ImportHelper.getImportBillProp(data, "source.number").toString();
		String sourceNumber = ImportHelper.getImportBillProp(data, "target.number").toString();
		IDNumberTreeNode node = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberByShowNum(modelNumber), entityNumber);
		if (ExchangeRateShareSceneHelper.isOpenRateShare(node.getId().toString())) {
			sceneNumber = "";
		}
		return new StringJoiner("|").add(modelNumber).add(sceneNumber).add(fyNumber).add(periodNumber)
				.add(entityNumber).add(sourceNumber).add(targetNumber).toString();
	}

	/**
	 * Same key format for stored records; the share check uses the record's entity id directly.
	 */
	private String getRepeatKey(DynamicObject dy) {
		if (ExchangeRateShareSceneHelper.isOpenRateShare(dy.getString("entity.id"))) {
			return new StringJoiner("|").add(dy.getString("model.shownumber")).add("").add(dy.getString("fy.number"))
					.add(dy.getString("period.number")).add(dy.getString("entity.number"))
					.add(dy.getString("source.number")).add(dy.getString("target.number")).toString();
		}
		return new StringJoiner("|").add(dy.getString("model.shownumber")).add(dy.getString("scene.number"))
				.add(dy.getString("fy.number")).add(dy.getString("period.number")).add(dy.getString("entity.number"))
				.add(dy.getString("source.number")).add(dy.getString("target.number")).toString();
	}

	/**
	 * Returns the next eseq for the model/scene/year/period/entity combination. A per-thread
	 * counter is seeded from the maximum eseq of non-triangle records plus one, and each call
	 * takes the current value and increments it. With a stored maximum of 7, calls return 8, then
	 * 9; with no row found, counting starts at 1.
	 */
	private int getNextSeq(Long modelId, Long sceneId, Long fyId, Long periodId, Long entityId) {
		return (ThreadCache.get("seq@" + sceneId + fyId + periodId + entityId, () -> {
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
					.add("scene", "=", sceneId)
					.add("fy", "=", fyId)
					.add("period", "=", periodId)
					.add("entity", "=", entityId)
					.add("triangle", "=", " ");
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_exchagerate",
					"max(eseq) as seq", qfBuilder.toArray());
			Integer seq = dy != null ? dy.getInt("seq") : 0;
			return new AtomicInteger(seq != null ? seq + 1 : 0);
		})).getAndIncrement();
	}

	/**
	 * Exact match on all seven ids, identifying a single rate record.
	 */
	private QFilter[] getUniqueFilters(Long modelId, Long sceneId, Long fyId, Long periodId, Long entityId,
			Long sourceId, Long targetId) {
		return new QFBuilder("model", "=", LongUtil.toLong(modelId))
				.add("scene", "=", LongUtil.toLong(sceneId))
				.add("fy", "=", LongUtil.toLong(fyId))
				.add("period", "=", LongUtil.toLong(periodId))
				.add("entity", "=", LongUtil.toLong(entityId))
				.add("source", "=", LongUtil.toLong(sourceId))
				.add("target", "=", LongUtil.toLong(targetId)).toArray();
	}

	/**
	 * Matches every rate record of one model/scene/year/period/entity combination, across all
	 * currency pairs.
	 */
	private QFilter[] getUniqueFilterForData(Long modelId, Long sceneId, Long fyId, Long periodId, Long entityId) {
		return new QFBuilder("model", "=", LongUtil.toLong(modelId))
				.add("scene", "=", LongUtil.toLong(sceneId))
				.add("fy", "=", LongUtil.toLong(fyId))
				.add("period", "=", LongUtil.toLong(periodId))
				.add("entity", "=", LongUtil.toLong(entityId)).toArray();
	}

	/**
	 * Reloads all rate records of the combination and builds the dimension member pairs that
	 * address them in OLAP: scenario (when the record has a scene), year, period and entity, plus
	 * "None"-style defaults for every other dimension the model has. It then decides which scenes
	 * receive the values and writes each rate column in one call per column.
	 */
	private void saveOlap(FixedItem item) {
		Long modelId = item.getModelId();
		String modelNumber = MemberReader.findModelNumberById(modelId);
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields()
				.keySet();
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_exchagerate",
				String.join(",", fields),
				getUniqueFilterForData(item.getModelId(), item.getScenarioId(), item.getFyId(), item.getPeriodId(),
						item.getEntityId()));
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return;
		}
		List<Pair<String, String>> pairs = new ArrayList<>(10);
		// Shared records are saved without a scene, so they contribute no scenario pair and take
		// the share branch below.
		if (dynamicObjects[0].getDynamicObject("scene") != null) {
            pairs.add(Pair.onePair(DimTypesEnum.SCENARIO.getNumber(),dynamicObjects[0].getString("scene.number")));
        }
		pairs.add(Pair.onePair(DimTypesEnum.YEAR.getNumber(), dynamicObjects[0].getString("fy.number")));
		pairs.add(Pair.onePair(DimTypesEnum.PERIOD.getNumber(), dynamicObjects[0].getString("period.number")));
		pairs.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), dynamicObjects[0].getString("entity.number")));
		if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(modelId))) {
			pairs.add(Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone"));
		}
		if (MemberReader.isExistChangeTypeDimension(modelNumber)) {
			pairs.add(Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance"));
		}
		pairs.add(Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone"));
		QFilter modelFilter = new QFilter("id", "=", modelId);
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model",
				"isspptmultrule, isspptdatasort, defineddim", new QFilter[] {modelFilter});

		if (model.getBoolean("isspptmultrule")) {
			Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(),
					PresetConstant.RULE_MEMS.get(1));
			pairs.add(rule);
		}

		if (model.getBoolean("isspptdatasort")) {
			Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
			pairs.add(rule);
		}

		if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
			Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(),
					"MCNone");
			pairs.add(rule);
		}

		ApplicationTypeEnum app = ModelServiceHelper.getModelApp(modelId);
		if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT
				|| app == ApplicationTypeEnum.PUB) {
			String defineddim = model.getString("defineddim");
			// defineddim digits "1", "2" and "3" enable the project, business partner and
			// multi-book dimensions respectively, and only for the report-type applications listed
			// above.
			if (defineddim.contains("1")) {
				pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(),
						SysDimensionEnum.Project.getShortnumber() + "None"));
			}
			if (defineddim.contains("2")) {
				pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(),
						SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
			}
			if (defineddim.contains("3")) {
				pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(),
						SysDimensionEnum.MultiBook.getShortnumber() + "None"));
			}

		}
		List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(modelId);
		Set<Long> dimIDs = new HashSet<>(16);
		userDefines.forEach(u -> dimIDs.add(u.getLong("id")));

		// Finds, for each user-defined dimension, its level-2 system member whose number ends in
		// "None"; a dimension without one maps to null in dimMap.
		QFBuilder qf = new QFBuilder();
		qf.add("dimension", "in", dimIDs);
		qf.add("model", "=", modelId);
		qf.add("level", "=", 2);
		qf.add("ISSYSMEMBER", "=", 1);
		qf.add("number", "like", "%None");
		DynamicObjectCollection dimMembers = QueryServiceHelper.query("bcm_userdefinedmembertree",
				"dimension,number", qf.toArray());
		Map<Long, String> dimMap = new HashMap<>(16);
		for (DynamicObject member : dimMembers) {
			Long dimID = member.getLong("dimension");
			String number = member.getString("number");
			dimMap.put(dimID, number);
		}
		userDefines
				.forEach(u -> {
					Long dimID = u.getLong("id");
					String dimNumber = u.getString("number");
					Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
					pairs.add(userDefineP);
				});

		List<String> allRateColumnsOlap = getAllrateColumns(this.rateColumns4Olap, modelId);

		Optional<Pair<String, String>> entity = pairs.stream()
				.filter(s -> DimTypesEnum.ENTITY.getNumber().equals(s.p1)).findFirst();
		Optional<Pair<String, String>> scene = pairs.stream()
				.filter(s -> DimTypesEnum.SCENARIO.getNumber().equals(s.p1)).findFirst();
		Optional<Pair<String, String>> period = pairs.stream()
				.filter(s -> DimTypesEnum.PERIOD.getNumber().equals(s.p1)).findFirst();
		Set<String> sceneNumbers = new HashSet<>(8);
		if (!entity.isPresent() || !period.isPresent()) {
			return;
		}
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, entity.get().p2);
		IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, period.get().p2);
		// With no scenario pair the values go to every scene the rate share applies to in this
		// period.
		if (!scene.isPresent()) {
			Set<Long> sceneIds = ExchangeRateShareSceneHelper.getRateShare2ApplySceneInPeriod(entityNode.getId(),
					periodNode.getId());
			sceneIds.forEach(s -> {
				IDNumberTreeNode curScene = MemberReader.findScenaMemberById(modelNumber, s);
				if (IDNumberTreeNode.NotFoundTreeNode != curScene) {
					sceneNumbers.add(curScene.getNumber());
				}
			});
		} else if (ExchangeRateShareSceneHelper.isOpenRateShare(entityNode.getId().toString())) {
			pairs.remove(scene.get());
			Set<Long> sceneIds = ExchangeRateShareSceneHelper.getRateShare2ApplySceneInPeriod(entityNode.getId(),
					periodNode.getId());
			sceneIds.forEach(s -> {
				IDNumberTreeNode curScene = MemberReader.findScenaMemberById(modelNumber, s);
				if (IDNumberTreeNode.NotFoundTreeNode != curScene) {
					sceneNumbers.add(curScene.getNumber());
				}
			});
		} else {
			// Ordinary case: the scene moves from the pairs into sceneNumbers, which the write
			// call takes separately.
			pairs.remove(scene.get());
			sceneNumbers.add(scene.get().p2);
		}

		for (String property : allRateColumnsOlap) {
			ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, Arrays.asList(dynamicObjects), property, modelNumber,
					false, sceneNumbers, OlapSourceEnum.M1);
		}
	}

	/**
	 * Returns the base columns (none when rateColumns is null) plus the model's user-defined rate
	 * accounts.
	 */
	private List<String> getAllrateColumns(String[] rateColumns, Long modelId) {
		List<String> allRateColumns = new ArrayList<>(Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
		ExchageRateServiceHelper.getUserdefinedrateAccount(modelId).keySet().stream()
				.forEach(e -> allRateColumns.add(e.toLowerCase(Locale.ENGLISH)));
		return allRateColumns;
	}
}
