/*
 * Builds and runs the data queries for the floating areas of a spreadsheet report, then filters,
 * groups and orders the returned rows before they are matched to the float lines.
 * queryMDResultSetMapByPageAndView creates one SQLBuilder per base point of each position. Each
 * builder gets page and view members, fixed and floating member scopes, permission checks,
 * organization and currency conversion and a period cut-off, and its result set is stored under
 * the base point's original dynamic range. getResultRowByArea reads those sets back, drops rows
 * outside the fixed members and drops groups of float members according to the zero and text
 * display settings. Sorter orders the groups and can truncate them. Thread cache keys link the
 * steps: "isShowAllMember" is set around addFixMemberFilter, "hasCur…" is written in
 * getFloatDimMemberFilter and read in addFixMemberFilter, and "isTop" is read by Sorter.
 */
package kd.fi.bcm.formplugin.report.style.adjust;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.DataPermService;
import kd.fi.bcm.formplugin.report.util.ReportPeriodUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 
 * 报表浮动取数，对取到的数据根据标记先排序分组，然后与BasePointInnerLineInfo进行匹配
 * 
 */
public class FloatDataProvider {
	
	
	/**
	 * Suffix appended to an area name to form the second result-set key that both
	 * getResultRowByArea overloads read after the plain key; for area "A1:B5" the second key is
	 * "A1:B5unleaf".
	 */
	public static final String unleafsign = "unleaf";

	/**
	 * 通过SetMap和通过区域名取浮动后的结果集
	 * 
	 * @param setmap 结果集的map
	 * @param area 区域名
	 * @return
	 */
	public static List<Row> getResultRowByArea(Map<String, MDResultSet> setmap, String area) {
		// Rows of the plain key come first and rows of the unleaf key follow. A row whose money
		// field is null is skipped, but a row holding zero is kept.
		MDResultSet set = setmap.get(area);
		List<Row> rows = new ArrayList<>(10);
		if (set != null) {
			while (set.next()) {
				Row row = set.getRow();
				Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
				if (value != null) {
					rows.add(set.getRow());
				}

			}
		}

		// Reads the unleaf set under the same null-money rule, so the returned list is the
		// concatenation of both sets.
		set = setmap.get(area + unleafsign);
		if (set != null) {
			while (set.next()) {
				Row row = set.getRow();
				Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
				if (value != null) {
					rows.add(set.getRow());
				}

			}
		}

		return rows;
	}

