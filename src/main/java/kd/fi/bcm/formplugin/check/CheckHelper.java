package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckLayoutEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class CheckHelper {

    /**
     * Receives the IOException from building the export file; the user sees no message in that
     * case.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckHelper.class);

    /**
     * Labels for the first export header row, one per column for all 17 columns; the empty strings
     * at indexes 5, 6, 8 and 9 sit under the merged regions 4–6 and 7–9, so only the label at 4
     * and at 7 shows.
     */
    private String[] row_first = {ResManager.loadKDString("对账模板", "CheckHelper_4", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("合并节点", "CheckHelper_18", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本方单位", "CheckHelper_2", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对方单位", "CheckHelper_3", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本方金额",  "CheckHelper_5", "fi-bcm-formplugin", new Object[0]), "",
            "", ResManager.loadKDString("对方金额", "CheckHelper_6", "fi-bcm-formplugin", new Object[0]),
            "", "", ResManager.loadKDString("对账差异", "CheckHelper_7", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("调整抵销分录","CheckHelper_13", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("差异处理方式", "CheckHelper_14", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("状态", "CheckHelper_15", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("是否自动", "CheckHelper_19", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("最后修改人", "CheckHelper_16", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("最后修改时间", "CheckHelper_17", "fi-bcm-formplugin", new Object[0])
    };
    /**
     * Labels for the second export header row, again 17 entries: sub-captions under the own-side
     * (4–6) and other-side (7–9) amount groups and under columns 2, 3 and 10, and blanks for
     * columns 0, 1 and 11–16, which are merged down from the first row.
     */
    private String[] row_second = {"", "", ResManager.loadKDString("(组织/我方组织)", "CheckHelper_8", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("(往来组织)", "CheckHelper_9", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本位币(EC)", "CheckHelper_10", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("折算路径", "CheckHelper_11", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本位币(EC)", "CheckHelper_10", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("折算路径", "CheckHelper_11", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            "", "", "", "", "", ""};

    /**
     * Writes one sheet row per record, then a totals row, and sends the workbook to the client as
     * a download action. The cell for column n is read from field index n of the record, so the
     * record's selected fields must be in the same order as the 17 header columns. showstyle picks
     * how template and organisation columns render: "name", "number", or any other value for
     * "number|name". createType decides whether columns 11–14 are hidden.
     */
    public void exportBillList(IClientViewProxy clientViewProxy, DynamicObjectCollection recordList, String showstyle, String createType) {

        String fileName = ResManager.loadKDString("对账数据.xls", "CheckHelper_0", "fi-bcm-formplugin", new Object[0]);

        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");

        // buildTableHeader fills rows 0 and 1 and returns 2, so data rows start at index 2; it
        // gets its own style instance because it adds a grey fill that data cells must not share.
        int rowNum = buildTableHeader(sheet, getCellStyle(wb));

        // 创建样式
        CellStyle cellCenterStyle = getCellStyle(wb);

        // Running totals for the five amount columns (4, 6, 7, 9, 10), summed from the already
        // rounded cell values so the totals row matches what the sheet shows.
        BigDecimal myECMoney = BigDecimal.ZERO;

        BigDecimal myCVTMoney = BigDecimal.ZERO;

        BigDecimal opECMoney = BigDecimal.ZERO;

        BigDecimal opCVTMoney = BigDecimal.ZERO;

        BigDecimal cvtDIFMoney = BigDecimal.ZERO;
        // 换行主逻辑-每循环一次换一行
        for (DynamicObject rec : recordList) {
            // The post-increment leaves rowNum on the first free row after the loop; buildBottom
            // writes the totals row exactly there.
            Row tempRow = sheet.createRow(rowNum++);
            // Row height is given in twentieths of a point, so 20 * 15 = 300 means 15 points.
            tempRow.setHeight((short) (20 * 15));
            // 换列主逻辑-每循环一次换一列
            for (int colNum = 0; colNum < 17; colNum++) {
                // 当前行的当前列
                Cell tempCell = tempRow.createCell(colNum);
                // 赋予居中样式
                tempCell.setCellStyle(cellCenterStyle);
                // Columns 5 and 8 (conversion path) and 11 and 15 have no case and fall to the
                // default, which writes the field as plain text.
                switch (colNum) {
                    case 0:
                        // With showstyle "name" the cell gets only the name, with "number" only
                        // the number, and any other value, including null, gives "number|name",
                        // for example "T01|Sales check".
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("checktmpl.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("checktmpl.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("checktmpl.number") + "|" + rec.getString("checktmpl.name"));
                        }

                        break;
                    case 1:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("entity.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("entity.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("entity.number") + "|" + rec.getString("entity.name"));
                        }

                        break;
                    case 2:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("myentity.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("myentity.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("myentity.number") + "|" + rec.getString("myentity.name"));
                        }

                        break;
                    case 3:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("oppositeentity.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("oppositeentity.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("oppositeentity.number") + "|" + rec.getString("oppositeentity.name"));
                        }
                        break;
                    case 4:
                        // Amounts are rounded to two places with HALF_UP before being shown and
                        // summed, for example 12.345 becomes 12.35 and 7.1 becomes 7.10; the cell
                        // holds the text form, not a numeric value.
                        BigDecimal b3 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b3.toString());
                        myECMoney = myECMoney.add(b3);
                        break;

                    case 6:
                        BigDecimal b6 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b6.toString());
                        myCVTMoney = myCVTMoney.add(b6);
                        break;
                    case 7:
                        BigDecimal b7 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b7.toString());
                        opECMoney = opECMoney.add(b7);
                        break;
                    case 9:
                        BigDecimal b10 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b10.toString());
                        opCVTMoney = opCVTMoney.add(b10);
                        break;
                    case 10:
                        BigDecimal b11 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b11.toString());
                        cvtDIFMoney = cvtDIFMoney.add(b11);
                        break;
                    case 12:
                        // diffmode
                        tempCell.setCellValue(DiffModeEnum.getEnumName(rec.getInt(colNum)));
                        break;
                    // Only the status value 2 is shown as confirmed; every other value, including
                    // 1 or 0, is shown as unconfirmed.
                    case 13:
                        if (2 == rec.getInt(colNum)) {
                            tempCell.setCellValue(CheckStatusEnum.CONFIRMED.getName());
                        } else {
                            tempCell.setCellValue(CheckStatusEnum.UNCONFIRM.getName());
                        }
                        break;
                    case 14:
                        // The stored auto flag is looked up by its string value; when no enum
                        // entry matches, the cell is left blank rather than showing the raw value.
                        String st = rec.getString(colNum);
                        CheckSumStatusEnum aotuStauts = CheckSumStatusEnum.getEnumByValue(st);
                        if (aotuStauts != null) {
                            tempCell.setCellValue(aotuStauts.getName());
                        }
                        break;
                    case 16:
                        // Column 16 holds the last modify time, formatted to text by
                        // DateTimeUtils.
                        Date date = rec.getDate(colNum);
                        tempCell.setCellValue(DateTimeUtils.format(date));
                        break;
                    default:
                        tempCell.setCellValue(rec.getString(colNum));
                        break;
                }
            }
        }

        //合计行
        buildBottom(sheet, getCellStyle(wb), rowNum, myECMoney, myCVTMoney, opECMoney, opCVTMoney, cvtDIFMoney);

        // For check-create exports the adjustment entry, difference mode, status and auto columns
        // (11–14) are hidden, not removed, so their data is still in the file.
        if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            sheet.setColumnHidden(11, true);
            sheet.setColumnHidden(12, true);
            sheet.setColumnHidden(13, true);
            sheet.setColumnHidden(14, true);
        }
        try {
            // ExportUtil.writeFile turns the workbook into something the client's "download"
            // action can fetch; when it throws IOException the error is only logged.
            clientViewProxy.addAction("download", ExportUtil.writeFile(wb, fileName));
        } catch (IOException e) {
            logger.error(e);
        }

    }

    /**
     * Builds a fresh centred, locked, non-wrapping style with thin borders on all four sides; the
     * header, data and totals rows each call it once and then change their own copy.
     */
    private static CellStyle getCellStyle(HSSFWorkbook wb) {
        // 创建样式
        CellStyle cellCenterStyle = wb.createCellStyle();
        // 水平居中
        cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        // 垂直居中
        cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellCenterStyle.setLocked(true);
        cellCenterStyle.setWrapText(false);

        cellCenterStyle.setBorderBottom(BorderStyle.THIN);
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);
        cellCenterStyle.setBorderTop(BorderStyle.THIN);
        cellCenterStyle.setBorderRight(BorderStyle.THIN);

        return cellCenterStyle;
    }


    /**
     * Writes the totals row at rowNum: a total label in column 0 and the five sums in columns 4,
     * 6, 7, 9 and 10, with the other cells styled but empty. The sums keep scale 2, so 10.20 +
     * 15.50 shows "25.70"; with no records the starting BigDecimal.ZERO has scale 0 and the cells
     * show "0".
     */
    private static void buildBottom(Sheet sheet, CellStyle cellCenterStyle, int rowNum, BigDecimal myECMoney, BigDecimal myCVTMoney, BigDecimal opECMoney, BigDecimal opCVTMoney, BigDecimal cvtDIFMoney) {

        // The passed style is changed in place to a solid grey fill, which is why the caller hands
        // in a style made only for this row.
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());


        Row bottomRow = sheet.createRow(rowNum);
        bottomRow.setHeight((short) (20 * 15));
        // 换列主逻辑-每循环一次换一列
        for (int colNum = 0; colNum < 17; colNum++) {
            // 当前行的当前列
            Cell tempCell = bottomRow.createCell(colNum);
            // 赋予居中样式
            tempCell.setCellStyle(cellCenterStyle);
            switch (colNum) {

                case 0:
                    tempCell.setCellValue(ResManager.loadKDString("合计", "CheckHelper_1", "fi-bcm-formplugin", new Object[0]));
                    break;

                case 4:
                    tempCell.setCellValue(myECMoney.toString());
                    break;

                case 6:
                    tempCell.setCellValue(myCVTMoney.toString());
                    break;
                case 7:
                    tempCell.setCellValue(opECMoney.toString());
                    break;
                case 9:
                    tempCell.setCellValue(opCVTMoney.toString());
                    break;
                case 10:
                    tempCell.setCellValue(cvtDIFMoney.toString());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Builds the two header rows and returns the next free row index, which is always 2. Columns
     * 0, 1 and 11–16 are merged across both rows; the amount groups 4–6 and 7–9 are merged only in
     * the first row, so the second row's sub-captions stay visible under them.
     */
    private int buildTableHeader(Sheet sheet, CellStyle cellCenterStyle) {
        int rowNum = 0;
        // 创建行，row_first对应Excel的行
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());

        // Sets all 17 column widths to 6000, in units of 1/256 of a character, which is about 23
        // characters each.
        for (int i = 0; i < 17; i++) {
            sheet.setColumnWidth(i, 100 * 60);
        }
        Row r1 = sheet.createRow(rowNum++);
        // 25 * 20 = 500 twentieths of a point, so the first header row is 25 points tall; the
        // second row gets 20 * 20 = 20 points.
        r1.setHeight((short) (25 * 20));
        // Cell属于Row，创建单元格
        for (int i = 0; i < row_first.length; i++) {
            Cell tempCell = r1.createCell(i);
            // 设置单元格样式
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(row_first[i]);
        }

        // 相同内容的表格合并
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 4, 6));
        // Columns 2, 3 and 10 are left unmerged so row_second can place a sub-caption under them;
        // the 0,0,4,6 region above merges the own-side amount group.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 7, 9));
        // From here on each region covers rows 0–1 of a single column, so those labels span both
        // header rows.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 11, 11));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 12, 12));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 13, 13));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 14, 14));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 15, 15));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 16, 16));
        // 创建行，row_second对应Excel的行
        Row r2 = sheet.createRow(rowNum++);
        r2.setHeight((short) (20 * 20));
        // Cell属于Row，创建单元格
        for (int i = 0; i < row_second.length; i++) {
            Cell tempCell = r2.createCell(i);
            // 设置单元格样式
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(row_second[i]);
        }
        // Data rows start at this index; exportBillList relies on it being the row after the
        // second header row.
        return rowNum;
    }


    /**
     * Finds the adjustment linked to the given check record and opens it in the adjustment entry
     * form in a new main tab in edit mode. The link goes through bcm_linkadjust_mapping rows whose
     * linkid holds the record's entry ids. A KDBizException is thrown when no mapping row matches
     * or the linked adjustment cannot be loaded.
     */
    public static void openAdjustPage(Long modelId, Long checkRecordId, AbstractFormPlugin plugin) {
        // Collects the ids of the record's entries, because mapping rows are keyed by entry id in
        // linkid, not by the record id.
        Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id",
                new QFilter[]{new QFilter("id", "=", checkRecordId)}).stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
        // Only mapping rows for this model and the check-record business type count; elim.id
        // points to the adjustment and elimentry.groupnum is passed on to the form.
        DynamicObject mapping = QueryServiceHelper.queryOne("bcm_linkadjust_mapping", "id,elim.id,linkid,elimentry.groupnum",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("linkid", "in", checkEntryIds)});

        if (mapping == null) {
            throw new KDBizException(ResManager.loadKDString("选中分录已经不存在", "CheckBalanceProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        // The adjustment is loaded from the cache by the id taken from the mapping, using the
        // bcm_rptadjust entity type.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(mapping.getLong("elim.id"), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));

        if(dy == null) {
            throw new KDBizException(ResManager.loadKDString("选中分录已经不存在", "CheckBalanceProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }

        String sProcess = dy.getString("process");
        // The process code of the adjustment decides the opentype parameter of the form; see
        // getOpenTypeByProcess.
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");

        // The model id is passed under both KEY_MODEL_ID and model.
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", modelId);
        param.setCustomParam("process", sProcess);
        param.setCustomParam("groupnum", mapping.getString("elimentry.groupnum"));
        AdjustModel adjust = null;

        // The loaded adjustment is copied into an AdjustModel, and that model is what the form
        // receives through the serialized parameter below.
        AdjustModel am = new AdjustModel();
        am.loadDynaObj2Model(dy);
        // Dimension members are filled in only when the adjustment carries a nonzero check record
        // id.
        if(0!=am.getCheckrecordId()){
            setCheckrecordInfo(am, plugin);
        }
        adjust = am;


        // The highest group index of the adjustment is looked up by its id and passed to the form.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);
        // The model is handed over as serialized bytes, so the opened form works on its own copy
        // rather than on this instance.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        plugin.getView().showForm(param);

    }

    /**
     * Fills the dimension members an adjustment built from a check record needs before it is
     * shown. When either the spread or the common dimension list is empty, both are first rebuilt
     * through fillBack2AdjustModel. Then the Process entry always gets the member matching the
     * adjustment's process, and the Currency entry gets the merge node's currency for the year and
     * period only when it has no member yet. Finally two flags mark the model as view-only and as
     * excluding linkage.
     */
    private static void setCheckrecordInfo(AdjustModel am, AbstractFormPlugin plugin) {
        if(am.getSpreadDimensionEntries().size() == 0 || am.getCommDimensionEntries().size() == 0) {
            AdjustModelUtil.fillBack2AdjustModel(plugin, am);
        }
        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        for(CommDimensionEntry entry : commDimensionEntries) {
            // The process member is looked up by number in the process member tree and copied into
            // a new Member with id, name and number.
            if("Process".equals(entry.getDimension().getNumber())){
                DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(),am.getProcess(),
                        "bcm_processmembertree");
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            }else if("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                // The currency comes from the organisation currency of the merge node for the
                // adjustment's year and period, then is matched by number to this model's currency
                // member tree.
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(am.getMergeId()),
                        Long.valueOf(am.getYearId()), Long.valueOf(am.getPeriodId()));
                DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
                Member member = new Member();
                member.setId(currencyDim.getLong("id"));
                member.setName(currencyDim.getString("name"));
                member.setNumber(currencyDim.getString("number"));
                entry.setMember(member);
            }
        }
        // These flags travel inside the model; the form reads them after the model is
        // deserialized.
        am.put("isAdjustOnlyView","true");
        am.put("isIncludeLinkage", "false");
    }

    /**
     * Maps a process code to the form open type, ignoring case: IRpt, CS, DADJ and DEJE give
     * "rpt", ADJ gives "adjust", and any other code gives "elim". A null code throws
     * NullPointerException, because equalsIgnoreCase is called on it.
     */
    private static String getOpenTypeByProcess(String sProcess) {
        String opentype = "";
        if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")
                || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
            opentype = "rpt";
        } else if (sProcess.equalsIgnoreCase("ADJ")) {
            opentype = "adjust";
        } else {
            opentype = "elim";
        }
        return opentype;
    }


    /**
     * Returns the ordered column map for the check list of a model. The layout is searched in this
     * order: the current user's own layout, then the shared default stored under user 0, then a
     * default created by insertionUsing and read back. If none is found even then, an empty map is
     * returned. Only rows flagged isshow are kept, in ascending sortorder, and their column signs
     * are passed on with the layout's iscompany mode.
     */
    public static Map<Integer, Pair<String, String>> getColumnConfig(Long modelId, String createType) {
        DynamicObject dimensionDyn = queryCheckLayout(modelId, LongUtil.toLong(RequestContext.get().getUserId()));

        if (dimensionDyn == null) {
            dimensionDyn = queryCheckLayout(modelId, 0L);
        }
        if (dimensionDyn == null) {
            // insertionUsing saves a new user-0 layout, so later calls find it in the second
            // lookup instead of creating it again.
            insertionUsing(modelId);
            dimensionDyn = queryCheckLayout(modelId, 0L);
        }
        if (dimensionDyn == null) {
            return new HashMap<>();
        }

        DynamicObjectCollection entryentity = dimensionDyn.getDynamicObjectCollection("entryentity");

        // Hidden rows are dropped before sorting, so sortorder gaps left by hidden rows do not
        // matter; equal sortorder values keep their stored order because the stream sort is
        // stable.
        List<String> sortedColumnList = entryentity.stream()
                .filter(e -> e.getBoolean("isshow"))
                .sorted(Comparator.comparing(e -> e.getInt("sortorder")))
                .map(e -> e.getString("columnnumber"))
                .collect(Collectors.toList());

        return getColumnConfigBySortedSign(sortedColumnList, modelId, createType, dimensionDyn.getString("iscompany"));


    }

    /**
     * Loads the layout for one model and one user id, where 0 means the shared default, with its
     * entry rows (column sign, visibility, sort order) and the iscompany mode flag.
     */
    private static DynamicObject queryCheckLayout(Long modelId, Long userId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("user", "=", userId));
        return BusinessDataServiceHelper.loadSingle("bcm_checktmpllayout", "iscompany,entryentity,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder",
                qf.toArray());
    }

    /**
     * Uses the same user-then-default lookup as getColumnConfig but never creates a layout. MULTI
     * is returned only when a layout is found and its iscompany equals the MULTI value; in every
     * other case, including no layout at all, the result is USING.
     */
    public static CheckLayoutEnum getCheckLayout(Long modelId) {
        DynamicObject layout = queryCheckLayout(modelId, LongUtil.toLong(RequestContext.get().getUserId()));

        if (layout == null) {
            layout = queryCheckLayout(modelId, 0L);
        }
        if (layout != null && CheckLayoutEnum.MULTI.value.equals(layout.getString("iscompany"))) {
            return CheckLayoutEnum.MULTI;
        }
        return CheckLayoutEnum.USING;
    }

    /**
     * Turns the visible column signs into a map from column index (0, 1, 2 … in insertion order)
     * to a pair of field sign and caption. In MULTI mode each sign becomes one column, except the
     * two debit/credit amount signs, which each expand to two columns. In the other mode the
     * per-side fields are repeated as "my_" and "op_" columns around the account column. In both
     * modes check-create drops the columns listed in createTypeColumn.
     */
    public static Map<Integer, Pair<String, String>> getColumnConfigBySortedSign(List<String> sortedColumnList, Long modelId, String createType, String multiLine) {
        // Adjustment-related columns (adjustment number, auto flag, status and elimination
        // amounts) that are left out when createType is check-create.
        List<String> createTypeColumn = Arrays.asList(new String[]{"adjustnumber","isautoelim","status","entryelimmoney","entryelimdcmoney"});
        QFilter query = new QFilter("model","=",modelId);
        QFilter query2 = new QFilter("issysdimension","=","0");
        // Non-system dimensions of the model, sorted by fieldmapped; their names become the
        // captions of the entrydim columns through dimMap.
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{query,query2}, "fieldmapped");

        // Keys are "entry" + fieldmapped, the same form as the column signs. Collectors.toMap
        // needs the keys to be distinct: a repeated fieldmapped value throws
        // IllegalStateException.
        Map<String, String> dimMap = dimensionCollection.stream()
                .collect(Collectors.toMap(e -> "entry" + e.getString("fieldmapped"), e -> e.getString("name")));

        // A LinkedHashMap keeps the keys in the order they are added, so iterating the result
        // gives the columns left to right.
        Map<Integer, Pair<String, String>> columnConfig = new LinkedHashMap<>();
        int index = 0;
        if(CheckLayoutEnum.MULTI.value.equals(multiLine)) {
            for (String sign : sortedColumnList) {
                if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType) && createTypeColumn.contains(sign)) {
                    continue;
                }

                // A debit/credit check amount becomes two columns with the fixed field signs
                // entrycredit and entrydebit; the stored sign itself never appears as a column.
                if("entrydccvtmoney".equals(sign)) {
                    columnConfig.put(index++,
                            Pair.onePair("entrycredit", ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++,
                            Pair.onePair("entrydebit",  ResManager.loadKDString("贷方",  "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                }else if("entryelimdcmoney".equals(sign)){
                    // The debit/credit elimination amount likewise becomes two columns,
                    // entrydebelimval and entrycreelimval.
                    columnConfig.put(index++,
                            Pair.onePair("entrydebelimval", ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++,
                            Pair.onePair("entrycreelimval", ResManager.loadKDString("贷方",   "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                }else{
                    columnConfig.put(index++, Pair.onePair(sign, getColumnNameByColumnSign(sign, dimMap)));
                }
            }
        }else{
            // Fields shown once for the own side and once for the other side; check-create leaves
            // out the two elimination amounts.
            List<String> entryColumn;
            if(CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
                entryColumn = Arrays.asList(new String[]{"entryaccount", "entryaudittrail", "entrychangetype", "entrydim1","entrydim2","entrydim3","entrydim4","entrydim5","entrydim6","entryecmoney",
                        "entrycvtpath", "entryocmoney", "entrycvtmoney","entrydccvtmoney"});
            }else{
                entryColumn = Arrays.asList(new String[]{"entryaccount", "entryaudittrail", "entrychangetype", "entrydim1","entrydim2","entrydim3","entrydim4","entrydim5","entrydim6","entryecmoney",
                        "entrycvtpath", "entryocmoney", "entrycvtmoney","entrydccvtmoney","entryelimmoney","entryelimdcmoney"});
            }
            // Keeps the per-side fields in the user's sort order; this list is the template
            // repeated for both sides.
            List<String> entryList = sortedColumnList.stream()
                    .filter(e -> entryColumn.contains(e))
                    .collect(Collectors.toList());


            List<String> resultList = new ArrayList<>(16);

            // Fields are inserted as a block when entryaccount is reached. Example: sorted
            // [checktmpl, myentity, oppositeentity, entryaccount, entryecmoney, cvtdifmoney] gives
            // [checktmpl, myentity, oppositeentity, my_entryaccount, my_entryecmoney,
            // op_entryaccount, op_entryecmoney, cvtdifmoney]. If entryaccount is not visible, no
            // per-side columns appear at all.
            for (String sign : sortedColumnList) {
                if("entryaccount".equals(sign)) {
                    resultList.addAll(entryList.stream().map(e -> "my_" + e).collect(Collectors.toList()));
                    // When the other-side organisation sorts after the account, it is placed
                    // between the two sides, so [myentity, entryaccount, oppositeentity] gives
                    // [myentity, my_entryaccount, oppositeentity, op_entryaccount]; the later
                    // oppositeentity sign is then skipped because resultList already holds it.
                    if (sortedColumnList.indexOf("oppositeentity") > sortedColumnList.indexOf("entryaccount")) {
                        resultList.add("oppositeentity");
                    }
                    resultList.addAll(entryList.stream().map(e -> "op_" + e).collect(Collectors.toList()));
                }else if(!entryColumn.contains(sign) &&!resultList.contains(sign)){
                    // Non-per-side signs are added in sort order unless check-create excludes
                    // them; a sign already added through the block above is not repeated.
                    if(!(CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType) && createTypeColumn.contains(sign))) {
                        resultList.add(sign);
                    }
                }
            }

            for(String sign :resultList){
                // The prefix before the first underscore is kept, so "my_entrydccvtmoney" expands
                // to "my_entrycredit" and "my_entrydebit".
                if(sign.contains("entrydccvtmoney")){
                    String prefix = sign.split("_")[0];
                    columnConfig.put(index++,
                            Pair.onePair(prefix + "_entrycredit", ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++,
                            Pair.onePair(prefix + "_entrydebit",  ResManager.loadKDString("贷方",  "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                }else if(sign.contains("entryelimdcmoney")){
                    String prefix = sign.split("_")[0];
                    columnConfig.put(index++,
                            Pair.onePair(prefix + "_entrydebelimval", ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++,
                            Pair.onePair(prefix + "_entrycreelimval", ResManager.loadKDString("贷方",   "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                }else{
                    columnConfig.put(index++, Pair.onePair(sign, getColumnNameByColumnSign(sign, dimMap)));
                }
            }
        }


        return columnConfig;

    }

    /**
     * Compares the model's original-currency setting with the shared default layout (user 0) to
     * see whether that layout has an entryocmoney row. It returns true when the setting is on and
     * the row is missing. It throws KDBizException when the setting is off but the row exists,
     * because turning the setting off is not allowed. In every other case it returns false.
     */
    public static boolean isNeedUpdateOCColum(Long modle) {
        QFBuilder qfs = new QFBuilder();
        qfs.add(new QFilter("model", "=", modle));
        qfs.add(new QFilter("user", "=", 0L));

        // The entry-level filter means a layout is found only if one of its rows has the
        // original-currency column sign.
        qfs.add(new QFilter("entryentity.columnnumber", "=", "entryocmoney"));

        DynamicObject dimensionDyn = BusinessDataServiceHelper.loadSingle("bcm_checktmpllayout", "entryentity.columnnumber",
                qfs.toArray());

        if(CheckHelper.isOpenOC(modle) && dimensionDyn==null){
            return true;
        }

        if(!CheckHelper.isOpenOC(modle) && dimensionDyn!=null){
            throw new KDBizException(ResManager.loadKDString("启用原币后，不允许关闭，请检查配置。", "CheckHelper_OC_10", "fi-bcm-formplugin", new Object[0]));
        }

        return false;
    }



    /**
     * Creates and saves the shared default layout (user 0, USING mode) for a model. The audit
     * trail, change type and original-currency columns are added only when the model has that
     * dimension or setting. The custom dimension columns are inserted right after the last of the
     * account, audit trail and change type columns. Sort order runs 0, 1, 2 … across all rows in
     * the final order.
     */
    public static void insertionUsing(Long modle) {
        List<String> list1 = Lists.newArrayList("checktmpl", "entity", "myentity", "oppositeentity", "entryaccount");
        List<String> list2 = Lists.newArrayList("entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydccvtmoney","entryelimmoney", "entryelimdcmoney", "cvtdifmoney", "adjustnumber", "diffmode");
        List<String> list3 = Lists.newArrayList("isautoelim", "status", "modifier", "modifytime", "mark");
        // Ends up as the last dimension column present among entryaccount, entryaudittrail and
        // entrychangetype; the custom dimension columns follow it. Example, with an audit trail
        // and two custom dimensions: …, 4 entryaccount, 5 entryaudittrail, 6 and 7 the custom
        // columns, then 8 onward for the remaining columns.
        String customIndexSign = "entryaccount";
        if(MemberReader.isExistAuditTrailDimension(modle)){
            list1.add("entryaudittrail");
            customIndexSign="entryaudittrail";
        }

        if(MemberReader.isExistChangeTypeDimension(modle)){
            list1.add("entrychangetype");
            customIndexSign="entrychangetype";
        }

        // With original currency on, the original-currency amount goes after the dimension
        // columns, and the difference type and original-currency difference are appended to the
        // money group.
        if(CheckHelper.isOpenOC(modle)) {
            list1.add("entryocmoney");

            list2.add("difftype");
            list2.add("ocdiffmoney");
        }

        List<String> initList = Lists.newArrayList();
        initList.addAll(list1);
        initList.addAll(list2);
        initList.addAll(list3);

        // Codes collected from the model's check templates decide whether the audit trail and
        // custom dimension columns start visible.
        Set<Integer> checkConfigInfo = getCheckConfigInfo(modle);

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpllayout");
        dynamicObject.set("model", modle);
        dynamicObject.set("iscompany", CheckLayoutEnum.USING.value);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();

        Integer index = 0;
        for (String sign : initList) {
            DynamicObject dn = (DynamicObject) dynamicObjectType.createInstance();
            dn.set("columnnumber", sign);
            dn.set("isshow", isShowBySign(sign, checkConfigInfo));
            dn.set("sortorder", index++);
            entryentity.add(dn);

            // 自定义维度列插在该列之后
            if( customIndexSign.equals(sign)){
                // getCustom appends one row per custom dimension and returns the next free sort
                // index, so the rows after it continue the numbering without gaps.
                index = getCustom(entryentity, index, dynamicObjectType, modle, checkConfigInfo);
            }
        }

        dynamicObject.set("entryentity", entryentity);
        // User 0 marks this layout as the shared default that the lookups fall back to.
        dynamicObject.set("user", 0);
        SaveServiceHelper.save((new DynamicObject[] {dynamicObject}));
    }

    /**
     * Decides whether a column starts visible in a new default layout. The change type,
     * debit/credit check amount, both elimination amounts and the original-currency difference
     * start hidden. The audit trail starts visible only if some template config contains 7, and
     * "entrydimN" only if it contains N; for example "entrydim3" needs code 3. Every other sign
     * starts visible.
     */
    private static boolean isShowBySign(String sign, Set<Integer> checkConfigInfo) {
        if("entrychangetype".equals(sign)||"entrydccvtmoney".equals(sign)||"entryelimmoney".equals(sign)||"entryelimdcmoney".equals(sign)||"ocdiffmoney".equals(sign)){
            return false;
        }
        if("entryaudittrail".equals(sign)&&!checkConfigInfo.contains(7)){
            return false;
        }

        if(sign.contains("entrydim")){
            // The number after "entrydim" is parsed as an int; a non-numeric suffix would throw
            // NumberFormatException.
            int i = Integer.parseInt(sign.replace("entrydim", ""));
            if(!checkConfigInfo.contains(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one layout row per dimension that getSysDimension returns, using the sign "entry" +
     * fieldmapped and consecutive sort indexes starting at index. It returns the index after the
     * last row added.
     */
    private static Integer getCustom(List<DynamicObject> recDynaObj, Integer index, DynamicObjectType dynamicObjectType,
                                     Long modle,Set<Integer> checkConfigInfo) {
        for (DynamicObject e : getSysDimension(modle)) {
            DynamicObject dy = (DynamicObject) dynamicObjectType.createInstance();
            dy.set("columnnumber", "entry" + e.getString("fieldmapped"));
            dy.set("isshow", isShowBySign("entry" + e.getString("fieldmapped"), checkConfigInfo));
            dy.set("sortorder", index++);
            recDynaObj.add(dy);
        }
        return index;
    }

    /**
     * Returns the model's dimensions whose issysdimension flag is false, with id, name, number and
     * fieldmapped.
     */
    public static DynamicObjectCollection getSysDimension(Long modle) {
        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter qf = new QFilter("model", "=", modle);
        qf.and("issysdimension", "=", false);
        QFilter[] qfilter = new QFilter[] {qf};
        return QueryServiceHelper.query("bcm_dimension", selectFields, qfilter);
    }

    /**
     * Builds the union of the comma-separated codes in every template's checkconfig for the model,
     * skipping "0" and empty pieces, so "7,0,3" and "3" together give {3, 7}. A piece that is not
     * an integer throws NumberFormatException.
     */
    private static Set<Integer> getCheckConfigInfo(Long modelId) {
        DynamicObjectCollection checkTmpCollection =
                QueryServiceHelper.query("bcm_checktmpl", "id,name,checkconfig", new QFilter[] {new QFilter("model", "=", modelId)});
        Set<Integer> set = new HashSet<>(10);
        checkTmpCollection.forEach(e->{
            String o = e.getString("checkconfig");
            String[] split = o.split(",");
            Arrays.stream(split).forEach(p->{
                if(!"0".equals(p) && !"".equals(p)) {
                    Integer config = Integer.valueOf(p);
                    set.add(config);
                }
            });
        });
        Set<Integer> total = new HashSet<>(16);
        total.addAll(set);

        return total;
    }

    /**
     * Column signs whose captions get an own-side or other-side prefix when they appear as "my_…"
     * or "op_…" columns.
     */
    private static List<String> dimNums = Arrays.asList(new String[]{"entryaccount", "entryaudittrail", "entrychangetype","entrydim1","entrydim2","entrydim3","entrydim4","entrydim5","entrydim6"});

    /**
     * Maps a column sign to its localized caption. A "prefix_field" sign is split and only the
     * part after the first underscore is looked up, so "a_b_c" is read as "b". The entrydim signs
     * take their caption from dimMap. Unknown signs give "", and a null sign gives "" as well.
     */
    public static String getColumnNameByColumnSign(String sign, Map<String, String> dimMap) {
        String name = "";
        String prefix = "";
        if (sign != null) {
            if (sign.contains("_")) {
                prefix = sign.split("_")[0];
                sign = sign.split("_")[1];
            }

            switch (sign) {
                case "checktmpl":
                    name = ResManager.loadKDString("对账模板", "CheckHelper_22", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entity":
                    name = ResManager.loadKDString("合并节点", "CheckHelper_23", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "myentity":
                    name = ResManager.loadKDString("本方单位", "CheckHelper_24", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "oppositeentity":
                    name = ResManager.loadKDString("对方单位", "CheckHelper_25", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryaccount":
                    name =  ResManager.loadKDString("科目", "CheckHelper_26", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryaudittrail":
                    name = ResManager.loadKDString("审计线索","CheckHelper_27", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrychangetype":
                    name = ResManager.loadKDString("变动类型","CheckHelper_28", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryecmoney":
                    name = ResManager.loadKDString("本位币","CheckHelper_29", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrycvtpath":
                    name = ResManager.loadKDString("折算路径","CheckHelper_30", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrycvtmoney":
                    name = ResManager.loadKDString("金额式对账金额","CheckHelper_31", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydccvtmoney":
                    name = ResManager.loadKDString("借贷式对账金额", "CheckHelper_32", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryelimmoney":
                    name = ResManager.loadKDString("金额式抵销金额","CheckHelper_33", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryelimdcmoney":
                    name = ResManager.loadKDString("借贷式抵销金额", "CheckHelper_34", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "cvtdifmoney":
                    name = ResManager.loadKDString("对账差异","CheckHelper_35", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "adjustnumber":
                    name = ResManager.loadKDString("分录编码","CheckHelper_36", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "diffmode":
                    name = ResManager.loadKDString("处理方式","CheckHelper_37", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "isautoelim":
                    name = ResManager.loadKDString("是否自动","CheckHelper_38", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "status":
                    name = ResManager.loadKDString("状态","CheckHelper_39", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "modifier":
                    name = ResManager.loadKDString("修改人", "CheckHelper_40", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "modifytime":
                    name = ResManager.loadKDString("修改时间","CheckHelper_41", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "mark":
                    name = ResManager.loadKDString("备注","CheckHelper_42", "fi-bcm-formplugin", new Object[0]);
                    break;

                case "entryocmoney":
                    name = ResManager.loadKDString("原币金额","CheckHelper_46", "fi-bcm-formplugin", new Object[0]);
                    break;

                case "difftype":
                    name = ResManager.loadKDString("差异类型","CheckHelper_45", "fi-bcm-formplugin", new Object[0]);
                    break;

                case "ocdiffmoney":
                    name = ResManager.loadKDString("原币差异","CheckHelper_52", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydim1":
                case "entrydim2":
                case "entrydim3":
                case "entrydim4":
                case "entrydim5":
                case "entrydim6":
                    name = dimMap.get(sign);
                    break;
                default:
                    break;
            }
        }

        // The side prefix is added only for fields in dimNums: "op_entryaccount" becomes
        // other-side plus the account caption, while "my_entryecmoney" keeps the plain amount
        // caption. Any prefix other than "my" counts as the other side.
        if (!StringUtils.isEmpty(prefix) && dimNums.contains(sign)) {
            name = ("my".equals(prefix)?ResManager.loadKDString("本方","CheckHelper_50", "fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("对方", "CheckHelper_51", "fi-bcm-formplugin", new Object[0])) + name;
        }
        return name;
    }

    /**
     * Checks that every organisation on the selected records has its data period open, and then
     * that its entry period is open as well. On the first failing stage it shows a tip listing
     * those organisations and returns false. When none of the records exist any more, it throws
     * KDBizException.
     */
    public static boolean isStatusAllOpen(List<Long> ids, AbstractBaseFormPlugin plugin, Long modelId) {
        DynamicObjectCollection myentitys = QueryServiceHelper.query("bcm_checkrecord", "entity.number,scene.id,year.id,period.id",
                new QFilter[] {new QFilter("id", "in", ids)});
        if(CollectionUtils.isEmpty(myentitys)){
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新","CheckMainPagePlugin_27","fi-bcm-formplugin",new Object[0]));
        }
        // Scene, period and year come from the first record only, so every selected record is
        // checked against that one scene, year and period.
        Long scene = myentitys.get(0).getLong("scene.id");
        Long period = myentitys.get(0).getLong("period.id");
        Long year = myentitys.get(0).getLong("year.id");

        Set<String> orgNumSet = myentitys.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumSet, scene, year, period, "datastatus");

        Set<String> periodNoOpen = orgNumSet.stream().filter(e -> !periodStatusOpen.contains(e)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(periodNoOpen)) {
            plugin.getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s 组织没有开启数据期间，操作失败。", "CheckMainPagePlugin_25", "fi-bcm-formplugin", new Object[0]), Arrays.toString(periodNoOpen.toArray())));
            return false;
        }

        // Only organisations that passed the data-period check are tested for the entry-period
        // status.
        Set<String> entryStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, periodStatusOpen, scene, year, period, "entrystatus");
        Set<String> entryNoOpen = periodStatusOpen.stream().filter(e -> !entryStatusOpen.contains(e)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(entryNoOpen)) {
            plugin.getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s 组织没有开启调整分录期间，操作失败。", "CheckMainPagePlugin_26", "fi-bcm-formplugin", new Object[0]), Arrays.toString(entryNoOpen.toArray())));
            return false;
        }
        return true;
    }

    /**
     * Writes the two header rows of the check spread from the column map and returns a map from
     * field sign to column index. Row 1 gets a caption for each column. Row 0 gets either a
     * caption spanning both rows for single-level fields, or a group caption over organisation,
     * difference and currency groups. Finally rows 0–1 across all columns get borders, a
     * background colour and centring.
     */
    public static Map<String,Integer> buildTableHead(Long modelId, kd.fi.bcm.spread.domain.view.Sheet sheet, Map<Integer, Pair<String, String>> indexSignConfig, SpreadEasyInvoker spreadEasyInvoker) {
        Map<String,Integer> signIndexConfig = new LinkedHashMap<>(16);
        for (Map.Entry<Integer, Pair<String, String>> entry : indexSignConfig.entrySet()) {
            int columnIndex = entry.getKey();
            String colName = indexSignConfig.get(columnIndex).p2;

            // Matching uses contains, so the prefixed "my_entrycvtmoney" and "op_entrycvtmoney"
            // get the generic check-amount caption, and likewise for elimination amounts and the
            // two organisation columns.
            if (entry.getValue().p1.contains("entrycvtmoney")) {
                colName =  ResManager.loadKDString("对账金额", "CheckDetailPlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("entryelimmoney")) {
                colName =  ResManager.loadKDString("抵销金额", "CheckDetailPlugin_4", "fi-bcm-formplugin", new Object[0]);
            }else if(entry.getValue().p1.contains("myentity")){
                colName =  ResManager.loadKDString("组织/我方组织", "CheckDetailPlugin_5", "fi-bcm-formplugin", new Object[0]);
            }else if(entry.getValue().p1.contains("oppositeentity")){
                colName =  ResManager.loadKDString("往来组织", "CheckDetailPlugin_6", "fi-bcm-formplugin", new Object[0]);
            }

            spreadEasyInvoker.updataValue(1, columnIndex, colName);
            kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(1, columnIndex);
            // The column's (sign, caption) pair is stored on the row-1 cell under "key", so later
            // code can tell which field a header cell belongs to.
            cell.setUserObject("key", indexSignConfig.get(columnIndex));
            signIndexConfig.put(indexSignConfig.get(columnIndex).p1, columnIndex);
        }

        // Fields whose header is a single caption spanning both rows; the model's custom dimension
        // signs are added below.
        Set<String> header1 = Sets.newHashSet("checktmpl","entity","entryaccount","entryaudittrail","entrychangetype","adjustnumber","diffmode","difftype","status","modifier","modifytime","mark","isautoelim","ocdiffmoney");
        header1 = new HashSet<>(header1);
        QFilter query = new QFilter("model","=",modelId);
        QFilter query2 = new QFilter("issysdimension","=","0");
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{query,query2}, "fieldmapped");
        for (DynamicObject dynamicObject : dimensionCollection) {
            header1.add("entry"+dynamicObject.getString("fieldmapped"));
        }

        // Check-currency fields, collected so a "check currency" group caption can be put over
        // them; header3 holds the elimination-currency fields.
        Set<String> header2 = Sets.newHashSet("entryecmoney","entrycvtpath","entrycvtmoney","entrydebit","entrycredit","entryocmoney");
        Set<String> header3 = Sets.newHashSet("entryelimmoney","entrydebelimval","entrycreelimval");
        List<Integer> myCheckCurrencyCols = new ArrayList<>(16);
        List<Integer> myElimCurrencyCols = new ArrayList<>(16);
        List<Integer> oppCheckCurrencyCols = new ArrayList<>(16);
        List<Integer> oppElimCurrencyCols = new ArrayList<>(16);
        for (Map.Entry<String, Integer> entry: signIndexConfig.entrySet()) {
            String key = entry.getKey();
            // The side prefix is dropped before the lookups, so "my_entryaccount" is treated as
            // entryaccount.
            if(key.contains("_")){
                String[] s = key.split("_");
                key = s[1];
            }
            if (header1.contains(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), indexSignConfig.get(entry.getValue()).p2);
                // The caption moves to row 0 and the cell spans two rows and one column; the row-1
                // caption written earlier sits under this span.
                spreadEasyInvoker.setSpan(0, entry.getValue(),2,1);
            }else if("myentity".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("本方单位", "CheckDetailPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }else if("oppositeentity".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("对方单位", "CheckDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }else if("cvtdifmoney".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("对账差异", "CheckDetailPlugin_9", "fi-bcm-formplugin", new Object[0]));
                spreadEasyInvoker.updataValue(1, entry.getValue(), ResManager.loadKDString("对账金额", "CheckDetailPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            if (header2.contains(key)) {
                // Columns are sorted into own-side and other-side lists by the "op_" prefix; every
                // other key counts as own side.
                if(entry.getKey().startsWith("op_")){
                    oppCheckCurrencyCols.add(entry.getValue());
                }else {
                    myCheckCurrencyCols.add(entry.getValue());
                }
            }else if (header3.contains(key)) {
                if(entry.getKey().startsWith("op_")){
                    oppElimCurrencyCols.add(entry.getValue());
                }else {
                    myElimCurrencyCols.add(entry.getValue());
                }
            }
        }

        // With no other-side amount columns (the MULTI layout), plain group captions are used;
        // otherwise each side gets its own captions. A caption is written at the leftmost column
        // of its group and spanned only when the group's columns are contiguous.
        if(CollectionUtils.isEmpty(oppCheckCurrencyCols) && CollectionUtils.isEmpty(oppElimCurrencyCols)) {
            if (!CollectionUtils.isEmpty(myCheckCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myCheckCurrencyCols), ResManager.loadKDString("对账货币", "CheckDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
                if(isAdjacentList(myCheckCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myCheckCurrencyCols), 1, myCheckCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(myElimCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myElimCurrencyCols), ResManager.loadKDString("抵销货币", "CheckDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
                if(isAdjacentList(myElimCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myElimCurrencyCols), 1, myElimCurrencyCols.size());
                }
            }
        }else{
            if (!CollectionUtils.isEmpty(myCheckCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myCheckCurrencyCols), ResManager.loadKDString("本方对账货币", "CheckDetailPlugin_13", "fi-bcm-formplugin", new Object[0]));
                if(isAdjacentList(myCheckCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myCheckCurrencyCols), 1, myCheckCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(myElimCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myElimCurrencyCols), ResManager.loadKDString("本方抵销货币", "CheckDetailPlugin_14", "fi-bcm-formplugin", new Object[0]));
                if(isAdjacentList(myElimCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myElimCurrencyCols), 1, myElimCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(oppCheckCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(oppCheckCurrencyCols), ResManager.loadKDString("对方对账货币", "CheckDetailPlugin_15", "fi-bcm-formplugin", new Object[0]));
                if(isAdjacentList(oppCheckCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(oppCheckCurrencyCols), 1, oppCheckCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(oppElimCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(oppElimCurrencyCols), ResManager.loadKDString("对方抵销货币", "CheckDetailPlugin_16", "fi-bcm-formplugin", new Object[0]));
                if(isAdjacentList(oppElimCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(oppElimCurrencyCols), 1, oppElimCurrencyCols.size());
                }
            }
        }

        // Styles the two header rows across all columns: border, background type "1", and header
        // centring.
        setSpreadBorder(0,0,2, indexSignConfig.size(),spreadEasyInvoker);
        setSpreadBgColor(0,0,2, indexSignConfig.size(),"1",spreadEasyInvoker);
        setSpreadCenter(0,0,2, indexSignConfig.size(),true,true,spreadEasyInvoker);
        return signIndexConfig;
    }


    /**
     * Contiguity test: [5, 6, 7] gives 7 - 5 + 1 = 3, equal to its size, so it is contiguous; [5,
     * 7] gives 3 against size 2, so it is not. It relies on the indexes being distinct.
     */
    private static boolean isAdjacentList(List<Integer> list) {
        return getMaxValueFromList(list) - getMinValueFromList(list) + 1 == list.size();
    }

    /**
     * Returns 0 for an empty list; buildTableHead calls it only on lists it has checked are
     * non-empty.
     */
    private static Integer getMinValueFromList(List<Integer> list) {
        Optional<Integer> min = list.stream().min(Integer::compareTo);
        if(min.isPresent()) {
            return min.get();
        }
        return 0;
    }

    private static Integer getMaxValueFromList(List<Integer> list) {
        Optional<Integer> max = list.stream().max(Integer::compareTo);
        if(max.isPresent()) {
            return max.get();
        }
        return 0;
    }

    /**
     * Applies a thin border in #c0c0c0 to the block starting at row r and column c, covering rc
     * rows and cc columns.
     */
    public static void setSpreadBorder(int r, int c, int rc, int cc, SpreadEasyInvoker spreadEasyInvoker) {
        Map<String,Object> style = new HashMap<>(16);
        ArrayList<Object> borderColor = new ArrayList<>(10);
        borderColor.add("#c0c0c0");
        ArrayList<Object> borderStyle = new ArrayList<>(10);
        borderStyle.add("thin");

        HashMap<Object, Object> hash = new HashMap<>(16);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);

        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(),hash);
        spreadEasyInvoker.setStyle(r,c,rc,cc,style);
    }


    public static void setSpreadBgColor(int r, int c, int rc, int cc, String type, SpreadEasyInvoker spreadEasyInvoker) {
        Map<String, Object> styleMap = getColorStyleMap(type);
        spreadEasyInvoker.setStyle(r,c,rc,cc,styleMap);
    }

    /**
     * Picks a background colour by type code "1" to "6"; any other code, including null, gives
     * "#f4f4f4".
     */
    public static Map<String, Object> getColorStyleMap(String type) {
        Map<String, Object> styleMap = new HashMap<>(16);
        String color = "#f4f4f4";
        if("1".equals(type)){
            color = "#dfdfdf";
        }else if("2".equals(type)){
            color = "#fff";
        }else if("3".equals(type)){
            color = "#d9d9d9";
        }else if("4".equals(type)){
            color = "#ffffff";
        }else if("5".equals(type)){
            color = "#d9e1f2";
        }else if("6".equals(type)){
            color = "#c2c2c2";
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),color);
        return styleMap;
    }


    public static void setSpreadCenter(int r, int c, int rc, int cc, boolean isHeader, boolean isCenter,SpreadEasyInvoker spreadEasyInvoker) {
        Map<String, Object> styleMap = getCenterStyleMap(isHeader, isCenter);
        spreadEasyInvoker.setStyle(r,c,rc,cc,styleMap);
    }

    /**
     * Builds the alignment style map: the horizontal alignment value is 1 when isCenter is true
     * and 2 otherwise, and header cells also get DIRECTIONALIGN 1. The values are passed to the
     * spread as they are.
     */
    public static Map<String, Object> getCenterStyleMap(boolean isHeader, boolean isCenter) {
        Map<String, Object> styleMap = new HashMap<>(16);
        if(isCenter){
                styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        }else{
                styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
        }
        if(isHeader){
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        }

        return styleMap;
    }

    /**
     * Reads the model's boolean configuration parameter that controls the original-currency
     * columns used by insertionUsing and isNeedUpdateOCColum.
     */
    public static boolean isOpenOC(Long modle) {
        return ConfigServiceHelper.getBoolParam(modle, "CM031");
    }

    /**
     * Checks whether the template being edited (dyObj) clashes with another template of the model.
     * It returns (true, "") when there is no clash or the template is unsaved (id 0). Otherwise it
     * returns false with a message naming the first clashing template found and the shared
     * organisations. A clash needs a shared scenario, an overlapping assigned organisation, an
     * overlapping effective period and one entry pair that matches on every dimension check. The
     * entries compared come from dyObj itself, so unsaved edits are included.
     */
    public static Pair<Boolean, String> checkAssign(long modelId, DynamicObject dyObj) {
        long tempId = dyObj.getLong("id");
        if (tempId == 0) {
            return Pair.onePair(true, "");
        }

        // The template cache is cleared before loading so the comparison uses the current stored
        // templates, not stale cached ones.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
        Map<Object, DynamicObject> tmplMap = BusinessDataServiceHelper.loadFromCache("bcm_checktmpl",
                new QFilter[]{new QFilter("model.id", "=", modelId)});

        // Candidates are the other templates that share at least one scenario; the current id is
        // added back so its own organisation assignments can be read in the next step.
        Set<Long> filterScenarioTmplsIds = filterScenario(modelId, dyObj, tmplMap.values(), new HashMap<>(16));
        filterScenarioTmplsIds.add(tempId);
        // Gives other template id → organisation numbers also assigned to the current template;
        // the current template never appears as a key.
        Multimap<Long, String> assignMap = selectOldAssignTmpls(modelId, filterScenarioTmplsIds, tempId);

        Set<DynamicObject> checkTmplDys = tmplMap.values().stream().filter(e -> assignMap.keySet().contains(e.getLong("id"))).collect(Collectors.toSet());

        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", Long.valueOf(modelId)).keySet();

        DynamicObjectCollection col = dyObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject checkTmpl : checkTmplDys) {
            DynamicObjectCollection checkTmplEntries = checkTmpl.getDynamicObjectCollection("entryentity");
            // A template whose effective periods do not overlap dyObj's cannot clash, so its
            // entries are not compared.
            if (!checkPeriod(checkTmpl, dyObj, allYearIds, allPeriodIds)) {
                continue;
            }

            for (DynamicObject checkTmplEntry : checkTmplEntries) {
                for (DynamicObject dyn : col) {
                    // Pairs where either entry is a difference item are never treated as a clash.
                    if (checkDiffitem(checkTmplEntry, dyn)) {
                        continue;
                    }

                    // Each failed check moves on to the next pair; a pair reaches the return only
                    // when data sort, GAAP, change type and company match (or one side is empty),
                    // the accounts share a member, and every detail scope overlaps.
                    if (!checkDim(checkTmplEntry, dyn, "datasort")) {
                        continue;
                    } else if (!checkDim(checkTmplEntry, dyn, "multigaap")) {
                        continue;
                    } else if (!checkDim(checkTmplEntry, dyn, "changetype")) {
                        continue;
                    } else if (!checkDim(checkTmplEntry, dyn, "mycompany")) {
                        continue;
                    } else if (!checkAccount(checkTmplEntry, dyn)) {
                        continue;
                    } else if (!checkDetailscope(checkTmplEntry, dyn, modelId)) {
                        continue;
                    }
                    return Pair.onePair(false, getErrorNotification(assignMap.get(checkTmpl.getLong("id")), checkTmpl, dyObj));
                }
            }
        }
        return Pair.onePair(true, "");
    }


    /**
     * Finds which other templates are assigned to organisations that the current template is also
     * assigned to. The first pass expands the current template's assignment rows into organisation
     * ids. The second pass expands every other template's rows and records the organisation
     * numbers found in that set. HashMultimap keeps each (template, number) pair once.
     */
    private static Multimap<Long, String> selectOldAssignTmpls(long modelId, Set<Long> sameScenetempIds, long tempId) {
        Multimap<Long, String> result = HashMultimap.create();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("template.model.id", "=", modelId);
        qf.add("template.id", "in", sameScenetempIds);

        String selectFields =
                "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        Set<String> orgIdSet = new HashSet<>(16);
        // Shared by both passes, so an assignment with the same member and range is expanded only
        // once.
        Map<String, List<SimpleItem>> membRangeItemCache = new HashMap<String, List<SimpleItem>>(16);
        for (DynamicObject d : doc) {
            if (tempId == d.getLong("template.id")) {
                List<SimpleItem> simpleItemList = getOrgList(modelId, d, membRangeItemCache);
                simpleItemList.forEach(e -> orgIdSet.add(e.id.toString()));
            }
        }

        for (DynamicObject d : doc) {
            if (tempId == d.getLong("template.id")) {
                continue;

            }
            List<SimpleItem> simpleItemList = getOrgList(modelId, d, membRangeItemCache);
            simpleItemList.forEach(e -> {
                if (orgIdSet.contains(e.id.toString())) {
                    result.put(d.getLong("template.id"), e.getNumber());
                }
            });
        }
        return result;
    }

    /**
     * Expands one assignment row into its organisations. A nonzero propertyvalue means the row
     * assigns by property value, otherwise by the entity itself. The member is widened by the
     * row's range through MembRangeItem, and the result list is cached under the item's generated
     * key.
     */
    private static List<SimpleItem> getOrgList(long modelId, DynamicObject d, Map<String, List<SimpleItem>> membRangeItemCache) {
        long mId;
        String mnumber;
        boolean isCustom;
        if (d.getLong("propertyvalue.id") != 0) {
            isCustom = true;
            mId = d.getLong("propertyvalue.id");
            mnumber = d.getString("propertyvalue.number");
        } else {
            isCustom = false;
            mId = d.getLong("entity.id");
            mnumber = d.getString("entity.number");
        }
        RangeEnum range = RangeEnum.getRangeByVal(d.getInt("range"));
        MembRangeItem item = new MembRangeItem("bcm_entitymembertree", mId, mnumber, range, isCustom, modelId);
        String key = item.genKey("");
        return membRangeItemCache.computeIfAbsent(key, v -> {
            List<SimpleItem> itemList = new ArrayList<>(16);
            item.matchItems(e -> itemList.add(e));
            return itemList;
        });
    }


    /**
     * Returns the ids of the templates, other than currentTmpl, whose scenario set shares at least
     * one scenario with currentTmpl's. Scenarios are expanded through CheckUtil.analyzingScenarios
     * with the given cache. A template with no shared scenario is left out.
     */
    public static Set<Long> filterScenario(long modelId, DynamicObject currentTmpl, Collection<DynamicObject> allTemplates,
                                            Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
        Set<Long> result = new HashSet<>(16);
        Set<String> sceneNums =
                CheckUtil.analyzingScenarios(modelId, currentTmpl.getDynamicObjectCollection("scenarios"), membRangeItemCache);
        allTemplates.forEach(t->{
            if (currentTmpl.getLong("id") != t.getLong("id")) {
                Set<String> sceneTemp = CheckUtil.analyzingScenarios(modelId, t.getDynamicObjectCollection("scenarios"),
                        membRangeItemCache);
                // Intersection on a copy, so sceneNums stays intact for the next template.
                Set<String> set = new HashSet<>(sceneNums);
                set.retainAll(sceneTemp);
                if (!set.isEmpty()) {
                    result.add(t.getLong("id"));
                }
            }
        });
        return result;
    }

    /**
     * True when either entry is marked as a difference item; checkAssign skips such pairs.
     */
    private static boolean checkDiffitem(DynamicObject dnDiffitem, DynamicObject dyDiffitem) {
        return dnDiffitem.getBoolean("diffitem") || dyDiffitem.getBoolean("diffitem");
    }

    /**
     * True only when both entries name at least one common account member in their "accounttree"
     * scope rows. If either side has no account row the result is false, so that pair is not a
     * clash.
     */
    private static boolean checkAccount(DynamicObject entry1, DynamicObject entry2) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        Set<Long> number1Set = new HashSet<>(16);
        for (DynamicObject account1Tmp : scope1) {
            if ("accounttree".equals(account1Tmp.getString("sign"))) {
                number1Set.add(account1Tmp.getLong("memberid"));
            }

        }
        for (DynamicObject account2Tmp : scope2) {
            if ("accounttree".equals(account2Tmp.getString("sign"))) {
                Long number2 = account2Tmp.getLong("memberid");
                if (number1Set.contains(number2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares one referenced dimension by id. It returns false only when both sides are set and
     * differ; a missing value on either side counts as a match.
     */
    private static boolean checkDim(DynamicObject entry1, DynamicObject entry2, String dim) {
        DynamicObject changetype1 = entry1.getDynamicObject(dim);
        DynamicObject changetype2 = entry2.getDynamicObject(dim);
        if (changetype1 != null && changetype2 != null) {
            if (changetype1.getLong("id") != changetype2.getLong("id")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether two templates' effective periods overlap. If either has no effective rows, the
     * answer is true, meaning the template is treated as effective everywhere. Otherwise both are
     * expanded into "yearId&periodId" keys and the key sets are intersected.
     */
    public static Boolean checkPeriod(DynamicObject temp1, DynamicObject temp2, List<Long> allYearIds, Set<Long> allPeriodIds) {
        DynamicObjectCollection oppEffective = temp1.getDynamicObjectCollection("effective");
        DynamicObjectCollection locaEffective = temp2.getDynamicObjectCollection("effective");
        if (oppEffective.size() > 0 && locaEffective.size() > 0) {
            Set<String> oppEffectiveKey = analyzingEffective(oppEffective, allYearIds, allPeriodIds);
            Set<String> locaEffectiveKey = analyzingEffective(locaEffective, allYearIds, allPeriodIds);
            Set<String> result = new HashSet<>(16);
            result.addAll(oppEffectiveKey);
            result.retainAll(locaEffectiveKey);
            return !result.isEmpty();
        }
        return Boolean.TRUE;
    }


    /**
     * Expands effective rows into "yearId&periodId" keys. Rows with applytype "1" add
     * combinations, any other applytype excludes them. When no row includes, the start is every
     * year and period combination of the model. A missing year means all years, and a missing
     * period means all periods.
     */
    private static Set<String> analyzingEffective(DynamicObjectCollection effectives, List<Long> allYearIds, Set<Long> allPeriodIds) {
        Set<String> keys = new HashSet<>(16);
        Set<String> needRemoveKeys = new HashSet<>(16);
        if (!effectives.stream().anyMatch(e -> "1".equals(e.getString("applytype")))) {
            allYearIds.forEach(y -> allPeriodIds.forEach(p -> keys.add(String.join("&", y.toString(), p.toString()))));
        }
        for (DynamicObject edy : effectives) {
            String applytype = edy.getString("applytype");
            String yearscope = edy.getString("yearscope");
            // A set year is widened by yearscope through
            // ConvertDifferenceHandle.getEffectiveYears.
            Set<Long> years = edy.get("effectiveyear") == null ? new HashSet<>(allYearIds)
                    : ConvertDifferenceHandle.getEffectiveYears(edy.getLong("effectiveyear.id"), yearscope, allYearIds);

            Set<Long> periods = edy.get("effectiveperiod") == null ? allPeriodIds
                    : Sets.newHashSet(edy.getLong("effectiveperiod.id"));
            years.forEach(y -> periods.forEach(p -> {
                if ("1".equals(applytype)) {
                    keys.add(String.join("&", y.toString(), p.toString()));
                } else {
                    needRemoveKeys.add(String.join("&", y.toString(), p.toString()));
                }
            }));
            // Exclusions collect across rows and are removed again after each row, so an excluded
            // combination stays out even if a later row includes it: exclude Y1&P1, then include
            // all of Y1, still leaves Y1&P1 out.
            keys.removeAll(needRemoveKeys);
        }
        return keys;
    }


    /**
     * Two entries overlap in detail scope only when each of the eight scope kinds (audit trail,
     * six custom dimensions, intercompany company) overlaps or is missing on one side.
     */
    private static boolean checkDetailscope(DynamicObject entry1, DynamicObject entry2, long modelId) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        if (checkDetailscope(scope1, scope2, "audittrail", "bcm_audittrialmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim1", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim2", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim3", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim4", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim5", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim6", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "company", "bcm_icmembertree", modelId)) {
            return true;
        }

        return false;
    }

    /**
     * Checks one scope kind. When several rows share the sign, the last one is used. When both
     * entries have it, both members are expanded by their range in the given member tree and true
     * is returned on the first common id. When either side lacks it, the scope does not restrict
     * the match and the result is true.
     */
    private static boolean checkDetailscope(DynamicObjectCollection detailscope1, DynamicObjectCollection detailscope2, String sign,
                                            String entity, long modelId) {
        DynamicObject audittrail1 = null;
        for (DynamicObject scope : detailscope1) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail1 = scope;
            }
        }
        DynamicObject audittrail2 = null;
        for (DynamicObject scope : detailscope2) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail2 = scope;
            }
        }

        if (audittrail1 != null && audittrail2 != null) {
            Set<Long> member1 = new HashSet<>(16);
            long mId = audittrail1.getLong("memberid");
            RangeEnum range = RangeEnum.getRangeByVal(audittrail1.getInt("scope"));
            new MembRangeItem(entity, mId, null, range, false, modelId).matchItems(e -> member1.add(Long.valueOf(e.id.toString())));

            Set<Long> member2 = new HashSet<>(16);
            mId = audittrail2.getLong("memberid");
            range = RangeEnum.getRangeByVal(audittrail2.getInt("scope"));
            new MembRangeItem(entity, mId, null, range, false, modelId).matchItems(e -> member2.add(Long.valueOf(e.id.toString())));
            for (Long member : member1) {
                if (member2.contains(member)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    /**
     * Formats the clash message with the other template's number first and the current template's
     * number second. Returns null when there are no organisation numbers.
     */
    private static String getErrorNotification(Collection<String> orgNumbers, DynamicObject temp1, DynamicObject temp2) {
        String notice = getOrgNotice(orgNumbers);
        if (notice != null && notice.length() > 0) {
            notice = String.format(ResManager.loadKDString("模板%1$s和%2$s有重复维度组合，不能分配给同一组织：%3$s。", "CheckTmplEditPlugin_56", "fi-bcm-formplugin", new Object[0]), temp1.getString("number"), temp2.getString("number"), notice);
        }
        return notice;
    }


    /**
     * Joins the numbers with a full-width comma. When there are more than 4, four of them are kept
     * plus an ellipsis entry, so 6 numbers give 4 numbers and "……"; the order is not fixed because
     * a set is used.
     */
    private static String getOrgNotice(Collection<String> orgNumbers) {
        if (!CollectionUtils.isEmpty(orgNumbers)) {
            if (orgNumbers.size() > 4) {
                orgNumbers = orgNumbers.stream().limit(4).collect(Collectors.toSet());
                orgNumbers.add("……");
            }
            return kd.bos.dataentity.utils.StringUtils.join(orgNumbers.toArray(), "，");
        }
        return null;
    }



    /**
     * Turns the data a finished check task returns into a message on parentView and operation log
     * entries. Blank data does nothing. If the task failed, its message is shown and logged. If it
     * succeeded, an errorInfo entry ends processing at once. Otherwise permission info, skipped
     * organisations and the per-organisation flags are each turned into a line, and all lines are
     * shown together, or a completion message is shown when there are none.
     */
    public static void handleCheckResult(IFormView parentView, TaskInfo taskInfo) {
        // 任务结束返回的提示
        String data = taskInfo.getData();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
            // The job name used in every log entry depends on whether the task also created
            // eliminations.
            boolean isAdjust = Boolean.TRUE.toString().equals(dataObj.getString("isAdjust"));
            Long modelId = LongUtil.toLong(dataObj.get("modelId"));
            String jobName = isAdjust?ResManager.loadKDString("对账并抵销","CheckMainPagePlugin_88", "fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]);

            if (dataObj.getBoolean("success")) {
                // 组织的日志提示信息
                StringBuilder sb = new StringBuilder(16);
                List<String> oneSubmittedOrg = new ArrayList<>(16);
                List<String> entryUnOpenOrg = new ArrayList<>(16);
                List<String> noTmpls = new ArrayList<>(16);
                List<String> quoteLocked = new ArrayList<>(16);

                if (dataObj.containsKey("executeCheckRes")&&org.apache.commons.lang3.StringUtils.isNotEmpty(dataObj.getString("executeCheckRes"))) {
                    Map<String, Object> executeCheckRes = (Map<String, Object>)ObjectSerialUtil.deSerializedBytes(dataObj.getString("executeCheckRes"));

                    // This return comes before the loop below, which casts every map value to
                    // Set<Long>; a String errorInfo value reaching that cast would throw
                    // ClassCastException.
                    if(executeCheckRes.containsKey("errorInfo")){
                        String errorInfo = (String)executeCheckRes.get("errorInfo");
                        parentView.showMessage(errorInfo);
                        writeLog(jobName, errorInfo, modelId, "bcm_checkmainpage");
                        return;
                    }

                    for (Map.Entry<String, Object> entry : executeCheckRes.entrySet()) {
                        String entity = entry.getKey();
                        Set<Long> flag = (Set<Long>)entry.getValue();
                        if (flag.size() > 0) {
                            // An organisation can appear in several lists when its flag set holds
                            // several control codes.
                            if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_ALLINONESUBMIT)) {
                                oneSubmittedOrg.add(entity);
                            }
                            if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_ENTRYSTATUS)) {
                                entryUnOpenOrg.add(entity);
                            }

                            if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE)) {
                                noTmpls.add(entity);
                            }

                            if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_SCENEVERSION)) {
                                quoteLocked.add(entity);
                            }
                        }

                    }
                }

                if(dataObj.containsKey("permInfo") && org.apache.commons.lang3.StringUtils.isNotEmpty(dataObj.getString("permInfo"))){
                    sb.append(dataObj.getString("permInfo")).append("\n");
                    writeLog(jobName, dataObj.getString("permInfo"), modelId, "bcm_checkmainpage");
                }

                if (dataObj.containsKey("unOpenPeriodOrg") && org.apache.commons.lang3.StringUtils.isNotEmpty(dataObj.getString("unOpenPeriodOrg"))) {
                    List<String> unOpenPeriodOrg = (List<String>)ObjectSerialUtil.deSerializedBytes(dataObj.getString("unOpenPeriodOrg"));
                    if (unOpenPeriodOrg.size() > 0) {
                        // At most five organisations are listed and then "......", so 7
                        // organisations show the first 5 followed by the ellipsis; the same limit
                        // is used for each list below.
                        String notification =
                                unOpenPeriodOrg.size() <= 5 ? Joiner.on(",").join(unOpenPeriodOrg) : Joiner.on(",").join(unOpenPeriodOrg.subList(0, 5)) + "......";
                        String msg = String.format(
                                ResManager.loadKDString("如下组织没有开启数据期间,已跳过执行对账： %s", "CheckMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]),
                                notification);
                        sb.append(msg).append("\n");
                        writeLog(jobName, msg, modelId, "bcm_checkmainpage");
                    }

                }

                if (oneSubmittedOrg.size() > 0) {
                    String notification = oneSubmittedOrg.size() <= 5 ? Joiner.on(",").join(oneSubmittedOrg) : Joiner.on(",").join(oneSubmittedOrg.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("如下合并节点智能合并默认币流程状态已提交，不允许生成对账数据：%s", "CheckMainPagePlugin_47", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeLog(jobName, msg, modelId, "bcm_checkmainpage");
                }
                if (entryUnOpenOrg.size() > 0) {
                    String notification = entryUnOpenOrg.size() <= 5 ? Joiner.on(",").join(entryUnOpenOrg) : Joiner.on(",").join(entryUnOpenOrg.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("如下组织分录数据期间未开启,已跳过执行对账：%s", "CheckMainPagePlugin_68", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeLog(jobName, msg, modelId, "bcm_checkmainpage");
                }

                if (noTmpls.size() > 0) {
                    String notification = noTmpls.size() <= 5 ? Joiner.on(",").join(noTmpls) : Joiner.on(",").join(noTmpls.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("如下组织没有分配已启用且适用当前有效期间的对账模板：%s", "CheckMainPagePlugin_83", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeLog(jobName, msg, modelId, "bcm_checkmainpage");
                }

                if (quoteLocked.size() > 0) {
                    String notification = quoteLocked.size() <= 5 ? Joiner.on(",").join(quoteLocked) : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeLog(jobName, msg, modelId, "bcm_checkmainpage");
                }

                if (sb.length() > 0) {
                    parentView.showMessage("", sb.toString(), MessageTypes.Default);

                } else {
                    // Shown only when none of the sections above added a line; the wording differs
                    // for check-and-eliminate tasks.
                    String msg = ResManager.loadKDString("对账任务已执行完成。", "CheckMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]);
                    if(Boolean.TRUE.toString().equals(dataObj.getString("isAdjust"))){
                        msg = ResManager.loadKDString("对账并抵销任务已执行完成。", "CheckMainPagePlugin_91", "fi-bcm-formplugin", new Object[0]);
                    }
                    parentView.showMessage(msg);
                    writeLog(jobName, msg, modelId, "bcm_checkmainpage");
                }
            } else {
                parentView.showMessage(dataObj.getString("message"));
                writeLog(jobName, dataObj.getString("message"), modelId, "bcm_checkmainpage");
            }
        }
    }


    /**
     * Un-confirms the selected records, grouped by merge node. Records are sent to
     * CheckUtil.unAuditBatch in a single call, and only if they are confirmed (status 2), were not
     * confirmed by the summary report (isautoelim not "2"), and use a template still assigned to
     * the node and effective for the period. It shows one combined tip or a success notice and
     * returns the ids of the rejected records.
     */
    public static List<String> groupAndUnAuditRecords(AbstractBaseFormPlugin plugin, DynamicObjectCollection dos, CheckParam checkparam) {
        Map<Pair<Long, String>, List<DynamicObject>> orgGroupDocs =
                dos.stream().collect(Collectors.groupingBy(e -> Pair.onePair(e.getLong("entity.id"), e.getString("entity.number"))));

        List<Long> newIds = new ArrayList<>(10);
        List<String> errIds = new ArrayList<>(10);
        List<String> isNotManualList = new ArrayList<>(10);
        List<String> isUnConfirmedList = new ArrayList<>(10);
        List<String> isQuoteLockedList = new ArrayList<>(10);
        HashMultimap<String, String> disableTmpls = HashMultimap.create();
        for(Map.Entry<Pair<Long, String>, List<DynamicObject>> entry : orgGroupDocs.entrySet()){
            // Templates still assigned to this node in the scene, limited to the templates its
            // records use; queryEffectiveTmpls then keeps those effective for the year and period.
            Set<Long> orgDispensedTmpls = CheckUtil.queryDispensedTmpls(plugin.getModelId(), checkparam.getScene().p1, entry.getValue().stream().map(e->e.getLong("checktmpl.id")).collect(Collectors.toSet()), null,
                    Sets.newHashSet(entry.getKey().p2));

            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(checkparam.getModel().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, orgDispensedTmpls);

            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1,
                    checkparam.getPeriod().p1, entry.getKey().p1);
            // A node locked this way is skipped as a whole; its records are reported by node
            // number but their ids are not added to the returned list.
            if(isQuoteLocked){
                isQuoteLockedList.add(entry.getKey().p2);
                continue;
            }
            for (DynamicObject d : entry.getValue()) {
                // The isautoelim check comes first, so such a record is rejected whatever its
                // status.
                if ("2".equals(d.getString("isautoelim"))) {
                    isNotManualList.add(d.getString("number"));
                    errIds.add(d.getString("id"));
                } else if (d.getInt("status") == 2) {
                    // A confirmed record whose template is no longer available is rejected, and
                    // the template number is grouped under the node for the message.
                    if (tmplIdSet.contains(d.getLong("checktmpl.id"))) {
                        newIds.add(d.getLong("id"));
                    } else {
                        disableTmpls.put(entry.getKey().p2, d.getString("checktmpl.number"));
                        errIds.add(d.getString("id"));
                    }
                } else if (d.getInt("status") == 1) {
                    isUnConfirmedList.add(d.getString("number"));
                    errIds.add(d.getString("id"));
                }
            }
        }

        if (newIds.size() > 0) {
            CheckUtil.unAuditBatch(newIds, ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]), plugin.getBizEntityNumber(), checkparam);
        }

        // The message parts are joined with "; "; the quote-locked part is appended without a
        // separator and ends with a line break.
        StringBuilder msg = new StringBuilder();
        if (isNotManualList.size() > 0) {
            String notManual = String.join(", ", isNotManualList);
            msg.append(String.format(ResManager.loadKDString("编号为%s的对账记录为汇总报告确认，不允许反确认。", "CheckMainPagePlugin_29",  "fi-bcm-formplugin", new Object[0]), notManual));
        }

        if (isUnConfirmedList.size() > 0) {
            msg.append(msg.length() > 0 ? "; " : "");
            String unConfirmed = String.join(", ", isUnConfirmedList);
            msg.append(String.format(ResManager.loadKDString("编号为%s的对账记录状态为未确认，不允许反确认。", "CheckMainPagePlugin_30",  "fi-bcm-formplugin", new Object[0]), unConfirmed));
        }

        if (disableTmpls.size() > 0) {
            msg.append(msg.length() > 0 ? "; " : "");
            disableTmpls.keySet().forEach(entityNum -> msg.append(
                    String.format(ResManager.loadKDString("合并节点 %1$s 对账模板 %2$s 不可用，对应的对账记录不允许反确认。", "CheckMainPagePlugin_82", "fi-bcm-formplugin", new Object[0]), entityNum,
                            String.join(",", disableTmpls.get(entityNum)))));
        }

        if(isQuoteLockedList.size() > 0) {
            String notification =
                    isQuoteLockedList.size() <= 5 ? Joiner.on(",").join(isQuoteLockedList) : Joiner.on(",").join(isQuoteLockedList.subList(0, 5)) + "......";
            msg.append(
                    String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，对应的对账记录不能反确认：%s", "CheckMainPagePlugin_95", "fi-bcm-formplugin", new Object[0]), notification));
            msg.append("\n");
        }

        if (msg.length() > 0) {
            plugin.getView().showTipNotification(msg.toString());
        } else {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33",  "fi-bcm-formplugin", new Object[0]));
        }
        return errIds;
    }


    /**
     * Opens the notice settings form as a modal for 1 to 10 records. More than 10 gives a tip
     * instead, and a null or empty list does nothing. When the form closes, the callback
     * "smart_notice" goes to the given plugin.
     */
    public static void openCheckSmartNoticePage(Long modelId, List<Long> checkId, IFormView view, IFormPlugin plugin) {
        if (!CollectionUtils.isEmpty(checkId)) {
            if (checkId.size() > 10) {
                view.showTipNotification(ResManager.loadKDString("请选择不超过10条对账记录进行通知操作。", "CheckHelper_48",  "fi-bcm-formplugin", new Object[0]));
                return;
            }

            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checksmartnotice");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The root page is set to the parent view's page only when a parent view exists.
            if (view.getParentView() != null) {
                param.setRootPageId(view.getParentView().getPageId());
            }
            param.setCaption(ResManager.loadKDString("通知设置","CheckHelper_49", "fi-bcm-formplugin", new Object[0]));
            param.setCustomParam("KEY_MODEL_ID",modelId);
            param.setCustomParam("ids", checkId);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "smart_notice");
            param.setCloseCallBack(closeCallBack);
            view.showForm(param);
        }
    }


    /**
     * True when the whole string is one or more ASCII letters, digits or underscores, so "" is
     * false; a null string throws NullPointerException.
     */
    public static boolean isLetterDigit(String str) {
        String regex = "^[a-z0-9A-Z_]+$";
        return str.matches(regex);
    }

    /**
     * Builds an application log entry for the operation name, description, model and business
     * entity, and hands it to the platform log service.
     */
    private static void writeLog(String opName, String opDescriotion, Long modelId, String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, bizEntityNumber);
        logService.addLog(logInfo);
    }


}
