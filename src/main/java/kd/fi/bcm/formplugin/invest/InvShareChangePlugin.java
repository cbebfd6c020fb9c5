/*
 * Edits, for one investee, its shareholder rows (orgentryentity) and its equity change rows
 * (changeentryentity). The change rows are split into one tab per accounting account set up for
 * the model. Each tab's change rows sit in the page cache as an AccountTabModel list: a tab switch
 * writes the visible grid back under the tab being left, then rebuilds the grid from the new tab's
 * list. Saving flushes the grid into that cache, validates the shareholder grid and every cached
 * tab, and then deletes and rewrites the investee's stored rows in one transaction. Page cache
 * keys carry an unsaved-data flag, a tab-rebuild flag that mutes propertyChanged, and a per-tab
 * loaded marker.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.invest.AccountCacheService;
import kd.fi.bcm.business.invest.AccountTabInfo;
import kd.fi.bcm.business.invest.AccountTabManager;
import kd.fi.bcm.business.invest.AccountTabModel;
import kd.fi.bcm.business.invest.InvChangeModel;
import kd.fi.bcm.business.invest.InvShareRelaModel;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.tab.AbstractTabInfo;
import kd.fi.bcm.common.tab.TabUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections4.SetUtils;
import org.jetbrains.annotations.NotNull;

/**
 * cacheService wraps this page's cache. manager is restored from it on demand by
 * getAccountTabManager. Tab selections and tab rows are written back through cacheService, so
 * later handlers reading the cache see them.
 */
public class InvShareChangePlugin extends AbstractBaseListPlugin {
    /**
     * Page cache key for the number of conversion currency columns, stored as a decimal string: 1
     * on a newly created form, the effective key count after a tab switch, and the count before
     * the addition on addcol.
     */
    private static final String PCMAXKEY = "pcmaxkey";

