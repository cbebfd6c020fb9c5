/*
 * Imports a sheet of dimension-combination mapping rows, given as JSON arrays, into the
 * "entryentity" grid. validate checks the row count and the width of header row 2. preData reads
 * every data row from index 3 on. It groups the account cells by relation and collects member
 * numbers per source member model and per target entity, then fills accountCache and dataCache
 * with id, number and name rows. fillData relies on those caches: for each row it calls
 * handlePreColumn, handleAccount, handleMappingColumn and handleFloatItem. Each of these writes
 * one new entry row.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 维度组合导入数据
 */
final class DimComImportDataHandle extends BCMImportDataHandle{
	/**
	 * Source dimension descriptors from custom "source". Element 0 is the account dimension:
	 * queryAccount queries its "membermodel", while the mapping loops start at element 1.
	 */
	private List<Map<?, ?>> srcDimObjectList = null;
	private List<Map<?, ?>> targetDimObjectList = null;
	/**
	 * Keys are 1-based target positions and values are 1-based source positions, both as strings;
	 * only the "DefaultAll" target naming reads them.
	 */
	private Map<String, String>srcTagIndexMapping = null;
	/**
	 * Source descriptors keyed by their "name". Collectors.toMap throws IllegalStateException if
	 * two descriptors share a name.
	 */
	private Map<String, Map<?, ?>>srcDimObjectNameMap = null;
	/**
	 * Member numbers per source member model, each number kept once, later queried into dataCache.
	 */
	private ArrayListMultimap<String, String> srcNumberEntitys = null;
	private ArrayListMultimap<String, String> targetNumberEntitys = null;
	/**
	 * Header row 2. Each mapping header cell holds a field key; its text from the seventh
	 * character on is the suffix appended to the id and number field keys.
	 */
	private JSONArray title = null;
	/**
	 * Account members keyed by number. TreeMap keeps the keys in string order, which decides the
	 * "相似" match.
	 */
	private TreeMap<String, DynamicObject> accountCache = null;

	@SuppressWarnings("unchecked")
	public DimComImportDataHandle(IFormView formView, IDataModel dataModel, JSONArray excelData,
			Map<String, Object> custom) {
		super(formView, dataModel, excelData, custom);
		this.srcDimObjectList = (List<Map<?, ?>>) custom.get("source");
		this.targetDimObjectList = (List<Map<?, ?>>) custom.get("target");
		this.srcTagIndexMapping = (Map<String, String>) custom.get("sourceTargetIndex");
		this.srcNumberEntitys = ArrayListMultimap.create();
		this.targetNumberEntitys = ArrayListMultimap.create();
		// With fewer than three rows title stays null; validate rejects such sheets before title
		// is read.
		if(excelData.size() > 2) {
			title = excelData.getJSONArray(2);
		}
		this.accountCache = new TreeMap<>();
		this.srcDimObjectNameMap = this.srcDimObjectList.stream().collect(Collectors.toMap(v->(String) v.get("name"), v->v));
	}
	
	

