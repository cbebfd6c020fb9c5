package kd.fi.bcm.formplugin.report.csl;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.merge.thread.MergeSumThread;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {
	
 


	public SelectCell getSelectCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		// End row and end column are inclusive.
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell != null) {
					// Extension-row cells take precedence. Formula cells count as unlocked only
					// when the lock message is empty. Everything else is grouped as other.
					if (cell.getUserObject("extrowpkid") != null) {
						selectCell.addExtCell(cell);
					} else if ((cell.hasFormula())
							&& (StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null)))) {
						selectCell.addCellWithFormulaWithoutLock(cell);
					} else {
						selectCell.addOtherCell(cell);
					}
				}
			}
		}
		return selectCell;
	}

	public SelectCell getLockFormulaCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell != null) {
					// A cell is collected only if it carries the lockFormula marker and the style
					// handler reports no lock message.
					if ((cell.getUserObject("lockFormula") != null)
							&& (StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null)))) {
						selectCell.addLockFormulaCell(cell);
					}
				}
			}
		}
		return selectCell;
	}

	private Pair<List<Map<String, String>>, List<Map<String, String>>> getSelectCellDim(
			Map<String, Object> selectColNumAndExtModelNum, boolean isMycompany) {
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		List<Map<String, String>> selectDimCell = new ArrayList(10);
		
		List<Map<String, String>> floatSelectDimCell = new ArrayList(10);
		String cube = getModelNumber();
		boolean isSelectDimCell = false;
		boolean isSelectExtCell = false;
		SpreadManager sm = this.getSpreadModel();
		int firstExtColFlag = -1;
		long modelId = getModelId();
		
		// Keyed by the whole range list of a position, so list equality decides the lookup.
		Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = new HashMap<>(10);
		if (isMycompany) {
			// 如果是公司取数，需要获取选中的浮动范围及浮动范围的公司
			for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
				List<RangeModel> rangeModels = p.getFloatDataArea();
				// 公司自动转换公司
				List<BasePointInfo> basePoints = p.getBasePoints();
				// Positions without base points are never registered, so their cells fall back to
				// the plain list. Only the first base point's conversion is used.
				if (!basePoints.isEmpty()) {
					String covertNum = MDDataHandleService.getMCConvertNum(basePoints.get(0).getMyCompanyAutoConvent(p), cube);
					floatRanges2MyCompanyAutoConvent.put(rangeModels, covertNum);
				}
				
			}
		}

		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			List<String> extCols = new ArrayList<>();
			
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				if ((isSelectDimCell) && (isSelectExtCell)) {
					// Once both extension-row cells and dimension cells have been seen, the
					// selection counts as mixed and both lists come back empty. The test runs
					// before each cell is read, so it takes effect from the cell after the one
					// that completed the mix.
					return new Pair(new ArrayList(1), new ArrayList(1));
				} 
				Cell cell = sheet.getCell(i, j);
				// The canTableAdjust marker is cleared from the sheet cell as a side effect, and
				// that cell is not collected.
				if (cell.getUserObject("canTableAdjust") != null) {
					cell.removeUserObject("canTableAdjust");
				}	else if (cell.getUserObject("extrowpkid") != null) {
					isSelectExtCell = true;
					Map<String, String> map = new HashMap<>(16);
					
					// 判断表格是否为 枚举 或者 文本类型的表格，提交扩展表数据时不处理
					DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell, getPageCache(), sm, dataTypeMap);
					
					// isSelectExtCell is already set above, so an enum or text extension cell
					// still counts toward a mixed selection even though it adds no entry here.
					if(DataTypeEnum.DEFAULT == cellDataType || DataTypeEnum.UNCURRENCY == cellDataType || DataTypeEnum.CURRENCY == cellDataType) {
						String extrowpkid = String.valueOf((Object) cell.getUserObject("extrowpkid"));
						map.put("extrowpkid", extrowpkid);
						selectDimCell.add(map);

						// 只取第一个选中扩展单元格所在行的扩展列
						if ((firstExtColFlag == -1) || (firstExtColFlag == i)) {
							String extModelNumber = sm.getExtModelNumber(i, j);
							extCols.add(sm.getExtHeadCol2(i, j));
							selectColNumAndExtModelNum.put("extModelNumber", extModelNumber);
							selectColNumAndExtModelNum.put("extModelExtColsNumber", extCols);
							firstExtColFlag = i;
						}
					}

				} else if (cell.isMdDataDomain() && (cell.getUserObject("KEY_DIM_FLAG") != null)) {
					isSelectDimCell = true;
					Map<String, String> map = new HashMap<>(16);
					Object value = cell.getValue();
					map.put("cellvalue", value == null ? "" : value.toString());
					List<DimMember> dims = (List<DimMember>)cell.getUserObject("KEY_DIM_FLAG");
					for (DimMember mem : dims) {
						if ("Entity".equals(mem.getDimension().getNumber())) {
							IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
							// Entity values are stored as "number|id", e.g. "E01|1001", where the
							// id is looked up from the parent-son number.
							map.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
						} else {
							map.put(mem.getDimension().getNumber(), mem.getNumber());
						}
					}
					if (isMycompany) {
						boolean isInFloat = false;
						// The first float range that contains the cell wins. Its converted
						// MyCompany number goes on the map, and the map moves to the float list
						// instead of the plain list.
						for (Map.Entry<List<RangeModel>, String> floatRange2num : floatRanges2MyCompanyAutoConvent.entrySet()) {
							List<RangeModel> key = floatRange2num.getKey();
							if (PositionInfo.isInArea(key, cell)) {
								map.put("MyCompany", floatRange2num.getValue());
								floatSelectDimCell.add(map);
								isInFloat = true;
								break;
							}
						}
						if(!isInFloat) {
							selectDimCell.add(map);
						}
						
					} else {
						selectDimCell.add(map);
					} 
				}
			}
		}
		if (isSelectExtCell) {
			// Drops repeated extension rows, keeping the first map for each extrowpkid and sorting
			// the rest by that string. For example, ids "7","3","7" give "3","7".
			selectDimCell = (List)selectDimCell
					.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> {
						return new TreeSet<Map<String, String>>(Comparator.comparing(map -> {
							return map.get("extrowpkid");
						}));
					}), ArrayList::new));
		}
		// The float-area cells come first in the pair and the plain cells second.
		Pair<List<Map<String, String>>, List<Map<String, String>>> result = new Pair(floatSelectDimCell, selectDimCell);
		return result;
	}
	
	@Override
	protected void checkAndFixHideMember(Cell cell, boolean addMem) {
		SpreadManager sm = this.getSpreadModel();
		// The period supplier is placed on the spread model before the hide logic runs, since that
		// call receives only the model and the cell.
		ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
		HideLogicImpl.checkAndFixHideMember(this.getModelId(), this.getSpreadModel(), cell, addMem);
	}

	@Override
	// 取出缓存的chk选中单元格，并重设选区
	public Cell getCHKReportFixCell() {
		// The cached value has the form "row@col", e.g. "5@3" for row 5, column 3. It is removed
		// after reading, so the fix-up applies once. The selector is then narrowed to that single
		// cell.
		String chk_selectcell = getPageCache().get("chk_SelectCell");
		if (org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell)) {
			return null;
		} 
			int row = Integer.parseInt(chk_selectcell.split("@")[0]);
			int col = Integer.parseInt(chk_selectcell.split("@")[1]);
			getPageCache().remove("chk_SelectCell");
			SpreadSelector selector = new SpreadSelector(row, col, 1, 1);
			String sj = ObjectSerialUtil.toByteSerialized(selector);
			getPageCache().put("spread_selector", sj);
			return getEffectiveSheet().getCell(row, col);
	}

	/**
	 * 处理浮动单元格与周边表格填充
	 */  
	@Override
	protected boolean setMsgBack2Cell(int r, int c, String entitynumber,
		boolean noUpdateSeq, boolean isnewMem) {
		SpreadManager sm = this.getSpreadModel();
		// Same ordering as in checkAndFixHideMember: the period supplier is cached before the
		// float utility reads the model.
		ReportSpecialVariableUtil.cachePeriodSupplier(sm,
			(IRelaMembSupplier) this.getPeriodRelaMembSupplier());
		return TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), sm,
			r, c, entitynumber, noUpdateSeq, isnewMem, null, null);
	}

	@Override
	protected void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDetailMsg", "A", true, true,
				true);
	}

	/**
	 * 工具栏：详细信息
	 */
	public void showDetailMsg() {
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
		// A null map means the cell has no dimension members, so no dialog opens.
		if (cellInfo == null) {
			return;
		}
		String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", msg);
		getView().showForm(formparam);
	}

	// ---------------------------------报表扩展-----------------------------------
	/**
	 * 选择扩展数据合并设置打开弹窗处理逻辑
	 */
	private void selectExtMergeType() {
		//期间已关闭或未开启，不允许操作
		if (checkPeriodCanNotSave()) {
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002","AbstractMultiReportPlugin_52",
				"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 弹出汇总弹窗界面让选择保留组织还是不保留组织
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_extmergetype");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_extmergetype");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}


	/**
	 * 开启异步处理拓展表数据
	 */
	private void extTY(boolean keepEntity) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("\u6570\u636e\u6c47\u603b", "CslReportProcessPlugin_295",
			"fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
		// The progress form is shown first and gets this page id. The worker then runs on the
		// pool, and its result arrives through extty_callback.
		ExtMergeThread dt = new ExtMergeThread(getSpreadModel(),
				MemberReader.findModelSNumberById(this.getModelId()),
				this.getOrgRelaMembSupplier(), pageId, keepEntity);

		ThreadPoolService.runExtMergeThread(() ->{
			dt.run();

		});
		String msg = "";
		if (keepEntity) {
			msg = String.format(ResManager.loadKDString("%s \u6c47\u603b\u62d3\u5c55\u6570\u636e-\u4fdd\u7559\u6765\u6e90\u7ec4\u7ec7",
				"CslReportProcessPlugin_38", "fi-bcm-formplugin", new Object[0]),
				getReportMsgForLog());
		} else {
			msg = String.format(ResManager.loadKDString("%s \u6c47\u603b\u62d3\u5c55\u6570\u636e-\u4e0d\u4fdd\u7559\u6765\u6e90\u7ec4\u7ec7",
				"CslReportProcessPlugin_39", "fi-bcm-formplugin", new Object[0]),
				getReportMsgForLog());
		}
		// The log is written when the job is submitted, not when it finishes.
		writeLog(ResManager.loadKDString("\u6c47\u603b\u62d3\u5c55\u6570\u636e", "CslReportProcessPlugin_37", "fi-bcm-formplugin", new Object[0]), msg);
	}

	/**
	 * 拓展表数据汇总回调处理
	 */
	private void extTYCallback() {
		// The worker reports failure through "exterror". The entry is removed after it is shown so
		// it does not appear again. On success, confirmation flags are cleared and the sheet is
		// refreshed.
		Object error = getPageCache().get("exterror");
		if (error != null) {
			getView().showTipNotification(error.toString(), 5000);
			getPageCache().remove("exterror");
		} else {
			if (getPageCache().get("isTop") != null) {
				ThreadCache.put("isTop", "0");
			}
			getPageCache().remove("isClosePageConfirm");
			getPageCache().remove("before_convert_change_confirm");
			refresh();
			setICMemeberBackgroundColor();
			controlSpreadStyle(null);
		}
	}


	//--------------------------------按报表合并汇总--------------------------------------------------//
	private void showMergeParma() {
		if (checkPeriodCanNotSave()) {
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002","AbstractMultiReportPlugin_52",
				"fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_choosemergepparam");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
		getView().showForm(showParameter);
	}

	/**
	 * 执行使用模板合并
	 */
	private void execMergeSumBYTemplate(boolean isContainNotMergeMember) {
		//公共维度参数
		Map<String,Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		//组织上下文
		Pair<Long, String> orgPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgPair.p1);
		// A leaf entity has no children to aggregate, so the method returns before any dialog
		// opens.
		if(orgTreeNode.isLeaf()){//叶子节点不处理
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("\u6309\u8868\u5408\u5e76\u6c47\u603b", "CslReportProcessPlugin_298",
			"fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "mergesum_callback");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
		Pair<Long, String> modelPair = Pair.onePair(getModelId(),this.getModelNumber());
		
		Long currentTplId = (Long)this.getCurrentReportTabInfo().getTemplateId();
		MergeSumThread mergeSumThread = new MergeSumThread(modelPair,currentTplId, currentReportCommonParam4Pair,pageId);
		mergeSumThread.setContainNotMergeMember(isContainNotMergeMember);
		// 执行汇总线程
		ThreadPoolService.runExtMergeThread(mergeSumThread::run);
	}
	
	/**
	 * 按模板合并回调
	 */
	private void execMergeSumByTplCallBack() {
		// 使用汇总回调处理
		extTYCallback();
	}
	

	/**
	 * 重写拓展表处理显示一次的逻辑
	 */
	@Override
	public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
		// Only insertions copy show-once members; deletions leave nothing to fill.
		if ((excuteInfo.getMethod() == RowColExcuteEnum.DELETEROW)
				|| (excuteInfo.getMethod() == RowColExcuteEnum.DELETECOL)) {
			return;
		}
		List<Integer> opDatas = excuteInfo.getOperationdata();
		if (opDatas.isEmpty()) {
			return;
		}
		// The first operation index is the source row or column, and the next opSize positions are
		// filled from it. For example, insertIndex 10 and opSize 3 fill 11, 12 and 13. The loop
		// stops at the first position outside the dynamic range.
		int insertIndex = opDatas.get(0);
		int opSize = excuteInfo.getOperationdata().size();
		List<Integer> rcIndex = this.getSpreadModel().getAreaShowOnceRCIndex(insertIndex);
		if (rcIndex.isEmpty()) {
			return;
		}
		BasePointInfo basePointInfo = this.getSpreadModel().getInAreaBasePosInfo(insertIndex);
		if (basePointInfo == null) {
			return;
		}
		RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
		int startIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_start() : rangeModel.getY_start();
		int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
		Sheet sheet = this.getEffectiveSheet();
		for (int i = 1; i <= opSize; i++) {
			int currentLoopIndex = insertIndex + i;
			if (startIndex > currentLoopIndex || endIndex < currentLoopIndex) {
				break;
			}
			for (Integer index : rcIndex) {
				// In the horizontal direction, the loop index is a column and rcIndex holds rows;
				// otherwise the roles swap.
				Cell cell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, currentLoopIndex)
						: sheet.getCell(currentLoopIndex, index);
				Cell extendedCell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, insertIndex)
						: sheet.getCell(insertIndex, index);
				for (IDimMember e : extendedCell.getMemberUserObject()) {
					// Deep copies keep the new cells from sharing member objects with the source
					// cell.
					IDimMember copyDim = (IDimMember) ObjectSerialUtil.deepCopy((DimMember) e);
					cell.addDim2UserObject(copyDim);
				}

			}
			// Float messages are refreshed once per new position, using the first show-once index.
			int r = basePointInfo.isDirectHoriz() ? rcIndex.get(0) : currentLoopIndex;
			int c = basePointInfo.isDirectHoriz() ? currentLoopIndex : rcIndex.get(0);
			TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.getSpreadModel(), r, c);
		}
		// The spread model is cached once after all positions are filled.
		cacheSpreadModel();
	}

	/**
	 * 锁定取数区域
	 */
	@Override

	protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(e -> {
			RangeModel rangeModel = new RangeModel(e.getAreaRange());
			// Y is the row axis and X the column axis, matching lockCell's row, column, row-count,
			// column-count order.
			invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(),
					rangeModel.getRowSize(), rangeModel.getColSize());
		});
	}
}
