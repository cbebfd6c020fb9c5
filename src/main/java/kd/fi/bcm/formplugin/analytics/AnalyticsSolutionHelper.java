/*
 * Turns the cells a user selects in a spreadsheet report into a quick-analysis solution object
 * (bcm_analyticssoluentry) with row, column and page dimension entries. collectCellDimMember walks
 * the selection and fills two caller-owned maps: per-dimension member lists from the cells, and
 * single common members from the page and viewpoint domains. It also rejects entities that are
 * unavailable for the chosen version. The builders then add one entry per dimension and record
 * each placed dimension in a shared rowColDimNumberList. buildPageDimForSolution puts every
 * dimension not yet in that list on the page, so it has to run after the row and column builders.
 * Member references are stored as comma-joined "id;10" pairs, except for Entity, whose values
 * arrive already as id strings.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.IQuickAnalyticsService;
import kd.fi.bcm.formplugin.analytics.service.QuickAnalysticFactory;
import kd.fi.bcm.formplugin.analytics.vo.SolutionRowColOrder;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表快速分析：生成方案
 */
public class AnalyticsSolutionHelper {
    /**
     * Cap on the number of column combinations. buildYearDim and buildPeriodDim multiply the
     * running total by the member count, and above this cap they fall back to one given member.
     * Example: total 12 with 10 years gives 120, so all years are used; with 20 years it gives
     * 240, so only yearNum is used.
     */
    private static final int initMaxColumnCount = 150;
    public static final String ROW_DIM = "rowdim";
    public static final String COL_DIM = "coldim";
    /**
     * Keys combine ORG, YEAR and PERIOD, and each value lists the matching dimension numbers.
     * Element order differs between entries, for example ORG_YEAR puts Year before Entity, so
     * treat the lists as sets.
     */
    public static final Map<String, List<String>> EXCLUDETYPE_DIM = Collections.unmodifiableMap(
            //排除列穿透的维度
            new HashMap<String, List<String>>() {{
                put("ORG", Collections.singletonList("Entity"));
                put("Period", Collections.singletonList("Period"));
                put("Year", Collections.singletonList("Year"));
                put("ORG_PERIOD", Arrays.asList("Entity", "Period"));
                put("ORG_YEAR", Arrays.asList("Year", "Entity"));
                put("YEAR_PERIOD", Arrays.asList("Year", "Period"));
                put("ORG_YEAR_PERIOD", Arrays.asList("Year", "Period", "Entity"));
            }});

