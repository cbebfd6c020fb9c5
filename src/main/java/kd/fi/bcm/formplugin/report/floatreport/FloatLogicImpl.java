/*
 * Supports the float (dynamically growing) areas of a report spreadsheet: pasting member text into
 * a float line, creating members that do not exist yet, resolving cell text to dimension members,
 * caching cleared cells and the float direction, and working out which float rows or columns to
 * hide or clear. Member lookups build one nested map: dimension number → member name, number or id
 * → attribute map with keys such as number, name, isleaf and parent. That map and a per-dimension
 * set of in-scope member numbers are passed between pasteFloat, checkAndsaveMember, checkNum and
 * buildDimMemberGroupByMap, and the save paths add new members to both. The float direction lives
 * in the page cache; cacheFloatType must have run before isDirectHoriz, or every row-versus-column
 * choice falls back to vertical. Several lookups are memoized per thread in ThreadCache, so a
 * second call in the same thread reuses the first result for the same key.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * All members are static, so no state lives in this class; state is kept in the IPageCache, the
 * ThreadCache and the SpreadManager passed in.
 */
public class FloatLogicImpl {

	/**
	 * 维度编码标识
	 */
	public static final String DIMENDIONNUMBER = "dinemsionumber";

	/**
	 * 维度名称标识
	 */
	public static final String DIMENDIONAME = "dinemsioname";

	/**
	 * 维度对应实体标识
	 */
	public static final String DIMENDIONENTITY = "dinemsionrntity";

	/**
	 * 清除数据所在行或列
	 */
	public static final String CLEARDATA = "cleardata";

	/**
	 * 清除数据所在cell
	 */
	public static final String CLEARCELL = "clearcell";

	/**
	 * 浮动类型是横向还是纵向
	 */
	public static final String FLOATTYPE = "floattype";
	
	/**
	 * 更新事件标识
	 */
	public static final String UPADTEEVT = "updateevt";

	
	/**
	 * 是否还在处理
	 */
	public static final String PROCESSING = "processing";
	
	/**
	 * Page-cache key under which pasteFloat stores the column index (vertical float) or row index
	 * (horizontal float) of the paste before it opens the member dialog.
	 */
	public static final String PASTEINDEX = "pasteindex";
	
	/**
	 * Control key of the spreadsheet passed to SpreadClientInvoker when showTip pushes cleared
	 * values and formulas to the client.
	 */
	protected static final String SPREAD_KEY = "report";

	/**
	 * Handles a paste into a float line. When the pasted text names members missing from result,
	 * or user-defined members that checkNum reports as needing creation, the pasted cells are
	 * blanked and the bcm_floatmem_paste modal is opened with the serialized spread, pasted
	 * values, scope and inner-line info; it closes back to the plugin with the callback key
	 * "pasteFloat". When every value resolves, nothing is changed here.
	 */
	public static void pasteFloat(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread,
			NotifyEvent mulevt, IPageCache cache, Map<String, Map<String, Map<String, String>>> result,
			Map<String, Set<String>> inScopeMember) {
		// Each posted value is a map with keys r, c and v; get(0) below requires at least one
		// posted cell.
		SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();

		// 取第一个元素，确定粘贴所在的行或列
		LinkedHashMap<String, Object> first = data.getValues().get(0);

		// Only one of the two indexes is set: a horizontal float keeps the row of the first cell,
		// a vertical float keeps its column, and the filters below keep only cells on that one
		// line. Example: vertical float, first cell c=3 → pastecolindex "3", pasterowindex null,
		// so only cells with c=3 are used.
		String pasterowindex = isDirectHoriz(cache) ? first.get("r").toString() : null;
		String pastecolindex = isDirectHoriz(cache) ? null : first.get("c").toString();

		/**
		 * 拆分之前判断 是否粘贴的内容全为空
		 */
		boolean hasvalue = false;
		// Returns when every posted cell has a null value, before any float-setting lookup.
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			if (map.get("v") != null) {
				hasvalue = true;
				break;
			}
		}
		if (!hasvalue) {
			return;
		}

