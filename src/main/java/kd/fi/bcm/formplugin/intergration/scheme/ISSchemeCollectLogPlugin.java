/*
 * Drives a list page of scheme collection logs. The page narrows the log list by picks for model,
 * scenario, year, period, currency and scheme, and lets the user open a log's error text or
 * download it. It can also export the filtered logs to a spreadsheet and open a mapping form for
 * members that logs report as unmapped. On a new page, afterCreateNewData seeds the pickers and a
 * list filter from the parent page's custom parameters. After that, setFilter rebuilds the list
 * query on every load, and propertyChanged refreshes the list after each picker change. The page
 * cache carries the model id, a JSON map of picked dimension ids, and the id of a log waiting for
 * download between requests.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description: 采集日志
 *
 */
public class ISSchemeCollectLogPlugin extends AbstractBaseListPlugin {

    /**
     * Watch logger for this plugin; the download writer and the view-button handler report their
     * caught failures here.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeCollectLogPlugin.class);

    /**
     * Key of the log list control; every method that reads selections, sets filters or refreshes
     * the list looks the control up by this key.
     */
    private static final String ctl_billlistap = "billlistap";

    /**
     * Used both as the confirm-dialog callback id that confirmCallBack tests and as the client
     * action name that carries a download URL.
     */
    private static final String DOWNLOAD = "download";

    /**
     * Page-cache key for the log id the user clicked; it must survive until the confirm callback,
     * which arrives in a later request.
     */
    private static final String SELECTID = "selectId";

    /**
     * Page-cache key for a JSON map from dimension key to picked id, written in afterCreateNewData
     * and read back in propertyChanged.
     */
    private static final String f7CACHEKEY = "f7Cache";