    /**
     * Translates the panel key rowdim or coldim into the entry field that holds the dimension
     * reference. Any other rowcol value yields null field names, so the public builders that take
     * rowcol accept only these two keys.
     */
    private static final Map<String, String> DIMID_NAME = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put(ROW_DIM, "rowdimid");
                put(COL_DIM, "columndimid");
            }});

    /**
     * Panel key to the entry field that holds the order index within that panel.
     */
    private static final Map<String, String> ORDERINDEX_NAME = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put(ROW_DIM, "roworderindex");
                put(COL_DIM, "colorderindex");
            }});

    /**
     * Panel key to the entry field that holds the "id;10,..." member string; the field spellings
     * match the entity fields and must stay as written.
     */
    private static final Map<String, String> MEMBERID_NAME = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put(ROW_DIM, "rowmenberid");
                put(COL_DIM, "columnmenberid");
            }});


    /**
     * 创建方案表单
     *
     * @param modelId
     * @param userId
     * @param selectDimMemberInfoMap
     * @param commonMemberMap
     * @param rowDims
     * @param type
     * @return
     */
    public static DynamicObject buildSolution(long modelId, long userId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Collection<String> rowDims, String type) {
        // The concrete builder is picked by type through the factory; userId is accepted here but
        // not forwarded to the service.
        IQuickAnalyticsService instance = QuickAnalysticFactory.newInstance(type);
        return instance.buildSolution(modelId, selectDimMemberInfoMap, commonMemberMap, rowDims);
    }

    /**
     * 获取维度成员，优先取公共成员，没有时取所选成员的第一个
     *
     * @param selectDimMemberInfoMap 所选维度的成员集合
     * @param commonMemberMap        公共维度的成员
     * @param dim                    要获取的维
     * @return
     */
    private static String getDimMemNumber(Map<String, List<String>> selectDimMemberInfoMap,
                                          Map<String, String> commonMemberMap, String dim) {
        // The common member wins even when the dimension is also selected. When it is empty, the
        // dimension must be present in selectDimMemberInfoMap with a non-empty list, because
        // get(0) is taken without a check.
        String sceneNumber = commonMemberMap.get(dim);
        if (StringUtil.isEmptyString(sceneNumber)) {
            sceneNumber = selectDimMemberInfoMap.get(dim).get(0);
        }
        return sceneNumber;
    }

    /**
     * 构建行列方案
     *
     * @param modelId
     * @param selectDimMemberInfoMap 所有维度的成员集合
     * @param solutionDy             方案的动态对象
     * @param allDimMap              包含模型下所有维度
     * @param rowColDimNumberList    已构造的行列维度
     * @param rowDims                作为行维的维度，其余作为列维
     * @param excludeDims            不需要填入方案的维度
     * @return
     */
    public static SolutionRowColOrder buildRolColForSolution(long modelId,
                                                             Map<String, List<String>> selectDimMemberInfoMap,
                                                             DynamicObject solutionDy, Map<String, DynamicObject> allDimMap,
                                                             List<String> rowColDimNumberList, Collection<String> rowDims, List<String> excludeDims) {

        // total is the product of member counts of the column dimensions placed here, that is, the
        // number of column combinations. For example, column dimensions with 3 and 4 members give
        // 12. orderRow and orderCol are returned so later builders can continue the order indexes.
        int total = 1;
        int orderRow = 0;
        int orderCol = 0;
        // 按成员个数从少到多构造
        List<Map.Entry<String, List<String>>> list = new ArrayList<>(selectDimMemberInfoMap.entrySet());
        // Ascending by member count, so dimensions with fewer members get the lower order indexes
        // and end up outermost. List.sort is stable, so ties keep the HashMap iteration order,
        // which has no defined sequence.
        list.sort(Comparator.comparingInt(o -> o.getValue().size()));

        boolean hasExcludDims = CollectionUtils.isNotEmpty(excludeDims);
        for (Map.Entry<String, List<String>> entry : list) {
            String dimNumber = entry.getKey();
            List<String> memberNums = entry.getValue();
            // Dimensions already placed by an earlier builder, or listed in excludeDims, are
            // skipped; the flag avoids calling contains on a null excludeDims.
            if (rowColDimNumberList.contains(dimNumber) || (hasExcludDims && excludeDims.contains(dimNumber)))
                continue;
            // Mutates the caller's list; buildPageDimForSolution later relies on it to leave these
            // dimensions off the page.
            rowColDimNumberList.add(dimNumber);
            // Membership in rowDims alone decides the axis; every other selected dimension becomes
            // a column dimension and counts toward total.
            if (rowDims.contains(dimNumber)) {
                buildRowDim(modelId, solutionDy, allDimMap, dimNumber, memberNums, orderRow);
                orderRow++;
            } else {
                buildColDim(modelId, solutionDy, allDimMap, dimNumber, memberNums, orderCol);
                orderCol++;
                total *= memberNums.size();
            }
        }
        return new SolutionRowColOrder(total, orderRow, orderCol);
    }

    /**
     * 构建拆页方案
     *
     * @param modelId                模型
     * @param commonMemberMap        所有维度的成员集合
     * @param solutionDy             返回方案维度动态对象
     * @param allDimList             所有维度
     * @param allDimMap              key：维度number  value：维度构建的(动态对象)Dim
     * @param rowColDimNumberList    行列维度集合
     */
    public static void buildPageDimForSolution(long modelId, Map<String, String> commonMemberMap, DynamicObject solutionDy,
                                               DynamicObjectCollection allDimList, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList) {
        // 不在行列上的维度都作为拆页
        int order = 0;
        // Iterates in the order of allDimList, which getAllDimdyByModelid returns by number
        // descending. The page order indexes are consecutive only over the dimensions that are not
        // skipped.
        for (DynamicObject dim : allDimList) {
            String dimNum = dim.getString("number");
            if (rowColDimNumberList.contains(dimNum)) continue;

            // Null when the dimension has no common member; buildPageDim then stores it as is for
            // entity, or looks it up by null for other dimensions.
            String memberNumber = commonMemberMap.get(dimNum);
            buildPageDim(modelId, solutionDy, allDimMap, dimNum, memberNumber, order);
            order++;
        }
    }

    /**
     *  生成快速分析方案
     * @param modelId              模型id
     * @param userId               用户id
     * @return solutionDy
     */
    public static DynamicObject genNewSolutin(long modelId, long userId) {
        // One timestamp serves both the create and update fields, so a fresh solution shows them
        // equal.
        Date now = TimeServiceHelper.now();
        DynamicObject solutionDy = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
        solutionDy.set("createuserid", userId);
        solutionDy.set("createtime", now);
        solutionDy.set("updateuserid", userId);
        solutionDy.set("updatetime", now);
        // The solution number comes from the code rule of this entity, keyed on the createtime
        // field set just above, so createtime has to be set first.
        solutionDy.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
        solutionDy.set("model", modelId);
        solutionDy.set("turnstatus", 0);
        // scope is set as the char '1', while turnstatus is the int 0. The object is only built in
        // memory here and is not saved.
        solutionDy.set("scope", '1');
        return solutionDy;
    }

    /**
     *  获取模型所有维度
     * @param modelId 根据模型id过滤
     * @return bcm_dimension的动态集合
     */
    public static DynamicObjectCollection getAllDimdyByModelid(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The number-descending sort fixes the page-dimension order used by
        // buildPageDimForSolution.
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
    }

    /**
     *  获取模型所有维度转为Map结构
     * @param allDimList    bcm_dimension的动态集合
     * @return  map<维度number, 维度动态对象>
     */
    public static Map<String, DynamicObject> getDimNum2Dimdy(DynamicObjectCollection allDimList) {
        // Keyed by dimension number; if two rows shared a number, the later one in the collection
        // would win.
        Map<String, DynamicObject> allDimMap = new HashMap<>();
        for (DynamicObject dim : allDimList) {
            allDimMap.put(dim.getString("number"), dim);
        }
        return allDimMap;
    }

    /**
     *  判断维度成员是否为叶子节点
     * @param commonMemberMap        所有维度的成员集合参照维度-成员
     * @param selectDimMemberInfoMap 所有维度的成员集合参照维度-成员集合
     * @param dim                    待处理的维度
     * @param dimType
     * @param cube
     * @return
     */
    public static boolean chekcNeedDealMem(Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap, String dim, String dimType, String cube) {
        // Returns whether the dimension's single relevant member is a leaf. A selected dimension
        // with exactly one leaf member is moved into commonMemberMap as a side effect. Example:
        // Process selected as ["X"], a leaf, is removed from the selection, common Process becomes
        // X, and true is returned. Two or more selected members return false without a lookup.
        boolean needDeal = false;
        if (selectDimMemberInfoMap.containsKey(dim)) {
            List<String> dimMems = selectDimMemberInfoMap.get(dim);
            if (dimMems != null && dimMems.size() == 1) {
                //只有一个叶子成员时转为公共成员
                String mem = dimMems.get(0);
                // cube is passed where other calls pass a model number, so it must be the model
                // number of the member tree.
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, mem);
                needDeal = memberByNumber.isLeaf();
                if (needDeal) {
                    selectDimMemberInfoMap.remove(dim);
                    commonMemberMap.put(dim, mem);
                }
            }
        } else {
            // An unselected dimension must have a common member; its leaf status is returned and
            // neither map is changed.
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, commonMemberMap.get(dim));
            needDeal = memberByNumber.isLeaf();
        }
        return needDeal;
    }

    /**
     *  年维度的成员都构造成数组,
     * @param modelId           模型id
     * @param solutionDy        快速分析方案的动态对象
     * @param allDimMap         模型下所有的维度动态对象集合
     * @param rowColDimNumberList  目前已构造的行列维度集合
     * @param orderCol          目前已构造的列维度个数
     * @param total             目前已构造的总的（行*列）维度个数（单元）
     * @param rowcol            按行构造还是按列构造，行构造为 rowdim 列构造为 coldim
     * @param yearNum           超过150个限制时使用的年
     */
    public static void buildYearDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList,
                                    int orderCol, int total, String rowcol, String yearNum) {
        // Does nothing if Year is already on an axis, so repeated calls do not add a second Year
        // entry. The updated total stays local and is not passed back to the caller.
        if (!rowColDimNumberList.contains("Year")) {
            List<String> years = new ArrayList<>(16);
            DynamicObjectCollection allYear = getAllYear(modelId);
            // Example: with a running total of 12 and 10 leaf years, 120 is within the cap, so
            // every year is listed.
            total = total * allYear.size();
            if (total > initMaxColumnCount) {
                years.add(yearNum);
            } else {
                for (DynamicObject year : allYear) {
                    String temp = year.getString("number");
                    // Years come back ordered by number; the contains check drops repeated numbers
                    // while keeping that order.
                    if (!years.contains(temp)) {
                        years.add(temp);
                    }
                }
            }

            if (COL_DIM.equals(rowcol)) {
                buildColDim(modelId, solutionDy, allDimMap, "Year", years, orderCol);
            } else {
                // On the row axis, the orderCol argument serves as the row order index, so the
                // caller must pass the row count in that case.
                buildRowDim(modelId, solutionDy, allDimMap, "Year", years, orderCol);
            }
            rowColDimNumberList.add("Year");
        }
    }

    /**
     *  period时间维度的构建
     * @param modelId                         模型id
     * @param solutionDy                      快速分析方案的动态对象
     * @param allDimMap                       模型下所有的维度动态对象集合
     * @param rowColDimNumberList             目前已构造的行列维度集合
     * @param orderCol                        目前已构造的列维度个数
     * @param total                           目前已构造的总的（行*列）维度个数（单元）
     * @param rowcol                          按行构造还是按列构造
     * @param sceneNum                        场景编码
     * @param periodNum                       超过150个限制时使用的期间
     */
    public static void buildPeriodDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap,
                                      List<String> rowColDimNumberList, int orderCol, int total, String rowcol,
                                      String sceneNum, String periodNum) {

        // Like buildYearDim, but members come from the scene's configured periods. If the scene
        // has no periods, total is left unchanged and an entry with no member string is still
        // added, because buildColDim and buildRowDim skip the field for an empty list.
        if (!rowColDimNumberList.contains("Period")) {
            DynamicObjectCollection periodCollection = getAllPeriod(modelId, sceneNum);
            List<String> periods = new ArrayList<>(16);
            if (periodCollection != null && !periodCollection.isEmpty()) {
                total = total * periodCollection.size();
                if (total > initMaxColumnCount) {
                    periods.add(periodNum);
                } else {
                    for (DynamicObject period : periodCollection) {
                        String temp = period.getString("number");
                        if (!periods.contains(temp)) {
                            periods.add(temp);
                        }
                    }
                }
            }

            if (COL_DIM.equals(rowcol)) {
                buildColDim(modelId, solutionDy, allDimMap, "Period", periods, orderCol);
            } else {
                buildRowDim(modelId, solutionDy, allDimMap, "Period", periods, orderCol);
            }
            rowColDimNumberList.add("Period");
        }
    }

    /**
     *  直接构造 period-rowdim 或者 period-coldim
     * @param modelId               模型id
     * @param obj                   快速分析方案的动态对象
     * @param allDimMap             模型下所有的维度动态对象集合
     * @param sceneNumber           场景编码
     * @param rowcol                按行构造还是按列构造
     */
    public static void buildDimByPeriod(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
                                        String sceneNumber, String rowcol) {
        // Always order index 0 on the chosen panel, so the caller must not already have another
        // entry at index 0 there if order matters.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, rowcol, "Period",
                DIMID_NAME.get(rowcol), ORDERINDEX_NAME.get(rowcol), 0);

        DynamicObjectCollection periodCollection = getAllPeriod(modelId, sceneNumber);

        if (periodCollection != null && !periodCollection.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject member : periodCollection) {
                // Each period id is written as "<id>;10," and the substring below removes the
                // trailing comma. Example: ids 5 and 7 give "5;10,7;10". With no periods the entry
                // stays without members.
                stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
            }
            dimMember.set(MEMBERID_NAME.get(rowcol), stringBuilder.substring(0, stringBuilder.length() - 1));
        }
    }


    /**
     *  直接构造 period-coldim
     * @param solution                 快速分析方案的动态对象
     * @param allDimMap                模型下所有的维度动态对象集合
     * @param rowColList               已构造的行列维度集合
     * @param periodCollection         period的动态对象集合
     */
    public static void buildPeriodInCol(DynamicObject solution, Map<String, DynamicObject> allDimMap,
                                        List<String> rowColList, DynamicObjectCollection periodCollection) {
        // Uses the periods the caller passes instead of querying the scene. The entry is always
        // added at column order 0.
        DynamicObject dimMember = buildSaveDimOfDimInfo(solution, allDimMap, COL_DIM, "Period",
                DIMID_NAME.get(COL_DIM), ORDERINDEX_NAME.get(COL_DIM), 0);

        if (periodCollection != null && !periodCollection.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject member : periodCollection) {
                stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
            }
            dimMember.set(MEMBERID_NAME.get(COL_DIM), stringBuilder.substring(0, stringBuilder.length() - 1));
            // Period is recorded as placed only when members were written. With an empty
            // collection it stays eligible for a page entry in buildPageDimForSolution.
            rowColList.add("Period");
        }
    }


    /**
     *  构建组织行维/列维
     * @param modelId
     * @param solutionDy
     * @param allDimMap              模型下所有的维度动态对象集合
     * @param commonMemberMap        通用的成员集合
     * @param selectDimMemberInfoMap 所选维度的成员集合
     * @param rowColDimNumberList
     * @param needDealAt
     * @param needDealProcess
     * @param rowcol
     */
    public static void buildDimByOrg(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap,
                                     Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap,
                                     List<String> rowColDimNumberList, boolean needDealAt, boolean needDealProcess, String rowcol) {
        // Entity is fixed at order 0, Process at 1 and AuditTrail at 2. A true needDealProcess or
        // needDealAt flag leaves that dimension unplaced, so it falls to the page builder. Values
        // come from the common map first, and Entity values are id strings prepared by
        // collectCellDimMember.
        List<String> entitys = getValueSetByDimNumber("Entity", commonMemberMap, selectDimMemberInfoMap);
        boolean isCol = COL_DIM.equals(rowcol);
        if (isCol) {
            buildColDim(modelId, solutionDy, allDimMap, "Entity", entitys, 0);
        } else {
            buildRowDim(modelId, solutionDy, allDimMap, "Entity", entitys, 0);
        }
        rowColDimNumberList.add("Entity");
        if (!needDealProcess) {
            List<String> processSet = getValueSetByDimNumber("Process", commonMemberMap, selectDimMemberInfoMap);
            if (isCol) {
                buildColDim(modelId, solutionDy, allDimMap, "Process", processSet, 1);
            } else {
                buildRowDim(modelId, solutionDy, allDimMap, "Process", processSet, 1);
            }
            rowColDimNumberList.add("Process");
        }
        // AuditTrail is only placed when the model actually has that dimension, which MemberReader
        // checks per model.
        if (!needDealAt && MemberReader.isExistAuditTrailDimension(modelId)) {
            List<String> auditSet = getValueSetByDimNumber("AuditTrail", commonMemberMap, selectDimMemberInfoMap);
            if (isCol) {
                buildColDim(modelId, solutionDy, allDimMap, "AuditTrail", auditSet, 2);
            } else {
                buildRowDim(modelId, solutionDy, allDimMap, "AuditTrail", auditSet, 2);
            }
            rowColDimNumberList.add("AuditTrail");
        }
    }

    private static List<String> getValueSetByDimNumber(String key, Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap) {
        // A common member wins as an immutable one-element list. Otherwise the selected list is
        // returned as is, or null when the dimension is absent from both maps.
        String value = commonMemberMap.get(key);
        if (value != null) {
            return Collections.singletonList(value);
        }
        return selectDimMemberInfoMap.get(key);
    }

    // 按场景上配置的期间查询所有期间
    private static DynamicObjectCollection getAllPeriod(Long modelId, String sceneNumber) {
        // The scene must exist for the model, since sceneDy is dereferenced without a null check.
        // Its sceneperiod multi-select gives the period ids, read through fbasedataid_id.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", sceneNumber);
        DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
                "id,number,sceneperiod", new QFilter[]{qFilter});
        DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");
        Set<Long> periodIdSet = new HashSet<>();
        if (periodCollection != null && !periodCollection.isEmpty()) {
            for (DynamicObject member : periodCollection) {
                periodIdSet.add(member.getLong("fbasedataid_id"));
            }
        }
        QFilter filter1 = new QFilter("model", "=", modelId).and("id", "in", periodIdSet);
        // The dseq order from the query only matters for ties; the following sort applies the
        // member-sort ranks.
        DynamicObjectCollection periodArray = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[]{filter1}, "dseq");

        // Re-sorted by the model's member order. The result is copied into a new
        // DynamicObjectCollection so callers get the same type that the query returns.
        List<DynamicObject> periods = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(), periodArray);

        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(periods);
        return collection;
    }

    /**
     * sort period.
     *
     * @param modelId     model.
     * @param periodArray period number.
     * @return sorted periods.
     */
    public static List<DynamicObject> sortPeriodNums(long modelId, String dimnum, DynamicObjectCollection periodArray) {
        // Maps a member number to its rank. The stream sort is stable, and numbers without a rank
        // go last in their incoming order because of nullsLast.
        Map<String, Integer> periodSort = AnalyticsDimMemService.getMemberSort(modelId, dimnum, null);
        return periodArray.stream()
                .sorted(Comparator.comparing(e -> periodSort.get(e.getString("number")),
                        Comparator.nullsLast(Integer::compareTo)))
                .collect(Collectors.toList());
    }

    // 用年维全部成员构造行维或列维
    public static void buildDimByYear(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String rowcol) {
        // Places every leaf year at order 0 on the chosen panel. Unlike buildYearDim, it has no
        // cap and does not record Year in any placed-dimension list.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, rowcol, "Year",
                DIMID_NAME.get(rowcol), ORDERINDEX_NAME.get(rowcol), 0);
        DynamicObjectCollection members = getAllYear(modelId);
        if (CollectionUtils.isNotEmpty(members)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject member : members) {
                stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
            }
            // Same "<id>;10" joining as for periods; with no years the entry keeps no member
            // string.
            dimMember.set(MEMBERID_NAME.get(rowcol), stringBuilder.substring(0, stringBuilder.length() - 1));
        }
    }

    /**
     *  获取年维的叶子成员（不含LastYear和CurrentYear）
     * @param modelId
     * @return 年维的动态对象集合
     */
    private static DynamicObjectCollection getAllYear(Long modelId) {
        // Only leaf years are taken, and the two relative members LastYear and CurrentYear are
        // excluded by number; results are ordered by number.
        QFilter qFilter = new QFilter("model", "=", modelId).and("isleaf", "=", '1').and("number", "!=", "LastYear").and("number", "!=", "CurrentYear");
        return QueryServiceHelper.query("bcm_fymembertree", "id,number",
                new QFilter[]{qFilter}, "number");
    }


    /**
     *  行维的构建
     * @param modelId               模型id
     * @param obj                   方案表单
     * @param allDimMap             模型下所有的维度动态对象集合
     * @param dimNumber             维度number
     * @param memberNumberSet       维度成员的number集合
     * @param order                 行维的排序
     */
    private static void buildRowDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber,
                                    List<String> memberNumberSet, int order) {
        // Appends a new rowdim entry at the given order. Entity, matched case-insensitively,
        // stores only the first value, verbatim, as the member string, because callers supply
        // entity ids rather than numbers. Any further entity values are ignored here.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, ROW_DIM, dimNumber,
                "rowdimid", "roworderindex", order);
        if ("Entity".equalsIgnoreCase(dimNumber)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(memberNumberSet.get(0)).append(';').append(10);
            dimMember.set("rowmenberid", stringBuilder);
        } else {
            // Other dimensions are resolved by number through the thread cache, so repeated
            // lookups in one request reuse results.
            String modelNum = MemberReader.findModelNumberById(modelId);
            StringBuilder stringBuilder = new StringBuilder();
            for (String memNum : memberNumberSet) {
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memNum);
                // Unknown member numbers are dropped silently. Example: numbers A and B with ids
                // 11 and 12 give "11;10,12;10"; if only B exists the result is "12;10".
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    stringBuilder.append(node.getId()).append(';').append(10).append(',');
                }
            }
            // 没有找到成员时不设置
            if (stringBuilder.length() != 0) {
                dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        }
    }

    /**
     * Column counterpart of buildRowDim with the same rules: Entity uses the first value verbatim,
     * other members are resolved by number, unknown ones are skipped, and an empty result leaves
     * the member field unset.
     */
    private static void buildColDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber,
                                    List<String> memberNumberSet, int order) {
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, COL_DIM, dimNumber,
                "columndimid", "colorderindex", order);
        if ("Entity".equalsIgnoreCase(dimNumber)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(memberNumberSet.get(0)).append(';').append(10);
            dimMember.set("columnmenberid", stringBuilder);
        } else {
            String modelNum = MemberReader.findModelNumberById(modelId);
            StringBuilder stringBuilder = new StringBuilder();
            for (String memNum : memberNumberSet) {

                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memNum);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    stringBuilder.append(node.getId()).append(';').append(10).append(',');
                }
            }
            // 没有找到成员时不设置
            if (stringBuilder.length() != 0) {
                dimMember.set("columnmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        }
    }

    /**
     * A page entry holds one member. Entity keeps the raw value, which collectCellDimMember turns
     * into an id string. Other dimensions store the numeric id found through MemberReader; when
     * the member is not found, the field stays unset.
     */
    private static void buildPageDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber,
                                     String memNumber, int order) {
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "pagedim", dimNumber,
                "dimid", "orderindex", order);
        if ("entity".equalsIgnoreCase(dimNumber)) {
            dimMember.set("menberid", memNumber);
        } else {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memNumber);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                dimMember.set("menberid", node.getId());
            }
        }
    }

    /**
     * build one of dimension info.
     *
     * @param obj            solution object.
     * @param allDimMap      all dimensions.
     * @param dimPanel       one of rowdim, coldim, pagedim.
     * @param dimNumber      number.
     * @param dimIdName      field number.
     * @param orderIndexName field orderindex number.
     * @param order          order index.
     */
    private static DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap,
                                                       String dimPanel, String dimNumber,
                                                       String dimIdName, String orderIndexName, int order) {
        // Each call appends a row, so placing the same dimension twice would create duplicate
        // entries; the placed-dimension lists prevent that. If dimNumber is missing from
        // allDimMap, a null dimension reference is stored.
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();

        DynamicObject dim = allDimMap.get(dimNumber);
        dimMember.set(dimIdName, dim);
        dimMember.set(orderIndexName, order);
        return dimMember;
    }

    /**
     * skip for big size
     *
     * @param dimAndMember
     * @param sheet
     * @return true skip, false build
     */

    public static boolean checkSheetSize(List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, boolean isH) {
        // isH picks the sheet's current row count as the other axis; otherwise it uses the column
        // count.
        int othersize = isH ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();

        long focussize = 1;

        for (List<IDNumberTreeNode> mems : dimAndMember) {
            // The product of member counts along the built axis, clamped after each step. Because
            // both factors stay within int range, the long product cannot overflow before the
            // clamp.
            focussize = Math.min(focussize * mems.size(), Integer.MAX_VALUE);
        }
        // Example: dimensions with 100, 50 and 30 members give 150000, and a sheet of 10 rows
        // gives 1,500,000, which exceeds the limit, so true means skip.
        return checkSize((int) Math.min(othersize * focussize, Integer.MAX_VALUE));
    }

    public static boolean checkSize(int num) {
        // The limit is one million cells, and it is bypassed whenever the current thread has the
        // isDoubleClick flag cached.
        return num > 1_000_000 && !ThreadCache.exists("isDoubleClick");
    }

    /**
     *  收集所有选择成员的维度和成员，判断是否存在组织不可用
     * @param modelId                           模型id
     * @param params                            维度参数
     * @param sm                                报表
     * @param selector                          选择
     * @param selectDimMemberInfoMap            所选维度的成员集合
     * @param commonMemberMap                   公共维度的成员
     * @param rowDims                           生成的行维度
     */
    public static void collectCellDimMember(long modelId, Map<DimTypesEnum, Object> params, SpreadManager sm, SpreadSelector selector, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Set<String> rowDims) {
        // Only the first sheet is read. Header mode needs both row and column headers, and its
        // data range is computed once and shared by every cell.
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Integer>> selectorSelections = selector.getSelections();
        List<Long> orgList = new ArrayList<>(16);
        // 判断公式列表头行头是否存在
        boolean isHeaderMode = sheet.getMaxRowHeaderSize() > 0 && sheet.getMaxColHeaderSize() > 0;
        RangeModel rangeModel = isHeaderMode ? getDataRangeModel(sm) : null;
        // Explicit cell selections take precedence; without them the whole selected range is
        // iterated.
        if (CollectionUtils.isNotEmpty(selectorSelections)) {
            for (Map<String, Integer> selection : selectorSelections) {
                Integer row = selection.get("row");
                Integer col = selection.get("col");
                collectSingleCellDimMems(sheet.getCell(row, col), modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel);
            }
        } else {
            sheet.iteratorRangeCells(new RangeModel(selector.getRangePosition()), false,
                    cell -> collectSingleCellDimMems(cell, modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel));
        }
        // No qualifying cell produced any dimension member, so nothing can be analysed.
        if (selectDimMemberInfoMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189",
                    "fi-bcm-formplugin", new Object[0]));
        }

        String modelNum = MemberReader.findModelNumberById(modelId);
        if (!orgList.isEmpty()) {
            // 判断组织是否不可用
            long scenarioId = getMemberId(modelNum, PresetConstant.SCENE_DIM, (String) params.get(DimTypesEnum.SCENARIO));
            long periodId = getMemberId(modelNum, PresetConstant.PERIOD_DIM, (String) params.get(DimTypesEnum.PERIOD));
            String yearNum = (String) params.get(DimTypesEnum.YEAR);
            List<Long> disableOrg = EntityVersioningUtil.getOrgsByVersion(modelId, scenarioId, yearNum, periodId, orgList);
            if (CollectionUtils.isNotEmpty(disableOrg)) {
                for (Long id : disableOrg) {
                    // Only a disabled id that was actually collected raises the error, and the
                    // first such id stops the whole call. The node name is shown when it can be
                    // found, else the raw id.
                    if (!orgList.contains(id)) {
                        continue;
                    }
                    IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, PresetConstant.ENTITY_DIM, id);
                    throw new KDBizException(String.format(ResManager.loadKDString("所选单元格组织 %s不可用。", "AbstractMultiReportPlugin_236",
                            "fi-bcm-formplugin", new Object[0]), treeNode != null ? treeNode.getName() : id));
                }
            }
            // Entity selections are replaced by distinct member ids as strings, in first-seen
            // order. The builders rely on this for Entity, since they write these values without
            // lookup.
            selectDimMemberInfoMap.put(PresetConstant.ENTITY_DIM, orgList.stream().distinct().map(c -> Long.toString(c)).collect(Collectors.toList()));
        }
        if (MapUtils.isNotEmpty(selectDimMemberInfoMap)) {
            // Page members are filled first and viewpoint members second, so a viewpoint member
            // overrides a page member of the same dimension.
            fillDimMemToMap(sm.getFilter().getPageDomain().getAllMembers(), commonMemberMap);
            fillDimMemToMap(sm.getFilter().getViewPointDomain().getAllMembers(), commonMemberMap);
            selectDimMemberInfoMap.forEach((k, v) -> {

                // For Year and Period, a selection that differs from the page member drops the
                // common member so the cells drive that axis. Example: page Period M1 and cells
                // [M1, M2] have size > 1, so common Period is removed. If Year is already a row
                // dimension, Period joins it, keeping year and period on one axis.
                if (PresetConstant.FY_DIM.equals(k) || PresetConstant.PERIOD_DIM.equals(k)) {

                    String pageParam = commonMemberMap.get(k);
                    if (CollectionUtils.isNotEmpty(v) && StringUtils.isNotEmpty(pageParam)
                            && (!v.contains(pageParam) || v.size() > 1)) {
                        commonMemberMap.remove(k);
                        if (PresetConstant.PERIOD_DIM.equals(k) && rowDims.contains(PresetConstant.FY_DIM)) {
                            rowDims.add(PresetConstant.PERIOD_DIM);
                        }
                        if (PresetConstant.FY_DIM.equals(k) && rowDims.contains(PresetConstant.PERIOD_DIM)) {
                            rowDims.add(PresetConstant.FY_DIM);
                        }
                    }

                }
            });
            // Every dimension that still has a common member is removed from the selection, so
            // page and viewpoint members win for all other dimensions. The entity availability
            // check has already run before this step.
            commonMemberMap.forEach((k, v) -> {
                selectDimMemberInfoMap.remove(k);
            });
            String orgNum = commonMemberMap.get(PresetConstant.ENTITY_DIM);
            // The common entity number, or its parent-son number, becomes an id string to match
            // the Entity selection format; an unknown number becomes "0".
            if (StringUtils.isNotEmpty(orgNum)) {
                commonMemberMap.put(PresetConstant.ENTITY_DIM, Long.toString(getMemberId(modelNum, PresetConstant.ENTITY_DIM, orgNum)));
            }
        }

    }

    /**
     * fill the dimension members to a map
     *
     * @param dimMembers       dimension members
     * @param commonMemberMap
     */
    private static void fillDimMemToMap(List<IDimMember> dimMembers, Map<String, String> commonMemberMap) {
        // Existing keys are overwritten. For Entity, the parent-son number is preferred whenever
        // it is non-empty.
        dimMembers.forEach(d -> {
            String dimNum = d.getDimension().getNumber();
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                commonMemberMap.put(dimNum, StringUtils.isNotEmpty(d.getPar_SonNum()) ? d.getPar_SonNum() : d.getNumber());
            } else {
                commonMemberMap.put(dimNum, d.getNumber());
            }
        });
    }

    /**
     *  根据维度number 和 成员number 得到成员的（id）
     * @param modelNum          模型编码
     * @param dimNum            维度number 如Entity
     * @param memNum            成员number
     * @return
     */
    private static long getMemberId(String modelNum, String dimNum, String memNum) {
        IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNum, memNum);
        // 0 means "not found", and callers treat it that way, for example when collecting entity
        // ids.
        long id = 0;
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            id = node.getId();
        }
        return id;
    }

    private static void collectSingleCellDimMems(Cell cell, long modelId, Map<DimTypesEnum, Object> params, SpreadManager sm,
                                                 Map<String, List<String>> selectDimMemberInfoMap, Set<String> rowDims, List<Long> orgList,
                                                 boolean isHeaderMode, RangeModel rangeModel) {
        // Only cells in the multi-dimensional data domain count, except in header mode, where any
        // cell in the iterated range is evaluated.
        if (cell.isMdDataDomain() || (isHeaderMode)) {
            // The model number is cached per thread under a key built from the modelId, so each
            // cell in the loop avoids a fresh lookup.
            String modelNum = ThreadCache.get(String.join("_", "collectSingleCellDimMems", modelId + ""), () -> MemberReader.findModelNumberById(modelId));
            // Row dimensions are taken from the first qualifying cell only. If fillRowDims finds
            // no area, the set stays empty and the next cell tries again.
            if (CollectionUtils.isEmpty(rowDims)) {
                if (isHeaderMode) {
                    rowDims.addAll(sm.getBook().getSheet(0).getRowHeader().getDimNums());
                } else {
                    fillRowDims(cell.getRow(), cell.getCol(), sm, rowDims);
                }
            }
            Map<String, String> cellDimMemberMap = new HashMap<>(16);
            // 表头模式下，结合页面维度和视点维度的成员取单元格的维度成员
            if (isHeaderMode) {
                // The page and viewpoint members are rebuilt for every cell, so getCellInfo can
                // resolve the dimensions that the headers do not fix.
                Map<String, String> pageMemberMap = new HashMap<>(16);
                fillDimMemToMap(sm.getFilter().getPageDomain().getAllMembers(), pageMemberMap);
                fillDimMemToMap(sm.getFilter().getViewPointDomain().getAllMembers(), pageMemberMap);
                Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(modelId, sm.getBook().getSheet(0), cell.getRow(), cell.getCol(), pageMemberMap, rangeModel);
                if (MapUtils.isNotEmpty(cellInfo)) {
                    // An empty or null cell info leaves the map empty, so the cell contributes
                    // nothing.
                    cellDimMemberMap = (LinkedHashMap<String, String>) cellInfo.get("dimNumber2MembNumber");
                }
            } else {
                cellDimMemberMap = SpreadMemberUtil.getCellDimMemberMap(sm, params, cell, modelId, true);
            }

            cellDimMemberMap.forEach((k, v) -> {
                // Member numbers are kept unique per dimension in first-seen order; entity ids go
                // to orgList with repeats, which are removed later with distinct.
                List<String> mems = selectDimMemberInfoMap.computeIfAbsent(k, c -> new ArrayList<>(16));
                if (!mems.contains(v)) {
                    mems.add(v);
                }
                if (PresetConstant.ENTITY_DIM.equals(k)) {
                    long memberId = getMemberId(modelNum, k, v);
                    if (memberId != 0) {
                        orgList.add(memberId);
                    }
                }
            });
        }
    }

    /**
     *  页面有期间但没有年时，取所选单元格的期间：只选了一个且不同于页面期间时返回该期间，相同时返回null，其他情况返回空串
     * @param modelId
     * @param params
     * @param sm
     * @param selector
     * @return
     */
    public static String getPeriodNums(long modelId, Map<DimTypesEnum, Object> params, SpreadManager sm, SpreadSelector selector) {
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Integer>> selectorSelections = selector.getSelections();
        Map<String, String> commonMemberMap = new HashMap<>(16);
        fillDimMemToMap(sm.getFilter().getPageDomain().getAllMembers(), commonMemberMap);
        fillDimMemToMap(sm.getFilter().getViewPointDomain().getAllMembers(), commonMemberMap);
        // Runs the same cell collection into throwaway maps. Example: page Period M3 and cells
        // only in M5 return "M5"; cells only in M3 return null; cells in M3 and M5 return "".
        if (commonMemberMap.containsKey(PresetConstant.PERIOD_DIM) && !commonMemberMap.containsKey(PresetConstant.FY_DIM)) {
            String curPeriodNum = commonMemberMap.get(PresetConstant.PERIOD_DIM);
            List<Long> orgList = new ArrayList<>(16);
            Set<String> rowDims = new HashSet<>(16);
            Map<String, List<String>> selectDimMemberInfoMap = new HashMap<>(16);
            // Same header-mode test and shared range as in collectCellDimMember, so both methods
            // see the same cells.
            boolean isHeaderMode = sheet.getMaxRowHeaderSize() > 0 && sheet.getMaxColHeaderSize() > 0;
            RangeModel rangeModel = isHeaderMode ? getDataRangeModel(sm) : null;
            if (CollectionUtils.isNotEmpty(selectorSelections)) {
                for (Map<String, Integer> selection : selectorSelections) {
                    Integer row = selection.get("row");
                    Integer col = selection.get("col");
                    collectSingleCellDimMems(sheet.getCell(row, col), modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel);
                }
            } else {
                sheet.iteratorRangeCells(new RangeModel(selector.getRangePosition()), false,
                        cell -> collectSingleCellDimMems(cell, modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel));
            }

            List<String> periods = selectDimMemberInfoMap.get(PresetConstant.PERIOD_DIM);
            if (CollectionUtils.isNotEmpty(periods) && periods.size() == 1) {
                return periods.contains(curPeriodNum) ? null : periods.get(0);

            }
            return "";
        }
        return null;
    }

    public static RangeModel getDataRangeModel(SpreadManager sm) {
        // Falls back to the single cell A1 when no area positions exist.
        RangeModel rangeModel = new RangeModel("A1");
        Pair<Point, Point> pair = getAreaRange(sm);
        if (pair != null && pair.p1 != null && pair.p2 != null) {
            rangeModel = new RangeModel(pair.p1 + ":" + pair.p2);
        }
        return rangeModel;
    }


    /**
     * Merges all area ranges by row only. The start is the point with the smallest start row, and
     * the end is the point with the largest end row, with columns taken from those same points.
     * Example: B3:D10 and A5:F20 give B3 and F20.
     */
    private static Pair<Point, Point> getAreaRange(SpreadManager spreadManager) {
        Point startPoint = null;
        Point endPoint = null;
        for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {

            String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint != null && endPoint != null) {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            } else {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }

        }
        // Both ends are clamped to the sheet's current size. With no areas, both are null and the
        // pair carries nulls.
        if (startPoint != null && endPoint != null) {
            Sheet sheet = spreadManager.getBook().getSheet(0);
            startPoint = correnctAreaRange(sheet, startPoint);
            endPoint = correnctAreaRange(sheet, endPoint);
        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * Clamps row and column to the last existing index. Example: a sheet with 100 rows turns row
     * index 150 into 99. A clamped point is rebuilt through a position string, and an in-range
     * point is returned as given.
     */
    private static Point correnctAreaRange(Sheet sheet, Point point) {
        if (point != null) {
            int row = point.y;
            int col = point.x;
            int maxRowCount = sheet.getMaxRowCount();
            int maxColumnCount = sheet.getMaxColumnCount();
            boolean isNeedCo = false;
            if (row > maxRowCount - 1) {
                row = maxRowCount - 1;
                isNeedCo = true;
            }
            if (col > maxColumnCount - 1) {
                col = maxColumnCount - 1;
                isNeedCo = true;
            }
            if (isNeedCo) {
                return ExcelUtils.pos2Point(ExcelUtils.xy2Pos(col, row));
            }
        }
        return point;
    }

    /**
     *  根据单元格所在区域收集行维度
     * @param r         单元格行
     * @param c         单元个列
     * @param sm
     * @param rowDims   参照行维度
     */
    private static void fillRowDims(int r, int c, SpreadManager sm, Set<String> rowDims) {

        // Finds the template area that overlaps the cell and adds the dimension numbers of its row
        // domain (the k side of the tuple). With no area or no row domain, nothing is added.
        PositionInfo position = TemplateUtil.getOverlapPosition(r, c, sm);
        if (position != null) {
            Tuple<RowDimDomain, ColumnDimDomain> rcDomainByPosition = sm.getAreaManager().getRowAndColDomainByPosition(position);
            if (rcDomainByPosition != null && rcDomainByPosition.k != null) {
                rcDomainByPosition.k.getDimensions().forEach(d -> rowDims.add(d.getNumber()));
            }
        }
    }


}
