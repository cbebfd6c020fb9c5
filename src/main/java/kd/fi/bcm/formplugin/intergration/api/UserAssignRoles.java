/*
 * Synchronizes one user's access from a business-domain request. For a "grant" request it first
 * places the user in the requested user group, then grants or revokes the role mapped to that
 * group within the model whose shownumber matches AppModule. The request map is bound to
 * UserRoleDataReq through a fastjson round trip. The outcome is reported through UserRoleResult,
 * with code "1" for success and "0" for failure; on exceptions, whether the group step finished
 * decides the message.
 */
package kd.fi.bcm.formplugin.intergration.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.api.pojo.UserRoleDataReq;
import kd.fi.bcm.formplugin.intergration.api.util.BeanUtil;
import kd.fi.bcm.formplugin.intergration.api.util.UserRoleResult;

/**
 * @description: 业务域对接-用户角色分配设置
 */
public class UserAssignRoles implements IBillWebApiPlugin {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        log.info("UserAssignRoles方法入参数据: " + params.toString());
        UserRoleResult result = new UserRoleResult();
        // Defaults to success; every failure path overwrites it with "0".
        result.setCode("1");
        // Serializing and reparsing binds the map's keys to UserRoleDataReq fields.
        String str = JSONObject.toJSONString(params);
        JSONObject jsonObject = JSONObject.parseObject(str);
        UserRoleDataReq reqData = jsonObject.toJavaObject(UserRoleDataReq.class);
        // Applied before validation, so the emptiness check sees the adjusted group name.
        UserRoleDataReq.transformUserGroupName(reqData);

        //响应
        Boolean success = false;
        //用户组响应成功标识
        boolean isUserGroupUpdateSuccess = false;

        //校验请求
        if (UserRoleDataReq.checkReqIsEmpty(reqData)) {
            log.info("缺少必填参数:AppModule || UserGroupName || UserAccount || SyncType");
            result.setMessage(ResManager.loadKDString("缺少必填参数或参数出错!","UserAssignRoles_0", "fi-bcm-formplugin"));
            result.setCode("0");
            return result;
        }
        try {
            //第一步更新用户组
            isUserGroupUpdateSuccess = "grant".equals(reqData.getSyncType()) && this.userGroupUpdate(reqData);

            //第二步 给用户分配角色
            //获取体系
            List<Long> orgIdList = this.queryDataId("bcm_model","shownumber",Collections.singletonList(reqData.getAppModule())).stream()
                    .map(p -> Long.parseLong(p.getString("id"))).collect(Collectors.toList());

            //获取用户组映射的角色
            QFilter userGroupRoleFilters = new QFilter("usergroup.number", "=", reqData.getUserGroupName());
            DynamicObject userGroupRoleDy = QueryServiceHelper.queryOne("bcm_usergroup_rolemapper",
                    "role",userGroupRoleFilters.toArray());
            // Only the single role mapped to the user group is assigned.
            List<String> roleIdList = Collections.singletonList(userGroupRoleDy.getString("role"));

            //先获取到用户id然后传过去
            List<Long> userIdList = this.queryDataId("bos_user","number",Collections.singletonList(reqData.getUserAccount())).stream()
                    .map(p->Long.parseLong(p.getString("id"))).collect(Collectors.toList());
            // The first user whose number equals UserAccount is used.
            reqData.setUserId(userIdList.get(0));

            Map<Long, List<String>> assignInfo = new HashMap<>();
            // assignInfo maps the model id to the role ids to grant or revoke in it.
            assignInfo.put(orgIdList.get(0),roleIdList);

            String dimType = "DIM_BCM_MODEL";
            // Any sync type other than "grant" revokes the role.
            Boolean isAdd = "grant".equals(reqData.getSyncType())? true : false;
            log.info("方法参数调用userId:"+JSONObject.toJSONString(userIdList.get(0))+ ";assignInfo:"+JSONObject.toJSONString(assignInfo) +";isAdd:"+isAdd );
            success = PermissionServiceHelper.userAssignRole(userIdList.get(0),dimType,assignInfo,null,isAdd);
        } catch (Exception e) {
            log.error("UserAssignRoles用户角色分配设置请求报错:" ,e);
            //分成两步处理
            //错误方法处理 true:第二步执行出错, false:第一步执行出错
            String msg = isUserGroupUpdateSuccess ? ResManager.loadKDString("用户分配用户组成功！","UserAssignRoles_1", "fi-bcm-formplugin") : ResManager.loadKDString("用户分配角色设置失败!","UserAssignRoles_2", "fi-bcm-formplugin");
            result.setMessage(msg);
            result.setCode("0");
            return result;
        }

        //结果处理
        if (!success){
            result.setCode("0");
            result.setMessage(ResManager.loadKDString("用户分配角色设置失败!","UserAssignRoles_2", "fi-bcm-formplugin"));
            return result;
        } else {
            result.setMessage(ResManager.loadKDString("用户分配角色设置成功！","UserAssignRoles_3", "fi-bcm-formplugin"));
            return result;
        }
    }

    /**
     * 更新用户组
     * @param req
     */
    private boolean userGroupUpdate(UserRoleDataReq req){
        // Loads the user rows matching the requested account number, with their current user
        // group.
        List<String> reqIdList = new ArrayList<>();
        reqIdList.add(req.getUserAccount());
        QFBuilder qfBuilder = new QFBuilder("number", "in", reqIdList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_usergroup_user", "id,phone,number,usergroup", qfBuilder.toArray());
        List<DynamicObject> list = Arrays.asList(dynamicObjects);

        QFilter userGroupFilters = new QFilter("number", "=", req.getUserGroupName());
        DynamicObject userGroupDy = QueryServiceHelper.queryOne("bos_usergroup",
                "id,name",userGroupFilters.toArray());

        List<String> userIdList = new ArrayList<>(list.size());
        //需要保存的dynamicObjectCollection
        List<DynamicObject> dyList =new ArrayList<>(list.size());
        // Only users with no group, an empty "[]" group or the same group are rewritten; users in
        // another group are left unchanged.
        list.forEach(dynamicObject -> {
            //只针对用户组为空或者相同的情况下覆盖
            String userGroup = dynamicObject.getString("usergroup");
            if (BeanUtil.isEmpty(userGroup) || req.getUserGroupName().equals(userGroup) || "[]".equals(userGroup)) {
                DynamicObject dyUserGroupStaff = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
                dyUserGroupStaff.set("user", dynamicObject);
                dyUserGroupStaff.set("usergroup", userGroupDy.getLong("id"));
                userIdList.add(dynamicObject.getString("id"));
                dyList.add(dyUserGroupStaff);
            }
        });
        //删除对应用户的工作组
        QFilter userGroupStaffFilter = new QFilter("user", "in", userIdList);
        DeleteServiceHelper.delete("bos_usergroupstaff", userGroupStaffFilter.toArray());
        //保存对应用户工作组
        SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));

        // Returns true whenever no exception was thrown, even if no user qualified.
        return true;

    }

    /**
     * 单据类型(表)，代号，其他参数
     * @param entityName
     * @param filter
     * @param reqList
     * @return
     */
    private DynamicObjectCollection queryDataId(String entityName,String filter, List<String> reqList){
        // Generic lookup: returns id and number of every row of entityName whose filter field is
        // in reqList.
        QFilter filters = new QFilter(filter,"in",reqList);
        //返回的对应单据类型内容集合
        return QueryServiceHelper.query(entityName,
                "id,number",filters.toArray() );
    }

}
