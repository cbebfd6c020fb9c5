/*
 * Base form plugin for guide screens whose header holds filter fields for model, scenario, year,
 * period, currency, entity and consolidation scheme. It wires F7 listeners to whichever of these
 * fields the form has and keeps them consistent as values change. A new model clears the rest, a
 * new scenario clears period, and a new scheme clears entity. The model picker is limited to
 * models of guide menus the user may see. The switch button opens the bcm_guideinitialize dialog
 * with the current filters, and a map returned on close opens bcm_guideoppage in a new window.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class GuideBasePlugin extends AbstractBaseFormPlugin {

    /**
     * Action id of the initialize dialog's close callback, matched in closedCallBack.
     */
    protected static final String userSing = "guideMenu";
    /**
     * Order matters: index 0 must be model, because propertyChanged clears indexes 1 onward and
     * fromCommonToReportF7 takes indexes 1 to size-2.
     */
    public static final List<String> filters = Collections.unmodifiableList(
            Arrays.asList("model", "scenario", "year", "period", "currency", "entity", "cslscheme"));

    @Override
    public void initialize() {
        super.initialize();
        this.fromCommonToReportF7(this.isReportF7());
    }

    @Override
    protected boolean isGuideMenu() {
        return true;
    }

    public boolean isReportF7() {
        return false;
    }


    /***
     * 将中间的过滤字段按公共类型初始化为单成员 F7
     * @param isReportF7 是否按报表 F7 处理
     */
    private void fromCommonToReportF7(boolean isReportF7) {
        if (isReportF7) {
            Map<String, SingleF7TypeEnum> map = new HashMap<>();
            // subList(1, size - 1) on the seven filters gives indexes 1 to 5: scenario, year,
            // period, currency and entity. Model and cslscheme are left out.
            asMapF7toType(filters.subList(1, filters.size() - 1), SingleF7TypeEnum.COMMON, map);
            initSingleMemberF7(map);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_switch");
        for (String filter : filters) {
            // A guide form may lack some filter fields, so a missing control is skipped.
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(filter);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * A map passed by the opener wins. Otherwise the user's saved selection is read for the
     * current application, with the seven filter keys joined as
     * "model,scenario,year,period,currency,entity,cslscheme".
     */
    protected Map<String, Long> getFilterMap() {
        Map<String, Long> filterMap = (Map<String, Long>) getView().getFormShowParameter().getCustomParam("filterMap");
        if (filterMap == null) {
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(StringUtils.join(filters.toArray(), ","), application);
            return GuidePageUtils.getUserSelectMap(userSelect);
        }
        return filterMap;
    }


    /**
     * Fills this view's filter F7 fields from the map through GuidePageUtils.loadFilterMapF7 and
     * returns its result.
     */
    protected boolean loadCommonInfo(Map<String, Long> filterMaps) {
        return GuidePageUtils.loadFilterMapF7(getView(), filterMaps, true);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Button clicks and toolbar item clicks both end in the same key switch.
        this.click(((Control) evt.getSource()).getKey());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Lower-cased with the English locale so item keys match the lower-case case labels
        // whatever the default locale.
        this.click(evt.getItemKey().toLowerCase(Locale.ENGLISH));
    }


    protected void click(String key) {
        switch (key) {
            case "btn_switch": {
                // Current filter values on this view, handed to the initialize dialog.
                Map<String, Long> filterMap = GuidePageUtils.getFilterMap(this.getView(), false);
                showGuideMenuInitialize(filterMap);
                break;
            }
            default:
        }
    }


    protected void showGuideMenuInitialize(Map<String, Long> filterMap) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_guideinitialize");
        showParameter.setCustomParam("filterMap", filterMap);
        showParameter.setAppId("cm");
        // Modal, with a close callback tagged userSing so closedCallBack can tell this dialog's
        // result from others.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack close = new CloseCallBack(this, userSing);
        showParameter.setCloseCallBack(close);
        this.getView().showForm(showParameter);
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtil.equals(closedCallBackEvent.getActionId(), userSing)) {
            Map<String, Long> filterMap = (Map<String, Long>) closedCallBackEvent.getReturnData();
            // Null return data means the dialog closed without a result, so no page opens.
            if (filterMap == null) {
                return;
            }
            this.createGuideMenuPage(filterMap);
        }
    }

    /**
     * Delegates to openNewPage, which opens bcm_guideoppage in a new window with the given map as
     * its filterMap parameter.
     */
    public void createGuideMenuPage(Map<String, Long> filterMap) {
        openNewPage(filterMap);
    }

    private void openNewPage(Map<String, Long> filterMap) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_guideoppage");
        showParameter.setCustomParam("filterMap", filterMap);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtil.equals(key, "model")) {
            // Only the first entry of the change set is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Starts at 1 so every filter except model itself is cleared; for example, picking a
            // new model empties scenario through cslscheme.
            for (int i = 1; i < filters.size(); i++) {
                this.getModel().setValue(filters.get(i), null);
            }
            // Stores the new model id as a string, or null when model was cleared, under
            // KEY_MODEL_ID in the page cache.
            getPageCache().put("KEY_MODEL_ID", (newValue == null ? null : ((DynamicObject) newValue).get("id") + ""));
        } else if (StringUtil.equals(key, "scenario")) {
            // Periods depend on scenario, so a stale period is dropped.
            this.getModel().setValue("period", null);
        } else if (StringUtil.equals(key, "cslscheme")) {
            // Entities are tied to a consolidation scheme, so the old entity is dropped.
            this.getModel().setValue("entity", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        switch (f7Key) {
            case "model": {
                // Sets the noNeedDefaultQFilter flag. The list filter is then replaced by: model
                // type 1 or 3, and id among the models from getMenuModel.
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", true);
                Set<Long> modelIds = getMenuModel();
                QFBuilder qfBuilder = new QFBuilder("modeltype", "in", new String[]{"1", "3"});
                qfBuilder.and(new QFilter("id", "in", modelIds));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qfBuilder.toList(), null));
                break;
            }
            case "entity":{
                // The entity list is built from the chosen scheme, so picking an entity without
                // one is refused with a message.
                DynamicObject cslScheme = (DynamicObject) getValue("cslscheme");
                if (cslScheme == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    // Starts from the filters already on the control named by getModelSign, then
                    // narrows the list to the chosen scheme and the current model.
                    List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
                    if(qFilterList == null){
                        qFilterList = new ArrayList<>();
                    }
                    qFilterList.add(new QFilter("cslscheme","=", cslScheme.get("id")));
                    qFilterList.add(new QFilter("model", "=", getModelId()));
                    showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                }
                break;
            }
            default:
                // Any other filter field is checked for the fields it depends on.
                this.checkRecordField(f7Key);

        }


    }

    /**
     * A model is kept only if some guide menu uses it and the user may access it. Access comes
     * through MemberPermHelper or through a menu on that model granted to the user or one of the
     * user's groups. Example: menus exist on models A, B and C, the user is limited to {A}, and a
     * menu on C is granted to the user's group. Then permIds becomes {A, C} and the result is {A,
     * C}.
     */
    private Set<Long> getMenuModel(){

        Set<Long> modelIds=new HashSet<>();
        // The filter 1 = 1 matches every guide menu row; the map's keys are compared with granted
        // menu ids below.
        Map<Object,DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_guidemenu", "model.id", new QFilter("1", "=", 1).toArray());
        map.forEach((key, value) -> modelIds.add(value.getLong("model.id")));
        Set<Long> permIds = MemberPermHelper.getLimitedModelListByUser();
        // 获取登录人和用户组下的菜单
        Set<String> groups = getUserAndGroups();
        QFilter qFilter = new QFilter("guidepermentry.eusers", "=", getUserId());
        // Group ids are converted to long and OR-ed with the user id condition, so grants to
        // either count.
        if(CollectionUtils.isNotEmpty(groups)){
            qFilter.or("guidepermentry.eusers", "in", ConvertUtil.convertListToLong(groups));
        }
        DynamicObjectCollection  guideMenus =  QueryServiceHelper.query("bcm_guidemenuperm", "guidemenuids", qFilter.toArray());
        Set<Long> dis=guideMenus.stream().map(dyn->dyn.getLong("guidemenuids")).collect(Collectors.toSet());
        Set<Long> disModelIds = new HashSet<>();
        map.forEach((key, value) -> {
            if(dis.contains(key)){
                disModelIds.add(value.getLong("model.id"));
            }
        });
        // Granted model ids are cached as JSON under "dis" only when there is at least one;
        // otherwise the cache is left as it was.
        if(CollectionUtils.isNotEmpty(disModelIds)){
            getPageCache().remove("dis");
            getPageCache().put("dis", ObjectSerialUtil.toJson(disModelIds));
            permIds.addAll(disModelIds);
        }
        // Intersection: models used by some menu and allowed for this user.
        modelIds.retainAll(permIds);
        return modelIds;
    }


    /**
     * Group ids of the current user from bos_usergroupstaff, then passed through
     * PermClassEntityHelper.getRelGroupIds, whose result is returned.
     */
    private Set<String> getUserAndGroups(){
        String select= "usergroup.id";
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(getUserId()));
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", select, qf.toArray());
        Set<String> groups = new HashSet<>(16);
        groupData.forEach((k,v) ->groups.add(v.getString("usergroup.id")));
        return PermClassEntityHelper.getRelGroupIds(groups);
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // Only for the entity F7 once a scheme is chosen: passes the scheme id and this page's id
        // as custom data to the single-member F7.
        if ("entity".equals(f7Key) && getValue("cslscheme") != null){
            f7.setCustomData(new HashMap<String, Object>(){{
                put("cslscheme", ((DynamicObject)getValue("cslscheme")).getLong("id"));
                put("from_guide_page", getView().getPageId());
            }});
        }
    }

    private void checkRecordField(String key) {
        // Every field except model needs a model first; a model_id of 0 counts as none chosen.
        if (!"model".equals(key)) {
            long modelId = (long) this.getValue("model_id");
            if (modelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "GuideBasePlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // Period also needs a scenario, matching propertyChanged clearing period whenever scenario
        // changes.
        if ("period".equals(key)) {
            DynamicObject scenario = (DynamicObject) this.getValue("scenario");
            if (scenario == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "GuideBasePlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }



}
