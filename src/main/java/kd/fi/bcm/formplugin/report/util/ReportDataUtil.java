/*
 * Clears the editable cells of one report and saves the cleared sheet back through the cube save
 * path. cleanAllData checks the common dimensions and loads the matching report record, and
 * returns the verify messages without touching data if the template is read-only, the record is
 * duplicated or its status is not editable. It then rebuilds the spread model, fixes its filter
 * from the passed dimension map through setSpreadFilter, expands floating areas, refreshes values,
 * blanks the clearable cells and saves. The save reads the source type from the thread cache, so
 * the put and remove around it must stay paired.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class ReportDataUtil {



    /**
     * @param dimMap 维度筛选
     */
    public static VerifyResult cleanAllData(long tmpId, Map<String,Pair<Long,String>> commonDIm,Map<String, String> dimMap,OlapSourceEnum type){
        // Fails with a business exception before any lookup when entity, scenario, year, period or
        // currency is missing, so the get(...).p1 and p2 reads below find their keys.
        checkCommonDim(commonDIm);
        // In each pair p1 holds the member id and p2 its number; the entity id is taken here,
        // while the period supplier below is built from the numbers.
        long orgId = commonDIm.get(DimTypesEnum.ENTITY.getNumber()).p1;
        TemplateModel temp = ModelDataProvider.getTemplateModel(tmpId);
        String cube = MemberReader.findModelNumberById(temp.getModelId());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(temp.getModelId()), orgId);
        DynamicObject[] records = getReportRecord(commonDIm,cube, orgNode, tmpId);

        // Validation runs before any model work; a non-empty result goes back to the caller
        // unchanged and nothing is cleared or saved.
        VerifyResult error =checkCanDel(records,temp);
        if (error.isEmpty() == false) {
            return  error;
        }

        SpreadManager spreadModel = getSpreadManager(temp, records);
        IRelaMembSupplier<String, String> orgsup = new OrgRelaMembSupplier(orgId, orgNode.getNumber(), temp.getModelId());

        IRelaMembSupplier<String, String> periodSupplier = new PeriodRelaMembSupplier(cube, commonDIm.get(DimTypesEnum.YEAR.getNumber()).p2, commonDIm.get(DimTypesEnum.PERIOD.getNumber()).p2, commonDIm.get(DimTypesEnum.SCENARIO.getNumber()).p2);

        // Works on the caller's dimMap, which may gain an entity entry.
        fixFilterMembers(dimMap, temp, spreadModel, orgNode);

        // Floating rows are expanded and values refreshed before clearing, so the cells created by
        // the expansion exist when the clear pass walks the sheet.
        fixDataToModel(temp, spreadModel, orgNode, cube, orgsup, periodSupplier);

        clearModelData(spreadModel);

        // The source type is handed to the save through the thread cache and removed straight
        // after, also when save throws.
        ThreadCache.put("mdsave.ose",type);
        try {
            return MDDataHandleService.save(spreadModel, cube, orgsup, null, periodSupplier);
        } finally {
            ThreadCache.remove("mdsave.ose");
        }
    }

    /**
     * Only the first record is read; checkCanDel has already turned back more than one. A record
     * with empty data falls back to the template's report data, as does the case of no record at
     * all.
     */
    private static SpreadManager getSpreadManager(TemplateModel temp, DynamicObject[] records) {
        SpreadManager spreadModel;
        if(records != null && records.length!=0){
            //判断是否存在编制中的报表
            DynamicObject record = records[0];
            String data = record.getString("data");
            if (StringUtils.isEmpty(data)) {
                spreadModel = JsonSerializerUtil.toSpreadManager(temp.getRptData());
            } else {
                spreadModel = JsonSerializerUtil.toSpreadManager(data);
            }
        }else{
            spreadModel = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        }
        return spreadModel;
    }

    /**
     * Checks only that the five keys are present, not that their values are non-null.
     */
    private static void checkCommonDim(Map<String, Pair<Long, String>> commonDIm) {
        if(!commonDIm.containsKey(DimTypesEnum.ENTITY.getNumber()) || !commonDIm.containsKey(DimTypesEnum.SCENARIO.getNumber()) || !commonDIm.containsKey(DimTypesEnum.YEAR.getNumber()) ||
                !commonDIm.containsKey(DimTypesEnum.PERIOD.getNumber()) || !commonDIm.containsKey(DimTypesEnum.CURRENCY.getNumber())){
            throw new KDBizException(ResManager.loadKDString("请补全组织，情景，财年，期间，币别 参数。","ReportDataUtil_1","fi-bcm-formplugin"));
        }
    }

    /**
     * Collects messages instead of throwing. The read-only message is added even when there is no
     * record; with more than one record it returns at once, and a single record must be in WEAVING
     * or BACK status to pass.
     */
    private static VerifyResult checkCanDel(DynamicObject[] doc, TemplateModel temp) {
        VerifyResult error = new VerifyResult();

        if(temp.getIsOnlyRead()){
            error.addVerifyMsg(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。","ReportDataUtil_2","fi-bcm-formplugin"));
        }

        if(doc==null || doc.length==0){
            return  error;
        }
        if(doc.length>1){
            error.addVerifyMsg(ResManager.loadKDString("存在多笔报表编制记录，请检查数据。","ReportDataUtil_3","fi-bcm-formplugin"));
            return  error;
        }

        DynamicObject record = doc[0];

        if(record!=null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))){
            error.addVerifyMsg(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。","ReportDataUtil_4","fi-bcm-formplugin"));
        }

        return error;
    }

    /**
     * Finds the report records for one model, scenario, year, period, currency, entity and
     * template, loading only the data and reportstatus fields.
     */
    private static DynamicObject[] getReportRecord(Map<String,Pair<Long,String>> commonDIm, String cube, IDNumberTreeNode orgNode, long tmpId) {
        long curid =commonDIm.get(DimTypesEnum.CURRENCY.getNumber()).p1;
        String curNum = commonDIm.get(DimTypesEnum.CURRENCY.getNumber()).p2;
        // When the currency number is "EC" or "DC", the organisation's own currency number
        // replaces it and its member id is looked up in the cube, so the filter below uses a real
        // currency id.
        if("EC".equals(curNum) || "DC".equals(curNum)){
            curNum=orgNode.getCurrency();
            curid = MemberReader.findCurrencyMemberByNum(cube, curNum).getId();
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", MemberReader.findModelIdByNum(cube));
        qfBuilder.add("scene", "=", commonDIm.get(DimTypesEnum.SCENARIO.getNumber()).p1);
        qfBuilder.add("fyear", "=", commonDIm.get(DimTypesEnum.YEAR.getNumber()).p1);
        qfBuilder.add("period", "=", commonDIm.get(DimTypesEnum.PERIOD.getNumber()).p1);
        qfBuilder.add("currency", "=", curid);
        // The entity filter uses the id of the base tree node, not the node passed in.
        qfBuilder.add("entity", "=", orgNode.getBaseTreeNode().getId());
        qfBuilder.add("template", "=", tmpId);
        return BusinessDataServiceHelper.load("bcm_reportentity", "data,reportstatus", qfBuilder.toArray());
    }

    /**
     * Defaults the entity to the organisation number when the caller did not give one, so
     * setSpreadFilter always has an entity member to place.
     */
    private static void fixFilterMembers(Map<String, String> dimMap, TemplateModel temp, SpreadManager spreadModel, IDNumberTreeNode orgNode) {
        if(!dimMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            dimMap.put(DimTypesEnum.ENTITY.getNumber(), orgNode.getNumber());
        }
        setSpreadFilter(spreadModel, temp, dimMap);
    }

    /**
     * Walks only the first sheet and sets a cell to null only when isAllowClearCellVaue accepts
     * it; other cells keep their values for the save.
     */
    private static void clearModelData(SpreadManager spreadModel) {
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            if (ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                cell.setValue(null);
            }
        });
    }

    /**
     * The float type is put in the thread cache (horizontal when isHorizon() is 1) before
     * autoFloat runs. Afterwards the handler's cache and the floattype and floatarea keys are
     * removed, so they do not carry over to later work on the same thread, and only then are
     * values refreshed through the two suppliers.
     */
    private static void fixDataToModel(TemplateModel temp, SpreadManager spreadModel, IDNumberTreeNode orgNode, String cube, IRelaMembSupplier<String, String> orgsup, IRelaMembSupplier<String, String> periodSupplier) {
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(spreadModel,temp);
        impl.setModelId(temp.getModelId());
        impl.setRelaMembSupplier(orgsup);
        AutoFloatWithoutViewHandle.cacheFloatType(spreadModel.isHorizon()==1);
        impl.autoFloat(true,orgNode.getNumber());
        impl.clearEffectiveThreadCache();
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");

        new ReportDataRefleshService().reflesh(spreadModel, cube, orgsup,periodSupplier);
    }


    /**
     * 以模型定义过滤为基准
     * 1.页签上没有定义过筛选，使用页面上的筛选(专用)
     * 2.页签上有定义筛选，使用页签上的筛选条件(通用)
     *
     * @param spm
     * @param template
     * @param dimMap
     */
    public static void setSpreadFilter(SpreadManager spm, TemplateModel template, Map<String, String> dimMap) {

        long modelID = template.getModelId();
        String cube = MemberReader.findModelNumberById(modelID);

        FilterView spmFilter = spm.getFilter();

        // A filter is built only when the sheet has none; an existing filter is kept as is and
        // dimMap is then ignored.
        if (null == spmFilter) {
            //页签上没有过滤定义，使用页面上过滤值 - 专用

            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();

            //维度成员转换
            IDimension dim = null;
            IDimMember member = null;
            // For each view-point dimension, a member number given in dimMap wins over the
            // template's member; its name is looked up in the cube by dimension and member number.
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());

                //如果传入了该维度的成员
                if(dimMap.containsKey(v.getDimension().getNumber())){
                    Member m=new Member();

                    String memnum = dimMap.get(v.getDimension().getNumber());
                    m.setName(MemberReader.findMemberByNumber(cube,v.getDimension().getNumber(),memnum).getName());
                    m.setNumber(memnum);

                    member = ObjectConvertUtils.toDimMember(m, dim);
                }else{
                    member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                }
                dim.addMember(member);
                view.addDimension(dim);
            }

            // Page dimensions follow the same rule, except that without a dimMap entry the first
            // template member is resolved through getMember by its scope.
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                //如果传入了该维度的成员
                if(dimMap.containsKey(v.getDimension().getNumber())){
                    Member m=new Member();
                    String memnum = dimMap.get(v.getDimension().getNumber());
                    m.setName(MemberReader.findMemberByNumber(cube,v.getDimension().getNumber(),memnum).getName());
                    m.setNumber(memnum);

                    member = ObjectConvertUtils.toDimMember(m, dim);
                }else {
                    // For the entity member tree an empty member list stops the build with a
                    // business exception.
                    if(v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)){
                        throw new KDBizException("not find fefind entity number");
                    }
                    Member m=v.getMembers().get(0);                       //默认给一个成员
                    // getMember returns the member and its id; only the member is used here.
                    Object[] obj = getMember(modelID, m, dim);
                    member = (IDimMember)obj[0];
                }
                dim.addMember(member);

                page.addDimension(dim);
            }


            // For page property dimensions without a dimMap entry, the first member matching the
            // entry's properties is used; when none match, the dimension is still added, with no
            // member.
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                //如果传入了该维度的成员
                if(dimMap.containsKey(v.getDimension().getNumber())){
                    Member m=new Member();
                    String memnum = dimMap.get(v.getDimension().getNumber());
                    m.setName(MemberReader.findMemberByNumber(cube,v.getDimension().getNumber(),memnum).getName());
                    m.setNumber(memnum);

                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                }else {
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (null != members && !members.isEmpty()) {
                        Member m=new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));

                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);          //一个成员属性没有值的时候有问题
            }

            spm.setFilter(new FilterView(view, page));    //本地有过滤时 不重新定义的问题
        }
    }

    /**
     * 按成员范围取一个默认成员，返回成员及其id
     */
    private static Object[] getMember(long modelId, Member m, IDimension dim) {
        
        // Chooses a default member by the member's scope. Each query branch keeps a single row
        // from queryOne, and the member id is returned next to the member.
        int scope =m.getScope();
        long memberid = m.getId();
        IDimMember member = null;

        // For VALUE_20 or VALUE_40 a row whose parent is the given member is taken, and its name
        // also fills the short-name slot.
        if(scope==RangeEnum.VALUE_20.getValue() || scope==RangeEnum.VALUE_40.getValue()){
            QFilter qf = new QFilter("parent","=",memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            return new Object[]{member, dot.getLong("id")};
        }else if(scope==RangeEnum.VALUE_60.getValue()){
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "parent",new QFilter[]{qf});
            long parentid = dot.getLong("parent");

            QFilter qf1 = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);
            dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);

            return new Object[]{member, dot.getLong("id")};
        }else if(scope==RangeEnum.VALUE_90.getValue() || scope==RangeEnum.VALUE_110.getValue()){
            String pLongNum = BusinessDataServiceHelper.loadSingle(m.getId(),m.getDataEntityNumber(), "longnumber").getString("longnumber");
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{new QFilter("longnumber", "like", pLongNum+'!'+"%").or("longnumber", "=", pLongNum),
                    new QFilter("model", "=", modelId), new QFilter("isleaf", "=", scope==RangeEnum.VALUE_90.getValue())});

            List<String> items = new ArrayList();
            MembRangeItem rangeim = new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, modelId);
            rangeim.matchItems(c -> items.add(c.number));

            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        }
        // Any other scope uses the given member itself with its own id.
        member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
        return new Object[]{member, memberid};
    }
}
