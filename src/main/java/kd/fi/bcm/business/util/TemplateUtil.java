package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Reading templates (bcm_templateentity) and their versions. Templates of one group are versions
 * of each other; the right version for a year and period is the enabled version whose effective
 * date is on or before the period's last day and whose expiring date (if any) lies after it, the
 * latest such one.
 */
public class TemplateUtil {

    private static final String ENTITY = TemplateModel.ENTITY;

    private static final String REPORT_ENTITY = "bcm_reportentity";

    private TemplateUtil() {
    }

    // ------------------------------------------------------------------ loading

    public static TemplateModel getTemplateModel(Object templateId) {
        long id = toLong(templateId);
        if (id == 0L) {
            return null;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
        return dy == null ? null : TemplateModel.genTemplateModelBy(dy);
    }

    public static TemplateModel getTempModel(Long templateId) {
        return getTemplateModel(templateId);
    }

    public static TemplateModel getTempModel(long templateId) {
        return getTemplateModel(templateId);
    }

    public static TemplateModel getTempModel(String templateId) {
        return getTemplateModel(templateId);
    }

    /** The templates with the given ids in that order; onlyOfModel leaves out templates of other models. */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId, boolean onlyOfModel) {
        List<TemplateModel> list = new ArrayList<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return list;
        }
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), ENTITY);
        for (Long id : templateIds) {
            DynamicObject dy = dys.get(id);
            if (dy == null) {
                continue;
            }
            TemplateModel t = TemplateModel.genTemplateModelBy(dy);
            if (!onlyOfModel || modelId == null || t.getModelId() == modelId) {
                list.add(t);
            }
        }
        return list;
    }

    /** Ids of the template and of the other versions in its group. */
    public static List<Long> getTemplateIds(Long templateId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query(ENTITY, "id,group", new QFilter[]{new QFilter("id", "=", templateId)})) {
            QFilter same = t.getLong("group") == 0L ? new QFilter("id", "=", templateId) : new QFilter("group", "=", t.getLong("group"));
            for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{same})) {
                ids.add(dy.getLong("id"));
            }
        }
        return ids;
    }

    public static List<Long> getTemplateIds(long templateId) {
        return getTemplateIds(Long.valueOf(templateId));
    }

    public static List<Long> getTemplateIds(long modelId, Long catalogId) {
        return getTemplateIds(modelId, catalogId == null ? 0L : catalogId.longValue());
    }

    /** Ids of the model's templates (0 for any model) in the catalog and its sub-catalogs. */
    public static List<Long> getTemplateIds(long modelId, long catalogId) {
        Set<Long> catalogs = new HashSet<>();
        catalogs.add(catalogId);
        Set<Long> level = new HashSet<>(catalogs);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject c : QueryServiceHelper.query("bcm_templatecatalog", "id",
                    new QFilter[]{new QFilter("parent", "in", level)})) {
                if (catalogs.add(c.getLong("id"))) {
                    next.add(c.getLong("id"));
                }
            }
            level = next;
        }
        QFilter filter = new QFilter("templatecatalog", "in", catalogs);
        if (modelId != 0L) {
            filter.and(new QFilter("model", "=", modelId));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{filter}, "sequence,number")) {
            ids.add(dy.getLong("id"));
        }
        return ids;
    }

    /** Order of list rows: of templates by sequence and number, of reports by their template's. */
    public static String getListEntryOrderBy(boolean isTemplate) {
        return isTemplate ? "sequence,number" : "template.sequence,template.number";
    }

    /** Template number by id, for the given template ids. */
    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id,number",
                new QFilter[]{new QFilter("id", "in", templateIds)})) {
            map.put(dy.getString("number"), dy.getLong("id"));
        }
        return map;
    }

    /** Ids of the templates (by their numbers) that have a report among the given report rows (template.number). */
    public static Set<Long> getExistReportIds(DynamicObjectCollection reports, Map<String, Long> templateNumber2Id) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject r : reports) {
            Long id = templateNumber2Id.get(r.getString("template.number"));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ versions

    /**
     * For each given template, the id of its right version for the year and period (the template
     * itself when its group has no versions); templates without a valid version are left out.
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Object modelId, Object yearId, Object periodId,
            Collection<Long> templateIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        Date day = periodEnd(toLong(yearId), toLong(periodId));
        Map<Long, Long> groupOf = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id,group",
                new QFilter[]{new QFilter("id", "in", templateIds)})) {
            groupOf.put(dy.getLong("id"), dy.getLong("group"));
        }
        Map<Long, Long> rightOfGroup = rightVersionOfGroups(toLong(modelId), new HashSet<>(groupOf.values()), day);
        for (Long id : templateIds) {
            Long group = groupOf.get(id);
            if (group == null) {
                continue;
            }
            if (group == 0L) {
                result.put(id, id);
            } else if (rightOfGroup.containsKey(group)) {
                result.put(id, rightOfGroup.get(group));
            }
        }
        return result;
    }

    private static Map<Long, Long> rightVersionOfGroups(long modelId, Set<Long> groups, Date day) {
        Map<Long, Long> right = new HashMap<>();
        Map<Long, Date> bestDate = new HashMap<>();
        groups.remove(0L);
        if (groups.isEmpty()) {
            return right;
        }
        QFilter filter = new QFilter("group", "in", groups).and(new QFilter("status", "=", "1"));
        if (modelId != 0L) {
            filter.and(new QFilter("model", "=", modelId));
        }
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id,group,effectivedate,expiringdate,versionnumber",
                new QFilter[]{filter})) {
            Date eff = dy.getDate("effectivedate");
            Date exp = dy.getDate("expiringdate");
            if ((eff != null && day != null && eff.after(day)) || (exp != null && day != null && !exp.after(day))) {
                continue;
            }
            long group = dy.getLong("group");
            Date e = eff == null ? new Date(0L) : eff;
            if (!bestDate.containsKey(group) || e.after(bestDate.get(group))) {
                bestDate.put(group, e);
                right.put(group, dy.getLong("id"));
            }
        }
        return right;
    }

    /**
     * Last day of the period: the year from the digits of the year member's number (e.g. FY2023),
     * the month from the period member's number (M05 the 5th month, Q2 the 6th, H1 the 6th, other
     * the 12th); null when the year is unknown.
     */
    public static Date periodEnd(long yearId, long periodId) {
        DynamicObject year = yearId == 0L ? null : QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("id", "=", yearId)});
        if (year == null) {
            return null;
        }
        String digits = year.getString("number").replaceAll("\\D", "");
        if (digits.length() < 4) {
            return null;
        }
        int y = Integer.parseInt(digits.substring(0, 4));
        int month = 12;
        DynamicObject period = periodId == 0L ? null : QueryServiceHelper.queryOne("bcm_periodmembertree", "number",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period != null) {
            String p = period.getString("number");
            String n = p.replaceAll("\\D", "");
            if (!n.isEmpty()) {
                int k = Integer.parseInt(n);
                if (p.startsWith("M") && k >= 1 && k <= 12) {
                    month = k;
                } else if (p.startsWith("Q") && k >= 1 && k <= 4) {
                    month = k * 3;
                } else if (p.startsWith("H") && k >= 1 && k <= 2) {
                    month = k * 6;
                }
            }
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, month - 1, 1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** For each period (row) and template (column), the template's right version. */
    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(long modelId, Long yearId, List<Long> periodIds,
            List<Long> templateIds, boolean unused) {
        Table<Long, Long, Long> table = HashBasedTable.create();
        for (Long periodId : periodIds) {
            getRightTplIdByVersioned(modelId, yearId, periodId, templateIds).forEach((s, r) -> table.put(periodId, s, r));
        }
        return table;
    }

    /** Whether the newest version of each group (by group id) is marked as open to everyone (isdefaulthasauth). */
    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups) {
        Map<String, Boolean> map = new HashMap<>();
        Map<String, java.math.BigDecimal> best = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "number,group,versionnumber,isdefaulthasauth",
                new QFilter[]{new QFilter("group", "in", groups)})) {
            String number = dy.getString("number");
            java.math.BigDecimal v = dy.getBigDecimal("versionnumber");
            if (!best.containsKey(number) || (v != null && (best.get(number) == null || v.compareTo(best.get(number)) > 0))) {
                best.put(number, v);
                map.put(number, dy.getBoolean("isdefaulthasauth"));
            }
        }
        return map;
    }

    /** Keeps, of the template rows (id, group, versionnumber), only the newest version of each group. */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templates) {
        Map<Long, DynamicObject> newest = new HashMap<>();
        for (DynamicObject dy : templates) {
            long group = dy.getLong("group");
            DynamicObject cur = newest.get(group);
            if (group != 0L && (cur == null || version(dy).compareTo(version(cur)) > 0)) {
                newest.put(group, dy);
            }
        }
        Iterator<DynamicObject> it = templates.iterator();
        while (it.hasNext()) {
            DynamicObject dy = it.next();
            long group = dy.getLong("group");
            if (group != 0L && newest.get(group) != dy) {
                it.remove();
            }
        }
    }

    private static java.math.BigDecimal version(DynamicObject dy) {
        java.math.BigDecimal v = dy.getBigDecimal("versionnumber");
        return v == null ? java.math.BigDecimal.ZERO : v;
    }

    /** Whether a template without a report is left out: a report weaving list shows only the right version of a group. */
    public static boolean isNeedShowTemplate(TemplateModel template, boolean isFromReportWeave, Map<Long, Long> group2Id) {
        if (!isFromReportWeave) {
            return false;
        }
        Long right = group2Id.get(template.getGroup());
        return right != null && right != template.getId();
    }

    // ------------------------------------------------------------------ reports of templates

    /** Per template of the right versions, the reports of the organisations given and how many are committed. */
    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        Map<Long, ReportEditStatus> map = new HashMap<>();
        QFilter filter = new QFilter("model", "=", params.getModelId())
                .and(new QFilter("scenario", "=", params.getSceneId()))
                .and(new QFilter("fy", "=", params.getYearId()))
                .and(new QFilter("period", "=", params.getPeriodId()));
        if (params.getOrgIds() != null) {
            filter.and(new QFilter("entity", "in", params.getOrgIds()));
        }
        if (params.getTemplateIds() != null) {
            filter.and(new QFilter("template", "in", params.getTemplateIds()));
        }
        for (DynamicObject r : QueryServiceHelper.query(REPORT_ENTITY, "template,reportstatus", new QFilter[]{filter})) {
            String status = r.getString("reportstatus");
            map.computeIfAbsent(r.getLong("template"), k -> new ReportEditStatus())
                    .addReport(status != null && !status.isEmpty() && !"A".equals(status));
        }
        return map;
    }

    /** Per organisation given (or of the params), the ids of the right template versions distributed to it. */
    public static Map<Long, List<Long>> getRightVersionTemplateForOrgs(RightVersionTemplateParams params) {
        Map<Long, List<Long>> map = new HashMap<>();
        Set<Long> orgs = params.getOrgIds() != null ? params.getOrgIds() : new HashSet<>();
        if (params.getOrgId() != 0L) {
            orgs.add(params.getOrgId());
        }
        Set<Long> templates = params.getTemplateIds();
        if (templates == null) {
            templates = new HashSet<>();
            for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id",
                    new QFilter[]{new QFilter("model", "=", params.getModelId())})) {
                templates.add(dy.getLong("id"));
            }
        }
        Map<Long, Long> right = getRightTplIdByVersioned(params.getModelId(), params.getYearId(), params.getPeriodId(),
                templates);
        Set<Long> rightIds = new HashSet<>(right.values());
        for (Long org : orgs) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject d : QueryServiceHelper.query("bcm_distributionentity", "template",
                    new QFilter[]{new QFilter("entity", "=", org), new QFilter("template", "in", rightIds)})) {
                ids.add(d.getLong("template"));
            }
            map.put(org, ids);
        }
        return map;
    }

    /**
     * Report status of the organisations of the tree: the ids of the organisation nodes (among the
     * params' organisations) that have reports of the period. The tree nodes are not changed.
     */
    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root) {
        Set<String> ids = new HashSet<>();
        if (params.getOrgIds() == null || params.getOrgIds().isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", params.getModelId())
                .and(new QFilter("fy", "=", params.getYearId()))
                .and(new QFilter("period", "=", params.getPeriodId()))
                .and(new QFilter("entity", "in", params.getOrgIds()));
        for (DynamicObject r : QueryServiceHelper.query(REPORT_ENTITY, "entity", new QFilter[]{filter})) {
            String id = r.getString("entity");
            if (root.getTreeNode(id, Integer.MAX_VALUE) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Report filter of the report list: reports of templates (not of working papers). */
    public static QFilter getReportTypeFilter() {
        return new QFilter("template.templatetype", "!=", "7");
    }

    // ------------------------------------------------------------------ moving templates

    public static void moveReportTemplate(long modelId, Set<Object> numbers, String catalogId) {
        move(ENTITY, "number", modelId, numbers, catalogId);
    }

    public static void moveInvTemplate(long modelId, Set<Object> numbers, String catalogId) {
        move("bcm_invelimtemplate", "billno", modelId, numbers, catalogId);
    }

    public static void moveChangCaseTemplate(long modelId, Set<Object> numbers, String catalogId) {
        move("bcm_invchangecaseentity", "number", modelId, numbers, catalogId);
    }

    public static OperationResult moveAdjustTemplate(long modelId, Long scenarioId, Set<Object> numbers,
            String catalogId) {
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_rptadjust", "id,catalog",
                new QFilter[]{new QFilter("id", "in", numbers)});
        for (DynamicObject dy : dys) {
            dy.set("catalog", Long.valueOf(catalogId));
        }
        SaveServiceHelper.save(dys);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        for (DynamicObject dy : dys) {
            result.addSuccessPkId(dy.getPkValue());
        }
        return result;
    }

    public static void moveAnalysisHelperTemplate(long modelId, Object[] ids, String catalogId) {
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_analysishelper", "id,catalog",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dy : dys) {
            dy.set("catalog", Long.valueOf(catalogId));
        }
        SaveServiceHelper.save(dys);
    }

    /** Puts every template of the model with one of the numbers (all versions) under the catalog. */
    private static void move(String entity, String numberField, long modelId, Set<Object> numbers, String catalogId) {
        DynamicObject[] dys = BusinessDataServiceHelper.load(entity, "id,templatecatalog",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter(numberField, "in", numbers)});
        for (DynamicObject dy : dys) {
            dy.set("templatecatalog", Long.valueOf(catalogId));
        }
        SaveServiceHelper.save(dys);
    }

    // ------------------------------------------------------------------ permissions

    /** Ids of the model's templates the user has no permission on (their permission class denies it). */
    private static Set<Long> noPermTemplates(long modelId, Long userId) {
        com.google.common.collect.ArrayListMultimap<String, Long> map = kd.fi.bcm.business.permission.permclass
                .PermClassEntityHelper.getPermissionMap(ENTITY, String.valueOf(modelId), String.valueOf(userId));
        return map == null ? new HashSet<>() : new HashSet<>(map.get("1"));
    }

    /** Leaves out of the template filter the templates the user has no permission on. */
    public static void addFilterForUserAuth(QFilter filter, long modelId, Long userId) {
        Set<Long> noPerm = noPermTemplates(modelId, userId);
        if (!noPerm.isEmpty()) {
            filter.and(new QFilter("id", "not in", noPerm));
        }
    }

    /** Takes out of the set the templates the user has no permission on. */
    public static void addFilterForUserAuth(Set<Long> templateIds, long modelId, Long userId) {
        templateIds.removeAll(noPermTemplates(modelId, userId));
    }

    /** Splits the templates of the filter into those the user may use and the others (by number). */
    public static void setUserAuth(Long modelId, Long userId, Set<String> hasAuth, Set<String> notHasAuth,
            QFilter filter) {
        Set<Long> noPerm = noPermTemplates(modelId, userId);
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id,number",
                new QFilter[]{filter, new QFilter("model", "=", modelId)})) {
            (noPerm.contains(dy.getLong("id")) ? notHasAuth : hasAuth).add(dy.getString("number"));
        }
    }

    /**
     * As setUserAuth, for the filter over the report rows of the templates (template.number): the
     * templates of the rows the user may use and the others.
     */
    public static void setGroupAuth(Long modelId, Long userId, Set<String> hasAuth, Set<String> notHasAuth,
            QFilter filter) {
        Set<Long> noPerm = noPermTemplates(modelId, userId);
        for (DynamicObject dy : QueryServiceHelper.query(REPORT_ENTITY, "template.id,template.number",
                new QFilter[]{filter, new QFilter("model", "=", modelId)})) {
            (noPerm.contains(dy.getLong("template.id")) ? notHasAuth : hasAuth).add(dy.getString("template.number"));
        }
    }

    /** Whether a template (by number) is filtered out for the user: not open to everyone and not granted. */
    public static boolean isFilter(String number, boolean isDefaultHasAuth, Set<String> notHasAuth,
            Set<String> groupNotHasAuth, Set<String> allNumbers) {
        if (isDefaultHasAuth || !allNumbers.contains(number)) {
            return false;
        }
        return notHasAuth.contains(number) && groupNotHasAuth.contains(number);
    }

    /** Per template number, whether the current user may not use it. */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, long modelId, Long userId) {
        Set<Long> noPerm = noPermTemplates(modelId, userId);
        Map<String, Boolean> map = new HashMap<>();
        for (TemplateModel t : templates) {
            map.put(t.getNumber(), !t.getIsDefaultHasAuth() && noPerm.contains(t.getId()));
        }
        return map;
    }

    // ------------------------------------------------------------------ template contents

    /** Whether the process dimension is one of the page dimensions. */
    public static boolean isProcessInPageDim(List<PageDimensionEntry> pageEntries) {
        for (PageDimensionEntry e : pageEntries) {
            if (e.getDimension() != null && "Process".equals(e.getDimension().getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Whether every dimension the template uses lies on its rows or columns (no page or viewpoint dimensions). */
    public static boolean isAllDimInRC(TemplateModel template) {
        return template.getPageDimensionEntries().isEmpty() && template.getViewPointDimensionEntries().isEmpty()
                && template.getPagePropEntries().isEmpty();
    }

    /** Numbers of the system dimensions of the model, which report data always carries. */
    public static List<String> getReportDataDimNums(Object model) {
        long modelId = model instanceof Number ? ((Number) model).longValue()
                : MemberReader.findModelIdByNum(String.valueOf(model));
        List<String> numbers = new ArrayList<>();
        for (DynamicObject dy : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", true)}, "dseq")) {
            numbers.add(dy.getString("number"));
        }
        return numbers;
    }

    /** Filter of the members a page dimension of the template offers (its page members). */
    public static QFilter getTemplatePageMemberFilter(String dimNumber, Long dimensionId, TemplateModel template) {
        Set<Long> ids = new HashSet<>();
        for (PageDimensionEntry e : template.getPageDimensionEntries()) {
            if (e.getDimension() != null && dimNumber.equals(e.getDimension().getNumber())) {
                for (Member m : e.getMembers()) {
                    ids.add(m.getId());
                }
            }
        }
        QFilter filter = new QFilter("dimension", "=", dimensionId);
        return ids.isEmpty() ? filter : filter.and(new QFilter("id", "in", ids));
    }

    public static String getMemberNumber(Member member) {
        return member == null ? null : member.getNumber();
    }

    public static String getMemberNumber(IDimMember member) {
        return member == null ? null : member.getNumber();
    }

    /** The name of the property that stands for the key on the form, or the key itself. */
    public static String getDTProperty(Table<String, String, IDataEntityProperty> form2key2DTProps, String form,
            String key, DynamicObject row) {
        IDataEntityProperty p = form2key2DTProps.get(form, key);
        return p == null ? key : p.getName();
    }

    /** Whether the cell (row, col) lies in an extended-data area of the sheet (its area carries an extended data model). */
    public static boolean isExtEntity(SpreadManager spread, int row, int col) {
        Object ext = spread.getBook().getSheet(0).getCell(row, col).getUserObject("extmodel");
        return ext != null;
    }


    // ------------------------------------------------------------------ more template reading

    /** Per given template, all versions of its group (id, group, number, effectivedate, expiringdate, versionnumber). */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {
        Map<Long, List<DynamicObject>> map = new HashMap<>();
        Map<Long, Long> groupOf = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "id,group",
                new QFilter[]{new QFilter("id", "in", templateIds)})) {
            groupOf.put(dy.getLong("id"), dy.getLong("group"));
        }
        Map<Long, List<DynamicObject>> byGroup = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY,
                "id,group,number,effectivedate,expiringdate,versionnumber",
                new QFilter[]{new QFilter("group", "in", new HashSet<>(groupOf.values()))})) {
            long group = dy.getLong("group");
            byGroup.computeIfAbsent(group == 0L ? -dy.getLong("id") : group, k -> new ArrayList<>()).add(dy);
        }
        for (Map.Entry<Long, Long> e : groupOf.entrySet()) {
            map.put(e.getKey(), byGroup.getOrDefault(e.getValue() == 0L ? -e.getKey() : e.getValue(), new ArrayList<>()));
        }
        return map;
    }

    /**
     * The organisations kept in a template's unchecked-organisation setting (a JSON list of rows
     * with entity, number, range, oid, pid) that still exist in the model; the numbers that no
     * longer exist are added to missing. Rows of a property value (pid set) are kept as they are
     * and their numbers added to propertyRows.
     */
    public static List<Map<String, String>> getLegalSelectOrgs(long modelId, Object dimPropList, String unCheckEntity,
            Set<String> missing, Set<String> propertyRows) {
        List<Map<String, String>> result = new ArrayList<>();
        if (unCheckEntity == null || unCheckEntity.trim().isEmpty()) {
            return result;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (Object o : com.alibaba.fastjson.JSON.parseArray(unCheckEntity)) {
            com.alibaba.fastjson.JSONObject row = (com.alibaba.fastjson.JSONObject) o;
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : row.keySet()) {
                map.put(key, row.getString(key));
            }
            String number = map.get("number");
            String pid = map.get("pid");
            if (pid != null && !pid.isEmpty() && !"0".equals(pid)) {
                propertyRows.add(number);
                result.add(map);
                continue;
            }
            kd.fi.bcm.common.cache.IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, "Entity", number);
            if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                missing.add(number);
            } else {
                map.put("oid", String.valueOf(node.getId()));
                result.add(map);
            }
        }
        return result;
    }

    /** The value (by number) of a user-defined property of the dimension; NotFoundTreeNode when none. */
    public static kd.fi.bcm.common.cache.IDNumberTreeNode getCustomPropertyValueByNumber(String dimNumber,
            String valueNumber, String modelNumber) {
        for (kd.fi.bcm.common.cache.IDNumberTreeNode node : MemberReader
                .getAllNodeFromCache("bcm_definedpropertyvalue", modelNumber).values()) {
            if (dimNumber.equals(node.getDimNumber()) && valueNumber.equals(node.getNumber())) {
                return node;
            }
        }
        return kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
    }

    /** Stores again the dimension settings (with their member ids) of the templates. */
    public static void updateTemplateMemberInfos(List<Long> templateIds) {
        for (TemplateModel t : batchGetTemplateModel(templateIds, null, false)) {
            SaveServiceHelper.save(new DynamicObject[]{t.genDynamicObject()});
        }
    }

    /** Stores the template with its dimension settings (the members it uses) after its sheet was edited. */
    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager spread) {
        SaveServiceHelper.save(new DynamicObject[]{template.genDynamicObject()});
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }
    /**
     * Before a parameter form (child record id of the parameter number) opens: makes sure the
     * model has its CM018 row (bcm_configsetting), which the report-parameter form reads; a
     * missing row is added switched off.
     */
    public static void checkCM018Data(long modelId, long id, String number) {
        String cm018 = kd.fi.bcm.common.enums.config.ConfigEnum.CM018.getNumber();
        if (QueryServiceHelper.exists("bcm_configsetting", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", cm018)})) {
            return;
        }
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        row.set("model", modelId);
        row.set("number", cm018);
        row.set("name", kd.fi.bcm.common.enums.config.ConfigEnum.CM018.getName());
        row.set("description", kd.fi.bcm.common.enums.config.ConfigEnum.CM018.getDescription());
        row.set("config", Boolean.FALSE);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The name of the model's dimension with the number; the number itself when there is none. */
    public static String getDimName(long modelId, String number) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return dim == null ? number : dim.getString("name");
    }

}
