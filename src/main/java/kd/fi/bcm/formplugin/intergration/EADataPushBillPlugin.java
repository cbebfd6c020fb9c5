/*
 * Builds a data-extraction form. The user picks a model, chooses members for each dimension in
 * per-dimension pickers, and exports the matching cube data to a flat file or a database table
 * through a background job. The dimension fields are created at runtime from the model's
 * dimensions, and the dimension rows are serialized into the page cache. Each field's chosen
 * members are cached as JSON under the field key, which is the lowercase dimension number; these
 * cached lists drive the SQL filters, the saved schemes and the operation log. An export runs
 * itemClick, then dealWithSqlEnvironment, dealWithExp and dispatch; the job's close callback
 * reaches taskCallBack, which writes the log row. Schemes are saved or loaded through modal forms
 * whose callbacks feed actionSave and handelSchemeBack, and the current scheme is tracked under
 * ALREADY_EXIST_SCHEME.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据提取界面
 */
public class EADataPushBillPlugin extends AbstractBaseFormPlugin implements ClickListener, DynamicPage {
    private static final Log log = LogFactory.getLog(EADataPushBillPlugin.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String FIELD_NUMBER = "number";
    /**
     * Key of a member's range code in the cached selection maps; dealWithSqlEnvironment adds the
     * member's own number when the code is "10" and expands any other code through
     * QueryMemberDetailsHelper.
     */
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_NAME = "name";
    /**
     * Amount column that dealWithExp appends after the dimension columns of the select list.
     */
    private static final String FIELD_FMONEY = "FMONEY";
    /**
     * Panel that is made visible when the export type is not "0" and hidden when it is "0".
     */
    private static final String FLEX_PANE_LAP5 = "flexpanelap5";
    /**
     * Export type field: "1" sends the export to a flat file, and the other branches in itemClick,
     * validate and dispatch treat "0" as a database table.
     */
    private static final String EXPR_TYPE = "exprtype";
    private static final String SEPARATOR = "separator";
    private static final String FILE_NAME = "filename";
    private static final String PAGE_PANEL = "pagepanel";
    private static final String action_save = "action_save";
    private static final String action_save_as = "action_save_as";
    private static final String action_scheme = "action_scheme";
    /**
     * Key in each cached member map that names the field the member was picked for;
     * dealWithSqlEnvironment keeps only the maps whose value equals the dimension being processed.
     */
    private static final String DIM_KEY = "dimKey";
    private static final String SCHEME_NAME = "schemename";
    /**
     * Entry collection on the scheme object, which holds one row per selected member and is
     * rebuilt on every save.
     */
    private static final String comDImEntry = "commembentry";
    /**
     * Page-cache key of the serialized dimension rows of the current model, written by
     * initPageViewPanel and read by getDims and openMultiF7.
     */
    private static final String BCM_DIMENSION_DATA = "bcm_dimension_data";
    /**
     * Prefix of the cache keys that hold each dimension's flattened member numbers;
     * dealWithSqlEnvironment writes them and createMemberTableAndExpData reads them to fill the
     * member tables.
     */
    private static final String DIM_MEMBER_KEY = "dim_member_key_";
    /**
     * Required start of a user-entered database table name (checked in validate) and the start of
     * every generated member table and default table name.
     */
    private static final String TABLE_PREFIX = "t_bcm_ea_";
    private static final String DEFAULT_CURRENCY_ANALYS = "default_currency_analys";
    /**
     * Page-cache key of the JSON snapshot of the scheme that is loaded or was last saved; while
     * present, Save overwrites that scheme instead of asking for scheme details.
     */
    private static final String ALREADY_EXIST_SCHEME = "already_exist_scheme";
    /**
     * Used both as a model field and as a page-cache key; dealWithExp reads the cached
     * "true"/"false" copy, not the field.
     */
    private static final String IS_CONTAIN_DY_DATA = "iscontaindydata";

    /**
     * These three getters return the localized operation and status texts that itemClick passes to
     * writeLog after a file or database export.
     */
    private String getOperationExportFile() {
        return ResManager.loadKDString("导出平面文件", "EADataPushBillPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
        //导出平面文件
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("导出成功", "EADataPushBillPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
        //导出成功
    }

    private String getOperationExportDb() {
        return ResManager.loadKDString("导出数据库", "EADataPushBillPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
        //导出数据库
    }

    //关闭提示框
    private boolean isCloseTipWindow = false;
    //报表管理员
    private static final String ISMANAGER = "ISMANAGER";
    //父页面
    private static final String PARENTFORMID = "parentFormId";
    //是否包含表头
    private static final String IS_CONTAIN_TITLE = "iscontaintitle";
    //关联数据表前缀
    private static final String RELAT_TABLE_PREFIX = "relattableprefix";
    //必填项目的维度
    private List<String> mustInputs = Lists.newArrayList(DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.ACCOUNT.getNumber(),
            DimTypesEnum.ENTITY.getNumber());

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The fixed buttons get click listeners here, while the runtime dimension fields get this
     * plugin as their click listener in onGetControl, so click receives both kinds of event.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btnaddf7", "btndelf7", "btnaddcol", "btndelcol", "btnresetcol");
        // Toolbar item clicks arrive in itemClick, which dispatches on the item key.
        addItemClickListeners("toolbarap", "btn_exp_scheme", "btn_save_as", "btn_save", "btn_scheme_rate", "btn_quit", "btn_exp_dim");
    }

    /**
     * Narrows the model picker to the models the current user may use and to the report types of
     * the running application: CM sees CM models, RPT sees PUB or RPT models.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // 当前触发的字段key
        String name = beforeF7SelectEvent.getProperty().getName();
        if (MODEL.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The parent form id comes from the custom parameter parentFormId and stays empty when
            // the form was opened without it; both permission lookups use it.
            String billFormId = "";
            if (getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            //报表管理员
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(application, billFormId));
            //根据管理员的管理范围过滤体系
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId, application);
            // Restricts the list to the model ids that MemberPermHelper returns for this user and
            // application.
            QFilter qFilter = new QFilter("id", "in", modelIds);
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(qFilter);
            //过滤报表类型
            ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
            QFilter qf = null;
            if (ApplicationTypeEnum.CM == sign) {
                qf = new QFilter("model.ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
            } else if (ApplicationTypeEnum.RPT == sign) {
                qf = new QFilter("model.ReportType", "=", ApplicationTypeEnum.PUB.getOIndex()).or(
                        new QFilter("model.ReportType", "=", ApplicationTypeEnum.RPT.getOIndex()));
            }
            qFilters.add(qf);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
    }

    /**
     * Dimension field keys are lowercase dimension numbers, so a clicked key that starts with one
     * of them opens that dimension's member picker; keys that match no dimension are ignored.
     */
    @Override
    public void click(EventObject evt) {
        //触发的控件
        String key = ((Control) evt.getSource()).getKey();
        // getDims rebuilds the lists from the cached dimension rows, so the form must already have
        // built its dimension fields.
        List<String> dims = getDims().get("dims");
        String dim = checkAndGetKey(dims, key);
        if (dim != null) {
            openMultiF7(key, dim);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both exports and both save actions need members for entity, account, year and period
        // (mustInputs) in the page cache; if any is missing, a tip is shown and nothing else runs.
        if ("btn_exp_scheme".equals(itemKey) || "btn_save".equals(itemKey)
                || "btn_save_as".equals(itemKey) || "btn_exp_dim".equals(itemKey)) {
            if (this.checkDimIsEmpty()) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择组织、科目、财年、期间。", "EADataPushBillPlugin_3", FI_BCM_FORMPLUGIN,
                                        new Object[0]));
                return;
            }
        }
        switch (itemKey) {
            case "btn_exp_scheme":
                // Export type "1" writes a flat file; any other value goes to the database path,
                // which is the only path that runs validate and rebuilds member tables.
                String exprType = getModel().getValue(EXPR_TYPE).toString();
                // Builds the SQL filters from the cached selections and caches entity ids, process
                // numbers and flattened member numbers, which dealWithExp, dispatch and
                // createMemberTableAndExpData read afterwards.
                SQLBuilder sql = dealWithSqlEnvironment();
                if ("1".equals(exprType)) {
                    dealWithExp(sql);
                    writeLog(this.getOperationExportFile(), this.getOperationStatusSuccess());
                } else {
                    //导出表的时候进行校验
                    String msg = validate();
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                        return;
                    }
                    dealWithExp(sql);
                    // Runs in this request after the job has been dispatched, copying the chosen
                    // members of each dimension into per-dimension tables.
                    createMemberTableAndExpData();
                    writeLog(this.getOperationExportDb(), this.getOperationStatusSuccess());
                }
                break;
            case "btn_scheme_list":
                showSchemePage(action_scheme);
                break;
            // With a loaded scheme the current settings overwrite it at once; otherwise the
            // scheme-detail form opens and its result returns to closedCallBack under action_save.
            case "btn_save":
                if (getPageCache().get(ALREADY_EXIST_SCHEME) != null) {
                    // 已经存在方案，直接保存
                    saveAlreadyExistScheme();
                } else {
                    showBasePage(action_save);
                }
                break;
            // With a loaded scheme the detail form opens prefilled with the current scheme name
            // and its result is saved as a new scheme; without one this behaves like the first
            // Save.
            case "btn_save_as":
                if (getPageCache().get(ALREADY_EXIST_SCHEME) != null) {
                    showBasePage(action_save_as);
                } else {
                    showBasePage(action_save);
                }
                break;
            // 退出当前页面
            case "btn_quit":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Returns an empty string when the input passes, or the localized message of the first failed
     * check; Chinese characters in the table name are checked for every export type, while the
     * empty check and the t_bcm_ea_ prefix check apply only to type "0".
     */
    private String validate() {
        //数据库表前缀不能包含中文
        if (isContainChinese()) {
            return ResManager.loadKDString("数据库表前缀不能包含中文!", "EADataPushBillPlugin_4", FI_BCM_FORMPLUGIN,
                    new Object[0]);
        }
        // Example: "t_bcm_ea_m01_fact" passes these checks and "ea_fact" fails the prefix check.
        if ("0".equals(getModel().getValue(EXPR_TYPE).toString())) {
            //数据库表名
            String tableName = getModel().getValue(RELAT_TABLE_PREFIX).toString();
            if (StringUtils.isEmpty(tableName)) {
                return ResManager.loadKDString("数据库表名为空，请填写表名。", "EADataPushBillPlugin_19", FI_BCM_FORMPLUGIN,
                        new Object[0]);
            }
            if (!tableName.startsWith(TABLE_PREFIX)) {
                return ResManager.loadKDString("数据库表名必须以“t_bcm_ea_”开头，请编辑后再提交。", "EADataPushBillPlugin_20", FI_BCM_FORMPLUGIN,
                        new Object[0]);
            }
        }
        return "";
    }

    /**
     * The order matters: the model is chosen first, then one field per dimension of that model is
     * built, then the export type choices are limited.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // An empty key list restores only the model and no dimension members.
        refreshBillByUserSelect(new ArrayList<>(10), false);

        createF7Page();

        // 限制导出类型且隐藏表名输入框
        initComboText();
        // The table name field starts hidden because the export type starts as a flat file;
        // propertyChanged shows it when the type becomes "0".
        getView().setVisible(false, RELAT_TABLE_PREFIX);
        getModel().setValue(IS_CONTAIN_DY_DATA, false);
        // The cached copy is what dealWithExp reads, so it is set together with the field.
        getPageCache().put(IS_CONTAIN_DY_DATA, String.valueOf(false));
        // 导出文件名
        getModel().setValue(FILE_NAME, String.format(
                ResManager.loadKDString("提取数据_%s", "EADataPushBillPlugin_16", FI_BCM_FORMPLUGIN,
                        new Object[0]), DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDateTime.now())));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Copies the current flag into the page cache on every change; beforeClosed reads only
        // this cached copy.
        getPageCache().put("isCloseTipWindow", String.valueOf(isCloseTipWindow));
        // A cleared model picker falls back to the cached model id, and choosing the same model
        // does nothing; a new model is saved as the user's selection, all dimension fields are
        // removed and rebuilt for it, and the table name is reset.
        if ("model".equalsIgnoreCase(key)) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);
            if (modelId == null) {
                this.getModel().setValue(MODEL, this.getPageCache().get("KEY_MODEL_ID"));
                return;
            }
            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            Page page = getPage(this.getView());
            Area rowArea = page.findAreaBySign(PAGE_PANEL);
            List<String> needDel = new ArrayList<>(10);
            List<Element> elementList = rowArea.getElementListList();
            for (Element element : elementList) {
                needDel.add(element.getSign());
            }
            // Signs are collected first and removed afterwards, so the element list is not changed
            // while it is being iterated.
            needDel.forEach(sign -> rowArea.removeElememt(sign));

            createF7Page();

            //切换体系改变表名
            createDataTableName();
        } else if (IS_CONTAIN_DY_DATA.equals(key)) {
            boolean isContainDyData = getModel().getDataEntity().getBoolean(IS_CONTAIN_DY_DATA);
            getPageCache().put(IS_CONTAIN_DY_DATA, String.valueOf(isContainDyData));
        } else if (getDims().get("dims").contains(key.toLowerCase(Locale.ENGLISH))) {
            String newValue = (String) getModel().getValue(key.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(newValue)) {
                //清空缓存成员
                getPageCache().remove(key.toLowerCase(Locale.ENGLISH));
            }
        } else if (EXPR_TYPE.equals(key)) {
            String value = (String) getModel().getValue(EXPR_TYPE);
            // Type "0" shows the mandatory table name field, hides the file options and fills in
            // the default name t_bcm_ea_<model shownumber>_fact; any other type does the reverse.
            if ("0".equals(value)) {
                this.getView().setVisible(true, RELAT_TABLE_PREFIX);
                this.getView().setVisible(false, FLEX_PANE_LAP5);
                ((TextEdit) getControl(RELAT_TABLE_PREFIX)).setMustInput(true);
                // 填入缺省表名
                setTableName();
            } else {
                this.getView().setVisible(false, RELAT_TABLE_PREFIX);
                this.getView().setVisible(true, FLEX_PANE_LAP5);
                ((TextEdit) getControl(RELAT_TABLE_PREFIX)).setMustInput(false);
            }
        }
    }

    /**
     * The dimension fields exist only in the runtime page, not in the form metadata, so their
     * controls are supplied here; text fields get a fresh TextEdit bound to this model and view,
     * with this plugin as click listener so a click opens the member picker.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(ctrlKey);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                e.setControl(c.getControl(this.getView()));
            }
        }
    }

    /**
     * Rebuilds the dimension area for the current model, stores and renders the new page, and then
     * blanks every field value and its cached member list.
     */
    private void createF7Page() {
        Page oldPage = getPage(this.getView());
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        // initPageViewPanel also caches the dimension rows that getDims and openMultiF7 later
        // read.
        page.addArea(initPageViewPanel(PAGE_PANEL));
        resetElementStyle(page.getAreaList());
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        // 获取所有维度的元素sign
        List<Element> elementListList = page.getAreaList().get(0).getElementListList();
        elementListList.forEach(element -> {
            String sign = element.getSign();
            getPageCache().remove(sign);
            getModel().setValue(sign, null);
            getView().updateView(sign);
        });
        // The scheme name and the scheme marker are cleared, so after a model change Save asks for
        // new scheme details; handelSchemeBack restores the marker only after calling this method.
        getModel().setValue(SCHEME_NAME, null);
        getPageCache().remove(ALREADY_EXIST_SCHEME);
    }

    /**
     * After a scheme has been saved or loaded the cached flag is "true", so the model is marked
     * unchanged and closing does not ask to save; "false" marks it changed, and without a cached
     * flag the default applies.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getPageCache().get("isCloseTipWindow") != null) {
            getModel().setDataChanged(
                    !"true".equals(getPageCache().get("isCloseTipWindow")));
        }
    }

    /**
     * Routes each closed form by action id: the scheme-detail form, the scheme list, the two job
     * callbacks, and finally the dimension pickers, whose action id is the field key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (action_save.equals(actionId)) {
            handelBaseBack(closedCallBackEvent, true, false);
            return;
        } else if (action_save_as.equals(actionId)) {
            handelBaseBack(closedCallBackEvent, false, true);
            return;
        } else if (action_scheme.equals(actionId)) {
            handelSchemeBack(closedCallBackEvent);
            return;
        }
        if (kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            taskCallBack(closedCallBackEvent.getReturnData());
            return;
        }
        if (kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(), "taskfileback")) {
            // The return data is JSON whose taskinfo.data member is itself a JSON string carrying
            // the download path and the allExportedFlag.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            taskCallBack(closedCallBackEvent.getReturnData());
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(String.valueOf(closedCallBackEvent.getReturnData()), JsonObject.class);
            JsonObject jsonData = gson.fromJson(jsonObject.get("taskinfo").getAsJsonObject().get("data").getAsString(), JsonObject.class);
            String url = jsonData.get("url").getAsString();
            // When a path is present, the client is told to download it through
            // attachment/download.do under the client context path.
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download",
                        RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + url);
            }
            String allExported = jsonData.get("allExportedFlag").getAsString();
            // 下载文件没有全部导出完时，界面给出提示
            if (allExported.equals(Boolean.TRUE.toString())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("导出超时，数据未完全导出。", "EADataPushBillPlugin_18",
                                        FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            return;
        }
        List<String> dims = getDims().get("dims");
        // 判断并获取当前维度actionkey
        String key = checkAndGetKey(dims, actionId);
        // The picker returns member rows read by position: index 2 number, 3 name, 4 id, 5 range
        // code, 6 parent id.
        if (key != null) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (doc != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(10);
                for (DynamicObject dot : doc) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", dot.get(4).toString());
                    map.put(FIELD_SCOPE, dot.get(5).toString());
                    map.put(FIELD_NUMBER, dot.get(2).toString());
                    map.put(FIELD_NAME, dot.get(3).toString());
                    map.put("pid", dot.get(6).toString());
                    // Each member adds its display text followed by a comma; for example, member A
                    // with range code 10 and member B with another range produce "A,B的<range
                    // name>," before the last comma is cut.
                    buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                    // Each map is tagged with the field key, so dealWithSqlEnvironment can match
                    // it to its dimension.
                    map.put(DIM_KEY, actionId);
                    list.add(map);
                }
                // The text is empty only when the picker returned no rows, which clears both the
                // field and its cached list.
                if (StringUtils.isEmpty(sb.toString())) {
                    this.getModel().setValue(actionId, sb.toString());
                    getPageCache().remove(actionId);
                } else {
                    this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                    getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                }
            }
        }
    }


    /**
     * Queries the model's dimensions, sorts them with EADataPushUtil.sortDims and adds one text
     * field per dimension whose sign is the lowercase dimension number.
     */
    private Area initPageViewPanel(String item) {
        Area area = new Area(item);
        area.setShowLabel(true);
        List<String> dims = new ArrayList<>(10);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection dyObject = QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,issysdimension,membermodel,dseq", qFilter.toArray());
        List<DynamicObject> dySortList = EADataPushUtil.sortDims(dyObject);
        dySortList.forEach(dyList -> {
            TextEditElement f7 = new TextEditElement(dyList.getString("name"),
                    dyList.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH),
                    dyList.getString("membermodel"));
            f7.setWidth(new LocaleString("306px"));
            f7.setShowLabel(true);
            f7.setHeight(new LocaleString("34px"));
            f7.setFieldTextAlign("left");
            f7.setLabelWidth(new LocaleString("29.5%"));
            f7.setEditStyle(1);
            f7.setFontSize(12);
            //必填维度设为必录
            if (mustInputs.contains(dyList.getString(FIELD_NUMBER))) {
                f7.setMustInput(true);
            }
            area.addElement(f7);
            dims.add(dyList.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH));
        });
        // The unsorted query result is cached; every reader sorts it again, so all of them see the
        // same order.
        getPageCache().put(BCM_DIMENSION_DATA, ObjectSerialUtil.toByteSerialized(dyObject));
        log.info("维的标志dims：" + dims);
        return area;
    }

