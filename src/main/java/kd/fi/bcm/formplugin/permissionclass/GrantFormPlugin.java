/*
 * A form for granting one user or user group access to dimension members or permission classes
 * inside a chosen model. On create it settles the model and builds the dimension combo. It keeps
 * that combo's rows, the chosen dimension, the chosen user row and an unsaved-changes flag in the
 * page cache, and most methods read those keys. Picking users, members or classes goes through F7
 * dialogs whose close callbacks append rows to the user or member entry. Selecting a user row
 * loads that user's stored grants into the shared member entry for the current tab. Saving
 * compares the entry with the stored grants, checks grant rights for non-admins, then writes the
 * additions and updates and deletes the rest in one transaction.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 成员授权
 */
public class GrantFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, RowClickEventListener, TabSelectListener {
    private static final String USER_ENTRY_ID = "userentry"; // 用户分录
    private static final String MEMBER_ENTRY_ID = "memberentry"; // 成员分录
    private static final String DIMENSION_COMBO_ID = "dimensioncombo"; // 维度选择
    private static final String MEMBER_TYPE = "membertype"; // 成员类型
    private static final String DIMENSION = "dimension"; // 维度
    private static final String E_USERS = "eusers"; // 用户
    private static final String BASE_USER_GROUP = "baseusergroup"; // 基础数据用户组
    private static final String BASE_USER = "baseuser"; // 基础数据用户
    /**
     * Page-cache flag holding "true" while the member entry has edits that are not saved. It
     * decides whether a dimension or user switch asks for confirmation first.
     */
    private static final String IS_CHANGE = "ischange"; // 是否改变
    private static final String ID = "id";
    private static final String MID = "mid";
    private static final String PROID = "proid";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String SELECT_MEMBER = "selectmember"; // 选择成员
    private static final String E_TYPE = "etype"; // 用户类型
    /**
     * Page-cache key for the Base64-serialized dimension rows that getDimDataByValue searches.
     */
    private static final String LIST_DIMENSION = "listDimension";
    private static final String INCLUDE_SUB = "includesub"; // 是否包含下级
    private static final String MEMBER = "member";
    private static final String MEMBER_ID = "member.id";
    private static final String IS_CUSTOM_PROP = "iscustomprop"; // 是否自定义属性
    private static final String BASE_AUTH = "baseauth";
    /**
     * Page-cache key for the dseq of the dimension last applied. It is used to restore the combo
     * when a dimension switch is cancelled, and to pick the membertype and dimension id for
     * loading and saving.
     */
    private static final String DIM_VALUE = "dimvalue";
    private static final String DIM_CHANGE_COMFIRM = "dimchange_comfirm";
    private static final String DEL_MEMBER = "delmember";
    private static final String DEL_PERM_CLZ = "del_perm_clz";
    private static final String SELECT_PERM_CLZ = "select_perm_clz";

    private static final String PERM_CLASS = "perm_class";
    private static final String DIM_MEM = "dim_mem";
    private static final String TAB_AP = "tabap";
    private static final String USERS = "users";
    private static final String USER_TYPE = "usertype";
    private static final String CREATER = "creater";
    private static final String PERMCLASS_ID = "permclass.id";
    private static final String PERMCLASS = "permclass";
    /**
     * The dimension's dseq field. It is the value stored in the dimension combo and the key used
     * to look up cached dimension rows.
     */
    private static final String ORDERBYS = "dseq";
    private static final String BCM_GRANT_REPORT = "bcm_grant_report";
    private static final String USER_CHANGE_COMFIRM = "user_change_comfirm";
    /**
     * Page-cache key for the index of the user row whose grants the member entry currently shows.
     * Cancelling a user switch reselects this row.
     */
    private static final String USER_SELECT = "user_select";
    private static final String CHANGE_TIP = "changeTip";
    /**
     * Confirmation text per tab key, shown by entryRowClick when the user row changes while edits
     * are unsaved. Only these two tab keys have an entry.
     */
    private static final Map<String, Map<String, String>> typeMap = ImmutableMap.of(
            DIM_MEM, ImmutableMap.of(CHANGE_TIP, ResManager.loadKDString("切换用户将清空未保存成员，确定切换？", "GrantFormPlugin_11", "fi-bcm-formplugin", new Object[0])),
            PERM_CLASS, ImmutableMap.of(CHANGE_TIP, ResManager.loadKDString("切换用户将清空未保存权限类，确定切换？", "GrantFormPlugin_12", "fi-bcm-formplugin", new Object[0])));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks toolbar, button, F7, row-click and tab listeners once the base plugin has
        // registered its own.
        addListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Starts with the dimension-member buttons shown and the permission-class buttons hidden.
        changeTab(Boolean.TRUE);

