package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 多维报表基类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,BeforeF7SelectListener{

	protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	/**
	 * @param isH:是否横向生效
	 * @param ps：需要清除的动态域数据区域
	 * @param r,动态域首行
	 * @param c,动态域行首列
	 * @param isClearMd:是否需要清除mddatadomain
	 * @param checkType:是否需要检查科目类型
	 * @param needUpdata:是否需要更新效果
	 * @return 需要更新到客户端的单元格值
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c, boolean isClearMd, boolean checkType, boolean needUpdata) {
		// The data type map is loaded here only when the type check is requested and the field is
		// null.
		if (checkType && dataTypeMap == null) {
			dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		}
		String datarange = ps.getAreaRange();
		List<Map<String, Object>> cellValues = new ArrayList<>();
		// For a horizontal area, rc is the fixed column and the area's rows are walked. For a
		// vertical area, rc is the fixed row and the area's columns are walked.
		int rc = isH ? c : r;
		if (isH) {
			int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
			int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
			for (int j = startrow; j <= endrow; j++) {
				Cell cell = getEffectiveSheet().getCell(j, rc);
				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
			}
		} else {
			int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
			int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
			for (int j = startcol; j <= endcol; j++) {
				Cell cell = getEffectiveSheet().getCell(rc, j);
				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
			}
		}
		return cellValues;
	}

	private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata,
            List<Map<String, Object>> cellValues, Cell cell) {
		if (cell.isMdDataDomain()) {
			// Cells marked "needseq", and cells that do not allow clearing, keep their dimension
			// data.
			if (isClearMd && cell.getUserObject("needseq") == null && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
				Map<String, String> mem2dim = new HashMap<>(16);
				cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
				cell.setChangeVal(true);
				SpreadManager sm = getSpreadModel();
				List<String> newmems = FloatLogicImpl.sortMemByDim(sm, mem2dim, ps);
				newmems = myCompanyRedirect(ps, cell, sm, newmems, false);
				// The deletion is recorded only when every redirected member resolved. Otherwise
				// the cell is removed from the data domain.
				if (!newmems.stream().anyMatch(e -> e == null)) {
					sm.getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, true);
				} else {
					cell.setMdDataDomain(false);
				}
			}
			// With the type check on, text and date cells and numeric values keep their content.
			// Only non-numeric values of other types are cleared.
			if (checkType) {
				DataTypeEnum typeEnum = getCellDataType(cell);
				if (DataTypeEnum.TXT == typeEnum	 || DataTypeEnum.DATETP == typeEnum) {
					return;
				}
				if (cell.getVariant().isNumeric()) {
					return;
				}
			}
			if (needUpdata) {
				// The client gets a null value, and the server cell is reset and marked unchanged.
				cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
				cell.setValue(null);
				cell.setChangeVal(false);
			}
		}
	}

	// 子类可重定向成员，默认原样返回
	protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
		return newmems;
	}
	
	
	
	@Override
	protected void autoFloat() {
		ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());
		AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
		impl.setRelaMembSupplier(getOrgRelaMembSupplier());
		impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
		impl.setSchemeId(getSchemeId());
		impl.autoFloat(isCsl(), isBase64Model(), getCurrentOrgInfo().p2);
		// The follow-up step runs only when an "Offset" entry is present in the thread cache.
		if (ThreadCache.get("Offset") != null) {
			afterDealFloatData();
		}
		cacheSpreadModel();
	}

	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		adjustPositonInfo(excuteinfo);
	}

	protected void afterDealFloatData() {
	}

	@Override
	protected void checkDimensionMembers() {
	}

	public void insertRank(int start2insert, int num, String range, boolean isCol) {
		insertRank(start2insert, num, range, isCol, false);
	}

	// 插入行列
	public void insertRank(int start2insert, int num, String range, boolean isCol, boolean isrev) {
		List<Integer> insertdata = new ArrayList<>();
		boolean ischeck = true;
		if (StringUtils.isNotEmpty(range)) {
			int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
			int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
			// 反向插入不受新增的影响
			num = isrev ? num : endindex < start2insert ? num : num - (endindex - start2insert);
			if (start2insert == beginindex || start2insert == endindex) {
				List<Integer> tem = new ArrayList<>();
				tem.add(start2insert);
				// At the begin boundary a forward insert shifts down by one, so new lines go after
				// the first line of the range.
				if (!isrev && (start2insert == beginindex)) {
					start2insert = start2insert + 1;
				}
				AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);

				// The base position match is put in the thread cache before the sheet and position
				// info are adjusted.
				ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol, excuteinfo));
				ischeck = isrev;
			}
		}
		if (num > 0) {
			int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
			// An insertion point beyond the range end is moved back to the range end.
			int startInsertIndex = endindex < start2insert ? endindex : start2insert;
			for (int i = 0; i < num; i++) {
				insertdata.add(startInsertIndex);
			}
		}

		AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCheck(ischeck);
		excuteinfo.setCon(true);
		excuteinfo.setRev(isrev);
		if (!isrev && StringUtils.isNotEmpty(range)) {
			adjustInsertIndex(excuteinfo, range);
		}
		// Several entries are sent as one batch, using the first entry's position and the entry
		// count. The per-entry list is then emptied.
		if (excuteinfo.getOperationdata().size() > 1) {
			AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}
		// The listed entries and the expanded batch entries are collected together, so every
		// inserted index gets its lock information.
		List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss = extendsInsertRowColInfo(excuteinfo.getMethod(), excuteinfo.getOperationdata());
		excuteinfo.getBatchOperationData().forEach(dealdata -> {
			List<Integer> opdata = new ArrayList<>(16);
			for (int i = 0; i < dealdata.getSize(); i++) {
				opdata.add(dealdata.getOprtPosition());
			}
			opIndex2Poss.addAll(extendsInsertRowColInfo(excuteinfo.getMethod(), opdata));
		});

		// The sheet model is adjusted before the position info, and the new cells are locked
		// before the model is cached.
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		adjustPositonInfo(excuteinfo);
		invokeExtendInsertRowCol(isCol, opIndex2Poss);
		cacheSpreadModel();
	}

	private void invokeExtendInsertRowCol(boolean isCol, List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss) {
		List<Map<String, Object>> cells = new ArrayList<>(16);
		for (Tuple<Integer, PositionInfo, Integer> opIndex2Pos : opIndex2Poss) {
			// Entries with no dynamic area are not locked.
			if (opIndex2Pos.p2 == null) {
				continue;
			}
			// Each new row or column is locked only across the span of its dynamic area, both on
			// the server cells and on the client.
			RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(opIndex2Pos.p2, opIndex2Pos.p3, !isCol);
			Map<String, Object> cell = new HashMap<>();
			if (isCol) {
				getEffectiveSheet().iteratorRangeCells(new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), opIndex2Pos.p1, opIndex2Pos.p1), true,
						c -> c.setUserObject("locked", true));
				cell.put(SpreadProperties.LockCellMethod.R.k(), opIndex2Pos.p1);
				cell.put(SpreadProperties.LockCellMethod.C.k(), rangeModel.getX_start());
				cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
				cell.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
				cells.add(cell);
			} else {
				getEffectiveSheet().iteratorRangeCells(new RangeModel(opIndex2Pos.p1, opIndex2Pos.p1, rangeModel.getY_start(), rangeModel.getY_end()), true,
						c -> c.setUserObject("locked", true));
				cell.put(SpreadProperties.LockCellMethod.R.k(), rangeModel.getY_start());
				cell.put(SpreadProperties.LockCellMethod.C.k(), opIndex2Pos.p1);
				cell.put(SpreadProperties.LockCellMethod.RC.k(), rangeModel.getRowSize());
				cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
				cells.add(cell);
			}
		}
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);
	}

	/**
	 * 根据元表的单位显示，对金额单位的描述信息和数据进行处理。
	 */
	protected void changeDataUnitDisplay() {
		String unitName = "";
		int dataUnit = getReportUnitInfo();
		// Each case maps an exponent to its unit word. Any other exponent, including 0, leaves the
		// unit name empty.
		switch (dataUnit) {
		case 3:
			unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
			break;
		case 4:
			unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
			break;
		case 6:
			unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
			break;
		case 7:
			unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
			break;
		case 8:
			unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
			break;
		case 10:
			unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		String number = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString();
		number = getConcreteCY(number);
		IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(getModelNumber(), number);
		String curname = memberByNum.getName();
		String dataUnitName = unitName;
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		getEffectiveSheet().iteratorCells(c -> {
			String formula = c.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) { // 金额单位
				try {
					FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);
					String cyName = curname;
					if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(cyName)) {
						cyName = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
					}
					// The first function argument, with its quotes removed, is followed by the
					// unit word and the currency name. For example, a currency named 人民币 at unit 4
					// gives the text plus 万元.
					String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
					String value = s + dataUnitName + cyName;
					c.setValue(value);
					cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), value));
				} catch (Exception e) {
					// Any parse failure becomes a business exception, and the original cause is
					// not attached.
					throw new KDBizException(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}
			} else if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")) {
				Object value = c.getValue();
				if (value instanceof BigDecimal) {
					// The unit is a power-of-ten exponent. For example, at unit 4 the value
					// 1234500 becomes 123.45. A power of ten always divides exactly, so divide
					// without a MathContext never throws.
					BigDecimal unit = BigDecimal.TEN.pow(dataUnit);
					BigDecimal cur = BigDecimal.ZERO;
					// A stored "oldx" value takes priority over the displayed value. A
					// non-BigDecimal "oldx" sends zero.
					if (c.getUserObject("oldx") == null) {
						cur = ((BigDecimal) value).divide(unit);
					} else if (c.getUserObject("oldx") instanceof BigDecimal) {
						cur = ((BigDecimal) c.getUserObject("oldx")).divide(unit);
					}
					cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), cur));
				}
			}
		});

		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
		Map<String, Object> language = new HashMap<>(16);
		Map<String, Object> parm = new HashMap<>(16);
		language.put(Lang.get().getLangTag().replace("-", "_"),
				String.format(ResManager.loadKDString("%s元表", "AbstractMultiReportPlugin_172", "fi-bcm-formplugin", new Object[0]), unitName));
		parm.put("text", language);
		this.getView().updateControlMetadata("btn_dataunit", parm);
	}

	/**
	 * 查找单位所在的位置，并把位置存入缓存
	 * 
	 * @param direct
	 *            1为在当前列中逐行查找，2为在当前行中逐列查找
	 */
	public void findPositionOfUnit(int direct) {
		Sheet activeSheet = getEffectiveSheet();
		String position = getPageCache().get("positionOfUnit");

		if (position == null) {
			return;
		}
		// The cached position is stored as "col:row".
		int nowRow = Integer.parseInt(position.split(":")[1]);
		int nowCol = Integer.parseInt(position.split(":")[0]);
		Cell cell = activeSheet.getCell(nowRow, nowCol);
		// The search is skipped while the cached cell still holds the currency formula.
		if (cell != null) {
			String formula = cell.getFormula();
			if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
				return;
			}
		}
		if (direct == 1) {
			int maxRow = activeSheet.getMaxRowCount();
			for (int row = 0; row < maxRow; row++) {
				cell = activeSheet.getCell(row, nowCol);
				if (cell != null) {
					String formula = cell.getFormula();
					if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}
			}
		} else if (direct == 2) {
			int maxCol = activeSheet.getMaxColumnCount();
			for (int col = 0; col < maxCol; col++) {
				cell = activeSheet.getCell(nowRow, col);
				if (cell != null) {
					String formula = cell.getFormula();
					if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}
			}
		}
		// If no currency cell is found, the cached position is cleared.
		getPageCache().put("positionOfUnit", null);
	}

	/**
	 * 用户更新金额数据时，按报表单位乘上相应的倍数。
	 * 
	 * @param e
	 */
	public BigDecimal checkUpdateCellValByUnit(NotifyEvent e) {
		Cell cell = (kd.fi.bcm.spread.domain.Cell) e.getSource();
		int unit = getReportUnitInfo();
		// The entered value is scaled only for default-type cells when a non-zero unit is set.
		BigDecimal val = new Variant((Object) e.getParam()).toBigDecimal();
		if (val != null && unit != 0 && getCellDataType(cell) == DataTypeEnum.DEFAULT) {
			val = val.multiply(BigDecimal.TEN.pow(unit));
			int nowscale = val.scale();
			// Reduces the scale by the unit exponent so the stored value has no extra trailing
			// zeros. For example, 1.23456 at unit 4 becomes 12345.60000 and then 12345.6, and 1.5
			// at unit 4 becomes 15000. The dropped digits are always zero, so setScale without a
			// rounding mode never has to round.
			nowscale = nowscale < unit ? 0 : (nowscale - unit);
			val = val.setScale(nowscale);
		}
		return val;
	}

	/**
	 * 得到当前工作表的单位信息
	 * 
	 * @return 单位信息
	 */
	protected int getReportUnitInfo() {
		Sheet activeSheet = getEffectiveSheet();
		// A sheet with no unit is treated as unit 0, and 0 is stored on it.
		if (activeSheet.getUserObject("dataunit") == null) {
			activeSheet.putUserObject("dataunit", 0);
			return 0;
		} else {
			return (int) activeSheet.getUserObject("dataunit");
		}
	}
	

	/**
	 * 选择了新的单位之后，更新客户端单元格的值。
	 */
	public void updateClientValuesWhenUnitChange() {
		Sheet activeSheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		int unit = getReportUnitInfo();
		dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		int scale = getCurrencyScale();
		activeSheet.iteratorCells(cell -> {
			Variant value = cell.getVariant();
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(),cell);
			if (cell.isMdDataDomain() && !value.isNull() ||
				    	(xSumcell) != null) {
				// Cells marked with "p" are not sent to the client.
				if (cell.getUserObject("p") != null) {
					return;
				}
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				if (value != null && value.isNumeric() && isChangeUnitType(cell) ||
						(xSumcell != null && isChangeUnitType(xSumcell))) {
					Variant right = Variant.getTenPow(unit);
					Variant newData = value.isNumber()? new Variant(value).divide(right) : value;
					// The currency scale is widened by the unit exponent so no source digits are
					// lost. For example, scale 2 at unit 4 turns 1234567 into 123.456700.
					e.put("v", newData.toBigDecimal().setScale(scale+unit, RoundingMode.HALF_UP));
				} else {
					e.put("v", value.getValue());
				}
				cellValues.add(e);
			}
		});
		// Float-area rows are handled separately, and only for numeric cells that are not float
		// members.
		Variant powSum = new Variant(Math.pow(10, (double) unit));
		for(PositionInfo posinfo:getSpreadModel().getAreaManager().getPostionInfoSet()){
	    	if(posinfo.getExtendInfo() != null){
	    		RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
	    		int startRowIndex = rangeModel.getY_start();
	    		int endRowIndex = rangeModel.getY_end();
	    		for(int i = startRowIndex; i <= endRowIndex; i++){
	    			for(Cell cell:activeSheet.getRow(i)){
	    				Variant value = cell.getVariant();
	    				if(!cell.isFloatMember() && value.isNumeric() && isChangeUnitType(cell)){
	    				    structureValueMap(cell, powSum, cellValues,scale);
	    				}
	    			}
	    		}
	    	}
	    }
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
			// The style status is refreshed and the model cached only when values were sent and
			// the user is not a model manager.
			if (!MemberPermHelper.isModelManager(getModelId())) {
				ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
				reportStyleHandle.statusControl(true);
				cacheSpreadModel();
			}
		}
		// Zero hiding follows the model's CM015 setting, except on work paper templates where it
		// is always off.
		if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM015.getNumber())) {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
		}else {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
		}
	}

}
