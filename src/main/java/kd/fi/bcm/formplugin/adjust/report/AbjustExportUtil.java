/*
 * Exports consolidation adjustment bills to an xlsx workbook laid out by an import template, and
 * separately exports loss carry-forward settings in import-entity shape. For bills, the
 * filter-based entry point resolves bill ids and the template, and the per-template entry point
 * hands off to batchExport. batchExport writes the header, then converts ids in batches of 1000
 * through queryCovertAdjusts. That method turns each bill and its detail rows into JSON, resolves
 * member ids into id/name/number objects, and blanks amounts the current user may not see. Member
 * lookups and no-permission sets are cached per thread in ThreadCache, keyed by dimension plus
 * member or dimension id.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @description:调整抵销分录导出
 **/
public class AbjustExportUtil {

    /**
     * Maps each export column key (left) to a bcm_rptadjustdata field (right). The values also
     * form part of the detail select list, and the map drives which plain values are copied into
     * every exported detail row.
     */
    private static final Map<String, String> masScheduleMapping = new HashMap<>();
    /**
     * Maps each export column key to a dimension field whose member id is turned into an {id,
     * name, number} object. Both audittrail keys read the same field, so both columns get the same
     * member; the select list applies distinct() so the field is queried once.
     */
    private static final Map<String, String> masScheduleDIMMapping = new HashMap<>();
    /**
     * 字段——源维度映射
     */
    private static final Map<String, String> rowName2FieldMapped = new HashMap<>();

    /**
     * Order in which before-dimension rows are written in exportAnnualAccSetting. Any group whose
     * key is not in this array is not written at all.
     */
    private static final String[] SRC_DIM_ORDER = {"Account", "AuditTrail", "ChangeType", "MultiGAAP", "InternalCompany", "MyCompany", "DataSort", "C1", "C2", "C3", "C4", "C5", "C6"};

    /**
     * Keys of rowName2FieldMapped, compared against a dimension's fieldmapped value.
     */
    private static final String DIM_1 = "dim1";
    private static final String DIM_2 = "dim2";
    private static final String DIM_3 = "dim3";
    private static final String DIM_4 = "dim4";
    private static final String DIM_5 = "dim5";
    private static final String DIM_6 = "dim6";

    static {
        masScheduleMapping.put("groupnum", "groupnum");
        masScheduleMapping.put("olaporg", "olaporg");
        masScheduleMapping.put("dseq_imp", "dseq");
        masScheduleMapping.put("sumary_imp", "description");
        masScheduleMapping.put("isdefaultcurrency", "isdefaultcurrency");
        masScheduleMapping.put("cvtbeforedebit", "cvtbeforedebit");
        masScheduleMapping.put("cvtbeforecredit", "cvtbeforecredit");
        masScheduleMapping.put("rate_imp", "rate");
        masScheduleMapping.put("debit_imp", "debit");
        masScheduleMapping.put("credit_imp", "credit");
        masScheduleMapping.put("summoney", "summoney");
        masScheduleMapping.put("cvtbeforesummoney", "cvtbeforesummoney");

        masScheduleDIMMapping.put("org_imp", "entity");
        masScheduleDIMMapping.put("account_imp", "account");
        masScheduleDIMMapping.put("changetype_imp", "changetype");
        masScheduleDIMMapping.put("mycompany_imp", "mycompany");
        masScheduleDIMMapping.put("icorg_imp", "internalcompany");
        masScheduleDIMMapping.put("process_imp1", "process");
        masScheduleDIMMapping.put("audittrail_imp1", "audittrail");
        masScheduleDIMMapping.put("audittrail_imp", "audittrail");
        masScheduleDIMMapping.put("dim1_imp", "dim1");
        masScheduleDIMMapping.put("dim2_imp", "dim2");
        masScheduleDIMMapping.put("dim3_imp", "dim3");
        masScheduleDIMMapping.put("dim4_imp", "dim4");
        masScheduleDIMMapping.put("dim5_imp", "dim5");
        masScheduleDIMMapping.put("dim6_imp", "dim6");
        masScheduleDIMMapping.put("multigaap_imp", "multigaap");
        masScheduleDIMMapping.put("currency_imp", "currency");

        // A before-row whose dimension.fieldmapped is "dim3" is grouped under "C3", so it is
        // written after any C2 rows and before C4 rows in SRC_DIM_ORDER.
        rowName2FieldMapped.put(DIM_1, "C1");
        rowName2FieldMapped.put(DIM_2, "C2");
        rowName2FieldMapped.put(DIM_3, "C3");
        rowName2FieldMapped.put(DIM_4, "C4");
        rowName2FieldMapped.put(DIM_5, "C5");
        rowName2FieldMapped.put(DIM_6, "C6");
    }


