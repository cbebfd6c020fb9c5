/*
 * Runs the V1 BI fetch. It loads the requested fixed and dynamic templates in the version valid
 * for the context's year and period, and collects each template's member numbers per dimension. It
 * then lays the context's fixed members and caller scopes over those numbers and queries the OLAP
 * cube once per template. Control goes from execute to setDataFilterInCtx and getTmplModels, then,
 * per template, to getMembersInTmpl (through setMembersInEntry and setMembers4DynaMebScopes) and
 * queryOlap. Rows from all templates are joined under one header that starts with tmplNum.
 */
package kd.fi.bcm.formplugin.intergration.bifetch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

/**
 * @description BI报表取数接口实现
 */


public class BIReportFetchServiceHelper {

    /**
     * Dimensions whose members setMembersInEntry never takes from a template. The context supplies
     * all six in setDataFilterInCtx, and putAll in execute overwrites any template members for
     * them, including members from dynamic scopes.
     */
    private static final Set<String> NOTNEEDDIMS4TMPL = new HashSet<String>() {
        {
            this.add(SysDimensionEnum.Entity.getNumber());
            this.add(SysDimensionEnum.Scenario.getNumber());
            this.add(SysDimensionEnum.Year.getNumber());
            this.add(SysDimensionEnum.Period.getNumber());
            this.add(SysDimensionEnum.Process.getNumber());
            this.add(SysDimensionEnum.Currency.getNumber());
        }
    };

    /**
     * Dimensions left out of the selected columns because the filter fixes each to one context
     * value. Process is absent since its filter may hold several members, so each row keeps its
     * process member.
     */
    private static final Set<String> NOTNEEDDIMS4DATA = new HashSet<String>() {
        {
            this.add(SysDimensionEnum.Entity.getNumber());
            this.add(SysDimensionEnum.Scenario.getNumber());
            this.add(SysDimensionEnum.Year.getNumber());
            this.add(SysDimensionEnum.Period.getNumber());
            this.add(SysDimensionEnum.Currency.getNumber());
        }
    };


    public static Map<String, Object> execute(IBIFetchContext ctx) {
        List<List<String>> olapresult = new ArrayList<>(10);
        List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(ctx.getModel().p1);
        // The query's column list. Example: a model with Entity, Scenario, Year, Period, Process,
        // Currency and Account yields [Process, Account].
        List<String> need4DataDims = dimensions.stream().filter(d -> !NOTNEEDDIMS4DATA.contains(d))
                .collect(Collectors.toList());

        Map<String, Set<String>> datafilter = setDataFilterInCtx(ctx);
        List<TemplateModel> tmplModels = getTmplModels(ctx);
        tmplModels.forEach(tmpl -> {
            Map<String, Set<String>> members = getMembersInTmpl(tmpl);
            // Caller-scoped dimensions drop the template's members. putAll then sets the context
            // values, so the context decides every fixed dimension and every scope key.
            ctx.getScope().keySet().forEach(members::remove);
            members.putAll(datafilter);
            olapresult.addAll(queryOlap(ctx, members, need4DataDims, tmpl.getNumber()));
        });

        Map<String, Object> data = new HashMap<>(4);
        // queryOlap uses need4DataDims as select fields and column names, so tmplNum is prepended
        // only after every query has run. Each row ends with the money value, which has no header
        // entry.
        need4DataDims.add(0, "tmplNum");
        data.put("dimension", need4DataDims);
        data.put("data", olapresult);
        return data;
    }

