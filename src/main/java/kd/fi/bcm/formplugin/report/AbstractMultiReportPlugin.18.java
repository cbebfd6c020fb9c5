package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);


    private Map<String, String> getDataMap() {
        Map<String, String> data = new HashMap<>(8);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        data.put("model", String.valueOf(getModelId()));
        data.put("template", String.valueOf(getTemplateId()));
        data.put("entity", idMap.get(DimTypesEnum.ENTITY).toString());
        data.put("scene", idMap.get(DimTypesEnum.SCENARIO).toString());
        data.put("fyear", idMap.get(DimTypesEnum.YEAR).toString());
        data.put("period", idMap.get(DimTypesEnum.PERIOD).toString());

        // The currency member is loaded from cache, and getOrgCurrency resolves it against the
        // entity, year and period. All of these ids must be present and Long, or the casts and
        // toString calls throw.
        DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                "id, name, number",
                new QFilter[]{new QFilter("id", "=", idMap.get(DimTypesEnum.CURRENCY))});
        Object currency = DimensionUtil.getOrgCurrency(currencyObj, (Long) idMap.get(DimTypesEnum.ENTITY), (Long) idMap.get(DimTypesEnum.YEAR), (Long) idMap.get(DimTypesEnum.PERIOD));
        data.put("currency", currency.toString());
        return data;
    }


    private void writeDataUnitLog() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // Codes are powers of ten: 3 thousand, 4 ten thousand, 6 million, 7 ten million, 8 hundred
        // million, 10 ten billion. Any other code leaves unitName empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case 7:
                unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }

        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("name");
        String orgName = (String) idMap.get(DimTypesEnum.ENTITY);

        TemplateModel templateModel = getTemplateModel();

        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String logs = String.format("%s %s %s%s%s%s%s", orgName, templateNumber, templateName, OpItemEnum.CHANGE.getName(), unitName, OpItemEnum.DATAUNIT.getName(), ResultStatusEnum.SUCCESS.getName());
        String bizEntityNumber = getEntityNumber();

        // No log is written when the form is not one of those mapped in getEntityNumber.
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            OperationLogUtil.writeOperationLog(unitName + OpItemEnum.DATAUNIT.getName(), logs, getModelId(), bizEntityNumber);
        }
    }

    public String getEntityNumber() {
        String bizEntityNumber = null;
        String formId = getView().getFormShowParameter().getFormId();
        if ("bcm_workpaper".equals(formId)) {
            bizEntityNumber = "bcm_workpaper";
        } else if ("bcm_cslreportprocess".equals(formId) && "true".equalsIgnoreCase((String) getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
            bizEntityNumber = "bcm_report_search";
        } else if ("bcm_cslreportprocess".equals(formId)) {
            bizEntityNumber = "bcm_report_list";
        }
        // This is null for any other form id.
        return bizEntityNumber;
    }

    protected void complete() {
        String opName = ResManager.loadKDString("编制完成", "AbstractMultiReportPlugin_83",
                "fi-bcm-formplugin", new Object[0]);
        getPageCache().put("opName", opName);
        // opName is put into the page cache before completing. The status bar and spread style are
        // refreshed only after the completion action.
        actionCompleteReport("btn_complete", null);
        setRefreshListFlag();
        setReportStausBar(null);
        controlSpreadStyle(null);
    }

    private void checkMemberPerm() {
        Map<DimTypesEnum, Object> IdMap = getCurrentReportCommonParam("id");
        long modelId = getModelId();
        long orgId = (Long) IdMap.get(DimTypesEnum.ENTITY);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 flag is cached per thread and model, so repeated checks within one request
        // read the configuration once.
        boolean boolFiledParam = (Boolean) ThreadCache.get("CM021_P1_" + modelId, () -> {
            return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber(), "syncrptcommit");
        });
        if (boolFiledParam) {
            // CM021 syncrptcommit on: check with the parent entity
            MemberPermHelper.checkEntityMemberPerm(pid, dy.getLong("id"), modelId, dimensionId);
        } else {
            // otherwise check without a parent entity
            MemberPermHelper.checkEntityMemberPerm(0, dy.getLong("id"), modelId, dimensionId);
        }
    }

    //以下为处理单位化操作
    public void invokeUnitChangeEvent() {
        List<Object> ranges = new ArrayList<>();
        Map<String, Object> range = new LinkedHashMap<>(2);
        range.put("r", 0);
        range.put("c", 0);
        // The range always starts at row 0, column 0 and spans the whole sheet, so the callback
        // receives the style of every cell of sheet index 0.
        range.put("rc", getEffectiveSheet().getMaxRowCount());
        range.put("cc", getEffectiveSheet().getMaxColumnCount());
        Map<String, Object> params = new HashMap<>(3);
        ranges.add(range);
        params.put("range", ranges);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        // This method name is resolved by string when the client calls back, so renaming
        // hadleUnitChangeEvent breaks the round trip.
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), "hadleUnitChangeEvent");
        params.put("si", 0);
        List<Object> ls = new ArrayList<>();
        ls.add(params);
        SpreadClientInvoker.invokeGetRangeStylesMethod(getClientViewProxy(), "report", ls);
    }

    public void hadleUnitChangeEvent(Object obj) {
        if (obj instanceof List) {
            Table<Object, Object, Object> table = HashBasedTable.create();
            // Only the first element is checked for a "style" key. If the list is empty or
            // unstyled, the table stays empty and the styles stored in the spread JSON are used
            // instead.
            if (!((List) obj).isEmpty() && ((List) obj).get(0) != null && ((Map) ((List) obj).get(0)).containsKey("style")) {
                for (Object o : (ArrayList) obj) {
                    Map cell = (Map) o;
                    Object styleObj = cell.get("style");
                    if (styleObj != null) {
                        Object formatter = ((Map) styleObj).get("formatter");
                        if (isNeedUnitChange(formatter)) {
                            table.put(cell.get("r"), cell.get("c"), 0);
                        }
                    }
                }
            }
            Sheet activeSheet = getEffectiveSheet();
            List<Map<String, Object>> cellValues = new ArrayList<>();
            int scale = getCurrencyScale();
            int unit = getReportUnitInfo();
            // The divisor is 10 to the power of the unit code, so unit 4 gives 10000 and unit 8
            // gives 100000000; code 0 leaves values unchanged.
            Variant powSum = new Variant(Math.pow(10, unit));
            JSONObject finalDataTable = getStyleByJson();
            activeSheet.iteratorCells(cell -> {
                // Multidimensional data cells are converted by data type alone, whatever their
                // formatter, and only for DEFAULT and CURRENCY types.
                if (cell.isMdDataDomain()) {
                    DataTypeEnum cellDataType = getCellDataType(cell);
                    if (cellDataType == DataTypeEnum.DEFAULT
                            || cellDataType == DataTypeEnum.CURRENCY) {
                        structureValueMap(cell, powSum, cellValues, scale);
                    }
                } else {
                    if (cell.getValue() != null && (cell.getValue() instanceof Number || new Variant(cell.getValue()).isNumeric())) {
                        // A non-empty table means the client supplied styles. Otherwise each
                        // cell's formatter is looked up in the stored spread JSON by row and
                        // column keys.
                        if (table.size() > 0) {
                            if (table.contains(cell.getRow(), cell.getCol())) {
                                structureValueMap(cell, powSum, cellValues, scale);
                            }
                        } else {
                            Object row = finalDataTable.get(cell.getRow() + "");
                            if (row != null) {
                                JSONObject spreadCell = (JSONObject) ((JSONObject) row).get(cell.getCol() + "");
                                if (spreadCell != null) {
                                    Object styleObj = spreadCell.get("style");
                                    if (styleObj != null) {
                                        Object formatter = ((Map) styleObj).get("formatter");
                                        if (isNeedUnitChange(formatter)) {
                                            structureValueMap(cell, powSum, cellValues, scale);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Rows of areas with extend info are swept separately. Float member cells are skipped,
            // and the rest are converted when isChangeUnitType accepts them.
            Set<PositionInfo> allAreaSet = getSpreadModel().getAreaManager().getPostionInfoSet();
            for (PositionInfo posinfo : allAreaSet) {
                if (posinfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();
                    for (int i = startRowIndex; i <= endRowIndex; i++) {
                        for (Cell cell : activeSheet.getRow(i)) {
                            if (cell.isFloatMember()) {
                                continue;
                            }
                            if (isChangeUnitType(cell)) {
                                structureValueMap(cell, powSum, cellValues, scale);
                            }
                        }
                    }
                }
            }
            // The client is updated and the model cached only when at least one cell was
            // collected.
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
                cacheSpreadModel();
            }
        }
    }

    private boolean isNeedUnitChange(Object formatter) {
        if (formatter != null) {
            // The formatter must be a String, or this cast throws. A purely numeric formatter
            // string also counts as an amount format.
            String result = (String) formatter;
            // This matches the accounting format: "_(" prefix, "#,##0" body and the dash-for-zero
            // tail.
            return StringUtils.isNumeric(result)
                    || (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0"))
                    // 人民币
                    || result.startsWith("¥#,##0")
                    // 美元
                    || result.startsWith("$#,##0")
                    // 普通金额
                    || result.startsWith("#,##0");
        }
        return false;
    }

    private JSONObject getStyleByJson() {
        String json = getCurrentTabModel().getSpreadJson();
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        String sheetname = getEffectiveSheet().getSheetName();
        return DataAndJsonTranslator.getDataTable(object, sheetname);
    }


    /**
     * 构造值map
     */
    private void structureValueMap(Cell cell, Variant powSum, List<Map<String, Object>> cellValues, int currencyScale) {
        Variant value = cell.getVariant();
        int unit = getReportUnitInfo();
        if (!value.isNull()) {
            Map<String, Object> e = new HashMap<>(3);
            e.put("r", cell.getRow());
            e.put("c", cell.getCol());
            if (value.isNumeric()) {
                // Only real numbers are divided. A numeric string is just rescaled. For example,
                // with unit 4 and currency scale 2, 123456.78 becomes 12.345678, kept at scale 6
                // so precision lost to the division is carried in extra decimals.
                Variant newData = value.isNumber() ? new Variant(value).divide(powSum) : value;
                e.put("v", newData.toBigDecimal().setScale(currencyScale + unit, RoundingMode.HALF_UP));
            }
            // A non-numeric, non-null value is still sent, with only "r" and "c" and no "v" key.
            cellValues.add(e);
        }
    }
}
