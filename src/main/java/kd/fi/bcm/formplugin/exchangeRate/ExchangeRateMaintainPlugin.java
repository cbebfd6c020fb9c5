/*
 * Runs the exchange-rate maintenance form: a left tree of rate schemes, which are entity members
 * flagged isexchangerate, and an entry grid of source-to-target currency rates for the chosen
 * model, scenario, year, period and scheme. Choosing a node or a dimension reloads the grid from
 * bcm_exchagerate and stores a serialized snapshot in the page cache; later events compare the
 * grid against that snapshot to decide whether to ask for a save before moving on. Saving
 * validates the rows, deletes the previously loaded records, inserts or updates by source|target
 * key, pushes the values to OLAP and recalculates triangle rates when the model has triangle
 * settings. Editing is allowed only while a data mutex for the current context is held, and an
 * empty period is filled by copying the previous period's rates and saving them.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.exchangeRate.RateSchemeServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.DataMutextHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Form plugin that listens to F7 selection, grid row and cell clicks, tree node clicks and grid
 * data binding. Almost all state between events lives in the page cache under the keys declared
 * below, because the plugin instance fields are not relied on across requests except isCopy.
 */
public class ExchangeRateMaintainPlugin extends AbstractBaseListPlugin
        implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TreeNodeClickListener,
        EntryGridBindDataListener {
    private static final String model = "model";
    private static final String scene = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * The three dimension fields whose F7s are leaf-only and whose change triggers the
     * save-confirm and filterChange path in propertyChanged.
     */
    private static final List<String> dimKeys = Lists.newArrayList(scene, year, period);
    private static final String entryentity = "entryentity";
    private static final String RATETREE = "treeviewap";
    private static final String SHOWTYPE = "showtype";
    private static final String SHARESCENE = "sharescene";// 共享情景
    private static final String LOCKMODE = "lockedmode"; // 锁定方式
    private static final String CurrentRateShareType = "currentratesharetype"; // 当前汇率共享模式
    private static final String CacheTree = "cachetree";
    private static final String CACHE_ROOT = "cacheroot";
    /**
     * Serialized set of changed row indexes, copied from change_rowId at save time so
     * writeDetailLog can tell edited rows apart from untouched ones.
     */
    private static final String CHANGE_DATA_INDEX = "change_data_index";
    /**
     * Serialized grid rows captured at the start of actionSave and read back by writeDetailLog.
     */
    private static final String NEW_ENTRY_DATA_KEY = "new_entry_data_key";
    /**
     * Serialized database records for the save context, cached by getNewlyData before the save and
     * used by writeDetailLog to detect added and deleted rows.
     */
    private static final String DATABASE_IDS_KEY = "database_ids_key";
    private static final String KEY_NOPERMRATE = "nopermrate"; // 无权限的汇率
    private static final String KEY_READONLYRATE = "readonlyrate"; // 只读权限的汇率
    private static final String KEY_READWRITERATE = "readwriterate"; // 可读写权限的汇率
    private static final String SEARCH_BOFORE = "searchbefore"; // 向前搜索
    private static final String SEARCH_NEXT = "searchnext"; // 向后搜索
    private static final String KEY_ADMINUSERBOL = "adminUserBol"; // 管理员标识
    private static final String IMPORT_CALLBACK = "import_callback";
    private static final String SYS_IMPORT_TABLE = "sys_import_table";

    private static final String beginyear = "beginyear";
    private static final String boyaveragerate = "boyaveragerate";
    private static final String boyuserdefinedrate = "boyuserdefinedrate";
    // 期初汇率列
    private static final String[] BEGINRATE_TYPE = new String[] { beginyear, boyaveragerate, boyuserdefinedrate,
            boyuserdefinedrate + "1", boyuserdefinedrate + "2", boyuserdefinedrate + "3", boyuserdefinedrate + "4",
            boyuserdefinedrate + "5", boyuserdefinedrate + "6", boyuserdefinedrate + "7", boyuserdefinedrate + "8",
            boyuserdefinedrate + "9", boyuserdefinedrate + "10" };
    /**
     * Toolbar keys re-enabled together by updateButtonAndEntryStatus when editing is allowed.
     */
    private static final String[] btns = new String[] { "bar_addrow", "bar_delrow", "btnedit", "btndel", "save",
            "btn_triangleratecalc", "btn_calculateformula", "copyfromother", "btn_import", "btn_sysimport" };

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExchangeRateMaintainPlugin.class);

    /**
     * Cache key holding the scheme node shown before the latest tree click, so a save run while
     * leaving a node targets the previous scheme.
     */
    private String treeNode_CacheOldId = "focusnode_oldid";
    private String treeNode_CacheId = "focusnodeid";
    /**
     * Cache key for the preset scheme id (number RatePreset), checked to refuse deleting the
     * preset scheme.
     */
    private String sysNode_CacheId = "sysnodeid";
    /**
     * Cache key for the JSON set of record ids last loaded into the grid; actionSave deletes these
     * and compares them against the ids still present.
     */
    private String source_rate = "sourcerate"; // 原始费率
    /**
     * Cache key for the JSON set of zero-based grid row indexes edited since the last save.
     */
    private String change_rowId = "changeid"; // 发生变更的行位置

    /**
     * Every editable rate column, including the ten user-defined and ten beginning-of-year
     * user-defined columns; ExchangeRateShareSceneHelper.getAllrateColumns narrows it per model
     * before use.
     */
    private String[] rateColumns = new String[] { "beginyear", "boyaveragerate", "boyuserdefinedrate",
            "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4",
            "boyuserdefinedrate5", "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8",
            "boyuserdefinedrate9", "boyuserdefinedrate10", "periodend", "average", "userdefine", "userdefinedrate1",
            "userdefinedrate2", "userdefinedrate3", "userdefinedrate4", "userdefinedrate5", "userdefinedrate6",
            "userdefinedrate7", "userdefinedrate8", "userdefinedrate9", "userdefinedrate10" };
    /**
     * The six base rate columns used to decide whether loaded records hold real data and which
     * values copy takes from the previous period.
     */
    private String[] rateColumns4Olap = new String[] { "beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend",
            "average", "userdefine" };
    /**
     * Columns copied between grid rows and bcm_exchagerate records on load, save and copy, before
     * getAllrateColumns adds the model's user-defined rate columns.
     */
    private String[] allColumns = new String[] { "id", "source", "target", "beginyear", "boyaveragerate",
            "boyuserdefinedrate", "periodend", "average", "userdefine", "precision", "mutual", "modifytime",
            "modifier", "fromid", "triangle" };
    /**
     * Base select list for loading rate records; getSearchrateColumns appends the per-model rate
     * columns to it.
     */
    private String searchColumns = "id,source.id,target.id,source.number,target.number,source.name,target.name,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision,mutual,modifytime,modifier.id,modifier.name,fromid,triangle";
    /**
     * When true, actionSave shows no success notification; set by copy and by the
     * save-before-filter-change confirm.
     */
    private boolean isCopy = false;
    private static final String opKey = "updateRate";
    /**
     * Cache key holding the mutex key of the data lock this page owns; an empty value means the
     * page is read-only.
     */
    private static final String PAGECACHE_LOCKED = "pageCache_locked";

    /**
     * Registers scenario, year and period as single-member F7s that only accept leaf members.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Restricts the currency F7s of the grid. Source offers members under parent TCF in
     * bcm_processmembertree, target offers leaf currency members minus four excluded numbers, and
     * both apply the user's dimension permission. The close callbacks are handled in
     * closedCallBack, which writes the pick into the current row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        switch (event.getProperty().getName()) {
            case "source":
                QFilter modelFilter = new QFilter(ExchangeRateMaintainPlugin.model, "=", this.getModelId());
                List<QFilter> customFilter = new ArrayList<>(10);
                // The filter placed in the list is the one from getDimPermissonFilter, which
                // already contains the model condition plus any permission filter.
                modelFilter = getDimPermissonFilter(getModelId(), "bcm_processmembertree");
                customFilter.add(modelFilter);
                customFilter.add(new QFilter("parent.number", "=", "TCF"));
                event.setCustomQFilters(customFilter);
                event.getFormShowParameter()
                        .setCaption(ResManager.loadKDString("原币", "ExchangeRateMaintainPlugin_4", "fi-bcm-formplugin"));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "sourcef7"));
                break;
            case "target":
                QFilter targetFilter = new QFilter(ExchangeRateMaintainPlugin.model, "=", this.getModelId());
                List<QFilter> targetCustomFilter = new ArrayList<>(10);
                targetFilter = getDimPermissonFilter(getModelId(), "bcm_currencymembertree");
                targetCustomFilter.add(targetFilter);
                targetCustomFilter.add(new QFilter("isleaf", "=", "1"));
                // These numbers are kept out of the target F7 so they cannot be chosen as a target
                // currency.
                targetCustomFilter.add(new QFilter("number", "not in", new String[] { "CNone", "EC", "PC", "OC" }));
                event.setCustomQFilters(targetCustomFilter);
                event.getFormShowParameter()
                        .setCaption(ResManager.loadKDString("目标币", "ExchangeRateMaintainPlugin_5", "fi-bcm-formplugin"));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "targetf7"));
                break;
            default:
                break;
        }
    }

    /**
     * Guard used before searches, toolbar and button actions; a model id of 0 means no model is
     * selected yet.
     */
    private void checkmodel() {
        if (this.getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap_entryentity");
        // Buttons on the form, including the scheme add, edit and delete buttons handled by click
        // and ratePlanOperate.
        this.addClickListeners("source", "target", "btnadd", "btnedit", "btndel");
        this.addClickListeners(new String[] { SEARCH_BOFORE, SEARCH_NEXT });
        EntryGrid entryGrid = this.getView().getControl(ExchangeRateMaintainPlugin.entryentity);
        entryGrid.addDataBindListener(this);
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);

        BasedataEdit source = this.getControl("source");
        source.addBeforeF7SelectListener(this);

        BasedataEdit target = this.getControl("target");
        target.addBeforeF7SelectListener(this);

        TreeView tv = this.getControl("treeviewap");
        tv.addTreeNodeClickListener(this);

        Search sl = this.getControl("entitysearchap");
        // Search on Enter: the text is lowercased and trimmed, and an empty text clears the cached
        // result list so the previous and next buttons report no data.
        sl.addEnterListener(searchEvent -> {
            checkmodel();
            String searchContent = searchEvent.getText().toLowerCase(Locale.ENGLISH).trim();
            if (StringUtils.isEmpty(searchContent)) {
                getPageCache().put("resultlist", null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            String lastsearch = getPageCache().get("lastsearch");
            getPageCache().put("search", searchContent);
            String foucesId = getPageCache().get("foucesId");
            // A different search text drops the remembered focus so the search starts again from
            // the first match instead of stepping from the old one.
            if (!Objects.equals(lastsearch, searchContent)) {
                foucesId = "";
            }
            this.searchNext(searchContent, foucesId, 1);
        });
    }

    /**
     * On every grid bind the beginning-of-year columns for all rows (-1) follow the model's CM009
     * parameter: enabled when it is true, disabled otherwise.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IFormView view = getView();
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(getModelId(), "CM009");
        if (isUpdateRate) {
            view.setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        } else {
            view.setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }

    }

    /**
     * Remembers the previously shown scheme before caching the clicked one and sets propName to
     * entity; getRealDim uses both so that a save confirmed here (isLeave true) writes to the old
     * scheme, not the new one.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.getPageCache().put(treeNode_CacheOldId, this.getPageCache().get(treeNode_CacheId));
        this.getPageCache().put(treeNode_CacheId, String.valueOf(evt.getNodeId()));
        this.getPageCache().put("propName", "entity");
        // Resets share-scene state for the new node and also releases and reacquires the data lock
        // for the new context.
        updateShareSceneCache(String.valueOf(evt.getNodeId()));
        // Unsaved grid changes lead to a confirm whose callback saves or discards and then
        // reloads; otherwise the grid reloads at once and a lookup is logged.
        if (this.getEntryEntityDataChange()) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？",
                            "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("treeNodeClick_save_confirm", this));
        } else {
            this.refreshEntryEntity();
            writeOperationLog(OpItemEnum.LOOKUP.getName(), ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Caches the selected row indexes; the property-change, delete and mutual handlers read the
     * first entry of this array.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int[] selected = ((EntryGrid) evt.getSource()).getSelectRows();
        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(selected));
    }

    /**
     * Enables or disables the named columns in a single zero-based row; callers pass seq - 1
     * because seq starts at 1.
     */
    private void setCellEnable(String[] columns, boolean enable, int row) {
        for (String property : columns) {
            FieldEdit fieldEdit = this.getView().getControl(property);
            fieldEdit.setEnable("", enable, row);
        }
    }

    /**
     * Applies per-row editability after any grid refresh. Data rows (fromid 0 and no triangle tag)
     * stay editable, with currencies locked once mutual is on and the mutual box enabled only when
     * both currencies are set. Rows produced by mutual or triangle calculation are fully locked
     * and shaded.
     */
    private void setAllEnable() {
        String scenes = this.getPageCache().get(ExchangeRateMaintainPlugin.SHARESCENE);
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity);
        List<Integer> colorRow = new ArrayList<>();
        FixedItem item = this.getContextFixItem(false);
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), scene);
        // getNoLock is true when this page holds no data lock; in that case lockCols receives
        // false and every rate and currency column is disabled for all rows.
        Boolean getNoLock = StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED));
        lockCols(
                !getNoLock && ExchangeRateShareSceneHelper.checkRateSharePeriodSceneOpen(item.getModelId(), item.getEntityId(),
                        LongUtil.toLong(sceneId), item.getFyId(), item.getPeriodId()));
        for (DynamicObject row : entryentitycolls) {
            if (row.getLong("fromid") == 0 && !StringUtils.isNotEmpty(row.getString("triangle"))) {
                // 数据行
                if (row.getBoolean("mutual")) {
                    // A row that generated a reverse row must keep its currencies, since the
                    // reverse row was built from them.
                    this.setCellEnable(new String[] { "source", "target" }, false, row.getInt("seq") - 1);
                }

                DynamicObject sourceObject = row.getDynamicObject("source");
                DynamicObject targetObject = row.getDynamicObject("target");
                this.setCellEnable(new String[] { "mutual" }, !(sourceObject == null || targetObject == null),
                        row.getInt("seq") - 1);
            } else {
                // 互算/三角计算行
                this.setCellEnable(rateColumns, false, row.getInt("seq") - 1);
                this.setCellEnable(new String[] { "source", "target", "precision", "mutual" }, false, row.getInt("seq") - 1);
                colorRow.add(row.getInt("seq") - 1);
            }
            // The share-scene label column is read-only in every row.
            this.setCellEnable(new String[] { SHARESCENE }, false, row.getInt("seq") - 1);
        }
        EntryGrid control = this.getControl(ExchangeRateMaintainPlugin.entryentity);
        int[] rows = new int[colorRow.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = colorRow.get(i);
        }
        // Shades the derived rows collected above so they read as calculated, not entered.
        control.setRowBackcolor("#e5e5e5", rows);
        // The share-scene column appears only when the selected scheme has share scenes cached by
        // updateShareSceneCache.
        this.getView().setVisible(StringUtils.isNotEmpty(scenes), new String[] { SHARESCENE });
    }

    /**
     * Sets column editability for all rows. Closed or unlocked: rate and currency columns off.
     * Open with CM009 false: beginning-of-year columns off and all other rate columns on. Open
     * with CM009 true: every rate column on.
     */
    private void lockCols(Boolean isOpen) {
        List<String> allcols = Lists.newArrayList(rateColumns);
        List<String> beginCols = Lists.newArrayList(BEGINRATE_TYPE);
        if (!isOpen) {
            this.getView().setEnable(Boolean.FALSE, -1, rateColumns);
            this.getView().setEnable(Boolean.FALSE, -1, new String[] { "source", "target", "precision" });
            return;
        }
        boolean isBeginUpdate = ConfigServiceHelper.getBoolParam(getModelId(), "CM009");
        if (!isBeginUpdate) {
            // Removes the thirteen beginning-of-year column names from the full list so only the
            // period rate columns are enabled.
            allcols.removeAll(beginCols);
            this.getView().setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
            this.getView().setEnable(Boolean.TRUE, -1, allcols.toArray(new String[0]));
            this.getView().setEnable(Boolean.TRUE, -1, new String[] { "source", "target", "precision" });
        } else {
            this.getView().setEnable(Boolean.TRUE, -1, rateColumns);
            this.getView().setEnable(Boolean.TRUE, -1, new String[] { "source", "target", "precision" });
        }
    }

    /**
     * Redraws the grid and reapplies editability; when asked, it also resets the cached selection
     * to the grid's current row.
     */
    private void updateEntry(Boolean updateSelected) {
        if (updateSelected) {
            this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(
                    new int[] { this.getModel().getEntryCurrentRowIndex(ExchangeRateMaintainPlugin.entryentity) }));
        }
        this.getView().updateView(ExchangeRateMaintainPlugin.entryentity);
        this.setAllEnable();
    }

    /**
     * Pushes a single-cell update to the client as a "u" action: k is the entry key, and
     * fieldstates holds one state with row r, value v and field k.
     */
    private void updateCell(IClientViewProxy proxy, String entryKey, String propertyName, Object val, int i) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", entryKey);
        Map<String, Object> state = new HashMap<>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }

    /**
     * 设置精度
     */
    private void setRatePrecision(DynamicObject rowObj, int precision, boolean isUpdateRate, List<String> beginCols) {
        Long modelId = this.getModelId();
        // Rate columns for this model, including its defined user-defined columns.
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, rateColumns);
        for (String property : allRateColumns) {
            // With CM009 off, any column starting with a beginning-of-year prefix is left alone;
            // startsWith also catches boyuserdefinedrate1 through boyuserdefinedrate10.
            if (!isUpdateRate && beginCols.stream().anyMatch(p -> property.toLowerCase(Locale.ENGLISH).startsWith(p))) {
                continue;
            }
            // Rounds half up to the new scale, for example 6.45678 at precision 2 becomes 6.46.
            this.getModel().setValue(property, rowObj.getBigDecimal(property).setScale(precision, RoundingMode.HALF_UP),
                    rowObj.getInt("seq") - 1);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The search buttons step through the cached search result, backwards or forwards.
        if (SEARCH_BOFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            this.checkmodel();
            getIndexBeforeOrNext(key);
        } else if (evt.getSource() instanceof Button) {
            this.checkmodel();
            // Copies the current node into the old-node key and marks propName as entity, so a
            // save triggered by the confirm below resolves to the scheme now displayed.
            this.getPageCache().put(treeNode_CacheOldId, this.getPageCache().get(treeNode_CacheId));
            this.getPageCache().put("propName", "entity");
            // ratePlanOperate reads this key to know which scheme button started the action, also
            // after the confirm dialog returns.
            this.getPageCache().put("ratePlanOperate", ((Control) evt.getSource()).getKey());
            if (this.getEntryEntityDataChange()) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？",
                                "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("ratePlanOperate_save_confirm", this));
            } else {
                this.ratePlanOperate();
                this.refreshEntryEntity();
            }
        }
    }

    /**
     * Needs a prior search; the cached text and focus are reused and the step is -1 for the
     * previous match and 1 for the next.
     */
    private void getIndexBeforeOrNext(String key) {
        String rowcache = getPageCache().get("resultlist");
        if (rowcache == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        String searchContent = getPageCache().get("search");
        String focusNode = getPageCache().get("foucesId");
        searchNext(searchContent, focusNode, SEARCH_BOFORE.equals(key) ? -1 : 1);
    }

    /**
     * Locks the toolbar and the grid when the scheme is read-only, the scene is outside the share
     * range, the user lacks write permission on the scenario or no data lock is held. LOCKMODE "1"
     * is then passed as readOnly to child forms.
     */
    private void updateButtonAndEntryStatus() {
        this.getPageCache().remove(LOCKMODE);
        Boolean flag = isReadOnlyNode() || isDisabled() || !hasPerm() || StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED));
        this.getView().setEnable(Boolean.valueOf(!flag),
                new String[] { "save", "btnedit", "btndel", "btn_import", "btn_sysimport", "copyfromother", "bar_addrow",
                        "bar_delrow", "btn_triangleratecalc", "btn_calculateformula" });

        this.getView().setEnable(Boolean.valueOf(!flag), new String[] { entryentity });
        if (flag) {
            this.getPageCache().put(LOCKMODE, "1");
        } else {
            // 恢复之前状态
            this.getView().setEnable(Boolean.valueOf(true), btns);
        }
    }

    /**
     * Administrators, flagged "1" by initPermCache, are never read-only; other users are read-only
     * on schemes in their read-only permission class.
     */
    private Boolean isReadOnlyNode() {
        Long currentId = LongUtil.toLong(this.getPageCache().get(treeNode_CacheId));
        if (!("1"
                .equals(this.getPageCache().get(ExchangeRateMaintainPlugin.KEY_ADMINUSERBOL)))) {
            Set readOnlyPermIds = getPermList(ExchangeRateMaintainPlugin.KEY_READONLYRATE);
            return readOnlyPermIds.contains(currentId);
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Handles the scheme add, edit and delete buttons based on the key cached by click.
     */
    private void ratePlanOperate() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        switch (this.getPageCache().get("ratePlanOperate")) { // NOSONAR
            case "btnadd":
                // Adding needs the system member Entity!RateEntity in the model; without it the
                // user is told to upgrade the model first.
                if (checkRateEntity()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先进入【体系管理列表】升级体系。",
                                    "ExchangeRateMaintainPlugin_8", "fi-bcm-formplugin"));
                    return;
                }
                params.put("ids", Long.valueOf(0L));
                this.openEditForm(params, OperationStatus.ADDNEW);
                break;
            case "btnedit":
                // Editing needs a selected scheme; readOnly and the share type are passed on to
                // the edit form.
                Long currentId = LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId));
                if (currentId.longValue() == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。",
                            "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin"));
                    return;
                }
                params.put("ids", currentId);
                if (this.isReadOnlyNode()) {
                    params.put("readOnly", "1");
                }
                params.put("type", this.getPageCache().get(ExchangeRateMaintainPlugin.CurrentRateShareType));
                this.openEditForm(params, OperationStatus.EDIT);
                break;
            case "btndel":
                Long id = LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId));
                // Deletion is refused, in this order, when no scheme is selected, when it is the
                // preset scheme, when conversion settings or special rates reference it, when rate
                // data exist, when rate formulas use it, or when the user has read-only access.
                if (id == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。",
                            "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin"));
                    return;
                }
                if (Objects.equals(this.getPageCache().get(this.treeNode_CacheId),
                        this.getPageCache().get(this.sysNode_CacheId))) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置的汇率方案不允许删除。",
                            "ExchangeRateMaintainPlugin_10", "fi-bcm-formplugin"));
                    return;
                }
                if (this.isRateHaveReference()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前汇率方案已被折算设置引用，不允许删除。",
                                    "ExchangeRateMaintainPlugin_11", "fi-bcm-formplugin"));
                    return;
                }
                if (this.isRateHaveDatas()) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在相关汇率数据，不允许删除。",
                            "ExchangeRateMaintainPlugin_12", "fi-bcm-formplugin"));
                    return;
                }
                if (this.isRateHaveFormulas()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前汇率方案已被汇率公式设置引用，不允许删除。",
                                    "ExchangeRateMaintainPlugin_53", "fi-bcm-formplugin"));
                    return;
                }
                if (this.isReadOnlyNode()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您无权删除。",
                            "ExchangeRateMaintainPlugin_49", "fi-bcm-formplugin"));
                    return;
                }

                this.getView()
                        .showConfirm(ResManager.loadKDString("确认删除当前汇率方案？",
                                "ExchangeRateMaintainPlugin_13", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("deleterate_confirm", this));
                break;
            default:
                break;
        }
    }

    /**
     * True when the model lacks the system RateEntity member, which blocks adding schemes.
     */
    private boolean checkRateEntity() {
        QFilter qf = new QFilter("longnumber", "=", "Entity!RateEntity").and(model, "=", this.getModelId())
                .and("issysmember", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model", new QFilter[] { qf });
        return dy == null;
    }

    /**
     * Opens the scheme edit form modally with the serialized current context; its close callback
     * refreshes the tree and focuses the scheme.
     */
    private void openEditForm(Map<String, Object> params, OperationStatus status) {
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_exchangerateplan_edit");
        params.put("context", ObjectSerialUtil.toByteSerialized(getContextFixItem(false)));
        this.showForm("bcm_exchangerateplan_edit", params, closeCallBack, ShowType.Modal, status);
    }

    /**
     * Handles every confirm raised by this plugin; each branch checks the matching permission
     * before changing data.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) { // NOSONAR
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "deleterate_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("btndel");
                    this.delelteExchangeRatePlan();
                }
                break;
            case "delete_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("bar_delrow");
                    this.deleterows();
                }
                break;
            // Mutual overwrite: on Yes the existing reverse row is deleted, the origin's index is
            // adjusted for that deletion and a fresh reverse row is inserted from the origin row.
            case "mutualcover_confirm":
                this.checkPerm("save");
                int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    int rowIndex = deleteRelateRow(selected[0]);
                    DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, rowIndex);
                    DynamicObject sourceObject = row.getDynamicObject("source");
                    DynamicObject targetObject = row.getDynamicObject("target");
                    if (!(sourceObject == null || targetObject == null)) {
                        this.insertRow(rowIndex, row, sourceObject, targetObject);
                    }
                    break;
                }
                // On No the mutual box goes back to false inside beginInit and endInit, so no new
                // property-change event follows, and only that cell is redrawn.
                this.getModel().beginInit();
                this.getModel().setValue("mutual", false, selected[0]);

                this.getModel().endInit();
                this.getView().updateView("mutual", selected[0]);
                break;
            // Closing with Yes saves only when the period is open; a closed period shows the
            // reason and the form stays open.
            case "close_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    ResultBox box = checkPeriodIsOpen();
                    if (box.isError()) {
                        getView().showTipNotification(box.getMessageText());
                        return;
                    }
                    this.checkPerm("save");
                    this.actionSave(false);
                    this.refreshEntryEntity();
                }
                this.getView().close();
                break;
            case "treeNodeClick_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("save");
                    // isLeave true makes the save use the previously shown scheme cached in the
                    // old-node key.
                    this.actionSave(true);
                }
                this.refreshEntryEntity();
                break;
            case "propertyChanged_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("save");
                    // isCopy suppresses the save notification, and filterChange then applies the
                    // dimension change that was held back while the confirm was open.
                    this.isCopy = true;
                    this.actionSave(true);
                }
                this.filterChange();
                // Takes a new snapshot so the reloaded grid counts as unchanged.
                this.getPageCache().put(entryentity,
                        SerializationUtils.serializeToBase64(this.getModel().getEntryEntity(entryentity)));
                break;
            case "ratePlanOperate_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("save");
                    this.actionSave(true);
                }
                this.ratePlanOperate();
                this.refreshEntryEntity();
                this.getPageCache().put(entryentity,
                        SerializationUtils.serializeToBase64(this.getModel().getEntryEntity(entryentity)));
                break;
            case "refresh_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("save");
                    this.actionSave(false);
                }
                this.refreshEntryEntity();
                break;
            // Overwrite confirm for import from system: the rate table cached by
            // updateRatesformSys is imported, the outcome is notified and logged, the grid reloads
            // and the rate cache is cleared.
            case "close_override_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.checkPerm("btn_import");
                    String str = this.getPageCache().get(SYS_IMPORT_TABLE);
                    if (!StringUtils.isEmpty(str)) {
                        Table<String, String, BigDecimal> table =
                                ObjectSerialUtil.deSerializedBytes(str);
                        FixedItem context = getContextFixItem(false);
                        ResultBox box = ExchageRateServiceHelper.sysImportRate(context, table);
                        StringBuilder sb = new StringBuilder(getContextFixItem(false).getInfo());
                        if (box.isSuccess()) {
                            sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin"));
                            this.getView().showSuccessNotification(String.format(
                                    ResManager.loadKDString("%s已完成。", "ExchangeRateMaintainPlugin_25", "fi-bcm-formplugin"),
                                    ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin")));
                            this.writeOperationLog(
                                    ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin"),
                                    sb.toString());
                        } else {
                            sb.append(ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin"));
                            this.getView()
                                    .showMessage(String.format(
                                            ResManager.loadKDString("%1$s失败,原因:%2$s", "ExchangeRateMaintainPlugin_66", "fi-bcm-formplugin"),
                                            ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin"),
                                            box.getMessageText()));
                            sb.append(box.getMessageText());
                            this.writeOperationLog(
                                    ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin"),
                                    sb.toString());
                        }
                        this.refreshEntryEntity();
                        ExchangeQueryHelper.clearRateCache(new BaseData(getContextFixItem(false)));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Deletes the selected scheme in one transaction: its tree member, entity members with the
     * same number, its point scope in every versioned scenario, its aggregation and OLAP dimension
     * member, and its share-scene rows when issharescene is set. Any failure shows the message and
     * marks the transaction for rollback.
     */
    private void delelteExchangeRatePlan() {
        try (TXHandle tx = TX.required("bcm_delelteExchangeRatePlan")) {
            try {
                Long rateId = LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId));
                QFilter filter = new QFilter("id", "=", rateId);
                DynamicObject ratePlan = QueryServiceHelper.queryOne("bcm_entitymembertree",
                        "model.id,model.number,number,issharescene", filter.toArray());
                String number = ratePlan.getString("number");
                long modelId = ratePlan.getLong("model.id");
                String modelNumber = ratePlan.getString("model.number");
                DeleteServiceHelper.delete("bcm_entitymembertree", filter.toArray());

                QFilter filter2 = new QFilter("number", "=", number);
                DeleteServiceHelper.delete("bcm_entitymember", filter2.toArray());
                List<String> rateNumbers = new ArrayList<>(16);
                rateNumbers.add(number);
                PairList<String, Object> pairList = new PairList<>();
                pairList.addPair(PresetConstant.ENTITY_DIM, rateNumbers);

                // 在全部的版本+情景上刪除汇率值域
                QFilter sqf = new QFilter(model, "=", Long.valueOf(modelId));
                sqf.and("isversioned", "=", Boolean.TRUE);
                DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_scenemembertree", "number", sqf.toArray());
                PairList<String, Object> deleteRateOrgPairList = OrgServiceHelper.getDeleteRateOrgPairList(modelId, rateNumbers);
                // A failure to remove the scope in one scenario is only logged, so the remaining
                // scenarios are still processed.
                for (DynamicObject dyn : dyns) {
                    try {
                        OlapServiceHelper.removePointScope(modelNumber, dyn.getString("number"), deleteRateOrgPairList);
                    } catch (Exception ex) {
                        logger.error("remove rate org error", ex);
                    }
                }

                // 删除聚合
                OlapServiceHelper.dropAggFactor(modelNumber, PresetConstant.ENTITY_DIM, number, 5, "Entity");
                OlapServiceHelper.dropDimensionMemberForce(modelNumber, PresetConstant.ENTITY_DIM, number);
                // 删除共享情景
                if (ratePlan.getBoolean("issharescene")) {
                    QFilter sharescenes = new QFilter("rateplan", "=", rateId);
                    DeleteServiceHelper.delete("bcm_rateplanscenes", sharescenes.toArray());
                }
                super.writeSuccessLog(OpItemEnum.DELETE.getName(), number);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "ExchangeRateMaintainPlugin_16", "fi-bcm-formplugin"));
                // Clears the selection so initRateTree focuses the first remaining scheme.
                this.getPageCache().remove(this.treeNode_CacheId);
                refreshRateTree();
                refreshEntryEntity();
            } catch (Throwable e) {//NOSONAR
                this.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * True when a conversion formula or a special rate points at the selected scheme.
     */
    private boolean isRateHaveReference() {
        QFilter filter = new QFilter("exchangerate", "=",
                LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId)));
        return QueryServiceHelper.exists("bcm_basecvtformula", filter.toArray())
                || QueryServiceHelper.exists("bcm_specialrate", filter.toArray());
    }

    /**
     * True when any rate record is stored under the selected scheme in any scenario, year or
     * period.
     */
    private boolean isRateHaveDatas() {
        QFilter filter = new QFilter("entity", "=",
                LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId)));
        return QueryServiceHelper.exists("bcm_exchagerate", filter.toArray());
    }

    /**
     * True when a rate formula of the current model uses the selected scheme; an invalid model id
     * gives false.
     */
    private boolean isRateHaveFormulas() {
        Long modelId = this.getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter(model, "=", modelId);
        QFilter orgfilter = new QFilter("entity", "=",
                LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId)));
        filter.and(orgfilter);
        return QueryServiceHelper.exists("bcm_rateformula", filter.toArray());
    }

    /**
     * Opens a form with the given show type and status; custom params and close callback are set
     * only when supplied.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            OperationStatus status) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        param.setFormId(formId);
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Detects unsaved edits by comparing the JSON of the cached grid snapshot with the JSON of the
     * current grid; any difference, such as an added row or a changed value, counts as a change.
     */
    private Boolean getEntryEntityDataChange() {
        String old = this.getPageCache().get(ExchangeRateMaintainPlugin.entryentity);
        DynamicObjectCollection oldCols = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(old);
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity);
        return !Objects.equals(SerializationUtils.toJsonString(oldCols), SerializationUtils.toJsonString(entryentitycolls));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {// NOSONAR
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar items that write data need a selected period and an open period before they run.
        List<String> itemKeys = Lists.newArrayList("save", "btn_import", "bar_addrow", "bar_delrow",
                "btn_calculateformula", "btn_triangleratecalc", "btn_sysimport");
        if (itemKeys.contains(key)) {
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            if (periodId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ExchangeRateMaintainPlugin_18",
                        "fi-bcm-formplugin"));
                return;
            }
            ResultBox box = checkPeriodIsOpen();
            if (box.isError()) {
                getView().showTipNotification(box.getMessageText());
                return;
            }
        }
        // Closing asks to save when the grid differs from its snapshot; every other item first
        // requires a selected model.
        if ("close".equals(key)) {
            if (this.getEntryEntityDataChange()) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？",
                                "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("close_save_confirm", this));
            } else {
                this.getView().close();
            }
        } else {
            checkmodel();
        }
        if ("bar_addrow".equals(key)) {
            // A new row gets a global id at once so save and logging can track it, plus the
            // share-scene label when one exists.
            int row = this.getModel().createNewEntryRow(ExchangeRateMaintainPlugin.entryentity);
            String shareScenes = this.getPageCache().get(ExchangeRateMaintainPlugin.SHARESCENE);
            this.getModel().setValue("id", GlobalIdUtil.genGlobalLongId(), row);
            if (StringUtils.isNotEmpty(shareScenes)) {
                this.getModel().setValue(SHARESCENE, shareScenes, row);
            }
            // Mutual stays disabled until both currencies are chosen, and the new row becomes the
            // cached selection.
            this.setCellEnable(new String[] { "mutual", SHARESCENE }, false, row);
            this.getPageCache().put("selected",
                    ObjectSerialUtil.toByteSerialized(
                            new int[] { this.getModel().getEntryCurrentRowIndex(ExchangeRateMaintainPlugin.entryentity) }));
            lockCols(Boolean.TRUE);
        } else if ("bar_delrow".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(ExchangeRateMaintainPlugin.entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin"));
                return;
            }
            String select = this.getPageCache().get("selected");
            if (StringUtils.isEmpty(select)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin"));
                return;
            }
            // Deletion uses the cached selection, not the grid's, because deleterows also resolves
            // reverse rows from it; -1 means nothing was selected.
            int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            if (selected.length > 0 && selected[0] != -1) {
                this.deleterows();
                lockCols(Boolean.TRUE);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin"));
            }

        } else if ("save".equals(key)) {
            this.actionSave(false);
            this.refreshEntryEntity();
        } else if ("btn_import".equals(key)) {
            // Starts the common import with ExchangeRateMaintainImportPlugin; IMPORT_CALLBACK
            // reloads the grid and clears the rate cache when the import closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_CALLBACK);
            String listName = ResManager.loadKDString("汇率管理", "ExchangeRateMaintainPlugin_21", "fi-bcm-formplugin");
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
            AbsCommonImport.invokeOperation("bcm_exchagerate",
                    "kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin", closeCallBack, this.getModelId(),
                    typeEnum, this.getView(), listName);
            this.writeOperationLog(OpItemEnum.IMPORT.getName(), ResultStatusEnum.SUCCESS.getName());
        } else if ("btn_sysimport".equals(key)) {
            // Opens a list of bd_exrate_tree in the bcm_exchangesysimport form; the chosen rows
            // come back serialized to closedCallBack under btn_sysimport.
            ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("bd_exrate_tree", Boolean.TRUE);
            formShowParameter.setFormId("bcm_exchangesysimport");
            Map<String, Object> params = new HashMap<>(8);
            FixedItem ctx = this.getContextFixItem(false);
            params.put("context", ObjectSerialUtil.toByteSerialized(ctx));
            params.put("KEY_MODEL_ID", this.getModelId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParams(params);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_sysimport"));
            this.getView().showForm(formShowParameter);
        } else if ("btn_export".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(ExchangeRateMaintainPlugin.entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择记录",
                        "ExchangeRateMaintainPlugin_22", "fi-bcm-formplugin"));
                return;
            }
            // Collects the record ids and rows of the selected grid rows; the ids drive the export
            // and the rows feed the export log.
            Object[] selectRowsId = new Object[selectRows.length];
            List<DynamicObject> list = new ArrayList<>(16);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = this.getModel()
                        .getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, selectRows[i]);
                selectRowsId[i] = entryRowEntity.getLong("id");
                list.add(entryRowEntity);
            }
            try {
                this.export(selectRowsId);
                this.writeExportLog(list, ResultStatusEnum.SUCCESS.getName());
            } catch (Exception e) {
                this.writeExportLog(list, ResultStatusEnum.FAIL.getName());
                // Any export failure is logged as failed and rethrown with a message asking to
                // check the export template.
                throw new KDBizException(e, new ErrorCode("",
                        ResManager.loadKDString("请检查导出模板是否存在！", "ExchangeRateMaintainPlugin_23", "fi-bcm-formplugin")));
            }
        } else if ("btn_triangleratesetting".equals(key)) {
            this.showTriangleForm();
        } else if (("btn_triangleratecalc".equals(key))) {
            FixedItem ctx = this.getContextFixItem(false);
            // Triangle calculation for the current context; the error shown is the first error
            // message, or nothing when the list is empty. The grid reloads and the rate cache is
            // cleared in both cases.
            ResultBox box = ExchangeRateShareSceneHelper.calcTriangleRate(ctx);
            StringBuilder sb = new StringBuilder(ctx.getInfo());
            if (box.isSuccess()) {
                sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("计算已完成。",
                        "ExchangeRateMaintainPlugin_27", "fi-bcm-formplugin"));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算",
                        "ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin"), sb.toString());
            } else {
                sb.append(ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin"));
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("计算失败, %s", "ExchangeRateMaintainPlugin_28", "fi-bcm-formplugin"),
                        box.getErrorList().isEmpty() ? "" : box.getErrorList().get(0).getMessage()));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算",
                        "ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin"), sb.toString());
            }
            this.refreshEntryEntity();
            ExchangeQueryHelper.clearRateCache(new BaseData(ctx));
        } else if ("reflesh".equals(key)) {
            // Refresh asks to save pending edits; without edits it rebuilds the tree and reloads
            // the grid.
            if (this.getEntryEntityDataChange()) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？",
                                "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("refresh_save_confirm", this));
            } else {
                this.refreshRateTree();
                this.refreshEntryEntity();
            }
        } else if ("btn_configformula".equals(key)) {
            openConfigFormula();
        } else if ("btn_calculateformula".equals(key)) {
            calcConfigRate();
        } else if ("copyfromother".equals(key)) {
            ResultBox box = checkPeriodIsOpen();
            if (box.isError()) {
                getView().showTipNotification(box.getMessageText());
                return;
            }
            showCopyFromForm();
        }
    }

    /**
     * Records in a share scheme are stored under scene 0 (see getFilter), so before export each
     * one gets the scene currently selected.
     */
    @Override
    public void handleDys(DynamicObject[] dys) {
        // 共享情景时，设置当前情景
        if ("2".equals(this.getPageCache().get(CurrentRateShareType))) {
            String sceneIdstr = UserSelectUtil.getF7SelectId(getView(), scene);
            Long sceneId = LongUtil.toLong(sceneIdstr);
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree");
            Arrays.stream(dys).forEach(s -> s.set("scene", scene));
        }
    }

    /**
     * Opens the rate formula settings for the model, read-only when LOCKMODE is set.
     */
    private void openConfigFormula() {
        if (0L == this.getModelId()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rateformulasetting");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("readOnly", this.getPageCache().get(LOCKMODE));
        formShowParameter.setCustomParam("context",
                SerializationUtils.serializeToBase64(this.getContextFixItem(false)));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Writes one export log line per exported row; logging errors are logged and do not stop the
     * export.
     */
    private void writeExportLog(List<DynamicObject> list, String result) {
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        try {
            if (!list.isEmpty()) {
                List<String> listMsg = new ArrayList<>(16);
                list.forEach(
                        dynamic -> this.getDetailMessage(allFields, dynamic, listMsg, OpItemEnum.EXPORT.getName(), result));
                OperationLogUtil.batchWriteOperationLog(this.getView(), OpItemEnum.EXPORT.getName(), listMsg,
                        Long.valueOf(this.getModelId()));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Exports the given records with the first import template found for bcm_exchagerate whose
     * type is IMPT or empty, then starts a client download of the produced file.
     */
    private void export(Object[] ids) throws Exception { // NOSONAR
        if (ids != null && ids.length == 0) {
            return;
        }
        QFBuilder filters = new QFBuilder("bizobject.number", "=", "bcm_exchagerate");
        filters.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(),
                kd.bos.util.StringUtils.getEmpty(), 2);

        FormView formView = (FormView) this.getView();
        String routeAppId = formView.getFormShowParameter().getServiceAppId();
        DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(ids, "bcm_exchagerate").values()
                .toArray(new DynamicObject[0]);
        this.handleDys(dys); // 改变共享情景
        String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, "bcm_exchagerate",
                String.format("%s.xlsx", ResManager.loadKDString("汇率管理导出", "ExchangeRateMaintainPlugin_48", "fi-bcm-formplugin")),
                (writerObj) -> {
                    final ExportWriterFormat writer = writerObj;
                    // 移除未定义的自定义汇率列
                    Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(getModelId());
                    List<String> needRm = writer.fields.stream().filter(
                            field -> ExchageRateServiceHelper.isuserdefinedAcctWithIgnoreCase(field) && !userdefinedRates.contains(field))
                            .collect(Collectors.toList());
                    needRm.stream().forEach(r -> {
                        writer.properties.remove(r);
                        writer.fields.remove(r);
                    });
                });
        if (kd.bos.util.StringUtils.isNotEmpty(url)) {
            DownFileUtil.authorizedDownLoadFileUrl4CM(url, this.getView().getEntityId());
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * Runs the rate formulas for the current context. The success notification is shown before the
     * result is read; the log entry records success or failure, the result data and all error
     * messages joined with ";".
     */
    private void calcConfigRate() {
        final FixedItem ctx = this.getContextFixItem(false);
        final ResultBox result = ExchageRateServiceHelper.calcaluateRateFormula(ctx);
        this.getView().showSuccessNotification(ResManager.loadKDString("汇率公式计算已完成。",
                "ExchangeRateMaintainPlugin_67", "fi-bcm-formplugin"));
        String sucess = result.isError() ? ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_70", "fi-bcm-formplugin")
                : ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_69", "fi-bcm-formplugin");
        String info = String.format(
                ResManager.loadKDString("%1$s,%2$s,汇率公式计算%3$s,详情:%4$s。",
                        "ExchangeRateMaintainPlugin_68", "fi-bcm-formplugin"),
                ctx.getNoEntityInfo(), result.getData() == null ? "" : result.getData(), sucess,
                result.getErrorList().stream().map(s -> s.getMessage()).collect(Collectors.joining(";")));
        this.writeOperationLog(ResManager.loadKDString("汇率公式计算", "ExchangeRateMaintainPlugin_52", "fi-bcm-formplugin"), info);
        this.refreshEntryEntity();
        ExchangeQueryHelper.clearRateCache(new BaseData(ctx));
    }

    /**
     * Maps a rate account number to its grid column, for example ClosingRate to periodend; other
     * numbers such as UserdefinedRate3 come back as given and callers lowercase them to the column
     * name.
     */
    private String getRealRateNumber(String rateNumber) {
        String result = rateNumber;
        switch (rateNumber) {
            case "ClosingRate":
                result = "periodend";
                break;
            case "AverageRate":
                result = "average";
                break;
            case "UserdefinedRate":
                result = "userdefine";
                break;
            case "BOYRate":
                result = "beginyear";
                break;
            case "BOYAverageRate":
                result = "boyaveragerate";
                break;
            case "BOYUserdefinedRate":
                result = "boyuserdefinedrate";
                break;
            default:
                // do nothing
                break;
        }
        return result;
    }

    /**
     * Rebuilds the share-scene cache for a scheme node. A node no longer in the database is
     * dropped and the tree and grid are rebuilt; otherwise the data lock is renewed for the new
     * context.
     */
    private void updateShareSceneCache(String entityNodeId) {
        getPageCache().remove(CurrentRateShareType);
        getPageCache().remove(SHARESCENE);
        if (StringUtils.isEmpty(entityNodeId)) {
            return;
        }
        if (!QueryServiceHelper.exists("bcm_entitymembertree", LongUtil.toLong(entityNodeId))) {
            getPageCache().remove(treeNode_CacheId);
            refreshRateTree();
            refreshEntryEntity();
            return;
        }
        releaseAndrequireLock();
        String sceneStr = UserSelectUtil.getF7SelectId(this.getView(), scene);
        LongUtil.toLong(sceneStr);
        if (ExchangeRateShareSceneHelper.isOpenRateShare(entityNodeId)) {
            // Share type "2" marks a scheme with shared scenes and stores their names joined with
            // commas for the share-scene column; "1" marks an ordinary scheme.
            getPageCache().put(CurrentRateShareType, "2");
            Set<Long> shareScenes = ExchangeRateShareSceneHelper.getRateShareSceneIds(LongUtil.toLong(entityNodeId));
            String modelShowNumber = MemberReader.findModelNumberById(getModelId());
            Set<String> shareNames = new HashSet<>(shareScenes.size());
            if (!CollectionUtils.isEmpty(shareScenes)) {
                for (Long s : shareScenes) {
                    IDNumberTreeNode node = MemberReader.findScenaMemberById(modelShowNumber, s);
                    shareNames.add(node.getName());
                }
                getPageCache().put(SHARESCENE, String.join(",", shareNames));
            }
        } else {
            getPageCache().put(CurrentRateShareType, "1");
        }
    }

    /**
     * Returns an error box when no scheme is selected, when scenario, year or period is missing,
     * or when the period is not open in every scene the scheme shares; otherwise a success box.
     */
    private ResultBox checkPeriodIsOpen() {
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), scene);
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), year);
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
        String orgNodeId = this.getPageCache().get(this.treeNode_CacheId);
        ResultBox result = ResultBox.of();
        if (StringUtils.isEmpty(orgNodeId)) {
            result.addError(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin"));
            return result;
        }
        if (sceneId == null || yearId == null || periodId == null) {
            result.addError(ResManager.loadKDString("请选择情景、财年和期间。",
                    "BeginYearCarryPlugin_11", "fi-bcm-formplugin"));
            return result;
        }
        long orgId = Long.parseLong(orgNodeId);
        DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number, model",
                new QFilter[] { new QFilter("id", "=", Long.valueOf(orgId)) });
        long modelId = this.getModelId();
        // Right after a model change, the model comes from the scheme record, and the flag is
        // cleared so only this check uses it.
        if (this.getPageCache().get("isChangeModel") != null) {
            modelId = orgObject.getLong("model");
            this.getPageCache().remove("isChangeModel");
        }
        if (!ExchangeRateShareSceneHelper.checkRateSharePeriodSceneOpen(modelId, LongUtil.toLong(orgNodeId),
                LongUtil.toLong(sceneId), LongUtil.toLong(yearId), LongUtil.toLong(periodId))) {
            result.addError(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，如果是共享情景方案，请检查所有情景期间是否都开启。",
                    "ExchangeRateMaintainPlugin_14", "fi-bcm-formplugin"));
            return result;
        }
        result.addSuccess("");
        return result;
    }

    /**
     * Opens the copy-from-other-period form; the caption names the current year and period, and
     * the close callback bcm_exchagerate refreshes the form.
     */
    private void showCopyFromForm() {
        String modelid = String.valueOf(this.getModelId());
        if (StringUtil.isEmptyString(modelid)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin"));
        }
        FixedItem ctx = getContextFixItem(false);
        Map<String, Object> params = new HashMap<>(8);
        params.put("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        params.put("context", ObjectSerialUtil.toByteSerialized(ctx));
        IDNumberTreeNode fy = MemberReader.findFyMemberById(ctx.getModelNum(), ctx.getFyId());
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(ctx.getModelNum(), ctx.getPeriodId());

        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_exchangerate_copyfrom");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParams(params);
        formParameter.setCloseCallBack(new CloseCallBack(this, "bcm_exchagerate"));
        formParameter.setCaption(String.format(
                ResManager.loadKDString("从其他期间复制到%1$s%2$s", "ExchangeRateCopy_4", "fi-bcm-formplugin"), fy.getName(),
                period.getName()));
        this.getView().showForm(formParameter);
    }

    /**
     * Opens the triangle rate settings for the model, read-only when LOCKMODE is set.
     */
    private void showTriangleForm() {
        String modelid = String.valueOf(this.getModelId());
        if (StringUtil.isEmptyString(modelid)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin"));
        }
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_trianglerate");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParam("readOnly", this.getPageCache().get(LOCKMODE));
        formParameter.setCustomParam("modelid", this.getModelId());
        this.getView().showForm(formParameter);
    }

    /**
     * Saves the grid as the full rate set for the context. isLeave true builds the context from
     * the previous scheme or dimension value, so unsaved edits go to the data they were made on.
     */
    private void actionSave(boolean isLeave) {
        FixedItem ctx = this.getContextFixItem(isLeave);
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity);
        int i = 0;
        HashSet<String> originSourceTarget = new HashSet<>(rateColl.size());
        // Validation pass over rows that have a non-zero rate. Positions in messages count only
        // these rows: with rows A (all zero), B and C where C repeats B's pair, C is reported as
        // row 2.
        for (DynamicObject row : rateColl) {
            if (this.isSkipRow(row)) {
                continue;
            }
            String msg = this.checkRow(row, i);
            if (StringUtils.isNotEmpty(msg)) {
                throw new KDBizException(msg);
            }
            if (originSourceTarget.contains(row.getString("source.number") + "|" + row.getString("target.number"))) {
                msg = String.format(ResManager.loadKDString("第%s行原币和目标币重复，请检查。", "ExchangeRateMaintainPlugin_71",
                        "fi-bcm-formplugin"), i + 1);
                throw new KDBizException(msg);
            }
            i++; // NOSONAR
            originSourceTarget.add(row.getString("source.number") + "|" + row.getString("target.number"));
        }
        // Snapshot for writeDetailLog, taken before any database change.
        this.getPageCache().put(NEW_ENTRY_DATA_KEY, ObjectSerialUtil.toByteSerialized(rateColl));
        Set<String> sourceIDs = SerializationUtils.fromJsonString(this.getPageCache().get(source_rate), Set.class); // NOSONAR
        // sourceIDs is reduced below to the ids removed from the grid, while sourceIDsCopy keeps
        // every id loaded, all of which are deleted before rows are re-added.
        Set<String> sourceIDsCopy = new HashSet<>(sourceIDs);
        Set<Integer> modifyRow = null;
        if (this.getPageCache().get(change_rowId) != null) {
            modifyRow = SerializationUtils.fromJsonString(this.getPageCache().get(change_rowId), Set.class); // NOSONAR
            this.getPageCache().put(CHANGE_DATA_INDEX, ObjectSerialUtil.toByteSerialized(modifyRow));
        }
        Set<String> rateIDs = new HashSet<>(rateColl.size());
        List<DynamicObject> entry = new ArrayList<>();
        i = 0;
        DynamicObject user = this.getUser();
        int changeMutualRow = -1;
        for (DynamicObject row : rateColl) {
            if (this.isSkipRow(row)) {
                continue;
            }
            boolean keepModifytime = false;
            Date modifytime = null;
            // Rows not in the changed-row set keep their modifier and modify time; changed rows
            // are stamped with the current user and time.
            if (modifyRow == null || (modifyRow != null && !modifyRow.contains(row.getInt("seq") - 1))) {
                keepModifytime = true;
                modifytime = (Date) row.get("modifytime");
            } else if (row.getBoolean("mutual") && row.getLong("fromid") == 0L) {
                changeMutualRow = row.getInt("seq");
            }
            DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            rate.set("model", ctx.getModelId());
            rate.set("scene", ctx.getScenarioId());
            rate.set("fy", ctx.getFyId());
            rate.set("period", ctx.getPeriodId());
            rate.set("mutual", row.get("mutual"));
            rate.set("entity", ctx.getEntityId());
            List<String> allRatAallColumns = ExchangeRateShareSceneHelper.getAllrateColumns(this.getModelId(), allColumns);
            for (String property : allRatAallColumns) {
                rate.set(property, row.get(property));
            }
            rate.set("modifier", changeMutualRow != i && keepModifytime ? row.get("modifier") : user);// NOSONAR
            rate.set("modifytime", changeMutualRow != i && keepModifytime ? modifytime : TimeServiceHelper.now());// NOSONAR
            // Triangle rows are always stamped with the current user and time.
            if (StringUtils.isNotEmpty(row.getString("triangle"))) {
                rate.set("modifier", user);
                rate.set("modifytime", TimeServiceHelper.now());
            }
            // eseq keeps the grid order; loads sort by it.
            rate.set("eseq", i);
            entry.add(rate);
            String id = row.getString("id");
            rateIDs.add(id);
            i++; // NOSONAR
        }
        // Leaves only ids that were loaded but are no longer saved, either deleted or now all
        // zero; their OLAP values are removed first.
        sourceIDs.removeIf(rateIDs::contains);
        Map<String, DynamicObject> existData = getNewlyData(ctx);
        // Current database ids by source|target key; a later duplicate key replaces the earlier
        // one.
        Map<String, String> nowSourceAndTarget = existData.values().stream()
                .collect(Collectors.toMap(s -> s.getString("source.number") + "|" + s.getString("target.number"),
                        s -> s.getString("id"), (e1, e2) -> e2));

        try (TXHandle tx = TX.required("bcm_actionSave")) {
            try {
                if (!sourceIDs.isEmpty()) {
                    List<DynamicObject> delteData = existData.values().stream()
                            .filter(s -> sourceIDs.contains(s.getString("id"))).collect(Collectors.toList());
                    ExchangeRateShareSceneHelper.saveOlap4Rows(delteData, true, ctx, null, OlapSourceEnum.M1);
                }
                if (!sourceIDsCopy.isEmpty()) {
                    DeleteServiceHelper.delete("bcm_exchagerate",
                            new QFilter[] { new QFilter("id", "in", LongUtil.toLongList(sourceIDsCopy)) });
                }
                if (!entry.isEmpty()) {
                    List<DynamicObject> allUpdateDataList = new ArrayList<>();
                    List<DynamicObject> allAddDataList = new ArrayList<>();
                    Set<Long> needReLoadData = new HashSet<>(entry.size());
                    for (DynamicObject tmp : entry) {
                        String key = tmp.getString("source.number") + "|" + tmp.getString("target.number");
                        String existId = nowSourceAndTarget.get(key);
                        // Pairs with no database record, or whose record is among the deleted ids,
                        // are inserted as new; other pairs update the existing record under its
                        // id.
                        if (StringUtils.isEmpty(existId) || "0".equals(existId) || sourceIDsCopy.contains(existId)) {
                            allAddDataList.add(tmp);
                        } else {
                            tmp.set("id", LongUtil.toLong(existId));
                            needReLoadData.add(LongUtil.toLong(existId));
                            allUpdateDataList.add(tmp);
                        }
                    }
                    SaveServiceHelper.update(allUpdateDataList.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(allAddDataList.toArray(new DynamicObject[0]));
                    // 从数据库中重新查询已更新的数据
                    List<DynamicObject> newEntry = new ArrayList<>(entry.size());
                    // Updated records are reloaded from the database and replace the built objects
                    // in the OLAP write, while inserted rows are written as built.
                    DynamicObject[] newlyData = BusinessDataServiceHelper.load(needReLoadData.toArray(new Object[0]),
                            MetadataServiceHelper.getDataEntityType("bcm_exchagerate"));
                    Map<Long, DynamicObject> dataMap = Arrays.stream(newlyData)
                            .collect(Collectors.toMap(s -> s.getLong("id"), s -> s));
                    entry.stream().forEach(s -> {
                        DynamicObject current = dataMap.get(s.getLong("id"));
                        if (current != null) {
                            newEntry.add(current);
                        } else {
                            newEntry.add(s);
                        }
                    });
                    ExchangeRateShareSceneHelper.saveOlap4Rows(newEntry, false, ctx, null, OlapSourceEnum.M1);
                }
                // 存在三角汇率设置时重新计算三角汇率
                QFilter filter = new QFilter(model, "=", ctx.getModelId());
                // When the model has triangle settings, triangle rates are recalculated after each
                // save.
                boolean p = QueryServiceHelper.exists("bcm_trianglebaseinfo", filter.toArray());
                if (p) {
                    ExchangeRateShareSceneHelper.calcTriangleRate(ctx);
                }
                if (!this.isCopy) {
                    // When rows were skipped and the model has no triangle settings, the message
                    // says empty rows were skipped; otherwise it says triangle rates were
                    // recalculated.
                    if (!p && rateColl.size() != rateIDs.size()) {
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("保存成功，已略过部分空行。", "ExchangeRateMaintainPlugin_31", "fi-bcm-formplugin"));
                    } else {
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("保存成功，已重新计算三角汇率。", "ExchangeRateMaintainPlugin_32", "fi-bcm-formplugin"));
                    }
                }
                // The saved ids become the loaded set and the changed-row set is cleared, so a
                // following save starts clean.
                this.getPageCache().put(source_rate, SerializationUtils.toJsonString(rateIDs));
                this.getPageCache().remove(this.change_rowId);
                writeDetailLog(ResultStatusEnum.SUCCESS.getName());
                ExchangeQueryHelper.clearRateCache(new BaseData(getContextFixItem(isLeave)));
            } catch (Throwable e) { // NOSONAR
                tx.markRollback();
                writeDetailLog(ResultStatusEnum.FAIL.getName());
                throw new KDBizException(
                        String.format(ResManager.loadKDString("保存异常, %s", "ExchangeRateMaintainPlugin_33", "fi-bcm-formplugin"),
                                e.getMessage()));
            }
        }
        // 更新缓存
        ExchangeQueryHelper.clearRateCache(new BaseData(ctx));
    }

    /**
     * Loads every field of the rate records for the context, caches them for writeDetailLog and
     * returns them keyed by source|target number; on duplicate keys the later record wins.
     */
    private Map<String, DynamicObject> getNewlyData(FixedItem ctx) {
        QFilter qFilter = new QFilter(model, "=", ctx.getModelId());
        qFilter.and(new QFilter("fy", "=", ctx.getFyId()));
        qFilter.and(new QFilter("scene", "=", ctx.getScenarioId()));
        qFilter.and(new QFilter("period", "=", ctx.getPeriodId()));
        qFilter.and(new QFilter("entity", "=", ctx.getEntityId()));
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields()
                .keySet();
        DynamicObject[] newData = BusinessDataServiceHelper.load("bcm_exchagerate", String.join(",", fields),
                qFilter.toArray());
        this.getPageCache().put(DATABASE_IDS_KEY, ObjectSerialUtil.toByteSerialized(newData));
        return Arrays.stream(newData)
                .collect(Collectors.toMap(s -> s.getString("source.number") + "|" + s.getString("target.number"), s -> s,
                        (entity1, entity2) -> entity2));

    }

    /**
     * Builds the save log by comparing the grid snapshot with the database records read before
     * saving. No records at all: every row is ADD. A row whose id exists and whose index is in the
     * changed set is BTN_EDIT. A new row passing checkVal is ADD. Database records missing from
     * the grid are DELETE.
     */
    private void writeDetailLog(String result) {
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        List<String> list = new ArrayList<>(16);
        DynamicObjectCollection dynamicCollection = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(NEW_ENTRY_DATA_KEY));
        DynamicObject[] newData = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(DATABASE_IDS_KEY));
        List<String> sourceIdlist = new ArrayList<>(16);
        for (DynamicObject dynamicObject : newData) {
            sourceIdlist.add(dynamicObject.getString("id"));
        }
        List<String> excuteId = new ArrayList<>(16);
        for (int i = 0; i < dynamicCollection.size(); i++) {
            DynamicObject dynamic = dynamicCollection.get(i);
            String id = dynamic.getString("id");
            if (sourceIdlist.isEmpty()) {
                this.getDetailMessage(allFields, dynamic, list, OpItemEnum.ADD.getName(), result);
            } else {
                if (sourceIdlist.contains(id)) {
                    excuteId.add(id);
                    String changeIndexStr = this.getPageCache().get(CHANGE_DATA_INDEX);
                    if (!StringUtils.isEmpty(changeIndexStr)) {
                        Set<Integer> changeIndex = ObjectSerialUtil.deSerializedBytes(changeIndexStr);
                        if (changeIndex.contains(i)) {
                            this.getDetailMessage(allFields, dynamic, list, OpItemEnum.BTN_EDIT.getName(), result);
                        }
                    }
                } else {
                    if (checkVal(dynamic)) {
                        this.getDetailMessage(allFields, dynamic, list, OpItemEnum.ADD.getName(), result);
                    }
                }
            }
        }
        sourceIdlist.removeAll(excuteId);
        for (DynamicObject dynamicObject : newData) {
            String id = dynamicObject.getString("id");
            if (sourceIdlist.contains(id)) {
                this.getDetailMessage(allFields, dynamicObject, list, OpItemEnum.DELETE.getName(), result);
            }
        }
        this.getPageCache().remove(CHANGE_DATA_INDEX);
        if (!list.isEmpty()) {
            OperationLogUtil.batchWriteOperationLog(this.getView(), OpItemEnum.SAVE.getName(), list,
                    Long.valueOf(this.getModelId()));
        }

    }

    /**
     * Adds the signs of the period-end, average and user-defined rates; for example 1.2, 0, 0
     * gives 1 and counts as a value, while 1, -1, 0 gives 0 and does not.
     */
    private boolean checkVal(DynamicObject dy) {
        BigDecimal periodend = dy.getBigDecimal("periodend").stripTrailingZeros();
        BigDecimal average = dy.getBigDecimal("average").stripTrailingZeros();
        BigDecimal userdefine = dy.getBigDecimal("userdefine").stripTrailingZeros();
        return periodend.compareTo(BigDecimal.ZERO) + average.compareTo(BigDecimal.ZERO) + userdefine.compareTo(
                BigDecimal.ZERO) > 0;
    }

    /**
     * Log prefix of scheme number, scenario, year and period numbers, each after a space, cached
     * per thread and scheme node id.
     */
    private String operateLogPrefix(String orgNodeId) {
        return ThreadCache.get("rate_" + orgNodeId, () -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), LongUtil.toLong(orgNodeId));
            DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue(scene);
            DynamicObject yearDyn = (DynamicObject) this.getModel().getValue(year);
            DynamicObject periodDyn = (DynamicObject) this.getModel().getValue(period);
            StringBuilder prefix = new StringBuilder(" ");
            prefix.append(node.getNumber()).append(" ").append(scenarioDyn.getString("number")).append(" ")
                    .append(yearDyn.getString("number")).append(" ")
                    .append(periodDyn.getString("number"));
            return prefix.toString();
        });
    }

    /**
     * Builds one log line: operation, prefix, currency names and the base rates and precision with
     * their Chinese field labels, then every user-defined rate the model defines, then the result.
     */
    private void getDetailMessage(Map<String, IDataEntityProperty> allFields, DynamicObject dynamic, List<String> list,
            String op, String result) {
        StringBuilder sb = new StringBuilder();
        sb.append(op).append(this.operateLogPrefix(this.getPageCache().get(this.treeNode_CacheId)))
                .append('：');
        DynamicObject sourceTmp = dynamic.getDynamicObject("source");
        String sourceTitle = allFields.get("source").getDisplayName().getLocaleValue_zh_CN();
        sb.append(sourceTitle).append(" ");
        if (sourceTmp != null) {
            OrmLocaleValue source = (OrmLocaleValue) sourceTmp.get("name");
            sb.append(source.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append(" -> ");
        DynamicObject targetTmp = dynamic.getDynamicObject("target");
        String targetTitle = allFields.get("target").getDisplayName().getLocaleValue_zh_CN();
        sb.append(targetTitle).append(" ");
        if (targetTmp != null) {
            OrmLocaleValue target = (OrmLocaleValue) targetTmp.get("name");
            sb.append(target.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append("，");
        String periodend = dynamic.getBigDecimal("periodend").stripTrailingZeros().toPlainString();
        String periodendTitle = allFields.get("periodend").getDisplayName().getLocaleValue_zh_CN();
        sb.append(periodendTitle).append(" ").append(periodend).append('，');
        String average = dynamic.getBigDecimal("average").stripTrailingZeros().toPlainString();
        String averageTitle = allFields.get("average").getDisplayName().getLocaleValue_zh_CN();
        sb.append(averageTitle).append(" ").append(average).append('，');
        String userdefine = dynamic.getBigDecimal("userdefine").stripTrailingZeros().toPlainString();
        String userdefineTitle = allFields.get("userdefine").getDisplayName().getLocaleValue_zh_CN();
        sb.append(userdefineTitle).append(" ").append(userdefine).append("，");
        String precision = dynamic.getBigDecimal("precision").stripTrailingZeros().toPlainString();
        String precisionTitle = allFields.get("precision").getDisplayName().getLocaleValue_zh_CN();
        sb.append(precisionTitle).append(" ").append(precision);
        Long modelId = this.getModelId();
        for (DynamicObject obj : getUserDefineRate(modelId)) {
            // The account number lowercased is the grid column name, for example UserdefinedRate2
            // becomes userdefinedrate2.
            String number = obj.getString("number").toLowerCase(Locale.ENGLISH);
            String value = dynamic.getBigDecimal(number).stripTrailingZeros().toPlainString();
            String title = obj.getString("name");
            sb.append(title).append(" ").append(value).append("，");
        }
        sb.append("，").append(result);
        list.add(sb.toString());
    }

    /**
     * Checks a clicked cell: a model must be selected, header clicks (row < 0) and missing rows
     * are ignored, and a closed period only shows a notice.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        long modelId = this.getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin"));
        }
        if (event.getRow() < 0) {
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", event.getRow());
        if (row == null) {
            return;
        }
        ResultBox box = checkPeriodIsOpen();
        if (box.isError()) {
            getView().showTipNotification(box.getMessageText());
            return;
        }
        // Data rows, or clicks whose field key is "0", are checked per field; derived rows become
        // the cached selection and a notice says calculated values cannot be changed.
        if ((row.getLong("fromid") == 0L && !StringUtils.isNotEmpty(row.getString("triangle")))
                || "0".equals(event.getFieldKey())) {
            switch (event.getFieldKey()) {
                case "source":
                    if (row.getBoolean("mutual")) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。",
                                "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin"));
                        return;
                    }
                    break;
                case "target":
                    if (row.getBoolean("mutual")) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。",
                                "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin"));
                        return;
                    }
                    break;
                case "mutual":
                    DynamicObject sourceObject = row.getDynamicObject("source");
                    DynamicObject targetObject = row.getDynamicObject("target");
                    if (sourceObject == null || targetObject == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("原币或目标币为空，不可执行汇率互算。",
                                "ExchangeRateMaintainPlugin_39", "fi-bcm-formplugin"));
                        return;
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.getPageCache().put("selected",
                    ObjectSerialUtil.toByteSerialized(new int[] { event.getRow() }));
            this.getView().showTipNotification(ResManager.loadKDString("不可修改互算或三角计算得到的汇率值。",
                    "ExchangeRateMaintainPlugin_37", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

    /**
     * Returns a filter for the model's members, extended with the user's permission filter when a
     * dimension exists whose memberform is the given entity.
     */
    private QFilter getDimPermissonFilter(Long modelId, String entityid) {
        QFilter modelFilter = new QFilter(ExchangeRateMaintainPlugin.model, "=", modelId);
        QFilter filter = new QFilter("memberform", "=", entityid);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,memberform",
                new QFilter[] { modelFilter, filter });
        if (dimObj != null) {
            QFilter permissonFilter = SingleMemberF7Util.getPermissionFilter(entityid, dimObj.getLong("id"), modelId);
            if (permissonFilter != null) {
                modelFilter = modelFilter.and(permissonFilter);
            }
        }
        return modelFilter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {// NOSONAR
        super.closedCallBack(evt);
        Object status = evt.getReturnData() == null ? null : evt.getReturnData();
        switch (evt.getActionId()) {
            // Removing isCurrencyActive makes the property change raised by setItemValueByID run
            // checkAndSave for the picked currency.
            case "sourcef7":
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                this.getPageCache().remove("isCurrencyActive");
                this.getModel().setItemValueByID("source", rows.get(0).getPrimaryKeyValue(),
                        this.getModel().getEntryCurrentRowIndex(ExchangeRateMaintainPlugin.entryentity));
                break;
            case "targetf7":
                rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                this.getPageCache().remove("isCurrencyActive");
                this.getModel().setItemValueByID("target", rows.get(0).getPrimaryKeyValue(),
                        this.getModel().getEntryCurrentRowIndex(ExchangeRateMaintainPlugin.entryentity));
                break;
            // The scheme edit form returns its operation status; after an add, the scheme with the
            // highest dseq is focused, then a node click reloads its data.
            case "bcm_exchangerateplan_edit":
                if (status == null) {
                    return;
                }
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "ExchangeRateMaintainPlugin_40", "fi-bcm-formplugin"));
                this.refreshRateTree();
                TreeView tv = this.getControl("treeviewap");
                String nodeid = this.getPageCache().get(this.treeNode_CacheId);
                if (OperationStatus.ADDNEW.equals(status)) {
                    nodeid = this.getLastRatePlan().getString("id");
                    this.getPageCache().put(this.treeNode_CacheId, nodeid);
                    tv.focusNode(new TreeNode("", nodeid, ""));
                }
                tv.treeNodeClick("", nodeid);
                this.refreshEntryEntity();
                break;
            // After an import, the grid reloads and cached rates for the context are cleared.
            case IMPORT_CALLBACK:
                refreshEntryEntity();
                ExchangeQueryHelper.clearRateCache(new BaseData(getContextFixItem(false)));
                break;
            // Copy from another period returns data only on success, which triggers the refresh.
            case "bcm_exchagerate":
                if (status != null) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("复制成功。", "ExchangeRateMaintainPlugin_65", "fi-bcm-formplugin"));
                    this.refreshRateTree();
                    this.refreshEntryEntity();
                    ExchangeQueryHelper.clearRateCache(new BaseData(getContextFixItem(false)));
                }
                break;
            case "btn_sysimport":
                String data = (String) evt.getReturnData();
                if (StringUtils.isEmpty(data)) {
                    return;
                }
                ListSelectedRowCollection rows1 = ObjectSerialUtil.deSerializedBytes(data);
                updateRatesformSys(rows1);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a rate table from the chosen system rows, storing excval under orgcur to cur and
     * indirectexrate under cur to orgcur, so each pair gets both directions. When any of these
     * pairs already has a record in the context, the table is cached and the user confirms the
     * overwrite; otherwise it is imported at once.
     */
    private void updateRatesformSys(ListSelectedRowCollection rows) {
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(rows.getPrimaryKeyValues(),
                "bd_exrate_tree");
        Table<String, String, BigDecimal> table = HashBasedTable.create();
        datas.values().stream().forEach(s -> {
            table.put(s.getString("orgcur.number"), s.getString("cur.number"), s.getBigDecimal("excval"));
            table.put(s.getString("cur.number"), s.getString("orgcur.number"), s.getBigDecimal("indirectexrate"));
        });
        QFilter qFilter = this.getFilter(false);
        qFilter.and(new QFilter("source.number", "in", table.rowKeySet()));
        qFilter.and(new QFilter("target.number", "in", table.columnKeySet()));
        if (QueryServiceHelper.exists("bcm_exchagerate", qFilter.toArray())) {
            this.getPageCache().put(SYS_IMPORT_TABLE, ObjectSerialUtil.toByteSerialized(table));
            this.getView().showConfirm(
                    ResManager.loadKDString("是否覆盖已经存在的原币目标币期末数据？", "ExchangeRateMaintainPlugin_65", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_override_confirm", this));
        } else {
            FixedItem context = getContextFixItem(false);
            ResultBox box = ExchageRateServiceHelper.sysImportRate(context, table);
            StringBuilder sb = new StringBuilder(getContextFixItem(false).getInfo());
            if (box.isSuccess()) {
                sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin"));
                this.getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("%s已完成。", "ExchangeRateMaintainPlugin_25", "fi-bcm-formplugin"),
                        ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin")));
                this.writeOperationLog(
                        ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin"),
                        sb.toString());
            } else {
                sb.append(ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin"));
                this.getView().showMessage(String.format(
                        ResManager.loadKDString("%1$s失败,原因:%2$s", "ExchangeRateMaintainPlugin_66", "fi-bcm-formplugin"),
                        ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin"),
                        box.getMessageText()));
                sb.append(box.getMessageText());
                this.writeOperationLog(
                        ResManager.loadKDString("从系统引入", "ExchangeRateMaintainPlugin_55", "fi-bcm-formplugin"),
                        sb.toString());
            }
            this.refreshEntryEntity();
            ExchangeQueryHelper.clearRateCache(new BaseData(getContextFixItem(false)));
        }
    }

    private static DynamicObjectCollection getUserDefineRate(Long modelId) {
        return ExchangeRateShareSceneHelper.getUserDefinedRateAccount(modelId);
    }

    /**
     * Validates a changed currency in the selected row. The isCurrencyActive flag stops
     * propertyChanged from running this check again while the old value is restored.
     */
    private void checkAndSave(String entity) {
        int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
        this.getPageCache().put("isCurrencyActive", "true");
        DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, selected[0]);
        DynamicObject sourceObject = row.getDynamicObject("source");
        DynamicObject targetObject = row.getDynamicObject("target");
        if (sourceObject == null || targetObject == null) {
            return;
        }
        // A row with the same source and target number, or a pair already used in another row, is
        // reverted to the id cached in f7oldvalue and a message is shown.
        if (sourceObject.getString("number").equals(targetObject.getString("number"))) {
            this.getModel().setValue(entity, this.getPageCache().get("f7oldvalue"), selected[0]);
            this.updateEntry(false);
            this.getView().showMessage(
                    ResManager.loadKDString("原币和目标币不可相同，请选择其他成员后重试。", "ExchangeRateMaintainPlugin_41", "fi-bcm-formplugin"));
            return;
        }
        if (this.checkRepetition(sourceObject.getLong("id"), targetObject.getLong("id"), selected[0])) {
            this.getModel().setValue(entity, this.getPageCache().get("f7oldvalue"), selected[0]);
            this.updateEntry(false);
            this.getView().showMessage(
                    ResManager.loadKDString("已存在相同的记录，请选择其他成员后重试。", "ExchangeRateMaintainPlugin_42", "fi-bcm-formplugin"));
            return;
        }
        this.updateEntry(true);
    }

    /**
     * True when another row already has this source and target id pair; the current row is skipped
     * by comparing its index plus one with seq.
     */
    private Boolean checkRepetition(Long sourceid, Long targetid, int currentrow) {
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = rowObj.getDynamicObject("source");
            DynamicObject targetObj = rowObj.getDynamicObject("target");
            if (sourceObj == null || targetObj == null) {
                continue;
            }
            if (sourceid.equals(sourceObj.getLong("id"))
                    && targetid.equals(targetObj.getLong("id")) && (currentrow + 1) != rowObj.getInt("seq")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the row for the reverse pair (target to source) of the given row; null when that row
     * lacks a currency or no match passes the operation filter.
     */
    private DynamicObject getReversionRow(int rowIndex, String operation) {
        DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, rowIndex);
        DynamicObject sourceObject = row.getDynamicObject("source");
        DynamicObject targetObject = row.getDynamicObject("target");
        if (sourceObject == null || targetObject == null) {
            return null;
        }
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = rowObj.getDynamicObject("source");
            DynamicObject targetObj = rowObj.getDynamicObject("target");
            if (sourceObj == null || targetObj == null) {
                continue;
            }
            // insertMutual accepts any reverse row, deleteRelateRow only original rows (fromid 0),
            // deleterows also derived rows; any reverse row with mutual set matches for every
            // operation.
            Boolean flag = Objects.nonNull(operation) && "insertMutual".equals(operation);
            Boolean flag2 = Objects.nonNull(operation) && "deleteRelateRow".equals(operation);
            if (sourceObject.getString("number").equals(targetObj.getString("number"))
                    && targetObject.getString("number").equals(sourceObj.getString("number"))
                    && (flag || (flag2 && rowObj.getLong("fromid") == 0L) || rowObj.getBoolean("mutual")
                    || (Objects.nonNull(operation)
                    && ("deleterows").equals(operation) && rowObj.getLong("fromid") != 0L))) {
                return rowObj;
            }
        }
        return null;
    }

    /**
     * On first load the user's last dimension choice is restored, the tree is built and the grid
     * is loaded; a period without non-zero rates is filled by copying the previous period.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillByUserSelect(dimKeys, true);
        this.refreshRateTree();
        DynamicObject[] result = this.refreshEntryEntity();
        if (!this.checkHasRealData(result)) {
            this.copy();
        }

        // 记录预置汇率方案
        Long rateOrgId = getCurPresetRateId(this.getModelId());
        if (rateOrgId != 0L) {
            this.getPageCache().put(sysNode_CacheId, rateOrgId.toString());
        }
    }

    /**
     * Enables or disables the beginning-of-year columns for all rows according to the model's
     * CM009 parameter.
     */
    private void resetBeginCols() {
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM009");
        if (isUpdateRate) {
            this.getView().setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        } else {
            this.getView().setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }
    }

    /**
     * Builds the scheme tree for the cached model and picks the focused scheme: the cached one if
     * it still exists in the tree, else the first child. A cached id missing from the database is
     * cleared and the tree is rebuilt, which then falls back to the first child.
     */
    private void initRateTree() {
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        Long modelId = LongUtil.toLong(modelIdStr);
        if (0L == modelId) {
            return;
        }
        // 初始化树展示问题
        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }
        // 初始化权限问题
        initPermCache();
        DynamicObjectCollection collection = getAllRateSchema(modelId);
        String showType = this.getModel().getValue(SHOWTYPE).toString();
        OrgTreeNode root = RateSchemeServiceHelper.buildLeftTree(collection, treeView, showType);
        List<ITreeNode<Object>> children = root.getChildren();
        if (children.size() == 0) {
            return;
        }
        String orgNodeId = this.getPageCache().get(this.treeNode_CacheId);
        if (StringUtils.isEmpty(orgNodeId)) {
            orgNodeId = children.get(0).getId();
            this.getPageCache().put(this.treeNode_CacheId, orgNodeId);
        } else {
            if (!QueryServiceHelper.exists("bcm_entitymembertree", LongUtil.toLong(orgNodeId))) {
                getPageCache().remove(treeNode_CacheId);
                refreshRateTree();
                refreshEntryEntity();
                return;
            }
            Optional<ITreeNode<Object>> node = children.stream()
                    .filter(s -> Objects.equals(this.getPageCache().get(this.treeNode_CacheId), s.getId()))
                    .findFirst();
            if (!node.isPresent()) {
                // 上次选中的节点不在树中时，选中第一个节点
                orgNodeId = children.get(0).getId();
                this.getPageCache().put(this.treeNode_CacheId, orgNodeId);
            }
        }
        // The share-scene cache and the data lock are renewed for the chosen scheme before the
        // tree is cached.
        updateShareSceneCache(orgNodeId);
        if (StringUtils.isNotEmpty(orgNodeId)) {
            OrgTreeNode focusNode = (OrgTreeNode) root.getTreeNode(orgNodeId, 10);
            String parentId = focusNode.getParent() == null ? "0" : focusNode.getParent().getId();
            treeView.focusNode(new TreeNode(parentId, focusNode.getId(), focusNode.getNumber()));
        }

        // The serialized tree and root are cached for searchNext, which searches this copy instead
        // of querying again.
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
        this.getPageCache().put(ExchangeRateMaintainPlugin.CacheTree, ObjectSerialUtil.toByteSerialized(treemodel));
        this.getPageCache().put(ExchangeRateMaintainPlugin.CACHE_ROOT,
                SerializationUtils.toJsonString(new TreeNode("", root.getId(), root.getNumber())));
    }

    /**
     * Id of the scheme numbered RatePreset in the model, cached per thread; 0 when there is none.
     */
    private Long getCurPresetRateId(Long modelId) {
        return ThreadCache.get(modelId + "curPreset", () -> {
            QFilter filter = new QFilter(model, "=", modelId);
            QFilter filter1 = new QFilter("number", "=", "RatePreset");
            DynamicObject rateOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
                    new QFilter[] { filter, filter1 });
            return rateOrg == null ? 0L : rateOrg.getLong("id");
        });
    }

    /**
     * Schemes of the model ordered by dseq; for non-administrators, schemes in the no-permission
     * class are left out.
     */
    private DynamicObjectCollection getAllRateSchema(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder(model, "=", modelId);
        qfBuilder.and(new QFilter("isexchangerate", "=", Boolean.TRUE));
        if (!("1".equals(this.getPageCache().get(KEY_ADMINUSERBOL)))) {
            Set noPermIds = getPermList(KEY_NOPERMRATE);
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qfBuilder.and(new QFilter("id", "not in", noPermIds));
            }
        }
        return QueryServiceHelper.query("bcm_entitymembertree",
                "id,name,number,longnumber,level,parent.id as parent_id,issharescene", qfBuilder.toArray(), "dseq");
    }

    /**
     * Ids of schemes in the named permission class for the current user; an unknown flag gives an
     * empty set.
     */
    private Set getPermList(String permFlag) {
        Long modelId = this.getModelId();
        ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree",
                String.valueOf(modelId), RequestContext.get().getUserId());
        Set<Long> ids = new HashSet<>(16);
        if (KEY_NOPERMRATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        } else if (KEY_READONLYRATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
        } else if (KEY_READWRITERATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()));
        }
        return ids;
    }

    /**
     * Caches the administrator flag; for other users a cached scheme in the no-permission class is
     * dropped so the tree picks another one.
     */
    private void initPermCache() {
        Long modelId = this.getModelId();
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            this.getPageCache().put(KEY_ADMINUSERBOL, "1");
        } else {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree",
                    String.valueOf(modelId), RequestContext.get().getUserId());
            Long orgId = LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId));
            if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(orgId)) {
                this.getPageCache().remove(this.treeNode_CacheId);
            }
        }

    }

    /**
     * The model's scheme with the highest dseq, used as the scheme just added.
     */
    private DynamicObject getLastRatePlan() {
        QFilter filter1 = new QFilter(model, "=",
                LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
        QFilter filter2 = new QFilter("isexchangerate", "=", true);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,dseq",
                new QFilter[] { filter1, filter2 }, "dseq desc");
        return dcs.get(0);
    }

    private void refreshRateTree() {
        this.initRateTree();
    }

    /**
     * Applies the dimension change cached by propertyChanged (propName, newValue, entityNumber),
     * then renews the lock and reloads the grid, copying the previous period when it is empty.
     */
    private void filterChange() {
        String prop = this.getPageCache().get("propName");
        if (StringUtils.isEmpty(prop)) {
            return;
        }
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(this.getPageCache().get("newValue"))) {
            newValue = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(this.getPageCache().get("entityNumber"),
                    this.getPageCache().get("newValue"));
        }
        switch (prop) {
            // A model change clears the grid, takes a new empty snapshot, shows the model's
            // user-defined columns and rebuilds the tree from its first scheme.
            case "model":
                this.propertyChangedModelUse(dimKeys);
                if (newValue != null) {
                    this.getModel().deleteEntryData(ExchangeRateMaintainPlugin.entryentity);
                    this.getPageCache().put(entryentity,
                            SerializationUtils.serializeToBase64(this.getModel().getEntryEntity(entryentity)));
                    this.setUserdefinedrateVisible();
                    this.getPageCache().remove(treeNode_CacheId);
                    refreshRateTree();
                }
                break;
            default:
                // For other dimensions, a false result from propertyChangedDimUse stops here
                // without reloading.
                Boolean isSureReturn = this.propertyChangedDimUse(this.getPageCache().get("propName"), newValue, true,
                        false);
                if (!isSureReturn) {
                    return;
                }
                // A scenario change can move the scheme into or out of its share range, so the
                // share-scene cache is rebuilt.
                if (scene.equalsIgnoreCase(this.getPageCache().get("propName"))) {
                    this.updateShareSceneCache(this.getPageCache().get(this.treeNode_CacheId));
                }
                break;
        }
        releaseAndrequireLock();
        DynamicObject[] result = this.refreshEntryEntity();
        if (!checkHasRealData(result)) {
            this.copy();
        }
    }

    /**
     * True when any record has a non-zero base rate column, including the model's user-defined
     * ones; null or empty input gives false.
     */
    private boolean checkHasRealData(DynamicObject[] result) {
        if (result == null) {
            return false;
        }
        String[] allRateColumnsOlap = ExchangeRateShareSceneHelper.getAllrateColumns(this.getModelId(), rateColumns4Olap)
                .toArray(new String[0]);
        for (DynamicObject dy : result) {
            for (String s : allRateColumnsOlap) {
                BigDecimal value = (BigDecimal) dy.get(s);
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entity number used to deserialize the new dimension value: bcm_model for the model, else the
     * membermodel of the dimension.
     */
    private String getEntityNumber(String key, Long dimId) {
        if ("model".equals(key)) {
            return "bcm_model";
        }
        DynamicObject dy = QueryDimensionServiceHelper.getMsgByDimId(dimId);
        return dy.getString("membermodel");
    }

    /**
     * Handles grid field changes first, then dimension changes; afterwards every non-dimension
     * change adds its row to the changed-row set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) { // NOSONAR
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        this.getPageCache().remove("isChangeModel");
        if (!ExchangeRateMaintainPlugin.model.equals(propName) && !"scenario".equals(propName)
                && !"year".equals(propName) && !"period".equals(propName)) {
            if ("source".equals(propName) || "target".equals(propName)) {
                this.getPageCache().put("currecyentity", propName);
                // The first change entry holds the new and old currency.
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject rowNew = (DynamicObject) changeData.getNewValue();
                DynamicObject rowOld = (DynamicObject) changeData.getOldValue();
                String type = this.getPageCache().get("isCurrencyActive");
                if (rowNew == null) {
                    this.updateEntry(false);
                } else {
                    // A null isCurrencyActive means the user changed the value; the old id is kept
                    // so checkAndSave can restore it.
                    if (type == null) {
                        String oldValue = rowOld == null ? null : rowOld.getString("id");
                        this.getPageCache().put("f7oldvalue", oldValue);
                        try {
                            this.checkAndSave(propName);
                        } finally {
                            this.getPageCache().remove("isCurrencyActive");
                        }
                    }
                }
            } else if (ExchangeRateShareSceneHelper.getAllrateColumns(this.getModelId(), rateColumns).contains(propName)) {
                int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                if (selected.length > 0) {
                    DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, selected[0]);
                    this.getModel().beginInit();
                    this.getModel().setValue(propName,
                            row.getBigDecimal(propName).setScale(row.getInt("precision"), RoundingMode.HALF_UP),
                            row.getInt("seq") - 1);
                    if (row.getBoolean("mutual")) {
                        DynamicObject reversionRow = this.getReversionRow(selected[0], "");
                        if (row.getLong("fromid") == 0 && reversionRow != null) {
                            this.getModel().setValue(propName,
                                    this.getReciprocal(row.getBigDecimal(propName), row.getInt("precision")),
                                    reversionRow.getInt("seq") - 1);
                            this.updateOnlyOneCell(this.getView().getService(IClientViewProxy.class),
                                    ExchangeRateMaintainPlugin.entryentity, propName,
                                    this.getReciprocal(row.getBigDecimal(propName), row.getInt("precision")),
                                    reversionRow.getInt("seq") - 1);
                        }
                    }
                    this.getModel().endInit();
                }
            } else if ("precision".equals(propName)) {
                int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                Long modelId = this.getModelId();
                boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId, "CM009");
                List<String> beginCols = Lists.newArrayList(beginyear, boyaveragerate, boyuserdefinedrate);
                if (selected.length > 0) {
                    DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, selected[0]);
                    int newprecision = (int) e.getChangeSet()[0].getNewValue();
                    this.getModel().beginInit();
                    this.setRatePrecision(row, newprecision, isUpdateRate, beginCols);
                    DynamicObject reversionRow = this.getReversionRow(selected[0], "");
                    if (row.getLong("fromid") == 0 && reversionRow != null) {
                        this.getModel().setValue("precision", newprecision, reversionRow.getInt("seq") - 1);
                        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId,
                                rateColumns);
                        for (String property : allRateColumns) {
                            if (!isUpdateRate && beginCols.stream()
                                    .anyMatch(p -> property.toLowerCase(Locale.ENGLISH).startsWith(p))) {
                                continue;
                            }
                            this.getModel().setValue(property,
                                    this.getReciprocal(row.getBigDecimal(property), newprecision),
                                    reversionRow.getInt("seq") - 1);
                        }
                    }
                    this.getModel().endInit();
                    this.updateEntry(true);
                }
            } else if ("mutual".equals(propName)) {
                Boolean isMutual = (Boolean) e.getChangeSet()[0].getNewValue();
                int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                if (selected.length > 0) {
                    DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, selected[0]);
                    DynamicObject sourceObject = row.getDynamicObject("source");
                    DynamicObject targetObject = row.getDynamicObject("target");
                    if (sourceObject == null || targetObject == null) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("请先选择原币和目标币。",
                                                "ExchangeRateMaintainPlugin_44", "fi-bcm-formplugin"));
                    } else {
                        // Checking mutual adds a reverse row below the selection, or asks to
                        // overwrite when a reverse row already exists.
                        DynamicObject reversionRow = this.getReversionRow(selected[0], "insertMutual");
                        if (isMutual) {
                            if (reversionRow == null) {
                                this.insertRow(selected[0], row, sourceObject, targetObject);
                                String json = this.getPageCache().get(this.change_rowId);
                                if (json != null) {
                                    // The insert pushes later rows down, so changed indexes above
                                    // the selection move by one, for example {2, 5} with selection
                                    // 3 becomes {2, 6}.
                                    Set<Integer> newIdSet = new HashSet<>();
                                    Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                    idSet.forEach(id -> {
                                        if (id > selected[0]) {
                                            newIdSet.add(++id);
                                        } else {
                                            newIdSet.add(id);
                                        }
                                    });
                                    this.getPageCache().put(this.change_rowId, SerializationUtils.toJsonString(newIdSet));
                                }
                            } else {
                                // 已存在目标币对原币的汇率，确认是否替换为互算得到的汇率
                                this.getView().showConfirm(ResManager.loadKDString("将目标币对原币的汇率替换为互算得到的汇率，是否继续？",
                                        "ExchangeRateMaintainPlugin_43", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                                        new ConfirmCallBackListener("mutualcover_confirm", this));
                            }
                        } else {
                            // Unchecking mutual deletes the reverse row, moves changed indexes
                            // above the selection up by one and makes the currencies editable
                            // again.
                            if (reversionRow != null) {
                                this.getModel().deleteEntryRow(ExchangeRateMaintainPlugin.entryentity, reversionRow.getInt("seq") - 1);
                                String json = this.getPageCache().get(this.change_rowId);
                                if (json != null) {
                                    Set<Integer> newIdSet = new HashSet<>();
                                    Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                    idSet.forEach(id -> {
                                        if (id > selected[0]) {
                                            newIdSet.add(--id);
                                        } else {
                                            newIdSet.add(id);
                                        }
                                    });
                                    this.getPageCache().put(this.change_rowId, SerializationUtils.toJsonString(newIdSet));
                                }
                            }
                            this.setCellEnable(new String[] { "source", "target" }, true, row.getInt("seq") - 1);
                        }
                    }
                }
            } else if (ExchangeRateMaintainPlugin.SHOWTYPE.equals(propName)) {
                String showType = (String) this.getModel().getValue(ExchangeRateMaintainPlugin.SHOWTYPE);
                this.getPageCache().put(ExchangeRateMaintainPlugin.SHOWTYPE, showType);
                this.refreshRateTree();
            }
        } else {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // The flag set below makes this next dimension event return at once after the old
            // value is restored.
            if (this.getPageCache().get("newValueIsNull") != null) {
                getPageCache().remove("newValueIsNull");
                return;
            }
            // Clearing a dimension is not allowed: the old value is put back on the data entity.
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("newValueIsNull", "true");
                this.getModel().getDataEntity().set(propName, oldValue);
                return;
            }
            // Caches what filterChange and the save context need: the property, the new value with
            // its entity number, and the old id and number that getRealModel and getRealDim use
            // when saving on leave.
            this.getPageCache().put("propName", propName);
            if (ExchangeRateMaintainPlugin.model.equals(propName)) {
                this.getPageCache().put("isChangeModel", "true");
                this.getPageCache().put("entityNumber", newValue == null ? null : "bcm_model");
            } else {
                this.getPageCache().put("entityNumber",
                        newValue == null ? null : this.getEntityNumber(propName, newValue.getLong("dimension.id")));
            }
            this.getPageCache().put("newValue",
                    newValue == null ? null : ObjectSerialUtil.toSerializedToDynaObj(newValue));
            if (oldValue != null) {
                this.getPageCache().put("oldValue_id", oldValue.getString("id"));
                this.getPageCache().put("oldValue_number", oldValue.getString("number"));
            }
            // With unsaved edits the change is held back until the user answers the save confirm.
            if (this.getEntryEntityDataChange()) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？",
                                "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("propertyChanged_save_confirm", this));
            } else {
                this.filterChange();
            }
        }

        if (!model.equals(propName) && !"scenario".equals(propName) && !"year".equals(propName)
                && !"period".equals(propName)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet.length > 0) {
                ChangeData changeData = changeSet[0];
                // Records the zero-based row of the change so actionSave restamps that row and
                // writeDetailLog logs it as edited.
                int currentRowIndex = changeData.getRowIndex();
                String json;
                Set<Integer> idSet;
                if ((json = this.getPageCache().get(this.change_rowId)) != null) {
                    idSet = SerializationUtils.fromJsonString(json, Set.class);
                } else {
                    idSet = new HashSet<>();
                }
                idSet.add(currentRowIndex);
                this.getPageCache().put(this.change_rowId, SerializationUtils.toJsonString(idSet));
            }
        }
    }

    /**
     * Updates one client cell and resets the cached selection to the grid's current row.
     */
    private void updateOnlyOneCell(IClientViewProxy proxy, String entryKey, String propertyName, Object val, int i) {
        this.updateCell(proxy, entryKey, propertyName, val, i);
        this.getPageCache().put("selected",
                ObjectSerialUtil.toByteSerialized(
                        new int[] { this.getModel().getEntryCurrentRowIndex(ExchangeRateMaintainPlugin.entryentity) }));
    }

    /**
     * Reciprocal rounded half up at the given precision, for example 8 at 3 gives 0.125 and 3 at 4
     * gives 0.3333; a zero rate gives zero at that scale instead of dividing.
     */
    private BigDecimal getReciprocal(BigDecimal rate, int precision) {
        return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP)
                : BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /**
     * 插入数据的互算行
     *
     * @param oldrow
     * @param row
     * @param sourceObject
     * @param targetObject
     */
    private void insertRow(int oldrow, DynamicObject row, DynamicObject sourceObject, DynamicObject targetObject) {
        this.getModel().beginInit();
        Long modelId = this.getModelId();
        // The reverse row goes directly below the origin row.
        int newrow = this.getModel().insertEntryRow(ExchangeRateMaintainPlugin.entryentity, oldrow + 1);

        DynamicObject rowObj = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, newrow);
        rowObj.set("id", GlobalIdUtil.genGlobalLongId());
        // Currencies are swapped: the source is loaded from the process member tree by the
        // origin's target number, and the target from the currency tree by the origin's source
        // number.
        rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number",
                new QFilter[] { new QFilter(model, "=", modelId),
                        new QFilter("number", "=", targetObject.getString("number")) }));
        rowObj.set("target", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                new QFilter[] { new QFilter(model, "=", modelId),
                        new QFilter("number", "=", sourceObject.getString("number")) }));

        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, rateColumns);
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId, "CM009");
        List<String> beginCols = Lists.newArrayList(beginyear, boyaveragerate, boyuserdefinedrate);
        for (String property : allRateColumns) {
            // With CM009 off, beginning-of-year columns are left empty on the reverse row.
            if (!isUpdateRate && beginCols.stream().anyMatch(s -> property.toLowerCase(Locale.ENGLISH).startsWith(s))) {
                continue;
            }
            rowObj.set(property, this.getReciprocal(row.getBigDecimal(property), row.getInt("precision")));
        }

        rowObj.set("precision", row.getInt("precision"));
        rowObj.set("mutual", true);
        // fromid links the reverse row to its origin; rows with a non-zero fromid are locked and
        // shaded by setAllEnable.
        rowObj.set("fromid", row.getLong("id"));
        String scenes = this.getPageCache().get(ExchangeRateMaintainPlugin.SHARESCENE);
        if (StringUtils.isNotEmpty(scenes)) {
            rowObj.set(ExchangeRateMaintainPlugin.SHARESCENE, scenes);
        }
        this.getModel().endInit();

        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { newrow }));
        this.updateEntry(false);
    }

    /**
     * Deletes the cached selected rows, walking from the last index down. An original row also
     * takes its derived reverse row, while deleting a derived row only clears mutual on its
     * origin. The map keys remove duplicate indexes before the single delete call.
     */
    private void deleterows() {
        int[] selected = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
        Map<Integer, DynamicObject> map = new HashMap<>();
        IntStream.Builder deletes = IntStream.builder();
        for (int i = selected.length - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, selected[i]);
            if (row == null) {
                continue;
            }
            DynamicObject reversionRow = this.getReversionRow(selected[i], "deleterows");
            map.put(selected[i], row);
            if (row.getLong("fromid") == 0) {
                if (reversionRow != null) {
                    map.put(reversionRow.getInt("seq") - 1, reversionRow);
                }
            } else {
                this.getModel().beginInit();
                // 删除或者临时数据取消互算时，不提示
                if (reversionRow != null) {
                    this.getModel().setValue("mutual", false, reversionRow.getInt("seq") - 1);
                }
                this.getModel().endInit();
            }
        }
        if (!map.isEmpty()) {
            map.keySet().forEach(deletes::add);
            this.getModel().deleteEntryRows(ExchangeRateMaintainPlugin.entryentity, deletes.build().toArray());
        }
        updateEntry(true);
    }

    /**
     * Deletes the reverse original row of the given row and returns the given row's index after
     * the deletion, or -1 when no such row exists. Example: index 4 with the reverse at seq 3
     * returns 3; index 1 with the reverse at seq 5 stays 1.
     */
    private int deleteRelateRow(int rowIndex) {
        DynamicObject row = this.getReversionRow(rowIndex, "deleteRelateRow");
        if (row == null) {
            return -1;
        }
        this.getModel().deleteEntryRow(ExchangeRateMaintainPlugin.entryentity, row.getInt("seq") - 1);
        return rowIndex < row.getInt("seq") ? rowIndex : rowIndex - 1;
    }

    /**
     * A bos_user object holding only the current user id, used as modifier.
     */
    private DynamicObject getUser() {
        RequestContext tx = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        return user;
    }

    /**
     * Filter for rate records of the cached model, scheme, scenario, year and period; without a
     * model, year or period it returns a filter that matches nothing.
     */
    private QFilter getFilter(boolean isLastPeriod) {
        QFilter filter = null;
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return new QFilter("1", "=", 0L);
        }
        filter = new QFilter(ExchangeRateMaintainPlugin.model, "=", LongUtil.toLong(modelid));
        String entityId = this.getPageCache().get(this.treeNode_CacheId);
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), scene);
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), year);
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
        if (!StringUtils.isEmpty(yearId) && !StringUtils.isEmpty(periodId)) {
            // In a share scheme the shared records stored with scene 0 are read instead of
            // per-scene values.
            if (ExchangeRateShareSceneHelper.isInRateShare(entityId, sceneId)) {
                // 共享情景下，筛选出来共享情景时的数据，而不是存储的共享值
                filter = filter.and(new QFilter("scene", "=", 0L));
            } else {
                filter = filter.and(new QFilter("scene", "=", LongUtil.toLong(sceneId)));
            }
            String type = PeriodTypeEnum.CURRENT.getIndex();
            // isLastPeriod asks QCfilterUtils for the previous period's year and period condition,
            // used by copy.
            if (isLastPeriod) {
                type = PeriodTypeEnum.PRE.getIndex();
            }
            QFBuilder builder = QCfilterUtils.getFyAndPeriodFilter(modelid, yearId, periodId, type);
            QFilter[] qfs = builder.toArray();
            for (QFilter qf : qfs) {
                filter.and(qf);
            }
            String treenodeid = this.getPageCache().get(this.treeNode_CacheId);
            filter = filter.and(new QFilter("entity", "=", LongUtil.toLong(treenodeid)));
            return filter;
        }
        return new QFilter("1", "=", 0L);
    }

    /**
     * Reloads the grid from the database inside beginInit and endInit, ordered by eseq. It then
     * reapplies editability and button state, stores the loaded ids for actionSave and takes a new
     * snapshot, so the grid counts as unchanged. Returns the loaded records.
     */
    private DynamicObject[] refreshEntryEntity() {
        this.getModel().beginInit();
        setUserdefinedrateVisible();
        this.getModel().deleteEntryData(ExchangeRateMaintainPlugin.entryentity);
        String scenes = this.getPageCache().get(ExchangeRateMaintainPlugin.SHARESCENE);
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate",
                this.searchColumns + this.getSearchrateColumns(), new QFilter[] { getFilter(false) }, "eseq");
        Set<String> ids = new HashSet<>();
        if (sourceRates != null && sourceRates.length > 0) {
            this.getModel().batchCreateNewEntryRow(ExchangeRateMaintainPlugin.entryentity, sourceRates.length);
            List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(this.getModelId(), allColumns);
            for (int i = 0; i < sourceRates.length; i++) {
                DynamicObject object = sourceRates[i];
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, i);
                for (String column : allRateColumns) {
                    rowObj.set(column, object.get(column));
                }
                if (StringUtils.isNotEmpty(scenes)) {
                    rowObj.set(ExchangeRateMaintainPlugin.SHARESCENE, scenes);
                }
                ids.add(object.getString("id"));
            }
        }
        this.getModel().endInit();
        this.updateEntry(true);
        this.updateButtonAndEntryStatus();
        this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        this.getPageCache().put(ExchangeRateMaintainPlugin.entryentity,
                SerializationUtils.serializeToBase64(this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity)));
        return sourceRates;
    }

    /**
     * True when every rate column is null or zero; such rows are neither validated nor saved.
     */
    private boolean isSkipRow(DynamicObject row) {
        boolean isSlip = true;
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(this.getModelId(), rateColumns);
        for (String property : allRateColumns) {
            if (row.get(property) == null) {
                continue;
            }
            if (((BigDecimal) row.get(property)).doubleValue() == 0) {
                continue;
            }
            return false;
        }
        return isSlip;
    }

    /**
     * Error text for a row missing a currency, numbered i + 1, or an empty string when the row is
     * valid.
     */
    private String checkRow(DynamicObject row, int i) {
        if (row.get("source") == null || row.get("target") == null) {
            return String.format(
                    ResManager.loadKDString("第%d行：原币或目标币为空。", "ExchangeRateMaintainPlugin_45", "fi-bcm-formplugin"),
                    i + 1);
        }
        return "";
    }

    /**
     * True when a scenario is selected and the user has write permission on it.
     */
    private boolean hasPerm() {
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        return sceneDy != null && PermissionServiceImpl.getInstance(this.getModelId())
                .isAllWritePerm(MemberReader.getDimensionIdByNum(this.getModelId(), "Scenario"), "bcm_scenemembertree",
                        Collections.singletonList(sceneDy.getLong("id")));
    }

    /**
     * Fills the current period from the previous one when the previous period has real data.
     * Existing pairs take the previous non-null base rates, keeping beginning-of-year columns when
     * CM009 is false; new pairs get their beginning-of-year columns reset by
     * ExchangeRateCopyServiceHelper and are appended. The result is saved without a notification
     * and reloaded.
     */
    private DynamicObject[] copy() {
        ResultBox box = checkPeriodIsOpen();
        if (box.isError()) {
            getView().showTipNotification(box.getMessageText());
            return null;
        }
        this.getModel().beginInit();
        String searchFields = this.searchColumns + this.getSearchrateColumns();
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields,
                new QFilter[] { getFilter(true) }, "eseq");
        DynamicObject[] currentRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields,
                new QFilter[] { getFilter(false) }, "eseq");
        Set<String> ids = new HashSet<>();
        if (checkHasRealData(sourceRates)) {
            Map<String, DynamicObject> currentRatesMap = new HashMap<>(currentRates.length);
            for (DynamicObject currentRate : currentRates) {
                // Pairs are matched by source id and target id joined with ":".
                String key = currentRate.getString("source.id") + ":" + currentRate.getString("target.id");
                currentRatesMap.put(key, currentRate);
            }
            List<DynamicObject> addRows = new ArrayList<>();
            Long modelId = this.getModelId();
            String[] allRateColumnsOlap = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, rateColumns4Olap)
                    .toArray(new String[0]);
            boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId, "CM009");
            List<String> beginCols = Lists.newArrayList(beginyear, boyaveragerate, boyuserdefinedrate);
            for (DynamicObject sourceRate : sourceRates) {
                String key = sourceRate.getString("source.id") + ":" + sourceRate.getString("target.id");
                DynamicObject dy = currentRatesMap.get(key);
                if (dy != null) {
                    for (String s : allRateColumnsOlap) {
                        // beginRate不可修改时，不复制beginRate列
                        if (isUpdateRate
                                || !beginCols.stream().anyMatch(p -> s.toLowerCase(Locale.ENGLISH).startsWith(p))) {
                            Object value = sourceRate.get(s);
                            if (value != null) {
                                dy.set(s, value);
                            }
                        }
                    }
                } else {
                    // 新建行的beginRate根据规则复制
                    ExchangeRateCopyServiceHelper.resetBeginRateCols(modelId, sourceRate);
                    addRows.add(sourceRate);
                }
            }
            if (addRows.size() > 0) {
                this.getModel().batchCreateNewEntryRow(ExchangeRateMaintainPlugin.entryentity, addRows.size());
            }
            int rowNum = 0;
            List<String> allRateCopyColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, allColumns);
            // Rows for pairs already in the current period are written into the first grid rows,
            // then the appended rows follow.
            for (DynamicObject object : currentRatesMap.values()) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, rowNum++);
                for (String column : allRateCopyColumns) {
                    rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", this.getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }
            for (int i = 0; i < addRows.size(); i++) {
                DynamicObject object = addRows.get(i);
                // Each appended row gets a new id, and derived rows copied with it are re-pointed:
                // a row whose fromid equals the old id now carries the new id.
                Long id = GlobalIdUtil.genGlobalLongId();
                for (DynamicObject addRow : addRows) {
                    if (object.getLong("id") == addRow.getLong("fromid")) {
                        addRow.set("fromid", id);
                    }
                }
                object.set("id", id);
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ExchangeRateMaintainPlugin.entryentity, rowNum++);
                for (String column : allRateCopyColumns) {
                    rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", this.getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }
            this.isCopy = true;
            this.actionSave(false);
            this.refreshEntryEntity();
            this.getView().showSuccessNotification(ResManager.loadKDString("复制并保存成功，当前汇率从上一期复制得到。",
                    "ExchangeRateMaintainPlugin_47", "fi-bcm-formplugin"));
            this.getPageCache().put(ExchangeRateMaintainPlugin.entryentity,
                    SerializationUtils.serializeToBase64(this.getModel().getEntryEntity(ExchangeRateMaintainPlugin.entryentity)));
            this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        }
        this.getModel().endInit();
        this.updateEntry(true);
        return sourceRates;
    }

    /**
     * The ten user-defined and ten beginning-of-year user-defined rate names, lowercase for
     * columns or mixed case for account numbers.
     */
    private List<String> getUserdefinedrateList(boolean lowcase) {
        List<String> result = new ArrayList<>(20);
        String userdefinedrate = lowcase ? "userdefinedrate" : "UserdefinedRate";
        String bOYUserdefinedRate = lowcase ? boyuserdefinedrate : "BOYUserdefinedRate";
        for (int j = 1; j <= 10; j++) {
            result.add(userdefinedrate + j);
        }
        for (int i = 1; i <= 10; i++) {
            result.add(bOYUserdefinedRate + i);
        }
        return result;
    }

    /**
     * Hides all twenty user-defined columns, then shows and relabels those whose rate account
     * exists in the model.
     */
    private void setUserdefinedrateVisible() {
        // 先隐藏所有
        this.getUserdefinedrateList(true)
                .forEach(item -> this.getView().setVisible(false, new String[] { item }));
        // 对定义的汇率科目放开
        DynamicObjectCollection defineDyc = ExchangeRateShareSceneHelper
                .getAllRateAccount(this.getModelId());
        if (defineDyc != null && defineDyc.size() > 0) {
            defineDyc.forEach(item -> {
                String realNumber = getRealRateNumber(item.getString("number")).toLowerCase(Locale.ENGLISH);
                this.getView().setVisible(true, new String[] { realNumber });
                EntryGrid entryGrid = this.getView().getControl(ExchangeRateMaintainPlugin.entryentity);
                entryGrid.setColumnProperty(realNumber, "header", new LocaleString(item.getString("name")));
            });
        }
    }

    /**
     * Extra select fields for the model's rate columns, with a leading comma so it can be appended
     * to searchColumns, for example ",beginyear,periodend".
     */
    private String getSearchrateColumns() {
        String result = "";
        String[] columns = ExchangeRateShareSceneHelper.getAllrateColumns(this.getModelId(), rateColumns).toArray(new String[0]);
        if (columns != null && columns.length > 0) {
            result = "," + StringUtils.join(columns, ",");
        }
        return result;
    }

    /**
     * Builds the context from the resolved model and dimension members; in a share scheme the
     * scenario id becomes 0 while its number is kept.
     */
    private FixedItem getContextFixItem(Boolean isLeave) {
        Long modelId = getRealModel(isLeave);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Pair<Long, String> sceneNode = getRealDim(modelId, scene, isLeave);
        Pair<Long, String> yearNode = getRealDim(modelId, year, isLeave);
        Pair<Long, String> periodNode = getRealDim(modelId, period, isLeave);
        Pair<Long, String> entityNode = getRealDim(modelId, "entity", isLeave);
        if (ExchangeRateShareSceneHelper.isInRateShare(entityNode.p1.toString(), sceneNode.p1.toString())) {
            sceneNode = new Pair(0L, sceneNode.p2);
        }
        return FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(sceneNode.p1, sceneNode.p2), SimpleItem.newOne(yearNode.p1, yearNode.p2),
                SimpleItem.newOne(periodNode.p1, periodNode.p2), SimpleItem.newOne(entityNode.p1, entityNode.p2));
    }

    /**
     * Uses the previous model id when saving on leave right after a model change; otherwise the
     * selected model.
     */
    private Long getRealModel(Boolean isLeave) {
        String modelIdstr = UserSelectUtil.getF7SelectId(this.getView(), "model");
        Long modelId = LongUtil.toLong(modelIdstr);
        if (isLeave && Objects.equals(this.getPageCache().get("isChangeModel"), "true")) {
            Long oldId = LongUtil.toLong(this.getPageCache().get("oldValue_id"));
            if (Objects.equals(this.getPageCache().get("propName"), "model") && LongUtil.isvalidLong(oldId)) {
                modelId = oldId;
            }
        }
        return modelId;
    }

    /**
     * Resolves a dimension member: the scheme node for entity, else the F7 value; on leave, the
     * old id replaces it when that dimension is the one being changed.
     */
    private Pair<Long, String> getRealDim(Long modelId, String dim, Boolean isLeave) {
        Long dimId = 0L;
        String propName = this.getPageCache().get("propName");
        if (Objects.equals(dim, "entity")) {
            dimId = LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheId));
            if (Objects.equals(propName, dim) && isLeave) {
                Long oldId = LongUtil.toLong(this.getPageCache().get(this.treeNode_CacheOldId));
                if (LongUtil.isvalidLong(oldId)) {
                    dimId = oldId;
                }
            }
        } else {
            dimId = LongUtil.toLong(UserSelectUtil.getF7SelectId(this.getView(), dim));
            if (Objects.equals(propName, dim) && isLeave) {
                Long oldId = LongUtil.toLong(this.getPageCache().get("oldValue_id"));
                if (LongUtil.isvalidLong(oldId)) {
                    dimId = oldId;
                }
            }
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dimId);
        return new Pair<>(node.getId(), node.getNumber());

    }

    /**
     * 查询是否存在搜索的汇率方案记录
     *
     * @param searchText
     * @param foucesId
     * @param before
     */
    private void searchNext(String searchText, String foucesId, int before) {
        // Searches the cached tree for nodes other than RateEntity whose lowercase name or number
        // contains the text, steps from the remembered focus by before, focuses and clicks the
        // match, and expands its ancestors. Example: matches [a, b, c] with focus b and before -1
        // select a; focus a with -1 shows the first-item notice.
        TreeView treeView = this.getControl(RATETREE);
        String cachetree = this.getPageCache().get(ExchangeRateMaintainPlugin.CacheTree);
        if (StringUtils.isEmpty(cachetree)) {
            return;
        }
        TreeModel<OrgTreeNode> treeModel = ObjectSerialUtil.deSerializedBytes(cachetree);
        if (treeModel == null) {
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<OrgTreeNode> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> !"RateEntity".equalsIgnoreCase(p.getNumber()) && (p.getName().toLowerCase(Locale.ENGLISH).contains(searchText)
                        || p.getNumber().toLowerCase(Locale.ENGLISH).contains(searchText)));
        if (lists.size() == 0) {
            this.getPageCache().put("resultlist", null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin"));
            return;
        }
        List<String> list = lists.stream().map(s -> s.getId()).collect(Collectors.toList());
        this.getPageCache().put("resultlist", SerializationUtils.serializeToBase64(list));
        String focusnode = "";
        if (StringUtils.isEmpty(foucesId)) {
            focusnode = list.get(0);
            this.getPageCache().put("focus", "0");
        } else {
            int index = list.indexOf(foucesId);
            if (index == -1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin"));
                this.getPageCache().remove("foucesId");
                return;
            }
            int newlyindex = index + before;
            if (newlyindex < 0) {
                this.getView().showTipNotification(MessageConstant.getSELECT_FIRST());
                return;
            } else if (newlyindex > list.size() - 1) {
                this.getView().showTipNotification(MessageConstant.getSELECT_LAST());
                return;
            }
            focusnode = lists.get(newlyindex).getId();
            this.getPageCache().put("focus", String.valueOf(newlyindex));
        }
        // Focusing and clicking the node loads its data through treeNodeClick.
        ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
        String parentId = parent == null ? null : parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusnode, ""));
        treeView.treeNodeClick(parentId, focusnode);
        String temp;
        // Walks up from the parent and expands each ancestor until the root, so the match is
        // visible.
        while (parentId != null) {
            temp = parentId;
            treeView.expand(temp);
            if (treeModel.searchByNodeId(temp).getParent() == null) {
                break;
            }
            parentId = treeModel.searchByNodeId(temp).getParent().getId();
        }
        this.getPageCache().put("foucesId", focusnode);
        this.getPageCache().put("lastsearch", searchText);
    }

    /**
     * 共享情景方案下当前情景不在共享范围内时，设置不可编辑
     */
    private Boolean isDisabled() {
        // True when the scheme shares scenes (type "2") but the selected scenario is outside its
        // share range.
        String entityId = this.getPageCache().get(this.treeNode_CacheId);
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), scene);
        if ("2".equals(this.getPageCache().get(ExchangeRateMaintainPlugin.CurrentRateShareType))
                && !ExchangeRateShareSceneHelper.isInRateShare(entityId, sceneId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 释放并重新获取数据锁
     */
    private void releaseAndrequireLock() {
        // The lock key is the MD5 of model number, scenario id, year number, period number and
        // scheme number, so each context has its own mutex. Any held lock is released first; a new
        // one is requested only when the user may edit and the context is complete.
        FixedItem item = this.getContextFixItem(false);
        String datakey = kd.fi.bcm.fel.common.StringUtils.stringToMD5(
                item.getModelNum() + item.getScenarioId() + item.getFyNum() + item.getPeriodNum() + item.getEntityNum());
        // 1. 先释放数据锁
        if (!StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
            releaseLock();
        }
        // 2.去获取数据锁
        if (isReadOnlyNode() || isDisabled() || !hasPerm()) {
            return;
        }
        // 确保key不出现体系或者模型为空,ctx不可用
        if (StringUtils.isEmpty(item.getScenarioNum()) || item.getModelId() == 0 || item.getFyId() == 0
                || item.getPeriodId() == 0 || item.getEntityId() == 0) {
            return;
        }
        // On success the key is cached, which allows editing; on failure the cache is cleared,
        // which keeps the page read-only.
        boolean success = DataMutextHelper.requestMutex(this.getView(), datakey, "bcm_exchangerate_maintain", opKey);
        if (success) {
            this.getPageCache().put(PAGECACHE_LOCKED, datakey);
        } else {
            this.getPageCache().remove(PAGECACHE_LOCKED);
        }

    }

    /**
     * 释放数据锁
     */
    private void releaseLock() {
        // Releases the cached lock only when the current user holds it, then clears the cache key
        // in every case.
        String lockedKey = this.getPageCache().get(PAGECACHE_LOCKED);
        if (StringUtils.isEmpty(lockedKey)) {
            return;
        }
        Map<String, String> lockInfo = DataMutextHelper.getLockInfo(lockedKey, "bcm_exchangerate_maintain", opKey);
        if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
            DataMutextHelper.release(lockedKey, "bcm_exchangerate_maintain", opKey);
        }
        this.getPageCache().remove(PAGECACHE_LOCKED);
    }

    /**
     * Frees the data lock when the page closes.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        releaseLock();
    }

    /**
     * Import from system is checked against the btn_import permission.
     */
    @Override
    public void checkPerm(String opkey) {
        switch (opkey) {
            case "btn_sysimport":
                opkey = "btn_import";
                break;
            default:
                break;
        }
        super.checkPerm(opkey);
    }
}
