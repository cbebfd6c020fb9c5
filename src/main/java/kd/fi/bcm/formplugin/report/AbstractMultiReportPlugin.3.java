package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.MergeControlDataUpgradeService;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private boolean isMockCreateNewData = false;

    private List<Cell> needToClearCell = new ArrayList<>();
    /**
     * 存放科目对应的数据类型
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * 币种精度
     */
    protected int currencyScale = 2;
    private List<Integer> updateenumindex;

    /**
     * check multiview model's single cell permission
     */
    private boolean checkChangeFloatF7ByPerm(Cell cell) {
        // In adjust mode no float or data cell is blocked here.
        if (isAdjust()) {
            return false;
        }
        //check row or col right
        if (cell.isFloatMember()) {
            Map<Integer, Boolean> rcPerms;
            if (ThreadCache.get("rcPerms") == null) {
                rcPerms = new HashMap<>(128);
            } else {
                rcPerms = (Map<Integer, Boolean>) ThreadCache.get("rcPerms");
            }

            boolean ishasNoPermOrRead = false;
            // Permission is worked out per row when the spread's horizon value is 2 and per column
            // otherwise. The result is kept in the thread cache under "rcPerms", keyed by that row
            // or column index, so the row or column is scanned only once per thread.
            if (getSpreadModel().isHorizon() == 2) {
                if (rcPerms.get(cell.getRow()) == null) {
                    List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
                    if (row != null) {
                        ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null
                                || rc.getUserObject("r") != null);
                    }
                    rcPerms.put(cell.getRow(), ishasNoPermOrRead);
                    ThreadCache.put("rcPerms",rcPerms);
                } else {
                    ishasNoPermOrRead = rcPerms.get(cell.getRow());
                }
            } else {
                if (rcPerms.get(cell.getCol()) == null) {
                    List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
                    if (col != null) {
                        ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null
                                || rc.getUserObject("r") != null);
                    }
                    rcPerms.put(cell.getCol(), ishasNoPermOrRead);
                    ThreadCache.put("rcPerms",rcPerms);
                } else {
                    ishasNoPermOrRead = rcPerms.get(cell.getCol());
                }
            }

            // When any cell in the row or column carries a "p" or "r" marker, the cell's current
            // server value is pushed back to the client, which reverts the float F7 change, and
            // true blocks it.
            if (ishasNoPermOrRead) {
                //更新F7值-全局无权限
                List<Map<String, Object>> encryptCells = new ArrayList<>();
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                encryptCells.add(valMap);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), encryptCells);
            }
            return ishasNoPermOrRead;
        } else if (cell.isMdDataDomain()) {

            boolean ishasNoPermOrRead = false;
            // A cell with only the "p" marker is masked as "******" on the client. A cell with "r"
            // gets no client update but is still reported as blocked.
            if (cell.getUserObject("p") != null || cell.getUserObject("r") != null) {
                ishasNoPermOrRead = true;
                List<Map<String, Object>> encryptCells = new ArrayList<>();
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                if (cell.getUserObject("r") == null) {
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
                    encryptCells.add(valMap);
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), encryptCells);
                }
            }
            return ishasNoPermOrRead;
        }
        return false;
    }

    /**
     * 是否可以控制变动金额与单位切换
     */
    public boolean isChangeUnitType(Cell cell) {
        DataTypeEnum cellDataType = getCellDataType(cell);
        // 没有数据类型默认可控制
        return DataTypeEnum.DEFAULT == cellDataType
                || DataTypeEnum.CURRENCY == cellDataType;
    }

    /**
     * 子类重写
     */
    public void rptAdjustOffsetTemplateUpdateValue(Cell cell) {
    }

    /**
     * 子类重写
     */
    public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell) {
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // The action names debugAcct, lookBackgroundConfig, showDiff and upgradeMergeStatus are
        // the same as public methods of this class. Keep them in step when renaming.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "fetchCellInfo", "F9", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "debugAcct", "F12", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "forceReleaseMutex", "M", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "lookBackgroundConfig", "C", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "showDiff", "Z", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "upgradeMergeStatus", "U", true, true, true);
    }

    /**
     * 合并状态更新
     */
    public void upgradeMergeStatus() {
        // This runs only when the global parameter updateMergeStatus is on. Any failure becomes an
        // error notification instead of being thrown.
        if (ConfigServiceHelper.getGlobalBoolParam("updateMergeStatus")) {
            try {
                MergeControlDataUpgradeService mergeControlDataUpgradeService = new MergeControlDataUpgradeService();
                Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
                // Only the ids (p1) of the current Scenario, Year and Period are passed on.
                long scenarioId = currentReportCommonParam4Pair.get("Scenario").p1;
                long yearId = currentReportCommonParam4Pair.get("Year").p1;
                long periodId = currentReportCommonParam4Pair.get("Period").p1;
                mergeControlDataUpgradeService.updateMcData(getModelId(), scenarioId, yearId, periodId);
                getView().showSuccessNotification("MergeStatus Update Success");
            } catch (Exception e) {
                log.error("update merge status error");
                log.error(e);
                getView().showErrorNotification("MergeStatus Update error:" + e.getMessage());
            }
        }
    }

    /**
     * 打开单元格差异分析界面
     */
    public void showDiff() {
        Map<String, String> params = new HashMap<>(16);
        // The client is asked for the spread JSON. The params name showDiff as the method to
        // invoke with it.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showDiff");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * 查看单元格差异
     */
    public void showDiff(String json) {
        Map<String, Object> customs = new HashMap<>(16);
        customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, getSpreadModel(), true)));
        customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        // The template model is added only for templates saved by dimension.
        if (getTemplateModel().isSaveByDim()) {
            customs.put("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        }
        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference", ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
    }

    /**
     * 查看后台配置参数
     */
    public void lookBackgroundConfig() {
        // 查询后台配置参数
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_configsetting");
        param.setShowTitle(true);
        param.setCustomParam("isBackParam", "true");
        param.setCaption(ResManager.loadKDString("后台参数设置列表", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // During a mock create no shortcut keys are registered and the linkquery visibility is
        // left as it was.
        if (!isMockCreateNewData()) {
            registSpreadShortcutKey();
            // linkquery is shown only for the RPT and CM applications.
            if (ModelUtil.queryApp(getView()) != ApplicationTypeEnum.RPT &&
                    ApplicationTypeEnum.CM != ModelUtil.queryApp(getView())) {
                getView().setVisible(false, new String[]{"linkquery"});
            } else {
                getView().setVisible(true, new String[]{"linkquery"});
            }
        }
    }

    public void debugAcct() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("bcm_formularegister");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(lsp);
    }

    protected Map<String, Object> getCellInfo() {
        //默认弹出提示框，不取扩展区信息
        return getCellInfo(false, false);
    }

    protected Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        PositionInfo posInfo = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
        // Extension-area info takes priority when it is requested and the cell lies in an
        // extension area. Otherwise only multi-dimensional data cells give info.
        if (supportExtInfo && posInfo != null) {
            return SpreadMemberUtil.getExtCellInfo(getSpreadModel(), posInfo, getCurrentReportCommonParam("number"), cell, getModelId(), false);
        } else {
            if (cell != null && cell.isMdDataDomain()) {
                return SpreadMemberUtil.getCellInfo(getSpreadModel(), getCurrentReportCommonParam("number"), cell,
                        getModelId(), false);
            }
        }

        // Any other cell returns null, with a tip unless hideNotify is set.
        if (hideNotify) {
            return null;
        }

        getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                "AbstractMultiReportPlugin_5",
                "fi-bcm-formplugin", new Object[0]));
        return null;
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Pending clears and enum updates are applied only after an UPDATE_VALUE action.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            if (needToClearCell != null) {
                FloatLogicImpl.cacheClearDatas(getPageCache(), needToClearCell);
            }
            if (updateenumindex != null) {
                PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
                if (ps != null) {
                    FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                }
            }
        }
    }

    private void handleCurrencyScale(Cell cell) {
        // Only numeric, non-empty data cells that are not float members are rounded.
        if (!cell.isMdDataDomain()) {
            return;
        }
        Variant val = cell.getVariant();
        if (val.isNull() || val.isEmpty()) {
            return;
        }
        if (!val.isNumeric()) {
            return;
        }
        if (cell.getUserObject("floatmember") != null && (boolean) cell.getUserObject("floatmember")){
            return;
        }
        DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, this.getPageCache(), getSpreadModel(), this.dataTypeMap);
        // Only DEFAULT and CURRENCY cells are rounded, the same rule as isChangeUnitType.
        if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
            return;
        }
        BigDecimal numVal = val.toBigDecimal();
        // The default is the field currencyScale, which starts at 2 and is refreshed only by the
        // extension path. Only the first account found can override it with its own configured
        // scale.
        int scale = this.currencyScale;
        List<String> accountnumber = new ArrayList<>();
        for (IDimMember account : cell.getUserObject().getMemberFromUserObject()) {
            if ("Account".equals(account.getDimension().getNumber())) {
                accountnumber.add(account.getNumber());
            }
        }
        // If the cell holds no Account member, the account number comes from the form's
        // bcm_accountmembertree field, when the form has one.
        if (accountnumber.isEmpty() && getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {//单元格中没有科目成员时，从表单上取科目编码
            String fieldAccountNumber = getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
            accountnumber.add(fieldAccountNumber);
        }
        Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
        if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null) {
            scale = accountList.get(accountnumber.get(0));
        }
        if (null != numVal) {
            numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
            cell.setValue(numVal);
        }
        // 按报表单位换算显示值
        int unit = getReportUnitInfo();
        if (0 != unit && null != numVal) {
            // Only the value sent to the client is scaled by the report unit. The cell keeps the
            // full rounded value. For example, with unit 3, 1234567.89 is shown as 1234.56789.
            // Dividing by a power of ten always gives a finite decimal, so divide without a
            // MathContext cannot throw here.
            numVal = numVal.divide(BigDecimal.TEN.pow(unit));
        }
        // Formula cells are rounded on the server but are not pushed to the client.
        if (!cell.hasFormula()) {
            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }
    }

    private boolean handleCurrencyScale4Ext(PositionInfo extPos, Cell updateCell) {
        // The dimension number of the edited column's head is cached per thread by area range and
        // column.
        String number = (String) ThreadCache.get("HeadCol" + extPos.getOriginalAreaRange() + updateCell.getCol(), () -> getSpreadModel().getExtHeadCol2(updateCell.getRow(), updateCell.getCol()));
        boolean isUpdateAcct = DimTypesEnum.ACCOUNT.getNumber().equals(number);
        // Float member cells are left alone unless the Account column was edited. Even then, the
        // loop skips float member cells in the row.
        if (updateCell.getUserObject("floatmember") != null && (boolean) updateCell.getUserObject("floatmember") && !isUpdateAcct){
            return true;
        }
        List<Cell> row = new ArrayList<>(16);
        //如果修改的是科目，无论对哪一列进行数据格式的变更，都需要更新scale
        if (isUpdateAcct) {
            row = getEffectiveSheet().getRow(updateCell.getRow());
        } else {
            row.add(updateCell);
        }
        for (Cell cell : row) {
            if (isUpdateAcct && cell.getCol() == updateCell.getCol()) continue;
            Variant val = cell.getVariant();
            if (cell.getUserObject("floatmember") != null && (boolean) cell.getUserObject("floatmember")) continue;
            if (val.isNull() || val.isEmpty()) {
                continue;
            }
            if (!val.isNumeric() && !isUpdateAcct) {
                continue;
            }

            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, this.getPageCache(), getSpreadModel(), this.dataTypeMap);
            if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
                continue;
            }
            BigDecimal numVal = val.toBigDecimal();
            // The scenario and currency scale is refreshed for each cell. getCurrencyScale caches
            // it in the page cache, so this does not query again.
            currencyScale = getCurrencyScale();
            int scale = this.currencyScale;
            List<String> accountnumber = new ArrayList<>();
            Map<String, Integer> extHeadInfoColNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(extPos);

            if (extHeadInfoColNum2Indexs.containsKey(DimTypesEnum.ACCOUNT.getNumber())) {
                // The column index of the Account head is cached per thread by original area
                // range.
                int acctIndex = (Integer) ThreadCache.get(extPos.getOriginalAreaRange(), () -> extHeadInfoColNum2Indexs.get(DimTypesEnum.ACCOUNT.getNumber()));
                if (getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject() != null) {
                    for (IDimMember account : getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject()) {
                        if ("Account".equals(account.getDimension().getNumber())) {
                            accountnumber.add(account.getNumber());
                        }
                    }
                }
            }
            if (accountnumber.isEmpty() && getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {//单元格中没有科目成员时，从表单上取科目编码
                String fieldAccountNumber = getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
                accountnumber.add(fieldAccountNumber);
            }
            Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
            if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null) {
                scale = accountList.get(accountnumber.get(0));
            }
            if (null != numVal) {
                numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
                cell.setValue(numVal);
            }
            // 按报表单位换算显示值
            int unit = getReportUnitInfo();
            if (0 != unit && null != numVal) {
                numVal = numVal.divide(BigDecimal.TEN.pow(unit));
            }

            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }
        // This always returns true, including when the float member skip happens.
        return true;
    }

    /**
     * 取币种精度
     */
    protected int getCurrencyScale() {
        Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("number");
        String scenario = param.get(DimTypesEnum.SCENARIO).toString();
        String currency = param.get(DimTypesEnum.CURRENCY).toString();

        // EC is replaced by the currency of the current entity member in this model.
        if (currency.equals("EC")) {
            String entityNumber = getCurrentOrgInfo().p2;
            //实体币
            QFilter numberFilter = new QFilter("number", "=", entityNumber);
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,currency", new QFilter[]{new QFilter("model", "=", getModelId()), numberFilter});
            currency = entity.getString("currency.number");
        }

        // DC is resolved only when the filter holds a Process member. Without one, the currency
        // stays "DC" and is looked up under that number.
        if (currency.equals("DC")) {
            //账套币
            String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                Pair<Long, String> currentOrg = getRealOrgInfo();
                Pair<Long, String> transCurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), currentOrg.p1, bp, currency, 0L, 0L);
                currency = transCurrency.p2;
            }
        }


        // The page cache key is model id, scenario and currency joined by "|", for example
        // "42|S1|CNY".
        String scaleCache = getPageCache().get(String.join("|", "" + getModelId(), scenario, currency));
        if (StringUtils.isNotEmpty(scaleCache)) {
            return Integer.parseInt(scaleCache);
        }
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter scenarioFilter = new QFilter("number", "=", scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        // With no scale entry for the scenario and currency, 2 is used. That default is cached as
        // well, so a missing entry is not queried again on this page.
        int scale = 2;
        if (dimObj != null && dimObj.get("scale") != null) {
            scale = dimObj.getInt("scale");
        }
        getPageCache().put(String.join("|", "" + getModelId(), scenario, currency), String.valueOf(scale));

        return scale;
    }



}
