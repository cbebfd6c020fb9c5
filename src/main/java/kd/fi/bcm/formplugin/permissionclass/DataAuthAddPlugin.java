/*
 * Assigns permission classes to users and user groups within one model and saves each new pairing
 * as a bcm_auth_info record. Toolbar items open hidden basedata pickers, and closedCallBack copies
 * the picked users, groups and classes into the userentry and authentry grids. The OK button pairs
 * every valid user row with every class row and skips pairs already stored for the same model
 * scope. It batch saves the rest, writes permission logs outside the FIDM and FAR apps, and closes
 * the form. The model scope is the fidmmodel custom parameter for FIDM and FAR apps and the model
 * parameter otherwise.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDMLServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.GrantPermUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据权限分配新增界面插件
 *
 */
public class DataAuthAddPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String USERENTRY = "userentry";
    public static final String AUTHENTRY = "authentry";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String SHOWNUMBER = "shownumber";
    public static final String BTN_OK = "btn_ok";
    public static final String MODEL = "model";
    public static final String FIDMMODEL = "fidmmodel";
    public static final String MODELTYPE = "fidmmodeltype";
    public static final String APP = "app";
    /**
     * Key of the authentry column that holds the permission class id; it becomes authclass on
     * saved records and is the duplicate key when rows are added.
     */
    private static final String MID = "mid";

    private static final String USERS = "users";
    private static final String USERS_ID = "users.id";
    private static final String USERTYPE = "usertype";
    /**
     * EUSERS holds the chosen user or group object, and ETYPE holds its entity name (bos_user or
     * bos_usergroup), which is saved as usertype.
     */
    private static final String EUSERS = "eusers";
    private static final String ETYPE = "etype";
    private static final String DATA_AUTH = "data_auth";
    private static final String AUTHCLASS = "authclass";
    private static final String AUTHCLASS_ID = "authclass.id";
    private static final String NUMBER = "number";
    private static final String REMARK = "remark";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The three hidden basedata fields get this plugin as their F7 listener, so beforeF7Select can
     * attach close callbacks and filters before each picker opens.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "addusergroup", "adduser", "deluser",
                "selectauth", "delauth");
        this.addClickListeners(BTN_OK);

        BasedataEdit user = this.getControl("baseuser");
        user.addBeforeF7SelectListener(this);

        BasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);

        BasedataEdit auth = this.getControl("baseauth");
        auth.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The picker fields stay hidden because they are opened only through click() from the
        // toolbar items, and their results go into the grids rather than the fields.
        this.getView().setVisible(false, new String[]{"baseauth"});
        this.getView().setVisible(false, new String[]{"mid"});
        this.getView().setVisible(false, new String[]{"baseuser"});
        this.getView().setVisible(false, new String[]{"baseusergroup"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // 保存
                saveData();
                break;
            default:
                break;
        }
    }

    /**
     * The add items open a picker by clicking its hidden field, and the picked rows arrive later
     * in closedCallBack; the delete items remove the selected grid rows, or show a tip when none
     * are selected.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "addusergroup":
                MulBasedataEdit userGroup = this.getControl("baseusergroup");
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = this.getControl("baseuser");
                user.click();
                break;
            case "deluser":
                EntryGrid userentry = this.getView().getControl("userentry");
                int[] selectRows = userentry.getSelectRows();

                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                            "DataAuthAddPlugin_3", "fi-bcm-formplugin",
                            new Object[0]));
                } else {
                    this.getModel().deleteEntryRows(USERENTRY, selectRows);
                }

                break;
            case "selectauth":
                MulBasedataEdit auth = this.getControl("baseauth");
                auth.click();
                break;
            case "delauth":
                EntryGrid authentry = this.getView().getControl("authentry");
                int[] select = authentry.getSelectRows();
                if (select.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                            "DataAuthAddPlugin_3", "fi-bcm-formplugin",
                            new Object[0]));
                } else {
                    this.getModel().deleteEntryRows(AUTHENTRY, select);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Validates both grids, queries pairs already assigned for these users and classes, builds
     * records only for new pairs, then saves and logs them; the form closes only when no
     * KDException is thrown.
     */
    private void saveData() {
        List<DynamicObject> userList = this.getEntrySelectedAndResultList(USERENTRY);
        List<DynamicObject> authList = this.getEntrySelectedAndResultList(AUTHENTRY);
        if (userList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的用户组/用户。",
                    "DataAuthAddPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (authList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的权限类。",
                    "DataAuthAddPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 查询之前的分配
        String selectFields = "users,authclass,usertype,authclass.number";
        QFBuilder authInfoFilter = new QFBuilder();
        // The filter scope must match the model field set in buildApprovalAuthority, or stored
        // pairs would not be found as duplicates.
        if (isFIDMorFAR()) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
            authInfoFilter.add(new QFilter("fidmmodel", "=", modelId));
            authInfoFilter.add(new QFilter("authclass.app", "=", this.getView().getFormShowParameter().getAppId()));
        } else {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
            authInfoFilter.add(new QFilter("model", "=", modelId));
        }
        // User rows with no object or an id of 0 are left out of the filter, the same rule
        // buildApprovalAuthority uses to skip them.
        authInfoFilter.and(USERS_ID, "in", userList.stream()
                .filter(u -> Objects.nonNull(u.getDynamicObject(EUSERS)) && !Objects.equals(u.getDynamicObject(EUSERS).getLong(ID), 0L))
                .map(u -> u.getDynamicObject(EUSERS).getLong(ID)).collect(Collectors.toSet()));
        authInfoFilter.and(
                AUTHCLASS_ID, "in", authList.stream().map(a -> a.getLong(MID)).collect(Collectors.toSet()));
        DynamicObjectCollection authorizedFromDB = QueryServiceHelper.query(
                "bcm_auth_info", selectFields, authInfoFilter.toArray());
        // Each stored pair becomes a key of user id, class id and user type joined by S_SPLIT; for
        // user 101 of type bos_user and class 7 the key is 101, 7 and bos_user with the separator
        // between them, and it must be built the same way as the key checked in
        // buildApprovalAuthority.
        Set<String> dataAuthRepeatKey = authorizedFromDB
                .stream()
                .map(d -> String.join(SystemSeparatorChar.S_SPLIT.toString(), d.getString(USERS), d.getString(AUTHCLASS),
                        d.getString(USERTYPE))).collect(Collectors.toSet());
        List<DynamicObject> authorityList = buildApprovalAuthority(userList, authList, dataAuthRepeatKey);

        try {
            // Records are saved before any log is built, so a KDException from saving skips the
            // logs, shows the message and keeps the form open.
            BcmDMLServiceHelper.batchSave(authorityList);
            HashMap<Long, String> users = new HashMap<>(userList.size());
            HashMap<Long, String> auths = new HashMap<>(authList.size());
            // These maps translate saved ids back to numbers for the log text; users are keyed by
            // the eusers id and classes by the MID column.
            for (DynamicObject user : userList) {
                users.put(user.getLong("eusers.id"), user.getString("eusers.number"));
            }
            for (DynamicObject member : authList) {
                auths.put(member.getLong(MID), member.getString(NUMBER));
            }

            // Logs are written only outside the FIDM and FAR apps, one per saved record, so pairs
            // skipped as duplicates are not logged.
            if (!isFIDMorFAR()) {
                String bizAppId = getBizAppId();
                ArrayList<DynamicObject> logs = new ArrayList<>(authList.size());
                for (DynamicObject dynamicObject : authorityList) {
                    // The authclass of a saved record is the MID of its class row, so this returns
                    // the number shown in the grid.
                    String permClassNumber = auths.get(dynamicObject.getLong(AUTHCLASS));
                    DynamicObject log = DataPermLogHelper.newDataPermControlLog(dynamicObject.getLong(MODEL), "3", permClassNumber,
                            DataPermLogMultiLangEnum.DataPerm_AddNew.getOperateName(),
                            users.get(dynamicObject.getLong(USERS)), dynamicObject.getString("username"), bizAppId);
                    logs.add(log);
                }
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            }
        } catch (KDException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        this.getView().close();
    }

    /**
     * 构建权限分配信息
     *
     * @param userList          用户列表
     * @param authList          权限类列表
     * @param dataAuthRepeatKey 已分配列表
     * @return 构建后的权限分配信息
     */
    private List<DynamicObject> buildApprovalAuthority(List<DynamicObject> userList, List<DynamicObject> authList, Set<String> dataAuthRepeatKey) {
        // Every valid user row is paired with every class row; with 2 users, 3 classes and 1
        // stored pair, 5 records are returned, and an empty list is returned when every pair
        // exists.
        List<DynamicObject> authorityList =
                Lists.newArrayListWithCapacity(userList.size());
        for (DynamicObject user : userList) {
            DynamicObject userEt = user.getDynamicObject(EUSERS);
            // Rows whose user object is missing or has primary key 0 yield no records.
            if (Objects.isNull(userEt) || Objects.equals(userEt.getPkValue(), 0L)) {
                continue;
            }
            for (DynamicObject auth : authList) {
                // The key is built from the row's pk, MID and etype in the same order as the keys
                // from the query in saveData, so only pairs not yet stored are created.
                if (!dataAuthRepeatKey.contains(String.join(SystemSeparatorChar.S_SPLIT.toString(),
                        user.getDynamicObject(EUSERS).getPkValue().toString(), auth.getString(MID), user.getString(ETYPE)))) {
                    DynamicObject approvalauthority = BusinessDataServiceHelper.newDynamicObject("bcm_auth_info");
                    approvalauthority.set(USERS, user.getDynamicObject(EUSERS).getPkValue());
                    approvalauthority.set(USERTYPE, user.getString(ETYPE));
                    approvalauthority.set("username", user.getDynamicObject(EUSERS).getString(NAME));
                    approvalauthority.set(AUTHCLASS, auth.getLong(MID));
                    // The model field is chosen by app in the same way as the duplicate query
                    // filter, so saved records fall in the scope that query reads.
                    if (isFIDMorFAR()) {
                        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
                        approvalauthority.set(FIDMMODEL, modelId);
                    } else {
                        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
                        approvalauthority.set("model", modelId);
                    }
                    // data_auth is copied from the class row, where setDataEntry sets it to 1 when
                    // the row is added.
                    approvalauthority.set(DATA_AUTH, auth.getInt(DATA_AUTH));
                    authorityList.add(approvalauthority);
                }
            }
        }
        return authorityList;
    }


    /**
     * Returns every row of the entry, not only the selected ones, so all listed users and classes
     * take part in saving.
     */
    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {

        return this.getModel().getEntryEntity(entityid);
    }

    /**
     * Users and groups go to their pickers without the base handling and get a close callback
     * named after the field, so closedCallBack knows which grid to fill. The class picker is
     * limited to the current model scope before it opens.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();

        if (!"baseuser".equals(name) && !"baseusergroup".equals(name)) {
            super.beforeF7Select(evt);
        }
        if ("baseuser".equals(name) || "baseusergroup".equals(name)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, name);
            evt.getFormShowParameter().setCloseCallBack(closeCallBack);
            evt.getFormShowParameter().setHasRight(true);
            evt.getFormShowParameter().setCustomParam("ismergerows", Boolean.TRUE);
            // The global parameter P006 is passed to the user picker as isOrgBaseAdmin.
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
        }
        if ("baseauth".equals(name)) {
            List<QFilter> afList = Lists.newArrayListWithExpectedSize(10);
            if (isFIDMorFAR()) {
                QFilter qFilter = new QFilter("fidmmodel", "=", Long.valueOf(this.getView().getFormShowParameter().getCustomParam(FIDMMODEL).toString()));
                QFilter appFilter = new QFilter("app", "=", this.getView().getFormShowParameter().getAppId());
                afList.add(qFilter);
                afList.add(appFilter);
            } else {
                QFilter qFilter = new QFilter("model", "=", Long.valueOf(this.getView().getFormShowParameter().getCustomParam(MODEL).toString()));

                // When the isPEnableGrantPerm parameter is on and the current user is not admin of
                // the model, only classes returned by GrantPermUtil are offered; an empty set adds
                // the filter 1 != 1, which matches no rows, so the picker lists nothing.
                if (ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")
                        && !PermissionServiceImpl.getInstance(LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model").toString())).isAdmin()) {
                    Set<Long> permClass;
                    permClass = GrantPermUtil.getPermClass(Long.valueOf(this.getView().getFormShowParameter().getCustomParam("model").toString()));
                    if (CollectionUtils.isNotEmpty(permClass)) {
                        afList.add(new QFilter("id", "in", permClass));
                    } else {
                        afList.add(new QFilter("1", "!=", 1));
                    }
                }
                // The model filter is added in every non-FIDM/FAR case, whether or not the grant
                // filter was added.
                afList.add(qFilter);
            }
            evt.setCustomQFilters(afList);
            CloseCallBack closeCallBack = new CloseCallBack(this, name);
            evt.getFormShowParameter().setCloseCallBack(closeCallBack);
            evt.getFormShowParameter().setHasRight(true);
        }

    }

    /**
     * The action id is the field name given to CloseCallBack in beforeF7Select. Users and groups
     * both go into userentry, where etype tells them apart.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "baseuser":
                //用户
                setDataEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_user", USERENTRY);
                break;
            case "baseusergroup":
                //用户组
                setDataEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_usergroup", USERENTRY);
                break;
            case "baseauth":
                //权限类
                setDataEntry((ListSelectedRowCollection) evt.getReturnData(), "bcm_permissionclass", AUTHENTRY);
                break;
            default:
                break;
        }
    }


    /**
     * A null result means the picker returned nothing, so the grid is left unchanged.
     */
    private void setDataEntry(ListSelectedRowCollection return_data, String baseType, String dataType) {
        if (return_data == null) {
            return;
        }
        IDataModel model = getModel();
        EntryGrid entryGrid = (EntryGrid) this.getControl(dataType);
        int[] selectRows = entryGrid.getSelectRows();
        // Ids already in the grid, used below so that picking the same user, group or class again
        // adds no second row.
        ArrayList<Object> oids = this.getOldDisNumbers(dataType);
        Set<Integer> listRows = new HashSet<>(return_data.size());
        boolean isUserEntry = Objects.equals(dataType, USERENTRY);
        // For the class grid, number and remark for all picked ids come from one query keyed by
        // class id; the user grid needs no lookup, so it gets an empty map.
        Map<Long, Pair<String, String>> permClassIdWithNumberName = isUserEntry
                ? new HashMap<>(1)
                : QueryServiceHelper.query("bcm_permissionclass", "id,number,remark",
                        new QFBuilder(ID, "in",
                                return_data.stream().map(p -> ConvertUtil.convertObjToLong(p.getPrimaryKeyValue())).collect(Collectors.toList())).toArray())
                .stream().collect(Collectors.toMap(p -> p.getLong(ID), p -> Pair.onePair(p.getString(NUMBER), p.getString(REMARK))));

        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(dataType);
        for (ListSelectedRow row : return_data) {
            // Only picked rows whose primary key equals no id already in the grid are added.
            if (!oids.contains(row.getPrimaryKeyValue())) {
                DynamicObject dynamicObject = entryEntity.addNew();
                if (isUserEntry) {
                    // A user row stores the picked entity name and a new object of that type that
                    // holds only the picked id and name, which is enough for saveData to read id,
                    // number and name.
                    dynamicObject.set(ETYPE, baseType);
                    DynamicObject user = BusinessDataServiceHelper.newDynamicObject(baseType);
                    user.set(ID, row.getPrimaryKeyValue());
                    user.set(NAME, row.getName());
                    dynamicObject.set(EUSERS, user);
                } else {
                    Pair<String, String> permClassNumberName = permClassIdWithNumberName.get(ConvertUtil.convertObjToLong(row.getPrimaryKeyValue()));
                    dynamicObject.set(NUMBER, permClassNumberName.p1);
                    dynamicObject.set(REMARK, permClassNumberName.p2);
                    // New class rows default data_auth to 1, the value later copied onto saved
                    // records.
                    dynamicObject.set(DATA_AUTH, 1);
                    dynamicObject.set(MID, row.getPrimaryKeyValue());
                }
                // Right after addNew the new row is last, so its index is size minus 1; these
                // indexes are selected after the refresh.
                listRows.add(entryEntity.size() - 1);
            }
        }
        // The grid is refreshed before rows are selected so the new indexes exist in the view.
        this.getView().updateView(dataType);
        setDefaultSelectRows(entryGrid, listRows, selectRows);
    }

    /**
     * For userentry, collects the pk of each row's user or group and skips rows whose object is
     * null or has pk 0; for authentry, collects each MID as a Long.
     */
    private ArrayList<Object> getOldDisNumbers(String dataType) {
        ArrayList<Object> ids = Lists.newArrayListWithExpectedSize(10);
        this.getModel().getDataEntity(true).getDynamicObjectCollection(dataType).forEach(p -> {
            if (USERENTRY.equals(dataType)) {
                DynamicObject eusers = p.getDynamicObject(EUSERS);
                if (Objects.nonNull(eusers) && !Objects.equals(eusers.getPkValue(), 0L)) {
                    ids.add(eusers.getPkValue());
                }
            } else {
                ids.add(p.getLong(MID));
            }
        });
        return ids;
    }

    /**
     * Selects the union of the previous selection and the new row indexes; for a prior selection
     * of row 0 and new rows 3 and 4, rows 0, 3 and 4 are selected. The focus row is the first
     * index in HashSet iteration order.
     */
    private void setDefaultSelectRows(EntryGrid entryGrid, Set<Integer> listRows, int[] selectRows) {
        for (int selectRow : selectRows) {
            listRows.add(selectRow);
        }
        // When nothing was selected and nothing was added, the selection is left untouched and no
        // empty array reaches selectRows.
        if (listRows.size() == 0) {
            return;
        }
        int[] rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }
        entryGrid.selectRows(rows, rows[0]);
    }

    /**
     * Returns epm_model when the modeltype custom parameter is exactly "2", and bcm_model for any
     * other value, including null.
     */
    private String getModelEntity() {
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
        if ("2".equals(modeltype)) {
            return "epm_model";
        } else {
            return "bcm_model";
        }
    }


    /**
     * 应用是否是FIDM 或者 FAR
     *
     * @return 应用是否是FIDM 或者 FAR
     */
    private boolean isFIDMorFAR() {
        // The app id comes from the form's show parameters, so the result stays the same for one
        // form; it is still read again on each call.
        String appId = this.getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId)
                || Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
    }

}