    /**
     * Builds one single-member set from the p2 of each of org, scene, year, period and currency,
     * plus a set of the process list. Each scope entry then replaces or adds a dimension with its
     * member list. Scope values are cast to List.
     */
    private static Map<String, Set<String>> setDataFilterInCtx(IBIFetchContext ctx) {
        Map<String, Set<String>> datafilter = new HashMap<>(16);
        datafilter.put(SysDimensionEnum.Entity.getNumber(), new HashSet<String>() {
            {
                this.add(ctx.getOrg().p2);
            }
        });
        datafilter.put(SysDimensionEnum.Scenario.getNumber(), new HashSet<String>() {
            {
                this.add(ctx.getScene().p2);
            }
        });
        datafilter.put(SysDimensionEnum.Year.getNumber(), new HashSet<String>() {
            {
                this.add(ctx.getYear().p2);
            }
        });
        datafilter.put(SysDimensionEnum.Period.getNumber(), new HashSet<String>() {
            {
                this.add(ctx.getPeriod().p2);
            }
        });
        datafilter.put(SysDimensionEnum.Currency.getNumber(), new HashSet<String>() {
            {
                this.add(ctx.getCurrency().p2);
            }
        });
        datafilter.put(SysDimensionEnum.Process.getNumber(), new HashSet<>(ctx.getProcessList()));
        if (ctx.getScope().size() > 0) {
            ctx.getScope().forEach((k, v) -> datafilter.put(k, new HashSet<>((List) v)));
        }

        return datafilter;
    }

    /**
     * 获取模板各个地方对应的成员
     */
    private static Map<String, Set<String>> getMembersInTmpl(TemplateModel tmpl) {
        // Collects member numbers per dimension from viewpoint, page, and every area's column and
        // row entries. Dynamic scope members are added last.
        Map<String, Set<String>> members = new HashMap<>(16);

        tmpl.getViewPointDimensionEntries().forEach(v -> setMembersInEntry(v, v.getDimension().getNumber(), tmpl.getModelId(), members));
        tmpl.getPageDimensionEntries().forEach(p -> setMembersInEntry(p, p.getDimension().getNumber(), tmpl.getModelId(), members));
        tmpl.getAreaRangeEntries().forEach(area -> {
            area.getColDimEntries().forEach(c -> setMembersInEntry(c, c.getDimension().getNumber(), tmpl.getModelId(), members));
            area.getRowDimEntries().forEach(r -> setMembersInEntry(r, r.getDimension().getNumber(), tmpl.getModelId(), members));
        });
        setMembers4DynaMebScopes(tmpl, members);

        return members;
    }

