/*
 * Turns consolidated report data into Excel workbooks, INI mapping files and zip archives. For
 * each sheet, addSheet2JSONWorkBook decodes a compressed spread JSON, converts it to XLSX through
 * GrapeCity, reloads it with POI, applies inserted rows and columns, float areas, values, formats
 * and merges, then copies it into a shared SXSSFWorkbook under a unique name. doExport_Excels runs
 * one file task per export info, the INI methods build [Set], [File], [Sheet] and [Nexus] text
 * from mapping tables, and zipFiles packs the cached files together with attachments. cache_wb is
 * created by floatRowSheet, read by setSheetValue and writeJson, and cleared by writeJson.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.MergeIniFileModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskServiceV0;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Overrides the parent's sheet, Excel, INI and zip export steps; fields used below but not
 * declared here, such as fileContext, tempReportInfo, fileNm2UrlMap, fileList, scale, divisor and
 * newscaleStr, are inherited from ReportMultiExportServiceV0.
 */
public class NewReportMultiExportServiceV0 extends ReportMultiExportServiceV0 {

	/**
	 * Unlike the other constructor this one does not load numbers; it is filled when initService
	 * runs.
	 */
	public NewReportMultiExportServiceV0() {
		super();
	}

	/**
	 * Loads the formula number set right after the parent is built from tempReportInfo, so numbers
	 * is ready even if initService is never called.
	 */
	public NewReportMultiExportServiceV0(TempReportInfo tempReportInfo) {
		super(tempReportInfo);
		this.numbers = FormulaConfig.getInstance().getFormulaNumberSet();
	}
	/**
	 * Runs the parent set-up first and then reloads numbers from FormulaConfig, so a value given
	 * earlier through setNumbers is replaced.
	 */
	@Override
	public void initService() {
		super.initService();
		this.numbers = FormulaConfig.getInstance().getFormulaNumberSet();
	}

