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
 * Exports a data-integration scheme's dimension mappings (bcm_isdimmap) to a workbook: one row per
 * mapping with its number, name, mapping type, source dimension and target dimension. The template
 * is the same sheet with the header row only.
 */
public class DIMemberMapExportImp implements IDIExportService {

    private static final String[] HEADERS = {"number", "name", "mappedtype", "srcdimension", "tagdimension"};
    private static final String FIELDS = "id,number,name,mappedtype,isdimmapsrcentry.srcdimension.number,isdimmaptargentry.tagdimension.number";

    private final List<String> errors = new ArrayList<>();

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        XSSFWorkbook wb = new XSSFWorkbook();
        header(wb.createSheet("mapping"));
        return wb;
    }

    @Override
    public XSSFWorkbook exportData(Long schemeId, Object[] primaryKeyValues) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        if (primaryKeyValues != null && primaryKeyValues.length > 0) {
            filter.and(new QFilter("id", "in", Arrays.asList(primaryKeyValues)));
        }
        return write(QueryServiceHelper.query("bcm_isdimmap", FIELDS, new QFilter[]{filter}));
    }

    /** The scheme's mappings with the given ids (all of them when none are given). */
    public XSSFWorkbook exportData(Long schemeId, String modelNumber, List<Long> dimMapIds) {
        return exportData(schemeId, dimMapIds == null ? null : dimMapIds.toArray());
    }

    public List<String> getErrors() {
        return errors;
    }

    private XSSFWorkbook write(List<DynamicObject> rows) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("mapping");
        header(sheet);
        int r = 1;
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (DynamicObject row : rows) {
            XSSFRow xr = sheet.createRow(r++);
            if (!seen.add(row.get("id"))) {
                errors.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("映射行 %s 重复。", "DIMemberMapExportImp_0", "fi-bcm-business"), row.getString("number")));
            }
            xr.createCell(0).setCellValue(row.getString("number"));
            xr.createCell(1).setCellValue(row.getString("name"));
            xr.createCell(2).setCellValue(String.valueOf(row.get("mappedtype")));
            xr.createCell(3).setCellValue(row.getString("isdimmapsrcentry.srcdimension.number"));
            xr.createCell(4).setCellValue(row.getString("isdimmaptargentry.tagdimension.number"));
        }
        return wb;
    }

    private static void header(XSSFSheet sheet) {
        XSSFRow h = sheet.createRow(0);
        for (int i = 0; i < HEADERS.length; i++) {
            h.createCell(i).setCellValue(HEADERS[i]);
        }
    }
}