    /**
     * Returns four lists built from the cached dimension rows in the same sorted order, so index i
     * in each list refers to the same dimension; dealWithSqlEnvironment, actionSave and
     * createMemberTableAndExpData depend on this.
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<String>> getDims() {
        Map<String, List<String>> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsIdList = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);
        //排序
        String dimensionData = getPageCache().get(BCM_DIMENSION_DATA);
        // Requires BCM_DIMENSION_DATA in the cache, which only initPageViewPanel writes.
        DynamicObjectCollection dyObjectList = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(dimensionData);
        List<DynamicObject> dynamicObjects = EADataPushUtil.sortDims(dyObjectList);
        dynamicObjects.forEach(dyObj -> {
            dimsIdList.add(dyObj.getString("id"));
            dims.add(dyObj.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString(FIELD_NUMBER));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
        });
        mapData.put("dims", dims);
        mapData.put("dimsUpperCase", dimsUpperCase);
        mapData.put("dimsIdList", dimsIdList);
        mapData.put("dimsMemberModelList", dimsMemberModelList);
        // Each call builds new lists, so a caller may modify the lists it gets back.
        return mapData;
    }

    /**
     * 重置元素样式
     *
     * @param areas 区域
     */
    private void resetElementStyle(List<Area> areas) {
        for (Area area : areas) {
            for (Element element : area.getElementListList()) {
                // 给输入框设置默认边距
                setDefaultStyle(element);
            }
        }
    }

