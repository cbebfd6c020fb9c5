package kd.fi.bcm.formplugin.datatrace;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

	/**
	 * Key of the spreadsheet control passed to the client calls.
	 */
	private static String spreadKey = "report";
	
	//默认组织、审计跟踪、流程、币种
	private static final String[] selectDimList = new String[]{"Entity", "AuditTrail", "Process", "Currency"};
	
	//无审计跟踪维度时使用
	private static final String[] selectDimListATCT = new String[]{"Entity", "Process", "Currency"};
	
	/**
	 * 判断是否组织是公司还是行，行只能与行上的流程有关系，行不能与非行上流程有关系（公司与行以下划线拆分）
	 */
	private boolean judgeIsIgnore(int orgIndex,int processIndex,String dimName,Row row){
		// Only the Process dimension is checked, and only when both the entity and process columns
		// are present. An entity number that splits on "_" into exactly two parts, such as "A_B",
		// counts as a row. A related process keeps only such rows, and any other process keeps
		// only the rest.
		boolean isIgnore=false;
		if(orgIndex!=-1 && processIndex!=-1 && "Process".equalsIgnoreCase(dimName)){
			String[] orgNum = row.getValue(orgIndex).toString().split("_");
			if(OrgRelaProcessMembPool.isRelaProcess(row.getValue(processIndex).toString())){
				if(orgNum.length != 2){
					isIgnore=true;
				}
			}else{
				if(orgNum.length == 2){
					isIgnore=true;
				}
			}
		}
		return isIgnore;
	}
	
	private void buildSonNode(DynamicObjectCollection col, Map<String, DynamicObject> sonDimMap) {
		// 对于有longnumber 的维度成员，选择其最短的路径
		// 例如 成员 A ，1-2-3-A， 1-2-A。最终会选择 1-2-A
		Map<String, String> numberMap = new HashMap<>(16);
		for (DynamicObject dim : col) {
			String number = dim.getString("number");
			Set<String> properties = getProperties(dim);
			if (properties.contains("longnumber")) {
				String longnumber = dim.getString("longnumber");
				if (StringUtil.isEmptyString(longnumber)) {
					sonDimMap.put(number, dim);
					continue;
				}
				String preLongNumber = numberMap.get(number);
				// Keeps the shortest longnumber for each member number. On equal length the first
				// one seen stays, because the test is strictly greater. Members with an empty
				// longnumber are stored without being recorded here, so a later row for the same
				// number with a longnumber replaces them.
				if (preLongNumber == null || preLongNumber.length() > longnumber.length()) {
					numberMap.put(number, longnumber);
					sonDimMap.put(number, dim);
					continue;
				}
			} else {
				sonDimMap.put(number, dim);
			}
		}
	}

	private void dealSpecialCell(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap,
			int inserRowNum, Set<Integer> hyperlinkSet) {
		Cell audiCell = null;
		String audiNum = null;
		
		if(isExistAuditTrailDimension()){
			audiCell = sheet.getCell(inserRowNum, columnIndexMap.get("AuditTrail"));
			audiNum = audiCell.getUserObject("number").toString();
		}
		
		Cell processCell = sheet.getCell(inserRowNum, columnIndexMap.get("Process"));
		Cell accountCell = sheet.getCell(inserRowNum, columnIndexMap.get("Account"));

		String process = processCell.getUserObject("number").toString();
		
		// No hyperlink is ever added without an AuditTrail dimension, since audiNum stays null.
		// EJE rows qualify only when their process cell carries a leaf flag, and the account cell
		// must carry one in every case.
		if (!doNotShowHyperlink.contains(process)
				&& (!"EJE".equals(processCell.getUserObject("number").toString())|| "EJE".equals(processCell.getUserObject("number").toString()) && processCell.getUserObject("isleaf") != null) 
				&& audiNum != null && isEntryAdjusted(audiNum) 
				&& accountCell.getUserObject("isleaf")!=null) {
			hyperlinkSet.add(inserRowNum);
		}
	}

	private void setCurrencyCell(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap,
			int inserRowNum, Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula) {
		Cell orgCell = sheet.getCell(inserRowNum, columnIndexMap.get("Entity"));
		Cell curCell = sheet.getCell(inserRowNum, columnIndexMap.get("Currency"));
		Cell proCell = sheet.getCell(inserRowNum, columnIndexMap.get("Process"));
		Cell audCell = null;
		if(isExistAuditTrailDimension()){
			audCell = sheet.getCell(inserRowNum, columnIndexMap.get("AuditTrail"));
		}
		String orgNum = orgCell.getUserObject("number").toString();
		boolean isSpecial = false;
		String proNum = proCell.getUserObject("number").toString();
		String audNum = audCell == null ? null : audCell.getUserObject("number").toString();
		String converNum = convertFormula.getConvertAudittrial();
		if (converNum == null) {
			isSpecial = true;
		}
		// The currency cell is marked for expansion only when a convert audit trail is configured
		// and equals the row's audit trail. The process must also be EIRpt or IRpt, and the
		// currency must be neither the entity's own currency nor OC.
		if (!isSpecial
				&& !curCell.getUserObject("number").toString().equalsIgnoreCase(orgCurrencyMap.get(orgNum))
				&& ("EIRpt".equalsIgnoreCase(proNum) || "IRpt".equalsIgnoreCase(proNum))
				&& (isSpecial || converNum.equalsIgnoreCase(audNum))
				&& !CurrencyEnum.OC.getNumber().equalsIgnoreCase(curCell.getUserObject("number").toString())) {
			String displayContent = (String) curCell.getValue();
			// Strips the leading full-width and ASCII spaces used as indent, so an already marked
			// cell is not marked twice.
			String values = displayContent.replaceAll("^[　 ]+", "");
			if (!values.startsWith("▶ ")) {
				displayContent = "▶ " + displayContent;
				curCell.setValue(displayContent);
				// Removing the leaf flag lets the marked currency cell expand like a parent
				// member.
				curCell.removeUserObject("isleaf");
				cellValues.add(packedUpdateCellMap(inserRowNum, columnIndexMap.get("Currency"), displayContent));
			}
		}
	}

	private void copyOldCell(int rowNumber, Sheet sheet, Cell cell, List<Map<String, Object>> cellValues,
			Map<String, Integer> columnIndexMap, int inserRowNum, int j,
			Map<Integer, Map<String, String>> insertDimMember) {
		Cell newCell = sheet.getCell(inserRowNum, j);
		Cell oldCell = sheet.getCell(rowNumber, j);
		String oldValue = (String) oldCell.getValue();
		// An expanded marker in the source row becomes a collapsed marker in the copy, since the
		// copy's own children are not shown yet.
		if (oldValue != null && oldValue.startsWith("▽ ")) {
			oldValue = oldValue.replace("▽ ", "▶ ");
		}
		// 组织列去掉展开标记
		if (columnIndexMap.get("Entity") == j && oldValue != null && oldValue.trim().startsWith("▶ ")) {
			oldValue = oldValue.replace("▶ ", "");
		}
		String number = oldCell.getUserObject("number").toString();
		insertDimMember.computeIfAbsent(inserRowNum, m -> new HashMap<>());
		Map<String, String> dimMember = insertDimMember.get(inserRowNum);
		// Records the member under every dimension name mapped to this column.
		columnIndexMap.forEach((k, v) -> {
			if (v == j) {
				dimMember.put(k, number);
			}
		});
		newCell.setValue(oldValue);
		newCell.setUserObject("number", number);
		newCell.setUserObject("name", oldCell.getUserObject("name"));
		newCell.setUserObject("id", oldCell.getUserObject("id"));
		newCell.setUserObject("level", oldCell.getUserObject("level"));
		newCell.setUserObject("isleaf", oldCell.getUserObject("isleaf"));
		newCell.setUserObject("ti", oldCell.getUserObject("ti"));
		// Each copied cell gets a fresh cellFlag, and openParent links it to the clicked cell's
		// flag so the inserted row can be traced back to the cell it was expanded from.
		newCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
		newCell.setUserObject("openParent", cell.getUserObject("cellFlag"));
		newCell.setUserObject("parentCell", cell);
		cellValues.add(packedUpdateCellMap(inserRowNum, j, oldValue));
		dealCellIndent(oldCell, inserRowNum, j, newCell);
	}

	private void dealCellIndent(Cell cell, int inserRowNum, int j, Cell newCell) {
		if (cell.getUserObject("ti") != null) {
			int ti = (int) cell.getUserObject("ti");
			newCell.setUserObject("ti", ti);
			// Reapplies the source cell's indent level to the new cell on the client.
			SearchHelper.setIndent(getClientViewProxy(), spreadKey, inserRowNum, j, 1, 1, ti);
		}
	}

	private String getTranslateNumber(String number) {
		Map<String, String> map = new HashMap<>(16);
		map.put("SEIC", "EICA");
		map.put("SEIT", "EIT");
		map.put("SEOE", "EOE");
		map.put("SECF", "ECF");
		map.put("SEOther", "EOther");
		map.put("SADJ", "ADJ");
		map.put("SCADJ", "CADJ");
		map.put("ACCADJ", "CCADJ");
		map.put("SIRpt", "IRpt");
		// Numbers not in the map return null.
		return map.get(number);
	}

	private void buildSingleNewRow(int rowNumber, int colNumber, Sheet sheet, List<Map<String, Object>> cellValues, Map<String, DynamicObject> sonDimMap, 
			Map<String, Integer> columnIndexMap, int inserRowNum, Map<String, Object> row, DynamicObject atTotalObj, 
			String clickDimNumber, Map<String, List<String>> unfoldMap, Map<String, DynamicObject> orgDimMap, 
			Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula, DynamicObject erptObj, Map<Integer, Map<String, String>> insertDimMember) {
		Cell clickCell = sheet.getCell(rowNumber, colNumber);
		// Columns are driven by header row 0, and columns whose header has no member number are
		// left untouched. The branches run in order, so the clicked column wins over fMoney,
		// Entity and the other special columns. columnIndexMap must hold fMoney, Entity and
		// rMoney, because their values are unboxed for comparison.
		for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
			Cell dimCell = sheet.getCell(0, j);
			if (dimCell.getUserObject("number") == null) {
				continue;
			}
			if (j == colNumber) {
				DynamicObject mem = sonDimMap.get(row.get(clickDimNumber));
				if (mem != null) {
					buildSingleCellData(cellValues, inserRowNum, mem, j, sheet, clickCell, dimCell.getUserObject("number").toString(), true, insertDimMember);
				}
				continue;
			}
			if (j == columnIndexMap.get("fMoney")) {
				Cell newCell = sheet.getCell(inserRowNum, j);

				newCell.setValue(row.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
				cellValues.add(packedUpdateCellMap(inserRowNum, j, row.get(FacTabFieldDefEnum.FIELD_MONEY.getField())));
				continue;
			} else if (j == columnIndexMap.get("Entity") && "Process".equalsIgnoreCase(clickDimNumber)
					&& DataTraceHelper.isCanUnfoldProcessEC(sheet,rowNumber,columnIndexMap, unfoldMap)) {
				String orgNum = (String)row.get("Entity");
				if (orgNum == null || orgNum.length() == 0){
					getView().showTipNotification(ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
					// Returning here leaves the cells already written for this row in cellValues,
					// and setToOrgCell is skipped.
					return ;
				}
				 // For a row entity such as "A_B" the member after the underscore is looked up; a
				 // plain number is used as is.
				 String [] orgNums = orgNum.split("_");
				 if (orgNums.length>1){
					 orgNum = orgNums[1];
				 }
				buildSingleCellData(cellValues, inserRowNum, orgDimMap.get(orgNum), j, sheet, clickCell, dimCell.getUserObject("number").toString(), true, insertDimMember);
				continue;
			}
			// 母公司EC下展开时，审计跟踪维度取总计
			else if (isExistAuditTrailDimension() && j == columnIndexMap.get("AuditTrail") && ((Objects.equals(clickDimNumber, "Process") && DataTraceHelper.isIRptEC(sheet,rowNumber,columnIndexMap, unfoldMap)) ||
					DataTraceHelper.needChangeAudiForIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap,
							convertFormula))) {
				buildSingleCellData(cellValues, inserRowNum, atTotalObj, j, sheet, clickCell, "AuditTrail", false, insertDimMember);
				continue;
			} else if ("Currency".equalsIgnoreCase(clickDimNumber) &&
					 j== columnIndexMap.get("Process") && DataTraceHelper.isIRptNotEC(sheet, rowNumber,columnIndexMap, orgCurrencyMap)){
				buildSingleCellData(cellValues, inserRowNum, erptObj, j, sheet, clickCell,
						"Process", false, insertDimMember);
				SearchHelper.setCellIndent(getClientViewProxy(), spreadKey, sheet.getCell(clickCell.getRow(), j),
						sheet.getCell(inserRowNum, j));
				continue;
			} else if (isDifModel()) {
				if (j == columnIndexMap.get("Currency") && Objects.equals(row.get("Process"), "ERpt")) {
					String orgNum = (String)row.get("Entity");
					String [] orgNums = orgNum.split("_");
					if (orgNums.length>1){
						orgNum = orgNums[1];
					}
					String curNumber = orgDimMap.get(orgNum).getString("currency.number");
					Long modelId = orgDimMap.get(orgNum).getLong("model.id");
					// When the row currency differs from the entity's base currency, the currency
					// cell stays empty for this row.
					if (Objects.equals(row.get("Currency"), curNumber)){
						QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
						qfBuilder.and("number","=",curNumber);
						DynamicObject obj = QueryServiceHelper.queryOne("bcm_currencymembertree","id,name,number,level,isleaf",qfBuilder.toArray());
						buildSingleCellData(cellValues, inserRowNum, obj, j, sheet, clickCell, "Currency", false, insertDimMember);
					}
					continue;
				}
			}
			// The rMoney column is not copied, so the new row has no value written there.
			if (j != columnIndexMap.get("rMoney")) {
				copyOldCell(rowNumber, sheet, clickCell,  cellValues,columnIndexMap,inserRowNum, j, insertDimMember);
			}
		}
		setToOrgCell(clickDimNumber, columnIndexMap, sheet, clickCell, rowNumber, inserRowNum);
	}

	private MDResultSet getDataFromOLAP(Sheet sheet, int rowNumber, int colNumber, DynamicObjectCollection sonInfo, Map<String, Integer> columnIndexMap,
			DynamicObjectCollection orgSonCol, Map<String, List<String>> unfoldMap, DynamicObject atTotalObj,
			String clickDimNumber, BaseConvertFormula convertFormula,
			Map<String, String> orgCurrencyMap, DynamicObject erptObj, Boolean money) {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		SQLBuilder sql = new SQLBuilder(model.getString("number"));
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		addFilterByPageDim(sql, "Year");
		addFilterByPageDim(sql, "Period");
		addFilterByPageDim(sql, "Scenario");
		// 差额模型下，Rpt 流程且币种非组织本位币时，以 ERpt 作为下级成员取数
		if (isDifModel() && needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
			if ("Entity".equals(clickDimNumber) || "Process".equals(clickDimNumber)) {
				DynamicObjectCollection erpt = new DynamicObjectCollection();
				erpt.add(erptObj);
				sonInfo = erpt;
			}
		}
		// No query runs and null is returned when the filter setup reports true.
		if (setOLAPFilterFromSheet(sheet, rowNumber, colNumber, sonInfo, columnIndexMap, orgSonCol, unfoldMap, atTotalObj,
				sql, convertFormula, orgCurrencyMap, erptObj, clickDimNumber)) {
			return null;
		}
		// Entity is added to the selection only when money is true. Process clicks and dimensions
		// in the default list select the fixed column set instead.
		if (!"Process".equalsIgnoreCase(clickDimNumber) &&! isInSelectDimList(clickDimNumber)) {
			if(!isExistAuditTrailDimension()){
				if(money){
					sql.addSelectField(new String[] { clickDimNumber,"Process","Currency","Entity" });
				}else{
					sql.addSelectField(new String[] { clickDimNumber,"Process","Currency"});
				}
			}else{
				if(money){
					sql.addSelectField(new String[] { clickDimNumber,"Process","AuditTrail","Currency","Entity" });
				}else{
					sql.addSelectField(new String[] { clickDimNumber,"Process","AuditTrail","Currency"});
				}
			}
		} else {
			if(!isExistAuditTrailDimension()){
				sql.addSelectField(selectDimListATCT);
			}else{
				sql.addSelectField(selectDimList);
			}
		}
		MDResultSet resultSet = OlapServiceHelper.queryData(sql);
		return resultSet;
	}

	private Set<String> getInternalCompanyNumber(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, String clickDimNumber) {
		MDResultSet resultSet = getInternalCompanyNumberDataFromOLAP(sheet, rowNumber, columnIndexMap, clickDimNumber);
		// Returns the distinct non-null InternalCompany numbers, or an empty set when no query ran
		// or nothing was fetched.
		if (resultSet != null && resultSet.getFetchSize() > 0) {
			Set<String> number = new HashSet<>(resultSet.getCount());
			while (resultSet.next()) {
				String member = resultSet.getString("InternalCompany");
				if (member != null) {
					number.add(member);
				}
			}
			return number;
		}
		return Collections.emptySet();
	}

	private MDResultSet getInternalCompanyNumberDataFromOLAP(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, String clickDimNumber) {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		SQLBuilder sql = new SQLBuilder(model.getString("number"));
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		addFilterByPageDim(sql, "Year");
		addFilterByPageDim(sql, "Period");
		addFilterByPageDim(sql, "Scenario");

		// clickDimNumber must be a key of columnIndexMap, since its value is unboxed.
		int colNumber = columnIndexMap.get(clickDimNumber);
		if (setInternalCompanyOLAPFilterFromSheet(sheet, rowNumber, colNumber, columnIndexMap, sql)) {
			return null;
		}
		sql.addSelectField(new String[] { clickDimNumber});
		// This filter accepts every member. The intersection cast makes the lambda Serializable so
		// it can travel with the query.
		ISqlLazyFilter filter = (ISqlLazyFilter & Serializable) member -> true;
		sql.addLazyFilter("InternalCompany", filter);
		MDResultSet resultSet = OlapServiceHelper.queryData(sql);
		return resultSet;

	}

	private boolean setInternalCompanyOLAPFilterFromSheet(Sheet sheet, int rowNumber, int colNumber, Map<String, Integer> columnIndexMap, SQLBuilder sql) {
		for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
			Cell currentDimCell = sheet.getCell(0, i);
			String dimNumber = (String) currentDimCell.getUserObject("number");
			if (i == colNumber) {
				continue;
			}
			if ("AuditTrail".equalsIgnoreCase(dimNumber)) {
				Cell auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
				sql.addFilter(dimNumber, new String[] { auditTrailCell.getUserObject("number").toString() });
			} else if ("Entity".equalsIgnoreCase(dimNumber)) {
				DynamicObjectCollection col = getOrgByOrgCell(sheet, rowNumber, columnIndexMap);
				Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
				sql.addFilter(dimNumber, dealOrgMemForOLAP(col, Collections.singletonList(processCell.getUserObject("number").toString())));
			} else {
				Cell cell = sheet.getCell(rowNumber, i);
				if (cell.getUserObject("number") == null) {
					continue;
				}
				sql.addFilter(dimNumber, new String[] { cell.getUserObject("number").toString() });
			}
		}
		// Always false, so the caller always runs the query.
		return false;
	}

	private boolean needChangeSon(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap) {
		Cell proCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
		// True only for an Rpt row with an entity member whose currency member is set and differs
		// from that entity's currency.
		if (proCell.getUserObject("number") == null || !"Rpt".equals((proCell.getUserObject("number")))) {
			return Boolean.FALSE;
		}
		Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
		if (orgCell.getUserObject("number") == null) {
			return Boolean.FALSE;
		}
		Cell curCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
		String entityNumber = findEntityNumber(orgCell.getUserObject("number").toString());
		if (curCell.getUserObject("number") != null && !curCell.getUserObject("number").equals(orgCurrencyMap.get(entityNumber))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Applies the same test as needChangeSon.
	 */
	private boolean needChangeToBaseCurrency(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap,
			Map<String, String> orgCurrencyMap) {
		Cell proCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
		if (proCell.getUserObject("number") == null || !"Rpt".equals((proCell.getUserObject("number")))) {
			return Boolean.FALSE;
		}
		Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
		if (orgCell.getUserObject("number") == null) {
			return Boolean.FALSE;
		}
		Cell curCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
		String entityNumber = findEntityNumber(orgCell.getUserObject("number").toString());
		if (curCell.getUserObject("number") != null && !curCell.getUserObject("number").equals(orgCurrencyMap.get(entityNumber))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
