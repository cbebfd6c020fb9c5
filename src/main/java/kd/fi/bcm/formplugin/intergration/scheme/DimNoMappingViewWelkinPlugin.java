/*
 * Lists, for a scheme's source dimension, the members that no member mapping covers. initialize
 * stores the model, scheme and source-system ids from the show parameters in the page cache, and
 * afterCreateNewData, the query button and the loaders read them back from there.
 * loadNoMappingSrcDim gathers the ids of mapped members by passing the scheme's member-mapping
 * rows through four relation handlers (equals, between, like, in). It then queries the dimension's
 * members outside that id set and writes their number and name into entryentity. On first open
 * every mapped dimension except Account is listed; afterwards btn_query lists only the chosen
 * srcdim.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The loaders read KEY_MODEL_ID and scheme_id from the page cache, so initialize must run first;
 * the model id is parsed with Long.valueOf, which throws on a missing value.
 */
@Deprecated
public class DimNoMappingViewWelkinPlugin extends AbstractBaseFormPlugin {

    private static final String ctl_srcmembnumber = "srcmembnumber";// 明细成员编码

    private static final String ctl_srcmembname = "srcmembname";// 明细成员名称

    private static final String btn_query = "btn_query";// 查询按钮

    @Override
    public void initialize() {
        super.initialize();
        String modelId = (String) getView().getFormShowParameter().getCustomParam("model_id");
        String schemeId=(String) getView().getFormShowParameter().getCustomParam("scheme_id");
        Long outSysId=(Long) getView().getFormShowParameter().getCustomParam("schemeSrcSysId");
        // The page cache holds strings only, so the ids are stored as text; the source-system id
        // goes through String.valueOf, so an absent parameter is stored as the text null.
        getPageCache().put("KEY_MODEL_ID", modelId);
        getPageCache().put("scheme_id", schemeId);
        getPageCache().put("outSysId", String.valueOf(outSysId));

        // srcdim stays editable so the user can pick another dimension and press btn_query.
        getView().setEnable(true, "srcdim");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long schemeId = LongUtil.toLong(getPageCache().get("scheme_id"));
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // 方案过滤
        QFilter schemeIdFilter =new QFilter("scheme", QCP.equals, schemeId);
        // 模型过滤条件
        QFilter modelIdFilter = new QFilter("model", QCP.equals, modelId);
        // The F7 filter list starts with the model filter; the dimension-id filter is added only
        // on the all-dimensions path below.
        BasedataEdit srcdimF7 = (BasedataEdit)getControl("srcdim");
        List<QFilter> srcdimF7Qfs = new ArrayList<QFilter>();
        srcdimF7Qfs.add(modelIdFilter);
        // 维度映射列表
        DynamicObjectCollection dimmappings = getEntryDimColl(schemeId);
        // Prefilling srcdim with the first mapping row's dimension decides the branch below. A
        // non-null value lists that single dimension, while an empty collection or a null srcdim
        // on the first row falls through to the else branch.
        if(dimmappings!=null && dimmappings.size()>0){
            // 取维度映射第一个态下维度的值，设置给新增形态的维度字段
            getModel().setValue("srcdim", dimmappings.get(0).getDynamicObject("srcdim"));
        }

        DynamicObject srcdimObj = getModel().getDataEntity().getDynamicObject("srcdim");
        if(srcdimObj!=null){
            int count = 0;
            // Clearing the entry first makes row indexes start at 0, matching the count of 0
            // passed in.
            getModel().deleteEntryData("entryentity");
            QFilter srcDimIdFilter = new QFilter("srcdim", QCP.equals, srcdimObj.getLong("id"));
            // 查询单个维度没有映射的成员
            loadNoMappingSrcDim(srcDimIdFilter, schemeIdFilter, srcdimObj.getString("membermodel"), count);
            // Refreshes the grid so that the rows written through the model appear.
            this.getView().updateView("entryentity");
        }else{// 初始第一次没有选择维度带入值
            // Reached with a null or empty collection, or when the first mapping row has no
            // srcdim; only the first case stops here.
            if(dimmappings==null || dimmappings.size()<=0){
                this.getView().showTipNotification(ResManager.loadKDString("请先为方案设置维度映射", "DimNoMappingViewWelkinPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int count=0;
            // dimNumbers drops repeated dimensions by number; srcDimIds collects the ids that
            // later limit the srcdim F7 to the listed dimensions.
            Set<String> dimNumbers = new HashSet<>();
            Set<Long> srcDimIds = new HashSet<>();
            // 循环查询所有维度未映射的成员
            for (DynamicObject dimmapping : dimmappings) {
                if (dimmapping.get("srcdim") == null) {
                    continue;
                }
                String srcdimNumber = dimmapping.getDynamicObject("srcdim").getString("number");
                if ("Account".equalsIgnoreCase(srcdimNumber)) {// 跳过科目维度
                    continue;
                }
                String entityName = dimmapping.getDynamicObject("srcdim").getString("membermodel");
                // 如果维度已加载过，不进行加载（several dimensions can keep their members in one entity）
                if(!dimNumbers.add(srcdimNumber)){
                    continue;
                }
                Long srcDimId = ((DynamicObject) dimmapping.get("srcdim")).getLong("id");
                srcDimIds.add(srcDimId);
                // count carries the next free row across dimensions. For example, 3 unmapped
                // members of the first dimension fill rows 0–2 and return 3, then 2 members of the
                // second fill rows 3–4 and return 5.
                QFilter srcDimIdFilter = new QFilter("srcdim", QCP.equals, srcDimId);
                // 查询单个维度没有映射的成员
                count = loadNoMappingSrcDim(srcDimIdFilter, schemeIdFilter, entityName, count);

            }
            // The F7 then offers only this model's dimensions that appear in the scheme's mapping,
            // without Account.
            srcdimF7Qfs.add(new QFilter("id", QCP.in, srcDimIds));
            srcdimF7.setQFilters(srcdimF7Qfs);
        }

    }

    /**
     * 查询单个维度没有映射的成员
     * @param srcDimIdFilter 过滤条件
     * @param schemeIdFilter 过滤条件
     * @param entityName 维度member模型名称
     * @param count 维度行索引，用于作为输出索引
     * @return 写入后的下一个行索引
     */
    private int loadNoMappingSrcDim(QFilter srcDimIdFilter,QFilter schemeIdFilter,String entityName,int count){
        // 查询获取该维度的double维度映射行id
        DynamicObjectCollection entryidDcs = QueryServiceHelper.query("bcm_dimmembwelkin",
                "entryentity.id", new QFilter[]{schemeIdFilter,srcDimIdFilter});

        // These are the ids of the scheme's member-mapping rows for this one dimension.
        Set<Long> entryids = new HashSet<Long>();
        for(DynamicObject entryid:entryidDcs){// 获取该维度的double维度映射行集合
            entryids.add(entryid.getLong("entryentity.id"));
        }
        // 通过double维度映射行id查询出对应的多对多成员映射行
        QFilter entryIdFilter = new QFilter("dimmembentry", QCP.in, entryids);
        // relation selects each row's match rule; srcdimmemb holds a member id and
        // srcdimmembnumber a member number or pattern, read by the handlers below.
        String selectFields = "id,dimmembentry,srcdimmemb,srcdimmembnumber,relation";
        DynamicObjectCollection srcDimMembers = QueryServiceHelper.query("bcm_srcdimmembentry",
                selectFields, new QFilter[]{entryIdFilter});
        Set<Long> srcDimIds = new HashSet<>();
        // Seeding 0 keeps the not_in filter non-empty when nothing is mapped, and the size() > 1
        // test below relies on this seed to detect that case.
        srcDimIds.add(0L);

        if (srcDimMembers != null && srcDimMembers.size() > 0) {
            // Rows are grouped as relation, then dimmembentry id, then members. The handlers read
            // relation keys 1 (equals), 2 (between), 3 (like) and 4 (in); any other relation value
            // is grouped but never read.
            Map<Integer, Map<String, List<DynamicObject>>> srcDimEntryMap = new HashMap<>();
            for (DynamicObject srcDimMember : srcDimMembers) {
                int relation = srcDimMember.getInt("relation");
                putMemberByRelation(relation, srcDimEntryMap, srcDimMember);
            }
            //处理匹配条件为（=）的映射
            getIdByEquals(srcDimIds, srcDimEntryMap);

            //处理匹配条件为【介于】的映射
            getIdByBetween(entityName, srcDimIds, srcDimEntryMap);

            //处理匹配条件为【like】的映射
            getIdByLike(entityName, srcDimIds, srcDimEntryMap);

            //处理匹配条件为【in】的映射
            getIdByIn(srcDimIds, srcDimEntryMap);



        }

        // 取所有维度成员
        String modelId = getPageCache().get("KEY_MODEL_ID");
        QFilter modelIdFilter = new QFilter("model", QCP.equals, Long.valueOf(modelId));
        QFilter srcDimIdsFilter = new QFilter("id", QCP.not_in, srcDimIds);
        // 模型下该维度中不包含srcDimIds的维度成员
        DynamicObjectCollection noMappingSrcDimMembers = QueryServiceHelper.query(entityName,
                "id,number,name", new QFilter[] { modelIdFilter,srcDimIdsFilter,new QFilter("dimension", QCP.equals, srcDimIdFilter.getValue())});
        DynamicObject rowObj = null;
        int noMappingCount = noMappingSrcDimMembers.size();
        if (noMappingCount > 0) {
            // Rows are appended in one batch sized to the query result and then filled from index
            // count. The first new row is therefore at count only when entryentity held exactly
            // count rows before.
            getModel().batchCreateNewEntryRow("entryentity", noMappingCount);
            for (DynamicObject noMappingSrcDimMember : noMappingSrcDimMembers) {
                // 若srcDimIds只包含0，不进行判断
                if (srcDimIds.size() > 1) {
                    // 跳过已映射的维度成员
                    if (srcDimIds.contains(noMappingSrcDimMember.getLong("id"))) {
                        continue;
                    }
                }
                rowObj = getModel().getEntryRowEntity("entryentity", count);
                rowObj.set(ctl_srcmembnumber, noMappingSrcDimMember.getString("number"));
                rowObj.set(ctl_srcmembname, noMappingSrcDimMember.getString("name"));
                count = count + 1;
            }
        }
        // The return value is the next free row index, which the caller passes back in for the
        // next dimension.
        return count;

    }

    /**
     * Relation 2 gives one inclusive number range per mapping row, and the ranges of all rows are
     * ORed into one load within the model. Numbers compare as strings: bounds A050 and A100 match
     * A0999, but not A1000.
     */
    private void getIdByBetween(String entityName, Set<Long> srcDimIds, Map<Integer, Map<String, List<DynamicObject>>> srcDimEntryMap) {
        //处理匹配条件为【介于】的映射
        Map<String, List<DynamicObject>> srcDimMapByBetween = srcDimEntryMap.get(2);
        String  modelId = getPageCache().get("KEY_MODEL_ID");
        QFilter modelIdFilter = new QFilter("model", QCP.equals, Long.valueOf(modelId));
        if(srcDimMapByBetween != null && srcDimMapByBetween.size() > 0){
            QFilter betweenFilters = null;
            for(Map.Entry<String, List<DynamicObject>> entry : srcDimMapByBetween.entrySet()){
                List<DynamicObject> datas = entry.getValue();
                Set<String> betweenNumberSet = new HashSet<>(16);
                for(DynamicObject data : datas){
                    String betweenNumber = data.getString("srcdimmembnumber");
                    betweenNumberSet.add(betweenNumber);
                }
                // Bounds are sorted, so the smallest number is the lower bound and the largest the
                // upper bound; a row with a single distinct number matches that number only.
                List<String> betweenNumberList = new ArrayList<>(betweenNumberSet);
                Collections.sort(betweenNumberList);
                QFilter betweenFilter = new QFilter("number", QCP.large_than_or_equals, betweenNumberList.get(0)).and("number", QCP.less_than_or_equals, betweenNumberList.get(betweenNumberList.size() - 1));
                // The first range starts the chain, and later ranges are joined with or.
                betweenFilters = betweenFilters==null ? betweenFilter : betweenFilters.or(betweenFilter);
            }
            DynamicObject[] srcmembers = BusinessDataServiceHelper.load(entityName,"id",new QFilter[]{betweenFilters, modelIdFilter});
            if(srcmembers!=null && srcmembers.length>0){

                for(DynamicObject srcmember : srcmembers){
                    srcDimIds.add(srcmember.getLong("id"));
                }
            }
        }
    }

    /**
     * 处理匹配条件为【in】的映射
     */
    private void getIdByIn(Set<Long> srcDimIds, Map<Integer, Map<String, List<DynamicObject>>> srcDimEntryMap) {
        // Relation 4 adds every member of every row. srcdimmemb is read as a string and parsed, so
        // a non-numeric value throws NumberFormatException.
        Map<String, List<DynamicObject>> srcDimMapByIn = srcDimEntryMap.get(4);
        if(srcDimMapByIn != null && srcDimMapByIn.size() > 0){
            Set<Long> inIds = new HashSet<>();
            for(Map.Entry<String, List<DynamicObject>> entry : srcDimMapByIn.entrySet()){
                List<DynamicObject> datas = entry.getValue();
                for(DynamicObject data : datas){
                    String inId = data.getString("srcdimmemb");
                    inIds.add(Long.valueOf(inId));
                }
            }
            srcDimIds.addAll(inIds);
        }
    }

    private void getIdByLike(String entityName, Set<Long> srcDimIds, Map<Integer, Map<String, List<DynamicObject>>> srcDimEntryMap) {
        //处理匹配条件为【like】的映射
        Map<String, List<DynamicObject>> srcDimMapByLike = srcDimEntryMap.get(3);

        String modelId = getPageCache().get("KEY_MODEL_ID");
        QFilter modelIdFilter = new QFilter("model", QCP.equals, Long.valueOf(modelId));
        if(srcDimMapByLike != null && srcDimMapByLike.size() > 0){

            List<String> likeNumbers = new ArrayList<>();
            for (Map.Entry<String, List<DynamicObject>> entry : srcDimMapByLike.entrySet()) {
                List<DynamicObject> datas = entry.getValue();
                for (DynamicObject data : datas) {
                    String likeNumber = data.getString("srcdimmembnumber");
                    likeNumbers.add(likeNumber);
                }
            }
            // Each stored number is used unchanged as the like pattern. The list has at least one
            // element here, because putMemberByRelation creates a row's list only while adding a
            // member to it.
            QFilter likeNumbersFilter= new QFilter("number", QCP.like, likeNumbers.get(0));
            if(likeNumbers.size()>1){
                for(int i=1;i<likeNumbers.size();i++){
                    likeNumbersFilter.or(new QFilter("number", QCP.like, likeNumbers.get(i)));
                }
            }
            DynamicObject[] srcmembers = BusinessDataServiceHelper.load(entityName,"id",new QFilter[]{likeNumbersFilter, modelIdFilter});
            if(srcmembers!=null && srcmembers.length>0){
                for(DynamicObject srcmember : srcmembers){
                    srcDimIds.add(srcmember.getLong("id"));
                }
            }

        }
    }


    /**
     * 处理匹配条件为(=)的映射
     */
    private void getIdByEquals(Set<Long> srcDimIds, Map<Integer, Map<String, List<DynamicObject>>> srcDimEntryMap) {
        // Relation 1 counts only the first member of each mapping row; further members on the same
        // row are not added.
        Map<String, List<DynamicObject>> srcDimMapByEqual = srcDimEntryMap.get(1);
        if (srcDimMapByEqual != null && srcDimMapByEqual.size() > 0) {
            for(Map.Entry<String, List<DynamicObject>> entry : srcDimMapByEqual.entrySet()){
                List<DynamicObject> value = entry.getValue();
                // 某维度映射行没有对应的成员映射
                if (value == null || value.size() <= 0) {
                    continue;
                }
                srcDimIds.add(value.get(0).getLong("srcdimmemb"));
            }
        }
    }

    private void putMemberByRelation(Integer relation, Map<Integer, Map<String, List<DynamicObject>>> srcDimEntryMap, DynamicObject srcDimMember) {
        // putIfAbsent followed by computeIfPresent appends the member to its row's list, creating
        // the nested map and the list on first use; list order follows the query result.
        srcDimEntryMap.putIfAbsent(relation, new HashMap<>());
        Map<String, List<DynamicObject>> rowMap = srcDimEntryMap.get(relation);
        // The row id is used as a string key, so rows group by the text of dimmembentry.
        String rowId = srcDimMember.getString("dimmembentry");
        rowMap.putIfAbsent(rowId, new ArrayList<>());
        rowMap.computeIfPresent(rowId, (k, v) -> {v.add(srcDimMember);return v;});
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_query);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased with a fixed locale so that the comparison with btn_query does
        // not depend on the user's locale.
        String key = c.getKey().toLowerCase(Locale.ENGLISH);
        if(btn_query.equals(key)){// 查询
            // Without a chosen srcdim the grid is refreshed, but its rows are left as they are.
            DynamicObject srcdimObj = this.getModel().getDataEntity().getDynamicObject("srcdim");
            if(srcdimObj!=null){
                int count = 0;
                this.getModel().deleteEntryData("entryentity");
                Long schemeId = LongUtil.toLong(this.getPageCache().get("scheme_id"));
                QFilter schemeIdFilter =new QFilter("scheme", QCP.equals, schemeId);
                QFilter srcDimIdFilter = new QFilter("srcdim", QCP.equals, srcdimObj.getLong("id"));
                // 查询单个维度没有映射的成员
                loadNoMappingSrcDim(srcDimIdFilter, schemeIdFilter, srcdimObj.getString("membermodel"), count);
            }
            this.getView().updateView("entryentity");
        }
    }


    // 获取维度映射集合
    private DynamicObjectCollection getEntryDimColl(Long schemeId){
        DynamicObjectCollection coll = null;
        // 维度映射关联schemeId查询维度映射表的维度映射行集合
        QFilter schemeIdFilter =new QFilter("scheme", QCP.equals, schemeId);
        // Only the first mapping header found for the scheme is used. With none, the tip is shown
        // and null is returned, which afterCreateNewData treats like an empty collection.
        DynamicObject[] dimmappingObjs = BusinessDataServiceHelper.load("bcm_dimmappingwelkin",
                "id, srcdim, tagdim", new QFilter[]{schemeIdFilter});
        if (dimmappingObjs.length>0) {
            coll = dimmappingObjs[0].getDynamicObjectCollection("entryentity");
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先为方案设置维度映射", "DimNoMappingViewWelkinPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return coll;
    }
}