	/**
	 * Converts one sheet's spread JSON into a POI sheet and appends it to allSheetBook. The steps
	 * run in a fixed order: JSON to XLSX bytes, bytes to XSSFWorkbook via the temp file cache,
	 * column widths and freeze panes, workpaper row and column insertions, gap filling, values,
	 * merged-region styles, and finally the copy in writeJson. Conversion failures make it return
	 * without adding a sheet, and any later exception is only logged, so the caller never sees an
	 * error.
	 */
	@Override
	public void addSheet2JSONWorkBook(final SheetInfo sheetInfo, String spreadjson,
                                      Pair<List<Map<String, Object>>, List<Map<String, Object>> > cellValues, OutputStream out, SXSSFWorkbook allSheetBook) {

		// The temp file cache is created lazily; the same check appears in every method that saves
		// to it, so setCache can supply one beforehand.
		if(cache == null){
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}

		// Base64 text is decoded, gunzipped and read as UTF-8. This line is outside the try block,
		// so malformed input reaches the caller instead of being logged.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), java.nio.charset.StandardCharsets.UTF_8);
		ByteArrayOutputStream spreadJsonOut = null;
		XSSFWorkbook xssfWorkbook = null;
		// Freeze positions stay 0 unless the GrapeCity workbook is built; if it is not, the method
		// returns before they are used.
		int freeRow =0;
		int freecol =0;
		// Starts as an empty array so the width loop is skipped when the JSON has no sheets or the
		// sheet has no columns entry.
		JSONArray columns = new JSONArray();
		try{
			try {
				// OrderedField keeps the key order of the source JSON, so jsonMap.toString()
				// reproduces the sheets in their original order and the fallback below picks the
				// first sheet as written.
				JSONObject jsonMap = JSONObject.parseObject(ssjson,Feature.OrderedField);
				JSONObject sheets = jsonMap.getJSONObject("sheets");
				boolean isChange = false;
				if(sheets != null) {
					String sheetName = sheetInfo.getSheetName();
					JSONObject sheetObj = sheets.getJSONObject(sheetName);
					// When no sheet has the exported name, the first sheet is used; an empty
					// sheets object makes next() throw, which the outer catch logs.
					if(sheetObj == null) {
						sheetObj = (JSONObject) sheets.values().iterator().next();
					}
					//转换到excel格式前去除特殊数据类型
					if(sheetObj.containsKey("rowFilter")) {
						// isChange records that the JSON was altered, so the re-serialised jsonMap
						// is converted instead of the original string.
						isChange = true;
						sheetObj.remove("rowFilter");
					}
					if(sheetObj!=null) {
						columns = sheetObj.getJSONArray("columns");
					}
				}
				try {
					// The freeze row and column are read from the GrapeCity active sheet because
					// the XLSX reload below is only used for cells, and the pane is recreated from
					// these values later.
					Workbook gcbook = SpreadUtils.getWorkbook(isChange?jsonMap.toString():ssjson);
					freeRow =gcbook.getActiveSheet().getFreezeRow();
					freecol = gcbook.getActiveSheet().getFreezeColumn();
					spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
				}catch (IllegalArgumentException e) {
					//spreadjson中可能存在非法参数，移除printInfo后重试
					if(sheets != null) {
						String sheetName = sheetInfo.getSheetName();
						// A null named sheet makes the cast and remove throw NullPointerException,
						// in which case printInfo is removed from every sheet instead.
						try {
							((JSONObject) sheets.get(sheetName)).remove("printInfo");
						} catch (NullPointerException ne) {
							for (Map.Entry<String,Object> entry :sheets.entrySet()) {
								((JSONObject) entry.getValue()).remove("printInfo");
							}
						}
					}
					// The retry always converts jsonMap, which also carries the rowFilter removal;
					// a second IllegalArgumentException falls to the catch below and leaves
					// spreadJsonOut null.
					Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
					freeRow =gcbook.getActiveSheet().getFreezeRow();
					freecol = gcbook.getActiveSheet().getFreezeColumn();
					spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
				}
			}catch (IllegalArgumentException e) {
				// Only conversion failures are caught here; the sheet is skipped by the null check
				// that follows.
				log.warn(sheetInfo.getFileName()+":"+sheetInfo.getSheetName()+":"+"Style conversion is not supported"+ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
			// Without converted bytes there is nothing to load, so the sheet is left out of
			// allSheetBook.
			if(spreadJsonOut==null){
				return;
			}
			// The XLSX bytes are stored in the temp file cache and read back as a stream for POI;
			// the name is the sheet name with the XLSX extension.
			String pdfURL = cache.saveAsUrl(sheetInfo.getSheetName() + "."
					+ XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 5 * 1000);
			try (InputStream pdfIn = cache.getInputStream(pdfURL)) {
				xssfWorkbook = new XSSFWorkbook(pdfIn);
			}
			// Stops the saved file from being flagged for full recalculation when opened, so cell
			// values written below are shown as they are.
			xssfWorkbook.setForceFormulaRecalculation(false);
			XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
			// Column i of the JSON array maps to sheet column i; entries without a size keep the
			// width from the conversion.
			if(columns != null && !columns.isEmpty()) {
				for(int i = 0; i<columns.size(); i++) {
					if(columns.getJSONObject(i)!=null&&columns.getJSONObject(i).get("size")!=null) {
						// The size may be a decimal, so it is parsed as a Double and truncated
						// before scaling; a size of 64.8 becomes 64 and a width of 64*35 = 2240
						// units, in POI's unit of 1/256 of a character.
						int size = Double.valueOf(columns.getJSONObject(i).get("size").toString()).intValue();
						sheet.autoSizeColumn(i);
						sheet.setColumnWidth(i, size*35);
					}
				}
			}

			// Recreates the pane from the GrapeCity values; (0,0) applies no freeze.
			sheet.createFreezePane(freeRow,freecol);
			//传入转换后的微底稿数据
			dealSheetForWp(sheet, cellValues);

			// For workpaper pages the p1 entries are dropped, so setSheetValue writes only the p2
			// values.
			if(ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
				cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
			}
			
			//补全空行，保证每行都有单元格
			for (int i = 0; i <= sheet.getLastRowNum(); i++) {
				if(sheet.getRow(i)==null){
					XSSFRow row = sheet.createRow(i);
					for (int c = 0; c < sheetInfo.getMaxCol(); c++) {
						row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					}
				}
			}
			// Values are written before merges and styles are applied, and writeJson copies the
			// result last, so the copied sheet carries all changes.
			setSheetValue(xssfWorkbook, cellValues);
			dealOrgRowStyle(xssfWorkbook);
			writeJson(xssfWorkbook, allSheetBook,
					sheetInfo);
		} catch (Exception e) {
			// Any failure after conversion is logged with the file and sheet name and the sheet is
			// omitted from the output.
			log.error(sheetInfo.getFileName()+":"+sheetInfo.getSheetName()+":"+"dealWorkBook:"+ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}finally {
			// Both the byte stream and the reloaded workbook are closed here whatever happened
			// above.
			try {
				if (spreadJsonOut != null) {
					spreadJsonOut.close();
				}
				if (xssfWorkbook != null) {
					xssfWorkbook.close();
				}
			} catch (IOException e) {
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}
	}

	/**
	 * Applies workpaper edits recorded in getJsonChange(): inserted columns and rows, then merged
	 * regions and formula updates from p1. It does nothing when the change map is empty. maxcol
	 * and maxRow are unboxed, so both must be present whenever an insert key is.
	 */
	private void dealSheetForWp(XSSFSheet sheet,
			Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
		if(!getJsonChange().isEmpty()) {
			Map<String, Object> jsonChange = getJsonChange();
			int col;
			List<Integer> cols = new ArrayList<>(16);
			if(jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name())
					||jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name())) {
				// Column positions may be null when only rows were inserted; getInsertCols then
				// returns null and column insertion is skipped.
				cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
				AtomicInteger insertColNum = new AtomicInteger(0);
				Map<Integer,Integer> insertCols = getInsertCols(cols);
				Integer maxcol = (Integer) jsonChange.get("maxcol");
				Integer maxRow = (Integer) jsonChange.get("maxRow");
				// The row limit is raised to the sheet's last row when the sheet extends more than
				// one row beyond it; maxRow 10 with lastRowNum 15 becomes 15, while lastRowNum 11
				// keeps 10.
				if(maxRow+1<sheet.getLastRowNum()){
					maxRow = sheet.getLastRowNum();
				}
				col = 0;
				// The column count comes from the first existing row's getLastCellNum(), which is
				// one past its last column index; the loop stops before the last row.
				for (int j = 0; j < sheet.getLastRowNum(); j++) {
					if(sheet.getRow(j) != null ){
						col = sheet.getRow(j).getLastCellNum();
						break;
					}
				}
				// The larger of the recorded and actual column counts is used so insertions cover
				// every populated column.
				if(maxcol<col){
					maxcol = col;
				}

				// Effectively final copies are needed because the values are used inside the
				// lambda below.
				Integer finalMaxRow = maxRow;
				Integer finalMaxcol = maxcol;
				// One style cache is shared by the column and row insertions so that equal styles
				// are created only once.
				Map<Object, Short> styles = new HashMap<>(16);
				CellCopyPolicy copyPolicy = new CellCopyPolicy();
				copyPolicy.setCopyCellValue(false);
				copyPolicy.setCopyMergedRegions(false);
				if(insertCols!= null && !insertCols.isEmpty()){
					// The map is ordered from the highest column to the lowest; inserting on the
					// right first keeps the lower indexes valid, since an insertion at column 5
					// does not move column 2.
					insertCols.forEach((k,v)->{
						//逐列插入，之后再处理合并单元格
						SXSSFUtil.insertCol(sheet, k, v,finalMaxRow,finalMaxcol,styles);
					});
				}
				Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
				// Rows are inserted after all columns so their copied cells already span the
				// widened sheet.
				SXSSFUtil.insertRows(sheet, inserRows,
						1, finalMaxRow, finalMaxcol,styles);

				// Merged regions are added only after both insertions, so they use the final cell
				// positions.
				if(insertCols!= null && !insertCols.isEmpty()){
					SXSSFUtil.addMergedRegion(sheet,insertCols,inserRows);
				}
			}
			
			List<Map<String, Object>> p1 = cellValues.p1;
			// Rewrites formulas from the p1 entries against the sheet after the insertions.
			SXSSFUtil.updateFormula(p1,sheet);
			cellValues = Pair.onePair(new ArrayList<>(16),cellValues.p2);
		}
	}
	/**
	 * Applies merged regions recorded under SETSPAN in getJsonChange() and restyles organisation
	 * rows starting one row below insertRows; for insertRows 3 the styling starts at row 4. It
	 * does nothing when the change map is empty.
	 */
	private void dealOrgRowStyle(XSSFWorkbook xssfWorkbook) {
		if (!getJsonChange().isEmpty()) {
			Map<String, Object> jsonChange = getJsonChange();
			Integer insertRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
			int startRow = insertRows == null ? 0 : insertRows+1;
			XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
			//设置合并单元格
			List<CellRangeAddress> cellRangeAddresses = (List<CellRangeAddress>) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
			if (cellRangeAddresses != null && !cellRangeAddresses.isEmpty()){
				//因为是用的模板转换的，需要移除模板中重叠的合并单元格再合并
				List<CellRangeAddress> templateMergedRegions = sheet.getMergedRegions();
				if(!templateMergedRegions.isEmpty()) {
					List<Integer> indices = new ArrayList<>(16);
					templateMergedRegions.forEach(tmpMr->{
						String tempMergeRange = getRangeStr(tmpMr);
						if(cellRangeAddresses.stream().anyMatch(new Predicate<CellRangeAddress>() {
							@Override
							public boolean test(CellRangeAddress cellAddresses) {
								String mergeRange = getRangeStr(cellAddresses);
								return ExcelUtils.isOverlap(tempMergeRange,mergeRange);
							}
						})) {
							// indexOf returns the first equal region, which identifies the
							// position to remove in the sheet's merge list.
							indices.add(templateMergedRegions.indexOf(tmpMr));
						}
					});
					if(!indices.isEmpty()) {
						sheet.removeMergedRegions(indices);
					}
				}
				// Each new range is merged and its top-left cell gets a fresh style copied from
				// its old one plus wrapping and centring; a cell that does not exist keeps no
				// style change.
				cellRangeAddresses.forEach(cellAddresses -> {
					
					sheet.addMergedRegionUnsafe(cellAddresses);
					// The row must exist; the gap filling in addSheet2JSONWorkBook provides rows
					// up to the last row, and a missing one throws and is logged by that method.
					XSSFCell xssfCell = sheet.getRow(cellAddresses.getFirstRow()).getCell(cellAddresses.getFirstColumn());
					XSSFCellStyle cellStyle = xssfWorkbook.createCellStyle();
					if(xssfCell!=null) {
						if(xssfCell.getCellStyle()!=null) {
							POIUtil.copyCellStyle(xssfCell.getCellStyle(),cellStyle);
						}
		                cellStyle.setWrapText(true);
		                cellStyle.setAlignment(HorizontalAlignment.CENTER);
		                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		                xssfCell.setCellStyle(cellStyle);
					}
				});
			}
			
			// Organisation row styling runs only when rows were inserted.
			if (insertRows != null) {
				SXSSFUtil.setOrgRowStyle(xssfWorkbook,startRow);
			}
		}
	}
	
	/**
	 * Builds a two-corner range string from xy2Pos(column,row) of the first and last cells, joined
	 * by a colon, in the form that ExcelUtils.isOverlap compares.
	 */
	private String getRangeStr(CellRangeAddress cellAddresses) {
		String start = ExcelUtils.xy2Pos(cellAddresses.getFirstColumn(),cellAddresses.getFirstRow());
		String end = ExcelUtils.xy2Pos(cellAddresses.getLastColumn(),cellAddresses.getLastRow());
		return start+":"+end;
	}

	/**
	 * Turns a list of insertion columns into an ordered map from column to how many times it
	 * occurs, highest column first, and returns null for a null or empty list. For [2,5,5,2,5] the
	 * sorted list is [5,5,5,2,2] and the result is {5:3, 2:2}; the running count works only
	 * because sorting makes equal columns adjacent.
	 */
	private Map<Integer,Integer> getInsertCols(List<Integer> cols) {
		//倒序排列，从右向左进行列插入
		if(cols!= null && !cols.isEmpty()) {
			Map<Integer,Integer> mergeRegions = new LinkedHashMap<>(cols.size());
			cols = cols.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			int count = 1;
			for (int i = 0; i < cols.size(); i++) {
				Integer integer = cols.get(i);
				if(mergeRegions.containsKey(integer)) {
					count++;
					mergeRegions.put(integer,count);
				}else {
					count = 1;
					mergeRegions.put(integer,count);
				}
			}
			return mergeRegions;
		}
		return null;
	}

	/**
	 * Runs one ReportExportOneFileTaskServiceV0 per export info and returns fileUrls. In the
	 * isJQExport mode the export infos are repeated for each report data type, each time keeping
	 * only keys whose organisation is mapped to that type. Progress is reported as complete in the
	 * finally block whether or not an export failed.
	 */
	@Override
	public List<String> doExport_Excels() {


		try {
			if (isJQExport) {
				// The scheme is loaded once and queried for every report data type below.
				ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");

				for (Map.Entry<String, Set<String>> entry : reportData2OrgMap.entrySet()) {
					String reportDataType = entry.getKey();

					// Maps dimension names such as Process, AuditTrail and Currency to their
					// members for this report data type; they configure the file task below.
					Map<String, DynamicObject> reportData = rdss.searchSchemeByNumber(reportDataType);
					Set<String> orgIds = entry.getValue();
					for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
						// Copies the key list and map so removing keys for one report data type
						// leaves tempReportInfo unchanged for the next type.
						ReportExportInfo newPair = new ReportExportInfo(
							new ArrayList<>(pair.getUnweavings()),
							new HashMap<>(pair.getWeavings()),
							pair.getFilterAnalyiers());
						if (newPair.getUnweavings() != null) {
							Iterator<String> iterator = newPair.getUnweavings().iterator();
							while (iterator.hasNext()) {
								String v = iterator.next();
								// Keys have the form year|period|orgId|templateId, the same form
								// classifyAttachment rebuilds, so index 2 is the organisation id;
								// a key with fewer than three parts throws and aborts the export.
								String[] info = v.split("\\|");
								if (!orgIds.contains(info[2])) {
									iterator.remove();
								}
							}
						}
						if (newPair.getWeavings() != null) {
							Iterator<String> iterator = newPair.getWeavings().keySet().iterator();
							while (iterator.hasNext()) {
								String v = iterator.next();
								String[] info = v.split("\\|");
								if (!orgIds.contains(info[2])) {
									iterator.remove();
								}
							}
						}

						// Export infos left with no keys for this report data type produce no
						// file.
						if(newPair.getUnWeavingSize() == 0 && newPair.getWeavingSize() == 0){
							continue;
						}

						//将报表类型注入到循环中
						newPair.setReportDataType(reportDataType);
						ReportExportOneFileTaskServiceV0 fileTaskService = new ReportExportOneFileTaskServiceV0();
						// The task is configured from this service before its type-specific fields
						// are overwritten below.
						ExportServiceConstructor.buildService(this, fileTaskService);

						fileTaskService.setDimNum2Items(reportData);
						fileTaskService.processMap.clear();
						// Process must be present in the scheme for this type, otherwise getString
						// throws and the export stops.
						DynamicObject process = reportData.get("Process");
						fileTaskService.processMap.put(process.getString("number"),process);
						fileTaskService.process = process;
						fileTaskService.audittrial = reportData.get("AuditTrail");
						// The currency member is replaced only when the scheme defines one.
						if(reportData.get("Currency") != null) {
							fileTaskService.cyDy = reportData.get("Currency");
						}

						// A fresh file context and name multimap per file make the duplicate-sheet
						// suffixes in writeJson restart at each file.
						fileTaskService.fileContext = new FileContext();
						fileTaskService.sheetName2Name = HashMultimap.create();

						fileTaskService.doExport_Excel(newPair);
					}
				}
			} else {
				// Without JQ export every non-empty export info becomes its own file task with the
				// settings copied from this service.
				for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
					//一个文件任务
					if(pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0){
						continue;
					}
					ReportExportOneFileTaskServiceV0 fileTaskService = new ReportExportOneFileTaskServiceV0();
					ExportServiceConstructor.buildService(this, fileTaskService);

					fileTaskService.fileContext = new FileContext();
					fileTaskService.sheetName2Name = HashMultimap.create();

					fileTaskService.doExport_Excel(pair);
				}
			}
		}catch (Exception e) {
			// Exceptions are logged and the remaining files are not exported.
			log.warn(this.getClass().toString()+":"+ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}finally {
			// Before the final progress call, the completed-sheet counter is set to the total
			// sheet count when tempReportInfo exists.
			if(tempReportInfo == null){
				if (getTaskConsumer() != null) {
					getTaskConsumer().accept(100);
				}
			}else {
				this.setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
			}
			if (getTaskConsumer() != null) {
				getTaskConsumer().accept(100);
			}
		}
		return fileUrls;
	}

	/**
	 * Collects generated file URLs across calls; the export methods append to it and return it,
	 * and nothing here clears it.
	 */
	protected List<String> fileUrls = new ArrayList<>(16);

	/**
	 * Writes one INI file per fileNm2OrgMap entry, whose key is the file key and value the file
	 * name, and registers each under name.ini for zipping. mergeModel gathers every entry's file,
	 * sheet and nexus data, so the merged INI can only be written after the loop.
	 */
	@Override
	public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
		MergeIniFileModel mergeModel = new MergeIniFileModel();
		fileNm2OrgMap.forEach((k,v)->{
			try {
				String url1 = exportINIFile(k, v, this.isSchemeId,mergeModel);
				if (url1 == null) {
					// Returning from the lambda skips this entry only; exportINIFile gives null
					// when the organisation has no mapping or when only a merged INI is wanted.
					return;
				}
				fileUrls.add(url1);
				fileNm2UrlMap.put(v+".ini", url1);
			} catch (UnsupportedEncodingException e) {
				log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		});
		if (isMergeINI) {
			String name = zipFileName;
			// The merged INI takes the zip file name and is added to the URL list and the zip map
			// like the single files.
			String url = mergeIniFile(name,mergeModel);
			fileUrls.add(url);
			fileNm2UrlMap.put(name+".ini", url);
		}
		return fileUrls;
	}

	/**<p>获取目换企业代码和报表类型映射关系(key-目换单位编码,V:Pair<企业编码,报表类型>)
	*/
	public Map<String, Pair<String, String>> getSrcOrg2JQCodeType(){
		// Keys are target member numbers and values are the source member number and source report
		// type for the current scheme; when a target number repeats, the last row read wins.
		Map<String, Pair<String, String>> src2JQCodeTypes = new HashMap<>(16);
	
		QFBuilder qfBuilder = new QFBuilder("schemeid", "=", this.getIsSchemeId());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_issinglemap", "srcmembnumber,targmembnumber,srcreporttype",qfBuilder.toArray());
		for(DynamicObject dy: doc) {
			src2JQCodeTypes.put(dy.getString("targmembnumber"), Pair.onePair(dy.getString("srcmembnumber"), dy.getString("srcreporttype")));
		}
		return src2JQCodeTypes;
	}

	/**
	 * <p>将附件分类（以org_fy_period_tmp为Key）
	 * */
	public Table<String, String, List<Pair<String, String>>> classifyAttachment(DynamicObjectCollection attachments) {

		// Rows are organisation numbers and columns are scene&year&period&template keys; each cell
		// holds (attachment name, URL) pairs.
		Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = HashBasedTable.create();

		// filterKeys holds every exported year|period|orgId|templateId key and fy_Periods every
		// exported year_period pair.
		Set<String> fy_Periods = new HashSet<>(16);
		Set<String> filterKeys = new HashSet<>(16);
		
		for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
			if(exportInfo.getWeavings() != null){
				filterKeys.addAll(exportInfo.getWeavings().keySet());
			}
			filterKeys.addAll(exportInfo.getUnweavings());
		}
		for (String key : filterKeys) {
			String[] parts = key.split("\\|");
			fy_Periods.add(parts[0] + "_" + parts[1]);
		}

		for (DynamicObject attachment : attachments) {
			// Dimension numbers come from the joined note-info fields; when the entity is missing
			// they are parsed from dimensionstr instead.
			String orgNumber = attachment.getString("noteinfo.entity.number");
			String sceneNumber = attachment.getString("noteinfo.scene.number");
			String yearNumber = attachment.getString("noteinfo.year.number");
			String periodNumber = attachment.getString("noteinfo.period.number");
			String tmpId = attachment.getString("noteinfo.template.id");
			String tmpNumber = attachment.getString("noteinfo.template.number");
			String dimensionstr = attachment.getString("noteinfo.dimensionstr");

			if(orgNumber == null){
				// For a dimensionstr of the shape ...<entity number>|ORG01,<scenario
				// number>|S1,... the text after each dimension marker up to the next comma is
				// taken, giving ORG01 here; a missing marker throws
				// ArrayIndexOutOfBoundsException.
				String str = dimensionstr.split(DimTypesEnum.ENTITY.getNumber()+"\\|")[1];
				orgNumber = str.split(",")[0];
				str = dimensionstr.split(DimTypesEnum.SCENARIO.getNumber()+"\\|")[1];
				sceneNumber = str.split(",")[0];
				str = dimensionstr.split(DimTypesEnum.YEAR.getNumber()+"\\|")[1];
				yearNumber = str.split(",")[0];
				str = dimensionstr.split(DimTypesEnum.PERIOD.getNumber()+"\\|")[1];
				periodNumber = str.split(",")[0];
			}
			// Maps organisation number to id; toMap throws IllegalStateException if two
			// organisations share a number.
			Map<String, Long> orgNum2Ids = this.getTempReportInfo().getId2OrgDys().entrySet().stream().collect(Collectors.toMap(v->v.getValue().getString("number"), k->k.getKey()));
			//不属于导出的维度的附件过滤
			if (!filterKeys.contains(yearNumber + "|" + periodNumber + "|" + orgNum2Ids.get(orgNumber) + "|" + tmpId)) {
				continue;
			}

			// Only attachments of an exported year_period are added, either to an existing list
			// or as a new list.
			if (fy_Periods.contains(yearNumber + "_" + periodNumber) && org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber) != null) {
				org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber).add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
				continue;
			}

