package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    protected long modelId = 0l;

    private String parentCurrency;

    private List<String> pathNodes;

    /**
     * Scales the numeric values in cellsUpdate in place by 10^unitSize for display. For example,
     * unitSize 4 gives unit 10000, so 123456 becomes 12.3456. Dividing by a power of ten always
     * terminates, so divide() without a scale cannot throw. A unit size of 0 returns early and
     * leaves the values untouched; a negative one would make pow() throw.
     */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        Sheet activeSheet = getEffectiveSheet();
        int unitSize = getReportUnitInfo();
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);

        // Refreshed here because getCellDataType reads this.dataTypeMap for the checks below.
        dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());

        boolean saveByDim = getTemplateModel().isSaveByDim();
        // In save-by-dim mode an empty object is used, so the style lookup below never finds a
        // formatter and only the first rule can scale.
        JSONObject finalDataTable = saveByDim ? new JSONObject() : getStyleByJson();
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");

            int row = (int) cellData.get("r");
            int col = (int) cellData.get("c");

            Cell cell = activeSheet.getCell(row, col);
            // 查找到公式所拥有的行紧接的有效单元格，在这个单元里查找到对应的单元格
            Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(), cell);
            // && binds tighter than ||. A value is scaled either when it is a numeric, non-empty,
            // non-float cell typed DEFAULT or CURRENCY, or when its x-sum cell takes unit changes.
            if (value != null && !cell.isFloatMember() &&
                    (getCellDataType(cell) == DataTypeEnum.DEFAULT || getCellDataType(cell) == DataTypeEnum.CURRENCY)
                    && new Variant(value.toString()).isNumeric() && org.apache.commons.lang3.StringUtils.isNotEmpty(value.toString())
                    || value != null && xSumcell != null && isChangeUnitType(xSumcell)) {
                // Non-string values that reach this point must be BigDecimal, or the cast throws.
                if (value instanceof String) {
                    cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                } else {
                    cellData.put("v", ((BigDecimal) value).divide(unit));
                }
            }

            // This always divides the original value, so a cell matched by both rules is divided
            // once, not twice.
            if (!saveByDim && value instanceof Number) {
                // Style rows and columns are keyed by their numbers as strings.
                Object rowObj = finalDataTable.get(cell.getRow() + ""); // 从finalDataTable中获取当前处理的单元格对象
                if (rowObj != null) {
                    JSONObject spreadCell = (JSONObject) ((JSONObject) rowObj).get(cell.getCol() + "");
                    if (spreadCell != null) {
                        Object styleObj = spreadCell.get("style");
                        if (styleObj != null) {
                            Object formatter = ((Map<?, ?>) styleObj).get("formatter");
                            if (isNeedUnitChange(formatter)) {
                                cellData.put("v", ((BigDecimal) value).divide(unit));
                            }
                        }
                    }
                }
            }

        }
    }

    protected DataTypeEnum getCellDataType(Cell cell) {
        return getCellDataType(cell, false);
    }

    /**
     * For data-domain cells CURRENCY is folded into DEFAULT. Any type not listed becomes TXT, and
     * as a side effect the cell value is turned into a string. Other cells are delegated without
     * isDetail.
     */
    protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
        DataTypeEnum dataType;

        if (cell.isMdDataDomain()) {
            dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), this.dataTypeMap, isDetail);
            if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                return DataTypeEnum.DEFAULT;
            } else if (DataTypeEnum.PROPORTION == dataType) {
                return DataTypeEnum.PROPORTION;
            } else if (DataTypeEnum.UNCURRENCY == dataType) {
                return DataTypeEnum.UNCURRENCY;
            } else if (DataTypeEnum.ENUMTP == dataType) {
                return DataTypeEnum.ENUMTP;
            } else if (DataTypeEnum.DATETP == dataType) {
                return DataTypeEnum.DATETP;
            }
            if (cell.getValue() != null) {
                // 文本类型的值统一转为字符串
                cell.setValue(cell.getValue() + "");
            }
            return DataTypeEnum.TXT;

        }
        return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), this.dataTypeMap);
    }


    /**
     * @param r       行号
     * @param c       列号
     * @param dimType 显示的维度信息类型
     */
    protected void invokeJsupdateCellValues(int r, int c, int dimType) {
        // Writes the dimension text into the server-side cell and pushes that single cell to the
        // client at once.
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg(dimType);
        getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * Same as invokeJsupdateCellValues, but only adds to the caller's list so many cells can be
     * pushed in one call.
     */
    protected void collectupdateCellValues(int r, int c, int dimType, List<Map<String, Object>> cellValues) {
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg(dimType);
        getEffectiveSheet().getCell(r, c).setValue(msg);
        cellValues.add(packedUpdateCellMap(r, c, msg));
    }

    protected String getConvertInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(createConvertInfoFromEntity());
        return sb.toString();
    }

    /**
     * Builds text such as "ORG1(A->B)": org number, its currency name for the period, then the
     * parent currency name. Orgs below level 3 yield an empty string. Entity, Year and Period must
     * parse as longs.
     */
    private String createConvertInfoFromEntity() {
        Map<String, Object> map = getCurrentReportCommonParam4StringKey("id");
        long orgId = Long.parseLong(map.get("Entity").toString());
        long yearId = Long.parseLong(map.get("Year").toString());
        long periodId = Long.parseLong(map.get("Period").toString());
        StringBuilder sb = new StringBuilder();
        DynamicObject org = getRealOrg();
        // The org id from the report params is replaced by the id of the org that getRealOrgInfo
        // points to.
        orgId = org.getLong("id");
        if (org.getInt("level") < 3) {
            return sb.toString();
        }
        DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(orgId, getModelId());
        sb.append(org.getString("number")).append('(')
                .append(before.getString("name")).append("->")
                .append(cyNode.getName()).append(')');
        return sb.toString();
    }

    private DynamicObject getRealOrg() {
        QFilter qFilter = new QFilter("id", "=", getRealOrgInfo().p1);
        StringBuilder selectFields = new StringBuilder("id, number, parent.currency.number, model, level");
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(), new QFilter[]{qFilter});
        return org;
    }

    private String getParentOrgCurrencyNumb(Long orgId, Long yearId, Long periodId) {
        // Cached both in the field and in the page cache. The literal "NULL" marks orgs below
        // level 3, so the empty check does not query them again.
        if (this.parentCurrency == null) {
            this.parentCurrency = getPageCache().get("parentCurrency");
            if (StringUtils.isEmpty(this.parentCurrency)) {
                DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
                if (org.getInt("level") < 3) {
                    this.parentCurrency = "NULL";
                } else {
                    this.parentCurrency = org.getString("currency.number");
                }
                getPageCache().put("parentCurrency", this.parentCurrency);
            }
        }
        return this.parentCurrency;
    }

    private boolean containsInCvtPath(String currency, Object orgId) {
        // The field is filled once per instance. The page-cache key holds orgId, but a later call
        // with another orgId reuses the list already in the field.
        if (this.pathNodes == null) {
            String serial = getPageCache().get("pathNodes" + orgId);
            if (StringUtils.isEmpty(serial)) {
                Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
                Long modelId = getModelId();
                Long orgid = LongUtil.toLong(orgId.toString());
                Long sceneid = LongUtil.toLong(idparam.get(DimTypesEnum.SCENARIO));
                Long fyid = LongUtil.toLong(idparam.get(DimTypesEnum.YEAR));
                Long periodid = LongUtil.toLong(idparam.get(DimTypesEnum.PERIOD));
                BaseData baseData = new BaseData(modelId, sceneid, fyid, periodid);
                // The path is read for the report's Entity param; orgId only forms the cache key.
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(baseData, LongUtil.toLong(idparam.get(DimTypesEnum.ENTITY)));
                this.pathNodes = new ArrayList<>(Lists.transform(cvtPath.toList(), (Pair<Long, String> pair) -> pair.p2));
                // Only the nodes after the first count as being in the path.
                if (!this.pathNodes.isEmpty()) { // 去除第一个节点
                    this.pathNodes.remove(0);
                }
                getPageCache().put("pathNodes" + orgId, toByteSerialized(this.pathNodes));
            } else {
                this.pathNodes = (List<String>) deSerializedBytes(serial);
            }
        }
        return this.pathNodes.contains(currency);
    }


    @Deprecated
    protected void invokeSetDisplayCenterTextMethod(String text) {
        SpreadClientInvoker.invokeSetDisplayCenterText(getClientViewProxy(), "report", text);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }


    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getAreaCellMessage(e));
        statusBarModel.setCellFormulaStatus(getAreaCellFormulaMessage());
        statusBarModel.setCellFormulaLock(getAreaCellFormulaLockStatus());
        if (isReportStyleShow()) {
            String reportStatus = getCurrentReportStatus();
            String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
            statusBarModel.setStatus(statusStr);
            StringBuilder info = new StringBuilder();
            Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            // An empty convert text does not pass this check, so orgs that yield "" are worked out
            // again on every refresh.
            if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
                info.append(getPageCache().get("ConvertInfo" + tabKey));
            } else {
                String convertInfo = getConvertInfo();
                getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                info.append(convertInfo);

            }
            statusBarModel.setConvertStatus(info.toString());

            Map<String, String> sourcecombo = getCellDimMemberMap(getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()), true);
            statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), sourcecombo)));
        }
        invokeSetDisplayContentMethod(statusBarModel);
    }

    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        // Task type "5" reads its record through the postman serialized in the page cache instead
        // of the common filter.
        if ("5".equals(tasktype)) {
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {
            record = queryReportRecord(commonFilterMap());
        }
        return record;
    }

    public String getCurrentReportStatus() {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        // With no record the status is "A" and the tab's report id is cleared to null.
        String curReportStatus = record == null ? "A" : record.getString("reportstatus");
        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }


    /**
     * 检查并修正单元格中隐藏的成员
     */
    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
    }

    private String getAreaCellMessage(NotifyEvent e) {
        // -1 means nothing is selected.
        if ((getSpreadSelector().getStartRow() != -1) && (getSpreadSelector().getStartCol() != -1)) {

            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            // Hidden members are fixed only when an event drives the refresh.
            if (e != null) {
                checkAndFixHideMember(cell, false);
            }
            if (!cell.isMdDataDomain()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            StringBuilder str = new StringBuilder();
            final boolean isOrgInRanks = this.isOrgInRanks();

            if (cell.getMemberFromUserObject() != null) {
                for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                    if (dimMember != null) {
                        // Members are joined by a full-width comma; the trailing one is dropped
                        // below.
                        str.append(analysisEPC(dimMember, isOrgInRanks)).append('，');
                    }
                }
                if (str.length() > 0) {
                    sb.append(str, 0, str.length() - 1);
                }
            }

            return sb.toString();
        }
        return "";
    }

    private String getAreaCellFormulaMessage() {
        if ((getSpreadSelector().getStartRow() != -1) && (getSpreadSelector().getStartCol() != -1)) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            // Only a single-cell selection shows formula status; ranges or multiple selections
            // give an empty text.
            if ((endRow - startRow) >= 1 || (endCol - startCol) >= 1 || (getSpreadSelector().getSelections() != null && !getSpreadSelector().getSelections().isEmpty())) {
                return "";
            }
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());

            StringBuilder sb = new StringBuilder();
            if (cell.hasFormula()) {
                sb.append(ResManager.loadKDString("取数公式", "AbstractMultiReportPlugin_828", "fi-bcm-formplugin", new Object[0]));
            }
            return sb.toString();
        }
        return "";
    }

    private boolean getAreaCellFormulaLockStatus() {
        if ((getSpreadSelector().getStartRow() != -1) && (getSpreadSelector().getStartCol() != -1)) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            if ((endRow - startRow) >= 1 || (endCol - startCol) >= 1 || (getSpreadSelector().getSelections() != null && !getSpreadSelector().getSelections().isEmpty())) {
                return false;
            }
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());

            // A cell counts as locked whenever the "lockFormula" user object is present, whatever
            // its value.
            return cell.getUserObject("lockFormula") != null;
        }
        return false;
    }

    /**
     * When the org is not in the ranks, PC and EC currency members are renamed to a concrete
     * currency. This changes dimMember and its dimension name in place, so callers see the new
     * values afterwards.
     */
    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        if (dimMember == null) {
            return "";
        }

        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber())) {
            if (!isOrgInRanks) {
                String[] currency = null;
                if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber()) || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                    currency = getECPCByNumber(dimMember.getNumber());
                }
                if (currency != null) {
                    dimMember.setNumber(currency[0]);
                    dimMember.setName(currency[1]);
                    dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
                }
            }
        }
        return getCellMemberName(dimMember);
    }

    private String getCellMemberName(IDimMember dimMember) {
        // Temporary members return before any lookup.
        if (dimMember.isTemp()) {
            return String.format(ResManager.loadKDString("%1$s:(临时)%2$s", "AbstractMultiReportPlugin_833", "fi-bcm-formplugin",
                    new Object[0]), dimMember.getDimension().getName(), dimMember.getName());
        }
        if (dimMember != null && dimMember.getDimension() != null) {

            String dimNum = dimMember.getDimension().getNumber();

            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("dimension.number", "=", dimNum);
            String memberNum = dimMember.getNumber();
            // Entity numbers in parent_child form keep only the second part. "P01_E02" gives
            // "E02", and "A_B_C" gives "B".
            if (dimMember.getNumber() != null && dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);

            DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "dimension.name,number,name", qfBuilder.toArray());
            if (dy != null) {
                if ("bcm_entitymembertree".equals(entity)) {
                    String name = "";
                    // Any failure while resolving the name for the period falls back to the stored
                    // name.
                    try {
                        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
                        // The cast needs Long values in the id params, or it throws and the
                        // fallback is used.
                        long periodId = (long) params.get(DimTypesEnum.PERIOD);
                        long yearId = (long) params.get(DimTypesEnum.YEAR);
                        if (this.isWorkPaperTemplate()) {
                            name = getCorrectOrgName(dimMember, periodId, yearId);
                        } else {
                            name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                        }
                    } catch (Exception e) {
                        name = dy.getString("name");
                    }
                    String number = dimMember.getNumber();
                    // With no stored parent-son number the parent's number is put in front, for
                    // example "P01_E02"; a member without a parent keeps its bare number.
                    if (dimMember.getPar_SonNum() == null) {
                        IDNumberTreeNode on = MemberReader.findEntityMemberByNum(getModelNumber(), number);
                        if (on.getParent() != null) {
                            number = on.getParent().getNumber() + '_' + number;
                        }
                    } else {
                        number = dimMember.getPar_SonNum();
                    }
                    return dy.getString("dimension.name") + "：" + number + " " + name;
                }
                return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
            } else if (dimMember.getDimension() != null) {
                return ResManager.loadKDString("未分配序号", "AbstractMultiReportPlugin_174", "fi-bcm-formplugin", new Object[0]);
            }
        }

        return "";
    }

    /**
     * Returns an empty name here; only used for work paper templates, where subclasses may supply
     * the name.
     */
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        return "";
    }

}