    /**
     * 默认样式
     *
     * @param element 元素
     */
    private void setDefaultStyle(Element element) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        //行左右间距
        padding.setRight("14px");
        padding.setLeft("4px");
        padding.setTop("14px");
        margin.setLeft("10px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("10px");

        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    /**
     * Looks up the dimension's name and dseq by field key in the cached rows; both stay empty when
     * no row matches.
     */
    private void openMultiF7(String key, String dim) {
        FormShowParameter para = new FormShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        String dseq = "";
        String name = "";
        DynamicObjectCollection dyObject = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(getPageCache().get(BCM_DIMENSION_DATA));
        for (DynamicObject dy : dyObject) {
            if (key.equals(dy.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH))) {
                name = dy.getString(FIELD_NAME);
                dseq = dy.getString("dseq").toLowerCase(Locale.ENGLISH);
            }
        }
        params.put("dimension", dseq + "");
        params.put("sign", key);
        // The Account picker gets up/down buttons, and InternalCompany uses its own picker form.
        if ("Account".equalsIgnoreCase(dim)) {
            params.put("isUpDownBtn", true);
        }
        params.put("KEY_MODEL_ID", String.valueOf(getModelId()));
        para.setCustomParams(params);
        if ("InternalCompany".equalsIgnoreCase(dim)) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(
                String.format(ResManager.loadKDString("成员选择 - %s", "EADataPushBillPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]), name));
        // The field key becomes the callback action id, so closedCallBack writes the picked
        // members into that field.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Returns the first dimension number, in sorted order, that the key starts with, or null; for
     * example, key "entity" returns "entity" when that dimension exists.
     */
    private String checkAndGetKey(List<String> dims, String key) {
        for (String dim : dims) {
            if (key.startsWith(dim)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Selects one column per dimension (uppercase number) plus FMONEY, sets whether dynamic data
     * is excluded, and hands everything to dispatch together with the model's shownumber.
     */
    private void dealWithExp(SQLBuilder sql) {
        List<String> tableFieIdList = getDims().get("dimsUpperCase");

        log.info("dealWithExp生成动态sql:" + JSON.toJSONString(sql));
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber",
                new QFilter[]{new QFilter("id", "=", getModelId())});

        //导出文件名
        String fileName = modelObj.getString("shownumber");
        // selectFieldList is the same list object as tableFieIdList, so the FMONEY added below is
        // in both lists passed to dispatch.
        List<String> selectFieldList = tableFieIdList;
        // The list is empty only when the model has no dimensions; then a tip is shown and no job
        // starts.
        if (CollectionUtils.isEmpty(selectFieldList)) {
            log.info("请选择页面查询条件！");
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择页面查询条件！", "EADataPushBillPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        sql.addSelectField(selectFieldList.toArray(new String[0]));

        // 是否包含动态数据行或列值为0、空的数据
        String isContainDyData = getPageCache().get(IS_CONTAIN_DY_DATA);
        // Boolean.parseBoolean gives false for null or any text other than "true", so dynamic data
        // is excluded unless the cache holds "true".
        sql.setExcludeDynaData(!Boolean.parseBoolean(isContainDyData));
        //添加FMONEY
        selectFieldList.add(FIELD_FMONEY);
        dispatch(tableFieIdList, sql, selectFieldList, fileName);
    }

    /**
     * For each dimension, reads the cached member selections, turns them into member numbers and
     * adds an SQL filter on the dimension's uppercase column; dimensions without selections add no
     * filter.
     */
    @SuppressWarnings("unchecked")
    private SQLBuilder dealWithSqlEnvironment() {
        Long modelId = getModelId();
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        SQLBuilder sql = new SQLBuilder(modelNumber);
        Map<String, List<String>> mapData = getDims();
        List<String> dims = mapData.get("dims");
        List<String> tableFieIdList = mapData.get("dimsUpperCase");
        List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");
        for (int i = 0; i < dims.size(); i++) {
            String tableFieId = tableFieIdList.get(i);
            String actionId = dims.get(i);
            String memberModel = dimsMemberModelList.get(i);
            List<Map<String, String>> filterList = new ArrayList<>(10);
            if (StringUtils.isNotEmpty(getPageCache().get(actionId))) {
                // Each cached list belongs to one field and is a list of maps with id, scope,
                // number, name, pid and dimKey.
                filterList = SerializationUtils.fromJsonString(getPageCache().get(actionId), List.class);
            }
            List<String> filterValueList = new ArrayList<>(10);
            // 组织id集合
            Set<String> entityIdNodeSet = new HashSet<>(16);
            // 数据处理环节
            Set<String> processNumNodeSet = new HashSet<>(16);
            for (Map<String, String> dataMap : filterList) {
                if (actionId.equals(dataMap.get(DIM_KEY))) {
                    String range = dataMap.get(FIELD_SCOPE);
                    // Range code "10" adds the selected member's own number; any other code
                    // expands through getMemberIdsByRange into the ids and numbers that the range
                    // covers.
                    if ("10".equals(range)) {
                        filterValueList.add(dataMap.get(FIELD_NUMBER));
                        // actionId is the lowercase dimension number, so the case-insensitive
                        // compare matches the Entity and Process dimensions.
                        if ("Entity".equalsIgnoreCase(actionId)) {
                            entityIdNodeSet.add(dataMap.get("id"));
                        }
                        // 数据处理环节取number
                        if ("Process".equalsIgnoreCase(actionId)) {
                            processNumNodeSet.add(dataMap.get(FIELD_NUMBER));
                        }
                    } else {
                        // The member is looked up by id to get its number, which the range query
                        // needs together with the id.
                        String member = MemberReader.findMemberById(modelId, memberModel,
                                Long.parseLong(dataMap.get("id"))).getNumber();
                        Map<String, Set<String>> result = QueryMemberDetailsHelper.getMemberIdsByRange(memberModel,
                                Long.parseLong(dataMap.get("id")), member, Integer.parseInt(range),
                                String.valueOf(modelId), DetailTypeEnum.OTHERS);
                        if ("Entity".equalsIgnoreCase(actionId)) {
                            entityIdNodeSet.addAll(result.get("ids"));
                        }
                        // 数据处理环节
                        if ("Process".equalsIgnoreCase(actionId)) {
                            // The numbers of every ranged Process selection are added to the set.
                            processNumNodeSet.addAll(result.get("numbers"));
                        }
                        // 处理成员
                        result.get("numbers").forEach(
                                filterValueList::add
                        );
                    }
                }
            }
            // Example: one Entity selection with number E1, id 5 and range code 10 gives the
            // filter Entity in (E1) and the entity id set {5}.
            if (CollectionUtils.isNotEmpty(filterValueList)) {
                sql.addFilter(tableFieId, filterValueList.toArray(new String[0]));
            }
            // When the set is empty the cached value is left as it is.
            if (CollectionUtils.isNotEmpty(entityIdNodeSet)) {
                getPageCache().put("entityIdNodeSet", SerializationUtils.toJsonString(entityIdNodeSet));
            }
            // For the Process dimension with no selection, all process numbers found for the built
            // SQL are cached instead; the set is new for each dimension, so this branch acts only
            // on the Process dimension.
            if (CollectionUtils.isNotEmpty(processNumNodeSet)) {
                getPageCache().put("processNumNodeList", SerializationUtils.toJsonString(processNumNodeSet));
            } else {
                // 数据处理环节
                if ("Process".equalsIgnoreCase(actionId) && processNumNodeSet.isEmpty()) {
                    List<String> processNumNodeList = EADataPushUtil.queryDataByDime(sql, getModelId(), "Process", "bcm_processmembertree");
                    getPageCache().put("processNumNodeList", SerializationUtils.toJsonString(processNumNodeList));
                }
            }
            // The flattened numbers are cached even when empty, and the member table export reads
            // them for its FNUMBER filter.
            getPageCache().put(DIM_MEMBER_KEY + actionId, SerializationUtils.toJsonString(filterValueList));
        }
        return sql;
    }

    /**
     * 参数分发下载
     */
    @SuppressWarnings("unchecked")
    private void dispatch(List<String> tableFieIdList, SQLBuilder sql, List<String> selectFieldList, String fileName) {

        // Builds a realtime job for the export, fills its parameters from the form and the page
        // cache, and opens the platform's job form, whose close event returns to closedCallBack.
        JobInfo jobInfo = new JobInfo();
        String appId = getModel().getDataEntityType().getAppId();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("EA生成数据推送任务",
                "EADataPushBillPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> params = new HashMap<>(16);
        // Export type "1" runs EADataPushDownloadFile and any other type runs EADataPushDBTask.
        String exprType = getModel().getValue(EXPR_TYPE).toString();
        //导出到文件
        String taskClassname = "1".equals(exprType)
                ? "kd.fi.bcm.formplugin.intergration.EADataPushDownloadFile"
                : "kd.fi.bcm.formplugin.intergration.EADataPushDBTask";
        jobInfo.setTaskClassname(taskClassname);
        Gson gson = new Gson();
        // The SQLBuilder travels to the job as a Gson JSON string.
        String sqlStr = gson.toJson(sql);
        params.put("tableFieIdList", tableFieIdList);
        params.put("sql", sqlStr);
        params.put("selectFieldList", selectFieldList);
        // For a file export "table" holds the model's shownumber; for a database export it holds
        // the user's table name.
        String tableName = "1".equals(exprType) ? fileName
                : getModel().getValue(RELAT_TABLE_PREFIX).toString();
        params.put("table", tableName);
        params.put("modelId", getModelId());

        // 转换当前组织节点数据
        List<String> entityIdStrList = SerializationUtils.fromJsonString(getPageCache().get("entityIdNodeSet"), List.class);
        // Entity ids are cached as strings by dealWithSqlEnvironment and converted to Long here;
        // this needs entityIdNodeSet in the cache.
        List<Long> entityIdList = entityIdStrList.stream()
                .map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        // 转换处理环节
        List<String> processNumNodeList = SerializationUtils.fromJsonString(getPageCache().get("processNumNodeList"), List.class);
        // 获取组织的币种
        Map<String, Set<String>> DCCurrencyMap = EADataPushUtil.getDCCurrency(getModelId(), entityIdList, processNumNodeList);
        // The currency map from EADataPushUtil.getDCCurrency, built from the entity ids and
        // process numbers, is passed to the job as a JSON string.
        params.put("DCCurrencyMap", SerializationUtils.toJsonString(DCCurrencyMap));
        // 组织节点币种
        Map<String, String> nodeCurrMap = EADataPushUtil.addNodeCurrency(sql.getCubecatalog(), entityIdList);
        params.put("nodeCurrMap", SerializationUtils.toJsonString(nodeCurrMap));

        // The job also receives the entity list that EADataPushUtil.queryDataByDime finds for the
        // built SQL.
        List<String> orgEntityList = EADataPushUtil.queryDataByDime(sql, getModelId(), "Entity", "bcm_entitymembertree");
        params.put("orgEntityList", SerializationUtils.toJsonString(orgEntityList));
        // The database export returns through taskcloseback; the file export switches to
        // taskfileback so that its callback can also start the download.
        String actionId = "taskcloseback";
        //导出到文件，新增是否包含表头参数
        if ("1".equals(exprType)) {
            String containTitle = null != getModel().getValue(IS_CONTAIN_TITLE)
                    ? getModel().getValue(IS_CONTAIN_TITLE).toString() : "";
            params.put("containTitle", containTitle);
            // Separator code "1" gives a comma and any other value a semicolon.
            String separator = "1".equals(getModel().getValue(SEPARATOR)) ? "," : ";";
            params.put("separator", separator);
            String filename = null != getModel().getValue(FILE_NAME)
                    ? getModel().getValue(FILE_NAME).toString() : "";
            params.put("filename", filename);
            // entityIndex is the position of the exact column name "Entity" in the select list, or
            // 0 when absent; for example, [Account, Entity, Year, FMONEY] gives 1.
            int entityIndex = 0;
            for (int j = 0; j < selectFieldList.size(); j++) {
                if ("Entity".equals(selectFieldList.get(j))) {
                    entityIndex = j;
                    break;
                }
            }
            params.put("entityIndex", entityIndex);
            params.put("clientViewProxy", getClientViewProxy());
            actionId = "taskfileback";

        }
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        log.info("dispatch传输数据:" + jobInfo);
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        // The job may run in the background with a timeout of 3600 seconds, and the parent page id
        // sends its close event back to this page.
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, getView());
    }

    /**
     * Acts only on a Map carrying a non-blank taskinfo JSON for a finished task; the task data is
     * JSON with success, message and totalnum.
     */
    @SuppressWarnings("unchecked")
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        JSONObject jsonData = JSON.parseObject(data);
                        // success "false" shows the message as a tip, and any other value shows it
                        // as a message; the result is logged in both cases.
                        if (Boolean.FALSE.toString().equals(jsonData.getString("success"))) {
                            this.getView().showTipNotification(jsonData.getString("message"));
                        } else {
                            this.getView().showMessage(jsonData.getString("message"));
                        }
                        saveOpeLogOfOlaoData(jsonData.getString("success"), jsonData.getString("message"), jsonData.getInteger("totalnum"));
                    }
                }
            }
        }
    }

    private void saveOpeLogOfOlaoData(String opeResult, String reason, Integer totalnum) {
        // Model values and cache state are read when this is called; only the save of the log row
        // runs asynchronously.
        long modelId = getModelId();
        // The boolean cast below needs a non-null value in the contain-dynamic-data field.
        String expType = (String) getModel().getValue(EXPR_TYPE);
        String dimCombs = compDims(modelId);
        String cacheValue = this.getPageCache().get(ALREADY_EXIST_SCHEME);
        Object tableName = "0".equals(expType) ? getModel().getValue(RELAT_TABLE_PREFIX) : "";
        Object fileName = "1".equals(expType) ? getModel().getValue(FILE_NAME) : "";
        String containDyData = (boolean) getModel().getValue(IS_CONTAIN_DY_DATA) ? "1" : "0";
        BatchProcessHelper.handleAsync(() -> {
            DynamicObject dyLog = BusinessDataServiceHelper.newDynamicObject("bcm_olapdata_opelog");
            dyLog.set("model", modelId);
            // The result code is "1" only when opeResult is exactly "true"; otherwise it is "2",
            // and only then is the reason kept.
            boolean isSuccess = Boolean.TRUE.toString().equals(opeResult);
            dyLog.set("operesult", isSuccess ? "1" : "2");
            dyLog.set("opetype", expType);
            dyLog.set("reason", isSuccess ? "" : reason);
            dyLog.set("dimcombs", dimCombs);
            // The scheme id comes from the cached scheme snapshot, and an empty or "0" id is
            // stored as 0.
            if (StringUtils.isNotEmpty(cacheValue)) {
                JSONObject object = JSONObject.parseObject(cacheValue);
                dyLog.set("scheme", StringUtils.isEmpty((String) object.get("schemeId"))
                        || "0".equals(object.get("schemeId")) ? 0L : Long.parseLong(object.get("schemeId").toString()));
            }
            dyLog.set("tablename", tableName);
            dyLog.set(FILE_NAME, fileName);
            dyLog.set("iscontaindydata", containDyData);
            dyLog.set("totalnum", totalnum);
            // The trace id and user come from the request context of the thread that runs this
            // task.
            dyLog.set("traceid", RequestContext.get().getTraceId());
            dyLog.set("creator", RequestContext.get().getCurrUserId());
            dyLog.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyLog});
        });
    }