			// The first attachment for an organisation and key starts a new list; later ones are
			// added to it by the branch above.
			if (fy_Periods.contains(yearNumber + "_" + periodNumber)) {
				List<Pair<String, String>> urls = new ArrayList<>(8);
				urls.add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
				org2Tmp2URLs.put(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber, urls);
			}
		}
		return org2Tmp2URLs;
	}

	/**
	 * <p>获取附件集合
	 * */
	public DynamicObjectCollection getAttachments() {
		// Finds attachments of the exported years, periods, entities and templates. Two groups of
		// note records are matched: those with attachment type 2 narrowed by model, scene, year,
		// period, entity and template, and those with attachment type 1 narrowed only by model and
		// template. The attachments of all matched notes are returned with their note dimensions.
		List<Long> yearIds = new ArrayList<>(16);
		List<Long> periodIds = new ArrayList<>(16);
		List<Long> entityIds = new ArrayList<>(16);
		for (FYPeriodPair pair : this.fyPeriodPairs) {
			// Year and period ids come from every year and period pair of the export.
			yearIds.add(pair.getFy().getLong("id"));
			periodIds.add(pair.getPeriod().getLong("id"));
		}

		for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
			
			if(exportInfo.getWeavings()!=null){
				Set<Map.Entry<String, DynamicObject>> entrySet = exportInfo.getWeavings().entrySet();
				for(Map.Entry<String, DynamicObject> entry:entrySet) {
					// Index 2 of a key is the organisation id; a non-numeric part throws
					// NumberFormatException.
					String orgKey = entry.getKey().split("\\|")[2];
					entityIds.add(Long.valueOf(orgKey));
				}
			}

			for (String entry : exportInfo.getUnweavings()) {
				String orgKey = entry.split("\\|")[2];
				entityIds.add(Long.valueOf(orgKey));
			}
		}

		// Template numbers come from every template of the export, not only those with keys.
		Set<String> tmpNums = this.tempReportInfo.getAllTemps().values().stream().map(d -> d.getString("number")).collect(Collectors.toSet());
		QFilter type2Filter = new QFilter("model", "=", this.modelId);
		type2Filter.and(new QFilter("scene", "=", this.scene_view.getLong("id")));
		type2Filter.and(new QFilter("year", "in", yearIds));
		type2Filter.and(new QFilter("period", "in", periodIds));
		type2Filter.and(new QFilter("entity", "in", entityIds));
		type2Filter.and(new QFilter("template.number", "in", tmpNums));
		type2Filter.and(new QFilter("attachmenttype", "=", "2"));
		
		QFilter type1Filter = new QFilter("model", "=", this.modelId);
		type1Filter.and(new QFilter("attachmenttype", "=", "1"));
		type1Filter.and(new QFilter("template.number", "in", tmpNums));
		
		// The second condition set is joined with or, so notes of attachment type 1 are found for
		// any year, period or entity.
		type2Filter.or(type1Filter);
		
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", type2Filter.toArray());
		List<Long> noteInfoIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
		// The listed note fields feed classifyAttachment, which falls back to dimensionstr when
		// the entity number is empty.
		return QueryServiceHelper.query("bcm_chkattachment",
				"id,noteinfo.dimensionstr,noteinfo.scene.id,noteinfo.scene.number,noteinfo.year.id,noteinfo.year.number,noteinfo.year.name,noteinfo.period.id,noteinfo.period.number,noteinfo.period.name,noteinfo.entity.id,noteinfo.entity.number,noteinfo.entity.name,noteinfo.template.id,noteinfo.template.number,noteinfo.template.name,url,name",
				new QFilter[]{new QFilter("noteinfo", "in", noteInfoIds)});
	}

	/**
	 * Builds the INI text for one file key and, unless only a merged INI is wanted, saves it as
	 * GBK bytes under fileNm.ini and records the name in fileList. The content is still built in
	 * merge mode because building it fills mergeModel.
	 */
	public String exportINIFile(String fileKey,String fileNm,Long isSchemeId,MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
		if(cache == null){
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		String content = writeINIContent(fileKey, fileNm, isSchemeId,mergeModel);
		if(content != null && !isMergeINI){
			//合并后ini不导出
			fileList.add(fileNm + ".ini");
			return cache.saveAsUrl(fileNm + ".ini", content.getBytes("GBK"),5 * 1000);
		}
		return null;
	}
	
	/**
	 * Always saves the merged INI, even when no single file had a mapping, and records its name in
	 * fileList.
	 */
	private String mergeIniFile(String name,MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
		if(cache == null){
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		String content = mergeINIContent(mergeModel);
		fileList.add(name + ".ini");
		return cache.saveAsUrl(name + ".ini", content.getBytes("GBK"),5 * 1000);
	}
	
	/**
	 * Produces the merged INI sections in the order [Set], [File], [Sheet], [Nexus], with blank
	 * lines between them and the platform line separator. The [Sheet] and [Nexus] lines are
	 * key=value pairs from mergeModel, for example Sheet1=Template A.
	 */
	private String mergeINIContent(MergeIniFileModel mergeModel) {
		StringBuilder sb = new StringBuilder();
		String sp = System.getProperty("line.separator", "\n");
		sb.append("[Set]").append(sp);
		sb.append("Dir=").append(fileAddress).append(sp);
		sb.append(sp).append("[File]").append(sp);
		mergeModel.getFileList().forEach(k->{
			sb.append(k).append(sp);
		});
		sb.append(sp).append("[Sheet]").append(sp);
		for (Map.Entry<String, String> entry : mergeModel.getSheetMap().entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append(sp);
		}
		sb.append(sp).append("[Nexus]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getNexusMap().entrySet()) {
        	sb.append(entry.getKey()).append("=").append(entry.getValue());
    		sb.append(sp);
        }
        return sb.toString();
	}

	/**
	 * <p>生成INI文件内容
	 * */
	private String writeINIContent(String fileKey, String fileNm, Long isSchemeId,MergeIniFileModel mergeModel) {
		// The organisation id is the text before the first @ and the report data type the text
		// after the last @; a key like 100@FY2023@M_M06@R1 gives 100 and R1.
		long orgId = Long.parseLong(fileKey.substring(0, fileKey.indexOf('@')));
		String reportData = fileKey.substring(fileKey.lastIndexOf('@') + 1);

		StringBuilder sb = new StringBuilder();
		String sp = System.getProperty("line.separator", "\n");
		// The organisation number is used to look up the float area layout in nexusMap below.
		DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[] { new QFilter("id", "=", orgId) });

		// The mapping must match the scheme, the organisation and the report data type; without it
		// no INI is written for this key.
		DynamicObject dimMappingDyn = QueryServiceHelper.queryOne("bcm_issinglemap", "srcmembname,srcmembnumber,srcreporttype,targmembname,targmembnumber,targmembid",
				new QFilter[] { new QFilter("schemeid", "=", isSchemeId), new QFilter("targmembid", "=", orgId) ,new QFilter("reportdatatype", "=", reportData)});
		if (dimMappingDyn == null) {
			return null;
		}

		// 只取导出模板对应的页签映射
		DynamicObjectCollection sheetMappingDyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname, template.name,isfloat",
				new QFilter[] { new QFilter("scheme", "=", isSchemeId), new QFilter("mappingstatus", "=", "1"),new QFilter("effectstatus", "=", "1"),
						new QFilter("template", "in", tempDoc.stream().map(dyn -> dyn.get("report_number.id")).collect(Collectors.toList())) },
				"seqnum");
		// Sheet mappings are ordered by seqnum, so [Sheet] and [Nexus] lines follow that order;
		// their ids select the cell mappings below.
		List<Long> sheetMappingIds = new ArrayList<>(sheetMappingDyns.size());
		sheetMappingDyns.forEach(dyn -> {
			sheetMappingIds.add(dyn.getLong("id"));
		});

		// 单元格映射数据
		DynamicObjectCollection cellMappings = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson",
				new QFilter[] { new QFilter("sheetmappingid", "in", sheetMappingIds) });
		// Dir comes from fileAddress and is repeated in every [File] line.
		sb.append("[Set]").append(sp);
		sb.append("Dir=").append(fileAddress).append(sp);

		sb.append(sp).append("[File]").append(sp);
		// The name before = in the [File] line is built from the INI rules of the scheme, or from
		// enterprise code and report type when there are none.
		String fileYearMonth = getFileNameYearMonth(dimMappingDyn.getString("srcmembnumber"), dimMappingDyn.getString("srcreporttype"), isSchemeId,fileKey);
		// Each file line is name=source member name&fileAddress\fileNm.xls; the identical text is
		// added to the merged file list next.
		sb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname")).append("&").append(fileAddress).append("\\").append(fileNm).append(".xls").append(sp);
		//记录合并INI的File信息
		StringBuilder filesb = new StringBuilder();
		mergeModel.getFileList().add(filesb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname")).append("&").append(fileAddress).append("\\").append(fileNm).append(".xls").toString());
		sb.append(sp).append("[Sheet]").append(sp);
		// Every sheet mapping is written as sheet name=template name, while only those with
		// isfloat 0 are passed on to the merged INI.
		sheetMappingDyns.forEach(dyn -> {
			sb.append(dyn.getString("sheetname")).append("=").append(dyn.getString("template.name")).append(sp);
		});
		//合并INI只记录isfloat为0的页签
		sheetMappingDyns.forEach(dyn -> {
			if("0".equals(dyn.getString("isfloat"))) {
				mergeModel.getSheetMap().put(dyn.getString("sheetname"), dyn.getString("template.name"));
			}
		});
		

		// Each sheet mapping then gets one [Nexus] line listing its cell links.
		sb.append(sp).append("[Nexus]").append(sp);
		Long sheetMappingId;
		// Keyed by sheet mapping id; if one sheet mapping has several cell mapping rows, the last
		// one read is used.
		HashMap<Long, DynamicObject> cellMappingMap = new HashMap<>(cellMappings.size());
		cellMappings.forEach(dyn -> {
			DynamicObject objct = cellMappingMap.put(dyn.getLong("sheetmappingid"), dyn);
		});
		// A sheet mapping without cell mappings still gets a sheetname= line with an empty value.
		for (DynamicObject sheetmapping : sheetMappingDyns) {
			sb.append(sheetmapping.getString("sheetname")).append("=");
			sheetMappingId = sheetmapping.getLong("id");
			StringBuilder sheetNexusSb = new StringBuilder();
			if (cellMappingMap.containsKey(sheetMappingId)) {
				// The mapping JSON has a data array whose objects map keys to lists of cells; keys
				// starting with g_ hold fixed cells and any other key holds one float area.
				JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getString("mappingjson"));
				JSONArray dataList = jsonMap.getJSONArray("data");
				JSONObject data = null;
				// floatSeq picks the next FloatAreaInfo for each float key in order, and
				// floatRowCount adds the extra rows of earlier float areas so cells below them
				// move down.
				int floatSeq = 1;
				int floatRowCount = 0;


				// 每页拿去维度映射单元格的data
				for (int i = 0; i < dataList.size(); i++) {
					data = (JSONObject) dataList.get(i);
					
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						// 拿到单元格的坐标
						
						List<FloatAreaInfo> floatAreaInfos = nexusMap.get(orgDyn.get("number") + "|" + sheetmapping.get("template.name"));
						JSONArray cellIndexList = JSONArray.parseArray(entry.getValue().toString());
						// 浮动区
						if (!entry.getKey().startsWith("g_")) {
							StringBuilder nexusSb = new StringBuilder();
							Set<String> rowSet = new LinkedHashSet<>(16);
							Set<String> colSet = new LinkedHashSet<>(16);
							Set<String> excelRowSet = new LinkedHashSet<>(16);
							Set<String> excelColSet = new LinkedHashSet<>(16);
							// Float keys beyond the number of recorded float areas are skipped.
							if (floatAreaInfos != null && floatAreaInfos.size() >= floatSeq) {
								FloatAreaInfo floatAreaInfo = floatAreaInfos.get(floatSeq-1);
								floatSeq++;
								int countFRows = floatAreaInfo.getFloatRowCount();
								
								for (int j = 0; j < cellIndexList.size(); j++) {
									HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
									for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
										// 取每次的坐标
										List<String> value = (List<String>) indexEntry.getValue();
										if (!value.isEmpty() && !StringUtils.isEmpty(value.get(1))) {
											// Element 1 of the cell list holds the target position
											// such as [3,4], giving target row 3 and column 4
											// after the brackets are stripped.
											String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
											
											rowSet.add(JQIndexs[0]);
											colSet.add(JQIndexs[1]);
											// The key gives the zero-based sheet position as
											// row#column. For 5#2 with floatRowCount 0 and three
											// float rows, the rows added are 6 and 8 and the
											// column is ToNumberSystem26(3); the LinkedHashSet
											// collapses the pair when only one float row exists,
											// since both become 6.
											String[] excelIndexs = indexEntry.getKey().split("#");
											excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0])+1+floatRowCount));
											excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0])+floatRowCount+countFRows));
											excelColSet.add(TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexs[1])+1));
										}
									}
								}
								//记录浮动区行增加数
								floatRowCount += floatAreaInfo.getOrgFloatRowCount()>=countFRows?0:(countFRows-floatAreaInfo.getOrgFloatRowCount());
								// A float area line takes the form {target rows}{target
								// columns}={first~last sheet rows}{sheet columns}; as one entry.
								sb.append("{");
								sb.append(rowSet.stream().collect(Collectors.joining(",")));
								sb.append("}{");
								sb.append(colSet.stream().collect(Collectors.joining(",")));
								sb.append("}=");
								sb.append("{");
								sb.append(String.join("~", excelRowSet));
								sb.append("}{");
								sb.append(String.join(",", excelColSet));
								sb.append("};");
								
								// The same entry is built separately so it can be appended to the
								// merged INI data.
								nexusSb.append("{");
								nexusSb.append(rowSet.stream().collect(Collectors.joining(",")));
								nexusSb.append("}{");
								nexusSb.append(colSet.stream().collect(Collectors.joining(",")));
								nexusSb.append("}=");
								nexusSb.append("{");
								nexusSb.append(String.join("~", excelRowSet));
								nexusSb.append("}{");
								nexusSb.append(String.join(",", excelColSet));
								nexusSb.append("};");
                                //记录合并INI Nexus信息
								if("0".equals(sheetmapping.getString("isfloat"))) {
									// For the merged INI only non-float sheets are recorded, and
									// the link text of every key of a sheet is joined.
									mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), sheetNexusSb.append(nexusSb).toString());
								}
							}
						} else {
							// Fixed cells are written one per entry as {row}{column}={sheet
							// row}{sheet column};, with the sheet row shifted by the growth of
							// float areas seen so far; 5#2 after three extra float rows gives row
							// 9.
							StringBuilder nexusSb = new StringBuilder();
							for (int j = 0; j < cellIndexList.size(); j++) {
								
								HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
								for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
									List<String> value = (List<String>) indexEntry.getValue();
									if (!value.isEmpty() && !StringUtils.isEmpty(value.get(1))) {
										String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
										String JQIndex = "{" + JQIndexs[0] + "}{" + JQIndexs[1] + "}";
										nexusSb.append(JQIndex).append("=");
										sb.append(JQIndex).append("=");
										String[] excelIndexs = indexEntry.getKey().split("#");
										String excelIndex = "{" + (Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount) + "}{" + TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexs[1]) + 1)
												+ "}";
										sb.append(excelIndex).append(";");
										nexusSb.append(excelIndex).append(";");
									}
								}
							}
							// sheetNexusSb keeps growing across the keys of one sheet, so each put
							// replaces the merged entry with the longer accumulated text.
							if("0".equals(sheetmapping.getString("isfloat"))) {
								mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), sheetNexusSb.append(nexusSb).toString());
							}
						}
					}
				}
				// Ends the sheet's [Nexus] line whether or not it had cell mappings.
				sb.append(sp);
			} else {
				sb.append(sp);
			}

		}

		return sb.toString();
	}

	/**
	 * 按文件规则的顺序拼接文件名，没有文件规则时：企业代码+报表类型
	 */
	protected String getFileNameYearMonth(String srcmembnumber, String srcreporttype, Long isSchemeId,String fileKey) {
		// Rules are read in ordernum order and each adds one part; with rules enterprise code,
		// year and period, member A01 and key year 2023 period 06 the name is A01202306, and rule
		// values matching no listed case add nothing.
		StringBuilder sb = new StringBuilder();
		QFilter pf = new QFilter("scheme", "=", isSchemeId);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[]{pf},"ordernum asc");
		// Without any rules the name is the source member number followed by the source report
		// type.
		if (load == null || load.length == 0) {
			sb.append(srcmembnumber).append(srcreporttype);
			return sb.toString();
		}
		Pair<String, String> ymPair = getYmPair(fileKey);
		String value = null;
		for (int i = 0; i < load.length ; i++) {
			DynamicObject dynamicObject = load[i];
			value = dynamicObject.getString("value");
			switch (RpaIniFileEnum.getRpaIniFileEnumByNumber(value)) {
			case ENTERPRISECODE:
				sb.append(srcmembnumber);
				break;
			case REPORTTYPECODE:
				sb.append(srcreporttype);
				break;
			case YEAR:
				sb.append(ymPair.p1);
				break;
			case PERIOD:
				sb.append(ymPair.p2);
				break;
			default:
				break;
			}
		}
		return sb.toString();
	}

	private Pair<String, String> getYmPair(String fileKey) {
		// Part 1 of the key gives the year without FY and part 2 the period without its prefix;
		// the key needs at least three @ parts. FY2023 becomes 2023 and Q_Q4 becomes 4.
		String[] fileNmArr = fileKey.split("@");
		List<String> mcodeList = new ArrayList<>();
		mcodeList.add("M_M");
		mcodeList.add("M_HF");
		mcodeList.add("M_Q");
		mcodeList.add("HF_HF");
		mcodeList.add("Q_Q");
		mcodeList.add("Q_HF");
		// Prefixes are removed in list order, so M_Q1 loses M_Q and becomes 1.
		for (String str : mcodeList) {
			fileNmArr[2] = fileNmArr[2].replace(str, "");
		}
		return Pair.onePair(fileNmArr[1].replace("FY", ""), fileNmArr[2]);
	}
	
	/**
	 * 需要上传多少文件，就调用多次
	 * */
	public String downloadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
		// A new cache handle is taken on each call instead of the cache field; the suffix passed
		// in must include its dot.
		TempFileCache cache = CacheFactory.getCommonCacheFactory()
				.getTempFileCache();
		return cache.saveAsUrl(fileName + suffix,
				oo.toByteArray(), 5 * 1000);
	}

	/**
	 * 获取文件后缀
	 * */
	protected String getFileSuffix(){
		// File type codes 0 to 3 select xls, doc, pdf and xlsx, and any other value also gives
		// xlsx.
		switch (this.getFiletype()){
			case "0":
				return "xls";
			case "1":
				return "doc";
			case "2":
				return "pdf";
			case "3":
				return "xlsx";
			default:
				return "xlsx";
		}
	}

	/**
	 * 将工作簿写入临时文件缓存并返回地址
	 * */
	public String upLoadFileTemp(String fileName, SXSSFWorkbook workbook) {
		// Writes the streaming workbook to memory and saves it with the suffix from getFileSuffix;
		// on an IOException an empty string is returned instead of a URL.
		ByteArrayOutputStream out = new  ByteArrayOutputStream();
		try {
			workbook.write(out);
			return downloadFile(out,fileName,"."+getFileSuffix());
		} catch (IOException e) {
			log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			return "";
		}finally {
			try {
				if(out !=null) {
					out.close();
				}
				if(workbook != null){
					try {
						// dispose removes the temporary files that back an SXSSFWorkbook, so it
						// runs before close whether or not the save worked.
						workbook.dispose();
						workbook.close();
						workbook = null;
					} catch (IOException e) {
						log.warn("导出Excel文件关闭输出流失败"+e);
						workbook = null;
					}finally {
						workbook = null;
					}
				}
			}catch (IOException e) {
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
		}

	}

	/**
	 * 填充数值后，单元格默认格式
	 */
	protected void setSheetValue(XSSFWorkbook workbook, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) throws ParseException {
		
		// fmtStyles maps an original style index to its reformatted copy and formatedStyles
		// records style indexes already handled, so each style is rebuilt at most once per sheet.
		Map<Short, Short> fmtStyles = new HashMap<>(16);
		Set<Short> formatedStyles = new HashSet<>(16);
		CellCopyPolicy copyPolicy = new CellCopyPolicy();
		copyPolicy.setCopyCellValue(false);
		copyPolicy.setCopyMergedRegions(false);

		// Float areas are expanded first; the row version builds cache_wb, which then replaces the
		// workbook for the rest of this method.
		if (fileContext.isFloat) {
			dealFloatArea(workbook);
		}

		if (cache_wb != null) {
			workbook = cache_wb;
		}
		XSSFSheet sheet = workbook.getSheetAt(0);
		if (sheet == null) {
			return;
		}

		List<String> keys = new ArrayList<>(16);
		// When not saving by dimension, cells whose number format needs unit conversion are
		// collected as row@col keys, and every cell's number format is adjusted to the requested
		// decimal places.
		if(!fileContext.isSaveByDim){
			Iterator<Row> rowIt = sheet.rowIterator();
			while (rowIt.hasNext()){
				Row row = rowIt.next();
				for (Iterator<Cell> cellIt = row.cellIterator();cellIt.hasNext();){
					Cell cell = cellIt.next();
					try {
						if (CellType.BLANK != cell.getCellType() && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
							keys.add(cell.getRowIndex() + "@" + cell.getColumnIndex());
						}
						//Excel单元格保留设置的小数位数
						dealforceValueFont(workbook, fmtStyles, formatedStyles, (XSSFCell) cell);
					} catch (IllegalStateException e) {
						log.error("cell:"+cell.getRowIndex()+cell.getColumnIndex()+e);
					}
				}
			}
		}

		// Formulas that checkIsOnlyExcel does not accept are removed, and POI's removeFormula
		// keeps the cached result as the cell value.
		Iterator<Row> rowIt = sheet.rowIterator();
		while (rowIt.hasNext()){
			Row row = rowIt.next();
			for (Iterator<Cell> cellIt = row.cellIterator();cellIt.hasNext();){
				Cell cell = cellIt.next();
				if(cell.getCellType() == CellType.FORMULA){
					try {
						if(!TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))){
							cell.removeFormula();
						}
					}catch (FormulaParseException f){
						log.error("FormulaParseException:"+cell.getRowIndex()+"@"+cell.getColumnIndex());
					}
				}
			}
		}

		// audittrial must be set; for ADJE, p1 values are written unconditionally when saving by
		// dimension.
		boolean isADJE = this.audittrial.getString("number").equals("ADJE");
		// Each p1 entry carries r and c as Integer and an optional v; a missing r or c throws on
		// unboxing.
		for (Map<String, Object> val : values.p1) {
			int rowIndex = (Integer) val.get("r");
			int colIndex = (Integer) val.get("c");
			XSSFRow row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			if (fileContext.isSaveByDim) {
				if(isADJE){
					SXSSFUtil.setCellValue(cell, val.get("v"));
				}else {
					// Otherwise a value is written only if present and the cell does not hold a
					// formula that checkIsOnlyExcel accepts.
					if (val.containsKey("v") && (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH)))) {
						SXSSFUtil.setCellValue(cell, val.get("v"));
					}
				}
			} else {
				// Numeric values in unit-converted cells are divided by divisor, which must not be
				// zero. 12345.67 divided by 1000 gives 12.35 when scale is -1, keeping the value's
				// own two decimals, and 12 when scale is 0.
				if (keys.contains(cell.getRowIndex() + "@" + cell.getColumnIndex())) {
					Object value = val.get("v");
					if (value instanceof Number) {
						BigDecimal srcval = new BigDecimal(val.get("v").toString());
						BigDecimal newval;
						if(scale == -1) {
							newval = srcval.divide(divisor,RoundingMode.HALF_UP);  // 报告原金额/货币单位
						}else {
							newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
						}
						SXSSFUtil.setCellValue(cell, newval);
					} else {
						SXSSFUtil.setCellValue(cell, val.get("v"));
					}
				} else {
					SXSSFUtil.setCellValue(cell, val.get("v"));
				}
			}

		}

		// p2 entries are the value cells; their number format is adjusted when they carry an s key
		// or when not saving by dimension.
		for (Map<String, Object> val : values.p2) {
			//处理值单元格字体格式
			int rowIndex = (Integer) val.get("r");
			int colIndex = (Integer) val.get("c");
			XSSFRow row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			if (val.containsKey("s")||!isSaveByDim()) {
				dealforceValueFont(workbook, fmtStyles, formatedStyles, cell);
			}
			try {
				//按维度保存导出
				if(fileContext.isSaveByDim){
					// Formulas accepted by checkIsOnlyExcel keep their formula and are never
					// overwritten with a value.
					if(!(cell.getCellType() == CellType.FORMULA && TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH)))){
						SXSSFUtil.setCellValue(cell, val.get("v"));
					}
				}else {
					Object value = val.get("v");
					// Unit conversion applies only to numbers whose cell format requires it, with
					// the same rounding as for p1.
					if (value instanceof Number && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
						BigDecimal srcval = new BigDecimal(val.get("v").toString());
						BigDecimal newval;
						if(scale == -1) {
							newval = srcval.divide(divisor, RoundingMode.HALF_UP);
						}else {
							newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
						}
                        if(!(cell.getCellType() == CellType.FORMULA && TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH)))){
                            SXSSFUtil.setCellValue(cell, newval);
                        }
                    }else {
						if(!(cell.getCellType() == CellType.FORMULA && TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH)))){
							SXSSFUtil.setCellValue(cell, value);
						}
					}
				}
			}catch (FormulaParseException f){
				// If a formula cannot be parsed, its raw text is written as a string value so the
				// cell still shows something.
				if (cell.getCellType() == CellType.FORMULA) {
					String fval = cell.getCTCell().getF().getStringValue();
					cell.getCTCell().unsetF();
					cell.setCellValue(fval);
				}
				log.error("FormulaParseException:"+cell.getRowIndex()+"@"+cell.getColumnIndex());
			}
		}
		// Clears the float data for this thread and the float flag so the next sheet does not
		// reuse them.
		ThreadCache.remove("floattype");
		ThreadCache.remove("floatarea");
		fileContext.isFloat = false;
	}

	/**
	 * Applies the float layout; the map returned by floatSheet is not needed here.
	 */
	private void dealFloatArea(XSSFWorkbook workbook) {
		floatSheet(workbook);
	}

	/**
	 * Rebuilds a style's number format to the requested decimal places the first time its index is
	 * seen; later cells with the same original index get the stored copy. The new style is created
	 * only when scale is above -1, otherwise just the format string is registered.
	 */
	private void dealforceValueFont(XSSFWorkbook workbook, Map<Short, Short> fmtStyles, Set<Short> formatedStyles, XSSFCell cell) {
		if (formatedStyles.add(cell.getCellStyle().getIndex())) {
			String formatStr = cell.getCellStyle().getDataFormatString();
			Pair<String, String> addr = POIUtil.getCellDataFontAddr(formatStr);
			// Everything before the first dot is kept, and newscaleStr plus the second part from
			// getCellDataFontAddr is appended.
			String[] fs = formatStr.split("\\.");
			String prex = fs.length > 0 ? fs[0] : formatStr;
			//拼接保留几位数字格式
			String newformat = prex +newscaleStr + addr.p2;
			// Currency formats get a positive and a negative section with the first character
			// replaced; a new format ¥#,##0.00 becomes ¥#,##0.00;¥-#,##0.00.
			if (formatStr.startsWith("¥")|| formatStr.endsWith("$")){
				String  cyFormat = "¥"+newformat.substring(1)+";¥-"+newformat.substring(1);
				newformat = cyFormat;
			}
			// A General format becomes 0 followed by newscaleStr.
			if (formatStr.startsWith("General")){
				String  cyFormat = "0"+newscaleStr;
				newformat = cyFormat;
			}
			// putNumberFormat returns the existing index when the format string is already
			// registered.
			int formatIndex = workbook.getStylesSource().putNumberFormat(newformat);
			if(this.scale > -1){
				if (fmtStyles.containsKey(cell.getCellStyle().getIndex())) {
					cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
				} else {
					XSSFCellStyle copyStyle = cell.getCellStyle().copy();
					copyStyle.setDataFormat(formatIndex);
					fmtStyles.put(cell.getCellStyle().getIndex(), copyStyle.getIndex());
					cell.setCellStyle(copyStyle);
				}
			}
		} else {
			if (fmtStyles.get(cell.getCellStyle().getIndex()) != null) {
				cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
			}
		}
	}

	/**
	 * 处理浮动区域
	 * */
	protected Map<String, List<String>> floatSheet(XSSFWorkbook workbook) {
		// The float areas come from the thread cache under floatarea; without them nothing changes
		// and an empty map is returned.
		Object floatAreasObj = ThreadCache.get("floatarea");
		Map<String, List<String>> deleteDatas = new HashMap<>(16);
		if (floatAreasObj == null) {
			return deleteDatas;
		}
		List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) floatAreasObj;
		// The direction is decided by the first area: columns when it is a column float, rows
		// otherwise, including for an empty list.
		if (floatAreas!= null && !floatAreas .isEmpty() && floatAreas.get(0).isCol()) {
			floatColSheet(workbook, floatAreas);
		} else {
			floatRowSheet(workbook, floatAreas);
		}
		// The key is removed so the same areas are not applied to another sheet.
		ThreadCache.remove("floatarea");
		return deleteDatas;
	}

	/**
	 * Expands row float areas by rebuilding the sheet into cache_wb row by row: rows before each
	 * area are copied, new rows are added as style copies of the area's first row, rows after the
	 * areas are copied last, and merged regions are recomputed. The source sheet's rows are
	 * shifted at the same time so its row indexes match the copy.
	 */
	private void floatRowSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
		XSSFSheet sheet = workbook.getSheetAt(0);
		CellCopyPolicy copyPolicy = new CellCopyPolicy();
		copyPolicy.setCopyCellValue(false);
		List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		// Merged regions are sorted by first row, then last row; every index in index2fixRegions
		// refers to a position in this sorted list.
		mergedRegions.sort((r1, r2) -> {
			int firstRow1 = r1.getFirstRow();
			int firstRow2 = r2.getFirstRow();
			int lastRow1 = r1.getLastRow();
			int lastRow2 = r2.getLastRow();
			if (firstRow1 < firstRow2) {
				return -1;
			} else if (firstRow1 == firstRow2) {
				if (lastRow1 < lastRow2) {
					return -1;
				} else if (lastRow1 == lastRow2) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		});

		// Holds the adjusted range for each merged region index moved or stretched by a float
		// area.
		Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
		Map<Object, Short> styles = new HashMap<>(16);
		// This new workbook becomes the one setSheetValue fills and writeJson copies; writeJson
		// closes it and sets it back to null.
		cache_wb = new XSSFWorkbook();
		XSSFSheet copy2cache_sheet = cache_wb.createSheet("copy2cache");
		//设置新工作簿列宽
		int firstRowNum = sheet.getFirstRowNum();
		if(firstRowNum >=0) {
			for (int i = 0; i <= sheet.getRow(firstRowNum).getLastCellNum(); i++) {
					copy2cache_sheet.setColumnWidth(i, sheet.getColumnWidth(i));
			}
		}
		for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
			// The number of rows to add for this area; areas with none only get their deletions
			// applied.
			int needFloatSize = floatArea.getRowMapSize();// 浮动点
			int floatAreaEndIndex = floatArea.getOriginalendIndex_report();
			int floatAreaStartIndex = floatArea.getOriginalStartIndex_report();
			//1先进行删除（注意目换的预删除)）
			if (floatArea.isDel_pre()) {
				dealCollectDelMerge(sheet,mergedRegions,index2fixRegions,floatArea);
			}
			//2再进行新增的处理
			if (needFloatSize < 1) {
				continue;
			}
			// Shifting starts at the area's end row, or at the last row when the end is at or past
			// it; with lastRowNum 20, end 12 gives 12 and end 25 gives 20.
			int srcStartRow = floatAreaEndIndex + 1 > sheet.getLastRowNum() ? sheet.getLastRowNum() : floatAreaEndIndex;
			if(!floatArea.getDeledata().isEmpty()){
				int del_size = floatArea.isDel_pre()?floatArea.getDeledata().size():0;
				// With deleted rows, the report or original indexes are chosen depending on
				// isReport, getSourcestyle() and hasTopSort, and the end index drops by the
				// deletions already applied.
				floatAreaEndIndex = isReport && getSourcestyle().equals("1") && !hasTopSort?(floatArea.getOriginalendIndex_report() - del_size):floatArea.getOriginalendIndex();
				floatAreaStartIndex = isReport && getSourcestyle().equals("1") && !hasTopSort?floatArea.getOriginalStartIndex_report():floatArea.getOriginalStartIndex();
				srcStartRow = floatArea.getOriginalendIndex_report() - del_size+1;
				srcStartRow = srcStartRow >sheet.getLastRowNum()?sheet.getLastRowNum():srcStartRow;
				
				// Moves every row from srcStartRow down by needFloatSize, leaving room for the new
				// rows; rows 13 onward with needFloatSize 3 move to 16 onward.
				sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize);
				// Copying resumes at the copy sheet's current row count, so rows already copied
				// for an earlier area are not copied again.
				for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex -1 ; i++) {
					XSSFRow row = copy2cache_sheet.createRow(i);
					XSSFRow oladRow = sheet.getRow(i);
					if(oladRow!= null){
						POIUtil.copyRowByIndex(cache_wb,oladRow,row,oladRow.getLastCellNum(),styles);
					}
				}

				for(int i = 0;i < needFloatSize;i++){
					copy2cache_sheet.createRow(floatAreaEndIndex+i);
				}
				// Without the area's first row in the copy there is no template, and the whole
				// method returns, leaving later areas, trailing rows and merges unprocessed.
				boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
				if(b){
					return;
				}
				
				// Each new row takes the cells and styles of the area's first row; with start 10,
				// end 12 and two new rows, rows 12 and 13 are copies of row 10.
				for (Integer j = 0; j < needFloatSize; j++) {
					POIUtil.copyRowByIndex(cache_wb,copy2cache_sheet.getRow(floatAreaStartIndex),copy2cache_sheet.getRow(floatAreaEndIndex+j),copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(),styles);
				}
				collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);
				
			}else{
				srcStartRow = srcStartRow >sheet.getLastRowNum()?sheet.getLastRowNum():srcStartRow;
				sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize);

				// Rows missing in the source are filled from the area's first row so the copy has
				// no gaps up to the area end.
				for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
					XSSFRow row = copy2cache_sheet.createRow(i);
					XSSFRow oldRow = sheet.getRow(i);
					if(oldRow!= null){
						POIUtil.copyRowByIndex(cache_wb,oldRow,row,oldRow.getLastCellNum(),styles);
					}else {
						oldRow = copy2cache_sheet.getRow(floatAreaStartIndex);
						POIUtil.copyRowByIndex(cache_wb,oldRow,row,oldRow.getLastCellNum(),styles);
					}
				}

				for(int i = 0;i < needFloatSize;i++){
					copy2cache_sheet.createRow(floatAreaEndIndex+i);
				}
				boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
				if(b){
					return;
				}

				for (Integer j = 0; j < needFloatSize; j++) {
					POIUtil.copyRowByIndex(cache_wb,copy2cache_sheet.getRow(floatAreaStartIndex),copy2cache_sheet.getRow(floatAreaEndIndex+j),copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(),styles);
				}
				collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);


			}
			//2.2后删除
			if (!floatArea.isDel_pre()) {
				dealCollectDelMerge(sheet,mergedRegions,index2fixRegions,floatArea);
			}
		}

		// Rows after the last copied row, already shifted in the source sheet, are copied as they
		// are.
		for (int i =copy2cache_sheet.getLastRowNum()+1;i<=sheet.getLastRowNum();i++){
			XSSFRow row = copy2cache_sheet.createRow(i);
			XSSFRow oldRow = sheet.getRow(i);
			if(oldRow!= null){
				POIUtil.copyRowByIndex(cache_wb,oldRow,row,oldRow.getLastCellNum(),styles);
			}
		}

		// Regions not touched by any area are kept as they were; dealSheetMergeRange then replaces
		// all regions on the source sheet, and the result is copied to the cache sheet.
		for (int i = 0; i < mergedRegions.size(); i++) {
			if (!index2fixRegions.containsKey(i)) {
				index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
			}
		}
		this.dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);
		List<CellRangeAddress> mergeds = sheet.getMergedRegions();
		//设置合并单元格
		for(CellRangeAddress merged : mergeds){
			copy2cache_sheet.addMergedRegion(merged);
		}
	}

	/**
	 * Deletes the area's rows by shifting the rows below each one up by one, in ascending order,
	 * and shrinks or moves merged regions each time. delSum accounts for rows already removed: for
	 * [4,7] the first shift starts at 5 and the second at 7, where the original row 8 now sits, so
	 * it overwrites the original row 7. Indexes below zero or past the last row are skipped.
	 */
	private void dealCollectDelMerge(XSSFSheet sheet,List<CellRangeAddress> mergedRegions,Map<Integer, CellRangeAddress> index2fixRegions,AutoFloatLogicImpl.FloatArea floatArea) {
		List<Integer> deledata = floatArea.getDeledata();
		if(!deledata.isEmpty()){
			// Sorting changes the area's own list; ascending order is what makes the delSum offset
			// correct.
			deledata.sort(Comparator.naturalOrder());
			int delSum = 0;
			for (Integer r : deledata) {
				
				if(r <0 || (r+1)-(delSum)>sheet.getLastRowNum()){
					continue;
				}
				try {
					sheet.shiftRows((r+1)-(delSum), sheet.getLastRowNum(), -1);
				}catch (IllegalStateException e){
					log.error(e);
				}
				// Each removed row is applied as a shift of -1 to the merged regions.
				collectFloatedMergeRegion(mergedRegions, index2fixRegions, -1, floatArea.getOriginalendIndex_report(), floatArea.getOriginalStartIndex_report());
				delSum++;
			}
		}
	}

	/**
	 * 收集浮动合并单元格
	 */
	private void collectFloatedMergeRegion(List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex, int floatAreaStartIndex) {
		// Adjusts each merged region, starting from its earlier adjusted range if one exists. When
		// rows are added, regions that hold the area start or lie inside the area grow at the
		// bottom, and regions starting at or after both indexes move down; rows 10–11 with start
		// 10, end 12 and three new rows become 10–14, and 15–16 become 18–19. For a deletion,
		// regions starting at or after the start move up one and those crossing the start lose
		// their last row: with start 10, 12–13 becomes 11–12 and 8–11 becomes 8–10.
		for (int i = 0; i < mergedRegions.size(); i++) {
			CellRangeAddress mr = mergedRegions.get(i);
			CellRangeAddress ra = index2fixRegions.get(i);
			int firstRow = ra == null ? mr.getFirstRow() : ra.getFirstRow();
			int lastRow = ra == null ? mr.getLastRow() : ra.getLastRow();
			if (needFloatSize > 0) {
				boolean isOriInMerge = (firstRow <= floatAreaStartIndex && lastRow >= floatAreaStartIndex) || (firstRow >= floatAreaStartIndex && lastRow <= floatAreaEndIndex);
				boolean isOriAfterMerge = firstRow >= floatAreaStartIndex && firstRow >= floatAreaEndIndex;

				if (isOriInMerge) {
					CellRangeAddress p2;
					if (ra != null) {
						p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
					} else {
						p2 = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize, mr.getFirstColumn(),
							mr.getLastColumn());
					}
					index2fixRegions.put(i, p2);
				} else if (isOriAfterMerge) {
					CellRangeAddress fixRange;
					if (ra != null) {
						fixRange = ra;
						// An existing adjusted range is changed in place here, so the stored entry
						// is updated too.
						fixRange.setFirstRow(fixRange.getFirstRow() + needFloatSize);
						fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);
					} else {
						fixRange = new CellRangeAddress(firstRow + needFloatSize, mr.getLastRow() + needFloatSize,
							mr.getFirstColumn(), mr.getLastColumn());
					}
					index2fixRegions.put(i, fixRange);
				}
			} else if(needFloatSize < 0){
				boolean isFirstRowAfterSrcRow = firstRow >= floatAreaStartIndex;
				boolean isEndRowAfterSrcRow = lastRow >= floatAreaStartIndex;
				if(isFirstRowAfterSrcRow&&isEndRowAfterSrcRow){
					CellRangeAddress p2;
					if (ra != null) {
						p2 = new CellRangeAddress(ra.getFirstRow()+needFloatSize, ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
					} else {
						p2 = new CellRangeAddress(firstRow + needFloatSize, mr.getLastRow() + needFloatSize, mr.getFirstColumn(),
								mr.getLastColumn());
					}
					index2fixRegions.put(i, p2);
				}else if(!isFirstRowAfterSrcRow&&isEndRowAfterSrcRow){

					CellRangeAddress fixRange;
					if (ra != null) {
						fixRange = ra;
						fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);
					} else {
						fixRange = new CellRangeAddress(firstRow , mr.getLastRow() + needFloatSize,
								mr.getFirstColumn(), mr.getLastColumn());
					}
					index2fixRegions.put(i, fixRange);
				}
			}
		}
	}

	/**
	 * 处理合并单元格
	 */
	private void dealSheetMergeRange(XSSFSheet sheet, List<Pair<Integer, CellRangeAddress>> index2Ranges, Map<Integer, CellRangeAddress> index2fixRegions) {
		// Untouched regions are re-added as they were and adjusted regions in their new form,
		// after all of them are removed by index. Ranges of a single cell are not added, because
		// POI rejects merges of fewer than two cells.
		List<Integer> delOldRanges = index2Ranges.stream().map(r -> r.p1).collect(Collectors.toList());

		for (Integer delInt : delOldRanges) {
			index2fixRegions.remove(delInt);
		}
		delOldRanges.addAll(index2fixRegions.keySet());
		sheet.removeMergedRegions(delOldRanges);
		for (Pair<Integer, CellRangeAddress> index2Range : index2Ranges) {
			if (index2Range.p2.getNumberOfCells() >= 2) {
				sheet.addMergedRegionUnsafe(index2Range.p2);
			}
		}
		for (CellRangeAddress range : index2fixRegions.values()) {
			if (range.getNumberOfCells() >= 2) {
				sheet.addMergedRegionUnsafe(range);
			}
		}
	}

	/**
	 * Expands column float areas in place on the given workbook, so cache_wb is not created for
	 * this direction. Deleted columns are removed first, then each row's cells after the area are
	 * shifted right and new cells take the style of the area's first column, and merged regions
	 * are widened or moved by the same rules as the row version.
	 */
	protected void floatColSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
		XSSFSheet sheet = workbook.getSheetAt(0);
		CellCopyPolicy copyPolicy = new CellCopyPolicy();
		copyPolicy.setCopyCellValue(false);
		List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		mergedRegions.sort((r1, r2) -> {
			int firstRow1 = r1.getFirstRow();
			int firstRow2 = r2.getFirstRow();
			int lastRow1 = r1.getLastRow();
			int lastRow2 = r2.getLastRow();
			if (firstRow1 < firstRow2) {
				return -1;
			} else if (firstRow1 == firstRow2) {
				if (lastRow1 < lastRow2) {
					return -1;
				} else if (lastRow1 == lastRow2) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		});
		Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
		Map<Object, Short> styles = new HashMap<>(16);
		for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {

			int needFloatSize = floatArea.getRowMapSize();
			if (floatArea.isHasFloat() && !floatArea.getDeledata().isEmpty()) {
				// The column count is read once from the first row and used as the shift limit for
				// every deletion.
				int physicalNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getPhysicalNumberOfCells();
				for (Integer c : floatArea.getDeledata()) {
					if(c >=0 && c <= physicalNumberOfCells){
						// Columns after c move one to the left, overwriting column c; an index
						// outside the range instead has its cells removed from every row.
						sheet.shiftColumns(c+1, physicalNumberOfCells, -1);
					}else {
						Iterator<Row> rowIt = sheet.rowIterator();
						while (rowIt.hasNext()){
							Row row = rowIt.next();
							//先收集再删除，避免遍历时修改单元格集合
							List<Cell> del_cells = new ArrayList<>(16);
							for (Iterator<Cell> cellIt = row.cellIterator();cellIt.hasNext();){
								Cell cell = cellIt.next();
								if(c == cell.getColumnIndex()){
									del_cells.add(cell);
								}
							}
							for(Cell del_cell :del_cells){
								row.removeCell(del_cell);
							}
						}
					}
				}
			}
			if (needFloatSize < 1) {
				continue;
			}

			int floatAreaEndIndex = floatArea.getOriginalendIndex_report();
			int floatAreaStartIndex = floatArea.getOriginalStartIndex_report();

			Iterator<Row> rowIt = sheet.rowIterator();
			while (rowIt.hasNext()){
				Row row = rowIt.next();
				// Rows whose parameters fail POI's shift check, for example rows too short to
				// shift, are left unchanged.
				if(!POIUtil.validateRowShiftParameters(floatAreaEndIndex+1,row.getLastCellNum(), needFloatSize)){
					continue;
				}
				// With start 3, end 4 and two new columns, cells from column 5 move to 7 and the
				// new cells 5 and 6 take column 3's style without its value.
				row.shiftCellsRight(floatAreaEndIndex+1 > row.getLastCellNum()?(int)row.getLastCellNum():floatAreaEndIndex + 1, row.getLastCellNum(), needFloatSize);
				for(int i = 0;i < needFloatSize;i++){
					row.createCell(floatAreaEndIndex+i+1);

					XSSFCell fromCell = (XSSFCell) row.getCell(floatAreaStartIndex);
					XSSFCell toCell = (XSSFCell) row.getCell(floatAreaEndIndex+1+i);
					if(fromCell == null || toCell == null){
						continue;
					}
					POIUtil.copyCellWithoutValue(workbook, fromCell, toCell,styles);
				}
			}
			for (int i = 0; i < mergedRegions.size(); i++) {
				CellRangeAddress mr = mergedRegions.get(i);
				CellRangeAddress ra = index2fixRegions.get(i);
				int firstCol = ra == null ? mr.getFirstColumn() : ra.getFirstColumn();
				int lastCol = ra == null ? mr.getLastColumn() : ra.getLastColumn();
				// A region holding the start column or lying inside the area widens by the new
				// columns, and one starting at or after both indexes moves right; columns 3–4 with
				// start 3, end 4 and two new columns become 3–6.
				boolean isOriInMerge = (firstCol <= floatAreaStartIndex && lastCol >= floatAreaStartIndex) || (firstCol >= floatAreaStartIndex && lastCol <= floatAreaEndIndex);
				boolean isOriAfterMerge = firstCol >= floatAreaStartIndex && firstCol >= floatAreaEndIndex;

				if (isOriInMerge) {
					CellRangeAddress p2;
					if (ra != null) {
						p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow(), ra.getFirstColumn(), ra.getLastColumn() + needFloatSize);
					} else {
						p2 = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(), mr.getFirstColumn(),
							mr.getLastColumn() + needFloatSize);
					}
					index2fixRegions.put(i, p2);
				} else if (isOriAfterMerge) {
					CellRangeAddress fixRange;
					if (ra != null) {
						fixRange = ra;
						fixRange.setFirstColumn(fixRange.getFirstColumn() + needFloatSize);
						fixRange.setLastColumn(fixRange.getLastColumn() + needFloatSize);
					} else {
						fixRange = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(),
							firstCol + needFloatSize, mr.getLastColumn() + needFloatSize);
					}
					index2fixRegions.put(i, fixRange);
				}
			}
		}
		for (int i = 0; i < mergedRegions.size(); i++) {
			if (!index2fixRegions.containsKey(i)) {
				index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
			}
		}
		this.dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);

	}

	/**
	 * Style cache shared by every sheet copied into allSheetBook by this service, so equal styles
	 * map to a single target style; it is not used when ISUSEINWORKBOOK is on.
	 */
	Map<Object,Short> stylesByWB = new HashMap<>(16);
	/**
	 * Copies the finished sheet, or the float copy in cache_wb, into allSheetBook under a valid,
	 * unique name, then closes the source workbooks. Clearing cache_wb at the end is needed
	 * because setSheetValue and this method would otherwise pick up a previous sheet's copy.
	 */
	private void writeJson(XSSFWorkbook workbook,
                           SXSSFWorkbook allSheetBook,
						   SheetInfo sheetInfo) {
		if (cache_wb != null) {
			workbook = cache_wb;
		}
		XSSFSheet sheet = workbook.getSheetAt(0);
		//excel格式不同页同名sheet自动重命名（追加(1),(2)）
		// 非法字符校验一次
		String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(),'_');
		sheetInfo.setReal_sheetName(safeSheetName);

		//同一页签插入不报错
		String addr = "";
		// sheetName2Name maps a safe name to the sheet names already made from it; three sheets
		// named Balance become Balance, Balance(1) and Balance(2).
		if(!this.sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()){
			addr = "("+this.sheetName2Name.get(sheetInfo.getReal_sheetName()).size()+")";
		}

		if(!StringUtils.isEmpty(addr)){
			int length = safeSheetName.length();
			int addrLength = addr.length();
			// A name of 29 or more characters is cut to 31 minus the suffix length, so a
			// 31-character name with (1) keeps 28 characters.
			if(length >= 29){
				safeSheetName = safeSheetName.substring(0,31-addrLength);
			}
		}

		//excel中sheet名无法超过31长度
		XSSFSheet newSheet = allSheetBook.getXSSFWorkbook().createSheet(safeSheetName+addr);
		// The CM015 setting of the model decides whether zero values are shown in the new sheet.
		newSheet.setDisplayZeros(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()));

		newSheet.setForceFormulaRecalculation(false);

		// Recording the created name here is what makes the next sheet with the same name get a
		// higher suffix.
		sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName+addr);

		// Rows from getMaxRow() up to the row before the last row index are removed before
		// copying.
		for (int row = sheetInfo.getMaxRow();row <sheet.getLastRowNum() ;row++){
			if(sheet.getRow(row) != null){
				sheet.removeRow(sheet.getRow(row));
			}
		}

		// When ISUSEINWORKBOOK is off, styles are cached across sheets through stylesByWB;
		// otherwise no shared cache is passed.
		if (!ConfigServiceHelper.getBoolParam(modelId, "ISUSEINWORKBOOK")) {
			POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet,newSheet,sheetInfo,stylesByWB);
		}else {
			POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet,newSheet,sheetInfo,null);
		}

		if (workbook != null) {
			try {
				workbook.close();
				workbook = null;
			} catch (IOException e) {
				log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
				workbook = null;
			}finally {
				workbook = null;
			}
		}
		if (cache_wb != null) {
			try {
				cache_wb.close();
			} catch (IOException e) {
				log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}finally {
				cache_wb = null;
			}
		}
	}
	/**
	 * Lazily created temp file cache shared by the save and zip methods; setCache can provide one.
	 */
	TempFileCache cache;
	/**
	 * Float copy of the current sheet, set by floatRowSheet, read by setSheetValue and writeJson,
	 * and closed and cleared by writeJson.
	 */
	XSSFWorkbook cache_wb;

	/**
	 * 1. Names must be non-blank
	 * 2. Names must not contain any of the special characters: * / \ [ ] : ?
	 * 3. Single quotes (') may not be used as the first or last character
	 * 4. Names must be <= 31 characters
	 *
	 * @param nameProposal Proposed name for a worksheet
	 * @return Proposed name after replacement of invalid characters
	 */
	public static String createSafeSheetName (String nameProposal, char replaceChar) {
		// A null name gives the literal text null and an empty one the text empty, so a sheet
		// always gets a name.
		if (nameProposal == null) {
			return ("null");    // Excel sheet name cannot be blank
		}
		if (nameProposal.length() < 1) {
			return ("empty"); // Excel sheet name cannot be blank
		}
		//去除换行
		nameProposal = nameProposal.replaceAll("\n","");
		int length = Math.min(31, nameProposal.length());
		String shortenname = nameProposal.substring(0, length);
		StringBuilder result = new StringBuilder(shortenname);
		// Only the first 31 characters are checked. Forbidden characters, including the full-width
		// colon, become replaceChar, and an apostrophe is replaced only at the first or last
		// position; Q1: 'Cash' becomes Q1_ 'Cash_ with an underscore.
		for (int i = 0 ; i < length ; i++) {
			char ch = result.charAt(i);
			switch (ch) {
				case 0x0:
				case 0x3:
				case '*':
				case '/':
				case ':':
				case '?':
				case '[':
				case ']':
				case '\\':
				case '\uFF1A':
				{
					result.setCharAt(i, replaceChar);
					break;
				}
				case '\'':
				{
					if (i == 0 || i == length - 1) {
						result.setCharAt(i, replaceChar);
					}
					break;
				}
				default: break;
			}
		}
		return (result.toString());
	}

	@Override
	public List<String> zipFiles(String fileNm) {
		
		// Without a name the zip is named after zipFileName.
		if (StringUtils.isEmpty(fileNm)) {
			fileNm = this.zipFileName;
		}
		byte[] buffer = new byte[512];
		int readLength = 0;
		ByteArrayOutputStream oo = new ByteArrayOutputStream();
		InputStream inputStream = null;
		String zipUrl = "";
		if (cache == null) {
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		// Mapped codes decide the folder names of attachment archives below.
		Map<String, Pair<String, String>> src2JQCodeTypes = getSrcOrg2JQCodeType();
		// When no files were generated, nothing is zipped, attachments included, and the returned
		// list holds an empty string.
		if (!fileNm2UrlMap.isEmpty()) {
			// Entry names are written in GBK.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(oo, Charset.forName("GBK"))) {

				for (Map.Entry<String, String> entry : fileNm2UrlMap.entrySet()) {
					ZipEntry z = new ZipEntry(entry.getKey());
					zipOutputStream.putNextEntry(z);
					// Each cached file is copied in 512-byte blocks; the shared inputStream
					// variable lets the finally block close a stream left open by an error.
					inputStream = cache.getInputStream(entry.getValue());
					while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
						zipOutputStream.write(buffer, 0, readLength);
					}
					inputStream.close();
					zipOutputStream.closeEntry();
				}
				// 增加附件压缩
				DynamicObjectCollection attachments = getAttachments();
				// Only organisations of the current export get attachment archives.
				Set<String> orgNums = this.getTempReportInfo().getId2OrgDys().values().stream().map(v->v.getString("number")).collect(Collectors.toSet());
				Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = classifyAttachment(attachments);
				for (Map.Entry<String, Map<String, List<Pair<String, String>>>> entry : org2Tmp2URLs.rowMap().entrySet()) {
					if (!orgNums.contains(entry.getKey())) {
						continue;
					}

					if (cache == null) {
						cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					}

					for (Map.Entry<String, List<Pair<String, String>>> tmpAttsEntry : entry.getValue().entrySet()) {
						
						// The column key splits into scene, year, period and template number;
						// rptNum2Defined supplies a replacement template name when it holds a
						// non-empty one.
						String tmpNum = StringUtils.isEmpty(this.rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3])) ? tmpAttsEntry.getKey().split("&")[3] : this.rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3]);
						String fyNum = tmpAttsEntry.getKey().split("&")[1];
						// The first two characters of the year are dropped, so FY2023 becomes
						// 2023, and the first three of the period.
						fyNum = fyNum.substring(2, fyNum.length());

						String periodNum = tmpAttsEntry.getKey().split("&")[2];
						periodNum = periodNum.substring(3, periodNum.length());
						
						// One inner ZIP is built per organisation and key, holding that key's
						// attachments named by their file names.
						try (ByteArrayOutputStream tempOStream = new ByteArrayOutputStream();
								ZipOutputStream tempZipOStream = new ZipOutputStream(tempOStream, Charset.forName("GBK"))) {
							for (Pair<String, String> attUrl : tmpAttsEntry.getValue()) {
								// Encoding and decoding the name in GBK turns characters GBK
								// cannot represent into question marks, matching the archive's
								// name charset.
								ZipEntry tmpAttachmentEntry = new ZipEntry(new String(attUrl.p1.getBytes(Charset.forName("GBK")),Charset.forName("GBK")));
								tempZipOStream.putNextEntry(tmpAttachmentEntry);
								try(InputStream attStream = FileServiceFactory.getAttachmentFileService().getInputStream(attUrl.p2)) {
									while ((readLength = attStream.read(buffer, 0, 512)) != -1) {
										tempZipOStream.write(buffer, 0, readLength);
									}

								} catch (IOException e) {
									log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
								}
								tempZipOStream.closeEntry();
							}
							// finish writes the inner archive's directory before its bytes are
							// taken and saved to the cache.
							tempZipOStream.finish();
							String tempZipUrl = cache.saveAsUrl(entry.getKey() + ".ZIP", tempOStream.toByteArray(), 5 * 1000);
							Pair<String, String> pair = src2JQCodeTypes.get(entry.getKey());
							String orgFolderName;
							
							// Without a mapping the entry is <organisation number>/<template>.ZIP;
							// with one, the ini rule code loses its & signs and its placeholder
							// words are replaced, so enterpriseCode&year&period with A01, 2023 and
							// 06 gives A01202306/<template>.ZIP.
							if (pair == null) {
								orgFolderName = pair == null ? entry.getKey() + "/" + tmpNum + ".ZIP": pair.p1 + pair.p2 + "/" + tmpNum + ".ZIP";
							} else {
								orgFolderName = this.getIniRuleCode().replaceAll("&", "");
								orgFolderName = orgFolderName.replaceAll("enterpriseCode", pair.p1);
								orgFolderName = orgFolderName.replaceAll("reportTypeCode", pair.p2);
								orgFolderName = orgFolderName.replaceAll("year", fyNum);
								orgFolderName = orgFolderName.replaceAll("period", periodNum);
								orgFolderName = orgFolderName + "/" + tmpNum + ".ZIP";
							}
							
							ZipEntry z = new ZipEntry(orgFolderName);
							zipOutputStream.putNextEntry(z);
							inputStream = cache.getInputStream(tempZipUrl);
							while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
								zipOutputStream.write(buffer, 0, readLength);
							}
							inputStream.close();
							zipOutputStream.closeEntry();
						} catch (IOException e) {
							log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
						}
					}
					
				}

				// finish completes the outer archive before its bytes are saved, since saving
				// happens inside the try block.
				zipOutputStream.finish();
				zipUrl = cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5 * 1000);
			} catch (IOException e) {
				// On an IOException the archive is not saved and zipUrl stays empty.
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			} finally {
				try {
					if (oo != null) {
						oo.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
				}
			}
		}
		
		// For JQ export the zip name is also recorded in fileList.
		if(this.isJQExport){
			fileList.add(fileNm + ".zip");
		} 
		
		return Collections.singletonList(zipUrl);
	}

	/**
	 * Zips only the given files that still exist in the cache, with ZipOutputStream's default
	 * UTF-8 names, and returns null when none exist. Unlike zipFiles it adds no attachments.
	 */
	public String zipFile(String fileNm,HashMap<String,String> fileNmUrlMap) {
		if (StringUtils.isEmpty(fileNm)) {
			fileNm = this.zipFileName;
		}
		byte[] buffer = new byte[512];
		int readLength = 0;
		int exists = 0;
		ByteArrayOutputStream oo = new ByteArrayOutputStream();
		InputStream inputStream = null;
		if (cache == null) {
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		if (!fileNmUrlMap.isEmpty()) {
			// The bytes are saved only after this try block has closed the stream, which completes
			// the archive.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(oo)) {

				for (Map.Entry<String, String> entry : fileNmUrlMap.entrySet()) {
					if(cache.exists(entry.getValue())){
						exists++;
						ZipEntry z = new ZipEntry(entry.getKey());
						zipOutputStream.putNextEntry(z);
						inputStream = cache.getInputStream(entry.getValue());
						while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
							zipOutputStream.write(buffer, 0, readLength);
						}
						inputStream.close();
					}

				}

			} catch (IOException e) {
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			} finally {
				try {
					if (oo != null) {
						oo.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
				}
			}
		}
		if (exists > 0) {
			return cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5 * 1000);
		}else{
			return null;
		}
	}

	/**
	 * Only fileContext is replaced in the copy, so its float and save-by-dimension flags stay
	 * separate; every other field keeps whatever super.clone gives it.
	 */
	@Override
 	protected Object clone() throws CloneNotSupportedException {
		//浅拷贝，副本使用独立的fileContext
		NewReportMultiExportServiceV0 copyObj = (NewReportMultiExportServiceV0)super.clone();
		copyObj.fileContext = new ReportMultiExportServiceV0.FileContext();
		return copyObj;
	}

	public Set<String> getNumbers() {
		return numbers;
	}

	public void setNumbers(Set<String> numbers) {
		this.numbers = numbers;
	}

	public HashMultimap<String, String> getSheetName2Name() {
		return sheetName2Name;
	}

	/**
	 * The map supplied here decides which sheet names writeJson treats as already used.
	 */
	public void setSheetName2Name(HashMultimap<String, String> sheetName2Name) {
		this.sheetName2Name = sheetName2Name;
	}

	public List<String> getFileUrls() {
		return fileUrls;
	}

	/**
	 * The list set here is the one the export methods append to and return.
	 */
	public void setFileUrls(List<String> fileUrls) {
		this.fileUrls = fileUrls;
	}

	public TempFileCache getCache() {
		return cache;
	}

	/**
	 * A cache set here stops the methods from creating their own.
	 */
	public void setCache(TempFileCache cache) {
		this.cache = cache;
	}

}
