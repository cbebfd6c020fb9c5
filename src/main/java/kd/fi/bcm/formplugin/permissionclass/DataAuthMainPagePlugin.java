/*
 * Backs a paged list page that edits data-permission records (bcm_auth_info) for one selected
 * model. Each row pairs a user or user group and a permission class with a data_auth value and
 * checkbox columns for approval steps. A custom EntryGrid loads only the current page through
 * refreshBillList, buildPage and buildEntry, and the columns follow the model's approval steps: up
 * to ten level columns plus two fixed columns for the last two steps. Cell edits are not saved at
 * once: propertyChanged keeps them as JSON in the page cache under CHANGESET, buildEntry lays them
 * over each redraw, and actionSaveOrExit either writes them back or uses them to decide whether
 * closing needs a confirmation. Toolbar handlers add, batch-edit, delete, import and export rows,
 * check grant permission and write permission and operation logs.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.export.strategy.AuthExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepInitHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Declares no instance fields beyond static constants and the logger, so all state that must
 * survive between requests (model id, filter switch, pending edits, exit flags) lives in the page
 * cache.
 */
public class DataAuthMainPagePlugin extends AbstractBaseListPlugin {
    private static final String BAR_REFRESH = "bar_refresh";
    private static final String BAR_DEL = "bar_del";
    private static final String BAR_NEW = "bar_new";
    private static final String BAR_BATCH = "bar_batch";
    private static final String BAR_QUERY = "bar_query";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_UNION = "bar_union";
    private static final String ENTRYENTITY = "entryentity";
    private static final String AUTH_NEW = "47156aff000000ac";
    private static final String AUTH_SAVE = "0=KX5+QVF5+R";
    private final static String BAR_IMPORT = "bar_import";
    private final static String BAR_EXPORT = "bar_export";

