package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class ReportMultiExportService implements Serializable {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    protected DynamicObject process;
    protected DynamicObject scene;
    protected boolean isJQExport = false;
    protected boolean isExportINI = false;

    protected HashMap<String,List<FloatAreaInfo>> nexusMap = new HashMap<>(16);

    protected boolean isReport = false;

    protected String floatdispay = "1";

    protected Set<String> dataCells = new HashSet<>(16);

    int viewDataunit = 0;
    int tmpDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    int scale = 2;


    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    long modelId = 0L;

    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // Only tables whose first float area runs by column are transposed; a null or empty list,
        // or a row-wise first area, returns the input object unchanged.
        if (floatAreas == null || floatAreas.isEmpty() || !floatAreas.get(0).isCol()) return dataTable;
        JSONObject transPoseTable = new JSONObject(new LinkedHashMap(2000));
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            // Each row value must be a JSONObject keyed by column; any other value type fails the
            // cast with ClassCastException.
            for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                Object o = transPoseTable.get(colEntry.getKey());
                // The first row that mentions a column creates that column's map; later rows add
                // to it in row iteration order.
                if (o != null) {
                    ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                } else {
                    JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap(2000));
                    transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                    transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                }
            }
        }

        ArrayList<String> keys = new ArrayList<String>(16);
        keys.addAll(transPoseTable.keySet());
        // Transposed keys are numeric strings, so they are ordered by integer value rather than
        // text; "10" sorts after "9". A non-numeric key makes Integer.valueOf throw
        // NumberFormatException.
        keys.sort(Comparator.comparing(Integer::valueOf));
        JSONObject sortdataTable = new JSONObject(true);
        for (String key : keys) {
            sortdataTable.put(key, transPoseTable.get(key));
        }
        // 将转置表格置为新转置表
        dataTable.clear();
        dataTable.putAll(sortdataTable);
        return dataTable;
    }

    /**
     * json写到流中
     */
    protected void writeJson(JSONObject allSheetObj, OutputStream out, int index) throws IOException {
        //hook method
    }


    String cube = null;

    protected boolean hasTopSort = false;


    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo) {
        return getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, null);
    }

    List<String> needChangeUnitCells_print = new ArrayList<>(16);

    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo, DynamicObject curreport) {
        // tmpDataunit defaults to the view setting and is replaced only when the view data unit is
        // 1.
        tmpDataunit = viewDataunit;
        if (getViewDataunit() == 1) {
            // The data unit comes from sheet 0's user object and is unboxed from an Integer, so a
            // missing "dataunit" value throws NullPointerException.
            tmpDataunit = (Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            // When settings are kept for an existing report, its saved data unit wins over the
            // freshly built model's; with empty saved data, a newly built model supplies it
            // instead.
            if (isKeepSomeSetting() && curreport != null) {
                SpreadManager old;
                if (curreport.getString("data").isEmpty()) {
                    old = getSpreadModel(temp, currentOrg, currenctfp);
                } else {
                    old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
                }
                tmpDataunit = (Integer) old.getBook().getSheet(0).getUserObject("dataunit");
            }
            // The divisor is 10 raised to the data unit, e.g. a unit of 3 gives 1000, so 1234500
            // exports as 1234.5. The value passes through a double before becoming a BigDecimal.
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit)); // 缩放因子
        }

        // Filling in the scenario comes first because the PeriodRelaMembSupplier and CalContext
        // below read scene's number.
        initSceneDy();
        AutoFloatWithoutViewHandle impl = autoFloat(currentOrg.getLong("id"), currentOrg.getString("number"), spreadModel, temp, currenctfp);
        // Md data domain values are cleared before the refresh; the returned list becomes the
        // first half of the result pair, together with clear entries from
        // createClientValuesConfig.
        List<Map<String, Object>> clearValues = clearMdDataDomainValue(spreadModel);
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);
        new ReportDataRefleshService().reflesh(spreadModel, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")), new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number")));
        // The no-data row and column clearing runs only when the model's "isClearNoDataRC"
        // parameter is false. It runs once on the float handler after the refresh and again after
        // the formulas are calculated.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isClearNoDataRC")) {
            impl.clearNoDataRC(spreadModel);
        }
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
        addCommonDims(queryInfo, currenctfp, currentOrg);
        BizStatusContext bsCTX = new BizStatusContext(queryInfo);
        NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
        // Cells the user may not see are encrypted before formulas run and before client values
        // are built, so exported values never contain them.
        noPermAccess.encryptedSpreadModel(spreadModel);

        // 币别
        String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"), process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
        ctx.setProperty("templateId", temp.getId());
        initRptInfoFormulaV2Model(effectiveSheet, ctx);
        if (!ConfigServiceHelper.getBoolParam(modelId, "isClearNoDataRC")) {
            TemplateFloatUtil.clearNoDataRC(spreadModel);
        }
        ReportFormulaUtil.copyExcel(spreadModel, null, null);
        // 重新生成序时簿序号
        AutoFloatUtil.reGenerateSeqCol(spreadModel);
        // CM015: 净额为零的单元格清空
        if (this instanceof NewReportMultiExportService) {
            clearZeroValue_CM015(effectiveSheet);
        }
        // Sheet size is recorded only after float expansion, row and column clearing and sequence
        // regeneration, so it matches what is exported.
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());

        // 文本成员值设置，构造cellValues
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(temp, spreadModel, currenctfp.getFy(), currenctfp.getPeriod(), report, currentOrg);
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        List<Map<String, Object>> cellValues;
        if (this instanceof NewReportMultiPrintService) {
            cellValues = effectiveSheet.createClientValues_All(true);
        } else {
            cellValues = effectiveSheet.createClientValues_All(false);
        }
        cellValues.addAll(pair.p1);
        clearValues.addAll(pair.p2);
        //不按币别小数位导出处理
        if (scale == -1) {
            Map<String, Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(effectiveSheet);
            needChangeUnitCells.removeAll(needAccountUnitCells.keySet());
            dealDataUnit(cellValues, needAccountUnitCells);
        }
        dealDataUnit(cellValues, needChangeUnitCells);

        if (this instanceof NewReportMultiPrintService) {
            // The print service keeps every converted cell key across sheets in
            // needChangeUnitCells_print.
            needChangeUnitCells_print.addAll(needChangeUnitCells);
        }
        //是否是JQ导出
        if (isJQExport) {
            //是否是JQ开天导出
            if (isExportINI && !nexusMap.containsKey(sheetInfo.getSheetName())) {
                addNexusData(currentOrg.getString("number"), sheetInfo.getSheetName(), spreadModel);
            }
            Set<String> enumCells = new HashSet<>(16);
            buildCellDataTypeSet(spreadModel, effectiveSheet, enumCells, dataCells);
            dealDataUnit4JQ(cellValues, enumCells);

        }
        // The pair holds the clear values first and the cell values second.
        return Pair.onePair(clearValues, cellValues);
    }


    private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), currentOrg.getLong("id"), currentOrg.getString("number"));
        // initSceneDy runs again here so scene is filled even when addCommonDims is the first user
        // of it.
        initSceneDy();
        queryInfo.addCommonDims(DimTypesEnum.SCENARIO.getNumber(), scene.getLong("id"), scene.getString("number"));
        queryInfo.addCommonDims(DimTypesEnum.YEAR.getNumber(), currenctfp.getFy().getLong("id"), currenctfp.getFy().getString("number"));
        queryInfo.addCommonDims(DimTypesEnum.PERIOD.getNumber(), currenctfp.getPeriod().getLong("id"), currenctfp.getPeriod().getString("number"));
    }

    // 币别
    DynamicObject cyObj_view = null;

    private String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    protected SpreadManager getSpreadManager(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report) {
        // The period supplier's thread cache entry is dropped so a supplier from an earlier report
        // is not reused.
        ThreadCache.remove("alreadydeserperiodsupplier");
        SpreadManager spreadModel = null;
        if (report != null && StringUtils.isNotEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
            for (PositionInfo ps : spreadModel.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePoint : ps.getBasePoints()) {
                    // This break leaves only the inner loop, so the remaining position infos are
                    // still scanned; hasTopSort stays true once set on this instance.
                    if (!basePoint.getTopSettingOrder().isEmpty()) {
                        hasTopSort = true;
                        break;
                    }
                }
            }
            // The saved report layout is reused only for float display "3" with no top sort.
            // Otherwise the saved data is discarded and the model is rebuilt from the template.
            if (!hasTopSort && "3".equals(floatdispay)) {
                isReport = true;
                spreadModel.setFilter(null);
                initSpreadFilter(spreadModel, temp, currentOrg, currenctfp);
            } else {
                spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
            }
        } else {
            isReport = false;
            spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
        }
        return spreadModel;
    }

    /**
     * CM015-净额为零的单元格导出时清空
     *
     * @param effectiveSheet
     */
    private void clearZeroValue_CM015(Sheet effectiveSheet) {
        if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            effectiveSheet.iteratorCells(cell -> {
                Variant v = cell.getVariant();
                // compareTo is used instead of equals so that zeros of any scale, such as 0.00,
                // are cleared too.
                if (v.getValue() instanceof BigDecimal && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
                    cell.setValue(null);
                }
            });
        }
    }

    private void addNexusData(String orgNumber, String sheetName, SpreadManager spreadModel) {
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
        for (PositionInfo positionInfo : postionInfoSet) {
            if (positionInfo.getExtendInfo() != null) {
                String dynaRange = positionInfo.getAreaRange();
                String originalDynaRange = positionInfo.getOriginalAreaRange();
                floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
            } else {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    String dynaRange = basePointInfo.getDynaRange();
                    String originalDynaRange = basePointInfo.getOriginalDynaRange();
                    floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
                }
            }
        }
        // Areas are sorted with FloatAreaInfo's natural ordering before they are stored, so the
        // stored list does not depend on set iteration order.
        Collections.sort(floatAreaInfos);
        nexusMap.put(orgNumber + "|" + sheetName, floatAreaInfos);
    }

    private boolean isChangeUnitType(SpreadManager spreadModel, DataTypeEnum dataType) {
        if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
            return true;
        }
        return false;
    }

    public Set<String> getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {

        //需要按单位转换的行列号，文本、日期不需要单位转换
        Set<String> needChangeUnitCells = new HashSet<>(16);

        effectiveSheet.iteratorCells(cell -> {
            Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(spreadModel, cell);
            boolean isXSumChange = false;
            if (xSumcell != null) {
                DataTypeEnum xdataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, xSumcell, spreadModel, dataTypeMap);
                isXSumChange = isChangeUnitType(spreadModel, xdataType);
            }
            // A cell also needs unit conversion when its XSum unit cell has a default or currency
            // type, even if the cell itself is not an Md data cell.
            if (cell.isMdDataDomain() || isXSumChange) {
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                if (isChangeUnitType(spreadModel, dataType) || isXSumChange) {
                    needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
                } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                    try {
                        // Date-typed data cells are turned from text into dates; a parse failure
                        // is logged and the cell keeps its text.
                        cell.setValue(DateTimeUtils.parseStrDate(cell.getValue().toString()));
                    } catch (ParseException e1) {
                        log.error(e1);
                    }
                }
            } else if (StringUtils.isNotEmpty(cell.getFormula()) && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")) {
                needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
            }
        });

        //序时簿区域的单元格按导出单位转换
        for (PositionInfo posinfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (posinfo.getExtendInfo() != null) {
                // Only the rows of list-style areas (those with extend info) are scanned, from
                // Y_start to Y_end inclusive.
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    for (Cell cell : effectiveSheet.getRow(i)) {
                        Variant value = cell.getVariant();
                        DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                        // Because && binds tighter than ||, a CURRENCY cell is converted even when
                        // its value is not numeric, while a DEFAULT cell is converted only when
                        // its value is numeric.
                        if (value.isNumeric() && DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                            needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
                        } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                            try {
                                // The value must already be a Date; any other type fails the cast,
                                // and the failure is only logged.
                                cell.setValue(DateTimeUtils.convertToOADate((Date) cell.getValue()));
                            } catch (Exception e) {
                                log.error(e);
                            }
                        }
                    }
                }
            }
        }
        // This cache entry is cleared so filter dimension numbers gathered for this sheet do not
        // carry over to the next model on the thread.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        return needChangeUnitCells;
    }

    public Map<String, Integer> getNeedAccountChangeUnitCells(Sheet effectiveSheet) {

        //按科目小数位转换的行列号
        Table<String, String, Integer> rc2Num2Scales = HashBasedTable.create();

        effectiveSheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                for (IDimMember member : cell.getMemberFromUserObject()) {
                    if (member.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber()))
                        rc2Num2Scales.put(cell.getRow() + "@" + cell.getCol(), member.getNumber(), -1);
                }
            }
        });

        Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId, rc2Num2Scales.columnKeySet());
        Map<String, Integer> rc2Scales = new HashMap<String, Integer>(16);
        for (Map.Entry<String, Integer> entry : account2Scales.entrySet()) {
            // Accounts with no scale configured are skipped, so their cells are left out of the
            // result and go through the normal data-unit pass instead.
            if (entry.getValue() != null) {
                Map<String, Integer> columns = rc2Num2Scales.column(entry.getKey());
                for (Map.Entry<String, Integer> colEntry : columns.entrySet()) {
                    rc2Scales.put(colEntry.getKey(), entry.getValue());
                }
            }
        }
        return rc2Scales;
    }


}
