package kd.fi.bcm.business.integrationnew.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.provider.formula.ws.WebServiceClient;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * The collection of data-integration schemes: the rows the scheme's source system answers for an
 * organisation are mapped through the scheme's dimension and member mappings onto the model's members,
 * summed per cell and written to the model's cube; the run is kept on its execute record and each
 * written cell on a collection log row (its members, the source rows it came from and its value), which
 * the data trace of a report cell reads back.
 */
public class IntegrateServiceHelper {

    /** The execute records of the schemes' collections (the scheme collect list shows them). */
    public static final String IS_RECORD = "bcm_isschemeexecuterec";
    /** The collection log: one row a cell its record's last good run wrote, and the error of a failed run after it. */
    public static final String COLLECT_LOG = "bcm_isschemecollectlog";
    /** The cube measure that holds the amounts. */
    private static final String MEASURE = "FMONEY";
    /** The dimensions whose member a collection takes from its own run. */
    private static final List<String> CONTEXT_DIMENSIONS = Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency");

    /**
     * Collects each scheme for each organisation (base member ids) in the scenario, year and period, in the
     * calling thread (isAsync asks for the background; the runs here do not need it). Where target collect
     * statuses are given, only the organisation/scheme pairs whose record stands in one of them run (a pair
     * without a record stands ready). As no caller passes a currency, the run is in the organisation's own
     * currency (DC). With a schedule log, each run's status is kept for it (bcm_schedule_statuslog).
     */
    public static void doCollect(boolean isAsync, Long logId, Long modelId, List<Long> entityIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds, Set<String> tarCollectStatus) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Pair<Long, String> model = Pair.onePair(modelId, modelNumber);
        Pair<Long, String> scene = member(modelId, "bcm_scenemembertree", scenarioId);
        Pair<Long, String> year = member(modelId, "bcm_fymembertree", yearId);
        Pair<Long, String> period = member(modelId, "bcm_periodmembertree", periodId);
        IDNumberTreeNode dc = MemberReader.findMemberByNumber(modelNumber, "Currency", "DC");
        Pair<Long, String> currency = Pair.onePair(dc.getId(), dc.getNumber());
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,number", new QFilter("id", "in", schemeIds).toArray())) {
            for (Long entityId : entityIds) {
                Pair<Long, String> org = member(modelId, "bcm_entitymembertree", entityId);
                Pair<Long, String> schemePair = Pair.onePair(scheme.getLong("id"), scheme.getString("number"));
                IntegrateContext ctx = new IntegrateContext(model, schemePair, currency, scene, year, period, org, null);
                DynamicObject record = findRecord(ctx);
                String status = record == null ? String.valueOf(CollectStatusEnum.READY.getValue()) : record.getString("collectstatus");
                if (tarCollectStatus != null && !tarCollectStatus.isEmpty() && !tarCollectStatus.contains(status)) {
                    continue;
                }
                record = collect(ctx);
                if (logId != null) {
                    DynamicObject statusLog = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
                    statusLog.set("schedulelog", logId);
                    statusLog.set("integrateexeclog", record.getPkValue());
                    statusLog.set("status", record.getString("collectstatus"));
                    SaveServiceHelper.save(new DynamicObject[]{statusLog});
                }
            }
        }
    }

    /**
     * Runs one collection of the context's scheme for its organisation, kept on its execute record (found by model, scheme, organisation, scenario, year, period and currency, or made): the
     * record ends successful with the cells written (in replace mode after the cells of replacedCells are cleared), or failed
     * with the error in the collection log (the source system not answering, source members without a mapping - then nothing
     * is written or cleared, and the cell logs of the last good run, which the next replace run clears, stay). Answers the record.
     */
    public static DynamicObject collect(IntegrateContext ctx) {
        DynamicObject record = findRecord(ctx);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(IS_RECORD);
            setRunMembers(record, ctx);
        }
        Date start = new Date();
        record.set("collectstatus", String.valueOf(CollectStatusEnum.RUNNING.getValue()));
        record.set("modifier", RequestContext.get().getCurrUserId());
        record.set("modifydate", start);
        record.set("optime", start);
        record.set("endtime", null);
        SaveServiceHelper.save(new DynamicObject[]{record});
        List<Map<String, String>> replacedCells = replacedCells(ctx);
        QFilter ofRecord = new QFilter("executerec", "=", record.getPkValue());
        List<DynamicObject> logs = new ArrayList<>();
        try {
            Map<String, Pair<BigDecimal, List<String>>> cells = mapSourceRows(ctx);
            // the cells to write by their dimensions: first the replaced ones, cleared, then the run's own (a cell of both keeps the run's value)
            Map<List<String>, List<Pair<String[], Object>>> cellSets = new LinkedHashMap<>();
            for (Map<String, String> members : replacedCells) {
                cellSets.computeIfAbsent(new ArrayList<>(members.keySet()), k -> new ArrayList<>()).add(Pair.onePair(members.values().toArray(new String[0]), null));
            }
            for (Map.Entry<String, Pair<BigDecimal, List<String>>> cell : cells.entrySet()) {
                Map<String, String> members = parseCell(cell.getKey());
                cellSets.computeIfAbsent(new ArrayList<>(members.keySet()), k -> new ArrayList<>()).add(Pair.onePair(members.values().toArray(new String[0]), cell.getValue().p1));
                DynamicObject log = newLog(ctx, record, CollectStatusEnum.SUCCESS);
                log.set("dimmembers", cell.getKey());
                log.set("datafrom", String.join("\n", cell.getValue().p2));
                log.set("result", cell.getValue().p1.toPlainString());
                logs.add(log);
            }
            for (Map.Entry<List<String>, List<Pair<String[], Object>>> cellSet : cellSets.entrySet()) {
                OlapSaveBuilder save = new OlapSaveBuilder(ctx.getModel().p2);
                save.setCrossDimensions(cellSet.getKey().toArray(new String[0]));
                save.setMeasures(new String[]{MEASURE});
                save.setSourceEnum(OlapSourceEnum.I1);
                save.setCellSet(cellSet.getValue());
                save.doSave();
            }
            DeleteServiceHelper.delete(COLLECT_LOG, ofRecord.toArray());
            record.set("collectstatus", String.valueOf(CollectStatusEnum.SUCCESS.getValue()));
        } catch (RuntimeException e) {
            logs.clear();
            DynamicObject log = newLog(ctx, record, CollectStatusEnum.FAIL);
            log.set("error", e.getMessage() == null ? e.toString() : e.getMessage());
            logs.add(log);
            DeleteServiceHelper.delete(COLLECT_LOG, new QFilter[]{ofRecord, new QFilter("dimmembers", "is null", null)});
            record.set("collectstatus", String.valueOf(CollectStatusEnum.FAIL.getValue()));
        }
        record.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        return record;
    }

    /**
     * In replace mode (the scheme's import mode, importmodeid, is replace import) the cells integration wrote for the run's
     * organisation, scenario, year, period and currency (their cell logs), within the members of other dimensions that the mode's
     * clear-data setting names (di_cleardataconfig: a dimension, a member and its scope a row) where it names any; none in merge mode.
     */
    private static List<Map<String, String>> replacedCells(IntegrateContext ctx) {
        List<Map<String, String>> cells = new ArrayList<>();
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid,importmodeid.importmode", new QFilter("id", "=", ctx.getSchema().p1).toArray());
        if (scheme == null || !ISImpModeEnum.REPLACEIMPORT.getCode().equals(scheme.getString("importmodeid.importmode"))) {
            return cells;
        }
        Map<String, Set<String>> clearedMembers = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query("di_cleardataconfig", "dimtype,dimmemberid,membernumber,scope",
                new QFilter("importmode", "=", scheme.getLong("importmodeid")).toArray())) {
            String memberForm = IntegrationUtil.getDimPair(ctx.getModel().p1, config.getString("dimtype")).getString("memberform");
            clearedMembers.computeIfAbsent(config.getString("dimtype"), k -> new HashSet<>()).addAll(new MembRangeItem(memberForm, config.getLong("dimmemberid"),
                    config.getString("membernumber"), config.getInt("scope"), false, ctx.getModel().p1).matchItem4UnmodifiableSet());
        }
        for (DynamicObject log : QueryServiceHelper.query(COLLECT_LOG, "dimmembers", new QFilter[]{new QFilter("model", "=", ctx.getModel().p1),
                new QFilter("org", "=", ctx.getOrg().p1), new QFilter("scenario", "=", ctx.getScene().p1), new QFilter("fy", "=", ctx.getFy().p1),
                new QFilter("period", "=", ctx.getPeriod().p1), new QFilter("currency", "=", ctx.getCurrency().p1), new QFilter("dimmembers", "is not null", null)})) {
            Map<String, String> cell = parseCell(log.getString("dimmembers"));
            if (clearedMembers.entrySet().stream().allMatch(dimension -> dimension.getValue().contains(cell.get(dimension.getKey())))) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * The source rows of the context's organisation mapped onto the model: cell ("Dim:member|..." in the
     * mappings' order) -> (sum, the source rows summed there, as JSON).
     */
    private static Map<String, Pair<BigDecimal, List<String>>> mapSourceRows(IntegrateContext ctx) {
        DynamicObject[] dimMappings = MappingService.queryDimmapping(new QFilter("scheme", "=", ctx.getSchema().p1).toArray());
        if (dimMappings.length == 0) {
            throw new KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("方案“%s”没有维度映射。", "IntegrateServiceHelper_0", "fi-bcm-business"), ctx.getSchema().p2));
        }
        List<Map<String, Object>> rows = sourceRows(ctx);
        Map<String, Pair<BigDecimal, List<String>>> cells = new LinkedHashMap<>();
        List<String> unmapped = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            StringBuilder cell = new StringBuilder();
            for (DynamicObject dimMapping : dimMappings) {
                for (DynamicObject target : dimMapping.getDynamicObjectCollection("isdimmaptargentry")) {
                    DynamicObject dimension = target.getDynamicObject("tagdimension");
                    if (dimension == null) {
                        continue;
                    }
                    String member = targetMember(ctx, dimMapping, target, dimension.getString("number"), row, unmapped);
                    cell.append(cell.length() > 0 ? "|" : "").append(dimension.getString("number")).append(':').append(member);
                }
            }
            BigDecimal amount = row.get("amount") == null ? BigDecimal.ZERO : new BigDecimal(row.get("amount").toString());
            Pair<BigDecimal, List<String>> sum = cells.computeIfAbsent(cell.toString(), k -> Pair.onePair(BigDecimal.ZERO, new ArrayList<>()));
            sum.p1 = sum.p1.add(amount);
            sum.p2.add(JSON.toJSONString(row));
        }
        if (!unmapped.isEmpty()) {
            throw new KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("以下源成员没有映射：%s", "IntegrateServiceHelper_1", "fi-bcm-business"), String.join("、", unmapped)));
        }
        return cells;
    }

    /** The rows the context's scheme's source system answers for its organisation, year, period and currency. */
    public static List<Map<String, Object>> sourceRows(IntegrateContext ctx) {
        SingleMapModel singleMap = new SingleMapModel(ctx);
        Pair<Long, String> srcOrg = singleMap.getSrc("Entity", ctx.getOrg().p2);
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("ons", Collections.singletonList(srcOrg == null ? ctx.getOrg().p2 : srcOrg.p2));
        filter.put("y", ctx.getFy().p2);
        filter.put("p", ctx.getPeriod().p2);
        filter.put("cn", ctx.getCurrency().p2);
        Map<String, Object> answer = WebServiceClient.getInstance().getRptDataList(ctx.getSchema().p1, filter);
        if (!Boolean.TRUE.equals(answer.get("success"))) {
            throw new KDBizException(String.valueOf(answer.get("message")));
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) answer.get("data");
        return rows;
    }

    /**
     * The model member of the target dimension for the source row: the run's own for a context dimension (for the
     * currency the organisation's currency member where the run's is EC or DC);
     * through a one-to-one mapping of a source dimension the member its single mapping (bcm_issinglemap)
     * names, else the model member of the same number; without a source dimension the mapping's default
     * value. An unmapped one is added to the list (dimension:source member).
     */
    private static String targetMember(IntegrateContext ctx, DynamicObject dimMapping, DynamicObject target, String dimNumber,
            Map<String, Object> row, List<String> unmapped) {
        switch (dimNumber) {
            case "Entity":
                return ctx.getOrg().p2;
            case "Scenario":
                return ctx.getScene().p2;
            case "Year":
                return ctx.getFy().p2;
            case "Period":
                return ctx.getPeriod().p2;
            case "Currency": // EC or DC (PC): the currency member it stands for, as the report page and the rule run write it
                return TransMemberUtil.transOrgAndCurbyOrgId(ctx.getModel().p2, ctx.getOrg().p1, null, ctx.getCurrency().p2, 0L, 0L).p2;
            default:
                break;
        }
        DynamicObjectCollection sources = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        if (sources.size() == 1 && sources.get(0).getDynamicObject("srcdimension") != null) {
            String srcMember = row.get(sources.get(0).getDynamicObject("srcdimension").getString("number")) == null ? null
                    : row.get(sources.get(0).getDynamicObject("srcdimension").getString("number")).toString();
            if (srcMember != null) {
                DynamicObject single = QueryServiceHelper.queryOne("bcm_issinglemap", "targmembnumber", new QFilter[]{
                        new QFilter("schemeid", "=", ctx.getSchema().p1), new QFilter("dimmapid", "=", dimMapping.getPkValue()),
                        new QFilter("srcmembnumber", "=", srcMember)});
                if (single != null) {
                    return single.getString("targmembnumber");
                }
                IDNumberTreeNode same = MemberReader.findMemberByNumber(ctx.getModel().p2, dimNumber, srcMember);
                if (same != null && same != IDNumberTreeNode.NotFoundTreeNode) {
                    return same.getNumber();
                }
            }
            addOnce(unmapped, dimNumber + ":" + srcMember);
            return null;
        }
        if (target.getDataEntityType().getProperties().containsKey("isdimmaptargdefval")) {
            for (DynamicObject def : target.getDynamicObjectCollection("isdimmaptargdefval")) {
                if (def.getString("targetmemnum") != null && !def.getString("targetmemnum").isEmpty()) {
                    return def.getString("targetmemnum");
                }
            }
        }
        addOnce(unmapped, dimNumber + ":" + dimMapping.getString("name"));
        return null;
    }

    private static void addOnce(List<String> list, String item) {
        if (!list.contains(item)) {
            list.add(item);
        }
    }

    /** The members of a cell key "Dim:member|Dim:member", in order. */
    public static Map<String, String> parseCell(String cellKey) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : cellKey.split("\\|")) {
            int at = part.indexOf(':');
            if (at > 0) {
                members.put(part.substring(0, at), part.substring(at + 1));
            }
        }
        return members;
    }

    /** The run's model, scheme, organisation, scenario, year, period and currency set on a row of the run (its record, its log). */
    public static void setRunMembers(DynamicObject row, IntegrateContext ctx) {
        row.set("model", ctx.getModel().p1);
        row.set("scheme", ctx.getSchema().p1);
        row.set("org", ctx.getOrg().p1);
        row.set("scenario", ctx.getScene().p1);
        row.set("fy", ctx.getFy().p1);
        row.set("period", ctx.getPeriod().p1);
        row.set("currency", ctx.getCurrency().p1);
    }

    private static DynamicObject newLog(IntegrateContext ctx, DynamicObject record, CollectStatusEnum state) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(COLLECT_LOG);
        setRunMembers(log, ctx);
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("collectorstate", state.getValue());
        log.set("collecttime", new Date());
        log.set("executerec", record.getPkValue());
        log.set("step", "A");
        log.set("error", " "); // no error: a blank text, as the code writes an empty text and the log page reads it
        return log;
    }

    private static DynamicObject findRecord(IntegrateContext ctx) {
        return BusinessDataServiceHelper.loadSingle(IS_RECORD, "id,model,scheme,org,scenario,fy,period,currency,collectstatus,modifier,modifydate,optime,endtime",
                new QFilter[]{new QFilter("model", "=", ctx.getModel().p1), new QFilter("scheme", "=", ctx.getSchema().p1),
                        new QFilter("org", "=", ctx.getOrg().p1), new QFilter("scenario", "=", ctx.getScene().p1),
                        new QFilter("fy", "=", ctx.getFy().p1), new QFilter("period", "=", ctx.getPeriod().p1),
                        new QFilter("currency", "=", ctx.getCurrency().p1)});
    }

    private static Pair<Long, String> member(Long modelId, String memberEntity, Long memberId) {
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, memberEntity, memberId);
        return Pair.onePair(memberId, node == null ? null : node.getNumber());
    }

}
