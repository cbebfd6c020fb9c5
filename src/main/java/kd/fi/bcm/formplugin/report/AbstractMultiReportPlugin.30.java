package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Report page plugin that keeps one tab per report template/sort member and switches between them.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements IIncreaseReportTab, IActiveReportTab , BeforeF7SelectListener {

	protected ReportCacheService cacheService;

	@Override
	public void increaseReportTab(AbstractReportPostman postman) {
		// Every pair's sort primary key must be in this map, because the name lookup below
		// dereferences it without a null check.
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		List<String> newTabSelKey = new ArrayList<>(1);
		Cell chkReportFixCell = getCHKReportFixCell();
		// After the loop this holds the template id of the last pair processed.
		Recorder switchTabKey = new Recorder(0L);
		postman.getPairs().forEach(e -> {
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
					names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e),
					getLoadReportModelType());
			if (!postman.isSortByEntity()) {
				if ("bcm_chksettingrpt".equals(this.getView().getFormShowParameter().getFormId())) {
					if (getFormCustomParam("org") != null) {
						DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree",
						"id,name,number,isleaf");
						tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(org));
					}
				} else {
					tabInfo.putFilter("bcm_entitymembertree",
					 convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
				}
			}
			dealReportTabInfo(postman, tabInfo);
			switchTabKey.setRecord(tabInfo.getTemplateId());
			// Tabs for other templates get the fixed cell now. The current tab is handled after
			// the loop, since it may not be re-added.
			if (chkReportFixCell != null && !switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
				tabInfo.setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
			}
			boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
			// Only the first tab that is actually newly added is remembered, and it is the one
			// activated below.
			if (hasAdd && newTabSelKey.isEmpty()) {
				newTabSelKey.add(tabInfo.getTabKey());
			}
		});
		if (chkReportFixCell != null && switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
			getCurrentReportTabInfo().setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
		}
		cacherReportTabManager();
		if (!newTabSelKey.isEmpty() ) {
			contructReportTab();
			
			Tab reporttab = (Tab) this.getControl("reporttab");
			reporttab.activeTab(newTabSelKey.get(0));
			
		}
		// When no new tab was added, or when adjusting, the first pair's existing tab is activated
		// instead. This assumes the postman has at least one pair.
		if (isAdjust() || (!isReportStyleShow() && newTabSelKey.isEmpty())) {
			Tab reporttab = (Tab) this.getControl("reporttab");
			reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
		}
		// The label lets the search stop at the first tab whose key matches.
		findTab: if (null != ThreadCache.get("isFromChkReport")) {
			// Tab keys are "|"-separated, and only their first two segments are compared. Both
			// keys need at least two segments.
			String[] selectStrs = postman.getTabKey(postman.getPairs().get(0)).split("\\|");
			// This reads the tab list from the page cache as it was stored by
			// cacherReportTabManager above.
			ReportCacheService cacheService = new ReportCacheService((IPageCache) getView().getService(IPageCache.class));
			Iterator iterator = cacheService.getReportTabInfoManager().getTabs().iterator();
			while (iterator.hasNext()) {
				ReportTabInfo tab = (ReportTabInfo) iterator.next();
				String[] strs = tab.getTabKey().split("\\|");
				if (selectStrs[0].equals(strs[0]) && selectStrs[1].equals(strs[1])) {
					if (tab.getTabKey().equals(getCurrentReportTabInfo().getTabKey())) {
						Map<String, String> numMaps;
						// A "numtomems" form parameter takes precedence over the thread-cache
						// value.
						if (getFormCustomParam("numtomems") == null) {
							numMaps = (Map) ThreadCache.get("numtomems");
						} else {
							numMaps = (Map) getFormCustomParam("numtomems");
						}
						List<IDimension> pageDims = getSpreadModel().getFilter().getPageDomain().getDimensions();
						// Insertion order is kept, so values are set in the sorted dimension
						// order.
						Map<String, Long> needChangeMap = new LinkedHashMap<>(16);

						// Other dimensions sort first (0), then scenario (1), then period (2).
						// Period must come after scenario so isScenChange is already known when
						// period is visited.
						HashMap<String, Integer> sortMap = new HashMap<>(2);
						sortMap.put(DimTypesEnum.SCENARIO.getNumber(), 1);
						sortMap.put(DimTypesEnum.PERIOD.getNumber(), 2);
						Comparator<IDimension> comparator = Comparator
								.comparingInt(dimension -> sortMap.getOrDefault(dimension.getNumber(), 0));
						pageDims.sort(comparator);

						boolean isScenChange = false;
						for (IDimension dim : pageDims) {
							String dimNumber = dim.getNumber();
							if (numMaps.containsKey(dimNumber)) {
								if (!dim.getMembers().isEmpty()
										&& !((IDimMember) dim.getMembers().get(0)).getNumber().equals(numMaps.get(dimNumber))) {
									if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
										isScenChange = true;
									}
									needChangeMap.put(
											sugarF7Key(
													MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber),
													dimNumber),
											MemberReader
													.findMemberByNumber(getModelNumber(), dimNumber,
															numMaps.get(dimNumber))
													.getId());
								}
								// After a scenario change, period is set again even if its number
								// is unchanged. A repeated key keeps its first position.
								if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber) && isScenChange) {
									needChangeMap.put(
											sugarF7Key(
													MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber),
													dimNumber),
											MemberReader
													.findMemberByNumber(getModelNumber(), dimNumber,
															numMaps.get(dimNumber))
													.getId());
								}
							}
						}

						// Values are written before the view refresh, and the cell position is
						// restored after it.
						needChangeMap.entrySet().forEach(e -> getModel().setValue(e.getKey(), e.getValue()));
						getView().updateView();
						fixCellPosition();
					} else {
						// A matching tab that is not current is only activated; its page members
						// are left as they are.
						Tab tabCtrl = (Tab) this.getControl("reporttab");
						tabCtrl.activeTab(tab.getTabKey());
						 this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
					}
					break findTab;
				}
			}
		}
		
		
		// A lone tab is marked selected and cached so later lookups of the selected tab find it.
		if (this.getReportTabInfoManager().getTabCount() == 1) {
			this.getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
			this.cacheCurrentTabModel();
			this.cacherReportTabManager();
		}

		forcePushCache();
	}

	/**
	 * Hook for subclasses; null means no cell is pinned on switching tabs.
	 */
	public Cell getCHKReportFixCell() {
		return null;
	};
	
	public void fixCellPosition() {
	};

	/**
	 * Hook for subclasses to adjust a tab before it is added; empty by default.
	 */
	protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {

	}

	@Override
	public void activeReportTab(String tab) {
		ReportTabManager reportTabManager = getReportTabInfoManager();
		List<ReportTabInfo> tabsInfo = reportTabManager.getTabs();
		for (ReportTabInfo tabInfo : tabsInfo) {
			// Matches on the display name, not the key, and the first match wins.
			if (tab.equals(tabInfo.getTabName())) {
				Tab reportTab = (Tab) this.getControl("reporttab");
				reportTab.activeTab(tabInfo.getTabKey());
				break;
			}
		}
	}

	protected ReportModelTypeEnum getLoadReportModelType() {
		return ReportModelTypeEnum.REPORT;
	}

	protected void showMessageBeoforeColose(BeforeClosedEvent e) {
		// Closing is held until the user answers. The flag stops beforeClosed from asking a second
		// time.
		e.setCancel(true);
		cacheTrueOrFalseFlag("isClosePageConfirm", true);
		// Read-only or unsaveable reports close without a prompt.
		if (isReadOnlyByOrgVersioning() 
				|| !isCanSave()
				|| isOrgRead()) {
			e.setCancel(false);
			return;
		}

		showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", 
				"AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[0]), "change_confirm");
	}
	
	
	public boolean isOrgRead() {
		boolean isOnlyRead = false;
		String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
		if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue)
				|| isUsageQueryTemplate()) {
			isOnlyRead = true;
		}
		return isOnlyRead;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		if (needAutoSave()) {
			if (!isTrueFlagInCache("isClosePageConfirm") && isHasPerm()) {
				showMessageBeoforeColose(e);
			}			
		} else if ("bcm_unrefreshreport".equals(this.getView().getFormShowParameter().getParentFormId())) {
			return;
		} else {
			String listPageID = (String) this.getFormCustomParam("listPageID");
			String hasRefreshList = this.getPageCache().get("hasRefreshList");
			boolean needRefressList = false;
			// The parent list is refreshed at most once per page, because hasRefreshList is set to
			// true at the end of this branch.
			if (!(StringUtils.isNotEmpty(hasRefreshList) && Boolean.parseBoolean(hasRefreshList))
					&& isTrueFlagInCache("refresh_list")) {
				needRefressList = true;
			}
			this.getView().getFormShowParameter().setParentPageId(listPageID);
			if (needRefressList) {
				// Keyed by list record id, so a later tab with the same id replaces an earlier
				// one.
				Map<Long, Map<String, Object>> refressRecords = new HashMap<>(16);
				this.getReportTabInfoManager().iterator().forEachRemaining(tab -> {
					if (tab.isModifiedReportListRecord()) {
						refressRecords.put((Long) tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
					}
				});
				if (refressRecords.size() > 0) {
					this.getView().returnDataToParent(refressRecords);
				}
			}
			this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
		}
		
	}
	
	/**
	 * 是否需要自动保存：已修改、可保存、非查看、CSTE可编辑、未提交且非已提交/完成
	 */
	protected boolean needAutoSave() {
		boolean isModified = isModified();
		if(isModified && isCanSave()) {
			return !isView()
					&& checkCSTECanEdit()
					&& !checkECSubmitStatus()
					&& !isCommitOrComplete();
		}
		return false;
	}

	
	/**
	 * For CSTE reports, editing is blocked only when the matching non-CSTE report is committed. If
	 * any of the five page dimensions is missing, editing is allowed.
	 */
	private boolean checkCSTECanEdit() {
		if(!isCSTE()) {
			return true;
		}else{
			Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
			if (pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
				QFilter model = new QFilter("model", "=", this.getModelId());
				QFilter org = new QFilter("entity", "=", pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1);
				QFilter scenario = new QFilter("scene", "=", pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1);
				QFilter year = new QFilter("fyear", "=", pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1);
				QFilter period = new QFilter("period", "=", pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1);
				QFilter currency = new QFilter("currency", "=", pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1);
				QFilter temfilter = new QFilter("template", "=", this.getTemplateModel().getId());
				QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
				DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
						new QFilter[] { org,scenario,year,period,currency,model,temfilter,type});
				// A missing report record, or any status other than COMMIT, leaves the report
				// editable.
				if (dot == null || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
					return true;
				}
				return false;
			}
			return true;
		}
		
		
	}
	
	private boolean isCommitOrComplete() {
		return new ReportStyleHandle(this).isCommitOrCompleteForReport();
	}

	protected boolean isModified() {
		// Counts as modified only while the report tab is visible, the modify flag is set and an
		// entity is present.
		return isTrueFlagInCache("ISVISIBLE_RPT_TAB") && isTrueFlagInCache("is_modify") && !noEntity();
	}

	protected void setModified(boolean isModified) {
		cacheTrueOrFalseFlag("is_modify", isModified);
	}

	private void intWeaveInfo() {
		// Cleared first so values from an earlier sheet do not survive when the sheet has no
		// currency cell.
		this.getPageCache().remove("positionOfUnit");
		this.getPageCache().remove("CurrencyUnitInfo");

		Sheet sheet = getEffectiveSheet();
		Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
		sheet.iteratorCells(cell -> {
			if (cell != null) {
				String formlua = cell.getFormula();
				if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
					String cellvalue = null;
					if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
						// Keeps the text between the first 5 characters and the last one. For a
						// 12-character formula that is characters 5 to 10.
						String ss = formlua.substring(5, formlua.length() - 1);
						cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);

					} else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
						String ss = formlua.substring(5, formlua.length() - 1);
						cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
					} else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						// The currency prefix is 9 characters long, so the text starts at index 9.
						String ss = formlua.substring(9, formlua.length() - 1);
						String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
						if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_145",
								"fi-bcm-formplugin", new Object[0]).equals(curname)) {
							Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
							DynamicObject cur = getCurrencyDynaObjByOrgId(
									Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), 
									Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), 
									Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
							if (cur != null) {
								curname = cur.getString("name");
							} 
						} 
						
						if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146",
								"fi-bcm-formplugin", new Object[0]).equals(curname)) {
							curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147",
									"fi-bcm-formplugin", new Object[0]); 
						}
						cellvalue = ss + " " + curname;
						// Stored as "col:row" of the currency cell. If the sheet has several such
						// cells, the last one visited wins.
						this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						this.getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
					}
					// Only changed cells are marked, so unchanged weave cells are not flagged as
					// edited.
					if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
						cell.setChangeVal(true);
						cell.setValue(cellvalue);
					}
				}
			}
		});
	}
	
	
	private Set<String> getAllMemberNumbers(String ctrlKey){
		DynamicObjectCollection doc = getAllMemberIdsByRange(ctrlKey);
        Set<String> allMemberNumbers = doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        return allMemberNumbers;
	}
	
	private DynamicObjectCollection getAllMemberIdsByRange(String ctrlKey) { 
		String entityNumber;
		// Every key starting with the user-defined tree prefix queries that one entity.
		if(ctrlKey.startsWith("bcm_userdefinedmembertree")) {
			entityNumber = "bcm_userdefinedmembertree";
		}else {
			entityNumber = ctrlKey;
		}
		QFilter filter = this.getAllMemberByRange(ctrlKey);
		DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber, "id,number",new QFilter[] {filter});
		return doc;
	}
	
}