	/* 
	 * 校验模板数据
	 */
	@Override
	protected boolean validate() {
		if(excelData.size() < 3) {
			formView.showErrorNotification(ResManager.loadKDString("模板不正确，请重新下载模板后重试", "DimCombMappingWelkinPlugin_37", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// Expected width is 3 leading columns (group, sign, relation), two per source and target
		// dimension, and 3 float columns. For example, 2 sources and 1 target give 3+4+2+3 = 12.
		if(title.size() != 3 + srcDimObjectList.size() * 2 + targetDimObjectList.size() * 2 + 3) {
			formView.showErrorNotification(ResManager.loadKDString("模板不正确，请重新下载模板后重试", "DimCombMappingWelkinPlugin_37", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/* 
	 * 填充数据
	 */
	@Override
	protected void fillData() {
		DynamicObjectCollection entryRow = dataModel.getEntryEntity("entryentity");
		// New rows are appended after the rows already in the grid, so rowCount starts at the
		// existing count.
		int rowCount = entryRow.size();
		dataModel.batchCreateNewEntryRow("entryentity", excelData.size() - 3);
		// Columns 3 and 4 hold the account pair (source element 0), so the second source dimension
		// starts at column 5.
		int colIndex = 5;
		for(int rowIndex = 3; rowIndex < excelData.size(); rowIndex++) {
			JSONArray rowData = excelData.getJSONArray(rowIndex);
			handlePreColumn(rowCount, rowData);
			handleAccount(rowData, rowCount);
			handleMappingColumn(colIndex, rowData, rowCount);
			handleFloatItem(rowData, rowCount);
			rowCount++;
		}
		formView.updateView("entryentity");
		formView.showSuccessNotification(ResManager.loadKDString("导入数据成功", "DimCombMappingWelkinPlugin_38", "fi-bcm-formplugin", new Object[0]));
	}
	
	/**
	 * 补齐账户id
	 * @param rowData
	 * @param rowIndex
	 */
	private void handleAccount(JSONArray rowData, int rowIndex) {
		String titleName = null;
		String number = null;
		String colField = null;
		// Without an account cell the row keeps no account values.
		if(3 < rowData.size()) {
			titleName = title.getString(3);
			StringBuilder idStr = new StringBuilder();
			StringBuilder numberStr = new StringBuilder();
			StringBuilder nameStr = new StringBuilder();
			number = rowData.getString(3);
			if(StringUtils.isNotEmpty(number)) {
				String plusminusStr = rowData.getString(2);
				switch (plusminusStr) {
				case "等于":
				{
					// "等于" matches one trimmed number exactly.
					DynamicObject temp = accountCache.get(number.trim());
					if(temp != null) {
						idStr.append(temp.getString("id"));
						numberStr.append(temp.getString("number"));
						nameStr.append(temp.getString("name"));
					}
					break;
				}
				case "区间":
				{
					// "区间" needs two numbers split by ';', and both must be cached. For
					// "1001;1009" the ids become "id1;id9", the numbers "1001;1009" and the names
					// are joined by '-'.
					String[] split = number.split(";");
					DynamicObject tempF2 = accountCache.get(split[0].trim());
					DynamicObject tempS2 = split.length > 1 ? accountCache.get(split[1].trim()) : null;
					if(tempF2 != null && tempS2 != null) {
						idStr.append(tempF2.get("id")).append(';').append(tempS2.get("id"));
						numberStr.append(tempF2.get("number")).append(';').append(tempS2.get("number"));
						nameStr.append(tempF2.get("name")).append('-').append(tempS2.get("name"));
					}
					break;
				}
				case "相似":
				{
					String numberTemp = number;
					DynamicObject[] tempLike = new DynamicObject[1];
					// The return only leaves the lambda, so iteration goes on and the last key in
					// sorted order that contains the text wins. With keys "1001" and "11001" and
					// text "100", the match is "11001".
					accountCache.forEach((k, v)->{
						if(k.contains(numberTemp.trim())) {
							tempLike[0] = v;
							return;
						}
					});
					if(tempLike[0] != null) {
						idStr.append(tempLike[0].getString("id"));
						numberStr.append(tempLike[0].getString("number")).append('*');
						nameStr.append(tempLike[0].getString("name")).append('*');
					}
					break;
				}
				case "包含":
				{
					// "包含" looks up each comma-separated number untrimmed, skips unknown ones and
					// joins the hits with ';'.
					String[] contains = number.split(",");
					for (String con : contains) {
						DynamicObject tempCon = accountCache.get(con);
						if(tempCon != null) {
							idStr.append(tempCon.getString("id")).append(';');
							numberStr.append(tempCon.getString("number")).append(';');
							nameStr.append(tempCon.getString("name")).append(';');
						}
					}
					// Removes the trailing ';' left by the loop, only when at least one number
					// matched.
					if(idStr.length() > 0) {
						idStr.replace(idStr.lastIndexOf(";"), idStr.lastIndexOf(";") + 1, "");
						numberStr.replace(numberStr.lastIndexOf(";"), numberStr.lastIndexOf(";") + 1, "");
						nameStr.replace(nameStr.lastIndexOf(";"), nameStr.lastIndexOf(";") + 1, "");
					}
					break;
				}
				default:
					break;
				}
				// Fields are written only when some account matched, so unmatched cells leave the
				// row empty.
				if(idStr.length() > 0) {
					colField = titleName;
					String sub = colField.substring(6);
					dataModel.setValue("srcdimid" + sub, idStr.toString(), rowIndex);
					dataModel.setValue("srcdimnumber" + sub, numberStr.toString(), rowIndex);
					dataModel.setValue(colField, nameStr.toString(), rowIndex);
				}
			}
		}
	}
	
	/**
	 * 处理浮动信息
	 * @param jsonArray2
	 * @param rowIndex
	 */
	private void handleFloatItem(JSONArray jsonArray2, int rowIndex) {
		// The last three columns hold, in order, the float flag, the float dimension name and the
		// text-spread dimension name.
		int floatIndex = title.size() - 3;
		int size = jsonArray2.size();
		if(size > floatIndex) {
			// Compares against the localized "是" text, so any other value marks the row as not
			// floating.
			boolean isFloat = ResManager.loadKDString("是", "DimCombMappingWelkinPlugin_6", "fi-bcm-formplugin", new Object[0]).equals(jsonArray2.getString(floatIndex));
			dataModel.setValue("isfloat", isFloat, rowIndex);
			// For non-floating rows the two dimension columns are ignored.
			if(!isFloat) {
				return;
			}
		}
		
		if(size > ++floatIndex) {
			//浮动维度
			String floatItem = jsonArray2.getString(floatIndex);
			if(StringUtils.isNotEmpty(floatItem)) {
				// The cell holds a source dimension name; an unknown name stores null.
				Optional<Map<?, ?>> ofNullable = Optional.ofNullable(this.srcDimObjectNameMap.get(floatItem));
				Object value = ofNullable.isPresent() ? ofNullable.get().get("id") : null;
				dataModel.setValue("floatitem",  value, rowIndex);
			}
		}
		if(size > ++floatIndex) {
			//句柄展开
			String text = jsonArray2.getString(floatIndex);
			if(StringUtils.isNotEmpty(text)) {
				Optional<Map<?, ?>> findFirst = Optional.ofNullable(this.srcDimObjectNameMap.get(text));
				Object value = findFirst.isPresent() ? findFirst.get().get("id") : null;
				dataModel.setValue("textspread",  value, rowIndex);
			}
		}
	}
	
	/**
	 * 处理映射列
	 * @param colIndex  列索引
	 * @param rowData  行数据
	 * @param rowIndex 行索引
	 */
	@SuppressWarnings("unchecked")
	private void handleMappingColumn(int colIndex, JSONArray rowData, int rowIndex) {
		Map<?, ?> dimObject = null;
		String titleName = null;
		String number = null;
		Map<String, Object> tempCache = null;
		String colField = null;
		boolean hasValue = false;
		// Starts at 1 because handleAccount handles the account dimension. Each dimension uses two
		// columns, and its number is in the first.
		for(int i = 1; i < srcDimObjectList.size(); i++) {
			dimObject = srcDimObjectList.get(i);
			if(colIndex < rowData.size()) {
				titleName = title.getString(colIndex);
				number = rowData.getString(colIndex);
				if(StringUtils.isNotEmpty(number)) {
					// dataCache is keyed by member model, as filled in preData.
					tempCache = dataCache.get(dimObject.get("membermodel"));
					colField = titleName;
					String sub = colField.substring(6);
					if(tempCache != null) {
						DynamicObject tempObj = (DynamicObject) tempCache.get(number);
						if(tempObj != null) {
							hasValue = true;
							dataModel.setValue("srcdimid" + sub, tempObj.get("id"), rowIndex);
							dataModel.setValue("srcdimnumber" + sub, tempObj.get("number"), rowIndex);
							dataModel.setValue(colField, tempObj.getString("name"), rowIndex);
						}
					} 
					
					// A number containing "DefaultAll" with no cached member becomes a
					// placeholder. It gets a fresh global id, the dimension number plus
					// "DefaultAll" as its number, and the dimension name.
					if(!hasValue && number.contains("DefaultAll")) {
						dataModel.setValue("srcdimid" + sub, GlobalIdUtil.genGlobalLongId(), rowIndex);
						dataModel.setValue("srcdimnumber" + sub, dimObject.get("number") + "DefaultAll", rowIndex);
						dataModel.setValue(colField, dimObject.get("name"), rowIndex);
					}
				}
			}
			// Reset per dimension so one dimension's match does not suppress the next one's
			// placeholder.
			hasValue = false;
			colIndex += 2;
		}
		// Target columns continue right after the last source pair.
		for(int i = 0; i < targetDimObjectList.size(); i++) {
			dimObject = targetDimObjectList.get(i);
			if(colIndex < rowData.size()) {
				titleName = title.getString(colIndex);
				number = rowData.getString(colIndex);
				if(StringUtils.isNotEmpty(number)) {
					// Target members are cached under the entity number rather than the member
					// model.
					tempCache = dataCache.get(dimObject.get("entitynumber"));
					colField = titleName;
					String sub = colField.substring(6);
					if(tempCache != null) {
						DynamicObject tempObj = (DynamicObject) tempCache.get(number);
						if(tempObj != null) {
							hasValue = true;
							dataModel.setValue("tagdimid" + sub, tempObj.get("id"), rowIndex);
							dataModel.setValue("tagdimnumber" + sub, tempObj.get("number"), rowIndex);
							dataModel.setValue(colField, tempObj.get("name"), rowIndex);
						}
					} 
					
					if(!hasValue && number.contains("DefaultAll")) {
						dataModel.setValue("tagdimid" + sub, GlobalIdUtil.genGlobalLongId(), rowIndex);
						// Finds the source paired with this target. For i = 0 the key is "1"; if
						// it maps to "2", source element 1 is used.
						Map<?, ?> map = srcDimObjectList.get(Integer.parseInt(srcTagIndexMapping.get("" + (i + 1))) - 1);
						dataModel.setValue("tagdimnumber" + sub, dimObject.get("number") + "DefaultAll", rowIndex);
						// The placeholder name is the source name followed by the target name and
						// the localized "映射" suffix.
						String name = String.format(ResManager.loadKDString("%1$s%2$s映射", "DimCombMappingWelkinPlugin_0", "fi-bcm-formplugin", new Object[] { map.get("name"), dimObject.get("name")}));
						dataModel.setValue(colField, name, rowIndex);
					}
				}
			}
			hasValue = false;
			colIndex += 2;
		}
	}
	

	/**
	 * 处理前几个列
	 * @param rowCount
	 * @param rowData
	 */
	private void handlePreColumn(int rowCount, JSONArray rowData) {
		dataModel.setValue("group", rowData.get(0), rowCount);
		// "+" stores "0"; any other sign, blank included, stores "1".
		dataModel.setValue("plusminus", "+".equals(rowData.getString(1)) ? "0" : "1", rowCount);
		String plusminusStr = rowData.getString(2);
		// The relation text maps to codes 1 to 4, and unknown text falls back to 1, the same code
		// as "等于".
		switch (plusminusStr) {
		case "等于":
			plusminusStr = "1";
			break;
		case "区间":
			plusminusStr = "2";
			break;
		case "相似":
			plusminusStr = "3";
			break;
		case "包含":
			plusminusStr = "4";
			break;
		default:
			plusminusStr = "1";
			break;
		}
		dataModel.setValue("relation", plusminusStr, rowCount);
	}

	/* 
	 * 导入预处理
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void preData() {
		String number = "";
		ArrayListMultimap<String, String> filterBuildMap = ArrayListMultimap.create();
		Map<String, Object> dimInfo = null;
		JSONArray rowData = null;
		String plusminusStr = null;
		int colIndex = 5;
		for(int rowIndex = 3; rowIndex < excelData.size(); rowIndex++) {
			rowData = excelData.getJSONArray(rowIndex);
			
			//关系
			plusminusStr = rowData.get(2).toString();
			
			number = rowData.getString(3);
			if(!StringUtils.isEmpty(number)) {
				// Account expressions are grouped by relation text so queryAccount can build one
				// filter per relation.
				filterBuildMap.put(plusminusStr, rowData.getString(3));
			}
			for(int i = 1; i < srcDimObjectList.size(); i++) {
				if(colIndex < rowData.size()) {
					dimInfo = (Map<String, Object>) srcDimObjectList.get(i);
					number = rowData.getString(colIndex);
					if(!StringUtils.isEmpty(number)) {
						String memberModel = (String) dimInfo.get("membermodel");
						List<String> list = srcNumberEntitys.get(memberModel);
						// Keeps each number once per member model, which shortens the "in" lists.
						if(list == null || !list.contains(number)) {
							srcNumberEntitys.put(memberModel, number);
						}
					}
				}
				colIndex += 2;
			}
			
			for(int i = 0; i < targetDimObjectList.size(); i++) {
				dimInfo = (Map<String, Object>) targetDimObjectList.get(i);
				String entityNumber = (String) dimInfo.get("entitynumber");
				if(colIndex < rowData.size()) {
					number = rowData.getString(colIndex);
					if(!StringUtils.isEmpty(number)) {
						List<String> list = targetNumberEntitys.get(entityNumber);
						if(list == null || !list.contains(number)) {
							targetNumberEntitys.put(entityNumber, number);
						}
					}
				}
				colIndex += 2;
			}
			// Restores the column start for the next row.
			colIndex = 5;
		}
		//账户类型查询
		Long model = (Long) custom.get("model");
		queryAccount(filterBuildMap, model);
		srcNumberEntitys.keys().forEach(k->{
			
			// Source members are limited to the model from custom "model" and cached as number to
			// row for handleMappingColumn.
			QFilter[] qfilter = new QFilter[] { new QFilter("number", "in", srcNumberEntitys.get(k)), new QFilter("model", "=", model) };
			DynamicObjectCollection srcobjs = QueryServiceHelper.query(k,"id, number, name", qfilter);
			Map<String, Object> map = new HashMap<>();
			srcobjs.forEach(v->map.put(v.getString("number"), v));
			dataCache.put(k, map);
		});
		
		// The assistant account type (number) or account table (tracenumber) of each target
		// dimension, by its entity, as the target member picker filters them.
		ArrayListMultimap<String, Object> typeIds = ArrayListMultimap.create();
		targetDimObjectList.forEach(v -> typeIds.put((String) v.get("entitynumber"), v.get("ds_account".equals(v.get("entitynumber")) ? "tracenumber" : "number")));
		Long srcSysId = (Long) custom.get("srcSysId");
		// keySet gives each target entity once; targets are filtered by the source system id from
		// custom "srcSysId".
		targetNumberEntitys.keySet().forEach(k->{
			QFilter[] qfilter = null;
			if("ds_asstact".equals(k)) {
				//核算类型
				qfilter = new QFilter[] { new QFilter("ssid", "=", srcSysId), new QFilter("groupnumber", "in", typeIds.get(k)), new QFilter("number", "in", targetNumberEntitys.get(k)) };
			} else if("ds_account".equals(k)) {
				//科目
				qfilter = new QFilter[] { new QFilter("ssid", "=", srcSysId), new QFilter("accounttable", "in", typeIds.get(k)), new QFilter("number", "in", targetNumberEntitys.get(k)) };
			} else {
				// Other entities are filtered only by source system and number.
				qfilter = new QFilter[] { new QFilter("ssid", "=", srcSysId), new QFilter("number", "in", targetNumberEntitys.get(k)) };
			}
			DynamicObjectCollection dimObjs = QueryServiceHelper.query(k,"id, number, name", qfilter);
			Map<String, Object> map = new HashMap<>();
			dimObjs.forEach(v->map.put(v.getString("number"), v));
			dataCache.put(k, map);
		});
	}

	/**查询科目
	 * @param filterBuildMap
	 * @param model
	 */
	@SuppressWarnings("unchecked")
	private void queryAccount(ArrayListMultimap<String, String> filterBuildMap, Long model) {
		// All relation groups are OR-ed into one filter, so a single query loads every account any
		// row refers to.
		QFilter filter = null; 
		Set<String> keySet = filterBuildMap.keySet();
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			String plusminusStr = iterator.next();
			List<String> list = filterBuildMap.get(plusminusStr);
			switch (plusminusStr) {
			case "等于": {
				if(filter == null) {
					filter = new QFilter("number", "in", list);
				} else {
					filter.or(new QFilter("number", "in", list));;
				}
				break;
			}
			case "区间": {
				for (int i = 0; i < list.size(); i++) {
					String v = list.get(i);
					if(v.split(";").length < 2) {
						continue;
					}
					if(filter == null) {
						// An interval matches just its two endpoint numbers, the same two that
						// handleAccount looks up. Entries without a ';' are skipped.
						filter = QFilter.of("number in (?, ?)", v.split(";")[0], v.split(";")[1]);
					} else {
						filter.or(QFilter.of("number in (?, ?)", v.split(";")[0], v.split(";")[1]));
					}
						
				}
				break;
			}
			case "相似": {
				for (int i = 0; i < list.size(); i++) {
					String v = list.get(i);
					if(filter == null) {
						// Any number containing the text matches, giving handleAccount's "相似"
						// search candidates.
						filter = new QFilter("number", "like", "%" + v + "%");
					} else {
						filter.or(new QFilter("number", "like", "%" + v + "%"));
					}
						
				}
				break;
			}
			case "包含": {
				for (int i = 0; i < list.size(); i++) {
					String v = list.get(i);
					if(filter == null) {
						// Split items are not trimmed, in step with the untrimmed lookups in
						// handleAccount.
						filter = new QFilter("number", "in", Arrays.asList(v.split(",")));
					} else {
						filter.or(new QFilter("number", "in", Arrays.asList(v.split(","))));
					}
						
				}
				break;
			}
			default:
				break;
			}
		}
		// With no account cells no query runs and accountCache stays empty.
		if(filter != null) {
			QFilter[] qfilter = new QFilter[] { filter, new QFilter("model", "=", model) };
			// Accounts come from the member model of source element 0, restricted to the given
			// model.
			DynamicObjectCollection srcobjs = QueryServiceHelper.query((String) srcDimObjectList.get(0).get("membermodel"),"id, number, name", qfilter);
			srcobjs.forEach(v->accountCache.put(v.getString("number"), v));
		}
	}

}
