/*
 * Base form plugin that the consolidation forms build on: it checks operation permissions on
 * clicks, builds the single-member F7 controls and filters F7 lists, and shows or hides fields
 * when data is bound or the model changes. It also reads context values and writes operation logs.
 * Context values such as model number and scenario id are read from the page cache first and then
 * from the form's custom parameters. F7 control setup depends on two serialized page-cache
 * entries: "dimKeyMap2Type" maps each control key to its F7 type, and the F7KEY2DIM entry maps a
 * control key to the key of the dimension it shows. Built controls are kept in cacheControls so
 * each key's control is created only once per plugin instance.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.report.MultiTabReportProcess4TaskPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 表单插件基类
 * 子类可以通过覆盖getModelSign方法来实现分组组件的sign不一致
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, IOperationLog,
        BeforeF7SelectListener, BCMBaseFunction, IWatchableClickPlugin, IWatchableItemClickPlugin {
    /**
     * Page-cache key of a serialized map from an F7 control key to the dimension key it displays;
     * onGetControl reads it so one dimension can back several differently named controls.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Key of the consolidation-scheme control; it is used both for setVisible and as the F7
     * property read in createRootOrgTreeNode.
     */
    protected static final String cslscheme = "cslscheme";

    /**控件只初始化一次*/
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap(16);

    /**
     * Shared by all instances because it is static.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /**
     * Lazily loaded by getDimKeysFromCache and kept for the life of this plugin instance, so later
     * writes to the "dimKeyMap2Type" page-cache entry are not seen once it is set.
     */
    protected Map<String, SingleF7TypeEnum> map;

    /**
     * Runs super.initialize, then bcmInit, then records the current app id from the view. Last, it
     * sets the "BOS.setRowDataByNumberDisable" page-cache flag to "true", but only when a view and
     * page cache exist.
     */
    @Override
    public void initialize() {
        super.initialize();
        bcmInit();
        ThreadCacheUtil.putCurrentAppId(getView());
        Optional.ofNullable(this.getView()).map(IFormView::getPageCache).ifPresent(e-> e.put("BOS.setRowDataByNumberDisable", "true"));
    }

    /**
     * Opens the "bos_importstart" form as a modal dialog, set up to load the plugin class
     * pluginPath with the current model id. The close callback carries closeCallBackKey, so the
     * dialog's result comes back through this plugin's closed-callback handling under that key.
     */
    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        Map<String, Object> parameter = Maps.newHashMapWithExpectedSize(16);
        List<Object> plugins = Lists.newArrayListWithExpectedSize(1);
        // A linked map keeps the plugin descriptor's keys in insertion order.
        Map<String, Object> plugin = Maps.newLinkedHashMapWithExpectedSize(6);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // Subclass parameters are merged after "plugins", so a subclass key named "plugins" would
        // replace the descriptor list.
        parameter.putAll(getCustomParam2Import());
        // setCustomParams installs the whole map. The single setCustomParam calls that follow
        // override any same-named keys from getCustomParam2Import.
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("OperateKey", "donothing");
        showParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        getView().showForm(showParameter);
    }

    /**
     * Hook for subclasses to add custom parameters to the import dialog; the default returns an
     * empty map.
     */
    protected Map<String, Object> getCustomParam2Import() {
        return Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * Registers this plugin as the before-F7 listener only on the control named by getModelSign().
     * That control must be a BasedataEdit or the cast fails. When no such control exists, nothing
     * is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = (BasedataEdit) getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Scheme visibility is decided first, before the audit-trail and change-type handling.
        setCSLSchemeF7Visiable(e);

        // Subclasses of MultiTabReportProcess4TaskPlugin skip the audit-trail and change-type
        // handling entirely. It also runs only once a model is chosen, meaning a model id other
        // than 0.
        if (!MultiTabReportProcess4TaskPlugin.class.isAssignableFrom(this.getClass())) {
            if(getModelId() != 0L) {
            hideATAndCT(this.getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
            hideATAndCT(this.getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
            }
        }
    }

    /**
     * Decides whether the consolidation-scheme control is visible. It does so only when the event
     * source is a FormView, the app is CM or RPT, and the form has a "cslscheme" control. For the
     * single-member forms (plain, root, rate, float), the scheme is shown only when the "entity"
     * custom parameter is "bcm_cslscheme" or "bcm_entitymembertree" and the page came from the
     * guide or the model is a CM model. Any other entity hides it. For every other form only the
     * guide/CM-model test applies.
     */
    public void setCSLSchemeF7Visiable(EventObject e) {
        boolean isTrue = true;
        boolean isFalse = false;

        if (e.getSource() instanceof FormView) {
            FormView source = (FormView) e.getSource();
            if ((this.isCM() || this.isRPT()) && this.getView().getControl(cslscheme) != null){
                String entity = (String) ((IFormView) source).getFormShowParameter().getCustomParam("entity");
                String formId = source.getFormId();
                if (formId.equals("bcm_singlemember") || formId.equals("bcm_singlemember_root") ||formId.equals("bcm_singlemember_rate") || formId.equals("bcm_singlemember_float")){
                    if ("bcm_cslscheme".equals(entity) || "bcm_entitymembertree".equals(entity)){
                        if (GuidePageUtils.isFromGuide(this.getView()) || isCMModel()){
                            this.getView().setVisible(isTrue,cslscheme);
                        }else{
                            this.getView().setVisible(isFalse,cslscheme);
                        }
                    }else{
                        this.getView().setVisible(isFalse,cslscheme);
                    }
                }else {
                    if (GuidePageUtils.isFromGuide(this.getView()) || isCMModel()){
                        this.getView().setVisible(isTrue,cslscheme);
                    }else{
                        this.getView().setVisible(isFalse,cslscheme);
                    }
                }
            }
        }
    }

    /**
     * 获取设置操作权限所在的实体ID，子类可以重载
     *
     * @return
     */
    public String getPermEntityId() {
        return this.getView().getEntityId();
    }

    /**
     * Looks up the permission pair for opkey on getPermEntityId() and checks it against the
     * current model and business app. With no configured pair it returns silently. Unlike the
     * two-argument overload, it also calls doCheckUnionPerm.
     */
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey, this.getPermEntityId());
        if (perm == null) {
            return;
        }

        String bizAppId = this.getBizAppId();

        //BGMD应用的权限按EB应用校验
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        doCheckPermission(perm[0], perm[1], this.getModelId(), bizAppId);
        doCheckUnionPerm(perm);
    }

    /**
     * Same as checkPerm(opkey), but for an explicit entity id and without the union-permission
     * check.
     */
    public void checkPerm(String opkey,String entityId) {
        String[] perm = getPerm(opkey, entityId);
        if (perm == null) {
            return;
        }

        String bizAppId = this.getBizAppId();

        //BGMD应用的权限按EB应用校验
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        doCheckPermission(perm[0], perm[1], this.getModelId(), bizAppId);
    }

    /**
     * Reads the permission item map, which is keyed first by entity id and then by operation key.
     * Each value is an '@'-separated string. For example, a value "a@b" yields ["a","b"], while a
     * value with no '@' yields one element and returns null. Null is also returned when the entity
     * or operation has no entry, which callers treat as "no check needed".
     */
    protected String[] getPerm(String opkey, String entityId) {
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map != null && map.get(opkey) != null) {
            String perm[] = map.get(opkey).split("@");
            if (perm.length < 2) {
                return null;
            }
            return perm;
        }
        return null;
    }

    /**
     * Toolbar item clicks are permission-checked by item key, except in the EPM app.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if (!isEPM()) {
            checkPerm(opkey);
        }
    }

    /**
     * Control clicks are permission-checked by the source control's key, except in the EPM app.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if (!isEPM()) {
            checkPerm(opkey);
        }
    }

    /**
     * 检查当前实体的权限，无权限且没有体系根成员权限时报错
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        // Checks the user's permission on this form's entity for a fixed permission item id,
        // within the current model and app. Only a result of 0 counts as denied.
        int permissionResult = BcmBasePluginUtil.checkPermission(getUserId(), this.getModelId(),
                AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(),
                "4715a0df000000ac");

        if (permissionResult == 0) {
            // A denied user still passes if they have root-member permission on the model.
            // Otherwise a KDBizException stops the hyperlink action.
            if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * The property name is lower-cased with the English locale before it is read; the overload
     * lower-cases it again, which has no further effect.
     */
    public <T> T getValueOnModel(String propName) {
        return getValueOnModel(this.getModel(), propName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Unlike the getter, the name is passed through unchanged, so its case must match the
     * property's.
     */
    public void setValueOnModel(String propName, Object value) {
        setValueOnModel(this.getModel(), propName, value);
    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Resolves the scenario id from the page cache first, then from the "KEY_SCENARIO_ID" custom
     * parameter. A value that is not numeric makes Long.parseLong throw NumberFormatException.
     */
    public long getScenarioId() {
        String scenarioId = this.getPageCache().get("KEY_SCENARIO_ID");
        if (StringUtils.isEmpty(scenarioId)) {
            scenarioId = this.getFormCustomParam("KEY_SCENARIO_ID") == null ? ""
                    : this.getFormCustomParam("KEY_SCENARIO_ID").toString();
        }
        // With neither source set, 0 is written back to both the cache and the custom parameter,
        // so later calls return 0 without looking again.
        if (StringUtils.isEmpty(scenarioId)) {
            this.getPageCache().put("KEY_SCENARIO_ID", "0");
            this.getView().getFormShowParameter().setCustomParam("KEY_SCENARIO_ID", 0);
            return 0;

        }
        return Long.parseLong(scenarioId);
    }

    /**
     * Resolves the model number from the page cache, then from the custom parameter, and throws
     * IllegalArgumentException when both are empty.
     */
    public String getModelNumber() {
        String modelNum = this.getPageCache().get("KEY_MODEL_NUMBER");
        if (StringUtils.isEmpty(modelNum)) {
            modelNum = this.getFormCustomParam("KEY_MODEL_NUMBER");
        }
        if (StringUtils.isEmpty(modelNum)) {
            throw new IllegalArgumentException(ResManager.loadKDString("获取体系编码为空。", "AbstractBaseFormPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        return modelNum;
    }

    public long getOrgId() {
        return RequestContext.get().getOrgId();
    }

    public Lang getLang() {
        return RequestContext.get().getLang();
    }

    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }

    /**
     * 是不是新增状态
     *
     * @return
     */
    public boolean isAddNewStatus() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 是不是编辑状态
     *
     * @return
     */
    public boolean isEditStatus() {
        return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 是不是查看状态
     *
     * @return
     */
    public boolean isViewStatus() {
        return OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 获取指定模型视图中的字段的值
     *
     * @param model    模型视图
     * @param propName 字段名称，不区分大小写
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueOnModel(IDataModel model, String propName) {
        return (T) model.getValue(propName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 设置指定模型视图中的字段的值
     *
     * @param model    模型视图
     * @param propName 字段名称
     * @param value    字段值
     */
    public void setValueOnModel(IDataModel model, String propName, Object value) {
        model.setValue(propName, value);
    }

    /**
     * 不触发变化事件的方式来设置值
     *
     * @param propName
     * @param value
     */
    public void setValueOnModelNotFireChangeEvent(String propName, Object value) {
        // Writes straight into the data entity rather than through the model, so no
        // property-changed event fires and the client view is not refreshed by this call.
        getModel().getDataEntity().set(propName, value);
    }

    /**
     * 获取指定动态对象中的字段的值
     *
     * @param dynaObj  动态对象
     * @param propName 字段名称，不区分大小写
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T getDynaObjectPropValue(DynamicObject dynaObj, String propName) {
        return (T) dynaObj.get(propName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 设置表单传递参数
     */
    public void setFormCustomParam(String key, Object value) {
        this.getView().getFormShowParameter().setCustomParam(key, value);
    }

    /**
     * 获取表单传递参数，不存在时返回默认值
     */
    @SuppressWarnings("unchecked")
    public <T> T getFormCustomParam(String key, T defaultVal) {
        // Reads the parameter twice, returning defaultVal only when it is null; a stored value of
        // the wrong type fails with ClassCastException at the caller.
        return this.getFormCustomParam(key) == null ? defaultVal : this.getFormCustomParam(key);
    }

    /**
     * 获取动态表单参数parameter对象中的参数
     *
     * @param parameter 表单参数对象
     * @param key       key
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T getFormCustomParam(FormShowParameter parameter, String key) {
        return (T) parameter.getCustomParam(key);
    }

    /**
     * Runs the checkValidata hook and turns any exception into a tip notification with its
     * message, so validation failures never reach the caller.
     */
    protected final void checkValidataInshowTipNotify() {
        try {
            checkValidata();
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    protected void checkValidata() {

    }

    /**
     * Stores the flag as the string "true" or "false" in the page cache.
     */
    protected final void cacheTrueOrFalseFlag(String key, boolean value) {
        this.getPageCache().put(key, Boolean.toString(value));
    }

    protected final void removeCache(String key) {
        this.getPageCache().remove(key);
    }


    /**
     * 为一组维度统一设置单成员F7类型
     * @param dimkeys
     * @param f7type
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        if (dimkeys == null) {
            dimkeys = Lists.newArrayListWithExpectedSize(16);
        }

        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
        initSingleMemberF7(f7map);
    }

    /**
     * Supplies single-member F7 controls for keys listed in the "dimKeyMap2Type" page-cache map.
     * Other keys are left to getBcmControl and the framework.
     */
    @SuppressWarnings("unchecked")
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();

        // pagekey stays the control key for caching, while f7Key may be remapped to a dimension
        // key below.
        if (this.getDimKeysFromCache().containsKey(f7Key)) {

            SingleF7TypeEnum type = this.getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;

            // When the F7KEY2DIM map holds a non-empty entry for this key, that value becomes the
            // dimension key. For example, a control "entity2" mapped to "bcm_entitymembertree"
            // builds an entity-member F7 while still being cached under "entity2".
            if (StringUtils.isNotEmpty(this.getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(this.getPageCache().get(F7KEY2DIM));
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }

            // cacheControls ignores case, so "Entity" and "entity" share one control.
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {

                // Builds the F7 with this key's type. Its selection handler is built from all keys
                // in the dimension-key map, not just this one.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util
                        .getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), f7Key, pagekey,
                                ev -> getSingleMemberF7Handle(Lists.newArrayList(this.getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev),
                                false, type);
                // Subclass hook runs before the display property is set to "name", so that
                // assignment always wins.
                initBasedataEditSingleMemberF7(f7Key, f7);
                f7.setDisplayProp("name");
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }

    }

    /**
     * Hook for subclasses to adjust a newly built single-member F7; the default does nothing.
     */
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
    }

    /**
     * 获取F7键值对缓存
     */
    @SuppressWarnings("unchecked")
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        // The map is deserialized from the page cache on first use. When there is no cached
        // string, it is an empty map.
        if (map == null) {
            String searialDimKeys = this.getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(searialDimKeys)
                    ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(searialDimKeys)
                    : new HashMap<>(0);
        }
        return map;
    }

    /**
     * 模型变化触发权限缓存
     *
     * @param dimKeys
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        // Reads the model id from the "KEY_MODEL_ID" page-cache entry rather than from the form
        // field.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        SingleMemberF7Util.cacheDimPrem(this.getPageCache(), modelId, dimKeys);
    }

    /**
     * 单成员F7字段值变化触发
     *
     * @param key
     * @param newValue
     * @return Boolean
     */
    protected Boolean propertyChangedDimUse(String key, DynamicObject newValue) {
        // Lets SingleMemberF7Util decide whether newValue is kept for key. When it is rejected,
        // the field is cleared between beginInit and endInit so the clearing raises no change
        // event, and updateView then sends the cleared value to the client.
        boolean isFalse = false;
        boolean isSureReturn = SingleMemberF7Util.isSureReturn(this.getPageCache(), key, newValue, isFalse);
        if (!isSureReturn) {
            this.getModel().beginInit();
            this.getModel().setValue(key, null);
            this.getModel().endInit();
            this.getView().updateView();
        }
        return isSureReturn;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Sends a log entry for the current model to the platform log service, using the given
     * business entity number.
     */
    public void writeLog(String opName, String opDescriotion, String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), bizEntityNumber);
        logService.addLog(logInfo);
    }

    /**
     * Same as the three-argument form, but the entity number comes from getBizEntityNumber, which
     * is the data entity type's name.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * opName + 编号成功
     *
     * @param opName
     * @param objNumber
     */
    public void writeSuccessLog(String opName, String objNumber) {
        // The localized template takes objNumber first and opName second.
        this.writeLog(opName,
                String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseFormPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        objNumber, opName));
    }

    /**
     * opName + result
     *
     * @param opName
     * @param result
     */
    public void writeOperationLog(String opName, String result) {
        // The template simply joins opName and result.
        this.writeLog(opName, String.format(ResManager.loadKDString("%1$s%2$s", "AbstractBaseFormPlugin_4", "fi-bcm-formplugin", new Object[0]), opName,
                result));
    }

    /**
     * 编号 名称，操作名称+操作结果
     *
     * @param opName
     * @param objNumber
     * @param objName
     * @param result
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // Arguments fill the template in the order objNumber, objName, opName, result.
        this.writeLog(opName, String.format(
                ResManager.loadKDString("%1$s %2$s，%3$s%4$s", "AbstractBaseFormPlugin_7", "fi-bcm-formplugin", new Object[0]),
                objNumber, objName, opName, result));
    }

    /**
     * 按指定实体编码记录日志
     *
     * @param entityNumber
     * @param opName
     * @param opDescriotion
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, this.getModelId(),
                entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * 按指定实体编码记录成功日志
     *
     * @param entityNumber
     * @param opName
     * @param objNumber
     */
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName,
                String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseFormPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        objNumber, opName));
    }

    /**
     * Key of the model selector control. Subclasses override it when their model control uses
     * another key, and registerListener, beforeF7Select and the currency check all use it.
     */
    public String getModelSign() {
        return "model";
    }

    /**
     * 序列化对象然后返回给父级
     *
     * @param obj
     */
    public void returnDataToParent(Object obj) {
        getView().returnDataToParent(toByteSerialized(obj));
    }

    /**
     * 获取弹窗返回的对象，接收一个弹窗的closeCallBackEvent事件，反序列化对象并返回
     *
     * @param closedCallBackEvent
     */
    public Object getReturnData(ClosedCallBackEvent closedCallBackEvent) {
        // The return data must be the serialized string produced by returnDataToParent, or this
        // cast fails.
        String seria = (String) closedCallBackEvent.getReturnData();
        return deSerializedBytes(seria);
    }

    /**
     * 是不是从首证主界面菜单进入
     *
     * @return
     */
    protected boolean isGuideMenu() {
        return false;
    }

    /**
     * f7数据过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For the model selector, the model filter from ModelUtil is added to the control's own
        // QFilters, and the combined list becomes the list filter.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign()) && !this.isGuideMenu()) {
            if (StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(16);
                }
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {
            // Forms whose data entity has no model property are left unfiltered.
            if (!isEntityContainsModel()) {
                return;
            }
            Object model = this.getModel().getValue(this.getModelSign());
            // Without a chosen model, the F7 is cancelled and the user is prompted to pick one
            // first.
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl("currency")).getQFilters();
                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(16);
                }
                // Filters are added to a copy, so the control's own filter list is left as it is.
                qFilterList = Lists.newArrayList(qFilterList);
                qFilterList.add(new QFilter("number", "not in", new Object[]{"PC", "Currency"}));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }

        }

    }

    /**
     * Looks for the model-sign key among the data entity type's properties.
     */
    private boolean isEntityContainsModel() {
        return getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(this.getModelSign());
    }

    /**
     * 判断是否是自定义维度编码
     *
     * @param memberEntityNumber 成员key
     * @return true 是
     */
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        return BcmBasePluginUtil.isUserDefineDimension(memberEntityNumber);
    }

    /**
     * 获取成员实体的编码 自定义维度返回“bcm_userdefinedmembertree”
     *
     * @param f7key 成员key
     * @return
     */
    protected String getEntityNumByF7key(String f7key) {
        return isUserDefineDimension(f7key) ? "bcm_userdefinedmembertree" : f7key;
    }

    /**
     * For a user-defined dimension key, returns what follows the "bcm_userdefinedmembertree"
     * prefix plus one separator character. For example, the prefix, one separator and "D1" give
     * "D1". Any other key returns null.
     */
    protected String splitUserDefineDimNumByF7key(final String f7key) {
        if (this.isUserDefineDimension(f7key)) {
            return f7key.substring("bcm_userdefinedmembertree".length() + 1);
        }
        return null;
    }

    /**
     * 构造成员实体编码，自定义维度传入dimNumber，其他的直接传入memberEntityNumber
     *
     * @param memberEntityNumber 标准的直接传
     * @param dimNumber          自定义的必传这个
     */
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return BcmBasePluginUtil.sugarF7Key(memberEntityNumber, dimNumber);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        bcmPreOpen(e);
    }

    /**
     * Runs bcmProChange for every property. Only a change of "model" to a non-zero model id
     * re-runs the audit-trail and change-type visibility checks.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
        String name = e.getProperty().getName();
        if ("model".equals(name) && getModelId() != 0L) {
            hideATAndCT(this.getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
            hideATAndCT(this.getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Plugins that are DynamicPage instances supply their entity type through getBcmEntityType.
     * All others use the framework default.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void destory() {
        super.destory();
    }

    /**
     * When a guide page whose page id starts with "&guidemain" closes while the main view's
     * "_submaintab_" tab shows "tabpageap", the main window may also close. It does so only when
     * the main view was opened with the "from_guide_page" parameter, in which case a "closeWindow"
     * client action is queued for the main page.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (GuidePageUtils.isFromGuide(getView()) && getView().getPageId().startsWith("&guidemain")) {
            Tab tab = getView().getMainView().getControl("_submaintab_");
            if (tab != null && "tabpageap".equals(tab.getCurrentTab())) {
                IFormView mainView = getView().getMainView();
                if (mainView != null && mainView.getFormShowParameter().getCustomParam("from_guide_page") != null) {
                    Map<String, Object> arg = new HashMap<String, Object>(16);
                    arg.put("pageId", mainView.getPageId());
                    mainView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
                }
            }
        }
    }

    /**
     * After the default filter is applied, entity-dimension F7s also get the current "scenario" F7
     * id in their custom data under "scenarioId". A missing or zero scenario adds nothing.
     */
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        BCMBaseFunction.super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            Long sceneId = OrgUtils.getF7Id(this.getModel(), "scenario");
            if (sceneId == null || sceneId == 0) {
                return;
            }
            if (bdEdit.getCustomData() == null) {
                bdEdit.setCustomData(new HashMap<>(1));
            }
            bdEdit.getCustomData().put("scenarioId", sceneId);
        }
    }

    /**
     * 获取分录选中的行的数据
     *
     * @param entityid 分录名称
     * @return 分录选中行的数据
     */
    protected List<DynamicObject> getEntrySeleteDatas(String entityid) {
        // The entry grid control must exist under entityid, or the cast or the call on it fails.
        EntryGrid eg = (EntryGrid) this.getControl(entityid);
        int[] rows = eg.getSelectRows();
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(rows.length);
        // Rows keep the grid's selection order, and a row index that yields no entity is skipped,
        // so the list can be shorter than the selection.
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }

    @Override
    public String getCurModelNumber() {
        // Model id 0 means no model is chosen, so an empty string is returned instead of a lookup.
        long modelId = this.getModelId();
        if (modelId == 0L) {
            return "";
        } else {
            return MemberReader.findModelNumberById(modelId);
        }
    }

    @Override
    public String getSourceKey() {
        return this.getBizEntityNumber();
    }

    @Override
    public void addClickListeners(String... keys) {
        // Only controls that implement ISuportClick get a listener, and each gets its own
        // PluginClickProxy. Keys with no such control are skipped silently.
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        // Same as addClickListeners, but it registers a PluginItemClickProxy for item clicks.
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

    /**
     * Builds the org tree with no extra node filter.
     */
    protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened) {
        return initOrgTree(modelId, showType, isCsl, isOpened, null);
    }

    /**
     * 获取组织树根节点
     *  @param modelId 体系id
     * @param showType 显示方式
     * @param isCsl 是否合并
     * @param isOpened 是否展开处理
     * @param filterCondition 增加过滤条件，true保留，false过滤
     */
    protected OrgTreeNode initOrgTree(long modelId, String showType,
                                      boolean isCsl, boolean isOpened, Predicate<IDNumberTreeNode> filterCondition) {
        // Starts empty and is passed to getOrgNodes, then on to the tree builder. It maps a parent
        // key to the child ids under it.
        Map<String/*父节点*/, List<Long>/*子节点*/> need2RemoveNodes = Maps.newHashMapWithExpectedSize(16);
        List<IDNumberTreeNode> orgNodes = getOrgNodes(modelId, filterCondition, need2RemoveNodes);
        return createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType, isCsl, isOpened);
    }

    /**
     * The first node in orgNodes with no parent is taken as the root, and null is returned when
     * there is none. The tree is then built from that root together with the selected
     * consolidation scheme and the model's boolean "CM030" setting, which is passed as
     * showNoMergeOrg.
     */
    protected OrgTreeNode createRootOrgTreeNode(long modelId, Map<String/*父节点*/, List<Long>/*子节点*/> need2RemoveNodes,
                                                List<IDNumberTreeNode> orgNodes, String showType, boolean isCsl, boolean isOpened) {
        IDNumberTreeNode root = null;
        //找到根节点
        for (IDNumberTreeNode node : orgNodes) {
            if (node.getParent() == null) {
                root = node;
                break;
            }
        }
        if (root == null) {
            return null;
        }
        Long cslShemeId = OrgUtils.getF7Id(this.getModel(), cslscheme);
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
        return TreeBuilder.createOrgTreeNode(modelId, showNoMergeOrg, need2RemoveNodes, root, showType, cslShemeId, isCsl, isOpened);
    }


}
