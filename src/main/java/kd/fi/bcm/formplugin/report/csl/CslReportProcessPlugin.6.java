package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	/**
	 * Page-domain members go in first, so a viewpoint member of the same dimension number
	 * overwrites the page member.
	 */
	private Map<String, String> getCommonMemberMap() {
		Map<String, String> commonMemberMap = new HashMap<>();
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		return commonMemberMap;
	}

	private List<String> getAllDim() {
		List<String> allDim = new ArrayList<>();
		// Dimension numbers of the current model, ordered by dseq.
		QueryServiceHelper
				.query("bcm_dimension", "number",
						new QFilter[] { new QFilter("model", "=", getModelId()) }, "dseq")
				.forEach(e -> {
					allDim.add(e.getString("number"));
				});
		return allDim;
	}

	private Map<String, Map<String, ? extends Object>> getAllData() {
		Map<String, Map<String, ? extends Object>> data = new HashMap<>();
		Map<String, BigDecimal> numberData = new HashMap<>();
		Map<String, BigDecimal> unleafNumberData = new HashMap<>();
		Map<String, Object> txtData = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (PositionInfo p : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			String[] range = p.getAreaRange().split(":");
			int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
			int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
			for (int r = startXY[1]; r <= endXY[1]; r++) {
				for (int c = startXY[0]; c <= endXY[0]; c++) {
					Cell cell = this.getEffectiveSheet().getCell(r, c);
					if (isDiffableCell(cell)) {
						sb.setLength(0);
						// Members are sorted by dimension number so the same member set always
						// gives the same key whatever order the cell holds them in. For example
						// Entity:E01 and Account:A01 give "Account:A01,Entity:E01".
						cell.getMemberFromUserObject().stream()
								.sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
								.forEach(m -> sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber())
										.append(','));
						// A cell counts as leaf only when none of its members is a non-leaf or
						// label member. This split applies to numeric cells only; text cells are
						// keyed the same way either way.
						boolean isLeaf = !cell.getMemberFromUserObject().stream()
								.anyMatch(m -> isNoneLeafOrLableMember(m));
						if (sb.length() > 0) {
							if (!cell.getVariant().isNumber()) {
								// Drops the trailing comma. Cells with an equal key overwrite
								// earlier ones in the same map.
								txtData.put(sb.deleteCharAt(sb.length() - 1).toString(),
										cell.getValue() != null ? cell.getValue().toString() : null);
							} else {
								if (isLeaf) {
									numberData.put(sb.deleteCharAt(sb.length() - 1).toString(),
											cell.getVariant().toBigDecimal());
								} else {
									unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(),
											cell.getVariant().toBigDecimal());
								}
							}
						}
					}
				}
			}
		}
		data.put("number", numberData);
		data.put("number_unleaf", unleafNumberData);
		data.put("txt", txtData);
		return data;
	}

	private boolean isDiffableCell(Cell cell) {
		return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null
				&& !cell.getMemberFromUserObject().isEmpty();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("btn_schemecollect".equals(actionId) && evt.getReturnData() != null) {
			// The OLAP source marker lives in the thread cache only while callBackAllClean runs
			// and is removed right after, so later saves on this thread do not see it.
			ThreadCache.put("mdsave.ose", OlapSourceEnum.I1);
			callBackAllClean();
			ThreadCache.remove("mdsave.ose");
			// 集成执行
			Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
			IDataModel model = this.getModel();
			Pair<Long, String> entityPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Entity.getNumber());
			Pair<Long, String> scene = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Scenario.getNumber());
			Pair<Long, String> periodPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Period.getNumber());
			Pair<Long, String> yearPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Year.getNumber());
			Pair<Long, String> currencyPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Currency.getNumber());
			DynamicObject currencyDim = model.getDataEntity()
					.getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
			ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();

			DynamicObjectCollection col = new DynamicObjectCollection();
			for (DynamicObject scheme : BusinessDataServiceHelper.load(selectRows.stream().map(row -> {
				return row.getPrimaryKeyValue();
			}).toArray(), MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
				col.add(scheme);
			}
			if (entityPair != null && periodPair != null && yearPair != null && currencyDim != null) {
				try {
					Pair<Long, String> currencyDimPair = Pair.onePair(currencyDim.getLong("id"),
							currencyDim.getString("number"));
					// A false result means the task went to the background. The early return skips
					// the refresh, the save and the log below.
					if (!IntegrateDispatcher2.submitTask(true, entityPair.p1, col, currencyDimPair,
							Pair.onePair(this.getModelId(), this.getModelNumber()), scene, currencyPair, yearPair,
							periodPair, Sets.newHashSet(this.getTemplateId()), ctx -> {
								ctx.putCustomParam("isFromProcess", Boolean.TRUE);
								ctx.putCustomParam("pageDomain", this.getSpreadModel().getFilter().getPageDomain());
								ISSchemeDataCollectHelper.collectRpt(ctx, this);
							})) {
						getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志",
								"CslReportProcessPlugin_16", "fi-bcm-formplugin", new Object[0]), 3000);
						return;
					}
				} catch (Exception e) {
					getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
					return;
				}
				this.refresh();
				this.invokeSaveSpreadJsonAfterCalculate();
				getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看",
						"CslReportProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), 3000);
			} else {
				getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币别",
						"CslReportProcessPlugin_18", "fi-bcm-formplugin", new Object[0]));
			}
			Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
			writeLog(ResManager.loadKDString("集成取数", "CslReportProcessPlugin_25", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("体系，方案编码：%s，执行成功", "CslReportProcessPlugin_26",
							"fi-bcm-formplugin", new Object[0]), numbers));
		}
		if ("import".equals(actionId) && evt.getReturnData() != null) {
			getView().showSuccessNotification(
					ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin", new Object[0]));
			this.refresh();
		} else if ("extty_callback".equals(actionId)) {
			this.extTYCallback();
		} else if ("mergeByTemplate".equals(actionId)) {
			Object data = evt.getReturnData();
			if (data != null) {
				this.execMergeSumBYTemplate((Boolean) data);
			}
		} else if ("mergesum_callback".equals(actionId)) {
			this.execMergeSumByTplCallBack();
		}
		if ("bcm_tableadjustment_exten".equals(actionId) && evt.getReturnData() != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
					"fi-bcm-formplugin", new Object[0]));
			this.refresh();
		}

		// Order matters here: business rules run first, then current-period/YTD data is generated,
		// then the opening-period carry-forward is made, and only then is the view reloaded.
		if ("bcm_tableadjustment".equals(actionId)) {
			if (evt.getReturnData() != null) {
				this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
				this.generateDataOfCurrPeriodOrYDT();
				this.generateBeginPeriodCarry();
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
						"fi-bcm-formplugin", new Object[0]));
				this.refresh();
			}
		}

		if ("bcm_extmergetype".equals(actionId)) {
			if (evt.getReturnData() != null) {
				this.extTY(ExtMergeEnum.KEEPENTITY.getType().equals((evt.getReturnData().toString())));
			}
		}
	}

	private boolean checkMergeDataSource() {
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		QFBuilder builder = new QFBuilder();
		Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
		IDNumberTreeNode entity = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", orgid);
		// A copied entity is looked up through the member it was copied from, so merge settings
		// stored on the base org apply to it too.
		Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
		builder.add("org", "=", baseId);
		builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
		builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
		builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
		builder.add("model", "=", this.getModelId());
		DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());
		// Returns false when no merge setting row exists for the org, scenario, year and period.
		return dot != null && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
	}

	@Override
	protected void setPageComponentEnable() {
		for (IDimension page : this.getSpreadModel().getFilter().getPageDomain().getDimensions()) {
			String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
			if (!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())) {
				this.setRPTEnable(!noEntity(), f7key);
			} else {
				Set<String> nums = (Set<String>) this.getSpreadModel().getFilter().getFilterDomain().getDimensions()
						.stream().map(d -> d.getNumber()).collect(Collectors.toSet());
				// The entity page picker is enabled only under the HW app setting. When the entity
				// is also a filter dimension, the next loop enables it.
				if (!nums.contains(page.getNumber())) {
					this.setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
				}
			}
		}
		// Filter-domain pickers are always enabled, even if the loop above turned one off.
		for (IDimension page : this.getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
			String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
			this.setRPTEnable(true, f7key);
		}
		this.setRPTEnable(!noEntity(), "shortcut_select");
	}

	@Override
	protected void afterSwitchChangeValue(boolean addTabListener) {
		String tapkey = this.getPageCache().get("readytoselect");
		// Runs only once per pending "readytoselect" marker. The marker is removed before the tab
		// is selected, so a reentrant switch does not select again.
		if (StringUtils.isNotEmpty(tapkey)) {
			setModified(false);
			this.getPageCache().remove("readytoselect");
			this.forcePushCache();
			Tab reporttab = (Tab) this.getControl("reporttab");
			if (reporttab != null) {
				if (addTabListener) {
					reporttab.addTabSelectListener(this::reportTabSelected);
				}
				reporttab.selectTab(tapkey);
			}
		}
	}

	private String getMutexKey() {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		String org = map.get(DimTypesEnum.ENTITY).toString();
		String template = String.valueOf(this.getTemplateId());
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String currency = map.get(DimTypesEnum.CURRENCY).toString();

		// EC and DC are resolved to the org's real currency, so both aliases and the explicit
		// currency lock the same key.
		if ("EC".equals(currency) || "DC".equals(currency)) {
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			DynamicObject memberTree = OrgCurrencyServiceHelper
					.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year,
							Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
			currency = memberTree.getString("currency.number");
		}

		String isOnlyQuery = (String) this.getView().getFormShowParameter().getCustomParam("isonlyquery");
		// The seven parts are joined with commas and hashed. For example
		// "E01,1001,SC1,Y1,P01,USD,null" becomes one MD5 key. A missing isonlyquery param shows as
		// "null", so query-only views lock a separate key.
		return kd.fi.bcm.fel.common.StringUtils.stringToMD5(
				String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency, isOnlyQuery));
	}

	@Override
	protected void mutexControl() {
		if (!isNeedMutexLock()) {
			return;
		}
		String mutexKey = getMutexKey();
		boolean success = requestMutex(mutexKey);
		// The toolbar and sheet are locked only when the lock was refused and the current user is
		// online from more than one IP.
		if (!success && isCurUserMultiIPLogin()){
			lockToolbar(success);
			lockSheet(!success);
		}
	}

	private boolean isCurUserMultiIPLogin(){
		// 查询在线的用户是否在多个地方登录
		long currUserId = RequestContext.getOrCreate().getCurrUserId();
		// Sessions without a logout time count as online. At most 10000 are read.
		QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
		QFilter userFilter = new QFilter("userid", "=", currUserId);
		DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his",
				"userid,username,loginip,client,logintime", new QFilter[] { logouttimeFilter, userFilter },
				"logintime desc", 10000);
		Set<String> ips = onlineRecords.stream().map(m->m.getString("loginip")).collect(Collectors.toSet());
		log.info(String.join(",",ips));
		// More than one distinct login IP counts as a multi-place login.
		if (ips.size()>1){
			return true;
		}
		return false;
	}

	private boolean requestMutex(String mutexKey) {
		String oldkey = getLocalMutexKey();
		String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62",
				"fi-bcm-formplugin", new Object[0]);
		// Already holding the same key counts as success, so re-requesting on refresh does not
		// lock out the holder.
		boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc)
				|| mutexKey.equals(oldkey);
		if (!mutex) {
			// The old key must be released before "pageCache_locked" is set, because
			// releaseOldMutexLock does nothing once that flag is present.
			this.releaseOldMutexLock(oldkey);
			this.getPageCache().put("pageCache_locked", "true");
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey,
					"bcm_reportentity", opDesc);
			// The "locked by" tip is shown only when the current user is also logged in from more
			// than one IP.
			if (lockInfo != null && isCurUserMultiIPLogin()) {
				String tips = String.format(
						ResManager.loadKDString("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63",
								"fi-bcm-formplugin", new Object[0]),
						UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
				this.getView().showTipNotification(tips, 3000);
			}
		} else {
			this.setLocalMutexKey(mutexKey);
			// When switching to a new key, the previous one is freed so a page holds at most one
			// key.
			if (!mutexKey.equals(oldkey)) {
				this.releaseOldMutexLock(oldkey);
			}
		}
		return mutex;
	}

	@Override
	protected void closeTab(String key) {
		// The open-report lock spans both the mutex release and the tab close, and is lifted only
		// after super.closeTab.
		BcmDLockUtil.lockOpenReport(this.getView().getPageId());
		if (key != null && !key.isEmpty()) {
			String mutexHolder = this.getLocalMutexKey();
			if (mutexHolder != null) {
				this.releaseOldMutexLock();
				String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62",
						"fi-bcm-formplugin", new Object[0]);
				MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
			}
		}
		super.closeTab(key);
		BcmDLockUtil.canUnlockOpenReport(this.getView().getPageId());
	}

	/**
	 * The held key is stored in the main view's page cache under page id plus the template number
	 * (sort by entity) or the org number. This lets several tabs of one page keep separate keys.
	 * getMutexLockNumber must build the same number, or the key cannot be found again.
	 */
	@Override
	protected void setLocalMutexKey(String mutexKey) {
		String number;
		if (this.isSortByEntity()) {
			number = this.getTemplateModel().getNumber();
		} else {
			Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
			String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);// 组织维度编码
			number = orgNumber;
		}
		// Passing null stores null, which is how releaseOldMutexLock clears the held key.
		this.getView().getMainView().getPageCache()
				.put(this.getView().getPageId() + number + "pageCache_oldMutexKey", mutexKey);
	}

	@Override
	protected String getLocalMutexKey() {
		String number = getMutexLockNumber();
		return this.getView().getMainView().getPageCache()
				.get(this.getView().getPageId() + number + "pageCache_oldMutexKey");
	}

	/**
	 * Same lookup as getLocalMutexKey(), but for a given template/org instead of the current one.
	 */
	protected String getLocalMutexKey(String tmpNumber, String orgNumber) {
		String number = getMutexLockNumber(tmpNumber, orgNumber);
		return this.getView().getMainView().getPageCache()
				.get(this.getView().getPageId() + number + "pageCache_oldMutexKey");
	}

	private String getMutexLockNumber() {
		String number;
		if (this.isSortByEntity()) {
			number = this.getTemplateModel().getNumber();
		} else {
			Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
			String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);// 组织维度编码
			number = orgNumber;
		}
		return number;
	}

	private String getMutexLockNumber(String tmpNumber, String orgNumber) {
		String number;
		if (this.isSortByEntity()) {
			number = tmpNumber;
		} else {

			number = orgNumber;
		}
		return number;
	}

	@Override
	protected boolean isSortByEntity() {
		// Only a true result is cached. A false result is recomputed, and the postman deserialized
		// again, on every call.
		if (this.getPageCache().get("isSortByEntity") != null) {
			return true;
		}
		String postmanSerial = (String) this.getFormCustomParam("reportpostman");
		if (StringUtils.isEmpty(postmanSerial)) {
			// The form must be opened with a serialized "reportpostman" param; without it this
			// throws.
			throw new KDBizException("not found ReportPostman Info!");
		}
		AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
		if (postman.isSortByEntity()) {
			this.getPageCache().put("isSortByEntity", "1");
		}
		return postman.isSortByEntity();
	}

	@Override
	protected boolean isNeedMutexLock() {
		if (isSource()) {
			return false;
		}
		// Locking is off unless global param P001 is on, a mutex cache key exists and a main view
		// is present.
		if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
			return false;
		}
		if (StringUtils.isEmpty(getMutexCacheKey())) {
			return false;
		}
		return !ObjectUtils.isEmpty(this.getView().getMainView());
	}

	protected void releaseOldMutexLock(String key) {
		String locked = this.getPageCache().get("pageCache_locked");
		// Pages marked "pageCache_locked" never acquired a key, so they must not release one.
		if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
			if (!isNeedMutexLock()) {
				return;
			}
			String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62",
					"fi-bcm-formplugin", new Object[0]);
			MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
			// The stored key is cleared only when it is the one just released.
			if (key.equals(this.getLocalMutexKey())) {
				this.setLocalMutexKey(null);
			}
		}
	}

}
