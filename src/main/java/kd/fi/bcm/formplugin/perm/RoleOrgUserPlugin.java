/*
 * Drives the role-to-system-to-user assignment form and turns each save into assignment log
 * records. When data is bound, or the role field changes, it snapshots each model's user list into
 * the page cache. Row clicks mark which models' original assignments count as loaded, and guarded
 * toolbar actions are cancelled when the current user lacks admin permission on a selected model.
 * On save, writePermLogs compares the current entries with that snapshot, or with assignments
 * re-read from the database when the version flag says so. It builds distribute and
 * cancel-distribute logs, inserts them in one batch and rebuilds the snapshot.
 */
package kd.fi.bcm.formplugin.perm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 角色-体系-用户 分配界面，保存时记录分配日志
 */
public class RoleOrgUserPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RoleOrgUserPlugin.class);

    /**
     * Page-cache keys for the snapshot: model id to user ids, user id to number and name, and the
     * set of model ids whose original assignments count as loaded. setPermCache writes all three
     * together and clearPermCache removes them together.
     */
    private final String OldOrgMapCache = "oldOrgMapCache";
    private final String OldUseMapCache = "oldUseMapCache";
    private final String HavOldOrgAndUserSetCache = "havOldOrgAndUserSetCache";
    private final String MODEL_ID = "org_id_temp";
    private final String USER_LIST = "userlist";
    private final String ORG_LIST = "orglist";
    private final String USER = "userlist_visiable";
    private final String SAVE = "bar_save";
    private final String NUMBER = "number";
    private final String NAME = "name";
    /**
     * Page-cache key set to "1" when a save finds a model with no users, which suppresses log
     * insertion for that save; it is removed at the end of writePermLogs.
     */
    private final String isHavNotTrue = "isHavNotTrue";
    /**
     * Page-cache key read by RolePermUtils.isLatesVersion: "0" selects the cached user details,
     * and any other value, including none, selects the database re-read path.
     */
    private final String isLatesVersion = "isLatesVersion";

    // 需校验体系管理权限的按钮
    public static final Set<String> checkAdminKey = Collections.unmodifiableSet(new HashSet<String>(3) {
        {
            add("org_del");
            add("user_new");
            add("user_del");
        }
    });

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        addClickListeners(SAVE);
        // One plugin instance listens to row clicks on both the model entry and the user entry;
        // entryRowClick tells them apart by entry key.
        EntryGrid eg = (EntryGrid) this.getControl(ORG_LIST);
        eg.addRowClickListener(this);

        // 用户分录列表添加行点击事件
        EntryGrid user_eg = (EntryGrid) this.getControl(USER);
        user_eg.addRowClickListener(this);
        itemClickListeners();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 点击保存按钮后把分配关系记录日志
        if (SAVE.equals(evt.getItemKey())) {
            writePermLogs();
        }
    }

    private void itemClickListeners() {
        // 添加左侧toolBar点击事件
        Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(this);
        // 添加右侧toolBar点击事件
        Toolbar userToolBar = this.getControl("toolbar_user");
        userToolBar.addItemClickListener(this);
    }

    /**
     * toolBar点击前校验所选体系的管理权限
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (checkAdminKey.contains(itemKey)) {
            boolean needCancel = hasNoPermModel();
            if (needCancel) {
                evt.setCancel(needCancel);
            }
        }
    }

    /**
     * Returns true at the first selected row whose model the current user is not admin of and
     * whose model record exists, after showing a tip with that model's number and name. No
     * selection, empty rows or a missing model record give false.
     */
    private boolean hasNoPermModel() {
        EntryGrid eg = this.getControl(ORG_LIST);
        int[] selectRows = eg.getSelectRows();
        if (Objects.isNull(selectRows)) {
            return false;
        }
        for (int selectRow : selectRows) {
            DynamicObject org = getModel().getEntryRowEntity(ORG_LIST, selectRow);
            if (Objects.isNull(org)) {
                continue;
            }
            long modelId = org.getLong(MODEL_ID);
            if (!PermissionServiceImpl.getInstance(modelId).isAdmin()) {
                DynamicObject model = QueryServiceHelper.queryOne("bcm_model",
                        "shownumber,name", new QFilter[]{new QFilter("id", "=", modelId)});
                if (!Objects.isNull(model)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("无【%1$s】【%2$s】体系管理权限。","RoleOrgUserPlugin_1","fi-bcm-formplugin",new Object[0]),model.getString("shownumber"),model.getString("name")));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores a localized label for the control-type name in the page cache under a fixed key.
        getPageCache().put("FormShowParam_CtrlType_Name",ResManager.loadKDString("体系","DataCollectedNewPlugin_11","fi-bcm-formplugin",new Object[0]));

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // setPermCache builds the snapshot only when none is cached, so rebinding keeps the
        // baseline from the first load.
        setPermCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("role_number".equals(e.getProperty().getName())) {
            // Changing the role changes which assignments are shown, so the old snapshot is
            // dropped and rebuilt from the new entries.
            clearPermCache();
            setPermCache();
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // With exactly one model row selected, the user entry is enabled only when that model
        // passes the admin check; with any other number of selected rows its state is left
        // unchanged.
        int[] selectedRows = ((EntryGrid) this.getView().getControl(ORG_LIST)).getEntryState().getSelectedRows();
        if (selectedRows.length == 1) {
            this.getView().setEnable(!hasNoPermModel(), USER);
        }

        EntryGrid source = (EntryGrid) evt.getSource();
        String entryKey = source.getEntryKey();
        // Clicks on the model entry add each selected model that is in the snapshot to the loaded
        // set used by the database re-read path.
        if (ORG_LIST.equals(entryKey)) {
            // 分录-》判断是否加载过模型原分配信息
            for (int selectedRow : selectedRows) {
                RolePermUtils.isInitHavOrgOrUserFlag(selectedRow, getView(), ORG_LIST, MODEL_ID, OldOrgMapCache, HavOldOrgAndUserSetCache);
            }
        }
    }

    private void clearPermCache() {
        getPageCache().remove(OldOrgMapCache);
        getPageCache().remove(OldUseMapCache);
        getPageCache().remove(HavOldOrgAndUserSetCache);
        getPageCache().put(isLatesVersion, "0");
    }

    /**
     * Builds the snapshot from the model entry: each model id maps to its user ids, each user id
     * maps to its number and name, and models with at least one user go into the loaded set. If
     * any model row has no users, the version flag becomes "1" and writePermLogs re-reads old
     * users from the database; otherwise it stays "0". Example: rows m1 [u1,u2] and m2 [] give
     * {m1:[u1,u2], m2:[]}, loaded set {m1} and flag "1".
     */
    private void setPermCache() {
        getPageCache().put(isLatesVersion, "0");
        if (getPageCache().get(OldOrgMapCache) == null) {
            // 用户Id对应用户编码和名称（旧）
            Map<String, Map<String, String>> initUsersMapCache = new HashMap<>(12);
            // 模型对应用户集合（旧）
            Map<String, List<String>> initModelAndUserMapCache = new HashMap<>(12);
            // 已加载分配信息模型
            Set<String> havLoadOrgsSet = new HashSet<>(12);
            this.getModel().getEntryEntity(ORG_LIST).stream().forEach(v -> {
                String modelId = v.getString(MODEL_ID);
                DynamicObjectCollection dt = (DynamicObjectCollection) v.get(USER_LIST);
                List<String> userIds = new ArrayList<>(dt.size());
                for (DynamicObject d : dt) {
                    userIds.add(d.getString("user.id"));
                    Map<String, String> user = new HashMap<>(2);
                    user.put(NUMBER, d.getString("user.number"));
                    user.put(NAME, d.getString("user.name"));
                    initUsersMapCache.put(d.getString("user.id"), user);
                }
                initModelAndUserMapCache.put(modelId, userIds);
                // 已加载过分配信息模型
                if (userIds.size() == 0) {
                    getPageCache().put(isLatesVersion, "1");
                } else {
                    havLoadOrgsSet.add(modelId);
                }
            });
            getPageCache().put(OldOrgMapCache, SerializationUtils.toJsonString(initModelAndUserMapCache));
            getPageCache().put(OldUseMapCache, SerializationUtils.toJsonString(initUsersMapCache));
            getPageCache().put(HavOldOrgAndUserSetCache, SerializationUtils.toJsonString(havLoadOrgsSet));
        }
    }

    /**
     * Appends to orgUserMapCache the users the current role has in each given model, read from the
     * user-role table joined to the user table, and records each user's number and name in
     * usersMapCache. Rows are added to the lists already held in orgUserMapCache, so a user found
     * in both the snapshot and the table appears twice; writePermLogs removes these repeats with
     * distinct before logging cancellations.
     */
    private void getSelectRowOrgUsers(Set<String> orgIds, Map<String, List<String>> orgUserMapCache, Map<String, LinkedHashMap<String, String>> usersMapCache) {
        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
        String roleId = (String) role.getPkValue();
        // 查询已加载体系下该角色分配的用户
        String sql1 = "SELECT t1.fuserid,t1.forgid,t2.fnumber,t2.ftruename from t_perm_userrole t1 JOIN t_sec_user t2 ON t1.fuserid = t2.fid  where t1.froleid = ? and t1.forgid in (" + RolePermUtils.getPlaceholder(orgIds) + ")";
        Object[] params = {roleId};
        DB.query(DBRoute.base, sql1, params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String forgid = rs.getString("forgid");
                    String fuserid = rs.getString("fuserid");
                    List<String> userList = orgUserMapCache.get(forgid);
                    userList.add(fuserid);
                    orgUserMapCache.put(forgid, userList);

                    Map<String, String> user = new LinkedHashMap<>(2);
                    user.put(NUMBER, rs.getString("fnumber"));
                    user.put(NAME, rs.getString("ftruename"));
                    usersMapCache.put(fuserid, (LinkedHashMap<String, String>) user);
                }
                return null;
            }
        });
    }

    /**
     * Re-reads the model entry as model id to user ids; writePermLogs needs it because removeAll
     * changes its own new-user lists in place.
     */
    private Map<String, List<String>> getCurrentMap() {
        Map<String, List<String>> map = new HashMap<>();
        this.getModel().getEntryEntity(ORG_LIST).stream().forEach(v -> {
            String modelId = v.getString(MODEL_ID);
            DynamicObjectCollection dt = (DynamicObjectCollection) v.get(USER_LIST);
            List<String> userIds = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                userIds.add(d.getString("user.id"));
            }
            map.put(modelId, userIds);
        });
        return map;
    }


    /**
     * 记录体系维度下的多角色-多用户的分配关系对应日志
     */
    private void writePermLogs() {
        DynamicObject roleObj = (DynamicObject) this.getModel().getValue("role_number");
        String role_number = roleObj.getString("number");
        String role_name = roleObj.getString("name");
        // Suffix naming the role in each log's operation text, in the form (number/name).
        String memgerInfo = "(" + role_number + "/" + role_name + ")";
        String appId = getView().getFormShowParameter().getAppId();
        /**
         * 处理新分配数据，保存为HashMap<模型Id,List<人员Id>>格式
         */
        Map<String, DynamicObject> newUsersMap = new HashMap<>(12);
        Map<String, List<String>> mapNew = new HashMap<>(12);
        // newUsersMap keeps the user object for each id, so added users are logged with the number
        // and name from the current entry.
        this.getModel().getEntryEntity(ORG_LIST).stream().forEach(v -> {
            String modelId = v.getString(MODEL_ID);
            DynamicObjectCollection dt = (DynamicObjectCollection) v.get(USER_LIST);
            List<String> userIds = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                userIds.add(d.getString("user.id"));
                newUsersMap.put(d.getString("user.id"), (DynamicObject) d.get("user"));
            }
            mapNew.put(modelId, userIds);
        });

        /**
         * 处理已经加载的原分配数据，保存为HashMap<模型Id,List<人员Id>>格式
         */
        String oldOrgMapCache = getPageCache().get(OldOrgMapCache);
        // mapOld is a fresh object deserialized from the cache, so the removeAll calls and appends
        // below do not touch the cached snapshot.
        Map<String, List<String>> mapOld = SerializationUtils.fromJsonString(oldOrgMapCache, Map.class);
        // 新旧交替问题
        boolean latesVersion = RolePermUtils.isLatesVersion(getView(), isLatesVersion);
        Map<String, LinkedHashMap<String, String>> mapOldUser = new HashMap<>(12);
        // 已加载过原分配信息的体系
        Set<String> oldHavOrgSet = new HashSet<>(12);
        // In the re-read path, only models in the loaded set are queried and old user details come
        // from the database; otherwise details come from the cached user map.
        if (latesVersion) {
            // new version
            mapOldUser = new HashMap<>();
            String havOldOrg = getPageCache().get(HavOldOrgAndUserSetCache);
            oldHavOrgSet = SerializationUtils.fromJsonString(havOldOrg, Set.class);
            getSelectRowOrgUsers(oldHavOrgSet, mapOld, mapOldUser);
        } else {
            // old version
            String oldUserLists = getPageCache().get(OldUseMapCache);
            mapOldUser = SerializationUtils.fromJsonString(oldUserLists, Map.class);
        }


        /**
         * 新旧分配关系作对应的操作记录：
         * 分为一度对应&二度对应关系处理为日志；
         * 然后就是针对没对应上的关系，直接按分配权限&取消分配权限处理为日志
         */
        Set<String> oldModels = mapOld.keySet();
        Set<String> newModels = mapNew.keySet();
        Set<Map.Entry<String, List<String>>> currentModleEntries = mapNew.entrySet();
        List<DynamicObject> logs = new ArrayList<>(12);
        if (mapNew.size() > 0) {
            for (Map.Entry<String, List<String>> entry : currentModleEntries) {
                String modelId = entry.getKey();
                // 旧交替问题，该模型原始界面并未加载其原始数据
                if (latesVersion && oldModels.contains(modelId) && !oldHavOrgSet.contains(modelId)) {
                    continue;
                }
                List<String> userIdsNew = entry.getValue();
                // 保存时分配数据为空，做标记后不记录日志
                if (userIdsNew.size() == 0) {
                    getPageCache().put(isHavNotTrue, "1");
                    break;
                }
                // Example: old m1 [u1,u2] and new m1 [u2,u3]. Removing the old users from the new
                // list leaves u3, logged as distributed; removing the current users from the old
                // list leaves u1, logged as cancelled.
                if (oldModels.contains(modelId)) {
                    //一度对应
                    List<String> userIdsOld = mapOld.get(modelId);
                    //1、新分配用户去掉原有用户，剩余即为新分配权限
                    userIdsNew.removeAll(userIdsOld);
                    if (userIdsNew.size() > 0) {
                        for (String dn : userIdsNew) {
                            DynamicObject user = newUsersMap.get(dn);
                            String usernumber = user.getString(NUMBER);
                            String username = user.getString(NAME);
                            DynamicObject log = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),
                                    usernumber, username, FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName() + memgerInfo, appId);
                            logs.add(log);
                        }
                    }
                    //2、原有用户去掉当前用户，剩余即为取消的旧权限
                    Map<String, List<String>> currentMap = getCurrentMap();
                    // The full current list is needed here because userIdsNew has already lost the
                    // users it shares with the old list.
                    List<String> userIdsNewTemp = currentMap.get(modelId);
                    userIdsOld.removeAll(userIdsNewTemp);
                    // 取消的旧权限 userIdsOld
                    if (userIdsOld.size() > 0) {
                        // distinct removes the repeats that the database re-read appends to
                        // snapshot lists.
                        userIdsOld = userIdsOld.stream().distinct().collect(Collectors.toList());
                        for (String delt : userIdsOld) {
                            LinkedHashMap<String, String> userItems = mapOldUser.get(delt);
                            String userNumber = userItems.get(NUMBER);
                            String userName = userItems.get(NAME);
                            DynamicObject log = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),
                                    userNumber, userName, FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName() + memgerInfo, appId);
                            logs.add(log);
                        }
                    }
                } else {
                    // 新分配体系数据，新操作自动看作新增权限
                    for (String dadd : userIdsNew) {
                        DynamicObject user = newUsersMap.get(dadd);
                        String usernumber = user.getString(NUMBER);
                        String username = user.getString(NAME);
                        DynamicObject log = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId), usernumber, username, FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName() + memgerInfo, appId);
                        logs.add(log);
                    }
                }

            }
        }
        // 原分配中已不在当前分配里的体系
        oldModels.removeAll(newModels);
        //取消分配的体系数据
        if (oldModels.size() > 0) {
            for (String oldModel : oldModels) {
                List<String> userIds = mapOld.get(oldModel);
                for (String userid : userIds) {
                    LinkedHashMap<String, String> userItems = mapOldUser.get(userid);
                    String userNumber = userItems.get(NUMBER);
                    String userName = userItems.get(NAME);
                    DynamicObject log = FunctionPermLogHelper.newRolePermLog(Long.parseLong(oldModel),
                            userNumber, userName, FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName() + memgerInfo, appId);
                    logs.add(log);
                }
            }
        }
        // Logs are inserted only when some exist and no empty-model flag was set. After a
        // successful insert the snapshot is rebuilt, so the next save compares against this state;
        // a failed insert is logged and the old snapshot is kept.
        if (logs.size() > 0 && getPageCache().get(isHavNotTrue) == null) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
                clearPermCache();
                setPermCache();
            } catch (KDException e) {
                log.error(e);
            }
        }
        // The flag is cleared on every save, so it affects only the current one.
        getPageCache().remove(isHavNotTrue);
    }
}
