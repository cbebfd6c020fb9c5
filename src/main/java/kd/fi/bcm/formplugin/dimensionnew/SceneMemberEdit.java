/*
 * Edits a scenario dimension member and keeps three things in step: a per-currency decimal-scale
 * list held as JSON in the page cache under one key, the "name:scale" summary text built from that
 * list, and the persisted scale entry rows. On create or load the list is filled with defaults
 * from the model's currencies and then overlaid with the member's saved entry rows. Clicking the
 * summary opens a modal dialog, and its returned rows replace all three. The versioning fields are
 * shown, hidden or locked according to a global switch, the application type, the member type,
 * whether other members quote this one and whether OLAP data exists. Save and period removal are
 * guarded by checks and a confirmation whose rollback value travels through the page cache.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 维度成员编辑界面-情景
 */
public class SceneMemberEdit extends MemberSomeCommonFunEdit {

    /**
     * Key of the scale summary text field. It is also registered as a click target, and a click on
     * it opens the scale dialog.
     */
    private static String ctl_scale = "scaletext";
    /**
     * Key of the persisted currency/scale entry. closedCallBack deletes and rebuilds it, and
     * getScaleEntryList reads it back through the tree entity.
     */
    private static String ctl_scaleentry = "scaleentry";
    // 币种精度在缓存中的key
    private static String CURRENCYCACHEKEY = "CURRENCYSCALECACHEKEY";

    /**
     * Fills the cache only when the key is absent, so later calls keep whatever scales are already
     * cached. Each model currency, in dseq order, becomes a map with id, name, number and a
     * default scale. The summary lists each name followed by the display value of
     * CurrencyScaleEnum.TWOSCALE, joined by commas.
     */
    private void initCacheCurrencyInfo() {
        if (this.getPageCache().get(CURRENCYCACHEKEY) == null) {
            String modeId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            DynamicObjectCollection currencyInfoList = this.getCurrencyInfoList(modeId);
            // When the model has no qualifying currencies, nothing is cached and the summary is
            // left untouched, so initCacheScale also does nothing afterwards.
            if (currencyInfoList != null && currencyInfoList.size() > 0) {
                List<Map<String, Object>> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                for (DynamicObject currencyInfo : currencyInfoList) {
                    Map<String, Object> currrencyMap = new HashMap<>();
                    Long id = currencyInfo.getLong("id");
                    String name = currencyInfo.getString("name");
                    String number = currencyInfo.getString("number");
                    currrencyMap.put("id", id);
                    currrencyMap.put("name", name);
                    currrencyMap.put("number", number);
                    // The default scale is stored as the Integer 2, while closedCallBack stores
                    // strings. Readers call toString() on it, so both forms work.
                    currrencyMap.put("scale", 2);
                    sb.append(name).append(':').append(CurrencyScaleEnum.TWOSCALE.getValue()).append(',');// 默认2位小数
                    list.add(currrencyMap);
                }
                String result = sb.toString();
                // 查询到数据，保存到JSON中，设置币种精度默认值
                if (list.size() > 0) {
                    this.getPageCache().put(CURRENCYCACHEKEY, SerializationUtils.toJsonString(list));
                    // The trailing comma is cut off. At least one entry was appended, so the
                    // substring length is never negative.
                    this.getModel().setValue(SceneMemberEdit.ctl_scale, result.substring(0, result.length() - 1));// 去掉后面的逗号
                }
            }
        }
    }

