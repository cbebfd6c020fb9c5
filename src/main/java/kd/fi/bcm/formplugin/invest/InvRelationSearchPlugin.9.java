package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.common.IRefreshList;

/**
 * 股权关系追溯查询界面插件
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

	private void fillMergeStructInfo() {
		// The entry is cleared first so that the row counter used for highlighting starts at 0 and
		// matches grid positions.
		getModel().deleteEntryData("mergestruct");
		HookFunction hookFunction = new HookFunction( () -> getView().setEnable(Boolean.FALSE, "copymergestruct")
				, () -> {}
				, (qf, parent) -> qf.add("parent", "=", parent.getLong("id"))
				, (parentNumber, orgList) -> null);

		Pair<Collection<DynamicObject>, Set<String>> result = buildMergeStructInfoDys(hookFunction, (param) -> {
			List<DynamicObject> allOrgs = param.getAllOrgs();
			int sz = allOrgs.size();
			EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
			DynamicObjectCollection resultList = new DynamicObjectCollection(entityType, this);

			for (int i = 0; i < sz; i++) {
				DynamicObject orgDy = allOrgs.get(i);
				String oNumber = orgDy.getString("number");
				String oPNumber = orgDy.getString("parent.number");
				String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
				// Saved merge settings are keyed by parent number and org number joined with "|",
				// so the same org under two parents is looked up separately.
				String key = oPNumber + "|" + oNumber;
				boolean hadSave = param.getMcMap().containsKey(key);
				String yearNum = param.getYear().getString("number");
				Date firstDate = param.getFirstDate();
				Date lastDate = param.getLastDate();

				OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);

				//未保存且无变更类型或已跨财年处置的组织不显示
				if (!hadSave && (orgToStruct.getOrgBizChangeType() == null
						|| orgToStruct.getOrgBizChangeType().equals("处置且已跨财年"))) {
					continue;
				}

				DynamicObject rowObj = new DynamicObject(entityType);
				if (hadSave) {
					DynamicObject msi = param.getMcMap().get(key);
					rowObj.set("ismerge", msi.get("ismerge"));
					rowObj.set("mergemethod", msi.get("mergemethod"));
					rowObj.set("userdefined1", msi.get("userdefined1"));
					rowObj.set("userdefined2", msi.get("userdefined2"));
					rowObj.set("userdefined3", msi.get("userdefined3"));
				}
				rowObj.set("mergeorg", orgToStruct.getMergeOrg().getLong("id"));
				rowObj.set("mergeorgname", orgToStruct.getMergeOrgName());
				rowObj.set("mergeorgnumber", orgToStruct.getMergeOrgNumber());
				rowObj.set("orgcurrency", orgToStruct.getOrgCurrency());
				rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
				rowObj.set("orgbizimpact", orgToStruct.getOrgBizImpact());
				resultList.add(rowObj);
			}

			return resultList;
		});

		// With no rows, nothing is inserted and no highlighting is applied.
		if (result.p1.isEmpty()) {
			return;
		}

		Set<String> orgSettings = result.p2;
		//mergestruct control
		List<String> properties = Arrays.asList("mergeorgnumber","mergeorg", "mergeorgname", "orglnumber", "orgbizimpact",
				"orgcurrency", "orgbizchangetype", "ismerge", "mergemethod_id", "userdefined1", "userdefined2", "userdefined3");
		BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
		//行定位
		List<Integer> rowIndexes = new ArrayList<>();
		// Counts every inserted row, not just highlighted ones, so each recorded index is the
		// row's position in the grid.
		AtomicInteger rowIndex = new AtomicInteger(0);
		bs.batchCreateNewEntryRow(getView(), result.p1, mcData -> {
			List<Object> mcRowData = new ArrayList<>(10);
			properties.forEach(p -> mcRowData.add(mcData.get(p)));
			int andIncrement = rowIndex.getAndIncrement();
			// Rows whose org number appears in the returned settings set are collected for the
			// grey background.
			if (orgSettings.contains(mcData.getString("mergeorgnumber"))) {
				rowIndexes.add(andIncrement);
			}
			return mcRowData.toArray();
		});

		setRowBackcolor(rowIndexes);
	}

	private void setRowBackcolor(List<Integer> rowIndexes) {
		EntryGrid control = getControl("mergestruct");
		// 构造行索引数组
		int[] rows = new int[rowIndexes.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = rowIndexes.get(i);
		}
		// 设置行背景颜色
		control.setRowBackcolor("#e5e5e5", rows);
	}

	private OrgToStruct getOrgToStruct(String yearNum, Date firstDate, Date lastDate, String orgName, DynamicObject org) {
		OrgToStruct orgToStruct = new OrgToStruct();
		orgToStruct.setMergeOrg(org);
		orgToStruct.setMergeOrgName(!StringUtils.isBlank(orgName) ? orgName : org.getString("name"));
		orgToStruct.setMergeOrgNumber(org.getString("number"));
		DynamicObjectCollection currencychangerds = org.getDynamicObjectCollection("currencychangerds");

		for (DynamicObject currencyrd : currencychangerds) {
			// A currency record applies when it is effective on or before the period end and has
			// no expiry or expires on or after it; if several match, the last one in iteration
			// order wins.
			if (currencyrd.getDate("currencyeffdate").getTime() <= lastDate.getTime()
					&& (currencyrd.getDate("currencyexpdate") == null || currencyrd.getDate("currencyexpdate").getTime() >= lastDate.getTime())) {
				DynamicObject currencyrds = currencyrd.getDynamicObject("currencyrds");
				if (Objects.nonNull(currencyrds)) {
					orgToStruct.setOrgCurrency(currencyrds.getString("name"));
				}
			}
		}

		DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
		for (DynamicObject bizrd : bizchangerds) {

			String temporaryChangeType = getBizchangetype(firstDate, lastDate, bizrd, yearNum);
			// The change type keeps the last non-null result, so an earlier match is not cleared
			// by a later record that is not yet effective.
			if (temporaryChangeType != null) {
				orgToStruct.setOrgBizChangeType(temporaryChangeType);
			}
			String temporaryChangeTypeNew = getBizchangetypeNew(firstDate, lastDate, bizrd, yearNum);
			// The impact is overwritten on every record, including with null, so only the last
			// record decides it.
			orgToStruct.setOrgBizImpact(temporaryChangeTypeNew);
		}

		// If no change record produced a type, it falls back to the not-yet-effective text.
		fillChangeType(orgToStruct);

		return orgToStruct;
	}

	private void fillChangeType(OrgToStruct orgToStruct) {
		String orgBizChangeType = orgToStruct.getOrgBizChangeType();
		if (Objects.isNull(orgBizChangeType)) {
			//未到生效期
			orgToStruct.setOrgBizChangeType(ResManager.loadKDString("未到生效期", "InvRelationSearchPlugin_60", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 查组织变更记录
	 *
	 */
	public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs) {
		// The set removes duplicate ids before the "in" filter.
		Set<Long> set = new HashSet<>(orgs.size());
		for (int i = 0; i < orgs.size(); i++) {
			set.add(orgs.get(i).getLong("id"));
		}
		QFilter qcs = new QFilter("id", "in", set.toArray());
		return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate"
				, new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");
	}

	private String getBizchangetype(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
		String bizchangetypetext;
		Boolean result = checkOrgbizchangetype(bizrd);

		//变更生效日期大于期间截止日期
		if (lastDate.getTime() < bizrd.getDate("bizeffdate").getTime()) {
			return null;
			//生效期，结束日期在期间内表示发生
		} else if (firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
			String modelId = getPageCache().get("KEY_MODEL_ID");
			// The model id comes from the page cache; if it is absent, 0 is passed.
			bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"), (long) Optional.ofNullable(modelId).map(Long::valueOf).orElse(0L));
		} else if (result) {
			Calendar c = Calendar.getInstance();
			c.setTime(bizrd.getDate("bizeffdate"));
			int bizeffYear = c.get(Calendar.YEAR);
			// The first two characters of the year number are dropped and the rest is parsed; a
			// number without a numeric tail throws NumberFormatException.
			int year = Integer.parseInt(yearNum.substring(2));
			//具体到年，如果当年以前处置
			if (year <= bizeffYear) {
				bizchangetypetext = ResManager.loadKDString("以前期间已处置", "InvRelationSearchPlugin_31", "fi-bcm-formplugin", new Object[0]);
			} else {
				bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0]);
			}
		} else {
			bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin", new Object[0]);
		}
		return bizchangetypetext;
	}

	private String getBizchangetypeNew(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
		//再次校验数据结束日期>生效日期
		Boolean result = checkOrgbizchangetype(bizrd);
		// An impact is produced only for disposal-type records that are effective by the period
		// end; all other records yield null.
		if (result && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
			String bizchangetypetext;
			//结束日期在期间内表示发生
			if (firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
				String modelId = getPageCache().get("KEY_MODEL_ID");
				bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"), (long) Optional.ofNullable(modelId).map(Long::valueOf).orElse(0L));
				//具体到年，如果当年以前处置
			} else {
				Calendar c = Calendar.getInstance();
				c.setTime(bizrd.getDate("bizeffdate"));
				int bizeffYear = c.get(Calendar.YEAR);
				int year = Integer.parseInt(yearNum.substring(2));
				if (year <= bizeffYear) {//同年
					bizchangetypetext = ResManager.loadKDString("当年以前期间处置", "InvRelationSearchPlugin_119", "fi-bcm-formplugin", new Object[0]);
				} else {//年份大于截止年
					bizchangetypetext = ResManager.loadKDString("以前年度处置", "InvRelationSearchPlugin_120", "fi-bcm-formplugin", new Object[0]);
					checkOrgbizchangetype(bizrd);
				}

			}
			return bizchangetypetext;
		} else {
			return null;
		}
	}

	private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
		Map<String, ChangeTypeModel> invChangeMap = InvestServiceHelper.getInvChangetypeModel(getModelId());
		ChangeTypeModel invChangeModel = invChangeMap.get(bizrd.getString("changetype"));
		// 如果变更类型不在模板里，直接获取bcm实体变更类型数据
		String value = invChangeModel == null ? bizrd.getString("changetype") : invChangeModel.getRealChangeType();
		return value != null && (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
				|| value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()));
	}

	/**
	 * 获取股权关系数据
	 */
	private DynamicObject[] getInvData(QFilter qf) {

		QFilter filter = getDimFilter(false);
		if (qf != null) {
			// The caller's extra filter narrows the dimension filter and is never used alone.
			filter.and(qf);
		}
		QFilter[] qfs = {filter};

		DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_invrelation",
				"id,shareholder,investeecompany,orgunit,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate,"
						+ "sharecase,effecttemp.temtype,effecttemp.temp,effecttemp.temp.sheettemplate,effecttemp.isexcept,effecttemp.group,effecttemp.number",
				qfs, "orgunit,invrelatype,relaseq");

		//修改股东/被投公司名称,需要同步删除缓存
		Set<Long> shareholderIds = new HashSet<>(16);
		Set<Long> investeecompanyIds = new HashSet<>(16);
		Arrays.stream(collection).forEach(
				col -> {
					String shareholderName = col.getString("shareholder.name");
					String investeecompanyName = col.getString("investeecompany.name");
					//股东
					IDNumberTreeNode shareholderNode =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()),col.getString("shareholder.number"));
					// A cached shareholder is queued for eviction only when it has a name and the
					// member reader finds a different latest name for its number.
					if (!StringUtils.isEmpty(shareholderName)&&shareholderNode!=IDNumberTreeNode.NotFoundTreeNode){
						String shareholderLastestName = shareholderNode.getName();
						if (!shareholderName.equals(shareholderLastestName)){
							shareholderIds.add(col.getLong("shareholder.id"));
						}
					}
					//被投公司
					IDNumberTreeNode investeecompanyNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), col.getLong("investeecompany.id"));
					if (!StringUtils.isEmpty(investeecompanyName)&&investeecompanyNode!=IDNumberTreeNode.NotFoundTreeNode){
							String  investeecompanyLastestName = investeecompanyNode.getName();
						if (!investeecompanyName.equals(investeecompanyLastestName)){
							investeecompanyIds.add(col.getLong("investeecompany.id"));
						}
					}
				});
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
		DynamicObjectType icType = EntityMetadataCache.getDataEntityType("bcm_icmembertree");
		DataEntityCacheManager entityTypeDataManager = new DataEntityCacheManager(entityType);
		DataEntityCacheManager icTypeDataManager = new DataEntityCacheManager(icType);
		// The ids of renamed members are removed from the entity-member-tree and IC-member-tree
		// caches so that later reads pick up the new names.
		entityTypeDataManager.removeByPrimaryKey(new Object[]{shareholderIds});
		icTypeDataManager.removeByPrimaryKey(new Object[]{investeecompanyIds});
		return collection;
	}

	/**
	 * 获取基础维度过滤条件
	 */
	private QFilter getDimFilter(boolean isQueryLastPeriod) {
		String model = getPageCache().get("KEY_MODEL_ID");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
		QFilter filter2 = null, filter3 = null, filter4 = null;

		if (scenario != null) {
			filter2 = new QFilter("scenario", "=", scenario.get("id"));
		}
		if(isQueryLastPeriod){
			if (year != null) {
				// In last-period mode the year is compared by number, so every year up to the
				// chosen one matches, not just the chosen one.
				filter3 = new QFilter("year.number", "<=", year.getString("number"));
			}
			// The first month, quarter or half-year has no earlier period in the same year, so no
			// period condition is built; the always-false clause below then empties the result.
			if (period != null && !(period.getString("number").equals("M_M01")||period.getString("number").equals("M_Q1")||period.getString("number").equals("HF_HF1"))) {
				filter4 = new QFilter("period.number", "<", period.getString("number"));
			}
		}else{
			if (year != null) {
				filter3 = new QFilter("year", "=", year.get("id"));
			}
			if (period != null) {
				filter4 = new QFilter("period", "=", period.get("id"));
			}
		}


		filter.and(filter2).and(filter3).and(filter4);
		if (filter2 == null || filter3 == null || filter4 == null) {
			// If scenario, year or period gives no condition, this always-false clause makes the
			// query match nothing rather than match across every value of the missing dimension.
			filter.and("1", "!=", 1);
		}
		return filter;
	}


	private void genEntity(DynamicObject[] collection) {

		// One counter per relation-type entry; the length must match the number of
		// advconap/entryentity controls that the collapse loop walks.
		int[] rowNumbers = new int[25];

		Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(Lists.newArrayList(collection));

		Map<String, InvRelaTypeEnum> type2Enum = Arrays.stream(InvRelaTypeEnum.values()).collect(Collectors.toMap(InvRelaTypeEnum::getType, typeEnum-> typeEnum));

		for (DynamicObject dy : collection) {

			String invRelaType = dy.getString("invrelatype");
			InvRelaTypeEnum invRelaTypeEnum = type2Enum.get(invRelaType);

			// 不存在的不填充
			if (Objects.isNull(invRelaTypeEnum)) {
				// Relation types that have no enum entry are skipped and add no row.
				continue;
			}

			fillData(invRelaTypeEnum.getType(), dy, rowNumbers, temId2Dy);

		}

		// 折叠没有数据为0的枚举
		for (int i = 0; i < rowNumbers.length; i++) {
			// Panels whose entry received no rows are collapsed; every panel is refreshed,
			// including the empty ones.
			AdvContainer egX = getControl("advconap" + (i + 1));
			egX.setCollapse(rowNumbers[i] == 0);
			getView().updateView("entryentity" + (i + 1));
		}

	}

	private void fillData(String entryKey, DynamicObject dy, int[] rowNumbers, Map<Object, DynamicObject> temId2Dy) {
		int key = Integer.parseInt(entryKey);

		// The current count is this row's index in its entry before the increment, so rows of each
		// relation type fill their own entry from 0 upward. The key must lie in 1..25 to fit the
		// counter array.
		int i = rowNumbers[key - 1];
		rowNumbers[key - 1]++;

		getModel().createNewEntryRow("entryentity" + entryKey);

		DynamicObject entryentity = getModel().getEntryRowEntity("entryentity" + entryKey, i);
		entryentity.set("invrelation" + entryKey, dy);
		entryentity.set("shareholder" + entryKey, dy.getDynamicObject("shareholder"));
		entryentity.set("investeecompany" + entryKey, dy.getDynamicObject("investeecompany"));
		if (key>5){
			entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
			// For types above 5 the minority share is derived as 100 minus the confirmed share;
			// for example, confirmscale 60 gives minconfirmscale 40.
			entryentity.set("minconfirmscale" + entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
		}else {
			if (InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey)||InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)) {
				BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
				entryentity.set("confirmscale" + entryKey, confirmscale);
				entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
				entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
			} else if (InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)) {
				boolean isusedinvrule = dy.getBoolean("isusedinvrule");
				boolean isconfirmed = dy.getBoolean("isconfirmed");
				// These two fields carry a fixed suffix rather than the entry key, and are set
				// only on the direct-relation branch.
				entryentity.set("isusedinvrule2", isusedinvrule);
				entryentity.set("isconfirmed2", isconfirmed);
				entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
				entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
				entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
			} else {
				entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
				entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
			}
		}

		Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dy, temId2Dy, this::findTempByNumberAndGroupId);

		InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (showTxt, config, configNumber) -> {
			_lambda$fillData$125(entryentity, entryKey, (String) showTxt, (String) config, (String) configNumber);
		});

		InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (showTxt, config, configNumber) -> {
			_lambda$fillData$126(entryentity, entryKey, (String) showTxt, (String) config, (String) configNumber);
		});

		// The investment-case column is visible only when invest-elimination debugging is on; the
		// value is filled either way.
		getView().setVisible(DebugServiceHelper.isDebugInvElim(), "investcase" + entryKey);
		entryentity.set("investcase" + entryKey, dy.get("sharecase"));

	}

	private DynamicObject findTempByNumberAndGroupId(Long groupId, String tempNumber) {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");

		// Without model, year and period no template can be resolved, so null is returned.
		if (model == null || year == null || period == null) {
			return null;
		}

		long modelId = model.getLong("id");
		long yearId = year.getLong("id");
		long periodId = period.getLong("id");

		return InvSheetTemplateService.queryPeriodUseTempDyByGroupIdAndNumber(groupId, tempNumber, modelId, yearId, periodId);
	}
}
