/*
 * Backs the role user and model screen. It cancels deleting model rows or users when the operator
 * lacks rights to an affected model, limits the models offered to those the operator may manage,
 * and writes assign and unassign permission logs on save. A snapshot of each user's model ids and
 * number/name is kept as JSON in the page cache. It is taken after data binding and taken again
 * when the role changes, with a flag set when a user shows no model rows. Saving compares the grid
 * with that snapshot, and when the flag is set it adds rows from t_perm_userrole to the old lists.
 * After a successful log insert the snapshot is retaken, so the next save compares against the
 * state just saved.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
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
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 角色用户管理--体系界面
 */
public class RoleUserOrgPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RoleUserOrgPlugin.class);
    /**
     * Page cache key of the snapshot JSON that maps each user id to the list of model ids it had.
     */
    private final String OldUserAndModelCache = "oldUserAndModelMapCache";
    /**
     * Page cache key of the snapshot JSON that maps each user id to its number and name; it is
     * used to label unassign logs for users no longer in the grid.
     */
    private final String OldUserMapCache = "oldUserMapCache";
    /**
     * Page cache key of the JSON set of user ids whose model list was not empty when the snapshot
     * was taken.
     */
    private final String HavOldUserAndOrgSetCache = "havOldOrgAndUserSetCache";
    private final String MODEL_ID = "org_id_temp";
    private final String USER_LIST = "userlist";
    private final String ORG_LIST = "orglist";
    private final String SAVE = "bar_save";
    private final String NUMBER = "number";
    private final String NAME = "name";
    private final String USER_ID = "user.id";
    /**
     * Page cache flag set to "1" during a save when a user in the grid has no models; it blocks
     * the log insert and is removed at the end of every save.
     */
    private final String isHavNotTrue = "isHavNotTrue";
    /**
     * Page cache flag: "1" when the snapshot found a user with an empty model list, otherwise "0";
     * RolePermUtils.isLatesVersion reads it.
     */
    private final String isLatesVersion = "isLatesVersion";
    private final String ORG = "orglist_visiable";

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        addClickListeners(SAVE);
        EntryGrid eg = (EntryGrid)this.getControl(USER_LIST);
        eg.addRowClickListener(this);

        // The user and model toolbars need their own listeners so that beforeItemClick sees their
        // user_del and org_del items.
        this.itemClickListeners();
    }

    private void itemClickListeners() {
        Toolbar userToolBar = (Toolbar) this.<Control>getControl("toolbar_user");
        userToolBar.addItemClickListener(this);
        Toolbar orgToolBar = (Toolbar) this.<Control>getControl("toolbar_org");
        orgToolBar.addItemClickListener(this);

    }
    /**
     * 供体系权限的删除和用户权限删除用
     * 若用户或者体系无权限无法删除
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (Objects.equals("org_del", itemKey)) {
            EntryGrid eg = (EntryGrid) this.getControl(ORG);
            int[] selectRows = eg.getSelectRows();
            // An empty selection is not null, so it just loops zero times and lets the delete go
            // ahead.
            if (Objects.isNull(selectRows)){
                return;
            }
            Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
            for (int selectRow : selectRows){
                DynamicObject orgRow = this.getModel()
                        .getEntryRowEntity(ORG, selectRow);
                if (!Objects.isNull(orgRow)){
                    long modelId = orgRow.getLong("org_id_temp_visiable");
                    // The first selected row whose model is outside the operator's set cancels the
                    // whole delete. A model id that no longer exists in bcm_model is passed over,
                    // so it never blocks.
                    if (!models.contains(modelId)){
                        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "shownumber,name",
                                new QFilter[]{new QFilter("id", "=", modelId)});
                        if (!Objects.isNull(model)){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("无【%1$s】【%2$s】体系管理权限。","RoleOrgUserPlugin_1","fi-bcm-formplugin",new Object[0]), model.getString("shownumber"),
                                    model.getString(NAME)));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
        // An org_del click that was not cancelled also returns here, because only user_del
        // continues.
        if (!Objects.equals("user_del", itemKey)) {
            return;
        }
        EntryGrid eg = (EntryGrid) this.getControl(USER_LIST);
        int[] selectRows = eg.getSelectRows();
        if (Objects.isNull(selectRows)){
            return;
        }
        // Maps selected user ids to display names, which are used only in the tip when a delete is
        // refused.
        Map<Long,String> userMaps = Maps.newHashMapWithExpectedSize(selectRows.length);

        for (int selectRow : selectRows){
           DynamicObject userRow = this.getModel()
                    .getEntryRowEntity(USER_LIST, selectRow);
            if (!Objects.isNull(userRow)){
                long userId = userRow.getLong("user_id_temp");
                userMaps.put(userId, userRow.getLocaleString("user.name").getLocaleValue());
            }
        }
        String roleId = (((DynamicObject) this.getModel()
                .getValue("role_number")).getString("id"));
        // 查询需要删除的权限
        QFilter[] qFilters = new QFBuilder("role", "=", roleId)
                .and("user", "in",userMaps.keySet())
                .and("dimtype", "=", "bcm_model").toArray();
        DynamicObjectCollection permUserRole = QueryServiceHelper.query("perm_userrole", "user,org", qFilters);
        if (CollectionUtils.isEmpty(permUserRole)){
            return;
        }
        // The org column is read through the property taken from the first row's entity type,
        // which all rows of the query share.
        IDataEntityProperty dataEntityProperty = permUserRole.get(0)
                .getDataEntityType().getProperties().get("org");
        // 求用户对应的体系
        Map<Long, List<DynamicObject>> userRoles = permUserRole.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("user")));
        // 该操作人可管理的体系
        Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
        // 获取每个用户对应的体系
        for (Map.Entry<Long, List<DynamicObject>> userEntry: userRoles.entrySet()){
            List<DynamicObject> roleRows = userEntry.getValue();
            for (DynamicObject roleRow : roleRows){
                long orgId = roleRow.getLong(dataEntityProperty);
                // Stops at the first assignment outside the operator's set whose model still
                // exists. For example, user A holding models 1 and 9, where the operator manages
                // only 1, cancels with a tip naming A and model 9.
                if (!models.contains(orgId)){

                    DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "shownumber,name",
                            new QFilter[]{new QFilter("id", "=", orgId)});;
                    if (Objects.isNull(model)){
                        continue;
                    }
                    String userName = userMaps.get(userEntry.getKey());
                    getView().showTipNotification(String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】无体系管理权限。","RoleOrgUserPlugin_2","fi-bcm-formplugin",new Object[0]),
                            userName,model.getString("shownumber"), model.getString(NAME)));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //过滤体系
        QFilter filter=new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
        this.getPageCache().put("CustomQFilter_DimObjIds",filter.toSerializedString());
        this.getPageCache().put("FormShowParam_CtrlType_Name", ResManager.loadKDString("体系", "DataCollectedNewPlugin_11", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setPermCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("role_number".equals(e.getProperty().getName())) {

            // The snapshot is only built while its key is absent, so it must be removed first or
            // the previous role's data would remain.
            this.clearPermCache();

            this.setPermCache();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (SAVE.equals(evt.getItemKey())) {
            this.writePermLogs();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        //select rows
        int[] selectedRows = ((EntryGrid) this.getView().getControl(USER_LIST)).getEntryState().getSelectedRows();
        EntryGrid source = (EntryGrid) evt.getSource();
        String entryKey = source.getEntryKey();
        if (USER_LIST.equals(entryKey)) {
            for(int selectedRow : selectedRows){
                RolePermUtils.isInitHavOrgOrUserFlag(selectedRow, getView(), USER_LIST, USER_ID, OldUserMapCache, HavOldUserAndOrgSetCache);
            }
        }
    }

    private void clearPermCache() {
        this.getPageCache().remove(OldUserAndModelCache);
        this.getPageCache().remove(OldUserMapCache);
        this.getPageCache().remove(HavOldUserAndOrgSetCache);

        // Clearing resets the version flag to "0", and setPermCache sets it again from the grid it
        // reads.
        this.getPageCache().put(isLatesVersion, "0");

    }

    private void setPermCache() {
        //旧版本缓存
        this.getPageCache().put(isLatesVersion, "0");

        // The snapshot is kept until cleared, so repeated binding does not overwrite the baseline
        // that a save compares against.
        if (this.getPageCache().get(OldUserAndModelCache) == null) {
            Map<String, Map<String, String>> initUsersMapCache = new HashMap<>(12);
            Map<String, List<String>> initModelAndUserMapCache = new HashMap<>(12);
            Set<String> havLoadOrgsSet = new HashSet<>(12);
            this.getModel().getEntryEntity(USER_LIST).stream().forEach(v -> {
                String userId = v.getString(USER_ID);
                Map<String, String> user = new HashMap<>(2);
                user.put(NUMBER, v.getString("user.number"));
                user.put(NAME, v.getString("user.name"));
                initUsersMapCache.put(userId, user);

                DynamicObjectCollection dt = ((DynamicObjectCollection) v.get(ORG_LIST));
                ArrayList<String> models = new ArrayList<>(dt.size());
                for (DynamicObject d : dt) {
                    models.add(d.getString(MODEL_ID));
                }
                initModelAndUserMapCache.put(userId, models);

                // A user with no rows turns the flag on and is left out of the set, so
                // writePermLogs later skips that user when the flag is on.
                if (models.size() == 0) {
                    this.getPageCache().put(isLatesVersion, "1");
                }else {
                    havLoadOrgsSet.add(userId);
                }
            });
            this.getPageCache().put(OldUserAndModelCache, SerializationUtils.toJsonString(initModelAndUserMapCache));
            this.getPageCache().put(OldUserMapCache, SerializationUtils.toJsonString(initUsersMapCache));
            this.getPageCache().put(HavOldUserAndOrgSetCache, SerializationUtils.toJsonString(havLoadOrgsSet));
        }
    }

    /**
     * 获取对应用户的体系
     */
    private void getSelectRowOrgUsers(Set<String> userIds, Map<String, List<String>> userOrgMapCache){
        DynamicObject role = (DynamicObject)this.getModel().getValue("role_number");
        String roleId = ((String) role.getPkValue());
        String sql = "SELECT t1.fuserid,t1.forgid from t_perm_userrole t1 where t1.froleid = ? and t1.fuserid in ("
                + RolePermUtils.getPlaceholder(userIds) + ")";
        Object[] params = {roleId};
        DB.query(DBRoute.base, sql, params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String orgId = rs.getString("forgid");
                    String userId = rs.getString("fuserid");
                    List<String> orgList = userOrgMapCache.get(userId);
                    orgList.add(orgId);
                    userOrgMapCache.put(userId, orgList);
                }
                return null;
            }
        });
    }

    /**
     * Rebuilds user id to model ids straight from the grid. writePermLogs needs it because its own
     * new lists have already been cut down by removeAll when the removed models are worked out.
     */
    private Map<String, List<String>> getCurrentMap() {
        Map<String, List<String>> map = new HashMap<>();
        this.getModel().getEntryEntity(USER_LIST).stream().forEach(v -> {
            String userId = v.getString(USER_ID);
            DynamicObjectCollection dt = ((DynamicObjectCollection) v.get(ORG_LIST));
            ArrayList<String> models = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                models.add(d.getString(MODEL_ID));
            }
            map.put(userId, models);
        });
        return map;
    }

    private void writePermLogs() {
        //角色编码、角色名称
        DynamicObject roleObj = (DynamicObject)this.getModel().getValue("role_number");
        String roleNumber = roleObj.getString(NUMBER);
        String roleName = roleObj.getString(NAME);
        String memberInfo = "("+roleNumber+"/"+roleName+")";
        //appId
        String appId = this.getView().getFormShowParameter().getAppId();
        //当前单据用户/体系信息
        Map<String, Map<String, String>> newUsersMap = new HashMap<>();
        Map<String, List<String>> mapNew = new HashMap<>();
        this.getModel().getEntryEntity(USER_LIST).stream().forEach(v -> {
            String userId = v.getString(USER_ID);
            Map<String, String> user = new HashMap<>(2);
            user.put(NUMBER, v.getString("user.number"));
            user.put(NAME, v.getString("user.name"));
            newUsersMap.put(userId, user);

            DynamicObjectCollection dt = ((DynamicObjectCollection) v.get(ORG_LIST));
            ArrayList<String> models = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                models.add(d.getString(MODEL_ID));
            }
            mapNew.put(userId, models);
        });

        String oldOrgLists = this.getPageCache().get(OldUserAndModelCache);
        // The old lists are read fresh from JSON on each save, so the removeAll calls below change
        // only this copy and not the cached snapshot.
        Map<String, List<String>> mapOld = SerializationUtils.fromJsonString(oldOrgLists, Map.class);
        boolean latesVersion = RolePermUtils.isLatesVersion(getView(), isLatesVersion);
        Set<String> oldHavOrgSet = new HashSet<>(12);
        // With the flag on, the old lists of users that had models are topped up from the database
        // before the comparison.
        if (latesVersion) {
            String havOldOrg = this.getPageCache().get(HavOldUserAndOrgSetCache);
            oldHavOrgSet = SerializationUtils.fromJsonString(havOldOrg, Set.class);
            getSelectRowOrgUsers(oldHavOrgSet, mapOld);
        }

        String oldUserLists = this.getPageCache().get(OldUserMapCache);
        Map<String, Map<String, String>> mapOldUser = SerializationUtils.fromJsonString(oldUserLists, Map.class);

        Set<String> oldUserIds = mapOld.keySet();
        Set<String> newUserIds = mapNew.keySet();

        Set<java.util.Map.Entry<String, List<String>>> entrySet = mapNew.entrySet();

        List<DynamicObject> logs = new ArrayList<>();
        if (mapNew.size() > 0) {
            for (Map.Entry<String, List<String>> entry : entrySet) {
                String userId = entry.getKey();

                // With the flag on, a user who was in the snapshot with no models is not compared
                // at all and produces no logs.
                if (latesVersion && oldUserIds.contains(userId)) {
                    if(!oldHavOrgSet.contains(userId)){
                        continue;
                    }
                }

                List<String> modelIdsNew = entry.getValue();
                //移除当前用户删除了体系的提示
                if (modelIdsNew.size() == 0) {
                    this.getPageCache().put(isHavNotTrue, "1");
                    break;
                }
                //根据用户取出用户信息
                Map<String, String> user = newUsersMap.get(userId);
                String usernumber = user.get(NUMBER);
                String username = user.get(NAME);

                //根据用户取出旧数据的模型列表
                if (oldUserIds.contains(userId)) {
                    //当前用户/体系信息 - 旧版本中相同用户的体系信息 = 新增的体系
                    List<String> modelIdsOld = mapOld.get(userId);
                    // Added models are new minus old. For example, old [1,2] and new [2,3] leave
                    // [3], which gives one assign log for model 3.
                    modelIdsNew.removeAll(modelIdsOld);

                    if (modelIdsNew.size() > 0) {
                        //插入数据的模型Id
                        for (String modelId : modelIdsNew) {
                            DynamicObject permLog = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),usernumber, username,
                                    FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName()+memberInfo, appId);
                            logs.add(permLog);
                        }
                    }

                    //用户旧数据 - 用户当前界面数据 = （被移除的体系）
                    Map<String, List<String>> currentMap = getCurrentMap();
                    List<String> currentModels = currentMap.get(userId);
                    // Removed models are old minus current. With the same example, old [1,2] minus
                    // [2,3] leaves [1], which gives one unassign log for model 1.
                    modelIdsOld.removeAll(currentModels);
                    if (modelIdsOld.size() > 0) {
                        for (String modelId : modelIdsOld) {
                            DynamicObject permLog = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId), usernumber, username,
                                    FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName()+memberInfo, appId);
                            logs.add(permLog);
                        }
                    }
                } else {
                    // A user missing from the snapshot is new to the role, so every model in its
                    // list is logged as assigned.
                    for (String modelId : modelIdsNew) {
                        DynamicObject permLog = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId), usernumber, username,
                                FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName()+memberInfo, appId);
                        logs.add(permLog);
                    }
                }
            }
        }

        // oldUserIds is mapOld's key view, so this drops the kept users from mapOld and leaves
        // only the users taken out of the grid. Each of their old models is logged as unassigned.
        oldUserIds.removeAll(newUserIds);
        if (oldUserIds.size() > 0) {
            for (String oldUserId : oldUserIds) {
                Map<String, String> user = mapOldUser.get(oldUserId);
                String usernumber = user.get(NUMBER);
                String username = user.get(NAME);

                List<String> oldModels = mapOld.get(oldUserId);
                for (String modelId : oldModels) {
                    DynamicObject permLog = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId), usernumber, username,
                            FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName()+memberInfo, appId);
                    logs.add(permLog);
                }
            }
        }
        // Logs are inserted only if some change was found and no user with no models stopped the
        // save.
        if (logs.size() > 0 && this.getPageCache().get(isHavNotTrue) == null) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);

                //保存成功后，清除缓存中旧的用户/体系信息
                this.clearPermCache();
                //重新添加用户/体系、用户
                this.setPermCache();
            } catch (KDException e) {
                log.error(e);
            }
        }
        // The flag is removed whatever the outcome, so one blocked save does not block the next.
        this.getPageCache().remove(isHavNotTrue);
    }

}
