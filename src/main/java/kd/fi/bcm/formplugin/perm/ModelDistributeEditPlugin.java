/*
 * Edits the administrator entry of a model permission bill and, on save, turns the change in that
 * entry into role grants and revocations. afterBindData snapshots the entry's user and user-group
 * ids into the page cache under "old" and requests an edit lock. afterDoOperation reads the
 * snapshot back after a successful save and compares it with the current entry: removed users lose
 * the admin role, removed groups lose their perm_usrgrprole rows, and added ones gain them.
 * beforeDoOperation refuses saves that would empty the entry or that the current user may not make
 * for the model. beforeClosed releases the lock only when the current user holds it.
 */
package kd.fi.bcm.formplugin.perm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Registers itself as the pre-F7 listener of both picker fields, so every user or group picker it
 * opens reports back through closedCallBack.
 */
public class ModelDistributeEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    /**
     * Each row of this entry holds an etype, either bos_user or bos_usergroup, and an eusers base
     * data value whose id is the user or group id.
     */
    private static final String DISENTRY_ID = "modelpermentry";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String FIMD_MODEL = "fidmmodel";
    private static final String ETYPE = "etype";
    private static final String EUSERS = "eusers";
    private static final String BASEUSER = "baseuser";
    private static final String BOS_USER = "bos_user";
    private static final String BASE_USER_GROUP = "baseusergroup";
    private static final String PARENTFORMID = "parentFormId";
    /**
     * Page cache key for the JSON snapshot of user and group ids taken at bind time. A save only
     * syncs roles when this key is present.
     */
    private static final String OLD = "old";
    private static final String DIMTYPE = "dimtype";
    private static final String USRGRPID = "usrgrpid";
    private static final String ROLE = "role";
    private static final String DIMID = "dimid";
    /**
     * Each row of this entity links one user group to one admin role for a dimid and dimtype.
     * Group admins are written here directly, while user admins go through
     * PermissionServiceHelper.
     */
    private static final String PERM_USRGRPROLE = "perm_usrgrprole";

    @Override
    public void initialize() {
        super.initialize();
        addListener();
    }

    /**
     * Listens for toolbar clicks on "advcontoolbarap" and for the F7 pickers of both user fields,
     * so beforeF7Select can attach a close callback to each picker.
     */
    private void addListener() {
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit baseuser = this.getControl(BASEUSER);
        baseuser.addBeforeF7SelectListener(this);
        BasedataEdit baseusergroup = this.getControl(BASE_USER_GROUP);
        baseusergroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the custom parameter "model" of the opening view. It is only
        // applied to newly created data.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        this.getModel().setValue(MODEL, modelid);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 界面加锁
        Pair<Set<Long>, Set<Long>> omids = getAllUserId();
        this.getPageCache().put(OLD, SerializationUtils.toJsonString(omids));
        String billId = String.valueOf(this.getModel().getValue("id"));
        // The model name is fetched only to fill the lock notification below.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_modelperm", "model.name", new QFilter("id", "=", Long.valueOf(billId)).toArray());
        String modelName = dy.getString("model.name");
        // request returns false when the lock is not granted. A tip is shown for 3000 ms only when
        // another user holds the lock, and the view stays open either way.
        boolean re = MutexServiceHelper.request(billId, "bcm_modelperm", OpItemEnum.BTN_EDIT.getName());
        if (!re) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(billId, "bcm_modelperm", OpItemEnum.BTN_EDIT.getName());
            if (lockInfo != null && !RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。", "ModelDistributeEditPlugin_6", FI_BCM_FORMPLUGIN), modelName, UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))), 3000);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // "adduser" and "addusergroup" open pickers by clicking the multi-select fields. The
        // chosen rows come back through closedCallBack, keyed by the field name.
        switch (key) {
            case "delentry": //删除按钮
                this.deleteEntryRow(DISENTRY_ID);
                break;
            case "adduser":
                MulBasedataEdit user = this.getControl(BASEUSER);
                user.click();
                break;
            case "addusergroup":
                MulBasedataEdit userGroup = this.getControl(BASE_USER_GROUP);
                userGroup.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All checks below apply only to the Save operation.
        if (args.getSource() instanceof Save) {
            int entryRowCount = this.getModel().getEntryRowCount(DISENTRY_ID);
            // An empty entry would revoke every administrator, so the save is cancelled and the
            // model is marked unchanged.
            if (entryRowCount <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不能移除所有权限。", "ModelDistributeEditPlugin_0",
                                FI_BCM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                this.getModel().setDataChanged(Boolean.FALSE);
                return;
            }
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            // FIDM and FAR read the model from the fidmmodel field and check dimension-model admin
            // rights. Every other app reads the model field and checks the model list for the
            // parent form.
            boolean isdiscFarApp = Objects.equals(ApplicationTypeEnum.FIDM, application) || Objects.equals(ApplicationTypeEnum.FAR, application);
            if (!isdiscFarApp) {
                DynamicObject moelobj = (DynamicObject) this.getModel().getValue(MODEL);
                Long modelId = moelobj.getLong("id");
                // 根据上级页面取
                String billFormId = "";
                if (this.getView() != null && this.getView().getFormShowParameter()
                        .getCustomParams().containsKey(PARENTFORMID)) {
                    billFormId = (String) this.getView().getFormShowParameter().getCustomParam(PARENTFORMID);
                }

                // Holds the models the current user administers for this parent form and app. The
                // save is refused when the bill's model is not among them.
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId, application);
                if (!modelIds.contains(modelId)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("当前用户不是%s的体系管理员，不可指定该体系的管理员。",
                                    "ModelDistributeEditPlugin_1", FI_BCM_FORMPLUGIN), moelobj.getString("name")));
                    args.setCancel(true);
                    return;
                }
            } else {
                // 校验当前用户是否是维度体系的管理员
                DynamicObject moelobj = (DynamicObject) this.getModel().getValue(FIMD_MODEL);
                Long modelId = moelobj.getLong("id");
                if (!MemberPermHelper.isDiscModelAdmin(modelId, getBizAppId())) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("当前用户不是%s的体系管理员，不可指定该体系的管理员。",
                                    "ModelDistributeEditPlugin_1", FI_BCM_FORMPLUGIN), moelobj.getString("name")));
                    args.setCancel(true);
                }
            }


        }
    }

    /**
     * Deletes the selected rows of the given entry and then clears the grid's entry state. With
     * nothing selected it shows a tip instead.
     */
    private void deleteEntryRow(String entryId) {
        EntryGrid eg = this.getControl(entryId);
        int[] rows = eg.getSelectRows();

        if (rows.length > 0) {
            this.getModel().deleteEntryRows(entryId, rows);
            eg.clearEntryState();
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择操作数据行。", "ModelDistributeEditPlugin_4", FI_BCM_FORMPLUGIN,
                            new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The return data is null when the picker was closed without a selection, and the method
        // then does nothing.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        if (rows == null) return;
        // Ids already in the entry, so that picking an existing user or group again adds no second
        // row.
        ArrayList<Object> oids = getOldDisIds();
        String actionId = evt.getActionId();
        // The action id is the property name set as the callback id in beforeF7Select, so
        // "baseuser" adds bos_user rows and "baseusergroup" adds bos_usergroup rows.
        switch (actionId) {
            case BASEUSER:
                setData2Entry(rows, oids, BOS_USER);
                break;
            case BASE_USER_GROUP:
                setData2Entry(rows, oids, "bos_usergroup");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billId = String.valueOf(this.getModel().getValue("id"));
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(billId, "bcm_modelperm", OpItemEnum.BTN_EDIT.getName());
        // Releases the lock only when the current user holds it, so closing a view opened while
        // someone else holds the lock leaves their lock in place.
        if (lockInfo != null && RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
            MutexServiceHelper.release(billId, "bcm_modelperm", OpItemEnum.BTN_EDIT.getName());
        }
    }


    /**
     * Appends one entry row per selected primary key not found in oids, setting the row type to
     * baseType. Rows whose key is already in oids are skipped.
     */
    private void setData2Entry(ListSelectedRowCollection rows, ArrayList<Object> oids, String baseType) {
        rows.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(DISENTRY_ID);
                this.getModel().setValue(ETYPE, baseType, rowIndex);
                this.getModel().setValue(EUSERS, p.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        // Collects the eusers primary key of every row, users and groups alike, into one list.
        this.getModel().getEntryEntity(DISENTRY_ID).forEach(p -> ids.add(p.getDynamicObject(EUSERS).getPkValue()));
        return ids;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The callback id is the property name ("baseuser" or "baseusergroup"), which
        // closedCallBack switches on to pick the row type.
        CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());

        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        evt.getFormShowParameter().setHasRight(true);
        String name = evt.getProperty().getName();
        boolean isUserF7 = Objects.equals(BASEUSER, name) || Objects.equals(BASE_USER_GROUP, name);
        if (isUserF7) {
            // Both user pickers receive ismergerows = true. They also receive the global P006
            // switch as isOrgBaseAdmin, read again each time a picker opens.
            evt.getFormShowParameter().setCustomParam("ismergerows", Boolean.TRUE);
            // 记录P006开关值
            Boolean option = ConfigServiceHelper.getGlobalBoolParam("P006");
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", option);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Row deletion needs no role sync and no closing of the view.
        if ("deleteentry".equals(e.getOperateKey())) {
            return;
        }
        // Role sync runs only for a successful save that has a bind-time snapshot.
        if ("save".equals(e.getOperateKey()) && issuccess) {
            if (this.getPageCache().get(OLD) != null) {
                ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
                String modelId;
                String permType;
                // FIDM and FAR use perm type fidm_model with the app of the view. Every other app
                // resolves its app from the model itself and uses DIM_BCM_MODEL.
                boolean isdiscFarApp = Objects.equals(app, ApplicationTypeEnum.FIDM) || Objects.equals(app, ApplicationTypeEnum.FAR);
                if (isdiscFarApp) {
                    modelId = ((DynamicObject) this.getModel().getValue(FIMD_MODEL)).getString("id");
                    permType = "fidm_model";
                } else {
                    modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getString("id");
                    app = ModelServiceHelper.getModelApp(Long.parseLong(modelId));
                    permType = "DIM_BCM_MODEL";
                }
                long modelIdL = ConvertUtil.convertStrToLong(modelId);
                // Each user in the role calls below maps to this one-element list, so grants and
                // revocations touch only this model.
                List<Long> modelIdLong = Lists.newArrayList(modelIdL);
                Pair<Set<Long>, Set<Long>> newids = getAllUserId();
                ObjectMapper mapper = new ObjectMapper();
                TypeFactory typeFactory = mapper.getTypeFactory();
                // Builds the type Pair<List<Long>, List<Long>> so the cached snapshot is read back
                // with Long lists that removeAll below can shrink.
                JavaType javaType =
                        typeFactory.constructParametricType(
                                Pair.class,
                                typeFactory.constructParametricType(List.class, Long.class),
                                typeFactory.constructParametricType(List.class, Long.class));
                Pair<List<Long>, List<Long>> omids = null;
                try {
                    omids = mapper.readValue(this.getPageCache().get(OLD), javaType);
                } catch (JsonProcessingException ex) {
                    log.error(ex.getMessage());
                }
                // Holds a copy of the old user ids taken before removeAll, so the add step can
                // skip users who were already administrators.
                Set<Long> usrOdCp = null;
                // Worked example: old users {1,2} and new users {2,3}. Old minus new leaves {1},
                // whose admin role is revoked (last argument false). Later, new minus the copy
                // {1,2} leaves {3}, which is granted the role.
                if (CollectionUtils.isNotEmpty(omids.p1)) {
                    usrOdCp = Sets.newHashSet(omids.p1);
                    if (CollectionUtils.isNotEmpty(newids.p1)) {
                        omids.p1.removeAll(newids.p1);
                    }
                    // 角色删除处理
                    PermissionServiceHelper.roleAssignUserOrg(BcmFunPermissionHelper.APP2ADMINROLEID.get(app), omids.p1
                            .stream().collect(Collectors.toMap(Function.identity(), t -> modelIdLong)), null, false);
                    // CM应用同时删除rpt应用管理员的角色
                    if (Objects.equals(ApplicationTypeEnum.CM, app)) {
                        // For CM, each removed user also loses the RPT admin role.
                        PermissionServiceHelper.roleAssignUserOrg(
                                BcmFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.RPT),
                                omids.p1.stream().collect(Collectors.toMap(Function.identity(), t -> modelIdLong)),
                                null, false);
                    }
                }
                // usrgrp删除处理
                Set<Long> usrGrpOdCp = Sets.newHashSet(omids.p2);
                // The snapshot's group list is copied before removeAll, as for users. This role id
                // is the admin role of the resolved app.
                String roleId = BcmFunPermissionHelper.APP2ADMINROLEID.get(app);
                // Groups that were in the snapshot but are gone from the entry have their
                // perm_usrgrprole rows deleted, filtered by this model id, the admin role, the
                // group ids and the perm type. For CM the filter also names the RPT admin role.
                if (CollectionUtils.isNotEmpty(omids.p2)) {
                    if (CollectionUtils.isNotEmpty(newids.p2)) {
                        omids.p2.removeAll(newids.p2);
                    }
                    QFBuilder del = new QFBuilder(DIMID, "=", modelIdL);
                    del.and(ROLE, "=", roleId);
                    if (Objects.equals(ApplicationTypeEnum.CM, app)) {
                        del.or(ROLE, "=", BcmFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.RPT));
                    }
                    del.and(USRGRPID, "in", omids.p2);
                    del.and(DIMTYPE, "=", permType);
                    DeleteServiceHelper.delete(PERM_USRGRPROLE, del.toArray());
                }
                // EPM apps hand the model id and the full current id pair to the EPM permission
                // service instead of granting roles here.
                if (AppUtil.isEpmAppId(getBizAppId())) {
                    DispatchServiceHelper.invokeBizService("epm", "eb",
                            "EPMPermissionService", "addEPMPermByUsers", new Object[]{modelId, newids});
                } else {
                    // 角色添加处理
                    if (CollectionUtils.isNotEmpty(newids.p1)) {
                        //去除在原来的用户信息中存在的用户ID
                        if (CollectionUtils.isNotEmpty(usrOdCp)) {
                            // Leaves only users that were not administrators before, as in the
                            // example above.
                            newids.p1.removeAll(usrOdCp);
                        }
                        // The last argument true grants the role, scoped by permType, to the newly
                        // added users for this model.
                        PermissionServiceHelper.roleAssignUserOrg(BcmFunPermissionHelper.APP2ADMINROLEID.get(app), permType,
                                newids.p1.stream()
                                        .collect(Collectors.toMap(Function.identity(), t -> modelIdLong)),
                                null, true);
                        // CM应用同时新增rpt应用管理员的角色
                        if (Objects.equals(ApplicationTypeEnum.CM, app)) {
                            // For CM, new users also receive the RPT admin role.
                            PermissionServiceHelper.roleAssignUserOrg(
                                    BcmFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.RPT), permType,
                                    newids.p1.stream().collect(Collectors.toMap(Function.identity(), t -> modelIdLong)),
                                    null, true);
                        }
                    }
                    // 校验前端传过来的值是否已经在数据库中存在，如果已经存在，需要去除。并且去除老数据中用户组信息。才是新增的数据。
                    if (CollectionUtils.isNotEmpty(newids.p2)) {
                        // Removes groups that were in the snapshot, leaving only groups added in
                        // this edit.
                        if (CollectionUtils.isNotEmpty(usrGrpOdCp)) {
                            newids.p2.removeAll(usrGrpOdCp);
                        }
                        // Also drops groups that already have any perm_usrgrprole row for this
                        // model and perm type, whatever its role. Example: snapshot {10}, entry
                        // {10,11}, stored row for 11 gives nothing to save.
                        Set<Long> uGIdDb = QueryServiceHelper
                                .query(PERM_USRGRPROLE, USRGRPID, new QFBuilder(DIMID, "=", modelIdL)
                                        .and(USRGRPID, "in", newids.p2).and(DIMTYPE, "=", permType).toArray())
                                .stream().map(t -> t.getLong(USRGRPID)).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(uGIdDb)) {
                            newids.p2.removeAll(uGIdDb);
                        }
                        // Capacity is doubled for CM because each group then gets one row for the
                        // CM admin role and one for the RPT admin role.
                        List<DynamicObject> usrGrpSaveList = Lists
                                .newArrayListWithExpectedSize(Objects.equals(app, ApplicationTypeEnum.CM) ? newids.p2.size() * 2
                                        : newids.p2.size());
                        for (Long id : newids.p2) {
                            usrGrpSaveList.add(buildUsrGrpDyObj(permType, modelIdL, id, app));
                            if (Objects.equals(app, ApplicationTypeEnum.CM)) {
                                usrGrpSaveList.add(buildUsrGrpDyObj(permType, modelIdL, id, ApplicationTypeEnum.RPT));
                            }
                        }
                        SaveServiceHelper.save(usrGrpSaveList.toArray(new DynamicObject[0]));

                    }

                }

                // 清除缓存
                RequestContext requestContext = RequestContext.get();
                // Drops the current user's limited-model entry from the thread cache and clears
                // the permission caches, so the new assignments are read afresh.
                long userId = Long.parseLong(requestContext.getUserId());
                ThreadCache.remove("limit_model_" + userId + null);
                CacheMrg.clearAllCache();
            }
        }
        // Any successful Save returns a completion message to the parent and closes the view,
        // whether or not role sync ran.
        if (issuccess && e.getSource() instanceof Save) {
            this.getView().returnDataToParent(new LocaleString(ResManager.loadKDString("分配完成。",
                    "ModelDistributeEditPlugin_5", FI_BCM_FORMPLUGIN, new Object[0])));
            this.getView().close();
        }
    }


    /**
     * Splits entry rows by etype: bos_user rows go to p1, and every other row goes to p2 as a
     * group id. An empty entry yields two empty sets.
     */
    private Pair<Set<Long>, Set<Long>> getAllUserId() {
        Set<Long> uIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> uGrIds = Sets.newHashSetWithExpectedSize(16);
        DynamicObjectCollection oldmember = (DynamicObjectCollection) this.getModel().getValue(DISENTRY_ID);
        for (DynamicObject mem : oldmember) {
            String type = mem.getString(ETYPE);
            long usid = mem.getLong(EUSERS + ".id");
            if (BOS_USER.equals(type)) {
                uIds.add(usid);
            } else {
                uGrIds.add(usid);
            }
        }
        return Pair.onePair(uIds, uGrIds);
    }

    /**
     * Builds an unsaved perm_usrgrprole row with includesub set to 0 and the admin role mapped
     * from midApp. It is called with RPT to build the second row for CM.
     */
    private DynamicObject buildUsrGrpDyObj(String permType, long dimId, long usrGrpId, ApplicationTypeEnum midApp) {
        DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject(PERM_USRGRPROLE);
        saveObj.set(DIMTYPE, permType);
        saveObj.set(DIMID, dimId);
        saveObj.set("includesub", 0);
        saveObj.set(USRGRPID, usrGrpId);
        saveObj.set(ROLE, BcmFunPermissionHelper.APP2ADMINROLEID.get(midApp));
        return saveObj;
    }
}