    /**
     * 维度，有顺序
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");

    /**
     * Registers each dimension in dimKeys as a single-member picker of type LEAF, by filling a map
     * and handing it to the base class initSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Hooks the scheme picker so that beforeF7Select can narrow the schemes offered; other pickers
     * reach beforeF7Select through the base class.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schemeF7 = this.getControl("scheme");
        schemeF7.addBeforeF7SelectListener(this);
    }

    /**
     * Prepares a new page in a fixed order: cache the picked ids, cache the model id from the
     * custom parameters, then apply the parent's values, the org/template list filter and column
     * visibility. Without a model id it stops after caching.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> f7KeyMap = new HashMap<>();
        // The cached model id is read here, before the custom parameter is copied into the cache
        // below, so the map is filled only when the cache already held a model id.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (!StringUtils.isEmpty(modelId)) {
            for (String key : dimKeys) {
                String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
                if (!StringUtils.isEmpty(f7id)) {
                    f7KeyMap.put(key, f7id);
                }
            }
        }
        // Stored even when empty, because propertyChanged deserializes this key unconditionally.
        this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (!StringUtils.isEmpty(modelid)) {
            this.getPageCache().put("KEY_MODEL_ID", modelid);
        }
        // With no model id nothing else is initialised, and the pickers stay blank.
        if (!isExitModel()) {
            return;
        }
        initF7FromParent();
        setOrgTemFilter();
        controlSetEnable();
    }

    /**
     * Handles two independent cases. For the scheme picker it limits choices to permitted schemes
     * valid for the picked scenario, year and period. For the model picker it adds a
     * model-permission filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key =event.getProperty().getName();
        String modelid = UserSelectUtil.getF7SelectId(this.getView(), "model");
        // The scheme branch runs only once a model has been picked, since every query below is
        // scoped to that model.
        if(key.equals("scheme")&&!StringUtils.isEmpty(modelid)){
                QFilter filter = new QFilter("model", QCP.equals,ConvertUtil.convertObjToLong(modelid));
                // Schemes the current user has no permission for are left out of the query result
                // before any date filtering.
                QFilter idPermfilter = new QFilter("id", "not in",DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
                QFilter[] filters = {filter, idPermfilter};
                String selectFields = "id, name, number,templatecatalog,versionnumber,issrc.number";
                List<Long>result=new ArrayList<>(10);
                 DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme",selectFields, filters);
            // The picker's list filter is replaced only when scenario, year and period are all
            // set; without all three, no list filter is set on the picker here.
            if (getModel().getValue("scenario") != null && getModel().getValue("year") != null && getModel().getValue("period") != null) {
                List<Long>srcExcel=new ArrayList<>(10);
                List<Long> schemeIds=new ArrayList<>(schemeEntityNew.size());
                schemeEntityNew.forEach(schemeDyn->{
                    schemeIds.add(schemeDyn.getLong("id"));
                    // Schemes whose source is the Excel import product are collected separately
                    // and appended after the date filter, so they remain selectable whatever
                    // scenario and date are picked.
                    if(IntegrateProductEnum.EXCELIMPORTProduct.getNumber().equals(schemeDyn.getString("issrc.number"))){
                        srcExcel.add(schemeDyn.getLong("id"));
                    }
                });
                String scenarioNum = ((DynamicObject) getModel().getValue("scenario")).getString("number");
                String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
                String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
                // Relies on the call to prune schemeIds in place; the loop below keeps only the
                // queried schemes whose ids are still in that list. Example: schemes 1, 2 and 3
                // with 3 Excel-sourced, pruned to [1], give result [1, 3].
                IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
                schemeEntityNew.forEach(scheme->{
                    if(schemeIds.contains(scheme.getLong("id"))){
                        result.add(scheme.getLong("id"));
                    }
                });
                result.addAll(srcExcel);
                QFilter f7filter = new QFilter("id", "in", result);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(f7filter), null));
            }
        }
        // 过滤模型
        if (((BasedataEdit) event.getSource()).getKey().equals(this.getModelSign()) && kd.bos.util.StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign())!=null) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(this.getModelSign())).getQFilters();
            // getQFilters can return null; a new list is used so the permission condition can
            // still be added.
            if (qFilterList ==null){
                qFilterList = new ArrayList<>() ;
            }
            ApplicationTypeEnum.getEnumByNumber("cm");
            QFilter superid = new QFilter("id", QCP.in,MemberPermHelper.getLimitedModelListByUser());
            //有权限的模型
            QFilter haspermid= new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel("bcm_bizrulelist", ApplicationTypeEnum.getEnumByNumber("cm")));
            QFilter perRoleids =new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", ApplicationTypeEnum.getEnumByNumber("cm"), "bcm_bizrulelist", "47150e89000000ac"));
            qFilterList.add(superid.or(haspermid).or(perRoleids));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * True when the page cache holds a non-empty model id; afterCreateNewData uses this to decide
     * whether to initialise the page.
     */
    public boolean isExitModel() {
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }
        return true;
    }

    /**
     * Cancels the default hyperlink handling. A log whose error text is too long goes through a
     * confirm dialog that leads to a download; any other log opens in the modal
     * bcm_collectlogeerrorinfo form with its id passed as a custom parameter.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        e.setCancel(true);

        //当字符信息很多时，前端页面不显示，提供文件下载该日志信息

        Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(e);
        if (checkLogTooLong(id)) {
            // The id is cached here because actionDownLoad runs in the confirm callback and cannot
            // read the click event.
            getPageCache().put(SELECTID, String.valueOf(id));
            String msg = ResManager
                    .loadKDString("当前数据采集日志中字符信息较多，请下载到本地查看。", "ISSchemeCollectLogPlugin_14", "fi-bcm-formplugin", new Object[0]);

            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DOWNLOAD, this));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_collectlogeerrorinfo");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setParentFormId(this.getView().getPageId());
            parameter.setCustomParam("id", id);
            this.getView().showForm(parameter);
        }
    }


    /**
     * Loads the log and compares its error text length with 5000 characters: 5001 characters
     * choose the download path, while exactly 5000 still open the modal form.
     */
    private boolean checkLogTooLong(Object id) {
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(id, "bcm_isschemecollectlog");
        int size = dot.getString("error").length();
        return size > 5000;

    }

    /**
     * Starts the download only when the dialog tagged with the DOWNLOAD callback id closes with
     * the Yes result; other callbacks go to the base class alone.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();


        if (DOWNLOAD.equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            actionDownLoad();
        }
    }

    /**
     * Writes the cached log's error text to a local text file and passes it to downLoadFile. The
     * name joins the scheme, scenario, org, fiscal year and period numbers and today's date, e.g.
     * S01_ACT_E01_FY01_P01_<today>.txt; the scenario comes from the page's picker, not from the
     * log.
     */
    private void actionDownLoad() {
        Long id = Long.parseLong(getPageCache().get(SELECTID));
        DynamicObject dot = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_isschemecollectlog");
        String fileName = dot.getString("scheme.number") + "_" + ((DynamicObject) getModel().getValue("scenario")).getString("number") + "_" + dot.getString("org.number") + "_" + dot.getString("fy.number") + "_" + dot.getString("period.number") + "_" + TimeServiceHelper.formatToday() + ".txt";
        String log = dot.getString("error");
        // FilenameUtils.getName keeps only the last path segment of the composed name, so
        // separators in any joined number cannot move the file out of the working directory.
        File file = new File(FilenameUtils.getName(fileName));

        // A write failure is only logged; downLoadFile still runs on whatever file exists.
        try (FileWriter fWriter = new FileWriter(file)) {

            fWriter.write(log);
        } catch (IOException ex) {
            this.logger.error(ex.getMessage());
        }
        downLoadFile(file);

    }


    /**
     * Copies the file into the temporary file cache with 5000 as the timeout argument, and sends
     * the returned URL to the client as a DOWNLOAD action. The finally block deletes the local
     * file whether or not the upload worked.
     */
    private void downLoadFile(File file) {
        try (FileInputStream inputStream = new FileInputStream(file);) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String url = cache.saveAsUrl(file.getName(), inputStream, 5000);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction(DOWNLOAD, url);
            }

        } catch (Exception ex) {
            log.error("ISSchemeCollectLogPlugin-downLoadFile: " + ex.getMessage());
        } finally {
            try {
                if (file.exists()) {
                    FileUtils.forceDelete(file);
                }
            } catch (IOException ex) {
                log.error("ISSchemeCollectLogPlugin-deleteFile: " + file.getAbsolutePath() + ", " + ex.getMessage());
            }
        }
    }



    /**
     * 根据父页面传入的参数初始化过滤条件
     */
    private void initF7FromParent() {
        // With no model id parameter, none of the fields are set from the parent.
        if (StringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            return;
        }
        // parseLong throws if the parameter is not numeric, which stops afterCreateNewData at this
        // point.
        long modelId = Long.parseLong(((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        // The parent passes dimension ids under custom parameter keys equal to the dimension
        // numbers in DimTypesEnum.
        Object yearId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.YEAR.getNumber());
        Object periodId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.PERIOD.getNumber());
        Object sceneId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.SCENARIO.getNumber());
        Object currencyId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.CURRENCY.getNumber());

        // Scenario is assigned before period, and a scenario change clears period in
        // propertyChanged, so period keeps the parent's value only when set after scenario.
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", sceneId);
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("period", periodId);
        this.getModel().setValue("currency", currencyId);
        //传入执行记录时定位到对应方案
        Object exeIdObj = this.getView().getFormShowParameter().getCustomParams().get("exeId");
        // When an execution record id is passed, the scheme picker is set to the scheme of that
        // record's newest log (top one by collecttime descending); if there is no such log, the
        // scheme stays empty.
        if (exeIdObj != null) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_isschemecollectlog", "id,scheme.id",
                    new QFilter[]{new QFilter("executerec", "=", Long.valueOf(exeIdObj.toString()))}, "collecttime desc", 1);
            if (query.size() > 0) {
                this.getModel().setValue("scheme", query.get(0).getLong("scheme.id"));
            }
        }
    }

    /**
     * 按传入的组织和模板编码过滤列表
     */
    private void setOrgTemFilter() {
        // Both orgNumbers and temNumbers must be non-empty to build any filter, and each then
        // contributes only if its array has entries. Example: orgNumbers [] and temNumbers ["T1"]
        // yield just scheme.number in [T1]. The casts expect the values as fastjson arrays.
        Map<String, Object> tmap = this.getView().getFormShowParameter().getCustomParams();
        QFilter filter = null;
        if (!ObjectUtils.isEmpty(tmap.get("orgNumbers")) && !ObjectUtils.isEmpty(tmap.get("temNumbers"))) {
            JSONArray json = (JSONArray) tmap.get("orgNumbers");
            if (json.size() > 0) {
                filter = new QFilter("org.number", QCP.in, json.toArray());
            }
            json = (JSONArray) tmap.get("temNumbers");
            if (json.size() > 0) {
                if (filter != null) {
                    filter.and(new QFilter("scheme.number", QCP.in, json.toArray()));
                } else {
                    filter = new QFilter("scheme.number", QCP.in, json.toArray());
                }
            }
        }
        BillList billList = this.getView().getControl(ctl_billlistap);
        // The list filter is set only when at least one condition was built, so any filter already
        // on the list is otherwise left in place.
        if (filter != null) {
            billList.setFilter(filter);
        }
    }

    /**
     * After every field change the list is refreshed, so setFilter re-runs with the new picks. A
     * model change clears the scheme only when both the old and new values are non-null, so a
     * first pick or a cleared model keeps it; a scenario change clears the period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Deserialized on every change, including changes that do not use the map.
        Map<String, Object> f7KeyMap = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get(f7CACHEKEY), Map.class);
        if ("model".equals(key)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null && e.getChangeSet()[0].getOldValue() != null) {
                this.getModel().setValue("scheme", null);
            }
            modelChange(f7KeyMap);
        } else if ("scenario".equals(key)) {
            getModel().setValue("period", null);
        }
        refreshBillList();

    }

    /**
     * Resets the dimension fields through the base class propertyChangedModelUse, empties the
     * given picker map, then sets currency to the new model's EC member.
     */
    private void modelChange(Map<String, Object> f7KeyMap) {
        propertyChangedModelUse(dimKeys);
        //清理F7缓存
        f7KeyMap.clear();
        //刷新单据本位币
        refreshCurrency();
    }

    /**
     * Looks up the currency member numbered as CurrencyEnum.EC within the picked model; if there
     * is no model or no such member, the currency value is left unchanged.
     */
    private void refreshCurrency() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", model.getLong("id"));
        QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
        DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree","id",new QFilter[]{modelFilter,currencyFilter});
        if(currencyDy != null){
            this.getModel().setValue("currency",currencyDy.getLong("id"));
        }
    }

    /**
     * Dispatches toolbar clicks by item key; unknown keys do nothing beyond the base class
     * handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_membermap":
                actionMemberMapping();
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_export":
                actionExport();
                break;
            case "btn_view": {
                // i is local to this click, so each click writes operation logs for the selected
                // rows.
                int i = 0;
                if (i == 0) {
                    Map<String, ArrayList<Object>> map = null;
                    try {
                        // Values are lists in the order org number, org name, scheme number,
                        // scheme name, so orgName receives the org number and number receives the
                        // org name; the message takes them in that order.
                        map = getlogMessageMap();
                        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            ArrayList<Object> value = iterator.next().getValue();
                            String orgName=(String)value.get(0);
                            String number=(String)value.get(1);
                            String schemeNumber=(String)value.get(2);
                            String schemeName=(String)value.get(3);
                            OperationLogUtil.writeOperationLog(getView(), ResManager
                                            .loadKDString("采集日志", "ISSchemeCollectLogPlugin_1", "fi-bcm-formplugin", new Object[0]),
                                    String.format(
                                            ResManager.loadKDString("%1$s %2$s %3$s %4$s,采集日志成功", "ISSchemeCollectLogPlugin_2",
                                                    "fi-bcm-formplugin", new Object[0]), orgName,number,schemeNumber,schemeName),
                                    getModelId());
                            i++;
                        }

                    } catch (Exception e) {
                       logger.error(e);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A delete operation log is written only when the operation's source is a Delete and its
     * validation succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (e.getSource() instanceof Delete && isSuccess) {
            writeLog(ResManager.loadKDString("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("删除成功", "RptAdjustdListPlugin_54", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Year and period are required because getParentMap reads both ids to pick template versions;
     * at least one selected row is required to have logs to parse.
     */
    private void actionMemberMapping() {
        if (getModel().getValue("year") == null || getModel().getValue("period") == null) {
            getView().showMessage(ResManager
                    .LoadKDString(ResManager.loadKDString("请选择财年期间。", "ISSchemeCollectLogPlugin_3", "fi-bcm-formplugin", new Object[0]), "ISSchemeCollectLogPlugin_3"));
            return;
        }
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (selectRows == null || selectRows.size() == 0) {
            getView().showMessage(ResManager
                    .LoadKDString(ResManager.loadKDString("请选择数据行。", "ISSchemeCollectLogPlugin_4", "fi-bcm-formplugin", new Object[0]), "ISSchemeCollectLogPlugin_4"));
            return;
        }
        List<Long>ids=new ArrayList<>(10);
        // Primary keys are cast to Long, so the log entity is expected to use Long ids.
        selectRows.forEach(row->ids.add((Long) row.getPrimaryKeyValue()));
        List<Map<String, String>> reportList = getReportList(ids);
        doShowReport(reportList);
    }

    /**
     * Loads the selected logs and keeps only those whose error text contains the localized
     * unmapped-member marker. For each, it parses the JSON array that starts at the first '[' in
     * the text. The HashSet merges entries that are equal across logs, and filterExistMap then
     * drops entries already mapped.
     */
    private List<Map<String, String>> getReportList(List<Long>ids){
        Set<Map<String, String>> reportSet = new HashSet<>();
        DynamicObject[] logDyn= BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_isschemecollectlog"));
        for (DynamicObject dc:logDyn){
            if(dc.getString("error").contains(ResManager.loadKDString("存在未映射成员：reportList:","ISSchemeCollectLogPlugin_5", "fi-bcm-formplugin",new Object[0]))){
                // Parsing starts at the first '[' anywhere in the error text, so the text before
                // the array must contain no such character.
                int startInx = dc.getString("error").indexOf("[");
                String str = dc.getString("error").substring(startInx);
                List<Map<String, String>> report = (List<Map<String, String>>) JSONArray.parse(str);
                reportSet.addAll(report);
            }
        }
        filterExistMap(reportSet);
        return Lists.newArrayList(reportSet);

    }
    /**
     * 过滤掉已经存在的映射
     */
    private void filterExistMap(Set<Map<String, String>> reportSet){
        // Gathers the distinct dimension numbers, names and template numbers so that
        // bcm_easmembermap is queried once with IN on each. The query can return rows that combine
        // these values loosely, so the exact per-entry match is done in the loop below.
        Set<String> dimnumber=new HashSet<>(16);
        Set<String> easname=new HashSet<>(16);
        Set<String> tempnumbers=new HashSet<>(16);
        for(Map<String, String> map:reportSet){
            dimnumber.add(map.get("dimnumer"));
            easname.add(map.get("easname"));
            tempnumbers.add(map.get("tempnumber"));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, this.getModelId());
        qfBuilder.add("dimensionnumber",QCP.in,dimnumber);
        qfBuilder.add("easname",QCP.in,easname);
        qfBuilder.add("tmpnumber",QCP.in,tempnumbers);
        DynamicObjectCollection col1 = QueryServiceHelper.query("bcm_easmembermap", "easname,dimensionnumber,membernumber,tmpnumber,parentnumber", qfBuilder.toArray());
        // Only warns about mappings whose member has left the model; the filtering below continues
        // either way.
        checkMemberIsExist(col1);
        Set<String> currentKey=new HashSet<>(16);//维护已有集合中各字段的合并值，用于判断新集合中的合并之是否集合有来自多个模板的同名科目
        //获取模板浮动区域中各维度的父成员
        Map<String, Map<String,String>> parentMap = getParentMap(tempnumbers);
       // An explicit iterator is used so that entries can be removed from the set while walking
       // it.
       Iterator<Map<String, String>> iterator = reportSet.iterator();
       while (iterator.hasNext()){
            Map<String, String> m = iterator.next();
            boolean exist ;
           String key;
            // Intercompany and my-company entries match an existing mapping by name and dimension
            // alone, and their key ignores the template. The same name reported from two templates
            // therefore collapses to one entry.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(m.get("dimnumer")) || DimTypesEnum.MYCOMPANY.getNumber().equals(m.get("dimnumer"))) {
                exist = col1.stream().anyMatch(dyn -> dyn.getString("easname").equals(m.get("easname")) && dyn.getString("dimensionnumber").equals(m.get("dimnumer")));
                key = m.get("easname").concat(m.get("dimnumer"));
            } else {
                // Any other dimension needs the template's float area in parentMap. A missing area
                // throws and stops the whole mapping action, telling the user to collect again.
                if(parentMap.get(m.get("tempnumber")+m.get("floatarea"))==null){
                    throw new KDBizException(String.format(ResManager.loadKDString("所选日志中模板%1$s包含不匹配的浮动区域%2$s，建议重新采集。", "ISSchemeCollectLogPlugin_6", "fi-bcm-formplugin", new Object[0]), m.get("tempnumber"),m.get("floatarea")));
                }
                String parentnumber = parentMap.get(m.get("tempnumber") + m.get("floatarea")).get(m.get("dimnumer"));
                // A mapping with an empty parent number matches any area parent. A mapping with a
                // parent number matches only a non-empty, equal area parent. Example: mapping
                // parent "" matches area parent "P1"; mapping parent "P2" does not.
                exist = col1.stream().anyMatch(dyn -> dyn.getString("easname").equals(m.get("easname"))
                    && dyn.getString("dimensionnumber").equals(m.get("dimnumer"))
                    && dyn.getString("tmpnumber").equals(m.get("tempnumber"))
                    && (StringUtil.isEmptyString(dyn.getString("parentnumber")) || !StringUtil.isEmptyString(parentnumber) && dyn.getString("parentnumber").equals(parentnumber)));
                key = m.get("easname").concat(m.get("dimnumer")).concat(m.get("tempnumber")).concat(parentnumber);
            }
           // An entry is dropped if it is already mapped or its key was already seen. The key is
           // recorded in both cases, so only the first occurrence in set iteration order survives,
           // and HashSet gives no fixed order.
           if(exist || currentKey.contains(key)){
                iterator.remove();
            }
            currentKey.add(key);
        }
    }
    /**
     * 校验映射中的成员是否仍存在于模型中
     */
    private void checkMemberIsExist(DynamicObjectCollection col1) {
        // Collects, per dimension number, the mapped member numbers that MemberReader no longer
        // finds in the model; the model number needed by that check is loaded once.
        Map<String, Set<String>> members=new HashMap<>(16);//维度为k,不存在的成员为v
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "number");
        col1.forEach(c->{//循环查询属于该模型的映射数据
            if (!MemberReader.isExistMember(model.getString("number"), c.getString("dimensionnumber"), c.getString("membernumber"))) {//若不在，拿到相关成员
                members.putIfAbsent(c.getString("dimensionnumber"),new HashSet<>(16));
                members.get(c.getString("dimensionnumber")).add(c.getString("membernumber"));
            }
        });
        // The missing members are shown as a JSON tip with 30000 as the duration argument; the
        // method returns nothing, and callers go on regardless.
        if(members.size()>0){
            getView().showTipNotification(String.format(ResManager.loadKDString("映射中下列成员不存在，请删除对应成员映射重新采集：%s", "ISSchemeCollectLogPlugin_13", "fi-bcm-formplugin",new Object[0]),JSON.toJSONString(members)),30000);
        }
    }

    /**
     * 获取模板对应的父成员映射
     */
    private Map<String,Map<String, String>> getParentMap(Set<String> tempnumbers){
        // Builds a map from template number concatenated with a float range string to a map of
        // dimension number to parent member number. Template versions are chosen for the picked
        // year and period. Non-dynamic reports, non-float positions and non-floated lines are
        // skipped, and a line without memberAddOf maps to "".
        Map<String,Map<String,String>> parentMap = new HashMap<>();
        Long modelId = getModelId();
        Long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
        Long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
        // 获取需要加载的模板
        QFBuilder qfb = new QFBuilder("model", "=", modelId);
        qfb.add("number", "in", tempnumbers);
        // Templates are matched by number within the model, then getRightTplIdByVersioned returns
        // the ids of the versions that apply to the chosen year and period.
        Collection<DynamicObject> dyncol = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id,number,versionnumber", qfb.toArray()).values();
        Set<Long> ids= new HashSet<>();
        dyncol.forEach(dyn->ids.add(dyn.getLong("id")));
        Collection<Long> tmplids = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, ids).values();
        List<TemplateModel> models = new ArrayList<>();
        //获取所有模板
        tmplids.forEach(e->models.add(TemplateServiceHelper.getTemplateModelById(e)));

        for (TemplateModel model : models) {
            String tmplNumber = model.getNumber();
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            if (!DynamicUtils.isDynamicReport(spread)) {
                continue;
            }
            boolean isDirectHoriz = DynamicUtils.isDirectHoriz(spread);
            for (Object positionObj : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(),
                    isDirectHoriz)) {
                PositionInfo p = (PositionInfo) positionObj;
                if (!p.isFloatPosition()) {
                    continue;
                }
                for (Object basePointObj : FloatLogicImpl.sortBasePoint(p.getBasePoints())) {
                    BasePointInfo basePoint = (BasePointInfo) basePointObj;
                    String dynaRange= basePoint.getDynaRange();
                    Map<String,String> dimMap=new HashMap<>();
                    for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                        if (!line.isFloated()) {
                            continue;
                        }
                        dimMap.put(line.getDimension().getNumber(),line.getMemberAddOf()==null?"":line.getMemberAddOf().getNumber());
                    }
                    // The key is plain concatenation, e.g. template "T01" with range "R1" gives
                    // "T01R1"; a later base point with the same key replaces the earlier one.
                    parentMap.put(tmplNumber+dynaRange,dimMap);
                }
            }
        }
        return parentMap;
    }


    /**
     * Shows a message when nothing is left to map. Otherwise it opens bcm_easmapsetting from the
     * parent view in edit status, targeting the sub-main tab with the remaining entries, year,
     * period and model id. The page id is derived from the main view's page id, so there is one
     * such page id per main page.
     */
    private void doShowReport(List<Map<String, String>> reportList) {
        if (CollectionUtils.isEmpty(reportList)) {
            this.getView().showMessage(ResManager
                    .LoadKDString(ResManager.loadKDString("选择的数据行不存在未映射成员。", "ISSchemeCollectLogPlugin_7", "fi-bcm-formplugin", new Object[0]), "ISSchemeCollectLogPlugin_6"));
            return;
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView appPageView = this.getView().getParentView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_easmapsetting");
        parameter.setCustomParam("easmsg", reportList);
        parameter.setCustomParam("year", ((DynamicObject) getModel().getValue("year")).getLong("id"));
        parameter.setCustomParam("period", ((DynamicObject) getModel().getValue("period")).getLong("id"));
        parameter.setCustomParam("modelid", ((DynamicObject) getModel().getValue("model")).getString("id"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.EDIT);
        String pageId = "easmapsetting" + mainPageView.getPageId();
        parameter.setPageId(pageId);
        appPageView.showForm(parameter);
        // The form was requested on the parent view, so its pending actions are sent from this
        // view to reach the client.
        this.getView().sendFormAction(appPageView);
    }

    /**
     * Checks model, scenario, year, period and currency in that order and stops at the first
     * missing one. showMsg controls the tip, and a missing currency fails without any tip.
     */
    private boolean checkParams(boolean showMsg) {
        Object model = getModel().getValue("model");
        Object scene = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object currency = getModel().getValue("currency");
        if (model == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入体系", "ISSchemeCollectLogPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (scene == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入情景", "ISSchemeCollectLogPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (year == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入财年", "ISSchemeCollectLogPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (period == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入期间", "ISSchemeCollectLogPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (currency == null) {
            return false;
        }
        return true;
    }

    /**
     * Loads the selected rows in full and maps each primary key as a string to its org and scheme
     * number and name, in the order the view button reads them.
     */
    private Map<String, ArrayList<Object>> getlogMessageMap() {
        List<Object> selectIdList = new ArrayList<>(10);
        BillList billlistap = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        Map<String, ArrayList<Object>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<>(10);
            list.add(dynamicObject.getString("org.number"));
            list.add(dynamicObject.getString("org.name"));
            list.add(dynamicObject.getString("scheme.number"));
            list.add(dynamicObject.getString("scheme.name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

    /**
     * Removes the execution record id so that setFilter stops pinning the list to one log, then
     * clears the selection and reloads the list newest first.
     */
    private void refreshBillList() {
        this.getView().getFormShowParameter().getCustomParams().remove("exeId");
        BillList billList = this.getView().getControl(ctl_billlistap);
        billList.clearSelection();
        billList.setOrderBy("collecttime desc");
        billList.refresh();
    }


    /**
     * 过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Rebuilds the list query on each load from the picked dimensions, model and org
        // permissions; an execution record id overrides all of these.
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        //传入执行记录时只显示对应的最新日志
        Object exeIdObj = this.getView().getFormShowParameter().getCustomParams().get("exeId");
        // With an execution record id, every other filter is discarded and only that record's
        // newest log is shown. If the record has no log, the normal filters below apply.
        if (exeIdObj != null) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_isschemecollectlog", "id",
                    new QFilter[]{new QFilter("executerec", "=", Long.valueOf(exeIdObj.toString()))}, "collecttime desc", 1);
            if (query.size() > 0) {
                filterList.clear();
                filterList.add(new QFilter("id", "=", query.get(0).getLong("id")));
                return;
            }
        }
        //系统级过滤
        QFilter dimFilter = getDimsQilter();
        filterList.add(dimFilter);
        Long modelId = getModelId();
        // A model id of 0 is treated like no model, so neither the model nor the org permission
        // filter is added.
        if (modelId != null && modelId != 0) {
            filterList.add(new QFilter("model", "=", modelId));

            //成员过滤
            QFilter orgMeberFilter = getNoPermMemberFilter(modelId);
            if (orgMeberFilter != null) {
                filterList.add(orgMeberFilter);
            }
        }
        // Until model, scenario, year, period and currency are all set, the condition 1 = 0 makes
        // the list empty, without showing tips.
        if (!checkParams(false)) {
            filterList.add(new QFilter("1", QCP.equals, 0));
        }
    }

    /**
     * 按所选维度过滤日志
     */
    private QFilter getDimsQilter() {
        // Starts from 1 = 1 so that conditions can be and-ed on one filter. Without a model, 1 = 0
        // is returned at once. Otherwise it adds the model, then scheme, fiscal year (field fy),
        // period and currency when picked, and finally excludes schemes the user has no permission
        // for.
        QFilter filter = new QFilter("1", QCP.equals, 1);

        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        String currencyId = UserSelectUtil.getF7SelectId(this.getView(), "currency");
        String schemeId = UserSelectUtil.getF7SelectId(this.getView(), "scheme");

        if (StringUtils.isEmpty(modelId)) {
            filter.and(new QFilter("1", QCP.equals, 0));
            return filter;
        }
        filter.and(new QFilter("model", QCP.equals, LongUtil.toLong(modelId)));

        if (!StringUtils.isEmpty(schemeId)) {
            filter.and(new QFilter("scheme", QCP.equals, LongUtil.toLong(schemeId)));
        }
        if (!StringUtils.isEmpty(scenarioId)) {
        }
        if (!StringUtils.isEmpty(yearId)) {
            filter.and(new QFilter("fy", QCP.equals, LongUtil.toLong(yearId)));
        }

        if (!StringUtils.isEmpty(periodId)) {
            filter.and(new QFilter("period", QCP.equals, LongUtil.toLong(periodId)));
        }
        if (!StringUtils.isEmpty(currencyId)) {
            filter.and(new QFilter("currency", QCP.equals, LongUtil.toLong(currencyId)));
        }

        //方案
        filter.and("scheme", QCP.not_in,DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
        return filter;
    }

    /**
     * 用户对模型无全部权限时，按组织成员权限过滤
     */
    private QFilter getNoPermMemberFilter(Long modelId) {

        // Models in the user's limited model list get no org filter (null). Other models get a
        // read-or-write permission filter on the entity dimension's members applied to the org
        // field.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        QFilter filter = null;
        if (!modelIds.contains(modelId)) {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
            filter = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId,
                    "bcm_entitymembertree", "org");
        }
        return filter;
    }

    /**
     * 非特定应用时隐藏批次、步骤和检查状态列
     */
    private void controlSetEnable() {
        // When isHwApp is false, the batch, step and check state columns are hidden.
        if(!ConfigServiceHelper.isHwApp())
            this.getView().setVisible(false, new String[]{"batch", "step", "checkstate"});
    }

    /**
     * Validates the picks with tips, then sends the export URL to the client; the export operation
     * log is written only when a URL came back.
     */
    private void actionExport() {
        if (!checkParams(true)) {
            return;
        }
        String url = handleExportData();
        if (StringUtils.isNotEmpty(url)) {
            getClientViewProxy().addAction(DOWNLOAD, url);
            writeLog(ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("导出成功", "RptAdjustdListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 取要导出的数据并导出，返回下载链接
     *
     * @return  String
     */
    private String handleExportData() {
        // The query filter comes from getDimsQilter alone, and an empty result throws a business
        // exception that the user sees. Header captions and data cells are matched by position
        // only: data follows the select field order, without clearconfig, preschemename and
        // preschemeversion. The list's visible columns must therefore keep that same order for
        // captions to line up.
        boolean isHwApp = ConfigServiceHelper.isHwApp();
        String selectFields = getSelectProperties(isHwApp);
        //只导出过滤后的数据
        QFilter qFilter = getDimsQilter();
        DynamicObjectCollection toExportData = QueryServiceHelper.query("bcm_isschemecollectlog", selectFields, new QFilter[]{qFilter});
        if (toExportData == null || toExportData.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据。", "ISSchemeCollectLogPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
        //历史数据兼容处理，方案名称为空时取记录中保存的原方案名称及版本
        handToExportData(toExportData);
        //内存中最多保留100行
        try (SXSSFWorkbook workBook = new SXSSFWorkbook(100)) {
            //数据单元格样式
            CellStyle style = workBook.createCellStyle();
            DataFormat dataFormat = workBook.createDataFormat();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            //表数据按文本存储，如数字为000001，保留前面为0的数字
            style.setDataFormat(dataFormat.getFormat("@"));

            //表头标题样式
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            short defaultColor = 0;
            headerStyle.setFillForegroundColor(defaultColor);
            headerStyle.setBottomBorderColor(defaultColor);
            headerStyle.setLocked(true);

            //创建表
            SXSSFSheet sheet = workBook.createSheet();
            List<String> headerList = getColNames(isHwApp);
            int rowNum = 0;
            //创建表头
            SXSSFRow headerRow1 = sheet.createRow(rowNum);
            for (int i = 0; i < headerList.size(); i++) {
                SXSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;
            //数据主体
            String[] split = selectFields.split(",");
            headerList.clear();
            Collections.addAll(headerList, split);
            headerList.removeAll(Lists.newArrayList("clearconfig", "preschemename", "preschemeversion"));
            // The query has no order, so rows are sorted here newest first by collecttime.
            Collections.sort(toExportData,((p1, p2) -> (p2.getDate("collecttime").compareTo(p1.getDate("collecttime")))));
            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    row.add(rowData.get(headerList.get(i)));
                }
                SXSSFRow xssfRow = sheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    SXSSFCell cell = xssfRow.createCell(j);
                    Object obj = row.get(j);
                    // Null or empty values leave the cell blank but still styled as text.
                    if (obj != null && !StringUtils.isEmpty(obj.toString())) {
                        if ("checkstate".equals(headerList.get(j))) {
                            // Stored state codes are replaced with enum display names, and unknown
                            // codes keep their raw value.
                            CheckStatusEnum anEnum = CheckStatusEnum.getEnum(Integer.valueOf(obj.toString()));
                            if (anEnum != null) {
                                obj = anEnum.getName();
                            }
                        } else if ("collectorstate".equals(headerList.get(j))) {
                            CollectStatusEnum collectStatusEnum = CollectStatusEnum.getEnum(Integer.valueOf(obj.toString()));
                            if (collectStatusEnum != null) {
                                obj = collectStatusEnum.getName();
                            }
                        } else if ("step".equals(headerList.get(j))) {
                            ExecuteOperationEnum anEnum = ExecuteOperationEnum.getEnum(obj.toString());
                            if (anEnum != null) {
                                obj = anEnum.getName();
                            }
                        }else if ("scheme.versionnumber".equals(headerList.get(j))) {
                            // Versions get a "V" prefix, e.g. 3 is written as "V3".
                            obj="V"+obj;
                        }
                        // Cell text is cut to 500 characters, e.g. a 1200-character error keeps
                        // its first 500.
                        cell.setCellValue(obj.toString() != null && obj.toString().length() > 500 ? obj.toString().substring(0, 500) : obj.toString());
                    }
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            // The workbook is written out under the localized title, and the resulting download
            // URL is returned.
            return ImportAndExportUtil.writeFile(workBook, ResManager
                    .loadKDString("采集日志", "ISSchemeCollectLogPlugin_1", "fi-bcm-formplugin", new Object[0]));

        } catch (IOException ex) {
            // I/O failures are wrapped in a system-error platform exception.
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * 历史数据兼容处理，方案名称为空时取记录中保存的原方案名称及版本
     */
    private void handToExportData(DynamicObjectCollection toExportData) {
        // Rows whose linked scheme name is null take the scheme name and version saved on the log.
        // The saved fields are then nulled, but they are dropped from the export columns anyway.
        for (DynamicObject dynamicObject: toExportData){
            Object schemeName = dynamicObject.get("scheme.name");
            if(schemeName==null){
                dynamicObject.set("scheme.name", dynamicObject.get("preschemename"));
                dynamicObject.set("preschemename", null);
                dynamicObject.set("scheme.versionnumber", dynamicObject.get("preschemeversion"));
                dynamicObject.set("preschemeversion", null);

            }
        }
    }

    /**
     * 获取需要查询的列
     *
     * @return String
     */
    private String getSelectProperties(boolean isHwApp) {
        // Field order here sets the exported column order, and batch is included, after
        // collecttime, only when isHwApp is true.
        if (isHwApp)
            return "org.number,org.name,step,collectorstate,error,spend,collector.name,collecttime,batch,scheme.name,scheme.versionnumber,clearconfig,preschemename,preschemeversion";
        else
            return "org.number,org.name,step,collectorstate,error,spend,collector.name,collecttime,scheme.name,scheme.versionnumber,clearconfig,preschemename,preschemeversion";

    }

    /**
     * 获取导出列表的头
     *
     * @return List<String>
     */
    private List<String> getColNames(boolean isHwApp) {
        // Takes the captions of the list's visible columns in the current locale, skipping ignored
        // keys and, when isHwApp is false, the batch column.
        List<String> colNames = new ArrayList<String>(10);
        BillList billList = getControl(ctl_billlistap);
        List<IListColumn> listFields = billList.getShowListColumns();
        //不需要导出的列，控件标识标注到此集合，如新增列需隐藏导出，也请标注到此集合中。
        Set<String> ignoreSet = new HashSet<String>();
        ignoreSet.add("checkstate");
        ignoreSet.add("clearconfig");
        //导入维度成员
        ignoreSet.add("impmodedimmem");
        //去除映射方案
        ignoreSet.add("preschemenumber");
        ignoreSet.add("preschemename");
        ignoreSet.add("preschemeversion");
        for (IListColumn listField : listFields) {
            if (!isHwApp && listField.getListFieldKey().equals("batch"))
                continue;
            //此列不需要导出，跳过
            if (ignoreSet.contains(listField.getListFieldKey())) {
                continue;
            }
            colNames.add(listField.getCaption().getLocaleValue());
        }
        return colNames;

    }

    /**
     * 方案名称和版本为空时显示原方案信息，错误信息截断显示
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // For scheme name and version cells whose value is null, the value saved on the log row is
        // shown. Error cells longer than 20 characters become their first 19 characters plus
        // "...", e.g. 25 characters show 19 plus "..."; a null error shows a single space.
        String key=((ColumnDesc) e.getSource()).getKey();
        if ("scheme.name".equals(key)) {
            setSchemeAttr(e,"preschemename");
        } else if ("scheme.versionnumber".equals(key)) {
            setSchemeAttr(e,"preschemeversion");
        }else if ("error".equals(key)) {
            Object formatValue = e.getFormatValue();
            String error = formatValue == null ? " " :formatValue.toString();
            e.setFormatValue((error.length() > 20)?(error.substring(0,19)+"..."):error);
        }

    }

    /**
     * Fills the cell only when it has no value, so a live scheme name or version always wins over
     * the saved one.
     */
    private void setSchemeAttr(PackageDataEvent e, String type) {
        if (e.getFormatValue() != null) return;
        e.setFormatValue(e.getRowData().getString(type));
    }


}