    // 情景成员编辑时，计算币种精度
    private void initCacheScale() {
        // Runs only after initCacheCurrencyInfo has filled the cache. It overlays this member's
        // saved scales onto the cached default rows, matching them by currency number. Example:
        // the cache holds USD and CNY, and the entry holds only CNY with code s. CNY's row becomes
        // s and is shown as CurrencyScaleEnum.value(s).getValue(), while USD keeps its cached
        // scale.
        if (this.getPageCache().get(CURRENCYCACHEKEY) != null) {
            String modeId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            // The member id comes in as a string custom parameter and is converted with
            // LongUtil.toLong in the query.
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            // 情景分录币种精度预览
            DynamicObjectCollection scaleInfoList = this.getScaleEntryList(modeId, id);
            // A member with no saved entry rows keeps the defaults already written to the cache
            // and the summary.
            if (scaleInfoList == null || scaleInfoList.size() == 0) {
                return;
            }
            List<Map<String, String>> rows = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(this.getPageCache().get(CURRENCYCACHEKEY), List.class);
            HashMap<String, String> scaleMap = new HashMap<>();
            for (DynamicObject scaleInfo : scaleInfoList) {
                String number = scaleInfo.getString("number");
                String scale = scaleInfo.getString("scale");
                // putIfAbsent keeps the first row per currency number in dseq order, so a later
                // duplicate entry row cannot override it.
                scaleMap.putIfAbsent(number, scale);
            }
            StringBuilder sb = new StringBuilder();
            // The loop runs over the cached rows, so a saved entry for a currency that is not in
            // the current currency list is not shown.
            for (Map<String, String> row : rows) {
                String name = row.get("name");
                String number = row.get("number");
                Object value = scaleMap.get(number);
                if (value != null) {
                    String valueStr = value.toString();
                    row.put("scale", valueStr);
                    sb.append(name).append(':').append(CurrencyScaleEnum.value(valueStr).getValue()).append(',');
                    continue;
                }
                // Unmatched rows write their cached scale as stored, without the CurrencyScaleEnum
                // mapping that matched rows go through.
                sb.append(name).append(':').append(row.get("scale").toString()).append(',');// 默认原有的情况
            }
            String result = sb.toString();
            // result is non-empty whenever the cache held at least one row. Both the rewritten
            // cache and the summary then reflect the overlay.
            if (!result.isEmpty()) {
                this.getPageCache().put(CURRENCYCACHEKEY, SerializationUtils.toJsonString(rows));
                this.getModel().setValue(SceneMemberEdit.ctl_scale, result.substring(0, result.length() - 1));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every bind writes the aggregation code "5", before the visibility and enable rules below
        // run.
        this.getModel().setValue("aggoprt", "5");
        boolean isOpenSceneVersion = ConfigServiceHelper.getGlobalBoolParam("isOpenSceneVersion");
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        // The versioning fields are hidden when the global scenario-version switch is off, or when
        // the member's model belongs to the report application.
        if (!/* 版本化情景开关 */isOpenSceneVersion
                || /* 模型所属报表 */ApplicationTypeEnum.RPT == app) {
            this.getView().setVisible(false, "isversioned", "scenequote", "scenecslscheme");
        }
        // 设置启用编辑状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The system-member lock applies only in edit status. New members have no stored tree row
        // to query.
        if (OperationStatus.EDIT == status) {
            this.setEnableOfVersion();
        }
        // 设置根节点成员属性
        this.setRootMemberProp();
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    /**
     * 设置根节点成员属性
     */
    private void setRootMemberProp() {
        // level is cast directly to Integer, and level 1 is treated as the root.
        Integer level = (Integer) this.getModel().getValue("level");
        if (level.intValue() == 1) {
            // 根节点不允许填币种精度
            this.getModel().setValue(SceneMemberEdit.ctl_scale, "");
            // 设置界面是否已修改过
            this.getModel().setDataChanged(false);
            // 禁用根节点的成员属性字段
            this.getView().setEnable(Boolean.FALSE, "shielddim", "aggoprt", "datatype", "dchangetype", "scaletext",
                    "sceneperiod", "isversioned", "permclass", "scenecslscheme");
        }
    }

    /**
     * issysmember为1或2的成员不可修改是否版本化
     */
    private void setEnableOfVersion() {
        // Reads issysmember from the tree entity by the member id, not from the form model.
        Long id = (Long) this.getModel().getValue("id");
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_scenemembertree", "issysmember", qf.toArray());
        String issysmember = dy.getString("issysmember");
        if ("1".equals(issysmember) || "2".equalsIgnoreCase(issysmember)) {
            this.getView().setEnable(false, "isversioned");
        }
    }

    /**
     * 功能描述:根据模型id，获取对应的币种信息
     *
     * @param modeId 模型id
     * @return 币种成员集合
     */
    private DynamicObjectCollection getCurrencyInfoList(String modeId) {
        // 取币种成员：id，name，number，精度固定为2
        String selectFields = "id,name,number";
        // Excludes four preset currency numbers and orders by dseq. That order fixes the row order
        // in the cache and in the summary.
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modeId));
        QFilter numberFilter = new QFilter("number", "not in",
                new String[] {"Currency", "EC", "PC", "DC"});
        return QueryServiceHelper.query("bcm_currencymembertree", selectFields,
                new QFilter[] {modelFilter, numberFilter}, "dseq");

    }

    /**
     * 功能描述:当编辑情景成员时，获取对应的币种信息和精度
     *
     * @param modeId    模型id
     * @param id 当前成员id
     * @return 分录中的币种及精度集合
     */
    private DynamicObjectCollection getScaleEntryList(String modeId, String id) {
        // 取分录中的币种：id，name，number及精度
        String selectFields = "scaleentry.currency.id as id,scaleentry.currency.name as name,"
                + "scaleentry.currency.number as number,scaleentry.scale as scale";
        // Each scale entry row flattens into one result row. The aliases id, name, number and
        // scale are the keys initCacheScale reads.
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modeId));
        QFilter idFilter = new QFilter("id", "=", LongUtil.toLong(id));
        // This filter excludes three of the preset currency numbers.
        QFilter numberFilter = new QFilter("scaleentry.currency.number", "not in",
                new String[] {"Currency", "EC", "PC"});
        return QueryServiceHelper.query("bcm_scenemembertree", selectFields,
                new QFilter[] {modelFilter, idFilter, numberFilter}, "dseq");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls get click events, but click only acts on the scale field.
        this.addClickListeners(SceneMemberEdit.ctl_scale, "scenecslscheme");
        // Restricts the permission-class picker to the model passed in KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        BasedataEdit scenequote = (BasedataEdit) this.getControl("scenequote");
        // The scenequote picker is filtered by this class's beforeF7Select override.
        scenequote.addBeforeF7SelectListener(this);
        MulBasedataEdit sceneCsl = (MulBasedataEdit) this.getControl("scenecslscheme");
        // The scenario consolidation-scheme picker shows only nodes of the current model, taken
        // from the inherited getModelId, that have nodetype "1". The DefaultRateScheme number is
        // excluded, and a marker custom parameter is passed to the list form.
        sceneCsl.addBeforeF7SelectListener(evt -> {
            List<QFilter> customQFilters = evt.getCustomQFilters();
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
            qFilter.and("number", "!=", "DefaultRateScheme");
            qFilter.and("nodetype", "=", "1");
            customQFilters.add(qFilter);
            evt.getFormShowParameter().setCustomParam("scenecslscheme_filter", "scenecslscheme");

        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // Only the scale field opens the dialog. Other keys are left to the superclass.
        if (SceneMemberEdit.ctl_scale.equals(key)) {
            // 打开币种精度设置界面
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_scene_currencyscale");
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 传递币种精度标识（用于在缓存中标识成员精度）
            Map<String, Object> params = new HashMap<>();
            // Passes the name of the cache key as the sign parameter. The close callback's action
            // id is the control key, though closedCallBack tells returns apart by data type
            // instead.
            params.put("sign", SceneMemberEdit.CURRENCYCACHEKEY);
            para.setCustomParams(params);
            final CloseCallBack closeCallBack = new CloseCallBack(this, key);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // 分配返回时，更新缓存中的币种精度信息和页面显示的精度信息
        if (evt.getReturnData() == null) {
            // Closing the dialog without data leaves the cache, the summary and the entry
            // unchanged.
            return;
        }
        if (evt.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
            if (doc != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                for (int i = 0; i < doc.size(); i++) {
                    Map<String, String> map = new HashMap<>();
                    String id = doc.get(i).get("currencyid").toString();
                    String num = doc.get(i).get("currencynum").toString();
                    String name = doc.get(i).get("currencyname").toString();
                    String scale = doc.get(i).get("cbscale").toString();
                    map.put("id", id);
                    map.put("number", num);
                    map.put("name", name);
                    map.put("scale", scale);
                    // The summary shows the enum display value for cbscale, while the cached map
                    // keeps the raw cbscale code.
                    sb.append(name).append(':').append(CurrencyScaleEnum.value(scale).getValue()).append(',');
                    list.add(map);
                }
                if (list.size() > 0) {
                    this.getPageCache().put(SceneMemberEdit.CURRENCYCACHEKEY, SerializationUtils.toJsonString(list));
                    String result = sb.toString();
                    this.getModel().setValue(SceneMemberEdit.ctl_scale, result.substring(0, result.length() - 1));
                }
                // 同时处理分录中的币种精度
                IDataModel model = this.getModel();
                // The entry is cleared only when rows came back, so an empty collection keeps the
                // existing entry rows.
                if (list.size() > 0) {
                    // 删除分录中原所有数据
                    model.deleteEntryData(SceneMemberEdit.ctl_scaleentry);
                }
                // 重新添加
                for (int i = 0; i < list.size(); i++) {
                    Map map = list.get(i);
                    Long id = Long.valueOf(map.get("id").toString());
                    // 加载币种
                    DynamicObject currency = BusinessDataServiceHelper.loadSingle(id, "bcm_currencymembertree");
                    int row = model.createNewEntryRow(SceneMemberEdit.ctl_scaleentry);
                    model.setValue("currency", currency, row);
                    model.setValue("scale", map.get("scale"), row);
                }
            }
        }
    }

    @Override
    protected String getModelType() {
        return "bcm_scenemember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_scenemembertree";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only the Save operation is checked. Other operations pass straight through to the
        // superclass result.
        if (source instanceof Save) {
            // 版本化情景检查
            if ((boolean) this.getModel().getValue("isversioned")) {
                // A versioned member must quote another scenario member. Without one, the save is
                // cancelled with a tip.
                if (this.getModel().getValue("scenequote") == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择情景引用成员。", "SceneMemberEdit_3", "fi-bcm-formplugin", new Object[0]),
                            3000);
                    e.setCancel(true);
                    return;
                }
                Long id = Long.valueOf(this.getModel().getValue("id").toString());
                // An id of 0 marks an unsaved member, which no other member can quote yet, so the
                // reference check is skipped.
                if (id != 0) {
                    QFilter qf = new QFilter("scenequote", "=", id);
                    DynamicObject versionScene = QueryServiceHelper.queryOne("bcm_scenemembertree",
                            "name, number", qf.toArray());
                    // Any member whose scenequote points at this one blocks versioning. The first
                    // match found is named in the tip by its number and name.
                    if (versionScene != null) {
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("该情景成员已被其它情景成员“%s”引用，不能版本化。", "SceneMemberEdit_4",
                                        "fi-bcm-formplugin", new Object[0]),
                                versionScene.getString("number") + " " + versionScene.getString("name")), 3000);
                        e.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // SceneMemberSaveOp leaves "sync_msg" in the thread cache when versioned scenarios took this
        // scenario's periods; it is removed after use, so the sync notice appears once.
        String msg = (String) ThreadCache.get("sync_msg");
        // Locking and the sync notice apply only to a successful operation whose key is "save".
        boolean success = e.getOperationResult().isSuccess();
        String operateKey = e.getOperateKey();
        if (success && ("save".equals(operateKey))) {
            if ((boolean) this.getModel().getValue("isversioned")) {
                // After a versioned member is saved, its periods, flag and quote are locked,
                // matching the state afterLoadData sets up.
                this.getView().setEnable(Boolean.FALSE, new String[] {"sceneperiod", "isversioned",
                        "scenequote"});
            }
            if ("success".equals(msg)) {
                // The platform's default success message is suppressed so that only the sync
                // notice is shown.
                e.getOperationResult().setShowMessage(false);// 去掉系统自动提示
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，引用了该情景的版本化情景成员同步更新。", "", "fi-bcm-formplugin",
                        new Object[0]));
                ThreadCache.remove("sync_msg");
            }
        }
        // 保存权限组子实体数据
        PermClassEntityHelper.savePermClass(this.getModel(),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                this.getView().getFormShowParameter().getStatus());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The period picker filter is set once, at initialize time, and does not depend on loaded
        // data.
        initF7Filters();
    }

    /**
     * 初始化F7成员过滤
     */
    private void initF7Filters() {
        String modeId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Without a model id the period picker is left unfiltered.
        if (modeId == null) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modeId));
        modelFilter.and("isleaf", "=", true);
        // 自定义数据选择范围，选择范围为所选模型下的期间成员，并且层级为明细成员、不为预设成员
        modelFilter.and(new QFilter("number", "not in", Arrays.asList("CurrentPeriod", "LastPeriod")));
        MulBasedataEdit periodMulF7 = (MulBasedataEdit)this.getControl("sceneperiod");
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(modelFilter);
        periodMulF7.setQFilters(filterList);
        periodMulF7.addBeforeF7SelectListener(evt->{
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            // 使用自然顺序dseq排序
            parameter.setListFilterParameter(new ListFilterParameter(filterParameter.getQFilters(), "dseq"));
        });
    }

    /**
     * 监听创建新数据事件
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Loads the default currency scales before the other defaults below are written.
        this.initCacheCurrencyInfo();// 加载默认币种精度
        this.getView().setEnable(false, "value"); // 默认不可录入
        this.getView().setVisible(false, "value");
        // 传入了open参数时，带入传入的属性值
        if (this.getView().getFormShowParameter().getCustomParam("open") != null) {
            final Map<String, Object> temp = (Map<String, Object>) SerializationUtils
                    .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("map"));
            this.getModel().setValue("enablehisrec", temp.get("enablehisrec"));
            this.getModel().setValue("dchangetype", temp.get("dchangetype"));
            this.getModel().setValue("value", temp.get("value"));
        }
        // 将界面标记为未修改的状态
        final IDataModel iDataModel = this.getModel();
        // Clearing the dirty flag after these programmatic values keeps a close without user edits
        // from prompting to save.
        iDataModel.setDataChanged(false);
        // A new member starts unversioned, so the quote-related fields start hidden.
        this.getView().setVisible(false, "alonemergeconfig",
                "scenequote");
    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        // This order matters: initCacheScale does nothing unless initCacheCurrencyInfo has filled
        // the cache first.
        this.initCacheCurrencyInfo();// 初始加载币种
        this.initCacheScale();
        final String storagetypecurrency = (String) this.getView().getFormShowParameter().getCustomParam("isstorage");
        // 共享存储类型的成员，基本信息字段不可编辑
        if (ResManager.loadKDString("共享", "SceneMemberEdit_0", "fi-bcm-formplugin", new Object[0])
                .equals(storagetypecurrency)) {
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "storagetype");
            this.getView().setEnable(false, "description");
            this.getView().setEnable(false, "enablehisrec");
            this.getView().setEnable(false, "dchangetype");
        }
        final IDataModel iDataModel = this.getModel();
        // Resets the dirty flag after the loading steps above, before the remaining enable rules
        // run.
        iDataModel.setDataChanged(false);
        String dataTypeValue = (String) this.getModel().getValue("datatype");
        setAggoprtStatus(dataTypeValue);

        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // The shared-storage flag is passed to loadPermClass, and shared members also get the
        // permission class locked.
        PermClassEntityHelper.loadPermClass(getModel(), modelId,
                StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
        if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
            this.getView().setEnable(false, "permclass");
        }
        // Stores the model id for beforeF7Select, which parses it with Long.parseLong.
        this.getPageCache().put("modelId", modelId);

        Boolean isversioned = (Boolean) this.getModel().getValue("isversioned");
        // A missing flag is normalized to false in the model, so the checks below can unbox it.
        if (isversioned == null) {
            this.getModel().setValue("isversioned", false);
            isversioned = false;
        }

        int dimMemType = Integer.parseInt(this.getModel().getValue("issysmember").toString());
        // System and imported members can never change their versioning flag.
        if (dimMemType == DimMemTypeEnum.SYSMEM.getIndex() || dimMemType == DimMemTypeEnum.IMPORTMEM.getIndex()) {
            this.getView().setEnable(false, "isversioned");
        } else {
            Long id = Long.valueOf(this.getModel().getValue("id").toString());
            // A member quoted by another scenario member cannot change its versioning fields,
            // since others depend on it.
            if (QueryServiceHelper.exists("bcm_scenemembertree",
                    new QFilter("scenequote", "=", id).toArray())) {
                this.getView().setEnable(false, new String[] {"isversioned",
                        "alonemergeconfig", "scenequote"});
            } else {
                String olapNumber = ((DynamicObject)this.getModel().getValue("model")).getString("number");
                String number = this.getModel().getValue("number").toString();
                // For a versioned member, OLAP data is checked under the quoted member's number.
                // Otherwise it is checked under the member's own number, in the Scenario
                // dimension.
                if (isversioned) {
                    number = ((DynamicObject)this.getModel().getValue("scenequote")).getString("number");
                }
                if (OlapServiceHelper.hasOlapData(olapNumber, Lists.newArrayList(number), "Scenario")) {
                    this.getView().setEnable(false, new String[] {"isversioned",
                            "alonemergeconfig", "scenequote"});
                }
            }
        }
        // The quote fields are visible only for versioned members. Their periods are locked as
        // well, because the scenequote handler copies them from the quoted member.
        this.getView().setVisible(isversioned, "alonemergeconfig",
                "scenequote");
        if (isversioned) {
            this.getView().setEnable(false,
                    new String[] {"sceneperiod", "isversioned", "scenequote"});
        }

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        if ("datatype".equals(propName)) {
            // 记录数据类型原值，方便之后的类型切换取消
            String oldvalue = (String) this.getModel().getValue("datatype");
            this.getPageCache().put("datatype", oldvalue);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (propName == null || propName.length() == 0) {
            return;
        }
        switch (propName) {
            case "value":
                // 更新枚举项，枚举与值相同
                this.getModel().setValue("enumitem", this.getModel().getValue("value"));
                break;
            case "datatype":
                // 已标记重置时，清除标记后不再处理
                if (this.getPageCache().get("resetdatatype") != null) {
                    this.getPageCache().remove("resetdatatype");
                    return;
                }
                String dataTypeValue = (String) this.getModel().getValue("datatype");
                // Datatype "6" is handed to dataTypeSelectEnum. Any other type clears value and
                // enumitem and locks value.
                if (dataTypeValue.equals("6")) { // 枚举类型
                    dataTypeSelectEnum(e);
                } else {
                    // beginInit/endInit keep these clears from raising property-change events, so
                    // the value case does not copy a blank into enumitem again.
                    this.getModel().beginInit();
                    this.getModel().setValue("value", "");
                    this.getModel().setValue("enumitem", "");
                    this.getModel().endInit();
                    ComboEdit comboEdit = (ComboEdit) this.getControl("value");
                    comboEdit.setMustInput(false);
                    this.getView().setEnable(false, "value");
                    setAggoprtStatus(dataTypeValue);
                }
                break;
            case "sceneperiod":
                // Works out which periods were removed by comparing the old and new period
                // numbers. Example: old {P1,P2,P3} and new {P1,P3} give {P2}. If P2 holds OLAP
                // data in the Period dimension, numbers becomes "P2", and several hits are joined
                // with commas in set order.
                DynamicObjectCollection oldVal = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
                DynamicObjectCollection newVal = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                Set<String> oldPeriods = oldVal.stream().map(n ->((DynamicObject)n.get("fbasedataid")).getString("number")).collect(Collectors.toSet());
                Set<String> newPeriods = newVal.stream().map(n ->((DynamicObject)n.get("fbasedataid")).getString("number")).collect(Collectors.toSet());
                Set<String> deletePeriods = oldPeriods.stream().filter(o ->!newPeriods.contains(o)).collect(Collectors.toSet());
                StringBuilder numbers = new StringBuilder();
                String modelNumber = ((DynamicObject)this.getModel().getValue("model")).getString("number");
                deletePeriods.forEach(d ->{
                    if (OlapServiceHelper.hasOlapData(modelNumber, Lists.newArrayList(d), "Period")) {
                        if (numbers.length() > 0) {
                            numbers.append(",");
                        }
                        numbers.append(d);
                    }
                });
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // Confirmation is asked only when a removed period holds data and the form is not
                // in add-new status. The old collection is serialized to the page cache first so
                // confirmCallBack can restore it.
                if (numbers.length() > 0 && OperationStatus.ADDNEW != status) {// 存在多维数据并且不是新增状态
                    String json = ObjectSerialUtil.toByteSerialized(oldVal);
                    this.getPageCache().put("scenePeriodOldValue", json);
                    this.getView().showConfirm(String.format(ResManager.loadKDString("期间成员“%s”存在多维数据，请确定是否需要取消？"
                            , "SceneMemberEdit_2", "fi-bcm-formplugin", new Object[] {}), numbers.toString())
                            , MessageBoxOptions.YesNo, new ConfirmCallBackListener("sceneperiod", this));
                }
                break;
            case "isversioned":
                Boolean isversioned = (Boolean) this.getModel().getValue("isversioned");
                this.getView().setVisible(isversioned, "alonemergeconfig",
                        "scenequote");
                // Versioned members take their periods from the quoted member, so manual period
                // editing is disabled and a quote becomes mandatory.
                this.getView().setEnable(!isversioned, "sceneperiod");
                ((BasedataEdit)this.getControl("scenequote")).setMustInput(isversioned);
                // Turning versioning off clears the quote and the merge option, so no stale
                // reference is saved.
                if (!isversioned) {
                    this.getModel().setValue("scenequote", null);
                    this.getModel().setValue("alonemergeconfig", false);
                }
                break;
            case "scenequote":
                DynamicObject scenequote = (DynamicObject) this.getModel().getValue("scenequote");
                if (scenequote != null) {
                    // Loads the quoted member and copies its periods. This setValue is outside
                    // beginInit, so it passes through the sceneperiod case, which may ask for
                    // confirmation.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scenequote.getLong("id"), "bcm_scenemembertree");
                    this.getModel().setValue("sceneperiod",dynamicObject.getDynamicObjectCollection("sceneperiod"));
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("sceneperiod".equals(callBackId)) {
            // Any answer other than Yes restores the serialized old periods. Doing so inside
            // beginInit keeps the sceneperiod check from running again, and updateView refreshes
            // the control. Answering Yes keeps the new selection.
            if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                String serial = this.getPageCache().get("scenePeriodOldValue");
                DynamicObjectCollection oldVal = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(serial);
                this.getModel().beginInit();
                this.getModel().setValue("sceneperiod", oldVal);
                this.getModel().endInit();
                this.getView().updateView("sceneperiod");
            }
            return;
        }
    }

    /**
     * 前置控制F7，参照情景成员过滤
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // The scenequote picker lists only leaf, non-versioned members of the same model,
        // excluding this member itself. The model id comes from the page cache written in
        // afterLoadData.
        if ("scenequote".equals(evt.getProperty().getName())) {
            QFilter qFilter = new QFilter("model", "=", Long.parseLong(this.getPageCache().get("modelId")));
            qFilter.and("isleaf", "=", true);
            qFilter.and("isversioned", "=", false);
            qFilter.and("id", "!=", this.getModel().getValue("id"));
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
}
