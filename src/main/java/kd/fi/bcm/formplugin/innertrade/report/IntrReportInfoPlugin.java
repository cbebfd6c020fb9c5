/*
 * Fills a grid of label, value and description rows that explain how the current row of an
 * internal-trade report is keyed. Every input comes from form custom parameters. The isClsReport
 * flag picks between two rows, showing the configured unique-field string and the current row key,
 * and six rows built from a deserialized IntrMergeParam. In the six-row case an IntrMergeContext
 * supplies the key lists and field maps, and getUniqueFields turns each list into readable text.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class IntrReportInfoPlugin extends AbstractBaseFormPlugin {

	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Field keys of every entry row: the row label, the computed value and a fixed explanation.
	 */
	public static final String ITEM = "item";
	public static final String VALUE = "value";
	public static final String DESC = "desc";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs once when the form is created, so the grid shows only the parameters the form was
		// opened with.
		refreshList();
	}

	private void refreshList() {
		String uniqueKey = (String) this.getFormCustomParam("uniqueKey");
		boolean isClsReport = (Boolean) this.getFormCustomParam("isClsReport");
		// Clears old rows first, because the fixed row indexes 0 to 5 below assume the entry
		// starts empty.
		this.getModel().deleteEntryData("entryentity");
		// The bulk writes sit between beginInit and endInit. The endInit call comes after the
		// if/else so both branches close the block before the view is refreshed.
		this.getModel().beginInit();
		if (isClsReport) {
			String uniqueFields = (String) this.getFormCustomParam("uniqueFields");
			this.getModel().batchCreateNewEntryRow("entryentity", 2);
			DynamicObject row0 = this.getModel().getEntryRowEntity("entryentity", 0);
			row0.set(ITEM, ResManager.loadKDString("唯一字段组合", "IntrReportInfoPlugin_1",
					"fi-bcm-formplugin", new Object[0]));
			row0.set(VALUE, uniqueFields);
			row0.set(DESC, ResManager.loadKDString("拓展维模型上设置的唯一键组合", "IntrReportInfoPlugin_8",
					"fi-bcm-formplugin", new Object[0]));
			DynamicObject row1 = this.getModel().getEntryRowEntity("entryentity", 1);
			row1.set(ITEM, ResManager.loadKDString("当前行唯一值", "IntrReportInfoPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
			row1.set(VALUE, uniqueKey);
			row1.set(DESC, ResManager.loadKDString("根据唯一键组合算出当前行的唯一键", "IntrReportInfoPlugin_9",
					"fi-bcm-formplugin", new Object[0]));
		} else {
			String intrParamStr = (String) this.getFormCustomParam("intrParam");
			// The intrParam string must deserialize to an IntrMergeParam, or the cast throws
			// ClassCastException.
			IntrMergeParam intrParam = (IntrMergeParam) ObjectSerialUtil.deSerializedBytes(intrParamStr);
			IntrMergeContext context = new IntrMergeContext(intrParam);
			this.getModel().batchCreateNewEntryRow("entryentity", 6);
			DynamicObject mergeField = this.getModel().getEntryRowEntity("entryentity", 0);
			mergeField.set(ITEM, ResManager.loadKDString("合并字段组合", "IntrReportInfoPlugin_3",
					"fi-bcm-formplugin", new Object[0]));
			mergeField.set(VALUE, getUniqueFields(context.getMergeFields(), context.getMergeFieldMap()));
			mergeField.set(DESC,
					ResManager.loadKDString("模板上设置为“合并字段”的字段组合，只有采购方与合并方的公共字段才允许设置为“合并字段”",
							"IntrReportInfoPlugin_10", "fi-bcm-formplugin", new Object[0]));
			DynamicObject joinField = this.getModel().getEntryRowEntity("entryentity", 1);
			joinField.set(ITEM, ResManager.loadKDString("关联字段组合", "IntrReportInfoPlugin_4",
					"fi-bcm-formplugin", new Object[0]));
			// Join keys are resolved through the merge field map, not the seller map, so their
			// labels match the merge row.
			joinField.set(VALUE, getUniqueFields(context.getJoinKeys(), context.getMergeFieldMap()));
			joinField.set(DESC,
					ResManager.loadKDString("合并字段与销售方字段的交集", "IntrReportInfoPlugin_11",
							"fi-bcm-formplugin", new Object[0]));
			//销售方唯一
			DynamicObject sellUnique = this.getModel().getEntryRowEntity("entryentity", 2);
			sellUnique.set(ITEM, ResManager.loadKDString("销售方唯一字段组合", "IntrReportInfoPlugin_5",
					"fi-bcm-formplugin", new Object[0]));
			sellUnique.set(VALUE, getUniqueFields(context.getSellerUniqueKeys(), context.getSellerFieldMap()));
			sellUnique.set(DESC,
					ResManager.loadKDString("与关联字段相同，用于关联前的销售方数据整合", "IntrReportInfoPlugin_12",
							"fi-bcm-formplugin", new Object[0]));
			//采购方唯一
			DynamicObject buyUnique = this.getModel().getEntryRowEntity("entryentity", 3);
			buyUnique.set(ITEM, ResManager.loadKDString("采购方唯一字段组合", "IntrReportInfoPlugin_6",
					"fi-bcm-formplugin", new Object[0]));
			buyUnique.set(VALUE, getUniqueFields(context.getBuyerUniqueKeys(), context.getBuyerFieldMap()));
			buyUnique.set(DESC,
					ResManager.loadKDString("与合并字段相同，用于关联前的采购方数据整合", "IntrReportInfoPlugin_13",
							"fi-bcm-formplugin", new Object[0]));
			//合并方唯一
			DynamicObject mergeUnique = this.getModel().getEntryRowEntity("entryentity", 4);
			mergeUnique.set(ITEM, ResManager.loadKDString("合并方唯一字段组合", "IntrReportInfoPlugin_7",
					"fi-bcm-formplugin", new Object[0]));
			// This row reuses the buyer unique key list but labels it through the merge field map,
			// so a buyer key missing from that map shows as an empty entry.
			mergeUnique.set(VALUE, getUniqueFields(context.getBuyerUniqueKeys(), context.getMergeFieldMap()));
			mergeUnique.set(DESC,
					ResManager.loadKDString("与合并字段相同", "IntrReportInfoPlugin_14",
							"fi-bcm-formplugin", new Object[0]));
			DynamicObject uniqueKeyRow = this.getModel().getEntryRowEntity("entryentity", 5);
			uniqueKeyRow.set(ITEM, ResManager.loadKDString("当前行唯一值", "IntrReportInfoPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
			uniqueKeyRow.set(VALUE, uniqueKey);
			uniqueKeyRow.set(DESC, ResManager.loadKDString("根据合并方唯一键组合算出当前行的唯一键", "IntrReportInfoPlugin_15",
					"fi-bcm-formplugin", new Object[0]));
		}
		this.getModel().endInit();
		getView().updateView("entryentity");
	}

	/**
	 * Maps each key to "number|name" through fieldMap and joins the results with commas, keeping
	 * key order. For example, keys [a, b] with only a mapped to number F1 and name Org give
	 * "F1|Org,".
	 */
	private String getUniqueFields(List<String> uniqueKeys, Map<String, IntrField> fieldMap) {
		return uniqueKeys.stream().
				map(e -> {
					IntrField field = fieldMap.get(e);
					if (field != null) {
						return String.format("%s|%s", field.getNumber(),field.getName());
					}
					// An unmapped key keeps its place as an empty string, so the number of commas
					// still follows the number of keys.
					return "";
				}).collect(Collectors.joining(","));
	}

}
