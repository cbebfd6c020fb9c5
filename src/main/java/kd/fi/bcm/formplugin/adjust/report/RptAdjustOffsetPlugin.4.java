package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

/**
 * <pre>
 *  调整分录报表
 * </pre>
 *
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    /**
     * 设置样式
     */
    private void showSetStyle() {
        AdjustModel adjustModel = getAdjustModel();
        // The model is serialized both into the page cache and into the form parameter, so each
        // side reads its own copy.
        getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_spread_setstyle");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
        param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        param.setCaption(ResManager.loadKDString("设置样式","RptAdjustOffsetPlugin_17", "fi-bcm-formplugin",
                new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }



    /**
     * 排序
     *
     * @param isDc
     */
    private void showSortDc(boolean isDc) {
        String message = isDc ? ResManager.loadKDString("先借后贷","RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0]) :
                ResManager.loadKDString("先贷后借","RptAdjustOffsetPlugin_19", "fi-bcm-formplugin", new Object[0]);
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // A table with only the header row has no entries to sort.
        if (sheetTable.size() == 1) {
            getView().showSuccessNotification(ResManager.loadKDString("无分录数据，请录入分录数据后再排序。","RptAdjustOffsetPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Integer> sortDc = getSortDc(isDc);
        boolean sortFlag = false;
        // sortDc is already the identity order 1, 2, 3, and so on, when every position i holds
        // i+1. In that case nothing would move, so the sort is skipped.
        for (int i = 0; i < sortDc.size(); i++) {
            int index = i + 1;
            if (index != sortDc.get(i)) {
                sortFlag = true;
                break;
            }
        }
        if (!sortFlag) {
            String msg =
                    String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。","RptAdjustOffsetPlugin_21", "fi-bcm-formplugin",
                                    new Object[0]),
                            message);
            getView().showSuccessNotification(msg);
            return;
        }
        Map<String, Integer> indexMap = createOrGetIndexMap();
        // The row list is copied before clear() so the old row order can still be read while the
        // cells are rewritten.
        List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
        int maxcount = indexMap.size();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        List<Map<String, Object>> cellColors = new ArrayList<>(10);
        String entrysource = null;
        String entryrowtype = null;
        // Backgrounds from row 1 down are reset to white first, so colours from the old order do
        // not stay on rows that moved.
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#FFFFFF", false);
        getEffectiveSheet().clear();
        for (int row = 0; row < maxRow; row++) {
            // Row 0 is the header and always stays in place. Data row n takes the source row
            // sortDc.get(n-1).
            List<Cell> rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
            for (int col = 0; col < maxcount; col++) {
                Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);
                Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);
                if (oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
                    AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal) oldcell.getValue());
                } else {
                    newcell.setValue(oldcell.getValue());
                }
                newcell.setFormula(oldcell.getFormula());
                newcell.setChangeVal(oldcell.isChangeVal());
                newcell.setMdDataDomain(oldcell.isMdDataDomain());
                oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
                if (row != 0) {
                    cellValues.add(
                            AdjustModelUtil.packedUpdateCellMap(row, col, null != oldcell ? oldcell.getValue() : null));
                } else {
                    // The header row is not sent as a value update; it only carries its first
                    // dimension over to the new cell.
                    if (oldcell.getDimensions().size() > 0) {
                        newcell.addDimension((IDimension) oldcell.getDimensions().get(0));
                    }
                }
            }
            if (row != 0) {
                Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
                entryrowtype = entryRowTypeCell != null && entryRowTypeCell.getValue() != null ? entryRowTypeCell.getValue().toString() : "";

                // Rows whose row type starts with "=" keep the white background, as do rows whose
                // entry source is 2, 4 or 6.
                if(entryrowtype != null && entryrowtype.startsWith("=")){
                    continue;
                }
                Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));
                entrysource = entrySourceCell != null && entrySourceCell.getValue() != null ? entrySourceCell.getValue().toString() : "";
                if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals((entrysource))) {
                    continue;
                }
                // Row type "1" and row type "2" each get their own highlight colour. Other rows
                // are greyed only on a link page.
                if ("1".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
                } else if ("2".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
                } else if (isLinkPage()) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
                }
            }
        }
        cacheSpreadModel(getSpreadModel());
        cacheTrueOrFalseFlag("close_window", false);
        // The page cache records that a sort has run, and close_window is reset to false.
        getPageCache().put("sortFlag", "1");
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
        // The client gets colours and values first. Styles, borders, locks and permission styles
        // are applied after them.
        refreshSheetStyle();
        SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
        loadSpreadTableDataAndLockCol();
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,
                sheet.getMaxColumnCount() + 1, "#C0C0C0");
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        refreshSheetPermStyle();
    }

    /**
     * 根据字段分组
     *
     * @param groupIndex
     * @param entityIndex
     * @return
     */
    private LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
        int rowCount = 0;
        for (int i = 1; i < sheetTable.size(); i++) {
            List<Integer> list = new ArrayList<>(sheetTable.size());
            Cell groupCell = sheetTable.get(i).get(groupIndex);
            Cell entityCell = sheetTable.get(i).get(entityIndex);
            String groupName = "";
            String entity = "";
            boolean flag = false;
            if (groupCell != null && entityCell != null) {
                // Group and entity cell values are cast to String, so these columns must hold
                // string values.
                groupName = (String) groupCell.getValue();
                entity = (String) entityCell.getValue();
            } else if (groupCell == null && entityCell == null) {
                groupName = null;
                entity = null;
            } else if (groupCell == null && entityCell != null) {
                entity = (String) entityCell.getValue();
                groupName = null;
            } else {
                groupName = null;
                entity = null;
            }
            // A group is a run of consecutive rows with the same group number and the same entity
            // emptiness. For example, rows 1-3 in group "A" with an entity and row 4 in "A"
            // without one give the keys "A1_false" [1,2,3] and "A4_true" [4].
            flag = entity == null ? true : false;
            if (!list.contains(i)) {
                list.add(i);
            }
            for (int j = i + 1; j < sheetTable.size(); j++) {
                Cell groupCell1 = sheetTable.get(j).get(groupIndex);
                Cell entityCell1 = sheetTable.get(j).get(entityIndex);
                if (groupCell1 != null && entityCell1 != null) {
                    if (groupName != null && groupName.equals(groupCell1.getValue())) {
                        //分录组号相等,判断分录合并与不合并
                        if (flag == (entityCell1.getValue() == null ? true : false)) {
                            if (!list.contains(j)) {
                                list.add(j);
                                rowCount = j + 1;
                            }
                        } else {
                            j--;
                            // Stepping back one row and setting i to it means the outer loop's i++
                            // resumes at the row that broke the run, so every row starts or joins
                            // exactly one group. For example, with i=1 and a mismatch at j=4, i
                            // becomes 3 and the next group starts at row 4.
                            i = j;
                            break;
                        }
                    } else {
                        if (flag == (entityCell1.getValue() == null ? true : false) && groupName == null && groupCell1.getValue() == null ) {
                            if (!list.contains(j)){
                                list.add(j);
                                rowCount = j + 1;
                            }
                        } else {
                            j--;
                            i = j;
                            break;
                        }
                    }
                } else if (groupCell1 == null && entityCell1 == null) {
                    if (groupName == null && entity == null) {
                        if (!list.contains(j)){
                            list.add(j);
                            rowCount = j + 1;
                        }
                    } else {
                        j--;
                        i = j;
                        break;
                    }
                } else if (groupCell1 == null && entityCell1 != null) {
                    if (groupName == null) {
                        if (flag == (entityCell1.getValue() == null ? true : false)) {
                            if (!list.contains(j)){
                                list.add(j);
                                rowCount = j + 1;
                            }
                        } else {
                            j--;
                            i = j;
                            break;
                        }
                    } else {
                        j--;
                        i = j;
                        break;
                    }
                } else {
                    if (groupName == null && flag){
                        if (!list.contains(j)){
                            list.add(j);
                            rowCount = j + 1;
                        }
                    }else{
                        j--;
                        i = j;
                        break;
                    }
                }
            }

            if (groupName == null) {
                // The starting row index is added to every key so that separate runs with the same
                // group number, or with no group number, stay apart. The LinkedHashMap keeps the
                // runs in their sheet order.
                groupName = "null" + i;
            } else {
                groupName += i + "_" + flag;
            }

            if (groupMap.containsKey(groupName)) {
                List<Integer> tempList = groupMap.get(groupName);
                tempList.addAll(list);
                groupMap.put(groupName, tempList);
            } else {
                groupMap.put(groupName, list);
            }
            // rowCount is the last row added plus one. Once the last sheet row has been grouped,
            // no later start row needs scanning.
            if (rowCount == sheetTable.size()) {
                return groupMap;
            }
        }
        return groupMap;
    }

    /**
     * 根据借贷字段先借后贷or先贷后借排序
     *
     * @param flag ：true:先借后贷;false:先贷后借
     * @return
     */
    private List<Integer> getSortDc(boolean flag) {
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        int debitIndex = 0;
        int creditIndex = 0;
        int groupIndex = 0;
        int entityIndex = 0;
        List<Cell> cells = sheetTable.get(0);
        // Columns are found through the header's "entitysign" user object. A sign that is missing
        // leaves its index at 0, the first column.
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).getUserObject("entitysign") != null) {
                String entitysign = cells.get(i).getUserObject("entitysign").toString();
                switch (entitysign) {
                    case "debit":
                        debitIndex = i;
                        break;
                    case "credit":
                        creditIndex = i;
                        break;
                    case "groupnum":
                        groupIndex = i;
                        break;
                    case "bcm_entitymembertree":
                        entityIndex = i;
                        break;
                }
            }
        }
        List<Integer> sortList = new ArrayList<>(sheetTable.size());
        //1、先按分录组号排序
        LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
        // Groups keep their sheet order, and the debit/credit split only reorders rows within a
        // group. The result holds data-row indices, which start at 1.
        for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
            List<Integer> debitList = new ArrayList<>(sheetTable.size());
            List<Integer> creditList = new ArrayList<>(sheetTable.size());
            List<Integer> valueList = entry.getValue();
            //2、再按借贷字段排序
            for (Integer value : valueList) {
                Cell dcCell = sheetTable.get(value).get(debitIndex);
                Cell cdCell = sheetTable.get(value).get(creditIndex);
                // A row with neither a debit nor a credit cell goes to whichever side is placed
                // first. Otherwise a row counts as debit only when its debit cell holds a value,
                // and any other row counts as credit.
                if (null == dcCell && null == cdCell) {
                    if (flag) {
                        debitList.add(value);
                    } else {
                        creditList.add(value);
                    }
                } else {
                    if (dcCell == null) {
                        creditList.add(value);
                    } else {
                        if (null == dcCell.getValue()) {
                            creditList.add(value);
                        } else {
                            debitList.add(value);
                        }
                    }
                }
            }
            if (flag) {
                sortList.addAll(debitList);
                sortList.addAll(creditList);
            } else {
                sortList.addAll(creditList);
                sortList.addAll(debitList);
            }
        }
        return sortList;
    }



    /**
     * 页面布局设置
     */
    private void openDimSettingPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        AdjustModel adjustModel = getAdjustModel();
        for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
            // The merge-node entry is given the model's merge id as its member before the model is
            // serialized for the layout form.
            if ("bcm_mergenode".equals(cd.getNumber())) {
                Member member = new Member();
                member.setId(adjustModel.getMergeId());
                cd.setMember(member);
            }
        }
        param.setCaption(ResManager.loadKDString("页面布局","RptAdjustOffsetPlugin_22", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "dim_setting");
        param.setCloseCallBack(closeCallBack);
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
        param.setCustomParam("periodId", getAdjustModel().getPeriodId());
        // This expects a year member matching the model's year id. The form gets that member's
        // number, not its id.
        param.setCustomParam("yearNum", year.getString("number"));
        param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", adjustModel.getMergeId());
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        String openType = (String)getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 分录查询
     */
    private void openShareSearchPage() {
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    /**
     * 共享设置
     */
    private void openShareSettingPage() {
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        // Sharing is offered only for audited documents; any other status shows a tip instead.
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Map<String, Object> formParameter;
            Object[] primaryKeyValues;

            // 基于调整单分出
            primaryKeyValues = new Object[] {adjustModel.getId()};
            long modelId = getModelId();

            formParameter = prepareProperty(primaryKeyValues, modelId);
            showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。",
                    "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 准备共享属性
     *
     * @param primaryKeyValues
     * @param modelId
     * @return
     */
    private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
        Map<String, Long> commonDim = Maps.newHashMap();
        //公共属性
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // commonDim holds member ids, while customData holds the scenario, period and year numbers
        // together with the period id.
        commonDim.put("model", dataEntity.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
        commonDim.put("scenario", scenarioDyn.getLong("id"));
        DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
        commonDim.put("year", yearDyn.getLong("id"));
        DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDyn.getLong("id");
        commonDim.put("period", periodId);

        //公共数据
        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId", periodId);
        customData.put("scenarioNum", scenarioDyn.getString("number"));
        customData.put("periodNum", periodDyn.getString("number"));
        customData.put("yearNum", yearDyn.getString("number"));

        //定义参数
        Map<String, Object> formParameter = Maps.newHashMap();
        formParameter.put("commonDim", commonDim);
        formParameter.put("customData", customData);
        // The primary keys are passed as a set, so duplicate ids collapse.
        formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
        formParameter.put("model", modelId);
        return formParameter;
    }
    
    /**
     * 复制来源的单据不允许操作
     * @return
     */
    @Override
    public boolean getOperationPerm(){
        // Documents copied from another are denied regardless of what the parent allows.
        return !isCopyFrom() && super.getOperationPerm();
    }
}
