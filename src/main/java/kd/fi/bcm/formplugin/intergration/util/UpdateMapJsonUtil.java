/*
 * Appends mapping rows to a bcm_ismapjson record found by dimmapid, which holds the same grid
 * twice: a serialized SpreadManager in data and a gzip-compressed, base64-encoded spread JSON in
 * spreadjson. Both update methods load and decode both forms and find the first free row after the
 * last filled cell in column 0. They then write each new row into the Sheet and, through
 * insertDataToSpreadjson, into the JSON data table, raise rowCount, encode both forms again and
 * save. Nothing is written when no record is found or its data is empty.
 */
package kd.fi.bcm.formplugin.intergration.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class UpdateMapJsonUtil {
	
	/**
	 * 一对一新增更新
	 */
	public static void updateMapJsonForSingle(List<DynamicObject> dimMaps,Long mappingId,DynamicObject [] result){
		DynamicObject mapjson = BusinessDataServiceHelper.loadSingle("bcm_ismapjson", "id,spreadjson,data", new QFilter[]{new QFilter("dimmapid", "=",mappingId)});
		if(mapjson == null || StringUtils.isEmpty(mapjson.getString("data"))){//如果针对规则二次映射数据为空，则不进行更新
			return;
		}
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(mapjson.getString("data"));
		//将spreadjson解压并且降格成json对象
		JSONObject object = JSONObjectUtil.parseObjectOrder(new String(GZIPUtils.uncompress(Base64.getDecoder().decode(DataAndJsonTranslator.dealBase64Str(mapjson.getString("spreadjson")))), java.nio.charset.StandardCharsets.UTF_8));
		Sheet data = spreadManager.getBook().getSheet(0);
		int maxRowCount = data.getMaxRowCount();
		int startIdx=2;
		// The scan runs upward and never checks rows 0 and 1; with rows 2 to 5 filled and 10 rows
		// in all it starts at 9, stops at 5 and appends from 6, while an empty sheet keeps 2.
		for(int i=maxRowCount-1;i>=2;i--){
			if(data.getCell(i, 0).getValue() != null){
				startIdx = i+1;
				break;
			}
		}
		JSONObject dataTable = DataAndJsonTranslator.getDataTable(object, data.getSheetName());
		// result[i] is the saved record for dimMaps.get(i), so result must be at least as long as
		// dimMaps; its id goes on the row's first cell.
		for (int i = 0; i < dimMaps.size(); i++) {
			data.addRow();//映射规则结果表新开辟一行
			//插入映射结果集
			addColumsForData(data, 4);
			getNewColum(data, startIdx, 0, 4).setValue(dimMaps.get(i).getString("targmembnumber"));
			data.getRow(startIdx).get(0).setUserObject("id",result[i].getLong("id"));
			getNewColum(data, startIdx, 1, 4).setValue(dimMaps.get(i).getString("targmembname"));
			getNewColum(data, startIdx, 2, 4).setValue(dimMaps.get(i).getString("srcmembnumber"));
			getNewColum(data, startIdx, 3, 4).setValue(dimMaps.get(i).getString("srcmembname"));
			
			// JSON keys are the row and column indexes as strings, matching the Sheet cells above
			// so both copies stay aligned.
			insertDataToSpreadjson(dataTable, startIdx+"","0", dimMaps.get(i).getString("targmembnumber"));
			insertDataToSpreadjson(dataTable, startIdx+"","1", dimMaps.get(i).getString("targmembname"));
			insertDataToSpreadjson(dataTable, startIdx+"","2", dimMaps.get(i).getString("srcmembnumber"));
			insertDataToSpreadjson(dataTable, startIdx+"","3", dimMaps.get(i).getString("srcmembname"));
			startIdx++;
		}
		JSONObject sheetInfo = DataAndJsonTranslator.getSheetInfo(object);
		//更新json的高度
		if(sheetInfo.containsKey("rowCount")) {
			// rowCount covers both the number of row entries in the data table and the highest
			// written row index.
			sheetInfo.put("rowCount", Math.max(dataTable.size(), startIdx));
		}
		mapjson.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
		byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
		String base64Text = new String(base64Bytes);
		mapjson.set("spreadjson", "base64"+base64Text); //保存前需要降格成base64数据
		SaveServiceHelper.update(mapjson);
	}
	
	/**
	 * 一对多批量新增更新
	 */
	public static void updateMapJsonForGroup(XSSFSheet sheet, Map<String, List<Integer>> typeAndPassRow, Long dimMapId, int groupDseq, int formulaDseq, DynamicObject [] result){
		DynamicObject[] mapJsons = BusinessDataServiceHelper.load("bcm_ismapjson", "type,spreadjson,data", new QFilter[]{new QFilter("dimmapid", "=", dimMapId)});
		Sheet data=null;
		JSONObject object = null;
		int startIdx=2;
		DynamicObject ismapjson = null;
		List<Integer> passRow =null;
		SpreadManager spreadManager = null;
		int dseq = 0;
		// getLastCellNum is one past the last cell index, so dimNumber is the last header cell of
		// row 1; "expressions" selects the type 2 record seeded with formulaDseq, anything else
		// the type 1 record seeded with groupDseq.
		int lastCellNum = sheet.getRow(1).getLastCellNum();
		int tarDimEndCol = SchemeDimHelper.getTarDimEndCol(sheet, lastCellNum);
		String dimNumber = sheet.getRow(1).getCell(lastCellNum-1).getStringCellValue();
		if("expressions".equals(dimNumber)) {
			passRow = typeAndPassRow.get("2");
			for (DynamicObject mapJson : mapJsons) {
				if("2".equals(mapJson.getString("type"))) {//如果数据已存在，则更新
					ismapjson=mapJson;
					dseq = formulaDseq;
					break;
				}
			}
		}else {
			passRow = typeAndPassRow.get("1");
			for (DynamicObject mapJson : mapJsons) {
				if("1".equals(mapJson.getString("type"))) {//如果数据已存在，则更新
					ismapjson=mapJson;
					dseq = groupDseq;
					break;
				}
			}
		}
		if(ismapjson == null || StringUtil.isEmpty(ismapjson.getString("data"))){//如果针对规则二次映射数据为空，则不进行处理
			return;
		}else {
			spreadManager = JsonSerializerUtil.toSpreadManager(ismapjson.getString("data"));
			data = spreadManager.getBook().getSheet(0);
			object = JSONObjectUtil.parseObjectOrder(new String(GZIPUtils.uncompress(Base64.getDecoder().decode(DataAndJsonTranslator.dealBase64Str(ismapjson.getString("spreadjson")))), java.nio.charset.StandardCharsets.UTF_8));
		}
		
		JSONObject dataTable = DataAndJsonTranslator.getDataTable(object, data.getSheetName());
		int maxRowCount = data.getMaxRowCount();
		for(int i=maxRowCount-1;i>=2;i--){
			if(data.getCell(i, 0).getValue() != null){
				startIdx = i+1;
				break;
			}
		}
		// result[i] pairs with passRow.get(i), and column 0 takes the running dseq in place of the
		// Excel value, one higher per appended row.
		for (int i = 0; i < passRow.size(); i++) {
			data.addRow();//映射规则结果表新开辟一行
			for (int j = 0; j < lastCellNum; j++) {
				String value;
				if (j==0) {
					value = dseq+"";
				} else {
					value = SchemeDimHelper.getCellValueByCell(sheet.getRow(passRow.get(i)).getCell(j));
				}
				String dataValue = value;
				// The Sheet keeps only the text before the first '|' in member columns, while the
				// JSON gets the full value; for a non-expression sheet with tarDimEndCol 3 and
				// lastCellNum 8, columns 1 to 3 and 6 to 7 are cut, so "1001|Cash" becomes "1001".
				if((!"expressions".equals(dimNumber) && (j>=1 && j<=tarDimEndCol))||(j>=tarDimEndCol+3 && j<lastCellNum)) {//如果是源或目标成员则，取名称
					dataValue = dataValue.split("\\|")[0];
				}else if("expressions".equals(dimNumber) && (j>=1 && j<lastCellNum-1)){//表达式额外处理
					dataValue = dataValue.split("\\|")[0];
				}
				data.getRow(startIdx,true).get(j).setValue(dataValue);
				if (j==0) {
					data.getRow(startIdx,true).get(j).setUserObject("id", result[i].getLong("id"));//每行对应的id
				}
				insertDataToSpreadjson(dataTable, startIdx+"",j+"", value);
			}
			startIdx++;
			dseq++;
		}
		JSONObject sheetInfo = DataAndJsonTranslator.getSheetInfo(object);
		//更新json的高度
		if(sheetInfo.containsKey("rowCount")) {
			sheetInfo.put("rowCount", Math.max(dataTable.size(), startIdx));
		}
		ismapjson.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
		byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
		String base64Text = new String(base64Bytes);
		ismapjson.set("spreadjson", "base64"+base64Text); //保存前需要降格成base64数据
		SaveServiceHelper.update(ismapjson);
	}
	
	/**
	 * Returns the existing row object or registers a new empty one, so repeated writes to one row
	 * share it.
	 */
	private static JSONObject createRowForSpreadjson(JSONObject dataTable,String key){
		if(dataTable.get(key)!=null){
			return dataTable.getJSONObject(key);
		}
		JSONObject row = new JSONObject();
		dataTable.put(key, row);
		return row;
	}
	
	private static JSONObject createColForSpreadjson(JSONObject row,String key){
		if(row.get(key)!=null){
			return row.getJSONObject(key);
		}
		JSONObject col = new JSONObject();
		row.put(key, col);
		return col;
	}
	
	/**
	 * Sets dataTable[rowIdx][colIdx].value, creating missing levels and replacing any earlier
	 * value.
	 */
	public static void insertDataToSpreadjson(JSONObject dataTable,String rowIdx,String colIdx,Object value){
		JSONObject row = createRowForSpreadjson(dataTable, rowIdx);
		JSONObject col = createColForSpreadjson(row, colIdx);
		col.put("value", value);
	}
	
	/**
	 * Measures the current width from table row 0 and only ever adds columns, never removes them.
	 */
	public static void addColumsForData(Sheet sheet, int needColums) {
		int colSize = sheet.getTable().get(0).size();
		if(needColums > colSize) {
			sheet.addColumns(needColums - colSize);
		}
	}
	
	/**
	 * Columns are added only when the target row has no cells; the row is read again afterwards so
	 * the cell reflects the widened sheet.
	 */
	public static Cell getNewColum(Sheet sheet, int rowIdx ,int colIdx, int needColums){
		int colSize = sheet.getRow(rowIdx,true).size();
		if(colSize==0){
			addColumsForData(sheet, needColums);
		}
		return sheet.getRow(rowIdx,true).get(colIdx);
	}
	
}
