/*
 * Drives a list form over the "di_isschemecollectlog" records, filtered by the model, scenario,
 * year, period, currency and scheme chosen in single-member pickers. When the form is created, the
 * pickers are filled from the parent form's custom parameters, or through refreshBillByUserSelect
 * when no model id parameter is passed. Each picker change refreshes the bill list, and its
 * setFilter hook rebuilds the query from the current picks plus an entity permission filter.
 * Toolbar buttons refresh the list, export rows to an Excel download, or delete selected rows
 * after an existence check and a Yes/No confirm handled in confirmCallBack.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCollectLogPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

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

public class DISchemeCollectLogPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeCollectLogPlugin.class);
    private static final String CTL_BILLLISTAP = "billlistap";
    private static int i = 0;
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Page cache key under which afterCreateNewData stores, as JSON, a map from dimension key to
     * selected picker id; propertyChanged reads it back on every change.
     */
    private static final String f7CACHEKEY = "f7Cache";
    /**
     * The four dimension fields handled alike: initialize sets them up as leaf-only single-member
     * pickers, and afterCreateNewData collects their ids. In propertyChanged, all except scenario
     * reach propertyChangedUse only when the new value is non-null.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Each dimension key is mapped to the LEAF picker type before initSingleMemberF7 sets up
        // the pickers from the filled map.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The scheme picker gets a before-select listener so beforeF7Select can narrow its list,
        // and list hyperlinks are routed to hyperLinkClick.
        BasedataEdit schemeF7 = this.getControl("scheme");
        schemeF7.addBeforeF7SelectListener(this);
        BillList billList = this.getControl(CTL_BILLLISTAP);
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> f7KeyMap = new HashMap<>();
        // The "KEY_MODEL_ID" cache entry is only written from the show parameter further down.
        // Unless an earlier step set it, this loop is skipped and an empty map is stored, so the
        // later read in propertyChanged still finds valid JSON.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (!StringUtils.isEmpty(modelId)) {
            for (String key : dimKeys) {
                String f7id = UserSelectUtil.getF7SelectId(getView(), key);
                if (!StringUtils.isEmpty(f7id)) {
                    f7KeyMap.put(key, f7id);
                }
            }
        }
        getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
        // With a model id passed by the parent, the id is cached and the pickers are filled from
        // the other custom parameters below. Without one, the dimension fields go through
        // refreshBillByUserSelect instead.
        String modelid = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (!StringUtils.isEmpty(modelid)) {
            getPageCache().put("KEY_MODEL_ID", modelid);
        } else {
            refreshBillByUserSelect(dimKeys, false);
        }
        // Without a cached model id, neither the parent's picker values nor its org and scheme
        // filters are applied.
        if (!isExitModel()) {
            return;
        }
        // The pickers are filled from the parent parameters before the org and scheme restriction
        // is put on the list.
        initF7FromParent();
        setOrgTemFilter();
    }

    /**
     * 单据体体系过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        String modelid = UserSelectUtil.getF7SelectId(getView(), "model");
        // The scheme picker only offers schemes of the selected model whose source number starts
        // with "DI". The list is limited to the ids found by this query.
        if (key.equals("scheme") && !StringUtils.isEmpty(modelid)) {
            QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelid));
            QFilter filterDi = new QFilter("issrc.number", "like", "DI%");
            QFilter[] filters = {filter, filterDi};
            String selectFields = "id, name, number,templatecatalog,versionnumber,issrc.number";
            List<Long> result = new ArrayList<>(10);
            DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
            // Both branches collect the ids of the queried schemes into result. This branch runs
            // only when scenario, year and period are all picked.
            if (getModel().getValue("scenario") != null && getModel().getValue("year") != null && getModel().getValue("period") != null) {
                List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
                schemeEntityNew.forEach(schemeDyn -> schemeIds.add(schemeDyn.getLong("id")));
                String scenariops = ((DynamicObject) getModel().getValue("scenario")).getString("number");
                String yearid = ((DynamicObject) getModel().getValue("year")).getString("number");
                String period = ((DynamicObject) getModel().getValue("period")).getString("number");
                schemeEntityNew.forEach(scheme -> {
                    if (schemeIds.contains(scheme.getLong("id"))) {
                        result.add(scheme.getLong("id"));
                    }
                });
            } else {
                schemeEntityNew.forEach(scheme -> result.add(scheme.getLong("id")));
            }
            QFilter f7filter = new QFilter("id", "in", result);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(f7filter), null));
        }
    }

    /**
     * Returns true only when the page cache holds a non-empty model id, which afterCreateNewData
     * writes when the parent passes one.
     */
    public boolean isExitModel() {
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        // Cancelling stops the list's default action for a clicked link. The error detail dialog
        // is opened from hyperLinkClick instead.
        e.setCancel(true);
    }

    /**
     * 从父界面带入页面参数到查询界面
     */
    private void initF7FromParent() {
        if (StringUtils.isEmpty((CharSequence) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            return;
        }
        // The model id parameter must be a numeric string, since Long.parseLong throws
        // NumberFormatException otherwise.
        long modelId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // Dimension ids are looked up under the DimTypesEnum numbers. A missing key yields null,
        // and setValue then clears that field.
        Object yearId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.YEAR.getNumber());
        Object periodId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.PERIOD.getNumber());
        Object sceneId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.SCENARIO.getNumber());
        Object currencyId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.CURRENCY.getNumber());
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", sceneId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        getModel().setValue("currency", currencyId);
        //schem id
        Object schemeId = this.getView().getFormShowParameter().getCustomParams().get("scheme");
        // A null or empty scheme value is skipped and not set as the scheme.
        if (schemeId != null && !"".equals(schemeId)) {
            getModel().setValue("scheme", schemeId);
        }

    }

    /**
     * 设置组织、模版组织树过滤
     */

    private void setOrgTemFilter() {
        // A list filter is built only when both "orgNumbers" and "temNumbers" are present and
        // non-empty; these values are cast to fastjson arrays. For example, orgNumbers ["A","B"]
        // and temNumbers ["T1"] give org.number in (A,B) and scheme.number in (T1).
        Map<String, Object> tmap = this.getView().getFormShowParameter().getCustomParams();
        QFilter filter = null;
        if (!ObjectUtils.isEmpty(tmap.get("orgNumbers")) && !ObjectUtils.isEmpty(tmap.get("temNumbers"))) {
            JSONArray json = (JSONArray) tmap.get("orgNumbers");
            if (json.size() > 0) {
                filter = new QFilter("org.number", "in", json.toArray());
            }
            json = (JSONArray) tmap.get("temNumbers");
            if (json.size() > 0) {
                // The scheme condition is and-ed onto the org condition when one exists; otherwise
                // it becomes the whole filter.
                if (filter != null) {
                    filter.and(new QFilter("scheme.number", "in", json.toArray()));
                } else {
                    filter = new QFilter("scheme.number", "in", json.toArray());
                }
            }
        }
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // With no usable parameters, the list keeps whatever filter it already had.
        if (filter != null) {
            billList.setFilter(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The cached map is deserialized fresh on every change, so edits to it here do not reach
        // the page cache.
        Map<String, Object> f7KeyMap = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get(f7CACHEKEY), Map.class);
        if ("model".equals(key)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The scheme is cleared only when the model switches from one value to another, not
            // when it is first set or cleared. A scheme chosen for the old model would otherwise
            // stay selected.
            if (newValue != null && e.getChangeSet()[0].getOldValue() != null) {
                getModel().setValue("scheme", null);
            }
            modelChange(f7KeyMap);
        } else if ("scenario".equals(key)) {
            // Changing the scenario always clears the period first. The new scenario, which may be
            // null, is then handed to propertyChangedUse.
            getModel().setValue("period", null);
            propertyChangedUse(key, (DynamicObject) e.getChangeSet()[0].getNewValue(), false, false);
        } else if (dimKeys.contains(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                propertyChangedUse(key, (DynamicObject) e.getChangeSet()[0].getNewValue(), false, true);
            }
        }
        // Every property change, including fields not listed above such as scheme, refreshes the
        // list, which reruns setFilter with the new picks.
        refreshBillList();
    }

    /**
     * Resets the dimension pickers through propertyChangedModelUse, empties the passed map and
     * then defaults the currency for the new model.
     */
    private void modelChange(Map<String, Object> f7KeyMap) {
        propertyChangedModelUse(dimKeys);
        f7KeyMap.clear();
        refreshCurrency();
    }

    /**
     * Looks up, within the chosen model, the currency member whose number equals the
     * CurrencyEnum.EC number and selects it. Nothing changes when the model is cleared or no such
     * member exists.
     */
    private void refreshCurrency() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model == null) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", model.getLong("id"));
        QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
        DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{modelFilter, currencyFilter});
        if (currencyDy != null) {
            getModel().setValue("currency", currencyDy.getLong("id"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_export":
                actionExport();
                break;
            case BTN_DELETE:
                actionDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in this order: a selection exists, year and period are picked, and the rows still
     * exist. Only then is the Yes/No confirm shown; the deletion itself happens in
     * confirmCallBack.
     */
    private void actionDelete() {
        List<Long> ids = getSelectIds();
        if (ids == null || ids.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要删除的数据。", "DISchemeCollectLogPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (getModel().getValue("year") == null || getModel().getValue("period") == null) {
            this.getView().showMessage(ResManager.loadKDString("请选择财年期间。", "ISSchemeCollectLogPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (checkDeleteStatus(ids)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_DELETE, this);
            this.getView().showConfirm(ResManager.loadKDString("确定要删除选中数据吗？", "DISchemeCollectLogPlugin_2", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBackListener);
        } else {
            this.getView().showMessage(ResManager.loadKDString("数据库中不存在该数据，请刷新后重试。", "DISchemeCollectLogPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true when at least one of the given ids still exists, so a partly stale selection
     * still reaches the confirm.
     */
    private boolean checkDeleteStatus(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.exists("di_isschemecollectlog", qFilter.toArray());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes answer to the confirm tagged BTN_DELETE triggers the deletion; any other
        // dialog result is ignored.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && BTN_DELETE.equals(callBackId)) {
            deleteRecord();
        }
    }

    /**
     * Runs inside deleteRecord's transaction. The list refresh, the success notice and the
     * operation log follow the delete, so a failure in any of them rolls the delete back too.
     */
    private void deleteByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        DeleteServiceHelper.delete("di_isschemecollectlog", new QFilter[]{qFilter});
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataCollectLogPlugin_1", "fi-bcm-formplugin", new Object[0]));

        writeLog(ResManager.loadKDString("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("删除成功", "RptAdjustdListPlugin_54", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Row primary keys are cast to Long. With nothing selected, a message is shown and an
     * immutable empty list is returned.
     */
    private List<Long> getSelectIds() {
        BillList billList = this.getControl(CTL_BILLLISTAP);
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (selectRows == null || selectRows.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择数据行。", "ISSchemeCollectLogPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>(10);
        selectRows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        return ids;
    }

    /**
     * The selection is read again at confirm time, not taken from actionDelete. TX.required joins
     * or opens a transaction; any exception marks it for rollback and is rethrown as a
     * KDBizException that carries only the message.
     */
    private void deleteRecord() {
        //全过程提交
        try (TXHandle tx = TX.required()) {
            try {
                List<Long> ids = getSelectIds();
                deleteByIds(ids);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * Checks model, scenario, year and period in that order, and the first missing field stops the
     * check. When showMsg is true, only that field's tip is shown. Currency and scheme are
     * optional.
     */
    private boolean checkParams(boolean showMsg) {
        Object model = getModel().getValue("model");
        Object scene = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        if (model == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入体系", "ISSchemeCollectLogPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (scene == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入情景", "ISSchemeCollectLogPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (year == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入财年", "ISSchemeCollectLogPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        if (period == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入期间", "ISSchemeCollectLogPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }


    /**
     * The selection is cleared so a later export or delete does not act on rows picked before the
     * refresh. Rows are ordered newest collection time first, and refresh reruns setFilter.
     */
    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(CTL_BILLLISTAP);
        billList.clearSelection();
        billList.setOrderBy("collecttime desc");
        billList.refresh();

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        // The picker conditions are always added; without a model they reduce to 1=0.
        QFilter dimFilter = this.getDimsQilter();
        filterList.add(dimFilter);

        Long modelId = getModelId();
        if (modelId != null && modelId != 0) {
            filterList.add(new QFilter("model", "=", modelId));
            // Added only for models whose user limit list does not contain this model, as
            // getNoPermMemberFilter decides.
            QFilter orgMeberFilter = getNoPermMemberFilter(modelId);
            if (orgMeberFilter != null) {
                filterList.add(orgMeberFilter);
            }
        }
        // Any missing required picker empties the list through an always-false condition. For
        // example, model and scenario chosen but no year gives an empty list, even though the
        // dimension filter alone would match rows.
        if (!checkParams(false)) {
            filterList.add(new QFilter("1", "=", 0));
        }
    }


    /**
     * 根据维度选择组过滤
     *
     * @return QFilter 过滤对象
     */
    private QFilter getDimsQilter() {
        // Starts from the always-true 1=1 so every condition can be and-ed onto it. Without a
        // model, 1=0 makes the whole filter match nothing. Each non-empty picker id then adds an
        // equality on its field, and the year id is matched against the "fy" field.
        QFilter filter = new QFilter("1", "=", 1);
        //体系模型必填，其他的可用全过滤
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String currencyId = UserSelectUtil.getF7SelectId(getView(), "currency");

        String schemeId = UserSelectUtil.getF7SelectId(getView(), "scheme");

        if (StringUtils.isEmpty(modelId)) {
            filter.and(new QFilter("1", "=", 0));
            return filter;
        }
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        if (!StringUtils.isEmpty(schemeId)) {
            filter.and(new QFilter("scheme", "=", LongUtil.toLong(schemeId)));
        }
        if (!StringUtils.isEmpty(scenarioId)) {
            filter.and(new QFilter("scenario", "=", LongUtil.toLong(scenarioId)));
        }
        if (!StringUtils.isEmpty(yearId)) {
            filter.and(new QFilter("fy", "=", LongUtil.toLong(yearId)));
        }
        if (!StringUtils.isEmpty(periodId)) {
            filter.and(new QFilter("period", "=", LongUtil.toLong(periodId)));
        }
        if (!StringUtils.isEmpty(currencyId)) {
            filter.and(new QFilter("currency", "=", LongUtil.toLong(currencyId)));
        }
        return filter;
    }

    /**
     * Returns null, meaning no extra condition, when the model is in the set from
     * getLimitedModelListByUser. Otherwise it finds the model's entity dimension and builds a
     * read-or-write permission filter on "org" against "bcm_entitymembertree".
     */
    private QFilter getNoPermMemberFilter(Long modelId) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        QFilter filter = null;
        if (!modelIds.contains(modelId)) {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
            filter = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, "bcm_entitymembertree", "org");
        }
        return filter;
    }

    private void actionExport() {
        // Export needs model, scenario, year and period and shows a tip for the first missing one.
        // The download action and the log entry follow only when a file url comes back.
        if (!checkParams(true)) {
            return;
        }
        String url = handleExportData();
        if (StringUtils.isNotEmpty(url)) {
            getClientViewProxy().addAction("download", url);
            writeLog(ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("导出成功", "RptAdjustdListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private String handleExportData() {
        // The order of these fields fixes the order of the data columns. Header captions come
        // separately from the visible list columns in getColNames.
        String selectFields = "org.number,org.name,step,collectorstate,error,spend,collector.name,collecttime,scheme.name,importmode,currency.name,preschemename,schemeparam";
        // Export applies only the picker filter built here, narrowed to the selected ids when rows
        // are selected; otherwise every matching row is written.
        QFilter qFilter = this.getDimsQilter();
        ListSelectedRowCollection selectedRows = this.getBillListAp().getSelectedRows();
        if (!selectedRows.isEmpty()) {
            List<Long> ids = selectedRows.stream().map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            qFilter.and("id", "in", ids);
        }
        DynamicObjectCollection toExportData = QueryServiceHelper.query("di_isschemecollectlog", selectFields, new QFilter[]{qFilter});
        // An empty result stops the export with a business exception shown to the user.
        if (toExportData == null || toExportData.size() == 0)
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据。", "ISSchemeCollectLogPlugin_12", "fi-bcm-formplugin", new Object[0]));

        handToExportData(toExportData);

        // SXSSFWorkbook(100) keeps a window of 100 rows in memory and flushes older rows to
        // temporary storage, so large logs do not fill the heap. The try-with-resources block
        // closes the workbook.
        try (SXSSFWorkbook workBook = new SXSSFWorkbook(100)) {
            CellStyle style = workBook.createCellStyle();
            DataFormat dataFormat = workBook.createDataFormat();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            // The "@" format marks data cells as text, so codes and numbers are shown as written.
            style.setDataFormat(dataFormat.getFormat("@"));
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            short s = 0;
            headerStyle.setFillForegroundColor(s);
            headerStyle.setBottomBorderColor(s);
            headerStyle.setLocked(true);
            SXSSFSheet sheet = workBook.createSheet();
            List<String> headerList = this.getColNames();
            int rowNum = 0;
            // header
            SXSSFRow headerRow1 = sheet.createRow(rowNum);
            for (int i = 0; i < headerList.size(); i++) {
                SXSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;
            String[] split = selectFields.split(",");
            headerList.clear();
            // From here on, headerList holds field names instead of captions, so data cell j reads
            // the field at index j of selectFields.
            Collections.addAll(headerList, split);
            //collectime
            Collections.sort(toExportData, (p1, p2) -> {
                return p2.getDate("collecttime").compareTo(p1.getDate("collecttime"));
            });
            // data
            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    row.add(rowData.get(headerList.get(i)));
                }
                SXSSFRow xssfRow = sheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    SXSSFCell cell = xssfRow.createCell(j);
                    Object obj = row.get(j);
                    // Null or empty values leave the cell blank, but it still gets the text style.
                    // Known code fields are turned into readable names, and an unknown code keeps
                    // its raw value.
                    if (obj != null && !StringUtils.isEmpty(obj.toString())) {
                        if ("checkstate".equals(headerList.get(j))) {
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
                        } else if ("scheme.versionnumber".equals(headerList.get(j))) {
                            obj = "V" + obj;
                        } else if ("importmode".equals(headerList.get(j))) {
                            ISImpModeEnum isime = ISImpModeEnum.MERGEIMPORT;
                            String anEnum = ISImpModeEnum.getNameByCode(obj.toString());
                            if (anEnum != null) {
                                obj = anEnum;
                            }
                        }

                        // Long texts are cut to their first 500 characters; for example, a
                        // 620-character error message keeps only 500.
                        cell.setCellValue(obj.toString() != null && obj.toString().length() > 500 ? obj.toString().substring(0, 500) : obj.toString());
                    }
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            // writeFile is given the workbook and the localized "采集日志" caption and returns the
            // download url. An IOException is wrapped as a system-error KDException.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("采集日志", "ISSchemeCollectLogPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    private BillList getBillListAp() {
        return (BillList) this.getView().getControl(CTL_BILLLISTAP);
    }

    /**
     * Rows with no scheme name take the stored "preschemename" instead, which is then cleared so
     * the name appears only in the scheme column.
     */
    private void handToExportData(DynamicObjectCollection toExportData) {
        for (DynamicObject dynamicObject : toExportData) {
            Object schemeName = dynamicObject.get("scheme.name");
            if (schemeName == null) {
                dynamicObject.set("scheme.name", dynamicObject.get("preschemename"));
                dynamicObject.set("preschemename", null);
            }
        }
    }


    /**
     * Collects the captions of the visible list columns in display order, skipping "batch" and the
     * keys in the ignore set. The result becomes the export header row.
     */
    private List<String> getColNames() {
        ArrayList<String> colNames = new ArrayList<>(10);
        BillList billList = (BillList) this.getControl("billlistap");
        List<IListColumn> listFields = billList.getShowListColumns();
        Set<String> ignoreSet = new HashSet<>();
        ignoreSet.add("checkstate");
        ignoreSet.add("clearconfig");
        ignoreSet.add("impmodedimmem");
        ignoreSet.add("preschemenumber");
        ignoreSet.add("preschemename");
        ignoreSet.add("preschemeversion");


        for (IListColumn listField : listFields) {
            if (!listField.getListFieldKey().equals("batch") && !ignoreSet.contains(listField.getListFieldKey())) {
                colNames.add(listField.getCaption().getLocaleValue());
            }
        }
        return colNames;
    }

    /**
     * For the scheme name and version columns, a row without a linked value shows the stored
     * "preschemename" or "preschemeversion" instead.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        String key = ((ColumnDesc) e.getSource()).getKey();
        if ("scheme.name".equals(key)) {
            setSchemeAttr(e, "preschemename");
        } else if ("scheme.versionnumber".equals(key)) {
            setSchemeAttr(e, "preschemeversion");
        }
    }

    private void setSchemeAttr(PackageDataEvent e, String type) {
        // An existing formatted value is kept, so the stored fallback fills only empty cells.
        if (e.getFormatValue() != null) {
            return;
        }
        e.setFormatValue(e.getRowData().getString(type));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The focused row's primary key is passed as the "id" parameter to the modal
        // "di_collectlogeerrorinfo" form, which has this page as its parent.
        BillList list = this.getControl(CTL_BILLLISTAP);
        Object id = list.getFocusRowPkId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("di_collectlogeerrorinfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setCustomParam("id", id);
        this.getView().showForm(parameter);
    }
}
