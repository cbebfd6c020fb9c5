/*
 * Shows a read-only replay of a template spreadsheet in which formula cells display their formula
 * text instead of computed values, and lets the user open the collection log for a selected
 * formula cell. When new data is created, handelTemplate reads the spread model, collects its
 * formula cells, patches the compressed client JSON so those cells show the text, pushes it back
 * and locks the toolbar and sheet. The spreadManager field keeps the deserialized model within a
 * request, and the page cache carries it between requests. Clicking the "bar_collectlog" toolbar
 * item queries log entities using the view's custom parameters and opens a modal info form.
 */
package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * 模板录入复盘
 */
public class TemplateFormulaLogViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {

	/**
	 * Key of the spread control that every client invocation in this plugin targets.
	 */
	private static final String SPREADKEY = "template_spread";

	/**
	 * Filled lazily by getSpreadModel and replaced by cacheSpreadModel.
	 */
	private SpreadManager spreadManager;

	@Override
	public void initialize() {
		super.initialize();
		// Registering the toolbar is what lets itemClick receive the "bar_collectlog" click.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The formula-text view is built once, when the form's data is first created.
		handelTemplate();
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), SPREADKEY, MapInitHelper.ofMap("isHide", true));
	}


	private void handelTemplate() {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
		// In batch mode, invoker calls are queued and sent together by startToInvoke further down.
		invoker.setBatch(true);
		SpreadManager sm = this.getSpreadModel();
		// Maps row to column to formula text for every formula cell on the first sheet; these
		// positions are later matched against the client JSON.
		Table<Integer, Integer, Object> resultCells = (Table<Integer, Integer, Object>) HashBasedTable.<Integer, Integer, Object>create();
		sm.getBook().getSheet(0).iteratorCells(cell1 -> {
			if (cell1.hasFormula()) {
				String formula = cell1.getFormula();
				// Adds the "=" prefix, so "SUM(A1)" becomes "=SUM(A1)"; setValue also writes this
				// text into the model cell itself.
				if(!formula.startsWith("=")){
					formula = "=" + formula;
				}
				cell1.setValue(formula);
				resultCells.put(cell1.getRow(), cell1.getCol(), formula);
			}
		});
		// substring(6) strips the six-character "base64" prefix that is also added before sending;
		// the rest is Base64-decoded, gunzipped and read as UTF-8.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(this.getJson().substring(6))), java.nio.charset.StandardCharsets.UTF_8);

		// Parsed with key order preserved, so re-serializing keeps the client's sheet, row and
		// cell order.
		JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
		JSONObject sheets = (JSONObject) obj.get("sheets");

		// The positions collected from sheet 0 are applied to every sheet in the JSON that has a
		// dataTable; sheets without a value, data or dataTable are skipped.
		for (Map.Entry<String, Object> entry : sheets.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			Object data = ((JSONObject) value).get("data");
			if (data == null) {
				continue;
			}
			Object datatable = ((JSONObject) data).get("dataTable");
			if (datatable == null) {
				continue;
			}
			// dataTable keys rows and cells by their index as strings, so a formula at row 3,
			// column 2 matches dataTable["3"]["2"] through String.valueOf.
			Map<Integer, Map<Integer, Object>> resultRowMap = resultCells.rowMap();
			for(Map.Entry<Integer,Map<Integer,Object>> resultRow : resultRowMap.entrySet()){
				for (Map.Entry<String, Object> row : ((JSONObject) datatable).entrySet()) {
					if (row != null && row.getKey().equals(String.valueOf(resultRow.getKey()))) {
						Map<Integer, Object> resultCVs = resultRowMap.get(resultRow.getKey());
						for(Map.Entry<Integer, Object> resultCol : resultCVs.entrySet()) {

							for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
								if (cell != null && cell.getKey().equals(String.valueOf(resultCol.getKey()))) {
									// Only object-valued cells are patched; clearing "formula" and
									// setting "value" makes the client show the formula text
									// rather than evaluate it.
									if (cell.getValue() instanceof JSONObject) {
										((JSONObject) cell.getValue()).put("formula", null);
										((JSONObject) cell.getValue()).put("value", resultCVs.get(resultCol.getKey()));
									}
								}
							}
						}
					}
				}
			}
		}

		// Re-encodes in the reverse order of decoding (JSON, gzip, Base64) and adds the "base64"
		// prefix back for the client.
		String pJson = JSONObject.toJSONString(obj);
		String s = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY, "base64" + s);

		// Queued with the other batched calls and sent when startToInvoke runs on the next line.
		invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);
		invoker.startToInvoke();
		// The whole toolbar is then locked and closed, and the effective sheet is locked, so the
		// replay cannot be edited.
		SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREADKEY, true);
		SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), SPREADKEY);
		Sheet sheet = this.getEffectiveSheet();
		SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREADKEY, Collections.singletonList(sheet.getSheetName()));

		// These custom parameters are cast straight to Long; a value passed as another type throws
		// ClassCastException.
		Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("periodId");
		Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
		Long scenarioId = (Long) this.getView().getFormShowParameter().getCustomParam("scenarioId");
		Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
		DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), getOrgMemId());
		// Error colours are marked only when the model's "isSupportNewMytemplate" flag is on and
		// the org has no own template or that template's "data" is empty.
		if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate") && (orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data")))) {
			TempFormulaUtil.markErrorColor(getModelId(),this.getSpreadModel(),this.getClientViewProxy(),SPREADKEY,templateId,getOrgMemId(),periodId,yearId,scenarioId);
		}
	}

	/**
	 * Returns the "base64"-prefixed, gzip-compressed spread JSON supplied by the opening form.
	 */
	private String getJson(){
		return   (String) this.getView().getFormShowParameter().getCustomParam("json");
	}
	@Override
	public SpreadManager getSpreadModel() {
		// The page cache takes precedence over the "sm" parameter, so a model stored by
		// cacheSpreadModel survives later requests.
		if (spreadManager == null) {
			String cacheModel = getPageCache().get(KEY_SPREAD_MODEL);
			if (cacheModel == null) {
				spreadManager = JsonSerializerUtil
						.toSpreadManager((String) this.getView().getFormShowParameter().getCustomParam("sm"));
			} else {
				spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
			}
		}
		return spreadManager;

	}

	@Override
	public String toSerialSpreadModel(SpreadManager sm) {
		// Serialization is delegated to the base class's byte form.
		return toByteSerialized(sm);
	}

	@Override
	public void cacheSpreadModel(SpreadManager sm) {
		// A null model only clears the field; the page cache keeps whatever JSON was last stored.
		if (sm != null) {
			getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(sm));
		}
		spreadManager = sm;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar_collectlog":
			// Filters on model, template, org, period, year and scenario; a matching
			// bcm_datacollect row is required before any log lookup.
			QFilter qFilter = new QFilter("model", "=", getModelId());
			qFilter.and("template", "=", this.getView().getFormShowParameter().getCustomParam("templateId"));
			qFilter.and("org", "=", getOrgMemId());
			qFilter.and("period", "=", this.getView().getFormShowParameter().getCustomParam("periodId"));
			qFilter.and("fy", "=",this.getView().getFormShowParameter().getCustomParam("yearId"));
			qFilter.and("scenario", "=", this.getView().getFormShowParameter().getCustomParam("scenarioId"));
			Boolean isExist = QueryServiceHelper.exists("bcm_datacollect", qFilter.toArray());

			if (isExist) {
				Sheet sheet = this.getEffectiveSheet();
				SpreadSelector selector = this.getSpreadSelector();
				// These are end-minus-start spans; a negative span or start row means the
				// selection is invalid.
				int selectRow = selector.getEndRow() - selector.getStartRow();
				int selectCol = selector.getEndCol() - selector.getStartCol();
				int rowNumber = selector.getStartRow(); // 界面从0开始计数
				int colNumber = selector.getStartCol();
				Cell selectCell = sheet.getCell(rowNumber, colNumber);
				if (rowNumber < 0 || selectRow < 0 || selectCol < 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一个有效单元格。", "TemplateFormulaLogViewPlugin_5", "fi-bcm-formplugin", new Object[0]));
					break;
				}
				// Only cells that have a formula can have collection logs.
				if(selectCell.getFormula()==null){
					this.getView().showTipNotification(ResManager.loadKDString("当前单元格无公式，请重新选择。", "TemplateFormulaLogViewPlugin_4", "fi-bcm-formplugin", new Object[0]));
					break;
				}
				// The cell's "cid" narrows the shared qFilter, which now also constrains cellid
				// for the bcm_datacollectlog query.
				Object cellId = selectCell.getUserObject().get("cid");
				qFilter.and("cellid", "=", cellId);
				DynamicObjectCollection cellerrors = QueryServiceHelper.query("bcm_datacollectlog",
						"error,datafrom,cellid", qFilter.toArray());
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("bcm_collectloginfo");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setShowTitle(true);
				// The title is the cell's position string, built from its column and row.
				parameter.setCustomParam("title", ExcelUtils.xy2Pos(selectCell.getCol(), selectCell.getRow()));
				parameter.setCustomParam("formula", selectCell.getFormula());
				if (!cellerrors.isEmpty()) {
					// datafrom holds the formula used at collection; a leading "=" is stripped
					// before it is compared with the cell's current formula.
					String formula = cellerrors.get(0).getString("datafrom");
					if(formula.startsWith("=")){
						formula = formula.substring(1);
					}
					QFilter qf = new QFilter("model", "=",  getModelId());
					qf.and("template", "=",
							this.getView().getFormShowParameter().getCustomParam("templateId"));
					qf.and("cell", "=", cellId);
					// Cell formula records count if their org number is empty or equals the
					// opener's "orgNumber".
					qf.and(new QFilter("orgnumber", "=", "").or("orgnumber", "=",
							this.getView().getFormShowParameter().getCustomParam("orgNumber")));
					DynamicObjectCollection cellFormulas = QueryServiceHelper.query("bcm_cellformula",
							"formula, cell", qf.toArray());
					// When the logged formula differs from the current one and more than one
					// formula record exists, the message reports a modified formula along with the
					// previous formula and its error; otherwise only the logged error is shown.
					if (!formula.equals(selectCell.getFormula()) && cellFormulas.size() > 1) {
						StringBuilder info = new StringBuilder();
						info.append(ResManager.loadKDString("当前公式为已修改公式，需重新取数。", "TemplateFormulaLogViewPlugin_0", "fi-bcm-formplugin", new Object[0]));
						info.append('\n');
						info.append(ResManager.loadKDString("前公式为:%s", "TemplateFormulaLogViewPlugin_1", "fi-bcm-formplugin",
								new Object[] { cellerrors.get(0).getString("datafrom") }));
						info.append('\n');
						info.append(ResManager.loadKDString("取数错误日志为:%s", "TemplateFormulaLogViewPlugin_2", "fi-bcm-formplugin",
								new Object[] { cellerrors.get(0).getString("error") }));
						parameter.setCustomParam("info", info.toString());
					} else {
						parameter.setCustomParam("info", cellerrors.get(0).getString("error"));
					}
				}else {
					// Without a cell-specific log, falls back to org logs for template 0 or the
					// current template whose datafrom is a single space.
					QFilter qf = new QFilter("model", "=",  getModelId());
					qf.and("org", "=", getOrgMemId());
					qf.and(new QFilter("template", "=", 0).or("template", "=",
							this.getView().getFormShowParameter().getCustomParam("templateId")));
					qf.and("datafrom", "=", " ");
					DynamicObjectCollection cellErrors = QueryServiceHelper.query("bcm_datacollectlog", "error,collecttime",qf.toArray());
					if(!cellErrors.isEmpty()){
						StringBuilder info = new StringBuilder();
						for(int i = 0; i < cellErrors.size(); i++){
							// Entries are numbered from 1, as "1、<collecttime>:<error>", one per
							// line.
							info.append(i + 1).append("、").append(cellErrors.get(i).getString("collecttime"))
									.append(":").append(cellErrors.get(i).getString("error"));
							info.append('\n');
						}
						parameter.setCustomParam("info", info.toString());
					}else {
						// No fallback entries either, so the cell is reported as collected
						// successfully.
						parameter.setCustomParam("info", ResManager.loadKDString("当前单元格公式取数成功。", "TemplateFormulaLogViewPlugin_3", "fi-bcm-formplugin", new Object[0]));
					}
				}
				this.getView().showForm(parameter);
			} else {
				// Reached when no bcm_datacollect row matches the context filter.
				this.getView().showTipNotification(
						ResManager.loadKDString("无日志信息，可以公式取数后重试。", "TemplateFormulaLogViewPlugin_6", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		default:
			break;
		}
	}

	private long getOrgMemId(){
		// "orgId" must be a numeric String; any other value throws ClassCastException or
		// NumberFormatException.
		return Long.parseLong((String) this.getFormCustomParam("orgId"));
	}

}
