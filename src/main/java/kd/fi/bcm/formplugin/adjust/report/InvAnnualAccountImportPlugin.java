/*
 * Imports annual profit-and-loss carry-over schemes for one model from batched import rows. save
 * resolves the model from the first row, turns each valid row into a LossCarryScheme via
 * createLossSchemes, then rejects the batch if any two enabled schemes share the same dimension,
 * entity and scenario scopes. Otherwise it deletes the model's stored schemes and saves the new
 * ones. Per-row outcomes live in saveResult, keyed by 1-based row number, and the add*Result
 * helpers overwrite them. convertApiResult turns saveResult into the returned ApiResult.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

public class InvAnnualAccountImportPlugin extends BatchImportPlugin {
	
	/**
	 * Id of the model resolved in save; it stays 0 until then, and every member, dimension and
	 * scenario lookup filters by it.
	 */
	private long model = 0L;

	/**
	 * Set to false by every addErrorResult call and returned as the ApiResult success flag.
	 */
	boolean isSuccess = true;

	// 行号
	private Map<Integer, InvAnnualBillResult> saveResult;

	@Override
	protected int getBatchImportSize() {
		// With isForceBatch returning true, rows reach save in batches of at most 10000.
		return 10000;
	}

	@Override
	protected boolean isForceBatch() {
		return true;
	}

	@Override
	public String getDefaultImportType() {
		return super.getDefaultImportType();
	}

	/**
	 * Returns a new list holding the keys of the two radio controls used as the default locked UI
	 * elements.
	 */
	public List<String> getDefaultLockUIs() {
		List<String> lockUIs = new ArrayList<String>(2);
		lockUIs.add("radiofield1");
		lockUIs.add("radiofield2");
		return lockUIs;
	}

	
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Keys are 1-based while the stored index is 0-based, because of the post-increment: the
		// first row goes under key 1 with index 0. Every helper below addresses rows by the
		// 1-based key.
		int index = 0;
		saveResult = new HashMap<>(16);
		for (ImportBillData rowdata : rowdatas) {
			InvAnnualBillResult result = new InvAnnualBillResult();
			result.setSucess(true);
			result.setIndex(index++);
			result.setData(rowdata.getData());
			saveResult.put(index, result);
		}

		// Only the first row's model shownumber is read, and it applies to the whole batch. If it
		// is absent or matches no bcm_model record, every row is marked failed in the else branch.
		JSONObject modelJson = rowdatas.get(0).getData().getJSONObject("model");
		String shownumber = modelJson == null ? null : modelJson.getString("shownumber");
		DynamicObject modelDy = shownumber == null ? null : QueryServiceHelper.queryOne("bcm_model", "id",
				new QFilter("shownumber", "=", shownumber).toArray());
		if(modelDy != null){
			this.model = modelDy.getLong("id");
			// 判断条目是否重复
			Map<Integer, LossCarryScheme> lossCarrySchemeMap = dealOldLossCarrySchemes(rowdatas);
			// The duplicate check only flags pairs of schemes that both passed validation, because
			// failed rows never enter lossCarrySchemeMap.
			boolean isRepeat = checkRepeatDimComb(lossCarrySchemeMap, logger);
			if (isRepeat) {
				// Schemes built here have row indexes of 1 or more, so every flagged scheme gets
				// the duplicate message.
				lossCarrySchemeMap.values().stream().filter(e -> e.isRepeat() && e.getRowIndex() >= 0)
						.forEach(e -> addErrorResult(e.getRowIndex(), ResManager.loadKDString("存在重复的维度组合，不能保存。", "InvAnnualAccountImportPlugin_0", "fi-bcm-formplugin", new Object[0])));
				// Entries still marked successful are collected, their count is passed to
				// logger.setFailed, and they are removed. The returned data then holds only the
				// failed rows. Nothing is deleted or saved in this branch.
				List<Integer> idx = new ArrayList<Integer>(64);
				// 移除成功条目
				saveResult.forEach((k, v) -> {
					if (v.isSucess()) {
						idx.add(k);
					}
				});
				logger.setFailed(idx.size());
				idx.stream().forEach(e -> saveResult.remove(e));
			} else if (!lossCarrySchemeMap.isEmpty()) {
				// 删除原有损益结转方案
				DeleteServiceHelper.delete("bcm_annualaccount", new QFilter("model", "=", this.model).toArray());
				// 需要保存的数据
				List<DynamicObject> saveDatas = new ArrayList<DynamicObject>(10);
				// The sequence is renumbered 1..n in ascending dseq order (row order breaks ties),
				// overwriting the dseq read from the file. For example, dseq values 5 and 9 are saved as 1 and 2.
				AtomicInteger seq = new AtomicInteger();
				lossCarrySchemeMap.values().stream().sorted(Comparator.comparingInt(LossCarryScheme::getSeq)
						.thenComparingInt(LossCarryScheme::getRowIndex)).forEachOrdered(lossCarryScheme -> {
					// addSuccessResult replaces the row's entry, so an error recorded earlier for
					// the same row (for example by batchLoadDimensionMembers) is overwritten.
					if (saveResult.containsKey(lossCarryScheme.getRowIndex())) {
						// 标记保存成功
						addSuccessResult(lossCarryScheme.getRowIndex());
					}
					lossCarryScheme.setSeq(seq.incrementAndGet());
					saveDatas.add(lossCarryScheme.toDy());
				});
				// All stored schemes of the model were deleted just before, so each save call
				// replaces the model's whole scheme set with the valid schemes of this call's
				// rows.
				SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
				// Drops the cached schemes of the model so later reads see the set just saved.
				AdjustEntryConfig.get().clearLossCarrySchemeCache(this.model);
			}
		}else {
			// Keys 1..n cover every row of the batch, so each one is marked failed.
			for (int i=1; i<=rowdatas.size(); i++) {
				addErrorResult(i, ResManager.loadKDString("体系不能为空", "InvAnnualAccountImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
		}
		
		// Returns the entries still present in saveResult, whether the rows succeeded or failed.
		return convertApiResult();
	}

	private Map<Integer, LossCarryScheme> dealOldLossCarrySchemes(List<ImportBillData> rowdatas) {
		// Schemes are built only for the NEW import type. For any other type the map is empty, so
		// save neither deletes nor saves anything, and every row keeps its initial success entry.
		switch (ImportHelper.getImportType(ctx)) {
		case NEW:
			return updateWithNewId(rowdatas);
		default:
			return new HashMap<>(16);
		}
	}

	private Map<Integer, LossCarryScheme> updateWithNewId(List<ImportBillData> rowdatas) {
		return createLossSchemes(rowdatas);
	}

	/** 转换导入消息结果 */
	protected ApiResult convertApiResult() {
		// Iterates a HashMap, so the order of the returned rows follows the map, not necessarily
		// row order.
		List<Map<String, Object>> billResults = new ArrayList<>(10);
		for (InvAnnualBillResult billResult : this.saveResult.values()) {
			billResults.add(billResult.toMap());
		}
		ApiResult apiResult = new ApiResult();
		apiResult.setData(billResults);
		apiResult.setSuccess(isSuccess);
		return apiResult;
	}

	/**
	 * 检查维度重复、不重复
	 */
	protected boolean checkRepeatDimComb(Map<Integer, LossCarryScheme> lossCarrySchemes, ImportLogger logger) {
		// Compares each unordered pair once, O(n²). For example, with rows 1, 2 and 3 where rows 1
		// and 3 match, pair (1,3) flags both. Row 3 is then skipped as an outer row but is still
		// compared as the inner row of pair (2,3). checkRowDataEqual returns true when the rows
		// differ, so the negation flags equal pairs.
		Integer[] indexSet = lossCarrySchemes.keySet().toArray(new Integer[0]);
		int totalSize = lossCarrySchemes.size();
		boolean isRepeat = false;
		for (int i = 0; i < totalSize; i++) {
			int src = indexSet[i];
			LossCarryScheme rowData1 = lossCarrySchemes.get(src);
			if (!rowData1.isRepeat()) {
				// 已标记重复的条目不再检查
				for (int k = 0; k < totalSize - 1 - i; k++) {
					int dsc = indexSet[i + 1 + k];
					LossCarryScheme rowData2 = lossCarrySchemes.get(dsc);
					if (!checkRowDataEqual(rowData1, rowData2)) {
						rowData1.setRepeat(true);
						rowData2.setRepeat(true);
						isRepeat = true;
					}
				}
			}
		}
		return isRepeat;
	}

	/**
	 * 检查维度、组织、适用情景是否不同
	 */
	private boolean checkRowDataEqual(LossCarryScheme rowData1, LossCarryScheme rowData2) {
		// 仅在均启用时比较维度范围
		if (rowData1.isOpen() && rowData2.isOpen()) {
			// Only the dimensions in rowData1's after-scope keys are compared. A scope missing on
			// either side counts as matching, so only two non-null, unequal scopes make the rows
			// differ.
			Set<Dimension> dims = rowData1.getAfterDimenSopeInfo().keySet();
			for (Dimension dimension : dims) {
				DimensionScope r1Ds = (DimensionScope) rowData1.getSchemeDetails().get(dimension);
				DimensionScope r2Ds = (DimensionScope) rowData2.getSchemeDetails().get(dimension);
				if (r1Ds != null && r2Ds != null && !r1Ds.equals(r2Ds))
					return true;
			}
			// Entity and scenario scopes follow the same rule: a null on either side never makes
			// the rows differ.
			if (rowData1.getApplyEntityScope() != null && rowData2.getApplyEntityScope() != null && !rowData1.getApplyEntityScope().equals(rowData2.getApplyEntityScope()))
				return true;
			if (rowData1.getApplySceneScope() != null && rowData2.getApplySceneScope() != null && !rowData1.getApplySceneScope().equals(rowData2.getApplySceneScope()))
				return true;
			return false;
		}
		// If either scheme is disabled the pair counts as different, so disabled schemes are never
		// reported as duplicates.
		return true;
	}

	private Map<Integer, LossCarryScheme> createLossSchemes(List<ImportBillData> rowdatas) {
		Map<Integer, LossCarryScheme> lossCarrySchemeMap = new HashMap<Integer, LossCarryScheme>(16);
		// 维度成员
		Table<Dimension, String, DynamicObject> dimMembersTable = batchLoadDimensionMembers(rowdatas);
		// The 1-based counter matches the saveResult keys.
		int index = 0;
		for (ImportBillData rowdata : rowdatas) {
			index++;
			// Any validation failure clears isAdd, and the row then gets no scheme. The row's
			// result already holds the error.
			boolean isAdd = true;
			
			if(model == 0L){
				addErrorResult(index, ResManager.loadKDString("体系不存在。", "InvAnnualAccountImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
				continue;
			}
			DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
			annaccount.set("model", this.model);
			// fastjson getBooleanValue yields false when isopen is absent.
			annaccount.set("isopen", rowdata.getData().getBooleanValue("isopen"));
			
			JSONArray jsonArrayafter = rowdata.getData().getJSONArray("annualaccountafter");
			if (jsonArrayafter != null && !jsonArrayafter.isEmpty()) {
				// Only the first object of the after array is read. Each key is resolved as a
				// dimension number or field name. Keys that resolve to no dimension, a null value
				// or an empty number leave that field unset.
				for (Map.Entry<String, Object> row : jsonArrayafter.getJSONObject(0).entrySet()) {
					Dimension dimension = selectDimension(row.getKey());
					if (dimension == null) {
						continue;
					}
					
					JSONObject dimJson = (JSONObject)row.getValue();
					if(dimJson == null) {
						continue;
					}
					String memNum = dimJson.getString("number");
					if(StringUtils.isEmpty(memNum)) {
						continue;
					}
					
					DynamicObject mem = dimMembersTable.get(dimension, memNum);
					if (mem == null) {
						isAdd = false;
						addErrorResult(index, String.format(ResManager.loadKDString("维度：%1$s 下编码为 %2$s 的成员不存在。", "InvAnnualAccountImportPlugin_4", "fi-bcm-formplugin", new Object[0]), dimension.getName(), memNum));
						// The break only ends this section. Later sections still run and may add
						// errors, and because addErrorResult replaces the row's entry, the last
						// message recorded wins.
						break;
					} else {
						// 维度为科目时，判断是否为损益结转科目
						if (dimension.getNumber().equals("Account") && mem.getDynamicObjectType().getProperty("islosscarry") != null && !mem.getBoolean("islosscarry")) {
							isAdd = false;
							addErrorResult(index, ResManager.loadKDString("结转后科目必须是损益结转科目。", "InvAnnualAccountImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
							break;
						}
						// batchLoadDimensionMembers loads datasource for AuditTrail members. Any
						// value other than "3" rejects the row.
						if (dimension.getNumber().equals("AuditTrail") && !"3".equals(mem.getString("datasource"))) {
							isAdd = false;
							addErrorResult(index, ResManager.loadKDString("结转后审计线索必须是分录调整类。", "InvAnnualAccountImportPlugin_16", "fi-bcm-formplugin", new Object[0]));
							break;
						}
						// The member object is stored in the field mapped to its dimension.
						annaccount.set(dimension.getFieldmapped(), mem);
					}
				}
			}
			
			// Before-scope rows, scenario rows and entity rows all go into this one collection,
			// told apart by dimension and applytype.
			DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
			JSONArray jsonArray = rowdata.getData().getJSONArray("annualaccountbefore");
			if (jsonArray != null && !jsonArray.isEmpty()) {
				for (Object account : jsonArray) {
					JSONObject accJson = (JSONObject) account;
					JSONObject dimenJson = accJson.getJSONObject("dimension");

					if (dimenJson == null || !StringUtils.isNotEmpty(dimenJson.getString("number"))) {
						isAdd = false;
						addErrorResult(index, ResManager.loadKDString("节转前维度组合，维度信息不能为空。", "InvAnnualAccountImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
						break;
					}

					Dimension dimension = selectDimension(dimenJson.getString("number"));
					if (dimension == null) {
						addErrorResult(index, ResManager.loadKDString("节转前维度组合，维度信息不能为空。", "InvAnnualAccountImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
						isAdd = false;
						break;
					}
					// Looks up the raw dimmembernum, which can also match a defined-property key
					// of the form "parent:number".
					DynamicObject member = dimMembersTable.get(dimension, accJson.getString("dimmembernum"));
					if (member == null) {
						addErrorResult(index, ResManager.loadKDString("节转前维度成员不存在。", "InvAnnualAccountImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
						isAdd = false;
						break;
					}
					DynamicObject dy = annualaccount.addNew();
					dy.set("dimension", dimension.getDynamicObject());
					dy.set("dimmembernum", member.getString("number"));
					dy.set("dimensionmember", member.getLong("id"));
					// A missing scope defaults to "10", and before-scope rows always use applytype
					// "0".
					dy.set("scope", accJson.get("scope") == null ? "10" : accJson.getString("scope"));
					dy.set("applytype", "0");
				}
			}
			
			JSONArray jsonSceneArray = rowdata.getData().getJSONArray("applysceneentry");
			if (jsonSceneArray != null && !jsonSceneArray.isEmpty()) {
				List<DynamicObject> sceneList = new ArrayList<>(16);
				for (Object sceneObj : jsonSceneArray) {
					JSONObject sceneJson = (JSONObject) sceneObj;

					if (!StringUtils.isNotEmpty(sceneJson.getString("sceneapplytype")) || !StringUtils.isNotEmpty(sceneJson.getString("scenenumber")) || !StringUtils.isNotEmpty(sceneJson.getString("scenescope"))) {
						isAdd = false;
						addErrorResult(index, ResManager.loadKDString("适用情景填写不完整。", "InvAnnualAccountImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
						break;
					}

					// Scenario numbers are always resolved in the Scenario dimension, matching how
					// batchLoadDimensionMembers grouped them.
					Dimension dimension = selectDimension("Scenario");
					DynamicObject member = dimMembersTable.get(dimension, sceneJson.getString("scenenumber"));
					if (member == null) {
						addErrorResult(index, ResManager.loadKDString("适用情景编码不存在。", "InvAnnualAccountImportPlugin_13", "fi-bcm-formplugin", new Object[0]));
						isAdd = false;
						break;
					}
					DynamicObject dy = annualaccount.addNew();
					dy.set("dimension", dimension.getDynamicObject());
					dy.set("dimmembernum", sceneJson.getString("scenenumber"));
					dy.set("dimensionmember", member.getLong("id"));
					dy.set("scope", sceneJson.getString("scenescope"));
					dy.set("applytype", sceneJson.getString("sceneapplytype"));
					sceneList.add(dy);
				}
				// Runs on the scenario entries built so far, even if the loop above stopped early.
				String msg = checkEffectiveScenario(sceneList);
				if (StringUtils.isNotEmpty(msg)) {
					isAdd = false;
					addErrorResult(index, msg);
					// On a scenario error this row is skipped and the remaining rows of the
					// batch are still processed.
					continue;
				}
			}
			
			// Entity entries use the same three-field completeness check and member lookup as
			// scenarios, but have no combined check afterwards.
			JSONArray jsonEntityArray = rowdata.getData().getJSONArray("applyentityentry");
			if (jsonEntityArray != null && !jsonEntityArray.isEmpty()) {
				for (Object entityObj : jsonEntityArray) {
					JSONObject entityJson = (JSONObject) entityObj;

					if (!StringUtils.isNotEmpty(entityJson.getString("entityapplytype")) || !StringUtils.isNotEmpty(entityJson.getString("entitynumber")) || !StringUtils.isNotEmpty(entityJson.getString("entityscope"))) {
						isAdd = false;
						addErrorResult(index, ResManager.loadKDString("适用组织填写不完整。", "InvAnnualAccountImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
						break;
					}

					Dimension dimension = selectDimension("Entity");
					DynamicObject member = dimMembersTable.get(dimension, entityJson.getString("entitynumber"));
					if (member == null) {
						addErrorResult(index, ResManager.loadKDString("适用组织编码不存在。", "InvAnnualAccountImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
						isAdd = false;
						break;
					}
					DynamicObject dy = annualaccount.addNew();
					dy.set("dimension", dimension.getDynamicObject());
					dy.set("dimmembernum", entityJson.getString("entitynumber"));
					dy.set("dimensionmember", member.getLong("id"));
					dy.set("scope", entityJson.getString("entityscope"));
					dy.set("applytype", entityJson.getString("entityapplytype"));
				}
			}
			if (isAdd) {
				LossCarryScheme loss = new LossCarryScheme(annaccount);
				loss.setModel(this.model);
				// fastjson getIntValue yields 0 when dseq is absent, so such rows sort before any
				// positive dseq.
				loss.setSeq(rowdata.getData().getIntValue("dseq"));
				loss.setRowIndex(index);
				// Schemes are keyed by row number, so rows with the same dseq are all kept.
				lossCarrySchemeMap.put(index, loss);
			}
		}
		return lossCarrySchemeMap;
	}

	/**
	 * Expands each scenario setting into the set of matching scenario members, keyed by id and
	 * number. Exclusions are subtracted from the applicable set. An empty result gives an error
	 * message, and the method returns an empty string otherwise or when settings is empty.
	 */
	private String checkEffectiveScenario(List<DynamicObject> settings) {
		if (!settings.isEmpty()) {
			Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
			// 适用的情景
			Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
			// 排除的情景
			Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
			settings.forEach(dyn -> {
				IDNumberTreeNode sceneTreeNode = MemberReader.findScenaMemberById(model, dyn.getLong("dimensionmember"));
				// A setting counts only when its member is a leaf or its scope is not
				// RangeEnum.VALUE_10. If every setting is skipped, the applicable set stays empty
				// and the error is returned.
				if (sceneTreeNode.isLeaf() || Integer.parseInt(dyn.getString("scope")) != RangeEnum.VALUE_10.getValue()) {
					MembRangeItem item = new MembRangeItem("bcm_scenemembertree", sceneTreeNode.getId(), sceneTreeNode.getNumber(), Integer.parseInt(dyn.getString("scope")),
							false, this.model);
					String key = item.genKey("");
					// Settings with the same range key are expanded only once per call, through
					// this cache.
					Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
						Set<Pair<Long, String>> numberSet = new HashSet<>(16);
						item.matchItems(c -> numberSet.add(Pair.onePair(c.getId(), c.getNumber())));
						return numberSet;
					});
					// Entries whose applytype is not APPLICABLE are treated as exclusions.
					if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(dyn.getString("applytype"))) {
						applyScenarios.addAll(nums);
					} else {
						// 排除的
						noScenarios.addAll(nums);
					}
				}
			});
			// For example, applicable {S1,S2} minus excluded {S2} leaves {S1}, which passes.
			// Excluding both S1 and S2 leaves an empty set and returns the error.
			applyScenarios.removeAll(noScenarios);
			if (applyScenarios.isEmpty()) {
				return ResManager.loadKDString("情景解析后为空，请检查配置。", "TemplateMutiScenceSetPlugin_3", "fi-bcm-formplugin", new Object[0]);
			}
		}
		return "";
	}

	/**
	 * Replaces the row's entry with a failed one that keeps its index and data. The index must
	 * already be a saveResult key, 1..n.
	 */
	private void addErrorResult(int index, String msg) {
		isSuccess = false;
		InvAnnualBillResult result = new InvAnnualBillResult();
		result.setSucess(false);
		result.setIndex(saveResult.get(index).getIndex());
		result.setData(saveResult.get(index).getData());
		result.setMessage(String.format(ResManager.loadKDString("导入失败，失败原因如下：%s", "InvAnnualAccountImportPlugin_9", "fi-bcm-formplugin", new Object[0]), msg));
		saveResult.put(index, result);
	}

	/**
	 * Replaces the row's entry with a success entry without a message, dropping any earlier error.
	 */
	private void addSuccessResult(int index) {
		InvAnnualBillResult result = new InvAnnualBillResult();
		result.setSucess(true);
		result.setIndex(saveResult.get(index).getIndex());
		result.setData(saveResult.get(index).getData());
		saveResult.put(index, result);
	}

	/**
	 * 设置分组归档
	 * 
	 * @param dimnum
	 *            维度
	 * @param member
	 *            值
	 * @param dimMap
	 *            分组集合
	 */
	private void setGroupMap(String dimnum, String member, Map<Dimension, List<String>> dimMap) {
		// Appends the member number to the list of the dimension that dimnum resolves to.
		// Duplicates are kept.
		dimMap.computeIfAbsent(selectDimension(dimnum), k -> new ArrayList<>(10)).add(member);
	}

	/**
	 * Tries dimnum as a dimension number first, then its lowercase form as a mapped field name, so
	 * both "Entity" and a field key resolve.
	 */
	private Dimension selectDimension(String dimnum) {
		Dimension dim = LossCarryScheme.getLossCarryDimCtx(this.model).getDimensionByNumber(dimnum);
		if (dim == null) {
			dim = LossCarryScheme.getLossCarryDimCtx(this.model).getDimensionByField(dimnum.toLowerCase(Locale.ENGLISH));
		}
		return dim;
	}

	/**
	 * 维度成员批量加载，并返回维度-编码-成员对应表
	 */
	private Table<Dimension, String, DynamicObject> batchLoadDimensionMembers(List<ImportBillData> rowdatas) {
		// First pass: group every referenced member number by dimension across all rows. Second
		// pass: query each dimension once.
		Map<Dimension, List<String>> dimMap = new HashMap<>(16);
		// The 1-based counter matches the saveResult keys, so a row whose data throws is marked
		// failed under its own row number.
		int seq = 1;
		for (ImportBillData rowdata : rowdatas) {
			try {
				JSONArray jsonArrayafter = rowdata.getData().getJSONArray("annualaccountafter");
				if (jsonArrayafter != null && !jsonArrayafter.isEmpty()) {
					jsonArrayafter.getJSONObject(0).forEach((dimnum, dim) -> {
						if (dim instanceof JSONObject) {
							JSONObject dimJson = (JSONObject) dim;
							// 排除核算体系
							if (!"model".equalsIgnoreCase(dimnum) && StringUtils.isNotEmpty(dimJson.getString("number"))) {
								setGroupMap(dimnum, dimJson.getString("number"), dimMap);
							}
						}
					});
				}

				JSONArray jsonArray = rowdata.getData().getJSONArray("annualaccountbefore");
				if (jsonArray != null && !jsonArray.isEmpty()) {
					jsonArray.forEach(dim -> {
						if (dim instanceof JSONObject) {
							JSONObject dimJson = (JSONObject) dim;
							if (dimJson.getJSONObject("dimension") != null && StringUtils.isNotEmpty(dimJson.getJSONObject("dimension").getString("number"))
									&& StringUtils.isNotEmpty(dimJson.getString("dimmembernum"))) {
								setGroupMap(dimJson.getJSONObject("dimension").getString("number"), dimJson.getString("dimmembernum"), dimMap);
							}
						}
					});
				}

				JSONArray jsonEntityArray = rowdata.getData().getJSONArray("applyentityentry");
				if (jsonEntityArray != null && !jsonEntityArray.isEmpty()) {
					jsonEntityArray.forEach(item -> {
						if (item instanceof JSONObject) {
							JSONObject dimJson = (JSONObject) item;
							if (dimJson.getString("entitynumber") != null) {
								setGroupMap("Entity", dimJson.getString("entitynumber"), dimMap);
							}
						}
					});
				}

				JSONArray jsonSceneArray = rowdata.getData().getJSONArray("applysceneentry");
				if (jsonSceneArray != null && !jsonSceneArray.isEmpty()) {
					jsonSceneArray.forEach(item -> {
						if (item instanceof JSONObject) {
							JSONObject dimJson = (JSONObject) item;
							if (dimJson.getString("scenenumber") != null) {
								setGroupMap("Scenario", dimJson.getString("scenenumber"), dimMap);
							}
						}
					});
				}
			} catch (Exception e) {
				addErrorResult(seq, e.getMessage());
			}
			seq++;
		}

		Table<Dimension, String, DynamicObject> dimMembersTable = HashBasedTable.create();
		dimMap.forEach((dimension, memers) -> {
			List<String> sysProperty = new ArrayList<>(10);
			memers.stream().forEach(memer -> {
				// For values containing ':' the text after the last ':' is also looked up among
				// defined property values. For example, "G1:V1" adds "V1".
				if(memer.contains(":")) {
					sysProperty.add(memer.substring(memer.lastIndexOf(':') + 1));
				}
			});
			// Only the fields that the row checks read are loaded: islosscarry for Account,
			// datasource for AuditTrail, plus id and number.
			DynamicObject[] memberDys = BusinessDataServiceHelper.load(dimension.getEntity(),
					"Account".equals(dimension.getNumber()) ? "id,islosscarry,number" : ("AuditTrail".equals(dimension.getNumber()) ? "id,datasource,number" : "id,number"),
					new QFilter[] { new QFilter("model", "=", model),
							new QFilter("number", "in", memers) });
			
			if(memberDys.length > 0) {
				Arrays.stream(memberDys).forEach(memberDy -> {
					DynamicObject object = dimMembersTable.put(dimension, memberDy.getString("number"), memberDy);
				});
			}
			//系统属性值
			memberDys = BusinessDataServiceHelper.load("bcm_definedpropertyvalue","id,number,parentid",
					new QFilter[] { new QFilter("model", "=", model),
							new QFilter("number", "in", sysProperty), new QFilter("dimension.id", "=", dimension.getId())});
			if(memberDys.length > 0) {
				Arrays.stream(memberDys).forEach(memberDy -> {
					String number = memberDy.getString("number");
					String parentnum = memberDy.getString("parentid.number");
					// Property values are keyed "parentnumber:number", or "number:number" when
					// there is no parent. For example, value V1 under G1 is stored as "G1:V1", the
					// same string as the imported member number.
					dimMembersTable.put(dimension, (StringUtils.isEmpty(parentnum) ? number : parentnum)+':'+number, memberDy);
				});
			}
		});
		return dimMembersTable;
	}
}
