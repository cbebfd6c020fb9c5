/*
 * Static helpers for working-paper spreadsheets. They keep the sheet's header columns as a
 * Base64-serialized list of Column objects in sheet 0's "column_list" user object. After a
 * spreadsheet column insert or delete, they renumber those columns, rewrite col_defined_
 * references in formulas, rebuild the first area range's column extensions, and save the list
 * back. Other helpers expand row-dimension members, match default columns to WorkPaperTypeEnum
 * values, persist the per-model organization display choice, write header cell texts, and collect
 * page-view members.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.workingpaper.model.AbstractColumn;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class WorkPaperUtil {

	/**
	 * Key under which the display type index is stored in the user-select config JSON;
	 * saveUserSelect writes it and getOrgDisplayFromUserSelect reads it, so both must use the same
	 * key.
	 */
	public static final String ORGDISPLAYFORWP = "orgdisplayforwp";

	/**
	 * Expands each member of the row entry through its scope into concrete Member objects, keeping
	 * the row entry's member order; a member whose scope matches nothing contributes nothing.
	 */
	public static List<Member> analyzRowEntryMember(RowDimensionEntry rowDimensionEntry, long modelid) {
		List<Member> result = new ArrayList<>();
		List<Member> list = rowDimensionEntry.getMembers();
		Dimension dimension = rowDimensionEntry.getDimension();
		String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimension.getNumber());
		// These four numbers are skipped only when the dimension is the fiscal-year or period
		// tree; in other dimensions members with these numbers are kept.
		List<String> specificPeOrFY = Arrays.asList("LastPeriod", "CurrentPeriod", "LastYear", "CurrentYear");

		String modelNumber = MemberReader.findModelNumberById(modelid);
		for (Member member : list) {
			long memberId = member.getId();
			List<Member> singles = new ArrayList<>(16);
			// An id of 0 means the member carries only a number, so it is resolved by number in
			// the model; if it cannot be found, the member is skipped entirely.
			if (memberId == 0) {
				IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimension.getNumber(),
						member.getNumber());
				if (IDNumberTreeNode.NotFoundTreeNode == memberByNumber) {
					continue;
				}
				memberId = memberByNumber.getId();
			}

			MembRangeItem item = new MembRangeItem(entityName, memberId, member.getNumber(), member.getScope(), false,
					modelid);
			// Called once per member matched by the scope; the tree node looked up here supplies
			// the name, and for accounts also the long number.
			item.matchItems(e -> {
				if (("bcm_fymembertree".equals(entityName) || "bcm_periodmembertree".equals(entityName))
						&& specificPeOrFY.contains(e.getNumber())) {
					return;
				}
				IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelid, entityName, e.getId());
				Member memberDetail = new Member();
				memberDetail.setId(e.getId());
				memberDetail.setNumber(e.getNumber());
				// Only account members get a long number, which is why only account expansions are
				// sorted below.
				if ("bcm_accountmembertree".equals(entityName)) {
					memberDetail.setLongNumber(numberTreeNode.getLongNumber());
				}
				memberDetail.setName(numberTreeNode.getName());
				memberDetail.setDataEntityNumber(entityName);
				memberDetail.setDimension(dimension);
				singles.add(memberDetail);
			});
			if (!singles.isEmpty()) {
				// Sorting happens within one source member's expansion, so account groups stay in
				// row-entry order and only their contents are ordered by long number, with null
				// long numbers first.
				if ("bcm_accountmembertree".equals(entityName)) {
					singles.sort(
							Comparator.comparing(Member::getLongNumber, Comparator.nullsFirst(Comparator.naturalOrder())));
				}
				result.addAll(singles);
			}

		}
		return result;
	}

	/**
	 * Returns the first enum whose process, audit trail, currency and display-child flag all equal
	 * the column's, or null. Only columns with no formula and the use-default flag can match; the
	 * column's display-child value is unboxed, so it must be non-null for such columns.
	 */
	public static WorkPaperTypeEnum getWorkPaperTypeEnum(Column4Cache column4Cache) {
		if (StringUtils.isEmpty(column4Cache.getFormula()) && column4Cache.isUseDefault()) {
			for (WorkPaperTypeEnum workPaperTypeEnum : WorkPaperTypeEnum.values()) {
				if (workPaperTypeEnum.getProcessNum().equals(column4Cache.getProcess())
						&& workPaperTypeEnum.getAuditTrailNum().equals(column4Cache.getAuditTrial())
						&& workPaperTypeEnum.getCurrencyNum().equals(column4Cache.getCurrency())
						&& workPaperTypeEnum.isDisplayChild() == column4Cache.getDisplayChild().booleanValue()) {
					return workPaperTypeEnum;
				}

			}
		}
		return null;
	}

	/**
	 * Returns the COMPLATE-group enum values that no default column already represents. Default
	 * columns' (process, audit trail, currency) triples are grouped by display-child flag, and an
	 * enum is removed only if its triple appears under its own flag. Example: a default column
	 * P/A/C with display-child true removes the enum P/A/C/true but keeps P/A/C/false.
	 */
	public static List<WorkPaperTypeEnum> filterPreWorkEnum(List<Column4Cache> column4Caches) {

		Map<Boolean, List<Tuple<String, String, String>>> tupleMap = new HashMap<>(16);

		column4Caches.forEach(column4Cache -> {
			if (StringUtils.isEmpty(column4Cache.getFormula()) && column4Cache.isUseDefault()) {
				Boolean displayChild = column4Cache.getDisplayChild();
				List<Tuple<String, String, String>> tupleList = tupleMap.get(displayChild);
				if (tupleList == null) {
					tupleList = new ArrayList<>(16);
					tupleMap.put(displayChild, tupleList);
				}
				tupleList.add(Tuple.create(column4Cache.getProcess(), column4Cache.getAuditTrial(), column4Cache.getCurrency()));
			}
		});
		List<WorkPaperTypeEnum> elements = WorkPaperTypeEnum.getList(WorkPaperEnum.COMPLATE.getNumber());
		Iterator<WorkPaperTypeEnum> iterator = elements.iterator();
		while (iterator.hasNext()) {
			WorkPaperTypeEnum workPaperTypeEnum = iterator.next();
			List<Tuple<String, String, String>> tuples = tupleMap.get(workPaperTypeEnum.isDisplayChild());
			if (tuples != null && !tuples.isEmpty() && tuples.contains(Tuple.create(workPaperTypeEnum.getProcessNum(),
					workPaperTypeEnum.getAuditTrailNum(), workPaperTypeEnum.getCurrencyNum()))) {
				iterator.remove();
			}
		}
		return elements;

	}

	/**
	 * Precondition: formula contains "col_defined_", otherwise indexOf gives -1 and substring
	 * throws. Copies text up to each token, replaces the token with its numberMap value (or keeps
	 * it when unmapped) and recurses on the rest. Example: "=col_defined_2+col_defined_0" with
	 * {col_defined_2→col_defined_1, col_defined_0→col_defined_0} becomes
	 * "=col_defined_1+col_defined_0".
	 */
	public static void replaceFormulaNumber(StringBuilder sb, String formula, Map<String, String> numberMap) {
		int index = formula.indexOf("col_defined_");
		sb.append(formula.substring(0, index));
		String lastFormula = formula.substring(index);
		// The digit part may be empty, so a bare "col_defined_" also matches and is looked up as
		// is.
		Pattern p = Pattern.compile("col_defined_[0-9]*");
		Matcher m = p.matcher(lastFormula);
		if (m.find()) {
			String cvt = m.group();
			if (numberMap.containsKey(cvt)) {
				sb.append(numberMap.get(cvt));
			} else {
				sb.append(cvt);
			}
			lastFormula = lastFormula.substring(cvt.length());
			if (lastFormula.contains("col_defined_")) {
				replaceFormulaNumber(sb, lastFormula, numberMap);
			} else {
				sb.append(lastFormula);
			}
		} else {
			sb.append(lastFormula);
		}
	}

	/**
	 *
	 * 补齐公式尾部引号
	 *
	 * @param formula
	 *            来源公式
	 */
	public static void setFormula(StringBuilder sb, String formula) {
		// Precondition: formula contains "@". Each "@" and the text after it up to the next
		// closing quote-parenthesis are dropped; after the last "@", the rest from its closing
		// quote-parenthesis is kept if it contains an opening one, otherwise a closing
		// quote-parenthesis is appended. Example: A("@x")+B("@y becomes A("")+B("").
		String preStr = formula.substring(0, formula.indexOf("@"));
		String lastStr = formula.substring(formula.indexOf("@") + 1);
		sb.append(preStr);
		if (lastStr.contains("@")) {
			lastStr = lastStr.substring(lastStr.indexOf("\")"));
			setFormula(sb, lastStr);
		} else if (lastStr.contains("(\"")) {
			sb.append(lastStr.substring(lastStr.indexOf("\")")));
		} else {
			sb.append("\")");
		}
	}

	/**
	 * Passing an empty list to filterPreWorkEnum removes nothing, so this collects header names of
	 * every COMPLATE-group enum except the one matching sourceColumn; a null or non-matching
	 * source yields all of them.
	 */
	public static Set<String> getPreHeadNname(Column4Cache sourceColumn) {
		Set<String> exitHeaderNames = new HashSet<>(16);
		WorkPaperTypeEnum typeEnum = null;
		if (sourceColumn != null) {
			typeEnum = WorkPaperUtil.getWorkPaperTypeEnum(sourceColumn);
		}
		for (WorkPaperTypeEnum workPaperTypeEnum : WorkPaperUtil.filterPreWorkEnum(new ArrayList<>(16))) {
			if (typeEnum != null && typeEnum == workPaperTypeEnum) {
				continue;
			}
			exitHeaderNames.add(workPaperTypeEnum.getHeaderName());
		}
		return exitHeaderNames;
	}

	/**
	 * Saves the display type's index in the config under ORGDISPLAYFORWP for this model,
	 * application and current user; onlyModel is false so the record is not model-wide.
	 */
	public static void saveUserSelect(long modelId, DimensionMemberDisplayTypeEnum displayTypeEnum,
			ApplicationTypeEnum application) {
		UserSelectModel userSelectModel = new UserSelectModel();
		Map<String, Object> configObj = new HashMap<>(2);
		configObj.put(ORGDISPLAYFORWP, displayTypeEnum.getIndex());
		userSelectModel.setConfig(configObj);
		userSelectModel.setModel(String.valueOf(modelId));
		userSelectModel.setOnlyModel(false);
		userSelectModel.setApplication(application);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		UserSelectUtil.savetUserSelect(userSelectModel);
	}

	/**
	 * Falls back to NUMBERANDNAME when there is no record, the config is empty, the key is absent,
	 * or parsing the index throws; any exception is swallowed so a bad stored value never fails
	 * the caller.
	 */
	public static DimensionMemberDisplayTypeEnum getOrgDisplayFromUserSelect(ApplicationTypeEnum application, long modelId) {
		DynamicObject userSelect = UserSelectUtil.getUserSelectById(String.valueOf(modelId), "config", application);
		DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
		if (userSelect == null) {
			return displayTypeEnum;
		}
		String configJsonStr = userSelect.getString("config");
		if (StringUtils.isNotEmpty(configJsonStr)) {
			JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
			Object display = jsonObject.get(ORGDISPLAYFORWP);
			if (display != null) {
				try {
					displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByIndex(Integer.parseInt(display.toString()));
				} catch (Exception e) {
				}
			}
		}
		return displayTypeEnum;
	}

	/**
	 * 更新按钮名称
	 */
	public static void updateOrgDisplay(IFormView view, DimensionMemberDisplayTypeEnum displayTypeEnum) {
		Map<String, Object> language = new HashMap<>(16);
		Map<String, Object> parm = new HashMap<>(16);
		// Sets the button text only for the current language, with the locale tag's hyphen turned
		// into an underscore, e.g. "zh-CN" becomes "zh_CN".
		language.put(Lang.get().getLangTag().replace("-", "_"), displayTypeEnum.getText());
		parm.put("text", language);
		view.updateControlMetadata("btn_display", parm);
	}

	/**
	 * Maps sheet column index to Column. A loan-show column fills two cells, so it is put under
	 * two keys and every later column shifts right by one. Example: columns at 3, 4, 5 with the
	 * first loan-show give keys 3 and 4 to the first, 5 to the second and 6 to the third. When
	 * isContainFormula is false, formula columns are left out and add no shift.
	 */
	public static Map<Integer, Column> groupColumn(boolean isContainFormula, List<Column> columnList) {
		Map<Integer, Column> columnMap = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(columnList)) {
			int offset = 0;
			for (int i = 0; i < columnList.size(); i++) {
				Column column = columnList.get(i);
				int colIndex = column.getColIndex();
				int curIndex = colIndex + offset;
				if (isContainFormula || !column.hasFormula()) {
					columnMap.put(curIndex, column);
					if (column.getLoanShow()) {
						offset++;
						columnMap.put(curIndex + 1, column);
					}
				}

			}
		}
		return columnMap;
	}

	/**
	 * Decides whether a column add or delete in the header area is allowed and applies deletes to
	 * columnList in place. Returns true when either list is empty; otherwise false if an add or
	 * delete hits the row-dimension cells (except an add at their first cell), if an add lands
	 * inside the column area, or if no formula-free column remains. Removals already made stay
	 * even when a later check returns false.
	 */
	public static boolean dealAddorDelColumn(AskExcuteInfo info, List<AreaRangeEntry> areaRangeEntries, List<Column> columnList,
			boolean isCheck) {
		if (CollectionUtils.isNotEmpty(areaRangeEntries) && CollectionUtils.isNotEmpty(columnList)) {
			AreaRangeEntry entry = areaRangeEntries.get(0);
			List<RowDimensionEntry> rowDimEntries = entry.getRowDimEntries();
			Map<Integer, Column> columnMap = groupColumn(true, columnList);
			Column firstColumn = columnList.get(0);
			// Row-dimension cells sit directly left of the first column. Example: first column at
			// 5 with two row entries gives row cells 3..4 and column cells from 5.
			int rStart = firstColumn.getColIndex() - rowDimEntries.size();
			int rEnd = firstColumn.getColIndex() - 1;
			int cStart = firstColumn.getColIndex();
			// The map size counts loan-show columns twice, so the column area ends at the last
			// occupied cell.
			int cEnd = cStart + columnMap.size() - 1;
			boolean isAddCol = EventConstant.ActionName.ADD_COL == info.getActionname();
			List<Integer> indexs = info.getOperationdata();
			for (Integer index : indexs) {
				if (index >= rStart && index <= rEnd) {
					if (index == rStart && isAddCol) {
						continue;
					}
					return false;
				} else if (index >= cStart && index <= cEnd) {
					if (isAddCol) {
						return false;
					} else {
						// Removing the key means a second deleted cell of the same loan-show pair
						// still finds the column under its other key: the first delete turns
						// loan-show off, the second removes the column.
						Column removeCol = columnMap.remove(index);
						if (removeCol != null) {
							if (removeCol.getLoanShow()) {
								removeCol.setLoanShow(false);
							} else {
								columnList.remove(removeCol);
							}
						}
					}
				}
			}
			if (!columnList.stream().anyMatch(c -> !c.hasFormula())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a new empty list when nothing is stored, so callers can always iterate the result.
	 */
	public static List<Column> getColumnList(SpreadManager sm) {
		String columnListStr = getColumnListStr(sm);
		return org.apache.commons.lang3.StringUtils.isNotEmpty(columnListStr)
				? (List<Column>) SerializationUtils.deSerializeFromBase64(columnListStr)
				: new ArrayList<>(16);
	}

	public static String getColumnListStr(SpreadManager sm) {
		return (String) sm.getBook().getSheet(0).getUserObject("column_list");
	}

	/**
	 * An empty or null list is not written, so the previously stored value stays in place.
	 */
	public static void saveColumnList(SpreadManager sm, List<Column> columnList) {
		if (CollectionUtils.isNotEmpty(columnList))
			sm.getBook().getSheet(0).putUserObject("column_list",
					SerializationUtils.serializeToBase64(columnList));
	}

	/**
	 * Reacts only to insertCol and deleteCol; other methods, a null template, or an empty area or
	 * header list leave everything unchanged.
	 */
	public static void adjustHeaderColumn(AskExcuteInfo info, TemplateModel tm, SpreadManager sm) {
		if (tm == null) {
			return;
		}
		List<AreaRangeEntry> areaRangeEntries = tm.getAreaRangeEntries();
		List<Column> headerList = getColumnList(sm);
		if (CollectionUtils.isEmpty(areaRangeEntries) || CollectionUtils.isEmpty(headerList)) {
			return;
		}
		String method = info.getMethod().getMethod();
		if ("deleteCol".equals(method) || "insertCol".equals(method)) {
			int startIndex = headerList.get(0).getColIndex();
			int offset = 0;
			// After deletion, column indexes are renumbered one per column from the first index,
			// moved left by the columns deleted before it.
			if ("deleteCol".equals(method)) {
				// 更新Header
				dealAddorDelColumn(info, areaRangeEntries, headerList, false);
				// Counts deleted indexes left of the first header column, e.g. start 5 with
				// deletions at 2 and 7 gives 1, so the remaining columns restart at 4.
				int deletedBefore = (int) info.getOperationdata().stream().filter(col -> col < startIndex).count();
				for (Column column : headerList) {
					column.setColIndex(startIndex - deletedBefore + offset);
					offset++;
				}
			} else {
				// 只更新索引
				info.getOperationdata().forEach(col -> {
					headerList.forEach(target -> {
						if (col < startIndex)
							target.setColIndex(target.getColIndex() + 1);
					});
				});
			}
			// Formulas and numbers are rewritten before the sync so the rebuilt column extensions
			// carry the new values, and the list is saved last.
			updateDefinedColAndFormula(headerList);
			syncSmColumnToAreaRangeEntry(areaRangeEntries.get(0), headerList, tm.getModelId());
			saveColumnList(sm, headerList);
		}

	}

	/**
	 * 修改col_defined 索引，例如 col_defined_0 变成 col_defined_1，公式中的对应的编码做修改以及公式引号修复
	 */
	public static void updateDefinedColAndFormula(List<Column> headerList) {
		Map<String, String> numberMap = new HashMap<>(16);
		String COL_DEFINED = "col_defined_";
		int offset = 0;
		for (Column column : headerList) {
			String number = column.getNumber();
			if (number.startsWith(COL_DEFINED)) {
				column.setNumber(COL_DEFINED + offset);
			}
			// The old number was read before setNumber, so the map goes from old to new;
			// non-defined columns map to themselves.
			numberMap.put(number, column.getNumber());
			offset++;
		}

		headerList.forEach(c -> {
			String oldFormula = c.getFormula();
			if (StringUtils.isNotEmpty(oldFormula) && oldFormula.contains(COL_DEFINED)) {
				StringBuilder sb = new StringBuilder();
				replaceFormulaNumber(sb, oldFormula, numberMap);
				// 补齐尾部引号
				String newFormula = sb.toString();
				// setFormula is applied only when the rewritten formula contains "@", since it
				// requires one.
				if (sb.length() > 0 && newFormula.contains("@")) {
					sb.setLength(0);
					setFormula(sb, newFormula);
					newFormula = sb.toString();
				}
				c.setFormula(newFormula);
			}
		});

	}

	/**
	 * Clearing first makes each column's seq equal its position in columnList, because
	 * getColDimensionEntryExt takes seq from the current list size.
	 */
	public static void syncSmColumnToAreaRangeEntry(AreaRangeEntry entry, List<? extends AbstractColumn> columnList, long modelId) {
		if (CollectionUtils.isNotEmpty(entry.getColDimEntriesExt())) {
			entry.getColDimEntriesExt().clear();
		}
		columnList.forEach(c -> {
			getColDimensionEntryExt(modelId, entry, c, c.getColIndex());
		});
	}

	/**
	 * Does nothing when the template has no area range or the sheet has no stored columns.
	 */
	public static void syncSmColumnToTemplate(SpreadManager sm, TemplateModel tm) {
		List<Column> columnList = getColumnList(sm);
		List<AreaRangeEntry> entries = tm.getAreaRangeEntries();
		if (CollectionUtils.isNotEmpty(entries) && CollectionUtils.isNotEmpty(columnList)) {
			syncSmColumnToAreaRangeEntry(entries.get(0), columnList, tm.getModelId());
		}
	}

	/**
	 * Builds a column extension, sets seq to the number of extensions already on the entry, fills
	 * dimension members and appends it to the entry. Column4Cache columns get the entity dimension
	 * with no member plus process, audit trail and currency looked up by number; Column columns
	 * use their stored dimension/member pairs.
	 */
	public static ColDimensionEntryExt getColDimensionEntryExt(long modelId, AreaRangeEntry entry, AbstractColumn column,
			int index) {
		ColDimensionEntryExt colDExt = new ColDimensionEntryExt(entry);
		colDExt.setFormula(column.getFormula());
		colDExt.setIndex(index);
		colDExt.setSeq(entry.getColDimEntriesExt().size());
		colDExt.setUseDefault(column.isUseDefault());
		colDExt.setHeader(column.getHeaderName());
		colDExt.setDisplayChild(column.getDisplayChild());
		colDExt.setLoanShow(column.getLoanShow());
		colDExt.setNumber(column.getNumber());
		if (column instanceof Column4Cache) {
			fillDimMembers(colDExt, modelId, DimTypesEnum.ENTITY.getNumber(), null);
			fillDimMembers(colDExt, modelId, DimTypesEnum.PROCESS.getNumber(), ((Column4Cache) column).getProcess());
			fillDimMembers(colDExt, modelId, DimTypesEnum.AUDITTRIAL.getNumber(),
					((Column4Cache) column).getAuditTrial());
			fillDimMembers(colDExt, modelId, DimTypesEnum.CURRENCY.getNumber(), ((Column4Cache) column).getCurrency());
		} else if (column instanceof Column) {
			fillDimMembers(((Column) column).getOrg(), colDExt, modelId);
			fillDimMembers(((Column) column).getProcess(), colDExt, modelId);
			fillDimMembers(((Column) column).getAuditTrial(), colDExt, modelId);
			fillDimMembers(((Column) column).getCurrency(), colDExt, modelId);
		}
		entry.addColDimEntryExt(colDExt);
		return colDExt;
	}

	/**
	 * Pairs without a dimension are skipped; a missing member still adds the dimension with a null
	 * member.
	 */
	private static void fillDimMembers(Pair<Dimension, Member> pair, ColDimensionEntryExt colDExt, long modelId) {
		if (pair == null || pair.p1 == null) {
			return;
		}
		fillDimMembers(colDExt, modelId, pair.p1.getNumber(),
				pair.p2 == null ? null : pair.p2.getNumber());
	}

	/**
	 * Adds nothing when the dimension number is not in the model's dimension map (the instanceof
	 * test also rejects null). An empty member number, or one not found in the thread cache, adds
	 * the dimension with a null member.
	 */
	public static void fillDimMembers(ColDimensionEntryExt colDExt, long modelId, String dimNum, String memNum) {
		Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(modelId);
		DynamicObject object = dimDyoMap.get(dimNum);
		if (object instanceof DynamicObject) {
			Dimension dimension = TemplateDimSettingUtil.convertDynaObj2Dimension(object);
			Member member = null;
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(memNum)) {
				IDNumberTreeNode node = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(modelId), dimNum,
						memNum);
				if (node != IDNumberTreeNode.NotFoundTreeNode) {
					member = ObjectConvertUtils.toMember(node);
					member.setDataEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(dimNum));
				}
			}
			colDExt.addDimMember(dimension, member);
		}
	}

	/** 设置列头名称 **/
	public static void setColHeaderName(IClientViewProxy view, String spreadKey, SpreadManager sm, TemplateModel tm) {
		List<AreaRangeEntry> areaRangeEntries = tm.getAreaRangeEntries();
		List<Column> headerList = getColumnList(sm);
		if (CollectionUtils.isEmpty(areaRangeEntries) || CollectionUtils.isEmpty(headerList)) {
			return;
		}
		RangeModel rangeModel = new RangeModel(areaRangeEntries.get(0).getAreaRange());
		Map<Integer, String> headNameMap = new HashMap<>(16);
		int startCol = rangeModel.getX_start();
		int offset = 0;
		for (Column column : headerList) {
			String name = column.getHeaderName();
			if (column.getLoanShow()) {
				headNameMap.put(startCol + offset,
						String.format(ResManager.loadKDString("%s借方", "WorkPaperQueryUnit_2", "fi-bcm-formplugin"), name));
				name = String.format(ResManager.loadKDString("%s贷方", "WorkPaperQueryUnit_3", "fi-bcm-formplugin"),
						column.getHeaderName());
				offset++;
			}
			headNameMap.put(startCol + offset, name);
			offset++;
		}
		// Moves the range up one row and collapses it to that single row, the header row above the
		// data area.
		rangeModel.setY_start(rangeModel.getY_start() - 1);
		rangeModel.setY_end(rangeModel.getY_start());
		rangeModel.setY_end(rangeModel.getY_start());
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		sm.getBook().getSheet(0).iteratorRangeCells(rangeModel, true, cell -> {
			// Cells whose column has no header entry are set to null.
			cell.setValue(headNameMap.get(cell.getCol()));
			invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
		});
		invoker.startToInvoke();
	}

	/**
	 * 获取页面选择的成员
	 */
	public static Map<String, String> getPageViewMember(SpreadManager sm) {
		Map<String, String> dim2Membs = new LinkedHashMap<>(16);
		FilterView filterView = sm.getFilter();
		for (IDimMember m : filterView.getViewPointDomain().getAllMembers()) {
			dim2Membs.put(m.getDimension().getNumber(), kd.fi.bcm.business.util.TemplateUtil.getMemberNumber(m));
		}
		for (IDimMember m : filterView.getPageDomain().getAllMembers()) {
			dim2Membs.put(m.getDimension().getNumber(), kd.fi.bcm.business.util.TemplateUtil.getMemberNumber(m));
		}
		return dim2Membs;
	}

}