    /**
     * Localized texts for the operation log written after a save attempt: this one gives the
     * action name, and the two below give the success and failure status.
     */
    private String getOperationSave() {
        return ResManager.loadKDString("保存", "InvShareChangePlugin_0", FI_BCM_FORMPLUGIN);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功。", "InvShareChangePlugin_1", FI_BCM_FORMPLUGIN);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败。", "InvShareChangePlugin_2", FI_BCM_FORMPLUGIN);
    }

    /**
     * Records date parse failures that occur while checkAddDataDate rebuilds dates from its string
     * keys.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvShareChangePlugin.class);

    private static final String ACCOUNT_TAB = "accounttabap";
    /**
     * Page cache key of the unsaved-data flag. It holds "1" while edits are pending and is removed
     * after a save or a confirmed close; beforeClosed asks for confirmation while it is present.
     */
    private static final String CHANGEDATA = "changedatasave";
    /**
     * Page cache key set to "1" while accountTabSelected rebuilds the change grid. propertyChanged
     * returns at once while it is present, so those programmatic writes neither mark the form
     * dirty nor start any recalculation.
     */
    private static final String TABINIT = "tabinitstate";
    private static final String CHANGE_TYPE = "changetype";
    /**
     * Fields that initialize sets up as single-member pickers limited to leaf members.
     */
    private static final List<String> dimKeys = Lists.newArrayList(CHANGE_TYPE);//单成员维度

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String NUMBER = "number";
    private static final String AMOUNT = "amount";
    private static final String CHANGE_AMOUNT = "changeamount";
    private static final String SHARE_HOLDER_ID = "shareholderid";
    private static final String SHARE_HOLDER = "shareholder";
    private static final String HOLDEREC = "holderec";
    private static final String ORG_ENTRY_ENTITY = "orgentryentity";
    private static final String CHANGE_ENTRY_ENTITY = "changeentryentity";
    private static final String CHANGE_DATE = "changedate";

    /**
     * Built in initialize over this page's cache; the tab manager and each tab's rows are read and
     * written through it.
     */
    private AccountCacheService cacheService;
    /**
     * Holds the tab list and the current selection. It may be null in a new plugin instance, so
     * read it through getAccountTabManager unless the current handler has just set it.
     */
    private AccountTabManager manager;
    /**
     * Last tab model written by cacheInvChangeModels.
     */
    private AccountTabModel currTabModel;

    /**
     * Recreates the cache service for each plugin instance and registers changetype as a leaf-only
     * single-member picker. It also declares shareholderid as a custom control, whose editor
     * onGetControl supplies.
     */
    @Override
    public void initialize() {
        super.initialize();
        cacheService = new AccountCacheService(this.getPageCache());
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        //构建单成员参数
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        getView().addCustomControls(new String[] {"shareholderid"});
        initSingleMemberF7(map);

    }

    /**
     * Routes picker events to beforeF7Select: shareholder, holder currency, change type, the five
     * conversion currencies and invchangetype1. Toolbar clicks on advcontoolbarap1 go to
     * itemClick, and clicks on the account tab go to accountTabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap1");
        BasedataEdit shareholderidEdit = (BasedataEdit)this.getView().getControl("shareholderid");
        shareholderidEdit.addBeforeF7SelectListener(this);
        BasedataEdit holderecEdit = (BasedataEdit)this.getView().getControl("holderec");
        holderecEdit.addBeforeF7SelectListener(this);
        BasedataEdit shareholderEdit = (BasedataEdit)this.getView().getControl("shareholder");
        shareholderEdit.addBeforeF7SelectListener(this);

        BasedataEdit changetypeEdit = (BasedataEdit)this.getView().getControl("changetype");
        changetypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit cvt1currenyEdit = (BasedataEdit)this.getView().getControl("cvt1currenyid");
        cvt1currenyEdit.addBeforeF7SelectListener(this);
        BasedataEdit cvt2currenyEdit = (BasedataEdit)this.getView().getControl("cvt2currenyid");
        cvt2currenyEdit.addBeforeF7SelectListener(this);
        BasedataEdit cvt3currenyEdit = (BasedataEdit)this.getView().getControl("cvt3currenyid");
        cvt3currenyEdit.addBeforeF7SelectListener(this);
        BasedataEdit cvt4currenyEdit = (BasedataEdit)this.getView().getControl("cvt4currenyid");
        cvt4currenyEdit.addBeforeF7SelectListener(this);
        BasedataEdit cvt5currenyEdit = (BasedataEdit)this.getView().getControl("cvt5currenyid");
        cvt5currenyEdit.addBeforeF7SelectListener(this);

        Tab reporttab = getControl(ACCOUNT_TAB);
        reporttab.addTabSelectListener(this::accountTabSelected);
        BasedataEdit invchangetype = (BasedataEdit)this.getView().getControl("invchangetype1");
        invchangetype.addBeforeF7SelectListener(this);

    }

    /**
     * For shareholderid only, supplies a tree-and-list member picker over bcm_icmembertree for the
     * current model. It is limited to leaf members, leaves out the member numbered ICNone, shows
     * and searches by number, and carries the investee's header number as custom data.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (e.getKey().equals(SHARE_HOLDER_ID)) {
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择", "InvShareChangePlugin_3", FI_BCM_FORMPLUGIN));
            bsEdit.setModelId(this.getModelId());
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name(SHARE_HOLDER_ID);
            bsEdit.setKey(SHARE_HOLDER_ID);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setEntryKey(ORG_ENTRY_ENTITY);
            bsEdit.setDisplayProp(NUMBER);
            bsEdit.setFieldKey(SHARE_HOLDER_ID);
            bsEdit.setEditSearchProp(NUMBER);
            bsEdit.setQFilter(new QFilter(MODEL, QCP.equals, this.getModelId()));
            bsEdit.getQFilters().add(new QFilter("isleaf", QCP.equals, "1"));
            bsEdit.getQFilters().add(new QFilter(NUMBER, QCP.not_equals, "ICNone"));

            Map<String, Object> number = new HashMap<>();
            number.put(NUMBER, this.getModel().getValue(NUMBER));
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    /**
     * 核算组织 tab 点击触发动作
     * 
     * @param event
     */
    private void accountTabSelected(TabSelectEvent event) {
        // tab点之前,如果有propertyChanged事件,需要刷新线下tabmodel;
        manager = getAccountTabManager();
        // Without account tabs there is no per-tab cache to swap, so the click is ignored.
        if (manager.getTabs().isEmpty()) {
            return;
        }
        // This runs before the selection flags change, so the visible rows are stored under the
        // tab being left. Called after the swap, it would overwrite the new tab's rows with the
        // old tab's grid.
        cacheInvChangeModels();
        // The effective conversion keys are recomputed from the same rows, again for the tab being
        // left.
        updatePresentTabEffective(manager);
        // Clearing the old flag before setting the new one keeps a single tab selected;
        // searchTabInfo finds the tab by the clicked key.
        manager.getCurrSelectReportTabInfo().setSelected(false);
        manager.searchTabInfo(event.getTabKey()).setSelected(true);
        // 缓存当前核算主体应该有的折算币数量；
        getPageCache().put(PCMAXKEY, manager.getCurrSelectReportTabInfo().getEffectivePCkeys().size() + "");
        // Persists the new selection before the grid is rebuilt, so the cached manager and the
        // grid stay in step.
        cacheService.cacheAccountTabManager(manager);
        // Mutes propertyChanged for the rebuild; the flag is released at the end of this method.
        setTabInitState(true);
        // Fills the grid from the new tab's cached rows, which initTabModel loaded from storage
        // when the form opened.
        buildEntryGird();
        this.setCvtVisiable(true, 1);
        // On the first visit to a tab in this page, the grid is reloaded from storage for that
        // account unless the form is new, and the reloaded rows replace the tab's cache. The
        // marker written below stops later visits from reloading, so edits made on a tab survive
        // switching away and back.
        String initKey = getAccountTabManager().getCurrSelectReportTabInfo().getTabKey() + "isload";
        if (getPageCache().get(initKey) == null) {
            this.loadInvChangeEntryView(isAddNew());
            this.getView().updateView(CHANGE_ENTRY_ENTITY);
            cacheInvChangeModels(); // 获取表单加载的值到缓存；
            updatePresentTabEffective(manager);
            cacheService.cacheAccountTabManager(manager);
        }
        // Shows slot 1, plus each slot 2 to 5 whose key is effective for the selected tab.
        this.setCvtInfoVisiable();
        // Marks the tab as loaded. cacheInvChangeModels reads this marker to tell an emptied grid
        // from a tab whose rows were never shown.
        getPageCache().put(initKey, "1");

        setTabInitState(false);
    }

    /**
     * Rebuilds the selected tab's effective conversion keys from the grid. Each key "2" to "5" is
     * added when any row has a currency in that slot; key "1" is never added. For example, cvt2 in
     * one row and cvt4 in another give {"2","4"}. With no selected tab or an empty grid, the
     * existing keys stay as they were.
     */
    private void updatePresentTabEffective(AccountTabManager manager) {
        AccountTabInfo currSelectReportTabInfo = manager.getCurrSelectReportTabInfo();
        if (currSelectReportTabInfo == null) {
            return;
        }
        DynamicObjectCollection doc = this.getModel().getEntryEntity(CHANGE_ENTRY_ENTITY);
        if (doc == null || doc.isEmpty()) {
            return;
        }
        currSelectReportTabInfo.clearEffivePCkey();
        if (doc.stream().anyMatch(e -> e.get("cvt2currenyid") != null)) {
            currSelectReportTabInfo.addEffivePCkey("2");
        }
        if (doc.stream().anyMatch(e -> e.get("cvt3currenyid") != null)) {
            currSelectReportTabInfo.addEffivePCkey("3");
        }
        if (doc.stream().anyMatch(e -> e.get("cvt4currenyid") != null)) {
            currSelectReportTabInfo.addEffivePCkey("4");
        }
        if (doc.stream().anyMatch(e -> e.get("cvt5currenyid") != null)) {
            currSelectReportTabInfo.addEffivePCkey("5");
        }
    }

    /**
     * Reads the manager field directly, so a tab must have been selected in this request. Slot
     * numbers are turned into strings to match the stored keys.
     */
    private void setCvtInfoVisiable() {
        AccountTabInfo currSelectReportTabInfo = manager.getCurrSelectReportTabInfo();
        if (currSelectReportTabInfo == null) {
            return;
        }
        this.setCvtVisiable(true, 1);
        for (int i = 2; i <= 5; i++) {
            this.setCvtVisiable(currSelectReportTabInfo.getEffectivePCkeys().contains(i + ""), i);
        }
    }



    /**
     * Writes the visible change grid into the selected tab's cached model list, replacing what was
     * there. Grid edits reach the cache through this method, which is why save and tab switches
     * call it first.
     */
    private void cacheInvChangeModels() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(CHANGE_ENTRY_ENTITY);
        // An empty grid clears the cached rows of the current tab, so deleted rows are not saved
        // again; a tab whose rows were never shown keeps those read for it (initTabModel).
        if (doc.size() < 1) {
            AccountTabInfo tabinfo = getAccountTabManager().getCurrSelectReportTabInfo();
            if (tabinfo == null || getPageCache().get(tabinfo.getTabKey() + "isload") == null) {
                return;
            }
            currTabModel = cacheService.getAccontTabModel(tabinfo);
            currTabModel.getDyLists().clear();
            cacheService.cacheAccontTabModel(currTabModel);
            return;
        }
        // Property names come from the first row's type and are used for every row.
        DataEntityPropertyCollection properties = doc.get(0).getDynamicObjectType().getProperties();
        Set<String> props = new HashSet<>();
        List<InvChangeModel> invChangeModels = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            props.add(property.getName());
        }
        for (DynamicObject dy : doc) {
            InvChangeModel invChangeModel = new InvChangeModel("bcm_invchangeentry");
            for (String prop : props) {
                // The changetype object is not copied. The changetype key is then filled only by a
                // property whose name contains _id and begins with changetype_. mustInputValidator
                // and buildDynamicObject cast that key to Long.
                if (prop.equals(CHANGE_TYPE)) {
                    continue;
                }
                // A name containing _id is stored under the part before its first underscore, so
                // cvt2currenyid_id is stored as cvt2currenyid.
                if (prop.contains("_id")) {
                    invChangeModel.put(prop.split("_")[0], dy.get(prop));
                } else {
                    invChangeModel.put(prop, dy.get(prop));
                }
            }
            // Header values are stamped on every row: the model, the selected tab's account, the
            // investee, the investee currency and the header holder currency. The grid column
            // invedchangeremark is stored under remark, which buildEntryGird maps back.
            invChangeModel.put(MODEL, this.getModelId());
            if (getAccountTabManager().getCurrSelectReportTabInfo() != null) {
                invChangeModel.put("account", getAccountTabManager().getCurrSelectReportTabInfo().getAccountId());
            }
            invChangeModel.put("investeecompany", this.getModel().getValue("invorg"));
            invChangeModel.put("invcompanycurrency", this.getModel().getValue("invcompanycurrency"));
            invChangeModel.put(HOLDEREC, this.getModel().getValue("changeholderec"));
            invChangeModel.put("remark", dy.getString("invedchangeremark"));
            invChangeModels.add(invChangeModel);
        }
        // With no selected tab, the converted rows are dropped and no cache is touched.
        if (getAccountTabManager().getCurrSelectReportTabInfo() != null) {
            currTabModel = cacheService.getAccontTabModel(getAccountTabManager().getCurrSelectReportTabInfo());
            currTabModel.getDyLists().clear();
            currTabModel.getDyLists().addAll(invChangeModels);
            cacheService.cacheAccontTabModel(currTabModel);
        }
    }

    /**
     * Fills every tab's cache from storage when the form opens. All change rows of the investee
     * are read once, and each tab gets the rows whose account equals its account id, converted key
     * by key as in cacheInvChangeModels but without skipping changetype. A tab with no matching
     * rows gets an empty list. When nothing is stored, tab caches are left alone. The manager must
     * already hold the tabs, as initAccountTab arranges.
     */
    public void initTabModel() {
        // 查询被投资单位的权益变动数据
        DynamicObjectCollection doc = InvestServiceHelper.queryInvChangeEntry(this.getInvOrgId());
        if ((doc != null) && (!doc.isEmpty())) {
            DataEntityPropertyCollection properties = doc.get(0).getDynamicObjectType().getProperties();
            Set<String> props = new HashSet<>();
            for (IDataEntityProperty property : properties) {
                props.add(property.getName());
            }
            // 遍历tablist数据校验并初始化成tabmdoel;
            for (AccountTabInfo accountTabInfo : manager.getTabs()) {
                List<InvChangeModel> invChangeModels = new ArrayList<>();
                for (DynamicObject dy : doc) {
                    if (accountTabInfo.getAccountId() == dy.getLong("account")) {
                        InvChangeModel invChangeModel = new InvChangeModel("bcm_invchangeentry");
                        for (String prop : props) {
                            if (prop.contains("_id")) {
                                invChangeModel.put(prop.split("_")[0], dy.get(prop));
                            } else {
                                invChangeModel.put(prop, dy.get(prop));
                            }
                        }
                        invChangeModel.put(MODEL, this.getModelId());
                        if (getAccountTabManager().getCurrSelectReportTabInfo() != null) {
                            invChangeModel.put("account", getAccountTabManager().getCurrSelectReportTabInfo().getAccountId());
                        }
                        invChangeModel.put("investeecompany", this.getModel().getValue("invorg"));
                        invChangeModel.put("invcompanycurrency", this.getModel().getValue("invcompanycurrency"));
                        invChangeModel.put(HOLDEREC, this.getModel().getValue("holderec"));
                        invChangeModel.put("remark", dy.getString("remark"));
                        invChangeModels.add(invChangeModel);
                    }
                }

                if (!getAccountTabManager().getTabs().isEmpty()) {
                    // 获取当前Tab
                    AccountTabModel tabModel = cacheService.getAccontTabModel(accountTabInfo);
                    tabModel.getDyLists().clear();
                    tabModel.getDyLists().addAll(invChangeModels);
                    cacheService.cacheAccontTabModel(tabModel);
                }
            }
        }
    }


    /**
     * Turns shareholder grid rows into models for saving; rows without a shareholder are skipped.
     * An empty grid gives null, which saveOrgEntryEntity treats as nothing to save. Each model
     * gets a new global id, so stored rows are replaced rather than updated; saveData deletes the
     * old ones first.
     */
    private List<InvShareRelaModel> getInvShareModels() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ORG_ENTRY_ENTITY);
        if (doc.size() < 1) {
            return null;
        }
        List<InvShareRelaModel> relaModels = new ArrayList<InvShareRelaModel>();
        DataEntityPropertyCollection properties = doc.get(0).getDynamicObjectType().getProperties();
        Set<String> props = new HashSet<>();
        for (IDataEntityProperty property : properties) {
            props.add(property.getName());
        }
        // The sharecase form parameter must be a Long; a missing value fails on unboxing before
        // any row is read.
        long shareCase = (Long) this.getFormCustomParam("sharecase");
        for (DynamicObject dy : doc) {
            if (dy.get(SHARE_HOLDER_ID) == null) {
                continue;
            }
            InvShareRelaModel relaModel = new InvShareRelaModel("bcm_invsharerela");
            for (String prop : props) {
                if (prop.contains("_id")) {
                    relaModel.put(prop.split("_")[0], dy.get(prop));
                } else {
                    relaModel.put(prop, dy.get(prop));
                }
            }
            relaModel.put(MODEL, this.getModelId());// 模型
            relaModel.put("id", GlobalIdUtil.genGlobalLongId());
            // The grid column invchangetype1 is stored as invchangetype; loadInvShareRelaView maps
            // it back.
            relaModel.put("invchangetype", dy.get("invchangetype1"));
            relaModel.put("investeecompany", this.getModel().getValue("invorg"));
            relaModel.put("invcompanycurrency", this.getModel().getValue("invcompanycurrency"));
            // Both shareholderid and shareholder receive the id of the picked member.
            relaModel.put(SHARE_HOLDER_ID, ((DynamicObject) dy.get(SHARE_HOLDER_ID)).getLong("id"));
            relaModel.put(SHARE_HOLDER, dy.getLong("shareholderid.id"));
            relaModel.put("sharecase", shareCase);// 查询方案

            relaModels.add(relaModel);
        }
        return relaModels;
    }

    /**
     * Rebuilds the change grid from the selected tab's cached models. All rows are deleted, one
     * row is created per model, and each key is written to the column of the same name, except the
     * keys filtered below. An empty list leaves the grid empty.
     */
    private void buildEntryGird() {
        AccountTabModel tabModel = cacheService.getAccontTabModel(manager.getCurrSelectReportTabInfo());
        List<InvChangeModel> invChangeModels = tabModel.getDyLists();
        this.getModel().deleteEntryData(CHANGE_ENTRY_ENTITY); // 删除所有分录
        if (invChangeModels.size() < 1) {
            return;
        }
        int[] rows = this.getModel().batchCreateNewEntryRow(CHANGE_ENTRY_ENTITY, invChangeModels.size());
        cacheService.cacheAccountTabManager(manager);
        // The first model's key set is used for every row, so all models are expected to carry the
        // same keys.
        Set<String> props = invChangeModels.get(0).keySet();
        int i = 0;
        for (int row : rows) {
            for (String prop : props) {
                // These are identity and header fields that the cached model carries (a stored row's number
                // and name too). They have no column in the grid.
                if (prop.equals("id") || prop.equals("seq") || prop.equals("dataentitynumber") || prop.equals(MODEL)
                    || prop.equals("account") || prop.equals("investeecompany") || prop.equals(HOLDEREC)
                    || prop.equals(NUMBER) || prop.equals("name")) {
                    continue;
                }
                // remark goes back to the grid column invedchangeremark, the reverse of
                // cacheInvChangeModels.
                if (prop.equals("remark")) {
                    this.getModel().setValue("invedchangeremark", invChangeModels.get(i).get(prop), row);
                } else if (prop.contains("_id")) {
                    this.getModel().setValue(prop.split("_")[0], invChangeModels.get(i).get(prop.split("_")[0]), row);
                } else {
                    // Basedata objects are written as their id, so a stored object and a raw id
                    // land in the column the same way.
                    if (invChangeModels.get(i).get(prop) instanceof DynamicObject) {
                        long id = 0;
                        if (invChangeModels.get(i) != null) {
                            id = ((DynamicObject) invChangeModels.get(i).get(prop)).getLong("id");
                        }
                        this.getModel().setValue(prop, id, row);
                        continue;
                    }
                    this.getModel().setValue(prop, invChangeModels.get(i).get(prop), row);
                }

            }
            // Models are paired with the created rows by position.
            i += 1;
        }
        this.getView().updateView(CHANGE_ENTRY_ENTITY);// 刷新分录
    }

    /**
     * Handles the addcol and bar_save toolbar items; other keys reach only the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addcol".equals(key)) {
            // Up to five conversion keys are allowed. The first slot from 2 to 5 not yet in the
            // effective set is added and shown. If all four are taken, the limit message is
            // shown.
            int pcKeyNum = this.getAccountTabManager().getCurrSelectReportTabInfo().getEffectivePCkeys().size();
            // Example: effective keys {"2","4"} give a count of 2. The first free slot, "3", is
            // then added, cached and shown.
            if (pcKeyNum < 5 && !manager.getCurrSelectReportTabInfo().getEffectivePCkeys()
                .containsAll(Arrays.asList("2", "3", "4", "5"))) {
                // The count stored here is the one before this addition.
                getPageCache().put(PCMAXKEY, pcKeyNum + "");
                List<String> securableCvtCurrencys = Arrays.asList("2", "3", "4", "5");
                String index = "1";
                for (String securableCvtCurrency : securableCvtCurrencys) {
                    if (!manager.getCurrSelectReportTabInfo().getEffectivePCkeys().contains(securableCvtCurrency)) {
                        index = securableCvtCurrency;
                        break;
                    }
                }
                manager.getCurrSelectReportTabInfo().addEffivePCkey(index);
                cacheService.cacheAccountTabManager(manager);
                this.setCvtVisiable(true, Integer.parseInt(index));
                this.getView().updateView(CHANGE_ENTRY_ENTITY);
                return;
            } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("新增折算币数量已达上限。", "InvShareChangePlugin_4", FI_BCM_FORMPLUGIN));
                return;
            }
        } else if ("bar_save".equals(key)) {
            // 保存操作grid数据到本地缓存
            Object number = this.getModel().getValue("number");
            Object name = this.getModel().getValue("name");
            try {
                this.save();
                // After a save, the shareholder grid and the current tab's change grid are
                // reloaded from storage. The effective conversion columns are then recomputed from
                // the reloaded rows.
                this.loadInvShareRelaView(false);
                this.loadInvChangeEntryView(false);
                updatePresentTabEffective(getAccountTabManager());
                this.setCvtInfoVisiable();
                this.getView().updateView(ORG_ENTRY_ENTITY);
                this.getView().updateView(CHANGE_ENTRY_ENTITY);
                setDataChangeSave(true);
                writeOperationLog(getOperationSave(), number.toString(), name.toString(), getOperationStstusSuccess());
            } catch (Exception e) {
                writeOperationLog(getOperationSave(), number.toString(), name.toString(), getOperationStstusFail());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Order matters. The grid is flushed into the tab cache and the manager is cached before
     * validation, because validation and saveChangeEntryEntity read the cached tabs.
     * dataUniqueValidator throws on the first broken rule, so saveData only runs once every check
     * has passed.
     */
    private void save() {
        cacheInvChangeModels();
        cacheService.cacheAccountTabManager(getAccountTabManager());// 缓存
        dataUniqueValidator();
        this.saveData();
        setDataChangeSave(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvShareChangePlugin_5", FI_BCM_FORMPLUGIN));
    }

    /**
     * Checks run in this order, and the first failure throws a KDBizException: per-row shareholder
     * rules, the independent-organization rule, the control and total-share rules per group,
     * required fields and unique change dates in every cached tab, then the date and newest-share
     * rules. calculateChangeScale comes last and writes changescale into the shareholder rows that
     * saveOrgEntryEntity stores.
     */
    private void dataUniqueValidator() {
        // 该方法是 校验两个表单的数据正确性；
        // 1、校验投资情况列表；
        // 1）投资单位+被投资单位+投资日期唯一性；
        Set<String> set = new HashSet<>();
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ORG_ENTRY_ENTITY);
        BigDecimal sum = new BigDecimal(BigInteger.ZERO);
        // Each row must have a shareholder, a change type, an investment date, a currency and a
        // closing share. The key made of shareholder id plus investment date text must not repeat,
        // so two rows of shareholder 1001 on the same date collide.
        for (DynamicObject object : doc) {
            if (object.get(SHARE_HOLDER_ID) == null) {
                throw new KDBizException(
                    ResManager.loadKDString("请填写投资单位投资情况。", "InvShareChangePlugin_6", FI_BCM_FORMPLUGIN));
            }
            sum = sum.add(object.getBigDecimal("sharescale"));
            boolean invUnique = set.add((object.getLong("shareholderid.id")) + object.getString("investdate"));
            if (!invUnique) {
                throw new KDBizException(ResManager.loadKDString("请检查投资单位投资情况:投资单位+被投资单位+投资日期组合唯一。",
                    "InvShareChangePlugin_7", FI_BCM_FORMPLUGIN));
            }
            if (object.get("invchangetype1") == null) {
                throw new KDBizException(ResManager.loadKDString("变更类型不可为空。", "InvShareChangePlugin_26", FI_BCM_FORMPLUGIN));
            }
            if (object.getDate("investdate") == null) {
                throw new KDBizException(ResManager.loadKDString("投资日期不可为空。", "InvShareChangePlugin_8", FI_BCM_FORMPLUGIN));
            }
            if (object.getDynamicObject(HOLDEREC) == null) {
                throw new KDBizException(ResManager.loadKDString("币别不可为空。", "InvShareChangePlugin_9", FI_BCM_FORMPLUGIN));
            }
            if (object.getBigDecimal("sharescale") == null) {
                throw new KDBizException(
                    ResManager.loadKDString("期末持股比例不可为空。", "InvShareChangePlugin_10", FI_BCM_FORMPLUGIN));
            }
        }
        // True when any chosen shareholder is a stored member marked as not independent.
        if (holderOrgLeafvalidator()) {
            throw new KDBizException(
                    ResManager.loadKDString("投资单位必须为独立法人公司", "InvShareRelaImportPlugin_28", FI_BCM_FORMPLUGIN));
        }
        // 同一期间只能有一个控制股东，且期末总持股比例不能超过100%
        InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(doc.stream().collect(Collectors.toList()),(shareholderConfigMap, calculateUtil) -> {
            // Called for each group the service collects. A control count above 1, or a share sum
            // above 100, throws a message naming the group's date; for example, shares of 60 and
            // 45 sum to 105 and fail.
            InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(shareholderConfigMap,calculateUtil,controlSum->{
                if(controlSum > 1){
                    String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”该期间存在多个控制股东，请修改为一个。",
                            "InvShareChangePlugin_29", FI_BCM_FORMPLUGIN),investDate));
                }
            },shareScaleSum->{
                if (new BigDecimal("100").compareTo(shareScaleSum) < 0){
                    String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                    String msg1 = String.format(ResManager.loadKDString("%1$s当期期末总持股比例不能超过100%%。",
                            "InvShareChangePlugin_12", FI_BCM_FORMPLUGIN),investDate);
                    throw new KDBizException(msg1);
                }
            });
        });

        // The joiner collects the names of all missing fields of the first failing row; the
        // message names the tab and lists those fields.
        StringJoiner msgJoiner = new StringJoiner("、");
        String msg = ResManager.loadKDString("权益变动情况[%1$s]：%2$s不能为空！", "InvShareChangePlugin_22", FI_BCM_FORMPLUGIN);
        for (AccountTabInfo tabInfo : manager.getTabs()) {
            // The set is reused for each tab, so change dates need only be unique within one tab.
            // mustInputValidator runs first, so the date is never null here.
            set.clear();
            AccountTabModel atmodel = cacheService.getAccontTabModel(tabInfo);
            for (InvChangeModel changeModel : atmodel.getDyLists()) {
                if (!mustInputValidator(changeModel, msgJoiner)) {
                    throw new KDBizException(String.format(msg, tabInfo.getTabName(), msgJoiner.toString()));
                }
                boolean changeUnique = set.add((DateTimeUtils.defaultDateString((Date) changeModel.get(CHANGE_DATE))));
                if (!changeUnique) {
                    throw new KDBizException(ResManager.loadKDString("请检查权益变动情况:被投资单位+投资日期组合唯一。",
                        "InvShareChangePlugin_13", FI_BCM_FORMPLUGIN));
                }
            }
        }

        // 同一个股东新增的数据，投资日期不可小于该股东已有数据的最大投资日期；
        checkAddDataDate(doc);

        // 各股东最新投资日期的期末持股比例之和不能超过100%；
        checkNewestDataShareScale(doc);

        // 变更比例计算
        calculateChangeScale(doc);
    }

    /**
     * 非空校验
     * 
     * @param data
     * @param errMsg
     * @return
     */
    private boolean mustInputValidator(InvChangeModel data, StringJoiner errMsg) {
        // Checks every field before returning, so a row missing both its date and its amount adds
        // two names to the joiner.
        boolean success = true;
        if (data.get(CHANGE_DATE) == null) {
            errMsg.add(ResManager.loadKDString("变动日期", "InvShareChangePlugin_23", FI_BCM_FORMPLUGIN));
            success = false;
        }
        Object changetype = data.get(CHANGE_TYPE);
        // A change type of 0 counts as missing; the value must be a Long.
        if (changetype == null || (0L == (Long) changetype)) {
            errMsg.add(ResManager.loadKDString("变动类型", "InvShareChangePlugin_24", FI_BCM_FORMPLUGIN));
            success = false;
        }
        Object changeamount = data.get(CHANGE_AMOUNT);
        // compareTo treats 0 and 0.00 alike, so any zero amount counts as missing.
        if (changeamount == null || BigDecimal.ZERO.compareTo((BigDecimal) changeamount) == 0) {
            errMsg.add(ResManager.loadKDString("变动金额", "InvShareChangePlugin_25", FI_BCM_FORMPLUGIN));
            success = false;
        }
        return success;
    }

    /**
     * Sets each shareholder row's changescale to its closing share minus that of the same
     * shareholder's previous row by investment date; the first row keeps its full share. Rows are
     * sorted ascending and then grouped by shareholder, and grouping keeps the sorted order within
     * each list. Example: closing shares 30, 45 and 40 on three ascending dates give 30, 15 and
     * -5.
     */
    private void calculateChangeScale(DynamicObjectCollection doc) {
        // 按照投资日期升序
        Map<String, List<DynamicObject>> date2dysMap = doc.stream()
            .sorted(Comparator.comparing(dynamicObject -> (dynamicObject).getDate("investdate")))
            .collect(Collectors.groupingBy(dynamicObject -> (dynamicObject).getString(SHARE_HOLDER_ID)));
        BigDecimal nowScale = null;
        BigDecimal curSharescale = new BigDecimal(0);
        for (Map.Entry<String, List<DynamicObject>> date : date2dysMap.entrySet()) {
            List<DynamicObject> dys = date.getValue();
            // nowScale restarts at zero for each shareholder.
            nowScale = new BigDecimal(0);
            for (int i = 0; i < dys.size(); i++) {
                curSharescale = dys.get(i).getBigDecimal("sharescale");
                dys.get(i).set("changescale", curSharescale.subtract(nowScale));
                nowScale = curSharescale;
            }
        }
    }

    /**
     * 取各股东最新投资日期的数据，其期末持股比例之和不能超过100%；
     * 
     * @param doc
     */
    private void checkNewestDataShareScale(DynamicObjectCollection doc) {
        // Keeps one row per shareholder, the one with the later investment date; on equal dates
        // the row met later wins. It then sums their closing shares and checks the running total
        // after each addition, so newest shares of 60 and 50 fail at 110.
        Map<Long, DynamicObject> collect = doc.stream().collect(
            Collectors.toMap(dy -> dy.getLong("shareholderid.id"), Function.identity(), (dy1, dy2) -> dy1
                .getDate("investdate").after(dy2.getDate("investdate")) ? dy1 : dy2));
        BigDecimal count = new BigDecimal("0");
        for (DynamicObject dy : collect.values()) {
            count = count.add(dy.getBigDecimal("sharescale"));
            if (count.compareTo(new BigDecimal(100)) > 0) {
                throw new KDBizException(
                    ResManager.loadKDString("不同组织的最新持股比例之和不能超过100%。", "InvShareChangePlugin_14", FI_BCM_FORMPLUGIN));
            }
        }
    }

    /**
     * 只关心此次保存时，对比数据库已存在的数据的日期，而不关心新增数据之前之后的顺序；
     * 所以只校验新增行的日期是否不小于新旧数据共同存在的行的最大日期；
     *
     * @param doc
     */
    private void checkAddDataDate(DynamicObjectCollection doc) {
        // Compares the grid with the investee's stored rows using keys made of the shareholder id
        // and the investment date as yyyy-MM-dd. Keys found in both are kept old rows; keys found
        // only in the grid are additions.
        DynamicObjectCollection oldDoc = InvestServiceHelper.queryInvShareRela(this.getInvOrgId());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 旧
        HashMap<String,DynamicObject> oldDocInvUniqueSet2DyMap = new HashMap<>(16);
        oldDoc.forEach(dy -> {
            // On duplicate keys, the last row put wins.
            DynamicObject object = oldDocInvUniqueSet2DyMap.put(dy.getLong(SHARE_HOLDER) + "|" + simpleDateFormat.format(dy.getDate("investdate")), dy);
        });
        // 新
        HashMap<String,DynamicObject> docInvUniqueSet2DyMap = new HashMap<>(16);
        doc.forEach(dy -> {
            DynamicObject object = docInvUniqueSet2DyMap.put(dy.getLong("shareholderid.id")+"|"+simpleDateFormat.format(dy.getDate("investdate")),dy);
        });
        Set<String> docInvUniqueSet = docInvUniqueSet2DyMap.keySet();
        Set<String> oldDocInvUniqueSet = oldDocInvUniqueSet2DyMap.keySet();
        // Kept keys are those present in both the grid and storage.
        Set<String> oldDocIURemoveDelSet = SetUtils.intersection(docInvUniqueSet, oldDocInvUniqueSet).toSet();
        // 所有旧保留数据的日期集合(与新数据共同)
        HashMap<Long, Date> oldDocId2DateMap = new HashMap<>(16);
        // For each shareholder, the latest date among its kept keys is found by parsing the date
        // back out of the key. A key that fails to parse is logged and skipped.
        oldDocIURemoveDelSet.forEach(oldDocIU -> {
            Long shareHolderId = Long.parseLong(oldDocIU.split("\\|")[0]);
            try {
                Date investDate1 = simpleDateFormat.parse(oldDocIU.split("\\|")[1]);
                if(oldDocId2DateMap.containsKey(shareHolderId)){
                    oldDocId2DateMap.put(shareHolderId, oldDocId2DateMap.get(shareHolderId).after(investDate1) ? oldDocId2DateMap.get(shareHolderId) : investDate1);
                }else{
                    oldDocId2DateMap.put(shareHolderId, investDate1);
                }
            } catch (ParseException e) {
                logger.error(e);
            }
        });

        // 新数据的增加数据集合
        Set<String> docIUAddSet = SetUtils.difference(docInvUniqueSet, oldDocInvUniqueSet).toSet();
        HashSet<DynamicObject> addDocDys = new HashSet<>(docIUAddSet.size());
        docIUAddSet.forEach(docIU -> addDocDys.add(docInvUniqueSet2DyMap.get(docIU)));
        for (DynamicObject docDy : addDocDys) {
            Date investDate = oldDocId2DateMap.get(docDy.getLong("shareholderid.id"));
            if(null != investDate && investDate.after(docDy.getDate("investdate"))){
                throw new KDBizException(String.format(ResManager.loadKDString("%s组织变动,日期不能小于该组织之前的最大股权变动日期。",
                        "InvShareChangePlugin_15", FI_BCM_FORMPLUGIN), docDy.getString("shareholderid.number")));
            }
        }

    }

    /**
     * Collects the shareholder numbers in the grid and asks whether the model has any stored
     * entity member with one of those numbers that is marked as not independent. An empty grid
     * gives false.
     */
    private boolean holderOrgLeafvalidator() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ORG_ENTRY_ENTITY);
        if (doc.size() > 0) {
            Set<String> numbers = Sets.newHashSet();
            for (DynamicObject object : doc) {
                numbers.add(object.getString("shareholderid.number"));
            }
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", getModelId());
            qfBuilder.add(NUMBER, "in", numbers);
            qfBuilder.add("storagetype", QCP.equals, StorageTypeEnum.STORAGE.index);
            qfBuilder.add("isindependentorg", QCP.equals, false);
            return QueryServiceHelper.exists("bcm_entitymembertree", qfBuilder.toArray());
        }
        return false;
    }

    /**
     * Everything runs in one required transaction. Any throwable marks it for rollback and is
     * rethrown, so the deletes are undone when a write fails.
     */
    private void saveData() {
        //先删除原有数据
        try(TXHandle tx = TX.required()){
            try {
                // Change entries are deleted for the investee across all share cases and accounts.
                // The sharecase condition is added after that delete, so it bears only on the
                // shareholder delete.
                QFBuilder qfBuilder = new QFBuilder("investeecompany", "=", getInvOrgId());
                DeleteServiceHelper.delete("bcm_invchangeentry", qfBuilder.toArray());
                qfBuilder.and("sharecase", QCP.equals, getFormCustomParam("sharecase"));
                DeleteServiceHelper.delete("bcm_invsharerela", qfBuilder.toArray());

                // Change rows are written before shareholder rows, and both come from data that
                // has already passed validation.
                saveChangeEntryEntity();
                saveOrgEntryEntity();

                // The shareholder rows, now carrying the computed changescale, are passed on for
                // the change status update.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("orgentryentity");
                InvestUtils.updateInvChangeStatus(getModelId(),entryEntity.toArray(new DynamicObject[entryEntity.size()]));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Saves the cached rows of every tab, including tabs never opened, whose caches initTabModel
     * filled. Rows that buildDynamicObject rejects are left out without a message.
     */
    private void saveChangeEntryEntity(){
        List<DynamicObject> ls = new ArrayList<DynamicObject>();
        for (AccountTabInfo tabInfo : manager.getTabs()) {
            AccountTabModel atmodel = cacheService.getAccontTabModel(tabInfo);
            ls.addAll(buildDynamicObject(atmodel.getDyLists()));
        }
        SaveServiceHelper.save(ls.toArray(new DynamicObject[0]));
    }

    /**
     * Creator fields are set only when the form was opened for a new record. Modifier fields are
     * always set, with one timestamp shared by all rows. A null model list saves an empty array.
     */
    private void saveOrgEntryEntity() {
        List<DynamicObject> ls = new ArrayList<DynamicObject>();
        List<InvShareRelaModel> relaModels = this.getInvShareModels();
        boolean addNew = this.isAddNew();
        String userId = RequestContext.getOrCreate().getUserId();
        Date now = TimeServiceHelper.now();
        if (relaModels != null) {
            for (InvShareRelaModel model : relaModels) {
                DynamicObject dy = model.genDynamicObject();
                if (addNew) {
                    dy.set("creatorid", userId);
                    dy.set("createtime", now);
                }
                dy.set("modifierid", userId);
                dy.set("modifytime", now);
                ls.add(dy);
            }
        }
        SaveServiceHelper.save(ls.toArray(new DynamicObject[0]));
    }

    /**
     * True when the form was shown in add-new status. It decides whether stored rows are loaded
     * and whether creator fields are set.
     */
    private boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * Drops rows with no amount or a zero amount, rows with no change date, and, when the change
     * type dimension exists, rows with no change type or a zero one; those rows are not saved. The
     * remaining rows have their conversion slots moved forward.
     */
    private List<DynamicObject> buildDynamicObject(List<InvChangeModel> invChangeModels) {
        List<DynamicObject> ls = new ArrayList<>(10);
        for (InvChangeModel model : invChangeModels) {
            if (model.get(CHANGE_AMOUNT) == null || ((BigDecimal) model.get(CHANGE_AMOUNT)).compareTo(BigDecimal.ZERO) == 0
                    || model.get(CHANGE_DATE) == null || (isExistChangeTypeDimension() && (model.get(CHANGE_TYPE) == null
                            || ((Long)model.get(CHANGE_TYPE)).longValue() == 0))) {
                continue;
            }
            DynamicObject dy = model.genDynamicObject();
            for (int i = 1; i < 6; i++) { // 折算币别如果不是依次向前的，则把后面的提到前面来
                Object curCvt = dy.get("cvt" + i + "currenyid");
                // A slot counts as empty when it is null or a Long of 0; a filled slot is left
                // alone.
                if (!(curCvt instanceof Long && ((Long) curCvt).longValue() == 0) && curCvt != null) {
                    continue;
                }

                // An empty slot takes the currency, rate and converted amount of the next slot
                // only, and that next slot is cleared, all in one forward pass. Example: slots A,
                // empty, B, C, empty become A, B, C, empty, empty.
                int j = i + 1;
                if (j < 6) {
                    Object nextCvt = dy.get("cvt" + j + "currenyid");
                    if ((nextCvt instanceof Long && ((Long) nextCvt).longValue() != 0) || (!(nextCvt instanceof Long) && nextCvt != null)) {
                        dy.set("cvt" + i + "currenyid", nextCvt);
                        dy.set("rate" + i + "id", dy.get("rate" + j + "id"));
                        dy.set("change" + i + "amount", dy.get("change" + j + "amount"));
                        dy.set("cvt" + j + "currenyid", null);
                        dy.set("rate" + j + "id", null);
                        dy.set("change" + j + "amount", null);
                    }
                } else {
                    dy.set("cvt" + i + "currenyid", null);
                    dy.set("rate" + i + "id", null);
                    dy.set("change" + i + "amount", null);
                }
            }
            ls.add(dy);
        }
        return ls;
    }

    /**
     * Every picker starts from a filter on the current model, and currency pickers add the rules
     * of getCurrecyF7Filter. invchangetype1 uses the filter from InvChangeTypeServiceHelper in
     * place of the model filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String f7Key = event.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model.id", QCP.equals, getModelId()));
        switch (f7Key) {
            case HOLDEREC:
                getCurrecyF7Filter(qFilters, false);
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                break;
            case "cvt1currenyid":
                getCurrecyF7Filter(qFilters, true);
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                break;
            case "cvt2currenyid":
                getCurrecyF7Filter(qFilters, true);
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                break;
            case "cvt3currenyid":
                getCurrecyF7Filter(qFilters, true);
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                break;
            case "cvt4currenyid":
                getCurrecyF7Filter(qFilters, true);
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                break;
            case "cvt5currenyid":
                getCurrecyF7Filter(qFilters, true);
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                break;
            case "invchangetype1":
                QFilter qFilter = InvChangeTypeServiceHelper.invShareRelaF7ChangeTypeFilter(this.getModelId());
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setQFilters(Lists.newArrayList(qFilter));
                break;
            default:
                // the shareholder's member picker (LTreeRListEdit) opens as a form, with its own filters
                if (!CHANGE_TYPE.equals(f7Key) && event.getFormShowParameter() instanceof ListShowParameter) {
                    qFilters.add(new QFilter("isleaf", QCP.equals, 1));
                    ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
                }
                break;
        }
    }

    /**
     * Appends to the caller's list: leaf members other than those numbered PC, EC and CNone. A
     * conversion currency also excludes the investee currency, which must already be set on the
     * header.
     */
    private void getCurrecyF7Filter(List<QFilter> qFilters, boolean isPC) {
        qFilters.add(new QFilter("isleaf", "=", "1"));
        qFilters.add(new QFilter(NUMBER, QCP.not_equals, "PC"));
        qFilters.add(new QFilter(NUMBER, QCP.not_equals, "EC"));
        qFilters.add(new QFilter(NUMBER, QCP.not_equals, "CNone"));
        if (isPC) { // 折算币排除被投资单位本位币
            // The header currency must be set, as afterCreateNewData does, or the cast reads
            // nothing.
            long invECCyId = ((DynamicObject)getModel().getValue("invcompanycurrency")).getLong("id");
            qFilters.add(new QFilter("id", QCP.not_equals, invECCyId));
        }
    }

    /**
     * Fills the header from the investee member: its id, number and name, plus the currency member
     * matching the organization's currency. Building the account tabs then fills every tab cache,
     * and stored shareholder rows are loaded unless the form is new. View status hides the editing
     * buttons, and a new form gets one blank shareholder row.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject orgDy =
            QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,currency.id,currency.number",
                new QFilter[] {new QFilter("id", QCP.equals, this.getInvOrgId())});
        getModel().setValue("invorg", orgDy.getLong("id"));
        this.getModel().setValue(NUMBER, orgDy.getString(NUMBER));
        this.getModel().setValue("name", orgDy.getString("name"));
        this.getModel().setValue("invcompanycurrency", ReportServiceHelper
            .loadCurrencyMemberByDBCurrency(orgDy.getLong("currency.id"), this.getModelId()).getLong("id"));
        this.getPageCache().put(PCMAXKEY, "1");
        this.initAccountTab();
        this.loadInvShareRelaView(isAddNew());
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getView().setVisible(false, "bar_save", "addroworg", "deleteroworg", "addrowchange", "deleterowchange",
                "addcol");
        }
        if (this.isAddNew()) {
            this.getModel().createNewEntryRow(ORG_ENTRY_ENTITY);
        }
    }

    /**
     * Creates one tab per account configured for the model in bcm_invchangeacct. When there are
     * none, the account panel is hidden and no tabs are added.
     */
    private void initAccountTab() {
        boolean isExitAccount =
            QueryServiceHelper.exists("bcm_invchangeacct", new QFilter[] {new QFilter(MODEL, QCP.equals, getModelId())});
        if (!isExitAccount) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});// 隐藏核算主体
            return;
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invchangeacct",
            "account.id,account.number,account.name", new QFilter[] {new QFilter(MODEL, QCP.equals, getModelId())});
        List<AbstractTabInfo> ls = new ArrayList<>();
        manager = getAccountTabManager();
        for (DynamicObject dy : doc) {
            AccountTabInfo atabInfo = new AccountTabInfo(dy.getString("account.number"), dy.getLong("account.id"), dy.getString("account.name"));
            ls.add(atabInfo);
            manager.getTabs().add(atabInfo);
        }
        // Tabs must already be in the manager before initTabModel fills their caches. The tabs are
        // then drawn, the first one is activated and flagged selected, and the manager is cached.
        initTabModel();
        TabUtil.contructMultiTab(ls, ACCOUNT_TAB, this.getView());
        Tab reporttab = this.getControl(ACCOUNT_TAB);
        // Lowercasing with the English locale keeps the tab key independent of the server's
        // default locale.
        reporttab.activeTab(manager.getFirstAccountTabInfo().getTabKey().toLowerCase(Locale.ENGLISH));
        AccountTabInfo tabInfo = manager.getFirstAccountTabInfo();
        if (tabInfo != null) {
            tabInfo.setSelected(true);
        }
        cacheService.cacheAccountTabManager(manager);
    }
    /**
     * Returns the field if it is set, otherwise the manager in the page cache, otherwise a new
     * empty manager; the result is kept in the field.
     */
    private AccountTabManager getAccountTabManager() {
        if (manager == null) {
            if (cacheService != null) {
                manager = cacheService.getAccountTabManager();
            }
            if (manager == null) {
                manager = new AccountTabManager();
            }
        }
        return manager;
    }

    /**
     * Any change outside a tab rebuild marks the form dirty. The changed field then decides which
     * follow-up runs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        String state = getPageCache().get(TABINIT);
        if (state != null) {
            return;
        }
        this.setDataChangeSave(false);
        this.getModel().setDataChanged(true);
        // An iscontrol value cleared to null is put back to its previous value.
        if ("iscontrol".equals(propertyName)) {
            int row = e.getChangeSet()[0].getRowIndex();
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("iscontrol", e.getChangeSet()[0].getOldValue(), row);
            }
        } else if (propertyName.equals(SHARE_HOLDER_ID)) {
            // The handler examines the first selected grid row, not the row in the change set;
            // with no selection it does nothing.
            if (((EntryGrid)this.getView().getControl(ORG_ENTRY_ENTITY)).getSelectRows().length < 1) {
                return;
            }
            int selectRow = ((EntryGrid)this.getView().getControl(ORG_ENTRY_ENTITY)).getSelectRows()[0];
            QFBuilder qfBuilder = new QFBuilder();

            qfBuilder.add(new QFilter(MODEL, QCP.equals, getModelId()));
            DynamicObject dy = (DynamicObject) this.getModel().getValue(SHARE_HOLDER_ID, selectRow);
            if (dy == null) {
                return;
            }
            // The investee itself cannot be its own shareholder. The value is cleared inside an
            // init block so the clearing does not re-enter this handler. The handler then stops.
            if (dy.getString(NUMBER).equals(this.getModel().getValue(NUMBER))) {
                this.getModel().beginInit();
                this.getModel().setValue(SHARE_HOLDER_ID, null, selectRow);
                this.getView().showTipNotification(
                    ResManager.loadKDString("不能选择被投资单位。", "InvShareChangePlugin_16", FI_BCM_FORMPLUGIN));
                this.getModel().endInit();
                return;
            }
            // 内部往来组织取对应组织的本位币作为币别
            String modelnum = MemberReader.findModelNumberById(getModelId());
            IDNumberTreeNode icOrg =
                MemberReader.findMemberById(modelnum, "bcm_icmembertree", dy.getLong("id")).getBaseTreeNode();
            this.getModel().beginInit();
            // A member whose long number starts with the internal-company entity path is linked to
            // the entity member of the same number. That entity's currency is forced into
            // holderec, the column is locked and isout is set. Any other member unlocks holderec
            // and sets isout to false.
            if (icOrg.getLongNumber().startsWith("InternalCompany!ICTotal!ICEntity")) {
                IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelnum, icOrg.getNumber()).getBaseTreeNode();
                org.getCurrency();
                IDNumberTreeNode ec = MemberReader.findCurrencyMemberByNum(modelnum, org.getCurrency());
                this.getView().setEnable(Boolean.valueOf(false), selectRow, HOLDEREC);
                this.getModel().setValue("isout", Boolean.valueOf(true), selectRow);
                this.getModel().setValue(HOLDEREC, ec.getId(), selectRow);
            } else {
                this.getModel().setValue("isout", Boolean.valueOf(false), selectRow);
                this.getView().setEnable(Boolean.valueOf(true), selectRow, HOLDEREC);
            }
            this.getView().updateView("isout", selectRow);
            this.getView().updateView("holderec", selectRow);
            this.getModel().endInit();
        } else if (propertyName.equals(CHANGE_AMOUNT) || propertyName.contains("rate")
                || (propertyName.startsWith("change") && propertyName.endsWith(AMOUNT))) {
            if (((EntryGrid)this.getView().getControl(CHANGE_ENTRY_ENTITY)).getSelectRows().length == 0) {
                return;
            }
            int selectRow = ((EntryGrid)this.getView().getControl(CHANGE_ENTRY_ENTITY)).getSelectRows()[0];
            // Nothing is recalculated while the changed field or the main amount is empty.
            if (this.getModel().getValue(propertyName, selectRow) == null || this.getModel().getValue(CHANGE_AMOUNT, selectRow) == null) {
                return;
            }
            BigDecimal changeamount = (BigDecimal) this.getModel().getValue(CHANGE_AMOUNT, selectRow);
            if (propertyName.contains("rate")) {
                char index = propertyName.charAt(4);
                BigDecimal rate = (BigDecimal) this.getModel().getValue(propertyName, selectRow);
                // On a rate edit, converted = amount × rate, so 1000 × 6.5 gives 6500.0. A zero
                // rate or a zero amount leaves the converted amount unchanged.
                if (rate.compareTo(BigDecimal.ZERO) == 0 || changeamount.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                this.getModel().beginInit();
                this.getModel().setValue("change" + index + AMOUNT, calculateChangeAmount(changeamount, rate), selectRow);
                this.getModel().endInit();
                this.getView().updateView("change" + index + AMOUNT, selectRow);
            } else if (propertyName.equals(CHANGE_AMOUNT)) {
                // On a main amount edit, every slot that has a rate gets its converted amount
                // recomputed.
                this.getModel().beginInit();
                for (int i = 1; i < 6; i++) {
                    if (this.getModel().getValue("rate" + i + "id", selectRow) == null) {
                        continue;
                    }
                    BigDecimal rate = (BigDecimal) this.getModel().getValue("rate" + i + "id", selectRow);
                    this.getModel().setValue("change" + i + AMOUNT, calculateChangeAmount(changeamount, rate), selectRow);
                    this.getView().updateView("change" + i + AMOUNT, selectRow);
                }
                this.getModel().endInit();
            } else {
                BigDecimal changeXamount = (BigDecimal) this.getModel().getValue(propertyName, selectRow);
                char index = propertyName.charAt(6);
                // On a converted amount edit, rate = converted / amount to six places, so 6500 /
                // 1000 gives 6.500000. The zero guards keep the division away from a zero amount.
                if (changeamount.compareTo(BigDecimal.ZERO) == 0 || changeXamount.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                this.getModel().beginInit();
                this.getModel().setValue("rate" + index + "id", divideAmountOrRate(changeamount, changeXamount), selectRow);
                this.getView().updateView("rate" + index + "id", selectRow);
                this.getModel().endInit();
            }
        } else if (propertyName.startsWith("cvt") && propertyName.endsWith("currenyid")) {
            if (((EntryGrid)this.getView().getControl(CHANGE_ENTRY_ENTITY)).getSelectRows().length < 1) {
                return;
            }
            // Collects the currency ids of all conversion slots in the changed row. If any id
            // repeats, the field just changed is cleared and a tip is shown; for example, the same
            // currency chosen in slot 3 as in slot 1 clears slot 3.
            Set<String> pcs = Sets.newHashSet();
            boolean isNoRepeat = true;
            this.getModel().beginInit();
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (name.startsWith("cvt") && name.endsWith("currenyid") && dataEntity.get(name) != null) {
                    isNoRepeat = isNoRepeat && pcs.add(dataEntity.getString(name + ".id"));
                }
            }
            // 去重效验
            if (!isNoRepeat) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("权益科目的同一个变动日期折算币不允许相同。", "InvShareChangePlugin_17", FI_BCM_FORMPLUGIN));
                dataEntity.set(propertyName, null);
            }
            pcs.clear();
            this.getModel().endInit();
        }

    }

    /**
     * Returns changeXAmount divided by changeAmount, rounded half up to six decimals. A zero
     * changeAmount would throw, which the caller rules out.
     */
    @NotNull
    private BigDecimal divideAmountOrRate(BigDecimal changeAmount, BigDecimal changeXAmount) {
        return (changeXAmount.divide(changeAmount, 6, RoundingMode.HALF_UP));
    }

    /**
     * Returns the exact product; its scale is the sum of the two input scales.
     */
    @NotNull
    private BigDecimal calculateChangeAmount(BigDecimal changeAmount, BigDecimal rate) {
        return (changeAmount.multiply(rate));
    }

    /**
     * deleteentry is cancelled when checkCanDeleteOrgChangeEntryRow refuses it, and otherwise
     * marks the form dirty. tightchangedeleteentry only marks the form dirty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((DefaultDynamicFormOperate)args.getSource()).getOperateKey();
        if ("deleteentry".equalsIgnoreCase(key)) {
            if (!checkCanDeleteOrgChangeEntryRow()) {
                args.setCancel(true);
            } else {
                this.setDataChangeSave(false);
            }
            return;
        } else if ("tightchangedeleteentry".equalsIgnoreCase(key)) {
            this.setDataChangeSave(false);
            return;
        }
    }

    /**
     * Allows deleting a shareholder row unless offset data exists for the nearest common parent of
     * investee and shareholder in the period of the row's investment date. Only the first selected
     * row is checked, and a row without a shareholder can be deleted.
     */
    private boolean checkCanDeleteOrgChangeEntryRow() {
        if (((EntryGrid)this.getView().getControl(ORG_ENTRY_ENTITY)).getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "InvShareChangePlugin_18", FI_BCM_FORMPLUGIN));
            return (false);
        }
        int selectRow = ((EntryGrid)this.getView().getControl(ORG_ENTRY_ENTITY)).getSelectRows()[0];
        Object shareholderid = this.getModel().getValue(SHARE_HOLDER_ID, selectRow);
        Object invorgId = this.getModel().getValue("invorg");
        if (shareholderid == null) {
            return true;
        }
        long commonParentOrgId = this.getCommonParentOrg(shareholderid, invorgId);
        // A parent id of 0 means no common parent was found, so the deletion is allowed.
        if (commonParentOrgId != 0 && isExitRptAdjustData(selectRow, commonParentOrgId)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("已生成权益抵销数据，不允许修改和删除。", "InvShareChangePlugin_19", FI_BCM_FORMPLUGIN));
            return false;
        }
        return true;
    }

    /**
     * 获取被投资单位和投资单位的上层共同公司
     * 
     * @param shareholderid
     * @param invorgId
     * @return
     */
    private long getCommonParentOrg(Object shareholderid, Object invorgId) {
        // Both arguments are basedata objects, one read from the grid row and one from the header.
        String shareholderNumber = ((DynamicObject) shareholderid).getString("number");
        String invOrgNumber = ((DynamicObject) invorgId).getString("number");
        QFBuilder qfBuilder = new QFBuilder(MODEL, QCP.equals, this.getModelId());
        qfBuilder.add(NUMBER, QCP.in, new String[] {shareholderNumber, invOrgNumber});
        qfBuilder.add("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index);
        // Non-shared members with either number are read. Fewer than two rows give 0; when there
        // are more than two, only the first two long numbers are compared.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "longnumber,parent.id", qfBuilder.toArray());
        if (!(doc.isEmpty())) {
            if (!(doc.size() > 1)) {
                return (0);
            }
            String longnumber1 = doc.get(0).getString("longnumber");
            String longnumber2 = doc.get(1).getString("longnumber");
            // 获取最近上级的编码
            String commonParentNumber = this.getNearestCommonNodeNumber(longnumber1, longnumber2);
            // 获取上级组织id
            DynamicObject dy = MemberServiceHelper.queryOneBaseMember("bcm_entitymembertree", "id",
                new QFBuilder(MODEL, QCP.equals, this.getModelId()).add("number", QCP.equals, commonParentNumber));
            // The common ancestor's id comes from a lookup by number; no match gives 0.
            if (dy != null) {
                return (dy.getLong("id"));
            }
        }
        return (0);
    }

    /**
     * 找出最近的上级组织的编码
     * 
     * @param longnumber1 组织1的长编码
     * @param longnumber2 组织2的长编码
     * @return 最近上级组织的编码
     */
    private String getNearestCommonNodeNumber(String longnumber1, String longnumber2) {
        // Long numbers are split on '!', and each path's last segment, the node itself, is left
        // out. Ancestors of the shorter path are tried from the deepest upward against any
        // ancestor of the other, and the first match is returned. Example: Root!A!B!X and Root!A!Y
        // give A. No shared ancestor gives an empty string.
        String splitStr = String.valueOf('!');
        String[] strs1 = longnumber1.split(splitStr);
        String[] strs2 = longnumber2.split(splitStr);
        if (strs1.length > strs2.length) {
            for (int i = strs2.length - 2; i >= 0; i--) {
                for (int k = strs1.length - 2; k >= 0; k--) {
                    if (strs2[i].equals(strs1[k])) {
                        return (strs2[i]);
                    }
                }
            }
        } else {
            for (int i = strs1.length - 2; i >= 0; i--) {
                for (int k = strs2.length - 2; k >= 0; k--) {
                    if (strs1[i].equals(strs2[k])) {
                        return (strs1[i]);
                    }
                }
            }
        }
        return ("");
    }

    /**
     * Looks for offset adjustment data of the given entity in the year of the row's investment
     * date. The period must have an effective month and day not after, and an expiry month and day
     * not before, that date's month and day. The year member is matched as FY followed by the
     * year, and month and day are passed as strings, so month 6 and day 15 become "6" and "15". A
     * row without an investment date gives false.
     */
    private boolean isExitRptAdjustData(int selectRow, long parentId) {
        Object date = this.getModel().getValue("investdate", selectRow);
        boolean isExit = false;
        if (date != null) {
            int year = DateTimeUtils.getYear((Date) date);
            int month = DateTimeUtils.getMonth((Date) date);
            int day = DateTimeUtils.getDay((Date) date);
            QFBuilder qfBuilder = new QFBuilder(MODEL, "in", this.getModelId());
            qfBuilder.add("year.number", QCP.equals, "FY" + year);
            qfBuilder.add(new QFilter("period.effmonth", QCP.less_equals, String.valueOf(month)).and("period.effday", QCP.less_equals, String.valueOf(day))
                .and("period.expmonth", QCP.large_equals, String.valueOf(month)).and("period.expday", QCP.large_equals, String.valueOf(day)));
            qfBuilder.add("entity", QCP.equals, parentId);
            qfBuilder.add("bussnesstype", QCP.equals, BusinessTypeEnum.OFFSETEOE);
            isExit = QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
            return (isExit);
        }
        return (isExit);
    }

    /**
     * On Yes to the unsaved-data prompt, the dirty flag is cleared first, so the close that
     * follows passes beforeClosed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("change_areacomfirm".equals(key) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.setDataChangeSave(true);
            this.getView().close();
        }

    }

    /**
     * Shows or hides a slot's currency, rate and converted amount columns together.
     */
    private void setCvtVisiable(boolean isNotNull1, int index) {
        this.getView().setVisible(isNotNull1, "cvt" + index + "currenyid", "rate" + index + "id", "change" + index + AMOUNT);
    }

    /**
     * Reads the investee id from the investeecompany form parameter, which must be a String
     * holding a long; if it is missing, a business exception is thrown. For a member whose storage
     * type is shared, the id of the member it was copied from is returned instead. Each call
     * queries the member again.
     */
    private long getInvOrgId() {
        if (this.getFormCustomParam("investeecompany") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择被投资公司。", "InvShareChangePlugin_20", FI_BCM_FORMPLUGIN));
        }
        Long icId = Long.valueOf((String) this.getFormCustomParam("investeecompany"));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "storagetype,member.id,copyfrom", new QFBuilder("id", QCP.equals, icId).toArray());
        String storagetype = dy.getString("storagetype");
        long copyfrom = dy.getLong("copyfrom");
        if (StorageTypeEnum.isShare(storagetype)) {
            icId = copyfrom;
        }
        return icId;
    }

    /**
     * Outside add-new status, replaces the shareholder grid with the stored rows of the investee
     * and share case. When nothing is stored, it returns before clearing, so the rows already in
     * the grid stay.
     */
    private void loadInvShareRelaView(boolean isAddNew) {
        // 不是新增则查询出填充表单；新增不做处理；
        if (!isAddNew) {
            DynamicObjectCollection doc =
                InvestServiceHelper.queryInvShareRela(this.getInvOrgId(), ((Long)this.getFormCustomParam("sharecase")).longValue());
            if (doc == null || doc.isEmpty()) {
                return;
            }
            this.getModel().deleteEntryData(ORG_ENTRY_ENTITY);
            int[] rows = this.getModel().batchCreateNewEntryRow(ORG_ENTRY_ENTITY, doc.size());
            int i = 0;
            // Values are written between beginInit and endInit, like the other programmatic fills
            // in this plugin.
            this.getModel().beginInit();
            for (int row : rows) {
                this.getModel().setValue(SHARE_HOLDER_ID, Long.valueOf(doc.get(i).getLong(SHARE_HOLDER)), row);
                this.getModel().setValue("isout", Boolean.valueOf(doc.get(i).getBoolean("isout")), row);
                this.getModel().setValue("invchangetype1", doc.get(i).get("invchangetype"), row);
                this.getModel().setValue("holderec", Long.valueOf(doc.get(i).getLong(HOLDEREC)), row);
                this.getModel().setValue("investdate", doc.get(i).getDate("investdate"), row);
                this.getModel().setValue("sharescale", doc.get(i).getBigDecimal("sharescale"), row);
                this.getModel().setValue("changescale", doc.get(i).getBigDecimal("changescale"), row);
                this.getModel().setValue("investamount", doc.get(i).getBigDecimal("investamount"), row);
                this.getModel().setValue("iscontrol", doc.get(i).getString("iscontrol"), row);
                this.getModel().setValue("remark", doc.get(i).getString("remark"), row);
                i++;
            }
            this.getModel().endInit();
        }
    }

    /**
     * 加载当前tab对应核算主体的权益变动数据到表单分录；
     * 
     * @param isAddNew 新增时仅加载不需要填充数据
     */
    private void loadInvChangeEntryView(boolean isAddNew) {
        // 不是新增则查询出填充表单；新增不做处理；
        if (!isAddNew) {
            // A selected tab is required, because its account picks the stored change rows.
            if (getAccountTabManager().getCurrSelectReportTabInfo() == null) {
                return;
            }
            DynamicObjectCollection doc = InvestServiceHelper.queryInvChangeEntry(this.getInvOrgId(),
                getAccountTabManager().getCurrSelectReportTabInfo().getAccountId());
            // The grid is cleared before the empty check, so a tab with no stored rows shows an
            // empty grid.
            this.getModel().deleteEntryData(CHANGE_ENTRY_ENTITY);
            if (doc == null || doc.isEmpty()) {
                return;
            }
            int[] rows = this.getModel().batchCreateNewEntryRow(CHANGE_ENTRY_ENTITY, doc.size());
            int i = 0;
            this.getModel().beginInit();
            for (int row : rows) {
                // Columns are filled by name, including all five conversion slots. The stored
                // holderec goes to changeholderec, and the stored remark goes to
                // invedchangeremark.
                this.getModel().setValue(SHARE_HOLDER, Long.valueOf(doc.get(i).getLong(SHARE_HOLDER)), row);
                this.getModel().setValue("changeholderec", Long.valueOf(doc.get(i).getLong(HOLDEREC)), row);
                this.getModel().setValue(CHANGE_DATE, doc.get(i).getDate(CHANGE_DATE), row);
                this.getModel().setValue(CHANGE_TYPE, doc.get(i).getString(CHANGE_TYPE), row);
                this.getModel().setValue(CHANGE_AMOUNT, doc.get(i).getBigDecimal(CHANGE_AMOUNT), row);
                this.getModel().setValue("invedchangeremark", doc.get(i).getString("remark"), row);
                this.getModel().setValue("cvt1currenyid", Long.valueOf(doc.get(i).getLong("cvt1currenyid")), row);
                this.getModel().setValue("rate1id", doc.get(i).getBigDecimal("rate1id"), row);
                this.getModel().setValue("change1amount", doc.get(i).getBigDecimal("change1amount"), row);
                this.getModel().setValue("cvt2currenyid", Long.valueOf(doc.get(i).getLong("cvt2currenyid")), row);
                this.getModel().setValue("rate2id", doc.get(i).getBigDecimal("rate2id"), row);
                this.getModel().setValue("change2amount", doc.get(i).getBigDecimal("change2amount"), row);
                this.getModel().setValue("cvt3currenyid", Long.valueOf(doc.get(i).getLong("cvt3currenyid")), row);
                this.getModel().setValue("rate3id", doc.get(i).getBigDecimal("rate3id"), row);
                this.getModel().setValue("change3amount", doc.get(i).getBigDecimal("change3amount"), row);
                this.getModel().setValue("cvt4currenyid", Long.valueOf(doc.get(i).getLong("cvt4currenyid")), row);
                this.getModel().setValue("rate4id", doc.get(i).getBigDecimal("rate4id"), row);
                this.getModel().setValue("change4amount", doc.get(i).getBigDecimal("change4amount"), row);
                this.getModel().setValue("cvt5currenyid", Long.valueOf(doc.get(i).getLong("cvt5currenyid")), row);
                this.getModel().setValue("rate5id", doc.get(i).getBigDecimal("rate5id"), row);
                this.getModel().setValue("change5amount", doc.get(i).getBigDecimal("change5amount"), row);
                i++;
            }
            this.getModel().endInit();
        }
    }

    /**
     * 设置数据已保存的标识；
     * 
     * @param isSave true 表示数据已保存，否则表示有数据未保存；
     */
    private void setDataChangeSave(boolean isSave) {
        // Putting null removes the key, which beforeClosed reads as nothing left unsaved.
        if (isSave) {
            getPageCache().put(CHANGEDATA, null);
        } else {
            getPageCache().put(CHANGEDATA, "1");
        }
    }

    private void setTabInitState(boolean isStart) {
        // Putting null removes the key, which lets propertyChanged run again.
        String state = isStart ? "1" : null;
        getPageCache().put(TABINIT, state);
    }


    // 关闭前校验
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getPageCache().get(CHANGEDATA) != null) {
            this.getView().showConfirm(
                ResManager.loadKDString("有未保存的数据，是否继续操作？", "InvShareChangePlugin_21", FI_BCM_FORMPLUGIN), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("change_areacomfirm", this));
            e.setCancel(true);
        }

    }

}
