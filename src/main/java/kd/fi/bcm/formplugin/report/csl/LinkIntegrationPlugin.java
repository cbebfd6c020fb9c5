/*
 * Lists rows of bcm_datacomparisontable for one model and exports them to Excel. Both bill lists
 * get the same filter: modelid plus an equality test for each entry of the caller's "resultMap".
 * Only one list is shown, chosen by the "view" parameter. Column captions are replaced with header
 * names from the model type (FIN or LG); LG has no names for dim5 and md_dim5. The export button
 * queries the same rows with billlistap's field keys, writes an xlsx under those headers and sends
 * the file's URL to the client for download.
 */
package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 联查集成
 */
public class LinkIntegrationPlugin extends AbstractBaseListPlugin {

    /**
     * Shown when the "view" parameter is "1"; its field list is also the column source for every
     * export.
     */
    protected static final String CTL_BILLLISTAP = "billlistap";
    /**
     * Shown for any other "view" value, including none.
     */
    protected static final String CTL_BILLLISTAPC = "billlistap1";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(CTL_BILLLISTAP);
        BillList billList_c = this.getControl(CTL_BILLLISTAPC);
        // Both lists get identical listeners, so whichever one is visible is filtered and
        // captioned the same way.
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList_c.addSetFilterListener(this::setFilter);
        billList_c.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String view = (String) getFormCustomParam("view");
        // "1".equals(view) is false for null, so a missing parameter falls through to showing
        // billlistap1.
        if ("1".equals(view)) {
            getView().setVisible(false, CTL_BILLLISTAPC);
            getView().setVisible(true, CTL_BILLLISTAP);
        } else {
            getView().setVisible(false, CTL_BILLLISTAP);
            getView().setVisible(true, CTL_BILLLISTAPC);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter is added to the list's own filters, so the list keeps any filters it already
        // had.
        List<QFilter> filterList = e.getQFilters();
        // Both "modelId" and "resultMap" custom parameters are expected to be set by the caller
        // before the list loads.
        Long modelId = (Long)getFormCustomParam("modelId");
        Map<String, Object> resultMap = (Map<String, Object>)getFormCustomParam("resultMap");
        QFilter filter = new QFilter("modelid", "=", modelId);
        // Every map entry becomes a field = value condition joined by AND, e.g. {year: Y, period:
        // P} gives modelid = m AND year = Y AND period = P.
        resultMap.keySet().forEach(key-> filter.and(new QFilter(key, "=", resultMap.get(key))));
        filterList.add(filter);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Long modelId = (Long)getFormCustomParam("modelId");
        // The model type decides which header names are used; an unknown type makes getColNames
        // throw, so the list cannot build its columns.
        String modelType = HWModelParamUtil.getModelType(modelId);
        List<IListColumn> listColumns = args.getListColumns();
        handleColumnsFieldKeys(listColumns, modelType);
    }

    /**
     * Column i takes header i - temp, where temp counts the dim5/md_dim5 columns seen so far. For
     * LG, if column 4 is dim5, column 5 takes header 4, so headers stay in step with the visible
     * columns. For FIN no column is skipped, and there must be no more columns than the 22 FIN
     * headers.
     */
    private void handleColumnsFieldKeys(List<IListColumn> listColumns,String modelType) {
        List<String> colNames = getColNames(modelType);
        int temp = 0;

        if (HWModelTypeEnum.FIN.getNumber().equals(modelType)) {
            for (int i = 0; i < listColumns.size(); i++) {
                listColumns.get(i).setCaption(new LocaleString(colNames.get(i-temp)));
            }
            // FIN shows dim5 and md_dim5, which have headers in the FIN list.
            getView().setVisible(true, "dim5");
            getView().setVisible(true, "md_dim5");
        } else if (HWModelTypeEnum.LG.getNumber().equals(modelType)) {
            for (int i = 0; i < listColumns.size(); i++) {
                if ("dim5".equals(listColumns.get(i).getListFieldKey()) ||
                        "md_dim5".equals(listColumns.get(i).getListFieldKey())) {
                    temp++;
                } else {
                    listColumns.get(i).setCaption(new LocaleString(colNames.get(i-temp)));
                    // These are hidden again on every non-skipped LG column; the result is the
                    // same as hiding them once.
                    getView().setVisible(false, "dim5");
                    getView().setVisible(false, "md_dim5");
                }
            }
        }
    }

