/*
 * Moves and resizes spreadsheet merge regions after floating areas have gained or lost rows or
 * columns. The constructor takes the axis from the first floating area, so every area is treated
 * along that axis, and an empty list throws. doAdjust works on copies of the merge spans and walks
 * the areas in list order, comparing each area against the unchanged spans. At the end it replaces
 * the array contents with the adjusted copies.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;

public class FixRangeAdjustService implements Serializable {

	private List<AutoFloatLogicImpl.FloatArea> floatAreas;
	private String key;

	public FixRangeAdjustService(List<AutoFloatLogicImpl.FloatArea> floatArea) {
		this.floatAreas = floatArea;
		key = this.floatAreas.get(0).isCol() ? "col" : "row";
	}

	/**
	 * 按浮动区域的扩展行数和删除行数调整合并区域
	 * 
	 * @param spansObj 合并区域数组
	 */
	public void doAdjust(Object spansObj) {
		if (spansObj == null) {
			return;
		}
		JSONArray spans = (JSONArray) spansObj;
		int dynaFloatSize = 0;// 扩展行数
		int dynaDelSize = 0;// 删除行数
		// Copies are keyed by position and size, so identical spans collapse into one entry, which
		// keeps the first one's place.
		Map<String, Object> hash2Span = new LinkedHashMap<>(16);

		// 不调整原来的合并数组
		// 新生成合并数据list
		for (Object span : spans) {
			JSONObject spanJObj = (JSONObject) span;
			int row = spanJObj.getInteger("row");
			int rowCount = spanJObj.getInteger("rowCount");
			int col = spanJObj.getInteger("col");
			int colCount = spanJObj.getInteger("colCount");

			String copyRowJson = spanJObj.toJSONString();
			JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
			hash2Span.put(row + "@" + rowCount + "@" + col + "@" + colCount,
					value);
		}

		// 遍历多个浮动区域
		for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
			int fixRangeDelSize = floatArea.getDeledata().size(); // 原表删除行数（原表）
			int fixRangeAdjSize = floatArea.getRowMapSize(); // 调整行数（原表）

			// 行列合并，修改行号
			for (Object span : spans) {

				JSONObject spanJObj = (JSONObject) span;
				int row = spanJObj.getInteger(key);
				int rowCount = spanJObj.getInteger(key + "Count");

				// The area's bounds are shifted back by the rows that earlier areas added and
				// forward by the rows they deleted.
				int startIndex = floatArea.getOriginalStartIndex_report() - dynaFloatSize + dynaDelSize;
				int endIndex = floatArea.getOriginalendIndex_report() - dynaFloatSize + dynaDelSize;

				// 合并区域包含浮动区域或位于浮动区域内
				boolean isOriInMerge = (row <= startIndex && row + rowCount - 1 >= endIndex)
						|| (row >= startIndex && row + rowCount - 1 <= endIndex);
				// 浮动区域之后的合并区域
				boolean isOriAfterMerge = row > startIndex && row + rowCount - 1 > endIndex;

				int row1 = spanJObj.getInteger("row");
				int rowCount1 = spanJObj.getInteger("rowCount");
				int col = spanJObj.getInteger("col");
				int colCount = spanJObj.getInteger("colCount");

				JSONObject newSpan = (JSONObject) hash2Span
						.get(row1 + "@" + rowCount1 + "@" + col + "@" + colCount);

				// Reads the copy, which an earlier area may already have shifted, so the shifts
				// from several areas add up.
				int newRow = newSpan.getInteger(key);
				int newRowCount = newSpan.getInteger(key + "Count");
				// Example: an area at 5..7 with 3 adjusted rows and 1 deleted row. A span at row 4
				// with count 5 covers the area and grows to count 7, while a span at row 10 with
				// count 2 lies after it and moves to row 12.
				if (isOriInMerge) {
					if (rowCount > 1) {
						newSpan.put(key + "Count", newRowCount + fixRangeAdjSize - fixRangeDelSize);
					} else {
						newSpan.put(key, newRow + fixRangeAdjSize - fixRangeDelSize);
					}
				} else if (isOriAfterMerge) {
					if (rowCount > 1) { // 单区域浮动后合并区域
						// Spans that start inside the area but end past it also land here; they
						// are moved but keep their count.
						newSpan.put(key, newRow + fixRangeAdjSize - fixRangeDelSize);
						newSpan.put(key + "Count", newRowCount);
					} else {
						newSpan.put(key, newRow + fixRangeAdjSize - fixRangeDelSize);
					}
				} // 在浮动区域之前，不需要处理
			}

			dynaFloatSize = dynaFloatSize + fixRangeAdjSize;
			dynaDelSize = dynaDelSize + fixRangeDelSize;
		}
		// Clearing and refilling keeps the caller's array object, whose contents become the
		// adjusted copies in their original order.
		spans.clear();
		for (Object value : hash2Span.values()) {
			spans.add(value);
		}
	}
}