    /**
     * Builds a text summary of the cached member selections for the log; for example, a dimension
     * mapped to "Entity;Org" with member E1 named N1 adds "Entity Org:E1 N1; ".
     */
    @SuppressWarnings("unchecked")
    private String compDims(long modelId) {
        StringBuilder sb = new StringBuilder();
        try {
            // Each map value has the form number;name; when a number appears twice, the first name
            // is kept.
            Map<String, String> dimNum2Names = MemberReader.getDimensionNumber2nameMap(
                    MemberReader.findModelNumberById(modelId)).values().stream()
                    .map(x -> x.split(";")).collect(Collectors.toMap(k -> k[0], v -> v[1], (k, v) -> k));
            Iterator<Map.Entry<String, String>> iterator = dimNum2Names.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String dimNum = next.getKey();
                String dimName = next.getValue();
                // The cache key is the lowercase dimension number, which is the same as the field
                // key used by the pickers.
                String jsonDims = getPageCache().get(dimNum.toLowerCase(Locale.ENGLISH));
                if (StringUtils.isNotEmpty(jsonDims)) {
                    List<LinkedHashMap<String, String>> dimsMemberNameList = SerializationUtils.fromJsonString(jsonDims, List.class);
                    if (CollectionUtils.isNotEmpty(dimsMemberNameList)) {
                        sb.append(dimNum).append(" ").append(dimName).append(":");
                        for (Map<String, String> memMaps : dimsMemberNameList) {
                            String memNum = memMaps.get(FIELD_NUMBER);
                            String memName = memMaps.get(FIELD_NAME);
                            sb.append(memNum).append(" ").append(memName).append(";");
                        }
                        sb.append(" ");
                    }
                }
            }
        } catch (Exception e) {
            log.error("compDims: " + e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * Appends one member's display text and a trailing comma; callers cut the last character, so
     * the text ends without a comma.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "EADataPushBillPlugin_9",
                    FI_BCM_FORMPLUGIN, new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * 方案基本信息界面（保存/另存为）
     */
    private void showBasePage(String action) {
        // Opens the modal scheme-detail form; Save As passes the current scheme name, and every
        // call passes apply scope "1", the model id and the current table name; the result returns
        // under the given action.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_ea_datapushschempop");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案基本信息", "AbstractRptAdjustQueryPlugin_1", FI_BCM_FORMPLUGIN,
                new Object[0]));
        IDataModel model = getModel();
        if (action_save_as.equals(action)) {
            formShowParameter.setCustomParam(SCHEME_NAME, model.getValue(SCHEME_NAME));
        }
        formShowParameter.setCustomParam("applyscope", "1");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("tablename", getModel().getValue("relattableprefix"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 已存在方案继续保存 覆盖
     */
    @SuppressWarnings("unchecked")
    private void saveAlreadyExistScheme() {
        // Overwrites the loaded scheme: number, apply scope and description come from the cached
        // snapshot, the name comes from the field, and the table name is kept only for export type
        // "0".
        Map<String, String> mapData = SerializationUtils.fromJsonString(getPageCache().get(ALREADY_EXIST_SCHEME), Map.class);
        Map<String, String> returnData = new HashMap<>(16);
        // The cache must hold a scheme snapshot with a name; otherwise a tip is shown and nothing
        // is saved.
        if (StringUtils.isEmpty(mapData.get("schemeName"))) {
            this.getView().showTipNotification(ResManager.loadKDString("方案缓存丢失，请联系管理员",
                    "EADataPushBillPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        returnData.put("name", getModel().getValue(SCHEME_NAME).toString());
        returnData.put(FIELD_NUMBER, mapData.get("schemeNumber"));
        returnData.put("applyscope", mapData.get("schemeApplyScope"));
        returnData.put("description", mapData.get("schemeDescription"));
        Object exprtype = getModel().getValue(EXPR_TYPE);
        returnData.put("tablename",
                "0".equals(exprtype) ? getModel().getValue(RELAT_TABLE_PREFIX).toString() : "");
        // Both flags true is the only combination in which actionSave loads and updates an
        // existing scheme row.
        actionSave(returnData, true, true);
    }

    // 方案界面展示
    private void showSchemePage(String action) {
        // Opens the modal scheme list for the current model and passes the id of the loaded scheme
        // when there is one.
        ListShowParameter formShowParameter = new ListShowParameter();
        String cacheValue = this.getPageCache().get(ALREADY_EXIST_SCHEME);
        if (StringUtils.isNotEmpty(cacheValue)) {
            JSONObject object = JSONObject.parseObject(cacheValue);
            String schemeId = (String) object.get("schemeId");
            formShowParameter.setCustomParam("schemeId", schemeId);
        }
        formShowParameter.setFormId("bcm_ea_datapushschemlist");
        formShowParameter.setBillFormId("bcm_ea_datapushschemdata");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "EADataPushBillPlugin_11", FI_BCM_FORMPLUGIN,
                new Object[0]));
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        this.getView().showForm(formShowParameter);
    }

    @SuppressWarnings("unchecked")
    private void handelBaseBack(ClosedCallBackEvent closedCallBackEvent, boolean isSave, boolean isNotAdd) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        // Null return data means the detail form was closed without confirming, so nothing is
        // saved.
        if (returnData != null) {
            actionSave(returnData, isSave, isNotAdd);
        }
    }

    // 处理方案界面回调数据
    private void handelSchemeBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // The setValue calls below fire propertyChanged, which copies this flag into the cache for
        // beforeClosed.
        isCloseTipWindow = true;

        //  获取已有模板，清除维度数据
        Page page = getPage(this.getView());
        Area rowArea = page.findAreaBySign(PAGE_PANEL);
        List<String> needDel = new ArrayList<>(10);
        List<Element> elementList = rowArea.getElementListList();
        for (Element element : elementList) {
            needDel.add(element.getSign());
        }
        // All dimension fields are removed and rebuilt, and the removed signs are kept so that
        // initDefaultMemberFromModel can blank the fields the scheme does not set.
        needDel.forEach(sign -> rowArea.removeElememt(sign));

        // 重新生成体系下模板
        createF7Page();

        // 设置方案
        String schemeId = returnData.get("schemeId");

        // 设置维度默认值
        initDefaultMemberFromModel(schemeId, needDel);
        getModel().setValue(SCHEME_NAME, returnData.get("schemeName"));

        // Cached after createF7Page, because createF7Page removes the scheme marker.
        getPageCache().put(ALREADY_EXIST_SCHEME, SerializationUtils.toJsonString(returnData));
        // The export type is set before the table prefix. Setting it to "0" fires propertyChanged,
        // which fills the default table name; the value loaded from the scheme then replaces it.
        getModel().setValue(EXPR_TYPE, returnData.get(EXPR_TYPE));
        getModel().setValue(RELAT_TABLE_PREFIX, returnData.get(RELAT_TABLE_PREFIX));
        getModel().setValue(IS_CONTAIN_DY_DATA, Boolean.valueOf(returnData.get(IS_CONTAIN_DY_DATA)));
        getModel().setValue(IS_CONTAIN_TITLE, returnData.get(IS_CONTAIN_TITLE));
        getModel().setValue(SEPARATOR, returnData.get(SEPARATOR));
    }

    // 保存
    @SuppressWarnings("unchecked")
    private void actionSave(Map<String, String> returnData, boolean isSave, boolean isNotAdd) {
        // isSave true为保存 false为另存为
        String opName = isSave
                ? ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_3", FI_BCM_FORMPLUGIN, new Object[0])
                : ResManager.loadKDString("另存为成功", "EADataPushBillPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]);

        // 启动事务
        try (TXHandle tx = TX.required("bcm_ea_datapushschemdata")) {
            // Any throwable marks the transaction for rollback and is rethrown; the
            // try-with-resources then ends the transaction.
            try {
                // 保存更新方案对象
                DynamicObject plan;
                // A row is updated only for the overwrite path (both flags true), where it is
                // found by scheme number and model; both paths through the detail form create a
                // new row.
                if (isNotAdd && isSave) {
                    QFilter filter = new QFilter(FIELD_NUMBER, "=", returnData.get(FIELD_NUMBER));
                    filter.and("model", "=", getModelId());
                    long id = QueryServiceHelper.queryOne("bcm_ea_datapushschemdata",
                            "id", filter.toArray()).getLong("id");
                    plan = BusinessDataServiceHelper.loadSingle(id, "bcm_ea_datapushschemdata");
                } else {
                    plan = BusinessDataServiceHelper.newDynamicObject("bcm_ea_datapushschemdata");
                }
                plan.set("name", returnData.get("name"));
                plan.set(FIELD_NUMBER, returnData.get(FIELD_NUMBER));
                plan.set("applyscope", returnData.get("applyscope"));
                plan.set("description", returnData.get("description"));
                plan.set("tablename", returnData.get("tablename"));
                plan.set(MODEL, getModelId());
                // 保存创建者信息
                String userId = RequestContext.get().getUserId();
                Date nowDate = TimeServiceHelper.now();
                // Creator and creation time are set only on new rows, while the modifier and
                // modification time change on every save.
                if (!isNotAdd || !isSave) {
                    plan.set("creator", userId);
                    plan.set("createtime", nowDate);
                }
                plan.set("modifier", userId);
                plan.set("modifytime", nowDate);
                plan.set(EXPR_TYPE, getModel().getValue(EXPR_TYPE).toString());
                plan.set(IS_CONTAIN_DY_DATA, getModel().getDataEntity().getBoolean(IS_CONTAIN_DY_DATA) ? "1" : "0");
                plan.set(IS_CONTAIN_TITLE, getModel().getValue(IS_CONTAIN_TITLE).toString());
                plan.set(SEPARATOR, getModel().getValue(SEPARATOR).toString());
                // 没有为空判断，clear就行
                DynamicObjectCollection coll = plan.getDynamicObjectCollection(comDImEntry);
                coll.clear();
                Map<String, List<String>> mapData = getDims();
                List<String> dims = mapData.get("dims");
                List<String> dimsIdList = mapData.get("dimsIdList");
                // The member rows are rebuilt from the cache; seq is the dimension's position, so
                // all members of one dimension share a seq, and a blank parent id is stored as 0.
                for (int i = 0; i < dims.size(); i++) {
                    String key = dims.get(i);
                    // Dimensions without cached members add no rows.
                    if (StringUtils.isEmpty(getPageCache().get(key))) {
                        continue;
                    }
                    List<Map<String, String>> list = SerializationUtils.fromJsonString(getPageCache().get(key), List.class);
                    for (Map<String, String> map : list) {
                        String pid = map.get("pid") == null ? null : map.get("pid").trim();
                        Long mid = Long.valueOf(map.get("id"));
                        int range = Integer.parseInt(map.get(FIELD_SCOPE));
                        DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimsIdList.get(i));
                        entry.set("seq", i);
                        entry.set("commembid", mid);
                        entry.set("range", range);
                        entry.set("pid", StringUtils.isEmpty(pid) ? 0L : pid);
                        coll.add(entry);
                    }
                }
                // After saving, the cached snapshot is replaced by the saved row, so a later Save
                // overwrites that row; after Save As, the new copy is the one overwritten.
                Object[] result = SaveServiceHelper.save(new DynamicObject[]{plan});
                if (result != null && result.length > 0) {
                    DynamicObject afterSavePlan = (DynamicObject) result[0];
                    Map<String, String> returnPlan = new HashMap<>(16);
                    returnPlan.put("schemeId", String.valueOf(afterSavePlan.getPkValue()));
                    returnPlan.put("schemeName", afterSavePlan.getString("name"));
                    returnPlan.put("schemeNumber", afterSavePlan.getString(FIELD_NUMBER));
                    returnPlan.put("schemeModel", afterSavePlan.getString(MODEL));
                    returnPlan.put("schemeApplyScope", afterSavePlan.getString("applyscope"));
                    returnPlan.put("schemeDescription", afterSavePlan.getString("description"));
                    returnPlan.put("schemeCreator", afterSavePlan.getString("creator"));
                    returnPlan.put("tablename", afterSavePlan.getString("tablename"));
                    returnPlan.put(EXPR_TYPE, afterSavePlan.getString(EXPR_TYPE));
                    returnPlan.put("isextractdata", afterSavePlan.getString("isextractdata"));
                    returnPlan.put(IS_CONTAIN_DY_DATA, afterSavePlan.getString(IS_CONTAIN_DY_DATA));
                    returnPlan.put(IS_CONTAIN_TITLE, afterSavePlan.getString(IS_CONTAIN_TITLE));
                    returnPlan.put(SEPARATOR, afterSavePlan.getString(SEPARATOR));
                    getPageCache().put(ALREADY_EXIST_SCHEME, SerializationUtils.toJsonString(returnPlan));
                }
                getModel().setValue(SCHEME_NAME, returnData.get("name"));
                getView().showSuccessNotification(opName);

                // The cached flag makes beforeClosed treat the form as unchanged.
                isCloseTipWindow = true;
                getPageCache().put("isCloseTipWindow", String.valueOf(isCloseTipWindow));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Loads the scheme and uses EADataPushUtil.buildDefaultF7Data to get member lists per field
     * key; each list is cached and shown in its field, and the removed fields that the scheme does
     * not set are blanked.
     */
    private void initDefaultMemberFromModel(String schemeId, List<String> needDel) {
        // 根据方案设置默认的维度成员
        DynamicObject scheDy = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_ea_datapushschemdata");
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(scheDy, getModelId());
        // With no lists the method returns before blanking, and the fields stay as the preceding
        // createF7Page left them, which is empty.
        if (f7data.size() < 1) {
            return;
        }
        Iterator<Map.Entry<String, List<Map<String, String>>>> f7Iter = f7data.entrySet().iterator();
        while (f7Iter.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> f7Entry = f7Iter.next();
            String key = f7Entry.getKey();
            List<Map<String, String>> list = f7Entry.getValue();
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> map : list) {
                buildPageViewShowName(sb, map.get("name"), Integer.parseInt(map.get(FIELD_SCOPE)));
            }
            // 更新值
            getPageCache().put(key, SerializationUtils.toJsonString(list));
            // Each list needs at least one member, because the last character of its text is cut.
            getModel().setValue(key, sb.substring(0, sb.length() - 1));
            getView().updateView(key);
        }
        // 需要删除的
        needDel.forEach(sign -> {
            if (!f7data.containsKey(sign)) {
                getPageCache().remove(sign);
                getModel().setValue(sign, null);
                getView().updateView(sign);
            }
        });
    }

    // 判断必录的维度是否为空
    private boolean checkDimIsEmpty() {
        // Returns true when any mandatory dimension has no cached members; the keys are lowercased
        // so they match the field keys.
        boolean result = false;
        for (String dim : mustInputs) {
            String value = getPageCache().get(dim.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(value)) {
                result = true;
            }
        }
        return result;
    }

    // no supertype declares this (AbstractBaseListPlugin does); @Override left out
    protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {
        // Sets the model from the custom parameter modelIdCust: when it is absent nothing happens,
        // when it equals 0 the user's last chosen model is used, and any other value is used as
        // the model id.
        if (GuidePageUtils.refreshBillByUserSelect4List(dimKeys, getView())) {
            return;
        }
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        Object modelIdCust = showParam.getCustomParam("modelIdCust");
        if (modelIdCust == null) {
            return;
        }
        if (modelIdCust.equals(0)) {
            // Without a usable model the cached model id is cleared and a tip is shown.
            if (StringUtils.isEmpty(modelId)) {
                this.getPageCache().put("KEY_MODEL_ID", null);
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有体系可以使用。", "EADataPushBillPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                this.getModel().setValue(MODEL, modelId);
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                // 缓存体系下的维度数据权限
                SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId),
                        this.getApplicationType());

                List<String> dimensions = new ArrayList<>(10);
                // Three fields are queried for each key: the member, its member model and whether
                // it is a leaf.
                for (String key : dimKeys) {
                    dimensions.add(UserSelectUtil.getDimensionByKey(key));
                    dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                    dimensions.add(key + ".isleaf");
                }
                String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions);
                ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
                DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFileds, application);
                // Saved members are restored only when the user's saved selection refers to the
                // same model.
                if (userSelect == null || !modelId.equals(userSelect.getString(MODEL))) {
                    return;
                }
                this.getModel().beginInit();
                // A saved member is set only when it is non-zero, still exists in its member tree
                // for this model, is not marked NOPERM, and is a leaf when isOnlyLeaf is set.
                for (String key : dimKeys) {
                    Long dimensionId = userSelect.getLong(key);
                    if (dimensionId == 0) {
                        continue;
                    }
                    SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                    if (!QueryServiceHelper.exists(dim.getMemberTreefrom(),
                            QFilter.of("model = ? and id = ?", Long.valueOf(modelId), dimensionId).toArray())) {
                        continue;
                    }
                    // 缓存当前维度成员权限
                    Map<Long, Integer> permissionMap = SingleMemberF7Util.getAndCacheDimPrem(this.getPageCache(), key,
                            userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"),
                            userSelect.getLong(UserSelectUtil.getDimensionByKey(key)), modelId);
                    if (PermEnum.NOPERM.getValue() == permissionMap.get(dimensionId)) {
                        continue;
                    }
                    if (isOnlyLeaf && !userSelect.getBoolean(key + ".isleaf")) {
                        continue;
                    }
                    this.getModel().setValue(key, dimensionId);
                }
                this.getModel().endInit();
            }
        } else {
            this.getModel().setValue(MODEL, ConvertUtil.convertObjToLong(modelIdCust));
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelIdCust));
        }
    }

    @SuppressWarnings("unchecked")
    private void createMemberTableAndExpData() {
        // The key is per model, so two exports of member tables for the same model never run side
        // by side while the marker lives. The marker expires after 5 * 60 = 300 seconds and is
        // removed in the finally block by the export that set it.
        String memberKey = "EA_MEMBER_TABLE_KEY_PREFIX_" + getModelId();
        boolean ownsMarker = false;
        try {
            // When another export holds the marker, no member tables are built and the method
            // returns without a message.
            Object key = AppCacheServiceHelper.get(memberKey);
            if (key == null || "".equals(key.toString())) {
                AppCacheServiceHelper.put(memberKey, "1", 5 * 60);
                ownsMarker = true;
                Long modelId = getModelId();
                Map<String, List<String>> mapData = getDims();
                List<String> dims = mapData.get("dims");
                List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");
                List<String> dimsUpperCase = mapData.get("dimsUpperCase");
                // 维度编码与简码的映射
                Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
                Map<String, String> num2shortMap = new HashMap<>(numberMap.size());
                numberMap.entrySet().forEach(e -> num2shortMap.put(e.getValue().toLowerCase(Locale.ENGLISH), e.getKey()));
                DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber",
                        new QFilter[]{new QFilter("id", "=", modelId)});
                for (int i = 0; i < dims.size(); i++) {
                    String actionId = dims.get(i);
                    String dimsMemberModel = dimsMemberModelList.get(i);
                    List<String> dimsMemberNameList = SerializationUtils.fromJsonString(
                            getPageCache().get(DIM_MEMBER_KEY + actionId), List.class);
                    String baseTable = "";
                    String tablePostfix = "";
                    // The member model picks the SysDimensionEnum that supplies the source tree
                    // table and the table suffix.
                    for (SysDimensionEnum sysDimensionEnum : SysDimensionEnum.values()) {
                        if (sysDimensionEnum.getMemberTreefrom().equals(dimsMemberModel)) {
                            baseTable = sysDimensionEnum.getMemberTreetable();
                            tablePostfix = sysDimensionEnum.getShortnumber();
                            break;
                        }
                    }
                    // 如果是自定义维度去取自定名字
                    if ("t_bcm_structofdefined".equalsIgnoreCase(baseTable)) {
                        tablePostfix = num2shortMap.get(actionId);
                    }
                    // For example, a model with shownumber M1 and suffix X gets the table
                    // t_bcm_ea_M1_X.
                    String newTable = TABLE_PREFIX + modelObj.getString("shownumber") + "_" + tablePostfix;
                    //先删除表
                    dropTable(newTable);

                    String DDLSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + newTable + "')  "
                            + getTableName(newTable, actionId);

                    DB.execute(new DBRoute("bcm"), DDLSql);
                    // A primary key on FID is added when no index named PK_<table> exists.
                    DB.execute(new DBRoute("bcm"), "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'PK_"
                            + newTable + "') ALTER  TABLE " + newTable + " ADD CONSTRAINT PK_" + newTable
                            + " PRIMARY KEY( FID );");
                    log.info("输出维度数据表：" + newTable);
                    // insert ... select has no column list, so getSelectFile must return the
                    // columns in the same order as getTableName creates them.
                    String transferSql = "insert into " + newTable + " select " + getSelectFile(actionId)
                            + " from " + baseTable + " WHERE FMODELID =" + modelId;
                    // With members chosen, only their flattened numbers are copied; without a
                    // choice a custom dimension copies members whose long number starts with the
                    // dimension number, and any other dimension copies all members of the model.
                    String sqlAppend = (StringUtils.isNotEmpty(getPageCache().get(actionId))
                            ? " and  FNUMBER in (" + getPlaceholder(dimsMemberNameList) + ");"
                            : ("bcm_userdefinedmembertree".equals(dimsMemberModel)
                            ? (" and flongnumber like '" + dimsUpperCase.get(i) + "%'") : ""));
                    DB.execute(new DBRoute("bcm"), transferSql + sqlAppend);
                }
            }
        } finally {
            if (ownsMarker) {
                AppCacheServiceHelper.remove(memberKey);
            }
        }
    }

    /**
     * 删除表
     *
     * @param table 表名
     */
    private void dropTable(String table) {
        // Only an existing table is dropped, so the first export of a model skips the drop.
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), table);
        if (flag) {
            String dropSql = "drop table " + table;
            DB.execute(new DBRoute("bcm"), dropSql);
            log.info("维度数据清除表成功! DBRoute:bcm table:" + table);
        }
    }

    /**
     * Builds the CREATE TABLE text with eight common columns; Entity adds the independent-org,
     * control-org and currency columns, and Account adds the account-type, debit/credit and merge
     * columns.
     */
    private String getTableName(String table, String actionId) {
        String entity = ", FISINDEPENDENTORG char(1) NOT NULL DEFAULT '0', FCTRLORGID bigint NOT NULL DEFAULT '0', FCURRENCYID bigint NOT NULL DEFAULT '0' ";
        String account = ", FACCOUNTTYPE varchar(2) NOT NULL DEFAULT '', FDRCRDIRECT char(1) NOT NULL DEFAULT '', FISPARTICIPMERGE char(1) NOT NULL DEFAULT '0' ";
        String currencyField = "CREATE TABLE  " + table + " (" + "  FID  bigint NOT NULL DEFAULT 0," + "  FNUMBER VARCHAR(50) DEFAULT '' NOT NULL," + "  FNAME  VARCHAR(600) DEFAULT '' NOT NULL," + "  FPARENTID  bigint NOT NULL DEFAULT 0," + "  FAGGOPRT  VARCHAR(10) DEFAULT '' NOT NULL," + "  FISLEAF  VARCHAR(2) DEFAULT '' NOT NULL," + "  FSTORAGETYPE  char(1) NOT NULL DEFAULT '0'," + "  FDESCRIPTION  VARCHAR(350) ";
        String end = " )";
        if ("Entity".equalsIgnoreCase(actionId)) {
            return currencyField + entity + end;
        } else if ("Account".equalsIgnoreCase(actionId)) {
            return currencyField + account + end;
        }
        return currencyField + end;
    }

    /**
     * Returns the source columns in the exact order of the table built by getTableName for the
     * same dimension.
     */
    private String getSelectFile(String actionId) {
        String selectEntityField = ",FISINDEPENDENTORG,FCTRLORGID,FCURRENCYID";
        String selectAccountField = ",FACCOUNTTYPE,FDRCRDIRECT,FISPARTICIPMERGE";
        String selectCurrencyField = "FID,FNUMBER,FNAME,FPARENTID,FAGGOPRT,FISLEAF,FSTORAGETYPE,FDESCRIPTION";
        if ("Entity".equalsIgnoreCase(actionId)) {
            return selectCurrencyField + selectEntityField;
        } else if ("Account".equalsIgnoreCase(actionId)) {
            return selectCurrencyField + selectAccountField;
        }
        return selectCurrencyField;
    }

    // 成员编码拼成SQL字符串列表，单引号转义
    private String getPlaceholder(List<String> dimsMemberNameList) {
        // Quotes each number and doubles single quotes inside it; for example, [A, O'B] gives
        // 'A','O''B'. The list must hold at least one value, because the last comma is cut.
        StringBuilder strId = new StringBuilder();
        dimsMemberNameList.forEach(str -> strId.append('\'').append(String.valueOf(str).replace("'", "''")).append("',"));
        return strId.substring(0, strId.length() - 1);
    }

    /**
     * 是否包含中文
     *
     * @return 表前缀是否包含中文
     */
    private boolean isContainChinese() {
        String tablePreFix = getModel().getValue(RELAT_TABLE_PREFIX).toString();
        Pattern pat = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher matcher = pat.matcher(tablePreFix.trim());
        return matcher.find();
    }

    /**
     * 填入缺省表名
     */
    private void setTableName() {

        // Sets the default name t_bcm_ea_<model shownumber>_fact, and does nothing when the model
        // row is not found.
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber",
                new QFilter[]{new QFilter("id", "=", getModelId())});
        if (modelObj == null) {
            return;
        }
        String tablename = "t_bcm_ea_" + modelObj.getString("shownumber") + "_fact";
        getModel().setValue(RELAT_TABLE_PREFIX, tablename);
    }

    /**
     * 未开启数据库导出时，导出类型只保留平面文件
     */
    private void initComboText() {
        ComboEdit comboEdit = (ComboEdit) this.getControl(EXPR_TYPE);
        ComboProp comboProp = (ComboProp) comboEdit.getProperty();
        // When the global parameter isOpenDbExport is off, only items with value "1" remain, so
        // the database path cannot be chosen from the combo.
        if (!ConfigServiceHelper.getGlobalBoolParam("isOpenDbExport")) {
            List<ComboItem> newList = comboProp.getComboItems().stream()
                    .filter(x -> "1".equals(x.getValue()))
                    .map(y -> new ComboItem(y.getName(), y.getValue()))
                    .collect(Collectors.toList());
            comboEdit.setComboItems(newList);
        }
    }

    private void createDataTableName() {
        // Runs on every model change whatever the export type, taking the model number from
        // MemberReader.findModelSNumberById.
        long modelId = getModelId();
        String modelNumber = MemberReader.findModelSNumberById(modelId);
        getModel().setValue(RELAT_TABLE_PREFIX, TABLE_PREFIX + modelNumber + "_fact");
    }

}