    /**
     * Returns a new ArrayList on each call, so callers may change it; handleExportData clears and
     * refills it. The FIN list has 22 names and the LG list 20, two fewer because LG has no names
     * for dim5 and md_dim5. The last name is a localized label.
     */
    protected List<String> getColNames(String modelType) {
        if (HWModelTypeEnum.FIN.getNumber().equals(modelType)) {
            String[] headArr = new String[]{"Batchname", "Year", "Period", "Entity", "EntityX", "Account",
                    "AccountX", "ICP", "ICPX", "C1", "C1X", "C2", "C2X", "C3", "C3X",
                    "C4", "C4X", "C5", "C5X", "Amount", "AmountX", ResManager.loadKDString("集成方案", "LinkIntegrationPlugin_0", "fi-bcm-formplugin")};
            ArrayList<String> headList = new ArrayList<>(headArr.length);
            Collections.addAll(headList, headArr);
            return headList;
        } else if (HWModelTypeEnum.LG.getNumber().equals(modelType)) {
            String[] headArr = new String[]{"Location-Name", "Year", "Period", "Source-Company", "Entity", "Source-Account",
                    "Account", "Source-Intercompany","ICP", "Source-Department", "Custom1", "Source-Custom2",
                    "Custom2", "Source-Custom3", "Custom3", "Source-Custom4", "Custom4", "Source-Amount",
                    "Amount", ResManager.loadKDString("集成方案", "LinkIntegrationPlugin_0", "fi-bcm-formplugin")};
            ArrayList<String> headList = new ArrayList<>(headArr.length);
            Collections.addAll(headList, headArr);
            return headList;
        } else {
            // Any model type other than FIN or LG, including null, ends here.
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-示例公司参数设置”中配置相关参数信息后重试", "LinkIntegrationPlugin_1", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_export":
                handleExportData();
                break;
            default:
                break;
        }
    }

    public void handleExportData() {

        // Field keys come from billlistap even when billlistap1 is the visible list.
        List<String> list = getAllCols();

        String selectFields = StringUtils.join(list, ",");

        Long modelId = (Long)getFormCustomParam("modelId");
        Map<String, Object> resultMap = (Map<String, Object>)getFormCustomParam("resultMap");
        // Rebuilt exactly as in setFilter so the export holds the same rows as the list.
        QFilter filter = new QFilter("modelid", "=", modelId);
        resultMap.keySet().forEach(key-> filter.and(new QFilter(key, "=", resultMap.get(key))));

        DynamicObjectCollection toExportData = QueryServiceHelper.query("bcm_datacomparisontable",
                selectFields,
                new QFilter[]{filter});

        // An empty result throws, so no empty workbook is written.
        if (toExportData == null || toExportData.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "LinkIntegrationPlugin_2", "fi-bcm-formplugin"));
        }

        String modelType = HWModelParamUtil.getModelType(modelId);
        List<String> headerList = getColNames(modelType);
        // 导出表头和导出数据保持一致，只不过展示的列名不同
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();

            // 创建一个格式化对象，专门处理字符串类型
            XSSFDataFormat format = workBook.createDataFormat();
            style.setAlignment(HorizontalAlignment.LEFT); // 左对齐
            style.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
            // 设置为文本格式
            style.setDataFormat(format.getFormat("@"));

            // 设置标题单元格样式
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER); // 设置居中
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
            headerStyle.setBorderTop(BorderStyle.THIN); // 设置单元格的边框为细线
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            // 设置单元格的前景色
            headerStyle.setFillForegroundColor((short) 0);
            headerStyle.setBottomBorderColor((short) 0); // 设置单元格的边框颜色．
            // Locking takes effect only if the sheet is protected, which this code does not do.
            headerStyle.setLocked(true); // 锁定单体格防止编辑


            XSSFSheet xssfSheet = workBook.createSheet();

            int rowNum = 0;

            // 创建表头行
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);

            for (int i = 0; i < headerList.size(); i++) {
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;

            // The header list is reused as the list of field keys for reading each row, in the
            // same order as the select; for LG, dim5 and md_dim5 are skipped as they have no header.
            String[] split = selectFields.split(",");
            headerList.clear();
            Collections.addAll(headerList, split);
            if (HWModelTypeEnum.LG.getNumber().equals(modelType)) {
                // remove(Object) drops only the first match, leaving 20 data columns for LG to
                // match the 20 LG headers.
                headerList.remove("dim5");
                headerList.remove("md_dim5");
            }
            // 写入导出数据到excel中
            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    // Values are read by field key, so cell j lines up with header j only while
                    // the key order matches the header order.
                    row.add(rowData.get(headerList.get(i)));
                }

                XSSFRow xssfRow = xssfSheet.createRow(rowNum);

                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    Object obj = row.get(j);
                    // Null or empty values leave the cell blank, but it still gets the text style
                    // below.
                    if (obj == null || StringUtils.isEmpty(obj.toString())) {
                        // do nothing
                    } else {
                        cell.setCellValue(obj.toString());
                    }
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            //返回url地址
            String url = ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("联查集成导出", "LinkIntegrationPlugin_3", "fi-bcm-formplugin"));
            // With an empty URL no download action is sent and the user gets no file.
            if (StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
            }
        } catch (IOException ex) {
            // Only IOException is turned into this message; other exceptions reach the caller
            // unchanged.
            throw new KDBizException(ResManager.loadKDString("数据导出出错,请联系管理员！", "LinkIntegrationPlugin_4", "fi-bcm-formplugin"));
        }

    }

    /**
     * Returns the field keys of billlistap in list order; this order is both the query's select
     * list and the column order of the export.
     */
    private List<String> getAllCols() {
        ArrayList<String> fieldlist = new ArrayList<>();
        BillList billList = this.getControl(CTL_BILLLISTAP);
        List<ListField> listFields = billList.getListFields();
        for (ListField listField : listFields) {
            fieldlist.add(listField.getListFieldKey());
        }
        return fieldlist;
    }
}
