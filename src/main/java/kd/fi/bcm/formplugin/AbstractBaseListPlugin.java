/*
 * Base list-page plugin for the consolidation app that adds permission checks, single-member
 * dimension F7 pickers, model selection and operation logging to the platform list lifecycle. On
 * initialize it registers the current app id and switches tree positioning off number lookup.
 * registerListener attaches toolbar item-click and F7 pre-select listeners, and onGetControl
 * lazily builds single-member F7 controls from the dimension-key map kept in the page cache,
 * caching each one in cacheControls. Clicks, row double-clicks and hyperlinks pass through getPerm
 * and doCheckPermission, which require a selected model. refreshBillByUserSelect and
 * propertyChangedModelUse restore the model and dimensions from the user's last selector snapshot
 * and write KEY_MODEL_ID to the page cache, which validator later reads.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.model.ModelList;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

@SDKMark
public abstract class AbstractBaseListPlugin extends AbstractListPlugin implements IOperationLog, BeforeF7SelectListener, BCMBaseFunction, IWatchableClickPlugin, IWatchableItemClickPlugin {
    /**
     * onGetControl deserializes this page-cache entry and uses it to turn a control key into the
     * dimension key that builds the F7; a key with no entry, or an empty one, keeps its own value.
     */
    protected final static String F7KEY2DIM = "f7Key2Dim"; // 存入缓存中f7key 映射的维度map

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,
            AbstractBaseListPlugin.class);

    /**
     * Case-insensitive, so page keys that differ only in case share one F7. onGetControl fills it,
     * so each control is built at most once per plugin instance.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();

    /**
     * When false, refreshBillByUserSelect returns before reading the selector snapshot. Subclasses
     * switch it off through setIsInitF7BySelected.
     */
    protected boolean isInitF7BySelected = true;

    /**
     * Page-cache key under which cacheTree stores the serialized map from root-node number to
     * name.
     */
    protected static final String TREE_CACHE_MAP = "treeCacheMap";

    /**
     * Property keys of the header dimension fields, shared with subclasses; they match the names
     * passed to getModel().setValue elsewhere.
     */
    protected static final String scenario = "scenario";
    protected static final String year = "year";
    protected static final String period = "period";
    protected static final String model = "model";
    protected static final String cslscheme = "cslscheme";
    protected static final String entity = "entity";

    @Override
    public void initialize() {
        // The base initialization and bcmInit run before the app id is stored in the thread cache,
        // so anything bcmInit sets up is in place first; Optional skips the page-cache flag when
        // there is no view.
        super.initialize();
        bcmInit();

        ThreadCacheUtil.putCurrentAppId(this.getView());
        // 树设置取消按编号定位，使用名称定位
        Optional.ofNullable(this.getView()).map(IFormView::getPageCache).ifPresent(pageCache -> pageCache.put("BOS.setRowDataByNumberDisable", "true"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LangListDataProvider());
    }

    /**
     * Declares no members of its own, so it behaves as a plain ListDataProvider under a separate
     * type.
     */
    public static class LangListDataProvider extends ListDataProvider {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getClass().equals(FormView.class)) {
            this.addItemClickListeners("toolbarap");
        }
        BasedataEdit basedataEdit = getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if (isSingleF7() && getControl("currency") instanceof BasedataEdit) {
            basedataEdit = getControl("currency");
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Two cache levels: ThreadCache returns the same id within one request, and the page cache
     * keeps it across requests on this page. A new id is a random UUID with its dashes removed, so
     * 32 hex characters.
     */
    protected String gainGroupId() {
        return ThreadCache.get("groupid", () -> {
            // 生成缓存避免重复生成uuid
            String groupId = getPageCache().get("groupId");
            if (StringUtil.isEmptyString(groupId)) {
                groupId = UUID.randomUUID().toString().replaceAll("-", "");
                getPageCache().put("groupId", groupId);
            }
            return groupId;
        });
    }

    /**
     * Defaults to false; a subclass returns true to turn on currency listener registration and the
     * currency filtering in beforeF7Select.
     */
    public boolean isSingleF7() {
        return false;
    }

    /**
     * Key of the model F7 field, used by registerListener, beforeF7Select and
     * beforeCreateListColumns. An override that returns an empty string skips the model-filter
     * branch of beforeF7Select.
     */
    public String getModelSign() {
        return "model";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCSLScheme(e);
        if(this.getModelId()!=0L){//表头基表模型存在的情况下  才隐藏
            hideATAndCT(getView(),"bcm_audittrialmembertree",isExistAuditTrailDimension());
            hideATAndCT(getView(),"bcm_changetypemembertree",isExistChangeTypeDimension());
        }
        setF7Disable();
    }

    /**
     * The entity id comes from the event source: a BillList, an IListView or an IFormView, tried
     * in that order; any other source leaves it empty. Nothing changes unless the app is CM or RPT
     * and a cslscheme control exists. On the three single-member forms the scheme field shows only
     * for the bcm_cslscheme or bcm_entitymembertree entity and when the page came from the guide
     * or the model is CM. Example: formId bcm_singlemember with entity bcm_scenemembertree always
     * hides it. Other forms skip the entity test.
     */
    public void setCSLScheme(EventObject e){
        String entity="";
        boolean isTrue=true;
        boolean isFalse=false;
        if(e.getSource() instanceof BillList){
            entity=((BillList)e.getSource()).getEntityId();
        }else if(e.getSource() instanceof IListView){
            entity=((IListView) e.getSource()).getBillFormId();
        }else if(e.getSource() instanceof IFormView){
            entity=((IFormView) e.getSource()).getEntityId();
        }
        if((isCM()||isRPT())&&getView().getControl("cslscheme")!=null){
            String formId= getView().getFormShowParameter().getFormId();
            if(formId.equals("bcm_singlemember")||formId.equals("bcm_singlemember_root")||formId.equals("bcm_singlemember_rate")){
                if("bcm_cslscheme".equals(entity)||"bcm_entitymembertree".equals(entity)){
                    //是否从导航跳到合并主体，不从导航跳到合并主体都为false
                    if(GuidePageUtils.isFromGuide(getView()) ||isCMModel() ){
                        getView().setVisible(isTrue,"cslscheme");
                    }else{
                        getView().setVisible(isFalse,"cslscheme");
                    }
                }else{
                    getView().setVisible(isFalse,"cslscheme");
                }
            }else{
                //是否从导航跳到合并主体，不从导航跳到合并主体都为false
                if(GuidePageUtils.isFromGuide(getView()) || isCMModel() ){
                    getView().setVisible(isTrue,"cslscheme");
                }else{
                    getView().setVisible(isFalse,"cslscheme");
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The toolbar item key serves as the operation key; checkPerm returns quietly when no
        // permission item is configured for it.
        String opKey = evt.getItemKey();
        checkPerm(opKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control, so only control click events are expected here; its
        // key goes through the same permission lookup as toolbar items.
        String opkey = ((Control) evt.getSource()).getKey();
        checkPerm(opkey);
    }

    /**
     * 检查是否有对应权限
     *
     */
    public void checkPerm(String opkey) {
        // perm[0] is the entity number and perm[1] the permission item id; the whole array also
        // goes to the union-permission check.
        String[] perm = getPerm(opkey);
        if(perm==null)return;
        doCheckPermission(perm[0], perm[1]);
        doCheckUnionPerm(perm);
    }

    /**
     * The table maps entity to operation key to a value of the form "entity@item". List pages look
     * up the bill form id first and fall back to the entity from getPermEntity; other pages use
     * only getPermEntity. Example: the value "entityA@item1" splits into ["entityA", "item1"],
     * while a value with no '@' splits into one element and gives null, so no check runs.
     */
    protected String[] getPerm(String opkey) {
        opkey = getPermOpKey(opkey);
        //bcm_basedata_config页面获取权限
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map;
        // 处理一些页面获取不到权限的情况  eg 维度成员，这个是列表界面
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            map = permitem.get(parameter.getBillFormId());
            if (map == null) {
                map = permitem.get(getPermEntity(this.getView().getEntityId()));
            }
        } else {
            //获取当前页面权限
            map = permitem.get(getPermEntity(this.getView().getEntityId()));
        }

        if (map == null || map.get(opkey) == null) return null;
        String[] perm = map.get(opkey).split("@");
        if(perm.length<2) {
            return null;
        }
        return perm;

    }

    protected void doCheckPermission(String entityNum, String permItemId) {
        // A model id of 0 means no model is selected, which throws except in the ModelList plugin;
        // otherwise the four-argument check runs with the current app id.
        long modelId = getModelId();
        if (Objects.equals(modelId, 0L) && ! (this instanceof ModelList)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        doCheckPermission(entityNum, permItemId, modelId, getBizAppId());
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Runs after the base handling and checks a fixed permission item against the view's
        // entity; with no model selected it throws through doCheckPermission.
        super.listRowDoubleClick(evt);
        // 查看权限检查
        doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Same path as a row double-click, with a different fixed permission item.
        super.billListHyperLinkClick(args);
        String entityId = getView().getEntityId();
        doCheckPermission(entityId, "47150e89000000ac");
    }

    /**
     * 有些界面的操作key与权限点操作key不对等，重写该方法达到相互对应的目的
     *
     * @param opKey 界面配置的操作key
     * @return 与权限点对应的操作key
     */
    public String getPermOpKey(String opKey) {
        return opKey;
    }

    /**
     * 有些界面的实体与权限点配置实体不对等，重写该方法达到相互对应的目的
     *
     * @param entityId 界面配置的实体Id
     * @return 与权限点对应的实体Id
     */
    public String getPermEntity(String entityId) {
        return entityId;
    }

    /**
     * 删除对应成员，成员数据级权限
     *
     */
    protected void delPerm4TreeNode(TreeNodeEvent evt) {
    }

    /**
     * Every key gets the same F7 type, and duplicate keys collapse into one entry. A null list is
     * treated as empty, so an empty map is passed on.
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        if (dimkeys == null) {
            dimkeys = Lists.newArrayListWithExpectedSize(16);
        }
        dimkeys.forEach(dimkey -> {
            f7map.put(dimkey, f7type);
        });
        initSingleMemberF7(f7map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // getBcmControl runs first for every key; the F7 branch only runs for keys registered in
        // the cached dimension-key map.
        getBcmControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(
                        getPageCache().get(F7KEY2DIM));
                // The f7Key-to-dimension map remaps a page control key onto the dimension key used
                // to build the F7. The control is still cached and looked up under the original
                // page key.
                f7Key = f7Key2Dim == null || StringUtils.isEmpty(f7Key2Dim.get(f7Key)) ? f7Key : f7Key2Dim.get(f7Key);
            }

            // The cache lookup uses the page key, not the remapped dimension key, so two page
            // fields that map to one dimension still get separate controls.
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // Captures the possibly remapped key for the fuzzy-search listener, which needs a
                // final variable.
                String dimKey = f7Key;
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(
                        getView(), getModel(),getModelId(), f7Key, pagekey, ev -> {
                            // On F7 select, the handler receives every registered dimension key,
                            // not only this control's key.
                            getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet()))
                                    .beforeSingleMemberF7Select(ev);
                        }, false, type);
                f7.setDisplayProp("name");
                f7.setCustomData(getF7CustomData(f7Key));
                f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {

                    @Override
                    public void handleData(BasedataFuzzySearchEvent evt) {
                        // Each row is a list whose first element is the member id and, as the sort
                        // below assumes, whose second element is the sort text.
                        List<Object> queryData = evt.getQueryData();
                        // Users with root permission on the model, and the account field, skip
                        // member-permission filtering.
                        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(
                                Long.parseLong(RequestContext.get().getUserId()),
                                String.valueOf(getModelId()));
                        if (!e.getKey().equals("account") && !isAdmin) {
                            // 过滤无权限的维度成员
                            SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
                            // Row ids are collected, the permission service returns those the user
                            // may not see for this dimension, and those rows are dropped. Example:
                            // ids [1,2,3] with no permission on 2 leave rows 1 and 3.
                            List<Long> ids = queryData.stream().map(data -> ConvertUtil.convertObjToLong(((List<Object>) data).get(0))).collect(Collectors.toList());
                            Set<Long> noPermIds = getPermService(getModelId()).matchNoPermMembers(getDimId(entityEnum.getNumber()), entityEnum.getMemberTreemodel(), ids);
                            queryData = queryData.stream().filter(data -> !noPermIds.contains(ConvertUtil.convertObjToLong(((List<Object>) data).get(0)))).collect(Collectors.toList());
                        }
                        // Entity rows also pass through OrgUtils, with the F7's custom data, to
                        // match the organization view.
                        if (e.getKey().equals("entity")) {
                            queryData = OrgUtils.resetBasedataFuzzySearchResult2Org(getModelId(),
                                    ((BasedataEditSingleMemberF7) evt.getSource()).getCustomData(), queryData);
                        }
                        evt.setQueryData(queryData);
                        if(queryData!=null && queryData.size()>0){
                            // Rows are sorted in place by their second element when both are
                            // AbstractList instances; any other pair compares as equal.
                            queryData.sort(new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    if((o1 instanceof AbstractList )&& (o2 instanceof AbstractList)){
                                        AbstractList<String> o1temp = (AbstractList<String>)o1;
                                        AbstractList<String> o2temp = (AbstractList<String>)o2;
                                        return o1temp.get(1).compareTo(o2temp.get(1));
                                    }
                                    return 0;
                                }
                            });
                        }
                    }
                });
                // The new F7 is returned to the platform and cached under the page key, so the
                // next request for this key takes the cached branch.
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /**
     * 子类重写后可支持自定义功能点使用单业务主题f7
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Returns null by default, so the F7 gets no custom data unless a subclass supplies some.
        return null;
    }

    /**
     * Deserialized copy of the page-cache entry dimKeyMap2Type, filled on first use. After that,
     * changes to the page cache are not re-read by this instance.
     */
    private Map<String, SingleF7TypeEnum> map;

    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (map == null) {
            // Falls back to an empty map when nothing is cached, so onGetControl then builds no
            // single-member F7.
            String serialDimKeys = getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(serialDimKeys)
                    ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(
                    serialDimKeys)
                    : new HashMap<>(0);
        }
        return map;
    }

    /**
     * 列表界面选择维度
     *
     * @param dimKeys    list 维度字段key
     * @param isOnlyLeaf 是否只选择叶子节点
     */
    protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {
        // A guide-page refresh takes over completely when it handles the keys.
        if (GuidePageUtils.refreshBillByUserSelect4List(dimKeys, getView())) return;
        if(!isInitF7BySelected) return;
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        // No usable model: KEY_MODEL_ID is cleared and a tip is shown, and no dimension is
        // touched.
        if (StringUtils.isEmpty(modelId)) {
            // 清除模型
            getPageCache().put("KEY_MODEL_ID", null);
            getView().showTipNotification(
                    ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);
            // The model permissions are cached before the snapshot is read, because the
            // per-dimension permission lookups below use the same page cache.
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());

            //构建查询表顺滑字段-模型和对应维度member、模型和维度
            List<String> dimensions = new ArrayList<>(10);
            // Each key adds three selector fields: the dimension, its membermodel and the key's
            // isleaf flag. Example: two keys give six fields.
            for (String key : dimKeys) {
                dimensions.add(UserSelectUtil.getDimensionByKey(key));
                dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                dimensions.add(key + ".isleaf");
            }
            String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);

            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            //获取选择器最近一次修改的快照
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);

            // With no snapshot, or one saved for another model, the model stays set but no
            // dimension is restored.
            if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
                return;
            } else {
                // 开始初始化模型数据
                getModel().beginInit();
            }

            //取出选择器各维度的默认的叶子层级
            for (String key : dimKeys) {
                try {
                    Long dimensionId = userSelect.getLong(key);
                    // A stored id of 0 means the snapshot has no value for this dimension.
                    if (dimensionId == 0L) continue;// 没有此维度时跳过
                    SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                    // 判断成员是否存在
                    if (!QueryServiceHelper.exists(dim.getMemberTreefrom(),
                            QFilter.of("model = ? and id = ?", Long.valueOf(modelId), dimensionId).toArray())) continue;
                    //获取到权限
                    Map<Long, Integer> permissionMap = SingleMemberF7Util.getAndCacheDimPrem(getPageCache(), key,
                            userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"),
                            userSelect.getLong(UserSelectUtil.getDimensionByKey(key)), modelId);
                    // Skips a member marked NOPERM, and skips a non-leaf member when only leaves
                    // are allowed.
                    if (((permissionMap.get(dimensionId)) != null
                            && PermEnum.NOPERM.getValue() == permissionMap.get(dimensionId))
                            || (isOnlyLeaf && !userSelect.getBoolean(key + ".isleaf"))) {
                        continue;
                    }
                    getModel().setValue(key, dimensionId);
                    // The page cache mirrors each restored id so later checks can read it as a
                    // string.
                    getPageCache().put(key, String.valueOf(dimensionId));
                } catch (Exception e) {
                    log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
                }
            }

            getModel().endInit();
        }
    }

    /**
     * @param flag：是否按选择器初始化list界面f7控件
     */
    public void setIsInitF7BySelected(boolean flag) {
        isInitF7BySelected = flag;
    }

    protected void propertyChangedModelUse(List<String> dimKeys) {
        // Three cases. If the model was cleared, the previous model from KEY_MODEL_ID is put back
        // and chooseBackModel is flagged. If it is unchanged, the method returns at once and
        // nothing is saved. If it is new, its permissions and snapshot are loaded.
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            getPageCache().put("chooseBackModel", "true");
            getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
        } else if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
            return;
        } else {
            getPageCache().put("KEY_MODEL_ID", modelId);
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
            SingleMemberF7Util.cacheDimPrem(getPageCache(), Long.valueOf(modelId), dimKeys);
            Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId,
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",getApplicationType(), dimKeys);
            getModel().beginInit();
            for (String key : dimKeys) {
                // An empty snapshot clears every key; otherwise a stored "0" means no value.
                // Example: year "0" clears year, while period "123" sets it.
                if(userselectMap.isEmpty()){
                    getModel().setValue(key, null);
                }else {
                    getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
                }

            }
            getModel().endInit();
            // Views are refreshed only after endInit, once per key, so every restored value is
            // shown.
            for (String key : dimKeys) {
                getView().updateView(key);
            }
        }
        // The selection is saved with the new id, or with null when the model was cleared.
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
    }

    /**
     * 场景周期币别
     *
     * @param key
     * @param newValue
     * @param isOnlyLeaf    是否只选择叶子节点
     * @param hasCurrency 是否能选择币别
     */
    protected Boolean propertyChangedDimUse(String key, DynamicObject newValue, Boolean isOnlyLeaf,
                                            Boolean hasCurrency) {
        // Only scenario, year, period, entity, version and (when hasCurrency is true) currency are
        // checked; any other key returns true with no effect.
        Boolean isSureReturn = true;
        if ("scenario".equals(key) || "year"
                .equals(key) || "period".equals(key) || hasCurrency && "currency".equals(key) || "entity"
                .equals(key) || "version".equals(key)) {
            isSureReturn = SingleMemberF7Util.isSureReturn(getPageCache(), key, newValue, isOnlyLeaf);
            // A rejected member is cleared inside an init bracket and the whole view is refreshed.
            if (!isSureReturn) {
                getModel().beginInit();
                getModel().setValue(key, null);
                getModel().endInit();
                getView().updateView();
            }
            UserSelectModel userSelectModel = new UserSelectModel();
            // A scenario change also records whether a period config exists for the new scenario.
            if ("scenario".equals(key)) {
                boolean hasSPConfig = DimensionServiceHelper.checkSPConfig(false, newValue, getModelId(), getModel(), "period");
                userSelectModel.setSPConfig(hasSPConfig);
            }
            // The selection is saved even when the member was rejected and cleared.
            savetUserSelectWhenOtherChange(key, userSelectModel);
        }
        return isSureReturn;
    }

    protected boolean validator() {
        // Valid only when KEY_MODEL_ID is non-empty and its parsed value passes
        // LongUtil.isvalidLong.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // 模型不存在
        if (!StringUtils.isEmpty(modelId) && LongUtil.isvalidLong(Long.parseLong(modelId)))
            return true;
        // During a model switch, marked by the modelchange thread-cache entry, the tip is skipped
        // because an empty list is expected.
        if (ThreadCache.get("modelchange") == null) {
            //切换模型时列表为空,过滤提示
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        }
        return false;
    }

    //写日志用，子类重写，返回使用的实体
    @Override
    public String getBizEntityNumber() {
        // Defaults to the name of the model's data entity type; getSourceKey returns the same
        // value.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        // Each log entry carries the current model id and the entity from getBizEntityNumber.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // The description joins the localized number label, the object number, a full-width comma,
        // the operation name and the success status name. Example: number A01 with operation
        // delete gives label+"A01，delete"+status.
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%s%s，%s%s", prefix, objNumber, opName,
                ResultStatusEnum.SUCCESS.getName());
        writeLog(opName, opDescription);
    }

    public void writeFailLog(String opName, String objNumber) {
        // Same format as writeSuccessLog, but with the fail status name.
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%s%s，%s%s", prefix, objNumber, opName,
                ResultStatusEnum.FAIL.getName());
        writeLog(opName, opDescription);
    }

    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        // Like writeLog, but the caller names the entity instead of getBizEntityNumber.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * 模版写操作日志使用，不要和此类其他方法混用
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // The localized pattern orders the fields as number, name, then operation name and result.
        writeLog(opName, String.format(ResManager.loadKDString("%1$s %2$s,%3$s%4$s", "AbstractBaseListPlugin_15", "fi-bcm-formplugin", new Object[0]), objNumber, objName, opName, result));
    }

    public void writeOperationLog(String opName, String result) {
        // The description is just the operation name followed by the result.
        writeLog(opName, String.format(ResManager.loadKDString("%1$s%2$s", "AbstractBaseListPlugin_16", "fi-bcm-formplugin", new Object[0]), opName, result));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // Same description as writeSuccessLog, logged against an explicit entity.
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%1$s%2$s，%3$s%4$s", prefix, objNumber, opName, ResultStatusEnum.SUCCESS.getName());
        writeLogWithEntityNumber(entityNumber, opName, opDescription);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Three independent branches. The model F7 adds the model filter to the control's own
        // QFilters and applies the result to the pick list.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        // The currency pick list needs a model; without one the selection is cancelled and a tip
        // is shown.
        if (isSingleF7() && ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {

            Object modelDyn = this.getModel().getValue(getModelSign());
            if (modelDyn == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先选择体系。", "AbstractBaseListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl("currency")).getQFilters();
                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(16);
                }
                // The control's filters are copied before adding, so the currency control's own
                // list is left unchanged. The pick list excludes numbers PC and Currency and keeps
                // only the selected model's currencies.
                qFilterList = new ArrayList<>(qFilterList);
                qFilterList.add(new QFilter("number", "not in", new Object[]{"PC", "Currency"}));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject) modelDyn).get("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
        // Applies only to CM pages whose registered dimensions include scenario; with no scenario
        // value the list is left unfiltered.
        if(isCM() && ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("cslscheme") && this.getDimKeysFromCache().containsKey("scenario")
                && beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter ){
            Object sceneDy = this.getModel().getValue("scenario");
            if (sceneDy == null) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("cslscheme")).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
            }
            qFilterList = new ArrayList<>(qFilterList);
            // The model comes from the scenario's model.id, and the allowed scheme ids from
            // buildCslschemeFilter for that model and scenario.
            long modelId = ((DynamicObject)sceneDy).getLong("model.id");
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("id", "in", DimensionServiceHelper.buildCslschemeFilter(modelId,((DynamicObject)sceneDy).getLong("id"))));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // bcmPreOpen runs after the base pre-open handling.
        super.preOpenForm(e);
        bcmPreOpen(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // bcmProChange runs for every property; model and scenario changes then get their own
        // follow-up.
        bcmProChange(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            checkGradeOrgScheme();
        }else if ("scenario".equals(name)){
            setCslValueOfByScene(name);
        }
    }

    /**
     * Uses the first scenario basedata property in the form's entity metadata and acts only when
     * the changed key is that property. It then takes the first cslscheme property. If both hold
     * values and the scheme id is not among the ids allowed for the scenario's model and scenario,
     * the scheme is cleared. Example: allowed [11,12] with scheme 13 clears it.
     */
    protected void setCslValueOfByScene(String key){
        String formId = getView().getFormShowParameter().getFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<IDataEntityProperty> propertyScene = properties.stream()
                .filter(x -> x instanceof BasedataProp && "bcm_scenemembertree".equals(((BasedataProp)x).getBaseEntityId()))
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(propertyScene)) return;
        if (!key.equals(propertyScene.get(0).getName()))  return;
        List<IDataEntityProperty> propertyCsl = properties.stream()
                .filter(x -> x instanceof BasedataProp && "bcm_cslscheme".equals(((BasedataProp)x).getBaseEntityId()))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(propertyCsl)){
            String name = propertyCsl.get(0).getName();
            Object csl = this.getModel().getValue(name);
            Object scene =this.getModel().getValue(key);
            if(csl instanceof DynamicObject &&  scene instanceof DynamicObject ){
                long sceId = ((DynamicObject)scene).getLong("id");
                long modelId =((DynamicObject)scene).getLong("model.id");
                List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId,sceId);
                if(cslIds.contains(((DynamicObject) csl).getLong("id"))) return;
                this.getModel().setValue(name,(Object)null);
            }
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // Gives the interfaces this plugin implements access to the plugin instance itself.
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // DynamicPage plugins supply their own entity type; all others use the base lookup.
        if (this instanceof DynamicPage) {
            this.getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }

    }

    /**
     * Opens the import start form modally; enum import uses its own start form. The plugin
     * descriptor carries pluginPath and the model id, the close callback key sends the result back
     * to closedCallBack, and the permission entity is set to bcm_permissionclass.
     */
    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {

        FormShowParameter showParameter = new FormShowParameter();
        if ("bcm_enum_import".equals(entityName)) {
            showParameter.setFormId("bcm_importstart_enum");
        } else {
            showParameter.setFormId("bos_importstart");
        }

        Map<String, Object> parameter = Maps.newHashMapWithExpectedSize(16);

        List<Object> plugins = Lists.newArrayListWithExpectedSize(1);

        Map<String, Object> plugin = Maps.newLinkedHashMapWithExpectedSize(6);

        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", null);
        plugin.put("modelid", this.getModelId());

        plugins.add(plugin);

        parameter.put("plugins", plugins);
        // Subclass parameters are merged after plugins, so a same-named key from
        // getCustomParam2Import replaces the plugin list.
        parameter.putAll(this.getCustomParam2Import());

        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));

        getView().showForm(showParameter);
    }

    protected Map<String, Object> getCustomParam2Import() {
        // Empty by default; subclasses add extra import parameters here.
        Map map = new HashMap(16);
        return map;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Makes destory run super.destory at most once per instance; a second call returns at once.
     */
    private boolean isPrint = false;

    @Override   // 不删除
    public void destory() {
        if(isPrint){
            return;
        }
        super.destory();
        isPrint = true;
    }

    /***
     * 体系变化时，设置合并体制值
     *
     * @param modelId 模型id
     * @param forceCover 是否强制覆盖
     */
    protected void initCslschemeValue(String modelId, boolean forceCover) {
        // The default scheme is set first. When excludeRate is "true" in the page cache, a scheme
        // whose number is DefaultRateScheme is cleared. The scheme field is refreshed in every
        // case except when no scheme is set.
        CslSchemeUtils.setDefaultCslSchemeValue(modelId, forceCover, this.getView());
        if (getPageCache().get("excludeRate") != null && getPageCache().get("excludeRate").equals("true")) {
            IDataModel dataModel = this.getView().getModel();
            if (dataModel.getValue("cslscheme") == null) {
                return;
            }
            Long cslSchemeId = ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id");
            DynamicObject dynamicObjectRate = QueryServiceHelper.queryOne("bcm_cslscheme", "number", new QFilter[]{new QFilter("id", "=", cslSchemeId)});
            //点过滤按钮时，需要考虑到默认汇率方案的情况，changefilter时会去掉汇率方案，但是不会去掉视图中的默认汇率方案的数据
            if ("DefaultRateScheme".equals(dynamicObjectRate.getString("number"))) {
                this.getView().getModel().setValue("cslscheme", null);
            }
        }
        this.getView().updateView("cslscheme");
    }


    protected void saveUserChangedCslscheme(DynamicObject newValue) {
        // A null value is not saved, so clearing the field keeps the earlier saved scheme.
        if (newValue != null) savetUserSelectWhenOtherChange("cslscheme", new UserSelectModel());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closes the guide main window only when every condition holds: the page came from the
        // guide, its page id starts with &guidemain, the main sub-tab is on tabpageap, and the
        // main view was opened with from_guide_page. It then sends a closeWindow client action
        // with the main view's page id.
        super.beforeClosed(e);
        // 判断是否是从导航过来的且在主界面上,再判断当前选中tab页
        if(!GuidePageUtils.isFromGuide(getView()) || !getView().getPageId().startsWith("&guidemain")){
            return;
        }
        Tab tab = ((Tab)getView().getMainView().getControl("_submaintab_"));
        if(tab == null || !"tabpageap".equals(tab.getCurrentTab())){
            return;
        }
        // 判断界面是否是从导航栏里面点过来的，再去关闭自己
        IFormView mainView = getView().getMainView();
        if(mainView == null || mainView.getFormShowParameter().getCustomParam("from_guide_page") == null){
            return;
        }
        Map<String, Object> arg = new HashMap<>(16);
        arg.put("pageId", mainView.getPageId());
        mainView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
    }

    /**
     * 检测组织版本关联方案
     *
     */
    protected void checkGradeOrgScheme() {
        // Skipped for EPM and FIDM. The result is kept in the common cache per model and backed by
        // an app-cache string. It is true when the app cache already holds something other than
        // "false", the model is RPT, the model has no level-2 orgs, or a scheme exists. Only the
        // final exists query writes the app cache. Example: model 100 with orgs but no scheme
        // stores "false" and shows the error.
        if (isEPM() || isFIDM()) return;
        Object modelObj = getModel().getValue("model");
        if (modelObj instanceof DynamicObject) {
            DynamicObject modelDyn = (DynamicObject) modelObj;
            long modelId = modelDyn.getLong("id");
            String cacheKey = "checkGradeOrgScheme" + modelId;
            boolean existsScheme = GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> {
                        Object exists = AppCacheServiceHelper.get(cacheKey);
                        if (exists != null && !"false".equals(exists)) {
                            return true;
                        }
                        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                        String type = model.getString("reporttype");
                        if (ApplicationTypeEnum.RPT.getOIndex().equals(type)) {
                            return true;
                        }
                        DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);

                        if (orgs.length <= 0) return true;
                        //检测方案是否存在
                        if (QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("model = ?", modelId).toArray())) {
                            AppCacheServiceHelper.put(cacheKey, Boolean.toString(true));
                            return true;
                        } else {
                            AppCacheServiceHelper.put(cacheKey, Boolean.toString(false));
                            return false;
                        }
                    });
            if (!existsScheme) {
                getView()
                        .showErrorNotification(ResManager.loadKDString("请先进入【应用体系列表】升级组织视图。", "AbstractBaseListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    protected boolean checkPeriodStatus(long model, String orgNumber, long scenario, long year, long period, String statusField) {
        // Delegates directly to PeriodSettingHelper with the same arguments.
        return PeriodSettingHelper.checkPeriodStatus(model,orgNumber,scenario,year,period,statusField);
    }

    protected void cacheTree(DynamicObjectCollection rootNodecollection) {
        // A null collection still writes an empty map, replacing any earlier tree cache; for
        // duplicate numbers the last name wins.
        Map<String, String> treeCacheMap = Maps.newHashMapWithExpectedSize(16);
        if (rootNodecollection != null) {
            for (DynamicObject dyn : rootNodecollection) {
                treeCacheMap.put(dyn.getString("number"), dyn.getString("name"));
            }
        }
        getPageCache().put(TREE_CACHE_MAP, ObjectSerialUtil.toByteSerialized(treeCacheMap));
    }

    /**
     * Looks up the dimension id by number within the current model from the cache; returns 0 when
     * there is none.
     */
    private long getDimId(String number) {
        QFBuilder range = new QFBuilder("number", "=", number);
        range.and("model", "=", getModelId());
        DynamicObject cache = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", range.toArray());
        if(cache != null ) {
            return cache.getLong("id");
        }
        return 0L;
    }

    @Override
    public String getCurModelNumber() {
        // Returns an empty string when no model is selected or no number is found.
        long modelId = getModelId();
        if (modelId == 0L) {
            return "";
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        return StringUtils.isNull(modelNumber) ? "" : modelNumber;
    }

    @Override
    public String getSourceKey() {
        return getBizEntityNumber();
    }

    @Override
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Without a model field or a selected model, columns keep their defaults.
        super.beforeCreateListColumns(args);
        if(getControl(getModelSign()) == null){
            return;
        }
        DynamicObject modelDyn = (DynamicObject)getModel().getValue(getModelSign());
        if(Objects.isNull(modelDyn)){
            return;
        }
        long modelId = modelDyn.getLong("id");
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn column : columns) {
            //表头 审计跟踪显隐
            if(column.getListFieldKey().startsWith("audittrial")||column.getListFieldKey().startsWith("audittrail")){
                if(isExistAuditTrailDimension (modelId)){
                    column.setVisible(63);
                }else{
                    column.setVisible(0);
                }
            }
            //表头 变更类型显隐
            if(column.getListFieldKey().startsWith("changetype")){
                if(isExistChangeTypeDimension (modelId)){
                    column.setVisible(63);
                }else{
                    column.setVisible(0);
                }
            }
        }
    }

    // 针对主体维度设置的用户自定义过滤
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
       BCMBaseFunction.super.setSingleF7Filter(bdEdit);
       // Only entity-dimension F7s get the scenarioId custom entry, and only when a non-zero
       // scenario is selected; a missing custom-data map is created first.
       if( DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())){
           Long sceneId= OrgUtils.getF7Id(getModel(), "scenario");
           if(sceneId!=null && sceneId!=0l ){
               if(bdEdit.getCustomData()==null){
                   bdEdit.setCustomData(new HashMap<>(1));
               }
               bdEdit.getCustomData().put("scenarioId",sceneId);
           }
       }
    }

    @Override
    public Set<Long> unionPermEntityIds() {
        String id = null;
        Set<Long> entityIds = new HashSet<>(16);
        IDataEntityProperty entityProperty = getView().getModel().getDataEntityType().getProperties().get("entity");
        if (entityProperty instanceof BasedataProp) {
            id = UserSelectUtil.getF7SelectId(this.getView(),"entity");
        }
        if(!StringUtils.isEmpty(id)) {
            entityIds.add(Long.valueOf(id));
        }
        return entityIds;
    }

    protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened) {
       // Same as the five-argument form with no filter.
       return initOrgTree(modelId, showType, isCsl, isOpened, null);
    }
    /**
     * 带条件的返回组织树
     * @param modelId 模型id
     * @param showType 组织视图类型
     * @param isCsl 是否是合并
     * @param isOpened ture:已打开 false:未打开
     * @param filterCondition  过滤条件
     * @return OrgTreeNode
     */
    protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened, Predicate<IDNumberTreeNode> filterCondition) {
        // getOrgNodes fills this map with nodes to remove, which is then passed on to the tree
        // builder.
        Map<String, List<Long>> need2RemoveNodes = Maps.newHashMapWithExpectedSize(16);
        List<IDNumberTreeNode> orgNodes = this.getOrgNodes(modelId, filterCondition, need2RemoveNodes);
        return createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType, isCsl, isOpened);
    }

    protected OrgTreeNode createRootOrgTreeNode(long modelId, Map<String, List<Long>> need2RemoveNodes, List<IDNumberTreeNode> orgNodes, String showType, boolean isCsl, boolean isOpened) {
        // The root is the first node with no parent. Without one the method returns null, and
        // callers must handle that.
        IDNumberTreeNode root = null;
        for(IDNumberTreeNode node : orgNodes) {
            if(node.getParent() == null){
                root = node;
                break;
            }
        }
        // 如果这个地方返回的是空 说明模型数据存在异常
        if(root == null){
            return null;
        }
        Long cslShemeId = OrgUtils.getF7Id(this.getModel(), "cslscheme");
        // The model config CM030 decides whether organizations that are not consolidated are
        // shown; the selected scheme id also goes to the builder.
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
        return TreeBuilder.createOrgTreeNode(modelId, showNoMergeOrg, need2RemoveNodes, root, showType, cslShemeId, isCsl, isOpened);
    }
}
