/*
 * Turns a working-paper template sheet held by a SpreadManager into a query layout. Template
 * columns are split into debit and credit pairs and copied once per effective child organization,
 * and the sheet gains extra columns plus an organization row under the column header. initSMForWp
 * runs a fixed sequence: formulas and merged spans are captured at template coordinates first,
 * then columns and the row are inserted, and later steps rebuild headers, formulas, spans and
 * styles at the shifted positions. Steps share state through changMap and commonFilterMap. With a
 * plugin each change is also sent to the client sheet; without one, merges are left in changMap.
 */
package kd.fi.bcm.formplugin.workingpaper.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 常用查询帮助类
 *
 */
public class WorkPaperQueryHelper {

	/**
	 * Looks up the first member of userObject whose dimension number equals dimNum and builds the
	 * header attribute map from that member's cached tree node in the model. An empty list, no
	 * matching dimension, or a number unknown in the model all yield an empty map, which
	 * fillHeaderFromCell treats as nothing to add.
	 */
	public static Map<String,Object> getHeadMap(List<IDimMember> userObject, String dimNum, String modelNum){
		if(CollectionUtils.isNotEmpty(userObject)){
			Optional<IDimMember> optional = userObject.stream().filter(d -> d.getDimension().getNumber().equals(dimNum)).findFirst();
			if(optional.isPresent()){
				String memNum = optional.get().getNumber();
				IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNum, memNum);
				// NotFoundTreeNode is a shared sentinel returned by the cache, so it is compared
				// by identity rather than checked for null.
				if(node != IDNumberTreeNode.NotFoundTreeNode){
					return MDQADataQueryHelper.getHeadMap(node,new HashMap<>(16));
				}
			}
		}
		return new HashMap<>(16);
	}

	/**
	 * Suffix that plugin.getCacheKey turns into a per-page cache key; cacheColumnList writes the
	 * expanded columns under it and getNewColumnList reads them back.
	 */
	private static final String COLUMN_LIST = "column_list";
	private static final String SIMPLE_NAME = "simplename";

	/**
	 * Keys of changMap entries. maxRow and maxcol hold the last row and column index of sheet 0;
	 * effCells lists header-area cells to blank and merge; spans and spansValues hold the
	 * template's merged ranges and the top-left content of each; formulas holds Excel-only
	 * formulas grouped by column.
	 */
	private static final String KEY_MAXROW = "maxRow";
	private static final String KEY_MAXCOL = "maxcol";
	private static final String KEY_EFFCELLS = "effCells";
	private static final String KEY_SPANS = "spans";
	private static final String KEY_SPANS_VALUES = "spansValues";
	private static final String KEY_FORMULAS = "formulas";

	/**
	 * Holds the serialized template column list from getColumList until the end of initSMForWp,
	 * which removes it once the formulas are rebuilt.
	 */
	private static final String KEY_TEMPLATE_COLUMN="template_column";

	/**
	 * 底稿编号
	 */
	protected String spreadKey;
	/**
	 * 模版
	 */
	protected TemplateModel template;
	/**
	 * 表格管理器
	 */
	protected SpreadManager sm;
	/**
	 * 上下文公有参数
	 */
	protected Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
	/**
	 * 底稿插件
	 */
	protected WorkPaperQueryAnalysisPlugin plugin;
	/**
	 * 组织的显示类型
	 */
	protected DimensionMemberDisplayTypeEnum orgDisplayType;
	/**
	 * 行列维度的显示类型
	 */
	protected DimensionMemberDisplayTypeEnum rowColDimensionDisplayType;

	/**
	 * Shared result and scratch map for all steps; getSpreadJsonChange hands it to callers, and
	 * without a plugin it also carries the merge list under the setSpan key.
	 */
	private Map<String,Object> changMap = new HashMap<>(8);

	/**
	 * Columns after debit/credit splitting and organization expansion; null until set or reloaded
	 * from the page cache.
	 */
	private List<Column> newColumnList;
	/**
	 * Bounds of the template area before any column or row is inserted, set by getAreaRange(List);
	 * its end column marks where columns further right must be shifted by the number of added
	 * columns.
	 */
	private RangeModel tempRangeModel;

	/**
	 * When a plugin is given, initCommonFilterMap reads the plugin's page cache and sm's page
	 * domain, so both fields are assigned before it runs; initRowColDimensionDisplayType then
	 * reads the display mode stored on sheet 0.
	 */
	public WorkPaperQueryHelper(WorkPaperQueryAnalysisPlugin plugin, String spreadKey, TemplateModel template,
			SpreadManager sm) {
		this.plugin = plugin;
		this.spreadKey = spreadKey;
		this.template = template;
		this.sm = sm;
		initCommonFilterMap(null);
		initRowColDimensionDisplayType();
	}

	public TemplateModel getTemplate() {
		return template;
	}

	public SpreadManager getSm() {
		return sm;
	}

	public RangeModel getTempRangeModel() {
		return tempRangeModel;
	}

	public void setTempRangeModel(RangeModel tempRangeModel) {
		this.tempRangeModel = tempRangeModel;
	}

	/**
	 * Deserializes the stored bytes on every call, so each caller gets its own column objects and
	 * may change them without affecting the stored copy; returns an empty list when nothing is
	 * stored.
	 */
	public List<Column> getTemplateColumnList(){
		if(changMap.get(KEY_TEMPLATE_COLUMN)!=null){
			return (List<Column>) ObjectSerialUtil.deSerializedBytes(changMap.get(KEY_TEMPLATE_COLUMN).toString());
		}
		return new ArrayList<>(16);
	}

	/**
	 * A null or empty list is ignored, leaving any earlier stored list in place.
	 */
	public void setTemplateColumnList(List<Column> columnList){
		if(columnList!=null && !columnList.isEmpty()){
			changMap.put(KEY_TEMPLATE_COLUMN, ObjectSerialUtil.toByteSerialized(columnList));
		}
	}

	/**
	 * Lazily reloads the column list from the page cache on first use; returns null when there is
	 * no plugin and no list has been set, or when the cache has no entry.
	 */
	public List<Column> getNewColumnList() {
		if(newColumnList==null&&plugin!=null){
			String cacheKey = plugin.getCacheKey(COLUMN_LIST);
			if(StringUtils.isNotEmpty(plugin.getPageCache().get(cacheKey))){
				newColumnList = (List<Column>) SerializationUtils.deSerializeFromBase64(plugin.getPageCache().get(cacheKey));
			}
		}
		return newColumnList;
	}

	public final void setNewColumnList(List<Column> newColumnList) {
		this.newColumnList = newColumnList;
	}

	public Map<String, Object> getSpreadJsonChange() {
		return changMap;
	}

	/**
	 * Maps the wb_showType user object of sheet 0 to a display type. An unrecognised value falls
	 * back to number and name; when the object is absent the field stays null and the getter
	 * defaults it to number and name.
	 */
	private void initRowColDimensionDisplayType(){
		if(sm!=null){
			Object wbShowType = sm.getBook().getSheet(0).getUserObject("wb_showType");
			if(wbShowType!=null){
				String showType = wbShowType.toString();
				switch (showType){
					case "btn_row_number":
						setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBER);
						break;
					case "btn_row_numname":
						setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBERANDNAME);
						break;
					case "btn_row_name":
						setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NAME);
						break;
					default:
						setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBERANDNAME);
				}
			}
		}
	}

	/**
	 * Builds the context map from entity sign to member number and id. The model comes from the
	 * page cache, then the report's common parameters, then the page-domain members of the sheet
	 * filter, and last the consolidation scheme from the form parameters. A later write for the
	 * same sign replaces an earlier one, so page-domain members win over common parameters.
	 * Without a plugin the given map, or a new empty one, is stored unchanged.
	 */
	public final void initCommonFilterMap(Map<String, Pair<String, Long>> commonFilterMap) {
		if (null == commonFilterMap) {
			commonFilterMap = new HashMap<>(16);
		}
		if (plugin != null) {
			Long modelId = LongUtil.toLong(plugin.getPageCache().get("KEY_MODEL_ID"));
			String modelNumber = MemberReader.findModelNumberById(modelId);
			commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, modelId));
			for (Map.Entry<DimTypesEnum, Object> entry : plugin.getCurrentReportCommonParam("id").entrySet()) {
				String dimNum = entry.getKey().getNumber();
				IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNumber, dimNum, (Long) entry.getValue());
				if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
					String number = treeNode.getNumber();
					// Entity members are stored in their parent_son number form; other dimensions
					// keep the plain number.
					if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
						number = treeNode.getParent_SonNumber();
					}
					commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(dimNum), Pair.onePair(number, treeNode.getId()));
				}
			}
			// Page members are resolved by number; a member unknown in the model is skipped and
			// does not clear an earlier entry.
			for (IDimMember p : sm.getFilter().getPageDomain().getAllMembers()) {
				String number = p.getNumber();
				String dimNum = p.getDimension().getNumber();
				IDNumberTreeNode treeNode = BcmThreadCache.findMemberByNum(modelNumber, dimNum, number);
				if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
					commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(dimNum), Pair.onePair(number, treeNode.getId()));
				}
			}
			commonFilterMap.put("bcm_cslscheme", Pair.onePair(plugin.getFormCustomParam("schemeNum", ""), plugin.getFormCustomParam("schemeId",0L)));
			this.commonFilterMap = commonFilterMap;
		} else {
			this.commonFilterMap = commonFilterMap;
		}
	}

	/**
	 * Returns 0 when the sign has no entry; getEntityNumber below returns an empty string in the
	 * same case.
	 */
	private Long getEntityId(String entitySign) {
		Long id = 0L;
		if (commonFilterMap != null) {
			Pair<String, Long> pair = commonFilterMap.get(entitySign);
			if (pair != null) {
				id = pair.p2;
			}
		}
		return id;
	}

	private String getEntityNumber(String entitySign) {
		String number = "";
		if (commonFilterMap != null) {
			Pair<String, Long> pair = commonFilterMap.get(entitySign);
			if (pair != null) {
				number = pair.p1;
			}
		}
		return number;
	}

	/**
	 * Collects the columns flagged for debit/credit display, keyed by column index; a later column
	 * with the same index replaces an earlier one.
	 */
	public Map<Integer, Column> filterDebitCreditColumn(List<Column> columnList){
		Map<Integer, Column> columnMap = new HashMap<>(16);
		if(CollectionUtils.isNotEmpty(columnList)){
			for(int i=0; i<columnList.size(); i++) {
				Column column = columnList.get(i);
				if (column.getLoanShow()) {
					columnMap.put(column.getColIndex(), column);
				}
			}
		}
		return columnMap;
	}

	//处理借贷列
	public void handleDebitCreditColum() {
		// For every debit/credit column, walks the data rows of that column, finds each cell's
		// account and blanks or keeps the value by the account's balance direction. The account
		// comes from the page domain when the account dimension is there; otherwise from the row
		// header at the cell's row, or, when the row header has no account dimension, from the
		// column header at the cell's column.
		Map<Integer, Column> columnMap = filterDebitCreditColumn(getNewColumnList());
		if(MapUtils.isNotEmpty(columnMap)) {

			//查询区域
			RangeModel rangeModel = getAreaRangeModel();
			//先判断是否是关键维度
			List<IDimension> pageDomain = sm.getFilter().getPageDomain().getDimensions();
			List<IDimMember> pageDimMembers = sm.getFilter().getPageDomain().getAllMembers();
			Set<String> pageDims = pageDomain.stream().map(o -> o.getNumber()).collect(Collectors.toSet());
			String accountNumber = null;
			boolean isRow = true;
			Header header = null;
			Sheet sheet = sm.getBook().getSheet(0);
			// With the account fixed in the page domain, one account number serves every cell and
			// header stays null, which tells the cell loop to skip the header lookup.
			if(pageDims.contains(DimEntityNumEnum.ACCOUNT.getNumber())){
				//科目在公有三维中，直接取出科目
				for (IDimMember pageDimMember : pageDimMembers) {
					if (pageDimMember.getDimension().getNumber().equals(DimEntityNumEnum.ACCOUNT.getNumber())) {
						accountNumber = pageDimMember.getNumber();
						break;
					}
				}
			}else {
				//科目在行或者列上，取出所有的科目
				header = sheet.getRowHeader();
				isRow = header.getDimNums().contains(DimTypesEnum.ACCOUNT.getNumber());
				if (!isRow) {
					header = sheet.getColHeader();
				}
			}
			String modelNum = this.getEntityNumber("bcm_model");
			// Effectively final copies so the lambdas below can use them.
			Header finalHeader = header;
			boolean finalIsRow = isRow;
			String finalAccountNumber = accountNumber;
			columnMap.forEach((k, v) -> {
				// Only rows y_start to y_end of column k are visited; cells the iterator passes as
				// null are skipped.
				sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), k, k, cell -> {
					if (cell == null) {
						return;
					}
					String memberNum = finalAccountNumber;
					if(finalHeader != null) {
						HeadObject headObject = finalHeader.get(finalIsRow ? cell.getRow() : cell.getCol(), false);
						if (headObject != null) {
							memberNum = headObject.getMemberNum(DimTypesEnum.ACCOUNT.getNumber());
						}
					}
					if (StringUtils.isNotEmpty(memberNum)) {
						IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.ACCOUNT.getNumber(), memberNum);
						if (node != IDNumberTreeNode.NotFoundTreeNode) {
							handleDebitCreditCell(cell, (String) node.getProperty("drcrdirect"), v.getDebitCredit());
						}
					}
				});
			});
		}
	}

	/**
	 * Keeps or blanks one cell by the account's drcrdirect property and the column side, where "0"
	 * is the debit column and "1" the credit column. A null value is left alone; a BigDecimal or
	 * numeric string is kept as a BigDecimal, and other value types are taken as zero. No
	 * direction blanks the cell; debit-positive keeps it only under debit, credit-positive only
	 * under credit. Example: a debit-positive account holding 100 shows 100 under debit and blank
	 * under credit. A direction matching none of the three leaves the cell unchanged.
	 */
	private void handleDebitCreditCell(Cell cell, String drcrdirect, String debitCredit){
		BigDecimal value = BigDecimal.ZERO;
		if(cell.getValue() != null) {
			if (cell.getValue() instanceof BigDecimal) {
				value = (BigDecimal) cell.getValue();
			} else if (cell.getValue() instanceof String) {
				value = new BigDecimal((String) cell.getValue());
			}
		}else {
			return;
		}
		if(DrCRDirectEnum.NONE.getOIndex().equals(drcrdirect)) {
			cell.setValue(null);
		}else if(DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(drcrdirect)){
			if("0".equals(debitCredit)){
				cell.setValue(value);
			}else if("1".equals(debitCredit)){
				cell.setValue(null);
			}
		}else if(DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.getOIndex().equals(drcrdirect)){
			if("0".equals(debitCredit)){
				cell.setValue(null);
			}else if("1".equals(debitCredit)){
				cell.setValue(value);
			}
		}
	}

	/**
	 * Falls back to a RangeModel built from "A1" when no area position exists, so callers always
	 * get a non-null model.
	 */
	private RangeModel getAreaRangeModel(){
		RangeModel rangeModel = new RangeModel("A1");
		Pair<Point, Point> pair = getAreaRange();
		if(pair!=null && pair.p1!=null && pair.p2!=null){
			rangeModel.setX_start(pair.p1.x);
			rangeModel.setY_start(pair.p1.y);
			rangeModel.setX_end(pair.p2.x);
			rangeModel.setY_end(pair.p2.y);
		}
		return rangeModel;
	}

	/**
	 * Combines all area positions: the start is the start point with the smallest row, the end is
	 * the end point with the largest row, each keeping its own column, and on ties the first one
	 * wins. Example: B3:F10 and B12:F20 give B3 and F20. With no positions both points are null.
	 */
	private Pair<Point, Point> getAreaRange() {
		Point startPoint = null;
		Point endPoint = null;
		for (PositionInfo ps : this.sm.getAreaManager().getPostionInfoSet()) {
			String areaRange = ps.getAreaRange();
			String[] split = areaRange.split(":");
			Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
			Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
			if (startPoint != null && endPoint != null) {
				if (startPoint.y > currentStartPoint.y) {
					startPoint = currentStartPoint;
				}
				if (endPoint.y < currentEndPoint.y) {
					endPoint = currentEndPoint;
				}
			} else {
				startPoint = currentStartPoint;
				endPoint = currentEndPoint;
			}

		}
		return Pair.onePair(startPoint, endPoint);
	}

	/**
	 * Stores the columns as Base64 so a later request can rebuild them through getNewColumnList.
	 */
	private void cacheColumnList(List<Column> columnList) {
		if (plugin != null) {
			plugin.getPageCache().put(plugin.getCacheKey(COLUMN_LIST), SerializationUtils.serializeToBase64(columnList));
		}
	}


    /**
     * Reads the template columns stored on sheet 0, splits debit/credit columns and stores a copy
     * as the template column list. Each call deserializes afresh, so the result does not reflect
     * columns changed by earlier steps.
     */
    private List<Column> getColumList() {
        if (this.sm != null) {
            List<Column> columnList = (List<Column>) SerializationUtils.deSerializeFromBase64((String) this.sm.getBook().getSheet(0).getUserObject(COLUMN_LIST));
            columnList = addDebitCreditColum(columnList);
			setTemplateColumnList(columnList);
			return columnList;
        }
        return new ArrayList<>(16);
    }

    /**
     * Maps the id of the node and of each direct child to its tree node; used as the organization
     * cache when building column headers and querying simple names.
     */
    private Map<Long, IDNumberTreeNode> getIdToIDNumberTreeNodeMap(IDNumberTreeNode node) {
        Map<Long, IDNumberTreeNode> map = new HashMap<>(16);
        map.put(node.getId(), node);
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            node.getChildren().forEach(c -> {
                IDNumberTreeNode node1 = map.put(c.getId(), c);
            });
        }
        return map;
    }

	/**
	 * 初始化数据
	 */
	public void initSMForWp(){
		// The current organization and model ids come from commonFilterMap, so they resolve only
		// when initCommonFilterMap ran with a plugin.
		Long orgId = getEntityId("bcm_entitymembertree");
		Long modelId = getEntityId("bcm_model");
		IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), orgId);
		if (node == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(
					ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10", "fi-bcm-formplugin", new Object[0]));
		}
		// Children effective in the selected scenario, year and period, or the organization itself
		// when it has no children; an empty result stops the build.
		List<IDNumberTreeNode> nodes = filterCancelMergeDataByUnitOrg(node);
		if(CollectionUtils.isEmpty(nodes)){
			throw new KDBizException(ResManager.loadKDString("当前组织在所选财年期间未生效。", "WorkPaperQueryUnit_1",
					"fi-bcm-formplugin", new Object[0]));
		}
		// Reading the columns also stores the template column list that initEffCells and
		// fillFormula use; the template area computed next also sets tempRangeModel.
		List<Column> columnList = getColumList();
		Pair<Point, Point> areaRange = getAreaRange(this.template.getAreaRangeEntries());
        Map<Long, IDNumberTreeNode> orgCache =getIdToIDNumberTreeNodeMap(node);
        // Nothing is changed when the template has no columns or no area.
        if (!columnList.isEmpty() && areaRange != null && areaRange.p1 != null) {
			// Formulas and merged spans are captured first, while cells still sit at template
			// coordinates; the inserts that follow shift them.
			initEffCells(areaRange);
			collectTemplateSpans();
			// Organization expansion inserts the extra columns and widens the area; the area's
			// first column is passed as startRow, and column indexes are renumbered from it.
			fillOrgToColumList(columnList, node, nodes, areaRange.p1.x);
			fillCurrency(columnList);
			this.setNewColumnList(columnList);
			cacheColumnList(columnList);
			fillColDimensionEntryExt(this.template);
			// Headers are rebuilt before the organization row is inserted, using the area rows as
			// they stand at this point.
			swichHeaderMode(columnList, orgCache);
			// Inserts the organization row, then moves the area down one row; every later step
			// reads the shifted area, with the column header two rows and the organization row one
			// row above the first data row.
			inserRowForOrg(areaRange.p1);
			adjustDataRange(true);
			showDiplayType();
			dealPlusCell();
			fillFormula(columnList);
			modifyOrgRowStyle();
			// Stored as the last index, one less than the count.
			this.changMap.put(KEY_MAXROW, this.sm.getBook().getSheet(0).getMaxRowCount() - 1);
			this.changMap.put(KEY_MAXCOL, this.sm.getBook().getSheet(0).getMaxColumnCount() - 1);
			// mergeRowDimCell must run before mergeFormulaAndValueCell, since without a plugin it
			// creates the setSpan list the latter appends to.
			mergeRowDimCell();
			mergeFormulaAndValueCell();
			modifyStyle();
			setColDimMemToSpreadManager(columnList);
			// The template columns and captured formulas are only needed during this build and are
			// dropped from changMap.
			changMap.remove(KEY_TEMPLATE_COLUMN);
			changMap.remove(KEY_FORMULAS);
        }
	}

    /**
     * Groups the non-formula columns by number, so the organization copies of one template column
     * fall into one group, and records per group each dimension's member numbers; whenever the
     * member Process appears, Rpt is added beside it. The list is stored on sheet 0 only when some
     * group exists, and its order follows the HashMap, not the column order.
     */
    private void setColDimMemToSpreadManager(List<Column> columnList){
        List<Map<String, Set<String>>> mapList = new ArrayList<>(16);
        Map<String, List<Column>> columnMap = new HashMap<>(16);
		columnList.forEach(column -> {
			if (!column.hasFormula()) {
				String columnNumber =column.getNumber();
				if (columnMap.get(columnNumber) == null) {
                    columnMap.put(columnNumber, new ArrayList<>(16));
                }
                List<Column> columns = columnMap.get(columnNumber);
                columns.add(column);
			}
		});
		columnMap.forEach((k, v) -> {
            Map<String, Set<String>> map = new HashMap<>(16);
            v.forEach(column -> {
				column.getAllDimensionMemberPair().forEach(pair -> {
					Member m = pair.p2;
					String dimNum = pair.p1.getNumber();
					if (map.get(dimNum) == null) {
						map.put(dimNum, new HashSet<>(16));
					}
					Set<String> memberSets = map.get(dimNum);
					memberSets.add(m.getNumber());
					if ("Process".equals(m.getNumber())) {
						memberSets.add("Rpt");
					}
				});
			});
            mapList.add(map);
        });
        if (!mapList.isEmpty()) {
            this.sm.getBook().getSheet(0).putUserObject("colDimMemListforolap", ObjectSerialUtil.toByteSerialized(mapList));
        }
    }

	/**
	 * Scans every cell of sheet 0 against the template area. A newrptinfo formula (any letter
	 * case) in area columns above the header row or below the area, or on the header row outside
	 * the row-dimension and data columns, is queued in effCells to be blanked and later merged.
	 * Otherwise an Excel-only formula outside the area, or on a row from getCanSetFormulDataArea,
	 * is cut from its cell and saved under its column index.
	 */
	private void initEffCells(Pair<Point, Point> areaRange) {
 		Point startPoint = areaRange.p1;
 		Point endPoint = areaRange.p2;
		List<Map<String, Object>> effCells = new ArrayList<>(16);
		Map<String, List<Map<String, Object>>> formulaMap = new HashMap<>(16);
		int rowDimSize = this.template.getAreaRangeEntries().get(0).getRowDimEntries().size();
		//区域间不可填和行单元格的公式以及excel公式
		Set<Integer> set = getCanSetFormulDataArea();
		this.getSm().getBook().getSheet(0).iteratorCells(cell -> {
			int row = cell.getRow();
			int col = cell.getCol();
			boolean isNeed = false;
			// Rows above the header row or below the area, within the area's columns.
			if ((row < startPoint.y - 1 || row > endPoint.y) && col >= startPoint.x && col <= endPoint.x) {
				isNeed = true;
			}
			// The header row itself, left of the row-dimension columns or right of the area.
			if (row == startPoint.y - 1 && (col < startPoint.x - rowDimSize || col > endPoint.x)) {
				isNeed = true;
			}
			String formula = cell.getFormula();
			if (StringUtils.isNotEmpty(formula)) {
				if (isNeed && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
					effCells.add(SpreadEasyInvoker.packedUpdateCellMap(row, col, (String) null));
				}else if (!new RangeModel(startPoint.x, endPoint.x, startPoint.y, endPoint.y).checkIsInArea(cell) || set.contains(row)) {
					if (TempFormulaUtil.checkIsOnlyExcel(formula)) {
						String sign = Integer.toString(col);
						if (formulaMap.get(sign) == null) {
							formulaMap.put(sign, new ArrayList<>());
						}
						List<Map<String, Object>> mapList = formulaMap.get(sign);
						mapList.add(SpreadEasyInvoker.packedFormulaCellMap(row, col, formula));
						// The formula leaves the cell here and fillFormula writes it back at its
						// new position.
						cell.setFormula(null);
					}
				}
			}
		});
		// Formulas of area columns are re-keyed from the column index to the template column
		// number at the same offset, so fillFormula can find them after columns move; with the
		// area starting at column 3, the entry for column 4 moves to the number of template column
		// 1. Columns outside the area keep their index as key.
		List<Column> columnList = getTemplateColumnList();
		int index = 0;
		for(int x = startPoint.x; x <= endPoint.x; x++){
			String sign = Integer.toString(x);
			if(formulaMap.get(sign)!=null){
				List<Map<String, Object>> maps = formulaMap.remove(sign);
				if(columnList.size()>index){
					sign = columnList.get(index).getNumber();
					formulaMap.put(sign, maps);
				}
			}
			index++;
		}

		this.changMap.put(KEY_EFFCELLS, effCells);
		this.changMap.put(KEY_FORMULAS, formulaMap);
	}


	/**
	 * Row indexes whose formulas are saved and moved even though they lie inside the data area.
	 */
	private Set<Integer> getCanSetFormulDataArea() {
		return TemplateVerification.getCanSetFormulDataArea(getTemplate(),getSm());
	}


	/**
	 * Chooses which queued cells are merged and how. A cell in a column that received inserted
	 * copies spans that column plus its copies, so V becomes copies + 1; otherwise a cell on the
	 * header row spans two rows, covering the new organization row. The V entry is reused to carry
	 * this count, and cells matching neither case are dropped.
	 */
	private List<Map<String, Object>> filterNeedCells(List<Map<String, Object>> effCells, Map<Integer, Integer> mergeRegions, Integer inserRows) {
		List<Map<String, Object>> needMergeCells = new ArrayList<>(16);
		effCells.forEach(map -> {
			Integer col = this.getValueForSign(map, "col");
			Integer row = this.getValueForSign(map, "row");
			if (mergeRegions.containsKey(col)) {
				map.put(SpreadProperties.UpdataValueMethod.V.k(), mergeRegions.get(col) + 1);
				map.put("isRow", false);
				map.put("orignCol", col);
				needMergeCells.add(map);
			} else if (inserRows.equals(row)) {
				map.put(SpreadProperties.UpdataValueMethod.V.k(), 2);
				map.put("isRow", true);
				needMergeCells.add(map);
			}
		});
		return needMergeCells;
	}


	/**
	 * Moves each queued cell to its position after the inserts: rows below the inserted row go
	 * down by one, and the column goes right once for every inserted column with a smaller
	 * original index. Example: original column 7 with copyCols [4, 4, 6] becomes 10. Row cells
	 * then span 2 rows by 1 column, column cells 1 row by V columns.
	 */
	private void prepareDataForMergeCell(SpreadEasyInvoker invoker, List<CellRangeAddress> cellRangeAddresses, List<Map<String, Object>> needMergeCells, List<Integer> copyCols, int inserRows) {
		if (!needMergeCells.isEmpty()) {
			List<Map<String, Integer>> spans = new ArrayList<>(16);
			if(this.changMap.get(KEY_SPANS)!=null) {
				spans = (List) this.changMap.get(KEY_SPANS);
			}

			for (Map<String, Object> map : needMergeCells) {
				int row = this.getValueForSign(map, "row");
				int col = this.getValueForSign(map, "col");
				if (inserRows < row) {
					row++;
					map.put(SpreadProperties.UpdataValueMethod.R.k(), row);
				}

				int adjustCol = col;

				for (int i = 0; i < copyCols.size(); ++i) {
					if (copyCols.get(i) < col) {
						++adjustCol;
					}
				}

				if ((Boolean) map.get("isRow")) {
					this.dealMergerCell(invoker, row, adjustCol, 2, 1, cellRangeAddresses, spans);
				} else {
					int count = this.getValueForSign(map, "value");
					this.dealMergerCell(invoker, row, adjustCol, 1, count, cellRangeAddresses, spans);
				}
			}
		}
	}

	/**
	 * Reads the template's spread JSON (spreadJson if present, else rptSpreadJson), takes the
	 * spans of its first sheet and remembers, for each span's top-left cell on sheet 0, its
	 * formula or else its non-null value. It runs before the inserts, while these cells are still
	 * at template coordinates; updateSpans later writes the saved content into the moved cells.
	 */
	private void collectTemplateSpans(){
		if(this.template!=null&&(this.template.getSpreadJson()!=null||this.template.getRptSpreadJson()!=null)){
			String json = JsonSerializerUtil.uncompress(this.template.getSpreadJson() == null?this.template.getRptSpreadJson():this.template.getSpreadJson());
			JSONObject object = JSONObjectUtil.parseObjectOrder(json);
			JSONObject sheets = (JSONObject)object.get("sheets");
			JSONObject nsheet = (JSONObject) sheets.values().iterator().next();
			if (nsheet != null && nsheet.get(KEY_SPANS)!=null) {
				List<Map<String, Integer>> spansData = (List<Map<String, Integer>>) nsheet.get(KEY_SPANS);
				if(!spansData.isEmpty()){
					this.changMap.put(KEY_SPANS, spansData);
					Map<String,Object> spanValues = new HashMap<>(16);
					spansData.forEach(span->{
						int srow = span.get("row");
						int scol = span.get("col");
						Cell cell = this.getSm().getBook().getSheet(0).getCell(srow, scol);
						if(cell.hasFormula()){
							spanValues.put(getSpanVFSign(srow, scol, true), cell.getFormula());
						}else{
							Object value = cell.getValue();
							if(!Objects.isNull(value)) {
								spanValues.put(getSpanVFSign(srow, scol, false), value);
							}
						}
					});
					if(!spanValues.isEmpty()) {
						this.changMap.put(KEY_SPANS_VALUES, spanValues);
					}
				}
			}
		}
	}


	/**
	 * Moves the content of the range's last cell to its first, then widens the range to the
	 * bounding box of each template span it overlaps, checked in list order so growth accumulates.
	 * Example: a range at row 5, column 3, 1 by 2, overlapping a span at row 5, column 4, 2 by 2,
	 * gets rc = max(6, 7) - 5 = 2 and cc = max(5, 6) - 3 = 3. With an invoker the wrap and
	 * alignment style and the span go to the client; otherwise an inclusive CellRangeAddress is
	 * recorded.
	 */
	private void dealMergerCell(SpreadEasyInvoker invoker, int row, int col, int rc, int cc, List<CellRangeAddress> cellRangeAddresses, List<Map<String, Integer>> spans) {
		this.updateMergeCell(row, col, rc, cc);
		int srow;
		int rowCount;
		int scol;
		int adjustCol;
		if (!spans.isEmpty()) {
			for(Map<String, Integer> span : spans) {
				srow = span.get("row");
				rowCount = span.get("rowCount");
				scol = span.get("col");
				adjustCol = span.get("colCount");
				String mergeRange = this.getRangeStr(row, col, rc, cc);
				String tempMergeRange = this.getRangeStr(srow, scol, rowCount, adjustCol);
				if (ExcelUtils.isOverlap(tempMergeRange, mergeRange)) {
					rc = Math.max(row + rc, srow + rowCount) - Math.min(row, srow);
					cc = Math.max(col + cc, scol + adjustCol) - Math.min(col, scol);
					row = srow > row ? row : srow;
					col = scol > col ? col : scol;
				}
			}
		}

		if (invoker != null) {
			Map<String, Object> styleMap = new HashMap<>(16);
			styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
			styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
			invoker.setStyle(row, col, rc, cc, styleMap);
			invoker.setSpan(row, col, rc, cc);
		} else {
			cellRangeAddresses.add(new CellRangeAddress(row, row + rc - 1, col, col + cc - 1));
		}
	}

	/**
	 * Builds an inclusive A1 range from the top-left cell and the row and column counts; a 1 by 1
	 * range names the same cell twice.
	 */
	private String getRangeStr(int row, int col, int rc, int cc) {
		String start = ExcelUtils.xy2Pos(col, row);
		String end = ExcelUtils.xy2Pos(col + cc - 1, row + rc - 1);
		return start + ":" + end;
	}


	/**
	 * A formula takes precedence over a value; the last cell's content is copied to the first and
	 * then cleared in the last.
	 */
	private void updateMergeCell(int row, int col, int rc, int cc) {
		Cell cell = this.sm.getBook().getSheet(0).getCell(row, col);
		Cell oldCell = this.sm.getBook().getSheet(0).getCell(row + rc - 1, col + cc - 1);
		if (oldCell.getFormula() != null) {
			cell.setFormula(oldCell.getFormula());
			oldCell.setFormula((String) null);
		} else if (oldCell.getValue() != null) {
			cell.setValue(oldCell.getValue());
			oldCell.setValue((String) null);
		}

	}

	/**
	 * Re-applies the template spans after updateSpans has shifted them, then merges the queued
	 * header cells. It needs effCells, insertColumns and insertRows already in changMap. With a
	 * plugin every span goes to the client in one batch; otherwise the ranges are appended to the
	 * setSpan list that mergeRowDimCell left in changMap.
	 */
	private void mergeFormulaAndValueCell() {
		Map<String, Object> jsonChange = this.getSpreadJsonChange();
		List<Map<String, Object>> effCells = (List<Map<String, Object>>) jsonChange.get(KEY_EFFCELLS);
		List<CellRangeAddress> cellRangeAddresses = new ArrayList<>(16);
		List<Integer> cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
		Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
		boolean updateSpans = this.updateSpans(cols, inserRows);
		SpreadEasyInvoker invoker = null;
		if (this.plugin != null) {
			invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spreadKey);
			invoker.setBatch(true);
		}

		// Spans are re-sent only when some span moved or grew.
		if (updateSpans) {
			List<Map<String, Integer>> spans = new ArrayList<>(16);
			if(this.changMap.get(KEY_SPANS)!=null) {
				spans = (List) this.changMap.get(KEY_SPANS);
			}
			if (!spans.isEmpty()) {
				Iterator<Map<String, Integer>> spanIterator = spans.iterator();

				while (spanIterator.hasNext()) {
					Map<String, Integer> span = spanIterator.next();
					int srow = span.get("row");
					int rowCount = span.get("rowCount");
					int scol = span.get("col");
					int colCount = span.get("colCount");
					cellRangeAddresses.add(new CellRangeAddress(srow, srow + rowCount - 1, scol, scol + colCount - 1));
					if (invoker != null) {
						invoker.setSpan(srow, scol, rowCount, colCount);
					}
				}
			}
		}

		if (!effCells.isEmpty()) {
			// Counts inserted copies per original column index, so [4, 4, 6] gives 4 to 2 and 6 to
			// 1. copyCols keeps the original order for position shifting, because cols, the list
			// stored in changMap, is reversed in place here.
			Map<Integer, Integer> mergeRegions = new LinkedHashMap(cols.size());
			List<Integer> copyCols = new ArrayList<>(16);
			if (!cols.isEmpty()) {
				CollectionUtils.addAll(copyCols, new Object[cols.size()]);
				Collections.copy(copyCols, cols);
				Collections.reverse(cols);
				cols.forEach((index) -> {
					if (mergeRegions.get(index) == null) {
						mergeRegions.put(index, 0);
					}

					mergeRegions.put(index, mergeRegions.get(index) + 1);
				});
			}

			List<Map<String, Object>> needMergeCells = this.filterNeedCells(effCells, mergeRegions, inserRows);
			this.prepareDataForMergeCell(invoker, cellRangeAddresses, needMergeCells, copyCols, inserRows);
		}

		if (invoker != null) {
			invoker.startToInvoke();
		} else {
			List<CellRangeAddress> cellRangeAddressList = (List) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
			cellRangeAddressList.addAll(cellRangeAddresses);
			jsonChange.put(SpreadProperties.SetSpanMethod.SETSPAN.k(), cellRangeAddressList);
		}

		jsonChange.remove(KEY_EFFCELLS);
	}

	/**
	 * Shifts each template span for the inserted row and columns. A span starting below the
	 * inserted row moves down one; a multi-row span containing it grows by one. Each inserted
	 * column left of the span moves it right, each inside a multi-column span widens it;
	 * single-row or single-column spans never grow. Example: a span at row 4, column 2, 1 by 3,
	 * with inserted row 3 and columns [1, 3] ends at row 5, column 3, width 4. Returns whether
	 * anything changed.
	 */
	private boolean updateSpans(List<Integer> cols, Integer inserRows) {
		AtomicBoolean isUpdate = new AtomicBoolean(false);
		List<Map<String, Integer>> spans = new ArrayList<>(16);
		if(this.changMap.get(KEY_SPANS)!=null) {
			spans = (List) this.changMap.get(KEY_SPANS);
		}
		if (!spans.isEmpty()) {
			Map<String,Object> spanValues = new HashMap<>(16);
			if(this.changMap.get(KEY_SPANS_VALUES)!=null) {
				spanValues = (Map) this.changMap.get(KEY_SPANS_VALUES);
			}
			for (Map<String, Integer> span : spans) {
				int srow = span.get("row");
				int rowCount = span.get("rowCount");
				int scol = span.get("col");
				int colCount = span.get("colCount");
				String sign = this.getSpanVFSign(srow, scol, false);
				String fsign = this.getSpanVFSign(srow, scol, true);
				if (inserRows != null) {
					if (inserRows < srow) {
						span.put("row",srow+1);
						isUpdate.set(true);
					} else if (rowCount != 1 && inserRows >= srow && inserRows <= srow + rowCount - 1) {
						span.put("rowCount",rowCount+1);
						isUpdate.set(true);
					}
				}

				int adjustCol = scol;
				int adjustCount = colCount;
				if (cols != null && !cols.isEmpty()) {
					Iterator<Integer> colIterator = cols.iterator();

					while (colIterator.hasNext()) {
						Integer col = colIterator.next();
						if (col < scol) {
							++adjustCol;
							isUpdate.set(true);
						} else if (colCount != 1 && col >= scol && col <= scol + colCount - 1) {
							++adjustCount;
							isUpdate.set(true);
						}
					}

					span.put("col",adjustCol);
					span.put("colCount",adjustCount);
				}
				Cell cell1 = this.getSm().getBook().getSheet(0).getCell(span.get("row"), span.get("col"));
				// Once any span has changed the flag stays set, so this span and every span after
				// it get their saved value, or else formula, written to the top-left cell at the
				// new position.
				if(isUpdate.get()) {
					if(spanValues.get(sign)!=null){
						cell1.setValue(spanValues.get(sign));
					}else if(spanValues.get(fsign)!=null){
						cell1.setFormula(spanValues.get(fsign).toString());
					}
				}
			}
			this.changMap.put(KEY_SPANS, spans);
		}

		return isUpdate.get();
	}

	/**
	 * Key for a span's saved content: row 3, column 5 gives row:3col:5, with :formula appended for
	 * a formula.
	 */
	private String getSpanVFSign(int row,int col,boolean isFormula){
		String sign = "row:"+row+"col:"+col;
		if(isFormula){
			sign+=":formula";
		}
		return sign;
	}

	/**
	 * Maps row, col and value to the R, C and V keys of a packed cell map; any other name is used
	 * as the key itself. The entry must be present, since the cast result is unboxed to int.
	 */
	private int getValueForSign(Map<String, Object> map, String sign) {
		String key = "";
		switch(sign) {
			case "row":
				key = SpreadProperties.UpdataValueMethod.R.k();
				break;
			case "col":
				key = SpreadProperties.UpdataValueMethod.C.k();
				break;
			case "value":
				key = SpreadProperties.UpdataValueMethod.V.k();
				break;
			default:
				key = sign;
		}

		return (Integer)map.get(key);
	}



	/**
	 * Client only: wraps and aligns the column header row, two rows above the shifted area, across
	 * all columns, then fits that row's height.
	 */
	private void modifyStyle() {
		if (plugin != null) {
			Pair<Point, Point> areaRange = this.getAreaRange();
			Point startPoint = areaRange.p1;
			Map<String, Object> rangeMap = new HashMap<>(16);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startPoint.y - 2);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), this.sm.getBook().getSheet(0).getMaxColumnCount());
			List<Map<String, Object>> rangeList = new ArrayList<>(10);
			rangeList.add(rangeMap);
			Map<String, Object> styleMap = new HashMap<>(16);
			styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
			styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
			Map<String, Object> features = new HashMap<>(16);
			features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
			features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
			SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Collections.singletonList(features));
			Map<String, Object> featureMap = new HashMap<>(16);
			featureMap.put(SpreadProperties.AutoFitRows.R.k(), Collections.singletonList(startPoint.y - 2));
			SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);
		}
	}

	/**
	 * Merges over two rows, the column header row and the organization row beneath it, each
	 * row-dimension header cell left of the area and the header of each formula column, since
	 * those columns carry no organization. Reads the newColumnList field directly, so the list
	 * must be set beforehand. Without a plugin the ranges are stored under setSpan, replacing any
	 * earlier list.
	 */
	private void mergeRowDimCell() {
		SpreadEasyInvoker invoker = null;
		if (plugin != null) {
			invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
			invoker.setBatch(true);
		}
		List<CellRangeAddress> cellRangeAddresses = new ArrayList<>(16);
		Pair<Point, Point> pair = getAreaRange();
		Point startPoint = pair.p1;
		int rowDimSize = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
		for (int i = 1; i <= rowDimSize; i++) {
			if (invoker != null) {
				invoker.setSpan(startPoint.y - 2, startPoint.x - i, 2, 1);
			} else {
				cellRangeAddresses.add(new CellRangeAddress(startPoint.y - 2, startPoint.y - 1, startPoint.x - i, startPoint.x - i));
			}
		}
		for (Column column : newColumnList) {
			if (column.hasFormula()) {
				int colIndex = column.getColIndex();
				if (invoker != null) {
					invoker.setSpan(startPoint.y - 2, colIndex, 2, 1);
				} else {
					cellRangeAddresses.add(new CellRangeAddress(startPoint.y - 2, startPoint.y - 1, colIndex, colIndex));
				}
			}
		}
		if (invoker != null) {
			invoker.startToInvoke();
		}
		if (this.plugin == null) {
			this.changMap.put(SpreadProperties.SetSpanMethod.SETSPAN.k(), cellRangeAddresses);
		}
	}


	private List<Column> addDebitCreditColum(List<Column> columnList) {
		List<Column> newColumnList = new ArrayList<>(16);
		int offset = 0;
		for (Column column : columnList) {
			if (column.getLoanShow()) {
				Column column1 = new Column(column.getNumber() + "@credit", column.getHeaderName(), column.getColIndex(), column.getDisplayChild(), column.getFormula(), column.getLoanShow());
				column.setNumber(column.getNumber() + "@debit");
				column1.setProcess(column.getProcess());
				column1.setOrg(column.getOrg());
				column1.setCurrency(column.getCurrency());
				column1.setAuditTrial(column.getAuditTrial());
				column.setHeaderName(String.format(ResManager.loadKDString("%s借方", "WorkPaperQueryUnit_2", "fi-bcm-formplugin", new Object[0]), column.getHeaderName()));
				column1.setHeaderName(String.format(ResManager.loadKDString("%s贷方", "WorkPaperQueryUnit_3", "fi-bcm-formplugin", new Object[0]), column1.getHeaderName()));
				column.setDebitCredit("0");
				column1.setDebitCredit("1");
				if(offset>0){
					column.setColIndex(column.getColIndex()+offset);
				}
				column1.setColIndex(column.getColIndex() + 1);
				column1.setLoanShow(true);
				column1.setUseDefault(column.isUseDefault());
				newColumnList.add(column);
				newColumnList.add(column1);
				offset++;
			}else {
				if(offset>0){
					column.setColIndex(column.getColIndex()+offset);
				}
				newColumnList.add(column);
			}
		}
		return newColumnList;
	}

	/**
	 * Client only: wraps and aligns the organization row, one row above the shifted area, and fits
	 * its height.
	 */
	private void modifyOrgRowStyle() {
		if (plugin != null) {
			Pair<Point, Point> pair = getAreaRange();
			Point startPoint = pair.p1;
			Map<String, Object> rangeMap = new HashMap<>(16);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startPoint.y - 1);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), this.sm.getBook().getSheet(0).getMaxColumnCount());
			List<Map<String, Object>> rangeList = new ArrayList<>(10);
			rangeList.add(rangeMap);
			Map<String, Object> styleMap = new HashMap<>(16);
			styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
			styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
			Map<String, Object> features = new HashMap<>(16);
			features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
			features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
			SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
			Map<String, Object> featureMap = new HashMap<>(16);
			featureMap.put(SpreadProperties.AutoFitRows.R.k(), Collections.singletonList(startPoint.y - 1));
			SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);
		}
	}

	/**
	 * Client only: for each run of adjacent columns with the same number, which are the
	 * organization copies of one template column, merges the header row across the run and writes
	 * "- " plus the first column's header there, in the sheet model as well. The list index is the
	 * column index minus the area's first column, which holds because fillOrgToColumList numbers
	 * columns consecutively from there. The written cells are cached under pluscell as
	 * column-to-text maps.
	 */
	private void dealPlusCell() {
		if (plugin != null) {
			Pair<Point, Point> pair = getAreaRange();
			Point startPoint = pair.p1;
			List<Column> newColumnList = getNewColumnList();
			List<Pair<Integer, Integer>> spanInfo = getSpanInfo(newColumnList);
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
			invoker.setBatch(true);
			List<Map<String, Object>> plus = new ArrayList<>(spanInfo.size());
			for (Pair<Integer, Integer> pair1 : spanInfo) {
				invoker.setSpan(startPoint.y - 2, pair1.p1, 1, pair1.p2);
				String str = "- " + newColumnList.get(pair1.p1 - startPoint.x).getHeaderName();
				plus.add(SpreadEasyInvoker.packedUpdateCellMap(startPoint.y - 2, pair1.p1, str));
				this.sm.getBook().getSheet(0).getCell(startPoint.y - 2, pair1.p1).setValue(str);
			}
			invoker.startToInvoke();
			if (!plus.isEmpty()) {
				SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, plus);
				List<Map<Object, Object>> plusCell = new ArrayList<>(plus.size());
				for (Map<String, Object> cell : plus) {
					Map<Object, Object> map = new HashMap<Object, Object>(16){
						{
							put(cell.get("c"), cell.get("v"));
						}
					};
					plusCell.add(map);
				}
				plugin.getPageCache().put(plugin.getCacheKey("pluscell"), SerializationUtils.toJsonString(plusCell));
			}
		}
	}

	/**
	 * Groups consecutive columns with equal numbers and returns the first column index and length
	 * of each run of two or more; a run ends when a different number arrives or the list ends.
	 * Example: numbers A, A, B, C, C, C at indexes 3 to 8 give (3, 2) and (6, 3). Popping all but
	 * one element leaves the run's first column on the stack.
	 */
	private List<Pair<Integer, Integer>> getSpanInfo(List<Column> newColumnList) {
		List<Pair<Integer, Integer>> spanInfo = new ArrayList<>();
		Stack<Column> stack = new Stack<>();
		for (Column column : newColumnList) {
			if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
				stack.push(column);
			}
			if (!column.getNumber().equals(stack.peek().getNumber())) {
				if (stack.size() == 1) {
					stack.clear();
					stack.push(column);
					continue;
				} else if (stack.size() >= 2) {
					int colLenth = stack.size();
					for (int i = 0; i < colLenth - 1; i++) {
						stack.pop();
					}
					Column start = stack.pop();
					int colStart = start.getColIndex();
					spanInfo.add(Pair.onePair(colStart, colLenth));
					stack.push(column);
				}
			}
		}
		if (stack.size() >= 2) {
			int colLenth = stack.size();
			for (int i = 0; i < colLenth - 1; i++) {
				stack.pop();
			}
			Column start = stack.pop();
			int colStart = start.getColIndex();
			spanInfo.add(Pair.onePair(colStart, colLenth));
		}
		return spanInfo;
	}

	/**
	 * Rebuilds the formulas after expansion. Column-level formulas become per-row cell formulas;
	 * Excel-only formulas saved by initEffCells are rewritten for the new layout and placed either
	 * in every paper column carrying that template number or, for index keys, at the shifted
	 * column.
	 */
	private void fillFormula(List<Column> columnList) {
		List<Map<String, Object>> formulas = new ArrayList<>(16);
		LinkedHashMap<String, Pair<Integer, Boolean>> number_index = new LinkedHashMap<>(16);
		Pair<Point, Point> pair = getAreaRange();
		List<Column> templateColumnList = getTemplateColumnList();
		Map<String, List<Map<String, Object>>> formulaMap = new HashMap<>(16);
		if(this.changMap.get(KEY_FORMULAS)!=null) {
			formulaMap = (Map) this.changMap.get(KEY_FORMULAS);
		}

		// number_index maps each base column number, debit and credit sharing one, to the index of
		// its first column and whether it spans several columns because it shows children or is
		// split.
		columnList.forEach(column1 -> {
			String number = column1.getNumber();
			if(column1.getLoanShow()) {
				number = number.split("@")[0];
			}
			number_index.computeIfAbsent(number, k-> Pair.onePair(column1.getColIndex(), column1.getDisplayChild() || column1.getLoanShow()));
		});
		// When the last column group spans several columns, an entry under a generated key is
		// added at the column just past the area.
		if(!number_index.isEmpty()) {
			Column column = columnList.get(columnList.size() - 1);
			String lastColNumber = column.getNumber();
			if(column.getLoanShow()){
				lastColNumber = lastColNumber.split("@")[0];
			}
			Pair<Integer, Boolean> lastPair = number_index.get(lastColNumber);
			if (lastPair.p2) {
				number_index.put(GlobalIdUtil.genStringId(), Pair.onePair(pair.p2.x + 1, false));
			}
		}
		List<ColIndexInfo> colIndexInfos = getColIndexInfos(columnList, templateColumnList);
		Set<String> colHeadSet = new HashSet<>(16);
		for (Column column : columnList) {
			colHeadSet.add(column.getNumber());
			if (column.hasFormula()) {
				this.fillColFormula(column.getFormula(), formulas, number_index, pair.p1.y, pair.p2.y, column.getColIndex());
			}
			// Saved formulas of this template column go to each of its copies; rows at or after
			// the shifted area's first row move down one more, and references are rewritten with
			// isColHead set, so no sums are formed.
			if(formulaMap.get(column.getNumber())!=null){
				formulaMap.get(column.getNumber()).forEach(e-> {
					int row1 = Integer.parseInt(e.get(SpreadProperties.SetFormulaMethod.R.k()).toString());
					String formula1 = this.getCurrectFormula(colIndexInfos, e.get(SpreadProperties.SetFormulaMethod.F.k()).toString(), column.getColIndex(), pair.p1.y-1,true);
					if(row1>=pair.p1.y){
						row1++;
					}
					formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row1, column.getColIndex(), formula1));
					this.getSm().getBook().getSheet(0).getCell(row1, column.getColIndex()).setFormula(formula1);

				});
			}
		}
		//补充其他公式
		if(!formulaMap.isEmpty()){
			// Saved formulas keyed by a raw column index rather than a paper column number go to
			// that column, moved right by the number of added columns when past the template
			// area's end; rows at or after the shifted start minus one move down one.
			// tempRangeModel must be set here.
			RangeModel rangeModel = this.getTempRangeModel();
			int endCol = rangeModel.getX_end();
			for(Map.Entry<String, List<Map<String, Object>>> entry : formulaMap.entrySet()) {
				if (!colHeadSet.contains(entry.getKey())) {
					int col = Integer.parseInt(entry.getKey());
					int finalCol1 = col;
					entry.getValue().forEach(map->{
						int row = Integer.parseInt(map.get(SpreadProperties.SetFormulaMethod.R.k()).toString());
						String formula = this.getCurrectFormula(colIndexInfos, map.get(SpreadProperties.SetFormulaMethod.F.k()).toString(), finalCol1, pair.p1.y-1,false);
						if(row>=pair.p1.y-1){
							row++;
						}
						int finalCol = finalCol1;
						if(finalCol1 >endCol) {
							finalCol = finalCol1+(pair.p2.x-endCol);
						}
						formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row, finalCol, formula));
						this.getSm().getBook().getSheet(0).getCell(row, finalCol).setFormula(formula);
					});
				}
			}
		}

		if (this.plugin != null&&!formulas.isEmpty()) {
			SpreadClientInvoker.invokeSetFormulaMethod(this.plugin.getClientViewProxy(), this.spreadKey, formulas);
		}
	}

	/**
	 * Writes the column formula into every data row, converted per row to cell coordinates through
	 * number_index; the sheet model always gets it, the client queue only when a plugin is
	 * present.
	 */
	private void fillColFormula(String formula, List<Map<String, Object>> formulas, LinkedHashMap<String, Pair<Integer, Boolean>> number_index, int startRow, int endRow, int nowCol) {
		for (int row = startRow; row <= endRow; ++row) {
			String temp = WpFormulaUtil.transFormula2Coordinate(row, formula, number_index);
			if (this.plugin != null) {
				formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row, nowCol, temp));
			}
			this.sm.getBook().getSheet(0).getCell(row, nowCol).setFormula(temp);
		}

	}


	/**
	 * Adjusts every area position after an insert. With isRow the start and end rows move down
	 * one; otherwise the end column moves right by the number of added columns, the expanded count
	 * minus the split template count. Example: B3:E10 with two added columns becomes B3:G10, and
	 * the row step then gives B4:G11.
	 */
	private void adjustDataRange(boolean isRow) {
		List<Column> columnList = getColumList();
		List<Column> newColumnList = getNewColumnList();
		int size = newColumnList.size() - columnList.size();
		sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
			String[] split = pos.getAreaRange().split(":");
			Point startPoint = ExcelUtils.pos2Point(split[0]);
			Point endPoint = ExcelUtils.pos2Point(split[1]);
			String startPosition = ExcelUtils.xy2Pos(startPoint.x, isRow ? startPoint.y + 1 : startPoint.y);
			String endPosition = ExcelUtils.xy2Pos(!isRow ? endPoint.x + size : endPoint.x, isRow ? endPoint.y + 1 : endPoint.y);
			pos.setStartPosition(startPosition);
			pos.setAreaRange(startPosition + ":" + endPosition);
		});
	}



	/**
	 * Inserts a row in the sheet model at startPonit.y - 1 and records that index under
	 * insertRows. For each non-empty cell of row startPonit.y - 1 it queues a blank value, plus a
	 * blank formula when the cell has one, at the same column in row startPonit.y; with a plugin
	 * the client inserts the row with style copied and then receives these blanks.
	 */
	public void inserRowForOrg(Point startPonit) {
		this.sm.getBook().getSheet(0).insertRow(startPonit.y - 1);
		List<Cell> row = this.sm.getBook().getSheet(0).getRow(startPonit.y - 1);
		List<Map<String, Object>> formulas = new ArrayList<>(16);
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		row.forEach(cell->{
			if (cell.getValue() != null) {
				cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(startPonit.y, cell.getCol(), (String) null));
				if (cell.hasFormula()) {
					formulas.add(SpreadEasyInvoker.packedFormulaCellMap(startPonit.y, cell.getCol(), (String) null));
				}
			}
		});
		if (this.plugin != null) {
			LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(10);
			linkedHashMap.put("status", true);
			linkedHashMap.put("copyStyle", true);
			linkedHashMap.put("data", Collections.singletonList(startPonit.y - 1));
			SpreadClientInvoker.invokeInsertRow(plugin.getClientViewProxy(), spreadKey, linkedHashMap);
			if (!cellValues.isEmpty()) {
				SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
			}
			if (!formulas.isEmpty()) {
				SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
			}
		}
		this.changMap.put(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name(), startPonit.y - 1);
	}

	/**
	 * Writes the organization row and the row-dimension labels in the chosen display types, then
	 * each column's header name into the column header row; with a plugin the client updates go in
	 * one batch.
	 */
	public void showDiplayType() {
		SpreadEasyInvoker invoker = null;
		boolean isNeedInvoker = false;
		if (this.plugin != null) {
			invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spreadKey);
			invoker.setBatch(true);
			isNeedInvoker = true;
		}
		dealDisplayType(getOrgDisplayType(), true, invoker);
		dealDisplayType(getRowColDimensionDisplayType(), false, invoker);
		Sheet sheet = this.sm.getBook().getSheet(0);
		RangeModel rangeModel = this.getAreaRangeModel();
		for (Column c : getNewColumnList()) {
			Cell cell = sheet.getCell(rangeModel.getY_start() - 2, c.getColIndex());
			cell.setValue(c.getHeaderName());
			cell.setChangeVal(false);
			if (isNeedInvoker) {
				invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
			}
		}
		if (isNeedInvoker) {
			invoker.startToInvoke();
		}
	}

	/**
	 * With isOrg, fills the organization row from the column header objects across the area,
	 * passing isParSon true when the column's organization number splits into exactly two parts on
	 * "_". Otherwise labels each row dimension in the header cells left of the area as number and
	 * name, name only or number only, leaving a dimension without a name untouched; number X with
	 * name Y gives "X Y" for number and name. The data rows' row header values are then set.
	 */
	public void dealDisplayType(DimensionMemberDisplayTypeEnum displayType, boolean isOrg, SpreadEasyInvoker invoker) {
		RangeModel rangeModel = getAreaRangeModel();
		Sheet sheet = sm.getBook().getSheet(0);
		boolean isFromQuery = invoker != null;
		if (isOrg) {
			Map<Integer, Column> columnMap = WorkPaperUtil.groupColumn(false, getNewColumnList());
			Header header = sheet.getHeader(false);
			int row = rangeModel.getY_start() - 1;
			header.iteratorObjects(rangeModel.getX_start(), rangeModel.getX_end(), e -> {
				Column column = columnMap.get(e.getIndex());
				boolean isParSon = false;
				if(column != null && column.getOrg() != null && column.getOrg().p2 != null && column.getOrg().p2.getNumber().split("_").length == 2){
					isParSon = true;
				}
				String showValue = e.getShowValue(displayType, DimTypesEnum.ENTITY.getNumber(), false,isParSon);
				if (isFromQuery) {
					invoker.updataValue(row, e.getIndex(), showValue);
				}
				Cell cell1 = sheet.getCell(row, e.getIndex());
				cell1.setValue(showValue);
				cell1.setChangeVal(false);
			});
			if (isFromQuery) {
				invoker.resetCellStyle(row, rangeModel.getX_start(), 1, rangeModel.getColSize());
			}
		} else {
			int headRow = rangeModel.getY_start() - 2;
			Map<String, String> numMapName = MemberReader.getDimNumberMapNameById(getEntityId("bcm_model"));
			List<String> dimNums = sheet.getHeader(true).getDimNums();
			int i = 0;
			for (int x = rangeModel.getX_start() - dimNums.size(); x < rangeModel.getX_start(); x++) {
				Cell cell = sheet.getCell(headRow, x);
				if (dimNums.size() > i) {
					String dimNum = dimNums.get(i);
					String dimName = numMapName.get(dimNum);
					if(StringUtils.isNotEmpty(dimName)) {
						String value = dimNum + " " + dimName;
						if (DimensionMemberDisplayTypeEnum.NAME == displayType) {
							value = dimName;
						} else if (DimensionMemberDisplayTypeEnum.NUMBER == displayType) {
							value = dimNum;
						}
						cell.setValue(value);
						cell.setChangeVal(false);
						if (isFromQuery) {
							invoker.updataValue(headRow, x, cell.getValue());
						}
					}
				}
				i++;
			}
			MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, rangeModel.getY_start(), rangeModel.getY_end(), displayType, true, false, rangeModel.getX_start() - dimNums.size());
		}
	}


	/**
	 * Sorts the first area's extension entries by index and appends them to every other area; the
	 * template model itself is changed, so each call appends them again.
	 */
	private void fillColDimensionEntryExt(TemplateModel templateModel) {
		List<ColDimensionEntryExt> firstAreaList = templateModel.getAreaRangeEntries().get(0).getColDimEntriesExt();
		firstAreaList.sort(Comparator.comparingInt(ColDimensionEntryExt::getIndex));
		// 将第一个区域的扩展列表，作为所有区域的扩展列表
		for (int i = 1; i < templateModel.getAreaRangeEntries().size(); i++) {
			templateModel.getAreaRangeEntries().get(i).getColDimEntriesExt().addAll(firstAreaList);
		}
	}



	/**
	 * For non-formula columns with an organization whose currency is EC or DC, resolves the actual
	 * currency for that organization and process and rewrites the currency member's number, id and
	 * name in place; the column is left as is when no currency is resolved or the model has no
	 * such currency.
	 */
	private void fillCurrency(List<Column> columnList) {
		for (Column column : columnList) {
			if (!column.hasFormula()) {
				if (column.getOrg() != null && column.getOrg().p2 != null) {
					String curNum = column.getCurrency().p2.getNumber();
					if (curNum.equals("EC") || curNum.equals("DC")) {
						long orgId = column.getOrg().p2.getId();
						String bpnumber = column.getProcess().p2.getNumber();
						Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(this.getEntityNumber("bcm_model"), orgId, bpnumber, curNum, 0L, 0L);
						if (pair != null) {
							IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(this.getEntityNumber("bcm_model"), pair.p2);
							if (currencyMemberByNum != null) {
								column.getCurrency().p2.setNumber(pair.p2);
								column.getCurrency().p2.setId(currencyMemberByNum.getId());
								column.getCurrency().p2.setName(currencyMemberByNum.getName());
							}
						}
					}
				}
			}

		}
	}


	/**
	 * Walks the columns with a ListIterator. Formula columns just get the current organization. A
	 * default column showing children gets one column per effective organization, and so does a
	 * non-leaf organization on a related process, there numbered with a parent_ prefix unless the
	 * only organization is the node itself; copies go right after the original and are not visited
	 * again. Any other column gets the current organization, in parent_son form for a related
	 * process. A column with no organization to spread over is removed.
	 */
	private void fillOrgToColumList(List<Column> columnList, IDNumberTreeNode node, List<IDNumberTreeNode> orgList,int startRow) {
		ListIterator iterator = columnList.listIterator();
		List<Integer> idxs = new ArrayList<>(10);
		Map<String, String> trueOrgName = this.getTrueOrgName(orgList, node);
		while(true) {
			Column column;
			do {
				if (!iterator.hasNext()) {
					// Consecutive indexes from the area's first column, in list order, so copies
					// sit right after their template column.
					for(int i=0; i<columnList.size(); i++){
						columnList.get(i).setColIndex(startRow+i);
					}
					// A copy is stored because getNeedInsertIndex changes idxs in place; the
					// stored list keeps the original column index once per added copy.
					this.changMap.put(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name(), idxs.stream().collect(Collectors.toList()));
					this.setNewColumnList(columnList);
					Sheet sheet = this.sm.getBook().getSheet(0);
					List<Integer> needInsertIndex = this.getNeedInsertIndex(idxs);
					needInsertIndex.forEach(idx ->{
						// Columns are added first when the sheet is not wide enough for the insert
						// index.
						if (!sheet.ensureMaxCol(idx)) {
							sheet.addColumns(idx);
						}
						sheet.insertColumn(idx);
					});
					this.adjustDataRange(false);
					if (this.plugin != null&&CollectionUtils.isNotEmpty(needInsertIndex)) {
						LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
						map.put("data", needInsertIndex);
						map.put("status", true);
						SpreadClientInvoker.invokeInsertCol(this.plugin.getClientViewProxy(), this.spreadKey, map);
					}
					return;
				}
				column = (Column)iterator.next();
				// A non-formula column without a process member cannot be expanded, and the build
				// stops with a message to save the template again.
				if (column.getProcess().p2 == null && !column.hasFormula()) {
					throw new KDBizException(ResManager.loadKDString("模板已升级，请先保存底稿模板。", "MultiTabWorkPaperPlugin_4", "fi-bcm-formplugin", new Object[0]));
				}
				if (column.hasFormula()) {
					Member member = this.getMemberById(node, trueOrgName);
					column.setOrg(Pair.onePair(column.getOrg().p1, member));
				}
			} while(column.hasFormula());
			boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(column.getProcess().p2.getNumber());
			if (column.isUseDefault()&&column.getDisplayChild()&&!relaProcess) {
				if (orgList.size() == 0) {
					iterator.remove();
				} else {
					column.setOrg(Pair.onePair(column.getOrg().p1, this.getMemberById(orgList.get(0), trueOrgName)));
					for(int i = 1; i < orgList.size(); ++i) {
						Column nextColumn = column.copy();
						// idxs gets the template column index once per extra copy; it later drives
						// the column inserts and span shifts.
						idxs.add(column.getColIndex());
						nextColumn.setOrg(Pair.onePair(nextColumn.getOrg().p1, this.getMemberById(orgList.get(i), trueOrgName)));
						iterator.add(nextColumn);
					}
				}
			} else if (relaProcess && !node.isLeaf() && column.getDisplayChild()) {
				if (orgList.size() == 0) {
					iterator.remove();
				} else {
					boolean isSelf = orgList.size() == 1 && orgList.get(0).getId().equals(node.getId());
					Member member = this.getMemberById(orgList.get(0), trueOrgName);
					if (!isSelf) {
						member.setNumber(node.getNumber() + '_' + member.getNumber());
					}

					column.setOrg(Pair.onePair(column.getOrg().p1, member));

					for(int i = 1; i < orgList.size(); ++i) {
						Column nextColumn = column.copy();
						idxs.add(column.getColIndex());
						member = this.getMemberById(orgList.get(i), trueOrgName);
						member.setNumber(node.getNumber() + '_' + member.getNumber());
						nextColumn.setOrg(Pair.onePair(nextColumn.getOrg().p1, member));
						iterator.add(nextColumn);
					}
				}
			} else {
				Member member = this.getMemberById(node, trueOrgName);
				if (relaProcess && node.getParent() != null) {
					member.setNumber(node.getParent_SonNumber());
				}

				column.setOrg(Pair.onePair(column.getOrg().p1, member));
			}
		}
	}


    /**
     * Starts from the direct children, or the node itself when it has none. When the page view has
     * scenario, year and period, the ids returned by EntityVersioningUtil.getOrgsByVersion are
     * removed, the rest are queried and passed through OrgServiceHelper.dealNoMergeOrgList, and
     * the ids it leaves are kept; without all three members nothing is filtered. The node list is
     * then cut to the remaining ids, keeping child order.
     */
    private List<IDNumberTreeNode> filterCancelMergeDataByUnitOrg(IDNumberTreeNode currentOrgNode) {
        List<IDNumberTreeNode> orgList = new ArrayList<>(16);
        List<Long> orgIds = new ArrayList<>(orgList.size());
        orgList.addAll(currentOrgNode.getChildren());
        orgIds.addAll(currentOrgNode.getChildrenIds());
        if (CollectionUtils.isEmpty(orgList)) {
            orgList.add(currentOrgNode);
            orgIds.add(currentOrgNode.getId());
        }
        Map<String, String> pageViewMember = WorkPaperUtil.getPageViewMember(sm);
        String scenarioNum = pageViewMember.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = pageViewMember.get(DimTypesEnum.YEAR.getNumber());
        String periodNum = pageViewMember.get(DimTypesEnum.PERIOD.getNumber());
        if (StringUtils.isNotEmpty(scenarioNum) && StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodNum)) {

            String modelNum = getEntityNumber("bcm_model");
			long sceneId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.SCENARIO.getNumber(), scenarioNum).getId();
			long periodId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), periodNum)
					.getId();
            Long modelId = currentOrgNode.getModelId();
            orgIds.removeAll(EntityVersioningUtil.getOrgsByVersion(modelId, sceneId, yearNum, periodId, orgIds));
            if (!orgIds.isEmpty()) {
                long yearId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), yearNum).getId();
                String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf";
                QFilter qFilter = new QFilter("id", "in", orgIds);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectFields, qFilter.toArray());
				OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, Long.valueOf(sceneId), Long.valueOf(yearId), Long.valueOf(periodId));
				orgIds.clear();
				orgs.forEach(d -> orgIds.add(d.getLong("id")));
            }
        }
        Iterator<IDNumberTreeNode> iterator = orgList.iterator();
        while (iterator.hasNext()) {
            IDNumberTreeNode next = iterator.next();
            if (!orgIds.contains(next.getId())) {
                iterator.remove();
            }
        }
        return orgList;
    }

	/**
	 * Only when the page domain has scenario, year and period dimensions are organization names
	 * looked up for that fiscal year and period, for the listed organizations plus the current
	 * one; otherwise the empty map makes getMemberById use the tree node names.
	 */
	private Map<String, String> getTrueOrgName(List<IDNumberTreeNode> orgList, IDNumberTreeNode currentOrgNode) {
		Set<String> dims = new HashSet<>(16);
		sm.getFilter().getPageDomain().getDimensions().forEach(d -> dims.add(d.getNumber()));
		if (dims.contains(DimTypesEnum.SCENARIO.getNumber()) && dims.contains(DimTypesEnum.YEAR.getNumber()) && dims
				.contains(DimTypesEnum.PERIOD.getNumber())) {
			List<String> list=new ArrayList<>(orgList.size());
			orgList.forEach(memberTreeNode -> list.add(memberTreeNode.getNumber()));
			list.add(currentOrgNode.getNumber());
		return EntityVersioningUtil.getOrgNameByFYAndPeriod(
				getEntityNumber("bcm_model"), list, getEntityNumber("bcm_fymembertree"),
				getEntityNumber("bcm_periodmembertree"), getEntityId("bcm_scenemembertree"));
		}
		return new HashMap<>(16);
	}


	/**
	 * Picks the row dimension by the cell's offset from startCol and adds the member's header map
	 * to the row's head object when it is non-empty; a column beyond the dimension list adds
	 * nothing. The cell and its user object are cleared in every case.
	 */
	public void fillHeaderFromCell(Header header, Cell cell,List<String> rowDims,int startCol,String modelNum){
		HeadObject headObject = header.get(cell.getRow(), true);
		List<IDimMember> userObject = cell.getMemberFromUserObject();
		if (rowDims.size() > cell.getCol() - startCol) {
			String dimNum = rowDims.get(cell.getCol() - startCol);
			Map<String,Object> map = getHeadMap(userObject,dimNum,modelNum);
			if(MapUtils.isNotEmpty(map)) {
				headObject.addMember(dimNum, map);
			}
		}
		cell.clear();
		cell.getUserObject().clear();
	}


	/**
	 * 表头保持还与模板一致
	 */
	public void swichHeaderMode(List<Column> columnList, Map<Long, IDNumberTreeNode> orgCache) {
		List<AreaRangeEntry> entries = template.getAreaRangeEntries();
		if (CollectionUtils.isEmpty(entries)) {
			return;
		}
		List<String> rowDimNums = entries.get(0).getRowDimEntries().stream().map(r -> r.getDimension().getNumber()).collect(Collectors.toList());
		int rowDimSize = rowDimNums.size();
		Long modelId = this.getEntityId("bcm_model");
		Pair<Point, Point> pair = this.getAreaRange();
		Sheet sheet = this.getSm().getBook().getSheet(0);
		String modelNum = MemberReader.findModelNumberById(modelId);
		Header header = sheet.getRowHeader();
		header.clear();
		header.setDimNums(rowDimNums);
		int startCol = pair.p1.x;
		int startRow = pair.p1.y;
		sheet.iteratorRangeCells(startRow, pair.p2.y, startCol - rowDimSize, startCol - 1, cell->{
			this.fillHeaderFromCell(header, cell, rowDimNums,  pair.p1.x - rowDimSize, modelNum);
		});

		Header colHeader = sheet.getColHeader();
		colHeader.clear();
		Map<String, String> orgSimpleNameMap = this.getOrgSimpleNameMap(orgCache);
		for(int i=0; i<columnList.size(); i++){
			this.fillHeaderFromColumn(colHeader, startCol+i, columnList.get(i), modelNum, orgCache, orgSimpleNameMap);
		}
	}

	/**
	 * Queries simple names for the cached organizations in the current model, keyed by
	 * organization number.
	 */
	public Map<String, String> getOrgSimpleNameMap(Map<Long, IDNumberTreeNode> orgCache) {
		Map<String, String> orgSimpleNameMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("model","=", this.getEntityId("bcm_model"));
		qFilter.and(new QFilter("id","in", orgCache.keySet()));
		QueryServiceHelper.query("bcm_entitymembertree", "id,number,simplename", qFilter.toArray()).forEach(d->{
			String s = orgSimpleNameMap.put(d.getString("number"), d.getString(SIMPLE_NAME));
		});
		return orgSimpleNameMap;
	}

	/**
	 * Adds to the head object at index one header map per dimension member of the column; formula
	 * or null columns add nothing. Entity members are looked up in orgCache by id and carry the
	 * member's own name, plus the simple name when known; other members are looked up by number in
	 * the model. Dimension numbers are set only when the header has none, from the first column
	 * that adds members.
	 */
	private void fillHeaderFromColumn(Header colHeader, int index, Column column, String modelNum,
                                      Map<Long, IDNumberTreeNode> orgCache, Map<String, String> orgSimpleNameMap) {
        HeadObject headObject = colHeader.get(index, true);
        if (column==null||column.hasFormula()) {
            return;
        }
        List<Pair<Dimension, Member>> memberPair = column.getAllDimensionMemberPair();
        if (CollectionUtils.isNotEmpty(memberPair)) {
            boolean notEmpty = CollectionUtils.isNotEmpty(colHeader.getDimNums());
            List<String> dimNums = new ArrayList<>(16);
            memberPair.forEach(p->{
                String dimNum = p.p1.getNumber();
                if (!notEmpty) {
                    dimNums.add(dimNum);
                }
                String simpleName = "";
                String name = "";
                Map<String, String> orgNameByFYAndPeriod = new HashMap<String, String>(16);
				IDNumberTreeNode node;
				if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
					simpleName = orgSimpleNameMap.get(p.p2.getNumber());
					node = orgCache.get(p.p2.getId());
					name = p.p2.getName();
					orgNameByFYAndPeriod = MapInitHelper.ofMap(p.p2.getNumber(), p.p2.getName());
				} else {
					node = BcmThreadCache.findMemberByNum(modelNum, dimNum, p.p2.getNumber());
				}
				if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
					Map<String, Object> headMap = MDQADataQueryHelper.getHeadMap(node, orgNameByFYAndPeriod);
					if (StringUtils.isNotEmpty(simpleName)) {
						headMap.put(SIMPLE_NAME, simpleName);
					}
					if (StringUtils.isNotEmpty(name)) {
						headMap.put("memName", name);
					}
					headObject.addMember(dimNum, headMap);
				}
            });
            if (!notEmpty) {
                colHeader.setDimNums(dimNums);
            }
        }
    }


    /**
     * Turns template indexes into insert positions by adding the count of earlier inserts, so [4,
     * 4, 6] becomes [4, 5, 8]. The list is changed in place.
     */
    private List<Integer> getNeedInsertIndex(List<Integer> idxs) {
        for (int i = 0; i < idxs.size(); i++) {
            idxs.set(i, idxs.get(i) + i);
        }
        return idxs;
    }

    /**
     * Builds a new Member on each call, so callers can change its number without touching other
     * columns; the name comes from trueOrgName when it holds the number.
     */
    private Member getMemberById(IDNumberTreeNode node, Map<String, String> trueOrgName) {
        Member member = new Member();
        member.setId(node.getId());
        String number = node.getNumber();
        member.setNumber(number);
        String name = node.getName();
        if (!trueOrgName.isEmpty() && trueOrgName.containsKey(number)) {
            name = trueOrgName.get(number);
        }
        member.setName(name);
        member.setDataEntityNumber("bcm_entitymembertree");
        return member;
    }

	/**
	 * Same combining rule as getAreaRange() but over the template's area entries; returns null for
	 * no entries and records the combined bounds as tempRangeModel before any insert shifts them.
	 */
	private Pair<Point, Point> getAreaRange(List<AreaRangeEntry> areas) {
		if (areas.isEmpty()) {
			return null;
		}
		Point startPoint = null;
		Point endPoint = null;
		for(AreaRangeEntry area : areas) {
			String areaRange = area.getAreaRange();
			String[] split = areaRange.split(":");
			Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
			Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
			if (startPoint != null && endPoint != null) {
				if (startPoint.y > currentStartPoint.y) {
					startPoint = currentStartPoint;
				}

				if (endPoint.y < currentEndPoint.y) {
					endPoint = currentEndPoint;
				}
			} else {
				startPoint = currentStartPoint;
				endPoint = currentEndPoint;
			}
		}
		if (startPoint != null && endPoint != null) {
			setTempRangeModel(new RangeModel(startPoint.x, endPoint.x, startPoint.y, endPoint.y));
		}
		return Pair.onePair(startPoint, endPoint);
	}

	/**
	 * Pairs each template column number and index with the indexes of all paper columns of the
	 * same number, in paper list order; a template column at 4 copied for three organizations to
	 * 4, 5 and 6 gets [4, 5, 6].
	 */
	private List<ColIndexInfo> getColIndexInfos( List<Column> paperColumnList, List<Column> templateColumnList) {
		List<ColIndexInfo> indexIfos = new ArrayList<>(templateColumnList.size());
		for (Column column : templateColumnList) {
			indexIfos.add(new ColIndexInfo(column.getNumber(), column.getColIndex()));
		}

		for (ColIndexInfo info : indexIfos) {
			for (Column column : paperColumnList) {
				if (info.getColNumber().equals(column.getNumber())) {
					info.addIndex(column.getColIndex());
				}
			}
		}
		return indexIfos;
	}

	/**
	 * Returns the first info for that template index, or null when none matches.
	 */
	private ColIndexInfo getInfoByTemplateIndex(List<ColIndexInfo> infos,int tempIndex){
		for (ColIndexInfo info : infos) {
			if (info.getTemplateIndex()==tempIndex) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Defaults to number and name when unset; the row and column getter below does the same.
	 */
	public DimensionMemberDisplayTypeEnum getOrgDisplayType() {
		if(orgDisplayType==null) {
			orgDisplayType = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
		}
		return orgDisplayType;
	}

	public void setOrgDisplayType(DimensionMemberDisplayTypeEnum orgDisplayType) {
		this.orgDisplayType = orgDisplayType;
	}

	public DimensionMemberDisplayTypeEnum getRowColDimensionDisplayType() {
		if(rowColDimensionDisplayType==null) {
			rowColDimensionDisplayType = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
		}
		return rowColDimensionDisplayType;
	}

	public void setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum rowColDimensionDisplayType) {
		this.rowColDimensionDisplayType = rowColDimensionDisplayType;
	}

	/**
	 * Rewrites an A1 formula for the expanded layout. References match uppercase letters followed
	 * by digits, and the text around them is kept. A row at or after insertRow moves down one. A
	 * reference to a copied template column uses the current column when it is one of the copies;
	 * outside column headers, a lone reference to a column with several copies becomes their sum,
	 * otherwise the first copy. Other references past the template area move right by the number
	 * of added columns.
	 */
	private String getCurrectFormula(List<ColIndexInfo> colIndexInfos,String formula,int nowCol,int insertRow,boolean isColHead){
		List<String> factors = new ArrayList();
		String regex = "[A-Z]+[0-9]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(formula);
		while(matcher.find()) {
			factors.add(matcher.group());
		}

		// Text between references; split drops trailing empty strings and gives a leading empty
		// string when the formula starts with a reference, so symbols[i] precedes reference i, and
		// a formula made only of references yields no symbols.
		String[] symbols = formula.split(regex);
		List<Point> points = new ArrayList<>();
		factors.forEach(e -> {
			points.add(ExcelUtils.pos2Point(e));
		});

		List<String> coordinate = new ArrayList<>();
		RangeModel rangeModel = this.getTempRangeModel();
		int endCol = rangeModel.getX_end();
		Pair<Point, Point> pair = this.getAreaRange();
		points.forEach(e->{
			int row = e.y;
			if(e.y>=insertRow) {
				row = e.y+1;
			}
			ColIndexInfo info =this.getInfoByTemplateIndex(colIndexInfos, e.x);
			StringBuffer buf = new StringBuffer();
			int col;
			if (info == null||info.getPaperIndexs().isEmpty()) {
				col = e.x;
				if(e.x>endCol) {
					col = e.x + (pair.p2.x - endCol);
				}

			} else {
				if(info.getPaperIndexs().contains(nowCol)) {
					col = nowCol;
				}else if(!isColHead&&!formula.contains(e+":")&&!formula.contains(":"+e)&&info.getPaperIndexs().size()!=1) {
					buf.append("(");
					for(Integer index:info.getPaperIndexs()) {
						buf.append(ExcelUtils.xy2Pos(index,row)).append("+");
					}
					buf= buf.deleteCharAt(buf.lastIndexOf("+"));
					buf.append(")");
					col=info.getPaperIndexs().get(0);
				}else {
					col = info.getPaperIndexs().get(0);
				}

			}
			if(StringUtils.isEmpty(buf.toString())) {
				buf.append(ExcelUtils.xy2Pos(col, row));
			}
			coordinate.add(buf.toString());
		});
		StringBuilder result = new StringBuilder();
		int i;
		for(i = 0; i < factors.size(); ++i) {
			if (symbols.length != 0) {
				result.append(symbols[i]);
			}

			result.append(coordinate.get(i));
		}

		if (symbols.length != 0 && i < symbols.length) {
			result.append(symbols[i]);
		}

		return result.toString();
	}
	/**
	 * Links a template column, by number and index, to the paper column indexes it was copied to;
	 * built by getColIndexInfos and read by getCurrectFormula.
	 */
	static class ColIndexInfo {
		private String colNumber;
		private int templateIndex;
		private List<Integer> paperIndexs;

		ColIndexInfo(String colNumber, int templateIndex) {
			this.colNumber = colNumber;
			this.templateIndex = templateIndex;
			this.paperIndexs = new ArrayList<>();
		}

		void addIndex(int paperIndex) {
			this.paperIndexs.add(paperIndex);
		}

		String getColNumber() {
			return colNumber;
		}

		List<Integer> getPaperIndexs() {
			return paperIndexs;
		}

		int getTemplateIndex() {
			return templateIndex;
		}

	}
}
