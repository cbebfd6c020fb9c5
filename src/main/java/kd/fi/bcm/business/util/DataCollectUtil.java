package kd.fi.bcm.business.util;

import kd.fi.bcm.business.model.formula.Formula;


import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.bos.util.StringUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class DataCollectUtil {
    public static final String QCP = "qcp";
    public Object MemberReader;
    public Object TreeStructureServiceHelper;
    public Object SimpleItem;
    public Object BusinessDataServiceHelper;
    public Object TimeServiceHelper;
    public List<Object> RequestContext;
    public Object QueryServiceHelper;
    public List<Object> ThreadCache;
    public Object ResManager;
    public Object StringUtils;
    public Object GlobalIdUtil;
    public Object LongUtil;
    public DynamicObject EntityMetadataCache;
    public Object GZIPUtils;
    public Object JSONObjectUtil;
    public Object DimTypesEnum;
    public Object SpecialCalLogic;
    public Object ReportCalculateHelper;
    public Object ExcelUtils;
    public Object DataCollectServiceHelper;
    public Object SaveServiceHelper;
    public Object MemberPermHelper;
    public Object PermClassEntityHelper;

    /**
     * The numbers (lower case) of the registered formulas that a collection computes for many float members in
     * one batch: those whose definitions name float parameters, whose "@" the float members fill.
     */
    public static Set<String> getCanBatchFormulaNums() {
        Set<String> numbers = new java.util.HashSet<>(8);
        for (Formula formula : getCanParamFloatFormulas()) {
            numbers.add(formula.getNumber().toLowerCase(java.util.Locale.ENGLISH));
        }
        return numbers;
    }

    /**
     * Reads a period scope written on a common (assist) dimension: items separated by "," or ";",
     * each a single period number (e.g. "M_M01") or a range "from~to" (":" also accepted). Each
     * single item goes to onSingle and each range to onRange (either may be null); when the text
     * is malformed (an empty item, a range without both ends or with more than two) onFormatError
     * runs once and nothing further is handed on.
     */
    public static void dealScopePeriodByCommonDim(String text, Runnable onFormatError,
            java.util.function.Consumer<String> onSingle, java.util.function.BiConsumer<String, String> onRange) {
        if (text == null || text.trim().isEmpty()) {
            if (onFormatError != null) {
                onFormatError.run();
            }
            return;
        }
        List<String[]> items = new java.util.ArrayList<>();
        for (String item : text.split("[,;]", -1)) {
            String t = item.trim();
            String[] ends = t.split("[~:]", -1);
            boolean bad = t.isEmpty() || ends.length > 2;
            for (String e : ends) {
                bad |= e.trim().isEmpty();
            }
            if (bad) {
                if (onFormatError != null) {
                    onFormatError.run();
                }
                return;
            }
            items.add(ends);
        }
        for (String[] ends : items) {
            if (ends.length == 1) {
                if (onSingle != null) {
                    onSingle.accept(ends[0].trim());
                }
            } else if (onRange != null) {
                onRange.accept(ends[0].trim(), ends[1].trim());
            }
        }
    }

    public static List<Formula> getCanParamFloatFormulas() {
        // The registered collection formulas whose definitions name float parameters (floatParam).
        List<Formula> formulas = new java.util.ArrayList<>(8);
        for (String number : kd.fi.bcm.business.formula.register.FormulaConfig.getInstance().getFormulaNumberSet()) {
            Formula formula = ResourcesLoaderUtil.getFormulaByNumber(number);
            if (formula != null && formula.getFloatParam() != null && !formula.getFloatParam().isEmpty()) {
                formulas.add(formula);
            }
        }
        return formulas;
    }

    /**
     * The filter plan (bcm_datacollectplan): "orgIds"/"orgNums", "catalogIds"/"catalogNames",
     * "templateIds"/"templateNums" (names)/"templateNumbers", "status" (collect status indexes) and
     * "check" = [true] when the plan sets no condition at all (or is missing).
     */
    public static Map<String, List> datacollectscreenById(Long planId) {
        Map<String, List> result = new java.util.HashMap<>(16);
        DynamicObject plan = planId == null ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_datacollectplan",
                "id,mulentity,multemplate,mulcatalog,execstatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", planId)});
        List<Long> orgIds = plan == null ? new java.util.ArrayList<>() : jsonLongs(plan.getString("mulentity"));
        List<Long> templateIds = plan == null ? new java.util.ArrayList<>() : jsonLongs(plan.getString("multemplate"));
        List<Long> catalogIds = plan == null ? new java.util.ArrayList<>() : jsonLongs(plan.getString("mulcatalog"));
        List<Integer> status = new java.util.ArrayList<>();
        for (Long v : plan == null ? new java.util.ArrayList<Long>() : jsonLongs(plan.getString("execstatus"))) {
            status.add(v.intValue());
        }
        List<String> templateNums = fieldOf("bcm_templateentity", "number", templateIds);
        // the collected-data page reads "templateNums" as the templates' names (it matches its templates by name)
        List<String> templateNames = fieldOf("bcm_templateentity", "name", templateIds);
        result.put("orgIds", orgIds);
        result.put("orgNums", fieldOf("bcm_entitymembertree", "number", orgIds));
        result.put("catalogIds", catalogIds);
        result.put("catalogNames", fieldOf("bcm_templatecatalog", "name", catalogIds));
        result.put("templateIds", templateIds);
        result.put("templateNums", templateNames);
        result.put("templateNumbers", new java.util.ArrayList<>(templateNums));
        result.put("status", status);
        List<Boolean> check = new java.util.ArrayList<>(1);
        check.add(orgIds.isEmpty() && templateIds.isEmpty() && catalogIds.isEmpty() && status.isEmpty());
        result.put("check", check);
        return result;
    }

    private static List<Long> jsonLongs(String json) {
        List<Long> list = new java.util.ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        for (Object o : com.alibaba.fastjson.JSON.parseArray(json)) {
            if (o != null && !o.toString().trim().isEmpty()) {
                list.add(Long.valueOf(o.toString().trim()));
            }
        }
        return list;
    }

    /** The field of the rows with the ids, in the order of the ids (missing rows left out). */
    private static List<String> fieldOf(String entity, String field, List<Long> ids) {
        List<String> list = new java.util.ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return list;
        }
        Map<Long, String> byId = new java.util.HashMap<>(ids.size());
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id," + field,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
            byId.put(row.getLong("id"), row.getString(field));
        }
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                list.add(byId.get(id));
            }
        }
        return list;
    }

    /**
     * Template id -> dimension number -> member number of the saved page member selections
     * (bcm_pageselect) for the organisation (by number): its own rows win over the template's (org 0).
     */
    public static Map<Long, Map<String, String>> collectPageSelect(String curModelNumber, String key, List<Long> value) {
        Map<Long, Map<String, String>> result = new java.util.HashMap<>(16);
        if (value == null || value.isEmpty()) {
            return result;
        }
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(curModelNumber);
        long model = modelId == null ? 0L : modelId;
        IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(curModelNumber, "Entity", key);
        long orgId = org == null || org == IDNumberTreeNode.NotFoundTreeNode ? -1L : org.getId();
        java.util.List<Long> orgs = new java.util.ArrayList<>(2);
        orgs.add(0L);
        orgs.add(orgId);
        value.forEach(template -> result.put(template, new java.util.HashMap<>(8))); // each template asked has its entry, empty without selections
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query("bcm_pageselect",
                "template.id,org.id,dimension.number,dimension.memberform,member",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("template", "in", value),
                        new kd.bos.orm.query.QFilter("org", "in", orgs)});
        for (int pass = 0; pass < 2; pass++) {
            for (DynamicObject row : rows) {
                boolean own = row.getLong("org.id") != 0L;
                if (own != (pass == 1)) {
                    continue;
                }
                IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberById(model,
                        row.getString("dimension.memberform"), row.getLong("member"));
                if (member != null && member != IDNumberTreeNode.NotFoundTreeNode) {
                    result.computeIfAbsent(row.getLong("template.id"), k -> new java.util.HashMap<>(8))
                            .put(row.getString("dimension.number"), member.getNumber());
                }
            }
        }
        return result;
    }

    /** The message to show for a failed fetch: the innermost cause's message, else its class name. */
    public static String getErrorMsg(Exception exception) {
        if (exception == null) {
            return "";
        }
        Throwable t = exception;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        String msg = t.getMessage();
        if (msg == null || msg.isEmpty()) {
            msg = exception.getMessage();
        }
        return msg == null || msg.isEmpty() ? t.getClass().getSimpleName() : msg;
    }

    /**
     * The members (numbers) of the model's dimension among the given ones that the current user
     * has no permission on, by member permission or by the permission class of the member.
     */
    public static Object getNotPermNumsByNums(long model, String dimNumber, Set<String> numbers) {
        Set<String> noPerm = new java.util.HashSet<>();
        if (numbers == null || numbers.isEmpty()) {
            return noPerm;
        }
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,memberform",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", model),
                        new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
        if (dim == null || dim.getString("memberform") == null || dim.getString("memberform").isEmpty()) {
            return noPerm;
        }
        String entity = dim.getString("memberform");
        long dimId = dim.getLong("id");
        Map<Long, String> idToNumber = new java.util.HashMap<>(numbers.size() * 2);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", model),
                        new kd.bos.orm.query.QFilter("dimension", "=", dimId),
                        new kd.bos.orm.query.QFilter("number", "in", numbers)})) {
            idToNumber.put(row.getLong("id"), row.getString("number"));
        }
        if (idToNumber.isEmpty()) {
            return noPerm;
        }
        Map<Long, Integer> perms = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getMemberPermission(entity, dimId, model);
        int defaultPerm = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getDefaultPermValue(dimId);
        com.google.common.collect.ArrayListMultimap<String, Long> classPerms = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper
                .getPermissionMapBatch(entity, String.valueOf(model),
                        String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), new java.util.ArrayList<>(idToNumber.keySet()));
        java.util.List<Long> classNoPerm = classPerms.get("1");
        idToNumber.forEach((id, number) -> {
            Integer perm = perms.get(id);
            if ((perm == null ? defaultPerm : perm.intValue()) == kd.fi.bcm.common.enums.PermEnum.NOPERM.getValue()
                    || classNoPerm.contains(id)) {
                noPerm.add(number);
            }
        });
        return noPerm;
    }

    /** The given members (numbers) the current user may read or write. */
    @SuppressWarnings("unchecked")
    public static Set<String> getReadOrWritePermMembersByNums(Long modelid, String dimNum, Set<String> membs) {
        Set<String> result = new java.util.HashSet<>();
        if (membs == null || membs.isEmpty()) {
            return result;
        }
        result.addAll(membs);
        result.removeAll((Set<String>) getNotPermNumsByNums(modelid == null ? 0L : modelid, dimNum, membs));
        return result;
    }

    /** As above, for a plan id given as a primitive. */
    public static Map<String, List> datacollectscreenById(long planId) {
        return datacollectscreenById(Long.valueOf(planId));
    }

    /**
     * The member data collection uses for the dimension when the page gives none: audit trail
     * EntityInput, process EIRpt, currency EC; other dimensions have no default (not-found node).
     */
    public static IDNumberTreeNode getDefautMem(String modelNumber, String number, long id) {
        String member = null;
        if (kd.fi.bcm.common.enums.DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
            member = "EntityInput";
        } else if (kd.fi.bcm.common.enums.DimTypesEnum.PROCESS.getNumber().equals(number)) {
            member = "EIRpt";
        } else if (kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY.getNumber().equals(number)) {
            member = "EC";
        }
        if (member == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, number, member);
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    /** Saves the data collection records. */
    public static void saveDataCollects(List<DynamicObject> dataCollectList) {
        if (dataCollectList != null && !dataCollectList.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(dataCollectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Writes the collect status (bcm_datacollect) of the organisation and template for the model,
     * scenario, year and period, with modify date and user; the record is made when missing. A groupId other than 0 is
     * the run (bcm_collectrecord) whose progress counts the record.
     */
    public static void setCaculateStatus(char status, Long modelId, Long scenarioId, Long yearId, Long periodId, long orgId, Long templateId, long groupId) {
        kd.bos.orm.query.QFilter[] filters = {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("scenario", "=", scenarioId), new kd.bos.orm.query.QFilter("fy", "=", yearId),
                new kd.bos.orm.query.QFilter("period", "=", periodId), new kd.bos.orm.query.QFilter("org", "=", orgId),
                new kd.bos.orm.query.QFilter("template", "=", templateId)};
        DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "id,model,scenario,fy,period,org,template,collectstatus,group,modifydate,modifier", filters);
        if (record == null) {
            record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            record.set("model", modelId);
            record.set("scenario", scenarioId);
            record.set("fy", yearId);
            record.set("period", periodId);
            record.set("org", orgId);
            record.set("template", templateId);
        }
        record.set("collectstatus", String.valueOf(status));
        if (groupId != 0L) {
            record.set("group", groupId);
        }
        record.set("modifydate", kd.bos.servicehelper.TimeServiceHelper.now());
        record.set("modifier", kd.bos.context.RequestContext.get().getUserId());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{record});
    }

}
