/*
 * Builds the member lists for the row and column dimensions of an analytics solution, prunes them,
 * and caches the results for the current thread and page. getAllDimMemberInfo reads each
 * dimension's member range through getNewDimInfoFromDB, which orders members via getMemberSort. It
 * then drops relative year and period members and disabled entities, and stores the array in
 * ThreadCache under rowdimmember or coldimmember. For the entity dimension, removeOrgCache must
 * run before getDisableOrg: it publishes the entity ids to the thread and clears the page-cached
 * disabled list, so that list is recomputed from the year, period and scenario found by
 * getYearPeriodMap.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections.CollectionUtils;

public class AnalyticsDimMemService {

    /**
     * Single shared instance; volatile so the double-checked creation below publishes a fully
     * built object to other threads.
     */
    private static volatile AnalyticsDimMemService analyticsDimMemService;

    private AnalyticsDimMemService() {

    }

    /**
     * Lazily creates the instance at most once: the second null check inside the lock stops two
     * racing threads from both constructing it.
     */
    public static AnalyticsDimMemService getAnalyticsDimMemService() {
        if (analyticsDimMemService == null) {
            synchronized (AnalyticsDimMemService.class) {
                if (analyticsDimMemService == null) {
                    analyticsDimMemService = new AnalyticsDimMemService();
                }
            }
        }
        return analyticsDimMemService;
    }

    /**
     * Must run before getDisableOrg for the entity dimension, because that method returns the
     * page-cached list when one exists and otherwise falls back to gadmiorgids when no entity is
     * in the page dimensions.
     */
    public static void removeOrgCache(IPageCache pageCache, List<IDNumberTreeNode> res) {
        // 将组织ID放入线程缓存，并清除页面缓存中的disableorgIds
        List<Long> orgIds = new ArrayList<>(res.size());
        for (IDNumberTreeNode org : res) {
            orgIds.add(org.getId());
        }
        ThreadCache.put("gadmiorgids", orgIds);
        pageCache.remove("disableorgIds");
    }

    /**
     * 排序
     */
    private static List<IDNumberTreeNode> sortIDNumberTreeNodes(long modelId, String dimNum,
                                                                List<IDNumberTreeNode> res) {
        // Lists of zero or one node are returned as given, since there is nothing to order.
        if (res.size() > 1) {
            Long cslschemeId = null;
            // Only entity members carry a consolidation scheme, and the first node's scheme is
            // taken to stand for the whole list; a null scheme makes entities sort by number like
            // every other dimension.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
                cslschemeId =(Long) res.get(0).getProperty("cslscheme.id");
            }
            Map<String, Integer> number2seq = getMemberSort(modelId, dimNum,cslschemeId);
            if(!number2seq.isEmpty()){
                boolean isEntity = cslschemeId != null;
                // The sort is stable, so ties keep their input order, and members with no sequence
                // entry go last. Example: seqs {A=2, B=1} over [A, C, B] give [B, A, C].
                res = res.stream()
                        .sorted(Comparator.comparing( e -> number2seq.get(isEntity ? e.getId().toString() : e.getNumber()), Comparator.nullsLast(Integer::compareTo)))
                        .collect(Collectors.toList());
            }
        }
        return res;
    }

    /**
     * 随着修改行维度范围，重新将有数据的成员挑选出来
     *
     * @param exitDataMap 存在数据的维度和成员
     */
    public void filterNoDataRCMember(Map<String, List<String>> exitDataMap, List<IDNumberTreeNode>[] result, boolean isRow) {
        // Each list in result is pruned in place, with iterator.remove, so members are removed
        // while the list is being walked.
        if (!exitDataMap.isEmpty()) {
            // 遍历结果集，循环遍历出的行维度
            for (List<IDNumberTreeNode> nodes : result) {
                // A null slot ends the whole method early, so the thread cache is not updated on
                // that call.
                if (nodes == null) {
                    return;
                }
                // 获取结果集的维度成员
                Iterator<IDNumberTreeNode> iterator = nodes.iterator();
                while (iterator.hasNext()) {
                    IDNumberTreeNode treeNode = iterator.next();
                    String dimNum = treeNode.getDimNumber();
                    if (DimTypesEnum.CURRENCY.getNumber().equals(dimNum)) {
                        // A currency dimension keeps all its members; filtering moves on to the
                        // next dimension.
                        break;
                    }
                    List<String> dimMems = exitDataMap.get(dimNum);
                    // Members are dropped only when the dimension has data entries and this
                    // member's number is not among them; a dimension absent from the map keeps all
                    // its members.
                    if (CollectionUtils.isNotEmpty(dimMems) && !dimMems.contains(treeNode.getNumber())) {
                        // An entity whose own number has no data but whose parent-son number does
                        // is kept.
                        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && dimMems.contains(treeNode.getParent_SonNumber())) {
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
        } else {
            // With no data at all, the cached array has the same length but every slot is null.
            result = new List[result.length];
        }
        // Replaces whatever getAllDimMemberInfo cached, so later reads in this thread see the
        // filtered lists.
        ThreadCache.remove((isRow ? "rowdimmember" : "coldimmember"));
        ThreadCache.put((isRow ? "rowdimmember" : "coldimmember"), result);
    }

    /**
     * Forces the next getAllDimMemberInfo call on this thread to rebuild both row and column
     * lists.
     */
    public static void clearRowColMemberThreadCache() {
        ThreadCache.remove("rowdimmember");
        ThreadCache.remove("coldimmember");
    }

    /**
     * 获取成员排序
     */
    public static Map<String, Integer> getMemberSort(long modelId, String dimnum,Long cslschemeId) {
        // Memoised per thread under "model|dimension|scheme". Example: model 100, dimension X and
        // scheme 7 give "100|X|7"; with no scheme the key is "100|X|". The query runs once per
        // key.
        return ThreadCache
                .get(String.join("|", Long.toString(modelId), dimnum,cslschemeId != null ? cslschemeId.toString(): ""),
                        () -> {
                            Map<String, Integer> number2seq = new HashMap<>(16);
                            DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId,cslschemeId,MemberReader.getDimensionIdByNum(modelId, dimnum));
                            QFilter qFilter = new QFilter("model", "=", modelId);
                            qFilter.and("membertype", "=", DimEntityNumEnum.getEntieyNumByNumber(dimnum));
                            DynamicObjectCollection memberOrders = QueryServiceHelper.query("bcm_memberorder", "memberid,number,dseq", qFilter.toArray());
                            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(memberOrders)) {
                                // With a scheme the map is keyed by member id, otherwise by
                                // number, matching the key sortIDNumberTreeNodes looks up. When
                                // keys repeat, the first row's dseq wins.
                                number2seq = memberOrders.stream().collect(
                                        Collectors.toMap(d->cslschemeId != null ? d.getString("memberid"): d.getString("number"), d -> d.getInt("dseq"), (v1,v2)->v1));
                            }
                            return number2seq;
                        });
    }

    /**
     * 获取行/列维度成员范围
     */
    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList, boolean isRow, long modelId, IPageCache pageCache, IFormView formView) {
        // Fixes the property names for row or column entries; the overload below chooses the cache
        // key from the same name.
        String dimIdName = isRow ? "rowdimid" : "columndimid";
        String memIdName = isRow ? "rowmenberid" : "columnmenberid";
        return getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, pageCache, formView);
    }

    /**
     * 获取行/列维度成员范围
     *
     * @param dimList   维度集合
     * @param dimIdName 维度属性
     * @param memIdName 成员属性
     * @param modelId   模型ID
     */
    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList, String dimIdName, String memIdName, long modelId, IPageCache pageCache, IFormView formView) {
        //从缓存中读取范围内的成员
        return ThreadCache.get((dimIdName.equals("rowdimid") ? "rowdimmember" : "coldimmember"), () -> {
            // Built only on a cache miss; one slot per configured dimension, in the order of
            // dimList.
            List<IDNumberTreeNode>[] result = new List[dimList.size()];
            for (int i = 0; i < result.length; i++) {
                String dimnum = dimList.get(i).getDynamicObject(dimIdName).getString("number");
                List<IDNumberTreeNode> res = new ArrayList(getNewDimInfoFromDB(dimList, i, dimIdName, memIdName, modelId));
                List<Long> disableOrg = null;
                // 组织维度需取出禁用的组织
                if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)){
                    // Entity ids must be published to the thread cache before getDisableOrg runs,
                    // because it falls back to them when no entity is chosen in the page
                    // dimensions.
                    removeOrgCache(pageCache, res);
                    disableOrg = getDisableOrg(formView, pageCache, modelId, null);
                }
                // Only year, period and entity lists are pruned here; disableOrg stays null for
                // other dimensions and is read only in the entity branch.
                if (DimTypesEnum.YEAR.getNumber().equals(dimnum) || DimTypesEnum.PERIOD.getNumber().equals(dimnum) || DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
                    filterYearAndPeriod(res, dimnum, disableOrg);
                }
                result[i] = res;
            }
            return result;
        });
    }

    /**
     * Each loop steps i back after a removal, so the element that shifts into slot i is still
     * checked.
     */
    private void filterYearAndPeriod(List<IDNumberTreeNode> res, String dimnum, List<Long> disableOrg) {
        if (DimTypesEnum.YEAR.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode node = res.get(i);
                if ("LastYear".equals(node.getNumber()) || "CurrentYear".equals(node.getNumber())) {
                    res.remove(node);
                    i--;
                }
            }
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode node = res.get(i);
                if ("LastPeriod".equals(node.getNumber()) || "CurrentPeriod".equals(node.getNumber())) {
                    res.remove(node);
                    i--;
                }
            }
        }
        // For the entity dimension, any member whose id is in disableOrg is removed.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode node = res.get(i);
                if (disableOrg.contains(node.getId())){
                    res.remove(node);
                    i--;
                }
            }
        }
    }

    /**
     * Result is cached in the page serialized, so later calls on the same page skip the query
     * until removeOrgCache clears it.
     */
    public List<Long> getDisableOrg(IFormView view, IPageCache pageCache, long modelId, String solutionSerial) {
        // pageCache中已有disableorgIds时直接返回
        String disorg = pageCache.get("disableorgIds");
        if (StringUtils.isNotEmpty(disorg)) {
            return (List<Long>) ObjectSerialUtil.deSerializedBytes(disorg);
        }
        // Gives year, period, scenario and page entity ids plus the isInPageDim flag that gates
        // the whole computation.
        Map<String, Object> yearPeriodMap = getYearPeriodMap(view, pageCache, modelId, solutionSerial);
        List<Long> idList = new ArrayList(16);
        // 年、期间、情景都在页面维度且年期间为明细成员时才计算禁用组织
        if ((Boolean) yearPeriodMap.get("isInPageDim")){
            // Page-dimension entities take priority over the ids removeOrgCache left in the thread
            // cache. This is the same list object, so the removals below change it there too.
            List<Long> orgids = new ArrayList<>();
            if (yearPeriodMap.containsKey("orgids")) {//年，期间和多选公司在一个pagedim中
                orgids = (List<Long>) yearPeriodMap.get("orgids");
            } else if (ThreadCache.exists("gadmiorgids")) {//年，期间和多选公司不在一个pagedim中
                orgids = (List<Long>)ThreadCache.get("gadmiorgids");
            }
            // Starts from the organisations the versioning utility returns for the scene, year and
            // period.
            idList = EntityVersioningUtil
                    .getOrgsByVersion(modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")),
                            yearPeriodMap.get("year").toString(), LongUtil.toLong(yearPeriodMap.get("periodId")),
                            orgids);
            String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf";
            // What remains are ids the versioning call did not return. Example: orgids [1,2,3] and
            // idList [2] leave [1,3] to be looked up.
            orgids.removeAll(idList);
            if (!orgids.isEmpty()) {
                // 查询数据库中orgids为id的记录
                QFilter qFilter = new QFilter("id", "in", orgids);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectFields, qFilter.toArray());
                OrgServiceHelper.dealNoMergeOrgList(orgs, (Long) modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")), LongUtil.toLong(yearPeriodMap.get("yearId")), LongUtil.toLong(yearPeriodMap.get("periodId")));
                // Ids still present in orgs after dealNoMergeOrgList are taken out; the rest are
                // added to the disabled list.
                orgids.removeAll((Collection) orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList()));
                idList.addAll(orgids);
            }
        }
        // Cached even when empty, which happens whenever isInPageDim is false.
        pageCache.put("disableorgIds", ObjectSerialUtil.toByteSerialized(idList));
        return idList;
    }

    /**
     * A non-null solutionSerial replaces the solution read from the view, letting callers evaluate
     * a solution that is not the one on the page.
     */
    public Map<String, Object> getYearPeriodMap(IFormView view, IPageCache pageCache, long modelId, String solutionSerial) {
        // 获取分析方案对象
        DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
        if (solutionSerial != null) {
            solution = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
        }
        DynamicObjectCollection pageDimList = solution.getDynamicObjectCollection("pagedim");
        // 获取模型的number属性。
        String modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = null;
        String yearId = null;
        String periodNum = null;
        String periodId = null;
        String sceneId = null;
        List<Long> orgids = new ArrayList<>();
        List<String> pageDimNumberList = new ArrayList(16);
        // Every page dimension is recorded by number; only year, period, scenario and entity
        // entries also fill the values below, and each entity entry adds one id.
        for (DynamicObject pageDim : pageDimList) {
            DynamicObject dim = pageDim.getDynamicObject("dimid");
            pageDimNumberList.add(dim.getString("number"));
            // 获取维度的number属性，是否等于Year
            if (DimTypesEnum.YEAR.getNumber().equals(dim.getString("number"))) {
                yearId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, LongUtil.toLong(yearId));
                yearNum = yearNode.getNumber();
            } else if (DimTypesEnum.PERIOD.getNumber().equals(dim.getString("number"))) {
                periodId = pageDim.getString("menberid");
                IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, LongUtil.toLong(periodId));
                periodNum = periodNode.getNumber();
            } else if(DimTypesEnum.SCENARIO.getNumber().equals(dim.getString("number"))){
                sceneId = pageDim.getString("menberid");
            } else if (DimTypesEnum.ENTITY.getNumber().equals(dim.getString("number"))) {
                orgids.add(pageDim.getLong("menberid"));
            }
        }
        // 判断年、期间、情景是否都在pageDim中
        boolean isInPageDim = pageDimNumberList.contains(DimTypesEnum.YEAR.getNumber())
                && pageDimNumberList.contains(DimTypesEnum.PERIOD.getNumber())
                && pageDimNumberList.contains(DimTypesEnum.SCENARIO.getNumber());
        // 判断年是否为叶子节点
        boolean isYearLeaf = !"Year".equals(yearNum) && !"AllYear".equals(yearNum);
        // 判断期间是否为叶子节点
        boolean isPeriodLeaf = !"Period".equals(periodNum) && !"M_YearTotal".equals(periodNum);
        // isInPageDim is true only when year, period and scenario are all page dimensions, the
        // year is neither Year nor AllYear, and the period is neither Period nor M_YearTotal.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("year", yearNum);
        resultMap.put("yearId", yearId);
        resultMap.put("periodId", periodId);
        resultMap.put("sceneId", sceneId);
        resultMap.put("periodNum", periodNum);
        resultMap.put("isInPageDim", isInPageDim && isYearLeaf && isPeriodLeaf);
        // 将orgids放入resultMap中
        if (!orgids.isEmpty()) {
            // The key exists only when an entity is a page dimension; getDisableOrg uses that to
            // choose between these ids and the thread cache.
            resultMap.put("orgids", orgids);
        }
        return resultMap;
    }

    /**
     * 从数据库中拿出成员信息
     */
    private List<IDNumberTreeNode> getNewDimInfoFromDB(DynamicObjectCollection newRowDimList, int i, String rowdimid, String rowmenberid, long modelId) {
        // The member string is read three ways: empty means every member of the dimension; for
        // property names other than rowdimid and columndimid it is a comma list of member ids; for
        // rows and columns it is a comma list of range items.
        DynamicObject dimObj = newRowDimList.get(i);
        DynamicObject dim = dimObj.getDynamicObject(rowdimid);
        String mem = dimObj.getString(rowmenberid);
        String dimNum = dim.getString("number");
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        List<IDNumberTreeNode> resultCol = new ArrayList(16);
        // 去数据库中获取某个维度下的范围成员
        if (mem.length() == 0) {
            // 维度范围信息为空,取当前维度下的所有节点并排序
            List<IDNumberTreeNode> singRangeList = new ArrayList(16);
            singRangeList.addAll(MemberReader.getAllNodeFromCache(entityNum, modelId).values());
            resultCol.addAll(sortIDNumberTreeNodes(modelId,dimNum,singRangeList));
        } else if (!"rowdimid".equals(rowdimid) && !"columndimid".equals(rowdimid)){
            // Ids that do not resolve to a member are skipped, and the remaining members are
            // sorted once as a single list.
            List<IDNumberTreeNode> singRangeList = new ArrayList(16);
            for(String idStr : mem.split(",")){
                IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, Long.parseLong(idStr));
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    singRangeList.add(treeNode);
                }
            }
            resultCol.addAll(sortIDNumberTreeNodes(modelId,dimNum,singRangeList));
        } else {
            // Each item reads "id;range;isProp;scheme". Example: "123;20" gives id 123, range 20,
            // not custom, scheme 0; "123" alone gives range 10.
            String[] memList = mem.split(",");
            for (int j = 0; j < memList.length; j++) {
                String[] temMem = memList[j].split(";");
                // An item made only of semicolons splits to an empty array and is skipped.
                if(temMem.length < 1){
                    continue;
                }
                // Custom means a third field equal to "isProp"; a scheme id is read only when all
                // four fields are present.
                boolean isCustom = temMem.length >= 3 && temMem[2].equals("isProp");
                Long clsId = temMem.length == 4 ? LongUtil.toLong(temMem[3]) : 0;
                int rangeId;
                if(isCustom){
                    rangeId = Integer.parseInt(temMem[1]);
                }else{
                    rangeId = 10;
                    if(temMem.length > 1){
                        rangeId = Integer.parseInt(temMem[1]);
                    }
                }
                List<IDNumberTreeNode> singRangeList = new ArrayList(16);
                // The range item expands the base member by rangeId, and each matched id is
                // resolved to a tree node, dropping ids that are not found.
                MembRangeItem item = new MembRangeItem(entityNum, Long.parseLong(temMem[0]), null, rangeId, isCustom,
                        modelId);
                // The scheme applies only to entity members; a zero scheme leaves the item
                // unchanged.
                if ("bcm_entitymembertree".equals(entityNum) && clsId != 0) {
                    item.setSchemeId(clsId);
                }
                item.matchItems(c -> {
                    IDNumberTreeNode treeNode1 = MemberReader.findMemberById(modelId, entityNum, c.getId());
                    if (treeNode1 != IDNumberTreeNode.NotFoundTreeNode) {
                        singRangeList.add(treeNode1);
                    }
                });
                // Each item is sorted on its own and appended, so members follow item order first
                // and member order within each item.
                resultCol.addAll(sortIDNumberTreeNodes(modelId, dimNum, singRangeList));
            }
        }
        return resultCol;
    }

    /**
     * Reads the cached number list, or on a miss builds it from the solution with row dimensions
     * first and then column dimensions.
     */
    public List<String> getRowColDimNumberList(IFormView view, IPageCache pageCache) {
        String rowColDimNumberListSerial = pageCache.get("rowColDimNumberList");
        List<String> rowColDimNumberList;
        if (rowColDimNumberListSerial == null) {
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNumberList = new ArrayList<>(10);
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            for(DynamicObject obj : rowDimList){
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            for(DynamicObject obj : colDimList){
                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            // The new list is written to the view's own page cache rather than the pageCache
            // argument.
            view.getPageCache().put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        } else {
            rowColDimNumberList = (List<String>) ObjectSerialUtil.deSerializedBytes(rowColDimNumberListSerial);
        }
        return rowColDimNumberList;
    }

    /**
     * Number and name lists stay parallel, one entry per non-null dimension, rows before columns.
     */
    public void buildRowColDimNumberList(IPageCache pageCache, DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
        List<String> rowColDimNumberList = new ArrayList(16);
        List<String> rowColDimNameList = new ArrayList(16);
        for(DynamicObject obj : rowDimList){
            DynamicObject dim = obj.getDynamicObject("rowdimid");
            if (Objects.nonNull(dim)){
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
               }
        }
        for(DynamicObject obj : colDimList){
            DynamicObject dim = obj.getDynamicObject("columndimid");
            if (Objects.nonNull(dim)){
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
             }
        }
        pageCache.put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        // These sizes count every row and column entry, including ones skipped above for a null
        // dimension.
        pageCache.put("rowDimSize", rowDimList.size() + "");
        pageCache.put("colDimSize", colDimList.size() + "");
    }
}