    /**
     * Selects every matching bill id in orderBy order and looks up the bill import template by its
     * fixed number and business object. Every template found is exported, but only the file of the
     * first one is returned.
     */
    public static String export(long modelId, String routeAppId, QFBuilder filterParam, boolean needDetail, boolean needLink, String orderBy) throws IOException {
        // A null filter becomes an empty builder, so every bill is selected.
        if (filterParam == null) {
            filterParam = new QFBuilder();
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bcm_rptadjust", filterParam.toArray(), orderBy, -1);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "bcm_rptadjust_IMPT_ZSJ"), new QFilter("bizobject.number", "=", "bcm_rptadjust")};
        List<Object> templates = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bos_importtemplate", filters, "", -1);
        // With no matching template there is nothing to lay out the sheet, so the export stops
        // with a business exception.
        if (templates.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin", new Object[0]));
        }
        // The files of templates after the first are built but dropped here.
        return export(modelId, routeAppId, pkIds, templates.toArray(), needDetail, needLink, orderBy).get(templates.get(0));
    }


    /**
     * Builds one file per template id and returns it keyed by that id, with every template sharing
     * the same bill ids. The consumer rewrites the option list of the InputType entry under the
     * template's bussnesstype property. The list then holds the model's business types as "label #
     * value" strings instead of whatever the template held.
     */
    public static Map<Object, String> export(long modelId, String routeAppId, List<Object> pkids, Object[] templateids, boolean needDetail, boolean needLink, String orderBy) throws IOException {
        Map<Object, String> result = new HashMap<>(16);
        String formId = "bcm_rptadjust";
        String fileName = ResManager.loadKDString("调整抵销分录导出数据.xlsx", "AbjustExportUtil_1", "fi-bcm-formplugin", new Object[0]);
        for (Object templateid : templateids) {
            result.put(templateid,
                    batchExport(modelId, pkids, needDetail, needLink,
                            templateid, routeAppId, formId, fileName, orderBy, format -> {
                                // A null format or one without bussnesstype is left as it is.
                                if (format != null && format.properties.containsKey("bussnesstype")) {
                                    ((Map<String, Object>) format.properties.get("bussnesstype")).compute("InputType", (k, v) -> {
                                        // Existing options are cleared first, so the list holds
                                        // only this model's types; a value that is not a JSONArray
                                        // is kept unchanged.
                                        if (v instanceof JSONArray) {
                                            ((JSONArray) v).clear();
                                            List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(modelId, Boolean.FALSE);
                                            bussinessType.forEach(b -> {
                                                ((JSONArray) v).add(b.p1 + " # " + b.p2);
                                            });
                                        }
                                        // Returning v keeps the key; a null return from
                                        // Map.compute would remove InputType from the map.
                                        return v;
                                    });
                                }
                            })
            );
        }
        return result;
    }

    /**
     * Keeps 50000 rows in memory before SXSSF flushes older rows to compressed temp files. The
     * header is written by ExportUtil, with one blank bcm_rptadjust carrying only the model id
     * passed as sample data. When the returned format is null, no bill rows are written, but a
     * file is still produced.
     */
    public static String batchExport(long modelId, List<Object> pkIds, boolean needDetail, boolean needLink, Object template, String routeAppId, String formId, String fileName, String orderBy, Consumer<ExportWriterFormat> consumer) throws IOException {
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        try {
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        DynamicObject[] dys = new DynamicObject[]{new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_rptadjust"))};
        dys[0].set("model", modelId);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadAndClearCTAndAT(
                wb, sheet, styles, routeAppId, formId, template, formId, dys, consumer);
        if (format != null) {
            // The first bill is written at row index 4. Each bill then advances the index by
            // max(offset, 1) + 1. If writeData returns 3, the next bill starts at 4 + 3 + 1 = 8; a
            // return of 0 still advances by 2.
            AtomicInteger rowIndex = new AtomicInteger(4);
            try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                // Batches of 1000 ids bound the size of each load and detail query.
                BatchProcessHelper.batchConsume(pkIds, 1000, ids -> {
                    JSONArray jsonArray = queryCovertAdjusts(modelId, ids, needDetail, needLink, orderBy);
                    if (jsonArray != null) {
                        Iterator<Object> iterator = jsonArray.iterator();
                        while (iterator.hasNext()) {
                            JSONObject bill = getJSONObject(iterator.next());
                            if (bill != null) {
                                ExportUtil.billFormatConfig(bill);
                                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex.get(), format, false, fileName,false);
                                rowIndex.addAndGet(Math.max(offset, 1) + 1);
                            }
                            // Each element is removed once handled, so a batch's JSON does not
                            // pile up while later rows are written; null entries are removed too.
                            iterator.remove();
                        }
                    }
                });
            }
        }
        return ExportUtil.writeFile(wb, fileName);
        } finally {
            // dispose runs in finally, so the SXSSF temp files are deleted even when writing the
            // file throws.
            wb.dispose();
        }
    }

