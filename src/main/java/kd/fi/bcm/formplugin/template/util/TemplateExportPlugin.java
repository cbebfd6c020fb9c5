/*
 * Exports consolidation report templates and report data to the platform's temporary file cache
 * and returns download URLs. Template export either serializes loaded TemplateModel objects to
 * JSON or writes block-style YAML in which each template with spread data becomes its number,
 * name, formatted version and a map from cell position to formula. Member-combination export turns
 * each report's spread JSON into an xlsx with GrapeCity and reopens it with POI. It then adjusts
 * widths, freeze panes, blank rows and member text, and copies the sheet into one shared streaming
 * workbook that is uploaded at the end. That path sets the instance fields cache, fileName and
 * modelId, which getSheetInfo, writeJson and upLoadFileTemp read afterwards.
 */
package kd.fi.bcm.formplugin.template.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class TemplateExportPlugin {
	
	/**
	 * Keys of each YAML entry, written in insertion order because the entries are LinkedHashMaps:
	 * code, name, version string, then the formula map.
	 */
	public static String TC_SIGN = "TemplateCode";
	public static String TN_SIGN = "TemplateName";
	public static String V_SIGN = "Version";
	public static String F_SIGN = "Formulas";
	/** The classes an export file holds (the templates, their values, dimension settings and permission class): its import and the sheet analysis read no other. */
	public static final String FILE_CLASSES = "java.lang.*;java.math.*;java.util.*;java.sql.Timestamp;java.sql.Date;kd.bos.dataentity.**;"
			+ "kd.bos.entity.**;kd.fi.bcm.business.template.model.*;kd.fi.bcm.common.Pair";

	/**
	 * The form id is used only to get its entity type for loading or querying. The flag picks YAML
	 * formulas or serialized TemplateModel objects, and the file name gets a date suffix plus
	 * ".yaml" or ".json" to match.
	 */
	public String export(String formId, Object[] pkids, String filename, boolean isExportFormula) throws IOException{
		DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
		String jsonString;
		if (isExportFormula) {
			jsonString = getFormulasJson(pkids, type);
		} else {
			TemplateModel[] tempalteModels = loadTemplatesById(pkids, type);
			jsonString = ObjectSerialUtil.toByteSerialized(tempalteModels);
		}
		String fileName = getFileName(filename, isExportFormula);
		return createJsonFile(jsonString, fileName);

	}
	
	/**
	 * A given SpreadManager takes priority; without one the formulas are read by parsing the
	 * template's own data. The output is a one-element YAML list, so the single-template and
	 * multi-template files have the same shape.
	 */
	public String exportFormulas(TemplateModel template, String filename, SpreadManager orgDataSm) throws Exception {
		Map<String, Object> singleTemplateFormuls = getSingleTemplateFormuls(template, orgDataSm);
		String fileName = getFileName(filename, true);
		return createJsonFile(paseYaml(Collections.singletonList(singleTemplateFormuls)), fileName);
	}
	
	private Map<String, Object> getSingleTemplateFormuls(TemplateModel template, SpreadManager orgDataSm) {
		Map<String, Object> formulas = new LinkedHashMap<>(16);
		formulas.put(TC_SIGN, template.getNumber());
		formulas.put(TN_SIGN, template.getName());
		BigDecimal versionNumber = template.getVersionNumber();
		// Default used when the template has no version number; otherwise one decimal place is
		// kept, e.g. 2 gives "V2.0" and 2.5 gives "V2.5".
		String version = "V1.0";
		if (versionNumber != null) {
			version = String.format("V%.1f", versionNumber.floatValue());
		}
		formulas.put(V_SIGN, version);
		formulas.put(F_SIGN, getFormulasMap(orgDataSm != null ? orgDataSm : JsonSerializerUtil.toSpreadManager(template.getData())));
		return formulas;
	}
	
	/**
	 * Queries only the needed fields and skips templates whose data is empty, so those templates
	 * simply have no entry in the YAML.
	 */
	private String getFormulasJson(Object[] templateIds, DynamicObjectType type) {
		List<Map<String, Object>> formualJson = new ArrayList<>(16);
		DynamicObjectCollection templates = QueryServiceHelper.query(type.getName(), "id,number,name,versionnumber,data",
				new QFilter("id", "in", templateIds).toArray());
		for(DynamicObject template : templates) {
			String data = template.getString("data");
			if (StringUtils.isNotEmpty(data)) {
				Map<String, Object> formulas = new LinkedHashMap<>(16);
				formulas.put(TC_SIGN, template.getString("number"));
				formulas.put(TN_SIGN, template.getString("name"));
				BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
				String version = String.format("V%.1f", versionNumber.floatValue());
				formulas.put(V_SIGN, version);
				formulas.put(F_SIGN, getFormulasMap(JsonSerializerUtil.toSpreadManager(data)));
				formualJson.add(formulas);
			}
		}
		return paseYaml(formualJson);
	}

	/**
	 * Block flow and plain scalars make nested maps and lists print as indented lines rather than
	 * inline braces and brackets.
	 */
	private String paseYaml(Object obj){
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
		Yaml yaml = new Yaml(options);
		return  yaml.dump(obj);
	}
	
	/**
	 * Only the first sheet is scanned, and cells without a formula are skipped. Each key is the
	 * position string ExcelUtils.xy2Pos builds from column and row, and the map keeps the order in
	 * which iteratorCells visits cells.
	 */
	private Map<String, String> getFormulasMap(SpreadManager sm) {
		Map<String, String> formulaMap = new LinkedHashMap<>(16);;
		sm.getBook().getSheet(0).iteratorCells(c ->{
			String formula = c.getFormula();
			if (StringUtils.isNotEmpty(formula)) {
				formulaMap.put(ExcelUtils.xy2Pos(c.getCol(), c.getRow()), formula);
			}
		});
		return formulaMap;
	}
	
	/**
	 * The result is sized by the requested ids rather than by what load returns, so if fewer
	 * objects come back the trailing slots stay null.
	 */
	private TemplateModel[] loadTemplatesById(Object[] templateIds, DynamicObjectType type) {
		
		DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds, type);
		TemplateModel[] tempalteModels = new TemplateModel[templateIds.length];
		for (int i = 0; i < templates.length; i++) {
			TemplateModel template = new TemplateModel();
			template.loadDynaObj2Model(templates[i]);
			tempalteModels[i] = template;
		}
		return tempalteModels;
	}
	

	/**
	 * Encodes explicitly as UTF-8 and closes the stream in finally even when saveAsUrl throws; the
	 * third argument is the cache timeout passed through unchanged.
	 */
	public String createJsonFile(String jsonString, String fileName) throws IOException {
		ByteArrayInputStream inStream=null;
		try {
			inStream =
					new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
			return CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(fileName,inStream,10000);
		} finally {
			if (inStream!=null){
				inStream.close();
			}
		}
	}
	
	/**
	 * The suffix is "_" plus a four-digit year, then month and day zero-padded to two digits, so
	 * month 3 appears as "03".
	 */
	private String getFileName(String filename, boolean isExportFormula) {
		String fileName = filename;
		LocalDate now = LocalDate.now();
		fileName += String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()) + (isExportFormula ? ".yaml" : ".json");
		return fileName;
	}

	/**
	 * 导出模板
	 *
	 * @param dyna 报表模板数据
	 * @return 文件路径.
	 */

	public String export(DynamicObject dyna) throws IOException {
		// The name joins template number, name and version with underscores. The content is the
		// reportdetails string encoded with the platform default charset, not UTF-8 as in
		// createJsonFile.
		String fileName = dyna.getString("template.number") + "_" + dyna.getString("template.name") + "_"
				+ dyna.getString("template.versionnumber");
		String jsonString = dyna.getString("reportdetails");
		ByteArrayInputStream inStream = new ByteArrayInputStream(jsonString.getBytes());
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		return tempFileCache.saveAsUrl(fileName + ".txt", inStream, 100);
	}

	/**
	 * 导出导入失败日志
	 *
	 * @param errorDetail 日志内容
	 * @param fileName    文件路径
	 * @return 文件路径.
	 */
	public String exportFailLog(String errorDetail, String fileName) {
		// Saves the error text as "<fileName>.log", again using the platform default charset.
		ByteArrayInputStream inStream = new ByteArrayInputStream(errorDetail.getBytes());
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		return tempFileCache.saveAsUrl(fileName + ".log", inStream, 100);
	}


	/**
	 * Gives the same date suffix as getFileName, without an extension.
	 */
	public String getTimeStamp() {
		LocalDate now = LocalDate.now();
		return String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
	}

	/**
	 * WatchLogger, so startWatch and infoEnd in exportMemCombin bracket the run and report elapsed
	 * time.
	 */
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, TemplateExportPlugin.class);
	/**
	 * Set on each exportMemCombin call, and used there and by upLoadFileTemp for every save.
	 */
	TempFileCache cache;
	/**
	 * Kept once set: getFileName() returns it unchanged, so later exports on the same instance
	 * reuse the first name.
	 */
	private String fileName;
	private long modelId;
	
	/**
	 * Shared map handed to POIUtil.copySheet for every sheet. Whatever it stores carries over
	 * between sheets and between calls on the same instance.
	 */
	Map<Object, Short> stylesByWB = new HashMap<>(16);

	/**
	 * 成员组合导出
	 * @param dynamicObjects 报表数据
	 * @return 文件路径
	 */
	public String exportMemCombin(List<DynamicObject> dynamicObjects) throws Exception {
		log.startWatch();
		log.info(ResManager.loadKDString("成员组合导出开始，开始时间--->", "TemplateExportPlugin_0",
				"fi-bcm-formplugin", new Object[0]));
		cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		fileName = getFileName();
		// Streaming workbook that keeps at most 10000 rows in memory per sheet and flushes older
		// rows to temporary files.
		SXSSFWorkbook allSheetBook = new SXSSFWorkbook(10000);
		XSSFWorkbook xssfWorkbook=null;
		String url ="" ;
		// Reads the model from the first object, so the list must not be empty; every later object
		// is treated as belonging to that model.
		modelId = dynamicObjects.get(0).getLong("model");
		try {
			for (DynamicObject obj : dynamicObjects) {
				// The stored spread JSON is compressed and must be uncompressed before parsing.
				String ssjson = JsonSerializerUtil.uncompress(obj.getString("rptspreadjson"));
				ByteArrayOutputStream spreadJsonOut=null;
				int freeRow = 0;
				int freecol = 0;
				JSONArray columns = new JSONArray();
				try {
					try {
						// OrderedField keeps the key order, so re-serializing the map after
						// removing keys changes nothing else in the JSON.
						JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
						// isChange records whether the JSON was modified; only then is the
						// re-serialized map used instead of the original string.
						boolean isChange = false;
						JSONObject sheetObj = DataAndJsonTranslator.getSheetInfo(jsonMap);
						// sheetObj is null when no sheet info is found in the spread JSON.
						if (sheetObj != null && sheetObj.containsKey("rowFilter")) {
							isChange = true;
							sheetObj.remove("rowFilter");
						}
						if(sheetObj!=null){
							columns =sheetObj.getJSONArray("columns");
						}
						// Freeze row and column are read from the GrapeCity sheet before saving it
						// as xlsx, then applied to the POI sheet further down.
						try {
							Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
							freeRow = gcbook.getActiveSheet().getFreezeRow();
							freecol = gcbook.getActiveSheet().getFreezeColumn();
							spreadJsonOut =SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
						} catch (IllegalArgumentException e) {
							// 将打印拿掉再次尝试一下
							DataAndJsonTranslator.getSheetInfo(jsonMap).remove("printInfo");
							Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
							freeRow = gcbook.getActiveSheet().getFreezeRow();
							freecol = gcbook.getActiveSheet().getFreezeColumn();
							spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
						}
						
					} catch (IllegalArgumentException e) {
						log.warn(obj.getString("number") + ":" + obj.getString("name") + ":Style conversion is not supported"
								+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
					}

					if (spreadJsonOut != null) {
						String sheetName = getSheetName(obj.getString("number"), obj.getBigDecimal("versionnumber"));
						// The xlsx bytes go through the file cache and are read back as a stream
						// to open them with POI.
						String pdfURL = cache.saveAsUrl(sheetName + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(),
								1000);
						xssfWorkbook = new XSSFWorkbook(cache.getInputStream(pdfURL));  
						// 关闭公式重算
						xssfWorkbook.setForceFormulaRecalculation(false);  
						XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
						if (columns != null && !columns.isEmpty()) {
							for (int i = 0; i < columns.size(); i++) {
								if(columns.getJSONObject(i)!=null && columns.getJSONObject(i).get("size") != null){
									// Column size from the spread JSON, possibly fractional, is
									// truncated and scaled by 35 into POI's width units of 1/256
									// character. For example size 80 gives 2800, about 11
									// characters.
									int size = Double.valueOf(columns.getJSONObject(i).get("size").toString()).intValue();
									// 设置自适应宽度
									sheet.autoSizeColumn(i);
									sheet.setColumnWidth(i, size * 35);
								}
							}
						}
						sheet.createFreezePane(freeRow, freecol);
						// 为缺失的行补齐所有单元格
						SpreadManager sm = JsonSerializerUtil.toSpreadManager(obj.getString("rptdata"));
						int maxColumnCount = sm.getBook().getSheet(0).getMaxColumnCount();
						for (int i = 0; i <= sheet.getLastRowNum(); i++) {
							if (sheet.getRow(i) == null) {
								XSSFRow row = sheet.createRow(i);
								for (int c = 0; c < maxColumnCount; c++) {
									row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
								}
							}
						}

						// Member text is written into the POI sheet before copying, so the copied
						// sheet carries it and not the original formulas.
						setCrossMemberInfos(xssfWorkbook, getCrossMemberInfos(modelId, sm));
						writeJson(xssfWorkbook, allSheetBook, getSheetInfo(sm, sheetName));
					}
				} catch (Exception e) {
					throw e;
				} finally {
					try {
						if (spreadJsonOut != null) {
							spreadJsonOut.close();
						}
						if (xssfWorkbook != null) {
							xssfWorkbook.close();
						}
					} catch (IOException e) {
						log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
					}
				}
			}
			// Upload happens only after every object is copied in; upLoadFileTemp also disposes
			// and closes the workbook.
			url = upLoadFileTemp(fileName, allSheetBook);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(allSheetBook!=null){
					allSheetBook.close();
					allSheetBook.dispose();
				}
			} catch (IOException e) {
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
		}
		log.infoEnd(ResManager.loadKDString("成员组合导出结束，执行耗时--->", "TemplateExportPlugin_1",
				"fi-bcm-formplugin", new Object[0]));
		return url;
	}

	/**
	 * Sheet index 0 and the export file name go into the SheetInfo. Its row and column limits come
	 * from the first sheet of the report data, not from the POI sheet.
	 */
	private SheetInfo getSheetInfo(SpreadManager sm, String sheetName) {
		SheetInfo sheetInfo = new SheetInfo(0, sheetName, fileName);
		sheetInfo.setMaxRow(sm.getBook().getSheet(0).getMaxRowCount());
		sheetInfo.setMaxCol(sm.getBook().getSheet(0).getMaxColumnCount());
		return sheetInfo;
	}

	/**
	 * 上传xlsx文件
	 * 
	 * @param fileName 文件名
	 * @param wb       xlsx
	 * @return zipUrl
	 */
	private String upLoadFileTemp(String fileName, SXSSFWorkbook wb) throws Exception {
		// The whole workbook is buffered in memory and saved as "<fileName>.xlsx". Failures are
		// logged and rethrown, and dispose removes the streaming workbook's temporary files.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String zipUrl = "";
		try {
			wb.write(out);
			String key = fileName + "." + XSSFWorkbookType.XLSX.getExtension();
			zipUrl = cache.saveAsUrl(key, out.toByteArray(), 5000);
		} catch (Exception e) {
			log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			throw e;
		} finally {
			try {
				if(out!=null){
					out.close();
				}
				if (wb!=null){
					wb.dispose();
					wb.close();
				}
			} catch (IOException e) {
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}
		return zipUrl;
	}

	/**
	 * excel文件的第一个sheet复制到汇总工作簿
	 * 
	 * @param workbook     源工作簿
	 * @param allSheetBook 汇总工作簿
	 * @param sheetInfo    sheet信息
	 */
	private void writeJson(XSSFWorkbook workbook,SXSSFWorkbook allSheetBook,SheetInfo sheetInfo) {
		// createSheet rejects a name already in the workbook, so each object's number and version
		// must give a sheet name that differs from earlier ones. The source workbook is closed
		// after the copy.
		XSSFSheet sheet = workbook.getSheetAt(0);
		XSSFSheet newSheet = allSheetBook.getXSSFWorkbook().createSheet(sheetInfo.getSheetName());
		// 关闭公式重算
		newSheet.setForceFormulaRecalculation(false);
		// 拷贝sheet，并自定义处理
		POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo,stylesByWB);
		if (workbook != null) {
			try {
				workbook.close();
				workbook=null;
			} catch (IOException e) {
				log.warn(String.format(
						ResManager.loadKDString("导出Excel文件关闭输出流失败%s", "TemplateExportPlugin_2",
								"fi-bcm-formplugin", new Object[0]),
						ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
			}finally{
				workbook=null;
			}
		}
	}
	/**
	 * 重新获取组合数据，设置成员组合
	 * @param workbook 工作簿
	 * @param values   单元格数据
	 */
	private void setCrossMemberInfos(XSSFWorkbook workbook, List<Map<String, Object>> values) {
		// Each map holds row "r", column "c", value "v" and, for formula cells, the formula key.
		// Any formula is removed first so the cell shows the written text; a null value leaves the
		// cell blank.
		XSSFSheet sheet = workbook.getSheetAt(0);
		if (sheet == null || CollectionUtils.isEmpty(values)) {
			return;
		}
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		if (CollectionUtils.isNotEmpty(values)) {
			for (Map<String, Object> value : values) {
				int r = (int) value.get("r");
				int c = (int) value.get("c");
				XSSFRow row = sheet.getRow(r);
				if (row == null) {
					row = sheet.createRow(r);
				}
				XSSFCell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (value.containsKey(SpreadProperties.SetFormulaMethod.F.k())) {
					cell.removeFormula();
				}
				Object v = value.get("v");
				cell.setCellValue(v != null ? v.toString() : null);
				XSSFCellStyle style = cell.getCellStyle();
				// A cell with a non-default style has that style changed to left alignment, which
				// also affects other cells sharing it. Cells on default style index 0 get the new
				// left-aligned style instead.
				if (style != null && style.getIndex() != 0) {
					style.setAlignment(HorizontalAlignment.LEFT);
				} else {
					cell.setCellStyle(cellStyle);
				}
			}
		}
	}
	/**
	 * 获取成员组合数据和公式
	 * 
	 * @param modelId 体系id
	 * @param sm      报表数据
	 * @return 单元格数据
	 */
	private List<Map<String, Object>> getCrossMemberInfos(long modelId, SpreadManager sm) {
		// Only cells inside an area of the area manager get member text. Multidimensional data
		// cells get the stored cross name when not_cross is set, or else TemplateUtil's member
		// message. Cells with a variant are cleared to null. Any formula cell, inside or outside
		// an area, also gets the formula marker. For example, a formula cell outside every area
		// yields a map with null value plus the marker, so setCrossMemberInfos removes its formula
		// and blanks it.
		List<Map<String, Object>> values = new ArrayList<>(16);
		Set<RangeModel> rangeModels = new HashSet<>(16);
		sm.getAreaManager().forEach(e -> rangeModels.add(new RangeModel(e.getKey().getAreaRange())));
		sm.getBook().getSheet(0).iteratorCells(cell -> {
			Map<String, Object> valMap = new HashMap<>();
			Object val = null;
			boolean isNeedClear = false;
			if (rangeModels.stream().anyMatch(e -> e.checkIsInArea(cell))) {
				if (cell.isMdDataDomain()) {
					if ((boolean) cell.getUserObject("not_cross", false)) {// 不能计算出组合字符串，使用组合名称
						val = cell.getUserObject("cross_name", ResManager.loadKDString("找不到组合名称",
								"TemplateExportPlugin_3", "fi-bcm-formplugin", new Object[0]));
					} else {
						String message = TemplateUtil.getMemberMessage(modelId, cell);
						if (message != null){
						    val = message;
						}
					}
					isNeedClear = true;

				} else if (cell.getVariant() != null && !cell.getVariant().isEmpty()) {
					// 处理维度成员
					isNeedClear = true;
				}
			}
			if (isNeedClear) {
				valMap = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), val);
			}
			if (cell.hasFormula()) {
				if (valMap.isEmpty()) {
					valMap = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), val);
				}
				valMap.put(SpreadProperties.SetFormulaMethod.F.k(), "");
			}
			if (!valMap.isEmpty()){
			    values.add(valMap);
			}
		});
		return values;
	}
	/**
	 * Runs the number through createSafeSheetName with '_' as replacement and appends the version
	 * with one decimal. For example number "R1" with version 2 gives "R1 V2.0".
	 */
	private String getSheetName(String name, BigDecimal versionNumber) {
		name = NewReportMultiExportService.createSafeSheetName(name, '_');
		String version = String.format("V%.1f", versionNumber.floatValue());
		return String.format("%s %s", name, version);
	}
	/**
	 * A new name embeds a 14-digit timestamp (year through second) into the localized "report
	 * member combination" pattern.
	 */
	private String getFileName() {
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(fileName)){
			return fileName;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return String.format(ResManager.loadKDString("报表成员组合_%s",
				"TemplateExportPlugin_4", "fi-bcm-formplugin", new Object[0]), timeStamp);
	}
}
