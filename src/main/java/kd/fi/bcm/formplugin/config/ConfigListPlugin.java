/*
 * Drives the list of configuration settings (bcm_configsetting), split into a global tab and a
 * per-model local tab with a model selector. setFilter builds the query from the current tab, the
 * chosen model, the RPT or non-RPT app, the bcm_backgroundconfig parameter and feature blacklists.
 * refresh re-runs that query after model changes, tab switches and the closing of an edit form.
 * Clicking a row opens either the setting itself or its child form for the current model, in view
 * or edit status depending on the user's permissions, and passes isExceptOrg and the model id on.
 * Display tweaks rewrite names, descriptions and the config column as rows are packaged.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.ConfigUpgradeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 系统配置登记表 插件
 */
public class ConfigListPlugin extends
        AbstractBaseListPlugin implements TabSelectListener {

    /**
     * Tab keys of tabap: the global tab lists settings stored with model 0, and the local tab
     * lists those of the selected model.
     */
    private static final String GLOBALPARAMETER = "globalparameter";
    private static final String LOCALPAAPMETER = "localparameter";
    private static final String MODEL = "model";
    private static final String NUMBER = "number";

    /**
     * Used only to record failures while writing the view log in billListHyperLinkClick.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(
            ConfigListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // 设置billlist表单id
        BillList bl = getControl("billlistap");
        // The list shows bcm_configsetting rows, and its filter, hyperlink and row-packaging
        // events are routed to this plugin.
        bl.setBillFormId("bcm_configsetting");
        bl.addSetFilterListener(this::setFilter);
        bl.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                // This listener opens the row only when bcm_backgroundconfig is non-empty;
                // billListHyperLinkClick also opens the row, without this condition.
                boolean isenable = StringUtils.isEmpty(
                        (String) getView().getFormShowParameter()
                                .getCustomParam("bcm_backgroundconfig"));
                //后台配置跑批的单据
                if (!isenable) {
                    openView(((BillList) hyperLinkClickEvent.getSource())
                            .getFocusRowPkId());
                }
            }
        });
        bl.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = getControl(MODEL);
        edit.addBeforeF7SelectListener(this);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {

        // Stored text is replaced before rows are shown: CM005, matched case-insensitively, gets
        // both name and description from ConfigEnum, while CM018, matched exactly, gets only its
        // description.
        for (DynamicObject object : e.getPageData()) {
            if ("CM005".equalsIgnoreCase(object.getString(NUMBER))) {
                object.set("description", ConfigEnum.CM005.getDescription());
                object.set("name", ConfigEnum.CM005.getName());
            } else if (ConfigEnum.CM018.getNumber().equals(object.getString(NUMBER))) {

                object.set("description", ConfigEnum.CM018.getDescription());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model field starts hidden; tabSelected shows it again only on the local tab.
        this.getView().setVisible(false, new String[]{MODEL});
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        // An empty or "0" model id means no model, so nothing is cached, set or upgraded.
        if (!StringUtil.isEmptyString(modelId) && !"0".equals(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getModel().setValue(MODEL, modelId);
            // upgradeConfig runs for the restored model before the list refreshes, the same step
            // propertyChanged takes when the model changes.
            ConfigServiceHelper.upgradeConfig(Long.parseLong(modelId));
        }
        settingControlIsVisibleByConfigParam();
        getView().setVisible(false, new String[]{"btn_update"});
        this.refresh();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        for (IListColumn listColumn : e.getListColumns()) {
            if ("model.shownumber".equals(listColumn.getListFieldKey())) {
                listColumn.setVisible(0);
            }
        }
    }

    private void settingControlIsVisibleByConfigParam() {
        // btn_settype, which opens bcm_hwparamlist, stays visible only when isHwApp is true.
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, "btn_settype");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            this.getView().close();
        } else if ("refresh".equals(key)) {
            this.refresh();
        } else if ("btn_update".equals(key)) {
            // The success tip appears only if upgradeBefore returns without throwing.
            new ConfigUpgradeService().upgradeBefore();
            getView().showSuccessNotification(ResManager.loadKDString("升级成功", "ConfigListPlugin_0", "fi-bcm-formplugin",
                    new Object[0]));
        } else if ("btn_settype".equals(key)) {
            this.openParamForm();
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Tab tab = getControl("tabap");
        QFilter qFilter = null;
        // Global tab: only settings with model 0. Local tab: the selected model's settings,
        // failing with a message when no model is chosen, with CM001 dropped when no change-type
        // dimension exists.
        if (StringUtil.equals(GLOBALPARAMETER, tab.getCurrentTab())) {
            qFilter = new QFilter(MODEL, "=", 0L);
        } else {
            Object value = this.getValue("model_id");
            if (!Objects.nonNull(value)) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择体系。", "ConfigListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            qFilter = new QFilter(MODEL, "=", value);
            if (!isExistChangeTypeDimension()) {
                qFilter.and("number", "!=", "CM001");
            }
        }
        // isenable is true for the ordinary list and false when bcm_backgroundconfig is given, so
        // the two views show disjoint sets of rows.
        boolean isenable = StringUtils.isEmpty(
                (String) getView().getFormShowParameter().getCustomParam(
                        "bcm_backgroundconfig"));

        // RPT keeps only a fixed whitelist of numbers; otherwise a fixed set of numbers is
        // excluded.
        if (isRPT()) {
            qFilter.and(NUMBER, "in", new String[]{"CM001", "CM007", "CM014", "CM015",
                    "CM016", "CM008", "CM009", "CM012", "CM006", "CM03","CM018","CM037", "CM039"});
        } else {
            qFilter.and(NUMBER, "not in", new String[]{"P003","CM010", "CM011", "CM02", "P002",
                    "P005"});
        }

        qFilter.and("isenable", "=", isenable);


        if (BlackListUtils.hasFeatureInCm("CMAna")) { // 分析功能黑名单
            qFilter.and("number", "!=", "CM008");
        }
        if (BlackListUtils.hasFeatureInCm("CMTra")) { // 追溯功能黑名单
            qFilter.and("number", "!=", "CM009");
        }
        if (BlackListUtils.hasFeatureInCm("CMLink")) { // 个别化与穿透功能黑名单
            qFilter.and("number", "!=", "CM017");
            qFilter.and("number", "!=", "CM032");
        }

        // E.g. local tab, model 123, not RPT, no blacklisted feature, ordinary list: model = 123,
        // number not in (P003, CM010, CM011, CM02, P002, P005), isenable = true, plus number !=
        // CM001 when there is no change-type dimension, ordered by number.
        e.getQFilters().add(qFilter);
        e.setOrderBy(NUMBER);
    }

    private void refresh() {
        BillList bl = getControl("billlistap");
        bl.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink handling is cancelled, and openView opens the row instead.
        args.setCancel(true);
        openView(BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args));
        // Logging runs after the form is shown; any failure while building or writing the log is
        // caught and logged, so it does not reach the caller.
        try {
            HashMap<String, ArrayList<Object>> map = getlogMessageMap(args);
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                // Each value list holds number at 0 and name at 1, as built in getlogMessageMap.
                String number = (String) value.get(0);
                String name = (String) value.get(1);
                writeLog(ResManager.loadKDString("查看", "ConfigListPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("%s查看成功", "ConfigListPlugin_3",
                                "fi-bcm-formplugin", new Object[0]), number + " " + name + ","));

            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Loads the number and name of the clicked setting from cache and returns at most one entry
     * keyed by its primary key; an unknown id gives an empty map, so no log line is written.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap(HyperLinkClickArgs args) {

        BillList billlistap = (BillList) this.getView().getControl("billlistap");

        // A primary key that is not a Long fails this cast, and the caller's catch logs the error.
        Long selectBillListId = (Long) BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                selectBillListId,
                billlistap.getBillFormId(), "name,number");
        HashMap<String, ArrayList<Object>> map = Maps.newHashMapWithExpectedSize(1);
        if (Objects.nonNull(dynamicObject)) {
            ArrayList<Object> list = Lists.newArrayListWithCapacity(2);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;

    }

    private void openView(Object pkid) {
        BaseShowParameter param = new BaseShowParameter();
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_configsetting", "number",
                new QFilter[]{new QFilter("id", "=", pkid)});
        ConfigEnum configEnum = ConfigEnum.getConfigDataByNumber(dy.getString("number"));
        // A setting whose ConfigEnum has no child form opens bcm_configsetting directly; any other
        // setting opens its child form.
        if (configEnum.getForm() == null) { // 如果没有子表单，打开主表单
            param.setPkId(pkid);
            param.setFormId("bcm_configsetting");
        } else {
            // The child row is looked up by the current model and the setting number. When found,
            // its id becomes the pk and the main setting id moves to bcmconfigid; otherwise the
            // child form opens with id still set to the main pk and no pk.
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", getModelId());
            qfBuilder.add(NUMBER, "=", configEnum.getNumber());
            param.setCustomParam("id", pkid);
            DynamicObject childconfig = QueryServiceHelper.queryOne(configEnum.getForm(),
                    "id",
                    qfBuilder.toArray());
            if (childconfig != null) {
                long id = childconfig.getLong("id");

                TemplateUtil.checkCM018Data(this.getModelId(), id, configEnum.getNumber());
                param.setCustomParam("id", id);
                param.setPkId(id);
                param.setCustomParam("bcmconfigid", pkid);
            }
            param.setCustomParam("ConfigNumber", configEnum.getNumber());
            param.setFormId(configEnum.getForm());
        }
        Set<Long> perModelIds = MemberPermHelper.getLimitedModelListByUser();
        // Status rules: no limited models and not a superuser gives VIEW, and a superuser gives
        // EDIT. Otherwise EDIT needs the current model in the user's list or the global tab. E.g.
        // list {5} with model 7 gives VIEW on the local tab and EDIT on the global tab.
        boolean isSuperUser = SuperUserCache.isSuperUser(getUserId());
        boolean isManager = false;
        if (perModelIds.contains(getModelId())) {
            isManager = true;
        }
        Tab tab = this.getControl("tabap");
        if (perModelIds.size() == 0 && !isSuperUser) {
            param.setStatus(OperationStatus.VIEW);
        } else if (isSuperUser) {
            param.setStatus(OperationStatus.EDIT);
        } else if (perModelIds.size() > 0 && (isManager || StringUtil.equals(GLOBALPARAMETER, tab.getCurrentTab()))) {
            param.setStatus(OperationStatus.EDIT);
        } else {
            param.setStatus(OperationStatus.VIEW);
        }

        param.setCustomParam("KEY_MODEL_ID", this.getModelId());

        // ConfigExceptOrgEditPlugin reads isExceptOrg to choose between showing its organisation
        // grid and hiding its panel.
        param.setCustomParam("isExceptOrg", configEnum.isExceptOrg());
        param.getOpenStyle().setShowType(ShowType.NonModal);
        // Closing the opened form returns configEdit, which closedCallBack answers with a refresh.
        CloseCallBack closeCallBack = new CloseCallBack(this, "configEdit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // Picking the model that is already cached returns early, skipping the save, upgrade
            // and refresh; a cleared selection is undone by writing the cached id back.
            String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);
            if (modelId != null) {
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                // A new model is cached, saved as the user's choice and upgraded before the list
                // refreshes.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                ConfigServiceHelper.upgradeConfig(Long.parseLong(modelId));
                this.refresh();
            } else {
                this.getModel().setValue(MODEL, getPageCache().get("KEY_MODEL_ID"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("configEdit".equals(closedCallBackEvent.getActionId())) {
            this.refresh();
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList bl = getControl("billlistap");
        // Selection from the previous tab is cleared, the model field is shown only on the local
        // tab, and refresh re-runs setFilter for the new tab.
        bl.clearSelection();
        this.getView().setVisible(StringUtil.equals(LOCALPAAPMETER, tabSelectEvent.getTabKey()), new String[]{MODEL});
        this.refresh();
    }

    private void openParamForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bcm_hwparamlist");
        this.getView().showForm(formShowParameter);
    }

    /**
     * @param e 有子配置项或编码为CM032时，“config”列显示为“--”；
     */
    @Override
    public void packageData(PackageDataEvent e) {

        DynamicObject rowData = e.getRowData();
        List<ChildConfigEnum> child = ChildConfigEnum.getValuesByConfigNumber(
                rowData.getString(NUMBER));

        // && binds tighter than ||, so CM032 gets "--" whether or not child items exist, and a
        // null child list never reaches size().
        if (child != null && child.size() > 0 ||
                "CM032".equals(rowData.getString(NUMBER))) {
            rowData.set("config", "--");
        }
    }
}