    /**
     * Returns null for null and the same instance for a JSONObject. Because of that, callers that
     * mutate the result change the element held in the array. A Map is wrapped in a JSONObject,
     * and any other type goes through JSON.toJSON.
     */
    public static JSONObject getJSONObject(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        return obj instanceof Map ? new JSONObject((Map) obj) : (JSONObject) JSON.toJSON(obj);
    }

    /**
     * Returns the bills for one batch as a JSON array, with permission class, member objects and,
     * when needDetail is set, an entryentity array of converted detail rows. Returns null when no
     * bill is loaded, for example when every id in the batch is a link bill and needLink is false.
     */
    private static JSONArray queryCovertAdjusts(long modelId, List<Object> adjustIds, boolean needDetail, boolean needLink, String orderBy) {
        JSONArray adjusts = serializeAndParseJson(() -> {
            // Fields left out of the load; every other field of bcm_rptadjust is selected.
            HashSet<String> noSelets = Sets.newHashSet("spreadjson", "data", "checkstatus", "checkmsg", "checkrecord",
                    "updatecycle", "inputmode", "allshareorg", "extendfrom", "template", "currencytext", "iscontinuous", "adjustdata");
            String selectFields = EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().keySet().stream()
                    .filter(e -> !noSelets.contains(e)).collect(Collectors.joining(","));
            QFilter qf1 = new QFilter("id", "in", adjustIds);
            // Without needLink, bills whose sourcetype equals the LINK value are not loaded.
            if (!needLink) {
                qf1.and("sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue() + "");
            }
            // The loaded objects are serialized to a JSON string and parsed back, so the rest of
            // the method works on JSONObjects instead of DynamicObjects.
            return BusinessDataServiceHelper.load("bcm_rptadjust", selectFields, new QFilter[]{qf1}, orderBy);
        });
        if (CollectionUtils.isNotEmpty(adjusts)) {
            // Permission classes recorded for these bill ids within this model.
            QFilter permQFilter = new QFilter("entityname", "=", "bcm_rptadjust");
            permQFilter.and("entityid", "in", adjustIds);
            permQFilter.and("model", "=", modelId);
            DynamicObject[] permClassDys = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass,entityid", permQFilter.toArray());
            // When several permission-class rows share an entityid, the first one wins. A row
            // without a permclass is skipped, so its bill gets no permission.
            Map<Long, JSONObject> adjId2permClassDysMap = Arrays.stream(permClassDys).filter(v -> v.getDynamicObject("permclass") != null).collect(Collectors.toMap(k -> k.getLong("entityid"), v -> {
                DynamicObject permclass = v.getDynamicObject("permclass");
                if (permclass != null) {
                    JSONObject os = new JSONObject();
                    os.put("id", permclass.getLong("id"));
                    os.put("number", permclass.getString("number"));
                    return os;
                }
                return null;
            }, (v1, v2) -> v1));
            // When the model is in the list returned for the current user, every permission check
            // below is skipped and no amount is blanked.
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
            Map<String, Long> fixDim = new HashMap<>(16);
            Map<String, Long> spreadDim = new HashMap<>(16);
            // Year, Scenario, Process and Period go to fixDim and are checked once against the
            // bill head. Every other dimension goes to spreadDim and is checked on each detail
            // row. Both maps are keyed by fieldmapped, which is also the field name read from the
            // head JSON and the detail rows.
            for (Dimension dim : new SchemeContext(modelId).getDimensions()) {
                if (!DimTypesEnum.YEAR.getNumber().equals(dim.getNumber())
                        && !DimTypesEnum.SCENARIO.getNumber().equals(dim.getNumber())
                        && !DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber())
                        && !DimTypesEnum.PERIOD.getNumber().equals(dim.getNumber())
                ) {
                    spreadDim.put(dim.getFieldmapped(), dim.getId());
                } else {
                    fixDim.put(dim.getFieldmapped(), dim.getId());
                }
            }
            Map<Long, List<DynamicObject>> details = null;
            // Detail rows are loaded only when asked for; otherwise bills are exported without an
            // entryentity array.
            if (needDetail) {
                QFilter qf = new QFilter("adjust", "in", adjustIds);
                if (!needLink) {
                    // Entry sources 2, 4 and 6 are dropped only when links are not wanted, while
                    // entry row types 1 and 2 are always dropped.
                    qf.and("entrysource", "not in", new Object[]{"2", "4", "6"});
                }
                qf.and("entryrowtype", "not in", new Object[]{"1", "2"});
                // Selects the distinct mapped detail fields plus adjust, datasort and entrysource.
                // Rows are sorted by showseq, groupnum, dseq and currency number, and groupingBy
                // keeps that order within each bill's list.
                String selectFieldStr = masScheduleMapping.values().stream().distinct().collect(Collectors.joining(",")).concat(",").concat(masScheduleDIMMapping.values().stream().distinct().collect(Collectors.joining(","))).concat(",adjust,datasort,entrysource");
                details = QueryServiceHelper.query("bcm_rptadjustdata", selectFieldStr, qf.toArray(), "showseq,groupnum,dseq,currency.number asc").stream().collect(Collectors.groupingBy(p -> p.getLong("adjust")));
            }
            for (Object adjusttemp : adjusts) {
                JSONObject adjust = getJSONObject(adjusttemp);
                if (adjust == null) {
                    continue;
                }
                // The process member is resolved by number, not id, because the head holds the
                // process number.
                adjust.put("process_imp", createJSONObject(modelId, adjust.getString("process"), "Process"));
                // Decides both whether the entity is checked on the head and how an empty olaporg
                // is filled.
                boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
                // Bills with no permission class get a null permission.
                adjust.put("permission", adjId2permClassDysMap.get(adjust.getLong("id")));
                if (details != null) {
                    List<DynamicObject> detail = details.get(adjust.getLong("id"));
                    if (CollectionUtils.isNotEmpty(detail)) {
                        // Stays true for model managers; otherwise it turns false when a
                        // head-level member fails its check.
                        boolean hasPerm2Head = true;
                        if (!modelManage) {
                            if (hasMerge) {
                                // For a merge process, the head entity is checked once here and
                                // then skipped in the per-row checks.
                                hasPerm2Head = !validateNoPerm(modelId, adjust.getJSONObject("entity").getLong("id"), "entity", spreadDim.get("entity"));
                            }
                            if(hasPerm2Head) {
                                // A fixed-dimension head field that is not a JSONObject is checked
                                // with a null member id.
                                hasPerm2Head = !fixDim.keySet().stream().anyMatch(dimNum -> validateNoPerm(modelId, adjust.get(dimNum) instanceof JSONObject ? adjust.getJSONObject(dimNum).getLong("id") : null, dimNum, fixDim.get(dimNum)));
                            }
                        }
                        // datasort_imp is set only when the bill's common members include
                        // DataSort, and its value comes from the first detail row only.
                        if (adjust.getJSONArray("commembentry").stream().anyMatch(p -> ("DataSort").equals(((JSONObject) p).getJSONObject("comdimension").getString("number")))) {
                            adjust.put("datasort_imp", createJSONObject(modelId, Long.valueOf(detail.get(0).getLong("datasort")), "datasort"));
                        }
                        JSONArray entryentity = new JSONArray(detail.size());
                        adjust.put("entryentity", entryentity);
                        for (Iterator<DynamicObject> iterator = detail.iterator(); iterator.hasNext();) {
                            DynamicObject det = iterator.next();
                            // For a bill not marked multi-currency ("1") and with no
                            // cvtbeforecurrency object, the pre-conversion amounts and the rate
                            // are zeroed before export.
                            if (!"1".equals(adjust.getString("multiplecurrency")) && !(adjust.get("cvtbeforecurrency") instanceof JSONObject)) {
                                det.set("cvtbeforesummoney", BigDecimal.ZERO);
                                det.set("cvtbeforedebit", BigDecimal.ZERO);
                                det.set("cvtbeforecredit", BigDecimal.ZERO);
                                det.set("rate", BigDecimal.ZERO);
                            }
                            // Recomputed from debit minus credit, which replaces any stored value.
                            // A row with pre-conversion debit 100 and credit 30 gets 70; a row
                            // zeroed above gets 0.
                            det.set("cvtbeforesummoney", det.getBigDecimal("cvtbeforedebit").add(det.getBigDecimal("cvtbeforecredit").negate()));
                            det.set("summoney", AdjustOperationUtils.handleSummoney(det.getBigDecimal("debit"), det.getBigDecimal("credit")));
                            JSONObject dy = new JSONObject();
                            entryentity.add(dy);
                            // Amount columns are blanked when the head check failed or a detail
                            // member fails. The entity dimension is skipped when the
                            // process is a merge process, because line 275 already checked it on
                            // the head.
                            boolean noPerm = !modelManage && (!hasPerm2Head ||
                                    spreadDim.keySet()
                                            .stream()
                                            .filter(e -> !"entity".equals(e) || !hasMerge)
                                            .anyMatch(dimNum -> validateNoPerm(modelId, det.getLong(dimNum), dimNum, spreadDim.get(dimNum))));
                            // Set from whether entrysource is in EntrySourceEnum's link list.
                            dy.put("islink", EntrySourceEnum.getLinkList().contains(det.getInt("entrysource")));
                            masScheduleMapping.forEach((master, schedule) -> {
                                // Without permission, only columns that isBigicmalCol accepts are
                                // nulled; the other mapped values are still written.
                                if (noPerm && AdjustmentServiceHelper.isBigicmalCol(schedule)) {
                                    dy.put(master, null);
                                } else {
                                    // An empty olaporg falls back to the number of the row's
                                    // entity member. For a merge process, it is replaced by what
                                    // getParentDirectChild returns for the head entity number and
                                    // the member's long number.
                                    if ("olaporg".equals(schedule) && StringUtils.isEmpty(det.getString(schedule))) {
                                        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), det.getLong("entity"));
                                        String olaporg = orgNode.getNumber();
                                        if (hasMerge) {
                                            olaporg = AdjustCheckServiceHelper.getParentDirectChild(adjust.getJSONObject("entity").getString("number"), orgNode.getLongNumber());
                                        }
                                        dy.put(master, olaporg);
                                    } else if ("description".equals(schedule)) {
                                        // The summary is written as a multilingual object keyed by
                                        // the current language, for example {"zh_CN": text}.
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put(Lang.get().toString(), det.get(schedule));
                                        dy.put(master, jsonObject);
                                    } else {
                                        dy.put(master, det.get(schedule));
                                    }
                                }
                            });
                            // Every dimension column gets an {id, name, number} object, or null
                            // when the id is 0 or the member is not found.
                            masScheduleDIMMapping.forEach((fieldKey, dimNum) -> dy.put(fieldKey, createJSONObject(modelId, det.getLong(dimNum), dimNum)));
                            // Each detail row is removed once converted, so the grouped detail
                            // lists are emptied as the bills are built.
                            iterator.remove();
                        }
                    }
                }
            }


