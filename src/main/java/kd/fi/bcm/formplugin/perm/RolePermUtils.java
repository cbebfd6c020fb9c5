/*
 * Static helpers shared by the role assignment forms. They mark a clicked row's model as loaded in
 * the page cache, build a quoted id list for SQL IN clauses, read the version flag, and throw the
 * error raised when the admin query role is disabled.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class RolePermUtils {
    /**
     * Adds the row's model id to the loaded set only when the snapshot contains it; nothing
     * happens for a row past the entry data or when no snapshot is cached. It expects the
     * loaded-set key to be cached whenever the snapshot is, as setPermCache writes both.
     */
    public static void isInitHavOrgOrUserFlag(int row,IFormView view,String entityName,String userIdOrModelIdKey,String oldMapCacheKey,String havLoadOldKey){
        DynamicObject[] orgList = ((EntryGrid)view.getControl(entityName)).getEntryData().getDataEntitys();
        //行号超出分录数据时不处理
        if (row > orgList.length-1) {
            return;
        }
        String modelId = orgList[row].getString(userIdOrModelIdKey);
        String oldOrgMapCache = view.getPageCache().get(oldMapCacheKey);
        if (oldOrgMapCache == null){
            return;
        }
        Map<String, List<String>> mapOld = (HashMap) SerializationUtils.fromJsonString(oldOrgMapCache, Map.class);
        Set<String> orgOldSet = mapOld.keySet();
        String havOldOrg  = view.getPageCache().get(havLoadOldKey);
        Set<String> havOldOrgSet = SerializationUtils.fromJsonString(havOldOrg, Set.class);
        if (orgOldSet.contains(modelId)){
            //记录已加载过的体系
            havOldOrgSet.add(modelId);
            view.getPageCache().put(havLoadOldKey, SerializationUtils.toJsonString(havOldOrgSet));
        }
    }

    /**
     * Example: {a, b} gives 'a','b' once the trailing comma is dropped; an empty set gives 0.
     */
    public static String getPlaceholder(Set<String> ids) {
        if (ids.isEmpty()){
            return "0";
        }
        StringBuilder strId = new StringBuilder();
        for (String id : ids) {
            strId.append('\'');
            strId.append(id);
            strId.append("',");
        }
        return strId.substring(0, strId.length() - 1);
    }

    /**
     * Only the exact value "0" returns false; a missing value returns true.
     */
    public static boolean isLatesVersion(IFormView view,String isLatesVersion){
        String isLatesVersionNum = view.getPageCache().get(isLatesVersion);
        if ("0".equals(isLatesVersionNum)) {
            return false;
        }
        return true;
    }


    /**
     * Always throws; the message names the financial report app with a localized string for RPT
     * and uses the enum's name for any other app.
     */
    public static void throwAdQryProhibitDisable(ApplicationTypeEnum app) {
        throw new KDBizException(String.format(ResManager.loadKDString("禁止禁用\"体系管理员-查询-%s\"角色。", "RolePermUtils_02", "fi-bcm-formplugin", new Object[0]),
                Objects.equals(app, ApplicationTypeEnum.RPT) ? ResManager.loadKDString("财务报表","RolePermUtils_01","fi-bcm-formplugin", new Object[0]) : app.getName()));
    }
}