	// 通过BasePointInfo从Set<Row>中过滤出属于这个BasePointInfo的行
	public static List<Row> getResultRowByArea(TemplateModel template, SpreadManager spread,
			Map<String, MDResultSet> setmap, PositionInfo positionInfo, BasePointInfo basePointInfo, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
		// Unlike the area-name overload, every row is collected here, including null money; null
		// and zero values are judged later, per group, by the display settings.
		MDResultSet set = setmap.get(basePointInfo.getOriginalDynaRange());
		List<Row> rows = new ArrayList<>(10);
		if (set != null) {
			while (set.next()) {
				rows.add(set.getRow());
			}
		}
		set = setmap.get(basePointInfo.getOriginalDynaRange() + unleafsign);
		if (set != null) {
			while (set.next()) {
				rows.add(set.getRow());
			}
		}

		// With no rows there is nothing to filter or group, so the empty list is returned before
		// any grouping work.
		if (rows.isEmpty()) {
			return rows;
		}

		// 未设置显示全部浮动成员时，按固定成员过滤行
		if (!basePointInfo.getShowFloatMember(positionInfo)) {
			// The removal happens in place on the rows list, so only rows whose fixed-dimension
			// members match one of the base point's fixed positions reach the grouping below.
			filterRowsByRowOrCol(rows, basePointInfo, spread);
		}

		List<Row> newrows = new ArrayList<>(10);
		// Output is produced only for a floating position that has base points and at least one
		// float dimension; otherwise an empty list is returned even when rows were read.
		if (positionInfo.isFloatPosition() && positionInfo.getBasePoints() != null
				&& !positionInfo.getBasePoints().isEmpty()) {
			// Element p2 of the returned pair is the set of float dimension numbers, and it
			// defines the grouping key.
			Set<String> floatDims = SpreadMemUtil.getFixAndFloatDimByPositionInfo(positionInfo).p2;
			if (!floatDims.isEmpty()) {
				// Key is each float dimension's value joined by ';'; for float dimensions Entity
				// and Account with values E1 and A1 the key is "E1;A1". deleteCharAt drops the
				// trailing ';', which is safe because floatDims is non-empty. The map gives no
				// ordering guarantee, so groups are appended in the map's iteration order.
				Map<String, List<Row>> groupRows = rows.parallelStream().collect(Collectors.groupingBy(d -> {
					StringBuilder sb = new StringBuilder();
					for (String dim : floatDims) {
						sb.append(d.getString(dim)).append(';');
					}
					return sb.deleteCharAt(sb.length() - 1).toString();
				}));
				groupRows.forEach((k, v) -> {
					// A group is kept when any row passes. Non-zero money passes, unless one of
					// the data-type dimensions marks the row's member as text, in which case the
					// show-float-text setting decides. A conversion failure also defers to that
					// setting. Null or zero money uses the text setting for text members and
					// otherwise the show-null-or-zero setting. Example: rows with money 0 and 5
					// and no text members pass on the second row, so both rows, including the zero
					// row, are kept.
					boolean isNotAllZero = v.stream().anyMatch(e -> {
						try {
							BigDecimal vv = TypeConversionUtils.objToBigDecimal(e.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
							if(vv!=null&&vv.compareTo(BigDecimal.ZERO)!=0){
								for (Map.Entry<String, DataTypeAcctCacheInfo> dt : dataTypeMap.entrySet()) {
									if (DataTypeEnum.TXT == dt.getValue()
											.getMemberDataTypeEnum(dt.getKey(), e.getString(dt.getKey()))) {
										return basePointInfo.getShowFloatText(positionInfo, true);
									}
								}
								return true;
							}
						} catch (Throwable t) {
							return basePointInfo.getShowFloatText(positionInfo, true);
						}
						
						for (Map.Entry<String, DataTypeAcctCacheInfo> dt : dataTypeMap.entrySet()) {
							if (DataTypeEnum.TXT == dt.getValue()
									.getMemberDataTypeEnum(dt.getKey(), e.getString(dt.getKey()))) {
								return basePointInfo.getShowFloatText(positionInfo, true);
							}
						}
						return basePointInfo.getShowFloatNullOrZero(positionInfo,true);
					});
					if (isNotAllZero) {
						newrows.addAll(v);
					}
				});
			}
		}

		return newrows;
	}
	
	/**
	 * Removes from rows, in place, every row whose member key over the fixed dimensions does not
	 * match one of the base point's fixed positions.
	 */
	private static void filterRowsByRowOrCol(List<Row> rows, BasePointInfo basePointInfo, SpreadManager spread) {
		// No fixed positions means nothing to match against, so all rows are kept.
		if (basePointInfo.getFixMemberPosition().size() == 0) {
			return;
		}
		
		// The dimension list comes from the first fixed position only. The row keys built from it
		// match the position keys only when every position lists the same dimensions in the same
		// order.
		List<String> dims = new ArrayList<>(10);
		basePointInfo.getFixMemberPosition().values().iterator().next().forEach(d -> {
			dims.add(d.getDimension().getNumber());
		});
		List<String> exitmemkey = new ArrayList<>(10);
		
		//期间、版本为特殊变量时，取实际成员编码
		IRelaMembSupplier<String, String> periodSupplier = ReportSpecialVariableUtil.getPeriodSupplierFromSm(spread);
		boolean fyIsPV = ReportSpecialVariableUtil.isPageAndViewFilterForFp(spread, PresetConstant.FY_DIM);

		for (List<IDimMember> fix : basePointInfo.getFixMemberPosition().values()) {
			StringBuilder sb = new StringBuilder();
			for (IDimMember mem : fix) {
				String memNumber = mem.getNumber();
				// 币种:如果是折算币种占位符,就不过滤数据，因为币种过滤在查询时已经处理过，不能再在这里判段
				if (DimTypesEnum.CURRENCY.getNumber().equals(mem.getDimension().getNumber())
						&& CurrencyTool.isTransCurrency(memNumber)) {
					// This return abandons the whole filter, not just this member, so a
					// translated-currency placeholder leaves every row in place.
					return;
				}
				
				// Period and FY members may be special variables; they are resolved to real member
				// numbers first so that they can equal the values stored in the rows.
				if (Arrays.asList(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(mem.getDimension().getNumber())) {
					memNumber = ReportSpecialVariableUtil.getRealMemNumber(mem.getDimension().getNumber(), memNumber, fyIsPV, periodSupplier);
					
					// 周期/版本为上一期间时不过滤
					if ("LastPeriod".equals(memNumber)) {
						// A LastPeriod member also abandons the whole filter, leaving every row in
						// place.
						return;
					}
				}
				// Each member ends with '|', so a position with members M1 and M2 gives the key
				// "M1|M2|". Row keys are built in the same form below.
				sb.append(memNumber).append('|');
			}
			exitmemkey.add(sb.toString());
		}
		
		// Each row key is built from the same dimensions in the same order as the position keys.
		for (int i = 0; i < rows.size(); i++) {
			Row r = rows.get(i);
			StringBuilder sb = new StringBuilder();
			for (String dim : dims) {
				sb.append(r.getString(dim)).append('|');
			}
			if (!exitmemkey.contains(sb.toString())) {
				rows.remove(i);
				// Stepping the index back keeps it on the element that shifted into the removed
				// slot, so no row is skipped.
				i--;
			}
		}
	}

	/**
	 * 通过维度排序原始结果集(简单将维度的值进行比较)
	 * 
	 * @param rows
	 *            结果集
	 * @param dimnum
	 *            需要排序的维度名数组
	 * @return
	 */
	public static List<Row> sortRowByDim(List<Row> rows, String... dimnum) {
		// Sorts the given list in place by plain String order of each dimension's value in turn; a
		// later dimension breaks ties left by earlier ones. The returned list is the argument
		// itself.
		Collections.sort(rows, (o1, o2) -> {
			for (String num : dimnum) {
				String mem01 = o1.getString(num);
				String mem02 = o2.getString(num);
				if (mem01.compareTo(mem02) != 0) {
					return mem01.compareTo(mem02);
				}
			}
			return 0;
		});
		return rows;
	}

	/**
	 * 按维度排序原始数据集合
	 * 
	 * @param rows
	 *            原始数据集合
	 * @param sorter
	 *            排序处理器(未使用)
	 * @param dimnum
	 *            需要排序的维度名
	 * @return
	 */
	public static List<Row> sortRowByConsumer(List<Row> rows, kd.bos.dataentity.Consumer<Row> sorter,
			String... dimnum) {

		// The sorter argument is never read; the ordering is the same in-place,
		// dimension-by-dimension String comparison as in sortRowByDim.
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row o1, Row o2) {
				for (String num : dimnum) {
					String mem01 = o1.getString(num);
					String mem02 = o2.getString(num);
					if (mem01.compareTo(mem02) != 0) {
						return mem01.compareTo(mem02);
					}
				}
				return 0;
			}
		});
		return rows;
	}

	/**
	 * 按页面和视图维度查询各浮动区域的结果集
	 * 
	 * @param spread
	 * @param modelId
	 * @param isDirectHoriz
	 * @param relaMembSupplier
	 * @param periodSupplier
	 * @return 浮动区域到结果集的映射
	 */
	public static Map<String, MDResultSet> queryMDResultSetMapByPageAndView(SpreadManager spread, long modelId, boolean isDirectHoriz,
            IRelaMembSupplier<String, String> relaMembSupplier, IRelaMembSupplier<String, String> periodSupplier) {
		//处理页面为周期、版本特殊变量的情况
		ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(spread, periodSupplier, null);
		
		// The domains are read after the special period and version variables have been handled on
		// the spread.
		ViewPointDimDomain viewPointDomain = spread.getFilter().getViewPointDomain();
		PageDimDomain pageDomain = spread.getFilter().getPageDomain();

		boolean isViewCurrency = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Process");

		// The view mode needs Currency, Entity and Process all to be view dimensions; only then
		// are those three filters rewritten inside the loop.
		boolean isView = (isViewCurrency && isViewEntity && isViewProcess) ? true : false;

		List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(viewPointDomain);
		List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(pageDomain);

		// Each tuple's v holds the selected member number, which feeds the currency conversion,
		// the related-entity mapping and the real-process lookup.
		Tuple<String, String> pv_currencyTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples,
				DimTypesEnum.CURRENCY.getNumber());

		Tuple<String, String> pv_entityTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples,
				DimTypesEnum.ENTITY.getNumber());

		Tuple<String, String> pv_processTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples,
				DimTypesEnum.PROCESS.getNumber());

		// Page dimensions come first and view dimensions second, and every one of them becomes a
		// filter on each base point's query.
		List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
		pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());

		Map<String, MDResultSet> mdResultSetMap = new HashMap<>(16);
		// 生成数据
		String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
		// When Process includes EIRpt, base points of positions whose summary way is NONSUPPORT
		// are skipped and get no entry in the returned map.
		boolean isCS = isCS(pageAndViewDim);
		String[] dimNumList = getDimensionNums(modelId);
		// Positions are visited in the order FloatLogicImpl gives for the layout direction, and
		// base points in its order within each position.
		for (PositionInfo positionInfo : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(),
				isDirectHoriz)) {
			// Only a non-null empty list is skipped here; a null base-point list passes this
			// check.
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			for (BasePointInfo bp : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
				if (isCS && positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
					continue;
				}
				// Each base point gets its own builder, which selects the money measure.
				SQLBuilder sql = new SQLBuilder(modelNumber);
				sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
				for (IDimension dim : pageAndViewDim) {
					String[] values = new String[dim.getMembers().size()];
					for (int i = 0; i < values.length; i++) {
						String memnum = dim.getMembers().get(i).getNumber();
						// 组织维度优先使用父子编码
						if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())
								&& dim.getMembers().get(i).getPar_SonNum() != null) {
							memnum = dim.getMembers().get(i).getPar_SonNum();
						}
						values[i] = memnum;
					}
					if (isView) {
						if (dim.getNumber().equals("Currency")) {
							// Currency is narrowed to the single currency derived from the main
							// organization, process and currency. The supplier is cast, so in view
							// mode it must be an OrgRelaMembSupplier.
							String currencyNumber = TransMemberUtil
									.transOrgAndCurbyOrgId(modelId,
											((OrgRelaMembSupplier) (Object) relaMembSupplier).get_mainOrgId(),
											pv_processTuple.v, pv_currencyTuple.v, 0, 0)
									.p2;
							sql.addFilter(dim.getNumber(), new String[] { currencyNumber });
						} else if (dim.getNumber().equals("Entity")) {
							// A related process maps the entity through the supplier to one
							// member; any other process keeps the page or view entity members.
							if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
								sql.addFilter(dim.getNumber(),
										new String[] { relaMembSupplier.access(pv_entityTuple.v) });
							} else {
								sql.addFilter(dim.getNumber(), values);
							}
						} else if (dim.getNumber().equals("Process")) {
							sql.addFilter(dim.getNumber(),
									new String[] { ProcessUtils.getRealProcess(pv_processTuple.v) });
						} else {
							sql.addFilter(dim.getNumber(), values);
						}
					} else {
						sql.addFilter(dim.getNumber(), values);
					}
				}

				// 显示全部浮动成员时，在线程缓存中做标记
				if (bp.getShowFloatMember(positionInfo)) {
					ThreadCache.put("isShowAllMember", true);
				}

				addFixMemberFilter(spread, bp, sql, modelId);
				ThreadCache.remove("isShowAllMember");

				//页面为期间、版本维度时，取数据需要按实际成员过滤
				ReportPeriodUtil.addSingleDimSpecialSqlFilter(spread, sql, modelNumber, periodSupplier);

				// Every dimension of the model is selected, so later grouping and sorting can read
				// any dimension from a row.
				sql.addSelectField(dimNumList);// 查出所有维度

				// 转换组织和对应业务活动组件浮动维度
				appendOrgRelaMemb(sql, relaMembSupplier);
				rebuildSqlFilter(sql, modelId, relaMembSupplier);

				// 仅显示当前期间及之前的期间
				removePeriod(spread, modelNumber, sql, periodSupplier);

				// The Process filter is read after all rewrites so that the parent substitution
				// below sees the final members.
				Pair<String, String[]> bpFilter = sql.getFilter(DimTypesEnum.PROCESS.getNumber());

				// 如果bp显示空行和0时,将过程成员替换为相应的父级成员
				if (bp.getShowFloatNullOrZero(positionInfo,true) && isViewProcess && bpFilter != null && bpFilter.p2 != null) {
					// Elements of the returned filter array are replaced in place through bps, so
					// ERpt becomes Rpt, while members not in bps stay as they are.
					for (int i = 0; i < bpFilter.p2.length; i++) {
						if (bps.containsKey(bpFilter.p2[i])) {
							bpFilter.p2[i] = bps.get(bpFilter.p2[i]);
						}
					}
				}
				MDResultSet set;
				// Showing all float members uses madeUpData with the inner-line dimensions;
				// otherwise a plain query is run.
				if (bp.getShowFloatMember(positionInfo)) {
					List<String> carsdim = new ArrayList<>();
					bp.getBasePointInnerLineInfo().forEach(d -> {
						carsdim.add(d.getDimension().getNumber());
					});
					set = OlapServiceHelper.madeUpData(sql, carsdim);
				} else {
					set = OlapServiceHelper.queryData(sql);
				}
				// Keyed by the original dynamic range; a later base point with the same range
				// replaces the earlier set.
				mdResultSetMap.put(bp.getOriginalDynaRange(), set);
			}
		}
		return mdResultSetMap;
	}
	
	//过程成员到父级成员的映射
	public static Map<String, String> bps = new HashMap<>(16);
	
	static {
		bps.put("ERpt", "Rpt");
		bps.put("EIRpt", "IRpt");
		bps.put("ERAdj", "RAdj");
	}

	/**
	 * Holds one sort rule. A non-empty dimNum sorts by that dimension's members; an empty or null
	 * dimNum sorts by data at the fixed line given by orderLevel. In sortder, 0 means ascending, 2
	 * means custom sequence for a dimension, and any other value means descending. top limits the
	 * number of groups. The three-argument constructor leaves orderLevel at 0.
	 */
	public static class SortSetting {
		protected int top;
		protected int orderLevel;
		protected int sortder;
		protected String dimNum;

		public SortSetting(int top, int orderLevel, int sortder, String dim) {
			super();
			this.top = top;
			this.orderLevel = orderLevel;
			this.sortder = sortder;
			this.dimNum = dim;
		}

		public SortSetting(int top, int sortder, String dim) {
			super();
			this.top = top;
			this.sortder = sortder;
			this.dimNum = dim;
		}

		public int getSortder() {
			return sortder;
		}

		public int getTop() {
			return top;
		}

		public String getDimNum() {
			return dimNum;
		}

		public int getOrderLevel() {
			return orderLevel;
		}
	}

	/**
	 * Compares strings by their pinyin spelling, so Chinese text sorts by pronunciation and other
	 * characters sort by their own value.
	 */
	public static class PinYinComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			return ToPinYinString(o1).compareTo(ToPinYinString(o2));
		}

		/**
		 * Each character contributes every pinyin reading pinyin4j returns, joined one after
		 * another. A character with no reading, where the array is null, is appended unchanged. An
		 * empty array adds nothing.
		 */
		protected static String ToPinYinString(String str) {
			StringBuilder sb = new StringBuilder();
			String[] arr = null;
			for (int i = 0; i < str.length(); i++) {
				arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
				if (arr != null && arr.length > 0) {
					for (String string : arr) {
						sb.append(string);
					}
				} else if (arr == null) {
					sb.append(str.charAt(i));
				}
			}
			return sb.toString();
		}
	}

	// 排序器
	public static class Sorter {
		/**
		 * The sort rules are applied in list order, so the first rule has the highest precedence.
		 */
		protected List<SortSetting> sortSettings;
		protected List<Row> rows;
		protected int floatSize;
		protected BasePointInfo baseInfo;
		protected PositionInfo posInfo;
		protected long modelId;
		// 方案id
		protected long schemeId;
		// 当前排序信息
		protected SortSetting currentsort;
		// 浮动成员的显示方式(编码、名称、简称)
		Supplier<Integer> sortByer;
		// 一个维度成员编号对简称的映射
		Map<String, Map<String, String>> dim_Num2SimpleNames = new HashMap<>(16);
		// 一个维度成员编号对序号的映射
		Map<String, Map<String, Integer>> dim_Num2Sequences = new HashMap<>(16);
		
		//各维度在行列标识内的成员范围
		Map<String, Set<String>> baseInfoFloatScope;
		
		//浮动维度
		List<String> flineDims = new ArrayList<>(16);

		//表示取全浮动行的所有维度
		List<String> floatAllDim = new ArrayList<>(16);

		/**
		 * floatSize counts floated lines that are not hidden, floatAllDim lists every inner-line
		 * dimension and flineDims only the floated ones. getFloatScope is called after baseInfo
		 * and modelId are assigned because it reads both.
		 */
		public Sorter(List<SortSetting> dims, List<Row> rows, BasePointInfo baseInfo, long modelNum,Supplier<Integer> sortByer, PositionInfo posInfo) {
			super();
			this.sortSettings = dims;
			this.rows = rows;
			int floatSize = 0;
			this.baseInfo = baseInfo;
			this.posInfo = posInfo;
			this.modelId = modelNum;
			this.sortByer =  sortByer;
			for (BasePointInnerLineInfo lineInfo : baseInfo.getBasePointInnerLineInfo()) {
				if (lineInfo.isFloated() && !lineInfo.isIshide()) {
					floatSize++;
				}
				floatAllDim.add(lineInfo.getDimension().getNumber());
				if(lineInfo.isFloated()) {
					flineDims.add(lineInfo.getDimension().getNumber());
				}
			}
			baseInfoFloatScope = getFloatScope();
			this.floatSize = floatSize;
		}

		/**
		 * 行列标识内维度的范围
		 * 
		 * @return
		 */
		public final Map<String, Set<String>> getFloatScope() {
			// Maps each inner-line dimension to its member numbers. A floated line with no scope
			// takes all children of the dimension's root member, which has the dimension's own
			// number. A non-floated line with no scope adds nothing. Lines on the same dimension
			// are merged into one set.
			Map<String, Set<String>> map = new HashMap<>(16);
			for (BasePointInnerLineInfo info : baseInfo.getBasePointInnerLineInfo()) {
				List<String> numbers = new ArrayList<>();
				List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
				if (scope.isEmpty()) {
					if (info.isFloated()) {
						String modelNumber = MemberReader.findModelNumberById(modelId);
						IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber,
								info.getDimension().getNumber(), info.getDimension().getNumber());
						Set<String> numberSet = memberNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber)
								.collect(Collectors.toSet());
						numbers.addAll(numberSet);
						Set<String> li = map.get(info.getDimension().getNumber());
						if (li == null) {
							li = new HashSet<>();
						}
						li.addAll(numbers);
						map.put(info.getDimension().getNumber(), li);
					}
					continue;
				} else {
					for (DynaMembScopeInfo scinfo : scope) {
						if (scinfo.isCustom()) {
							// The PR_NONE custom member means members whose ten dpropertyid fields
							// are all 0, so they are queried directly, not through a range.
							if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
								QFBuilder qb = new QFBuilder("model", "=", modelId);
								qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber())
										.and("dpropertyid1", "=", 0).and("dpropertyid2", "=", 0)
										.and("dpropertyid3", "=", 0).and("dpropertyid4", "=", 0)
										.and("dpropertyid5", "=", 0).and("dpropertyid6", "=", 0)
										.and("dpropertyid7", "=", 0).and("dpropertyid8", "=", 0)
										.and("dpropertyid9", "=", 0).and("dpropertyid10", "=", 0);
								DynamicObjectCollection doc = QueryServiceHelper.query(
										scinfo.getMember().getDimension().getUqCode(), "number", qb.toArray(), null,
										-1);
								numbers.addAll(doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet()));
								continue;
							}
							// Other custom scopes expand through the defined range; non-custom
							// scopes use the standard range query.
							numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
									scinfo.getMember().getDimension().getUqCode(),
									Long.valueOf(((DimMember) scinfo.getMember()).getId()),
									scinfo.getMember().getNumber(), scinfo.getRangeId(), String.valueOf(modelId),
									DetailTypeEnum.OTHERS));
						} else {
							numbers.addAll(
									QueryMemberDetailsHelper
											.queryMemberNumbersByRange(
													scinfo.getMember().getDimension().getUqCode(),
													Long.valueOf(((DimMember) scinfo.getMember()).getId()),
													scinfo.getMember().getNumber(), scinfo.getRangeId(),
													String.valueOf(modelId), DetailTypeEnum.OTHERS));
						}
					}
					Set<String> li = map.get(info.getDimension().getNumber());
					if (li == null) {
						li = new HashSet<>();
					}
					li.addAll(numbers);
					map.put(info.getDimension().getNumber(), li);
				}
			}
			return map;
		}

		public List<Row> getRows() {
			return rows;
		}

		/**
		 * Builds the groups, sorts them with a comparator chain built from sortSettings, applies
		 * the top limit unless disabled, and replaces rows with the flattened result.
		 */
		public void sortByStream() {
			if (sortSettings.isEmpty()) {
				return;
			}
			if (!sortSettings.isEmpty()) {
				// Simple-name maps are loaded only when members are shown by simple name, because
				// only the text key below reads them.
				if (sortByer.get() ==PositionInfo.FloatMemDisplayPattern.SIMPLENAME.getIndex()) {

					for (SortSetting sort : sortSettings) {
						if (sort.dimNum!=null) {
							dim_Num2SimpleNames.put(sort.dimNum, MemberReader.getMemberNumber2SimpleNameMap(modelId,sort.dimNum));
						}
					}
				}
				for (SortSetting sort : sortSettings) {
					// Custom sequence maps are limited to that dimension's float scope; the scope
					// is null when the dimension has no inner line.
					if (sort.dimNum!=null&&sort.sortder==2) {
						dim_Num2Sequences.put(sort.dimNum, DimMemberSortUtil.getMemberNumber2SequenceMap(modelId,sort.dimNum,schemeId,baseInfoFloatScope.get(sort.getDimNum())));
					}
				}

				//分组信息
				Map<String, List<Row>> groupRows = rows.stream().collect(Collectors.groupingBy(r->{
					// Group key is all inner-line dimension values concatenated without a
					// separator, so rows that differ only in measures fall into one group.
					StringBuilder sb = new StringBuilder();
					for(String dim: floatAllDim) {
						sb.append(r.getString(dim));
					}
					return sb.toString();
				}));
				List<SortMedal> groups = new ArrayList<>(16);
				for(Map.Entry<String,List<Row>> groupEntry: groupRows.entrySet()) {
					// The group's member per dimension is read from its first row; every row in a
					// group has the same values for these dimensions.
					Map<String,String> map = new  HashMap<>(floatAllDim.size());
					for(String dim: floatAllDim) {
						map.put(dim,groupEntry.getValue().get(0).getString(dim));
					}
					SortMedal sortMedal = new SortMedal(map,groupEntry.getKey(),groupEntry.getValue());
					groups.add(sortMedal);
				}
				// Built before sorting because the data comparator reads each group's dim-to-row
				// map.
				buildFixGroup(groups);
				{
					PinYinComparator pyComparator = new PinYinComparator();

					Comparator<SortMedal> rowComparator = null;
					String modelNum = MemberReader.findModelNumberById(modelId);
					for (SortSetting sort : sortSettings) {
						currentsort = sort;
						// 按某维度排序
						if (StringUtils.isNotEmpty(sort.dimNum)) {
							//审计线索维度不按自定义顺序排序
							if(sort.sortder == 2 && !sort.dimNum.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
								//自定义顺序
								Function<SortMedal, Integer> function1;
								function1 =  s -> {
										return dim_Num2Sequences.get(sort.dimNum).get(s.getModalDim2Mem().get(sort.dimNum));
								};
								// A missing sequence sorts before any numbered member, and two
								// missing sequences are equal.
								Comparator<Integer> keyComparator = (m1,m2)->{
									if(m1==null) {
										if(m2== null) {
											return 0;
										} else {
											return -1;
										}
									} else if(m2==null) {
										return 1;
									}
									return m1.compareTo(m2);
								};
								// Each rule is appended with thenComparing, so it only breaks ties
								// left by earlier rules.
								rowComparator = rowComparator != null?rowComparator.thenComparing(function1, keyComparator):Comparator.comparing(function1,keyComparator);
								continue;
							}
							//默认
							Function<SortMedal, String> function;
							// Key is the member name, the simple name or the member number, chosen
							// by the display pattern; a member not found gives an empty name.
							function = s -> {
								IDNumberTreeNode member = BcmThreadCache.findMemberByNum(modelNum, sort.dimNum, s.getModalDim2Mem().get(sort.dimNum));
								String name = member != null ? member.getName() : "";
								return sortByer.get() ==PositionInfo.FloatMemDisplayPattern.NAME.getIndex() ?name:
										sortByer.get() ==PositionInfo.FloatMemDisplayPattern.SIMPLENAME.getIndex()?dim_Num2SimpleNames.get(sort.dimNum).get(s.getModalDim2Mem().get(sort.dimNum)):
											s.getModalDim2Mem().get(sort.dimNum);
							};
							// Pinyin order is used for sortder 0, and its negation for every other
							// value, so 1 sorts descending.
							Comparator<String> keyComparator = (m1, m2) -> sort.sortder==0?pyComparator.compare(m1, m2):-pyComparator.compare(m1, m2);
							rowComparator = rowComparator != null?rowComparator.thenComparing(function,keyComparator):Comparator.comparing(function,keyComparator);
						}
						// 按某行(列)排序
						else {
							currentsort = sort;
							// 根据orderlevel获取固定行或者固定列的索引
							String[] points = baseInfo.getDynaRange().split(":");
							// The span of the dynamic range along the layout direction is
							// subtracted from orderLevel. Example: if the two corners give 2 and
							// 4, the span is 3, so orderLevel 5 gives index 2.
							int index = (baseInfo.getDirect() == 1
									? sort.orderLevel - (ExcelUtils.pos2Y(points[1]) - ExcelUtils.pos2Y(points[0]) + 1)
									: sort.orderLevel - (ExcelUtils.pos2X(points[1]) - ExcelUtils.pos2X(points[0]) + 1));
							if (index < 0) {
								// 索引不在固定位置内，不按数据排序
								continue;
							}
							// The fixed position's member numbers, concatenated without a
							// separator, form the key used to look up the group's row for that
							// line.
							List<IDimMember> dims = baseInfo.getFixMemberPosition().get(index);
							if (dims == null) {
								continue;
							}
							StringBuilder fixKey = new StringBuilder();
							for (IDimMember dimMember : dims) {
								fixKey.append(dimMember.getNumber());
							}

							Function<SortMedal, Variant> function;
							// A group with no row at that line, or with null or zero money there,
							// sorts as zero.
							function = s -> {
								if (s.getDim2Row().get(fixKey.toString()) ==null) {
									return Variant.zeroVariant;
								}
								Object originalValue = s.getDim2Row().get(fixKey.toString()).getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
								if (originalValue ==null||Variant.zeroVariant.equals(new Variant(originalValue))) {
									return Variant.zeroVariant;
								}
								return new Variant(originalValue);
							};
							// The order is taken from the setting this key came from.
							Comparator<Variant> dataComparator = (o1, o2) -> sort.sortder==0?o1.compareTo(o2):-o1.compareTo(o2);
							// For sortder 0 this uses the ascending data comparison; for any other
							// value it uses Variant's natural order reversed, so larger values
							// come first.
							Comparator<Variant> keyComparator = sort.sortder==0?(o1,o2)->dataComparator.compare(o1, o2):Comparator.reverseOrder();
							rowComparator = rowComparator!=null?rowComparator.thenComparing(function, keyComparator):Comparator.comparing(function, keyComparator);
						}
					}
					// If no rule produced a comparator, the groups keep their map order.
					if (rowComparator!=null) {
						groups.sort(rowComparator);
					}
				}

				// Truncation is skipped only when the thread cache holds "0" under isTop; a
				// missing key still truncates.
				if (!"0".equals(ThreadCache.get("isTop"))) {
					groups = topsort(groups);
				}
				List<Row> endRows = new ArrayList<>(16);
				for(SortMedal group:groups) {
					endRows.addAll(group.getGroup());
				}
				// rows is replaced by a new list, so getRows returns the sorted result only after
				// this method has run.
				rows = endRows;
			}
		}

		/**
		 * Lets each group index its rows by fixed-line key, which the data comparator needs.
		 */
		private void buildFixGroup(List<SortMedal> groups) {
			for(SortMedal sortMedal:groups) {
				sortMedal.buildDim2Group(baseInfo);
			}
		}

		// 排序结果截断
		private List<SortMedal> topsort(List<SortMedal> groups) {
			// Only the first rule with a non-zero top applies. It counts groups, not rows, and a
			// negative value uses its absolute value, so -3 keeps the first three groups.
			for (SortSetting sort : sortSettings) {
				if (sort.top != 0) {
					return groups.stream().limit(Math.abs(sort.top)).collect(Collectors.toList());
				}
			}
			return groups;
		}


		/**
		 * Stays 0 unless it is set before sortByStream; it feeds the custom sequence lookup.
		 */
		public long getSchemeId() {
			return schemeId;
		}

		public void setSchemeId(long schemeId) {
			this.schemeId = schemeId;
		}

	}

	/**
	 * Nothing changes without a period supplier, without the model parameter
	 * isOnlyShowBefCurPeriod, or without a true isonlyshowbefcurperiod flag on sheet 0.
	 */
	private static void removePeriod(SpreadManager spreadManager, String cube, SQLBuilder sql,
			IRelaMembSupplier<String, String> periodSupplier) {
		if (periodSupplier == null) {
			return;
		}
		if (ConfigServiceHelper.getBoolParam(cube, "isOnlyShowBefCurPeriod")) {
			boolean isOnlyShowBefCurPeriod = spreadManager.getBook().getSheet(0)
					.getUserObject("isonlyshowbefcurperiod") == null ? false
							: (Boolean) spreadManager.getBook().getSheet(0).getUserObject("isonlyshowbefcurperiod");
			if (isOnlyShowBefCurPeriod) {
				for (Pair<String, String[]> pair : sql.getFilters()) {
					if (DimTypesEnum.PERIOD.getNumber().equals(pair.p1)) {
						// Removes every period that PeriodUtils.getAfterPeriod returns for the
						// supplier's CurrentPeriod. Example: filter {P1, P2, P3} with P3 returned
						// leaves {P1, P2}. If nothing remains, the query is cancelled and the
						// filter is still replaced with an empty array.
						Set<String> periods = Stream.of(pair.p2).collect(Collectors.toSet());
						PeriodUtils.getAfterPeriod(cube, periodSupplier.access("CurrentPeriod"))
								.forEach(periods::remove);
						if (periods.isEmpty()) {
							sql.setCancel(true);
						}
						sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[] {}));
					}
				}
			}
		}
	}

	/**
	 * Rewrites the Currency and Entity filters from every currency, process and entity combination
	 * through the organization and currency conversion. If any of the three member sets is empty,
	 * no combination runs.
	 */
	private static void rebuildSqlFilter(SQLBuilder sql, long modelId, IRelaMembSupplier<String, String> relaMembSupplier) {

		Set<String> oriCurrencyNum = new HashSet<>(16);
		Set<String> oriEntityNum = new HashSet<>(16);
		Set<String> oriProcessNum = new HashSet<>(16);
		String modelNum =getModelNumberById(modelId);

		for (Pair<String, String[]> pair : sql.getFilters()) {
			if ("Currency".equals(pair.p1)) {
				oriCurrencyNum = Stream.of(pair.p2).collect(Collectors.toSet());
			}
			if ("Entity".equals(pair.p1)) {
				oriEntityNum = Stream.of(pair.p2).collect(Collectors.toSet());
			}
			if ("Process".equals(pair.p1)) {
				oriProcessNum = Stream.of(pair.p2).collect(Collectors.toSet());
			}
		}
		// Parent-child checking is turned off before Entity is replaced with a mix of parent-child
		// and plain numbers.
		sql.setCheckPar_Son(false);
		// 去掉组织维度根成员
		oriEntityNum.remove("Entity");
		Set<String> newCurrencyNums = new HashSet<>(16);
		Set<String> newEntityNums = new HashSet<>(16);
		for (String c : oriCurrencyNum) {
			for (String p : oriProcessNum) {
				for (String e : oriEntityNum) {
					// The entity is mapped through the related-member supplier before its node is
					// looked up; p1 of the result is the entity number and p2 the currency.
					String child_parent = relaMembSupplier.access(e);
					IDNumberTreeNode entityMemberNode = MemberReader.findEntityMemberByNum(modelNum, child_parent);
					Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityMemberNode.getId(),
							p, c, 0, 0);
					String currencyNumber = pair.p2;
					if (currencyNumber!=null) {
						newCurrencyNums.add(currencyNumber);
					}
					if (pair.p1.contains("_")) {
						// 父子编码形式的组织
						newEntityNums.add(pair.p1);
					}
				}
			}

		}

		//未转换出父子编码的组织按原编码保留
        for (String e : oriEntityNum) {
        	// A number with exactly one '_' keeps its part after the '_'. That plain number is
        	// added only when no converted parent-child number ends with "_" plus it. Example:
        	// converted {"P_E1"} and originals {"E1", "E2"} give {"P_E1", "E2"}.
        	String[] strs = e.split("_");
        	String orgNum;
        	if (strs.length == 2) {
        		orgNum =  strs[1];
        	} else {
        		orgNum = e;
        	}
        	boolean hasInCP = newEntityNums.stream().anyMatch(s -> s.endsWith("_" + orgNum));
        	if (!hasInCP) {
        		newEntityNums.add(orgNum);
        	}
        }
        // Currency is replaced only when a conversion produced currencies, while Entity is always
        // replaced, even with an empty array.
        if (!newCurrencyNums.isEmpty()) {
        	sql.replaceOrAddFilter("Currency", newCurrencyNums.stream().toArray(String[]::new));
        }
        sql.replaceOrAddFilter("Entity", newEntityNums.stream().toArray(String[]::new));

	}

	
	/**
	 * Applies only when a Process filter contains a related process. Each entity is mapped through
	 * the supplier. If every process is related, the original entities are dropped; otherwise they
	 * are kept beside the mapped ones. Example: {E1} becomes {access(E1)} or {E1, access(E1)}.
	 */
	private static void appendOrgRelaMemb(SQLBuilder sql, IRelaMembSupplier<String, String> relaMembSupplier) {

		AtomicBoolean existRelaProcess = new AtomicBoolean(false);
		List<String> allProcess = new ArrayList<String>(2);
		sql.getFilters().forEach(e -> {
			if (DimTypesEnum.PROCESS.getNumber().equals(e.p1)) {
				for (String process : e.p2) {
					if (OrgRelaProcessMembPool.isRelaProcess(process)) { existRelaProcess.set(true); }
					allProcess.add(process);
				}
			}
		});
		if (existRelaProcess.get()) {
			List<Pair<String, String[]>> filters = sql.getFilters();
			boolean isOnlyRelaEntityFilter = allProcess.stream()
					.allMatch(p -> OrgRelaProcessMembPool.isRelaProcess(p));

			for (int i = 0; i < filters.size(); i++) {
				if (DimTypesEnum.ENTITY.getNumber().equals(filters.get(i).p1)) {
					String[] p2Array = filters.get(i).p2;
					Set<String> orgs = Sets.newHashSetWithExpectedSize(p2Array.length);
					for (String s : p2Array) {
						orgs.add(relaMembSupplier.access(s));
						if (!isOnlyRelaEntityFilter) {
							orgs.add(s);
						}
					}
					Pair<String, String[]> filter = Pair.onePair(filters.get(i).p1, orgs.toArray(new String[0]));
					filters.set(i, filter);
				}
			}
		}
	}


	/**
	 * 判断是否为合并报表
	 * 
	 * @param pageAndViewDim
	 *            页面和视图维度
	 * @return
	 */
	private static boolean isCS(List<IDimension> pageAndViewDim) {
		
		// Only the first Process dimension is examined; the break stops the loop after it.
		String processNumber = DimTypesEnum.PROCESS.getNumber();
		for (IDimension dim : pageAndViewDim) {
			if (!processNumber.equals(dim.getNumber())) {
				continue;
			}

			for (IDimMember mem : dim.getMembers()) {
				if ("EIRpt".equals(mem.getNumber())) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * 取出bp中非浮动的行列标识维度及其成员
	 * 
	 * @param bp
	 * @param sql
	 * @return 维度到成员的映射
	 */
	private static Map<String, String> getBasePointInlineFixMemberFilter(BasePointInfo bp, SQLBuilder sql) {
		// Only non-floated lines with a scope contribute, using the first scope's member; a later
		// line on the same dimension replaces an earlier one.
		Map<String, String> dim2MembMap = new HashMap<>(16);
		bp.getBasePointInnerLineInfo().forEach(l -> {
			if (!l.isFloated()) {
				if (!l.getDynaMembScopes().isEmpty()) {
					dim2MembMap.put(l.getDimension().getNumber(),
							l.getDynaMembScopes().get(0).getMember().getNumber());
				}
			}
		});
		return dim2MembMap;
	}
	
	/**
	 * 查询模型下设置的维度列表
	 * 
	 * @param modelId
	 * @return
	 */
	public static String[] getDimensionNums(long modelId) {
		// Queries the numbers of all dimensions in the model, in the order the query returns them.
		QFilter qf = new QFilter("model.id", "=", modelId);
		QFilter[] qfs = { qf };
		Collection<DynamicObject> dcs = QueryServiceHelper.query("bcm_dimension", "number", qfs);
		List<String> list = new ArrayList<>(10);
		dcs.forEach(p -> {
			list.add(p.getString("number"));
		});
		return list.toArray(new String[] {});
	}

	/**
	 * 根据指定列，删除指定的行(包含指定或者不包含指定)
	 * 
	 * @param rows
	 *            结果集
	 * @param colname
	 *            字段名
	 * @param isInclude
	 *            是否包含指定
	 * @param valsSet
	 *            指定内容的Set集合
	 * @return
	 */
	public static List<Row> filterRow(List<Row> rows, String colname, boolean isInclude, Set<String> valsSet) {
		// The column index is read from the first row and used for every row, so all rows must
		// share one layout; an empty input returns a new empty list.
		List<Row> rs = new ArrayList<>(10);
		if (rows.isEmpty()) {
			return rs;
		}
		int colIndex = rows.get(0).getColIndex(colname);
		for (Row row : rows) {
			if (isInclude) {
				if (valsSet.contains(row.getValue(colIndex))) {
					rs.add(row);
				}
			} else {
				if (!valsSet.contains(row.getValue(colIndex))) {
					rs.add(row);
				}
			}
		}
		return rs;
	}

	/**
	 * 处理单元格一行数据<br>
	 * 1.赋值<br>
	 * 2.标记为浮动取数的单元格<br>
	 * 
	 * 
	 * @param rowMap
	 *            结果集的Map
	 * @param key
	 *            行内码
	 * @param cell
	 *            单元格
	 * @param moneyColIndex
	 *            数据列的列索引
	 */
	public static void dealRowByPack(Map<MemberGroupKey, List<Row>> rowMap, MemberGroupKey key, Cell cell,
			int moneyColIndex) {
		// Uses the group's first row. The cell is written only when the value differs by toString,
		// and a null value clears only a non-null cell. The cell is then marked floatmd, and the
		// key is removed so the group is consumed once.
		List<Row> rows = rowMap.get(key);
		if (rows != null && !rows.isEmpty()) {
			Row row = rows.get(0);
			Object value = row.getValue(moneyColIndex);
			Object oldvalue = cell.getValue();
			if (value == null) {
				if (oldvalue != null) {
					cell.setValue(value);
				}
			} else if (!(oldvalue != null && value.toString().equals(oldvalue.toString()))) {
				cell.setValue(value);
			}
			cell.setUserObject("floatmd", true);
			rowMap.remove(key);
		}
	}

	/**
	 * 封装更新单元格数据map
	 * 
	 * 
	 * @param r
	 *            行
	 * @param c
	 *            列
	 * @param value
	 *            值
	 * @return 更新单元格的数据map
	 */
	public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
		// Packs row, column and value under the update-method keys the spread expects.
		Map<String, Object> valMap = new HashMap<>(16);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}

	/**
	 * 设置单元格一行数据<br>
	 * 
	 * @param rows
	 *            结果集
	 * @param filter
	 *            需要匹配的维度和成员
	 * @param cell
	 *            单元格
	 */
	public static void setValByPack(List<Row> rows, List<Pair<String, String>> filter, Cell cell) {
		// Writes the money of the first row whose dimension values equal every filter pair and
		// marks the cell notupdata. Nothing changes if no row matches, and an empty filter matches
		// the first row.
		for (Row row : rows) {
			boolean is = true;
			for (Pair<String, String> f : filter) {
				if (!row.getString(f.p1).equals(f.p2)) {
					is = false;
					break;
				}
			}
			if (is) {
				cell.setValue(row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
				cell.setUserObject("notupdata", true);
				return;
			}
		}
	}

	/**
	 * 1、收集固定维度和浮动维度成员映射2、对sql添加过滤，考虑内部公司，我的公司的特殊情况,
	 * 
	 * @param sm
	 * @param bs
	 * @param sql
	 */
	public static void addFixMemberFilter(SpreadManager sm, BasePointInfo bs, SQLBuilder sql, long modelId) {

		// A base point with no fixed members cancels its query.
		Map<String, Set<String>> dim2mem = getFixMembers(bs);
		if (dim2mem.isEmpty()) {
			sql.setCancel(true);
			return;
		}
		//收集固定成员过滤
		for (Map.Entry<String, Set<String>> entry : dim2mem.entrySet()) {
			Set<String> value = entry.getValue();
			if (("Currency".equals(entry.getKey()) && "Process".equals(entry.getKey())) ||  value == null) {
				continue;
			}
			// An empty member set cancels the query, but its filter is still added.
			if (value.isEmpty()) {
				sql.setCancel(true);
			}
			sql.addFilter(entry.getKey(), value.toArray(new String[0]));
		}
		//取出bp中非浮动的行列标识维度成员
		//需和getFloatDimMemberFilter 叠加过滤后才能确定最终数据
		Map<String, String> dim2MembMap = getBasePointInlineFixMemberFilter(bs, sql);
		dim2MembMap.entrySet().forEach(e -> {
			sql.addFilter(e.getKey(), new String[] { e.getValue() });
		});

		//判断是否需要过滤我的公司
		Map<String, String[]> membScope = getFloatDimMemberFilter(bs, sql, modelId);
		boolean hasCur = bs.getBasePointInnerLineInfo().stream().anyMatch(l -> {
			if (DimTypesEnum.MYCOMPANY.getNumber().equals(l.getDimension().getNumber())) {
				return ThreadCache.get("hasCur" + l.toScopeString()) != null;
			}
			return false;
		});

		//我的公司只有关联组织或当前占位符时不加过滤
		if (membScope.get(DimTypesEnum.MYCOMPANY.getNumber()) != null) {
			String[] mcs = membScope.get(DimTypesEnum.MYCOMPANY.getNumber());
			// A My Company scope of only the related-entity or current placeholder adds no filter,
			// because it stands for no fixed member set.
			if (mcs.length == 1 && (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mcs[0])
					|| SystemVarsEnum.CURRENT.getNumber().equals(mcs[0]))) {
				membScope.remove(DimTypesEnum.MYCOMPANY.getNumber());
			}
		}
		if (hasCur) {
			//我的公司含关联组织占位符时不加过滤
			membScope.remove(DimTypesEnum.MYCOMPANY.getNumber());
		}
		// Every remaining float dimension becomes a filter, and an empty member array cancels the
		// query.
		membScope.entrySet().forEach(e -> {
			if (e.getValue().length != 0) {
				sql.addFilter(e.getKey(), e.getValue());
			} else {
				sql.setCancel(true);
			}
		});
	}
	
	
	private static Map<String, String[]> getFloatDimMemberFilter(BasePointInfo bs, SQLBuilder sql,long modelId) {
		Map<String, String[]> membScope = new HashMap<>(16);
		
		// When CM033 is on or the user has root permission, every permission check in this method
		// is skipped.
		boolean cm033 = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM033.getNumber()) || MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
		
		// One DataPermService per model is reused within the thread.
		DataPermService service = ThreadCache.get("DataPermService" + modelId, () -> new DataPermService(modelId));
		
		//无权限的过滤成员导致查询取消
		if (!cm033) {
			// Any existing filter left with no permitted members cancels the query.
			for (Pair<String, String[]> filter : sql.getFilters()) {
				Set<String> members = Sets.newHashSet(filter.p2);
				// The cache key holds the model, the dimension and the sorted members. A permission
				// result is reused for later filters in the same thread that list the same members.
				Set<String> membs = ThreadCache.get("getFloatDimMemberFilter-" + modelId + filter.p1 + new TreeSet<>(members), ()->{
					return service.filterNoPermData(filter.p1, members, modelId);
				});
				if (membs.isEmpty()) {
					sql.setCancel(true);
				}
			}
		}
		for (BasePointInnerLineInfo l : bs.getBasePointInnerLineInfo()) {
			if (l.isFloated()) {
				String dimNum = l.getDimension().getNumber();

				// Outside show-all mode, InternalCompany becomes a lazy per-member check. It uses
				// scope numbers cached per scope string and, when permissions apply, keeps only
				// permitted members.
				if ("InternalCompany".equals(dimNum) && !ThreadCache.exists("isShowAllMember")) {
					sql.addLazyFilter(dimNum, (ISqlLazyFilter & Serializable) member -> {
						Set<String> numbers = ThreadCache.get("float-lazy-filter" + l.toScopeString(), ()->{
							Set<String> members = TemplateFloatUtil.getNumbersByInnerInfo(l, modelId);
							if (!cm033 && service != null) {
								members = service.filterNoPermData(dimNum, members, modelId);
							}
							return members;
						});
						return numbers != null && numbers.contains(member);
					});
				} else {
					// The member array is cached per inner-line scope string for the thread, so
					// later base points with the same scope reuse the first result.
					String[] ns = ThreadCache.get("fdp.gfdf" + l.toScopeString(), ()->{
						Set<String> numbers = TemplateFloatUtil.getNumbersByInnerInfo(l, modelId);
						if (numbers != null) {
							//浮动维度中如果含有组织的结构，需要特殊处理
							if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
								// Entity scopes are first narrowed by the consolidation structure,
								// then exchange-rate organizations are removed.
								Set<Long> orgIds = TemplateFloatUtil.getIdsByInnerInfo(l, modelId);
								numbers = filterOrgMergeStruct(sql, modelId, orgIds, numbers);
							}
							if (!numbers.isEmpty()) {
								//浮动组织，剔除汇率组织
								if ("Entity".equals(dimNum)) {
									List<String> rateEntityNums = getRateEntityNums(modelId);
									Iterator<String> iterator = numbers.iterator();
									while (iterator.hasNext()) {
										if (rateEntityNums.contains(iterator.next())) {
											iterator.remove();
										}
									}
								}
								if (!cm033 && service != null) {
									numbers = service.filterNoPermData(dimNum, numbers, modelId);
								}
								// A My Company scope containing the related-entity placeholder
								// records hasCur, so addFixMemberFilter drops that filter.
								if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)
										&& numbers.contains(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									ThreadCache.put("hasCur" + l.toScopeString(), true);
								}
							}
							return numbers.toArray(new String[0]);
						}
						return null;
					});
					// A null or empty member array cancels the query instead of adding an empty
					// filter.
					if (ns == null || ns.length == 0) {
						sql.setCancel(true);
					} else {
						membScope.put(dimNum, ns);
					}
				}
			} else {
				// For a fixed line only the first scope member's permission is checked; no
				// permitted member cancels the query.
				if (!cm033) {
					List<DynaMembScopeInfo> membScopes = l.getDynaMembScopes();	
					if (!cm033 && !membScopes.isEmpty()) {
						String dimNum = l.getDimension().getNumber();
						Set<String> members = new HashSet<String>(16);
						members.add(membScopes.get(0).getMember().getNumber());
						Set<String> membs = new HashSet<String>(1);
						if (service != null) {
							membs = service.filterNoPermData(dimNum, members, modelId);
						}
						if (membs.isEmpty()) {
							sql.setCancel(true);
						}
					}
				}
			}
		}
		return membScope;
	}
	
	private static Set<String> filterOrgMergeStruct(SQLBuilder sql, long modelId, Set<Long> orgIds, Set<String> numbers) {
		//场景、年、期间都只有一个成员时，按合并结构过滤组织

		Predicate<Pair<String, String[]>> isInCommonDomain = pair -> 
		pair != null && pair.p2 != null && pair.p2.length == 1;
		// Only when Scenario, Year and Period each have exactly one member is the organization
		// list rebuilt from the structure; otherwise numbers is returned unchanged.
		if (isInCommonDomain.test(sql.getFilter(DimTypesEnum.SCENARIO.getNumber()))
					&& isInCommonDomain.test(sql.getFilter(DimTypesEnum.YEAR.getNumber()))
						&& isInCommonDomain.test(sql.getFilter(DimTypesEnum.PERIOD.getNumber()))) {

			Collection<IDNumberTreeNode> allOrgs = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(),sql.getCubecatalog());
			Recorder<Set<Long>> recorder = new Recorder<Set<Long>>(orgIds);
			// Keeps the entity nodes whose ids are in orgIds; Recorder makes the id set available
			// inside the lambda.
			Collection<IDNumberTreeNode> areaOrgs = allOrgs.stream().filter(o -> (recorder).getRecord().contains(o.getId())).collect(Collectors.toSet());
			// The nodes are copied into an in-memory collection that the structure filters below
			// change, and the result numbers are read from what remains.
			DynamicObjectCollection orgTrees = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bcm_entitymembertree"), null);
			for (IDNumberTreeNode areaOrg : areaOrgs) {
				DynamicObject dy = orgTrees.addNew();
				dy.set("id", areaOrg.getId());
				dy.set("number", areaOrg.getNumber());
			}
			// Single members are resolved to ids, which is safe because the check above guarantees
			// exactly one member in each filter.
			long scenario = MemberReader.findMemberByNumber(sql.getCubecatalog(),DimTypesEnum.SCENARIO.getNumber(),sql.getFilter(DimTypesEnum.SCENARIO.getNumber()).p2[0]).getId();
			long year = MemberReader.findMemberByNumber(sql.getCubecatalog(),DimTypesEnum.YEAR.getNumber(),sql.getFilter(DimTypesEnum.YEAR.getNumber()).p2[0]).getId();
			long period = MemberReader.findMemberByNumber(sql.getCubecatalog(),DimTypesEnum.PERIOD.getNumber(),sql.getFilter(DimTypesEnum.PERIOD.getNumber()).p2[0]).getId();
			FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenario, year, period);
			EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTrees);
			OrgServiceHelper.dealNoMergeOrgList(orgTrees,param.getModelId(),scenario,year,period);
			return orgTrees.stream().map(o->o.getString("number")).collect(Collectors.toSet());
		}
		return numbers;
	}
	
	private static List<String> getRateEntityNums(long modelId) {
		List<String> rateEntityNums = new ArrayList<String>(16);
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Selects the model's entities whose ISEXCHANGERATE flag is '1'.
		QFilter qFilter2 = new QFilter("ISEXCHANGERATE", "=", '1');
		DynamicObjectCollection eneitys = QueryServiceHelper.query("bcm_entitymembertree", "number",
				new QFilter[] { qFilter, qFilter2 });
		
		if (eneitys != null && !eneitys.isEmpty()) {
			for (DynamicObject obj : eneitys) {
				rateEntityNums.add(obj.getString("number"));
			}
		}
		return rateEntityNums;
	}
	
	private static String getModelNumberById(long cubeId) {
		QFilter qfilter = new QFilter("id", "=", cubeId);
		DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] { qfilter });
		return md.getString("number");
	}

	//是否为需要过滤的维度(我的公司、内部公司除外)
	public static boolean isIncludeFilterDim(String dimNum) {
		// True for any dimension except My Company and Internal Company.
		return !PresetConstant.MYCOMPANY_DIM.equals(dimNum) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum);
	}

	/**
	 * Collects fixed member numbers per dimension across all fixed positions, so the filter is
	 * their union.
	 */
	private static Map<String, Set<String>> getFixMembers(BasePointInfo bp) {
		Map<Integer, List<IDimMember>> map = bp.getFixMemberPosition();
		Map<String, Set<String>> dimMap = new HashMap<>(16);
		for (List<IDimMember> mems : map.values()) {
			for (IDimMember mem : mems) {
				String dim = mem.getDimension().getNumber();
				Set<String> memnums = dimMap.get(dim);
				if (memnums == null) {
					memnums = new HashSet<>(16);
					dimMap.put(dim, memnums);
				}
				memnums.add(mem.getNumber());
				
				//处理版本占位符特殊情况
				if (PresetConstant.FY_DIM.equals(dim)) {
					// For FY, the original LastYear placeholder is also kept beside the resolved
					// number, so either form matches; each FY member must be a DimMember for the
					// cast.
					String oriNumber = ((DimMember) mem).getOriNumber();
					if ("LastYear".equals(oriNumber)) {
						memnums.add(oriNumber);
					}
				}
			}
		}
		return dimMap;
	}

}