            return adjusts;
        }
        return null;
    }

    /**
     * Turns whatever the supplier returns into a JSON string and parses it as an array, so the
     * supplied value must serialize to a JSON array.
     */
    private static JSONArray serializeAndParseJson(Supplier supplier) {
        String json = SerializationUtils.toJsonString(supplier.get());
        return JSON.parseArray(json);
    }

    /**
     * Builds a bare member object of the dimension's member entity holding only id, name and
     * number, cached per thread under dimension plus id. A member id of 0 or a member not found
     * yields null.
     */
    private static DynamicObject createDimDynamicObject(Long modelId, Long memberId, String dimNum) {
        if (memberId == 0L) {
            return null;
        }
        return ThreadCache.get(dimNum + memberId, () -> {
            String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, memberId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            dy.set("id", memberId);
            dy.set("name", node.getName());
            dy.set("number", node.getNumber());
            return dy;
        });
    }

    /**
     * Looks the member up by number, passing dimNum directly as the dimension number, and caches
     * the {name, number, id} object per thread under dimension plus number. An empty number
     * returns null without a lookup.
     */
    private static JSONObject createJSONObject(Long modelId, String memeberNumber, String dimNum) {
        if (StringUtils.isEmpty(memeberNumber)) {
            return null;
        }
        return ThreadCache.get(dimNum + memeberNumber, () -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memeberNumber);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }

    /**
     * Id-based variant: dimNum is first mapped to its member entity, and the result is cached per
     * thread under dimension plus id. An id of 0 or a member not found yields null.
     */
    private static JSONObject createJSONObject(Long modelId, Long memberId, String dimNum) {
        if (memberId == 0L) {
            return null;
        }
        return ThreadCache.get(dimNum + memberId, () -> {
            String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, memberId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }

    /**
     * Loads the set of member ids the user has no permission for in dimension dimId once per
     * thread, caching it under "export-" plus dimId. It then returns true when memberId is in that
     * set, so later rows in the same export reuse the set.
     */
    private static boolean validateNoPerm(Long modelId, Long memberId, String dimNum, Long dimId) {
        return ThreadCache.<Set<Long>>get("export-" + dimId, () -> {
            return MemberPermHelper.getNoPermissionIds(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), dimId, modelId);
        }).contains(memberId);
    }

    /**
     * Exports the loss carry-forward settings of a model, limited to the given dseq values when
     * any are passed. Each bcm_annualaccount record is copied into bcm_annaccount_import shape and
     * written with the first matching import template.
     */
    public static String exportAnnualAccSetting(String routeAppId, long modelId, int[] dseq) throws IOException {
        QFBuilder filterParam = new QFBuilder();
        filterParam.add("model", "=", modelId);
        // A null or empty dseq array adds no dseq filter, so every setting of the model is
        // exported.
        if (dseq != null && dseq.length > 0) {
            filterParam.add("dseq", "in", dseq);
        }
        String strName = ResManager.loadKDString("调整抵销分录损益结转设置", "AbjustExportUtil_2", "fi-bcm-formplugin", new Object[0]);
        String filterName = strName + ".xlsx";
        String formId = "bcm_annualaccount";
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "bcm_annaccount_import_IMPT_S"), new QFilter("bizobject.number", "=", "bcm_annaccount_import")};
        // A limit of 1 is passed, so at most the first template id is used.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bos_importtemplate", filters, "", 1);
        if (pkIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin", new Object[0]));
        }
        // Settings come from the cache loader, and the export follows the order of the returned
        // map's values.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values().toArray(new DynamicObject[0]);
        DynamicObject[] arrDimMappingImport = new DynamicObject[arrDimMapping.length];
        int i = 0;
        for (DynamicObject srcDy : arrDimMapping) {
            DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("bcm_annaccount_import");
            descDy.set("model", srcDy.get("model"));
            descDy.set("dseq", srcDy.get("dseq"));
            descDy.set("isopen", srcDy.get("isopen"));

            // One after-row per setting takes every loss carry-forward dimension field of the
            // model, copied by fieldmapped name.
            DynamicObject afterDimension = descDy.getDynamicObjectCollection("annualaccountafter").addNew();
            LossCarryScheme.getDimensions(modelId).forEach(dim -> {
                afterDimension.set(dim.getFieldmapped(), srcDy.get(dim.getFieldmapped()));
            });
            DynamicObjectCollection before = descDy.getDynamicObjectCollection("annualaccountbefore");
            DynamicObjectCollection srcbefore = srcDy.getDynamicObjectCollection("annualaccountbefore");

            DynamicObjectCollection applyEntityEntry = descDy.getDynamicObjectCollection("applyentityentry");
            DynamicObjectCollection applySceneEntry = descDy.getDynamicObjectCollection("applysceneentry");

            // Entity and Scenario rows, and rows whose dimension has no number, are kept out of
            // the before-dimension groups; Entity and Scenario are written to their own entries
            // below.
            Map<String, List<DynamicObject>> dimNumber2Dys = srcbefore.stream()
                    .filter(src -> {
                        String dimNumber = src.getString("dimension.number");
                        return Objects.nonNull(dimNumber) && !"Entity".equals(dimNumber) && !"Scenario".equals(dimNumber);
                    }).collect(Collectors.groupingBy(src -> rowName2FieldMapped.getOrDefault(src.getString("dimension.fieldmapped"), src.getString("dimension.number"))));

            // Groups are written in SRC_DIM_ORDER, and rows keep their source order within each
            // group.
            Arrays.stream(SRC_DIM_ORDER)
                    .map(dimNumber2Dys::get)
                    .filter(Objects::nonNull)
                    .forEach(dys -> dys.forEach(src -> {
                        DynamicObject beforeDimension = before.addNew();
                        beforeDimension.set("dimension", src.get("dimension"));
                        beforeDimension.set("dimmembernum", src.get("dimmembernum"));
                        beforeDimension.set("scope", src.get("scope"));
                    }));

            // Entity rows become apply-entity entries with member number, scope and apply type.
            // Collecting them into a set first means their order follows the set's iteration, not
            // the source order.
            srcbefore.stream().filter(d -> "Entity".equals(d.getString("dimension.number")))
                    .collect(Collectors.toSet())
                    .forEach(applyEntity -> {
                        DynamicObject dynamicObject = applyEntityEntry.addNew();
                        dynamicObject.set("entitynumber", applyEntity.get("dimmembernum"));
                        dynamicObject.set("entityscope", applyEntity.get("scope"));
                        dynamicObject.set("entityapplytype", applyEntity.get("applytype"));
                    });

            // Scenario rows are handled the same way as Entity rows, filling the apply-scene
            // entry.
            srcbefore.stream().filter(d -> "Scenario".equals(d.getString("dimension.number")))
                    .collect(Collectors.toSet())
                    .forEach(applyScene -> {
                        DynamicObject dynamicObject = applySceneEntry.addNew();
                        dynamicObject.set("scenenumber", applyScene.get("dimmembernum"));
                        dynamicObject.set("scenescope", applyScene.get("scope"));
                        dynamicObject.set("sceneapplytype", applyScene.get("applytype"));
                    });
            arrDimMappingImport[i] = descDy;
            i++;
        }
        // The converted settings are written with the first template id under the import entity's
        // form id.
        return ExportUtil.export(arrDimMappingImport, pkIds.get(0), routeAppId, "bcm_annaccount_import", filterName);
    }

}