    /**
     * Page-cache key whose non-empty value means loaded records still carry unsaved changes.
     * actionSaveOrExit sets it and isEditing reads it.
     */
    private final static String ROW_SELECT_CACHE = "rowEditing";
    private final static String BAR_EXIT_CONFIRM = "bar_exit_confirm";
    /**
     * Page-cache key set to a non-empty value once the user confirms leaving, so the next
     * beforeClosed lets the close through without checking again.
     */
    private final static String EXIT_FLAG = "exit_flag";
    private final static String SAVE = "save";
    private final static String Exit = "exit";

    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String MODEL_NUMBER = "model.number";
    private static final String MODEL_NAME = "model.name";
    private static final String LEVEL = "level";
    /**
     * level11 and level12 are always bound to the last two approval steps, however many steps
     * exist. level1 to level10 take the other steps in order.
     */
    private static final String cLvl11Id = "level11";
    private static final String cLvl12Id = "level12";
    private static final String USER = "user";
    private static final String NAME = "name";
    private static final String USERTYPE = "usertype";
    private static final String USERS_ID = "users.id";
    private static final String USERS_NAME = "users.name";
    private static final String USERS_NUMBER = "users.number";
    private static final String USERNUMBER = "usernumber";
    private static final String USERNAME = "username";
    private static final String BOS_USER = "bos_user";
    private static final String BOS_USERGROUP = "bos_usergroup";
    private static final String AUTH_DATA_INFO = "bcm_auth_info";
    private final static String DATA_AUTH = "data_auth";
    private final static String AUTH_CLASS = "auth_class";
    private final static String AUTHCLASS_NUMBER = "authclass.number";
    private final static String FILTERGRIDAP = "filtergridap";
    private final static String FIELDNAME = "fieldName";
    private final static String FIELDCAPTION = "fieldCaption";
    /**
     * One-shot page-cache flag set by the grid's setPageRows, so that the next onFetchPageData
     * starts again from page 1 and then removes the flag.
     */
    private final static String RESETCURRENTPAGEINDEX = "resetCurrentPageIndex";
    /**
     * Page-cache switch that tells the paging grid whether to apply the filter grid's condition.
     * It is true after the first load and after Refresh or Query, and false after a model change.
     */
    private static final String ISUSEQFILTER = "isUseQFilter";
    /**
     * Page-cache key for pending edits: a JSON object from record id to a JSON string that maps
     * each property name to its new value.
     */
    private static final String CHANGESET = "changeSet";
    /**
     * Expected size used to presize the maps and lists built here.
     */
    private static final Integer COLLECTIONSIZE = 16;
    /**
     * Used only to record the IOException that export can raise.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DataAuthMainPagePlugin.class);


    /**
     * Does not call super, so the inherited initialize body does not run for this page.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        // Runs the base registration first, then adds this page's own listeners.
        super.registerListener(e);
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        // Cancels every F7 lookup inside the filter grid, so filter values can only be typed in by
        // hand.
        filterGrid.addFilterGridF7ClickEvents(filterGridF7ClickEvent -> {
            filterGridF7ClickEvent.setCancel(Boolean.TRUE);
            this.getView().showTipNotification(ResManager.loadKDString("请手动输入筛选内容。", "DataAuthMainPagePlugin_18", "fi-bcm-formplugin", new Object[0]));
        });
        // Routes toolbar clicks to itemClick, which dispatches on the item key.
        this.addItemClickListeners("toolbarap1");
        // 注册自定义分录控件，由onGetControl替换为分页表格
        this.getView().addCustomControls(new String[]{ENTRYENTITY});
    }


    /**
     * Narrows the model lookup to the current application and to the models the current user may
     * access, unless the global grant-permission switch is on. In that case the lookup keeps its
     * default filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        if (ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
            return;
        }
        if (Objects.equals(beforeF7SelectEvent.getProperty().getName(), MODEL)) {
            // Starts from filters already set on the field, so those filters stay in force
            // alongside the two added below.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (Objects.isNull(qFilterList)) {
                qFilterList = Lists.newArrayListWithExpectedSize(COLLECTIONSIZE);
            }
            qFilterList.add(ModelUtil.getModelQfilterByApp(getView()));
            qFilterList.add(new QFilter(ID, "in", MemberPermHelper.getLimitedModelListByUser()));
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        // Binds the filter grid to bcm_auth_info so that the FilterBuilder in getQFilter can
        // resolve the typed conditions against that entity.
        filterGrid.setEntityNumber(AUTH_DATA_INFO);
        List<String> keys = Lists.newArrayListWithExpectedSize(4);
        keys.add(USERNAME);
        keys.add(USERTYPE);
        keys.add(AUTHCLASS_NUMBER);
        keys.add(DATA_AUTH);
        // model.number and model.name are offered as filter fields, but afterBindData gives them
        // user-number and user-group-number captions, and getQFilter rewrites their conditions
        // into user-id filters.
        keys.add(MODEL_NUMBER);
        keys.add(MODEL_NAME);
        filterGrid.setFilterFieldKeys(keys);
    }

    /**
     * Replaces the default captions of the filter columns with localized labels once the grid's
     * columns exist.
     */
    @Override
    public void afterBindData(EventObject e) {
        //筛选条件中文化
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        for (Map<String, Object> col : filterColumns) {
            // compute is used only to branch on the field name. It returns the value unchanged, so
            // the map keeps its key and only the caption is rewritten. data_auth has no case and
            // keeps its default caption.
            col.compute(FIELDNAME, (key, value) -> {
                switch (String.valueOf(value)) {
                    case USERNAME: {
                        setColName(col, ResManager.loadKDString("用户/用户组", "DataAuthMainPagePlugin_16", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    case USERTYPE: {
                        setColName(col, ResManager.loadKDString("用户类型", "DataAuthMainPagePlugin_17", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    case MODEL_NUMBER: {
                        setColName(col, ResManager.loadKDString("用户编码", "DataAuthMainPagePlugin_20", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    case MODEL_NAME: {
                        setColName(col, ResManager.loadKDString("用户组编码", "DataAuthMainPagePlugin_21", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    case AUTHCLASS_NUMBER: {
                        setColName(col, ResManager.loadKDString("权限类", "DataAuthMainPagePlugin_22", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                }
                return value;
            });
        }
    }

    /**
     * Swaps the designed entry grid for a paging grid whose page turns and page-size changes are
     * served by refreshBillList on the server, instead of from rows already held in the model.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (StringUtils.equals(e.getKey(), ENTRYENTITY)) {
            EntryGrid entryGrid = new EntryGrid() {

                // Sets the reset flag before fetching, so a new page size always reloads from page
                // 1. The base setPageRows runs only when a reload actually happened.
                public void setPageRows(int rows) {
                    AbstractGrid.GridState entryState = this.getEntryState();
                    getView().getPageCache().put(RESETCURRENTPAGEINDEX, Boolean.TRUE.toString());
                    if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
                        super.setPageRows(rows);
                    }

                }

                // Called by the grid on page turns. It turns the request into a refreshBillList
                // call with an explicit page size. buildEntry keeps pending edits when that size
                // matches the grid's current one.
                protected boolean onFetchPageData(int pageIndex, int pageRows) {
                    String reset = getView().getPageCache().get(RESETCURRENTPAGEINDEX);
                    if (Objects.equals(Boolean.TRUE.toString(), reset)) {
                        pageIndex = 1;
                        getView().getPageCache().remove(RESETCURRENTPAGEINDEX);
                    }

                    // Reloads only when the requested page or row count differs from what the grid
                    // shows. Returning false leaves the grid as it is. The filter grid's condition
                    // applies only while the isUseQFilter switch is on.
                    if (!Objects.equals(this.getEntryState().getCurrentPageIndex(), pageIndex) || !Objects.equals(this.getRowCount(), pageRows)) {
                        refreshBillList(pageIndex, pageRows, isUseQFilter() ? getQFilter() : null, Boolean.FALSE);
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            };
            // The replacement must carry the same key and entry key as the designed grid so that
            // the view and model bind to it as the entry control.
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTRYENTITY);
            entryGrid.setEntryKey(ENTRYENTITY);
            entryGrid.setSplitPage(Boolean.TRUE);
            // Copies the designed grid's columns into the replacement. When the event carries no
            // control, the form tree is searched for it.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = this.findControl(ENTRYENTITY);
            }

            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }

            e.setControl(entryGrid);
        }

    }

    /**
     * Searches the whole form, starting from the root container's children.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Depth-first search that looks into nested containers and returns the first control whose key
     * matches, or null when none does.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }


    /**
     * Chooses the starting model, loads page 1 and sets up the page-cache flags that the rest of
     * the page relies on.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id column is needed only to map grid rows back to records, so it is hidden.
        getView().setVisible(Boolean.FALSE, new String[]{ID});
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        //查询有权限的体系
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
        // 启用分配权限，则获取有授权权限的体系
        Boolean isGrant = BooleanUtils.toBoolean(ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm"));
        // Models that grant the permission-assign right are looked up only when the global grant
        // switch is on. Otherwise the set is empty and only the first branch below can accept the
        // model.
        Set<Long> funcAuthModel = isGrant ? BcmFunPermissionHelper
            .getFuncAuthModel(RequestContext.get().getCurrUserId(), "bcm_model",
            kd.fi.bcm.formplugin.dimension.util.ModelUtil.queryApp(getView()), getView().getEntityId(),
            "47150e89000000ac", Boolean.FALSE, Boolean.TRUE) : Collections.emptySet();
        // Accepts the proposed model if it is non-empty, not "0" and in the user's limited model
        // set, or if grant mode is on and the model is in the grant-permitted set. Otherwise the
        // user is asked to pick one.
        if ((!StringUtils.isEmpty(modelId) && !CollectionUtils.isEmpty(ids) && ids.contains(LongUtil.toLong(modelId)) && !Objects.equals(modelId, "0"))
            || (isGrant && !CollectionUtils.isEmpty(funcAuthModel) && funcAuthModel.contains(LongUtil.toLong(modelId)))) {
            getModel().setValue(getModelSign(), modelId);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择体系", "DataAuthMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
            // Returning here skips the cache setup below, so isUseQFilter reads a missing key as
            // false until Refresh or Query is pressed.
            return;
        }
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        try {
            // Loads page 1 with the grid's default page size and no filter. buildPage throws
            // KDBizException when the model has fewer than 2 or more than 12 approval steps.
            refreshBillList(1, null, Boolean.FALSE);
        } catch (KDBizException kdBizE) {
            getView().showErrorNotification(kdBizE.getMessage());
            return;
        }
        // Enables the filter-grid condition for later page turns and marks both the pending-edit
        // flag and the exit flag as clear.
        getView().getPageCache().put(ISUSEQFILTER, Boolean.TRUE.toString());
        getPageCache().put(ROW_SELECT_CACHE, StringUtils.EMPTY);
        getPageCache().put(EXIT_FLAG, StringUtils.EMPTY);
    }

    /**
     * Refreshes the list after one of the child forms this page opened is closed, picking the page
     * to show by the callback id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Return data from the batch form is read as a boolean: true gives a success notice, any
        // other non-null value gives a failure notice, and null gives no notice. The list is
        // refreshed in every case.
        if ((closedCallBackEvent.getActionId()).equals("batch")) {
            Object returnData = getView().getReturnData();
            if (null != returnData) {
                if (Boolean.parseBoolean(returnData.toString())) {
                    getView().showSuccessNotification(ResManager.loadKDString("批量操作成功。", "DataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("批量操作失败。", "DataAuthMainPagePlugin_19", "fi-bcm-formplugin", new Object[0]));
                }
            }
            this.refreshBillList(getQFilter());
        } else if ((closedCallBackEvent.getActionId()).equals("close")) {
            EntryGrid entryentity = getControl(ENTRYENTITY);
            // Rows added in the new-record form trigger a refresh with isDataAdd set, which makes
            // buildEntry jump to the last page.
            refreshBillList(entryentity.getEntryState().getCurrentPageIndex(), getQFilter(), Boolean.TRUE);
        }
        //导入窗口关闭后刷新列表数据
        if ((closedCallBackEvent.getActionId()).equals("importdataback")) {
            EntryGrid entryentity = getControl(ENTRYENTITY);
            refreshBillList(entryentity.getEntryState().getCurrentPageIndex(), getQFilter(), Boolean.TRUE);
        }

    }

    /**
     * Either switches the list to a newly chosen model or records a cell edit in the
     * pending-change cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (MODEL.equals(propName)) {
            List<String> list = new ArrayList<>(16);
            list.add(MODEL);
            // Hands the model field name to the base class before reloading.
            this.propertyChangedModelUse(list);
            // A cleared model does not reload the list and leaves the filter switch unchanged.
            if (null != this.getValue(MODEL)) {
                try {
                    // Reloads with no filter; buildPage may reject the model's approval steps. The
                    // filter switch is then turned off, so page turns ignore the filter grid until
                    // Refresh or Query is pressed.
                    this.refreshBillList(null);
                } catch (KDBizException kdBizE) {
                    getView().showErrorNotification(kdBizE.getMessage());
                    return;
                }
                getView().getPageCache().put(ISUSEQFILTER, Boolean.FALSE.toString());
            }
            return;
        }
        // 修改分录值后缓存数据
        if (Objects.equals(propName, DATA_AUTH) || StringUtils.startsWith(propName, LEVEL)) {
            // Only the first change in the set is recorded. Example: ticking level2 on record 1001
            // turns CHANGESET {} into {"1001":"{\"level2\":true}"}, and a later data_auth edit on
            // the same row adds a key to that inner JSON.
            ChangeData changeData = e.getChangeSet()[0];
            Map<String, Object> dataMap = this.getOrNewMap(this.getPageCache().get(CHANGESET));
            String id = changeData.getDataEntity().getString(ID);
            Object propVals = dataMap.get(id);
            // Inner values are stored as JSON strings, not nested maps, so each row's map is
            // parsed again from its string before it is updated.
            Map<String, Object> authMap = this.getOrNewMap(Objects.isNull(propVals) ? null : propVals.toString());
            authMap.put(propName, changeData.getNewValue());
            dataMap.put(id, SerializationUtils.toJsonString(authMap));
            getPageCache().put(CHANGESET, SerializationUtils.toJsonString(dataMap));
        }

    }

    /**
     * Every toolbar action needs a selected model. Without one, the user is told to pick a model
     * and nothing runs.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (this.getValue(MODEL) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系", "DataAuthMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
		switch (key) {
		case BAR_REFRESH:
		case BAR_QUERY:
			// Refresh and Query both turn the filter switch back on and reload the current page
			// with the filter grid's condition.
			getView().getPageCache().put(ISUSEQFILTER, Boolean.TRUE.toString());
			refreshBillList(getQFilter());
			break;
		case BAR_NEW:
			this.openNewPage();
			break;
		case BAR_SAVE:
			// Save errors are shown as a tip instead of an error dialog, and the page stays open
			// with its pending edits.
			try {
				this.actionSaveOrExit(SAVE);
			} catch (KDBizException e) {
				getView().showTipNotification(e.getMessage());
			}
			break;
		case BAR_BATCH:
			this.openBatchPage();
			break;
		case BAR_DEL:
			del();
			break;
		case BAR_UNION:
			this.openUnionPage();
			break;
		case BAR_EXPORT:
			// Import and export are limited to model administrators as reported by the permission
			// service.
			if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
				getView().showTipNotification(getNoPermTip());
				break;
			}
			EntryGrid entryentity = getControl(ENTRYENTITY);
			// Only rows loaded on the current grid page are counted, so a filter that leaves the
			// page empty also blocks export.
			if (entryentity.getEntryData().getDataEntitys().length == 0) {
				getView()
						.showTipNotification(ResManager.loadKDString("暂无数据可以引出。", "DataAuthMainPagePlugin_15",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			this.exportDatas();
			break;
		case BAR_IMPORT:
			if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
				getView().showTipNotification(getNoPermTip());
				break;
			}
			this.importDatas();
			break;
		}

    }

    /**
     * Guards closing: once the exit flag is set the close goes through. Otherwise the pending
     * edits are checked, and if any exist the close is cancelled and a confirmation is shown.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (isClosedFlag()) {
            return;
        }
        try {
            // In exit mode actionSaveOrExit saves nothing. It only sets or clears the pending-edit
            // flag that isEditing reads next.
            this.actionSaveOrExit(Exit);
        } catch (KDBizException ex) {
            getView().showTipNotification(ex.getMessage());
            return;
        }
        // The close is cancelled before the dialog is shown. confirmCallBack closes the view again
        // after a Yes, and the exit flag it sets makes this method return early.
        if (isEditing()) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("数据发生变化，是否退出？", "DataAuthMainPagePlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BAR_EXIT_CONFIRM, this));
        }
    }

    /**
     * True once the user has confirmed leaving with unsaved changes.
     */
    public boolean isClosedFlag() {
        return isFinishedOperation(EXIT_FLAG);
    }

    /**
     * True while loaded records carry unsaved cached changes.
     */
    private boolean isEditing() {
        return isFinishedOperation(ROW_SELECT_CACHE);
    }

    /**
     * A missing or empty cache value means false, and any other value means true.
     */
    private boolean isFinishedOperation(String opertaionName) {
        String isFlag = this.getPageCache().get(opertaionName);
        if (StringUtils.isEmpty(isFlag)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the union-permission form in a new main tab for the current model. The form's page id
     * is built from this page's id.
     */
    private void openUnionPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_unionperm");
        showParameter.setPageId(this.getView().getPageId() + "_" + "bar_union");
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model == null) {
            return;
        } else {
            showParameter.setCustomParam("model_id", model.getString(ID));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Exports records of the current model through the pre-set import template. When rows are
     * selected, only their ids are passed as a filter, and the download URL is sent to the client.
     */
    private void exportDatas() {
        String preEntityNameImp = "bcm_auth_import_IMPT";
        QFilter qFilter = new QFilter(NUMBER, "=", preEntityNameImp);
        // The template is found by number in bos_importtemplate. Export stops with a tip when none
        // exists, and otherwise the first key found is used.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", new QFilter[]{qFilter}, "", -1);
        if (pkIds.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。", "DataAuthMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        try {
            long modelId = getModelId();
            FormView view = (FormView) (getView());
            String entityName = "bcm_auth_import";

            String appId = view.getFormShowParameter().getServiceAppId();
            HashMap<String, Object> exportDataParms = new HashMap<>(16);
            exportDataParms.put("modelId", modelId);

            //根据当前页面选中的行,获取选中行的id,然后过滤导出的数据
            EntryGrid entryGrid = this.getControl("entryentity");
            // Selected indices are absolute across all pages, while the loaded data holds one
            // page. Example: with 20 rows per page, selected row 45 maps to index 5 of the loaded
            // page.
            int[] selectIndexs = entryGrid.getSelectRows();
            if (selectIndexs != null && selectIndexs.length > 0) {
                int pageRow = entryGrid.getPageRow();
                DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
                List<Long> ids = Lists.newArrayListWithExpectedSize(16);
                for (int row : selectIndexs) {
                    int cur = row % pageRow;
                    ids.add(dataEntities[cur].getLong("id"));
                }
                exportDataParms.put("idList", ids);
            }

            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new AuthExportStrategy());
            String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName, exportDataParms);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
            }
            // The success log is written whenever the export call returns, even if the URL came
            // back empty.
            writeLog(OpItemEnum.EXPORT.getName(),OpItemEnum.DATAAUTHEXPORTALL.getName() + ResultStatusEnum.SUCCESS.getName());
        } catch (IOException e) {
            writeLog(OpItemEnum.EXPORT.getName(),OpItemEnum.DATAAUTHEXPORTALL.getName() + ResultStatusEnum.FAIL.getName());
            logger.error(e);
        }
    }

    /**
     * Starts the shared import flow for bcm_auth_info with this model and application. Its close
     * callback, importdataback, refreshes the list and jumps to the last page.
     */
    private void importDatas() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        //获取列表名称,把列表名称传入引入成功后记录日志
        String listName = ResManager.loadKDString("数据权限列表", "DataAuthMainPagePlugin_3",
                "fi-bcm-formplugin", new Object[0]);

        AbsCommonImport.invokeOperation(AUTH_DATA_INFO,//标识
                "kd.fi.bcm.formplugin.permissionclass.DataAuthMainImport", //实现类route
                closeCallBack, getModelId(),
                typeEnum, getView(), listName);
    }

    /**
     * Replaces the column caption with the localized value of the given text.
     */
    private void setColName(Map<String, Object> col, String name) {
        col.compute(FIELDCAPTION, (key, value) -> {
            return new LocaleString(name).getLocaleValue();
        });
    }

    /**
     * Builds the query filter from the filter grid and rewrites user-number and user-group-number
     * conditions in place into users.id filters. Returns null when the grid holds no condition.
     */
    private QFilter getQFilter() {
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(AUTH_DATA_INFO), filterGrid.getFilterGridState().getFilterCondition());
        filterBuilder.buildFilter();
        QFilter head = filterBuilder.getQFilter();
        QFilter cur = null;
        List<QFilter.QFilterNest> nests = Collections.emptyList();
        // Visits the head filter and then follows each filter's first nested filter, stopping when
        // a visited filter has no nests.
        while ((Objects.isNull(cur) || !CollectionUtils.isEmpty(nests)) && !Objects.isNull(head)) {
            if (Objects.isNull(cur)) {
                cur = head;
            } else {
                cur = nests.get(0).getFilter();
            }
            nests = cur.getNests(false);

            // 用户编码/用户组编码条件转换为按用户id过滤
            String userType = "";
            if (Objects.equals(cur.getProperty(), MODEL_NUMBER)) {
                userType = BOS_USER;
            } else if (Objects.equals(cur.getProperty(), MODEL_NAME)) {
                userType = BOS_USERGROUP;
            }
            if (StringUtils.isNotBlank(userType)) {
                // Example: a condition model.number = "U01" looks up bos_user records with number
                // = "U01" and becomes users.id in {their ids}. No match gives an empty id set.
                QFilter qFilter1 = new QFilter(NUMBER, cur.getCP(), cur.getValue());
                Set<Long> collect = QueryServiceHelper.query(userType, ID, qFilter1.toArray()).stream().map(t -> t.getLong(ID)).collect(Collectors.toSet());
                cur.__setProperty(USERS_ID);
                cur.__setCP("in");
                cur.__setValue(collect);
            }
        }
        return head;
    }

    /**
     * A missing cache value parses as false.
     */
    private boolean isUseQFilter() {
        return Boolean.parseBoolean((this.getView().getPageCache().get(ISUSEQFILTER)));
    }

    /**
     * Returns a new empty map for a null string, and otherwise the map parsed from the JSON.
     */
    private Map<String, Object> getOrNewMap(String json) {
        Map<String, Object> authMap;
        if (Objects.isNull(json)) {
            authMap = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
        } else {
            authMap = SerializationUtils.fromJsonString(json, Map.class);
        }
        return authMap;
    }

    /**
     * Resets the grid to an empty state: hides level1 to level10, restores the default captions of
     * the two last-step columns and clears all rows. buildPage calls it before rejecting a model's
     * approval steps.
     */
    private void refreshBillList() {
        for (int i = 1; i < 11; i++) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LEVEL + i});
        }
        EntryGrid grid = this.getControl(ENTRYENTITY);
        grid.setColumnProperty(cLvl11Id, "header", ResManager.loadKDString("提交环节", "DataAuthMainPagePlugin_24", "fi-bcm-formplugin", new Object[0]));
        grid.setColumnProperty(cLvl12Id, "header", ResManager.loadKDString("提交后打回", "DataAuthMainPagePlugin_25", "fi-bcm-formplugin", new Object[0]));
        //清空模型数据
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        entryEntities.clear();
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Reloads the current page with the grid's current page size. Because no page size is given,
     * buildEntry also drops the pending-edit cache.
     */
    private void refreshBillList(QFilter qFilter) {
        refreshBillList(Integer.MIN_VALUE, Integer.MIN_VALUE, qFilter, Boolean.FALSE);
    }

    /**
     * @param pageIndex 页码
     * @param qFilter   条件
     * @param isDataAdd 是否为数据新增操作
     */
    private void refreshBillList(int pageIndex, QFilter qFilter, boolean isDataAdd) {
        // Passes Integer.MIN_VALUE as the page size, which buildEntry reads as "use the grid's
        // page size and drop pending edits".
        refreshBillList(pageIndex, Integer.MIN_VALUE, qFilter, isDataAdd);
    }

    /**
     * @param pageIndex 页码
     * @param pageRows  分页大小
     * @param qFilter   条件
     * @param isDataAdd 是否为数据新增操作
     */
    private void refreshBillList(int pageIndex, int pageRows, QFilter qFilter, boolean isDataAdd) {
        // Clears the grid state and sets up the model's flow steps before reading its approval
        // steps, so the columns reflect the steps as they stand after that setup.
        EntryGrid entryentity = getControl(ENTRYENTITY);
        entryentity.clearEntryState();
        FlowStepInitHelper.initFlowStep(String.valueOf(getModelId()));
        DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
        // buildPage may throw KDBizException, in which case no rows are loaded. Callers either
        // catch it or let it reach the user.
        buildPage(approvalInfo);
        //未指定页码时取当前页
        if (Objects.equals(pageIndex, Integer.MIN_VALUE)) {
            // Integer.MIN_VALUE means no page was given, so the grid's current page is used.
            pageIndex = entryentity.getEntryState().getCurrentPageIndex();
        }
        buildEntry(pageIndex, pageRows, qFilter, approvalInfo, isDataAdd);

    }

    /**
     * Checks that rows are selected and that the user may grant their permission classes, then
     * asks for confirmation. The delete itself runs in confirmCallBack.
     */
    private void del() {
        EntryGrid grid = this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的数据。", "DataAuthMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (this.noHasGrantPerm(getSelectRowsId())) {
            getView().showTipNotification(getNoGrantTip());
            return;
        }
        String msg = ResManager.loadKDString("确认删除选中行吗？", "DataAuthMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]);
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_confirm", this));
    }

    /**
     * Returns false for model administrators. Otherwise it returns true when any given record in
     * this model has a permission class outside the user's grantable set. An empty id list finds
     * no classes and returns false.
     */
    private boolean noHasGrantPerm(List<Long> ids) {
        // 当前是不是管理员
        if (PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()) {
            return false;
        }
        // 当前人是不是有这个权限类的授权权限
        String selectFields = "authclass.id";
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", getModelId());
        qfBuilder.add(ID, "in", ids);
        DynamicObjectCollection query = QueryServiceHelper.query(AUTH_DATA_INFO, selectFields, qfBuilder.toArray());
        List<Long> classIds = query.stream().map(dy -> dy.getLong("authclass.id")).collect(Collectors.toList());
        //已授权权限类id
        Set<Long> permClass = GrantPermUtil.getPermClass(getModelId());
        if (!permClass.containsAll(classIds)) {
            return true;
        }
        return false;
    }

    /**
     * @param approvalInfo 所有审批环节，最后两个对应"提交环节"、"提交后打回"两列
     */
    private void buildPage(DynamicObject[] approvalInfo) {
        // Needs at least 2 approval steps because the last two always fill level11 and level12,
        // and at most 12 because only 10 other level columns exist. Example: 5 steps show level1
        // to level3 and hide level4 to level10.
        if (approvalInfo.length < 2) {
            this.refreshBillList();
            throw new KDBizException(ResManager.loadKDString("请先在审批环节新增数据", "DataAuthMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        //审批环节阶梯数不能超出范围
        if (approvalInfo.length > 12) {
            this.refreshBillList();
            throw new KDBizException(ResManager.loadKDString("审批环节个数超过范围。", "DataAuthMainPagePlugin_23", "fi-bcm-formplugin", new Object[0]));
        }

        for (int i = 0; i < (approvalInfo.length - 2); i++) {
            this.getView().setVisible(true, new String[]{LEVEL + (i + 1)});
        }
        // The two last-step columns are shown only when isCMModel is true.
        this.getView().setVisible(isCMModel(), new String[]{cLvl11Id});
        this.getView().setVisible(isCMModel(), new String[]{cLvl12Id});
        for (int i = (approvalInfo.length - 2); i < 10; i++) {
            this.getView().setVisible(false, new String[]{LEVEL + (i + 1)});
        }
    }

    /**
     * @param pageIndex    页码
     * @param pageRows     分页大小
     * @param query        查询条件
     * @param approvalInfo 所有审批环节，最后两个对应"提交环节"、"提交后打回"两列
     * @param isDataAdd    是否为数据新增操作
     */
    private void buildEntry(int pageIndex, int pageRows, QFilter query, DynamicObject[] approvalInfo, Boolean isDataAdd) {
        //entryentity需要查询的字段集合
        StringBuilder selectFieldsBuilder = new StringBuilder();
        // Builds the select list from the fixed fields plus one level field per approval step.
        // Example: 5 steps select level1 to level3, level11 and level12, and each column is
        // captioned with its step's name.
        selectFieldsBuilder.append("id,users,usertype,data_auth,authclass.number");
        EntryGrid grid = getControl(ENTRYENTITY);
        for (int i = 0; i < (approvalInfo.length - 2); i++) {
            String cLvlId = LEVEL + (i + 1);
            grid.setColumnProperty(cLvlId, "header", new LocaleString(approvalInfo[i].getString(NAME)));
            selectFieldsBuilder.append(",");
            selectFieldsBuilder.append(cLvlId);
        }
        grid.setColumnProperty(cLvl11Id, "header", new LocaleString(approvalInfo[approvalInfo.length - 2].getString(NAME)));//提交前
        selectFieldsBuilder.append(",");
        selectFieldsBuilder.append(cLvl11Id);
        grid.setColumnProperty(cLvl12Id, "header", new LocaleString(approvalInfo[approvalInfo.length - 1].getString(NAME)));//提交后
        selectFieldsBuilder.append(",");
        selectFieldsBuilder.append(cLvl12Id);


        //清空模型数据
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        // Rows are cleared on every call, so the entry holds only the page loaded below.
        entryEntities.clear();
        //查询bcm_auth_info数据
        DynamicObject model = (DynamicObject) this.getValue(MODEL);
        // The model field is read without a null check, so this relies on callers having a model
        // selected.
        QFBuilder filter = new QFBuilder(MODEL, "=", model.getLong(ID));
        if (Objects.nonNull(query)) {
            filter.and(query);
        }

        // 获取当前数据最新总数
        int realCount = ORM.create().count(this.getClass().getName(), AUTH_DATA_INFO, filter.toArray());
        // The grid counts pages from 1, while the loader counts them from 0.
        int phyxPageIndex = pageIndex - 1;
        boolean isPageNotChange = Boolean.FALSE;
        // With no page size given, the grid's size is used and pending edits are dropped. A page
        // size that differs from the grid's also drops them. An equal explicit size, as on page
        // turns, keeps them.
        if (Objects.equals(pageRows, Integer.MIN_VALUE)) {
            pageRows = grid.getPageRow();
            isPageNotChange = Boolean.TRUE;
            //分页切换数据丢失,删除缓存
            this.getPageCache().remove(CHANGESET);
        } else if (!Objects.equals(pageRows, grid.getPageRow())) {
            //分页大小改变,删除缓存
            this.getPageCache().remove(CHANGESET);
        }
        //最大页数
        int realPages = realCount / pageRows;
        if (realCount % pageRows > 0) {
            realPages += 1;
        }
        int realPhyxPages = realPages - 1;
        //新增数据或页码越界时跳到最后一页
        if (isDataAdd || (phyxPageIndex > realPhyxPages)) {
            phyxPageIndex = realPhyxPages;
            if (!Objects.equals(pageIndex, realPages)) {
                AbstractGrid.GridState entryState = grid.getEntryState();
                entryState.setCurrentPageIndex(realPages);
            }
        }
        //查询数据
        DynamicObject[] authInfo = BusinessDataServiceHelper.load(AUTH_DATA_INFO, selectFieldsBuilder.toString(), filter.toArray(), null,
                phyxPageIndex,
                pageRows);

        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        // With no rows, the entry is reset to zero rows starting at 0 and the view is redrawn at
        // once.
        if (authInfo.length == 0) {
            dataEntityState.setEntryRowCount(ENTRYENTITY, 0);
            dataEntityState.setEntryPageSize(ENTRYENTITY, pageRows);
            dataEntityState.setEntryStartRowIndex(ENTRYENTITY, 0);
            this.getView().updateView(ENTRYENTITY);
            return;
        }

        // 从缓存获取到前端用户修改的数据
        String authMapJson = this.getPageCache().get(CHANGESET);
        // Pending edits are laid over the stored values, so unsaved ticks stay visible after a
        // reload that keeps the cache.
        Map<String, String> authMap = authMapJson != null ? (Map<String, String>) SerializationUtils.fromJsonString(authMapJson, Map.class) : null;
        for (DynamicObject authRecord : authInfo) {

            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set(ID, authRecord.get(ID));
            // A record without a user name shows an empty string.
            entryEntity.set(USER, Objects.nonNull(authRecord.get(USERS_NAME)) ? authRecord.get(USERS_NAME) : "");
            String dataMapJson = authMap != null ? authMap.get(authRecord.get(ID).toString()) : null;
            Map<String, String> dataMap = dataMapJson != null ? (Map<String, String>) SerializationUtils.fromJsonString(dataMapJson, Map.class) : null;
            entryEntity.set(AUTH_CLASS, authRecord.get(AUTHCLASS_NUMBER));
            entryEntity.set(USERNUMBER, (authRecord.get(USERS_NUMBER)));
            // The cached data_auth value wins over the stored one when the row has one.
            entryEntity.set(DATA_AUTH, dataMap != null && dataMap.containsKey(DATA_AUTH) ? dataMap.get(DATA_AUTH) : authRecord.get(DATA_AUTH));
            // Any user type other than bos_user is labelled as a user group.
            if (BOS_USER.equals(authRecord.get(USERTYPE))) {
                entryEntity.set(USERTYPE, ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]));
            } else {
                entryEntity.set(USERTYPE, ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
            // For each approval step, a cached value wins. Otherwise the box is ticked only when
            // the stored level field equals that step's id. Index length-2 maps to level11 and
            // length-1 to level12, and lower indices to level1 onward.
            for (int j = 0; j < approvalInfo.length; j++) {
                if (j == (approvalInfo.length - 2)) {
                    //提交前
                    if (dataMap != null && dataMap.containsKey(cLvl11Id)) {
                        entryEntity.set(cLvl11Id, dataMap.get(cLvl11Id));
                        continue;
                    }
                    if (null != authRecord.get(cLvl11Id) && authRecord.get(cLvl11Id).equals(approvalInfo[approvalInfo.length - 2].getString(ID))) {
                        entryEntity.set(cLvl11Id, true);
                    }
                } else if (j == (approvalInfo.length - 1)) {
                    //提交后
                    if (dataMap != null && dataMap.containsKey(cLvl12Id)) {
                        entryEntity.set(cLvl12Id, dataMap.get(cLvl12Id));
                        continue;
                    }
                    if (null != authRecord.get(cLvl12Id) && authRecord.get(cLvl12Id).equals(approvalInfo[approvalInfo.length - 1].getString(ID))) {
                        entryEntity.set(cLvl12Id, true);
                    }
                } else {
                    String levelKey = LEVEL + (j + 1);
                    if (dataMap != null && dataMap.containsKey(levelKey)) {
                        entryEntity.set(levelKey, dataMap.get(levelKey));
                        continue;
                    }
                    if (null != authRecord.get(levelKey) && authRecord.get(levelKey).equals(approvalInfo[j].getString(ID))) {
                        entryEntity.set(levelKey, true);
                    }
                }
            }
        }
        // Tells the grid the full filtered count and where this page starts. Example: page index 2
        // at 20 rows starts at row 40.
        dataEntityState.setEntryRowCount(ENTRYENTITY, realCount);
        dataEntityState.setEntryPageSize(ENTRYENTITY, pageRows);
        dataEntityState.setEntryStartRowIndex(ENTRYENTITY, phyxPageIndex * pageRows);
        // The view is redrawn here only when the grid's own page size was used. On the explicit
        // page-size path the entry is not redrawn by this method.
        if (isPageNotChange) {
            entryEntities.setStartRowIndex(phyxPageIndex * pageRows);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Opens the new-record form as a modal dialog for the current model. Its close refreshes the
     * list and jumps to the last page.
     */
    void openNewPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_data_auth_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the batch permission form for the selected records. It needs a selection, at least one
     * approval step and grant permission over the selected permission classes.
     */
    void openBatchPage() {
        List<Long> selectRowsId = this.getSelectRowsId();
        if (selectRowsId.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要批量操作的数据。", "DataAuthMainPagePlugin_9", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
            if (approvalInfo.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请添加审批环节的的数据。", "DataAuthMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 校验当前用户是否有所选权限类的授权权限
            if (this.noHasGrantPerm(getSelectRowsId())) {
                getView().showTipNotification(getNoGrantTip());
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_datapermissionassig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The batch form receives the record ids and the model id. Its return value decides
            // the notice shown in closedCallBack.
            showParameter.setCustomParam("ids", selectRowsId);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCloseCallBack(new CloseCallBack(this, "batch"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * With "save" this writes cached edits to the database and logs data_auth changes. With "exit"
     * it applies them only to loaded objects to decide whether unsaved changes exist. With no
     * CHANGESET cached it does nothing, and the pending-edit flag is left as it was.
     */
    private void actionSaveOrExit(String operationType) {
        boolean isSave = !StringUtils.equals(Exit, operationType);
        // 没有缓存的修改数据
        if (Objects.isNull(this.getPageCache().get(CHANGESET))) {
            // skip save and exit.
            return;
        }
        Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(CHANGESET), Map.class);
        DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(this.getModelId());
        List<DynamicObject> logs = new ArrayList<>(10);
        String bizAppId = getBizAppId();

        String selectFields = "id,users,usertype,data_auth,authclass.number,authclass.id,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12";
        // Cache keys are record ids kept as strings and are converted to longs here.
        Set<Long> ids = data.keySet().stream().map(ConvertUtil::convertObjToLong).collect(Collectors.toSet());
        //可授权集合校验
        if (this.noHasGrantPerm(Lists.newArrayList(ids))) {
            getView().showTipNotification(getNoGrantTip());
            return;
        }
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());
        qfBuilder.add(ID, "in", ids);
        // Only records of the current model are loaded, so cached ids from another model are not
        // written.
        DynamicObject[] dataList = BusinessDataServiceHelper.load(AUTH_DATA_INFO, selectFields, qfBuilder.toArray());
        //环节字段与审批环节id的对应关系
        Map<String, Long> approvalInfoMap = Maps.newHashMapWithExpectedSize(approvalInfo.length);
        // Maps each level field to the id of its approval step, mirroring the column layout set up
        // by buildPage and buildEntry.
        for (int i = 0; i < approvalInfo.length - 2; i++) {
            approvalInfoMap.put(LEVEL + (i + 1), approvalInfo[i].getLong(ID));
        }
        approvalInfoMap.put(cLvl11Id, approvalInfo[approvalInfo.length - 2].getLong(ID));
        approvalInfoMap.put(cLvl12Id, approvalInfo[approvalInfo.length - 1].getLong(ID));
        for (DynamicObject authData : dataList) {
            // Each loaded record takes its own cached property map, parsed from the inner JSON
            // string.
            Map<String, Object> authDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data.get(authData.getString(ID)), Map.class);

            //将缓存中的修改写回数据
            if (Objects.nonNull(authDataMap)) {
                authDataMap.entrySet().forEach(entry -> {
                    String propName = entry.getKey();

                    if (Objects.equals(propName, DATA_AUTH)) {
                        authData.set(DATA_AUTH, entry.getValue());
                        //添加权限牵扯到日志输出
                        int permIndex = 1;
                        // The stored data_auth value is remapped for the log: 1 becomes 3, 2 stays
                        // 2, 3 becomes 1, and any other value logs as 1.
                        if (authData.getInt(DATA_AUTH) == 1) {
                            permIndex = authData.getInt(DATA_AUTH) + 2;
                        } else if (authData.getInt(DATA_AUTH) == 2) {
                            permIndex = authData.getInt(DATA_AUTH);
                        } else if (authData.getInt(DATA_AUTH) == 3) {
                            permIndex = authData.getInt(DATA_AUTH) - 2;
                        }
                        String perm = permIndex + "";
                        DynamicObject log = DataPermLogHelper.newDataPermControlLog(this.getModelId(),
                                perm, authData.getString("authclass.number"),
                                DataPermLogMultiLangEnum.DataPerm_MODIFY.getOperateName(), authData.getString("users.number"),
                                authData.getString("users.name"), bizAppId);
                        logs.add(log);
                    } else if (StringUtils.startsWith(propName, LEVEL)) {
                        Object value = null;
                        // A ticked box stores the step's id and an unticked one stores null. Then
                        // level fields past the used steps are cleared. Example: with 5 steps,
                        // level4 to level10 are set to null.
                        if (Boolean.parseBoolean(entry.getValue().toString())) {
                            value = approvalInfoMap.get(propName);
                        }
                        authData.set(propName, value);
                        // 清空未使用的环节字段
                        for (int j = approvalInfo.length - 2; j < 10; j++) {
                            authData.set("level" + (j + 1), null);
                        }
                    }

                });
            }
        }
        //记录是否存在未保存的修改
        if (logs.size() > 0 || dataList.length > 0) {
            // Any loaded record with cached edits marks the page as having unsaved changes.
            getPageCache().put(ROW_SELECT_CACHE, "1");
        } else {
            getPageCache().put(ROW_SELECT_CACHE, StringUtils.EMPTY);
        }
        if (isSave) {
            try {
                // The flag is cleared before writing, so it stays clear even if the save below
                // throws.
                getPageCache().put(ROW_SELECT_CACHE, StringUtils.EMPTY);
                // Repeats the grant check on the loaded records and throws a KDBizException for
                // the first record whose permission class the user may not grant. Administrators
                // skip this check.
                this.checkGrantPerm(getModelId(), Arrays.asList(dataList));
                SaveServiceHelper.update(dataList);
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            } catch (KDBizException e) {
                // Business errors are passed to the caller for display. Other platform errors are
                // logged and also passed to the caller for display.
                throw new KDBizException(e.getMessage());
            } catch (KDException e) {
                // Platform errors are logged and then rethrown as KDBizException, so itemClick
                // shows them as a tip.
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
            // Reloading without a page size drops the change cache, so the saved edits are not
            // applied twice.
            refreshBillList(getQFilter());
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAuthMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Throws instead of returning a result, so it can abort the save in the middle of the flow.
     */
    private void checkGrantPerm(Long modelId, List<DynamicObject> dataList) {
        if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
            return;
        }
        Set<Long> permClass = GrantPermUtil.getPermClass(modelId);
        Optional<DynamicObject> noPerm = dataList.stream().filter(t -> !permClass.contains(t.getLong("authclass.id"))).findFirst();
        if (noPerm.isPresent()) {
            throw new KDBizException(getNoGrantTip());
        }
    }

    /**
     * Returns the ids of the selected grid rows. Indices are taken modulo the loaded collection's
     * page size. Example: with 20 per page, selected row 43 reads item 3.
     */
    List<Long> getSelectRowsId() {
        List<Long> ids = new ArrayList<>(10);
        EntryGrid grid = this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection data = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(ENTRYENTITY);
        for (int selectRow : selectRows) {
            long id = data.get(selectRow % data.getPageSize()).getLong(ID);
            ids.add(id);
        }
        return ids;
    }


    /**
     * Handles the delete confirmation and the exit confirmation. Any other callback or a No answer
     * does nothing beyond the base handling.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callId = messageBoxClosedEvent.getCallBackId();
        String name = messageBoxClosedEvent.getResultValue();
        if ("del_confirm".equals(callId) && MessageBoxResult.Yes.name().equals(name)) {
            // The selection is read again at confirm time, since it may have changed while the
            // dialog was open.
            List<Long> selectRowsId = this.getSelectRowsId();
            if (null == selectRowsId || selectRowsId.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DataAuthMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter(ID, "in", selectRowsId);
            // Row details are read before the delete so that the operation log below can name each
            // user and permission class.
            DynamicObjectCollection delObjs = QueryServiceHelper.query(AUTH_DATA_INFO, "username,usertype,authclass.number,data_auth,users", new QFilter[]{qFilter});
            //删除
            try {
                //删除前加载数据用于记录日志
                Collection<DynamicObject> delDy = BusinessDataServiceHelper.loadFromCache(AUTH_DATA_INFO, new QFilter[]{qFilter}).values();
                // Records are deleted by id only, without the model filter used elsewhere.
                DeleteServiceHelper.delete(AUTH_DATA_INFO, new QFilter[]{qFilter});

                //新增权限日志 删除动作
                String bizAppId = this.getBizAppId();
                ArrayList<DynamicObject> logs = new ArrayList<>(delDy.size());
                for (DynamicObject delObj : delDy) {
                    // Same data_auth-to-log value remapping as in actionSaveOrExit: 1 becomes 3, 2
                    // stays 2, 3 becomes 1.
                    int permIndex = 1;
                    if (delObj.getInt(DATA_AUTH) == 1) {
                        permIndex = delObj.getInt(DATA_AUTH) + 2;
                    } else if (delObj.getInt(DATA_AUTH) == 2) {
                        permIndex = delObj.getInt(DATA_AUTH);
                    } else if (delObj.getInt(DATA_AUTH) == 3) {
                        permIndex = delObj.getInt(DATA_AUTH) - 2;
                    }
                    String perm = permIndex + "";
                    DynamicObject log = DataPermLogHelper.newDataPermControlLog(this.getModelId(),
                            perm, delObj.getString(AUTHCLASS_NUMBER),
                            DataPermLogMultiLangEnum.DataPerm_DELETE.getOperateName(), delObj.getString(USERS_NUMBER),
                            delObj.getString(USERS_NAME), bizAppId);
                    logs.add(log);
                }

                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            } catch (KDException e) {
                // A failed delete or log insert shows the error and skips the operation logs and
                // the refresh.
                log.error(e);
                getView().showErrorNotification(e.getMessage());
                return;
            }

            // Writes one operation log per deleted row, labelled by whether the row named a user
            // or a user group. Rows of any other type get no log.
            String usertype = "";
            String username = "";
            String authnumber = "";
            if (delObjs != null && delObjs.size() > 0) {
                for (DynamicObject dy : delObjs) {
                    usertype = dy.getString(USERTYPE);
                    username = dy.getString(USERNAME);
                    authnumber = dy.getString(AUTHCLASS_NUMBER);

                    if (StringUtils.equals(usertype, BOS_USER)) {
                        writeLog(OpItemEnum.DELETE.getName(), OpItemEnum.USER.getName() + username + " " +
                                OpItemEnum.PERMCLASS.getName() + authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + "," + ResultStatusEnum.SUCCESS.getName());
                    } if (StringUtils.equals(usertype, BOS_USERGROUP)) {
                        writeLog(OpItemEnum.DELETE.getName(), OpItemEnum.USERGROUP.getName() + username + " " +
                                OpItemEnum.PERMCLASS.getName() + authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + "," + ResultStatusEnum.SUCCESS.getName());
                    }
                }
            }


            EntryGrid entryGrid = getControl(ENTRYENTITY);
            // Reloads the current page with the filter grid's condition. buildEntry moves to the
            // last page if the deletion shrank the page count.
            refreshBillList(entryGrid.getEntryState().getCurrentPageIndex(), getQFilter(), Boolean.FALSE);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataAuthMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else if (StringUtil.equals(BAR_EXIT_CONFIRM, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Clears the pending-edit flag and sets the exit flag before closing, so beforeClosed
            // lets this close through.
            getPageCache().put(ROW_SELECT_CACHE, StringUtils.EMPTY);
            getPageCache().put(EXIT_FLAG, "1");
            getView().close();
        }
    }

    /**
     * Message shown when the user lacks grant permission over a record's permission class.
     */
    private static String getNoGrantTip() {
        return ResManager.loadKDString("您没有操作权限，请检查“分配权”相关配置。", "DataAuthMainPagePlugin_26", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * Message shown when a non-administrator tries to import or export.
     */
    private static String getNoPermTip() {
        return ResManager.loadKDString("您没有此操作权限。", "DataAuthMainPagePlugin_27", "fi-bcm-formplugin",
                new Object[0]);
    }
}
