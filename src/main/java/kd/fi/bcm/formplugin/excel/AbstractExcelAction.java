/*
 * Base for Excel actions. It keeps the caller's parameter map and reads ids and numbers from it
 * under fixed keys. It also copies a TemplateModel into a ReportTemplate transfer object and
 * builds the spread filter view. initSpreadFilter builds the FilterView only when the
 * SpreadManager has none. For each page or filter dimension it takes the member named in the Excel
 * parameters first, through initDimMembersFromExcelParam and queryMemberById. A page dimension
 * then falls back to the data select scheme default, and either kind falls back to the template's
 * first member as resolved by getMember.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public abstract class AbstractExcelAction implements IExcelAction {
    /**
     * All getters read this map. It stays null when the no-argument constructor is used, and any
     * getter then throws NullPointerException from param.get.
     */
    protected Map<String, Object> param;

    public AbstractExcelAction() {
    }

    public AbstractExcelAction(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * Default that returns null. A subclass that does not override it produces no result.
     */
    @Override
    public Object execute() {
        return null;
    }

    /**
     * The id getters pass the raw map value for a fixed key to LongUtil.toLong. Callers such as
     * queryMemberById and the audit trail check unbox the result to a primitive long.
     */
    protected Long getModelId() {
        return LongUtil.toLong(param.get("modelId"));
    }

    protected Long getEntityId() {
        return LongUtil.toLong(param.get("entityId"));
    }

    protected Long getYearId() {
        return LongUtil.toLong(param.get("yearId"));
    }

    protected Long getScenarioId() {
        return LongUtil.toLong(param.get("scenarioId"));
    }

    protected Long getPeriodId() {
        return LongUtil.toLong(param.get("periodId"));
    }

    protected Long getCurrencyId() {
        return LongUtil.toLong(param.get("currencyId"));
    }

    protected Long getTemplateId() {
        return LongUtil.toLong(param.get("templateId"));
    }

    protected Long getProcessId() {
        return LongUtil.toLong(param.get("processId"));
    }

    protected Long getAudittrailId() {
        return LongUtil.toLong(param.get("audittrailId"));
    }

    protected Long getReportId() {
        return LongUtil.toLong(param.get("reportId"));
    }

    /**
     * The number getters call toString on the raw value, so a missing key throws
     * NullPointerException instead of returning null.
     */
    protected String getEntityNumber() {
        return param.get("entityNumber").toString();
    }

    protected String getYearNumber() {
        return param.get("yearNumber").toString();
    }

    protected String getScenarioNumber() {
        return param.get("scenarioNmber").toString();
    }

    protected String getCurrencyNumber() {
        return param.get("currencyNumber").toString();
    }

    protected String getPeriodNumber() {
        return param.get("periodNumber").toString();
    }

    /**
     * Unchecked cast. initDimMembersFromExcelParam reads this map by dimension number, and each
     * value must itself be a map whose "Id" entry holds the member id as a Long.
     */
    protected Map<String, Object> getExtraDimensions() {
        return (Map<String, Object>) param.get("extraDimensions");
    }

    /**
     * 根据TemplateModel构造ReportTemplate对象
     */
    protected ReportTemplate getReportTemplate(TemplateModel model) {
        ReportTemplate doc = new ReportTemplate();
        doc.setId(model.getId());
        doc.setNumber(model.getNumber());
        doc.setTemplateType(model.getTemplateType());
        doc.setName(model.getName());
        doc.setAutoCalculate(model.isAutoCalculate());
        doc.setSaveByDim(model.isSaveByDim());
        // Fails with NullPointerException if the template has no catalog.
        doc.setTemplateCatalogName(model.getTemplateCatalog().getName());
        doc.setTemplateCatalogId(LongUtil.toLong(model.getTemplateCatalog().getId()));
        // Page and filter dimensions are copied in the same way. Each entry becomes a Dimension
        // carrying the entry's seq, and each member keeps its scope and is stamped with the owning
        // dimension's id.
        List<Dimension> pageDimension = new ArrayList(16);
        List<Dimension> filterDimension = new ArrayList(16);
        Dimension dimension;
        DimMember dimMember;
        for (PageDimensionEntry entry : model.getPageDimensionEntries()) {
            dimension = new Dimension();
            dimension.setNumber(entry.getDimension().getNumber());
            dimension.setName(entry.getDimension().getName());
            dimension.setDseq(entry.getSeq());
            dimension.setId(entry.getDimension().getId());
            for (Member member : entry.getMembers()) {
                dimMember = new DimMember();
                dimMember.setNumber(member.getNumber());
                dimMember.setScope(member.getScope());
                dimMember.setName(member.getName());
                dimMember.setId(member.getId());
                dimMember.setDimensionId(dimension.getId());
                dimension.addMember(dimMember);
            }
            pageDimension.add(dimension);
        }
        doc.setPagedimension(pageDimension);
        for (FilterDimensionEntry entry : model.getFilterDimensionEntries()) {
            dimension = new Dimension();
            dimension.setNumber(entry.getDimension().getNumber());
            dimension.setName(entry.getDimension().getName());
            dimension.setDseq(entry.getSeq());
            dimension.setId(entry.getDimension().getId());
            for (Member member : entry.getMembers()) {
                dimMember = new DimMember();
                dimMember.setNumber(member.getNumber());
                dimMember.setScope(member.getScope());
                dimMember.setName(member.getName());
                dimMember.setId(member.getId());
                dimMember.setDimensionId(dimension.getId());
                dimension.addMember(dimMember);
            }
            filterDimension.add(dimension);
        }
        doc.setFilterDimension(filterDimension);
        return doc;
    }

    /**
     * When a filter already exists, construction is skipped and the existing views are kept. In
     * both cases, every dimension of the filter domain is then passed through changeFilterDim.
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel template) {
        if (spm.getFilter() == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            FilterDimDomain filter = new FilterDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            // 根据数据选择方案获取维度成员
            ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId(), getTemplateId()), "1");
            // 再根据模板上的维度成员来过滤
            ReportDataSelectScheme.filterByTemplate(template, rdss);
            // Maps a dimension number to the default member record of the first scheme stored
            // under the key "all0310". When that list is missing or empty, the map stays empty,
            // and page dimensions then fall back to the template's own members.
            Map<String, DynamicObject> details = new HashMap<>();
            List<AbstractScheme> selSchemes = (List) rdss.getRDataSelectSchemes().get("all0310");
            if (null != selSchemes && selSchemes.size() > 0) {
                AbstractScheme scheme = selSchemes.get(0);
                details = scheme.getSchemeDetails();
            }
            // Viewpoint dimensions always take the single member fixed on the template, and that
            // member's id is copied onto the converted member.
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());

                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                member.setId(v.getMember().getId());

                dim.addMember(member);
                view.addDimension(dim);
            }
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                // A page dimension on the entity member tree with no template members uses the
                // entityId parameter. Every other page dimension tries the Excel parameters first,
                // then the scheme default, then the template's first member.
                if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                    member = queryMemberById(entityNumber, getEntityId(), dim);
                } else {
                    member = initDimMembersFromExcelParam(dim, entityNumber);
                    if (member == null) {
                        if (details.containsKey(dim.getNumber())) {
                            DynamicObject membDefault = details.get(dim.getNumber());
                            // A member built from the scheme default gets an empty simple name,
                            // and no id is set on it.
                            member = new kd.fi.bcm.spread.model.DimMember(membDefault.getString("name"), membDefault.getString("number"), "", dim);
                        } else {
                            // get(0) requires the template to list at least one member for this
                            // dimension. An empty list throws IndexOutOfBoundsException.
                            Member m = v.getMembers().get(0);
                            Object[] obj = getMember(m, dim);
                            member = (IDimMember) obj[0];
                        }
                    }
                }
                dim.addMember(member);
                page.addDimension(dim);
            }
            // Unlike page dimensions, filter dimensions skip the scheme default and go straight
            // from the Excel parameters to the template's first member.
            for (FilterDimensionEntry f : template.getFilterDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(f.getDimension());
                String entityNumber = f.getDimension().getMemberEntityNumber();
                member = initDimMembersFromExcelParam(dim, entityNumber);
                if (member == null) {
                    Object[] obj = getMember(f.getMembers().get(0), dim);
                    member = (IDimMember) obj[0];

                    // obj[1] is the id that getMember resolved, boxed as a Long. It can differ
                    // from the template member's id when the scope selects a child, sibling or
                    // descendant.
                    member.setId((Long) obj[1]);
                }
                dim.addMember(member);
                filter.addDimension(dim);
            }
            spm.setFilter(new FilterView(view, page, filter));
        }
        // This runs on every call and not only after construction, so changeFilterDim is applied
        // again to each filter-domain dimension of an existing filter.
        for (IDimension d : spm.getFilter().getFilterDomain().getDimensions()) {
            spm.getFilter().changeFilterDim(d, spm);
        }
    }

    /**
     * Picks the id parameter that matches the dimension's member entity and loads that member. It
     * returns null when nothing applies, which makes the caller fall back. Examples are an audit
     * trail id of 0, an empty or missing extraDimensions map, or a dimension number that has no
     * entry in it.
     */
    protected IDimMember initDimMembersFromExcelParam(IDimension dim, String entityNumber) {
        IDimMember member = null;
        // A null entityNumber makes the string switch throw NullPointerException. The entity
        // member tree has no case of its own, so it goes to the default branch.
        switch (entityNumber) {
            case "bcm_processmembertree":
                member = queryMemberById(entityNumber, getProcessId(), dim);
                break;
            case "bcm_audittrialmembertree":
                if (0L != getAudittrailId()) {
                    member = queryMemberById(entityNumber, getAudittrailId(), dim);
                }
                break;
            case "bcm_scenemembertree":
                member = queryMemberById(entityNumber, getScenarioId(), dim);
                break;
            case "bcm_fymembertree":
                member = queryMemberById(entityNumber, getYearId(), dim);
                break;
            case "bcm_periodmembertree":
                member = queryMemberById(entityNumber, getPeriodId(), dim);
                break;
            case "bcm_currencymembertree":
                member = queryMemberById(entityNumber, getCurrencyId(), dim);
                break;
            default:
                Map<String, Object> extraDimensions = getExtraDimensions();
                if (extraDimensions != null && extraDimensions.size() > 0) {
                    Map<String, Object> dimMemObj = (Map<String, Object>) extraDimensions.get(dim.getNumber());
                    if (dimMemObj != null) {
                        // The "Id" value is cast straight to Long and then unboxed into the long
                        // parameter, so it must be a non-null Long.
                        member = queryMemberById(entityNumber, (Long) dimMemObj.get("Id"), dim);
                    }
                }
        }
        return member;
    }

    /**
     * Looks up the record whose id equals dimId within the current model and copies its name,
     * number and id into an IDimMember for dim. If no row matches, queryOne leaves dobject null
     * and the following getString throws.
     */
    protected IDimMember queryMemberById(String entityNumber, long dimId, IDimension dim) {
        long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("id", "=", dimId);
        DynamicObject dobject = QueryServiceHelper.queryOne(entityNumber, "id,number,name", new QFilter[]{qf, qf2});
        Member m = new Member();
        m.setName(dobject.getString("name"));
        m.setNumber(dobject.getString("number"));
        IDimMember member = ObjectConvertUtils.toDimMember(m, dim);
        member.setId(dobject.getLong("id"));
        return member;
    }

    /**
     * Turns a template member into one concrete member according to its scope. It returns a
     * two-element array: the IDimMember at index 0 and its Long id at index 1. In every query
     * branch, a query that finds no row leaves dot null and the next getString throws.
     */
    protected Object[] getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        // Scopes 20 and 40 take the first record whose parent is this member, that is, one of its
        // children.
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            QFilter qf = new QFilter("parent", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
            long parentid = dot.getLong("parent");

            QFilter qf1 = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);
            dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            String pLongNum = BusinessDataServiceHelper.loadSingle(m.getId(), m.getDataEntityNumber(),
                    "longnumber").getString("longnumber");
            // The longnumber filter matches the member itself and every descendant. For example,
            // with pLongNum "A" it matches "A", "A!B" and "A!B!C", but not "AB".
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]
                            {new QFilter("longnumber", "like", pLongNum + '!' + "%").or("longnumber", "=", pLongNum),
                                    new QFilter("model", "=", getModelId()), new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())

                            });
            List<String> items = new ArrayList<>();

            new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, getModelId()).matchItems(
                    (SimpleItem c) -> {
                        items.add(c.number);
                    }
            );
            // 默认选择第一条子记录
            member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else {
            member = new kd.fi.bcm.spread.model.DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            return new Object[]{member, memberid};
        }
    }
}
