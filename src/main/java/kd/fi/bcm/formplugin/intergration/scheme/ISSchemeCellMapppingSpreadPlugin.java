/*
 * Loads one sheet of a scheme's uploaded Excel template into a spreadsheet control, copies its
 * cell values into a server-side SpreadManager, and supports marking the corners of a floating
 * area and highlighting mapped cells. On new data, buildSpreadjsonJq loads the sheet mapping and
 * scheme, then renders through a JSON conversion when every template URL is .xlsx, or by walking
 * cells with Apache POI otherwise. Both render paths fill the model and a "rightCellList" cache
 * entry holding header names for cells that look like data positions. Cell selection caches the
 * selection and sends a lightCell command to bcm_iscellmapping, while dealMsg paints the received
 * target cells and records them so the next call can clear them. State between requests lives in
 * the page cache, including the serialized model that getSpreadModel restores when the field is
 * empty.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Serves as the spread model supplier for the template base and, as a SubPage, exchanges
 * CommandParam messages with the bcm_iscellmapping page through sendMsg and dealMsg.
 */
public class ISSchemeCellMapppingSpreadPlugin extends AbstractTemplateBasePlugin
		implements ISpreadModelSupplier, SubPage {

	/**
	 * Keys of the span JSON built by getRowColSpan and read back when buildPoi calls setSpan.
	 */
	private static String ROWSPAN = "rowSpan";

	private static String COLSPAN = "colSpan";
	
	/**
	 * Control key of the spreadsheet on the form; every client call in this class targets it.
	 */
	private static String JQREPORT = "jqreport";
	
	private static String JQSHEETNAME = "jqsheetname";
	
	/**
	 * Identifier given to each new SpreadManager created by buildSpread.
	 */
	private static String JQREPORT_SPREAD = "jqreport_sp";
	
	/**
	 * Page-cache key for the latest selection as JSON with selRows and selCols; openAreaListPage
	 * reads it.
	 */
	private static String JQREPORT_CELLDATA = "jqreport_data";

	/**
	 * Page-cache flag whose presence alone makes setJqCacheData start storing selections; its
	 * value is always empty.
	 */
	private static String JQREPORT_CELLDATA_1 = "jqreport_data_1";
	
	/**
	 * Page-cache keys for the JSON lists of rows and columns painted by dealMsg, so blackPreLight
	 * can reset them.
	 */
	private static String JQLIGHT_ROWS = "jqlight_rows";

	private static String JQLIGHT_COLS = "jqlight_cols";
	
	/**
	 * Separator of the "row#col" keys and values in the map that dealMsg receives.
	 */
	private static String KEY_SPLIT = "#";
	
	/**
	 * Page-cache flag that lightCell sets on its first call, after which highlight requests are
	 * sent.
	 */
	private static String JQREPORT_CELLLIGHT_1 = "jqreport_light_1";
	
	/**
	 * Sub-menu keys for the four corners; saveAreaMark maps them in this order to slots 0 to 3 of
	 * the stored area-mark string.
	 */
	private static String MARK_LEFTTOP = "markLefttop";

	private static String MARK_RIGHTTOP = "markRighttop";

	private static String MARK_LEFTDOWN = "markLeftdown";

	private static String MARK_RIGHTDOWN = "markRightdown";
	
	/**
	 * Key of the area-mark JSON in the parent view's page cache.
	 */
	private static String AREA_MARK = "area_mark";

	/**
	 * Page-cache key for the scheme's source number; the value "JQ" keeps setMenu from adding the
	 * area menu.
	 */
	private static String SRCNUMBER = "srcNumber";

	/**
	 * Minimum grid size for the POI path: buildPoi raises these to the sheet's last row index and
	 * largest last-cell number, and getInitSpreadJson writes them as rowCount and columnCount.
	 */
	private int rowNum = 500;

	private int colNum = 200;

	
    /**
     * Server-side model of sheet 0; null until buildSpread or getSpreadModel sets it, and filled
     * with cell values during rendering.
     */
    private SpreadManager spread;
    
    
	/**
	 * The sheet is rendered before the menu is built, because setMenu reads the SRCNUMBER entry
	 * that buildSpreadjsonJq puts in the page cache.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		buildSpreadjsonJq();
		setMenu();
	}

	/**
	 * Adds the four corner items as sub-menu entries under one mark_area context menu. Nothing is
	 * added when the form has no floatArea parameter, and the menu is also skipped when the source
	 * number is "JQ".
	 */
	private void setMenu() {
		String float_area = (String) this.getFormCustomParam("floatArea");
		if (float_area==null) {
			return;
		}
		List<Map<String, Object>> subMenuItems = new ArrayList<>(16);

		SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), JQREPORT);
		SpreadEasyInvoker.addContextSubMenuItem(MARK_LEFTTOP,
				ResManager.loadKDString("左上角", "ISSchemeCellMapppingSpreadPlugin_5", "fi-bcm-formplugin", new Object[0]),
				new String[]{"viewport", "colHeader", "rowHeader", "slicer"},
				subMenuItems);
		SpreadEasyInvoker.addContextSubMenuItem(MARK_RIGHTTOP,
				ResManager.loadKDString("右上角", "ISSchemeCellMapppingSpreadPlugin_6", "fi-bcm-formplugin", new Object[0]),
				new String[]{"viewport", "colHeader", "rowHeader", "slicer"},
				subMenuItems);
		SpreadEasyInvoker.addContextSubMenuItem(MARK_LEFTDOWN,
				ResManager.loadKDString("左下角", "ISSchemeCellMapppingSpreadPlugin_7", "fi-bcm-formplugin", new Object[0]),
				new String[]{"viewport", "colHeader", "rowHeader", "slicer"},
				subMenuItems);
		SpreadEasyInvoker.addContextSubMenuItem(MARK_RIGHTDOWN,
				ResManager.loadKDString("右下角", "ISSchemeCellMapppingSpreadPlugin_8", "fi-bcm-formplugin", new Object[0]),
				new String[]{"viewport", "colHeader", "rowHeader", "slicer"},
				subMenuItems);
		if (!"JQ".equals(getPageCache().get(SRCNUMBER))){
			spreadEasyInvoker.addContextMenuItemAndSubMenu("mark_area",
					ResManager.loadKDString("区域标识", "ISSchemeCellMapppingSpreadPlugin_4", "fi-bcm-formplugin", new Object[0]),
					new String[]{"viewport", "colHeader", "rowHeader", "slicer"},
					subMenuItems);
		}


	}

	/**
	 * Corner handlers; each opens the area list with its own mark so the close callback knows
	 * which slot to fill.
	 */
	public void markLefttop() {
		openAreaListPage(MARK_LEFTTOP);
	}

	public void markRighttop() {
		openAreaListPage(MARK_RIGHTTOP);
	}

	public void markLeftdown() {
		openAreaListPage(MARK_LEFTDOWN);
	}

	public void markRightdown() {
		openAreaListPage(MARK_RIGHTDOWN);
	}

	/**
	 * Takes the value of the first selected row and column from sheet 0 of the model, which holds
	 * the rendered values, and opens bcm_cellmappingarealist modally with floatArea, selectArea
	 * and mark. The callback id equals the form id, which is the case closedCallBack handles.
	 */
	private void openAreaListPage(String mark) {
		String selectAreaStr = this.getPageCache().get(JQREPORT_CELLDATA);
		// No selection is cached before the second CELL_SELECT event, because setJqCacheData drops
		// the first one.
		if (selectAreaStr == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个单元格。", "ISSchemeCellMapppingPlugin_8",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		JSONObject jqObject = JSONObject.parseObject(selectAreaStr);
		List<Object> jqSelRows = jqObject.getJSONArray("selRows");
		List<Object> jqSelCols = jqObject.getJSONArray("selCols");
		// The selection lists come back from JSON, so elements are cast to int; of a multi-cell
		// selection only the top-left cell is used.
		String selectArea = this.getSpreadModel().getBook().getSheet(0).getCell((int)jqSelRows.get(0), (int)jqSelCols.get(0)).getValue().toString();

		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_cellmappingarealist");
		param.setCaption(ResManager.loadKDString("浮动区域", "RpaDataImportPlugin_2",
				"fi-bcm-formplugin", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(new CloseCallBack(this, "bcm_cellmappingarealist"));

		String floatArea = (String) this.getFormCustomParam("floatArea");
		param.setCustomParam("floatArea",floatArea);
		param.setCustomParam("selectArea",selectArea);
		param.setCustomParam("mark",mark);

		this.getView().showForm(param);
	}

	/**
	 * Only returns from the area list page are acted on; other action ids are ignored here.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			case "bcm_cellmappingarealist":
				saveAreaMark(evt);
				break;
			default:
				break;

		}
	}

	/**
	 * Area marks are stored per float area as four ';'-separated parts in corner order. Example:
	 * stored "A;;;" plus mark markRightdown with text "B" gives "A;;;B".
	 */
	private void saveAreaMark(ClosedCallBackEvent evt) {
		Map<String, String> resMap =  (Map<String, String>) evt.getReturnData();
		// A null return leaves the stored marks unchanged.
		if (resMap==null) {
			return;
		}
		Map<String,String> areaMark = getAreaMarkFromCache();
		String realArea = resMap.get("floatarea");

		String areaMarkStr = areaMark.get(realArea);
		// Starts from four empty parts because split drops trailing empty strings, so "A;;;"
		// yields the single element "A", which is copied into slot 0.
		String[] areaMarkArr = new String[]{"","","",""};
		if (areaMarkStr != null){
			String[] areaMarkArrTemp = areaMarkStr.split(";");
			System.arraycopy(areaMarkArrTemp, 0, areaMarkArr, 0, areaMarkArrTemp.length);

		}

		String mark = resMap.get("mark");
		String selectArea = resMap.get("selectArea");
		// When selectArea is a serialized rich-text map, the text of its first richText entry
		// replaces it; any parse failure keeps the raw string.
		try {
			Map selectAreaMap = ObjectSerialUtil.parseObject(selectArea, Map.class);
			selectArea = ((JSONObject)(((List) selectAreaMap.get("richText")).get(0))).getString("text");
		}catch (Exception e){

		}

		if (MARK_LEFTTOP.equals(mark)) {
			areaMarkArr[0] = selectArea;
		}
		else if (MARK_RIGHTTOP.equals(mark)){
			areaMarkArr[1] = selectArea;
		}
		else if (MARK_LEFTDOWN.equals(mark)){
			areaMarkArr[2] = selectArea;
		}
		else if (MARK_RIGHTDOWN.equals(mark)){
			areaMarkArr[3] = selectArea;
		}

		// The updated map is sent as one JSON string with the saveAreaMark command; this method
		// does not write the parent page cache itself.
		areaMark.put(realArea,String.join(";",areaMarkArr));
		CommandParam com1 = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "saveAreaMark");
		List<Object> areaMarkList = new ArrayList<>(16);
		areaMarkList.add(JSONObject.toJSONString(areaMark));
		com1.setParam(areaMarkList);
		this.sendMsg(getView(), com1);

	}

	/**
	 * Reads the parent view's page cache; an absent entry gives an empty map, so saveAreaMark can
	 * add the first float area.
	 */
	private Map<String,String> getAreaMarkFromCache() {
		String markStr = this.getView().getParentView().getPageCache().get(AREA_MARK);
		if (markStr == null){
			return new HashMap<>(16);
		}
		return JSONObject.parseObject(markStr,HashMap.class);
	}

	// UploadFile:导入文件
	// DeleteRowAndCol:删除行和列
	// InsertRowAndCol:插入行和列
	// MergeCells:合并单元格
	private void setToolbarLock() {
		// Each entry pairs a toolbar item name with an isLock flag of true; all four entries go to
		// the client in one call.
		List<Map<String, Object>> toolbarItems = new ArrayList<>();
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.UploadFile,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.MergeCells,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));

		SpreadClientInvoker.invokeLockToolbarItems(this.getClientViewProxy(), JQREPORT, toolbarItems);
	}

	/**
	 * Hides the clearContents context-menu item; the client method takes an array of name and
	 * isHide maps, here with one element.
	 */
	private void setItemHide() {

		Map<String, Object> paramsHide[] = new Map[1];
		Map<String, Object> pa = new HashMap<>(16);
		pa.put("name","clearContents");
		pa.put("isHide",true);
		paramsHide[0] = pa;
		SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "hideContextMenuItems", JQREPORT, paramsHide);
	}

	/**
	 * The CELL_SELECT handler is registered after the base class's listeners.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initSpreadListener();
	}

	/**
	 * On each selection the selection is cached first and highlighting is requested second; both
	 * helpers ignore the first event they receive.
	 */
	private void initSpreadListener() {
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
			SpreadPostDataInfo dataInfo = (SpreadPostDataInfo) e.getSource();
			setJqCacheData(dataInfo);
			lightCell(dataInfo);
		});
	}

	/**
	 * Clears the previous highlight, then sends the selected rows and columns to bcm_iscellmapping
	 * with the lightCell command. The first call only sets the JQREPORT_CELLLIGHT_1 flag, so the
	 * first selection after the page opens sends no request.
	 */
	private void lightCell(SpreadPostDataInfo dataInfo) {
		blackPreLight();
		String first = this.getPageCache().get(JQREPORT_CELLLIGHT_1);
		if (first == null) {
			this.getPageCache().put(JQREPORT_CELLLIGHT_1,"");
			return;
		}
		List<Integer> selRows = dataInfo.getSelRows();
		List<Integer> selCols = dataInfo.getSelCols();
		CommandParam com = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "lightCell", selRows, selCols);
		this.sendMsg(getView(), com);
	}

	/**
	 * Sets bkc to #ffffff on every pair in the cross product of the cached rows and columns in one
	 * batch; for example rows [1,3] and cols [2,4] reset (1,2), (1,4), (3,2) and (3,4). With no
	 * cached lists the batch is started without style calls.
	 */
	private void blackPreLight() {
		String lightRow = this.getPageCache().get(JQLIGHT_ROWS);
		String lightCol = this.getPageCache().get(JQLIGHT_COLS);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), JQREPORT);
		invoker.setBatch(true);
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put("bkc", "#ffffff");

		if (!(lightRow == null || lightCol == null)){
			List<Integer> selRows = JSONObject.parseObject(lightRow,List.class);
			List<Integer> selCols = JSONObject.parseObject(lightCol,List.class);

			for (int i=0;i< selRows.size();i++) {
				for (int j = 0; j < selCols.size(); j++) {
					invoker.setStyle(selRows.get(i), selCols.get(j),1,1,styleMap);
				}
			}
		}
		invoker.startToInvoke();
	}

	/**
	 * Stores the selection for openAreaListPage; the first event only sets the JQREPORT_CELLDATA_1
	 * flag and is otherwise dropped.
	 */
	private void setJqCacheData(SpreadPostDataInfo dataInfo) {
		String first = this.getPageCache().get(JQREPORT_CELLDATA_1);
		if (first == null) {
			this.getPageCache().put(JQREPORT_CELLDATA_1,"");
			return;
		}
		Map<String,Object> dataMap = new HashMap<>();
		dataMap.put("selRows",dataInfo.getSelRows());
		dataMap.put("selCols",dataInfo.getSelCols());
		this.getPageCache().put(JQREPORT_CELLDATA,JSONObject.toJSONString(dataMap));
	}

	/**
	 * Loads the bcm_issheetmapping record named by the sheetmappingid parameter, then its
	 * bcm_isscheme record, caches the scheme's source number, and picks a render path from the
	 * scheme's template URLs.
	 */
	private void buildSpreadjsonJq(){
		FormShowParameter showPara = this.getView().getFormShowParameter();
		String sheetmappingid = (String) showPara.getCustomParam("sheetmappingid");
		// sheetmappingid must be a numeric string; Long.valueOf throws on null or other text.
		DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(Long.valueOf(sheetmappingid), "bcm_issheetmapping");
		String sheetName = sheetMapping.getString("sheetname");
		long scheme_id = sheetMapping.getLong("scheme_id");
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(scheme_id), "bcm_isscheme");
		String srcNumber = scheme.getString("issrc.number");
		this.getPageCache().put(SRCNUMBER, srcNumber);

		List<String> urls = CellMappingHandle.getTempUrls(scheme_id,true);
		int workbookType = 0;
		Workbook xwb = null;
		// The JSON path is tried only when every URL ends in .xlsx, ignoring case; an empty URL
		// list also passes allMatch.
		boolean allXlsx = urls.stream().allMatch(file -> file.toLowerCase(Locale.ENGLISH).endsWith(".xlsx"));
		if ( allXlsx ) {
			try {
				buildSpreadJsonJqXlsx(sheetName, urls);
			} catch (Exception e) {
				// Only an IllegalArgumentException from the JSON path leads to the POI path; if
				// that also throws, the error is logged and an error notification is shown.
				if (e instanceof IllegalArgumentException) {

					try {
						buildPoi(urls, workbookType, sheetName);
					} catch (Exception e1) {
						log.error(new StringBuilder("buildSpreadJsonJqXlsx failed,information:").append(ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 30)).toString(), e1);
						this.getView().showErrorNotification(ResManager.loadKDString("解析Excel文件失败，请检查Excel文件的样式或者属性是否正确。", "ISSchemeCellMapppingSpreadPlugin_3", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}
		}
		else{
			buildPoi(urls, workbookType, sheetName);
		}
	}

	/**
	 * Finds the first workbook among the URLs that contains a sheet named sheetName, then sends
	 * each cell's value, span and style to the client while copying values into sheet 0 of the
	 * model. When no workbook holds the sheet, bcm_iscellmapping is told to hide its button and
	 * nothing is drawn. A workbookType of 1 is handled as HSSF, any other value as XSSF.
	 */
	private void buildPoi(List<String> urls, int workbookType, String sheetName) {
		Workbook xwb = null;
		String innerSheetName= null;
		for (String url : urls) {
			workbookType = CellMappingHandle.getWorkbookType(url);
			xwb = CellMappingHandle.getWorkbook(url, workbookType);

			int sheetCount = 0;
			if(workbookType == 1) {
				sheetCount = ((HSSFWorkbook)xwb).getNumberOfSheets();
			} else{
				sheetCount = ((XSSFWorkbook)xwb).getNumberOfSheets();
			}


			// innerSheetName stays set only on a match; resetting it to null after each miss lets
			// the outer loop tell a found sheet from a finished scan.
			for (int i = 0; i < sheetCount; i++) {
				if (workbookType == 1) {
					innerSheetName = ((HSSFWorkbook)xwb).getSheetName(i);
				} else {
					innerSheetName = ((XSSFWorkbook)xwb).getSheetName(i);
				}
				if(sheetName.equals(innerSheetName)){
					break;
				}
				innerSheetName = null;
			}
			if (innerSheetName != null){
				break;
			}
		}

		if (innerSheetName == null) {
			CommandParam com1 = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "hideBtn");
			this.sendMsg(getView(), com1);
			return;
		}
		// Caches the sheet name as read from the workbook.
		this.getPageCache().put(JQSHEETNAME, innerSheetName);
		Sheet sheet = null;
		if(workbookType == 1) {
			sheet = ((HSSFWorkbook)xwb).getSheet(innerSheetName);
		} else {
			sheet = ((XSSFWorkbook)xwb).getSheet(innerSheetName);
		}

		// getRowColSpan removes each region from this list once it has been used.
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		// getLastRowNum is zero-based, so the row loop runs up to it inclusively; rowNum never
		// drops below its starting value of 500.
		int totalRowNum = sheet.getLastRowNum();

		rowNum = Math.max(totalRowNum, rowNum);
		Row row = null;
		short lastCellNum = 0;
		JSONObject rowColSpan = null;
		//新建spread
		buildSpread();
		// Spans and values are collected in this batch and sent only at startToInvoke, which runs
		// after the grid JSON has been set near the end of the method.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), JQREPORT);
		invoker.setBatch(true);

		CellBase cell = null;
		Map<String, Object> styleMap = null;
		// Rows and columns are grouped by converted size, so each distinct size costs one client
		// call.
		Map<Integer, List<Integer>> rowHeightMap = new HashMap<>(16);
		Map<Integer, List<Integer>> colWidthMap = new HashMap<>(16);
		List<Map<String, Object>> featureList = new ArrayList<>(16);
		Map<String, Map<String, Object>> rightCellMap = new LinkedHashMap<>();
		for (int i = 0; i <= totalRowNum; i++) {
			// Heights are read before the null check, but getRowHeight itself skips missing rows.
			getRowHeight(sheet, i, rowHeightMap);
			row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			lastCellNum = row.getLastCellNum();
			// getLastCellNum is one past the last cell index, or -1 for a row without cells, so j
			// runs one position past the last cell; colNum becomes at least that count.
			colNum = Math.max(lastCellNum, colNum);
			for (int j = 0; j <= lastCellNum; j++) {
				// Column widths are read only while processing row 0 and only up to its last cell
				// number; if row 0 is missing, no widths are collected.
				if (i == 0) {
					getColWidth(sheet, j, colWidthMap);
				}
				cell = (CellBase) row.getCell(j);
				//计算右侧需要的数据
				prepareRightCellMap(rightCellMap, sheet, row, i, j);
				if (cell == null) {
					continue;
				}
				// The span lands on the first existing cell of a merged region met in row order,
				// normally its top-left cell.
				rowColSpan = getRowColSpan((Cell) cell, mergedRegions);
				if (rowColSpan != null) {
					invoker.setSpan(i, j, rowColSpan.getInteger(ROWSPAN), rowColSpan.getInteger(COLSPAN));
				}
				// Each cell's style is sent as its own one-cell range through featureList.
				styleMap = getCellStyle(cell);

				getFeatureList(i, j, styleMap, featureList);
				CellType cellType = cell.getCellType();
				//数值类型处理 cell,date,number
				Object newValue = null;
				if (CellType.STRING.equals(cellType)) {
					newValue = cell.getStringCellValue();
				} else  if (CellType.NUMERIC.equals(cellType)) {
					newValue = getNumericCellValue(cell);
				}
				invoker.updataValue(i, j, newValue);

				// Indexes match the client grid, so model lookups by selection index find the same
				// cell.
				spread.getBook().getSheet(0).getCell(i,j).setValue(newValue);//写一份数据到cache
			}
		}
		// Header names per candidate cell are cached as JSON keyed by "row;col".
		this.getPageCache().put("rightCellList", SerializationUtils.toJsonString(rightCellMap));

		// Client calls run in this order: blank grid of rowNum by colNum, toolbar closed and
		// locked, context item hidden, row heights, column widths, styles, then the batched spans
		// and values, and last the sheet lock and model cache.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), JQREPORT, getInitSpreadJson());
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(),JQREPORT);
		setToolbarLock();
		setItemHide();
		setRowHeight(rowHeightMap);
		setColWidth(colWidthMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), JQREPORT, featureList);
		invoker.startToInvoke();
		SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), JQREPORT, Collections.singletonList(this.getSpreadModel().getBook().getSheet(0).getSheetName()));
		//保留规划好的数据结构,以便下次使用
		cacheSpreadModel(this.spread);
	}

	/**
	 * For a blank, bracketed or numeric cell, looks upward in column j for the nearest header row
	 * and leftward in row i for the nearest header column, and stores "colHeader;rowHeader" under
	 * "i;j". Example: cell (5,3) holding 12, with "Cash" at (5,0), "Amount" at (2,3) and blanks
	 * between, gives "Cash;Amount". In row 0 or column 0 the matching search starts at -1 and
	 * finds nothing.
	 */
	private void prepareRightCellMap(Map<String, Map<String, Object>> rightCellMap, Sheet sheet, Row row, int i, int j) {
		if (checkNotStandardContentPoi(row.getCell(j))){
			Map<String,Object> rightCell = new HashMap<>(4);
			List<Integer> rowHeaderList = findRowHeaderPoi(sheet, i - 1, j, false);
			List<Integer> colHeaderList = findColumnHeaderPoi(sheet, i, j - 1, false);

			String rowHeaderName = "";
			String colHeaderName = "";
			if (rowHeaderList.size()>0){
				rowHeaderName = getRowHeaderName(sheet, rowHeaderList, j);
			}
			if (colHeaderList.size()>0){
				colHeaderName = getColHeaderName(sheet, i, colHeaderList);
			}
			//都没有寻找到说明,右侧的话不完整或者表样本身有问题
			if (rowHeaderList.size()==0 && colHeaderList.size()==0) {
				return;
			}
			rightCell.put("RowColHeader",colHeaderName+";"+rowHeaderName);
			rightCellMap.put(i+";"+j,rightCell);
		}
	}

	/**
	 * Joins the header cells of row i at the listed columns with no separator; strings are trimmed
	 * and numbers printed with at most ten decimals and no trailing zeros, so 3.50 gives "3.5" and
	 * 7.0 gives "7". Other cell types add nothing.
	 */
	private String getColHeaderName(Sheet sheet, int i, List<Integer> colHeaderList) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : colHeaderList) {
			Cell headerCol = sheet.getRow(i).getCell(integer);
			CellType cellType = headerCol.getCellType();
			if (CellType.STRING.equals(cellType)) {
				name.append(headerCol.getStringCellValue().trim());
			} else if (CellType.NUMERIC.equals(cellType)) {
				DecimalFormat decimalFormat = new DecimalFormat("#.##########");
				name.append(decimalFormat.format(headerCol.getNumericCellValue()));
			}
		}
		return name.toString();
	}

	/**
	 * Same as getColHeaderName but reads column j of each listed row.
	 */
	private String getRowHeaderName(Sheet sheet, List<Integer> rowHeaderList, int j) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : rowHeaderList) {
			Cell headerRow = sheet.getRow(integer).getCell(j);
			CellType cellType = headerRow.getCellType();
			if (CellType.STRING.equals(cellType)) {
				name.append(headerRow.getStringCellValue().trim());
			} else if (CellType.NUMERIC.equals(cellType)) {
				DecimalFormat decimalFormat = new DecimalFormat("#.##########");
				name.append(decimalFormat.format(headerRow.getNumericCellValue()));
			}
		}
		return name.toString();
	}

	/**
	 * Walks up from row r in column c. Text that is neither bracketed nor numeric counts as a
	 * header; when isExhaustion is false the first one is returned at once. Otherwise consecutive
	 * headers are collected until an existing non-header cell follows one, or five are found.
	 * Missing rows and cells are passed over without ending a run, and results come in descending
	 * row order.
	 */
	private List<Integer> findRowHeaderPoi(Sheet sheet, int r, int c, boolean isExhaustion) {
		List<Integer> resList = new LinkedList<>();
		while (r >= 0) {
			Row row = sheet.getRow(r);
			if (row != null) {
				Cell cell = row.getCell(c);
				if (cell != null) {
					CellType cellType = cell.getCellType();
					Object newValue = null;
					if (CellType.STRING.equals(cellType)) {
						newValue = cell.getStringCellValue();
					} else if (CellType.NUMERIC.equals(cellType)) {
						// Numeric cells are passed as Double; plain forms such as 12.0 match
						// checkIsNumber, so they are rejected as headers.
						newValue = cell.getNumericCellValue();
					}
					if (isrightCellJson(newValue)) {
						resList.add(r);
						if (!isExhaustion) {
							return resList;
						}
					} else {
						if (resList.size() > 0) {
							return resList;
						}
					}
				}
				if (resList.size() >= 5) {
					break;
				}
			}
			r--;
		}
		return resList;
	}

	/**
	 * A header candidate is any non-null value whose text is neither wrapped in square brackets
	 * nor a plain signed decimal.
	 */
	private boolean isrightCellJson(Object newValue) {
		boolean isNull = newValue == null ;
		if (isNull) {
			return false;
		}
		boolean isJiuqiCell = newValue.toString().startsWith("[") && newValue.toString().endsWith("]");
		boolean isNumber = checkIsNumber(newValue.toString());

		return !isNull && !isJiuqiCell && ! isNumber;
	}

	/**
	 * Leftward counterpart of findRowHeaderPoi along row r. It reads sheet.getRow(r) directly, so
	 * the row must exist; prepareRightCellMap satisfies this by passing the row currently being
	 * rendered.
	 */
	private List<Integer> findColumnHeaderPoi(Sheet sheet, int r, int c, boolean isExhaustion) {
		List<Integer> resList = new LinkedList<>();
		while (c >=0 ) {

			Cell cell = sheet.getRow(r).getCell(c);
			if (cell != null) {
				CellType cellType = cell.getCellType();
				Object newValue = null;
				if (CellType.STRING.equals(cellType)) {
					newValue = cell.getStringCellValue();
				} else if (CellType.NUMERIC.equals(cellType)) {
					newValue = cell.getNumericCellValue();
				}
				if (isrightCellJson(newValue)) {
					resList.add(c);
					if (!isExhaustion) {
						return resList;
					}
				} else {
					if (resList.size() > 0) {
						return resList;
					}
				}

			}
			c--;
			// The five-entry cap is checked after moving left, so a run ends with at most five
			// columns.
			if (resList.size() >= 5) {
				break;
			}
		}
		return resList;
	}

	/**
	 * Picks cells that may hold data rather than a label: missing or BLANK cells, strings wrapped
	 * in square brackets, and numeric cells whose text matches checkIsNumber.
	 */
	private boolean checkNotStandardContentPoi(Cell cell) {
		boolean isNull = cell == null || CellType.BLANK.equals(cell.getCellType());
		if (isNull) {
			return true;
		}
		boolean isJiuQiNumber = CellType.STRING.equals(cell.getCellType()) && cell.getStringCellValue().startsWith("[") && cell.getStringCellValue().endsWith("]");
		if (isJiuQiNumber) {
			return true;
		}
		// Appending to "" uses Double.toString, so 5 becomes "5.0", which matches; values printed
		// with an exponent, such as 1.0E7, do not.
		return CellType.NUMERIC.equals(cell.getCellType()) && checkIsNumber(cell.getNumericCellValue() + "");
	}

	/**
	 * JSON-path counterpart: null, bracketed text, or a plain number; a BigDecimal is stripped of
	 * trailing zeros first, so 12.50 is tested as "12.5".
	 */
	private boolean checkNotStandardContent(Object value) {
		boolean isNull = value == null ;
		if (isNull) {
			return true;
		}
		boolean isJiuQiNumber = value.toString().startsWith("[") && value.toString().endsWith("]");
		if (isJiuQiNumber) {
			return true;
		}
		String input = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
		return checkIsNumber(input);
	}

	/**
	 * Asks SpreadUtils for a JSON rendering of sheetName from each URL in turn and uses the first
	 * non-empty one. The model and rightCellList are filled from the parsed JSON, while the client
	 * receives the same text gzip-compressed, Base64-encoded and prefixed with "base64". If no URL
	 * yields JSON, bcm_iscellmapping is told to hide its button.
	 */
	private void buildSpreadJsonJqXlsx(String sheetName, List<String> urls) {
		Boolean notFindSheetByName = Boolean.TRUE;
		//这里需要处理xlsx文件
		for (String url : urls) {
			String stringJson = SpreadUtils.getExcelJson(sheetName, url);
			if (Objects.equals(stringJson,"")) {
				continue;
			}
			JSONObject excelJson = JSONObject.parseObject(stringJson);

			buildSpread();
			setSheetValue(excelJson ,sheetName);

			byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(stringJson));
			String base64Text = new String(base64Bytes);
			stringJson = "base64"+base64Text;

			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), JQREPORT, stringJson);
			notFindSheetByName = Boolean.FALSE;
			break;
		}

		if (notFindSheetByName) {
			CommandParam com1 = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "hideBtn");
			this.sendMsg(getView(), com1);
			return;
		}
		// Unlike buildPoi, the cached name is the requested sheet name, and no grid size, styles
		// or row and column sizes are sent from here.
		this.getPageCache().put(JQSHEETNAME, sheetName);
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(),JQREPORT);
		setToolbarLock();
		setItemHide();
		SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), JQREPORT, Collections.singletonList(this.getSpreadModel().getBook().getSheet(0).getSheetName()));
		//保留规划好的数据结构,以便下次使用
		cacheSpreadModel(this.spread);

	}

	/**
	 * Walks sheets, then the entry for sheetName, then data and dataTable in the converted JSON,
	 * looking rows and columns up by index below rowCount and columnCount; any missing level ends
	 * the method before rightCellList is written.
	 */
	private void setSheetValue(JSONObject excelJson, String sheetName) {
		Object sheetsObj = excelJson.get("sheets");
		if (sheetsObj == null){
			return;
		}
		JSONObject sheets = (JSONObject) sheetsObj;

		Object sheetObj = sheets.get(sheetName);
		if (sheetObj!=null){
			JSONObject sheet = (JSONObject) sheetObj;
			Object dataObj = sheet.get("data");
			if (dataObj == null){
				return;
			}
			JSONObject data = (JSONObject) dataObj;
			Object dataTableObj = data.get("dataTable");
			if (dataTableObj == null){
				return;
			}
			JSONObject dataTable = (JSONObject) dataTableObj;
			Map<String, Map<String, Object>> rightCellMap = new LinkedHashMap<>();
			for (int i=0;i<sheet.getInteger("rowCount");i++){
				Object rowDateObj = dataTable.get(i);
				if (rowDateObj == null){
					continue;
				}
				JSONObject rowDate = (JSONObject)rowDateObj;
				for (int j=0;j<sheet.getInteger("columnCount");j++) {
					Object rowColDateObj = rowDate.get(j);
					if (rowColDateObj == null) {
						continue;
					}
					JSONObject newValue = (JSONObject) rowColDateObj;
					kd.fi.bcm.spread.domain.view.Sheet rightSheet = this.spread.getBook().getSheet(0);
					// Each value is put into the model before its header lookup; since lookups
					// only go up and left, every cell they read has already been copied in this
					// row-major loop.
					rightSheet.getCell(i, j).setValue(newValue.get("value"));//写一份数据到cache

					prepareRightCellMapJson(rightCellMap, newValue, rightSheet, i, j);
				}
			}
			this.getPageCache().put("rightCellList", SerializationUtils.toJsonString(rightCellMap));
		}
	}

	/**
	 * Model-based version of prepareRightCellMap: same candidate rule and "colHeader;rowHeader"
	 * value under "i;j", except that both searches run before the empty check.
	 */
	private void prepareRightCellMapJson(Map<String, Map<String, Object>> rightCellMap, JSONObject newValue, kd.fi.bcm.spread.domain.view.Sheet rightSheet, int i, int j) {
		if (checkNotStandardContent(newValue.get("value"))){
			Map<String,Object> rightCell = new HashMap<>(4);
			List<Integer> rowHeaderList = findRowHeaderList(rightSheet, i - 1, j, false);
			List<Integer> colHeaderList = findColumnHeaderList(rightSheet, i, j - 1, false);
			//都没有寻找到说明,右侧的话不完整或者表样本身有问题
			if (rowHeaderList.size()==0 && colHeaderList.size()==0) {
				return;
			}

			String rowHeaderName = "";
			if (rowHeaderList.size()>0){
				rowHeaderName = findRowHeaderName(rightSheet, rowHeaderList, j);
			}
			String colHeaderName = "";
			if (colHeaderList.size()>0){
				colHeaderName = findColHeaderName(rightSheet, i, colHeaderList);
			}

			rightCell.put("RowColHeader", colHeaderName+";"+rowHeaderName);
			rightCellMap.put(i+";"+j, rightCell);

		}
	}

	/**
	 * Joins the model values of row i at the listed columns; a BigDecimal is stripped of trailing
	 * zeros and printed plainly, so 100.00 gives "100".
	 */
	private String findColHeaderName(kd.fi.bcm.spread.domain.view.Sheet rightSheet, int i, List<Integer> colHeaderList) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : colHeaderList) {
			if (rightSheet.getCell(i,integer).getValue() instanceof  BigDecimal){
				String colHeaderName = ((BigDecimal)(rightSheet.getCell(i,integer).getValue())).stripTrailingZeros().toPlainString();
				name.append(colHeaderName);
			}
			else{
				String colHeaderName = rightSheet.getCell(i,integer).getValue().toString();
				name.append(colHeaderName);
			}
		}
		return name.toString();
	}

	/**
	 * Same join down column j, but a BigDecimal uses toString after stripping, so 100.00 gives
	 * "1E+2".
	 */
	private String findRowHeaderName(kd.fi.bcm.spread.domain.view.Sheet rightSheet, List<Integer> rowHeaderList, int j) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : rowHeaderList) {
			if (rightSheet.getCell(integer,j).getValue() instanceof  BigDecimal){
				String rowHeaderName = ((BigDecimal)(rightSheet.getCell(integer,j).getValue())).stripTrailingZeros().toString();
				name.append(rowHeaderName);
			}
			else{
				String rowHeaderName = rightSheet.getCell(integer,j).getValue().toString();
				name.append(rowHeaderName);
			}
		}
		return name.toString();
	}

	/**
	 * Model counterpart of findRowHeaderPoi; here a missing or empty cell counts as a non-header
	 * and ends a run that has started, and the five-entry cap is checked after each step.
	 */
	private List<Integer> findRowHeaderList(kd.fi.bcm.spread.domain.view.Sheet sheet, int r, int c, boolean isExhaustion) {
		List<Integer> resList = new LinkedList<>();
		while (r >= 0) {
			kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(r,c);
			if (isrightCell(cell)){
				resList.add(r);
				if (!isExhaustion){
					return resList;
				}
			}
			else {
				if (resList.size() > 0){
					return resList;
				}
			}
			r--;
			if (resList.size()>=5){
				break;
			}
		}
		return resList;
	}

	/**
	 * Header test on model cells: non-null value, not wrapped in square brackets, and not a plain
	 * number after a BigDecimal's trailing zeros are stripped.
	 */
	private boolean isrightCell(kd.fi.bcm.spread.domain.Cell cell) {
		boolean isNull = cell == null || cell.getValue() == null;
		if (isNull) {
			return false;
		}
		Object value = cell.getValue();

		boolean isJiQiCell = value.toString().startsWith("[") && value.toString().endsWith("]");
		String input = value instanceof BigDecimal ? ((BigDecimal)value).stripTrailingZeros().toPlainString() : value.toString();
		boolean isNumber = checkIsNumber(input);

		return !isNull && !isJiQiCell && !isNumber;
	}

	/**
	 * Matches "-12", "+3.5" and "12.0"; rejects "12.", ".5", "1,000" and "1.0E7". The pattern is
	 * compiled again on every call.
	 */
	private boolean checkIsNumber(String input) {
		// 正则表达式：允许数字、负号、小数点，小数点前后必须得有数字值存在
		String regex = "^[+-]?\\d+(\\.\\d+)?$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}

	/**
	 * Leftward counterpart of findRowHeaderList along row r, with the same stopping rules.
	 */
	private List<Integer> findColumnHeaderList(kd.fi.bcm.spread.domain.view.Sheet sheet, int r, int c, boolean isExhaustion) {
		List<Integer> resList = new LinkedList<>();
		while (c >=0 ) {
			kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(r,c);
			if (isrightCell(cell)){
				resList.add(c);
				if (!isExhaustion){
					return resList;
				}
			}
			else {
				if (resList.size() > 0){
					return resList;
				}
			}
			c--;
			if (resList.size()>=5){
				break;
			}
		}
		return resList;
	}

	/**
	 * Wraps one cell's style in the setCellStyle shape: a range list holding one 1 by 1 range at
	 * (i, j) plus the style map.
	 */
	private void getFeatureList(int i, int j, Map<String, Object> styleMap, List<Map<String, Object>> featureList) {
		Map<String, Object> features = new HashMap<>();
		List<Map<String, Object>> rangeList = new ArrayList<>();
		Map<String, Object> rangeMap = new HashMap<>();
		rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(),i);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(),j);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(),1);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(),1);
		rangeList.add(rangeMap);
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
		featureList.add(features);
	}

	/**
	 * One client call per distinct width, passing the column indexes that share it, for example
	 * num 100 with index [0, 3].
	 */
	private void setColWidth(Map<Integer, List<Integer>> colWidthMap) {
		Map<String, Object> colWidthReal = null;
		for (Map.Entry<Integer, List<Integer>> map: colWidthMap.entrySet()) {
			colWidthReal = new HashMap<>();
			colWidthReal.put("index", map.getValue().toArray());
			colWidthReal.put("num", map.getKey());
			SpreadClientInvoker.invokeSetColumsWidthMethod(getClientViewProxy(), JQREPORT, colWidthReal);
		}
	}

	/**
	 * One client call per distinct height, passing the row indexes that share it.
	 */
	private void setRowHeight(Map<Integer, List<Integer>> rowHeight) {
		Map<String, Object> rowHeightReal = null;
		for (Map.Entry<Integer, List<Integer>> map: rowHeight.entrySet()) {
			rowHeightReal = new HashMap<>();
			rowHeightReal.put("index", map.getValue().toArray());
			rowHeightReal.put("num", map.getKey());
			SpreadClientInvoker.invokeSetRowsHeightMethod(getClientViewProxy(), JQREPORT, rowHeightReal);
		}
	}

    /**
     * Data-format indexes 14, 31, 57 and 58 are converted to text through POI's DateUtil; any
     * other numeric cell returns its double. Format 14 always gives yyyy-MM-dd, while 31, 57 and
     * 58 give the localized year-month-day, year-month or month-day pattern when the request
     * language tag is zh-CN, and yyyy-MM-dd otherwise.
     */
    private Object getNumericCellValue(CellBase cell){
    	short format = cell.getCellStyle().getDataFormat();
    	if(format == 14 || format == 31 || format == 57|| format == 58){
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		double value = cell.getNumericCellValue();
    		Date date = DateUtil.getJavaDate(value);
    		String cellValue = sdf.format(date);
    		// The language comes from the current request context, so the same workbook can render
    		// differently for different users.
    		boolean iszh = "zh-CN".equals(RequestContext.get().getLang().getLangTag());
    		//yyyy-MM-dd
    		if(format == 14){
    			return cellValue;
    		} else if(format == 31) {
    			//yyyy年MM月dd日
    			String[] split = cellValue.split("-");
    			if(split.length >= 3){
    				if(iszh){
    					return String.format(ResManager.loadKDString("%1$s年%2$s月%3$s日",
    							"ReportListPlugin_120", "fi-bcm-formplugin", new Object[0]),split[0],split[1],split[2]);
    				} else {
    					return cellValue;
    				}
    			} else {
    				return cell.getNumericCellValue();
    			}
    		} else if(format == 57) {
    			String[] split = cellValue.split("-");
    			if(split.length >= 2){
    				if(iszh){
    					return String.format(ResManager.loadKDString("%1$s年%2$s月",
    							"ReportListPlugin_119", "fi-bcm-formplugin", new Object[0]),split[0],split[1]);
    				} else {
    					return cellValue;
    				}
    			} else {
    				return cell.getNumericCellValue();
    			}
    		} else if(format == 58) {
    			String[] split = cellValue.split("-");
    			if(split.length >= 3){
    				if(iszh){
    					return String.format(ResManager.loadKDString("%1$s月%2$s日",
    							"ReportListPlugin_118", "fi-bcm-formplugin", new Object[0]),split[1],split[2]);
    				} else {
    					return cellValue;
    				}
    			} else {
    				return cell.getNumericCellValue();
    			}
    		}
    	}
        return cell.getNumericCellValue();
    }

	/**
	 * Clears the previous highlight, then reads param 0 and 1 as selected rows and columns and
	 * param 2 as a map from "row#col" keys to lists whose first element is a target "row#col".
	 * Each selected pair found in the map has its target painted with bkc #00ff00. Example: rows
	 * [2], cols [5] and map {"2#5": ["7#1"]} paint (7,1) and cache rows [7], cols [1].
	 */
	@Override
	public void dealMsg(CommandParam command) {
		blackPreLight();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), JQREPORT);
		invoker.setBatch(true);
		List<Object> param = command.getParam();
		List<Integer> selRows = (List<Integer>) param.get(0);
		List<Integer> selCols = (List<Integer>) param.get(1);
		List<Integer> newSelRows = new ArrayList<>();
		List<Integer> newSelCols = new ArrayList<>();

		Map<String, Object> dataCacheMap = (Map<String, Object>) param.get(2);
		HashMap<String, Object> styleMap = new HashMap<>();
		styleMap.put("bkc", "#00ff00");
		String key = null;
		for (int i=0;i< selRows.size();i++) {
			for (int j = 0; j < selCols.size(); j++) {
				key = selRows.get(i) + KEY_SPLIT + selCols.get(j);
				if (dataCacheMap.containsKey(key)) {
					List<Object> objList = (List) dataCacheMap.get(key);
					String locationStr = (String) objList.get(0);
					String[] split = locationStr.split(KEY_SPLIT);
					Integer newSelRow = Integer.valueOf(split[0]);
					newSelRows.add(newSelRow);
					Integer newSelCol = Integer.valueOf(split[1]);
					newSelCols.add(newSelCol);
					invoker.setStyle(newSelRow, newSelCol,1,1,styleMap);
				}
			}
		}
		invoker.startToInvoke();
		// Targets are cached as two parallel lists; blackPreLight later resets their full cross
		// product.
		this.getPageCache().put(JQLIGHT_ROWS, JSONObject.toJSONString(newSelRows));
		this.getPageCache().put(JQLIGHT_COLS, JSONObject.toJSONString(newSelCols));
	}

	/**
	 * Groups column j by its POI width divided by 35 and truncated, so 3500 gives 100.
	 */
	private void getColWidth(Sheet sheet, int j, Map<Integer, List<Integer>> colWidthMap) {
		int columnWidth = sheet.getColumnWidth(j);
		Double colWidthD = columnWidth / 35.0;
		colWidthMap.computeIfAbsent(colWidthD.intValue(), k -> new ArrayList<>()).add(j);
	}

	/**
	 * Groups row i by its POI height divided by 10 minus 5, truncated toward zero, so 300 gives
	 * 25.
	 */
	private void getRowHeight(Sheet sheet, int i, Map<Integer, List<Integer>> rowHeightMap) {
		Row row = sheet.getRow(i);
		if (row == null) {
			return;
		}
		short height = row.getHeight();
		Double heightReal = height / 10.0-5.0;
		rowHeightMap.computeIfAbsent(heightReal.intValue(), list -> new ArrayList<>()).add(i);
	}

	/**
	 * Builds the client style map: ha and va from the POI alignments, a thin black border list
	 * when any side has a border, a font string, and bkc #BFBFBF when a fill color other than
	 * "0:0:0" or "FFFFFFFF" is found. Example: an HSSF font index of 27 gives "2pt Arial", and 25
	 * yields 0, which is replaced by -1.
	 */
	private Map<String, Object> getCellStyle(CellBase cell) {
		Map<String, Object> styleMap = new HashMap<>();
		CellStyle cellStyle = cell.getCellStyle();
		HorizontalAlignment alignment = cellStyle.getAlignment();
		VerticalAlignment verticalAlignment = cellStyle.getVerticalAlignment();

		//jq 没有break下枚举 所以这里要这么做,保持减1和他们对齐枚举顺序
		//f  "50pt Arial"
		//ha 0 默认 1 靠左 2 居中 3 靠右
		//va  0,1,2,3  三个 上 中 下
		styleMap.put("ha",alignment.getCode()-1);
		styleMap.put("va",verticalAlignment.ordinal());

		BorderStyle borderBottom = cellStyle.getBorderBottom();
		BorderStyle borderLeft = cellStyle.getBorderLeft();
		BorderStyle borderTop = cellStyle.getBorderTop();
		BorderStyle borderRight = cellStyle.getBorderRight();

		Map<String,Object> bl=new HashMap<>();
		if((!BorderStyle.NONE.equals(borderBottom)) || (!BorderStyle.NONE.equals(borderLeft)) || (!BorderStyle.NONE.equals(borderTop)) || (!BorderStyle.NONE.equals(borderRight)) ) {
			bl.put("blc", Lists.newArrayList("black"));
			bl.put("bls", Lists.newArrayList("thin"));
			styleMap.put("bl",bl);
		}

		String backgroundColor = null;
		int fontIndex = cellStyle.getFontIndexAsInt();
		if (cell instanceof HSSFCell) {
			HSSFCellStyle hsscellStyle = ((HSSFCell)cell).getCellStyle();
			// The HSSF background color is read first, with the foreground color used only when
			// its hex string is null.
			backgroundColor = hsscellStyle.getFillBackgroundColorColor().getHexString();
			if (backgroundColor == null) {
				backgroundColor = hsscellStyle.getFillForegroundColorColor() ==null ? null :hsscellStyle.getFillForegroundColorColor().getHexString();
			}
			fontIndex = fontIndex - 25;
			fontIndex = fontIndex == 0 ? -1:fontIndex;
			styleMap.put("f", fontIndex+"pt Arial");
		} else if (cell instanceof XSSFCell) {
			XSSFCellStyle xsscellStyle = ((XSSFCell) cell).getCellStyle();
			backgroundColor = xsscellStyle.getFillBackgroundColorColor() == null ? null : xsscellStyle.getFillBackgroundColorColor().getARGBHex();
			if (backgroundColor == null) {
				backgroundColor = xsscellStyle.getFillForegroundColorColor() == null ? null : xsscellStyle.getFillForegroundColorColor().getARGBHex();
			}
			// POI reports XSSF font height in twentieths of a point, so 220 gives "11pt" followed
			// by the font name.
			fontIndex = xsscellStyle.getFont().getFontHeight()/20;
			styleMap.put("f", fontIndex+"pt "+xsscellStyle.getFont().getFontName());
		}

		if (!"0:0:0".equals(backgroundColor) && backgroundColor != null && !"FFFFFFFF".equals(backgroundColor)) {
			styleMap.put("bkc", "#BFBFBF");
		}
		return styleMap;
	}

	/**
	 * Returns the spans of the first merged region containing the cell, for example rows 2 to 3
	 * and columns 1 to 4 give rowSpan 2 and colSpan 4; the region is then removed, so its other
	 * cells get no span. Returns null when no region contains the cell.
	 */
	private JSONObject getRowColSpan(Cell cell, List<CellRangeAddress> mergedRegions) {

		JSONObject rowColSpan = null;

		for (CellRangeAddress cellRangeAddress : mergedRegions) {
			if (cellRangeAddress.isInRange(cell)) {
				rowColSpan = new JSONObject();
				rowColSpan.put(ROWSPAN, cellRangeAddress.getLastRow() - cellRangeAddress.getFirstRow() + 1);
				rowColSpan.put(COLSPAN, cellRangeAddress.getLastColumn() - cellRangeAddress.getFirstColumn() + 1);
				mergedRegions.remove(cellRangeAddress); //只需要判断一种即可,不需要在继续判断,可以提高效率
				return rowColSpan;
			}
		}
		return rowColSpan;
	}
	
	// 初始的单表空白JSON,行列数取当前rowNum/colNum
	private String getInitSpreadJson() {
		return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\""+rowNum+"\",\"columnCount\":\""+colNum+"\",\"data\": {\"dataTable\": {}}}}}"; 
	}

	/**
	 * Lazily restores the model from KEY_SPREAD_MODEL in the page cache, or creates and caches an
	 * empty one when nothing is stored; later calls return the same instance.
	 */
	@Override
	public SpreadManager getSpreadModel() {
		if (this.spread == null) {
			String schema = this.getPageCache().get("KEY_SPREAD_MODEL");
			if (StringUtils.isNotEmpty(schema)) {
				this.spread = JsonSerializerUtil.toSpreadManager(schema);
			} else {
				buildSpread();
			}
		}
		return this.spread;
	}

	/**
	 * Replaces any current model with an empty one and caches it at once; both render paths call
	 * it before writing values and cache again at the end, so the page cache ends up holding the
	 * filled model.
	 */
	private void buildSpread() {
		this.spread = new SpreadManager(JQREPORT_SPREAD, null);
		//保留规划好的数据结构,以便下次使用
		cacheSpreadModel(this.spread);
	}

	/**
	 * Serializes the whole model under KEY_SPREAD_MODEL, the key that getSpreadModel reads back.
	 */
	@Override
	public void cacheSpreadModel(SpreadManager sm) {
		this.getPageCache().put("KEY_SPREAD_MODEL", JsonSerializerUtil.toJson(sm));
	}

}
