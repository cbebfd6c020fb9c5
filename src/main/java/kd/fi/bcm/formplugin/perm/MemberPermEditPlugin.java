/*
 * Lets a user grant member permissions by pairing entries from a user/user-group grid with entries
 * from a member grid for one chosen dimension, and lists the stored bcm_memberperm records in a
 * bill list filtered by the current model, dimension and grid selections. Users and groups come
 * from F7 pickers and members from a modal multi-member selector; each picker returns through
 * closedCallBack, which appends only entries not already in the grid. Distributing saves the cross
 * product of selected users and members minus records already stored; un-distributing deletes
 * selected list rows; both check grant rights first, clear the dimension's permission cache and
 * write data-permission logs. State is shared through the page cache: KEY_MODEL_ID, dimvalue (the
 * selected dimension's dseq), listDimension (the Base64-serialized dimension arrays), membertype
 * and ischange. setDimensionCombo must run before getDimDataByValue is used, because the latter
 * reads listDimension.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 功能说明：成员控制分配
 */
public class MemberPermEditPlugin extends AbstractMemberPermEditPlugin implements BeforeF7SelectListener {
    /**
     * Control keys: the user entry grid, the member entry grid and the dimension combo, used both
     * to fetch controls and to read model values.
     */
    public static final String USERENTRY_ID = "userentry";
    public static final String MEMBERENTRY_ID = "memberentry";
    public static final String DIMENSIONCOMBO_ID = "dimensioncombo";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String DIMENSION = "dimension";
    private static final String MEMBER_TYPE = "membertype";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String EUSERS = "eusers";

    @Override
    public void initialize() {
        super.initialize();
        billListSort();
    }

    /**
     * Reorders the bill list columns before they are created so that the column pair matching the
     * current view combo comes first.
     */
    private void billListSort() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                String viewid = (String) MemberPermEditPlugin.this.getModel().getValue("viewcombo");
                // Compares the view value with the first three characters of the first column's
                // field key; for example, if that key starts "mem" and the view value does not,
                // columns 2 and 3 move to the front by swapping 0 with 2 and 1 with 3. This needs
                // at least four columns and a first key of three or more characters.
                if (viewid != null && !viewid.startsWith(listCol.get(0).getListFieldKey().substring(0, 3))) {
                    Collections.swap(listCol, 0, 2);
                    Collections.swap(listCol, 1, 3);
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The report toolbar item is hidden once data is bound; its handler in itemClick stays
        // registered.
        this.getView().setVisible(false, "report");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListener();
    }

