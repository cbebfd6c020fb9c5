/*
 * Extends the platform's user and user-group tree list for this application's permission page. It
 * hides a fixed set of toolbar buttons, lets copy-permission through only when exactly one user
 * row is ticked, and turns the clear-permission button into a chain of confirmations. On the final
 * confirmation it first collects each user's model ids, then deletes the users' permission rows in
 * one transaction limited to the subclass's dimension types and clears the permission cache. It
 * writes an operation log, and only on success prunes the users from model admin entries and calls
 * the saveLog hook. Subclasses supply getDimType, getDeleteAdminRecordFilter and saveLog, which
 * may build on addLog.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.plugin.UserGroupTreeListPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <p>
 * 用户/用户组分配插件
 * <p>
 */

public abstract class CommonUserGroupTreeListPlugin extends UserGroupTreeListPlugin {

    /**
     * Key of the user list control; every row selection read in this plugin comes from this
     * control.
     */
    protected static final String USER_LIST = "billlistap";
    private static final String BARITEM_CLEARPERM = "btn_clearperm";
    private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
    /**
     * Callback id of the final, irreversible clear confirmation; only a Yes on this dialog deletes
     * anything.
     */
    private static final String CONFIRMCALLBACK_CLEARPERM = "confirmCallBack_clearPerm";
    /**
     * Callback id of the extra confirmation shown when several users are ticked; a Yes on it opens
     * the final clear dialog.
     */
    private static final String CONFIRM_CLEAR = "confirm_clearPerm_one";
    protected static final String BTN_CLEARCACHE = "btn_clearcache";
    private static final String TBL_SUB_DISABLE = "tblsubdisable";
    private static final String TBL_SUB_ENABLE = "tblsubenable";
    private static final String BTN_DIRECT_DIS_FUN = "btn_directdisfun";

    /**
     * Copy-permission button; beforeItemClick handles this key itself instead of passing it to the
     * parent.
     */
    protected static final String BTN_COPYPERM = "btn_copyperm";
    private static final String BTN_ASSIGN_BIZROLE = "btn_assign_bizrole";// 业务角色分配
    private static final String BTN_CLEARPERM = "btn_clearperm";
    private static final String BTN_USER_MANAGE = "usermanage";
    private static final String TBLSUBDISABLE = "tblsubdisable";
    private static final String TBLSUBSCRIBERENABLE = "tblsubscriberenable";
    private static final String BTN_UNLOCK = "btn_unlock";
    private static final String BTN_RESETPWD = "btn_resetpwd";
    private static final String BTN_PWDSTRATEGY = "btn_pwdstrategy";
    /**
     * The two assignment buttons below are shown or hidden by a global parameter and hidden again
     * inside the data-integration app.
     */
    protected static final String BTN_USRGRPASSIGNUSER = "btn_usrgrpassignuser";
    protected static final String BTN_USERASSIGNUSRGRP = "btn_userassignusrgrp";

    private static final Log logger = LogFactory.getLog(UserGroupTreeListPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after the parent has bound data, so these items end up hidden whatever the parent
        // set for them.
        this.getView().setVisible(Boolean.FALSE, TBLSUBDISABLE, TBL_SUB_ENABLE, BTN_DIRECT_DIS_FUN, BTN_ASSIGN_BIZROLE,
                BTN_CLEARPERM, BTN_USER_MANAGE, TBLSUBDISABLE, TBLSUBSCRIBERENABLE, BTN_UNLOCK, BTN_RESETPWD,
                BTN_PWDSTRATEGY, BTN_COPYPERM);

        // 参数为否：显示按钮；参数为是：隐藏按钮
        this.getView().setVisible(!ConfigServiceHelper.getGlobalBoolParam("isPHideUserGroupButton"),
                BTN_USERASSIGNUSRGRP, BTN_USRGRPASSIGNUSER);// 用户组关联用户/用户关联用户组
        // A form opened without an app id gets an empty string here, so the comparison below runs
        // on a non-null value.
        String appId = (this.getView().getFormShowParameter().getAppId() == null) ? "" : this.getView().getFormShowParameter().getAppId();
        // Runs after the global-parameter step, so in this app the assignment buttons stay hidden
        // even when the parameter would show them.
        if (ApplicationTypeEnum.DI.appnum.equalsIgnoreCase(appId)) {
            // 数据集成应用下隐藏分配相关按钮
            this.getView().setVisible(Boolean.FALSE, BTN_USRGRPASSIGNUSER, BTN_USERASSIGNUSRGRP, BTN_ASSIGN_BIZROLE, "btn_allocprem");
        }

    }

