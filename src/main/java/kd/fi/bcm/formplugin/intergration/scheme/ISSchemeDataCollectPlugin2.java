/*
 * Drives an integration data-collection page. A left tree shows either organisations or
 * integration schemes, and an entry grid lists the scheme/organisation pairs for the focused node
 * together with the state of their latest execution record. Toolbar actions go through doCollect,
 * which validates the dimensions, syncs base data under a distributed lock and refuses pairs that
 * are already running or queued. It then caches its flags in the page cache and opens a template
 * or acquisition-mode dialog; closedCallBack reads those flags back and hands the selected rows to
 * collect, which submits an IntegrateEntity through IntegrateDispatcher2. All shared state lives
 * in the page cache: the serialized tree root, the focused node ids, the search position, the F7
 * member ids and the pending collect flags. A countdown control refreshes the queued and running
 * counts and pushes finished-task notices.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * List plugin for the collection page. It also listens to the countdown control and to hyperlinks
 * in the entry grid. The class declares only static fields, so everything that must survive
 * between requests is kept in the page cache under the key constants below.
 */
public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

    /**
     * Key of the entry grid; the entry_ constants that follow are field keys on its rows, written
     * by refreshEntryEntity and read back by row index in the actions.
     */
    private static final String ctl_entryentity = "entryentity";
    private static final String entry_scheme = "schemename";
    private static final String entry_org = "org";
    private static final String entry_collectstatus = "collectstatus";
    private static final String entry_step = "step";
    private static final String entry_batch = "batch";
    private static final String entry_checkstatus = "checkstatus";
    private static final String entry_modifier = "modifier";
    private static final String entry_modifydate = "modifydate";
    private static final String entry_optime = "optimestr";// 集成时间
    private static final String entry_enddate = "enddate";
    private static final String entry_exeip = "exeip";
    /**
     * Holds the id of the execution record shown on the row; reset and hyperLinkClick use it to
     * find that record again.
     */
    private static final String entry_exeid = "exeid";
    /**
     * Name of the distributed lock taken by sysnBase so that only one collection imports base data
     * at a time.
     */
    private static final String IS_SYNBASE = "is_synbase";// 集成同步基础资料锁 IS_SYNBASE
    /**
     * Every F7 whose selected member id is cached at page open; unlike dimKeys it also includes
     * the model.
     */
    private static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period", "currency");
    /**
     * Dimension F7s that initialize restricts to leaf members and that afterCreateNewData restores
     * from the user's last selection.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");
    private static final String treeview_scheme = "treeview_scheme";
    private static final String treeview_entity = "treeview_entity";
    /**
     * Page-cache key for the serialized root of the current left tree; searchTemplate needs it and
     * reports no data when it is absent.
     */
    private static final String ROOT_NODE = "rootNode";
    private static final String CACHE_SEARCH = "cache_search";// 搜索结果
    /**
     * Focused organisation id on the org tab and focused scheme or catalog id on the scheme tab;
     * findCacheNode uses them to refocus after the tree is rebuilt.
     */
    private static final String CACHE_ORG_ID = "cache_org_id";
    private static final String CACHE_SCHEME_ID = "cache_scheme_id";
    /**
     * Id of the cached tree root; refreshEntryEntity shows an empty grid when the root itself is
     * focused.
     */
    private static final String ROOT_NODE_ID = "rootNodeid";
    /**
     * Display-mode keys, used both as form field names and as page-cache keys; getOrgTree and
     * setSchemeData2View read the cached copies.
     */
    private static final String CACHE_SHOW_ORG_TYPE = "showorgtype";
    private static final String CACHE_SHOW_SCHEDULE_TYPE = "showscheduletype";
    private static final String cache_scheme_ids = "cache_scheme_ids";// 选择组织节点后,缓存该组织下的方案
    /**
     * Wildcard member number; mapping queries always ask for the concrete number plus this one.
     */
    private static final String ALL = "*";
    /**
     * Source-system number whose schemes make doCollect show the template selection dialog first.
     */
    private static final String EASREP = "EASREP";
    private static final String SELECT_ORG = "selectorg";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectPlugin2.class);
    /**
     * Page-cache key for a JSON map from dimension key to selected member id, kept up to date by
     * commonChange.
     */
    private static final String f7CACHEKEY = "f7Cache";
    /**
     * Dimensions for which getDimensionScope builds member scopes; Entity needs the focused tree
     * node, and the rest come from form fields or fixed members.
     */
    private static final String[] arr = new String[]{"Entity",
            "Scenario",
            "Year",
            "Period",
            "AuditTrail",
            "Process"};

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public boolean isSingleF7() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("imageup", "imagedown", "schemeimageup", "schemeimagedown");
        Search schemesearchap = getCurrencySearch();
        schemesearchap.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent evt) {
                String text = evt.getText();
                // Empty input shows a tip and leaves the previous search result in the cache.
                if (text == null || "".equals(text)) {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    searchTemplate(text.trim());
                }
            }
        });

        TreeView tree = getCurrentTree();
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                refreshEntryEntity();
                IPageCache pageCache = getPageCache();
                if (isEntityTab()) {
                    pageCache.put(CACHE_ORG_ID, String.valueOf(evt.getNodeId()));
                    UserSelectServiceHelper.setEntity(getUserId(), getModelId(), String.valueOf(evt.getNodeId()));
                    cacheSchemeIds(pageCache);
                } else {
                    pageCache.put(CACHE_SCHEME_ID, String.valueOf(evt.getNodeId()));
                }
            }
        });

        Tab subTab = (Tab) this.getControl("tabap");
        subTab.addTabSelectListener(new TabSelectListener() {

            @Override
            public void tabSelected(TabSelectEvent evt) {
                DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
                if (modelDyn == null)
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                refreshLeftTree(modelDyn.getLong("id"));
                refreshEntryEntity();
            }
        });
        
        EntryGrid billList = (EntryGrid) this.getView().getControl(ctl_entryentity);
        // Row hyperlinks are handled by hyperLinkClick, which opens the log of that row's
        // execution record.
        billList.addHyperClickListener(this);
        ((BasedataEdit) getControl("cslscheme")).addBeforeF7SelectListener(this);
        CountDown countdown = getView().getControl("countdownap");
        countdown.addCountDownListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("cslscheme")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
            }
            if (qFilterList.size() > 1) {
                QFilter filter = qFilterList.get(1);
                if (filter.getProperty().equals("id")) {
                    filter.or(new QFilter("id", "in", getRateCslScheme()));
                }
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Looks up the model's scheme numbered DefaultRateScheme and returns its id, or 0L when the
     * model has none.
     */
    private Long getRateCslScheme() {
        QFilter rate = new QFilter("number", "=", "DefaultRateScheme");
        QFilter model = new QFilter("model", "=", getModelId());
        DynamicObject rateCslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{rate,model});
        if (rateCslScheme != null)
            return rateCslScheme.getLong("id");
        else
            return 0L;
    }
    @Override
    protected void setCslValueOfByScene(String key) {
        //获取绑定基础资料 目标成员树控件 id
        String formId = getView().getFormShowParameter().getFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Properties are found by their base entity, so this works whatever the fields are named
        // on the form.
        List<IDataEntityProperty> propertyScene = properties.stream().filter(x -> x instanceof BasedataProp && "bcm_scenemembertree".equals(((BasedataProp) x).getBaseEntityId())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(propertyScene) || !key.equals( propertyScene.get(0).getName()) ){
            return;
        }
        List<IDataEntityProperty> propertyCsl = properties.stream().filter(x -> x instanceof BasedataProp && "bcm_cslscheme".equals(((BasedataProp) x).getBaseEntityId())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(propertyCsl) ) {
            String name = propertyCsl.get(0).getName();
            Object csl = getModel().getValue(name);
            Object  scene =  getModel().getValue(key);
            if(csl instanceof DynamicObject && scene instanceof DynamicObject){
                long  sceId = ((DynamicObject) scene).getLong("id");
                long  modelId = ((DynamicObject) scene).getLong("model.id");
                // The allowed ids come from the scene's model and id; the returned list must
                // accept add, because the rate scheme is appended to it.
                List<Long> cslIds =  DimensionServiceHelper.buildCslschemeFilter(modelId,sceId);
                // The default rate scheme is always allowed, so a scene change never clears it.
                cslIds.add(getRateCslScheme());
                if(!cslIds.contains(((DynamicObject) csl).getLong("id"))){
                    getModel().setValue(name,null);
                }
            }
        }
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        try{
            setIngNumber();
            setNotice();
            CountDownListener.super.onCountDownEnd(evt);
            setTimeCount(false);
        }catch (Exception e){
            log.error("onCountDownEnd error",e);
        }

    }

    /**
     * Counts this model's execution records for the selected year and period in status "8" and "2"
     * and shows them as the queued and running labels; it leaves the labels unchanged when year or
     * period is empty.
     */
    private void setIngNumber() {
        Long yearId = (getModel().getValue("year")==null)?null:((DynamicObject) getModel().getValue("year")).getLong("id");
        Long periodId = (getModel().getValue("period")==null)?null:((DynamicObject) getModel().getValue("period")).getLong("id");
        if(yearId==null||periodId==null){
            return;
        }
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter fyQf = new QFilter("fy", "=", yearId);
        QFilter periodQf = new QFilter("period", "=", periodId);
        QFilter statusQf = new QFilter("collectstatus", "in", new String[]{"2", "8"});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "collectstatus", new QFilter[] {modelQf,fyQf,periodQf,statusQf});
        // Grouping by status means a status with no records has no key, which the labels below
        // turn into 0.
        Map<String, List<DynamicObject>> collect = Arrays.asList(load).stream().collect(Collectors.groupingBy(l -> l.getString("collectstatus")));
        Label label1 = getControl("labelap");
        Label label2 = getControl("labelap1");
        label1.setText(String.format(ResManager.loadKDString("排队中:%s", "ISSchemeDataCollectPlugin2_53", "fi-bcm-formplugin", new Object[0]), collect.get("8")==null?0:collect.get("8").size()));
        label2.setText(String.format(ResManager.loadKDString("执行中:%s", "ISSchemeDataCollectPlugin2_54", "fi-bcm-formplugin", new Object[0]), collect.get("2")==null?0:collect.get("2").size()));
    }

    private void setNotice() {
        // 消息通知
        QFilter userQf = new QFilter("userid","=",RequestContext.get().getCurrUserId());
        QFilter statusQf = new QFilter("exestatus","in",new String[] {CollectStatusEnum.COMPLETE.getValue()+"",CollectStatusEnum.FAIL.getValue()+""});
        QFilter noticeStatusQf = new QFilter("noticestatus","=",NoticeStatusEnum.NOT_NOTIFIED.getValue());
        String selectField ="id,"
                + "integrateexeclog.model.shownumber,integrateexeclog.model.name,"
                + "integrateexeclog.scheme.number,integrateexeclog.scheme.name,"
                + "integrateexeclog.org.number,integrateexeclog.org.name,"
                + "integrateexeclog.scenario.number,integrateexeclog.scenario.name,"
                + "integrateexeclog.fy.number,integrateexeclog.fy.name,"
                + "integrateexeclog.period.number,integrateexeclog.period.name,"
                + "integrateexeclog.currency.number,integrateexeclog.currency.name,"
                + "integrateexeclog.endtime";
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_integration_notice", selectField, new QFilter[] {userQf,statusQf,noticeStatusQf});
        for (DynamicObject log : query) {
            StringBuilder titleSb = getTitleSb(log);
            StringBuilder contentsb = getContentsb(log);
            // The message always goes only to the current user, matching the user filter of the
            // query.
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(RequestContext.get().getCurrUserId());
            MessageServiceUtil.sendMessageByNotice(String.format(ResManager.loadKDString("集成任务%s执行结束", "IntegrateDispatcher2_8", "fi-bcm-business", new Object[0]),titleSb),
                    String.format(ResManager.loadKDString("%s执行结束;", "IntegrateDispatcher2_9", "fi-bcm-business", new Object[0]),contentsb),userIds);
            DynamicObject notice = BusinessDataServiceHelper.loadSingle(log.getLong("id"),"bcm_integration_notice");
            notice.set("noticestatus",NoticeStatusEnum.NOTIFIED.getValue());
            SaveServiceHelper.update(notice);
        }
    }

    /**
     * Builds the message body as "number-name," pairs for organisation, scheme, year, period,
     * scenario, currency and model, followed by the end time and a trailing comma, for example
     * "E01-Org,S01-Scheme,...,".
     */
    private StringBuilder getContentsb(DynamicObject log) {
        StringBuilder contentsb = new StringBuilder();
        contentsb.append(log.getString("integrateexeclog.org.number")).append("-").append(log.getString("integrateexeclog.org.name")).append(",");
        contentsb.append(log.getString("integrateexeclog.scheme.number")).append("-").append(log.getString("integrateexeclog.scheme.name")).append(",");
        contentsb.append(log.getString("integrateexeclog.fy.number")).append("-").append(log.getString("integrateexeclog.fy.name")).append(",");
        contentsb.append(log.getString("integrateexeclog.period.number")).append("-").append(log.getString("integrateexeclog.period.name")).append(",");
        contentsb.append(log.getString("integrateexeclog.scenario.number")).append("-").append(log.getString("integrateexeclog.scenario.name")).append(",");
        contentsb.append(log.getString("integrateexeclog.currency.number")).append("-").append(log.getString("integrateexeclog.currency.name")).append(",");
        contentsb.append(log.getString("integrateexeclog.model.shownumber")).append("-").append(log.getString("integrateexeclog.model.name")).append(",");
        contentsb.append(log.getDate("integrateexeclog.endtime")).append(",");
        return contentsb;
    }

    /**
     * Builds the title from the organisation, scheme, year and period numbers joined by commas
     * with no trailing comma, for example "E01,S01,Y1,P01".
     */
    private StringBuilder getTitleSb(DynamicObject log) {
        StringBuilder titleSb = new StringBuilder();
        titleSb.append(log.getString("integrateexeclog.org.number")).append(",");
        titleSb.append(log.getString("integrateexeclog.scheme.number")).append(",");
        titleSb.append(log.getString("integrateexeclog.fy.number")).append(",");
        titleSb.append(log.getString("integrateexeclog.period.number"));
        return titleSb;
    }

    private void cacheSchemeIds(IPageCache pageCache) {
        // Serializes the scheme id of every grid row into cache_scheme_ids; rows without a scheme
        // are skipped and a scheme on several rows is listed once per row.
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ctl_entryentity);
        List<Long> ids = new ArrayList<>();
        entryEntity.forEach(row -> {
            DynamicObject scheme = row.getDynamicObject(entry_scheme);
            if (scheme != null)
                ids.add(scheme.getLong("id"));
        });
        pageCache.put(cache_scheme_ids, ObjectSerialUtil.toByteSerialized(ids));
    }

    private Search getCurrencySearch() {
        // Returns the search box of the active tab: the org search on the org tab, otherwise the
        // scheme search.
        String control = "entitysearchap";
        if (!isEntityTab()) {
            control = "schemesearchap";
        }
        return this.getControl(control);
    }

    private boolean isEntityTab() {
        // The org tab is recognised by its key "taborg"; any other tab counts as the scheme tab.
        Tab subTab = (Tab) this.getControl("tabap");
        return "taborg".equals(subTab.getCurrentTab());
    }

    private void searchTemplate(String search) {
        // Needs the root cached by initSchemeTree or initOrgTree. Matching walks the whole cached
        // tree up to 999 levels below the root, and the first hit is focused, its path expanded
        // and its id cached exactly as a tree click would.
        TreeView tree = getCurrentTree();
        String rootNodeCache = getPageCache().get(ROOT_NODE);
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            List<String> path = new ArrayList<>();
            getTreeNodeListByText(root, hitNode, search, 999, paths, path);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                result.setPath(paths);
                TreeNode next = result.next(1);
                tree.focusNode(next);
                // The grid is rebuilt before the ids are cached so that cacheSchemeIds sees the
                // rows of the new node.
                refreshEntryEntity();
                IPageCache pageCache = getPageCache();
                if (isEntityTab()) {
                    pageCache.put(CACHE_ORG_ID, String.valueOf(next.getId()));
                    cacheSchemeIds(pageCache);
                } else {
                    pageCache.put(CACHE_SCHEME_ID, String.valueOf(next.getId()));
                }
                for (String pathId : result.getPath()) {
                    tree.expand(pathId);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "ISSchemeDataCollectPlugin2_0", "fi-bcm-formplugin", new Object[0]));
            }
            // A search without hits stores null, so the up and down arrows then ask the user to
            // search first.
            getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 这个树可能是组织树，可能是方案树
     */
    private TreeView getCurrentTree() {
        String control = "";
        if (isEntityTab()) {
            control = treeview_entity;
        } else {
            control = treeview_scheme;
        }
        return (TreeView) this.getControl(control);
    }

    public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel, List<String> paths, List<String> path) {
        // Depth-first, case-sensitive substring match on node text. Each call copies the path
        // before adding its own id, so sibling branches never share entries. Every hit adds the
        // node and its id path joined by commas, for example "0,100,101" for a match two levels
        // below root "0"; maxLevel drops by one per level and stops the descent at zero.
        List<String> temp = new ArrayList<>(path);
        temp.add(node.getId());
        if (node.getText().contains(text)) {
            treeNodes.add(node);
            List<TreeNode> nodes = new ArrayList<>();
            nodes.add(node);
            paths.add(String.join(",", temp));
        }
        if (maxLevel > 0 && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text, maxLevel - 1, paths, temp);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, false);
        initCslschemeValue(String.valueOf(getModelId()), false);
        // 打开界面时缓存维度f7值
        Map<String, Object> f7KeyMap = new HashMap<>();
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // F7 ids are cached only when the page was opened with a model id; otherwise an empty map
        // is stored.
        if (!StringUtils.isEmpty(modelId)) {
            for (String key : f7KEYS) {
                String f7id = UserSelectUtil.getF7SelectId(getView(), key);
                if (!StringUtils.isEmpty(f7id)) {
                    f7KeyMap.put(key, f7id);
                }
            }
        }
        // Both display-mode fields must have a value here, because toString is called on them
        // directly.
        String showOrgType = getModel().getValue(CACHE_SHOW_ORG_TYPE).toString();
        String showScheduleType = getModel().getValue(CACHE_SHOW_SCHEDULE_TYPE).toString();
        getPageCache().put(CACHE_SHOW_ORG_TYPE,showOrgType);
        getPageCache().put(CACHE_SHOW_SCHEDULE_TYPE,showScheduleType);
        getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
        refreshCurrency();
        DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
        if (modelDyn != null) {
            refreshLeftTree(modelDyn.getLong("id"));
        }
        checkGradeOrgScheme();
        refreshEntryEntity();
        controlSetEnable();
        // The two reset buttons are shown only when the IntegrationReset parameter has a non-empty
        // value.
        if (StringUtils.isEmpty(ConfigServiceHelper.getStringParamNoModel("IntegrationReset"))) {
            getView().setVisible(false, "btn_exeingreset","btn_linereset");
        }
        // The countdown starts hidden; it exists only to trigger onCountDownEnd.
        setTimeCount(true);
        getView().setVisible(false, "countdownap");
    }
    /**
     * Sets a five-unit duration and starts the countdown only when asked; onCountDownEnd passes
     * false.
     */
    private void setTimeCount(boolean start){
        CountDown countdown = getView().getControl("countdownap");
        countdown.setDuration(5);
        if (start) {
            countdown.start();
        }
    }
    private void controlSetEnable() {
        // The currency is locked because refreshCurrency always sets it to the model's EC member.
        getView().setVisible(false, new String[] {"btn_scheme"});
        getView().setEnable(false, new String[] {"currency"});
        settingControlIsVisibleByConfigParam();
    }
    private void settingControlIsVisibleByConfigParam() {// IsHw
        // Outside the HW application, the extra actions and the batch, check-status and step
        // columns are hidden.
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, new String[] {"btn_more"});
            getView().setVisible(false,new String[] {"btn_entryintegrate","btn_checktable","batch","checkstatus","step"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lower-cased, and both tabs' up and down arrows map to the same step of -1 or
        // +1.
        String s = c.getKey().toLowerCase(Locale.ENGLISH);
        switch (s) {
            case "imageup":
            case "schemeimageup":
                searchNext(-1);
                break;
            case "imagedown":
            case "schemeimagedown":
                searchNext(1);
                break;
            default:
                break;
        }
    }

    private void searchNext(int i) {
        // Moves through the cached search result by i steps. A null result means the end was
        // reached, and the message depends on the direction. After a move the result is stored
        // again, because the cache holds a serialized copy and the new position would otherwise be
        // lost.
        IPageCache pageCache = getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = getCurrentTree();
            if (next == null) {
                if (i > 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ISSchemeDataCollectPlugin2_1", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ISSchemeDataCollectPlugin2_2", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                for (String id : result.getPath()) {
                    tree.expand(id);
                }
                tree.focusNode(next);
                // As in a tree click, the grid is rebuilt before the focused id and the scheme ids
                // are cached.
                refreshEntryEntity();
                if (isEntityTab()) {
                    pageCache.put(CACHE_ORG_ID, String.valueOf(next.getId()));
                    cacheSchemeIds(pageCache);
                } else {
                    pageCache.put(CACHE_SCHEME_ID, String.valueOf(next.getId()));
                }
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "ISSchemeDataCollectPlugin2_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private TreeNode setSchemeData2View(Long modelid) {
        // Builds the scheme tree from the model's catalogs and the schemes visible to the user.
        // Top-level catalogs are those with parent "0", and the display mode falls back to "1"
        // (names only) when none is cached.
        TreeNode rootview = null;
        DynamicObjectCollection temlist = getSchemeColls(modelid);
        String showType = getPageCache().get(CACHE_SHOW_SCHEDULE_TYPE);
        if (StringUtils.isEmpty(showType))
            showType = "1";
        rootview = getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<TreeNode>(), "0", new TreeNode(), showType);
        BCMTreeUtils.spreadAllNode(rootview);
        return rootview;
    }

    public TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid, TreeNode root,
                                    String showType) {
        // On entry to a recursive call the schemes gathered by the caller become this catalog's
        // children, so scheme nodes come before sub-catalog nodes.
        if (templateNodeList.size() != 0)
            root.setChildren(templateNodeList);
        // With no catalogs at all, an empty node is returned instead of the passed root.
        if (templatecatalogList.size() == 0)
            return new TreeNode();
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        String fieldId = "";
        String fieldName = "";
        String parentid = "";
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            fieldId = map.get("id");
            fieldName = map.get("name");
            parentid = map.get("parentid");
            // parentid must not be null here; mergeSchemeCatalogList turns a missing parent into
            // "0".
            if (parentid.equals(rootid)) {
                if (templateColls != null && templateColls.size() > 0) {
                    templateNodeList = new ArrayList<>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // The version suffix is built only when the row type has a
                            // versionnumber property; "%.1f" turns 2 into "V2.0".
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null? "" : String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
                            if ("1".equals(showType)) {
                                templateNode.setText(templateObject.get("name").toString());
                            } else if ("2".equals(showType)){
                                templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString());
                            } else {
                                templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString()+"   "+versionnumber);
                            }
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, showType);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return root;
    }

    /**
     * 获取集成方案，用户所选建模对象所包含的集成方案
     *
     * @param modelid 体系id
     * @return 集成方案集合
     */
    private DynamicObjectCollection getSchemeColls(Long modelid) {
        // Returns schemes of the model in type-"1" catalogs, minus those the user has no DI
        // permission for. When scenario, year and period are all chosen, the id list is handed to
        // filterSchemeByScenarioAndDate and only ids still in it afterwards are kept, so that
        // helper is expected to prune the list in place.
        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter typeFilter = new QFilter("templatecatalog.type", "=", "1");
        QFilter idPermFilter = new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelid));
        QFilter[] filters = {modelFilter, typeFilter, idPermFilter};
        String selectFields = "id, name, number,templatecatalog,versionnumber";
        DynamicObjectCollection result = new DynamicObjectCollection();// 最终结果集
        DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        // 过滤时间和情景不匹配的方案
        if (getModel().getValue("scenario") != null && getModel().getValue("year") != null && getModel().getValue("period") != null) {
            List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
            schemeEntityNew.forEach(schemeDyn -> schemeIds.add(schemeDyn.getLong("id")));
            String scenarioNum = ((DynamicObject) getModel().getValue("scenario")).getString("number");
            String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
            IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
            schemeEntityNew.forEach(scheme -> {
                if (schemeIds.contains(scheme.getLong("id"))) {
                    result.add(scheme);
                }
            });
        } else {
            result.addAll(schemeEntityNew);
        }
        return result;
    }

    /**
     * 获取集成方案目录
     *
     * @param modelid 体系id
     * @return 方案目录列表
     */
    private List<Map<String, String>> mergeSchemeCatalogList(Long modelid) {
        // Flattens the catalogs into maps with id, localized name and parentid; a catalog without
        // a parent gets "0" and so becomes top-level. The modelid argument is not read;
        // getSchemecatalogList takes the model from the page cache.
        DynamicObject[] doc = getSchemecatalogList();
        List<Map<String, String>> clist = new ArrayList<>(16);
        for (DynamicObject dd : doc) {
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getLocaleString("name").getLocaleValue());
            map.put("parentid", dd.getString("parent_id") == null ? "0" : dd.getString("parent_id"));
            clist.add(map);
        }
        return clist;
    }

    private DynamicObject[] getSchemecatalogList() {
        // Uses KEY_MODEL_ID from the page cache rather than the model field, and orders by
        // longnumber so parents come before their children.
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter[] filters = {modelFilter, typeFilter};
        String selectFields = "id,parent,name";
        String orderBys = "longnumber";
        return BusinessDataServiceHelper.load("bcm_schemecatalog", selectFields, filters, orderBys);
    }

    private void refreshLeftTree(Long modelId) {
        // The tree built depends on the active tab: an organisation tree from the inherited loader
        // or the scheme catalog tree.
        if (isEntityTab()) {
            AbstractTreeNode<Object> root = getOrgTree(modelId, getPageCache().get(CACHE_SHOW_ORG_TYPE));
            if (root != null)
                initOrgTree(root);
        } else {
            TreeNode root = setSchemeData2View(modelId);
            initSchemeTree(root);
        }
    }

    @Override
    public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
        // Makes the organisation query also return exchange-rate members, so rate organisations
        // appear in the tree.
        CslSchemeServiceHelper.QueryOrgParam param = super.buildQueryOrgParam(modelId, builder);
        param.setIncludeExchangeRateMembers(true);
        return param;
    }

    /*
     * 根据用户所选体系加载方案树
     */
    private void initSchemeTree(TreeNode root) {
        // Replaces every node, refocuses the cached scheme or catalog, and caches the root and its
        // id for searching and for refreshEntryEntity.
        TreeView tree = getCurrentTree();
        tree.deleteAllNodes();
        tree.addNode(root);
        String orgId = getPageCache().get(CACHE_SCHEME_ID);
        if (StringUtils.isNotEmpty(orgId)) {
            TreeNode findCacheNode = findCacheNode(root);
            tree.focusNode(findCacheNode);
        }
        getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(root));
        getPageCache().put(ROOT_NODE_ID, root.getId());
    }

    /*
     * 查找当前选中的节点，并展开其路径
     */
    private TreeNode findCacheNode(TreeNode root) {
        // On the org tab the user's saved organisation is the default and a node cached during
        // this page session overrides it; on the scheme tab only the cached id counts. Every node
        // on the path to the selection is opened. When nothing is selected, the root is selected
        // or the id is not in the tree, a fresh node with parent "0" and the root's id and text is
        // returned, which focuses the root.
        String selectnode = null;
        if (isEntityTab()) {
            selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
            String selectedNodeId = getPageCache().get(CACHE_ORG_ID);
            if (!StringUtils.isEmpty(selectedNodeId))
                selectnode = selectedNodeId;
        } else {
            selectnode = getPageCache().get(CACHE_SCHEME_ID);
        }
        if (selectnode != null && !selectnode.equals(root.getId())) {
            List<TreeNode> childPathNodes = root.getChildPathNodes(selectnode);
            childPathNodes.forEach(v -> v.setIsOpened(true));
            if (childPathNodes.size() > 0)
                return childPathNodes.get(childPathNodes.size() - 1);
            else
                return new TreeNode("0", root.getId(), root.getText());
        }
        return new TreeNode("0", root.getId(), root.getText());
    }

    /*
     * 根据用户所选体系获取组织树，取不到时返回“全部”根节点
     */
    private AbstractTreeNode<Object> getOrgTree(Long modelId, String showOrgType) {
        // When the inherited loader returns a tree, the thread-cached real organisation names are
        // stored as treeCacheMap, which refreshEntryEntity uses for the organisation name column.
        // Without a tree the result is a single "All" node with id "0", which refreshEntryEntity
        // treats as nothing selected.
        AbstractTreeNode<Object> root = (AbstractTreeNode) super.initOrgTree(modelId, showOrgType, false, false);
        if (root != null) {
            getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
        } else {
            root = (AbstractTreeNode) new OrgTreeNode("0", ResManager.loadKDString("全部", "ISSchemeDataCollectPlugin2_4", "fi-bcm-formplugin", new Object[0]));
        }
        return root;
    }

    /*
     * 绑定组织树并定位到选中节点
     */
    private void initOrgTree(AbstractTreeNode<Object> root) {
        // When the built tree has no children it returns before focusing and caching, so ROOT_NODE
        // and ROOT_NODE_ID keep whatever was cached earlier.
        TreeView tree = getCurrentTree();
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode troot = treemodel.buildEntryTree(tree);
            if (troot.getChildren() == null)
                return;
            TreeNode findCacheNode = findCacheNode(troot);
            tree.focusNode(findCacheNode);
            getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(troot));
            getPageCache().put(ROOT_NODE_ID, troot.getId());
        }
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // 查询当前用户拥有权限的组织树列表
        DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
        DynamicObject orgView = (DynamicObject) getModel().getValue("cslscheme");
        if (orgView != null && orgView.getString("number").equals(CslSchemeEnum.DefaultRate.getNumber()))
            IntegrationUtil.addExchangeRateOrg(doc, modelid);
        OrgUtils.dealNoMergeOrgs(doc, getModel(), null);
        delOrgMenberPerm(doc, modelid);
        return doc;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_collect":
                actionCollect();
                break;
            case "btn_clean":
                // A closed period stops the clear with an exception before the clear form opens; a
                // missing dimension only shows a tip and lets showModelOlapView run its own
                // validation.
                checkPeriodManager4ClearData();
                showModelOlapView(null);
                break;
            case "btn_collectasync":
                actionCollectAsync();
                break;
            case "btn_collectlog":
                actionCollectLog(null);
                break;
            case "btn_refresh":
                actionRefresh();
                break;
            case "btn_executebizrule":
                actionExecuteBizrule();
                break;
            case "btn_entryintegrate":
                getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "ISSchemeDataCollectPlugin2_9", "fi-bcm-formplugin", new Object[0])));
                try {
                    // The loading mask is hidden in finally, so it also disappears when collecting
                    // throws.
                    actionCollectAsync(true);
                } finally {
                    getView().hideLoading();
                }
                break;
            case "btn_checktable":
                actionCheckTable();
                break;
            case "btn_clear":
                batchClearData();
                break;
            case "btn_scheme":
                actionNewScheme();
                break;
            case "btn_log":
                showModelOlapView(OperationStatus.VIEW);
                break;
            case "btn_exeingreset":
                reset("2");
                break;
            case "btn_linereset":
                reset("8");
                actionRefresh();
                break;
            default:
        }
    }

    private void reset(String status) {
        // Sets the selected rows' execution records back to status "1", but only those still in
        // the given status. Rows without a record contribute id 0. Afterwards duplicate records
        // may be removed when isIntegrationResetNum is on.
        int[] selectedRows = getSelectedEntry();
        DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
        List<Long> ids = new ArrayList<>(10);
        for (int row : selectedRows) {
            ids.add(dyncol.get(row).getLong(entry_exeid));
        }
        if (ids.size() > 0) {
            QFilter idQf = new QFilter("id","in",ids);
            QFilter statusQf = new QFilter("collectstatus","=",status);
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_schemeexecuterec", "id, collectstatus", new QFilter[] {idQf,statusQf});
            if (load.length > 0) {
                for (DynamicObject dynamicObject : load) {
                    dynamicObject.set("collectstatus","1");
                }
                SaveServiceHelper.save(load);
            }
        }
        if (ConfigServiceHelper.getGlobalBoolParam("isIntegrationResetNum")) {
            resetCount();
        }
    }
    private void resetCount(){
        // Over all of the model's execution records, the first one returned for each scheme, org,
        // scenario, year, period and currency combination is kept; every later record with the
        // same combination is deleted.
        DynamicObjectCollection exes = QueryServiceHelper.query("bcm_schemeexecuterec","id,scheme,org,scenario,fy,period,currency",new QFilter[] {new QFilter("model", "=", getModelId())});
        Set<String> key = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        exes.forEach(e -> {
            if (!key.add(""+e.getLong("scheme")+e.getLong("org")+e.getLong("scenario")+e.getLong("fy")+e.getLong("period")+e.getLong("currency"))) {
                ids.add(e.getLong("id"));
            }
        });
        if (ids.size()>0) {
            DeleteServiceHelper.delete("bcm_schemeexecuterec", new QFilter[] {new QFilter("id","in",ids)});
        }
    }
    /**
     * 启用期间管理时，校验所选组织的数据期间是否已开启
     */
    private void checkPeriodManager4ClearData() {
        // Runs only when the model parameter CM012 is on. It requires scenario, year and period,
        // takes the focused organisation (and its whole subtree when allsub is set) and throws
        // unless every one of them has an open data period for that scenario, year and period.
        boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (periodManage) {
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
            if (yearDy == null || periodDy == null || scenarioDy == null) {
                getView().showTipNotification(ResManager.loadKDString("情景、财年、期间为必选项。", "ISSchemeDataCollectPlugin2_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> orgNode = ((TreeView) this.getControl("treeview_entity")).getTreeState().getFocusNode();
            // With no focused node, org id 0 is queried, and a missing org stops the operation.
            long orgid = orgNode != null ? Long.parseLong(orgNode.get("id").toString()) : 0;
            DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber", new QFilter[] {new QFilter("model", "=", getModelId()), new QFilter("id", "=", orgid)});
            if (orgObject == null) {
                throw new KDBizException(ResManager.loadKDString("请选择组织。", "ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin", new Object[0]));
            }
            String orgNumber = orgObject.getString("number");
            String longnumber = orgObject.getString("longnumber");
            List<Long> orgidset = new ArrayList<>();
            Set<String> orgnumberset = new HashSet<>();
            boolean allSub = (boolean) getModel().getValue("allsub");
            orgidset.add(orgid);
            orgnumberset.add(orgNumber);
            if (allSub) {
                QFBuilder qFBuilder = new QFBuilder();
                qFBuilder.add("model", "=", getModelId());
                // Descendants share the parent's longnumber followed by "!", so "Entity!A" matches
                // "Entity!A!B" but not "Entity!AB".
                qFBuilder.add("longnumber", "like", longnumber + "!%");
                DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_entitymembertree", "id, number,longnumber", qFBuilder.toArray());
                Stream.of(dynamics).forEach(dynamicObject -> {
                    orgidset.add(dynamicObject.getLong("id"));
                    orgnumberset.add(dynamicObject.getString("number"));
                });
            }
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(this.getModelId(), orgnumberset, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), "datastatus");
            // A single organisation missing from the open set blocks the whole operation.
            if (orgnumberset.stream().anyMatch(e -> !periodOpenOrgSet.contains(e))) {
                throw new KDBizException(ResManager.loadKDString("选择的组织中存在数据期间已关闭或未开启的组织，无法进行操作。", "ISSchemeDataCollectPlugin2_6", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void actionNewScheme() {
        // Opens the middle-library form for the focused organisation with the chosen year and
        // period. The root "Entity" is rejected; with no focus the organisation number is passed
        // as null. Its close callback "taskcloseback" refreshes the tree and grid.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        TreeView tv = (TreeView) this.getControl("treeview_entity");
        Map<String, Object> orgNode = tv.getTreeState().getFocusNode();
        long orgId = orgNode != null ? Long.parseLong(orgNode.get("id").toString()) : 0;
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("id", "=", orgId);
        DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber", new QFilter[] {filter});
        String orgNumber = null;
        if (orgObject != null)
            orgNumber = orgObject.getString("number");
        if (year == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择财年。", "ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (period == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if ("Entity".equals(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织树形的非“组织”的其他节点。", "ISSchemeDataCollectPlugin2_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_frommiddle");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("yearPkValue", year.getPkValue());
        formShowParameter.setCustomParam("periodPkValue", period.getPkValue());
        formShowParameter.setCustomParam("companycode", orgNumber);
        formShowParameter.setCustomParam("location", "all");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskcloseback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 模型多维联合分析（清除页面）
     */
    private void showModelOlapView(OperationStatus operationStatus) {
        // Opens the multi-dimensional clear form, or with VIEW the clear-log page in a new main
        // tab. It must run on the org tab because getDimensionScope takes the Entity member from
        // the focused tree node. The form is shown on the parent view and the action is sent to
        // that view so that it actually opens.
        if (!validate())
            return;
        if (!isEntityTab()) {
            getView().showTipNotification(ResManager.loadKDString("请切换至组织页签下进行清除操作！", "ISSchemeDataCollectPlugin2_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        FormShowParameter formShowParameter = new FormShowParameter();
        String formid = "bcm_model_olap";
        ShowType showType = ShowType.Modal;
        String caption = ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin", new Object[0]);
        if (OperationStatus.VIEW == operationStatus) {
            formid = "bcm_modelolap_recordpage";
            showType = ShowType.MainNewTabPage;
            caption = ResManager.loadKDString("多维数据操作日志", "ISSchemeDataCollectPlugin2_15", "fi-bcm-formplugin", new Object[0]);
        }
        IFormView parentView = this.getView().getParentView();
        formShowParameter.setFormId(formid);
        formShowParameter.getOpenStyle().setShowType(showType);
        formShowParameter.setCaption(caption + "-" + model.getString("name"));
        formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
        formShowParameter.setCustomParam("model", model.get("id"));
        formShowParameter.setCustomParam("operationStatus", false);
        formShowParameter.setCustomParam("isdatacollect", true);
        formShowParameter.setCustomParam("isEdit", false);
        formShowParameter.setCustomParam("paramData", getDimensionScope());
        parentView.showForm(formShowParameter);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 设置各维度scope参数
     *
     * @return 维度与成员范围
     */
    public Map<String, Map<Long, Integer>> getDimensionScope() {
        // Builds one member-to-scope map per dimension in arr. Entity uses the focused node with
        // 10, or 50 when allsub is set; AuditTrail and Process use the members numbered
        // Integration and IRpt and throw when these do not exist. The others read the form field
        // of the lower-cased name, for example "Scenario" to "scenario".
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        Integer scope = 10;
        String[] dims = getAllFilterDim();
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        for (String dim : dims) {
            Map<Long, Integer> dimMembers = new HashMap<>();
            if (dim.equals("Entity")) {
                TreeView tree = getCurrentTree();
                String focusNodeId = tree.getTreeState().getFocusNodeId();
                boolean allSub = (boolean) getModel().getValue("allsub");
                // The focused node id must be numeric; the put with 50 replaces the value for the
                // same key.
                dimMembers.put(Long.valueOf(focusNodeId), scope);
                if (allSub) {
                    dimMembers.put(Long.valueOf(focusNodeId), 50);
                }
            } else if (dim.equals("AuditTrail")) {
                QFBuilder qFBuilder = new QFBuilder();
                qFBuilder.add("model", "=", model.getLong("id"));
                qFBuilder.add("number", "=", "Integration");
                DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id, number", qFBuilder.toArray());
                if (dyn == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("没有找到编码为 %s 的成员审计线索！", "ISSchemeDataCollectPlugin2_16", "fi-bcm-formplugin", new Object[0]), "Integration"));
                }
                dimMembers.put(dyn.getLong("id"), 10);
            } else if (dim.equals("Process")) {
                QFBuilder qFBuilder = new QFBuilder();
                qFBuilder.add("model", "=", model.getLong("id"));
                qFBuilder.add("number", "=", "IRpt");
                DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id, number", qFBuilder.toArray());
                if (dyn == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("没有找到编码为 %s 的成员过程！", "ISSchemeDataCollectPlugin2_17", "fi-bcm-formplugin", new Object[0]), "IRpt"));
                }
                dimMembers.put(dyn.getLong("id"), 10);
            } else {
                DynamicObject obj = (DynamicObject) dataModel.getValue(dim.toLowerCase(Locale.ENGLISH));
                dimMembers.put(obj.getLong("id"), 10);
            }
            dataMap.put(dim, dimMembers);
        }
        return dataMap;
    }

    /**
     * @return 需要设置范围的维度
     */
    private String[] getAllFilterDim() {
        // Returns the shared static array itself, so callers must not change it.
        return arr;
    }

    private void actionExecuteBizrule() {
        // Opens the business-rule setting form for the selected rows. It passes the distinct
        // organisation ids and numbers, the four dimension objects, the selected scheme numbers
        // and the per-row log details.
        if (!validate()) {
            return;
        }
        int[] selectedRows = getSelectedEntry();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请勾选待执行记录再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
        Set<Long> orgIds = new HashSet<>(16);
        Set<String> orgNums = new HashSet<>(16);
        for (int row : selectedRows) {
            orgIds.add(dyncol.get(row).getDynamicObject(entry_org).getLong("id"));
            orgNums.add(dyncol.get(row).getDynamicObject(entry_org).getString("number"));
        }
        DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) getModel().getValue("period");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        FormShowParameter parameter = new FormShowParameter();
        Map<String, Object> fmap = new HashMap<>();
        dealWhileFilterData(fmap);
        parameter.getCustomParams().putAll(fmap);
        parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj);
        parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj);
        parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj);
        parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj);
        parameter.setCustomParam("orgIds", orgIds);
        parameter.setCustomParam("orgNums", orgNums);
        Map<Integer, List<Object>> map = getlogMessageMap();
        parameter.setCustomParam("logMessageMap", map);
        parameter.setFormId("bcm_isbizrulesetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Map<String, Object> f7KeyMap = SerializationUtils.fromJsonString(getPageCache().get(f7CACHEKEY), Map.class);
        switch (key) {
            case "model":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {// 获取当前体系id
                    ThreadCache.put("getModelId", newValue.getLong("id"));
                }
                modelChange(f7KeyMap);
                break;
            case "period":
            case "year":
            case "scenario":
            case "currency":
                commonChange(e, key, f7KeyMap);
                break;
            case "cslscheme":
                // The user's scheme choice is saved first, then the organisation tree and grid are
                // rebuilt, because the tree depends on the consolidation scheme.
                saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
                refreshLeftTree(getModelId());
                refreshEntryEntity();
                break;
            case "allsub":
                changeAllSub(e.getChangeSet()[0].getNewValue());
                break;
            case "showorgtype":
                // The display mode is copied to the page cache before the rebuild, because the
                // tree builders read the cached value.
                String showType = (String) getModel().getValue(CACHE_SHOW_ORG_TYPE);
                getPageCache().put(CACHE_SHOW_ORG_TYPE, showType);
                refreshLeftTree(getModelId());
                refreshEntryEntity();
                break;
            case "showscheduletype":
                String showScheduleType = (String) getModel().getValue(CACHE_SHOW_SCHEDULE_TYPE);
                getPageCache().put(CACHE_SHOW_SCHEDULE_TYPE, showScheduleType);
                refreshLeftTree(getModelId());
                refreshEntryEntity();
                break;
            default:
                break;
        }
    }

    private void changeAllSub(Object newValue) {
        // The new value is not needed: refreshEntryEntity reads allsub from the form itself.
        refreshEntryEntity();
    }

    private void commonChange(PropertyChangedArgs e, String key, Map<String, Object> f7KeyMap) {
        // Does nothing when the member did not change, or when the inherited dimension check
        // returns false. Otherwise the F7 map is updated (a cleared field removes its key),
        // written back to the cache, and tree and grid are rebuilt; the model field must be set at
        // that point.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) { // 若值没有改变，则直接返回
            return;
        }
        Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
        if (!isSureReturn) {
            return;
        }
        if (newValue != null) {
            f7KeyMap.put(key, newValue.getLong("id"));
        } else {
            f7KeyMap.remove(key);
        }
        getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
        DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
        refreshLeftTree(modelDyn.getLong("id"));
        refreshEntryEntity();
    }

    private void actionCheckTable() {
        DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) getModel().getValue("period");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null)
            mainPageView = this.getView();
        // The page id is tied to the main view, so each main view has one check-table tab, which
        // is reused and activated when it already exists.
        String pageId = "dismbidata" + mainPageView.getPageId();
        IFormView childView = mainPageView.getView(pageId);
        // 若空则再次打开
        if (childView == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_dismbidatalist");
            parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj == null ? null : currencyObj.getLong("id"));
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            IFormView appPageView = this.getView().getParentView();
            if (appPageView == null)
                appPageView = this.getView();
            // 展现前端视图
            appPageView.showForm(parameter);
            // The form is shown on the app page view before the action is sent.
            this.getView().sendFormAction(appPageView);
        } else {// 若存在则切换表格
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }
    }

    private void modelChange(Map<String, Object> f7KeyMap) {
        // Resets the dimension fields and the consolidation scheme for the new model, rebuilds the
        // tree and sets the currency to the new model's EC member.
        propertyChangedModelUse(dimKeys);
        initCslschemeValue(String.valueOf(getModelId()), false);
        f7KeyMap.clear();
        DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
        refreshLeftTree(modelDyn.getLong("id"));
        refreshCurrency();
    }

    private void refreshCurrency() {
        // Looks up the member with the EC number in the model held in the page cache; when it is
        // missing the currency is left unchanged.
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
        DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[] {modelFilter, currencyFilter});
        if (currencyDy != null) {
            getModel().setValue("currency", currencyDy.getLong("id"));
        }
    }

    private void actionCollect() {
        // Starts collection with isSync false; the mode chosen later in the acquisition dialog
        // decides the actual mode.
        doCollect(false, false, null);
    }

    private void actionCollectAsync() {
        // When the global P002 parameter is on, the model type is FIN and a selected scheme comes
        // from the middle library, the batch dialog is shown first. Its callback calls doCollect
        // again with the chosen batch names.
        int[] selectedRows = getSelectedEntry();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请勾选待执行记录再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (ConfigServiceHelper.getGlobalBoolParam("P002")) {
            String modelType = HWModelParamUtil.getModelType(getModelId());
            if (HWModelTypeEnum.FIN.getNumber().equals(modelType) && existMiddleScheme()) {// 如果存在中间库的集成方案
                showForm();
            } else {
                doCollect(true, false, null);
            }
        } else {
            doCollect(true, false, null);
        }
    }

    private void actionCollectAsync(boolean isEntryIntegrate) {
        doCollect(true, isEntryIntegrate, null);
    }

    private void doCollect(boolean isSync, boolean isEntryIntegrate, Set<String> batchName) {
        // Shared start of every collect action, in this order: validate dimensions and selection,
        // sync base data if a selected scheme asks for it, refuse pairs that are still running or
        // queued, and cache the flags for the dialog callbacks. Finally it opens either the
        // template dialog or the acquisition-mode dialog.
        if (!validate()) {
            return;
        }
        int[] selectedRows = getSelectedEntry();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请勾选待执行记录再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (int row : selectedRows) {
            col.add(dyncol.get(row));
        }

        // 如果提交的数据存在勾选同步基础资料，则先进行同步基础资料 --开始
        boolean synstatus = sysnBase(col);
        if (!synstatus) {
            getView().showTipNotification(ResManager.loadKDString("有其它采集正在同步基础资料，请稍后再试。", "ISSchemeDataCollectPlugin2_44", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 如果提交的数据存在勾选同步基础资料，则先进行同步基础资料 --结束

        // 重复执行集成判断
        boolean repeatStatus = repeatVerification(col);
        if (repeatStatus) {
            getView().showTipNotification(ResManager.loadKDString("所选集成方案待执行记录中有采集状态为‘执行中’或‘排队中’，请稍后再试。", "ISSchemeDataCollectPlugin2_48", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Set<Long> schemeIds = col.stream().map(d -> d.getLong("schemename.id")).collect(Collectors.toSet());
        DynamicObjectCollection integrateimpmodes = QueryServiceHelper.query("bcm_isimportmode", "importmode", new QFilter("scheme", "in", schemeIds).toArray());
        
        // One selected scheme in replace mode is enough to show the replace warning, which says
        // data is cleared before integration.
        boolean isReplaceImport = integrateimpmodes.stream().anyMatch(s-> ISImpModeEnum.REPLACEIMPORT.getCode().equals(s.getString("importmode")));// 是否存在替换模式
        
        // The flags must be cached before a dialog opens, because closedCallBack and
        // confirmCallBack run in a later request and read them from the page cache.
        cacheCollectParam(isSync, isEntryIntegrate, batchName,isReplaceImport);
        
        // The template dialog appears only on the scheme tab with a single EASREP scheme focused;
        // its callback then opens the acquisition-mode dialog.
        if (checkNeedFilterTemplate()) {// 检查是否需要过滤方案模板
            Set<Long> orgIds = col.stream().map(d -> d.getLong("org.id")).collect(Collectors.toSet());
            showTemplateSelectForm(orgIds);
        } else {
            showAcquisitionModeForm();
        }
    }

    /**
     *  重复执行集成判断
     * -------------------------------------
     * 如果将要执行集成的分部与之前的集成还没有结束，
     * 则不允许执行集成操作
     */
    private boolean repeatVerification(DynamicObjectCollection col) {
        // Returns true when any selected organisation and scheme pair already has an execution
        // record in status "2" or "8" for the same model, scenario, year, period and currency. All
        // five form fields must be set, which validate in doCollect ensures.
        long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
        long scenarioId = (Long) ((DynamicObject) getModel().getValue("scenario")).get("id");
        long yearId = (Long) ((DynamicObject) getModel().getValue("year")).get("id");
        long periodId = (Long) ((DynamicObject) getModel().getValue("period")).get("id");
        long currencyId = (Long) ((DynamicObject) getModel().getValue("currency")).get("id");
        Set<Pair<Long,Long>> orgSchemePairs = new HashSet<>();
        for (DynamicObject dynamicObject : col) {
            Pair<Long,Long> orgSchemePair = new Pair(dynamicObject.get("org" + ".id"),dynamicObject.get("schemename" + ".id"));
            orgSchemePairs.add(orgSchemePair);
        }
        QFilter modelQFilter = new QFilter("model","=",modelId);
        QFilter scenarioQFilter = new QFilter("scenario","=",scenarioId);
        QFilter yearQFilter = new QFilter("fy","=",yearId);
        QFilter periodQFilter = new QFilter("period","=",periodId);
        QFilter currencyQFilter = new QFilter("currency","=",currencyId);
        Set<String> status = Stream.of("2", "8").collect(Collectors.toSet());
        QFilter collectStatusQFilter = new QFilter("collectstatus","in",status);
        QFilter[] filters = new QFilter[]{modelQFilter, scenarioQFilter, yearQFilter, periodQFilter, currencyQFilter,collectStatusQFilter};
        String selectFields = "id,org,scheme,collectstatus";
        DynamicObject[] executors = BusinessDataServiceHelper.load("bcm_schemeexecuterec", selectFields, filters);
        if(executors != null && executors.length > 0){
            for (DynamicObject executor : executors) {
                for (Pair<Long, Long> orgSchemePair : orgSchemePairs) {
                    // Ids are compared as objects, so the record's org_id and scheme_id must be
                    // Long values like the pair entries.
                    if(orgSchemePair.p1.equals(executor.get("org_id")) && orgSchemePair.p2.equals(executor.get("scheme_id"))){
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断是否需要同步基础资料，需要同步时，先加锁再同步
     *
     * @param col 集成页面中选中的记录集合
     * @return true:无需同步或同步已完成， false：未获取到锁，有其它采集正在同步
     */
    private boolean sysnBase(DynamicObjectCollection col) {
        // Base data is imported only when at least one selected scheme has synbase set; a null
        // flag counts as not set. The lock is tried with a 3000 wait, the import runs while it is
        // held and it is released in finally even when the import throws.
        boolean needSyn = false;
        for (DynamicObject object : col) {
            if(object.get("schemename.synbase")!=null){
                if (object.getBoolean("schemename.synbase")) {
                    needSyn = true;
                    break;
                }
            }
        }

        if (!needSyn) {// 没有勾选同步基础资料
            return true;
        }

        try (DLock lock = DLock.create(IS_SYNBASE);) {
            if (lock.tryLock(3000)) {
                try {
                    BaseDataImportHelper importHelper = new BaseDataImportHelper();
                    importHelper.importBaseData();
                } finally {
                    lock.unlock();
                }
            } else {
                return false;
            }
        }

        return true;
    }

    private boolean checkNeedFilterTemplate() {
        // True only on the scheme tab when the focused node is a scheme rather than a catalog and
        // that scheme's source number is EASREP; the focused node id is loaded as a scheme id.
        if (!isEntityTab()) {
            Map<String, Object> focusNode = getCurrentTree().getTreeState().getFocusNode();
            if ((Boolean) focusNode.get("isParent")) {
                return false;
            }
            String schemeId = getCurrentTree().getTreeState().getFocusNodeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "bcm_isscheme");
            if (EASREP.equals(scheme.getDynamicObject("issrc").getString("number"))) {
                return true;
            }
        }
        return false;
    }

    private void showTemplateSelectForm(Set<Long> orgIds) {
        // The organisation ids go over as JSON and the year, period and scenario ids as strings;
        // the callback stores the returned templates under "template" and then opens the
        // acquisition-mode dialog.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templateselect");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", getModelId());
        formShowParameter.setCustomParam(SELECT_ORG, ObjectSerialUtil.toJson(orgIds));
        IDataModel model = getModel();
        formShowParameter.setCustomParam("yearId", ((DynamicObject) model.getValue("year")).getString("id"));
        formShowParameter.setCustomParam("periodId", ((DynamicObject) model.getValue("period")).getString("id"));
        formShowParameter.setCustomParam("scenarioId", ((DynamicObject) model.getValue("scenario")).getString("id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_templateselect"));
        getView().showForm(formShowParameter);
    }

    private void showAcquisitionModeForm() {
        // Exactly one of msg1 and msg2 is passed: the replace warning when the cached flag is
        // true, otherwise the merge prompt; a missing flag counts as false.
        boolean isReplaceImport = Boolean.parseBoolean(getPageCache().get("isReplaceImport"));
        
        String caption1 = ResManager.loadKDString("提示：所选方案集成模式存在替换模式，会清除数据再集成，是否继续？", "ISSchemeDataCollectPlugin2_46", "fi-bcm-formplugin", new Object[0]);
        String caption2 = ResManager.loadKDString("提示：所选方案集成模式为合并模式，是否继续?", "ISSchemeDataCollectPlugin2_45", "fi-bcm-formplugin", new Object[0]);
        
        if (isReplaceImport) {
            caption2 = null;
        } else {
            caption1 = null;
        }
        
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_acquisitionmode");
        formShowParameter.setCustomParam("msg1", caption1);
        formShowParameter.setCustomParam("msg2", caption2);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_acquisitionmode"));
        getView().showForm(formShowParameter);
    }
    
    private void cacheCollectParam(boolean isSync, boolean isEntryIntegrate, Set<String> batchName, boolean isReplaceImport) {
        // Flags are stored as strings and batch names as serialized bytes; batchName is written
        // only when present, and removeCollectParamCache clears all four keys after a callback has
        // read them.
        IPageCache pageCache = getPageCache();
        pageCache.put("isSync", String.valueOf(isSync));
        pageCache.put("isEntryIntegrate", String.valueOf(isEntryIntegrate));
        
        pageCache.put("isReplaceImport",String.valueOf(isReplaceImport));
        
        if (batchName != null) {// 有可能为null
            pageCache.put("batchName", ObjectSerialUtil.toByteSerialized(batchName));
        }
    }
    private void removeCollectParamCache() {
        IPageCache pageCache = getPageCache();
        pageCache.remove("isSync");
        pageCache.remove("isEntryIntegrate");
        pageCache.remove("isReplaceImport");
        pageCache.remove("batchName");
    }
    private void collect(boolean isSync, boolean isEntryIntegrate, Set<String> batchName, List<Long> selectTemplate, DynamicObjectCollection col) {
        // Submits the given rows for the form's model, scenario, year, period and currency. In
        // synchronous mode the current view and plugin go along so the task can report back to
        // this page. Failures are shown and never rethrown: a business exception shows its own
        // message, anything else is logged with a generic message. In every outcome the grid is
        // rebuilt.
        IDataModel dataModel = getModel();
        DynamicObject modelObj = (DynamicObject)dataModel.getValue("model");
        String modelType = HWModelParamUtil.getModelType(modelObj.getLong("id"));
        // The model type must not be null, since equals is called on it.
        boolean isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
        boolean hasShowMessage = false;
        try {
            IntegrateEntity intEntity = new IntegrateEntity();// 采集实体
            DynamicObject sceneObj = (DynamicObject) dataModel.getValue("scenario");
            DynamicObject yearObj = (DynamicObject) dataModel.getValue("year");
            DynamicObject periodObj = (DynamicObject) dataModel.getValue("period");
            DynamicObject currencyObj = (DynamicObject) dataModel.getValue("currency");

            intEntity.setModel(modelObj.getLong("id"), modelObj.getString("number"));
            intEntity.setScene(sceneObj.getLong("id"), sceneObj.getString("number"));
            intEntity.setYear(yearObj.getLong("id"), yearObj.getString("number"));
            intEntity.setPeriod(periodObj.getLong("id"), periodObj.getString("number"));
            intEntity.setCurrency(currencyObj.getLong("id"), currencyObj.getString("number"));
            intEntity.putCustomParam("isEntryIntegrate", isEntryIntegrate);
            if (isSync) {
                intEntity.putCustomParam("currentView", this.getView());
                intEntity.putCustomParam("currentPlugin", this);
            }
            if (batchName != null) {
                intEntity.putCustomParam("batchname", batchName);
            }
            if (selectTemplate != null && !selectTemplate.isEmpty()) {
                intEntity.putCustomParam("selecttemplate", selectTemplate);
            }
            List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(intEntity.getModel().p1);

            // 组织方案对组装
            Set<String> schemeNums = new HashSet<>(16);
            for (DynamicObject row : col) {
                DynamicObject orgDyn = row.getDynamicObject(entry_org);
                DynamicObject scheme = row.getDynamicObject(entry_scheme);
                // Entry integration adds only location-PR schemes on an LG model. On other models
                // it adds one pair per distinct scheme number, taken from the first row that
                // carries it.
                if (isEntryIntegrate) {
                    if(isLG){
                        if("PR".equalsIgnoreCase(scheme.getString("location"))){
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"), scheme.getLong("id"), scheme.getString("number"));
                        }
                    }else {
                        if (!schemeNums.contains(scheme.getString("number"))) {
                            schemeNums.add(scheme.getString("number"));
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"), scheme.getLong("id"), scheme.getString("number"));
                        }
                    }
                } else {
                    // For an exchange-rate organisation the scheme's rate currencies are stored on
                    // the entity, and the same pair is added once per entry in getCurrency4Rate;
                    // three entries give three identical pairs.
                    if (rateOrgIdList.contains(orgDyn.getLong("id"))) {// 交叉汇率
                        IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, scheme.getLong("id"), orgDyn.getString("number"));
                        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                        for (int i = 0; i < currency4Rate.size(); i++) {
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"), scheme.getLong("id"), scheme.getString("number"));
                        }
                    } else {
                        intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"), scheme.getLong("id"), scheme.getString("number"));
                    }
                }
            }
            // When no pair is left, typically because no scheme had location PR, a tip is shown
            // and nothing is submitted.
            if (intEntity.getOrgSchemePairs().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // A false return means the task was moved to the background; the grid is refreshed and
            // hasShowMessage stops the entry-integration messages below.
            if (!IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, isEntryIntegrate, ctx -> ISSchemeDataCollectHelper.collectRpt(ctx, this))) {// 任务转入后台执行时刷新页面数据
                refreshEntryEntity();
                getView().showSuccessNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
                hasShowMessage = true;
            }
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                logger.error("datacollect error", e);
                getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系技术人员分析日志。", "ISSchemeDataCollectPlugin2_52", "fi-bcm-formplugin", new Object[0]));
            }
            refreshEntryEntity();
            return;
        }

        Map<Integer, List<Object>> map = null;
        try {
            // The log details are read before the grid is rebuilt, while the selected row indexes
            // still point at the submitted rows; a failure here is only logged so that collection
            // still completes.
            map = getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }
        refreshEntryEntity();
        if (isSync) {
            if (!hasShowMessage && isEntryIntegrate) {
                if (isLG) {
                    getView().showSuccessNotification(ResManager.loadKDString("采集完成，法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_22", "fi-bcm-formplugin", new Object[0]));
                }else {
                    getView().showSuccessNotification(ResManager.loadKDString("当前体系为集团财报，集团财报只需选择任一组织的集成方案即可将所有组织的源日记账数据集成生成分录。", "ISSchemeDataCollectPlugin2_23", "fi-bcm-formplugin", new Object[0]));
                }
            }
            String doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
            String doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
            if (map != null)
                printLogMessage(doName, map, doSuccesss);
        } else {
            // The count covers records in status "2" or "8" for every model, not only the current
            // one.
            QFilter collectStatusQFilter = new QFilter("collectstatus", "in",  new String []{"2", "8"});
            DynamicObject[] executors = BusinessDataServiceHelper.load("bcm_schemeexecuterec", "id", new QFilter[] {collectStatusQFilter});
            getView().showSuccessNotification(String.format(ResManager.loadKDString("异步采集中，请刷新日志查看采集进度，系统当前还有%s个任务待执行。", "ISSchemeDataCollectPlugin2_55", "fi-bcm-formplugin", new Object[0]),executors.length));
            String doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
            String doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
            if (map != null)
                printLogMessage(doName, map, doSuccesss);
        }
    }

    /*
     * 为每条选中记录生成操作日志
     */
    private void printLogMessage(String doName, Map<Integer, List<Object>> map, String doSuccesss) {
        // Writes one operation log per entry. The text is the four list values in order
        // (organisation number, organisation name, scheme number, scheme name) separated by
        // spaces, then a comma and the completion text.
        Iterator<Map.Entry<Integer, List<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            List<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String schemeNumber = (String) value.get(2);
            String schemeName = (String) value.get(3);
            OperationLogUtil.writeOperationLog(getView(), doName, orgName + " " + number + " " + schemeNumber + " " + schemeName + "," + doSuccesss, getModelId());
        }
    }

    private Map<Integer, List<Object>> getlogMessageMap() {
        // Maps 0, 1, 2 and so on, in selection order, to the selected row's organisation number
        // and name and scheme number and name.
        int[] selectRows = getSelectedEntry();
        Map<Integer, List<Object>> map = new HashMap<>(16);
        List<Object> list = null;
        Integer i = 0;
        for (int selectRow : selectRows) {
            list = new ArrayList<>(10);
            DynamicObject entryentityData = getModel().getEntryRowEntity(ctl_entryentity, selectRow);
            list.add(entryentityData.getString("org.number"));
            list.add(entryentityData.getString("org.name"));
            list.add(entryentityData.getString("schemename.number"));
            list.add(entryentityData.getString("schemename.name"));
            map.put(i, list);
            i++;
        }
        return map;
    }
    /**
     * 采集日志
     */
    private void actionCollectLog(Long exeId) {
        // Without an execution id, the log list tab of this main view is reused when it is open.
        // With an id, a page id built from the current time is used, so every hyperlink click
        // opens a new tab filtered to that record. Only the first selected row's scheme is passed
        // as a filter.
        DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) getModel().getValue("period");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null)
            mainPageView = this.getView();
        String pageId = "schemecollectlog" + mainPageView.getPageId();
        // The lookup uses the shared page id, before it may be replaced for a single-record view.
        IFormView childView = mainPageView.getView(pageId);
        if(exeId!=null){
            pageId = "schemecollectlog"+System.currentTimeMillis();
        }
        if (childView != null && exeId==null) {
            childView.activate();
            this.getView().sendFormAction(childView);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            Map<String, Object> fmap = new HashMap<>();
            dealWhileFilterData(fmap);
            parameter.getCustomParams().putAll(fmap);
            parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj == null ? null : currencyObj.getLong("id"));
            DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
            int[] selectedRows = getSelectedEntry();
            if (selectedRows != null&& selectedRows.length>0) {
                DynamicObject schemeObj = dyncol.get(selectedRows[0]).getDynamicObject(entry_scheme);
                parameter.setCustomParam("scheme", schemeObj == null ? null : schemeObj.getLong("id"));
            }
            parameter.setBillFormId("bcm_isschemecollectlog");
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("exeId",exeId);
            IFormView appPageView = this.getView().getParentView();
            if (appPageView == null)
                appPageView = this.getView();
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);
        }
    }
    //刷新
    private void actionRefresh() {
        // Rebuilds the tree before the grid, because the grid relies on the tree's focus and
        // cached names.
        refreshLeftTree(getModelId());
        refreshEntryEntity();
    }
    private void dealWhileFilterData(Map<String, Object> fmap) {
        // Puts the distinct scheme numbers of the selected rows under temNumbers for the opened
        // form.
        EntryGrid teg = (EntryGrid) this.getControl(ctl_entryentity);
        int[] sRows = teg.getSelectRows();
        Set<String> temNumbers = new HashSet<>(16);
        for (int i : sRows) {
            temNumbers.add(getModel().getEntryRowEntity(ctl_entryentity, i).getString("schemename.number"));
        }
        fmap.put("temNumbers", temNumbers);
    }
    private int[] getSelectedEntry() {
        EntryGrid teg = (EntryGrid) this.getControl(ctl_entryentity);
        return teg.getSelectRows();
    }

    /*
     * 任务选择框的公共过滤器
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query on this page is limited to the selected model.
        e.getQFilters().add(getFilter());
    }

    /**
     * 按照体系过滤
     */
    private QFilter getFilter() {
        // With no model selected the fixed condition "2 = 1" is used in place of the model filter.
        QFilter qf = null;
        if (getModel().getValue("model") == null) {
            qf = new QFilter("2", "=", 1);
        } else {
            Long modelid = ((DynamicObject) getModel().getValue("model")).getLong("id");
            qf = new QFilter("model", "=", modelid);
        }
        return qf;
    }

    /**
     * 公共过滤条件
     * 
     * @return qf
     */
    private QFilter getMembFilter() {
        // Filters execution records by model, scenario, year, period and currency. The scenarioid
        // variable holds the model id.
        QFilter qf = null;
        // When any of scenario, year, period or currency is empty the same fixed "2 = 1" condition
        // is returned.
        if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("currency") == null) {
            qf = new QFilter("2", "=", 1);
        } else {
            Long scenarioid = ((DynamicObject) getModel().getValue("model")).getLong("id");
            qf = new QFilter("model", "=", scenarioid);
            qf.and(new QFilter("scenario", "=", ((DynamicObject) getModel().getValue("scenario")).getLong("id")));
            Long fyid = ((DynamicObject) getModel().getValue("year")).getLong("id");
            qf.and(new QFilter("fy", "=", fyid));
            Long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
            qf.and(new QFilter("period", "=", periodid));
            Long currencyid = ((DynamicObject) getModel().getValue("currency")).getLong("id");
            qf.and(new QFilter("currency", "=", currencyid));
        }
        return qf;
    }

    /**
     * 刷新执行记录
     */
    private void refreshEntryEntity() {
        // 【重置超时状态】 - 表格页面刷新时判断执行中和排队中的状态是否已经超时，超时后设置为失败状态。
        if (getModel().getValue("currency") != null) {
            // 2 * 60 * 60 * 1000 = 7,200,000 ms, so a running record last modified over two hours
            // ago is set to failed.
            long runningTime = 2 * 60 * 60 * 1000;
            String runningStatus = Integer.toString(CollectStatusEnum.RUNNING.getValue());
            String errorInfo = ResManager.loadKDString("集成服务关闭或停止，任务执行失败。", "ISSchemeDataCollectPlugin2_49", "fi-bcm-formplugin", new Object[0]);
            checkAndResetRecStatus(runningTime, runningStatus, errorInfo);
            // 30 * 60 * 60 * 1000 = 108,000,000 ms, so a queued record untouched for thirty hours
            // is set to failed.
            long lineupTime = 30 * 60 * 60 * 1000;
            String collectStatus = Integer.toString(CollectStatusEnum.LINEUP.getValue());
            checkAndResetRecStatus(lineupTime, collectStatus, errorInfo);
        }

        // The grid is emptied before any check, so a missing model or an unusable focus leaves it
        // empty.
        getModel().deleteEntryData(ctl_entryentity);
        if (!validateConditionNoTip())
            return;
        TreeView tree = getCurrentTree();
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        String rootNodeId = getPageCache().get(ROOT_NODE_ID);
        // "0" is the id of the fallback "All" node and of the node findCacheNode returns when
        // nothing is selected.
        if ("0".equals(focusNodeId)|| StringUtils.isEmpty(focusNodeId)){
            return ;
        }
        if (focusNodeId.equals(rootNodeId)) {
            return;
        }
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = null;
        Long focusid = LongUtil.toLong(focusNodeId);
        if (isEntityTab()) {
            schemeOrgIdMaps = geneOrgEntity(focusid);
        } else {
            schemeOrgIdMaps = geneSchemeEntity(focusid);
        }
        if(getModel().getValue("scenario") != null){
            List<Long> schemeIds = new ArrayList<>(schemeOrgIdMaps.rowKeySet());
            String scenarioNum = ((DynamicObject) getModel().getValue("scenario")).getString("number");
            if(getModel().getValue("year") != null && getModel().getValue("period") != null){
                String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
                String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
                IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(),scenarioNum,periodNum,yearNum,schemeIds);
                // 再按财年、期间的单成员映射过滤方案
                Long yearDimId = ((DynamicObject) getModel().getValue("year")).getDynamicObject("dimension").getLong("id");
                Long periodDimId = ((DynamicObject) getModel().getValue("period")).getDynamicObject("dimension").getLong("id");
                // Schemes listed in the first map under the year number or "*" are kept, minus
                // those listed in the second map under the exact year number. For example first
                // {"Y1":[1], "*":[2,3]} and second {"Y1":[3]} give {1,2}.
                Pair<Map<String, List<Long>>, Map<String, List<Long>>> yearMemberPair = IntegrationUtil.filterSingleMapMems(yearDimId, schemeIds,new ArrayList<String>(){{add(yearNum);add("*");}});
                Set<Long> set = new HashSet<>();
                yearMemberPair.p1.values().forEach(set::addAll);
                if (yearMemberPair.p2.get(yearNum) != null) {
                    set.removeAll(yearMemberPair.p2.get(yearNum));
                }
                // The period filter runs on the year result with the same rule, so a scheme must
                // pass both.
                Pair<Map<String, List<Long>>, Map<String, List<Long>>> periodMemberPair = IntegrationUtil.filterSingleMapMems(periodDimId, set,new ArrayList<String>(){{add(periodNum);add("*");}});
                Set<Long> set1 = new HashSet<>();
                periodMemberPair.p1.values().forEach(set1::addAll);
                if (periodMemberPair.p2.get(periodNum) != null) {
                    set1.removeAll(periodMemberPair.p2.get(periodNum));
                }
                schemeIds = new ArrayList<>(set1);
            }else {
                //只有情景 无年期 仅获取生效的即可
                Set<Long> scenarioSchemeIds = IntegrationUtil.filterSchemeByScenario(getModelId(),scenarioNum,schemeIds);
                QFBuilder qFBuilder = new QFBuilder();
                qFBuilder.add("id", "in",scenarioSchemeIds);
                qFBuilder.add("status","=","1");
                DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme","id, number, effectivedate, expiringdate, versionnumber",qFBuilder.toArray(),"number asc, versionnumber desc");
                schemeIds.clear();
                //筛选作为最终的条件
                for (DynamicObject dynamic : dynamics) {
                    schemeIds.add(dynamic.getLong("id"));
                }
            }
            //根据情景映射过滤
            Set<Long> sidSet = filterByScenario(schemeIds,scenarioNum);
            // Cells are collected first as "scheme_org" strings such as "12_34" and removed
            // afterwards, because the table must not be changed while its cellSet is being
            // iterated.
            List<String> needRemove = Lists.newArrayList();
            for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                if (!sidSet.contains(cell.getRowKey())) {
                    needRemove.add(Long.toString(cell.getRowKey()) + "_" + Long.toString(cell.getColumnKey()));
                }
            }
            for (String s : needRemove) {
                String[] idArray = s.split("_");
                schemeOrgIdMaps.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
            }

        }

        int count = 0;
        if(schemeOrgIdMaps.isEmpty())return;
        // treeCacheMap is stored by getOrgTree; both the org and the scheme paths call it, so it
        // is present whenever cells remain.
        Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("treeCacheMap"));
        // Up to 100 rows are filled through the model one field at a time. Larger sets are written
        // straight into the entry collection and pushed to the client once with updateView.
        if(schemeOrgIdMaps.size()<=100){
            if(!schemeOrgIdMaps.isEmpty())
                getModel().batchCreateNewEntryRow(ctl_entryentity, schemeOrgIdMaps.size());
            DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, name, versionnumber", new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
            Map<Long, DynamicObject> schemeIdMap = Stream.of(schemes).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                getModel().setValue(entry_scheme, cell.getRowKey(), count);
                getModel().setValue(entry_org, cell.getColumnKey(), count);
                String number = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", cell.getColumnKey()).getNumber();
                getModel().setValue("orgname", treeCacheMap.get(number), count);
                // The version label uses one decimal, so 1.5 shows as "V1.5".
                getModel().setValue("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()), count);

                DynamicObject excutor = cell.getValue();
                // A cell holding an execution record fills the status columns from it. A cell
                // still holding the scheme gets ready and collect status 1, but only when all four
                // dimensions are set.
                if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
                    // 采集状态
                    getModel().setValue(entry_collectstatus, excutor.get(entry_collectstatus), count);
                    getModel().setValue(entry_checkstatus, excutor.get(entry_checkstatus), count);
                    getModel().setValue(entry_modifier, excutor.get(entry_modifier), count);
                    getModel().setValue(entry_step, excutor.get(entry_step), count);
                    getModel().setValue(entry_batch, excutor.get(entry_batch), count);

                    Date startDate = excutor.getDate(entry_modifydate);
                    Date endDate = excutor.getDate("endtime");
                    getModel().setValue(entry_optime, excutor.getDate("optime"), count);
                    getModel().setValue(entry_exeip, excutor.getString(entry_exeip), count);
                    getModel().setValue(entry_exeid, excutor.getLong("id"), count);
                    getModel().setValue(entry_modifydate, startDate, count);
                    getModel().setValue(entry_enddate, endDate, count);
                    // 耗时
                    if (startDate != null && endDate != null) {
                        // The duration is the end time minus the last modify time, formatted by
                        // calculate.
                        Long spend = endDate.getTime() - startDate.getTime();
                        StringBuffer sb = calculate(spend);
                        getModel().setValue("spend", sb.toString(), count);
                    }
                } else {
                    if (valicateMembConditionNoTip()) {
                        getModel().setValue(entry_checkstatus, CheckStatusEnum.READY.getValue(), count);
                        getModel().setValue(entry_collectstatus, 1, count);
                    }
                }
                count++;
            }
        }else {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");// 直接获取动态对象集合，并对其进行插入记录
            DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, name, versionnumber", new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id, number, name", new QFilter("id", "in", schemeOrgIdMaps.columnKeySet()).toArray());
            Map<Long, DynamicObject> schemeIdMap = Stream.of(schemes).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            Map<Long, DynamicObject> orgIdMap = Stream.of(orgs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            Map<Long, DynamicObject> orgNameIdMap = Stream.of(orgs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set(entry_scheme, schemeIdMap.get(cell.getRowKey()));
                String number = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", cell.getColumnKey()).getNumber();
                addNew.set("orgname", treeCacheMap.get(number));
                addNew.set(entry_org, orgIdMap.get(cell.getColumnKey()));
                addNew.set("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()));
                DynamicObject excutor = cell.getValue();// 执行记录赋值
                if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
                    // 采集状态
                    addNew.set(entry_checkstatus, excutor.get(entry_checkstatus));
                    addNew.set(entry_collectstatus, excutor.get(entry_collectstatus));
                    addNew.set(entry_modifier, excutor.get(entry_modifier));
                    Date startDate = excutor.getDate(entry_modifydate);
                    Date endDate = excutor.getDate("endtime");
                    addNew.set(entry_optime, excutor.getDate("optime"));
                    addNew.set(entry_exeip, excutor.getString(entry_exeip));
                    addNew.set(entry_exeid, excutor.getLong("id"));
                    addNew.set(entry_modifydate, startDate);
                    addNew.set(entry_enddate, endDate);
                    addNew.set(entry_step, excutor.get(entry_step));
                    addNew.set(entry_batch, excutor.get(entry_batch));
                    // 耗时
                    if (startDate != null && endDate != null) {
                        Long spend = endDate.getTime() - startDate.getTime();
                        StringBuffer sb = calculate(spend);
                        addNew.set("spend", sb.toString());
                    }
                } else {
                    if (valicateMembConditionNoTip()) {
                        addNew.set(entry_checkstatus, CheckStatusEnum.READY.getValue());
                        addNew.set(entry_collectstatus, 1);
                    }
                }
            }
            getView().updateView("entryentity");
        }
        if (isEntityTab()) {
            // Organisation columns are made visible only on the org tab.
            getView().setVisible(true, "orgnumber", "org");
        }
    }
    private void checkAndResetRecStatus(long overTime, String collectStatus, String errorInfo) {
        // Loads this model's records in the given status and fails those whose modify date is at
        // least overTime ago; records without a modify date are skipped. For a limit of 7,200,000
        // ms, a record modified three hours ago (10,800,000 ms) is reset. The end time becomes the
        // old modify date, and the save is told not to refresh the modify date so the original
        // start stays visible.
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter statusFilter = new QFilter("collectstatus", "=", collectStatus);
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id, org, scheme, model, fy, period, currency, collectstatus, modifydate, modifier, endtime",new QFilter[] {modelFilter,statusFilter});
        List<DynamicObject> needResetRecs = new ArrayList<>();
        for (DynamicObject dynObj : dynObjs) {
            if (dynObj.getDate("modifydate") != null) {
                long startTime = dynObj.getDate("modifydate").getTime();
                long spend = new Date().getTime() - startTime;
                if (overTime <= spend) {
                    needResetRecs.add(dynObj);
                }
            }
        }
        for (DynamicObject dynObj : needResetRecs) {
            dynObj.set("collectstatus",CollectStatusEnum.FAIL.getValue());
            dynObj.set("modifydate",dynObj.getDate("modifydate")==null? new Date():dynObj.getDate("modifydate"));
            dynObj.set("endtime",dynObj.getDate("modifydate"));
        }
        OperateOption op = OperateOption.create();
        //重置采集状态不更新修改时间
        op.setVariableValue("updateModifyDate", "false");
        // The save and the log write also run when no record qualified, with empty arrays.
        SaveServiceHelper.save(needResetRecs.toArray(new DynamicObject[0]),op);
        // 写入执行日志
        writeExecuteLogs(needResetRecs.toArray(new DynamicObject[0]), errorInfo);
    }
    /**
     * Writes one failure log per reset record, with step "A" and the error text. The currency
     * comes from the record, or from the page's current value when the record has none, so the
     * "currency" field must be set on the form before this is called. refreshEntryEntity only
     * runs the reset when that field is set.
     */
    private void writeExecuteLogs(DynamicObject[] recDyns,String errorMsg) {
        List<DynamicObject> logs = new ArrayList<>(10);
        for (DynamicObject recDyn : recDyns) {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", recDyn.getDynamicObject("model").getLong("id"));
            dyObj.set("fy", recDyn.getDynamicObject("fy").getLong("id"));
            dyObj.set("period", recDyn.getDynamicObject("period").getLong("id"));
            dyObj.set("currency", recDyn.getDynamicObject("currency") == null ? ((DynamicObject) this.getModel().getValue("currency")).getLong("id") : recDyn.getDynamicObject("currency").getLong("id"));
            // The organisation and scheme ids are taken from the _id fields, with the plain fields
            // used when the _id value is 0.
            dyObj.set("org", recDyn.getLong("org_id") == 0 ? recDyn.getLong("org") : recDyn.getLong("org_id"));
            dyObj.set("scheme", recDyn.getLong("scheme_id") == 0 ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id"));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", recDyn.getLong("id"));
            dyObj.set("step", "A");
            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    private Set<Long> filterByScenario(List<Long> schemeIds,String scenarioNum) {
        // Returns the schemes mapped to the scenario in either of two ways. The first is a
        // single-member map whose target is the scenario number or "*" and whose dimension map
        // passes filterNotTarScenario. The second is a dimension map whose target default member
        // is the scenario number. The caller drops every pair whose scheme is not in the result.
        Set<Long> result = new HashSet<>();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        List<String> scenarioNumList = new ArrayList<>();
        scenarioNumList.add(scenarioNum);
        scenarioNumList.add(ALL);
        qfb.add("targmembnumber", "in", scenarioNumList);
        DynamicObject[] singMaps = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid.id,dimmapid", qfb.toArray());
        singMaps = filterNotTarScenario(singMaps);
        Arrays.stream(singMaps).forEach(item -> result.add(item.getLong("schemeid.id")));

        qfb.clear();
        qfb.add("scheme", "in", schemeIds);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,scheme.id", qfb.toArray());
        Arrays.stream(dimMaps).forEach(item -> result.add(item.getLong("scheme.id")));
        return result;
    }
    private DynamicObject[] filterNotTarScenario(DynamicObject[] singMaps) {
        // Keeps only single-member maps whose dimmapid points at a dimension map of mapped type
        // "1" with the model's Scenario dimension as target.
        Set<Long> result = new HashSet<>();
        Arrays.stream(singMaps).forEach(item -> result.add(item.getLong("dimmapid")));
        QFBuilder qfb = new QFBuilder();
        qfb.add("id", "in", result);
        qfb.add("mappedtype", "=","1");
        Long scenId = MemberReader.getDimensionIdByNum(this.getModelId(), "Scenario");
        qfb.add("isdimmaptargentry.tagdimension","=",scenId);
        DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qfb.toArray());
        result.clear();
        Arrays.stream(dimmap).forEach(item -> result.add(item.getLong("id")));
        List<DynamicObject> objList = new ArrayList<>();
        Arrays.stream(singMaps).forEach(item -> {if (result.contains(item.getLong("dimmapid"))) objList.add(item);});
        return objList.toArray(new DynamicObject[objList.size()]);
    }
    /* 计算耗时
     * @param spend 毫秒数
     * @return 耗时文本
     */
    public StringBuffer calculate(Long spend) {
        // Splits milliseconds into hours, minutes, seconds and milliseconds and appends only
        // non-zero parts. For example 3,723,045 gives 1 hour, 2 minutes, 3 seconds and 45
        // milliseconds; 0 or a negative value has no positive part and yields the "0 seconds"
        // text.
        long mi = spend % 1000;
        long se = spend / 1000 % 60;
        long min = spend / 1000 / 60 % 60;
        long hour = spend / 1000 / 60 / 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString(" 小时 ", "ISSchemeDataCollectPlugin2_30", "fi-bcm-formplugin", new Object[0]));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString(" 分钟 ", "ISSchemeDataCollectPlugin2_31", "fi-bcm-formplugin", new Object[0]));
        }
        if (se > 0) {
            sb.append(se).append(ResManager.loadKDString(" 秒 ", "ISSchemeDataCollectPlugin2_32", "fi-bcm-formplugin", new Object[0]));
        }
        if (mi > 0) {
            sb.append(mi).append(ResManager.loadKDString(" 毫秒 ", "ISSchemeDataCollectPlugin2_33", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("0 秒", "ISSchemeDataCollectPlugin2_34", "fi-bcm-formplugin", new Object[0]));
        }
        return sb;
    }

    // 组织节点点击时, 生成分录
    private Table<Long, Long, DynamicObject> geneOrgEntity(Long focusNodeId) {
        // Assignments are loaded for enabled schemes of type-"1" catalogs that the user may use
        // and whose istarg is NG, sorted by scheme with applytype descending. Inclusions are thus
        // applied before the "0" exclusions of the same scheme, and an exclusion always wins.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(getFilter());
        // 方案已启用且属于集成方案目录
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.templatecatalog.type = ?","1"));
        qfBuilder.add(new QFilter("scheme.id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId())));
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        String selectProperties = "scheme,entity,property,propertyvalue,range,applytype";
        // 方案分配
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, qfBuilder.toArray(), "scheme,applytype desc");
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        // 点击非末级节点且包含下级时, 取该节点下的所有组织
        DynamicObject orgTemp = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_entitymembertree");
        boolean allSub = (boolean) getModel().getValue("allsub");
        Map<String, Long> orgRangeId = new HashMap<>(16);
        Set<String> shareOrgs = new HashSet<>(16);
        // Only a non-leaf node with allsub set pulls in its whole subtree; otherwise just the
        // focused organisation is considered.
        if (!orgTemp.getBoolean("isleaf") && allSub) {
            AbstractTreeNode<Object> root = getOrgTree(getModelId(), getPageCache().get(CACHE_SHOW_ORG_TYPE));
            ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(focusNodeId), 999);
            handleALLNodes(treeNode, orgRangeId, shareOrgs);
        }
        orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
        // When only the focused organisation is in range, its number is also looked up as a
        // storage member.
        if(orgRangeId.size() == 1){
            shareOrgs.add(orgTemp.getString("number"));
        }
        // Shared members are replaced, by number, with the id of their storage member, so pairs
        // and execution records refer to storage organisations.
        reSetShareOrgs(orgRangeId, shareOrgs);
        List<String> orgNums = new ArrayList<>(orgRangeId.keySet());
        orgNums.add("*");
        List<Long> schemes = new ArrayList<>(schemeAssignEntitys.length);
        Arrays.stream(schemeAssignEntitys).forEach(s -> schemes.add(s.getDynamicObject("scheme").getLong("id")));
        // The single-member organisation maps are fetched once for all assigned schemes, for the
        // range numbers plus "*".
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(orgTemp.getDynamicObject("dimension").getLong("id"), schemes, orgNums);
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            Long mId = 0l;
            String mnumber = null;
            boolean isCustom = false;
            if (entity == null) { // 多成员
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                // A multi-member assignment with no property value cannot be expanded into orgs,
                // so it is skipped. The scheme-tree variant below skips it the same way.
                if(ObjectUtils.isEmpty(propertyvalue))continue;
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
            String applytype = schemeAssign.getString("applytype");
            // Each member covered by the assignment's range is used only if it is in the
            // organisation range. The scheme must also be included by the organisation maps under
            // that number or "*" and not excluded under that exact number; then the pair is added
            // or, for applytype "0", removed.
            rangItem.matchItems(c -> {
                if (orgRangeId.containsKey(c.number)) {
                    DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                    Long schemeid = scheme.getLong("id");
                    if (scheme != null && ((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid)) || (orgMember2Pair.p1.get("*") != null && orgMember2Pair.p1.get("*").contains(schemeid)))
                            && (orgMember2Pair.p2.get(c.number) == null || !orgMember2Pair.p2.get(c.number).contains(schemeid))) {
                        if ("0".equals(applytype))
                            // 排除
                            schemeOrgIdMaps.remove(schemeid, orgRangeId.get(c.number));
                        else// 包含方案
                            schemeOrgIdMaps.put(schemeid, orgRangeId.get(c.number), scheme);
                    }
                }
            });
        }
        // 方案状态
        selectProperties = "scheme,org,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
        qfBuilder.clear();
        // Execution records for the same dimensions replace the scheme in existing cells only, so
        // records for pairs filtered out above are ignored.
        qfBuilder.add(getMembFilter());
        qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
        qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
        DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties, qfBuilder.toArray());
        for (DynamicObject excutor : excutors) {
            Long schemeId = excutor.getLong("scheme.id");
            Long orgId = excutor.getLong("org.id");
            if (schemeOrgIdMaps.contains(schemeId, orgId)) {
                schemeOrgIdMaps.put(schemeId, orgId, excutor);
            }
        }
        return schemeOrgIdMaps;
    }

    /* 按编码补充共享组织对应的存储组织
     * @param orgRangeId
     * @param shareOrgs
     */
    private void reSetShareOrgs(Map<String, Long> orgRangeId, Set<String> shareOrgs) {
        // Looks up storage members with the given numbers and overwrites orgRangeId with their
        // ids; a shared "A" with id 7 and a storage "A" with id 3 leave "A" pointing to 3.
        if (shareOrgs.size() > 0) {
            QFBuilder qfBuilder1 = new QFBuilder("model", "=", getModelId());
            qfBuilder1.add("number", "in", shareOrgs);
            qfBuilder1.add("storagetype", "in", StorageTypeEnum.STORAGE.index);
            DynamicObject[] baseOrgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number", qfBuilder1.toArray());
            Arrays.stream(baseOrgs).forEach(d -> orgRangeId.put(d.getString("number"), d.getLong("id")));
        }
    }

    /* 循环遍历树节点,返回所有的组织
     * @param node
     * @param orgRangeId
     * @param shareOrgs
     */
    private void handleALLNodes(ITreeNode<Object> node, Map<String, Long> orgRangeId, Set<String> shareOrgs) {
        // Recursively records number to id for the node and all its descendants; a number met
        // twice keeps the id of the last node visited. Every non-storage number also goes into
        // shareOrgs.
        OrgTreeNode orgNode = (OrgTreeNode) node;
        orgRangeId.put(((OrgTreeNode) node).getNumber(), LongUtil.toLong(node.getId()));
        if (!StorageTypeEnum.STORAGE.index.equals(orgNode.getStoragetype()))
            shareOrgs.add(orgNode.getNumber());
        if (!node.isLeaf()) {
            node.getChildren().forEach(children -> handleALLNodes(children, orgRangeId, shareOrgs));
        }
    }

    /* 点击方案树节点
     * @param focusNodeId 该节点为方案目录或方案
     * @return 方案与组织对应的记录
     */
    private Table<Long, Long, DynamicObject> geneSchemeEntity(Long focusNodeId) {

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(getFilter());// 模型id
        // 点击方案目录, 则列出该目录下的方案
        QFilter qf = new QFilter("templatecatalog", "=", focusNodeId);
        qf.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme", "id", new QFilter[] {getFilter(), qf});
        if (schemes != null && schemes.length > 0) {
            List<Long> schemeids = new ArrayList<>(schemes.length);
            for (DynamicObject scheme : schemes) {
                schemeids.add(scheme.getLong("id"));
            }
            qfBuilder.add("scheme", "in", schemeids);
        } else {
            // 点击最后一级节点, 按方案过滤
            qfBuilder.add(QFilter.of("scheme = ?", focusNodeId));
        }
        String selectProperties = "scheme,entity,property,propertyvalue,range,applytype";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, qfBuilder.toArray(), "scheme, applytype desc");
        Map<String, Long> orgRangeId = new HashMap<>();
        Set<String> shareOrgs = new HashSet<>(16); // 除了基准的,其它共享的组织.
        AbstractTreeNode<Object> root = getOrgTree(getModelId(), getPageCache().get(CACHE_SHOW_ORG_TYPE));
        handleALLNodes(root, orgRangeId, shareOrgs);
        // shareOrgs中只有非基准成员，再按编码获取一遍基准组织
        reSetShareOrgs(orgRangeId, shareOrgs);
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        // The lambda below needs an effectively final variable, and schemeOrgIdMaps is reassigned
        // later, so an alias of the same table is used inside it.
        Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps = schemeOrgIdMaps;
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn != null) {
                Long mId = 0l;
                String mnumber = null;
                boolean isCustom = false;
                if (entity == null) { // 多成员
                    isCustom = true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if(ObjectUtils.isEmpty(propertyvalue))continue;
                    mId = propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                } else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
                String applytype = schemeAssign.getString("applytype");
                rangItem.matchItems(c1 -> {
                    if (orgRangeId.containsKey(c1.number)) {
                        if ("0".equals(applytype)) {// 排除
                            tempSchemeOrgIdMaps.remove(schemeDyn.getLong("id"), orgRangeId.get(c1.number));
                        } else {// 包含方案
                            tempSchemeOrgIdMaps.put(schemeDyn.getLong("id"), orgRangeId.get(c1.number), schemeDyn);
                        }
                    }
                });
            }
        }
        // 已匹配组织的 id 与编码
        Map<Long, String> shareOrg = orgRangeId.entrySet().stream().filter(o -> tempSchemeOrgIdMaps.columnKeySet().contains(o.getValue())).collect(Collectors.toMap(k -> k.getValue(), v -> v.getKey(), (v1, v2) -> v1));
        List<String> orgNums = new ArrayList<>(shareOrg.values());
        orgNums.add("*");
        List<Long> schemeIds = Arrays.stream(schemeAssignEntitys).map(s -> s.getDynamicObject("scheme").getLong("id")).collect(Collectors.toList());

        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(), DimTypesEnum.ENTITY.getNumber()),
                schemeIds, orgNums);
        // 按组织的单成员映射过滤方案组织对
        Table<Long, Long, DynamicObject> result = HashBasedTable.create();
        for (Table.Cell<Long, Long, DynamicObject> c : schemeOrgIdMaps.cellSet()) {
            String orgNum = shareOrg.get(c.getColumnKey());
            // A pair survives only when its scheme is included by the maps under the
            // organisation's number or "*" and not excluded under that exact number.
            if (((orgMember2Pair.p1.get(orgNum) != null && orgMember2Pair.p1.get(orgNum).contains(c.getRowKey())) || (orgMember2Pair.p1.get("*") != null && orgMember2Pair.p1.get("*").contains(c.getRowKey())))
                    && (orgMember2Pair.p2.get(orgNum) == null || !orgMember2Pair.p2.get(orgNum).contains(c.getRowKey()))) {
                result.put(c.getRowKey(), c.getColumnKey(), c.getValue());
            }
        }
        schemeOrgIdMaps = result;
        // 方案状态
        selectProperties = "org, scheme,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
        qfBuilder.clear();
        qfBuilder.add(getMembFilter());
        qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
        qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));

        DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties, qfBuilder.toArray());
        for (DynamicObject excutor : excutors) {
            Long schemeId = excutor.getLong("scheme.id");
            Long orgId = excutor.getLong("org.id");
            if (schemeOrgIdMaps.contains(schemeId, orgId)) {
                schemeOrgIdMaps.put(schemeId, orgId, excutor);
            }
        }
        return schemeOrgIdMaps;
    }

    private boolean validateConditionNoTip() {
        // Only the model is required to build the grid; missing dimensions just leave records
        // unmatched.
        if (getModel().getValue("model") == null) {
            return false;
        }
        return true;
    }

    private boolean valicateMembConditionNoTip() {
        // True only when scenario, year, period and currency are all set; it decides whether rows
        // without a record get ready statuses.
        if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("currency") == null) {
            return false;
        }
        return true;
    }

    private boolean validate() {
        // Checks the fields in order and shows a tip for the first missing one only.
        if (getModel().getValue("model") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ISSchemeDataCollectPlugin2_35", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (getModel().getValue("scenario") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择情景。", "ISSchemeDataCollectPlugin2_36", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (getModel().getValue("year") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择财年。", "ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (getModel().getValue("period") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (getModel().getValue("currency") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择币别。", "ISSchemeDataCollectPlugin2_37", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /*
     * 展示批次选择界面
     */
    private void showForm() {
        // Opens the batch selection for the model; its "batchconfirm" callback restarts doCollect
        // with the chosen batches.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setFormId("bcm_batchintegrate");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchconfirm"));
        getView().showForm(formShowParameter);
    }

    /*
     * 处理各弹出界面的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the dialogs opened by this page. Batch names arrive as one comma-separated
        // string with empty pieces dropped, so "B1,,B2" becomes {B1, B2}, and doCollect runs again
        // from the start. The acquisition-mode dialog returns a map whose modeType 1 means
        // synchronous and 2 asynchronous; any other value stays synchronous. The cached flags and
        // template are then read, cleared and used with the rows selected now.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId.equals("batchconfirm")) {
            if (returnData == null) {
                getView().showTipNotification(ResManager.loadKDString("未选择批次信息，无法执行数据采集", "ISSchemeDataCollectPlugin2_38", "fi-bcm-formplugin", new Object[0]));
            } else {
                Set<String> batchName = new HashSet<>();
                for (String s : ((String) returnData).split(",")) {
                    if (StringUtils.isNotEmpty(s))
                        batchName.add(s);
                }
                doCollect(true, false, batchName);
            }
        }
        // taskcloseback is handled twice: here the tree and grid are rebuilt, and below
        // taskCloseBack may show a message and rebuilds the grid again.
        if (actionId.equals("taskcloseback")) {
            refreshLeftTree(getModelId());
            refreshEntryEntity();
        }
        if(actionId.equals("bcm_acquisitionmode")){
            // A cancelled dialog drops only the cached template; the other cached flags stay until
            // the next collection overwrites them.
            if(returnData == Boolean.FALSE || returnData == null){
                getPageCache().remove("template");
                return;
            }
            Boolean isSync = true;
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            Integer modeType = (Integer) dataMap.get("modeType");
            if(modeType == 1){
                isSync = true;
            }else if(modeType == 2){
                isSync = false;
            }
            IPageCache pageCache = getPageCache();
            boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
            String batchNameStr = pageCache.get("batchName");
            Set<String> batchName = batchNameStr == null ? null : (Set<String>)ObjectSerialUtil.deSerializedBytes(batchNameStr);
            removeCollectParamCache();
            String template = pageCache.get("template");
            List<Long> selectTemplate = template == null ? null : (List<Long>)ObjectSerialUtil.deSerializedBytes(template);
            pageCache.remove("template");
            DynamicObjectCollection selectRowsData = getSelectRowsData();
            collect(isSync, isEntryIntegrate, batchName, selectTemplate, selectRowsData);
        }
        // A closed template dialog without a selection ends the flow without showing the
        // acquisition-mode dialog.
        if ("bcm_templateselect".equals(actionId) && returnData != null) {
            getPageCache().put("template", ObjectSerialUtil.toByteSerialized(returnData));
            showAcquisitionModeForm();
        }
        if ("taskcloseback".equals(actionId)) {
            taskCloseBack(returnData);
        }
    }

    /*
     * 刷新执行情况日志
     * @param returnData
     */
    private void taskCloseBack(Object returnData) {
        // The return map holds a JSON string under "taskinfo", whose "data" value is another JSON
        // string. When that inner object has "msg", as in {"msg":"..."}, the background-execution
        // notice is shown; the grid is refreshed in every case.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null) {
            String taskinfoStr = (String) returnMap.get("taskinfo");
            if (taskinfoStr != null) {
                Map<String, Object> taskinfoMap = JSONObject.parseObject(taskinfoStr, Map.class);
                String dataMapStr = (String) taskinfoMap.get("data");
                if (dataMapStr != null) {
                    Map<String, Object> dataMap = JSONObject.parseObject(dataMapStr, Map.class);
                    if (dataMap.get("msg") != null) {
                        getView().showSuccessNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }
        }
        refreshEntryEntity();
    }

    private boolean existMiddleScheme() {
        // True when any selected row's scheme has the source number MIDLIB; false with no
        // selection.
        int[] selectedRows = getSelectedEntry();
        if (selectedRows == null || selectedRows.length == 0) {
            return false;
        } else {
            DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
            DynamicObjectCollection col = new DynamicObjectCollection();
            for (int row : selectedRows) {
                col.add(dyncol.get(row));
            }
            for (DynamicObject row : col) {
                DynamicObject scheme = row.getDynamicObject(entry_scheme);
                if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
                    return true;
                }
            }
            return false;
        }
    }

    // 按照组织清除数据
    private void batchClearData() {
        // Clears data of the focused organisation with a script. With allsub it covers every leaf
        // organisation under it in the selected consolidation scheme, including itself when it is
        // a leaf; without allsub it must be a leaf itself. The root "Entity" is never included.
        if (!validate())
            return;
        TreeView orgTree = (TreeView) getControl("treeview_entity");
        Map<String, Object> node = orgTree.getTreeState().getFocusNode();
        String orgId = node.get("id").toString();
        if (StringUtils.isEmpty(orgId)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。", "ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin", new Object[0]));
        }
        // 包括所有下级组织，不包括非末级节点
        // 区分清除EC和RC币别下的树
        Map<String, Set<String>> curr_org = new HashMap<>(16);
        boolean allChild = (boolean) getModel().getValue("allsub");
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgId), "bcm_entitymembertree");
        if (allChild) {
            QFBuilder builder = new QFBuilder("model", "=", model.getLong("id"));
            builder.add("cslscheme", "=", ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
            // The longnumber test matches the organisation itself or any descendant, for example
            // "Entity!A" and "Entity!A!B".
            builder.add(new QFilter("longnumber", "=", org.getString("longnumber")).or(new QFilter("longnumber", "like", org.getString("longnumber") + "!%")));
            builder.add("isleaf", "=", true);
            DynamicObject[] children = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,currency", builder.toArray());
            for (DynamicObject dot : children) {
                addEntry2Map(curr_org, dot);
            }
        } else {
            if (!org.getBoolean("isleaf")) {
                throw new KDBizException(ResManager.loadKDString("不可清除合并节点的数据。", "ISSchemeDataCollectPlugin2_40", "fi-bcm-formplugin", new Object[0]));
            }
            addEntry2Map(curr_org, org);
        }
        String currency = ((DynamicObject) getModel().getValue("currency")).getString("number");
        // Under EC each organisation is cleared in its own currency, one script per currency
        // group: organisations A in CNY and B in USD give two scripts. Under any other currency a
        // single script clears all organisations in the selected currency.
        if (currency.equals("EC")) { // EC币别需要分币别清除表
            for (Map.Entry<String, Set<String>> key : curr_org.entrySet()) {
                if (!key.getValue().isEmpty())
                    runClearScript(model.getString("number"), model.getLong("id"), key.getValue(), key.getKey());
            }
        } else {
            Set<String> orgNums = new HashSet<>(16);
            for (Map.Entry<String, Set<String>> entry : curr_org.entrySet()) {
                orgNums.addAll(entry.getValue());
            }
            if (!orgNums.isEmpty())
                runClearScript(model.getString("number"), model.getLong("id"), orgNums, currency);
        }

        if (allChild) {
            getView().showSuccessNotification(ResManager.loadKDString("清除成功，合并节点的数据不会被清除。", "ISSchemeDataCollectPlugin2_41", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "ISSchemeDataCollectPlugin2_42", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private Map<String, Set<String>> getResolveParam(Long modelId) {
        // Sets the fixed members IRpt and EntityInput for Process and AuditTrail and the form's
        // scenario, year and period numbers; the modelId argument is not read.
        Map<String, Set<String>> resolveParams = new HashMap<>(16);
        addDimenInfo2ResolveParam(resolveParams, "Process", "IRpt");
        addDimenInfo2ResolveParam(resolveParams, "AuditTrail", "EntityInput");
        addDimenInfo2ResolveParam(resolveParams, "Scenario", ((DynamicObject) this.getModel().getValue("scenario")).getString("number"));
        addDimenInfo2ResolveParam(resolveParams, "Year", ((DynamicObject) this.getModel().getValue("year")).getString("number"));
        addDimenInfo2ResolveParam(resolveParams, "Period", ((DynamicObject) this.getModel().getValue("period")).getString("number"));
        return resolveParams;
    }

    private void addScope2RunScript(Map<String, Set<String>> resolveParams, RunScriptBuilder run) {
        // The first entry the map's iterator returns drives the script: one assignment to null per
        // member of it. Every other dimension becomes a scope limited to its member numbers.
        Map.Entry<String, Set<String>> scope = resolveParams.entrySet().iterator().next();
        String dimennum = scope.getKey();
        resolveParams.forEach((key, dimmemnums) -> {
            if (!key.equalsIgnoreCase(scope.getKey())) {
                run.addDimensionScope(key, dimmemnums.toArray(new String[0]));
            }
        });
        scope.getValue().forEach(dim -> {
            run.appendV(PairList.newWithParam(dimennum, dim));
            run.appendEqualSign();
            run.appendStr(null);
            run.endRunExpress();
        });
    }

    private void addDimenInfo2ResolveParam(Map<String, Set<String>> resolveParams, String dimenNum, String... memberNums) {
        // Any earlier member set for the same dimension is replaced.
        Set<String> members = new HashSet<>(Arrays.asList(memberNums));
        resolveParams.put(dimenNum, members);
    }

    private void addEntry2Map(Map<String, Set<String>> curr_org, DynamicObject dot) {
        // Groups organisation numbers by each organisation's own currency number, skipping the
        // root "Entity".
        if (!"Entity".equals(dot.getString("number"))) {// 不加根节点
            String currency = dot.getString("currency.number");
            curr_org.computeIfAbsent(currency, k -> new HashSet<>(16));
            Set<String> orgNums = curr_org.get(currency);
            orgNums.add(dot.getString("number"));
        }
    }

    private void runClearScript(String modelNum, Long modelId, Set<String> orgNums, String currency) {
        // Adds the organisation and currency sets to the fixed members and runs one clear script
        // for the model.
        RunScriptBuilder run = new RunScriptBuilder(modelNum);
        Map<String, Set<String>> resolveParams = getResolveParam(modelId);
        resolveParams.put("Entity", orgNums);
        addDimenInfo2ResolveParam(resolveParams, "Currency", currency);
        addScope2RunScript(resolveParams, run);
        run.runScript();
    }

    /**
     * 确认框
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        String callBackId = event.getCallBackId();
        // On Yes to "datacollectconfirm", collects the currently selected rows with the cached
        // flags, including the cached sync flag, and no template.
        if ("datacollectconfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == event.getResult()) {
                IPageCache pageCache = getPageCache();
                boolean isSync = Boolean.parseBoolean(pageCache.get("isSync"));
                boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
                String batchNameStr = pageCache.get("batchName");
                Set<String> batchName = batchNameStr == null ? null : (Set<String>)ObjectSerialUtil.deSerializedBytes(batchNameStr);
                removeCollectParamCache();
                collect(isSync, isEntryIntegrate, batchName, null, getSelectRowsData());
            }
        }
    }

    private DynamicObjectCollection getSelectRowsData() {
        // Copies the selected rows into a new collection, in selection order.
        int[] selectedRows = getSelectedEntry();
        DynamicObjectCollection allDc = getModel().getEntryEntity(ctl_entryentity);
        DynamicObjectCollection dc = new DynamicObjectCollection();
        for (int row : selectedRows) {
            dc.add(allDc.get(row));
        }
        return dc;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Opens a new log tab limited to the execution record of the clicked row.
        int rowIndex = event.getRowIndex();
        DynamicObjectCollection allDc = getModel().getEntryEntity(ctl_entryentity);
        DynamicObject dynamicObject = allDc.get(rowIndex);
        Long exeid = dynamicObject.getLong(entry_exeid);
        actionCollectLog(exeid);
    }
}
