/*
 * Loads rows of extension data into the extension areas of a spreadsheet report, pages in more
 * rows on request, and filters pasted values against member scopes. autoLoadExtReport and
 * nextPageExtDataFloat query result sets through ExtDataHandleService and point the shared
 * positionInfo field at the area being filled. insertRank then grows that area by inserting sheet
 * rows, adjustPositonInfo shifts every area's range to match, and updataSheetExtModel writes row
 * values and member labels into the cells. When a view is present, result-set cache ids and
 * cursors are kept per original area range in the page cache through the inner
 * ExtReportModelCacheManager. Thread-cache entries carry area records, matched row indexes and
 * member sets between the steps of one request.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 *
 * <pre>
 * 拓展数据交互处理器
 * </pre>
 */
public class ExtReportModelHandle {
	/**
	 * Id of the model, used to filter member lookups and to read the page-size setting.
	 */
	private long modelId;

	/**
	 * Model number passed to the extension data queries; the constructor taking a cube leaves it
	 * unset.
	 */
	private String modelNumber;

	private String cube;

	/**
	 * Spreadsheet model whose first sheet receives the values and whose area manager holds every
	 * PositionInfo.
	 */
	private SpreadManager sm;
	private TemplateModel templateModel;
	/**
	 * Area currently being filled. The load methods set it before calling insertRank,
	 * updataSheetExtModel and clearExtMemberAndValue, which all read it, so loads on one instance
	 * must not interleave.
	 */
	private PositionInfo positionInfo;
	/**
	 * Gives access to the form view, page cache and client spread; when it or its view is null,
	 * most client updates and all page caching are skipped.
	 */
	private ExtReportViewHandle viewHandle;

	/**
	 * When set, overrides the per-dimension display pattern for every float member and
	 * organization cell written by updataSheetExtModel.
	 */
	private PositionInfo.FloatMemDisplayPattern floatDisplayPattern = null;//浮动成员展现的样式，名称，编码，简称,名称+编码

	/**
	 * True when result sets are kept open between requests so that further pages can be fetched;
	 * it is recomputed at the start of each load.
	 */
	private boolean isDelayLoad = true;
	/**
	 * Rows fetched per query page; nextPageExtDataFloat compares it with the model's page-size
	 * setting.
	 */
	private int pageSize = 1000;

	/**
	 * Page-cache and thread-cache key for the map from original area range to result-set cache id.
	 */
	public static final String DATAMODEL2DATASETCACHEID = "datamodel2datasetcacheid";
	/**
	 * Page-cache and thread-cache key for the map from original area range to its result-set
	 * cursor.
	 */
	public static final String ORIGINRANGE2CURSORS = "originRange2Cursors";
	/**
	 * Thread-cache key for the list of FloatArea records collected while areas are cleared and
	 * filled.
	 */
	public static final String floatarea = "floatarea";