    /**
     * Wires every control handler in one place: buttons go to click, toolbar items to itemClick,
     * user and group F7 fields to beforeF7Select, and row clicks in both grids re-filter the bill
     * list.
     */
    private void addListener() {
        this.addClickListeners("selectmember", "deldistribute", "details", "delmember");// 成员选择，反分配，查看详情，删除
        this.addItemClickListeners("advcontoolbarap", "toolbarap");// 增加用户，增加用户组、分配、删除用户、报表入口
        BasedataEdit user = (BasedataEdit) this.getControl("baseuser");// 加载用户（基础资料）
        user.addBeforeF7SelectListener(this);// 加载用户的下拉事件
        BasedataEdit usergroup = (BasedataEdit) this.getControl("baseusergroup");// 加载用户组(基础资料)
        usergroup.addBeforeF7SelectListener(this);// 加载用户组的下拉事件
        EntryGrid usereg = (EntryGrid) this.getControl(USERENTRY_ID);// 加载用户分录
        usereg.addRowClickListener(new RowClickEventListener() {// 用户和成员分录点击刷新单据列表
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // A row click can change which rows count as selected, and every list filter is
                // built from the grids' selected rows, so the list is refreshed on each click.
                RowClickEventListener.super.entryRowClick(evt);
                MemberPermEditPlugin.this.refreshBillList();
            }
        });
        EntryGrid memeg = (EntryGrid) this.getControl(MEMBERENTRY_ID);// 加载成员分录
        memeg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                MemberPermEditPlugin.this.refreshBillList();
            }
        });
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        // Applies the same column reordering as billListSort, keyed on the view combo value.
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                String viewid = (String) MemberPermEditPlugin.this.getModel().getValue("viewcombo");
                if (viewid != null && !viewid.startsWith(listCol.get(0).getListFieldKey().substring(0, 3))) {
                    Collections.swap(listCol, 0, 2);
                    Collections.swap(listCol, 1, 3);
                }
            }
        });
        // Each list query also gets the model, user and member filters built in addFilters.
        billList.addSetFilterListener(event -> this.addFilters(event));
    }

    /**
     * Builds a filter that always limits records to the current model and narrows by selected
     * users and members only when there are any; for example, with users 101 and 102 and member 5
     * selected it becomes model = m and users in (101, 102) and member in (5), and with nothing
     * selected it is model = m alone.
     */
    private void addFilters(SetFilterEvent event) {
        QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
        List<DynamicObject> userList = this.getEntrySelectedAndResultList(USERENTRY_ID);
        // A user reference that is null or has primary key 0 is treated as an empty row and
        // contributes no id.
        Set<Long> ids = userList.stream().filter(x -> Objects.nonNull(x.getDynamicObject(EUSERS)) && !Objects.equals(x.getDynamicObject(EUSERS).getPkValue(), 0L))
                .map(x -> (Long) x.getDynamicObject(EUSERS).getPkValue()).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(ids)) {
            qf.and(new QFilter("users", "in", ids));
        }
        List<DynamicObject> memberList = this.getEntrySelectedAndResultList(MEMBERENTRY_ID);
        Set<Long> memberIds = memberList.stream().map(x -> x.getLong("mid")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(memberIds)) {
            qf.and(new QFilter("member", "in", memberIds));
        }
        event.addCustomQFilter(qf);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a string custom parameter; null or "0" means no model was passed
        // in.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");// 页面传入的模型id
        // Models the current user may access for this application; the copy below is what the
        // fallback picks from.
        Set<Long> set = MemberPermHelper.getLimitedCompleteIsolationModelListByUser(this.getApplicationType());
        Set<Long> setCopy = new HashSet<>(set.size());
        for (Long modelid : set) {
            setCopy.add(modelid);
        }

        // Only when no model was passed and the user has accessible models is a model chosen here;
        // otherwise the passed value is kept and remembered as the user's choice.
        if ((modelId == null || modelId.equals("0")) && set.size() > 0) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
            if (Objects.isNull(modelId)) {
                modelId = "0";
            }
            Long modelID = Long.parseLong(modelId);
            // When the global grant-permission switch is on, the model can also be accepted
            // because the user holds functional rights on it; with the switch off the set stays
            // empty.
            Boolean isGrant = BooleanUtils.toBoolean(ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm"));
            Set<Long> funcAuthModel = isGrant ? BcmFunPermissionHelper.getFuncAuthModel(RequestContext.get().getCurrUserId(), "bcm_model", ModelUtil.queryApp(this.getView()),
                    this.getView().getEntityId(), "47150e89000000ac", Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue()) : (Set<Long>) Collections.EMPTY_SET;
            // A model the user is neither granted nor allowed falls back to the first accessible
            // model in the copy's iteration order, which a HashSet does not fix.
            if (!isGrant || StringUtils.isEmpty(modelId) || CollectionUtils.isEmpty(funcAuthModel) || !funcAuthModel.contains(LongUtil.toLong(modelId))) {
                if (!setCopy.contains(modelID)) {
                    modelId = String.valueOf(setCopy.iterator().next());
                }
            }
        } else {
            // 保存用户选中的模型
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
        this.getModel().setValue("model", modelId);

        // With a model, the cache is seeded and the dimension combo and list filter are built;
        // without one, the list gets the filter 1 != 1, which no row meets, so it shows nothing.
        if (StringUtils.isNotEmpty(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getPageCache().put("ischange", "true");
            setDimensionCombo();
            setDimMemberFilter();
        } else {
            BillList billlist = (BillList) this.getControl(BILL_LIST_AP);
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter1 = new QFilter("1", "!=", 1);
            filterParameter.setFilter(filter1);
            billlist.setFilterParameter(filterParameter);
        }
        // Records a view operation log each time the form opens.
        writeLog(ResManager.loadKDString("查看", "MemberPermEditPlugin_0", FI_BCM_FORMPLUGIN), ResManager.loadKDString("查看成功", "MemberPermEditPlugin_1", FI_BCM_FORMPLUGIN));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        if (!"baseuser".equals(evt.getProperty().getName()) && !"baseusergroup".equals(evt.getProperty().getName())) {
            super.beforeF7Select(evt);
        }
        // For the user and user-group pickers, the field name becomes the callback action id,
        // which is how closedCallBack tells a user selection from a group selection.
        if ("baseuser".equals(evt.getProperty().getName()) || "baseusergroup".equals(evt.getProperty().getName())) {
            CloseCallBack callBack = new CloseCallBack(this, evt.getProperty().getName());
            evt.getFormShowParameter().setCloseCallBack(callBack);
            evt.getFormShowParameter().setHasRight(true);
            evt.getFormShowParameter().setCustomParam("ismergerows", Boolean.TRUE);
            // The picker receives the global P006 flag as isOrgBaseAdmin along with ismergerows.
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        // Every button on this form needs a model; with none, the tip is shown and no action runs.
        if (this.getModel().getValue("model") == null) {
            this.getView().showTipNotification(getNoModelTip());
            return;
        }
        switch (key) {
            case "selectmember":
                showMulMemberF7View();
                break;
            case "delmember":
                deleteEntryRow("memberentry");
                break;
            case "deldistribute":
                BillList billList = (BillList) this.getControl(BILL_LIST_AP);
                ListSelectedRowCollection dels = billList.getSelectedRows();
                Object[] ids = dels.getPrimaryKeyValues();
                if (ids.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MemberPermEditPlugin_2", FI_BCM_FORMPLUGIN));
                    return;
                }

                // Loads the full records up front so that logs and cache keys can be taken from
                // them before they are deleted.
                Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bcm_memberperm", new QFilter[]{
                        new QFilter("id", "in", ids)
                });
                List<DynamicObject> logs = new ArrayList<>(dynamicObjects.size());

                // If even one selected record fails the grant check, nothing is deleted.
                if (!checkGrantPerm(ids)) {
                    this.getView().showTipNotification(getNoGrantTip());
                    return;
                }
                String bizAppId = this.getBizAppId();
                try {
                    Set<String> deleteCacheKeys = Sets.newHashSetWithExpectedSize(16);
                    for (DynamicObject dynamicObject : dynamicObjects.values()) {
                        DynamicObject permLog = DataPermLogHelper.newMemberPermLog(dynamicObject, DataPermLogMultiLangEnum.MemberPerm_DelDistribute.getOperateName(), bizAppId);
                        // One cache key per dimension; the set removes repeats, so two records of
                        // dimension 7 produce the single key bcm_memberperm_7.
                        deleteCacheKeys.add("bcm_memberperm_" + dynamicObject.getString("dimension.id"));
                        logs.add(permLog);
                    }
                    // Deletes by primary key through the list's own entity type, then clears the
                    // cached permissions of each touched dimension so later reads do not see the
                    // removed records.
                    BusinessDataServiceHelper.delete(billList.getEntityType(), ids);

                    MemberPermHelper.clearPermCache(CacheTypeEnum.CommonCache, deleteCacheKeys);

                    if (logs.size() > 0) {
                        DataPermLogHelper.batchInsertDataPermLog(logs);
                    }

                    delDistributeLog(ids.length);
                } catch (KDException e) {
                    log.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                    break;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("反分配完成。", "MemberPermEditPlugin_3", FI_BCM_FORMPLUGIN));
                // Refreshing also clears the list selection, so the deleted ids are no longer
                // selected.
                refreshBillList();
                break;
            case "details":
                showDetailsView();
                break;
            default:
                break;

        }
    }

    /**
     * Re-reads each record's dimension, member, range and custom-property flag and requires the
     * grant check to pass for every one; the first failure returns false, and an empty query
     * result returns true.
     */
    private boolean checkGrantPerm(Object[] ids) {
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_memberperm", "member,range,membertype,iscustomprop,dimension",
                new QFilter[]{
                        new QFilter("id", "in", ids)
                }
        );
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        for (DynamicObject dy : dys) {
            if (!GrantPermUtil.hasGrantPerm(modelId, dy.getLong("dimension"), dy.getLong("member"),
                    RangeEnum.getRangeByVal(dy.getInt("range")), dy.getBoolean("iscustomprop"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the un-distribute operation log with the deleted row count formatted into the
     * message; for example, 3 gives the text for three records un-distributed.
     */
    private void delDistributeLog(int delRowsNums) {
        writeLog(
                ResManager.loadKDString("反分配", "DistributionPlugin_20", FI_BCM_FORMPLUGIN),
                String.format(ResManager.loadKDString("%s条记录反分配成功。", "MemberPermEditPlugin_14", FI_BCM_FORMPLUGIN), delRowsNums)
        );
    }

    /**
     * Opens the detail view modally for the selected list rows or, when none are selected, for
     * every row of the list's current row collection.
     */
    private void showDetailsView() {
        BillList billlist = (BillList) this.getControl(BILL_LIST_AP);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_memberpermdetail_view");
        param.setCaption(ResManager.loadKDString("成员分配详情", "MemberPermEditPlugin_5", FI_BCM_FORMPLUGIN));
        Object[] ids = billlist.getSelectedRows().getPrimaryKeyValues();
        if (ids.length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        }
        // Ids are passed as a JSON string together with the cached model id and member type, the
        // three values the detail form receives.
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("membertype", this.getPageCache().get("membertype"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id tells which picker closed: user and group selections go to the user grid
        // with their base type as the row type, member selections go to the member grid, and a
        // finished import only refreshes the list.
        switch (actionId) {
            case "baseuser":
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_user");
                break;
            case "baseusergroup":
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_usergroup");
                break;
            case "selectmember":
                this.setData2MemberEntry(evt.getReturnData());
                break;
            case "importdataback":
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * Appends rows from the selector result to the member grid, skipping any whose id (at
     * newKeyIndex) and range both match an existing row's mid and range. Result rows are read by
     * position: 2 number, 3 name, 4 id, 5 range, 6 property id.
     */
    private void delRepeatDataAndWrite(DynamicObjectCollection newdoc, DynamicObjectCollection olddoc, int newKeyIndex, String oldKeyName) {
        EntryGrid eg = (EntryGrid) this.getControl(MEMBERENTRY_ID);
        int[] rows = eg.getSelectRows();
        Set<Integer> listRows = new HashSet<>();
        String dimValue = (String) this.getModel().getValue(DIMENSIONCOMBO_ID);
        String[] dimData = getDimDataByValue(dimValue);
        // Without a resolvable dimension nothing is appended, because the default permission comes
        // from the dimension.
        if (dimData == null || dimData.length < 5) {
            return;
        }
        String dimId = dimData[4];
        int dvalue = MemberPermHelper.getDefaultPermValue(Long.parseLong(dimId));
        // New rows get the opposite of the dimension's default: if the default is no permission, a
        // row is preset to read-write; for any other default it is preset to no permission.
        int permValue = dvalue == PermEnum.NOPERM.getValue() ? PermEnum.READWRITE.getValue() : PermEnum.NOPERM.getValue();
        for (DynamicObject newd : newdoc) {
            boolean flag = true;
            for (DynamicObject oldd : olddoc) {
                // The same member with a different range counts as a new row; for example, id 5
                // with range 1 is added even if the grid already has id 5 with range 2.
                if (newd.getString(newKeyIndex).equals(oldd.getString(oldKeyName))
                        && newd.getInt(5) == oldd.getInt("range")) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                int rowIndex = this.getModel().createNewEntryRow(MEMBERENTRY_ID);
                this.getModel().setValue("number", newd.get(2), rowIndex);
                this.getModel().setValue("member", newd.get(3), rowIndex);
                this.getModel().setValue("range", newd.get(5), rowIndex);
                this.getModel().setValue("mid", newd.get(4), rowIndex);
                this.getModel().setValue("proid", newd.get(6), rowIndex);
                this.getModel().setValue("permission", permValue, rowIndex);
                listRows.add(rowIndex);
            }
        }
        // Re-selects the earlier selection together with the rows just added, so they take part in
        // the next distribute and list filter.
        setDefaultSelectRows(eg, listRows, rows);
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_memberperm";
    }

    /**
     * Distributes permissions: every selected user or group is paired with every selected member,
     * pairs already stored are dropped, the rest are saved, and a cache clear, logs and a list
     * refresh follow.
     */
    private void distributeMember() {
        List<DynamicObject> userList = getEntrySelectedAndResultList(USERENTRY_ID);
        List<DynamicObject> memberList = getEntrySelectedAndResultList(MEMBERENTRY_ID);
        if (userList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的用户组/用户。", "MemberPermEditPlugin_6", FI_BCM_FORMPLUGIN));
            return;
        }
        if (memberList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的成员。", "MemberPermEditPlugin_7", FI_BCM_FORMPLUGIN));
            return;
        }

        // The grant check runs before any record is built, so a single member outside the user's
        // grant rights stops the whole distribution.
        if (!checkGrantPerm(memberList)) {
            this.getView().showTipNotification(getNoGrantTip());
            return;
        }
        List<DynamicObject> dlist = getMergeData(userList, memberList);
        BillList billList = (BillList) this.getControl(BILL_LIST_AP);
        String selectFields = "member,users,range,permission";
        // Existing records are read for the current member type only, and the comparison below is
        // done in memory.
        QFilter filter = new QFilter("membertype", "=", this.getPageCache().get("membertype"));
        DynamicObjectCollection oldoc = QueryServiceHelper.query(
                billList.getEntityId(), selectFields, new QFilter[]{filter});
        List<DynamicObject> repeatList = new ArrayList<>();
        for (DynamicObject newd : dlist) {
            for (DynamicObject oldd : oldoc) {
                // A new record is a repeat only when member, user, range and permission all match
                // as strings; the same member and user with a different permission is saved as
                // another record.
                if (oldd.getString("member").equals(newd.getString("member"))
                        && oldd.getString("users").equals(newd.getString("users"))
                        && oldd.getString("range").equals(newd.getString("range"))
                        && oldd.getString("permission").equals(newd.getString("permission"))) {
                    repeatList.add(newd);
                    break;
                }
            }
        }
        dlist.removeAll(repeatList);

        // If every pair already exists, the tip is shown and nothing is saved or logged.
        if (dlist.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选成员权限已分配完成。", "MemberPermEditPlugin_8", FI_BCM_FORMPLUGIN));
            return;
        }

        try {
            SaveServiceHelper.save(dlist.toArray(new DynamicObject[dlist.size()]));
            // Every record from getMergeData carries the same dimension id, so the first record's
            // dimension covers the cache clear and the log lookup.
            Long dimid = dlist.get(0).getLong(DIMENSION);
            MemberPermHelper.clearPermCache(CacheTypeEnum.CommonCache, Sets.newHashSet(new String[]{"bcm_memberperm_" + dimid}));
            this.getView().showSuccessNotification(ResManager.loadKDString("分配完成。", "MemberPermEditPlugin_9", FI_BCM_FORMPLUGIN));

            // 记录分配日志
            HashMap<Long, String> users = new HashMap<>(userList.size());
            HashMap<Long, DynamicObject> members = new HashMap<>(memberList.size());
            for (DynamicObject user : userList) {
                // Maps user id to user number and member id to its grid row, so each saved
                // record's log can show the number and name of its user and member.
                users.put(user.getLong("eusers.id"), user.getString("eusers.number"));
            }
            for (DynamicObject member : memberList) {
                members.put(member.getLong("mid"), member);
            }
            List<DynamicObject> logs = new ArrayList<>(dlist.size());
            if (dlist.size() > 0) {
                // Records whose member type is bcm_structofextend take their dimension number from
                // bcm_dimension_ext; all other types read bcm_dimension.
                if (!"bcm_structofextend".equals(dlist.get(0).get(MEMBER_TYPE))) {
                    DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("id", "=", dimid)});
                    String number = query.get(0).getString("number");
                    String bizAppId = this.getBizAppId();
                    for (DynamicObject d : dlist) {
                        DynamicObject appenddy = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
                        appenddy.set("dimensionnumber", number);
                        // The record's member was set from the grid's mid, so looking up members
                        // by that id finds the grid row it came from.
                        appenddy.set("membernumber", members.get(d.getLong("member")).getString("number"));
                        appenddy.set("membername", members.get(d.getLong("member")).getString("member"));
                        appenddy.set("usernumber", users.get(d.getLong("users")));
                        appenddy.set("username", d.getLocaleString("username"));
                        DynamicObject log = DataPermLogHelper.newMemberPermLog(d, appenddy, DataPermLogMultiLangEnum.MemberPerm_Distribute.getOperateName(), bizAppId);
                        logs.add(log);
                    }
                } else {
                    DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension_ext", "number", new QFilter[]{new QFilter("id", "=", dimid)});
                    String number = query.get(0).getString("number");
                    String bizAppId = this.getBizAppId();
                    for (DynamicObject d : dlist) {
                        DynamicObject appenddy = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
                        appenddy.set("dimensionnumber", number);
                        appenddy.set("membernumber", members.get(d.getLong("member")).getString("number"));
                        appenddy.set("membername", members.get(d.getLong("member")).getString("member"));
                        appenddy.set("usernumber", users.get(d.getLong("users")));
                        appenddy.set("username", d.getLocaleString("username"));
                        DynamicObject log = DataPermLogHelper.newMemberPermLog(d, appenddy, DataPermLogMultiLangEnum.MemberPerm_Distribute.getOperateName(), bizAppId);
                        logs.add(log);
                    }
                }
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            }

        } catch (KDException e) {
            MemberPermEditPlugin.log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // The operation log text is the saved record count followed by the SENDNUM label.
        writeLog(OpItemEnum.SEND.getName(), dlist.size() + OpItemEnum.SENDNUM.getName());
        refreshBillList();
    }

    /**
     * Checks each selected member row against the grant rules for the cached dimension; a
     * non-blank proid marks the row as a custom property. If the cached dimension cannot be
     * resolved, it returns false and the caller shows the no-grant tip.
     */
    private boolean checkGrantPerm(List<DynamicObject> memberList) {
        String dimValue = this.getPageCache().get("dimvalue");//获取维度下拉的值,get方法是通过key值来获取pagecache中对应的Value
        String[] dimData = getDimDataByValue(dimValue);
        if (Objects.isNull(dimData) || dimData.length < 5) {
            return Boolean.FALSE;
        }
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        Long dimId = LongUtil.toLong(dimData[4]);

        for (DynamicObject dy : memberList) {
            if (!GrantPermUtil.hasGrantPerm(modelId, dimId, dy.getLong("mid"),
                    RangeEnum.getRangeByVal(dy.getInt("range")), StringUtils.isNotBlank(dy.getString("proid")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one new bcm_memberperm record per user and member pair; for example, 2 users and 3
     * members give 6 records. Each takes user type, name and id from the user row, member, range
     * and permission from the member row, and model, member type and dimension from the cache.
     */
    private List<DynamicObject> getMergeData(List<DynamicObject> userList, List<DynamicObject> memberList) {
        String dimValue = this.getPageCache().get("dimvalue");//获取维度下拉的值,get方法是通过key值来获取pagecache中对应的Value
        String[] dimData = getDimDataByValue(dimValue);
        List<DynamicObject> dlist = new ArrayList<>();
        // An unresolvable dimension yields an empty list, which the caller reports as all
        // permissions already distributed.
        if (dimData == null || dimData.length < 5) {
            return dlist;
        }
        String baseType = dimData[2];
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String dimId = dimData[4];
        for (DynamicObject user : userList) {
            for (DynamicObject member : memberList) {
                DynamicObject menPerm = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
                menPerm.set("usertype", user.getString("etype"));
                menPerm.set("username", user.getDynamicObject(EUSERS).getLocaleString("name"));
                menPerm.set("users", user.getDynamicObject(EUSERS).getPkValue());
                menPerm.set("membername", member.getString("member"));
                menPerm.set("range", member.getString("range"));
                menPerm.set("permission", member.getString("permission"));
                menPerm.set("model", modelid);
                menPerm.set(MEMBER_TYPE, baseType);
                menPerm.set("member", member.getString("mid"));
                menPerm.set(DIMENSION, dimId);
                // iscustomprop is 1 when the member row's proid has text after trimming, else 0.
                if (StringUtils.isNotEmpty(member.getString("proid").trim())) {
                    menPerm.set("iscustomprop", 1);
                } else {
                    menPerm.set("iscustomprop", 0);
                }
                dlist.add(menPerm);
            }
        }
        // The dimension's permission cache is cleared here, before the save, and cleared again
        // after it.
        MemberPermHelper.clearPermCache(CacheTypeEnum.CommonCache, Sets.newHashSet(new String[]{"bcm_memberperm_" + dimId}));
        return dlist;
    }

    /**
     * Returns the row entities of the grid's selected rows in selection order; user-grid rows
     * without a user or with user id 0 are left out, while member-grid rows are kept as they are.
     */
    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
        int[] rows = this.getEnterySelectRows(entityid);
        List<DynamicObject> list = new ArrayList<>();
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                if (Objects.equals(USERENTRY_ID, entityid)) {
                    DynamicObject user = dd.getDynamicObject(EUSERS);
                    if (Objects.nonNull(user) && !Objects.equals(user.getPkValue(), 0L)) {
                        list.add(dd);
                    }
                } else {
                    list.add(dd);
                }
            }
        }
        return list;
    }

    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = (EntryGrid) this.getControl(entityid);
        return eg.getSelectRows();
    }

    /**
     * Selects the union of the newly added rows and the rows selected before; when both are empty
     * the current selection is left untouched.
     */
    private void setDefaultSelectRows(EntryGrid eg, Set<Integer> listRows, int[] rows) {
        /**
         * 添加原先已选择的行
         */
        for (int row : rows) {
            listRows.add(row);
        }
        if (listRows.size() == 0) {
            return;
        }

        rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }
        // The focus row is the first element of the merged set's iteration order.
        eg.selectRows(rows, rows[0]);// 设置分录选中行
    }

    /**
     * Handles the member selector's result: an empty result does nothing; otherwise ids may be
     * remapped, new rows appended and the list refreshed.
     */
    private void setData2MemberEntry(Object returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        DynamicObjectCollection newdoc = (DynamicObjectCollection) returnData;
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(MEMBERENTRY_ID);
        // Only the first result row's property id (position 6) is checked; when it is blank, every
        // row in the result has its id remapped by number.
        if (StringUtils.isEmpty(newdoc.get(0).getString(6).trim())) {
            replaceOrgidToBaseId(newdoc);
        }
        delRepeatDataAndWrite(newdoc, olddoc, 4, "mid");
        refreshBillList();
    }

    /**
     * Replaces each result row's id (position 4) with the id of the member that has the same
     * number in the current dimension's member entity, ignoring members stored as shared. For
     * example, number A01 found with id 900 sets position 4 to 900; numbers with no match keep
     * their id.
     */
    private void replaceOrgidToBaseId(DynamicObjectCollection doc) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject obj : doc) {
            numbers.add(obj.getString(2));
        }
        String dimValue = (String) this.getModel().getValue(DIMENSIONCOMBO_ID);
        String[] dimData = getDimDataByValue(dimValue);
        // Only a null result stops the remap; the array is then read at positions 2 and 4 without
        // a length check.
        if (dimData == null) {
            return;
        }
        String dimId = dimData[4];
        QFilter qf = new QFilter("dimension", "=", Long.valueOf(dimId));
        qf.and(new QFilter("number", "in", numbers));
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(dimData[2], "id,number", new QFilter[]{qf});
        Map<String, Long> number2id = new HashMap<>(10);
        for (DynamicObject obj : orgs.values()) {
            number2id.put(obj.getString("number"), obj.getLong("id"));
        }
        for (DynamicObject obj : doc) {
            String number = obj.getString(2);
            if (number2id.containsKey(number)) {
                obj.set(4, number2id.get(number));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // The add-user and add-group items click the hidden F7 fields, which goes through
            // beforeF7Select and comes back through closedCallBack.
            case "addusergroup":
                MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl("baseusergroup");
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = (MulBasedataEdit) this.getControl("baseuser");
                user.click();
                break;
            case "btn_distribute":
                distributeMember();
                break;
            case "deluser":
                deleteEntryRow(USERENTRY_ID);
                break;
            case "report":
                openReportForm();
                break;
            // Import needs a valid model id and an administrator in that model; either failure
            // shows its tip and stops.
            case "btn_import":
                if (!LongUtil.isvalidLong(this.getModelId())) {
                    this.getView().showTipNotification(getNoModelTip());
                    break;
                }
                if (!PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()) {
                    this.getView().showTipNotification(getNoPermTip());
                    break;
                }
                importMemPerm();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the member permission report in a new main tab, with this page as parent and the
     * current model id.
     */
    private void openReportForm() {
        ReportShowParameter form = new ReportShowParameter();
        form.setFormId("bcm_memberperm_report");
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setParentPageId(this.getView().getPageId());
        form.setCustomParam("model", this.getModelId());
        this.getView().showForm(form);
    }

    /**
     * Removes the selected grid rows and refreshes the list, since the filters are built from what
     * remains selected.
     */
    private void deleteEntryRow(String entryId) {
        int[] rows = this.getEnterySelectRows(entryId);
        if (rows.length > 0) {
            this.getModel().deleteEntryRows(entryId, rows);
            refreshBillList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MemberPermEditPlugin_2", FI_BCM_FORMPLUGIN));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "dimensioncombo":
                // With no members in the grid, a dimension change is applied at once: the new
                // value is cached and the list re-filtered.
                DynamicObjectCollection mems = this.getModel().getEntryEntity(MEMBERENTRY_ID);
                if (mems.size() == 0) {
                    String dimValue1 = (String) e.getChangeSet()[0].getNewValue();
                    this.getPageCache().put("dimvalue", dimValue1);
                    this.setDimMemberFilter();
                    return;
                }
                // With members present, a change asks for confirmation only while ischange is
                // true. If the user cancels, confirmCallBack sets ischange to false and restores
                // the old value; that restore fires this handler again, which then skips the
                // prompt and sets ischange back to true.
                boolean isChange = Boolean.parseBoolean(this.getPageCache().get("ischange"));
                if (isChange) {
                    this.getView().showConfirm(ResManager.loadKDString("切换维度将清空已选成员，确定切换？", "MemberPermEditPlugin_12", FI_BCM_FORMPLUGIN),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dimchange_comfirm", this));
                }
                this.getPageCache().put("ischange", "true");
                break;
            case "viewcombo":
                this.refreshBillList();
                break;
            case "model":
                // A cleared model picker restores the cached model, the same model does nothing,
                // and any other model is remembered and triggers a full reload through
                // modelChange.
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
                if (modelId == null) {
                    this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                    break;
                } else if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                } else {
                    // 确定切换体系
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.modelChange(modelId);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 过滤维度
     */
    private void setDimMemberFilter() {
        String dimValue = (String) this.getModel().getValue(DIMENSIONCOMBO_ID);
        setBillFilter4DimChange(dimValue);
    }

    /**
     * 刷新单据列表
     */
    private void refreshBillList() {
        BillList billlist = (BillList) this.getControl(BILL_LIST_AP);
        billlist.addSetFilterListener(evt -> {
            List<QFilter> filters = evt.getQFilters();
            filters.clear();
            if (LongUtil.isvalidLong(this.getModelId())) {
                //处理用户
                QFilter userFilter = this.getUserFilter();
                QFilter memFilter = this.getMemberFilter();
                if (userFilter != null && memFilter != null) {
                    filters.add(userFilter.and(memFilter));
                } else if (userFilter != null) {
                    filters.add(userFilter);
                } else if (memFilter != null) {
                    filters.add(memFilter);
                } else {
                    // No user and no member selected gives the filter 1 != 1, so the list stays
                    // empty until something is selected.
                    filters.add(new QFilter("1", "!=", 1));
                }

                String dimValue = (String) this.getModel().getValue(DIMENSIONCOMBO_ID);
                // When the combo has no value or the value matches no cached dimension, only the
                // user and member filters apply.
                if (dimValue == null) {
                    return;
                }
                String[] dimData = getDimDataByValue(dimValue);
                if (dimData == null || dimData.length < 5) {
                    return;
                }
                String dimType = dimData[2];
                String dimId = dimData[4];
                // The member type is cached here because distributeMember and showDetailsView read
                // it from the cache.
                this.getPageCache().put(MEMBER_TYPE, dimType);
                QFilter filter1 = new QFilter("membertype", "=", dimType);
                QFilter filter2 = new QFilter(DIMENSION, "=", Long.valueOf(dimId));
                filters.add(filter1.and(filter2));
            } else {
                filters.add(new QFilter("1", "!=", 1));
            }
        });
        billlist.refresh();
        billlist.clearSelection();
    }

    /**
     * Returns member in (ids) for the selected member rows, or null when no row yields a usable
     * id.
     */
    private QFilter getMemberFilter() {
        List<Object> memberIds = new ArrayList<>();
        getEntrySelectedAndResultList(MEMBERENTRY_ID).forEach(p -> memberIds.add(p.getString("mid")));
        // 过滤维度成员
        if (memberIds.size() > 0) {
            List<Long> memberIdsL = turnString2Long(memberIds);
            if (memberIdsL.size() > 0) {
                return new QFilter("member", "in", memberIdsL.toArray());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Keeps only non-empty strings and parses them as longs; for example, "12", "" and "7" give
     * [12, 7].
     */
    private List<Long> turnString2Long(List<Object> memberIds) {
        List<Long> memberIdsL = new ArrayList<>(0);
        for (Object id : memberIds) {
            if (!StringUtil.isEmptyString((String) id)) {
                memberIdsL.add(Long.valueOf((String) id));
            }
        }
        return memberIdsL;
    }

    /**
     * Returns users in (ids) for selected user rows with a real user, or null when there are none.
     */
    private QFilter getUserFilter() {
        List<Object> userIds = new ArrayList<>();
        getEntrySelectedAndResultList(USERENTRY_ID).forEach(p -> {
            DynamicObject eusers = p.getDynamicObject("eusers");
            if (Objects.nonNull(eusers) && !Objects.equals(eusers.getPkValue(), 0L)) {
                userIds.add(eusers.getPkValue());
            }
        });
        QFilter filter = null;
        if (userIds.size() > 0) {
            filter = new QFilter("users", "in", userIds.toArray());//过滤已分配用户
        }
        return filter;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes the new dimension is cached, the member grid is cleared because its members
        // belong to the old dimension, and the list is re-filtered; on any other answer the combo
        // goes back to the cached value.
        if ("dimchange_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                String dimValue = (String) this.getModel().getValue(DIMENSIONCOMBO_ID);
                this.getPageCache().put("dimvalue", dimValue);// 把当前值存入缓存
                this.getModel().deleteEntryData(MEMBERENTRY_ID);// 维度切换后清除该分录数据
                setBillFilter4DimChange(dimValue);
            } else {
                String dimValue = this.getPageCache().get("dimvalue");
                this.getPageCache().put("ischange", "false");
                this.getModel().setValue(DIMENSIONCOMBO_ID, this.getPageCache().get("dimvalue"));
            }
        }
    }

    /**
     * 维度切换后重新过滤单据列表
     *
     * @param dimValue 维度值
     */
    private void setBillFilter4DimChange(String dimValue) {
        BillList billlist = (BillList) this.getControl(BILL_LIST_AP);
        FilterParameter filterParameter = new FilterParameter();
        String[] dimData = getDimDataByValue(dimValue);
        if (dimData == null || dimData.length < 5) {
            return;
        }
        String dimType = dimData[2];
        String dimId = dimData[4];
        this.getPageCache().put(MEMBER_TYPE, dimType);// 把成员类型存入缓存
        QFilter filter1 = new QFilter("membertype", "=", dimType);// 成员类型
        QFilter filter2 = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimId));// 维度
        filterParameter.setFilter(filter1.and(filter2));
        billlist.setFilterParameter(filterParameter);
        this.refreshBillList();// 维度切换后刷新单据列表
    }

    /**
     * 用户选择后往用户分录赋值
     */
    private void setData2UserEntry(ListSelectedRowCollection returnData, String baseType) {
        if (returnData == null) {
            return;
        }
        EntryGrid eg = (EntryGrid) this.getControl(USERENTRY_ID);
        int[] rowsIndex = eg.getSelectRows();
        Set<Integer> listRows = new HashSet<>();
        ArrayList<Object> oids = getOldDisIds();
        returnData.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(USERENTRY_ID);
                this.getModel().setValue("etype", baseType, rowIndex);
                this.getModel().setValue("eusers", p.getPrimaryKeyValue(), rowIndex);
                this.getModel().setValue("eusersnumber", p.getPrimaryKeyValue(), rowIndex);
                listRows.add(rowIndex);
            }
        });
        setDefaultSelectRows(eg, listRows, rowsIndex);
        refreshBillList();
    }

    /**
     * Collects the primary keys of every user-grid row that has a user, selected or not, so
     * setData2UserEntry can skip repeats.
     */
    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        this.getModel().getEntryEntity(USERENTRY_ID).forEach(p -> {
            if (p.getDynamicObject(EUSERS) != null) {
                ids.add(p.getDynamicObject(EUSERS).getPkValue());
            }
        });
        return ids;
    }

    /**
     * 设置维度下拉框的值
     */
    private void setDimensionCombo() {
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(DIMENSIONCOMBO_ID);//getView().getControl(key)获取控件
        List<String[]> dimensionlist = getDimensionComData();
        dimensionlist = dimensionlist.stream().filter(str -> !Objects.equals("bcm_mycompanymembertree", str[2]))
                .collect(Collectors.toList());
        this.getPageCache().put("listDimension", SerializationUtils.serializeToBase64(dimensionlist));
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);//动态枚举来设置维度下拉框
        // 页面传入的维度id
        String dimId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        // Without a passed dimension id, the model's entity dimension is the default.
        if (dimId == null) {
            dimId = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.ENTITY.getNumber(), this.getPageCache().get("KEY_MODEL_ID"));
        }
        if (dimId != null) {
            // The combo holds dseq values, so the id is translated first; the same value is cached
            // as dimvalue so a later cancel can restore it.
            String dimSeq = getDimSeqById(dimensionlist, dimId);
            this.getPageCache().put("dimvalue", dimSeq);// 把当前值存入缓存
            this.getModel().setValue(DIMENSIONCOMBO_ID, dimSeq);
        }
    }

    /**
     * Returns the dseq of the entry whose id matches; for example, id "42" returns that entry's
     * dseq. With no match it returns the first entry's dseq, and with an empty list it returns "".
     */
    private String getDimSeqById(List<String[]> dimensionlist, String dimId) {
        if (dimensionlist.size() < 1) {
            return "";
        }
        for (String[] ss : dimensionlist) {
            if (dimId.equals(ss[4])) {
                return ss[1];
            }
        }
        return dimensionlist.get(0)[1];
    }

    /**
     * 根据维度序号获取其它字段的值
     *
     * @param dimValue 维度序号
     * @return Str[]数组
     */
    private String[] getDimDataByValue(String dimValue) {
        List<String[]> dimensionlist = (List<String[]>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("listDimension"));
        for (String[] ss : dimensionlist) {
            if (ss[1].equals(dimValue)) {
                return ss;
            }
        }
        return null;
    }

    /**
     * 打开成员选择界面
     */
    private void showMulMemberF7View() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        String dimValue = (String) this.getModel().getValue(DIMENSIONCOMBO_ID);
        String[] dimData = getDimDataByValue(dimValue);
        if (dimData != null && dimData.length > 0) {
            Map<String, Object> params = new HashMap<>(16);
            String dimName = dimData[0];
            params.put(DIMENSION, dimValue);
            params.put("isUpDownBtn", true);
            params.put("isExchangeRate", "1");
            params.put("isfromDimDesigner", "true");
            params.put("f7modelId", this.getModelId());
            params.put("sign", dimData[2]);
            params.put("source", "memberPerm");
            params.put("isNotPermFilterF7", "true");
            params.put("isPEnableGrantPerm", true);
            params.put("isFilterRateScheme", Boolean.TRUE);
            formShowParameter.setCustomParams(params);
            // The caption inserts the dimension name followed by " - " into the localized
            // selection title.
            formShowParameter.setCaption(String.format(ResManager.loadKDString("%s成员选择", "MemberPermEditPlugin_13", FI_BCM_FORMPLUGIN), dimName + " - "));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 获取维度下拉框的值
     */
    private List<String[]> getDimensionComData() {
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "id,name,dseq,membermodel,membertable";
        QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelID));
        // The intercompany dimension is listed only when the model has at least one non-system
        // intercompany member.
        if (!isInterMem(modelID)) {
            QFilter filter1 = new QFilter("number", "!=", DimTypesEnum.INTERCOMPANY.getNumber());
            fmodelid.and(filter1);
        }
        // In the EB application the scenario dimension is left out.
        if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.EB) {
            fmodelid.and("number", "!=", DimTypesEnum.SCENARIO.getNumber());
        }
        QFilter[] filters = new QFilter[]{fmodelid};
        String orderBys = "dseq";
        List<String[]> dimList = new ArrayList<>();
        QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys).forEach(p -> {
            String[] dimensionArray = new String[5];
            dimensionArray[0] = p.getString("name");
            dimensionArray[1] = p.getString("dseq");
            dimensionArray[2] = p.getString("membermodel");
            dimensionArray[3] = p.getString("membertable");
            dimensionArray[4] = p.getString("id");
            dimList.add(dimensionArray);
        });
        return dimList;
    }

    // 是否存在非系统内部往来成员
    private boolean isInterMem(String modelid) {
        QFilter filter1 = new QFilter("model", "=", Long.valueOf(modelid));
        QFilter filter3 = new QFilter("issysmember", "!=", 1);
        QFilter[] filters = new QFilter[]{filter1, filter3};
        return QueryServiceHelper.exists("bcm_icmembertree", filters);
    }

    /**
     * 体系切换后重新赋值界面
     *
     * @param modelId 体系id
     */
    private void modelChange(String modelId) {
        this.getPageCache().put("KEY_MODEL_ID", modelId);// 把模型id存入缓存
        setDimensionCombo();// 初始化下拉框的值
        this.getModel().deleteEntryData(USERENTRY_ID);// 模型切换后清除该分录数据
        this.getModel().deleteEntryData(MEMBERENTRY_ID);// 模型切换后清除该分录数据
        refreshBillList();
    }

    /**
     * Starts the generic import for bcm_memberperm with the current model and application type;
     * the importdataback callback refreshes the list afterwards.
     */
    private void importMemPerm() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
        String listName = ResManager.loadKDString("成员权限分配记录", "MemberPermEditPlugin_15", FI_BCM_FORMPLUGIN);
        AbsCommonImport.invokeOperation("bcm_memberperm", "kd.fi.bcm.formplugin.perm.MemberPermImport", closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
    }

    /**
     * Localized tip shown when an action needs a model and none is selected.
     */
    private static String getNoModelTip() {
        return ResManager.loadKDString("请选择体系。", "MemberPermEditPlugin_4", FI_BCM_FORMPLUGIN);
    }
}
