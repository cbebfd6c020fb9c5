package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import org.apache.commons.lang3.StringUtils;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    // Dimension members of the last posted batch, replaced on every multi-value update.
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    // 已引用维度和成员
    private Map<String, Set<String>> inScopeMember;

    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    // Default only; replaced with the currency scale at the start of each multi-value update.
    protected int currencyScale = 2;

    // Kept across calls; its growth from empty to one entry triggers the second tip.
    private List<Object> isShowTip = new ArrayList<>();

    private boolean isSyncSaveUpdate = false;

    protected long modelId = 0L;


    /**
     * 新增或者删除行列后调整位置信息并刷新样式
     */
    protected void invokeAddOrRemove(NotifyEvent e) {
        AskExcuteInfo excuteinfo = ((AskExcuteInfo) e.getSource());
        // Positions are adjusted first, so the later steps work on the shifted layout.
        adjustPositonInfo(excuteinfo);
        dealShowOnceDimMembSetExtends(excuteinfo);
        updateFrontFormulaToData();
        // 重新生成序号列
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
        // 存在扩展区域时刷新一下模板样式
        Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(excuteinfo.getOperationdata());
        // Style is refreshed once per continuous block: the key is the start row and the value the
        // row count, so an entry (5, 3) covers rows 5 to 8 across all columns.
        if (isInExtAreaRecord(excuteinfo.getOperationdata())) {
            for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
                EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
                extStyleHandle.setRangeModel(new RangeModel(0, getEffectiveSheet().getMaxColumnCount(), entry.getKey(), entry.getKey() + entry.getValue()));
                extStyleHandle.statusControl();
            }
        }
    }

    /**
     * 按单成员隐藏时的扩展信息处理，默认不处理
     */
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
    }

    protected void beforeUpdateValue(NotifyEvent e) {
        Variant data = ((Cell) e.getSource()).getCellData().getData();
        Cell cell = ((Cell) e.getSource());
        if (checkChangeFloatF7ByPerm(cell)) {
            // The event is cancelled before throwing, so it stays cancelled even though the
            // exception aborts the update.
            e.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        if (e.getParam() != null) {
            Variant paramData = new Variant(e.getParam());

            Variant checkParam = get0UnitValue(paramData, data, cell);
            if (checkParam != null && checkParam.isNumeric()) {
                int dataunit = getReportUnitInfo();
                if (dataunit == 0) {
                    if (paramData.isNumeric()) {
                        e.setCheckParam(paramData.toBigDecimal());
                    } else {
                        e.setCheckParam(paramData);
                    }
                } else {
                    // 值未发生变化，取消输入
                    if (checkParam.equals(paramData)) {
                        e.setCancel(true);
                    } else {
                        e.setCheckParam(checkParam.toBigDecimal());
                    }
                }
            }
        }
        handleUpdateValueBeforeEvent(e);
    }


    // Returns null when the cell has an ext float number, the input is not numeric, or a
    // save-by-dim template has no unit change. Example: with a unit factor of 1000, stored 12000
    // and typed 12 returns 12000 unchanged, and typed 15 returns 15000.
    public Variant get0UnitValue(Variant param, Variant data, Cell cell) {
        //跨列不走逻辑
        if (StringUtils.isEmpty(getExtFloatNumber(cell.getRow(), cell.getCol())) && param != null && param.isNumeric() && (!getTemplateModel().isSaveByDim() || (getTemplateModel().isSaveByDim() && isChangeUnitType(cell)))) {
            int dataunit = getReportUnitInfo();
            if (dataunit == 0) {
                return param;
            } else {
                Variant right = Variant.getTenPow(dataunit);
                Variant newData = data.isNumber() ? new Variant(data).divide(right) : data;
                //除以单位
                if (newData.equals(param)) {
                    return data;
                }
                return new Variant(param).multiply(right);
            }
        }
        return null;
    }

    protected void afterUpdateValue(NotifyEvent e) {

        Cell cell = (Cell) e.getSource();
        DataTypeEnum datatype = getCellDataType(cell);
        if(!isSyncSaveUpdate){
            handleUpdateValueEvent(cell);
            // 针对基础跨列自定义过滤行列出现的风险提示
            int isShowTipSize = isShowTip.size();
            FloatLogicImpl.showTip(this, getSpreadModel(), cell, isShowTip);
            // The second tip shows only when this call added the first entry to the shared list.
            if (isShowTipSize == 0 && isShowTip.size() == 1) {
                FloatLogicImpl.showTip2(this);
            }
        }
        afterUpdateValueByDataType(cell, datatype, false);
        rptAdjustOffsetTemplateUpdateValue(cell);
    }

    protected void afterUpdateValueByDataType(Cell cell, DataTypeEnum datatype, boolean isIgnoreEnum) {
        if (datatype == DataTypeEnum.ENUMTP && !isIgnoreEnum) {
            try {
                // 枚举类型
                BigDecimal v = new BigDecimal(cell.getValue().toString());
                cell.setValue(v);
            } catch (Exception ex) {
                log.error(ex);
            }
        } else if (datatype == DataTypeEnum.DATETP && cell.getValue() != null) {
            // 日期属性处理，依次尝试三种解析方式
            String dateStr = cell.getValue().toString();

            // The finally block always writes dateStr back: the converted date on success, null
            // after a failed parse of a non-formula cell, otherwise the original text.
            try {
                Date date = DateTimeUtils.parseStrDate(dateStr);
                dateStr = DateTimeUtils.convertToOADate(date);
            } catch (ParseException ex) {
                try {
                    Date date = DateTimeUtils.parseStrDate2(dateStr);
                    dateStr = DateTimeUtils.convertToOADate(date);
                } catch (ParseException ex2) {
                    try {
                        Date date = DateTimeUtils.parseStrDate3(dateStr);
                        dateStr = DateTimeUtils.convertToOADate(date);

                    } catch (ParseException ex3) {
                        log.error(ex3);
                        // 不是前台有公式的情况下，统一清空值
                        if (!cell.hasFormula()) {
                            // Clears the client cell as well, so the rejected text does not stay
                            // on screen.
                            List<Map<String, Object>> emptyDateRt = Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                            mergeInvokeUpdateValueCommands(emptyDateRt);
                            dateStr = null;
                        }
                    }
                }
            } finally {
                cell.setValue(dateStr);
            }
        }

        if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
            PositionInfo extPos = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
            boolean isExtPos = (extPos != null) && (extPos.getExtendInfo() != null);
            // Cells in an extend area are always scaled by the ext handler, even with a formula,
            // and skip the normal path.
            if (isExtPos) {
                // 处理小数位
                handleCurrencyScale4Ext(extPos, cell);
                return;
            }
            // Formula cells are not rounded here.
            if (!cell.hasFormula()) {
                // 处理小数位
                handleCurrencyScale(cell);
            }
        }

    }

    protected void beforeUpdateMultiValue(NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        // Adjust mode bypasses the read/no-permission check.
        if (!isAdjust() && this.isHasReadOrNoPerm(data)) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // When the redirect check applies, the rest of the handling and the modified flag are
        // skipped.
        if (getTemplateModel().isSaveByDim() && checkbyRedirectMembers(e)) {
            return;
        }

        // 获取数据类型
        dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
        // 获取币种对应小数位
        currencyScale = getCurrencyScale();

        // The first posted cell decides the position info for the whole batch; an empty value list
        // fails here on get(0).
        int firstr = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("r").toString());
        int firstc = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("c").toString());
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(firstr, firstc);
        inScopeMember = new HashMap<>(16);

        // Member mapping runs for dynamic templates outside a sync, or for fixed templates whose
        // first cell lies in an extend area.
        if (((TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) && getPageCache().get("syncSpreadJsData2SpreadModel") == null) || (TemplateTypeEnum.FIX.getType() == getTemplateModel().getTemplateType() && ps != null && ps.getExtendInfo() != null)) {

            BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr, firstc);
            if (ps != null && ps.getExtendInfo() != null) {
                // Values cleared by the ext paste are pushed to the client before the member
                // mapping is read.
                List<LinkedHashMap<String, Object>> clearvalues = ExtReportModelHandle.pasteExtFloatMember(getModelId(), spread, e);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
                // 获取行列上对应的维度成员
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps, getTemplateModel(), false);
            } else {
                ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                // 获取行列上对应的维度成员
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), refBasePointInfo, ps), getTemplateModel());

                // 过滤行列设置维度成员
                inScopeMember = FloatLogicImpl.getInScopeMember(refBasePointInfo, getModelId());

                // With the silent-member setting on, no float members are supplemented; otherwise
                // isNoTipFloatMem chooses between saving directly and the paste flow.
                if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
                    // 补充滚动维度行列成员
                    if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                        FloatLogicImpl.checkAndsaveMember(this, getSelectorRect(), getSpreadModel(), e, getPageCache(), result, inScopeMember);
                    } else {
                        FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e, getPageCache(), result, inScopeMember);
                    }
                }
            }
        } else {
            result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps, getTemplateModel(), false);
        }

        // The sync marker is read at the branch above before being removed here, so removing it
        // earlier would change which branch a dynamic template takes.
        if(getPageCache().get("syncSpreadJsData2SpreadModel") != null){
            // While this flag is set, afterUpdateValue skips handleUpdateValueEvent and the tips.
            isSyncSaveUpdate = true;
            getPageCache().remove("syncSpreadJsData2SpreadModel");
        }

        Table<Integer, Integer, Object> tables = HashBasedTable.create();
        data.getValues().forEach(c -> {
            if (c.get("v") != null) {
                // Only the last non-null value per cell is kept; a null value removes the cell, so
                // its later lookup yields null.
                tables.put((int) c.get("r"), (int) c.get("c"), c.get("v"));
            } else {
                tables.remove(c.get("r"), c.get("c"));
            }
        });

        // ps is reassigned above, so it cannot be captured by the lambda directly; the Recorder
        // carries it into the scan.
        Recorder<PositionInfo> psRecord = new Recorder<>(ps);
        List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
        // 专属枚举扩展列数据校验
        List<LinkedHashMap<String, Object>> validataCells = CellEventService.validateEnumValues(getModelId(), getSpreadModel(), getPageCache(), data);
        clearvalues.addAll(validataCells);

        FormulaChecker formulaChecker = new FormulaChecker();

        boolean isModified = data.getValues().stream().anyMatch(map -> {
            int row = (int) map.get("r");
            int col = (int) map.get("c");
            Cell c = getEffectiveSheet().getCell(row, col);
            Object updatevalue = tables.get(row, col);

            // 非数据域，但有公式
            if (!c.isMdDataDomain() && c.hasFormula()) {
              return false;
            }

            // 数据域，只有Excel公式支持粘贴，其余公式不支持
            if (c.isMdDataDomain() && c.hasFormula() && formulaChecker.checkIsOnlyExcel(c.getFormula())) {
                return false;
            }

            // 放大单位
            int dataunit = (int) getEffectiveSheet().getUserObject("dataunit");
            Variant updateValue_Var = new Variant(updatevalue);
            Variant value_Var = new Variant(c.getValue());
            Variant pow = Variant.getTenPow(dataunit);

            if (c.isMdDataDomain()) {
                DataTypeEnum datatype = getCellDataType(c);
                if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
                    // 都升为BigDecimal处理
                    if (updatevalue instanceof BigDecimal || updateValue_Var.isNumeric()) {
                        Variant result = updateValue_Var.multiply(pow);
                        updatevalue = CurrencyScaleHandler.handleByScaleEnum(result.toBigDecimal(), currencyScale);

                        if (c.getValue() instanceof BigDecimal || value_Var.isNumeric()) {
                            // 自动转化为number类型无法判断前后是否一致，使用BigDecimal判断更加精确，数据会非常逼近
                            return updateValue_Var.compareTo(value_Var) != 0;
                        }
                    }
                } else if (DataTypeEnum.PROPORTION == datatype) {
                    if (updatevalue instanceof BigDecimal || updateValue_Var.isNumeric()) {
                        // 比例类型保留15位小数（四舍五入）后再比较
                        updateValue_Var = new Variant(updateValue_Var.toBigDecimal().setScale(15, RoundingMode.HALF_UP));

                        if (c.getValue() instanceof BigDecimal || value_Var.isNumeric()) {
                            return updateValue_Var.compareTo(value_Var) != 0;
                        }
                    }
                }

            } else if (psRecord.getRecord() != null && psRecord.getRecord().getExtendInfo() != null) {
                DataTypeEnum datatype = getCellDataType(c);
                if (datatype == DataTypeEnum.ENUMTP) {
                    // 扩展列枚举值过滤校验需要在客户端清空
                    String headCol = getSpreadModel().getExtHeadCol2(c.getRow(), c.getCol());
                    ExtendInfo extendInfo = psRecord.getRecord().getExtendInfo();
                    List<Object> enumItems = CellEventService.getExtColEnumItems(modelId, extendInfo.getExtGroup(), headCol, extendInfo.getEnumValueRange(headCol));
                    // A value outside the allowed items is queued for clearing on the client and
                    // dropped from the table.
                    if (!enumItems.contains(updatevalue)) {
                        LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                        cellMap.put("r", row);
                        cellMap.put("c", col);
                        cellMap.put("v", null);
                        clearvalues.add(cellMap);
                        // 枚举值为空的不修改态，需要清空缓存在新值
                        tables.remove(row, col);
                    }
                }
            }
            // When both sides are numeric, the entered value is multiplied by the unit factor
            // before comparing; otherwise the raw objects are compared.
            if (updatevalue != null && (updatevalue instanceof BigDecimal || updateValue_Var.isNumeric()) && (c.getValue() instanceof BigDecimal || value_Var.isNumeric())) {
                // 回写到表里，要*单位
                Variant result = updateValue_Var.multiply(pow);
                return result.compareTo(value_Var) != 0;
            } else {
                return !(CheckValueUtil.compareObject(c.getValue(), updatevalue));
            }
        });
        // All client clears from the scan go out in one call.
        if (!clearvalues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
        }
        if (isModified) {
            setModified(true);
        }
    }

    protected void checkAndSendMsgToAnalysisHelper() {
    }

    /**
     * 获取单元格对应的维度成员
     */
    protected Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        return SpreadMemberUtil.getCellDimMemberMap(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), isParSon);
    }

    /**
     * 输入、复制、粘贴时校验当前行列是否有查看或者无权限单元格，如果有，则不参与输入或者粘贴
     */
    private boolean isHasReadOrNoPerm(SpreadPostDataInfo data) {
        // 需要回写到前台的只读或无权限单元格
        List<Map<String, Object>> encryptCells = new ArrayList<>();
        // The lambda cannot assign a local, so the result is carried in a Recorder.
        Recorder<Boolean> isHasReadOrNoPerm = new Recorder<>(false);
        data.getValues().stream().allMatch(map -> {
            int rowIndex = (int) map.get("r");
            int colIndex = (int) map.get("c");
            Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
            // 浮动成员
            if (cell.isFloatMember()) {
                boolean isRCHasReadOrNoPerm = false;
                // A value of 2 checks the whole row of the float member, anything else the whole
                // column; a "p" or "r" user object on any cell there blocks the input.
                if (getSpreadModel().isHorizon() == 2) {
                    List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
                    if (row != null) {
                        isRCHasReadOrNoPerm = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
                    }
                } else {
                    List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
                    if (col != null) {
                        isRCHasReadOrNoPerm = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
                    }
                }
                if (isRCHasReadOrNoPerm) {
                    Map<String, Object> valMap = new HashMap<>(8);
                    valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                    valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                    encryptCells.add(valMap);
                    isHasReadOrNoPerm.setRecord(isRCHasReadOrNoPerm);
                    return isRCHasReadOrNoPerm;
                }
            } else if (cell.isMdDataDomain() && (cell.getUserObject("p") != null || cell.getUserObject("r") != null)) {
                Map<String, Object> valMap = new HashMap<>(8);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                // Formula cells get no value entry; "r" cells get their current value back and "p"
                // cells are masked.
                if (!cell.hasFormula()) {
                    if (cell.getUserObject("r") != null) {
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                    } else {
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
                    }
                }
                if (valMap.containsKey("v")) {
                    encryptCells.add(valMap);
                }
                isHasReadOrNoPerm.setRecord(true);
                return true;
            }
            return false;
        });
        if (!encryptCells.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
        }
        return isHasReadOrNoPerm.getRecord();
    }

    /**
     * 校验行列删除权限
     */
    private boolean checkDelRowColByPerm(int rowCol) {
        // Adjust mode never blocks deleting a row or column.
        if (isAdjust()) {
            return false;
        }
        boolean ishasNoPermOrRead = false;
        // Same row/column rule as the input check: any "p" or "r" cell blocks deletion.
        if (getSpreadModel().isHorizon() == 2) {
            List<Cell> row = getEffectiveSheet().getRow(rowCol);
            if (row != null) {
                ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
            }
        } else {
            List<Cell> col = getEffectiveSheet().getCol(rowCol);
            if (col != null) {
                ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
            }
        }
        return ishasNoPermOrRead;
    }

}