    /**
     * 将扩展块中的成员追加到维度成员中
     */
    private static void setMembers4DynaMebScopes(TemplateModel tmpl, Map<String, Set<String>> members) {
        // Only dynamic templates carry expansion areas, so any other type returns with members
        // unchanged. The rptData is deserialized into a SpreadManager. Every dynamic member scope
        // of every base-point inner line is then expanded to member numbers under that line's
        // dimension.
        if (TemplateTypeEnum.DYNA.getType() != tmpl.getTemplateType()) {
            return;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmpl.getRptData());
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            List<BasePointInfo> basepoints = e.getBasePoints();
            for (BasePointInfo basepoint : basepoints) {
                List<BasePointInnerLineInfo> lines = basepoint.getBasePointInnerLineInfo();
                lines.forEach(line -> {
                    List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
                    scopes.forEach(scope -> {
                        Set<String> numbers = members.getOrDefault(line.getDimension().getNumber(), new HashSet<>());
                        // A custom scope resolves its members through the defined-range lookup,
                        // and any other scope through the standard range query. Both use the scope
                        // member's dimension uqCode, id, number and range id, with the model id as
                        // a string.
                        if (scope.isCustom()) {
                            numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scope.getMember().getDimension().getUqCode(),
                                    ((DimMember) scope.getMember()).getId(),
                                    scope.getMember().getNumber(),
                                    scope.getRangeId(), String.valueOf(tmpl.getModelId()), DetailTypeEnum.OTHERS));
                        } else {
                            numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scope.getMember().getDimension().getUqCode(),
                                    ((DimMember) scope.getMember()).getId(),
                                    ((DimMember) scope.getMember()).getNumber(),
                                    scope.getRangeId(), String.valueOf(tmpl.getModelId()), DetailTypeEnum.OTHERS));
                        }
                        // Putting the set back is needed for a dimension's first scope, where
                        // getOrDefault returned a set that is not yet in the map.
                        members.put(line.getDimension().getNumber(), numbers);
                    });
                });
            }
        }
    }

    /**
     * 将模板各个组成部分的成员编码放入Map中
     *
     * @param entry    模板组成部分的entry
     * @param dimNum   维度编码
     * @param modelid  模型ID
     * @param members  各维度成员
     */
    private static void setMembersInEntry(Object entry, String dimNum, long modelid, Map<String, Set<String>> members) {
        // The context supplies these dimensions, so template members are ignored for them.
        if (NOTNEEDDIMS4TMPL.contains(dimNum)) {
            return;
        }
        // A viewpoint entry adds its one member. A page entry expands each member by its range
        // scope through MembRangeItem.matchItems and adds every matched number.
        Set<String> dimMembers = members.getOrDefault(dimNum, new HashSet<>(16));
        if (entry instanceof ViewPointDimensionEntry) {
            dimMembers.add(((ViewPointDimensionEntry) entry).getMember().getNumber());
        } else if (entry instanceof PageDimensionEntry) {
            ((PageDimensionEntry) entry).getMembers().forEach(m ->
                    new MembRangeItem(
                            ((PageDimensionEntry) entry).getDimension().getMemberEntityNumber(),
                            Long.valueOf(m.getId()),
                            m.getNumber(),
                            RangeEnum.getRangeByVal(m.getScope()),
                            false,
                            Long.valueOf(modelid)).matchItems(c -> dimMembers.add(c.number))
            );
        } else if ((entry instanceof ColDimensionEntry || entry instanceof RowDimensionEntry) && ((MembSettingBaseDetail) entry).getMembers() != null) {
            // Column and row entries add their listed member numbers without range expansion. They
            // are skipped when the list is null.
            dimMembers.addAll((Collection) ((MembSettingBaseDetail) entry).getMembers().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet()));
        }
        // Stores the set even when nothing was added, so the dimension may map to an empty set.
        members.put(dimNum, dimMembers);
    }

    /**
     * 获取模板模型对象
     */
    private static List<TemplateModel> getTmplModels(IBIFetchContext ctx) {
        // Filters templates of the context model whose numbers are in the requested list and whose
        // type is fixed or dynamic.
        QFBuilder filters = new QFBuilder("model", "=", ctx.getModel().p1);
        filters.add("number", "in", ctx.getTmplList());
        filters.add("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_templateentity", "id", filters.toArray());
        Set<Long> idsMap = Arrays.stream(tmpls)
                .map(t -> t.getLong("id"))
                .collect(Collectors.toSet());
        // Maps each found template id to the version valid for the context's year and period ids.
        // Only the resolved ids are loaded, in the map's iteration order.
        Map<Long, Long> rightTmplIds = TemplateUtils.getRightTplIdByVersioned(ctx.getModel().p1, ctx.getYear().p1, ctx.getPeriod().p1, idsMap);

        List<TemplateModel> models = new ArrayList<>(10);
        rightTmplIds.values().forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));
        return models;
    }

    /**
     * 查询olap获取结果
     */
    private static List<List<String>> queryOlap(IBIFetchContext ctx, Map<String, Set<String>> datafilter, List<String> need4DataDims, String tmplNum) {
        List<List<String>> result = new ArrayList<>(10);
        // Called from execute, datafilter always holds at least the six context dimensions, so
        // this early return applies only to other callers.
        if (datafilter.size() == 0) {
            return result;
        }
        // The query runs against the cube named by the model's p2 and selects the money measure
        // plus the need4DataDims columns.
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sql.addSelectField(need4DataDims.toArray(new String[0]));
        // Each dimension's set becomes an in-filter of member numbers.
        datafilter.forEach((k, v) -> {
            sql.addFilter(k, v.toArray(new String[0]));
        });

        MDResultSet resultset = OlapServiceHelper.queryData(sql);

        // Row layout: template number, then one value per dimension in need4DataDims order, then
        // money. Example: template T1 with [Process, Account] gives [T1, process, account, money].
        while (resultset.next()) {
            List<String> row = new ArrayList<>(10);
            row.add(tmplNum);
            need4DataDims.forEach(e -> row.add(resultset.getString(e)));
            row.add(resultset.getString(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            result.add(row);
        }
        return result;
    }


}
