/*
 * Exposes a web API that assigns or revokes a role for a set of users under one control type. It
 * turns the request map into the structures that PermissionServiceHelper.roleAssignOrgUser
 * expects. Required fields are checked first and string user ids are converted to Long. The
 * helper's boolean result becomes a success or failure ApiResult.
 */
package kd.fi.bcm.formplugin.intergration.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 扩展开放接口，实现权限分配的接口api
 */

public class ArtAuthorImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String,Object> params) {

        //角色id
        String roleId = (String) params.get("roleId");
        //权限的维度类型
        String dimType = (String) params.get("dimType");
        //分配用户或用户组
        Map assignInfo = (Map) params.get("assignInfo");
        //组织
        Map orgInfo = (Map) params.get("orgInfo");
        //分配还是取消分配
        Boolean ifAdd =(Boolean) params.get("ifAdd");
        //分配来源
        String source = (String) params.get("source");
        //业务角色id
        Long bizRoleId = (Long) params.get("bizRoleId");
        // checkAquire covers roleId, dimType, assignInfo, ifAdd and source only; orgInfo and
        // bizRoleId may be absent and are passed on as null.
        if(!this.checkAquire(roleId,dimType,assignInfo,ifAdd,source)){
            return ApiResult.fail(ResManager.loadKDString("缺少必填数据！", "ArtAuthorImpl_0", "fi-bcm-formplugin"));
        }
        Map<Long, List<Long>> assigninfomap = new HashMap<>();
        Map<Long,Boolean> orginfomap =null;
        // Checked separately because checkAquire only requires assignInfo to be non-empty, not to
        // contain userIdList.
        List<String> userIdList =(List<String>) assignInfo.get("userIdList");
        if(userIdList == null){
            return ApiResult.fail(ResManager.loadKDString("缺少必填数据！", "ArtAuthorImpl_0", "fi-bcm-formplugin"));
        }
        List<Long> userIdList1 = new ArrayList<>(16);
        // Each id must be a decimal string, for example "1001" becomes 1001L; any other text makes
        // Long.valueOf throw NumberFormatException.
        for (String s : userIdList) {
            Long userID = Long.valueOf(s);
            userIdList1.add(userID);
        }
        // The map always has a single entry, for example {"ctrlTypeId":"5","userIdList":["7","8"]}
        // gives {5=[7,8]}.
        assigninfomap.put(Long.valueOf((String)assignInfo.get("ctrlTypeId")), userIdList1);
        if(orgInfo !=null){
            // The org map is keyed by the ctrlTypeId taken from assignInfo, not from orgInfo, and
            // stays null when orgInfo is absent.
            orginfomap  = new HashMap<>();
            orginfomap.put(Long.valueOf((String)assignInfo.get("ctrlTypeId")), (Boolean)orgInfo.get("isIncludeSub"));
        }

        Boolean success = PermissionServiceHelper.roleAssignOrgUser(roleId,dimType,assigninfomap,orginfomap,ifAdd,source,bizRoleId);
        if(!success){
            return ApiResult.fail(ResManager.loadKDString("权限分配失败！", "ArtAuthorImpl_1", "fi-bcm-formplugin"));
        }
        return ApiResult.success(ResManager.loadKDString("权限分配成功！", "ArtAuthorImpl_2", "fi-bcm-formplugin"));
    }

    /**
     * Returns false if any required argument is null or assignInfo is empty, otherwise true.
     */
    public boolean checkAquire(String roleId,String dimType,Map assignInfo,Boolean ifAdd,String source){
        if(roleId==null || dimType==null || assignInfo==null||assignInfo.isEmpty() || ifAdd ==null||source ==null){
            return false;
        }
        return true;
    }

}
