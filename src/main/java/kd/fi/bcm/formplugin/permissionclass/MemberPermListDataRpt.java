/*
 * Builds the member-permission report rows from the filter chosen on the form. The member-type
 * value serves as the name of the member entity to read and, via bcm_dimension, as the key that
 * finds the dimension id for the model. Permission rows from bcm_memberperm are narrowed by model
 * and dimension, then optionally by users, by a single member and by permission status. Each row
 * is labelled with localized text for its permission code and joined with the member entity on
 * member id to add member number and name. When no member type is chosen, an empty dataset with no
 * columns is returned instead.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 维度成员权限报表数据插件
 */
public class MemberPermListDataRpt extends AbstractReportListDataPlugin {

    /**
     * The class name serves as the algo key for both queries.
     */
    private final String algoKey= getClass().getName();
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        long modelId = filterInfo.getDynamicObject("model").getLong("id");
        List<Long> userIds=null;
        List<Long> memberIds=null;
        DynamicObjectCollection users=filterInfo.getDynamicObjectCollection("users");
        DynamicObject member = filterInfo.getDynamicObject("members");
        String dimStr = filterInfo.getString("membertype");
        // Without a member type there is no entity to join, so the query stops here.
        if (StringUtils.isEmpty(dimStr)) {
            return getEmptyDataSet();
        }
        String status = filterInfo.getString("selectpermstatus");
        // Resolves to 0L when the model has no dimension with this member type.
        Long dimId = getDimId(dimStr, modelId);
        if(users!=null){
            userIds=getIdList(users);
        }
        if(member!=null){
            // The members filter holds one member, so the "in" list always has a single id.
            memberIds=Collections.singletonList(member.getLong("id"));
        }
        QFilter nFilters = new QFilter("model", "=", modelId);
        nFilters.and("dimension","=",dimId);
        if (userIds!=null) {
            nFilters = nFilters.and("users", "in",userIds);
        }
        if(member!=null){
            nFilters = nFilters.and("member.id", "in",memberIds);
        }
        // A status of "0" applies no permission filter; any other value must equal the stored
        // permission code.
        if(!status.equals("0")){
            nFilters = nFilters.and(new QFilter("permission","=",status));
        }
        // Permission '1' becomes the read-write label, '2' the read-only label, and every other
        // value the no-permission label; the three placeholders are filled in that order.
        String selectFileds = String.format("model.shownumber as modelnum,users.name as user,users.number as worknumber," +
                "member,case when permission='1' then '%s' when permission='2' then '%s' else '%s' end as permstatus", ResManager.loadKDString("读写", "MemberPermListDataRpt_01", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("只读", "MemberPermListDataRpt_02", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("无权", "MemberPermListDataRpt_03", "fi-bcm-formplugin", new Object[0]));
        DataSet userPermDataSet = QueryServiceHelper.queryDataSet(algoKey, "bcm_memberperm",
                selectFileds, new QFilter[]{nFilters}, null);
        // Reads id, number and name of every member of the chosen entity in the same model; these
        // supply membernum and membername.
        DataSet data = QueryServiceHelper.queryDataSet(algoKey, dimStr,
                "id,number as membernum ,name as membername", new QFilter[]{new QFilter("model", "=",   modelId)}, null);
        // Matches each permission row's member to the member entity's id and keeps only the six
        // report columns in this order.
        userPermDataSet = userPermDataSet.join(data)
                    .on("member", "id")
                    .select(new String[]{"modelnum","user","worknumber"
                            ,"membernum","membername","permstatus"})
                    .finish();

        return userPermDataSet;
    }
    /**
     * Collects the id of each object in order, keeping duplicates.
     */
    private List<Long> getIdList(DynamicObjectCollection objList){
        List<Long> idList=new ArrayList<>();
        for(DynamicObject object:objList){
            idList.add(object.getLong("id"));
        }
        return idList;
    }
    private List<String> getObjectTypeList(DynamicObjectCollection objList){
        List<String> idList=new ArrayList<>();
        for(DynamicObject object:objList){
            idList.add( String.valueOf(object.getString("id")));
        }
        return idList;
    }
    /**
     * Matches bcm_dimension on membermodel equal to the entity name and on the model id.
     */
    private Long getDimId(String type,Long modelId){
        QFBuilder range=new QFBuilder("membermodel","=",type);
        range.add("model","=",modelId);
        DynamicObject dyn=QueryServiceHelper.queryOne("bcm_dimension","id",range.toArray());
        return dyn==null?0L:dyn.getLong("id");
    }
    private DataSet getEmptyDataSet() {
        Collection<Object[]> coll = Lists.newArrayListWithExpectedSize(10);
        // Zero column names and types give a dataset with no columns and no rows.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[0], new DataType[0]);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(getClass().getName()).createDataSet(new Input[]{inputs});
    }
}