        long modelTrdCh = getModelId();
        long modelId = 0L;
        // A model is accepted when it appears in either this set or the function-authorized set on
        // the next line.
        Set<Long> set = MemberPermHelper.getLimitedCompleteIsolationModelListByUser(getApplicationType()); // 获取有权限的业务模型
        Set<Long> funcAuthModel = BcmFunPermissionHelper.getFuncAuthModel(RequestContext.get().getCurrUserId(), "bcm_model", ModelUtil.queryApp(this.getView()), this.getView().getEntityId(),"47150e89000000ac", false, true);
        // The model from getModelId wins when it is non-zero and permitted. Otherwise the model
        // the user picked last time is tried, and a blank, "0" or unpermitted value leaves modelId
        // at 0.
        if (!Objects.equals(modelTrdCh, 0L) && (set.contains(modelTrdCh) || funcAuthModel.contains(modelTrdCh))) {
            modelId = modelTrdCh;
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(modelId)); // 记录用户选择的模型
        } else {
            String modelRmb = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
            Long modelRmbLong = LongUtil.toLong(modelRmb);
            if (StringUtils.isNotBlank(modelRmb) && !Objects.equals(modelRmb, "0") && (set.contains(modelRmbLong) || funcAuthModel.contains(modelRmbLong))) {
                modelId = LongUtil.toLong(modelRmb);
            }
        }
        // Neither source gave a usable model, so only a tip is shown and the dimension combo stays
        // unfilled.
        if (Objects.equals(modelId, 0L)) {
            this.getView().showTipNotification(this.getBlankModelTip());
        } else {
            this.getModel().setValue("model", modelId);
            // KEY_MODEL_ID must be cached before setDimensionCombo, because getDimensionComData
            // reads the model id from this key.
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            this.setDimensionCombo();
            this.setDimMemberFilter();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // The close callback is keyed by the property name, so closedCallBack receives the picked
        // users or groups under BASE_USER or BASE_USER_GROUP.
        if (StringUtils.equalsAny(name, new CharSequence[]{BASE_USER, BASE_USER_GROUP})) { // 基础数据用户、基础数据用户组（按用户组、按用户）
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, beforeF7SelectEvent.getProperty().getName()));
            beforeF7SelectEvent.getFormShowParameter().setHasRight(Boolean.TRUE);
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("ismergerows", Boolean.TRUE); // 用户、用户组多选
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
        }
        // Permission-class picker: limited to the current model. Non-admins see only the classes
        // GrantPermUtil.getPermClass returns for the model, which is the same set
        // checkClassGrantPerm later enforces.
        if (Objects.equals(BASE_AUTH, name)) {
            QFilter modelFilter = new QFilter("model", "=", this.getModelId());
            List<QFilter> filters = Lists.newArrayList();
            filters.add(modelFilter);
            if (!PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()){
                filters.add(new QFilter(ID, "in", GrantPermUtil.getPermClass(this.getModelId())));
            }
            beforeF7SelectEvent.setCustomQFilters(filters);
            CloseCallBack closeCallBack = new CloseCallBack(this, name);
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(closeCallBack);
            beforeF7SelectEvent.getFormShowParameter().setHasRight(Boolean.TRUE);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_save": // 保存
                this.save();
                break;
            case "btn_query": // 查询
                this.query();
                break;
            case "bar_refresh": // 刷新
                this.refreshMemEntry();
                break;
            case "addusergroup": // 添加用户组
                // The user and user-group fields act only as launchers: clicking one opens its F7,
                // and the selection returns through closedCallBack into the user entry.
                MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl(BASE_USER_GROUP);
                userGroup.click();
                break;
            case "adduser": // 添加用户
                MulBasedataEdit user = (MulBasedataEdit) this.getControl(BASE_USER);
                user.click();
                break;
            case "deluser": // 删除用户
                this.deleteEntryRow(USER_ENTRY_ID);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case DIMENSION_COMBO_ID:
                boolean isChange = BooleanUtils.toBoolean(this.getPageCache().get(IS_CHANGE));
                // The combo already holds the new dimension at this point. With unsaved edits,
                // confirmCallBack decides whether to apply it or restore the cached DIM_VALUE.
                if (isChange) {
                    this.getView().showConfirm(ResManager.loadKDString("切换维度将清空已选成员，确定切换？", "GrantFormPlugin_2", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(DIM_CHANGE_COMFIRM, this));
                    break;
                }
                String dimValue = (String) this.getModel().getValue(DIMENSION_COMBO_ID);
                // Applies the new dimension: cache its dseq, cache its member type, then reload
                // the selected user's grants for it.
                this.getPageCache().put(DIM_VALUE, dimValue);
                this.setBillFilter4DimChange(dimValue);
                this.refreshMemEntry();
                break;
            case "model":
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
                // No model id came back from the F7, so the field is reset to the model cached in
                // KEY_MODEL_ID.
                if (Objects.isNull(modelId)){
                    getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
                    break;
                }
                // Selecting the same model again returns early, so the entries and cache are not
                // reset.
                if(Objects.equals(modelId, getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                // A real model change clears both entries and the flags, and rebuilds the
                // dimension combo.
                modelChange(modelId);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case BASE_USER: // 用户
                // Each picked key becomes a user-entry row, tagged as a user or a user group by
                // the type name passed here.
                this.setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(), UserTypeEnum.USER.getName());
                break;
            case BASE_USER_GROUP: // 用户组
                this.setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(), UserTypeEnum.USERGROUP.getName());
                break;
            case SELECT_MEMBER: // 选择成员
                this.setData2MemberEntry(evt.getReturnData());
                break;
            case BASE_AUTH: // 权限类
                this.setData2ClassEntry(evt.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case SELECT_MEMBER: // 选择成员
                this.showMulMemberF7View();
                break;
            // Both tabs share the member entry grid, so the member delete button and the class
            // delete button both remove rows from it.
            case DEL_MEMBER:
            case DEL_PERM_CLZ: // 删除权限类
                this.deleteEntryRow(MEMBER_ENTRY_ID);
                break;
            case SELECT_PERM_CLZ: // 权限类
                // Despite the "model" argument, this check passes only when the dimension combo
                // has a value and at least one user row is selected.
                if (this.checkIsMemOptLegality(true, "model", USER_ENTRY_ID)) {
                    MulBasedataEdit auth = (MulBasedataEdit) this.getControl(BASE_AUTH);
                    auth.click();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (Objects.equals(DIM_CHANGE_COMFIRM, callBackId)) {
            // Yes applies the dimension already in the combo, the same way propertyChanged does
            // when nothing is unsaved.
            if (Objects.equals(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
                String dimValue = (String) this.getModel().getValue(DIMENSION_COMBO_ID);
                this.getPageCache().put(DIM_VALUE, dimValue);
                this.setBillFilter4DimChange(dimValue);
                this.refreshMemEntry();
            } else {
                // The flag is removed while the combo is put back to the cached dimension, so the
                // property change this triggers does not prompt again. Afterwards it is marked
                // true again.
                this.getPageCache().remove(IS_CHANGE);
                this.getModel().setValue(DIMENSION_COMBO_ID, this.getPageCache().get(DIM_VALUE));
                this.getPageCache().put(IS_CHANGE, Boolean.TRUE.toString());
            }
        } else if (Objects.equals(USER_CHANGE_COMFIRM, callBackId)) {
            if(Objects.equals(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
                // Yes loads the grants of the newly selected user row and records its index as the
                // current row.
                refreshMemEntry();
                int[] userSelect = getEnterySelectRows(USER_ENTRY_ID);
                if(ArrayUtils.isNotEmpty(userSelect)) {
                    getPageCache().put(USER_SELECT, String.valueOf(userSelect[0]));
                }
            }else {
                // Cancel reselects the row whose grants are still shown, using the index cached in
                // USER_SELECT.
                EntryGrid grid = (EntryGrid)getControl(USER_ENTRY_ID);
                String s = getPageCache().get(USER_SELECT);
                if(StringUtils.isNotBlank(s)) {
                    grid.selectRows(Integer.parseInt(s));
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        EntryGrid grid = (EntryGrid)this.getControl(MEMBER_ENTRY_ID);
        if(Objects.equals(tabKey, DIM_MEM)) {
            changeTab(Boolean.TRUE);
            // The shared NAME column shows the member name on the dimension-member tab and the
            // class remark on the permission-class tab, so its header is renamed to match.
            grid.setColumnProperty(NAME, "header", ResManager.loadKDString("名称", "GrantFormPlugin_9", "fi-bcm-formplugin", new Object[0]));
        } else if(Objects.equals(tabKey, PERM_CLASS)) {
            changeTab(Boolean.FALSE);
            grid.setColumnProperty(NAME, "header", ResManager.loadKDString("备注", "GrantFormPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
        // The entry is reloaded for the new tab; refreshMemEntry reads the tab from the Tab
        // control to choose which grants to query.
        this.refreshMemEntry();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid src = (EntryGrid) evt.getSource();
        // Only clicks on the user entry matter; other grids also raise this event.
        if(Objects.equals(src.getEntryKey(), USER_ENTRY_ID)){
            String userSelectStr = getPageCache().get(USER_SELECT);
            int[] userSelect = getEnterySelectRows(USER_ENTRY_ID);
            if(ArrayUtils.isNotEmpty(userSelect)) {
                String row = String.valueOf(userSelect[0]);
                // With no row recorded yet, nothing can be lost, so the grants load at once and
                // the row is recorded.
                if(StringUtils.isBlank(userSelectStr)) {
                    refreshMemEntry();
                    if(ArrayUtils.isNotEmpty(userSelect)) {
                        getPageCache().put(USER_SELECT, row);
                    }
                }else {
                    // With unsaved edits, loading another user would overwrite them, so the switch
                    // waits for the USER_CHANGE_COMFIRM answer in confirmCallBack.
                    if(BooleanUtils.toBoolean(getPageCache().get(IS_CHANGE))) {
                        getView().showConfirm(typeMap.get(getTabKey()).get(CHANGE_TIP), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(USER_CHANGE_COMFIRM, this));
                    }else {
                        refreshMemEntry();
                        getPageCache().put(USER_SELECT, row);
                    }
                }
            }else {
                // No user row is selected, so the recorded row and the unsaved flag are cleared
                // and the member entry is emptied.
                getPageCache().remove(USER_SELECT);
                getPageCache().remove(IS_CHANGE);
                getModel().deleteEntryData(MEMBER_ENTRY_ID);
            }
        }

    }

    private void addListener() {
        this.addClickListeners(SELECT_MEMBER, DEL_MEMBER, SELECT_PERM_CLZ, DEL_PERM_CLZ);
        this.addItemClickListeners("advcontoolbarap", "toolbarap");

        BasedataEdit user = (BasedataEdit) this.getControl(BASE_USER); // 用户
        user.addBeforeF7SelectListener(this);

        BasedataEdit userGroup = (BasedataEdit) this.getControl(BASE_USER_GROUP); // 用户组
        userGroup.addBeforeF7SelectListener(this);
        // 权限类
        BasedataEdit auth = (BasedataEdit) this.getControl(BASE_AUTH);
        auth.addBeforeF7SelectListener(this);
        EntryGrid userEntryGrid = (EntryGrid) this.getControl(USER_ENTRY_ID); // 用户分录
        userEntryGrid.addRowClickListener(this);
        Tab tab = getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    private String getBlankModelTip() {
        return ResManager.loadKDString("请选择体系。", "GrantFormPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private void changeTab(boolean isDimMem) {
        // true shows the member picker, member delete and include-subordinates controls; false
        // shows only the permission-class buttons.
        this.getView().setVisible(isDimMem, new String[]{"flexpanelap611", SELECT_MEMBER, DEL_MEMBER, "mem_includesub", INCLUDE_SUB});
        this.getView().setVisible(!isDimMem, new String[]{SELECT_PERM_CLZ, DEL_PERM_CLZ});
    }

    /**
     * Checks each requested key in order and returns false at the first failure, showing that
     * key's message when isShowTip is set. USER_ENTRY_ID fails when no user row is selected. Every
     * other key, "model" included, fails when the dimension combo is null. For example, ("model",
     * USER_ENTRY_ID) with an empty combo fails at "model" and shows the blank-model tip.
     */
    private boolean checkIsMemOptLegality(boolean isShowTip, String... strings) {
        for (String s : strings) {
            boolean isEntry = Boolean.FALSE;
            String err = "";
            String key = "";
            switch (s) {
                case "model": // 业务模型
                    key = "model";
                    err = this.getBlankModelTip();
                    break;
                case USER_ENTRY_ID: // 用户/用户组
                    key = USER_ENTRY_ID;
                    err = ResManager.loadKDString("请选择用户或用户组。", "GrantFormPlugin_3", "fi-bcm-formplugin", new Object[0]);
                    isEntry = Boolean.TRUE;
                    break;
                case DIMENSION_COMBO_ID: // 维度
                    key = DIMENSION_COMBO_ID;
                    err = ResManager.loadKDString("请选择维度。", "GrantFormPlugin_4", "fi-bcm-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
            // For USER_ENTRY_ID both key and err are always set here, so the selection test always
            // runs for it.
            if (isEntry && StringUtils.isNoneBlank(new CharSequence[]{key, err})) {
                if (ArrayUtils.isEmpty(getEnterySelectRows(USER_ENTRY_ID))) {
                    if (isShowTip) {
                        this.getView().showTipNotification(err);
                    }
                    return Boolean.FALSE;
                }
            } else if (Objects.isNull(this.getModel().getValue(DIMENSION_COMBO_ID))) {
                if (isShowTip) {
                    this.getView().showTipNotification(err);
                }
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private void setBillFilter4DimChange(String dimValue) {
        String[] dimData = this.getDimDataByValue(dimValue);
        // Index 2 of a dimension row is its member model. An unknown dseq returns an empty array,
        // and then MEMBER_TYPE is left as it was.
        if (ArrayUtils.isNotEmpty(dimData) && dimData.length >= 5) {
            this.getPageCache().put(MEMBER_TYPE, dimData[2]);
        }
    }

    private void setDimensionCombo() {
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(DIMENSION_COMBO_ID);
        List<String[]> dimensionlist = getDimensionComData();
        // Dimensions whose member model is bcm_mycompanymembertree are left out of the combo.
        dimensionlist = dimensionlist.stream().filter(str -> !Objects.equals("bcm_mycompanymembertree", str[2])).collect(Collectors.toList());
        // This cached list is the only source getDimDataByValue reads, so it has to be stored
        // before any lookup by dseq.
        this.getPageCache().put(LIST_DIMENSION, SerializationUtils.serializeToBase64(dimensionlist));
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        // The dimension id passed in by the caller is preferred. Otherwise the entity dimension of
        // the cached model is used, and getDimSeqById turns the id into the combo's dseq value.
        String dimId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        if (Objects.isNull(dimId)) {
            dimId = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.ENTITY.getNumber(), this.getPageCache().get("KEY_MODEL_ID"));
        }
        if (Objects.nonNull(dimId)) {
            String dimSeq = getDimSeqById(dimensionlist, dimId);
            this.getPageCache().put(DIM_VALUE, dimSeq);
            this.getModel().setValue(DIMENSION_COMBO_ID, dimSeq);
        }
    }

    private void setDimMemberFilter() {
        String dimValue = (String) this.getModel().getValue(DIMENSION_COMBO_ID);
        setBillFilter4DimChange(dimValue);
    }

    /**
     * Builds one row per dimension of the cached model in dseq order, laid out as [name, dseq,
     * membermodel, membertable, id]. Long.valueOf throws NumberFormatException if KEY_MODEL_ID is
     * not cached.
     */
    private List<String[]> getDimensionComData() {
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "id,name,dseq,membermodel,membertable";
        QFBuilder fmodelid = new QFBuilder("model", "=", Long.valueOf(modelID));
        // The intercompany dimension is listed only when the model has intercompany members other
        // than system ones.
        if (!this.isInterMem(modelID)) {
            fmodelid.and("number", "!=", DimTypesEnum.INTERCOMPANY.getNumber());
        }
        // Models of the EB application type drop the scenario dimension.
        if (Objects.equals(ModelUtil.queryApp(this.getView()), ApplicationTypeEnum.EB)) {
            fmodelid.and("number", "!=", DimTypesEnum.SCENARIO.getNumber());
        }
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", selectFields, fmodelid.toArray(),"dseq");
        List<String[]> dimList = Lists.newArrayListWithExpectedSize(query.size());
        query.forEach(p -> {
            String[] dimensionArray = new String[5];
            dimensionArray[0] = p.getString(NAME);
            dimensionArray[1] = p.getString(ORDERBYS);
            dimensionArray[2] = p.getString("membermodel");
            dimensionArray[3] = p.getString("membertable");
            dimensionArray[4] = p.getString(ID);
            dimList.add(dimensionArray);
        });
        return dimList;
    }

    /**
     * True when bcm_icmembertree holds at least one row of this model with issysmember other than
     * 1.
     */
    private boolean isInterMem(String modelid) {
        QFBuilder qfb = new QFBuilder("model", "=", Long.valueOf(modelid));
        qfb.and("issysmember", "!=", Integer.valueOf(1));
        return QueryServiceHelper.exists("bcm_icmembertree", qfb.toArray());
    }

    /**
     * Returns the dseq of the row whose id matches, "" for an empty list, and the first row's dseq
     * when nothing matches. For example, with rows of ids 7 and 9, id 9 gives row 2's dseq and id
     * 5 gives row 1's dseq.
     */
    private String getDimSeqById(List<String[]> dimensionlist, String dimId) {
        if (CollectionUtils.isEmpty(dimensionlist)) {
            return "";
        }
        for (String[] ss : dimensionlist) {
            if (Objects.equals(dimId, ss[4])) {
                return ss[1];
            }
        }
        return dimensionlist.get(0)[1];
    }

    /**
     * 删除分录行
     */
    private void deleteEntryRow(String entryId) {
        int[] rows = this.getEnterySelectRows(entryId);
        if (ArrayUtils.isNotEmpty(rows)) {
            // Removing member rows leaves an unsaved change, so the flag is set.
            this.getPageCache().put(IS_CHANGE, Boolean.TRUE.toString());
            if (Objects.equals(entryId, USER_ENTRY_ID)) {
                // Deleting user rows clears the grid state and empties the member entry. The flag
                // and the recorded row are dropped too, because the entry no longer shows any
                // user's grants.
                EntryGrid eg = (EntryGrid) this.getControl(entryId);
                eg.clearEntryState();
                this.getModel().deleteEntryData(MEMBER_ENTRY_ID);
                getPageCache().remove(IS_CHANGE);
                getPageCache().remove(USER_SELECT);
            }
            this.getModel().deleteEntryRows(entryId, rows);
        } else {
            // Nothing is selected, so nothing is deleted and only a tip is shown.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "GrantFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取选中的所有行下标
     */
    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = (EntryGrid) getControl(entityid);
        return eg.getSelectRows();
    }

    /**
     * 获取所有的行下标
     */
    private int[] getEnteryRows(String entityid) {
        EntryGrid eg = (EntryGrid) getControl(entityid);
        int n = eg.getEntryData().getEndIndex();
        int[] res = new int[n];
        for (int i = 0; i < n; i++) {
            res[i] = i;
        }
        return res;
    }

    /**
     * 刷新成员分录
     */
    private void refreshMemEntry() {
        // The checks run silently, so a missing dimension or user selection just empties the entry
        // instead of showing a tip.
        if (this.checkIsMemOptLegality(false, "model", DIMENSION_COMBO_ID, USER_ENTRY_ID)) {
            Pair<String, QFBuilder> tabAndFilters = this.getTabAndFilters();
            // The member entry is cleared and refilled from the database, which replaces any rows
            // not yet saved.
            DynamicObjectCollection memEntry = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(MEMBER_ENTRY_ID);
            // 清空已选数据
            memEntry.clear();
            QFBuilder qfb = tabAndFilters.p2;
            long modelId = this.getModelId();
            if (Objects.equals(tabAndFilters.p1, DIM_MEM)) {
                // These lookups index into the cached dimension row, so DIM_VALUE must match a row
                // of the cached list.
                qfb.and(MEMBER_TYPE, "=", this.getDimDataByValue(this.getPageCache().get(DIM_VALUE))[2]);
                qfb.and("dimension.id", "=", LongUtil.toLong(this.getDimDataByValue(this.getPageCache().get(DIM_VALUE))[4]));
                for (DynamicObject dy : QueryServiceHelper.query("bcm_member_grant", "member,membertype,includesub,iscustomprop", qfb.toArray())) {
                    IDNumberTreeNode memeber;
                    // Custom-property grants resolve against bcm_definedpropertyvalue. Other
                    // grants resolve against the member model stored on the grant, through the
                    // MemberReader cache.
                    if (dy.getBoolean(IS_CUSTOM_PROP)) {
                        memeber = MemberReader.findMemberById(modelId, "bcm_definedpropertyvalue", Long.valueOf(dy.getLong(MEMBER)));
                    } else {
                        memeber = MemberReader.findMemberById(modelId, dy.getString(MEMBER_TYPE), Long.valueOf(dy.getLong(MEMBER)));
                    }
                    // A grant whose member is not found is not listed. On the next save it is
                    // therefore absent from the entry and is deleted as removed.
                    if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, memeber)) {
                        continue;
                    }
                    DynamicObject row = memEntry.addNew();
                    row.set(NUMBER, memeber.getNumber());
                    row.set(NAME, memeber.getName());
                    row.set(INCLUDE_SUB, dy.getBoolean(INCLUDE_SUB));
                    row.set(MID, memeber.getId());
                }
                // The rows were added straight to the data entity, so the view must be updated to
                // show them.
                this.getView().updateView(MEMBER_ENTRY_ID);
            } else if (Objects.equals(tabAndFilters.p1, PERM_CLASS)) {
                // Permission-class rows reuse the entry columns: the class number goes into
                // NUMBER, its remark into NAME and its id into MID.
                for (DynamicObject dy : QueryServiceHelper.query("bcm_class_grant", "permclass.id,permclass.number,permclass.remark", qfb.toArray())) {
                    DynamicObject row = memEntry.addNew();
                    row.set(NUMBER, dy.getString("permclass.number"));
                    row.set(NAME, dy.getString("permclass.remark"));
                    row.set(MID, dy.getLong("permclass.id"));
                }
                this.getView().updateView(MEMBER_ENTRY_ID);
            }
        } else {
            this.getModel().deleteEntryData(MEMBER_ENTRY_ID);
            this.getPageCache().remove(IS_CHANGE);
        }
    }

    /**
     * Returns the current tab key and a filter on the cached model plus the first selected user
     * row's user id. At least one selected row with a non-empty user is required, otherwise get(0)
     * throws.
     */
    private Pair<String, QFBuilder> getTabAndFilters() {
        Tab tab = getControl(TAB_AP);
        String currentTab = tab.getCurrentTab();
        // 模型
        QFBuilder qfb = new QFBuilder("model", "=", this.getModelId());
        // 用户
        qfb.and(USERS, "in", getEntrySelectedAndResultList(USER_ENTRY_ID, false).get(0).getLong("eusers.id"));
        return Pair.onePair(currentTab, qfb);
    }

    private void save() {
        // The same checks as refreshMemEntry, but with tips, so nothing is saved without a
        // dimension and a selected user.
        if (!this.checkIsMemOptLegality(true, "model", DIMENSION_COMBO_ID, USER_ENTRY_ID)){
            return;
        }
        List<DynamicObject> userList = getEntrySelectedAndResultList(USER_ENTRY_ID, false);
        // The member list holds every row of the entry, and the user list holds only the selected,
        // non-empty user rows.
        List<DynamicObject> memberList = getEntrySelectedAndResultList(MEMBER_ENTRY_ID, true);
        Pair<String, QFBuilder> tabAndFilters = this.getTabAndFilters();
        QFBuilder qfb = tabAndFilters.p2;
        // Dimension-member tab: the stored grants of this user, model, member type and dimension
        // are compared with the entry rows.
        if (Objects.equals(tabAndFilters.p1, DIM_MEM)) {
            qfb.and(MEMBER_TYPE, "=", this.getDimDataByValue(this.getPageCache().get(DIM_VALUE))[2]);
            qfb.and("dimension.id", "=", LongUtil.toLong(this.getDimDataByValue(this.getPageCache().get(DIM_VALUE))[4]));
            DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_member_grant",
                    "member.id,includesub,iscustomprop", qfb.toArray());
            // Stored grants are keyed by member id. Collectors.toMap throws IllegalStateException
            // if two stored grants share a member id.
            Map<Long, DynamicObject> dId = Arrays.stream(doc).collect(Collectors.toMap(t -> t.getLong("member_id"), Function.identity()));
            List<DynamicObject> dto = Lists.newArrayListWithExpectedSize(memberList.size());
            memberList.forEach(t -> {
                long id = t.getLong(MID);
                // A member with no stored grant becomes a new bcm_member_grant for the first
                // selected user, with its type, model, dimension, range and creator.
                if (Objects.isNull(dId.get(id))) {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_member_grant");
                    dy.set(INCLUDE_SUB, t.getBoolean(INCLUDE_SUB));
                    dy.set(USERS, userList.get(0).getDynamicObject(E_USERS).getPkValue());
                    dy.set(USER_TYPE, userList.get(0).getString(E_TYPE));
                    dy.set("model", this.getModelId());
                    String dimValue = this.getPageCache().get(DIM_VALUE);
                    dy.set(MEMBER_TYPE, this.getDimDataByValue(dimValue)[2]);
                    dy.set(DIMENSION, LongUtil.toLong(this.getDimDataByValue(this.getPageCache().get(DIM_VALUE))[4]));
                    dy.set(MEMBER, t.getLong(MID));
                    dy.set(INCLUDE_SUB, t.getBoolean(INCLUDE_SUB));
                    dy.set(CREATER, RequestContext.get().getCurrUserId());
                    // A row carrying a proid, which is filled from the member picker's column 6,
                    // is saved as a custom-property grant.
                    if ( StringUtils.isBlank(t.getString(PROID))) {
                        dy.set(IS_CUSTOM_PROP, 0);
                    } else {
                        dy.set(IS_CUSTOM_PROP, 1);
                    }
                    dto.add(dy);
                } else {
                    DynamicObject dy = dId.get(id);
                    // An existing grant is saved again only when its include-subordinates flag
                    // changed in the entry.
                    if (!Objects.equals(dy.getBoolean(INCLUDE_SUB), t.getBoolean(INCLUDE_SUB))) {
                        dy.set(INCLUDE_SUB, t.getBoolean(INCLUDE_SUB));
                        dto.add(dy);
                    }
                    // A matched member is removed from the map, so what remains are grants no
                    // longer in the entry; those are deleted.
                    dId.remove(id);
                }
            });
            try {
                // The permission check runs before any write. A failure shows the message and
                // returns, leaving the data and the unsaved flag untouched.
                checkMemberGrantPerm(this.getModelId(),
                        Long.valueOf(this.getDimDataByValue(this.getPageCache().get(DIM_VALUE))[4]),
                        dto,
                        dId.values()
                );
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                return;
            }
            // Deletion filters on member.id within the same user, model, member type and dimension
            // filter.
            saveService(dto, dId.keySet(), "bcm_member_grant", MEMBER_ID, qfb);
        } else if (Objects.equals(tabAndFilters.p1, PERM_CLASS)) {
            DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_class_grant",
                    PERMCLASS_ID, qfb.toArray());
            Set<Long> dId = Arrays.stream(doc).map(t -> t.getLong(PERMCLASS_ID)).collect(Collectors.toSet());
            List<DynamicObject> dto = Lists.newArrayListWithExpectedSize(memberList.size());
            memberList.forEach(t -> {
                long id = t.getLong(MID);
                // Set.remove returns false for ids that have no stored grant; only those get a new
                // bcm_class_grant. Existing ids are removed from the set, so the ones left are
                // deleted.
                if (!dId.remove(id)) {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_class_grant");
                    dy.set(USERS, userList.get(0).getDynamicObject(E_USERS).getPkValue());
                    dy.set(USER_TYPE, userList.get(0).getString(E_TYPE));
                    dy.set("model", this.getModelId());
                    dy.set(PERMCLASS, t.getLong(MID));
                    dy.set(CREATER, RequestContext.get().getCurrUserId());
                    dto.add(dy);
                }
            });
            try {
                checkClassGrantPerm(this.getModelId(), dto, dId);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                return;
            }
            saveService(dto, dId, "bcm_class_grant", PERMCLASS_ID, qfb);
        }
        // Reached only after saveService returns normally; its exceptions skip the flag reset and
        // the success tip.
        this.getPageCache().remove(IS_CHANGE);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GrantFormPlugin_8", "fi-bcm-formplugin", new Object[0]));
    }

    private void query() {
        IFormView mainPageView = this.getView().getMainView();
        // The report page id is derived from this page's id, so each grant form reuses its own
        // report tab: the tab is activated if it exists and opened with the model otherwise.
        String pageId = this.getView().getPageId() + BCM_GRANT_REPORT;
        IFormView childFormView = mainPageView.getView(pageId);
        if (Objects.isNull(childFormView)) {
            IFormView parentView = this.getView().getParentView();
            ReportShowParameter form = new ReportShowParameter();
            form.setFormId(BCM_GRANT_REPORT);
            form.setPageId(pageId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setCustomParam("model", this.getModelId());
            parentView.showForm(form);
            this.getView().sendFormAction(parentView);
        } else {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }
    }

    /**
     * Admins skip the check. Otherwise every class being removed and every class being added must
     * be in the user's assignable set. For example, with assignable {1, 2}, removing class 3 or
     * adding class 4 throws the no-permission message.
     */
    private void checkClassGrantPerm(Long modelId, List<DynamicObject> dto,
                                     Set<Long> dId) {
        if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
            return;
        }
        Set<Long> permClass = GrantPermUtil.getPermClass(modelId);
        if (!permClass.containsAll(dId)) {
            throw new KDBizException(getNoPermTip());
        }
        Optional<DynamicObject> permclass = dto.stream().filter(dy -> !permClass.contains(dy.getLong(PERMCLASS))).findFirst();
        if (permclass.isPresent()) {
            throw new KDBizException(getNoPermTip());
        }
    }

    private static String getNoPermTip() {
        return ResManager.loadKDString("您没有操作权限，请检查“分配权”相关配置。", "GrantFormPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    private void saveService(List<DynamicObject> dto, Set<Long> dId, String entity, String delField, QFBuilder qfb) {
        // Saves and deletes run in one transaction. On an exception the transaction is rolled
        // back, the error logged and rethrown, and the operation log skipped.
        try (TXHandle tx = TX.required("GrantAuthFormPluginSaveData")) {
            try {
                // 保存、删除
                if (CollectionUtils.isNotEmpty(dto)) {
                    SaveServiceHelper.save(dto.toArray(new DynamicObject[0]));
                }
                if (CollectionUtils.isNotEmpty(dId)) { // 删除
                    // The delete filter extends the same user and model filter that was used to
                    // load the records, so only this scope is deleted. This changes the caller's
                    // qfb.
                    qfb.and(delField, "in", dId);
                    DeleteServiceHelper.delete(entity, qfb.toArray());
                }
            } catch (Exception e) {
                tx.markRollback();// 标记事务回滚
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // The logged count is the records saved plus the records deleted. For example, 2 new
        // grants and 1 removed grant log 3.
        this.writeLog(OpItemEnum.SEND.getName(), OpItemEnum.MEMBERPERM.getName() + (dto.size() + dId.size()) + OpItemEnum.SENDNUM.getName());
    }

    /**
     * Admins skip the check. Otherwise each grant being saved and each grant being deleted must
     * pass hasGrantPerm for its member, its range and its custom-property flag. The first failure
     * throws the no-permission message.
     */
    private void checkMemberGrantPerm(Long modelId, Long dimId,
                                      List<DynamicObject> dto,
                                      Collection<DynamicObject> values) {
        if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
            return;
        }
        for (DynamicObject dy : dto) {
            // Include-subordinates grants are checked with range VALUE_50, and single-member
            // grants with VALUE_10.
            RangeEnum rangeEnum = dy.getBoolean(INCLUDE_SUB) ? RangeEnum.VALUE_50 : RangeEnum.VALUE_10;
            if (!GrantPermUtil.hasGrantPerm(modelId, dimId, this.convert2MemLong(dy),
                    rangeEnum, dy.getBoolean(IS_CUSTOM_PROP))) {
                throw new KDBizException(getNoPermTip());
            }
        }
        for (DynamicObject dy : values) {
            RangeEnum rangeEnum = dy.getBoolean(INCLUDE_SUB) ? RangeEnum.VALUE_50 : RangeEnum.VALUE_10;
            if (!GrantPermUtil.hasGrantPerm(modelId, dimId, this.convert2MemLong(dy),
                    rangeEnum, dy.getBoolean(IS_CUSTOM_PROP))) {
                throw new KDBizException(getNoPermTip());
            }
        }
    }

    /**
     * New grants built in save hold the member as a Long id, while loaded grants hold it as a
     * DynamicObject, so both forms are read here. Any other value gives 0.
     */
    private long convert2MemLong(DynamicObject dy) {
        Object mem = dy.get(MEMBER);
        long memId = 0L;
        if (mem instanceof Long) {
            memId = dy.getLong(MEMBER);
        } else if (mem instanceof DynamicObject) {
            memId = dy.getLong(MEMBER_ID);
        }
        return memId;
    }

    private String[] getDimDataByValue(String dimValue) {
        // The list is deserialized from the page cache on every call. An unknown dseq, or a null
        // one, returns an empty array instead of null.
        List<String[]> dimensionlist = (List<String[]>) SerializationUtils.deSerializeFromBase64(getPageCache().get(LIST_DIMENSION));
        for (String[] ss : dimensionlist) {
            if (ss[1].equals(dimValue)) {
                return ss;
            }
        }
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    private List<DynamicObject> getEntrySelectedAndResultList(String entityid, boolean isALl) {
        // When isALl is false only the selected rows are read. User rows whose user is null or has
        // primary key 0 are skipped, so callers get only filled-in users.
        int[] rows = isALl ? getEnteryRows(entityid) : getEnterySelectRows(entityid);
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(rows.length);
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (Objects.nonNull(dd)) {
                // 去空
                if (Objects.equals(USER_ENTRY_ID, entityid)) {
                    DynamicObject user = dd.getDynamicObject(E_USERS);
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

    /**
     * Appends one row per picked key not already in the user entry, tagged with baseType. A null
     * result from a dialog that was closed without a choice changes nothing.
     */
    private void setData2UserEntry(ListSelectedRowCollection returnData, String baseType) {
        if (Objects.isNull(returnData)) {
            return;
        }
        List<Object> oids = this.getOldDisIds();
        returnData.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(USER_ENTRY_ID);
                this.getModel().setValue(E_TYPE, baseType, rowIndex);
                this.getModel().setValue(E_USERS, p.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    /**
     * Collects the primary keys of the users already in the user entry, so the same user or group
     * is not added twice.
     */
    private List<Object> getOldDisIds() {
        List<Object> ids = Lists.newArrayListWithExpectedSize(16);
        this.getModel().getEntryEntity(USER_ENTRY_ID).forEach(p -> {
            if (Objects.nonNull(p.getDynamicObject(E_USERS))) {
                ids.add(p.getDynamicObject(E_USERS).getPkValue());
            }
        });
        return ids;
    }

    /**
     * Merges the rows selected before the append into the set of new rows and selects them all.
     * The focused row is the first one in the set's iteration order. An empty set selects nothing.
     */
    private void setDefaultSelectRows(EntryGrid eg, Set<Integer> listRows, int[] rows) {
        for (int row : rows) {
            listRows.add(row);
        }
        if (CollectionUtils.isEmpty(listRows)) {
            return;
        }
        rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }

    private void setData2MemberEntry(Object returnData) {
        // The member picker returns rows read by position: 2 is the number, 3 the name, 4 the id
        // and 6 the proid.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        this.getPageCache().put(IS_CHANGE, Boolean.TRUE.toString());
        DynamicObjectCollection newdoc = (DynamicObjectCollection) returnData;
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(MEMBER_ENTRY_ID);
        // When the first returned row has no proid, the ids in column 4 are replaced with ids
        // looked up by member number in the dimension's member table.
        if (StringUtils.isBlank(newdoc.get(0).getString(6))) {
            replaceOrgidToBaseId(newdoc);
        }
        delRepeatDataAndWrite(newdoc, olddoc);
    }

    private void setData2ClassEntry(Object returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        this.getPageCache().put(IS_CHANGE, Boolean.TRUE.toString());
        ListSelectedRowCollection newdoc = (ListSelectedRowCollection) returnData;
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(MEMBER_ENTRY_ID);
        EntryGrid eg = (EntryGrid) this.getControl(MEMBER_ENTRY_ID);
        Set<Integer> listRows = Sets.newHashSetWithExpectedSize(olddoc.size());
        // Fetches the number and remark of every picked class in one query, keyed by id, to fill
        // the new rows.
        Map<Long, Pair<String, String>> collect = QueryServiceHelper.query("bcm_permissionclass",
                "id,number,remark",
                new QFBuilder(ID, "in", newdoc.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet())).toArray()).stream()
                .collect(Collectors.toMap(t -> t.getLong(ID), t -> Pair.onePair(t.getString(NUMBER), t.getString("remark"))));
        for (ListSelectedRow newd : newdoc) {
            boolean flag = Boolean.TRUE;
            for (DynamicObject oldd : olddoc) {
                // A picked class already in the entry is skipped, so picking the same class twice
                // adds only one row.
                if (Objects.equals(newd.getPrimaryKeyValue(), oldd.getLong(MID))) {
                    flag = Boolean.FALSE;
                    break;
                }
            }
            if (flag) {
                Object primaryKey = newd.getPrimaryKeyValue();
                // Only Long primary keys are added, because the number and remark map is keyed by
                // Long.
                if (primaryKey instanceof Long) {
                    int rowIndex = this.getModel().createNewEntryRow(MEMBER_ENTRY_ID);
                    this.getModel().setValue(NUMBER, collect.get(primaryKey).p1, rowIndex);
                    this.getModel().setValue(NAME, collect.get(primaryKey).p2, rowIndex);
                    this.getModel().setValue(MID, newd.getPrimaryKeyValue(), rowIndex);
                    listRows.add(rowIndex);
                }
            }
        }
        // 选中新增行及原选中行
        this.setDefaultSelectRows(eg, listRows, eg.getSelectRows());
    }

    /**
     * Looks up members of the current dimension by the numbers in column 2, leaving out
     * shared-storage members, and writes each found id into column 4. Rows whose number is not
     * found keep their original id.
     */
    private void replaceOrgidToBaseId(DynamicObjectCollection doc) {
        List<String> numbers = Lists.newArrayListWithExpectedSize(doc.size());
        for (DynamicObject obj : doc) {
            numbers.add(obj.getString(2));
        }
        String dimValue = (String) this.getModel().getValue(DIMENSION_COMBO_ID);
        String[] dimData = this.getDimDataByValue(dimValue);
        if (Objects.isNull(dimData)) {
            return;
        }
        String dimId = dimData[4];
        QFBuilder qf = new QFBuilder(DIMENSION, "=", Long.valueOf(dimId));
        qf.and(NUMBER, "in", numbers);
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(dimData[2], "id,number", qf.toArray());

        Map<String, Long> number2id = Maps.newHashMapWithExpectedSize(orgs.size());
        for (DynamicObject obj : orgs.values()) {
            number2id.put(obj.getString(NUMBER), obj.getLong(ID));
        }
        for (DynamicObject obj : doc) {
            String number = obj.getString(2);
            if (number2id.containsKey(number)) {
                obj.set(4, number2id.get(number));
            }
        }
    }

    private void modelChange(String modelId) {
        // The new model id is cached before the combo is rebuilt, because getDimensionComData
        // reads it from the cache.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        setDimensionCombo();
        // The users and grants shown belong to the old model, so both entries and the flags are
        // cleared.
        this.getModel().deleteEntryData(USER_ENTRY_ID);
        this.getModel().deleteEntryData(MEMBER_ENTRY_ID);
        this.getPageCache().remove(IS_CHANGE);
        getPageCache().remove(USER_SELECT);
    }

    private void showMulMemberF7View() {
        // The picker opens only with a dimension chosen and a user row selected, and only if the
        // combo value matches a cached dimension row.
        if (this.checkIsMemOptLegality(true, "model", DIMENSION_COMBO_ID, USER_ENTRY_ID)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_mulmemberf7base_tem");
            String dimValue = (String) this.getModel().getValue(DIMENSION_COMBO_ID);
            String[] dimData = this.getDimDataByValue(dimValue);
            if (ArrayUtils.isNotEmpty(dimData)) {
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                params.put("dimension", dimValue);
                params.put("isUpDownBtn", true); // 展示上下键
                params.put("isExchangeRate", "1");
                params.put("isfromDimDesigner", Boolean.TRUE.toString());
                params.put("f7modelId", this.getModelId());
                // The picker is told which member model to list, through index 2 of the cached
                // dimension row.
                params.put("sign", dimData[2]);
                params.put("source", "memberPerm");
                params.put("isNotPermFilterF7", Boolean.TRUE);
                params.put("isPEnableGrantPerm", Boolean.TRUE);
                params.put("IS_VISIBLE_RANGE", Boolean.TRUE);// 生效范围字段
                params.put("IS_VISIBLE_CUSTOM_PROPERTY", Boolean.TRUE);// 自定义属性字段
                formShowParameter.setCustomParams(params);
                // The dialog title includes the dimension name from index 0 of the row.
                formShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "GrantFormPlugin_7", "fi-bcm-formplugin", new Object[0]), dimData[0]));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_MEMBER);
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Appends returned members whose id in column 4 is not already a MID in the entry, and skips
     * the rest. The selection is captured before appending, so earlier selected rows stay selected
     * along with the new ones.
     */
    private void delRepeatDataAndWrite(DynamicObjectCollection newdoc, DynamicObjectCollection olddoc) {
        EntryGrid eg = (EntryGrid) this.getControl(MEMBER_ENTRY_ID);
        int[] rows = eg.getSelectRows();
        Set<Integer> listRows = Sets.newHashSetWithExpectedSize(newdoc.size());
        String dimValue = (String) this.getModel().getValue(DIMENSION_COMBO_ID);
        String[] dimData = this.getDimDataByValue(dimValue);
        // getDimDataByValue returns an empty array for an unknown dimension, and the length test
        // then returns before anything is added.
        if (Objects.isNull(dimData) || dimData.length < 5) {
            return;
        }
        for (DynamicObject newd : newdoc) {
            boolean flag = Boolean.TRUE;
            for (DynamicObject oldd : olddoc) {
                if (newd.getString(4).equals(oldd.getString(MID))) {
                    flag = Boolean.FALSE;
                    break;
                }
            }
            if (flag) {
                int rowIndex = this.getModel().createNewEntryRow(MEMBER_ENTRY_ID);
                this.getModel().setValue(NUMBER, newd.get(2), rowIndex);
                this.getModel().setValue(NAME, newd.get(3), rowIndex);
                this.getModel().setValue(MID, newd.get(4), rowIndex);
                this.getModel().setValue(PROID, newd.get(6), rowIndex);
                listRows.add(rowIndex);
            }
        }
        // 选中新增行及原选中行
        this.setDefaultSelectRows(eg, listRows, rows);
    }

    /**
     * Returns the key of the open tab, either DIM_MEM or PERM_CLASS, which is used to pick the
     * confirmation text in typeMap.
     */
    private String getTabKey(){
        Tab tab = getControl(TAB_AP);
        return tab.getCurrentTab();
    }
}