    /**
     * Only delegates to the parent; it is kept as a place where subclasses can narrow the list
     * filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Every item except copy-permission goes through the parent's checks; copy-permission
        // never reaches them.
        if (!BTN_COPYPERM.equals(itemKey)) {
            super.beforeItemClick(evt);
        } else {
            BillList billList = this.getView().getControl(USER_LIST);
            ListSelectedRowCollection listSelectRows = billList.getSelectedRows();
            // Cancelling stops the click, so only a selection of exactly one row lets
            // copy-permission go on.
            if (listSelectRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "BcmUserGroupTreeListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                evt.setCancel(true);
            } else if (listSelectRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一个用户。", "BcmUserGroupTreeListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        BillList billList = this.getView().getControl(USER_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Both sides are compared ignoring case, so any casing of the clear-permission key
        // matches.
        if (BTN_CLEARPERM.equalsIgnoreCase(itemkey.toLowerCase(Locale.ENGLISH))) {
            if (rows == null || rows.isEmpty()) {
                // With nothing selected, a tip stays for 2500 ms and no dialog opens.
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BcmUserGroupTreeListPlugin_0", "fi-bcm-formplugin", new Object[0]), 2500);
                return;
            }
            // With several users, two dialogs appear in turn; for example, three ticked rows need
            // this OK and then the final OK. One user goes straight to the final dialog.
            if (rows.size() > 1) {
                this.getView().showConfirm(
                        ResManager.loadKDString("确定清除多个用户的数据权限吗？", "BcmUserGroupTreeListPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CLEAR));
                return;
            }
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM);
            this.getView().showConfirm(
                    ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？", "BcmUserGroupTreeListPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, callBackListener);
        } else {
            // All other toolbar items, copy-permission included, get the parent's click handling.
            super.itemClick(evt);
        }
    }

    /**
     * Opens formId with the first selected row as paramUserId. The form's own custom params are
     * added after it, so an existing paramUserId among them wins, and the dimension defaults to
     * DIM_ORG only when absent. With no selection the form opens with no params.
     */
    protected void showForm(ListSelectedRowCollection rows, String formId, ShowType showType) {
        Map<String, Object> params = new HashMap<>(1 << 4);
        if (rows != null && rows.size() > 0) {
            String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
            params.put("paramUserId", userId);
            Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
            params.putAll(originalCustParams);
            if (originalCustParams.get("FormShowParam_dimension") == null) {
                params.put("FormShowParam_dimension", "DIM_ORG");
            }
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParams(params);
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        this.getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            // A Yes here only chains to the final dialog; any other answer ends the flow without
            // changes.
            case CONFIRM_CLEAR:
                if (event.getResult() == MessageBoxResult.Yes) {
                    ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM);
                    this.getView().showConfirm(
                            ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？", "BcmUserGroupTreeListPlugin_2", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, callBackListener);
                }
                break;
            // Deleting a user group is left wholly to the parent's confirmation handling.
            case CONFIRMCALLBACK_DELUSERGROUP:
                super.confirmCallBack(event);
                break;
            case CONFIRMCALLBACK_CLEARPERM:
                if (event.getResult() == MessageBoxResult.Yes) {
                    // The selection is read again here, so the rows cleared are the ones ticked
                    // when the final dialog closes.
                    BillList billList = (BillList) this.getControl(USER_LIST);
                    if (billList == null) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BcmUserGroupTreeListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows == null || selectedRows.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BcmUserGroupTreeListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> userIDs = new ArrayList<>(1);
                    for (ListSelectedRow selectedRow : selectedRows) {
                        // Each row's text form must be a numeric id; a non-numeric value would
                        // throw here before anything is deleted.
                        userIDs.add(Long.valueOf(selectedRow.toString()));
                    }
                    // Only the first row's name and id go into the permission log messages below,
                    // even when several users are cleared.
                    String name = selectedRows.get(0).getName();
                    Long userId = Long.valueOf(selectedRows.get(0).toString());
                    StringBuilder errorInfo = new StringBuilder();
                    // Model ids are read before the deletion, because the deletion removes the
                    // permission rows this query reads.
                    Map<Long, Set<Long>> modelIdInfo = getUseModelIds(userIDs, "DIM_BCM_MODEL", "bcm_model");
                    boolean isSuccess = deleteAppUserPermission(userIDs, errorInfo);
                    // The operation log is written for both outcomes, with the description chosen
                    // by the result.
                    OperationLogUtil.writeOperationLog(getClearPermOpName(), getClearPermDesc(isSuccess), null,
                            "bcm_usergroupuser");
                    // Admin-record pruning and the subclass log run only after a successful
                    // delete.
                    if (isSuccess) {
                        // 清除管理员表中的记录
                        deleteAdminRecord(userIDs);
                        // 记录日志
                        saveLog(modelIdInfo, selectedRows);
                        getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "BcmUserGroupTreeListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                        PermFormCommonUtil.addLog(getClearPermOpName(), String.format(ResManager.loadKDString("成功清除用户“%1$s”(id为“%2$s”)所有的权限配置。", "BcmUserGroupTreeListPlugin_5", "fi-bcm-formplugin", new Object[0]), name, userId), "perm_userperm");
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("执行失败。", "BcmUserGroupTreeListPlugin_6", "fi-bcm-formplugin", new Object[0]));
                        // The failure log carries the exception messages gathered by
                        // deleteAppUserPermission.
                        logger.error(new StringBuilder("清除缓存执行失败：").append(errorInfo).toString());
                        PermFormCommonUtil.addLog(ResManager.loadKDString("清除权限", "BcmUserGroupTreeListPlugin_4", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("清除用户%1$s(id = %2$s) 所有权限配置失败。", "BcmUserGroupTreeListPlugin_9", "fi-bcm-formplugin", new Object[0]), name, userId), "perm_userperm");
                    }
                }
                break;
        }
    }

    /**
     * 获得删除清除管理员记录的条件
     *
     * @param userIds 用户id列表
     * @return 过滤条件
     */
    protected QFilter[] getDeleteAdminRecordFilter(List<Long> userIds) {
        // The base version returns null; subclasses override it to pick the model permission
        // records to prune.
        return null;
    }

    /**
     * 清除管理员表中的记录
     *
     * @param userIds 用户id列表
     */
    protected void deleteAdminRecord(List<Long> userIds) {
        QFilter[] qf = getDeleteAdminRecordFilter(userIds);
        // All fields of bcm_modelperm are loaded, so each record is saved back complete after its
        // entries change.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_modelperm", String.join(",", EntityMetadataCache.getDataEntityType("bcm_modelperm").getAllFields().keySet()), qf);
        for (DynamicObject dynamicObject : load) {
            // A record without entries is skipped but is still part of the array saved below.
            DynamicObjectCollection permEntrys = dynamicObject.getDynamicObjectCollection("modelpermentry");
            if (CollectionUtils.isEmpty(permEntrys)) {
                continue;
            }
            StringBuilder userName = new StringBuilder();
            final Iterator<DynamicObject> iterator = permEntrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject e = iterator.next();
                DynamicObject user = e.getDynamicObject("eusers");
                // Entries of the given users are removed through the iterator, so the collection
                // is not changed during a for-each; the names of the remaining users are joined
                // for the summary.
                if (userIds.contains(user.getLong("id"))) {
                    iterator.remove();
                } else {
                    userName.append(user.getString("name")).append('、');
                }
            }
            // Drops the trailing separator that the loop appends after the last name.
            if (userName.length() > 0) {
                userName.replace(userName.length() - 1, userName.length(), "");
            }

            // Summaries over 50 characters are cut; for example, a 60-character list is stored as
            // its first 45 characters plus "...", 48 in all. Up to 50 are stored whole.
            if (userName.toString().length() > 50) {
                dynamicObject.set("username", userName.substring(0, 45) + "...");
            } else {
                dynamicObject.set("username", userName.toString());
            }
        }
        // Saves every loaded record in one call.
        SaveServiceHelper.save(load);
    }

    /**
     * 获得业务操作名称
     *
     * @return 名称
     */
    private String getClearPermOpName() {
        return ResManager.loadKDString("清除权限", "BcmUserGroupTreeListPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 获得业务操作描述
     *
     * @param success 是否成功
     * @return 名称
     */
    private String getClearPermDesc(boolean success) {
        if (success)
            return ResManager.loadKDString("清除成功", "BcmUserGroupTreeListPlugin_10", "fi-bcm-formplugin", new Object[0]);
        return ResManager.loadKDString("清除失败", "BcmUserGroupTreeListPlugin_11", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 清除权限后记录日志
     */
    protected void saveLog(Map<Long, Set<Long>> modelIdInfo, ListSelectedRowCollection selectedRows) {
        // 留给子类实现
    }

    /**
     * 清除权限后记录日志
     */
    protected void addLog(ListSelectedRowCollection selectedRows, Map<Long, Set<Long>> modelIdInfo) {
        // The form's app id is stamped on every log row.
        String bizappId = this.getView().getFormShowParameter().getAppId();
        List<DynamicObject> logs = new ArrayList<>(1 << 4);
        // One log row is built per user and model; for example, a user mapped to models {A, B}
        // yields two rows, and a user missing from the map yields none.
        for (ListSelectedRow selectedRow : selectedRows) {
            String userName = selectedRow.getName();
            String userNumber = selectedRow.getNumber();
            Long uId = Long.valueOf(selectedRow.toString());
            Set<Long> modelids = modelIdInfo.get(uId);
            if (modelids != null) {
                for (Long modelid : modelids) {
                    logs.add(FunctionPermLogHelper.newFunctionPermLog(modelid, userNumber, userName, "", "", "",
                            ResManager.loadKDString("清除权限", "BcmUserGroupTreeListPlugin_4", "fi-bcm-formplugin", new Object[0]), bizappId));
                }
            }
        }
        // An insert failure is logged and swallowed, so it never changes the outcome the caller
        // shows.
        try {
            FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
        } catch (Exception e) {
            logger.error(this.getClass().getName() + ":功能权限日志日添加失败");
        }
    }

    /**
     * 维度集合 用于校验模型
     *
     * @return 维度类型列表
     */
    protected abstract List<String> getDimType();

    /**
     * 删除指定用户权限
     *
     * @param ids       用户id列表
     * @param errorInfo 错误信息
     * @return 是否成功
     */
    public boolean deleteAppUserPermission(List<Long> ids, StringBuilder errorInfo) {
        // A null or empty list counts as success and skips both the deletes and the cache clear.
        if (ids == null || ids.isEmpty()) {
            return true;
        }

        // A local builder keeps the appends below from failing, but the caller does not see what
        // is written to it.
        if (errorInfo == null) {
            errorInfo = new StringBuilder();
        }

        logger.info("deleteUserPermission -- userID : " + ids);
        boolean result = true;

        // One user filter is shared by every delete below.
        QFilter userFilter = new QFilter("user", "in", ids);
        // All deletes share one required transaction; any exception marks it for rollback, so none
        // of these deletes are committed.
        try (TXHandle h = TX.required()) {// 开启事务
            try {
                // 按维度类型限定删除范围
                QFilter dimTypeFilter = new QFilter("dimtype", "in", getDimType());

                // The dimension-type filter limits each delete to the subclass's types.
                DeleteServiceHelper.delete("perm_userperm", new QFilter[]{userFilter, dimTypeFilter});
                DeleteServiceHelper.delete("perm_userrole", new QFilter[]{userFilter, dimTypeFilter});
                // Business-role rows are deleted by user alone, across every dimension type.
                DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{userFilter});
                DeleteServiceHelper.delete("perm_disfunperm", new QFilter[]{userFilter, dimTypeFilter});
                DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{userFilter, dimTypeFilter});
                DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{userFilter, dimTypeFilter});
            } catch (Exception e) {
                h.markRollback();
                logger.error("删除指定用户权限异常", e);
                result = false;
                errorInfo.append(e.getMessage());
            }
        }
        // 用户/用户组权限清理完成后,清理缓存
        clearAllCache();

        // The result reflects only the deletes; the cache is cleared in both cases and its outcome
        // is ignored.
        return result;
    }

    /**
     * 清理权限缓存
     */
    private boolean clearAllCache() {
        // Returns true when the cache clears and false after logging any exception.
        try {
            CacheMrg.clearAllCache();
            return true;
        } catch (Exception e) {
            logger.error("PermissionServiceImpl-clearAllCache-清理权限缓存出错: " + e.getMessage());
        }
        return false;
    }

    /**
     * 根据用户获得上设置权限的模型
     *
     * @param userIds
     * @param dimType    维度
     * @param entityName 关联扩展维度实体编码
     * @return {user:[model...]}
     */
    protected Map<Long, Set<Long>> getUseModelIds(Collection<Long> userIds, String dimType, String entityName) {
        Map<Long, Set<Long>> modelInfo = new HashMap<>(1 << 4);
        // In both queried tables the "org" column is read as the model id.
        String selectField = "org,user";
        QFBuilder qfBuilder = new QFBuilder();
        // User permissions are matched on dimType, while the role and disabled-function queries
        // below use entityName as their dimension type.
        qfBuilder.add(new QFilter("user", "in", userIds));
        qfBuilder.add(new QFilter("dimtype", "=", dimType));
        QFBuilder qfBuilderForRole = new QFBuilder();
        qfBuilderForRole.add(new QFilter("user", "in", userIds));
        qfBuilderForRole.add(new QFilter("dimtype", "=", entityName));
        DynamicObjectCollection modelIds = new DynamicObjectCollection();
        // Rows of all three queries are merged into one collection before grouping.
        DynamicObjectCollection permUserPerm = QueryServiceHelper.query("perm_userperm", selectField, qfBuilder.toArray());
        if (permUserPerm != null) {
            modelIds.addAll(permUserPerm);
        }
        DynamicObjectCollection permUserRole = QueryServiceHelper.query("perm_userrole", selectField, qfBuilderForRole.toArray());
        if (permUserRole != null) {
            modelIds.addAll(permUserRole);
        }
        DynamicObjectCollection permDisfunPerm = QueryServiceHelper.query("perm_disfunperm", selectField, qfBuilderForRole.toArray());
        if (permDisfunPerm != null) {
            modelIds.addAll(QueryServiceHelper.query("perm_disfunperm", selectField, qfBuilderForRole.toArray()));
        }
        // Groups model ids per user; a set collapses duplicates, so rows (u1,m1), (u1,m1), (u1,m2)
        // give {u1: [m1, m2]}.
        for (DynamicObject model : modelIds) {
            Long userId = model.getLong("user");
            Long modelId = model.getLong("org");
            // Null or zero user or model ids are skipped, so such rows never create an entry.
            if (userId != null && userId != 0L && modelId != null && modelId != 0) {
                if (modelInfo.get(userId) == null) {
                    Set<Long> modelList = new HashSet<>(1 << 4);
                    modelList.add(modelId);
                    modelInfo.put(userId, modelList);
                } else {
                    Set<Long> modelList = modelInfo.get(userId);
                    modelList.add(modelId);
                }
            }

        }

        // Users without any qualifying row are absent from the map, so callers get null for them.
        return modelInfo;
    }
}
