/*
 * Role edit form built on the platform RoleEditNewPlugin that records each change to a role's
 * function permissions as function-permission log rows. The order of calls matters. initialize
 * caches a map from permission-item id to name, and beforeDoOperation snapshots the role's current
 * permissions as "entity|item" strings. writePermLogs, called by a subclass, compares that
 * snapshot with a fresh database read, logs removed entries as type 0 and added ones as type 1,
 * and then refreshes the snapshot. setPermCache keeps a copy of the permission-tree cache as the
 * starting state, and it is reseeded after each successful log write. Operations that disable the
 * application's administrator role are cancelled.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 角色编辑基类
 */
public abstract class CommonRoleEditPlugin extends RoleEditNewPlugin implements IOperationLog {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RoleEditPlugin.class);
    private final static String NUMBER = "number";
    private final static String NAME = "name";
    private final static String PERMITEMMAP_CACHE = "permItemMap";//权限点缓存
    private final static String nodeMapTreeOldCache = "nodeMap$tree_funcpermOld";//缓存初始权限
    private final static String currentNodeMapTreeCache = "nodeMap$tree_funcperm";//当前权限
    private final static String PERM_CACHE_LIST = "role_perm_cache_list";//操作前的角色权限

    /**
     * Fixed id passed as the first argument of every log row that setLogs builds.
     */
    private static Long RoleModelId = 17299999999L;
    private final static String ID = "id";

    @Override
    public void initialize() {
        super.initialize();
        // The map is loaded only once per page; initPermKeys repeats the check so it is also safe
        // to call directly.
        if (StringUtils.isEmpty(getPageCache().get(PERMITEMMAP_CACHE))) {
            this.initPermKeys();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data binding, so the org-to-user-group toolbar item stays hidden even
        // after a rebind.
        this.getView().setVisible(Boolean.FALSE, new String[]{"baritem_org2usrgrp"});
    }

    @Override
    protected void initializeDataPermCache() {
        super.initializeDataPermCache();
        // Runs after the parent has filled its permission caches, so setPermCache can find the
        // current tree cache and copy it.
        this.setPermCache();
    }

    /**
     * 禁止禁用管理员角色，并缓存操作前的角色权限
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        if (Objects.equals(e.getVarMap().get("source.operateKey"), "disable")) {
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(this.getBizAppId());
            // Compares the administrator role id mapped to this form's app with the id of the role
            // being edited; a match cancels the disable.
            if (Objects.equals(BcmFunPermissionHelper.APP2ADMINROLEID.get(app), getModel().getValue("id"))) {
                e.setCancel(Boolean.TRUE);
                RolePermUtils.throwAdQryProhibitDisable(app);
            }
        }

        // 注册 权限点
        getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(this.getRolePermission()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * 写入日志
     */
    protected void writePermLogs() {
        String usernumber = getModel().getValue(NUMBER).toString();
        String username = getModel().getValue(NAME).toString();
        // Without both a number and a name the rows could not be labelled, so nothing is logged.
        if (StringUtils.isEmpty(usernumber) || StringUtils.isEmpty(username)) {
            return;
        }

        String permItemMapString = getPageCache().get(PERMITEMMAP_CACHE);
        if (permItemMapString == null) {
            return;
        }
        Map<String, String> permItemMap = SerializationUtils.fromJsonString(permItemMapString, Map.class);
        List<String> nodeMapOld = SerializationUtils.fromJsonString(this.getPageCache().get(PERM_CACHE_LIST), List.class);
        List<String> nodeMapNew = this.getRolePermission();
        // Collections.copy requires the target to already have at least the source's size, so each
        // copy is first padded with nulls to that size.
        List<String> nodeMapOldTemp = Lists.newArrayListWithCapacity(nodeMapOld.size());
        Collections.addAll(nodeMapOldTemp, new String[nodeMapOld.size()]);
        Collections.copy(nodeMapOldTemp, nodeMapOld);
        List<String> addMapNewTemp = Lists.newArrayListWithCapacity(nodeMapNew.size());
        Collections.addAll(addMapNewTemp, new String[nodeMapNew.size()]);
        Collections.copy(addMapNewTemp, nodeMapNew);

        // 计算修改记录
        nodeMapOld.removeAll(nodeMapNew);
        addMapNewTemp.removeAll(nodeMapOldTemp);
        ArrayList<DynamicObject> logs = new ArrayList<>();

        //删除权限
        if (nodeMapOld.size() > 0) {
            setLogs(logs, usernumber, username, permItemMap, nodeMapOld, 0);
        }
        //增加权限
        if (addMapNewTemp.size() > 0) {
            setLogs(logs, usernumber, username, permItemMap, addMapNewTemp, 1);
        }
        if (logs.size() > 0) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
                // After a successful insert the saved tree state is dropped and reseeded from the
                // current tree, and the new permission list becomes the next snapshot; if
                // KDException is thrown it is only logged and every cache stays as before.
                this.clearPermCache();
                this.setPermCache();
                this.getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(nodeMapNew));//将最新的权限置入cache
            } catch (KDException kdException) {
                log.error(kdException);
            }
        }
    }

    private List<String> getRolePermission() {
        // Looks up the role's perm_roleperm header by role id; with no header the result is an
        // empty list, so every earlier entry would count as removed.
        String roleId = (String) getModel().getDataEntity().getPkValue();
        DynamicObject role = BusinessDataServiceHelper.loadSingleFromCache("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
        if (Objects.isNull(role)) {
            return Collections.EMPTY_LIST;
        }
        String fid = role.getString("id");
        return DB.query(DBRoute.permission,
                "select fpermitemid,fentitytypeid from t_perm_rolepermdetial  where fid = ?", new Object[]{fid}, rs -> {
                    List<String> res = Lists.newArrayListWithCapacity(100);
                    while (rs.next()) {
                        // Each detail row becomes "entityTypeId|permItemId", the format that
                        // getPermEntity and getPermItem split apart again.
                        res.add((rs.getString("fentitytypeid") + "|" + rs.getString("fpermitemid")));
                    }
                    return res;
                });
    }

    /**
     * 将权限详情插入到日志的数据库中
     *
     * @param logs
     * @param usernumber
     * @param username
     * @param permItemMap
     * @param nodeMap
     * @param operatType 0--删除 1--分配
     */
    private void setLogs(ArrayList<DynamicObject> logs, String usernumber, String username, Map<String, String> permItemMap,
                         List<String> nodeMap, int operatType) {
        String appId = this.getView().getFormShowParameter().getAppId();
        for (String permitem : nodeMap) {
            String entityNumber = this.getPermEntity(permitem);
            String permNumber = this.getPermItem(permitem);
            String entityName = "";
            try {
                // An entity whose metadata cannot be loaded throws KDException, and only that
                // entry is skipped.
                entityName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
            } catch (KDException e) {
                log.error("MetadataServiceHelper.getDataEntityType is failed on SetLogs");
                continue;
            }
            String opration = FunctionPermLogMultiLangEnum.RoleEite_DelDistribute.getOperateName();
            if (operatType == 1) {
                opration = FunctionPermLogMultiLangEnum.RoleEite_Distribute.getOperateName();
            }
            // The item name comes from the id-to-name map built in initPermKeys; an id missing
            // from it gives null as the name.
            DynamicObject functionPermLog = FunctionPermLogHelper.newFunctionPermLog(RoleModelId, usernumber, username, entityName, permItemMap.get(permNumber),
                    "", opration, appId);
            logs.add(functionPermLog);
        }
    }

    /**
     * 清缓存
     */
    private void clearPermCache() {
        this.getPageCache().remove(nodeMapTreeOldCache);
    }

    /**
     * 将最初的权限存入缓存
     */
    private void setPermCache() {
        String pageId = this.getView().getPageId();
        // The page counts as new when its page id does not contain the subclass's page number; on
        // the first such pass the old tree cache is seeded with an empty JSON object and the
        // isHavCreated flag blocks a second seeding.
        boolean newModel = pageId != null && !pageId.contains(getPageNumber());
        if (newModel && StringUtils.isEmpty(getPageCache().get("isHavCreated"))
                && getPageCache().get(nodeMapTreeOldCache) == null) {
            getPageCache().put(nodeMapTreeOldCache, "{}");//需要首次创建
            getPageCache().put("isHavCreated", "1");
        } else if (getPageCache().get(nodeMapTreeOldCache) == null && getPageCache().get(currentNodeMapTreeCache) != null) {
            // Otherwise an unset old state is copied from the current tree cache, which is what
            // happens after clearPermCache.
            getPageCache().put(nodeMapTreeOldCache, getPageCache().get(currentNodeMapTreeCache));
        }
    }

    /**
     * 获取权限实体
     *
     * @param permItemString 实体|权限项
     * @return 实体标识
     */
    private String getPermEntity(String permItemString) {
        return permItemString.split("\\|")[0];
    }

    /**
     * 获取权限项
     *
     * @param permItemString 实体|权限项
     * @return 权限项标识
     */
    private String getPermItem(String permItemString) {
        String[] first = permItemString.split("\\|");
        // For "E|P@S" this returns "P": the text after the first '|' up to the first '@'. The
        // input must contain a '|'.
        return first[1].split("@")[0];
    }

    /**
     * 加载权限点缓存
     */
    private void initPermKeys() {
        if (StringUtils.isEmpty(getPageCache().get(PERMITEMMAP_CACHE))) {
            HashMap<String, String> map = new HashMap<>(1500);
            BusinessDataServiceHelper.loadFromCache("perm_permitem", "number,name", new QFilter[0]).values().stream()
                    .forEach(k -> map.put(k.getString("id"), k.getString("name")));
            getPageCache().put(PERMITEMMAP_CACHE, SerializationUtils.toJsonString(map));
        }
    }

    /**
     * 当前日志业务实体
     */
    @Override
    public String getBizEntityNumber() {
        return null;
    }

    /**
     * 当前应用
     */
    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 当前页面
     */
    protected abstract String getPageNumber();

    /**
     * 写入日志
     *
     * @param opName
     * @param opDescriotion
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, this.getBizEntityNumber());
        // getBizEntityNumber returns null, so the page number is set as the business object id to
        // identify where the log came from.
        logInfo.setBizObjID(this.getPageNumber());
        logService.addLog(logInfo);
    }
}
