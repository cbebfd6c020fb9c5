/*
 * Collects fact amounts from the OLAP store for a set of report templates and returns them as a
 * header list plus data rows, keeping only rows that fall inside some cell of a template. The
 * entry method builds a base filter from the context's organisation, scenario, year, period,
 * currency, process list and scope, loads the valid template versions, and runs each template
 * through the area analysis. Each template is queried once per base point of every area that has
 * no extend info. It is queried once more for its row and column cells when the filter narrows
 * their members. Every query's rows are filtered by matching their dimension values against the
 * members held in the template's cells. The shared result list is appended to in template order,
 * and the header gains its leading template-number column only after all queries have run.
 */
package kd.fi.bcm.formplugin.intergration.bifetch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class BIReportFetchServiceHelperV2 {

    /**
     * Dimensions dropped from the template-side dimension list because the context's filter
     * already fixes them; Process is here but not in the data list, so it is output as a column
     * yet never used to pick template members.
     */
    private static final Set<String> NOTNEEDDIMS4TMPL = new HashSet<String>() {
        {
            add(SysDimensionEnum.Entity.getNumber());
            add(SysDimensionEnum.Scenario.getNumber());
            add(SysDimensionEnum.Year.getNumber());
            add(SysDimensionEnum.Period.getNumber());
            add(SysDimensionEnum.Process.getNumber());
            add(SysDimensionEnum.Currency.getNumber());
        }
    };

    /**
     * Dimensions left out of the output columns; Process is kept, so each row shows which process
     * the amount belongs to.
     */
    private static final Set<String> NOTNEEDDIMS4DATA = new HashSet<String>() {
        {
            add(SysDimensionEnum.Entity.getNumber());
            add(SysDimensionEnum.Scenario.getNumber());
            add(SysDimensionEnum.Year.getNumber());
            add(SysDimensionEnum.Period.getNumber());
            add(SysDimensionEnum.Currency.getNumber());
        }
    };


    /**
     * Row layout in "data" is the template number, then one value per entry of the data dimensions
     * in the header's order, then the money amount, so each row is one element longer than the
     * "dimension" header.
     */
    public static Map<String, Object> execute(IBIFetchContext ctx) {
        List<List<String>> olapresult = new ArrayList<>(10);
        // 准备需要从模型中取数的维度编码集合
        List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(ctx.getModel().p1);
        // 准备需要提供给BI使用的维度集合
        List<String> need4DataDims = dimensions.stream().filter(d -> !NOTNEEDDIMS4DATA.contains(d)).collect(Collectors.toList());
        // Built before the template dimension list is trimmed, because the scope keys it reads are
        // then also removed from that list.
        Map<String, Set<String>> datafilter = setDataFilterInCtx(ctx);
        List<TemplateModel> tmplModels = getTmplModels(ctx);
        // What remains is the set of dimensions that templates must supply members for; the
        // analysis treats an empty list as "accept every dimension".
        dimensions.removeAll(NOTNEEDDIMS4TMPL);
        // 已指定范围的维度不在表单中处理
        dimensions.removeAll(ctx.getScope().keySet());

        tmplModels.forEach(tmpl -> {
            SpreadManager tsm = JsonSerializerUtil.toSpreadManager(tmpl.getRptData());
            // 每张表单取数
            analysisReport(ctx, olapresult, datafilter, need4DataDims, tsm, tmpl, dimensions);
        });
        Map<String, Object> data = new HashMap<>(4);
        // Must run after all queries: the header list doubles as the OLAP select list, and the row
        // index offset of one in queryData already reserves slot 0 for the template number.
        need4DataDims.add(0, "tmplNum");
        data.put("dimension", need4DataDims);
        data.put("data", olapresult);
        return data;
    }

    /**
     * Each fixed dimension gets a one-member set from the second element of the context pair,
     * while Process gets the whole process list; scope entries are written last, so a scope key
     * equal to one of these replaces it.
     */
    private static Map<String, Set<String>> setDataFilterInCtx(IBIFetchContext ctx) {
        Map<String, Set<String>> datafilter = new HashMap<>(16);
        datafilter.put(SysDimensionEnum.Entity.getNumber(), new HashSet<String>() {{ add(ctx.getOrg().p2);  }});
        datafilter.put(SysDimensionEnum.Scenario.getNumber(), new HashSet<String>() {{ add(ctx.getScene().p2);  }});
        datafilter.put(SysDimensionEnum.Year.getNumber(), new HashSet<String>() {{ add(ctx.getYear().p2); }});
        datafilter.put(SysDimensionEnum.Period.getNumber(), new HashSet<String>() {{ add(ctx.getPeriod().p2);  }});
        datafilter.put(SysDimensionEnum.Currency.getNumber(), new HashSet<String>() {{ add(ctx.getCurrency().p2);  }});
        datafilter.put(SysDimensionEnum.Process.getNumber(), new HashSet<>(ctx.getProcessList()));
        if (ctx.getScope().size() > 0) {
            ctx.getScope().forEach((k, v) -> {
                // Scope values are copied through a raw List cast, so each scope value must be a
                // List of member numbers.
                datafilter.put(k, new HashSet<>((List) v));
            });
        }

        return datafilter;
    }

    /**
     * Selects templates of this model whose number is in the requested list and whose type is
     * fixed or dynamic, then swaps each for the version valid at the context's year and period.
     */
    private static List<TemplateModel> getTmplModels(IBIFetchContext ctx) {
        QFBuilder filters = new QFBuilder("model", "=", ctx.getModel().p1);
        filters.add("number", "in", ctx.getTmplList());
        filters.add("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});

        DynamicObject[] tmpls = BusinessDataServiceHelper.load(
                "bcm_templateentity",
                "id",
                filters.toArray());

        // Only the ids are loaded; the full template models are fetched one by one after version
        // resolution.
        Set<Long> idsMap = Arrays.stream(tmpls).map(t -> t.getLong("id")).collect(Collectors.toSet());
        // 获取最新的可用版本
        Map<Long, Long> rightTmplIds = TemplateUtils.getRightTplIdByVersioned(ctx.getModel().p1, ctx.getYear().p1, ctx.getPeriod().p1, idsMap);

        List<TemplateModel> models = new ArrayList<>(10);
        // Output order follows the iteration order of the version map, not the order of the
        // requested template numbers.
        rightTmplIds.values().forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));

        return models;
    }


    /**
     * Every key of the filter becomes an OLAP filter on that dimension, and every data dimension
     * becomes a selected column beside the money measure.
     */
    private static List<List<String>> queryOlap(IBIFetchContext ctx, Map<String, Set<String>> datafilter, List<String> need4DataDims, String tmplNum) {
        List<List<String>> result = new ArrayList<>(10);
        // An empty filter yields no rows rather than an unrestricted query.
        if (datafilter.size() == 0) {
            return result;
        }
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(need4DataDims.toArray(new String[]{}));
        datafilter.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[]{})));
        MDResultSet resultset = OlapServiceHelper.queryData(sql);
        while (resultset.next()) {
            List<String> row = new ArrayList<>(10);
            // The template number leads each row so rows from different templates can be told
            // apart in the shared result.
            row.add(tmplNum);
            need4DataDims.forEach(e -> row.add(resultset.getString(e)));
            row.add(resultset.getString(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            result.add(row);
        }
        return result;
    }
    /**
     * 定义表取数逻辑
     */
    private static void analysisReport(IBIFetchContext ctx, List<List<String>> olapresult, Map<String, Set<String>> datafilter, List<String> need4DataDims, SpreadManager sm, TemplateModel model, List<String> selectDim) {
        List<String> unScope = new ArrayList<>();
        // Each area with no extend info is queried per base point, using row, column, viewpoint
        // and page members plus the base-point expansions.
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            // 跳过带扩展信息的区域
            if (ps.getExtendInfo() != null) {
                continue;
            }
            // 切片关系
            Map<String, Set<String>> map = getNormalMap(sm, ps, model, false, selectDim);
            // Starts from the context filter, so entity, period and the other fixed dimensions
            // stay restricted; slice entries put later override a filter entry with the same key.
            Map<String, Set<String>> members = new HashMap<>(16);
            members.putAll(datafilter);
            // The slice map is shared by all base points of this area, so members added for one
            // base point stay for the next unless a later scope replaces them.
            for (BasePointInfo bp : ps.getBasePoints()) {
                // Cleared per base point so only this base point's unscoped dimensions are removed
                // from the slice.
                unScope.clear();
                for (BasePointInnerLineInfo info : bp.getBasePointInnerLineInfo()) {
                    // 前端没有选到的维度不处理
                    if (selectDim.size() > 0 && !selectDim.contains(info.getDimension().getNumber())) {
                        continue;
                    }
                    List<String> numbers = new ArrayList<>();
                    List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                    // With no dynamic scope, a floated line expands to every member under its
                    // dimension's root node and is merged into the existing set, while a fixed
                    // line is dropped from the slice.
                    if (scope.size() == 0) {
                        if (info.isFloated()) {
                            String modelNumber = MemberReader.findModelNumberById(model.getModelId());
                            // The dimension number is used both as the dimension and as the member
                            // number, which looks up the dimension's root member.
                            IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, info.getDimension().getNumber(), info.getDimension().getNumber());
                            Set<String> numberSet = memberNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                            numbers.addAll(numberSet);
                            Set<String> li = map.get(info.getDimension().getNumber());
                            if (li == null) {
                                li = new HashSet<>();
                            }
                            // Adds into the set already held in the map, so row or column members
                            // of the same dimension are kept alongside the floated ones.
                            li.addAll(numbers);
                            map.put(info.getDimension().getNumber(), li);
                            continue;
                        }
                        unScope.add(info.getDimension().getNumber());
                        continue;
                    }
                    // Each scope is expanded through the member-range helpers: custom scopes by
                    // their defined range, others by the ordinary range; results of all scopes are
                    // unioned.
                    for (DynaMembScopeInfo scinfo : scope) {
                        // 自定义范围
                        if (scinfo.isCustom()) {
                            numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scinfo.getMember().getDimension().getUqCode(),
                                    Long.valueOf(((DimMember) scinfo.getMember()).getId()),
                                    scinfo.getMember().getNumber(),
                                    scinfo.getRangeId(),
                                    String.valueOf(model.getModelId()),
                                    DetailTypeEnum.OTHERS));
                            continue;
                        }
                        numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scinfo.getMember().getDimension().getUqCode(),
                                Long.valueOf(((DimMember) scinfo.getMember()).getId()),
                                ((DimMember) scinfo.getMember()).getNumber(),
                                scinfo.getRangeId(),
                                String.valueOf(model.getModelId()),
                                DetailTypeEnum.OTHERS));
                    }
                    // Unlike the floated case, a scoped dimension replaces whatever members the
                    // row, column or page entries gave it.
                    map.remove(info.getDimension().getNumber());
                    Set<String> li = new HashSet<>();
                    li.addAll(numbers);
                    map.put(info.getDimension().getNumber(), li);
                }

                // 未设置范围且非浮动的维度不加入到切片中
                for (String s : unScope) {
                    // Removing the dimension from the slice leaves the context filter's value, if
                    // any, or no filter at all on it.
                    map.remove(s);
                }
                members.putAll(map);
                // Area queries match rows against any cell carrying members, with no extra filter
                // check.
                queryData(ctx, sm, members, olapresult, need4DataDims, model.getNumber(), false, null);
            }
        }
        // 行列维度下的成员
        Map<String, Set<String>> mapRowColDim = getRowColMap(sm, selectDim);
        // 行列成员与过滤条件取交集，交集后成员未变化时不再查询
        Recorder<Boolean> rec = new Recorder<>(true);
        // retainAll narrows each row/column set to the filter in place and returns true only if it
        // removed members; one unchanged overlapping dimension clears the flag. Example: cells
        // hold entities {A, B} with filter {A}, the set becomes {A} and the flag stays true; with
        // cells holding only {A}, nothing changes and the extra query is skipped.
        mapRowColDim.entrySet().forEach(e -> {
            if (datafilter.get(e.getKey()) != null && !e.getValue().retainAll(datafilter.get(e.getKey()))) {
                rec.setRecord(false);
            }
        });

        // The extra query runs only when the sheet's data cells carry members and every dimension
        // shared with the filter was narrowed.
        if (mapRowColDim.size() > 0 && rec.getRecord()) {
            // 视点页簇维成员
            Map<String, Set<String>> mapViewPageDim = getNormalMap(sm, null, model, true, selectDim);
            Map<String, Set<String>> members = new HashMap<>(16);
            members.putAll(mapViewPageDim);
            members.putAll(mapRowColDim);
            // Written last, so for every filtered dimension the context's members win over the
            // cell and page members.
            members.putAll(datafilter);
            // Holds only the filter entries for dimensions that also appear in the cells, so
            // hitArea can reject cells whose members fall outside the filter.
            Map<String, Set<String>> rowColAndDatafilter = new HashMap<>(3);
            datafilter.keySet().forEach(k -> {
                if (mapRowColDim.containsKey(k)) {
                    rowColAndDatafilter.put(k, datafilter.get(k));
                }
            });
            // This pass matches rows only against data-domain cells.
            queryData(ctx, sm, members, olapresult, need4DataDims, model.getNumber(), true, rowColAndDatafilter);
        }
    }

    /**
     * 行列、视点、页簇维成员设置
     */
    private static Map<String, Set<String>> getNormalMap(SpreadManager sm,
                                                         PositionInfo ps, TemplateModel model,
                                                         boolean isOnlyViewPageDim, List<String> selectDim) {
        // Entries written later win for the same dimension, so the order is row, column,
        // viewpoint, page members, page properties.
        Map<String, Set<String>> map = new HashMap<>(16);
        // 行列上的
        if (!isOnlyViewPageDim) {
            // Row and column members come from the domains of the given area, so the area must not
            // be null on this path.
            Tuple<RowDimDomain, ColumnDimDomain> t = sm.getAreaManager().getRowAndColDomainByPosition(ps);
            for (IDimension r : t.k.getDimensions()) {
                if (selectDim.size() > 0 && !selectDim.contains(r.getNumber())) {
                    continue;
                }
                Set<String> numbers = new HashSet<>(16);
                for (IDimMember m : r.getMembers()) {
                    numbers.add(m.getNumber());
                }
                map.put(r.getNumber(), numbers);
            }
            for (IDimension r : t.v.getDimensions()) {
                if (selectDim.size() > 0 && !selectDim.contains(r.getNumber())) {
                    continue;
                }
                Set<String> numbers = new HashSet<>(16);
                for (IDimMember m : r.getMembers()) {
                    numbers.add(m.getNumber());
                }
                map.put(r.getNumber(), numbers);
            }
        }
        // 视点维
        for (ViewPointDimensionEntry v : model.getViewPointDimensionEntries()) {
            if (selectDim.size() > 0 && !selectDim.contains(v.getDimension().getNumber())) {
                continue;
            }
            // A viewpoint dimension contributes exactly its one chosen member.
            map.put(v.getDimension().getNumber(), Sets.newHashSet(v.getMember().getNumber()));
        }
        // 页簇成员维
        for (PageDimensionEntry p : model.getPageDimensionEntries()) {
            if (selectDim.size() > 0 && !selectDim.contains(p.getDimension().getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (Member m : p.getMembers()) {
                // Each page member is expanded by its own scope to the member numbers that range
                // covers, and the results are unioned.
                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(p.getDimension().getMemberEntityNumber(),
                        m.getId(),
                        m.getNumber(),
                        m.getScope(),
                        String.valueOf(model.getModelId()),
                        DetailTypeEnum.OTHERS));
            }
            map.put(p.getDimension().getNumber(), numbers);
        }
        // 页簇属性维
        for (PageDimPropEntry p : model.getPagePropEntries()) {
            if (selectDim.size() > 0 && !selectDim.contains(p.getDimension().getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (MembProperty m : p.getAllMembProperties()) {
                // Page property entries are expanded through the defined-range lookup instead of
                // the ordinary range lookup.
                numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(p.getDimension().getMemberEntityNumber(),
                        m.getId(),
                        m.getNumber(),
                        m.getScope(),
                        String.valueOf(model.getModelId()),
                        DetailTypeEnum.OTHERS));
            }
            map.put(p.getDimension().getNumber(), numbers);
        }
        return map;
    }

    /**
     * 获取行列维成员
     */
    private static Map<String, Set<String>> getRowColMap(SpreadManager sm, List<String> selectDim) {
        Map<String, Set<String>> map = new HashMap<>();
        // Only the first sheet is read, and only cells in the data domain contribute; members are
        // grouped by their dimension number.
        sm.getBook().getSheet(0).iteratorCells(c -> {
            if (c.isMdDataDomain()) {
                if (c.getMemberFromUserObject() != null && !c.getMemberFromUserObject().isEmpty()) {
                    for (IDimMember m : c.getMemberFromUserObject()) {
                        String dim = m.getDimension().getNumber();
                        Set<String> members = map.getOrDefault(dim, new HashSet<>());
                        members.add(m.getNumber());
                        map.put(dim, members);
                    }
                }
            }
        });
        return map;
    }

    /**
     * 单张报表取数
     */
    private static void queryData(IBIFetchContext ctx, SpreadManager sm,
                                  Map<String, Set<String>> members, List<List<String>> olapresult, List<String> need4DataDims,
                                  String tmplNum, boolean onlyMatchFix, Map<String, Set<String>> rowColAndDatafilter) {
        // Indexes start at 1 because column 0 of each OLAP row holds the template number.
        Map<String, Integer> dimIndex = new HashMap<>(need4DataDims.size());
        for (int i = 0; i < need4DataDims.size(); i++) {
            dimIndex.put(need4DataDims.get(i), i + 1);
        }

        // Rows are fetched with the given member map as filter, then pruned in place so only rows
        // landing in some template cell reach the shared result.
        List<List<String>> tempResult = queryOlap(ctx, members, need4DataDims, tmplNum);
        Iterator<List<String>> it = tempResult.iterator();
        while (it.hasNext()) {
            List<String> next = it.next();
            if (!hitArea(dimIndex, next, sm, onlyMatchFix, rowColAndDatafilter)) {
                it.remove();
            }
        }
        olapresult.addAll(tempResult);
    }


    /**
     * 数据是否属于该表中
     */
    private static boolean hitArea(Map<String, Integer> dimIndex, List<String> row, SpreadManager sm, boolean onlyMatchFix, Map<String, Set<String>> rowColAndDatafilter) {
        // Recorder holders let the cell lambda write the outcome; the first matching cell sets the
        // flag and later cells are skipped.
        Recorder<Boolean> hit = new Recorder<>(false);
        Recorder<Boolean> onlyFix = new Recorder<>(onlyMatchFix);
        sm.getBook().getSheet(0).iteratorCells(c -> {
            boolean hitThisArea = true;

            // Cells without members can never match, so a row with no qualifying cell is dropped.
            if (hit.getRecord() || c.getMemberFromUserObject() == null || c.getMemberFromUserObject().isEmpty()) {
                // 已命中则不再判断
                // 无维度时也不计入
                return;
            } else {
                // When only data cells count, any other cell is ignored even if it carries
                // members.
                if (!onlyFix.getRecord() || c.isMdDataDomain()) {
                    for (IDimMember m : c.getMemberFromUserObject()) {
                        String dim = m.getDimension().getNumber();
                        // A cell member on a dimension the row carries must equal the row's value;
                        // members of dimensions outside the output columns, such as the fixed
                        // context dimensions, are not compared. Example: with Account at index 1,
                        // row [T1, 1001, ...] matches a cell whose account is 1001.
                        if (dimIndex.get(dim) != null && !row.get(dimIndex.get(dim)).equals(m.getNumber())) {
                            // 维度在已取数集合，成员必须全部一致
                            hitThisArea = false;
                            break;
                        } else if (rowColAndDatafilter != null && rowColAndDatafilter.containsKey(dim) && !rowColAndDatafilter.get(dim).contains(m.getNumber())) {
                            // On the data-cell pass a member of a filtered dimension must also be
                            // in the filter's set.
                            hitThisArea = false;
                            break;
                        }
                    }

                    // The cell counts as a hit only when none of its members failed either check.
                    if (hitThisArea) {
                        hit.setRecord(true);
                    } else {
                        hit.setRecord(false);
                    }
                }
            }
        });

        // True when at least one cell in the first sheet matched the row.
        return hit.getRecord();
    }


}