		/**
		 * 首先判断要粘贴进去的cell 对应了一个维度，这个维度浮动的成员，才走自定义成员的逻辑
		 */
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread,
				Integer.parseInt(data.getValues().get(0).get("r").toString()),
				Integer.parseInt(data.getValues().get(0).get("c").toString()));

		// Goes on only when exactly one inner line covers the first pasted cell and it has a
		// member under which new members are added; other pastes leave the data untouched.
		if (innerInfo.length == 1 && innerInfo[0].getMemberAddOf() != null) {
			// 排除空值
			List<LinkedHashMap<String, Object>> values = new ArrayList<>();

			// Keeps cells on the paste line whose text is non-empty and not made only of ASCII or
			// ideographic spaces (see isBlank).
			for (LinkedHashMap<String, Object> map : data.getValues()) {
				if (((pasterowindex != null && pasterowindex.equals(map.get("r").toString()))
						|| (pastecolindex != null && pastecolindex.equals(map.get("c").toString())))
						&& map.get("v") != null) {
					String value = map.get("v").toString();
					if (StringUtils.isNotEmpty(value) && !isBlank(value)) {
						values.add(map);
					}
				}
			}

			if (values.isEmpty()) {
				return;
			}

			/**
			 * 判断是否有不存在的成员
			 */
			boolean hasnotexistmem = false;
			List<String> va = new ArrayList<>();
			// Cuts a "|" suffix off each value, so name-and-number display text such as "A01|Cash"
			// is compared as "A01".
			for (LinkedHashMap<String, Object> map : values) {
				String value = map.get("v") == null ? "" : map.get("v").toString();
				va.add(value.indexOf("|") != -1 ? value.substring(0, value.indexOf("|")) : value);
			}

			String entity = innerInfo[0].getDimension().getUqCode();
			String dimNumber = innerInfo[0].getDimension().getNumber();
			// result holds both names and numbers as keys for the dimension, so a pasted value
			// counts as existing when it matches either.
			List<String> newva = getExistMems(entity, dimNumber, result, va.toArray(new String[0]));
			// Any pasted value missing from result forces the dialog. When all exist and the
			// dimension is user-defined, checkNum runs them through the scope check and a
			// non-empty list of names to create also forces the dialog.
			if (!newva.containsAll(va)) {
				hasnotexistmem = true;
			} else {
				if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
					hasnotexistmem = !checkNum(plugin.getModelId(), newva, inScopeMember, result, innerInfo[0])
							.isEmpty();
				}
			}

			if (hasnotexistmem) {
				// 1 清掉粘贴进去的数据 2将拆分的数据放入参数 3打开自定义成员界面
				String valuesSerial = ObjectSerialUtil.toByteSerialized(values);

				// Blanks each pasted value in the event data and marks the matching sheet cell as
				// changed, so the pasted text is not kept as cell content while members are
				// created.
				for (LinkedHashMap<String, Object> map : data.getValues()) {
					if (((pasterowindex != null && pasterowindex.equals(map.get("r").toString()))
							|| (pastecolindex != null && pastecolindex.equals(map.get("c").toString())))
							&& map.get("v") != null) {

						map.put("v", null);
						spread.getBook().getSheet(0).getCell((int) map.get("r"), (int) map.get("c")).setChangeVal(true);

					}
				}

				// The "processing" flag keeps a second paste from opening another dialog; this
				// method only sets it, so another dialog opens only after something removes it
				// from the page cache.
				if (plugin.getPageCache().get("processing") == null) {
					plugin.getPageCache().put("processing", "true");
					FormShowParameter showParameter = new FormShowParameter();

					showParameter.setCustomParam("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(spread));
					showParameter.setCustomParam("value", valuesSerial);
					showParameter.setCustomParam("isDirectHoriz", isDirectHoriz(cache));
					showParameter.setCustomParam("KEY_MODEL_ID", plugin.getModelId());
					showParameter.setCustomParam("selectarea", selectArea);
					showParameter.setCustomParam(FloatLogicImpl.DIMENDIONNUMBER,
							innerInfo[0].getDimension().getNumber());
					// Reads the dimension's display name by model id and dimension number for the
					// DIMENDIONAME parameter of the dialog.
					DynamicObject obj = QueryServiceHelper.queryOne("bcm_dimension", "name",
							new QFilter[] { new QFilter("model", "=", plugin.getModelId()),
									new QFilter("number", "=", innerInfo[0].getDimension().getNumber()) });
					showParameter.setCustomParam(FloatLogicImpl.DIMENDIONAME, obj.getString("name"));
					showParameter.setCustomParam(FloatLogicImpl.DIMENDIONENTITY,
							innerInfo[0].getDimension().getUqCode());

					// result travels as JSON, while the spread, the scope sets and the inner line
					// use ObjectSerialUtil byte serialization.
					showParameter.setCustomParam("result", SerializationUtils.toJsonString(result));
					showParameter.setCustomParam("scope", ObjectSerialUtil.toByteSerialized(inScopeMember));
					showParameter.setCustomParam("innerinfo", ObjectSerialUtil.toByteSerialized(innerInfo[0]));

					showParameter.setFormId("bcm_floatmem_paste");
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setStatus(OperationStatus.ADDNEW);
					CloseCallBack closeCallBack = new CloseCallBack(plugin, "pasteFloat");
					showParameter.setCloseCallBack(closeCallBack);
					
					
					// The index is stored in the page cache passed in, not the plugin's own cache;
					// the column wins for vertical floats, the row for horizontal ones.
					if(pastecolindex!=null) {
						cache.put(PASTEINDEX, pastecolindex);
					}else {
						cache.put(PASTEINDEX, pasterowindex);
					}
				
					plugin.getView().showForm(showParameter);
				}

			}
		}
	}

	/***
	 * 保存的成员
	 * 
	 * @param plugin
	 * @param spread
	 * @param mulevt
	 */
	public static void checkAndsaveMember(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread,
			NotifyEvent mulevt, IPageCache cache, Map<String, Map<String, Map<String, String>>> result,
			Map<String, Set<String>> inScopeMember) {
		// Creates members for pasted names that are not known yet and registers them in result and
		// inScopeMember so later resolution finds them. Steps: collect the trimmed unique names on
		// the paste line, drop names already in result (intercompany trees) or matching an
		// in-scope member by name (user-defined trees), drop the add-under member's own name,
		// generate codes, save through saveMember and add each saved member to both maps.
		SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();

		// 取第一个元素，确定粘贴所在的行或列
		LinkedHashMap<String, Object> first = data.getValues().get(0);

		String pasterowindex = isDirectHoriz(cache) ? first.get("r").toString() : null;
		String pastecolindex = isDirectHoriz(cache) ? null : first.get("c").toString();

		if (!((pasterowindex != null && pasterowindex.equals(first.get("r").toString()))
				|| (pastecolindex != null && pastecolindex.equals(first.get("c").toString())))) {
			return;
		}

		/**
		 * 过滤掉空白的成员
		 */
		boolean hasvalue = false;

		// 过滤掉空白,去重
		List<LinkedHashMap<String, Object>> values = new ArrayList<>(data.getValues().size());

		List<String> newNames = new ArrayList<>(data.getValues().size());
		// Two lists come out of this loop: values keeps every non-blank cell map, newNames keeps
		// each trimmed name once in first-seen order. Example: "A", " A ", "B" → three maps in
		// values, ["A", "B"] in newNames.
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString()))
					|| (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {

				Object v = map.get("v");
				if (v != null) {
					String newName = v.toString();
					newName = newName.trim();
					if (StringUtils.isNotEmpty(newName) && !isBlank(newName)) {
						if (!newNames.contains(newName)) {
							newNames.add(newName);
						}
						values.add(map);
						hasvalue = true;
					}
				}
			}
		}
		if (!hasvalue || values.isEmpty()) {
			return;
		}

		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread,
				Integer.parseInt(data.getValues().get(0).get("r").toString()),
				Integer.parseInt(data.getValues().get(0).get("c").toString()));
		if (innerInfo.length == 1 && innerInfo[0].getMemberAddOf() != null) {

			String entity = innerInfo[0].getDimension().getUqCode();
			String dimNumber = innerInfo[0].getDimension().getNumber();
			// Only intercompany trees drop names already present in result here; returns when none
			// remain.
			List<String> newva = getExistMems(entity, dimNumber, result, newNames.toArray(new String[0]));
			if (entity.equalsIgnoreCase("bcm_icmembertree")) {
				for (String s : newva) {
					newNames.remove(s);
				}
				if (newNames.isEmpty()) {
					return;
				}
			}

			if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
				// The name → number map covers members of this dimension whose number is in scope;
				// it is built once per thread under "nameToNumber" + dimension number, the same
				// key checkNumberInScopeAndAddNew uses.
				Set<String> dimsc = inScopeMember.get(dimNumber);
				// collect set
				Map<String, String> nameToNumber = ThreadCache.get("nameToNumber" + dimNumber,
						() -> {
							Map<String, String> maps = new HashMap<>(10);
							String modelNum = MemberReader.findModelNumberById(plugin.getModelId());
							for (IDNumberTreeNode m : MemberReader.getAllNodeFromCache(
									MemberReader.getEntityNumberByDim(modelNum, dimNumber), modelNum).values()) {
								if (dimsc.contains(m.getNumber()) && m.getDimNumber().equals(dimNumber)) {
									maps.put(m.getName(), m.getNumber());
								}
							}
							return maps;
						});

				// Keeps only names with no in-scope member of that name; returns when every pasted
				// name matches one.
				List<String> checkNum = newNames.stream().filter(new Predicate<String>() {
					@Override
					public boolean test(String s) {
						return !nameToNumber.containsKey(s);
					}
				}).collect(Collectors.toList());
				if (checkNum.isEmpty()) {
					return;
				}
				newNames = checkNum;
			}

			if (!newNames.isEmpty()) {

				IDimMember memberAddOf = innerInfo[0].getMemberAddOf();
				// The add-under member is never recreated as its own child when its name was
				// pasted too.
				newNames.remove(memberAddOf.getName());
				if (newNames.isEmpty()) {
					return;
				}

				DynamicObject memberDyo = BusinessDataServiceHelper.loadSingle(memberAddOf.getId(), entity);

				// One generated code per remaining name; if any of them already exists in the
				// entity, a fresh set is generated once, and saveMember still rejects duplicates
				// inside its transaction.
				String[] numbers = CodeRuleUtil.getDimensionNumber(entity, memberDyo, newNames.size());

				if (QueryServiceHelper.exists(entity, new QFilter[] { new QFilter("number", "in", numbers) })) {
					numbers = CodeRuleUtil.getDimensionNumber(entity, memberDyo, newNames.size());
				}

				// Pairs codes with names by position in an insertion-ordered map, so numbers[0]
				// goes with the first name; saveMember iterates this map and casts it to HashMap,
				// which LinkedHashMap satisfies.
				LinkedHashMap<String, String> tempMap = new LinkedHashMap<>(numbers.length);
				for (int i = 0; i < newNames.size(); i++) {
					tempMap.put(numbers[i], newNames.get(i));
				}

				// Other trees add under the add-under member itself; for user-defined trees
				// getRealParent returns that member's parent id when the add position is Brother,
				// else the member's own id.
				Long parent = memberAddOf.getId();

				if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
					parent = getRealParent(plugin.getModelId(), entity, dimNumber, memberAddOf.getNumber(),
							innerInfo[0].getAddPositionEnum());
				}
				// The parent number is read once and written as "parent" into every new result
				// entry below.
				String s = MemberReader.findMemberById(plugin.getModelId(), entity, parent).getNumber();
				List<DynamicObject> dynamicObjects = saveMember(plugin.getModelId(),
						innerInfo[0].getDimension().getNumber(), tempMap, parent,
						innerInfo[0].getAddPositionEnum().getVal());
				if (!dynamicObjects.isEmpty()) {
					// Each saved member is put into the scope set and into result under both its
					// name and its number, with isleaf "true", matching the name and number keys
					// getMemObjMapByCells builds.
					for (DynamicObject object : dynamicObjects) {
						String number = object.getString("number");

						Map<String, String> e = new HashMap<>(10);

						inScopeMember.get(dimNumber).add(number);
						e.put("number", number);
						e.put("parent", s);
						e.put("name", object.getString("name"));
						e.put("isleaf", "true");
						result.get(dimNumber).put(object.getString("name"), e);
						result.get(dimNumber).put(number, e);
					}
				}
			}
		}
	}

	public static boolean isBlank(String str) {
		boolean isBlank = false;
		if (str != null) {
			isBlank = true;
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) != ' ' && str.charAt(i) != 0x3000) {
					isBlank = false;
					break;
				}
			}
		}
		return isBlank;
	}

	/**
	 * Creates one member row and one member-tree row per entry of member (number → name) under
	 * parentid. In a new transaction it rejects duplicate codes and names, saves member rows, tree
	 * rows and the parent, then creates the members in the OLAP cube; any exception marks the
	 * transaction for rollback and is rethrown as KDBizException with the message. Returns the
	 * tree rows in member's iteration order.
	 */
	public static List<DynamicObject> saveMember(Long modelId, String dimNum, Map<String, String> member, Long parentid,
			Integer position) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		CharSequence cs1 = "icmembertree";
		// The member table is "bcm_intercompanymember" for intercompany trees and otherwise the
		// tree entity name minus its last four characters, e.g. "bcm_userdefinedmembertree" →
		// "bcm_userdefinedmember".
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		String membertable;
		if (entity.contains(cs1)) {
			membertable = "bcm_intercompanymember";
		} else {
			membertable = entity.substring(0, entity.length() - 4);
		}

		// A leaf parent is turned into a non-leaf with dynamic storage before its children exist;
		// it is saved with them inside the transaction below.
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);

		// 刷新父成员相关属性
		if (parent.getBoolean("isleaf")) {
			parent.set("isleaf", 0);
			parent.set("storagetype", StorageTypeEnum.DYNAMIC.index);
		}
		// New children get dseq values after the parent's current maximum: with a maximum of 7 and
		// two entries they get 8 and 9.
		int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);

		DynamicObject[] nones = new DynamicObject[member.size()];
		DynamicObject[] noneTrees = new DynamicObject[member.size()];

		int i = 0;
		for (Map.Entry<String, String> entry : member.entrySet()) {
			String number = entry.getKey();
			String name = entry.getValue();

			DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
			DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
			none.set("number", number);
			none.set("name", name);
			none.set("model", parent.get("model"));
			none.set("dimension", parent.get("dimension"));
			nones[i] = none;

			DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);

			DimensionServiceHelper.initDimensionDyObject(noneTree);
			noneTree.set("model", parent.get("model"));
			noneTree.set("dimension", parent.get("dimension"));
			// level is the parent's level plus one, stored as text; longnumber appends "!" and the
			// new number to the parent's, e.g. "R!P1" with child "N1" → "R!P1!N1".
			noneTree.set("level", String.valueOf(((int) parent.get("level") + 1)));
			noneTree.set("member", none);
			noneTree.set("parent", parentid);
			noneTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());

			if ("bcm_userdefinedmembertree".equals(entity)) {
				noneTree.set("datatype", "0");
			}
			noneTree.set("aggoprt", "1");

			noneTree.set("isleaf", true);

			noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
			noneTree.set("number", number);
			noneTree.set("name", name);
			noneTree.set("issysmember", 5);
			seq = seq + 1;
			noneTree.set("dseq", seq);
			// Only position 1 tags the tree rows with addtext "baritemaddsub"; any other value or
			// null leaves it empty.
			if (position != null && 1 == position) {
				noneTree.set("addtext", "baritemaddsub");
			} else {
				noneTree.set("addtext", "");
			}
			noneTrees[i] = noneTree;
			i++;
		}

		// Duplicate checks, the three saves and cube creation share one new transaction, separate
		// from any caller transaction; an exception marks it for rollback so none of the rows
		// remain.
		try (TXHandle th = TX.requiresNew()) {
			try {
				int size = ((HashMap<String, String>) member).size();
				List<String> numbers = new ArrayList<>(size);
				List<String> names = new ArrayList<>(size);
				for (Map.Entry<String, String> entry : member.entrySet()) {
					numbers.add(entry.getKey());
					names.add(entry.getValue());
				}

				/**
				 * 编码不能重复
				 */
				QFilter[] qFilters = { new QFilter("model", "=", modelId),
						new QFilter("dimension.number", "=", dimNum), new QFilter("number", "in", numbers) };

				// Codes must be unique within the dimension of the model; the check covers all new
				// codes at once.
				if (QueryServiceHelper.exists(entity, qFilters)) {
					throw new KDBizException(ResManager.loadKDString("存在重复编码，请重试！", "FloatLogicImpl_1",
							"fi-bcm-formplugin", new Object[0]));
				}

				QFilter nameQf = new QFilter("name", "in", names);
				/*
				 * 如果是自定义维度成员树、名称不能在同一层重复。
				 */
				if ("bcm_userdefinedmembertree".equals(entity)) {
					// For user-defined trees names only need to differ among children of the same
					// parent; other trees require unique names across the dimension.
					nameQf = nameQf.and("parent", "=", parentid);
				}
				/**
				 * 名称不能重复.
				 */
				QFilter[] qFilters2 = { new QFilter("model", "=", modelId),
						new QFilter("dimension.number", "=", dimNum), nameQf };

				if (QueryServiceHelper.exists(entity, qFilters2)) {
					throw new KDBizException(ResManager.loadKDString("存在重复名称，请重试！", "FloatLogicImpl_2",
							"fi-bcm-formplugin", new Object[0]));
				}
				// Member rows are saved before the tree rows that reference them, then the updated
				// parent.
				BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(),
						nones);
				BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(),
						noneTrees);
				BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] { parent });

				// Each tuple carries the new member number, its aggregation operator (set to 1
				// above) and the parent's member number, the input for batch creation in the cube
				// of this model.
				List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
				for (DynamicObject treeMember : noneTrees) {
					list.add(Tuple.create(treeMember.getString("number"), treeMember.getInt("aggoprt"),
							DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
									treeMember.get("parent"))));
				}

				OlapServiceHelper.batchCreateDimensionMembers(modelNumber, dimNum, list);
			} catch (Exception e) {
				th.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		// Logging runs after the transaction block, so a failed save throws before any log entry
		// is written.
		SaveDimMemberHelper.saveLog(Arrays.asList(noneTrees), DimMemberOperateTypeEnum.NEW);
		return Arrays.asList(noneTrees);
	}

	/**
	 * Validates each existing value through buildDimMemberGroupByMap with no cell and returns
	 * nonmember, the simple names of user-defined members that still have to be created. Values
	 * that fail are set to null in existmember in place, so the caller's list changes. A null
	 * inner line gives an empty list.
	 */
	private static List<String> checkNum(long modelId, List<String> existmember,
			Map<String, Set<String>> scope, Map<String, Map<String, Map<String, String>>> result,
			BasePointInnerLineInfo inner) {
		List<String> nonmember = new ArrayList<>();
		if(inner == null) {
			return nonmember;
		}
		DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension",
				"name,number", new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("number", "=", inner.getDimension().getNumber()) });
		// The dimension is rebuilt from its bcm_dimension row only to supply its number to the
		// per-member check.
		IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
		// 校验不通过的成员置空
		for (int i = 0; i < existmember.size(); i++) {
			String number = existmember.get(i);
			boolean isValidate = buildDimMemberGroupByMap(result, scope, dimension.getNumber(), number, null, modelId,
					inner, nonmember);
			if (!isValidate) {
				existmember.set(i, null);
			}
		}
		return nonmember;
	}

	/**
	 * Returns null for any entity other than the user-defined member tree. Otherwise it loads,
	 * from cache, the tree row with this dimension number, member number and model; for the
	 * Brother position the new member is a sibling, so the row's parent id is returned, else the
	 * row's own id.
	 */
	public static Long getRealParent(Object modelId, String entity, String dimNumber, String memberAddOf,
			MembAddPositionEnum mae) {
		boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(entity);
		if (!isUserDefine) {
			return null;
		}
		QFBuilder qfBuilder = new QFBuilder("dimension.number", "=", dimNumber);
		qfBuilder.add("number", "=", memberAddOf);
		qfBuilder.add("model", "=", modelId);
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entity, qfBuilder.toArray());
		if (MembAddPositionEnum.Brother == mae) {
			return dy.getLong("parent.id");
		}
		return dy.getLong("id");
	}

	/**
	 * Strips a "|" suffix from each value, then returns the keys of result's map for dimnumber
	 * that appear among them. Output follows that map's key order, not input order, and a value
	 * given twice comes back once. result must hold an entry for dimnumber.
	 */
	public static List<String> getExistMems(String entity, String dimnumber,
			Map<String, Map<String, Map<String, String>>> result, String... values) {
		List<String> value = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {

			value.add(values[i].indexOf('|') != -1 ? values[i].substring(0, values[i].indexOf('|')) : values[i]);
		}
		Map<String, Map<String, String>> exitmem = result.get(dimnumber);
		List<String> exitvalue = new ArrayList<>();
		exitmem.keySet().stream().filter(e -> value.contains(e)).forEach(e -> exitvalue.add(e));
		return exitvalue;
	}

	/**
	 * Returns a new list of areas sorted ascending by the column (horizontal) or row (vertical)
	 * index of each area's start cell; the input set is untouched. Example: start cells "C5" and
	 * "A9", horizontal → A9 first, then C5.
	 */
	public static List<PositionInfo> sortPositionInfo(Set<PositionInfo> positionInfoSet, boolean isDirectHoriz) {
		List<PositionInfo> result = new ArrayList<>(positionInfoSet);
		if (positionInfoSet.size() <= 1) {
			return result;
		}
		result.sort(new Comparator<PositionInfo>() {

			@Override
			public int compare(PositionInfo o1, PositionInfo o2) {
				int i = 0;
				int j = 0;
				if (isDirectHoriz) {
					i = ExcelUtils.pos2X(o1.getStartPosition());
					j = ExcelUtils.pos2X(o2.getStartPosition());
				} else {
					i = ExcelUtils.pos2Y(o1.getStartPosition());
					j = ExcelUtils.pos2Y(o2.getStartPosition());

				}
				return i - j;
			}
		});
		return result;
	}

	/**
	 * Sorts a copy of the base points by the start cell of each dynaRange (text before ':'), using
	 * the first base point's direction for all. Example, vertical: "B3:B8" and "B1:B2" → B1:B2
	 * first because its start row is lower.
	 */
	public static List<BasePointInfo> sortBasePoint(List<BasePointInfo> basePointInfoList) {
		List<BasePointInfo> result = new ArrayList<>(basePointInfoList);
		if (result.size() <= 1) {
			return result;
		}
		boolean isDirectHoriz = result.get(0).isDirectHoriz();
		result.sort(new Comparator<BasePointInfo>() {

			@Override
			public int compare(BasePointInfo o1, BasePointInfo o2) {
				int i = 0;
				int j = 0;
				String o1Position = o1.getDynaRange().substring(0, o1.getDynaRange().indexOf(':'));
				String o2Position = o2.getDynaRange().substring(0, o2.getDynaRange().indexOf(':'));
				if (isDirectHoriz) {
					i = ExcelUtils.pos2X(o1Position);
					j = ExcelUtils.pos2X(o2Position);
				} else {
					i = ExcelUtils.pos2Y(o1Position);
					j = ExcelUtils.pos2Y(o2Position);

				}
				return i - j;
			}
		});
		return result;
	}

	/**
	 * Checks one edited cell of a float area and appends true to isShowTip when the user should be
	 * warned; besides that list, its only effects are clearing the cell in the model and on the
	 * client.
	 */
	public static void showTip(AbstractBaseFormPlugin plugin, SpreadManager spread, Cell cell,
			List<Object> isShowTip) {

		List<String> excelNotSupportFormulas = FormulaRegister.getExcelNotSupportFormulas();
		int r = cell.getRow();
		int c = cell.getCol();
		Object v = cell.getValue();
		BasePointInfo base = null;
		String startpoint = "";
		String position = ExcelUtils.xy2Pos(c, r);
		for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
			String spreadArea = positionInfo.getAreaRange();

			// For an area that does not contain the cell, the float settings are queried for the
			// cell directly: an empty cell on a float line whose same line holds a value elsewhere
			// in the float area requests a tip and ends the method.
			if (!SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {

				PositionInfo positionInfo1 = TemplateFloatUtil.getPositionInfoByRowAndCol(spread, r, c);
				BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(spread, r, c);
				if (positionInfo1 != null && positionInfo1.isFloatPosition()) {
					// 当前单元格为空时，若同一浮动行或列中有值，则提示用户
					if (ObjectUtils.isEmpty(v) && basePointInfo != null) {
						spreadArea = positionInfo1.getAreaRange();
						String[] area = spreadArea.split(":");
						// A vertical float's line is row r, scanned over the area's columns; a
						// horizontal float's line is column c, scanned over the area's rows.
						// Example: vertical, area "B3:E9", r=5 → columns B to E of row 5 are
						// checked.
						int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(area[0])
								: ExcelUtils.pos2X(area[0]);
						int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(area[1])
								: ExcelUtils.pos2X(area[1]);
						if (!basePointInfo.isDirectHoriz()) {
							for (int i = stindex; i <= endindex; i++) {
								Cell cell1 = spread.getBook().getSheet(0).getCell(r, i);

								if (!ObjectUtils.isEmpty(cell1.getValue())) {
									// 提示用户
									isShowTip.add(true);
									return;
								}
							}
						} else {
							for (int i = stindex; i <= endindex; i++) {
								Cell cell1 = spread.getBook().getSheet(0).getCell(i, c);

								if (!ObjectUtils.isEmpty(cell1.getValue())) {
									// 提示用户
									isShowTip.add(true);
									return;
								}
							}
						}
					}
				}

				continue;
			}

			// Inside an area the chosen base point is the first whose dynaRange spans the cell
			// along the float axis, the column for horizontal floats and the row for vertical
			// ones; the area's start cell is kept for the offset below.
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				spreadArea = basePointInfo.getDynaRange();
				String[] area = spreadArea.split(":");
				int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[0]) : ExcelUtils.pos2Y(area[0]);
				int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[1]) : ExcelUtils.pos2Y(area[1]);
				int compareindex = basePointInfo.isDirectHoriz() ? c : r;

				if (SpreadAreaUtil.isInArea(position + ":" + position, positionInfo.getAreaRange())
						&& stindex <= compareindex && endindex >= compareindex) {
					base = basePointInfo;
					startpoint = positionInfo.getStartPosition();
					break;
				}
			}

			if (base != null) {
				break;
			}
		}
		if (base != null) {
			// The cell's offset from the area start across the float axis picks a fixed-member
			// slot. Example: vertical float, area starting in column B (index 1), cell in column D
			// (index 3) → slot 2; a non-null slot means the cell sits on a fixed member position.
			int st = base.isDirectHoriz() ? ExcelUtils.pos2Y(startpoint) : ExcelUtils.pos2X(startpoint);
			int local = base.isDirectHoriz() ? r : c;
			if (base.getFixMemberPosition().get(local - st) != null) {

				// Data-domain cells and cells with a null value are left alone.
				if (cell.isMdDataDomain() || cell.getValue() == null) {
					return;
				}

				// onlyExcel stays true when the cell has no formula; for a formula,
				// ReportFormulaUtil.isOnlyExcel inspects the parsed expression against the
				// registered list and may set it to false. Parse failures are rethrown as
				// KDBizException.
				AtomicBoolean onlyExcel = new AtomicBoolean(true);
				if (cell.hasFormula()) {
					Expression ex = null;
					try {
						ex = ExcelFormulaPaserHelper.parse(cell.getFormula());
						ReportFormulaUtil.isOnlyExcel(excelNotSupportFormulas, onlyExcel, ex);
					} catch (Exception exception) {
						throw new KDBizException("formula parse error: " + exception);
					}

				}

				// When the formula is not Excel-only, the value is cleared in the model and a null
				// value is pushed to the client.
				if (!onlyExcel.get()) {

					// 设置清空该单元格的值
					spread.getBook().getSheet(0).getCell(cell.getRow(), cell.getCol()).setValue(null);

					Map<String, Object> e = new HashMap<>(3);
					e.put("r", cell.getRow());
					e.put("c", cell.getCol());
					e.put("v", null);
					SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(),
							FloatLogicImpl.SPREAD_KEY, Lists.newArrayList(e));
				}

				// The formula itself is removed from model and client and the tip requested only
				// when it contains no "@"; a formula with "@" stays while its value was cleared
				// above.
				if (cell.hasFormula() && !cell.getFormula().contains("@") && !onlyExcel.get()) {
					Map<String, Object> formulapa = new HashMap<>(16);
					formulapa.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
					formulapa.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
					formulapa.put(SpreadProperties.SetFormulaMethod.F.k(), null);
					// 设置清空该单元格的公式
					spread.getBook().getSheet(0).getCell(cell.getRow(), cell.getCol()).setFormula(null);
					SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(),
							FloatLogicImpl.SPREAD_KEY, Lists.newArrayList(formulapa));
					isShowTip.add(true);
				}
				return;
			}
		}
	}

	/**
	 * Appends to two page-cache entries: CLEARDATA, a JSON list with the column (horizontal float)
	 * or row (vertical) index of each cell, and CLEARCELL, a serialized cell list. Both are read
	 * back first, so repeated calls accumulate and duplicates are kept.
	 */
	public static void cacheClearDatas(IPageCache pageCache, List<Cell> cells) {
		String sc = pageCache.get(CLEARDATA);
		String sccell = pageCache.get(CLEARCELL);

		List<Integer> list = new ArrayList<>();
		List<Cell> celllist = new ArrayList<>(10);
		if (StringUtils.isNotEmpty(sc)) {
			list = (List<Integer>) SerializationUtils.fromJsonString(sc, List.class);
		}

		if (StringUtils.isNotEmpty(sccell)) {
			celllist = (List<Cell>) ObjectSerialUtil.deSerializedBytes(sccell);
		}
		for (Cell cell : cells) {
			if (isDirectHoriz(pageCache)) {
				list.add(cell.getCol());
			} else {
				list.add(cell.getRow());
			}
			// delrow and delcol are set only so the serialized copies record each cell's position;
			// they are removed from the live cells once the cache is written.
			cell.setUserObject("delrow", cell.getRow());
			cell.setUserObject("delcol", cell.getCol());
			celllist.add(cell);
		}

		pageCache.put(CLEARDATA, SerializationUtils.toJsonString(list));
		pageCache.put(CLEARCELL, ObjectSerialUtil.toByteSerialized(celllist));
		for (Cell cell : cells) {
			cell.removeUserObject("delrow");
			cell.removeUserObject("delcol");
		}

	}

	/**
	 * Writes "col" for a horizontal float and "row" otherwise under FLOATTYPE, the value
	 * isDirectHoriz reads back.
	 */
	public static void cacheFloatType(IPageCache pageCache, boolean isH) {

		if (isH) {
			pageCache.put(FLOATTYPE, "col");
		} else {
			pageCache.put(FLOATTYPE, "row");
		}
	}

	/**
	 * 浮动的是横向还是纵向
	 *
	 * @param pageCache
	 * @return true:表示横向浮动
	 */
	public static boolean isDirectHoriz(IPageCache pageCache) {
		// Any value other than "col", including a missing entry, means a vertical float.
		String type = pageCache.get(FLOATTYPE);
		return "col".equals(type);
	}

	/**
	 * 按行列维度顺序排列成员，年度不在行列维度中时追加到末尾
	 *
	 * @param sp
	 * @param map
	 * @param ps
	 * @return
	 */
	public static List<String> sortMemByDim(SpreadManager sp, Map<String, String> map, PositionInfo ps) {
		// 看有年度没有
		List<IDimension> rowColDims = new ArrayList<>(sp.getAreaManager().getRowDimDoman(ps).getDimensions());
		// Members follow the row dimensions, then the column dimensions; a dimension absent from
		// map adds a null. Year is appended only when it is not among those dimensions, the counts
		// differ and map has a year. Example: map with two row/column dimensions plus year → 2
		// entries collected, 3 in map, so year is added last.
		rowColDims.addAll(sp.getAreaManager().getColDimDomain(ps).getDimensions());
		List<String> newMems = new ArrayList<>(map.size());
		Boolean isAddedYearDim = false;
		for (IDimension dim : rowColDims) {
			newMems.add(map.get(dim.getNumber()));
			if (DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dim.getNumber())) {
				isAddedYearDim = true;
			}
		}
		String year = map.get(DimEntityNumEnum.YEAR.getNumber());
		// 成员数量不一致且年度未加入时，补上年度
		if (newMems.size() != map.size() && !isAddedYearDim && StringUtils.isNotEmpty(year)) {
			newMems.add(year);
		}
		return newMems;
	}

	/**
	 * Returns id → member row for the selected list rows. For the entity dimension, when entity is
	 * not a common filter but scenario, year and period all are, rows come from
	 * EntityVersioningUtil for that scenario, year and period; in every other case a plain query
	 * of id, name, number, simplename and isleaf on the dimension's member entity is used.
	 */
	public static Map<Long, DynamicObject> getDyObjMapByid(ListSelectedRowCollection coll, String dimnum,
			SpreadManager sm, long modelId) {
		// Each selected row's primary key is cast to Long.
		List<Long> ids = new ArrayList<>();
		coll.forEach(e -> ids.add((Long) e.getPrimaryKeyValue()));

		if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
			boolean isOrgInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.ENTITY.getNumber());
			boolean isSceneInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.SCENARIO.getNumber());
			boolean isYearInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.YEAR.getNumber());
			boolean isPeriodInPV = sm.getFilter().isInCommonFilter(DimTypesEnum.PERIOD.getNumber());
			boolean isAnalyOrgNames = !isOrgInPV && isSceneInPV && isYearInPV && isPeriodInPV;

			if (isAnalyOrgNames) {
				String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
				String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
				String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
				long sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), sceneNum)
						.getId();
				long periodId = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId), periodNum)
						.getId();
				FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);
				return EntityVersioningUtil
						.getEffectiveOrgNameByPY(Lists.newArrayList(param), ids);
			}
		}

		// 非分析主体版本的
		Map<Long, DynamicObject> result = new HashMap<>();
		DynamicObjectCollection dynaObjs = QueryServiceHelper.query(DimensionUtil.getDimMembEntityNumByDimNum(dimnum),
				"id,name,number,simplename,isleaf", new QFilter[] { new QFilter("id", "in", ids) });
		dynaObjs.forEach(e -> result.put(e.getLong("id"), e));

		return result;
	}

	public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values,
			TemplateModel model) {
		// Same lookup keyed by name and number, without id keys.
		return getMemObjMapByCells(values,model,false);
	}

	/**
	 * Builds result for the values of each dimension: an entry under the dimension number itself
	 * (its own name, isleaf "0"), then each member found by name or number, keyed by name and
	 * number, or by id as text when needId. Dimension rows are cached per thread and template
	 * model id.
	 */
	public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values,
			TemplateModel model, boolean needId) {

		Map<String, Map<String, Map<String, String>>> result = new HashMap<>();

		// A template without area entries gives an empty map.
		if (model.getAreaRangeEntries() == null || model.getAreaRangeEntries().isEmpty()) {
			return result;
		}

		String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();
		Map<String, DynamicObject> dimMap;
		// On a miss, dimension rows are read only from the first area entry that has any row or
		// column dimension, and that map is cached; on a hit the cached map is reused as is.
		if (!ThreadCache.exists(cacheKey)) {
			dimMap = new LinkedHashMap<>();
			for (int i = 0; i < model.getAreaRangeEntries().size(); i++) {
				if (!model.getAreaRangeEntries().get(i).getRowDimEntries().isEmpty()
						|| !model.getAreaRangeEntries().get(i).getColDimEntries().isEmpty()) {
					model.getAreaRangeEntries().get(i).getColDimEntries().forEach(e -> {
						String dimNumber = e.getDimension().getNumber();
						dimMap.put(dimNumber,
								BusinessDataServiceHelper.loadSingleFromCache(
										"bcm_dimension",
										"id,number,name,membertable,membermodel",
										new QFilter[] { new QFilter("number", "=", dimNumber),
												new QFilter("model", "=", model.getModelId()) }));

					});
					model.getAreaRangeEntries().get(i).getRowDimEntries().forEach(e -> {
						String dimNumber = e.getDimension().getNumber();
						dimMap.put(dimNumber,
								BusinessDataServiceHelper.loadSingleFromCache(
										"bcm_dimension",
										"id,number,name,membertable,membermodel",
										new QFilter[] { new QFilter("number", "=", dimNumber),
												new QFilter("model", "=", model.getModelId()) }));

					});
					ThreadCache.put(cacheKey, dimMap);
					break;
				}
			}
		} else {
			dimMap = (Map<String, DynamicObject>) ThreadCache.get(cacheKey);
		}

		for (Map.Entry<String, Collection<String>> entry : values.asMap().entrySet()) {
			// Each key in values must be a dimension in dimMap, since its id and membermodel
			// entity drive the queries.
			DynamicObject dim = dimMap.get(entry.getKey());
			// Members are queried twice, by name and by number; putAll merges on the returned
			// maps' keys, so a member matching both appears once.
			Map<Object, DynamicObject> members = queryMembers(dim, "name", entry);
			members.putAll(queryMembers(dim, "number", entry));

			Collection<DynamicObject> coll = members.values();
			String dimNumber = entry.getKey();

			result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(dimNumber,
					MapInitHelper.ofMap("number", dimNumber, "name", dim.getString("name"), "isleaf",
							"0"));
			for (DynamicObject m : coll) {
				String membNum = m.getString("number");
				String membName = m.getString("name");
				String isleaf = m.getString("isleaf");

				Map<String, String> msg = new HashMap<>();
				msg.put("number", membNum);
				msg.put("name", membName);
				msg.put("isleaf", isleaf);
				msg.put("parent", m.getString("parent.number"));
				// With needId only the id key is written; otherwise the name key is written before
				// the number key, so when one member's name equals another member's number the
				// later write wins.
				if (needId) {
					long memId = m.getLong("id");
					result.get(dimNumber).put(memId + "", msg);
				} else {
					result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(membName, msg);
					result.get(dimNumber).put(membNum, msg);
				}
			}
		}
		return result;
	}
	
	/**
	 * Loads id, name, number, parent and isleaf from the dimension's membermodel entity,
	 * restricted to the dimension's id and to values of the given field that are in the entry's
	 * collection.
	 */
	private static Map<Object, DynamicObject> queryMembers(DynamicObject dim, String memberFieldFilter,
			Map.Entry<String, Collection<String>> entry) {
		QFBuilder qf = new QFBuilder();
		qf.add("dimension.id", "=", dim.getLong("id"));
		qf.add(new QFilter(memberFieldFilter, "in", entry.getValue()));

		return BusinessDataServiceHelper.loadFromCache(dim.getString("membermodel"),
				"id,name,number,parent,isleaf", qf.toArray());
	}

	/**
	 * Same result layout as the template overload, but dimension rows come from the position's
	 * float dimensions, name and number are matched in one OR query, and simplename is stored too.
	 * A null position or missing extend info gives an empty map. Both overloads use the same cache
	 * key, so whichever runs first in a thread fixes the dimension map for that model id.
	 */
	public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values,
			PositionInfo ps, TemplateModel model, boolean needId) {

		Map<String, Map<String, Map<String, String>>> result = new HashMap<>();

		if (ps == null || ps.getExtendInfo() == null) {
			return result;
		}
		String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();
		Map<String, DynamicObject> dimMap;
		if (ThreadCache.exists(cacheKey)) {
			dimMap = (Map<String, DynamicObject>) ThreadCache.get(cacheKey);
		} else {
			dimMap = new LinkedHashMap<>(16);
			List<FloatDimInfo> floatdims = ps.getExtendInfo().getFloatdims();
			for (FloatDimInfo floatdim : floatdims) {

				String dimNumber = floatdim.getDimension().getNumber();
				dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache(
						"bcm_dimension",
						"id,number,name,membertable,membermodel",
						new QFilter[] { new QFilter("number", "=", dimNumber),
								new QFilter("model", "=", model.getModelId()) }));
				// The same map instance is written each pass, so after the loop the cache holds
				// every float dimension.
				ThreadCache.put(cacheKey, dimMap);
			}

		}
		// One builder is reused: filled per dimension and cleared after each query, so filters do
		// not carry over to the next dimension.
		QFBuilder qf = new QFBuilder();
		for (Map.Entry<String, Collection<String>> entry : values.asMap().entrySet()) {
			DynamicObject dim = dimMap.get(entry.getKey());
			qf.add("dimension.id", "=", dim.getLong("id"));
			qf.add(new QFilter("name", "in", entry.getValue())
					.or(new QFilter("number", "in", entry.getValue())));

			Collection<DynamicObject> coll = BusinessDataServiceHelper
					.loadFromCache(dim.getString("membermodel"),
							"id,name,simplename,number,parent,isleaf", qf.toArray())
					.values();
			qf.clear();
			String dimNumber = entry.getKey();
			result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(dimNumber,
					MapInitHelper.ofMap("number", dimNumber, "name", dim.getString("name"), "isleaf",
							"0"));
			for (DynamicObject m : coll) {
				String membNum = m.getString("number");
				String membName = m.getString("name");
				String isleaf = m.getString("isleaf");
				String simplename = m.getString("simplename");
				Map<String, String> msg = new HashMap<>();
				msg.put("number", membNum);
				msg.put("name", membName);
				msg.put("simplename", simplename);
				msg.put("isleaf", isleaf);
				msg.put("parent", m.getString("parent.number"));
				if (needId) {
					long memId = m.getLong("id");
					result.get(dimNumber).put(memId + "", msg);
				} else {
					result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(membName, msg);
					result.get(dimNumber).put(membNum, msg);
				}
			}

		}
		return result;
	}

	/**
	 * Resolves input, a name or number key of result, to a member of dimnum, attaches it to the
	 * cell when accepted and returns whether it was. Unknown input goes to
	 * FloatSilentMemImpl.setTempMember when the global silent-member switch is on, otherwise
	 * clears the cell's members and returns false. Known input passes the scope check, must exist
	 * in the model's member cache, and for the entity dimension records the parent-son number.
	 */
	public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result,
			Map<String, Set<String>> scope, String dimnum, String input, Cell cell, long modelId,
			BasePointInnerLineInfo bn, List<String> nonmember) {

		Map<String, Map<String, String>> mems = result.get(dimnum);
		Map<String, String> member = null;
		Map<String, String> dimobj = new HashMap<>();
		// With no map for the dimension, dimobj stays empty, so the silent-member path gets null
		// name and number.
		if (mems != null && mems.size() > 0) {
			member = mems.get(input);
			dimobj = mems.get(dimnum);
		}
		if (member == null) {
			if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
				return FloatSilentMemImpl.setTempMember(bn, cell,
						Pair.onePair(dimobj.get("name"), dimobj.get("number")),
						input);
			}
			if (cell != null) {
				cell.clearMembersOfUserObject();
			}
			return false;
		}

		String modelNum = MemberReader.findModelNumberById(modelId);

		IDimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"),
				null);

		// input is passed as the third argument beside name and number; the scope check may
		// replace the number.
		IDimMember memb = new DimMember(member.get("name"), member.get("number"),
				input, dim);
		memb = checkNumberInScopeAndAddNew(scope, memb, modelId, bn, nonmember);

		if (memb != null) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimnum, memb.getNumber());

			// Both null and the NotFoundTreeNode sentinel reject the value.
			if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
				return false;
			}

			// 组织维度记录上级主体
			if (DimTypesEnum.ENTITY.getNumber().equals(dimnum) && node.getParent() != null) {
				memb.setPar_SonNum(node.getParent_SonNumber());
			}

		} else {
			if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
				return FloatSilentMemImpl.setTempMember(bn, cell,
						Pair.onePair(dimobj.get("name"), dimobj.get("number")),
						input);
			}
			// When the scope check returns null, the value counts as accepted if nonmember holds
			// any name; because checkNum passes one list through all its calls, once a name is
			// collected the later out-of-scope values also return true.
			if (!nonmember.isEmpty()) {
				return true;
			}
			return false;

		}

		if (cell != null) {

			cell.addDim2UserObject(memb);

		}

		return true;

	}

	/**
	 * Variant without a scope check. Unknown input clears the cell's members and returns true.
	 * Known input is attached to the cell and returns true; with no cell it returns true only when
	 * nonmember is non-empty.
	 */
	public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result, String dimnum,
			String input, Cell cell, long modelId, List<String> nonmember) {

		Map<String, Map<String, String>> mems = result.get(dimnum);
		Map<String, String> member = null;
		Map<String, String> dimobj = new HashMap<>();
		if (mems != null && mems.size() > 0) {
			member = mems.get(input);

			dimobj = mems.get(dimnum);
		}
		if (member == null) {
			if (cell != null) {
				cell.clearMembersOfUserObject();
			}
			return true;
		}

		IDimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"),
				null);

		IDimMember memb = new DimMember(member.get("name"), member.get("number"),
				input, dim);

		if (cell != null) {

			cell.addDim2UserObject(memb);

			return true;

		} else {
			if (!nonmember.isEmpty()) {
				return true;
			}
			return false;

		}

	}

	/**
	 * Returns memb unchanged when its dimension has no scope set or its number is in scope.
	 * Otherwise an in-scope member with the same name supplies the number, and memb is returned
	 * with it. With no such name the result is null; for user-defined trees with an add-under
	 * member, its simple name is first appended to nonmember.
	 */
	public static IDimMember checkNumberInScopeAndAddNew(Map<String, Set<String>> scope, IDimMember memb, long modelId,
			BasePointInnerLineInfo bn, List<String> nonmember) {

		String dimNum = memb.getDimension().getNumber();
		String memNum = memb.getNumber();

		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);

		Set<String> dimsc = scope.get(dimNum);
		if (dimsc != null) {
			// bn must be non-null whenever the dimension has a scope set, and its add-under member
			// must be a DimMember.
			DimMember addtomember = (DimMember) bn.getMemberAddOf();

			if (!dimsc.contains(memNum)) {

				// collect set
				Map<String, String> nameToNumber = ThreadCache.get("nameToNumber" + dimNum,
						() -> {
							Map<String, String> maps = new HashMap<>();
							String modelNum = MemberReader.findModelNumberById(modelId);
							for (IDNumberTreeNode m : MemberReader
									.getAllNodeFromCache(MemberReader.getEntityNumberByDim(modelNum, dimNum), modelNum)
									.values()) {
								if (dimsc.contains(m.getNumber()) && m.getDimNumber().equals(dimNum)) {
									maps.put(m.getName(), m.getNumber());
								}
							}
							return maps;
						});

				// Example: scope {"P01", "P02"}, P02 named "Cash"; input "Cash" with number "X9",
				// not in scope → number becomes "P02" and memb is returned.
				if (nameToNumber.containsKey(memb.getName())) {
					memb.setNumber(nameToNumber.get(memb.getName()));
					return memb;
				} else {

					if (addtomember == null) {
						return null;
					} else {

						if ("bcm_userdefinedmembertree".equals(entity)) {

							nonmember.add(memb.getSimpleName());

							return null;

						}
						return null;

					}

				}

			}
		}
		return memb;
	}

	/**
	 * Collects r, c and v of changed data-domain cells flagged "floatmd" true and removes the
	 * flag, so a second call returns only cells flagged after the first.
	 */
	public static List<Map<String, Object>> getFloatMdCell(Sheet sheet) {
		List<Map<String, Object>> cellValues = new ArrayList<>();
		sheet.iteratorCells(cell -> {
			if (cell.isMdDataDomain() && cell.isChangeVal() && cell.getUserObject("floatmd") != null
					&& (boolean) cell.getUserObject("floatmd")) {

				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", cell.getValue());
				cellValues.add(e);
				cell.removeUserObject("floatmd");
			}
		});
		return cellValues;

	}

	/**
	 * For each inner line of the base point, collects the member numbers in scope for its
	 * dimension. Configured dynamic scopes are each expanded by MembRangeItem.matchItems and
	 * merged; with none configured, the range RangeEnum.VALUE_50 is expanded from the tree member
	 * whose number equals the dimension number. A null base point gives an empty map, and two
	 * lines on one dimension keep the later set.
	 */
	public static Map<String, Set<String>> getInScopeMember(BasePointInfo baseP, long modelid) {
		Map<String, Set<String>> inScopeMember = new HashMap<>();
		// collect all dimension Scope。
		if (baseP != null) {

			baseP.getBasePointInnerLineInfo().forEach(info -> {
				List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
				Set<String> numbers = new HashSet<>();
				if (!scope.isEmpty()) {
					for (DynaMembScopeInfo scinfo : scope) {
						MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
								((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(),
								RangeEnum.getRangeByVal(scinfo.getRangeId()), scinfo.isCustom(), modelid);
						item.matchItems(c -> {
							numbers.add(c.number);
						});
					}
					inScopeMember.put(info.getDimension().getNumber(), numbers);
				} else {
					QFBuilder qb = new QFBuilder();
					qb.add(new QFilter("model", "=", modelid));
					qb.add(new QFilter("number", "=", info.getDimension().getNumber()));
					DynamicObject dim = QueryServiceHelper.queryOne(info.getDimension().getUqCode(), "id",
							qb.toArray());

					MembRangeItem item = new MembRangeItem(info.getDimension().getUqCode(), dim.getLong("id"),
							info.getDimension().getNumber(), RangeEnum.VALUE_50, false, modelid);

					item.matchItems(c -> {
						numbers.add(c.number);
					});
					inScopeMember.put(info.getDimension().getNumber(), numbers);
				}
			});
		}
		return inScopeMember;
	}

	/**
	 * 获取各维度的数据类型缓存信息，缺失的维度补充后写回页面缓存。
	 *
	 * @param pageCache
	 * @param spread
	 * @param modelId
	 * @return
	 */
	public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager spread,
																		long modelId) {
		// Starts from the data-type info cached in the page cache and adds a new
		// DataTypeAcctCacheInfo for each dimension from getDataTypeDimNums not yet present; the
		// page cache is rewritten only when something was added.
		HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
		List<String> dims = getDataTypeDimNums(pageCache, modelId);
		dims.removeAll(cachemap.keySet());
		dims.forEach(dim -> {
			if (!cachemap.containsKey(dim)) {
				DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId,
						DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
				cachemap.put(dim, acctCacheInfo);
			}
		});
		if (!dims.isEmpty()) {
			CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
		}
		return cachemap;
	}
	
	/**
	 * Convenience overload that takes the model id from the template.
	 */
	public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager spread,
			TemplateModel tempModel) {
		return getAllDataType(pageCache,spread,tempModel.getModelId());
	}
	
	/**
	 * Maps each posted value to the dimension of the inner line at its row (horizontal float) or
	 * column (vertical). Inner lines are keyed by base start row or column plus offset; several
	 * lines at one index are nested dimensions, whose value is split on ";" with each part
	 * "dim!value". Example: two lines on row 4, value "D1!A01|Cash;D2!B02|Bank" with
	 * name-and-number display → "A01" for the first dimension, "B02" for the second.
	 */
	public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells,
			BasePointInfo refBasePointInfo, PositionInfo ps) {
		HashMultimap<String, String> values = HashMultimap.create();

		if (refBasePointInfo == null || ps == null) {
			return values;
		}

		LinkedHashMultimap<Integer, BasePointInnerLineInfo> dynaScopeAxis = LinkedHashMultimap.create();
		Point startPoint = ExcelUtils.pos2Point(refBasePointInfo.getDynaRange().split(":")[0]);
		// 参考点对应单元格的x 或 y 轴，根据浮动方向获取
		int baseAxis = refBasePointInfo.isDirectHoriz() ? startPoint.y : startPoint.x;
		refBasePointInfo.getBasePointInnerLineInfo().forEach(line -> dynaScopeAxis.put(line.getOffset() + baseAxis, line));

		boolean split = false;

		if (refBasePointInfo
				.getFloatMemDisplayPattern(ps) == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
			split = true;
		}

		for (LinkedHashMap<String, Object> map : cells) {
			if (map.get("v") != null) {
				int compare = refBasePointInfo.isDirectHoriz() ? (int) map.get("r") : (int) map.get("c");
				List<BasePointInnerLineInfo> basePointInnerLineInfos = Lists.newArrayList(dynaScopeAxis.get(compare));

				int basePointInnerLineInfosSize = basePointInnerLineInfos.size();
				// 支持嵌套维度复制
				String[] dimArray = map.get("v").toString().split(";");
				for (int i = 0; i < basePointInnerLineInfosSize; i++) {
					BasePointInnerLineInfo basePointInnerLineInfo = basePointInnerLineInfos.get(i);
					if (basePointInnerLineInfo == null) {
						continue;
					}
					// Nested lines skip values without "!"; a single line uses the text before the
					// first ";".
					if (basePointInnerLineInfosSize > 1 && !map.get("v").toString().contains("!")) {
						continue;
					}
					String value;
					// With the name-and-number display pattern only the text before "|" is kept.
					if (split) {
						value = basePointInnerLineInfosSize > 1 ? dimArray[i].split("!")[1].split("\\|")[0]
								: dimArray[i].split("\\|")[0];
					} else {
						value = basePointInnerLineInfosSize > 1 ? dimArray[i].split("!")[1] : dimArray[i];
					}
					values.put(basePointInnerLineInfo.getDimension().getNumber(), value);
				}
			}
		}

		return values;

	}
	
	
	/**
	 * For positions with extended float dimensions: the column index picks the dimension key via
	 * the spread manager's extended float info, and values of a dimension shown as name and number
	 * keep only the text before "|".
	 */
	public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells,
			PositionInfo ps , SpreadManager sm) {
		HashMultimap<String, String> values = HashMultimap.create();

		if (ps == null || ps.getExtendInfo() ==null) {
			return values;
		}

		boolean split = false;
		Map<String, PositionInfo.FloatMemDisplayPattern> dim2patterns = new HashMap<>(16);
		for (FloatDimInfo floatdim : ps.getExtendInfo().getFloatdims()) {
			dim2patterns.put(floatdim.getDimension().getNumber(), floatdim.getFloatMemDisplayPattern());
		}
		
		for (LinkedHashMap<String, Object> map : cells) {
			if (map.get("v") != null) {
				int index  = (int) map.get("c");
				String dimKey =sm.getExtFloatDimInfo(ps).get(index);
				if (dimKey != null) {

					if (!ps.getExtendInfo().getFloatdims().isEmpty()) {
						PositionInfo.FloatMemDisplayPattern pattern = dim2patterns.get(dimKey);
						if (pattern == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
							// Once set, split stays true for the rest of the cells in this call,
							// including cells of other dimensions.
							split = true;
						}
					}
						
					String value = map.get("v").toString();
					if (split) {
						value = value.split("\\|")[0];
					}
					values.put(dimKey, value);
				}
			}
		}

		return values;

	}
	
	/**
	 * 获取模型下需要处理数据类型的维度编码
	 *
	 * @param pageCache
	 * @param modelId
	 * @return
	 */
	public static List<String> getDataTypeDimNums(IPageCache pageCache, Object modelId) {
		// Cached per thread; on a miss it reads the JSON list from the page cache, or builds it
		// from the model's data-type dimensions plus the numbers of non-system dimensions
		// (issysdimension "0") and stores that JSON in the page cache for later requests.
		return ThreadCache.get("dataTypeDimNums", () -> {
			String dataTypeDimNums = pageCache.get("dataTypeDimNums");
			if (StringUtils.isNotEmpty(dataTypeDimNums)) {
				return (List<String>) ObjectSerialUtil.parseObject(dataTypeDimNums, List.class);
			}
			List<String> dims = DataTypeEnum.getDataTypePerSetDims(modelId);
			Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(
					"bcm_dimension", "number",
					new QFilter[] { new QFilter("model.id", "=", modelId),
							new QFilter("issysdimension", "=", "0") },
					null).values();
			coll.forEach(dy -> dims.add(dy.getString("number")));
			pageCache.put("dataTypeDimNums", ObjectSerialUtil.toJson(dims));
			return dims;
		});
	}
	
	/**
	 * 检查当前单元格的成员是否是非子节点。
	 * 
	 * @param cell
	 * @param result
	 * @return
	 */
	public static boolean checkCellIsUnLeaf(Cell cell, Map<String, Map<String, Map<String, String>>> result,String id) {

		// True when a non-temporary member attached to the cell has isleaf "0" in result. With a
		// non-empty id that key is looked up for every member instead of the member's number.
		// Dimensions absent from result are skipped, but a present dimension without an entry for
		// the key returns false at once.
		boolean isleaf =  false;
		if (cell.getMemberFromUserObject() != null) {

			Map<String, String> msg = new HashMap<>();
			
			for (IDimMember mem : cell.getMemberFromUserObject()) {
				if (mem.isTemp()) {
					continue;
				}
				Map<String, Map<String, String>> dimmap = result.get(mem.getDimension().getNumber());
				if (dimmap != null) {
					if(StringUtils.isNotEmpty(id)) {
						msg= dimmap.get(id);
					}else {
						msg= dimmap.get(mem.getNumber());
					}
					
					if(msg==null) {
						return false;
					}
					String isleafStr = msg.get("isleaf");
					
					if (isleafStr != null && "0".equals(isleafStr)) {
						isleaf = true;
						break;
					}
				}

			}
		}

	
		return isleaf;

	}
	
	/***
	 * 查询浮动维度的信息
	 * 
	 * @param modelId
	 */
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<Row> rowslimitfix, BasePointInfo bs,long modelId) {

		// For each floated inner line's dimension, gathers the member numbers found in the rows
		// and loads per number its simplename, skipping members whose simplename is "" or " ". For
		// the entity dimension name, number and simplename come from the org structure effective
		// for the rows' scenario, period and year.
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
		Map<String, Set<String>> dimnums = new HashMap<>();
		boolean isEntityInRC = false;
		for (BasePointInnerLineInfo bn : bs.getBasePointInnerLineInfo()) {
			if (bn.isFloated()) {
				// Becomes true once any floated line is the entity dimension and then stays true.
				isEntityInRC = isEntityInRC? isEntityInRC:DimTypesEnum.ENTITY.getNumber().equals(bn.getDimension().getNumber());
				dimnums.put(bn.getDimension().getNumber(), new HashSet<>());
			}
		}
		List<FilterOrgStructParam> params = new ArrayList<>(16);
		String modelnumber = MemberReader.findModelNumberById(modelId);
		Set<String> paramskey = new HashSet<>();
		for (Row r : rowslimitfix) {

			if(isEntityInRC) {
				String scnum = r.getString(DimTypesEnum.SCENARIO.getNumber());
				String penum = r.getString(DimTypesEnum.PERIOD.getNumber());
				String fynum = r.getString(DimTypesEnum.YEAR.getNumber());
				// One FilterOrgStructParam per distinct scenario, period and year, keyed by their
				// concatenated text, e.g. "S1" + "M1" + "FY1" → "S1M1FY1".
				if(paramskey.add(scnum+penum+fynum)) {
					long sceneId = BcmThreadCache.findMemberByNum(modelnumber,DimTypesEnum.SCENARIO.getNumber(), scnum).getId();
					long periodId = BcmThreadCache.findMemberByNum(modelnumber,DimTypesEnum.PERIOD.getNumber(), penum).getId();
					params.add(new FilterOrgStructParam(modelId, sceneId, fynum, periodId));
				}
			}
			
			
			for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
				String numbernum = r.getString(entry.getKey());
				entry.getValue().add(numbernum);

			}
		}

		for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
			String dimnum = entry.getKey();
			QFilter qf = new QFilter("number", "in", entry.getValue());
			qf.and(new QFilter("simplename", "not in", Lists.newArrayList("", " ")));
			QFilter qfmodel =new QFilter("model", "=", modelId);
			// For user-defined dimensions the model filter also requires the dimension number.
			if(DimensionUtil.isUserDefinedDim(dimnum)) {
				qfmodel.and("dimension.number", "=",dimnum);
			}
			Map<String, Map<String, String>> map = new HashMap<>(16);
			

			// Entity ids are read from bcm_entitymembertree, then EntityVersioningUtil returns the
			// rows effective for the collected parameters, keyed by number; nothing is queried
			// when no id matches.
			if(isEntityInRC && DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
				new QFilter[] {qf,qfmodel});		
				List<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
				if(!ids.isEmpty()) {
					for (Map.Entry<Long, DynamicObject> objectEntry :EntityVersioningUtil.getEffectiveOrgNameByPY(params, ids).entrySet()) {
						String name = objectEntry.getValue().getString("name");
						String number = objectEntry.getValue().getString("number");
						String simplename = objectEntry.getValue().getString("simplename");
						Map<String, String> msg = new HashMap<>();
						
						msg.put("name", name);
						
						msg.put("number", number);
						
						msg.put("simplename", simplename);
						
						map.put(number, msg);
					}
				}
			}else {
				// Other dimensions store only simplename per number.
				for (DynamicObject obj : QueryServiceHelper.query(
						DimEntityNumEnum.getEntieyNumByNumber(dimnum), "number,simplename",
						new QFilter[] {qf,qfmodel})) {
					String number = obj.getString("number");
					String simplename = obj.getString("simplename");
					Map<String, String> msg = new HashMap<>();
					msg.put("simplename", simplename);
					map.put(number, msg);
				}
			}
			
			result.put(dimnum, map);
		}
		return result;
	}
	
	// 收集浮动区域中带成员来源标记的单元格对应的我方组织成员信息
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(SpreadManager spreadManager,
			long modelId) {
		// Scans every float line of every base point: for each index in dynaRange along the float
		// axis and each inner line with a non-negative offset, the cell at start plus offset
		// across the axis is read. Cells carrying "numberfrom" add all their member numbers to one
		// set, which is then looked up in bcm_mycompanymembertree; the result has one entry under
		// the MYCOMPANY dimension number.
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);

		Set<String> mcNumbers = new HashSet<>(16);

		Sheet sheet = spreadManager.getBook().getSheet(0);
		
		for (PositionInfo info : spreadManager.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo basePointInfo:info.getBasePoints()) {
				RangeModel baseRangeModel = new RangeModel(basePointInfo.getDynaRange());
				int startIndex = basePointInfo.isDirectHoriz()?baseRangeModel.getX_start():baseRangeModel.getY_start();
				int endIndex = basePointInfo.isDirectHoriz()?baseRangeModel.getX_end():baseRangeModel.getY_end();
				
				int rangeStartIndex = basePointInfo.isDirectHoriz()?baseRangeModel.getY_start():baseRangeModel.getX_start();
				
				// The end index is inclusive here, like the loops elsewhere. The last float line is
				// scanned too.
				for(int i = startIndex;i<=endIndex;i++) {
					for(BasePointInnerLineInfo basePointInnerLineInfo:basePointInfo.getBasePointInnerLineInfo()) {
						int offset = basePointInnerLineInfo.getOffset();
						if(offset < 0) {
							continue;
						}
						// Example: vertical base point starting at column index x and offset 2 →
						// column x + 2, on every row of dynaRange.
						int index = rangeStartIndex + offset;
						Cell cell=null;
						
						cell = basePointInfo.isDirectHoriz()? sheet.getCell(index, i):sheet.getCell(i, index);
						
						if(cell.getUserObject("numberfrom")!=null && cell.getMemberFromUserObject()!=null) {
							for(IDimMember member:cell.getMemberFromUserObject()) {
								mcNumbers.add(member.getNumber());
							}
						}
					}
				}
			}
				

		}
		QFilter qf = new QFilter("number", "in", mcNumbers);
		QFilter qfmodel =new QFilter("model", "=", modelId);
		
		Map<String, Map<String, String>> map = new HashMap<>(16);
		
		for (DynamicObject obj : QueryServiceHelper.query("bcm_mycompanymembertree", "number,name,simplename",
				new QFilter[] {qf,qfmodel})) {
			String number = obj.getString("number");
			String simplename = obj.getString("simplename");
			String name = obj.getString("name");
			
			Map<String, String> msg = new HashMap<>();
			msg.put("simplename", simplename);
			msg.put("name", name);
			
			map.put(number, msg);
		}
				
		result.put(DimTypesEnum.MYCOMPANY.getNumber(), map);
		
		return result;
	}
	
	
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(String dimNum,Collection<Long> ids,
			long modelId) {
		// Same lookup as the filter overload, restricted to the given ids.
		QFilter qf = new QFilter("id", "in", ids);
		return 	collectMemMsg(dimNum, modelId, qf);
	}
	
	
	/**
	 * Returns simplename per member number for one dimension under the caller's filter and the
	 * model, leaving out members whose simplename is "" or " ".
	 */
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(String dimNum,
			long modelId,QFilter qf ) {
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
		qf.and(new QFilter("simplename", "not in", Lists.newArrayList("", " ")));
		QFilter qfmodel =new QFilter("model", "=", modelId);
		Map<String, Map<String, String>> map = new HashMap<>(16);
				
		for (DynamicObject obj : QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "number,simplename",
				new QFilter[] {qf,qfmodel})) {
			String number = obj.getString("number");
			String simplename = obj.getString("simplename");
			Map<String, String> msg = new HashMap<>();
			msg.put("simplename", simplename);
			map.put(number, msg);
		}
				
		result.put(dimNum, map);
		
		return result;
	}
	
	public static String getBpNumber(SpreadManager spread) {
		// Looks through page and viewpoint dimensions for the process dimension and returns the
		// number of its last member; null when there is none.
		List<IDimension> pageAndViewDim =  new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
		pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
		String number = null;
		for(IDimension dim:pageAndViewDim) {
			if(DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber())) {
				for(IDimMember mem:dim.getMembers()) {
					number =mem.getNumber();
				}
			}
		}
		return number;
		
	}
	
	
	
	/***
	 * 首次加载清除非维度成员的单元格和非自定义成员的的单元格
	 * @param spread
	 */
	public static List<Map<String, Object>> getNoMemberCellToClear(SpreadManager spread) {

		// Builds the null-value updates for the client in two passes. First, in areas without
		// extend info, non-data cells with a value are listed unless their "not_cross" flag is
		// true; the model cells stay as they are. Second, each float line of each base point with
		// no data-domain cell across the whole area has its cells within dynaRange cleared in the
		// model and listed. A cell can be listed by both passes.
		Sheet sheet = spread.getBook().getSheet(0);
		List<String> ranges = new ArrayList<>(16);
		// 收集没有扩展信息的区域范围
		for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
			if(ps.getExtendInfo()==null) {
				ranges.add(ps.getAreaRange());
			}
		}
		// 清除这些范围内有值的非数据单元格。
		List<Map<String, Object>> cellValues = new ArrayList<>();
		for (String range : ranges) {
			String startpoint = range.split(":")[0];
			String endpoint = range.split(":")[1];
			int startx = ExcelUtils.pos2X(startpoint);
			int starty = ExcelUtils.pos2Y(startpoint);
			int endx = ExcelUtils.pos2X(endpoint);
			int endy = ExcelUtils.pos2Y(endpoint);
			for (int x = startx; x <= endx; x++) {
				for (int y = starty; y <= endy; y++) {
					Cell cell = sheet.getCell(y, x);
					// Only a "not_cross" flag equal to true keeps a cell; false or no flag lets it
					// be listed.
					boolean isclrear_NoCrossMem = cell.getUserObject("not_cross") != null
							&& !(Boolean) cell.getUserObject("not_cross");
					if (cell.getValue() != null && !cell.isMdDataDomain()
							&& (isclrear_NoCrossMem || cell.getUserObject("not_cross") == null)) {
						Map<String, Object> e = new HashMap<>(3);
						e.put("r", cell.getRow());
						e.put("c", cell.getCol());
						e.put("v", null);
						cellValues.add(e);
					}
				}
			}
		}
		// 过滤出来非维度成员的范围，然后清除。
		for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
			String areaRang = ps.getAreaRange();
			String areastartpoint = areaRang.split(":")[0];
			String areaendpoint = areaRang.split(":")[1];
			int areastartx = ExcelUtils.pos2X(areastartpoint);
			int areastarty = ExcelUtils.pos2Y(areastartpoint);
			int areaendx = ExcelUtils.pos2X(areaendpoint);
			int areaendy = ExcelUtils.pos2Y(areaendpoint);
			for (BasePointInfo basePointInfo : ps.getBasePoints()) {
				String range = basePointInfo.getDynaRange();
				int direct = basePointInfo.getDirect();
				String startpoint = range.split(":")[0];
				String endpoint = range.split(":")[1];
				int startx = ExcelUtils.pos2X(startpoint);
				int starty = ExcelUtils.pos2Y(startpoint);
				int endx = ExcelUtils.pos2X(endpoint);
				int endy = ExcelUtils.pos2Y(endpoint);

				// direct 1 treats columns as float lines, scanning each column over the area's
				// rows; any other value treats rows as lines over the area's columns.
				if (direct == 1) {
					for (int x = startx; x <= endx; x++) {
						boolean isExistFloatMember = false;
						for (int y = areastarty; y <= areaendy; y++) {
							Cell cell = sheet.getCell(y, x);
							if (cell.isMdDataDomain()) {
								isExistFloatMember = true;
							}
						}
						if (!isExistFloatMember) {
							for (int y = starty; y <= endy; y++) {
								clearCellValues(sheet, cellValues, y, x);
							}
						}
					}
				}

				else {
					for (int y = starty; y <= endy; y++) {
						boolean isExistFloatMember = false;
						for (int x = areastartx; x <= areaendx; x++) {
							Cell cell = sheet.getCell(y, x);
							if (cell.isMdDataDomain()) {
								isExistFloatMember = true;
							}
						}
						if (!isExistFloatMember) {
							for (int x = startx; x <= endx; x++) {
								clearCellValues(sheet, cellValues, y, x);
							}
						}
					}
				}
			}
		}

		return cellValues;

	}

	/**
	 * Acts only on non-null cells: records a null update for the client, then clears the model
	 * value and every user object of the cell.
	 */
	private static void clearCellValues(Sheet sheet, List<Map<String, Object>> cellValues, int y, int x) {
		Cell cell = sheet.getCell(y, x);
		if (cell.getValue() != null) {
			Map<String, Object> e = new HashMap<>(3);
			e.put("r", cell.getRow());
			e.put("c", cell.getCol());
			e.put("v", null);
			cellValues.add(e);
			cell.setValue(null);
			cell.clearAllUserObject();
		}
	}

	/**
	 * Appends the column index for a horizontal float and the row index otherwise; a null list is
	 * replaced by a new one, so callers must keep the returned list.
	 */
	public static List<Integer> addToUpdateEnumindex(int r, int c, IPageCache pageCache,
			List<Integer> updateenumindex) {
		if (updateenumindex == null) {
			updateenumindex = new ArrayList<>();
		}

		if (FloatLogicImpl.isDirectHoriz(pageCache)) {
			updateenumindex.add(c);
		} else {
			updateenumindex.add(r);
		}

		return updateenumindex;

	}
	
	
	/**
	 * Passes the indexes as columns for a horizontal float and as rows otherwise; a null list does
	 * nothing.
	 */
	public static void UpdateEnumByindex( AbstractMultiReportPlugin plugin,List<Integer> updateenumindex,String range) {
		IPageCache pageCache = plugin.getPageCache();

		if (updateenumindex != null) {
			if (FloatLogicImpl.isDirectHoriz(pageCache)) {
				EnumStyleCellUtils.setEnumStyleCell(plugin, pageCache, null, updateenumindex,range);
			} else {
				EnumStyleCellUtils.setEnumStyleCell(plugin, pageCache, updateenumindex, null,range);
			}
		}

			
	}
	
	/**
	 * index must be non-empty and in ascending order. Its first entry picks the area containing
	 * that column (horizontal) or row (vertical); the range runs from the first to the last index
	 * along the float axis and over the whole area on the other. Example, vertical: [5, 6, 8] in
	 * area "B3:F20" → columns B to F, rows 5 to 8, the gap at 7 included.
	 */
	public static RangeModel getFloatEffRange(SpreadManager spmodel,List<Integer> index) {
		int fisrt = index.get(0);
		boolean isH = DynamicUtils.isDirectHoriz(spmodel);
		String rangeArea = "";
		for (PositionInfo p : spmodel.getAreaManager().getPostionInfoSet()) {
			String area = p.getAreaRange();
			boolean match = isH ? SpreadAreaUtil.isColInArea(fisrt, area)
					: SpreadAreaUtil.isRowInArea(fisrt, area);
					if (match) {
						rangeArea = area;
						break;
					}
		}
		
		RangeModel areaRange = new RangeModel(rangeArea);
		RangeModel floatrange;
		if(isH) {
			floatrange = new RangeModel(index.get(0), index.get(index.size()-1), areaRange.getY_start(), areaRange.getY_end());
		}else {
			 floatrange = new RangeModel(areaRange.getX_start(), areaRange.getX_end(),index.get(0),index.get(index.size()-1));
		}
		
		return floatrange;
	}
	
	/**
	 * 根据传入的参数，获取有效范围,可以获取到多个有效范围。
	 * @param sp
	 * @param commands
	 * @return
	 */
	public static List<RangeModel> getRangeByCommands(SpreadManager sp,List<Map<String, Object>> commands) {

		// Groups the distinct r (vertical float) or c (horizontal) values of the commands by the
		// area containing them, dropping indexes outside every area, sorts each group and returns
		// one range per area through getFloatEffRange, in HashMap order. Example: rows 4, 12, 5
		// with areas on rows 3–6 and 10–15 → groups [4, 5] and [12].
		String sign = DynamicUtils.isDirectHoriz(sp) ? "c" : "r";
		
		Set<Integer> ir = new HashSet<>();
		commands.forEach(m -> ir.add((Integer) m.get(sign)));
		HashMap<String, List<Integer>> areas = new HashMap<>();
		boolean isH = DynamicUtils.isDirectHoriz(sp);
		for (int i : ir) {
			String rangeArea = "";
			for (PositionInfo p : sp.getAreaManager().getPostionInfoSet()) {
				String area = p.getAreaRange();
				boolean match = isH ? SpreadAreaUtil.isColInArea(i, area)
						: SpreadAreaUtil.isRowInArea(i, area);
				if (match) {
					rangeArea = area;
					break;
				}
			}
			if (StringUtils.isNotEmpty(rangeArea)) {
				if (!areas.containsKey(rangeArea)) {
					areas.put(rangeArea, new ArrayList<>());
				}
				areas.get(rangeArea).add(i);
			}
		}
		List<RangeModel> rangeModels = new ArrayList<>(areas.size());
		for (List<Integer> area : areas.values()) {
			area.sort(Comparator.comparingInt(o -> o));
			rangeModels.add(FloatLogicImpl.getFloatEffRange(sp, area));
		}
		return rangeModels;

	}
	
	/**
	 * 
	 * 获取F7选择成员回填后的浮动范围
	 * 
	 * @param sp
	 * @param seletor
	 * @param result
	 * @return
	 */
	public static RangeModel getRangeForF7Back(SpreadManager sp, SpreadSelector seletor, Object result) {
		// One float line per selected row, starting at the selector's start column (horizontal) or
		// row; a result that is not a ListSelectedRowCollection counts as one. Example: three
		// selected rows, start row 7 → rows 7 to 9.
		List<Integer> ir = new ArrayList<>(16);
		int startindex = DynamicUtils.isDirectHoriz(sp) ? seletor.getStartCol() : seletor.getStartRow();

		int size = 1;
		if(result instanceof ListSelectedRowCollection) {
			size = ((ListSelectedRowCollection) result).size();
		}
		
		for (int i = 0; i < size; i++) {
			ir.add(startindex);
			startindex++;
		}

		return FloatLogicImpl.getFloatEffRange(sp, ir);
	}
	
	
	/**
	 * Warns the user that data in a float line without a member is not stored.
	 */
	public static void showTip2(AbstractMultiReportPlugin plugin) {
		plugin.getView().showTipNotification(ResManager.loadKDString("请输入浮动成员，否则该数据不会存储。", "FloatLogicImpl_0",
				"fi-bcm-formplugin", new Object[0]));
		
	}
	
	/**
	 * Maps the toolbar key to the indexes to hide or show: "bar_txtfloat" lines whose data cells
	 * are empty or text, "bar_nullzerofloat" lines whose data cells are empty or numeric zero,
	 * "bar_floatarea" and "bar_allfloat" every float line, any other key none. isHorizon 1 sends
	 * them as columns and 2 as rows; both client calls are always made, one with an empty array.
	 */
	public static void hideArea(SpreadManager sm, String key, IClientViewProxy  proxy,boolean isHide) {
		List<Integer> areas =  new ArrayList<>(16);
		int[] row = new int[0];
		int[] col = new int[0];
		switch (key) {
		case "bar_txtfloat":
			areas = getHideTXTFloat(sm);
			break;
		case "bar_nullzerofloat":
			areas = getHideNullOrZeroFloat(sm);
			
			break;
		case "bar_floatarea":
			areas = getHideFloatArea(sm);
			
			break;
		case "bar_allfloat":
			areas = getHideFloatArea(sm);
			
			break;
		default:
			break;
		}
		
		if(sm.isHorizon() == 1) {
			col=areas.stream().mapToInt(Integer::intValue).toArray();
		}else if(sm.isHorizon() == 2) {
			row=areas.stream().mapToInt(Integer::intValue).toArray();
		}
		
		SpreadEasyInvoker.setRowsVisble(proxy, "report", row,isHide );
		
		SpreadEasyInvoker.setColumnVisble(proxy, "report", col, isHide);
	}

	/**
	 * Tests each float line of each base point, rows for vertical floats and columns for
	 * horizontal ones; null counts as text, so an all-empty line matches, and only data-domain
	 * cells are tested, so a line without any matches too.
	 */
	public static List<Integer> getHideTXTFloat(SpreadManager sm) {
		List<Integer> matchRows = new ArrayList<>(16);
		Predicate<Cell> matchTxt = (c) -> {
			if (c.getValue()== null|| c.getValue() instanceof String|| c.getValue() instanceof Character) {
				return true;
			}
			return false;
		};
		for(PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if(positionInfo.getBasePoints() !=null && !positionInfo.getBasePoints().isEmpty()) {
				for(BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
					Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
					Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
					
					if(!basePointInfo.isDirectHoriz()) {
						matchRows.addAll(getMatchRowArea(sm, start.y, end.y, matchTxt));
					}else {
						matchRows.addAll(getMatchColArea(sm, start.x, end.x, matchTxt));
					}
				}
			}
		}
		return matchRows;
	}
	
	public static List<Integer> getHideNullOrZeroFloat(SpreadManager sm) {
		List<Integer> matchRows = new ArrayList<>(16);
		Predicate<Cell> matchNullOrZero = (c) -> {
			// Zero is compared through BigDecimal compareTo, so 0, 0.0 and 0.00 all match;
			// non-null values that are not numbers, such as text, do not.
			if (c.getValue()== null ||(c.getValue() instanceof Number &&TypeConversionUtils.objToBigDecimal(c.getValue()).compareTo(BigDecimal.ZERO)==0 )) {
				return true;
			}
			return false;
		};
		for(PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if(positionInfo.getBasePoints() !=null && !positionInfo.getBasePoints().isEmpty()) {
				for(BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
					Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
					Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
					
					if(!basePointInfo.isDirectHoriz()) {
						matchRows.addAll(getMatchRowArea(sm, start.y, end.y, matchNullOrZero));
					}else {
						matchRows.addAll(getMatchColArea(sm, start.x, end.x, matchNullOrZero));
					}
				}
			}
		}
		return matchRows;
	}
	
	/**
	 * Lists every index of every dynaRange along its float axis; indexes shared by several base
	 * points appear more than once.
	 */
	public static List<Integer> getHideFloatArea(SpreadManager sm) {
		List<Integer> matchRows = new ArrayList<>(16);
		for(PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if(positionInfo.getBasePoints() !=null && !positionInfo.getBasePoints().isEmpty()) {
				for(BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
					Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
					Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
					
					if(!basePointInfo.isDirectHoriz()) {
						for(int i=start.y;i<=end.y;i++) {
							matchRows.add(i);
						}
					}else {
						for(int i=start.x;i<=end.x;i++) {
							matchRows.add(i);
						}
					}
				}
			}
		}
		return matchRows;
	}
	
	/**
	 * Row i is listed when every data-domain cell in it satisfies matcher; the Recorder is a
	 * mutable flag the lambda can switch off at the first failing cell, created fresh for each
	 * row.
	 */
	private static List<Integer> getMatchRowArea(SpreadManager sm, int startIndex,int endIndex,Predicate<Cell> matcher) {
		List<Integer> matchRows = new ArrayList<>(16);
		for(int i=startIndex;i<=endIndex;i++) {
			Recorder<Boolean> allMatch = new Recorder<>(true);
			if(allMatch.getRecord()) {
				sm.getBook().getSheet(0).iteratorRowRangeCells(i,i,false, c->{
					if(c.isMdDataDomain() && allMatch.getRecord() && !matcher.test(c)) {
						allMatch.setRecord(false);
					}
				});
				if(allMatch.getRecord()) {
					matchRows.add(i);
				}
			}
		}
		
		return matchRows;
	}
	
	/**
	 * Column counterpart of getMatchRowArea, with the same all-data-cells-match rule.
	 */
	private static List<Integer> getMatchColArea(SpreadManager sm, int startIndex,int endIndex, Predicate<Cell> matcher) {
		List<Integer> matchRows = new ArrayList<>(16);
		for(int i=startIndex;i<=endIndex;i++) {
			Recorder<Boolean> allMatch = new Recorder<>(true);
			if(allMatch.getRecord()) {
				sm.getBook().getSheet(0).iteratorColRangeCells(i,i,false, c->{
					if(c.isMdDataDomain() && allMatch.getRecord() && !matcher.test(c)) {
						allMatch.setRecord(false);
					}
				});
				if(allMatch.getRecord()) {
					matchRows.add(i);
				}
			}
		}
		
		return matchRows;
	}
	
	/**
	 * Returns no lines when the base point shows float members for this position. Otherwise
	 * crosses the float lines of dynaRange with the data area's full extent on the other axis and
	 * returns the lines where every cell is empty or is a non-data cell with a formula.
	 */
	public static List<Integer> getHasMemNotValueRC(SpreadManager sm, PositionInfo positionInfo,
			BasePointInfo basePointInfo) {
		List<Integer> matchRows = new ArrayList<>(16);
		boolean isRowFloat = !basePointInfo.isDirectHoriz();
		if(basePointInfo.getShowFloatMember(positionInfo)) {
			return new ArrayList<>();
		}
		
		RangeModel floatRange = new RangeModel(basePointInfo.getDynaRange());
		RangeModel datarange = new RangeModel(positionInfo.getAreaRange());
		
		RangeModel floatDataRange;
		if(isRowFloat) {
			int startFloatRow = floatRange.getY_start();
			int endFloatRow = floatRange.getY_end();
			int startDataRangeCol = datarange.getX_start();
			int endDataRangeCol = datarange.getX_end();
			
			floatDataRange = new RangeModel(startDataRangeCol, endDataRangeCol,startFloatRow,  endFloatRow);
			
		}else {
			int startFloatCol = floatRange.getX_start();
			int endFloatCol = floatRange.getX_end();
			int startDataRangeRow = datarange.getY_start();
			int endDataRangeRow = datarange.getY_end();
			
			floatDataRange = new RangeModel(startFloatCol,endFloatCol, startDataRangeRow, endDataRangeRow);
		}
		
		matchRows.addAll(matchHasMemNotValueRC(sm, floatDataRange, isRowFloat));
		
		return matchRows;
	}
	
	/**
	 * Same check limited to lines beyond the original dynaRange size: the start moves forward by
	 * that size. Example: original 3 rows, current rows 10–15 → rows 13–15 are checked; when
	 * nothing lies beyond, an empty list is returned.
	 */
	public static List<Integer> getHasMemNotValueRC_OutOriRange(SpreadManager sm, PositionInfo positionInfo,
			BasePointInfo basePointInfo) {
		List<Integer> matchRows = new ArrayList<>(16);
		boolean isRowFloat = !basePointInfo.isDirectHoriz();
		if(basePointInfo.getShowFloatMember(positionInfo)) {
			return new ArrayList<>();
		}
		
		RangeModel floatRange = new RangeModel(basePointInfo.getDynaRange());
		RangeModel datarange = new RangeModel(positionInfo.getAreaRange());
		
		// 原始浮动区域，只检查超出原始区域的部分
		RangeModel floatAreaDataRange = new RangeModel(basePointInfo.getOriginalDynaRange());
		RangeModel floatDataRange;
		if(isRowFloat) {
			int floatSize = floatAreaDataRange.getRowSize();
			int startFloatRow = floatRange.getY_start() + floatSize;
			int endFloatRow = floatRange.getY_end();
			int startDataRangeCol = datarange.getX_start();
			int endDataRangeCol = datarange.getX_end();
			
			floatDataRange = new RangeModel(startDataRangeCol, endDataRangeCol,startFloatRow,  endFloatRow);
			
			if(floatDataRange.getRowSize() < 1) return matchRows;
			
		}else {
			int floatSize = floatAreaDataRange.getColSize();
			int startFloatCol = floatRange.getX_start() + floatSize;
			int endFloatCol = floatRange.getX_end();
			int startDataRangeRow = datarange.getY_start();
			int endDataRangeRow = datarange.getY_end();
			
			floatDataRange = new RangeModel(startFloatCol,endFloatCol, startDataRangeRow, endDataRangeRow);
			
			if(floatDataRange.getColSize() < 1) return matchRows;
		}
		
		matchRows.addAll(matchHasMemNotValueRC(sm, floatDataRange, isRowFloat));
		
		return matchRows;
	}

	/**
	 * For each line i (a row when isRow), every cell across the range's other axis is tested; the
	 * line is kept when all are null or non-data cells with a formula. Example: a row where one
	 * data cell holds 5 is not kept.
	 */
	public static List<Integer> matchHasMemNotValueRC(SpreadManager sm, RangeModel floatDataRange, boolean isRow) {
		Predicate<Cell> matchNullOrZero = (c) -> {
			if (c.getValue()== null ||(!c.isMdDataDomain() &&c.getFormula() != null)) {
				return true;
			}
			return false;
		};
		
		List<Integer> matchRows = new ArrayList<>(16);
		int startIndex = isRow ? floatDataRange.getY_start() : floatDataRange.getX_start();
		int endIndex = isRow ? floatDataRange.getY_end() : floatDataRange.getX_end();
		
		int startLoopIndex = isRow ? floatDataRange.getX_start() : floatDataRange.getY_start();
		int endLoopindex = isRow ? floatDataRange.getX_end() : floatDataRange.getY_end();
		
		for(int i=startIndex;i<=endIndex;i++) {
			Recorder<Boolean> allMatch = new Recorder<>(true);
			Consumer<Cell> consumer = c->{
				if(allMatch.getRecord() && !matchNullOrZero.test(c)) {
					allMatch.setRecord(false);
				}
			};
			if(isRow) {
				sm.getBook().getSheet(0).iteratorRangeCells(i, i, startLoopIndex,endLoopindex,false, consumer);
			}else {
				sm.getBook().getSheet(0).iteratorRangeCells(startLoopIndex, endLoopindex, i, i, false, consumer);

			}
			if(allMatch.getRecord()) {
				matchRows.add(i);
			}
		}
		
		return matchRows;
	}
	
	/**
	 * Keeps the lines containing at least one data-domain cell, whatever its value; the flag
	 * starts false and flips at the first such cell.
	 */
	public static List<Integer> matchHasDataRC(SpreadManager sm, RangeModel floatDataRange, boolean isRow) {
		Predicate<Cell> matchHasData = (c) -> {
			if (c.isMdDataDomain()) {
				return true;
			}
			return false;
		};
		
		List<Integer> matchRows = new ArrayList<>(16);
		int startIndex = isRow ? floatDataRange.getY_start() : floatDataRange.getX_start();
		int endIndex = isRow ? floatDataRange.getY_end() : floatDataRange.getX_end();
		
		int startLoopIndex = isRow ? floatDataRange.getX_start() : floatDataRange.getY_start();
		int endLoopindex = isRow ? floatDataRange.getX_end() : floatDataRange.getY_end();
		
		for(int i=startIndex;i<=endIndex;i++) {
			Recorder<Boolean> allMatch = new Recorder<>(false);
			Consumer<Cell> consumer = c->{
				if(!allMatch.getRecord() && matchHasData.test(c)) {
					allMatch.setRecord(true);
				}
			};
			if(isRow) {
				sm.getBook().getSheet(0).iteratorRangeCells(i, i, startLoopIndex,endLoopindex,false, consumer);
			}else {
				sm.getBook().getSheet(0).iteratorRangeCells(startLoopIndex, endLoopindex, i, i, false, consumer);

			}
			if(allMatch.getRecord()) {
				matchRows.add(i);
			}
		}
		
		return matchRows;
	}
}
