/*
 * Exports the given records of a form to an .xlsx file and returns what ExportUtil.writeFile gives
 * for it. A streaming POI workbook is created, and an export template writes the header and
 * supplies the column format. If no format comes back, null is returned. The records are loaded
 * with all their fields, turned into JSON, and written row by row from row 4. genFileName builds
 * the file name from the template name or the entity's display name plus a month-day suffix. The
 * workbook's temporary files are disposed and the workbook closed in every case.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EasMemberMapExportPlugin extends AbstractBaseFormPlugin {

    public String export(String routeAppId, String formId, Long modelId, Object[] ids, Long template) throws IOException {
        // SXSSF keeps at most 50000 rows in memory and flushes older rows to temporary files,
        // which are compressed by the next line.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        try {
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        //根据模板设置文件头，获取模板列的设置
        ExportWriterFormat format = kd.fi.bcm.business.export.ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, formId);
        if (format == null) {
            return null;
        }
        //数据起始行
        int rowIndex = 4;

        // The field list is every field of the form's entity joined by commas, so each loaded
        // record carries all its properties.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.load(formId, String.join(",", EntityMetadataCache.getDataEntityType(formId).getAllFields().keySet()), new QFilter("id", "in", ids).toArray());


        // The records are serialized to JSON because ExportWriter.writeData reads each record as a
        // JSONObject.
        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSONArray.parseArray(json);


        String fileName = this.genFileName(template, formId, "");

        try (TraceSpan ignored = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, false);
                // writeData returns how many rows a record took, for example several for entry
                // lines. rowIndex advances by at least one: offset 3 moves it from 4 to 7, and an
                // offset of 0 or 1 moves it to 5.
                if (offset > 1) {
                    rowIndex = rowIndex + offset;
                } else {
                    rowIndex++;
                }
            }
        }

        return ExportUtil.writeFile(wb, fileName);
        } finally {
            // dispose() deletes the temporary files and close() releases the workbook, on return,
            // early null return or exception.
            wb.dispose();
            wb.close();
        }
    }


    private String genFileName(Long template, String billFormId, String fileNamePrefix) {
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        // A template id of 0 or less means no template, so the entity's display name is used
        // instead.
        if (template > 0L) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }
        if (templateData != null) {
            fileName = fileName + templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName = fileName + listEntityType.getDisplayName();
        }
        LocalDate now = LocalDate.now();
        // The suffix is zero-padded month then day, so the fifth of March gives "_0305.xlsx".
        fileName = fileName + String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
        return fileName;
    }

}