	public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm, TemplateModel templateModel, PositionInfo positionInfo, ExtReportViewHandle viewHandle) {
		this.modelId = modelId;
		this.modelNumber = modelNumber;
		this.sm = sm;
		this.templateModel = templateModel;
		this.positionInfo = positionInfo;
		this.viewHandle = viewHandle;
	}

	public ExtReportModelHandle(long modelId, String cube, SpreadManager sm, TemplateModel template) {
		this.modelId = modelId;
		this.cube = cube;
		this.sm = sm;
		this.templateModel = template;
	}

	public ExtReportModelHandle(SpreadManager sm, ExtReportViewHandle viewHandle){
		super();
		this.sm=sm;
		this.viewHandle=viewHandle;
	}

	public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm, TemplateModel templateModel, ExtReportViewHandle viewHandle) {
		super();
		this.modelId = modelId;
		this.modelNumber = modelNumber;
		this.sm = sm;
		this.templateModel = templateModel;
		this.viewHandle = viewHandle;
		// The cube number is derived from the model number through MemberReader.
		this.cube = MemberReader.findModelNumberByShowNum(modelNumber);
	}

	/**
	 * 初始化时，自动加载拓展的编辑行数据
	 * @param sm
	 * @param orgSupplier
	 */
	public void autoLoadExtReport(SpreadManager sm, IRelaMembSupplier<String, String> orgSupplier, PositionInfo curPos){
		// Paging needs a view, because cache ids live in its page cache; without one the manager
		// stays null and every guarded use below is skipped.
		isDelayLoad =viewHandle != null && viewHandle.getView() != null;
		ExtReportModelCacheManager cacheManager = null;
		if (isDelayLoad){
			// Restores the ids and cursors saved by earlier requests before new result sets are
			// added to them.
			cacheManager = new ExtReportModelCacheManager(viewHandle.getPageCache(), (OrgRelaMembSupplier) (Object) orgSupplier);
			cacheManager.initCache();
		}
		List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos = ExtDataHandleService.queryExtDataByDataSet(templateModel.getIsOnlyRead(), sm, modelNumber, (OrgRelaMembSupplier) (Object) orgSupplier, isDelayLoad, pageSize);
		if (dataSetInfos.isEmpty()){
			return;
		}
		// Regroups the query results by area so each extension area can find its own result set.
		Map<PositionInfo, EDResultSet> setmap = ExtDataHandleService.transDataSetInfo2PResult(dataSetInfos);
		if (isDelayLoad) {
    		cacheManager.cacheDataModelDataSetInfo(dataSetInfos);
		}
		// Areas are walked in the order sortPositionInfo returns. Each fill inserts rows and
		// shifts the ranges of other areas, so this order decides which ranges are already shifted
		// when the next area is processed.
		for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), false)) {
			// Only extension areas are filled; when curPos is given, only the area with the same
			// original range is reloaded.
			if (ps.getExtendInfo() != null && (curPos == null || ps.getOriginalAreaRange().equals(curPos.getOriginalAreaRange()))){
				List<Map<String, Object>> cellValues = new ArrayList<>(16);
				positionInfo = ps;
				EDResultSet edResultSet = setmap.get(ps);
				// The area is first shrunk back to its original rows and emptied, and the blanked
				// cells are sent to the client, so an area with no result set still ends up
				// cleared.
				cellValues.addAll(clearExtMemberAndValue(positionInfo.getExtendInfo().getCols()));
				if (viewHandle != null && viewHandle.getView() != null){
					SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
				}
				if (edResultSet == null){
					continue;
				}
				// getRows drains the result set, so it is read only once here.
				List<EDRow> rows = getRows(edResultSet);
				checkAndLoadExt(rows);
			}
		}
	}

	/**
	 * 往下加载数据
	 * @param sm
	 * @param row
	 * @param col
	 */
	public void nextPageExtDataFloat(boolean isOnlyRead, SpreadManager sm, int row, int col,IRelaMembSupplier<String, String> orgSupplier){
		// Paging is on when a view exists or when pageSize differs from the model's page-size
		// setting.
		isDelayLoad =  viewHandle != null && viewHandle.getView() != null || pageSize != ExtDataHandleService.getPageSizeSetting(modelId);
		// Finds the area that contains the selected cell; nothing loads unless that area is an
		// extension area.
		PositionInfo selPos = sm.getInAreaPositionByRow(row, col);
		if (selPos != null && selPos.getExtendInfo() != null ){
			positionInfo = selPos;
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			if (viewHandle == null){
				return;
			}
			ExtReportModelCacheManager cacheManager = new ExtReportModelCacheManager(viewHandle.getPageCache(), (OrgRelaMembSupplier) (Object) orgSupplier);
			cacheManager.initCache();
			// No stored cache id for this original range means its result set was closed after an
			// earlier page, so only the notice is shown.
			if (cacheManager.originRange2CacheId == null || cacheManager.originRange2CacheId.get(positionInfo.getOriginalAreaRange()) == null){
				if (viewHandle != null && viewHandle.getView() != null){
					viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。", "ExtReportModelHandle_1", "fi-bcm-formplugin"));
				}
				return;
			}
			// Records the selected original range in the thread cache before the query runs.
			ThreadCache.put("selectoriginRange", positionInfo.getOriginalAreaRange());
			List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos = ExtDataHandleService.queryExtDataByDataSet(isOnlyRead, sm, modelNumber, (OrgRelaMembSupplier) (Object) orgSupplier, true, pageSize);
			Map<PositionInfo, EDResultSet> setmap = ExtDataHandleService.transDataSetInfo2PResult(dataSetInfos);
			cacheManager.cacheDataModelDataSetInfo(dataSetInfos);
			EDResultSet edResultSet = setmap.get(selPos);
			// With no result set for the area, the range is closed and removed from the page
			// cache, so the next request reports that all data is shown.
			if (edResultSet == null){
				cacheManager.closeRangeDataSet(positionInfo.getOriginalAreaRange());
				cacheManager.cacheDataSetCacheIdAndCursor();
				if (viewHandle != null && viewHandle.getView() != null){
					viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。", "ExtReportModelHandle_1", "fi-bcm-formplugin"));
				}
				return;
			}
			List<EDRow> rows = getRows(edResultSet);
			// An empty page also ends loading, but the range is closed, saved and reported only
			// when a view is present.
			if (rows.isEmpty()){
				if (viewHandle != null && viewHandle.getView() != null){
					cacheManager.closeRangeDataSet(positionInfo.getOriginalAreaRange());
					cacheManager.cacheDataSetCacheIdAndCursor();
					viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。", "ExtReportModelHandle_1", "fi-bcm-formplugin"));
					return;
				}
				return;
			}
			// A page shorter than pageSize is the last one. With a view, its result set is closed,
			// and the rows already fetched are still written below.
			if (isDelayLoad && pageSize == ExtDataHandleService.getPageSizeSetting(modelId)){
				if (rows.isEmpty() || rows.size() < pageSize){
					cacheManager.closeRangeDataSet(positionInfo.getOriginalAreaRange());
					if (viewHandle != null && viewHandle.getView() != null){
						if (rows.isEmpty()){
							viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。", "ExtReportModelHandle_1", "fi-bcm-formplugin"));
							return;
						}
					} else {
						return;
					}

				}
				cacheManager.cacheDataSetCacheIdAndCursor();
			}
            // New rows start after the rows that already hold data. For example, an area on rows
            // 10 to 30 with 12 data rows starts at 22; with 25 data rows, 35 is clamped to the
            // last row, 30.
            int pageStartIndex = rangeModel.getY_start() + ExtDataHandleService.getHasDataRowMaxCount(sm, positionInfo);
			if (rangeModel.getY_end() < pageStartIndex){
				pageStartIndex = rangeModel.getY_end();
			}
			checkAndLoadNextPageExtData(rows, pageStartIndex);
			if (viewHandle != null && viewHandle.getView() != null) {
				refleshExt(sm);
			}
		} else {
			if (viewHandle != null && viewHandle.getView() != null) {
				viewHandle.getView().showTipNotification(ResManager.loadKDString("请先选中拓展数据区域的单元格，再点击显示更多拓展数据。", "ExtReportModelHandle_2", "fi-bcm-formplugin"));
			}
		}
	}

	/**
	 * <p>
	 * 刷新value 并且不改变行高等之类
	 * </p>
	 * @param sm
	 * @return
	 */
	public boolean refleshExt(SpreadManager sm) {
		// All areas are read from the first sheet.
		Sheet sheet = sm.getBook().getSheet(0);
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
			if (ps.getExtendInfo() == null) {
				continue;
			}

			RangeModel rangeModel = new RangeModel(ps.getAreaRange());

			// Only cells whose isChangeVal flag is set are sent; collectCell resets that flag, so
			// cells it blanked are not resent here.
			sheet.iteratorRangeCells(rangeModel, cell -> {

				if (cell.isChangeVal()) {
					Map<String, Object> cmap = new HashMap<String, Object>(4);
					cmap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
					cmap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
					cmap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
					cellValues.add(cmap);
				}

			});

		}
		// viewHandle is used without a null check here, so this method is only called when a view
		// handle exists.
		SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
		if (viewHandle.getPlugin() != null){
			viewHandle.getPlugin().updateClientSpreadValues();
		}
		return true;
	}

	/**
	 * Follows the same steps as checkAndLoadExt, except that rows are inserted and written from
	 * pageStartIndex instead of the area's first row, and no FloatArea record is kept.
	 */
	private void checkAndLoadNextPageExtData(List<EDRow> rows, Integer pageStartIndex){
		if (positionInfo.getExtendInfo().getCols().isEmpty() || rows.isEmpty()) {
			return;
		}

		// Grows the area by enough rows for this page before any value is written.
		insertRank(pageStartIndex, rows.size(), positionInfo.getAreaRange(), false);

		List<IDimension> floatDimNums = positionInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension()).collect(Collectors.toList());
		List<String> fDimNums = floatDimNums.stream().map(f -> f.getNumber()).collect(Collectors.toList());

		// The organization column is looked up like a float dimension when the area shows the
		// source organization.
		if (positionInfo.getExtendInfo().isShowDataSourceOrg()) {
			fDimNums.add(DimEntityNumEnum.ENTITY.getNumber());
		}

		result = ExtReportModelHandle.collectMemMsg(rows, fDimNums, modelId);

		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
		updataSheetExtModel(rangeModel, rows, result, pageStartIndex);
	}

	/**
	 * Reads the result set to its end; the set is consumed by this call.
	 */
	private static List<EDRow> getRows(EDResultSet setmap) {
		List<EDRow> rows = new ArrayList<>(16);
		while (setmap.next()) {
			EDRow row = setmap.getRow();
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Deletion list handed to each FloatArea record and cleared right after.
	 */
	private List<Integer> deledata = new ArrayList<>();
	/**
	 * Member details from the latest collectMemMsg call, keyed by dimension number and then by
	 * member number.
	 */
	private Map<String, Map<String, Map<String, String>>> result;
	/**
	 * Thread-cache key for the match of operation indexes to areas, shared by insertRank and
	 * adjustPositonInfo.
	 */
	private static final String MATCHEXTWITHROWCOL = "matchExtwithrowcol";

	private void checkAndLoadExt(List<EDRow> rows) {
		String range = positionInfo.getAreaRange();
		String originalDynaRange = positionInfo.getOriginalAreaRange();

		// Row index of the area's first cell; extension rows are inserted from there.
		int rangestartindex = ExcelUtils.pos2Y(range.split(":")[0]);

		// With no extension columns or no rows, a FloatArea with zero inserted rows is still
		// recorded, so the area is listed in the thread cache.
		if (positionInfo.getExtendInfo().getCols().isEmpty() || rows.isEmpty()) {
			List<AutoFloatLogicImpl.FloatArea> cache;
			if (ThreadCache.get(floatarea) != null){
				cache =(List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
			} else {
				cache = new ArrayList<>(16);
			}
			cache.add(new AutoFloatLogicImpl.FloatArea(range, 0, false, originalDynaRange, positionInfo.getAreaRange(), deledata));
			deledata.clear();
			ThreadCache.put(floatarea, cache);
			return;
		}
		// 加入拓展需要的行
		int start2insert = rangestartindex;

		// insertRank returns the net number of rows added. It may be zero or negative when the
		// area's existing blank rows are enough.
		int insertSum = this.insertRank(start2insert, rows.size(), range, false);

		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
		List<AutoFloatLogicImpl.FloatArea> cache;
		if (ThreadCache.get(floatarea) != null){
			cache =(List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
		} else {
			cache = new ArrayList<>(16);
		}
		// range holds the area before insertion, while getAreaRange() now returns the range
		// already shifted by adjustPositonInfo, so the record carries both.
		cache.add(new AutoFloatLogicImpl.FloatArea(range, insertSum, false, originalDynaRange, positionInfo.getAreaRange(), deledata));
		ThreadCache.put(floatarea, cache);
		deledata.clear();

		List<IDimension> floatDimNums = positionInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension()).collect(Collectors.toList());
		List<String> fDimNums = floatDimNums.stream().map(f -> f.getNumber()).collect(Collectors.toList());

		if (positionInfo.getExtendInfo().isShowDataSourceOrg()) {
			fDimNums.add(DimEntityNumEnum.ENTITY.getNumber());
		}

		result = collectMemMsg(rows, fDimNums, modelId);
		// Rows are written from the area's first row, in result-set order, one sheet row per
		// EDRow.
		updataSheetExtModel(rangeModel, rows, result, rangeModel.getY_start());
	}

	/**
	 * Writes each EDRow into consecutive sheet rows starting at startRowIndex. Fields are mapped
	 * to columns through the extension column numbers on the row just above the area.
	 */
	private void updataSheetExtModel(RangeModel rangeModel, List<EDRow> rows, Map<String, Map<String, Map<String, String>>> result, int startRowIndex) {
		int row = startRowIndex;
		List<IDimension> floatDimNums = positionInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension()).collect(Collectors.toList());
		Map<String, PositionInfo.FloatMemDisplayPattern> dimNum2DisplayEnums = new HashMap<>(16);
		for (FloatDimInfo floatDimInfo : positionInfo.getExtendInfo().getFloatdims()) {
			dimNum2DisplayEnums.put(floatDimInfo.getDimension().getNumber(), floatDimInfo.getFloatMemDisplayPattern());
		}
		// The entity entry is always added, whether or not the area shows the source organization.
		dimNum2DisplayEnums.put(DimEntityNumEnum.ENTITY.getNumber(), positionInfo.getExtendInfo().getOrgDisplayPattern());
		List<String> fDimNums = floatDimNums.stream().map(f -> f.getNumber()).collect(Collectors.toList());

		// Despite its name, this is a row index: the row above the area, or the area's own first
		// row when it starts at row 0.
		int headerCol = rangeModel.getY_start() >= 1 ? rangeModel.getY_start() - 1 : rangeModel.getY_start();

		List<String> headCols = new ArrayList<>(16);
		List<Integer> headColIndexs = new ArrayList<>(16);
		for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
			// Only header cells inside the area's columns that carry an extension column number
			// say where each field goes; other columns of the area are left untouched.
			if (cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end() && !cell.getEXTColNumber().isEmpty()) {
				headCols.add(cell.getEXTColNumber());
				headColIndexs.add(cell.getCol());
			}
		}
		for (EDRow edRow : rows) {
			boolean isDataFromRPT = true;
			// A row counts as coming from the report unless its spkId is set and does not start
			// with an underscore; cells from such report rows get extrowSpkid set to 1.
			if (edRow.getSpkId() != null && !edRow.getSpkId().startsWith("_")) {
				isDataFromRPT = false;
			}
			for (int i = 0; i < headCols.size(); i++) {
				String colNum = headCols.get(i);
				int colIndex = headColIndexs.get(i);

				Object originalValue = edRow.getOriginalValue(colNum);

				Cell cell = sm.getBook().getSheet(0).getCell(row, colIndex);
				// Existing members are cleared before the row key is stored, so members from an
				// earlier fill do not remain.
				cell.clearMembersOfUserObject();
				cell.getUserObject().put("extrowpkid", edRow.getPkId());
				if (isDataFromRPT) {
					cell.getUserObject().put("extrowSpkid", "1");
				}
				// Organization cells get a value only when their code resolves to a member;
				// otherwise their value is not set here.
				if (colNum.equals(DimEntityNumEnum.ENTITY.getNumber())) {
					PositionInfo.FloatMemDisplayPattern display = floatDisplayPattern != null ? floatDisplayPattern : dimNum2DisplayEnums.get(colNum);
					Map<String, Map<String, String>> mems = result.get(colNum);
					if (mems != null) {
						Map<String, String> membermsg = mems.get(originalValue);
						if (membermsg != null) {
							IDimMember member = new DimMember(membermsg.get("name"), membermsg.get("number"), membermsg.get("simplename"), new Dimension("", DimEntityNumEnum.ENTITY.getNumber(), null));
							cell.addDim2UserObject(member);
							cell.setValue(cell.displayDimMsg(display.getIndex()));
						}
					}
				} else {
					// Other values are first written raw, then replaced by the member label when
					// the column is a float dimension and its code resolves.
					cell.setValue(originalValue);

					if (fDimNums.contains(colNum)) {
						Map<String, Map<String, String>> mems = result.get(colNum);
						// In this class's callers, mems is never null here, because collectMemMsg
						// was given these same dimension numbers.
						Map<String, String> membermsg = mems.get(originalValue);
						if (membermsg != null) {
							IDimMember member = new DimMember(membermsg.get("name"), membermsg.get("number"), membermsg.get("simplename"), floatDimNums.get(fDimNums.indexOf(colNum)));
							cell.addDim2UserObject(member);
							PositionInfo.FloatMemDisplayPattern display = floatDisplayPattern != null ? floatDisplayPattern : dimNum2DisplayEnums.get(colNum);
							cell.setValue(cell.displayDimMsg(display.getIndex()));
						}

					}
				}
			}
			row++;
		}
	}

	/**
	 * @param rows
	 * @param fDimNums           浮动属性和组织
	 * @param modelId
	 * @return
	 */
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<EDRow> rows, List<String> fDimNums, long modelId) {

		// Gathers the distinct codes of each given dimension across all rows, then loads their
		// names with one query per dimension.
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);

		Map<String, Set<String>> dimnums = new HashMap<>(fDimNums.size());
		for (String fdim : fDimNums) {
			dimnums.put(fdim, new HashSet<>(16));
		}
		for (EDRow r : rows) {
			for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
				String numbernum = r.getString(entry.getKey());
				// The set removes duplicates, so each code is queried once however many rows use
				// it.
				entry.getValue().add(numbernum);
			}
		}
		for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
			String dimnum = entry.getKey();
			// Members are filtered by code and model; user-defined dimensions are also filtered on
			// the dimension number.
			QFilter qf = new QFilter("number", "in", entry.getValue());
			QFilter qfmodel = new QFilter("model", "=", modelId);
			if (DimensionUtil.isUserDefinedDim(dimnum)) {
				qfmodel.and("dimension.number", "=", dimnum);
			}
			Map<String, Map<String, String>> map = new HashMap<>(16);
			// Loaded through the cache; codes with no matching member are absent from the map, and
			// callers treat them as unresolved.
			for (DynamicObject obj : BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimnum), "name,number,simplename", new QFilter[]{qf, qfmodel}).values()) {
				String name = obj.getString("name");
				String number = obj.getString("number");
				String simplename = obj.getString("simplename");
				Map<String, String> msg = new HashMap<>();
				msg.put("name", name);
				msg.put("number", number);
				msg.put("simplename", simplename);
				map.put(number, msg);
			}
			// Every requested dimension gets an entry, empty when nothing matched, so lookups by
			// dimension number find a map.
			result.put(dimnum, map);
		}
		return result;
	}

	/**
	 * Resets the current area: removes rows added by an earlier load so the area has its original
	 * row count again, then blanks every cell and returns the client updates for them.
	 */
	private List<Map<String, Object>> clearExtMemberAndValue(List<String> extNumber) {
		TemplateScanMemberService service = new TemplateScanMemberService(sm, templateModel);
		Set<Point> points = service.getFloatFirst(sm);
		String areaRange = positionInfo.getAreaRange();
		List<Integer> delData = new ArrayList<>(16);
		String originalAreaRange = positionInfo.getOriginalAreaRange();
		RangeModel rangeModel = new RangeModel(areaRange);
		RangeModel originalRangeModel = new RangeModel(originalAreaRange);
		// Runs only when the area has grown; an area still at its original size has no rows
		// removed.
		if (originalRangeModel.getRowSize() < rangeModel.getRowSize()) {
			//如果行编辑过，需要删除行，删除后，需要记录下来保存，后续加载原来的单元格
			delData = IntStream.range(rangeModel.getY_start() + 1, rangeModel.getY_end() + 1).boxed().collect(Collectors.toList());
			if (rangeModel.getRowSize() - delData.size() < originalRangeModel.getRowSize()) {
				int repairRowSum = rangeModel.getRowSize() - originalRangeModel.getRowSize();
				delData = new ArrayList<>(delData.subList(delData.size() - repairRowSum, delData.size()));
			}

			List<AutoFloatLogicImpl.FloatArea> cache;
			if (ThreadCache.get(floatarea) != null){
				cache =(List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
			} else {
				cache = new ArrayList<>(16);
			}
			cache.add(new AutoFloatLogicImpl.FloatArea(areaRange, 0, false, originalAreaRange, positionInfo.getAreaRange(), delData));
			ThreadCache.put(floatarea, cache);
			// The deletion is applied to the sheet model and the area ranges only when a view
			// handle exists.
			AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, delData);
			if (viewHandle != null){
				adjustSheetModelAndJs(excuteinfo);
			}
		}
		// Re-reads the area range, which the deletion has shifted, and rebuilds it from its corner
		// coordinates before blanking.
		RangeModel areaRangModel = SpreadAreaUtil.getRangModel(positionInfo.getAreaRange());
		String realRange = ExcelUtils.xy2Pos(areaRangModel.getX_start(), areaRangModel.getY_start()) + ":" + ExcelUtils.xy2Pos(areaRangModel.getX_end(), areaRangModel.getY_end());
		return collectCell(points, SpreadAreaUtil.getRangModel(realRange), extNumber);
	}

	/**
	 * Blanks every cell in the range, drops its extension row keys and data-domain flag, and
	 * returns one null-value update per cell for the client.
	 */
	private List<Map<String, Object>> collectCell(Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
			for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
				Cell cell = sm.getBook().getSheet(0).getCell(rowIndex, colIndex);
				// Point is built column first, then row.
				Point point = new Point(cell.getCol(), cell.getRow());
				cell.setValue(null);
				cell.removeUserObject("extrowpkid");
				cell.removeUserObject("extrowSpkid");
				cell.setChangeVal(false);

				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", null);
				cellValues.add(e);
				cell.setMdDataDomain(false);
				// On float-first cells, only members of the extension dimensions are removed and
				// other dimension members stay; every other cell loses all of its members.
				if (points.contains(point)) {
					List<IDimMember> userObject = cell.getMemberFromUserObject();
					if (null != userObject) {
						for (Iterator<IDimMember> iterator = userObject.iterator(); iterator.hasNext(); ) {
							IDimMember dimMember = iterator.next();
							if (floatnumber.contains(dimMember.getDimension().getNumber())) {
								iterator.remove();
							}
						}
					}
				} else {
					//非标浮动维度成员
					cell.clearMembersOfUserObject();
				}
			}
		}
		return cellValues;
	}

	/**
	 * Applies the operation to the sheet model first, then shifts the area ranges and refreshes
	 * the client marks through adjustPositonInfo.
	 */
	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo){
		SpreadDataModel.adjustSheet(excuteinfo, sm);
		adjustPositonInfo(excuteinfo);
	}

	private void adjustPositonInfo(AskExcuteInfo excuteinfo){
		// A match stored earlier in the same thread, such as the one insertRank records for
		// inserts at an area's first or last row, is reused instead of matching the operation
		// indexes again.
		List<AbstractMultiReportPlugin.MatchBaseInfo> matchbaseinfos = ThreadCache.get(MATCHEXTWITHROWCOL, () -> matchBasePositonWithOperationdata(false, excuteinfo));

		// Special-cell marks are removed before the ranges move and added again afterwards, so the
		// marks follow the shifted areas.
		Consumer<? super AbstractMultiReportPlugin.MatchBaseInfo> c1 = (matchbaseinfo) -> {
			PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			if ((currentPositinfo != null && viewHandle != null && viewHandle.getView() != null)) {
				MarkSpecialCell.markSpecialCells(currentPositinfo, false, viewHandle.getView(), viewHandle.getSpreadKey());
			}
		};
		matchbaseinfos.forEach(c1);

		for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (posInfo.getExtendInfo() != null){
				if (viewHandle != null && viewHandle.getView() != null) {
					MarkSpecialCell.markSpecialCells(posInfo, false, viewHandle.getView(), viewHandle.getSpreadKey());
				}
			}
		}
		this.returndatatoView(excuteinfo);
		// True for deletions, which shift ranges by -1 per index; false for insertions, which
		// shift them by +1.
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;

		Consumer<? super Integer> c2 = (dealdata) -> {
			final AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
			adjust.setCheck(excuteinfo.isCheck());

			Consumer<? super PositionInfo> c_pos2 = (pos) -> {
				pos.adjustRange(adjust);
			};
			sm.getAreaManager().getPostionInfoSet().forEach(c_pos2);
		};
		excuteinfo.getOperationdata().forEach(c2);

		// A batch entry shifts by its whole size at once; for example, 8 rows inserted at row 12
		// move the affected ranges by +8.
		excuteinfo.getBatchOperationData().forEach((dealdata) -> {
			final AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), dealdata.getSize() * (deleteOrAdd ? -1 : 1));
			adjust.setCheck(excuteinfo.isCheck());

			Consumer<? super PositionInfo> c_pos3 = (pos) -> {
				pos.adjustRange(adjust);
			};
			sm.getAreaManager().getPostionInfoSet().forEach(c_pos3);
		});

		Consumer<? super AbstractMultiReportPlugin.MatchBaseInfo> c4 = (matchbaseinfo) -> {
			PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			if ((currentPositinfo != null && viewHandle != null && viewHandle.getView() != null)) {
				MarkSpecialCell.markSpecialCells(currentPositinfo, true, viewHandle.getView(), viewHandle.getSpreadKey());
			}
		};
		matchbaseinfos.forEach(c4);

		for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (posInfo.getExtendInfo() != null){
				if (viewHandle  != null && viewHandle.getView() != null) {
					MarkSpecialCell.markSpecialCells(posInfo, true, viewHandle.getView(), viewHandle.getSpreadKey());
				}
			}
		}

	}

	private void returndatatoView(AskExcuteInfo excuteinfo) {
		if (viewHandle != null && viewHandle.getView() != null) {
			SpreadBasePlugin.updateRowAndCol2View(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), excuteinfo);
		}
	}

	private List<AbstractMultiReportPlugin.MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {

		// The indexes are copied through serialization because matching removes entries from the
		// list it walks, and the operation's own list must stay intact.
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(operationdata);
	}

	/**
	 * Assigns each index to the first area, in set order, whose rows contain it; each index is
	 * taken only once.
	 */
	private List<AbstractMultiReportPlugin.MatchBaseInfo> matchBasePositonWithOperationdata(List<Integer> operationdata) {

		List<AbstractMultiReportPlugin.MatchBaseInfo> matchbaseinfos = new ArrayList<>();
		Consumer<? super PositionInfo> c = (position) -> {
			AbstractMultiReportPlugin.MatchBaseInfo matchbaseinfo = new AbstractMultiReportPlugin.MatchBaseInfo(position, null, new ArrayList<>());
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			Iterator<Integer> dataiterator = operationdata.iterator();
			while (dataiterator.hasNext()) {
				Integer data = dataiterator.next();
				if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
					matchbaseinfo.getRowOrcols().add(data);
					dataiterator.remove();
				}
				// An area of only one row is flagged as such.
				if (rangemodel.getY_start() == rangemodel.getY_end()) {
					matchbaseinfo.setOnlyOneRowCol(true);
				}
			}
			if (!matchbaseinfo.getRowOrcols().isEmpty()) {
				matchbaseinfos.add(matchbaseinfo);
			}
		};
		sm.getAreaManager().getPostionInfoSet().forEach(c);

		// A final entry with no area holds the indexes no area claimed; the whole list is then
		// stored under MATCHEXTWITHROWCOL.
		matchbaseinfos.add(new AbstractMultiReportPlugin.MatchBaseInfo(null, null, operationdata));
		ThreadCache.put(MATCHEXTWITHROWCOL, matchbaseinfos);
		return matchbaseinfos;

	}

	//插入行位置和个数
	public Integer insertRank(int start2insert, int num, String range, boolean isCol) {

		List<Integer> insertdata = new ArrayList<>();

		boolean ischeck = true;

		if (StringUtils.isNotEmpty(range)) {

			RangeModel rangeModel = new RangeModel(range);
			int beginindex = isCol ? rangeModel.getX_start() : rangeModel.getY_start(), endindex = isCol ? rangeModel.getX_end() : rangeModel.getY_end();

			// The rows already holding data and the blank rows left in the area decide how many
			// new rows are needed.
			int hasDataRowCount = ExtDataHandleService.getHasDataRowMaxCount(sm, positionInfo);
			int lasBlankRowCount = rangeModel.getRowSize() - hasDataRowCount;

			// On first open, an area that already holds more data rows than records needs no
			// insert, and the method returns at once.
			if (ThreadCache.get("firstopen") != null) {

				if (hasDataRowCount > num){
					// 除去位置变化，没有插行
					return 0;
				}

				// Example: a 5-row area with 2 data rows has 3 blanks. 10 records give 10 + 1 - 3
				// = 8 inserted rows, while 2 records give 2 - 3 = -1, so nothing is inserted.
				if (num >= lasBlankRowCount) {
					num += 1;
				}
				num = num - lasBlankRowCount;

			} else {

				if (num >= lasBlankRowCount) {
					num += 1;
				}
				// When the insert point lies below the area, blank rows are not subtracted.
				num = endindex < start2insert ? num : num - lasBlankRowCount;
			}

			// For an insert at the area's first or last row, the match is computed from that
			// single index and stored, so adjustPositonInfo uses it; the check flag is also turned
			// off.
			if (start2insert == beginindex || start2insert == endindex) {
				//在区域首行或末行插入时，先记录插入位置匹配的区域信息
				List<Integer> tem = new ArrayList<>();
				tem.add(start2insert);
				if (start2insert == beginindex) {
					// An insert at the first row moves to the row below it, so the area's first
					// row keeps its place.
					start2insert = start2insert + 1;
				}
				AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
				ThreadCache.put(MATCHEXTWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
				ischeck = false;
			}
		}

		if (num > 0) {

			RangeModel rangeModel = new RangeModel(range);
			int endindex = isCol ? rangeModel.getX_end() : rangeModel.getY_end();
			// The insert index is clamped to the area's last row, and all num rows go at that same
			// index.
			start2insert = endindex < start2insert ? endindex : start2insert;
            for (int i = 0; i < num; i++) {
                insertdata.add(start2insert);
            }
		}
		AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCheck(ischeck);
		excuteinfo.setCon(true);
		if (StringUtils.isNotEmpty(range)) {
			adjustInsertIndex(excuteinfo, range);
		}

		// Several inserts at one index collapse into one batch entry of that size, so the sheet is
		// adjusted once and ranges shift by the full count.
		if (excuteinfo.getOperationdata().size() > 1){
			AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}

		SpreadDataModel.adjustSheet(excuteinfo, sm);
		adjustPositonInfo(excuteinfo);


		// Only a single, unbatched insert is left here; in that case the area's last row is
		// blanked on the client.
		if (!excuteinfo.getOperationdata().isEmpty()) {
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			if (viewHandle != null && viewHandle.getViewProxy() != null) {
				List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(rangeModel.getX_start() + rangeModel.getColSize());
				for (int i = rangeModel.getX_start(); i < rangeModel.getX_start() + rangeModel.getColSize(); i++) {
					Map<String, Object> e = new HashMap<String, Object>(3);
					e.put("r", rangeModel.getY_end());
					e.put("c", i);
					e.put("v", null);
					cellValues.add(e);
				}
				viewHandle.invokeUpdataValueMethod(cellValues);
			}
		}

		// Returns num after the blank-row adjustment, not the size of insertdata.
		return num;
	}

	/**
	 * Delete operations are left as they are; for an insert, a single index equal to the range's
	 * first row or column is cleared and added back as that start index.
	 */
	private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			return;
		} else {
			String startPoint = range.split(":")[0];
			int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
			if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
				excuteinfo.getOperationdata().clear();
				excuteinfo.getOperationdata().add(start);
			}
		}
	}

	//粘贴
	public static List<LinkedHashMap<String, Object>> pasteExtFloatMember(long modelId, SpreadManager spread, NotifyEvent mulevt) {
		SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
		//粘贴的起始行列
		LinkedHashMap<String, Object> first = data.getValues().get(0);
		Integer pasterow = (Integer) first.get("r");
		Integer pastecol = (Integer) first.get("c");

		boolean hasvalue = false;
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			if (map.get("v") != null) {
				hasvalue = true;
				break;
			}
		}
		// Returns null, leaving the event data unchanged, when every pasted value is null or the
		// paste does not start inside an extension area.
		if (!hasvalue) {
			return null;
		}

		//拿到区域
		PositionInfo posInfo = spread.getInAreaPositionByRow(pasterow, pastecol);
		if (posInfo == null || posInfo.getExtendInfo() == null) {
			return null;
		}
		List<LinkedHashMap<String, Object>> values = new ArrayList<>(16);
		List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			new QFilter("model", "=", modelId);

			Integer r = (Integer) map.get("r");  // 当前行
			Integer c = (Integer) map.get("c");  // 当前列
			// The column's header dimension decides which scope applies; columns without a scope
			// accept any value.
			String col_headDim = spread.getExtHeadCol(r, c);

			List<DynaMembScopeInfo> scopeInfos = posInfo.getExtendInfo().getFloatMemberScope(col_headDim);
			if (scopeInfos == null || scopeInfos.isEmpty()) {
				values.add(map);
				continue;
			}

			// Allowed codes are expanded once per thread for each original area and column, from
			// the matched members of every scope item.
			Set<String> numbers = BcmThreadCache.get("extscope", posInfo.getOriginalAreaRange(), col_headDim, () -> {
				Set<String> ns = new HashSet<>();
				for (DynaMembScopeInfo scinfo : scopeInfos) {
					MembRangeItem membRangeItem = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
							((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
							scinfo.isCustom(), modelId);
					membRangeItem.matchItems(m -> {
						ns.add(m.number);
					});
				}
				return ns;
			});
			Set<String> name_nums = new HashSet<>(16);
			// Values may also be given as the shown label: names for the NAME pattern and
			// number|name for NAMEANDNUMBER; other patterns accept codes only.
			if (posInfo.getExtendInfo().getFloatMemberDisplay(col_headDim) == PositionInfo.FloatMemDisplayPattern.NAME) {
				name_nums = ThreadCache.get(posInfo.getAreaRange() + col_headDim + modelId, () -> {
					Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(col_headDim), modelId);
					return allNodeFromCache.values().stream().filter(f -> numbers.contains(f.getNumber())).map(d -> d.getName()).collect(Collectors.toSet());
				});
			} else if (posInfo.getExtendInfo().getFloatMemberDisplay(col_headDim) == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
				name_nums= ThreadCache.get(posInfo.getAreaRange() + col_headDim + modelId, () -> {
					Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(col_headDim), modelId);
					return allNodeFromCache.values().stream().filter(f -> numbers.contains(f.getNumber())).map(d -> d.getNumber() +"|" + d.getName()).collect(Collectors.toSet());
				});
			}
			// A value matching neither a code nor a label is set to null and added to the cleared
			// list.
			if (!numbers.contains(map.get("v")) && !name_nums.contains(map.get("v"))) {
				//不在成员范围内，不能粘贴
				map.put("v", null);
				clearvalues.add(map);
				continue;
			}
			values.add(map);
		}

		// The event data is replaced by the accepted cells only.
		data.getValues().clear();
		data.getValues().addAll(values);
		return clearvalues;
	}

	public PositionInfo.FloatMemDisplayPattern getFloatDisplayPattern() {
		return floatDisplayPattern;
	}

	public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
		this.floatDisplayPattern = floatDisplayPattern;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 拓展编辑表缓存
	 */
	public class ExtReportModelCacheManager{
		/**
		 * Maps each original area range to its result-set cache id for the current template and
		 * organization.
		 */
		Map<String, String> originRange2CacheId = new HashMap<>(16);
		/**
		 * Maps each original area range to its result-set cursor for the current template and
		 * organization.
		 */
		Map<String, Integer> originRange2Cursors = new HashMap<>(16);
		/**
		 * All template-and-organization maps as stored in the page cache, keyed by the template id
		 * followed by the main org id; for example, 12 and 34 give "1234".
		 */
		Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = new HashMap<>(16);
		Map<String, Map<String, Integer>> orgtemp2originRange2Cursors = new HashMap<>(16);
		IPageCache pageCache;
		OrgRelaMembSupplier orgSupplier;

		public ExtReportModelCacheManager(IPageCache pageCache, OrgRelaMembSupplier orgSupplier) {
			this.pageCache = pageCache;
			this.orgSupplier = orgSupplier;
		}

		/**
		 * Must run before the other methods. It loads both maps from the page cache and picks the
		 * entries for this template and organization, which stay null when none are stored.
		 */
		private void initCache(){
			String seriaStr1 = pageCache.get(ExtReportModelHandle.DATAMODEL2DATASETCACHEID);
			String seriaStr2 = pageCache.get(ExtReportModelHandle.ORIGINRANGE2CURSORS);
			if (StringUtils.isNotEmpty(seriaStr1)){
				orgtemp2ModelNum2CacheId = SerializationUtils.fromJsonString(seriaStr1, Map.class);
				originRange2CacheId = orgtemp2ModelNum2CacheId.get(templateModel.getId() + "" + orgSupplier.get_mainOrgId());
				if (originRange2CacheId != null){
					ThreadCache.put(DATAMODEL2DATASETCACHEID, originRange2CacheId);
				}
			}
			if (StringUtils.isNotEmpty(seriaStr2)){
				orgtemp2originRange2Cursors = SerializationUtils.fromJsonString(seriaStr2, Map.class);
				originRange2Cursors = orgtemp2originRange2Cursors.get(templateModel.getId() + "" + orgSupplier.get_mainOrgId());
				if (originRange2Cursors != null){
					ThreadCache.put(ORIGINRANGE2CURSORS, originRange2Cursors);
				}
			}
		}

		/**
		 * Merges the new ids and cursors into the current maps, creating them when null, then
		 * saves both to the page cache.
		 */
		public void cacheDataModelDataSetInfo(List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos){
			if (originRange2CacheId != null){
				originRange2CacheId.putAll(ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(dataSetInfos));
			} else {
				originRange2CacheId = ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(dataSetInfos);
			}
			if (originRange2Cursors != null){
				originRange2Cursors.putAll(ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(dataSetInfos));
			} else {
				originRange2Cursors = ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(dataSetInfos);
			}
			this.cacheDataSetCacheIdAndCursor();
		}

		/**
		 * Closes the range's result set and drops its entries; the page cache changes only after
		 * cacheDataSetCacheIdAndCursor is called.
		 */
		public void closeRangeDataSet(String originRange){
			DataSetUtil.close(originRange2CacheId.get(originRange));
			originRange2CacheId.remove(originRange);
			originRange2Cursors.remove(originRange);
		}

		/**
		 * Writes this template and organization's maps back into the combined maps and saves both
		 * as JSON strings.
		 */
		public void cacheDataSetCacheIdAndCursor(){
			orgtemp2ModelNum2CacheId.put(templateModel.getId() + "" + orgSupplier.get_mainOrgId(), originRange2CacheId);
			orgtemp2originRange2Cursors.put(templateModel.getId() + "" + orgSupplier.get_mainOrgId(), originRange2Cursors);
			pageCache.put(ExtReportModelHandle.DATAMODEL2DATASETCACHEID, SerializationUtils.toJsonString(orgtemp2ModelNum2CacheId));
			pageCache.put(ExtReportModelHandle.ORIGINRANGE2CURSORS, SerializationUtils.toJsonString(orgtemp2originRange2Cursors));
		}
	}
}
