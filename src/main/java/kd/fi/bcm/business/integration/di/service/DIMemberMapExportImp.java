package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports the member mappings (bcm_issinglemap) of a data-integration scheme's dimension mappings to a workbook in the layout
 * DIMemberMapImportImp reads back: a sheet a dimension mapping with a source dimension, its first cell "&lt;mapping number&gt; #
 * bcm_issinglemap", the column keys on the second row, and from the fifth row on a row a member mapping (target number and
 * name, source number and name). The template is the same sheets without member rows.
 */
public class DIMemberMapExportImp implements IDIExportService {

    private static final String[] HEADERS = {"targmembnumber", "targmembname", "srcmembnumber", "srcmembname"};
    private static final int DATA_START_ROW = 4;

    private final List<String> errors = new ArrayList<>();

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        return write(schemeId, null, false);
    }

    @Override
    public XSSFWorkbook exportData(Long schemeId, Object[] primaryKeyValues) {
        return write(schemeId, primaryKeyValues, true);
    }

    /** The member mappings of the scheme's dimension mappings with the given ids (all of them when none are given). */
    public XSSFWorkbook exportData(Long schemeId, String modelNumber, List<Long> dimMapIds) {
        return exportData(schemeId, dimMapIds == null ? null : dimMapIds.toArray());
    }

    public List<String> getErrors() {
        return errors;
    }

    private XSSFWorkbook write(Long schemeId, Object[] dimMapIds, boolean withMembers) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and(new QFilter("isdimmapsrcentry.id", "!=", null));
        if (dimMapIds != null && dimMapIds.length > 0) {
            filter.and(new QFilter("id", "in", Arrays.asList(dimMapIds)));
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (DynamicObject mapping : QueryServiceHelper.query("bcm_isdimmap", "id,number", new QFilter[]{filter}, "number")) {
            if (!seen.add(mapping.get("id"))) {
                continue;
            }
            XSSFSheet sheet = wb.createSheet(mapping.getString("number"));
            sheet.createRow(0).createCell(0).setCellValue(mapping.getString("number") + " # bcm_issinglemap");
            XSSFRow header = sheet.createRow(1);
            for (int i = 0; i < HEADERS.length; i++) {
                header.createCell(i).setCellValue(HEADERS[i]);
            }
            if (!withMembers) {
                continue;
            }
            int r = DATA_START_ROW;
            for (DynamicObject single : QueryServiceHelper.query("bcm_issinglemap", String.join(",", HEADERS), new QFilter[]{
                    new QFilter("schemeid", "=", schemeId), new QFilter("dimmapid", "=", mapping.getLong("id"))}, "targmembnumber,srcmembnumber")) {
                XSSFRow row = sheet.createRow(r++);
                for (int i = 0; i < HEADERS.length; i++) {
                    row.createCell(i).setCellValue(single.getString(HEADERS[i]));
                }
            }
        }
        if (wb.getNumberOfSheets() == 0) {
            errors.add(kd.bos.dataentity.resource.ResManager.loadKDString("没有可导出的维度映射。", "DIMemberMapExportImp_0", "fi-bcm-business"));
            wb.createSheet("mapping");
        }
        return wb;
    }
}
