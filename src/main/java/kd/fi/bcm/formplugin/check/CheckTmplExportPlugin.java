/*
 * Exports check templates of one model to an Excel workbook and returns a temporary download URL.
 * `export` writes the header through the export utility, then loads the template records and
 * enriches each one in place. It resolves the permission class, turns check-config codes into
 * dimension numbers in `getCheckConfig`, and appends resolved member numbers to each scope row's
 * sign. The records are then serialized to JSON and written row by row, named by `genFileName`,
 * and stored in memory by `writeFile`. `getMemberNumber` relies on the map built by
 * `getDimensions`.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * bcm_checktmpl 校验模板导出
 */
public class CheckTmplExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Maps check-config codes to field names. Codes 0, 7, 8 and 9 are exported as these names
     * directly, while codes 1 to 6 are matched against each dimension's fieldmapped value to find
     * real dimension numbers.
     */
    private final static Map<String, String> checkconfigs = new ImmutableMap.Builder<String, String>()
            .put("0", "Account").put("1", "dim1").put("2", "dim2").put("3", "dim3").put("4", "dim4").put("5", "dim5").put("6", "dim6")
            .put("7", "AuditTrail").put("8", "AccountOrder").put("9", "AccountGroup")
            .build();


    /**
     * Returns null when no writer format is produced; otherwise returns the URL of the cached xlsx
     * file.
     */
    public String export(String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName) throws IOException {
        // Streaming workbook keeping a window of 50000 rows in memory; older rows are flushed to
        // compressed temp files.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        try {
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles,
            routeAppId, formId,
            template, entityName, modelId);
        // The finally block still disposes the workbook on this early return.
        if (format == null) {
            return null;
        }

        // Header rows occupy the top of the sheet; the first record is written at rowIndex + 1,
        // that is row 4, and each write advances rowIndex by the rows it used.
        int rowIndex = 3;
        // Loads the records of entityName with every field declared on the bcm_checktmpl entity
        // type, so nested entries and scope rows come back populated.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.load(entityName, String.join(",", EntityMetadataCache.getDataEntityType("bcm_checktmpl").getAllFields().keySet()), filterParams);

        String modelCude = MemberReader.findModelNumberById(modelId);
        // Dimension number to member form, used as the lookup key when resolving member ids.
        Map<String, String> realdimNumbers = getDimensions(modelId);
        // Dimension numbers with their mapped field names, shared by getCheckConfig for every
        // record.
        DynamicObjectCollection dim = QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter("model", "=", modelId).toArray());
        for (DynamicObject dyn : arrDimMapping) {
            DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity(dyn);
            if (permClass != null) {
                // Replaces the record's own permclass value with the one held by the resolved
                // permission class entity.
                dyn.set("permclass", permClass.getDynamicObject("permclass"));
            }
            getCheckConfig(dyn, dim);
            for (DynamicObject entry : dyn.getDynamicObjectCollection("entryentity")) {
                List<DynamicObject> detailscope = DynamicObjectCollectionUtil.getDynamicObjects(entry.getDynamicObjectCollection("detailscope"));
                // Sorting by the raw sign happens before the sign is rewritten below, so the
                // export order follows the original sign values.
                detailscope.sort(Comparator.comparing(d -> d.getString("sign")));
                entry.set("detailscope", detailscope);
                for (DynamicObject detail : detailscope) {
                    String number = getMemberNumber(modelCude, realdimNumbers, detail, Boolean.FALSE);
                    if (StringUtils.isEmpty(number)) {
                        // Fallback for ids that are not members of the dimension tree: the id is
                        // looked up as a defined property value and rendered as property number,
                        // colon, value number.
                        DynamicObject query = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.number,number", new QFilter("id", "=", detail.getLong("memberid")).toArray());
                        if (query != null) {
                            number = query.getString("propertyid.number") + ":" + query.getString("number");
                        }
                    }
                    number = number == null ? "" : number;
                    // For example, sign A with member number X becomes A@@X; an unresolved member
                    // gives A@@.
                    detail.set("sign", detail.getString("sign") + "@@" + number);
                }

                // Same sort, lookup and rewrite as above, applied to the elimination scope fields.
                List<DynamicObject> elimdetailscope = DynamicObjectCollectionUtil.getDynamicObjects(entry.getDynamicObjectCollection("elimdetailscope"));
                elimdetailscope.sort(Comparator.comparing(d -> d.getString("elimsign")));
                entry.set("elimdetailscope", elimdetailscope);
                for (DynamicObject elimdetail : elimdetailscope) {
                    String number = getMemberNumber(modelCude, realdimNumbers, elimdetail, Boolean.TRUE);
                    if (StringUtils.isEmpty(number)) {
                        DynamicObject query = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.number,number", new QFilter("id", "=", elimdetail.getLong("elimmemberid")).toArray());
                        if (query != null) {
                            number = query.getString("propertyid.number") + ":" + query.getString("number");
                        }
                    }
                    number = number == null ? "" : number;
                    elimdetail.set("elimsign", elimdetail.getString("elimsign") + "@@" + number);
                }
            }
        }
        String json = SerializationUtils.toJsonString(arrDimMapping);
        // The writer consumes fastjson objects, so the serialized records are parsed back into a
        // JSON array.
        JSONArray billArr = JSONArray.parseArray(json);
        String fileName = genFileName(template, entityName, "");

        try (TraceSpan ignored = Tracer.create("bcmexport", "export")) {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex + 1, format, false, fileName, false);
                rowIndex += offset;
            }
        }
        return writeFile(wb, fileName);
        } finally {
            // Deletes the streaming workbook's temp files on every exit path.
            wb.dispose();
        }
    }

    /**
     * Reads the elimination or normal dimension and member id, depending on isElim, and resolves
     * the id in the tree of that dimension's member form. The row must carry a dimension
     * reference, and the method returns an empty string when the member is not found.
     */
    private String getMemberNumber(String modelCude, Map<String, String> realdimNumbers, DynamicObject detail, boolean isElim) {
        DynamicObject dimension = null;
        Long memberid = null;
        if (isElim) {
            dimension = detail.getDynamicObject("elimdimension");
            memberid = detail.getLong("elimmemberid");
        } else {
            dimension = detail.getDynamicObject("dimension");
            memberid = detail.getLong("memberid");
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelCude, realdimNumbers.get(dimension.getString("number")), memberid);
        if (IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
            return "";
        } else {
            return node.getNumber();
        }
    }

    private Map<String, String> getDimensions(long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number, memberform", qfs);
        // Keyed by dimension number; a duplicate number keeps the last row's member form.
        Map<String, String> map = new HashMap<>(16);
        dcs.forEach(p -> map.put(p.getString("number"), p.getString("memberform")));
        return map;
    }

    private String genFileName(Long template, String billFormId, String fileNamePrefix) {
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        // A positive template id uses that import template's name; otherwise the name falls back
        // to the form entity's display name.
        if (template > 0) {
            templateData = QueryServiceHelper.queryOne("bos_importtemplate", "id,name", new QFilter[]{new QFilter("id", "=", template)});
        }
        if (templateData != null) {
            fileName += templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName += listEntityType.getDisplayName();
        }
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded, so template Tmpl exported on month 3, day 5 becomes
        // Tmpl_0305.xlsx.
        fileName += String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
        return fileName;
    }

    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory before it is handed to the temp-file cache.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // Returns the URL that the temp-file cache produces for the saved bytes.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * 映射校验字段
     */
    private void getCheckConfig(DynamicObject dyn, DynamicObjectCollection dim) {
        // Splits the comma-separated codes and sorts them as strings. For example, 7,1,0 becomes
        // 0, 1, 7, which yields Account, then the numbers of the dimensions mapped to dim1, then
        // AuditTrail. Empty parts are skipped, and each non-empty part must parse as an integer.
        String[] checkconfig = dyn.getString("checkconfig").split(",");
        List<String> collect1 = Arrays.stream(checkconfig).sorted(Comparator.comparing(e -> e)).collect(Collectors.toList());
        List<String> list = new ArrayList<>(16);
        collect1.forEach(e -> {
            if (StringUtils.isNotEmpty(e)) {
                if (0 != Integer.parseInt(e) && 7 != Integer.parseInt(e) && 8 != Integer.parseInt(e) && 9 != Integer.parseInt(e)) {
                    // A code with no dimension mapped to its field adds nothing, and a code
                    // outside the map matches no dimension.
                    List<String> collect = dim.stream().filter(n -> StringUtils.isNotEmpty(n.getString("fieldmapped"))).filter(n -> n.getString("fieldmapped").equals(checkconfigs.get(e))).map(n -> n.getString("number")).collect(Collectors.toList());
                    list.addAll(collect);
                } else {
                    list.add(checkconfigs.get(e));
                }
            }
        });
        // When nothing resolves, both the derived numbers and the original codes are cleared so
        // the export shows no check config.
        if (list.size() > 0) {
            dyn.set("checkconfignumber", Joiner.on(",").join(list));
        } else {
            dyn.set("checkconfignumber", "");
            dyn.set("checkconfig", "");
        }
    }
}
