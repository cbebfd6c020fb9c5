/*
 * Builds the data set for the role permission query report. Selected roles and permission items
 * become an id filter on perm_roleperm. Each row gains two constant text columns and is
 * inner-joined to bos_devportal_bizapp to get the business cloud name. The result is sorted by
 * orderString.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 角色权限查询
 *
 */
public class BcmRolePermissionListDataRpt extends AbstractReportListDataPlugin {


    /**
     * The class name serves as the algo key for both queryDataSet calls.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Sort keys for the final data set. Each one is a column kept by the join's select, with
     * bizcloud coming from the app table.
     */
    private static final String[] orderString = new String[]{"number", "name", "bizcloud", "bizapp", "entitytype", "permitem"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<String> roles = null;
        List<String> perms = null;
        //基础的两个filter用来判断是按哪个维度筛选
        DynamicObjectCollection selectRoles = filterInfo.getDynamicObjectCollection("publicrole");
        DynamicObjectCollection selectPerms = filterInfo.getDynamicObjectCollection("selectperm");

        //取出所选对象的id列表
        if (selectRoles != null) {
            roles = this.getObjectTypeList(selectRoles);
        }
        if (selectPerms != null) {
            perms = this.getObjectTypeList(selectPerms);
        }
        QFilter roleFilter = null;
        // The two filters combine with AND. For example, roles [r1, r2] and permissions [p9] give
        // roleid in (r1, r2) and roleperm.permitem in (p9). A null selection adds no condition.
        if (roles != null) {
            roleFilter = new QFilter("roleid", "in", roles) ;
        }
        if (perms != null) {
            if (roleFilter != null) {
                roleFilter = roleFilter.and(new QFilter("roleperm.permitem", "in", perms));
            } else {
                roleFilter = new QFilter("roleperm.permitem", "in", perms);
            }
        }

        QFilter[] roleFilters = {roleFilter};
        DataSet  allRoleDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "perm_roleperm", "roleid.number as number,roleid.name as name,roleperm.bizapp.number as bizappnumber,roleperm.bizapp.name as bizapp,roleperm.entity.name as entitytype,roleperm.permitem.name as permitem", roleFilters, null)
                .addField(ResManager.loadKDString("'有权'", "BcmRolePermissionListDataRpt_0", "fi-bcm-formplugin", new Object[0]), "permstatus")
                .addField(ResManager.loadKDString("'通用角色'", "BcmRolePermissionListDataRpt_1", "fi-bcm-formplugin", new Object[0]), "roletype");

        // An empty filter array reads all business apps. The inner join then drops any row whose
        // app number has no match.
        QFilter[] cloudFilters = new QFilter[0];
        DataSet cloudAppDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "bos_devportal_bizapp", "number,name,bizcloud.name as bizcloud", cloudFilters, null);
        // bizappnumber serves only as the join key and is left out of the output.
        allRoleDataSet = allRoleDataSet.join(cloudAppDataSet, JoinType.INNER).on("bizappnumber", "number").select(new String[]{"number", "name", "bizapp", "entitytype", "permitem", "permstatus", "roletype"}, new String[]{"bizcloud"}).finish();
        return allRoleDataSet.orderBy(BcmRolePermissionListDataRpt.orderString);
    }

    private List<String> getObjectTypeList(DynamicObjectCollection objList) {
        List<String> idList = new ArrayList<>(16);
        for (DynamicObject obj : objList) {
            idList.add(obj.getString("id"));
        }
        return idList;
    }
}
