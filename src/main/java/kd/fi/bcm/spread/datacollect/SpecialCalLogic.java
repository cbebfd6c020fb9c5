package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The calculation settings kept beside a template: the formulas and cell locks an organisation
 * keeps for its own copy of a template ("my template"), the model's settings of special formulas,
 * and what the dimension-value formulas read from the calculation context.
 */
public class SpecialCalLogic implements Serializable {

    private static final long serialVersionUID = 1L;

    /** User data of a cell that an organisation's template locks or unlocks. */
    private static final String LOCKED = "locked";

    public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager spreadManager, long modelId, long templateId, long orgId, boolean forReport) {
        return loadMyTemplateFormulasAndLocks(spreadManager, Long.valueOf(modelId), Long.valueOf(templateId), orgId, forReport);
    }

    public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager spreadManager, long modelId, long templateId, Long orgId, boolean forReport) {
        return loadMyTemplateFormulasAndLocks(spreadManager, Long.valueOf(modelId), Long.valueOf(templateId), orgId == null ? 0L : orgId, forReport);
    }

    /**
     * Puts the formulas and cell locks that the organisation keeps for the template (bcm_cellformula,
     * bcm_mytemplate_celllock, by cell id) on the cells of the spread; returns the cells changed. An
     * empty formula clears the template's formula of the cell.
     */
    public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager spreadManager, Long modelId, Long templateId, long orgId, boolean forReport) {
        List<Cell> changed = new ArrayList<>();
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return changed;
        }
        QFilter ofOrg = NewMyTemplateUtil.getOrgTempCellQfilter(modelId, templateId, true).and("orgnumber", "=", org.getString("number"));
        Map<Integer, String> formulas = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_cellformula", "cell,formula", new QFilter[] {ofOrg})) {
            formulas.put(row.getInt("cell"), row.getString("formula") == null ? "" : row.getString("formula"));
        }
        Map<Integer, Boolean> locks = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_mytemplate_celllock", "cell,lockstatus", new QFilter[] {ofOrg})) {
            locks.put(row.getInt("cell"), row.getBoolean("lockstatus"));
        }
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            Integer id = cell.getCellId();
            if (id == null || !formulas.containsKey(id) && !locks.containsKey(id)) {
                return;
            }
            if (formulas.containsKey(id)) {
                cell.setFormula(formulas.get(id));
            }
            if (locks.containsKey(id)) {
                cell.setUserObject(LOCKED, locks.get(id));
                if (forReport) {
                    cell.setLock(locks.get(id));
                }
            }
            changed.add(cell);
        });
        return changed;
    }

    /** Hands the row and column numbers that the dimension-attribute formulas fill to the calculation. */
    public static void fixGetAttrFormulaHandle(ICalContext ctx, SpreadManager spreadManager, Map<String, String> rowColNumbers) {
        ctx.setProperty("cowRolnumbers", rowColNumbers);
        ctx.setProperty("spreadManager", spreadManager);
    }

    /** The model's setting of the number (bcm_configsetting: config and its json), or null. */
    public static DynamicObject getConfigInfo(long modelId, String number) {
        return QueryServiceHelper.queryOne("bcm_configsetting", "id,number,config,json",
            new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** Lower-cased dimension number to member number of the collection's result ("dim" numbers), the organisation's among them. */
    public static Object getDim2NumberLowCase(DataCollectModel collect, long templateId, String orgNumber) {
        Map<String, String> result = new HashMap<>();
        if (collect.getResult() != null) {
            collect.getResult().forEach((dim, member) -> {
                if (member != null) {
                    result.put(dim.toLowerCase(Locale.ENGLISH), member.toString());
                }
            });
        }
        result.put("entity", orgNumber);
        return result;
    }

    /** The spread JSON with each cell's formula written into the sheet's data table (an empty formula removes it). */
    public static String dealSpreadJson(List<Cell> cells, String sheetName, String spreadJson) {
        // a stored report sheet is "base64" and its gzipped JSON (the template's save keeps it so); it is handed back so
        boolean packed = spreadJson.startsWith("base64");
        JSONObject json = JSONObject.parseObject(packed ? kd.fi.bcm.common.util.ObjectSerialUtil.uncompress4GZip(spreadJson.substring(6))
                : spreadJson, Feature.OrderedField);
        JSONObject sheets = json.getJSONObject("sheets");
        JSONObject sheet = sheets == null ? null : sheets.getJSONObject(sheetName);
        if (sheet == null) {
            return spreadJson;
        }
        JSONObject data = sheet.getJSONObject("data");
        if (data == null) {
            data = new JSONObject(true);
            sheet.put("data", data);
        }
        JSONObject table = data.getJSONObject("dataTable");
        if (table == null) {
            table = new JSONObject(true);
            data.put("dataTable", table);
        }
        for (Cell cell : cells) {
            JSONObject row = table.getJSONObject(String.valueOf(cell.getRow()));
            if (row == null) {
                row = new JSONObject(true);
                table.put(String.valueOf(cell.getRow()), row);
            }
            JSONObject item = row.getJSONObject(String.valueOf(cell.getCol()));
            if (item == null) {
                item = new JSONObject(true);
                row.put(String.valueOf(cell.getCol()), item);
            }
            if (cell.hasFormula()) {
                String formula = cell.getFormula().trim();
                item.put("formula", formula.startsWith("=") ? formula.substring(1) : formula);
            } else {
                item.remove("formula");
            }
        }
        return packed ? "base64" + kd.fi.bcm.common.util.ObjectSerialUtil.compress4GZip(json.toJSONString()) : json.toJSONString();
    }

    /** Hands the dimension short numbers (to numbers) and the collection's members to the value formulas of the calculation. */
    public static void fixVFormulaHandle(ICalContext ctx, Map<String, String> shortNumberToNumber, Object dim2Number) {
        ctx.setProperty("dimNumMap", shortNumberToNumber);
        ctx.setProperty("dim2number", dim2Number);
    }
}
