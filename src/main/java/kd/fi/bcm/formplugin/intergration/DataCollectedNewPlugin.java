/*
 * Drives a data collection page that shows, for the chosen model, scenario, year and period, a
 * two-level tree grid: organization rows have pid 0, and template rows have the organization id as
 * their pid. A refresh builds CollectDataTreeNode trees from the permitted organizations and
 * templates. It fills execution status from bcm_datacollect, writes the rows, and stores the nodes
 * in the page cache in chunks of three. Later requests rebuild the nodes from that cache for row
 * clicks, expansion, resets and execution. Executing runs a chain of checks and caches the chosen
 * row indexes under "executecollect"; excuteCollect then reads them back and passes them to
 * DataCollectUtil.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectCheckUtils;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据采集页面
 * 
 */
public class DataCollectedNewPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {

    /**
     * Logger used when the cached row-index list cannot be read or written as JSON during
     * execution.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectedNewPlugin.class);

    // 树形分录名称
    private static final String treeentryentity = "treeentryentity";

    /**
     * Page-cache key under which getTemplateModels stores the serialized template id list. release
     * removes it, so the next refresh queries the template ids again.
     */
    private static final String key_templateModelSerial = "templateModelSerial";

    /**
     * Page-cache key for the serialized map of page dimension text, keyed
     * "templateNumber||orgNumber". cacheResult, cacheResultVirtual and closedCallBack write it,
     * and getTemplatePageDimDefaultMsgCache reads it.
     */
    private static final String key_templatePageDimMsgSerial = "templatePageDimMsgSerial";

    /**
     * Page-cache key for the serialized template dispense map. cacheResult writes it,
     * getTemplateDispenseMap reads it back, and release removes it.
     */
    private static final String key_templateDispenseMapSerial = "templateDipenseMapSerial";

    /**
     * Key prefix for the cached tree chunks. cacheResult appends a chunk index from 0 up to the
     * value stored under "billIndex", and getCollectDataBillFromCache reads the same range back.
     */
    private static final String key_collectDataTreeBillSerial = "collectDataTreeBillSerial";

    /**
     * Toolbar item key that opens the dimension mapping page through showDimMapping.
     */
    private static final String baritemap_dim_reflect = "baritemap_dim_reflect";

    private static final String only_weave = "1";

    /**
     * Per-request copy of the template id list. getTemplateModels fills it lazily, while the page
     * cache keeps the list between requests.
     */
    private List<Long> templateIds;

    /**
     * Page dimension text keyed "templateNumber||orgNumber". It is loaded lazily from the page
     * cache and written back after new entries are added.
     */
    private Map<String, String> templatePageDimDefaultMsgCache;

    /**
     * Lazily restored from the page cache by getTemplateDispenseMap and serialized again by
     * cacheResult.
     */
    private Map<String, Map<String, Boolean>> templateDipenseMap;

    /**
     * Page-cache key holding the model id as a string. afterCreateNewData sets it when the form is
     * opened with a non-zero "modelID" parameter, and several queries parse it back with LongUtil
     * or ConvertUtil.
     */
    private static String modelCacheKey = "KEY_MODEL_ID";

    // 当前模型维度
    private static final String model = "model";
    // 共有维度
    private static final String scenario = "scenario";
    private static final String year = "year";
    private static final String period = "period";

    /**
     * The three shared F7 dimensions. propertyChanged uses this set to tell a dimension change
     * from a model or plan change, and initialize uses it to register leaf-only F7 selection. It
     * is a HashSet, so the lists built from it have no fixed order.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period);

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Page-cache key that holds "leaf" or "merge". isShowMerge reads it to choose between leaf and
     * merge organizations and the matching template set.
     */
    private static final String ORGTYPE = "orgtype";

    // 筛选方案
    private static final String SCREENLIST = "screenlist";

    private String getOperationScreen() {
        // 筛选
        return ResManager.loadKDString("筛选", "DataCollectedNewPlugin_24", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationScreenDetails() {
        // 查询
        return ResManager.loadKDString("查询", "DataCollectedNewPlugin_25", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Picks the log operation name for a reset. The by-organization label is used when the reset
     * was done per organization, and the plain label is used for per-row resets.
     */
    private String getOperationReset(boolean isByOrg) {
        return isByOrg ? ResManager.loadKDString("按组织重置执行状态", "DataCollectedNewPlugin_18", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("重置执行状态", "DataCollectedNewPlugin_26", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        // 成功
        return ResManager.loadKDString("成功", "DataCollectedNewPlugin_27", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusFail() {
        // 失败
        return ResManager.loadKDString("失败", "DataCollectedNewPlugin_28", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Registers click, row and hyperlink listeners. It also limits the scenario, year and period
     * F7 pickers to leaf members through initSingleMemberF7, so only leaf members can be chosen.
     */
    @Override
    public void initialize() {
        super.initialize();
        addlistener();
        // 对F7弹出的页面进行数据权限控制
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);

        // 筛选方案没有在asMap里，单独注册F7监听
        BasedataEdit screenlist = this.getControl(SCREENLIST);
        // The screen plan field is not among the leaf-member F7s, so it needs its own listener.
        // That listener is what lets beforeF7Select add the plan permission filter.
        screenlist.addBeforeF7SelectListener(this);
    }

    /**
     * Wires the toolbar items and the tree grid. A single click and a double click on a row both
     * go to rowClick, and a hyperlink click opens the page dimension member setting for that row.
     */
    private void addlistener() {
        addClickListeners("executecollect", "pagedimmember", "btn_refresh");
        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        treeentry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick(evt);
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                rowClick(evt);
            }

        });
        treeentry.addCellClickListener(this);
        treeentry.addHyperClickListener(e -> {
            hyperclick(e);
        });
    }

    /**
     * Handles the three confirmation dialogs. "collect_comfirm" runs the execution using the rows
     * already cached by doExecuteCollect. "confirm_one" and "resetStatusByOrg" re-read the grid
     * selection, drop rows of unversioned organizations, and reset per row or per organization.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        TreeEntryGrid treeEntryGrid = this.getView().getControl("treeentryentity");
        // Reached after the user accepts the warning about templates without page dimension
        // members. The row indexes were stored under "executecollect" before the dialog opened, so
        // no selection is read here.
        if ("collect_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            excuteCollect();
            return;
        }
        if ("confirm_one".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            int[] getSelecRows = treeEntryGrid.getSelectRows();
            //该选项版本化校验
            String operate = ResManager.loadKDString("重置执行状态。", "DataCollectedNewPlugin_34", "fi-bcm-formplugin", new Object[0]);
            // In a versioned scenario, checkOrgVersion removes rows of organizations that are not
            // versioned and shows a tip naming them. If nothing is left, the reset stops.
            getSelecRows = checkOrgVersion(getSelecRows, operate);
            if (getSelecRows.length == 0) {
                return;
            }
            resetToUnexecuted(getSelecRows, false);
        } else if ("resetStatusByOrg".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            int[] selectRows = treeEntryGrid.getSelectRows();
            //该选项版本化校验
            String operate = ResManager.loadKDString("按组织重置执行状态。", "DataCollectedNewPlugin_35", "fi-bcm-formplugin", new Object[0]);
            selectRows = checkOrgVersion(selectRows, operate);
            if (selectRows.length == 0) {
                return;
            }
            resetToUnexecuted(selectRows, true);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose callback id is the given string. The by-organization id
     * warns that every record is reset, while any other id warns that only executing and ready
     * records are reset.
     */
    private void resetConfirm(String confirmCallBack) {
        String msg = "resetStatusByOrg".equals(confirmCallBack)
                // 确认将所有执行记录重置执行状态为未执行吗？
                ? ResManager.loadKDString("确认将所有执行记录重置执行状态为未执行吗？", "DataCollectedNewPlugin_39", "fi-bcm-formplugin", new Object[0])
                // 确认将执行中和准备执行状态的记录重置执行状态为未执行吗？
                : ResManager.loadKDString("确认将执行中和准备执行状态的记录重置执行状态为未执行吗？", "DataCollectedNewPlugin_0", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(confirmCallBack, this));
    }

    /**
     * Runs collection for the rows cached under "executecollect". Optional sort and recollect
     * flags come from the confirm form, and rows are filtered by report status. The remaining
     * organization and template pairs, with a query filter, go to
     * DataCollectUtil.easyBatchExecuteDC. Afterwards it writes one operation log entry per
     * template row, refreshes the grid and opens the progress dialog. With no cached flags, isSort
     * is false and isRecollect is true.
     */
    public void excuteCollect() {
        List<Integer> selecRows = new ArrayList<>(16);
        boolean isSort = false;
        boolean isRecollect = true;
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        // "reData" is stored by closedCallBack when the order confirm form returns OK. It is
        // removed once read, so a later execution without that form falls back to the defaults.
        if (getPageCache().get("reData") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> reData = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("reData"), Map.class);
            isSort = (boolean) reData.get("isSort");
            isRecollect = (boolean) reData.get("isRecollect");
            getPageCache().remove("reData");
        }
        try {
            // If the cached JSON cannot be cast, the error is logged and selecRows keeps its last
            // value: the empty list, or the cast list when checkSelect failed.
            selecRows = (List<Integer>) JSONUtils.cast(getPageCache().get("executecollect"), List.class);
            if (isSort) {
                // With ordering on, checkSelect widens the selection to include templates ordered
                // before the chosen ones. When not recollecting, it records the pairs the user
                // really picked in realSelectRow.
                selecRows = checkSelect(selecRows, realSelectRow, isRecollect);
            }
        } catch (Exception e) {
            log.error("io error", e);
        }
        // Drops rows whose report is in status C or D, and in some cases status B. If nothing
        // remains, the same notice is shown, the grid refreshes and nothing is executed.
        selecRows = selectRowByReportStatus(selecRows, isRecollect);
        if (selecRows.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString(
                    "取数执行中，报表状态为未编制、编制中或已打回的报表参与执行，可以通过执行日志查看详情。",
                    "DataCollectedNewPlugin_1",
                    "fi-bcm-formplugin",
                    new Object[0]));
            refrushByFilter();
            return;
        }
        Map<String, Long> orgmap = new HashMap<>();
        List<Long> alltmpIds = new ArrayList<>(selecRows.size());
        Multimap<Long, DataCollectRowModel> dataCollectRowsByOrg = HashMultimap.create();
        Multimap<Long, Long> organdtmp = HashMultimap.create();
        // 检查项 操作描述
        List<String> opDescriotions = new ArrayList<>();
        for (int i : selecRows) {
            // Only template rows, where pid is the organization id, take part. Organization rows
            // have pid 0 and are skipped.
            if (getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {
                Long templateId = getModel().getEntryRowEntity(treeentryentity, i).getLong(ID);
                Long orgId = getModel().getEntryRowEntity(treeentryentity, i).getLong("pid");
                String orgNum = getModel().getEntryRowEntity(treeentryentity, i).getString("orgnumber");
                // Keyed by organization number. Several template rows of one organization
                // overwrite the entry with the same id, so each organization appears once in
                // orgmap.
                orgmap.put(orgNum, orgId);
                DataCollectRowModel dataCollectModel = new DataCollectRowModel(orgId, templateId, orgNum);
                dataCollectRowsByOrg.put(orgId, dataCollectModel);
                alltmpIds.add(templateId);
                organdtmp.put(orgId, templateId);
                // 操作描述
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                opDescriotions
                        .add(entryRowEntity.getString("orgnumber") + " " + entryRowEntity.getString("orgname") + " " + entryRowEntity.getString("tempnumber") + " "
                                + entryRowEntity.getString("template"));
            }
        }
        DynamicObject modelObj = (DynamicObject) getModel().getValue(model);
        DynamicObject scenarioObj = (DynamicObject) getModel().getValue(scenario);
        DynamicObject fyObj = (DynamicObject) getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) getModel().getValue(period);
        // The filter scopes collection records to the current model, scenario, year and period,
        // plus the selected organizations and templates.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", scenarioObj.getLong(ID));
        qfBuilder.add("fy", "=", fyObj.getLong(ID));
        qfBuilder.add("period", "=", periodObj.getLong(ID));
        qfBuilder.add("model", "=", modelObj.getLong(ID));
        qfBuilder.add("org.id", "in", orgmap.values());
        qfBuilder.add("template.id", "in", alltmpIds);
        DataCollectUtil.easyBatchExecuteDC(orgmap, organdtmp, qfBuilder, modelObj, scenarioObj, fyObj, periodObj, isRecollect, isSort, realSelectRow);

        if (opDescriotions.size() > 0) {
            String fyNum = fyObj.getString(NUMBER);
            String periodNum = periodObj.getString(NUMBER);
            // Prefixes each row description with the year and period numbers through the localized
            // success format. For example, year FY2020 and period M_M01 give "FY2020 M_M01 <row
            // text>  ...".
            opDescriotions = opDescriotions.stream().map(desc -> {
                // %1$s %2$s %3$s 数据采集执行成功
                return String.format(ResManager.loadKDString("%1$s %2$s %3$s  数据采集执行成功", "DataCollectedNewPlugin_38", "fi-bcm-formplugin", new Object[0]), fyNum,
                        periodNum, desc);
            }).collect(Collectors.toList());
            // 执行数据采集
            OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("执行数据采集", "DataCollectedNewPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    opDescriotions, getModelId());
        }

        getView().showSuccessNotification(ResManager.loadKDString(
                "取数执行中，报表状态为未编制、编制中或已打回的报表参与执行，可以通过执行日志查看详情。",
                "DataCollectedNewPlugin_1",
                "fi-bcm-formplugin",
                new Object[0]));
        refrushByFilter();

        // Opens the progress dialog, which needs the model and the three dimensions to be set.
        showProcess();
    }

    /**
     * Expands each organization's selected templates to every template ordered at or before the
     * latest selected one. For example, with the sorted list [A,B,C,D] and org 1 selected with C
     * and A, the last index is 2, so org 1 gets [C,A,A,B,C]. Every grid row of org 1 whose
     * template is in that list is then returned as a row index (seq - 1). Duplicates do no harm
     * because only membership is tested.
     */
    private List<Integer> checkSelect(List<Integer> selecRows, Multimap<Long, Long> realSelectRow, boolean isRecollect) {

        DynamicObject modelObj = (DynamicObject) getModel().getValue(model);
        DynamicObject scenarioObj = (DynamicObject) getModel().getValue(scenario);
        DynamicObject fyObj = (DynamicObject) getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) getModel().getValue(period);

        List<Long> tids = new ArrayList<>();
        // The sort runs over every template of the model, not only the selected ones, so earlier
        // templates can be pulled in.
        DynamicObjectCollection doc =
                QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[] { new QFilter(model, "=", modelObj.getLong(ID)) });
        doc.forEach(t -> tids.add(t.getLong(ID)));

        //得到排序后的模板
        List<String> sort = TemplateSortUtil.sort(modelObj.getLong(ID), fyObj.getLong(ID), periodObj.getLong(ID), tids);
        // KEY: 组织ID    VALUE: 模板ID
        Multimap<String, String> organdTmp = HashMultimap.create();
        for (int i : selecRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {
                String templateId = getModel().getEntryRowEntity(treeentryentity, i).getString(ID);
                String orgId = getModel().getEntryRowEntity(treeentryentity, i).getString("pid");
                organdTmp.put(orgId, templateId);
                // When not recollecting, realSelectRow keeps exactly the user-picked pairs, so the
                // collector can tell them from templates added by ordering.
                if (!isRecollect) {
                    realSelectRow.put(Long.valueOf(orgId), Long.valueOf(templateId));
                }
            }
        }

        Map<String, List<String>> orgtotmp = new HashMap<>(organdTmp.size());
        for (String org : organdTmp.keySet()) {
            int max = -1;
            List<String> ts = new ArrayList<>(organdTmp.get(org).size());
            for (String t : organdTmp.get(org)) {
                // lastIndexOf returns -1 for a template missing from the sorted list. If no
                // selected template is in the list, max stays -1 and only the selected templates
                // are kept.
                int last = sort.lastIndexOf(t);
                if (last > max) {
                    max = last;
                }
                ts.add(t);
            }
            if (max >= 0) {
                ts.addAll(sort.subList(0, max + 1));
            }
            orgtotmp.put(org, ts);
        }
        //组织下的模板为被选中的模板及排序在其之前的模板
        List<Integer> newSelect = new ArrayList<>();
        // Only rows present in the grid can be matched. Template rows of collapsed organizations
        // are not in the entry data, so they are not added.
        for (DynamicObject obj : getModel().getEntryEntity(treeentryentity)) {
            String templateId = obj.getString(ID);
            String orgId = obj.getString("pid");
            if (orgtotmp.get(orgId) != null && orgtotmp.get(orgId).contains(templateId)) {
                newSelect.add(obj.getInt("seq") - 1);
            }
        }
        return newSelect;
    }

    /**
     * Supplies the permission entity ids as the member-tree ids of the organizations in the
     * selected rows.
     */
    @Override
    public Set<Long> unionPermEntityIds() {
        return this.getOrgIds();
    }

    /**
     * Dispatches the toolbar items. Execution, reset and log clearing first require scenario, year
     * and period. Execution then runs its checks in a fixed order: general ledger closing, period
     * status, organization versioning, merge control status, currency, and finally the order
     * check. Some checks drop rows and others abort.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = this.getView().getControl("treeentryentity");

        // 收起并且重新展开后，treeEntryGrid.getSelectRows()获取到的是上次选择的老的行index,此处做处理
        if (treeEntryGrid.getSelectRows().length > 0 && getModel().getEntryRowEntity(treeentryentity, treeEntryGrid.getSelectRows()[0]) == null) {
            treeEntryGrid.clearEntryState();
        }

        switch (key) {
            case "pagedimmember":
                int[] selectRows = treeEntryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    // 请选择行。
                    getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataCollectedNewPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                // When the first selected row is an organization row, the next selected row is
                // used instead, provided it is a template row. For example, selecting an
                // organization at row 0 together with its children gives [0,1,...], and row 1 is
                // opened.
                if (getModel().getEntryRowEntity(treeentryentity, selectRows[0]).getLong("pid") != 0) {
                    showPageDimSetting(selectRows[0]);
                } else {
                    if (selectRows.length <= 1 || getModel().getEntryRowEntity(treeentryentity, selectRows[1]).getLong("pid") == 0) {
                        // 请选择具体行
                        getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    showPageDimSetting(selectRows[1]);
                }
                break;
            case "btn_refresh":
                // Removes the cached tree, template list and page dimension text, so the refresh
                // queries templates and organizations again instead of reusing them.
                release();
                refrushByFilter();
                break;
            case "bar_showmerge":
                swtichOrg(false);
                break;
            case "bar_showleaf":
                swtichOrg(true);
                break;
            case "executecollect":
                if (checkFilterDims()) {
                    return;
                }
                int[] selecRows = treeEntryGrid.getSelectRows();
                if (selecRows.length <= 0) {
                    // 请选择具体行。
                    getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //判断总账是否结账
                selecRows = checkGlBookClosing(selecRows);
                if (selecRows.length == 0) {
                    return;
                }
                // Aborts, not filters, when any selected organization's data period is closed or
                // not opened, and only if parameter CM012 is on.
                if (checkPeriodStatus(selecRows)) {
                    return;
                }

                //该选项版本化校验
                String operate = ResManager.loadKDString("公式取数。", "DataCollectedNewPlugin_33", "fi-bcm-formplugin", new Object[0]);
                selecRows = checkOrgVersion(selecRows, operate);
                if (selecRows.length == 0) {
                    return;
                }

                // The merge control and currency checks abort the whole execution when any
                // selected organization fails them.
                if (checkMcStatus(selecRows)) {
                    return;
                }
                if (checkCurrency(selecRows)) {
                    return;
                }
                // If any selected template's group has a record in bcm_datacollectorder, a confirm
                // form asks for ordering options. Its answer reaches closedCallBack as
                // "bcm_confirm_getdata", which then calls doExecuteCollect.
                if (checkIsSetOrder(selecRows)) {
                    showConfirm();
                } else {
                    doExecuteCollect(selecRows);
                }
                break;
            case "collectlog":
                showDatacollectLog();
                break;
            // Opens the screen plan editor in a modal form with the "refresh" close callback. It
            // is given the current model value, and checkModel throws when the model id is 0.
            case "screenplan":
                checkModel();
                FormShowParameter showParam = new FormShowParameter();
                showParam.setFormId("bcm_datacollectscreen");
                showParam.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack back = new CloseCallBack(this, "refresh");
                // 树形结构行数据
                getModel().getEntryEntity(treeentryentity);
                Object model = getModel().getValue(DataCollectedNewPlugin.model);
                Map<String, Object> param = new HashMap<>();
                param.put(DataCollectedNewPlugin.model, model);
                showParam.setCustomParams(param);
                showParam.setCloseCallBack(back);
                getView().showForm(showParam);
                writeLog(getOperationScreen(), getOperationScreenDetails() + getOperationStatusSuccess());
                break;
            case "orgperiodmap":
                FormShowParameter page = new FormShowParameter();
                page.setFormId("bcm_org_period");
                page.setCustomParam("modelId", this.getModelId());
                page.setStatus(OperationStatus.EDIT);
                page.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(page);
                break;
            case "btn_resetstatus":

                /*
                 * 重置执行状态，只处理“执行中”和“准备执行”状态的记录
                 */
                if (checkFilterDims()) {
                    return;
                }
                // The selection is only checked for being non-empty here. The rows are read again
                // in confirmCallBack after the user confirms.
                int[] getSelecRows = treeEntryGrid.getSelectRows();
                if (getSelecRows.length <= 0) {
                    // 请选择具体行。
                    getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 确认将执行中和准备执行状态的记录重置执行状态为未执行吗？
                resetConfirm("confirm_one");
                break;

            case "bar_clear":
                clearLog();
                break;
            case "close":
                this.getView().close();
                break;
            case baritemap_dim_reflect:
                showDimMapping();
                break;
            // Stores false for "isNumberOrderVisable", so getUserSelectSortMethod returns
            // "number". The grid is refreshed and the two buttons swap visibility.
            case "bar_numberorder":
                // 关闭序号排序
                saveUserSelect("isNumberOrderVisable", false);
                getView().setVisible(false, "bar_numberorder");
                getView().setVisible(true, "bar_seqorder");
                refrushByFilter();
                break;
            // Stores true, which switches template sorting to sequence first and number second.
            case "bar_seqorder":
                // 打开序号排序
                saveUserSelect("isNumberOrderVisable", true);
                getView().setVisible(true, "bar_numberorder");
                getView().setVisible(false, "bar_seqorder");
                refrushByFilter();
                break;
            case "btn_resetstatus_org":
                if (checkFilterDims()) {
                    return;
                }
                if (treeEntryGrid.getSelectRows().length <= 0) {
                    // 请选择具体行。
                    getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 按组织重置该组织下所有记录的执行状态
                resetConfirm("resetStatusByOrg");
                break;
            case "process":
                showProcess();
                break;
            case "membermap":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_membermap");
                formShowParameter.setCustomParam("modelId", this.getModelId());
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Throws a business exception, which stops the caller, when no model is chosen.
     */
    private void checkModel() {
        long modelId = this.getModelId();
        if (modelId == 0) {
            // 请选择体系。
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Maps the selected rows' organization numbers to ids in bcm_entitymembertree for the current
     * model, excluding shared storage members. An empty selection returns an empty set without a
     * query.
     */
    private Set<Long> getOrgIds() {
        HashSet<String> orgNums = new HashSet<>();
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int i : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            orgNums.add(orgNumber);
        }
        if (orgNums.size() == 0) {
            return new HashSet<Long>();
        }
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        qFilter.and(NUMBER, "in", orgNums);
        DynamicObjectCollection entitys = QueryServiceHelper.query("bcm_entitymembertree", "id", qFilter.toArray());
        if (entitys != null) {
            return entitys.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * Switches between leaf and merge organizations. The template set depends on the mode, since
     * merge mode excludes templates saved by dimension, so the filter cache and the template and
     * tree caches are cleared before the refresh.
     */
    private void swtichOrg(boolean isleaf) {
        getPageCache().put(ORGTYPE, isleaf ? "leaf" : "merge");
        // 清空filter cache
        this.clearFilterCache();
        release();
        getView().setVisible(isleaf, "bar_showmerge");
        getView().setVisible(!isleaf, "bar_showleaf");
        refrushByFilter();
    }

    /**
     * True only when "merge" is cached. A missing value counts as leaf mode.
     */
    private boolean isShowMerge() {
        return "merge".equals(getPageCache().get(ORGTYPE));
    }

    /**
     * Opens the dimension mapping page for the model chosen in the F7, or shows a tip when no
     * model is chosen.
     */
    private void showDimMapping() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), model);
        if (modelId == null) {
            // 请选择体系。
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionmap_page");
        showParameter.setCustomParam("modelId", modelId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Opens the collection progress dialog with the model, scenario, year and period ids. It stops
     * with a tip when any of them is missing.
     */
    private void showProcess() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), model);
        if (modelId == null) {
            // 请选择体系。
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (getModel().getValue(scenario) == null || getModel().getValue(year) == null || getModel().getValue(period) == null) {
            // 请选择过滤条件。
            getView().showTipNotification(ResManager.loadKDString("请选择过滤条件。", "IntergrationListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject scenarioObj = (DynamicObject) getModel().getValue(scenario);
        DynamicObject yearObj = (DynamicObject) getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) getModel().getValue(period);
        Long scenarioId = scenarioObj.getLong(ID);
        Long yearId = yearObj.getLong(ID);
        Long periodId = periodObj.getLong(ID);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_datacollectprocess");
        showParameter.setCustomParam(model, LongUtil.toLong(modelId));
        showParameter.setCustomParam(scenario, scenarioId);
        showParameter.setCustomParam(year, yearId);
        showParameter.setCustomParam(period, periodId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

    }

    /**
     * 按缓存的筛选条件刷新列表
     */
    private void refrushByFilter() {
        // Restores the four filter lists that cacheParams stored as serialized bytes. A missing or
        // empty entry leaves its list empty. When all four are empty, the full tree is rebuilt;
        // otherwise refreshByParam applies them.
        List<String> numberList = new ArrayList<>(10);
        List<String> templateClassNameList = new ArrayList<>(10);
        List<String> templateList = new ArrayList<>(10);
        List<String> execStatus = new ArrayList<>(5);
        String numberListSerial = getPageCache().get("numberList");
        String templateClassNameListSerial = getPageCache().get("templateClassNameList");
        String templateListSerial = getPageCache().get("templateList");
        String execStatusSerial = getPageCache().get("execStatus");
        if (StringUtils.isNotEmpty(numberListSerial)) {
            numberList = (List<String>) deSerializedBytes(numberListSerial);
        }
        if (StringUtils.isNotEmpty(templateClassNameListSerial)) {
            templateClassNameList = (List<String>) deSerializedBytes(templateClassNameListSerial);
        }
        if (StringUtils.isNotEmpty(templateListSerial)) {
            templateList = (List<String>) deSerializedBytes(templateListSerial);
        }
        if (StringUtils.isNotEmpty(execStatusSerial)) {
            execStatus = (List<String>) deSerializedBytes(execStatusSerial);
        }
        if (numberList.size() <= 0 && templateClassNameList.size() <= 0 && templateList.size() <= 0 && execStatus.size() <= 0) {
            refrushBillList();
        } else {
            refreshByParam(numberList, templateClassNameList, templateList, execStatus);
        }
    }

    /**
     * Clears the plan field in the model's init mode, so the change does not run the plan branch
     * of propertyChanged. It then removes every cached plan list, including the id lists that
     * refrushByFilter does not read.
     */
    private void clearFilterCache() {
        getModel().beginInit();
        getModel().setValue(SCREENLIST, null);
        getModel().endInit();
        getPageCache().remove("numberList");
        getPageCache().remove("orgIdList");
        getPageCache().remove("templateClassNameList");
        getPageCache().remove("templateClassIdList");
        getPageCache().remove("templateList");
        getPageCache().remove("templateIdList");
        getPageCache().remove("execStatus");
    }

    /**
     * Deletes the collection log records of the current model, scenario, year and period, limited
     * by the member-permission filter, then shows and logs how many were deleted. It does nothing
     * when a dimension is missing.
     */
    private void clearLog() {
        Long modelId = getModelId();
        if (checkFilterDims()) {
            return;
        }
        DynamicObject scenarioObj = (DynamicObject) getModel().getValue(scenario);
        DynamicObject yearObj = (DynamicObject) getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) getModel().getValue(period);
        Long scenarioId = scenarioObj.getLong(ID);
        Long yearId = yearObj.getLong(ID);
        Long periodId = periodObj.getLong(ID);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter(scenario, "=", scenarioId));
        filter.and(new QFilter("fy", "=", yearId));
        filter.and(new QFilter(period, "=", periodId));
        int sum = DeleteServiceHelper.delete("bcm_datacollectlog",
                new QFilter[] { filter, PermClassEntityHelper.getNoPermMemberFilter(this.getModelId()) });
        // 删除成功，共%s条
        getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功，共%s条", "DataCollectedNewPlugin_6", "fi-bcm-formplugin", new Object[0]), sum));
        String yearName = yearObj.getString(NAME);
        String periodName = periodObj.getString(NAME);
        String scenarioName = scenarioObj.getString(NAME);
        writeLog(OpItemEnum.CLEARLOG.getName(), scenarioName + " " + yearName + periodName + " " + OpItemEnum.CLEARSUCCESS.getName());
    }

    /**
     * Returns true, meaning the caller must stop, when scenario, year or period is empty; a tip is
     * shown in that case.
     */
    private boolean checkFilterDims() {
        if (getModel().getValue(scenario) == null || getModel().getValue(year) == null || getModel().getValue(period) == null) {
            // 请选择过滤条件。
            getView().showTipNotification(ResManager.loadKDString("请选择过滤条件。", "IntergrationListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Active only when model parameter CM012 is on. The selected rows' organization numbers go to
     * PeriodSettingHelper, and the numbers returned as open are removed from the key set. Any
     * organization left causes a tip and a true result, which aborts execution.
     */
    private boolean checkPeriodStatus(int[] selecRows) {
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (isEnable) {
            Map<String, String> orgNumberMap = new HashMap<>(16);
            for (int i : selecRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                String orgNumber = entryRowEntity.getString("orgnumber");
                String orgName = entryRowEntity.getString("orgname");
                orgNumberMap.put(orgNumber, orgName);
            }
            Set<String> orgNumbers = orgNumberMap.keySet();
            long modelid = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.model)).getLong(ID);
            long scenarioid = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.scenario)).getLong(ID);
            long yearid = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.year)).getLong(ID);
            long periodid = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.period)).getLong(ID);
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelid, orgNumbers, scenarioid, yearid, periodid, "datastatus");
            orgNumbers.removeAll(periodOpenOrgSet);
            List<String> orgName = new ArrayList<>(16);
            if (orgNumbers.size() > 0) {
                for (String orgNumber : orgNumbers) {
                    orgName.add(orgNumberMap.get(orgNumber));
                }
                // %s期间数据期间已关闭或未开启，无法进行操作。
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。", "DataCollectedNewPlugin_7", "fi-bcm-formplugin", new Object[0]), String.join(",", orgName)));
                return true;
            }
        }
        return false;
    }

    /**
     * @param statusField 汇率数据或数据状态
     */
    private QFilter[] getQFilter(Long model, List<String> orgNumbers, Long scenario, Long year, Long period, String statusField) {
        QFilter qfModel = new QFilter("model", "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter("scenario", "=", scenario);
        QFilter qfYear = new QFilter("year", "=", year);
        QFilter qfPeriod = new QFilter("period", "=", period);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[] { qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus };
    }

    /**
     * Reads the id and number of scenario, year and period once per request through ThreadCache. A
     * dimension with no value is left out of the map, so getF7Id returns 0 and getF7Num returns ""
     * for it.
     */
    @SuppressWarnings("unchecked" )
    private Map<String, Pair<Long, String>> getCommonF7Dims() {
        return ThreadCache.get("getCommonF7Dims", () -> {
            Map<String, Pair<Long, String>> map = new HashMap<>(16);
            for (String dim : Arrays.asList(scenario, year, period)) {
                DynamicObject value = (DynamicObject) getModel().getValue(dim);
                if (value != null) {
                    map.put(dim, Pair.onePair(value.getLong(ID), value.getString("number")));
                }
            }
            return map;
        });
    }

    private long getF7Id(String key) {
        Map<String, Pair<Long, String>> f7Dims = getCommonF7Dims();
        Pair<Long, String> pair = f7Dims.get(key);
        Long id = 0L;
        if (pair != null) {
            id = pair.p1;
        }
        return id;
    }

    private String getF7Num(String key) {
        Map<String, Pair<Long, String>> f7Dims = getCommonF7Dims();
        Pair<Long, String> pair = f7Dims.get(key);
        String number = "";
        if (pair != null) {
            number = pair.p2;
        }
        return number;
    }

    /**
     * Sets selected collection records back to not executed. In per-organization mode, every
     * permitted organization in the selection is reset for the current model, scenario, year and
     * period. Otherwise, only records of template rows that are executing or ready and have a
     * record id are reset. Ids are sent in batches of 10000, so 25000 qualifying rows give calls
     * after 10000 and 20000, and then a final call for 5000.
     */
    private void resetToUnexecuted(int[] selecRows, boolean isByOrg) {
        long modelId = getModelId();
        long scenarioId = getF7Id(scenario);
        long yearId = getF7Id(year);
        long periodId = getF7Id(period);
        DynamicObjectCollection docLog = new DynamicObjectCollection();
        Map<String, Long> orgMap = new HashMap<>(10);
        // The organization number to id map comes from permitted organizations without sharing, so
        // only those ids can be reset by organization.
        DynamicObjectCollection orgs = getHavePermOrgSet();
        if (orgs != null) {
            orgs.forEach(e -> {
                String number = e.getString(NUMBER);
                long id = e.getLong(ID);
                orgMap.put(number, id);
            });
        }
        // Built from numeric ids only. updateDatacollect appends it in per-organization mode,
        // because there the statement matches on organization id and needs the model, scenario,
        // year and period to narrow it.
        String commonFilter = " and fmodelid = " + modelId + " and fscenarioid = " + scenarioId + " and fyearid = " + yearId + " and fperiodid = " + periodId;
        StringBuilder filter = new StringBuilder();
        int accout = 0;
        Set<Long> orgIds = new HashSet<>(16);
        Set<String> datacollectIds = new HashSet<>(16);
        String excuting = DataCollectRecordEnum.EXCUTING.getValue();
        String ready = DataCollectRecordEnum.READY.getValue();
        for (int i : selecRows) {
            // Rows are sent in batches. Once 10000 rows are counted, the pending ids are flushed
            // right away and the counter resets to 0. The final call below flushes the remainder.
            if (accout < 10000) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                String orgNumber = entryRowEntity.getString("orgnumber");
                // In per-organization mode, every selected row adds its organization, whether it
                // is an organization row or a template row. The set removes duplicates.
                if (isByOrg) {
                    orgIds.add(orgMap.get(orgNumber));
                } else {
                    if (excuting.equals(entryRowEntity.getString("executestatus")) || ready.equals(entryRowEntity.getString("executestatus"))) {
                        String datacollectId = entryRowEntity.getString("datacollectid");
                        if (StringUtils.isEmpty(datacollectId)) {
                            continue;
                        }
                        datacollectIds.add(datacollectId);
                    } else {
                        continue;
                    }
                }
                // Template rows have a template number and feed the per-row operation log.
                // Organization rows are counted for batching but not logged from here.
                if (StringUtils.isNotEmpty(entryRowEntity.getString("tempnumber"))) {
                    docLog.add(entryRowEntity);
                }
                accout++;
                if (accout >= 10000) {
                    accout = updateDatacollect(commonFilter, filter, docLog, orgIds, datacollectIds);
                    filter.setLength(0);
                }
            } else {
                accout = updateDatacollect(commonFilter, filter, docLog, orgIds, datacollectIds);
                filter.setLength(0);
            }
        }

        updateDatacollect(commonFilter, filter, docLog, orgIds, datacollectIds);
        getView().showSuccessNotification(ResManager.loadKDString("操作完成", "DataCollectedNewPlugin_37", "fi-bcm-formplugin", new Object[0]));
        refrushByFilter();
    }

    /**
     * Picks the condition for one update. Collected organization ids give "forgid in (...)" plus
     * the common filter; otherwise record ids give "fid in (...)". With neither, it returns 0 and
     * nothing runs. Status '1' is what fillExecuteStatus shows as not executed. A failure is
     * logged as failed and rethrown. The three collections are cleared and 0 is returned, which
     * resets the caller's counter.
     */
    private int updateDatacollect(String commonFilter, StringBuilder filter, DynamicObjectCollection docLog, Set<Long> orgIds, Set<String> datacollectIds) {
        String condition = "";
        if (orgIds.size() == 0) {
            if (datacollectIds.size() == 0) {
                return 0;
            }
            condition = filter.append("fid in (").append(String.join(",", datacollectIds)).append(")").toString();
        } else {
            Set<String> ids = orgIds.stream().map(Object::toString).collect(Collectors.toSet());
            condition = filter.append("forgid in (").append(String.join(",", ids)).append(")").append(commonFilter).toString();
        }
        try {
            DB.execute(new DBRoute("bcm"), "update t_bcm_datacollect set fcollectstatus='1' where " + condition);
            writeResetOpLogByOrg(docLog, true, orgIds);
        } catch (Throwable e) {
            writeResetOpLogByOrg(docLog, false, orgIds);
            throw e;
        }
        docLog.clear();
        datacollectIds.clear();
        orgIds.clear();
        return 0;
    }

    /**
     * Per-organization logging walks the cached tree. Each organization node in orgIds that has
     * children logs every child not already not-executed, and is then removed from orgIds. The
     * loop ends when the iterator runs out or orgIds is empty. In per-row mode, each collected row
     * is logged instead.
     */
    private void writeResetOpLogByOrg(DynamicObjectCollection docLog, boolean isSuccess, Set<Long> orgIds) {
        String status = isSuccess ? getOperationStatusSuccess() : getOperationStatusFail();
        if (CollectionUtils.isNotEmpty(orgIds)) {
            Iterator iterator = getCollectDataBillFromCache().nodes.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                CollectDataTreeNode e = (CollectDataTreeNode) iterator.next();
                if (StringUtils.isEmpty(e.templateNum) && orgIds.contains(LongUtil.toLong(e.orgId)) && !e.children.isEmpty()) {
                    orgIds.remove(LongUtil.toLong(e.orgId));
                    e.children.forEach(c -> {
                        if (!c.executeStatus.equals(DataCollectRecordEnum.TOEXCUTE.value)) {
                            writeSingleResetOpLog(c, status);
                        }
                    });
                }
            } while (!orgIds.isEmpty());
            return;
        }
        docLog.forEach(e -> {
            writeSingleResetOpLog(e, status);
        });

    }

    /**
     * A grid row counts as a per-row reset, and a tree node as a reset by organization; any other
     * object is ignored. The detail text joins scenario, year and period numbers, organization,
     * template, the action text and the status.
     */
    private void writeSingleResetOpLog(Object o, String status) {
        String details = ResManager.loadKDString("重置取数执行状态", "DataCollectedNewPlugin_29", "fi-bcm-formplugin", new Object[0]);
        String orgNum = "";
        String orgName = "";
        String tempNumber = "";
        String templateName = "";
        boolean isByOrg = true;
        if (o instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) o;
            orgNum = dy.getString("orgnumber");
            orgName = dy.getLocaleString("orgname").getLocaleValue();
            tempNumber = dy.getString("tempNumber");
            templateName = dy.getString("template");
            isByOrg = false;
        } else if (o instanceof CollectDataTreeNode) {
            CollectDataTreeNode node = (CollectDataTreeNode) o;
            orgNum = node.orgNum;
            orgName = node.orgName;
            tempNumber = node.templateNum;
            templateName = node.templateName;
        } else {
            return;
        }
        writeLog(getOperationReset(isByOrg),
                String.format("%s %s %s %s %s %s %s %s%s", getF7Num(scenario), getF7Num(year), getF7Num(period), orgNum, orgName, tempNumber, templateName, details, status));
    }

    /**
     * Looks up each selected organization's member id by number. DefaultPageDimSettingUtil returns
     * a map keyed by organization id, and ExchangeQueryHelper.queryOrgRate is asked about those
     * organizations. Any organization whose result pair has a true first flag is named in a tip,
     * and execution is aborted.
     */
    private boolean checkCurrency(int[] selecRows) {
        String modelNum = ((DynamicObject) getModel().getValue(model)).getString("number");
        Long scenarioId = ((DynamicObject) getModel().getValue(scenario)).getLong(ID);
        Long yearId = ((DynamicObject) getModel().getValue(year)).getLong(ID);
        Long periodId = ((DynamicObject) getModel().getValue(period)).getLong(ID);
        Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
        Map<Long, String> templateIdAndName = new HashMap<>(16);
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            templateIdAndName.put(entryRowEntity.getLong(ID), entryRowEntity.getString("template"));
            String orgNumber = entryRowEntity.getString("orgnumber");
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIdAndNameMap.put(orgId, orgName);
        }
        Map<Long, Set<Long>> orgAndTemplates = DefaultPageDimSettingUtil.getOrgIdAndNotEc(modelNum, orgIdAndNameMap.keySet(), templateIdAndName.keySet());
        List<String> orgNameList = new ArrayList<>(16);
        Long modelId = this.getModelId();
        HashSet<SimpleVo> orgs = new HashSet<>(orgAndTemplates.size());
        for (Long orgId : orgAndTemplates.keySet()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            orgs.add(SimpleVo.newOne(orgNode));
        }
        Map<Long, Pair<Boolean, Long>> dataMap = ExchangeQueryHelper.queryOrgRate(modelId, scenarioId, yearId, periodId, orgs);
        dataMap.forEach((k, v) -> {
            if (v.p1) {
                orgNameList.add(orgIdAndNameMap.get(k));
            }
        });
        if (orgNameList.size() > 0) {
            // %s组织,折算币不能执行公式取数！
            getView().showTipNotification(
                    String
                            .format(ResManager.loadKDString("%s组织,折算币不能执行公式取数！", "DataCollectedNewPlugin_23", "fi-bcm-formplugin", new Object[0]),
                            orgNameList.stream().collect(Collectors.joining(","))));
            return true;
        }
        return false;
    }

    /**
     * Works only in a versioned scenario; otherwise the rows come back unchanged. Rows are grouped
     * by organization number, and groups whose organization is not versioned are dropped. For
     * example, rows 3 and 4 of org A and row 7 of org B, with only A versioned, return 3 and 4 in
     * the multimap's order, not in sorted order.
     */
    private int[] checkOrgVersion(int[] selecRows, String operate) {
        Long modelId = ((DynamicObject) getModel().getValue(model)).getLong(ID);
        Long scenarioId = ((DynamicObject) getModel().getValue(scenario)).getLong(ID);
        Long yearId = ((DynamicObject) getModel().getValue(year)).getLong(ID);
        Long periodId = ((DynamicObject) getModel().getValue(period)).getLong(ID);
        // 判断是否版本化情景
        if (!MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            return selecRows;
        }
        HashMultimap<String, Integer> org2select = HashMultimap.create();
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            org2select.put(orgNumber, i);
        }

        Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
        List<String> cantOrgs = new ArrayList<>();
        List<String> orgs = new ArrayList<>(org2select.keySet());
        for (String org : orgs) {
            if (!versionOrgs.contains(org)) {
                org2select.removeAll(org);
                cantOrgs.add(org);
            }
        }
        if (cantOrgs.size() > 0) {
            Collection<Integer> values = org2select.values();
            // 收集保留的行index
            Integer[] integers = values.toArray(new Integer[0]);
            // 集合转数组
            selecRows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();

            getView().showTipNotification(
                    String.format(ResManager.loadKDString("版本化情景下，未执行版本化的 %1s 组织,不能执行 %2s", "DataCollectedNewPlugin_41", "fi-bcm-formplugin", new Object[0]),
                            String.join(",", cantOrgs), operate));
        }
        return selecRows;
    }

    /**
     * Aborts with a tip naming the organizations when merge control reports any selected
     * organization's flow as submitted.
     */
    private boolean checkMcStatus(int[] selecRows) {
        String modelid = ((DynamicObject) getModel().getValue(model)).getString(ID);
        String modelNum = ((DynamicObject) getModel().getValue(model)).getString(NUMBER);
        String scenarioid = ((DynamicObject) getModel().getValue(scenario)).getString(ID);
        String yearid = ((DynamicObject) getModel().getValue(year)).getString(ID);
        String periodid = ((DynamicObject) getModel().getValue(period)).getString(ID);
        Set<Long> orgIds = new HashSet<>(16);
        // KEY 组织ID ； VALUE 组织名称
        Map<Long, String> orgMap = new HashMap<>(16);
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIds.add(orgId);
            orgMap.put(orgId, orgName);
        }
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scenarioid, yearid, periodid);
        List<String> orgNameList = new ArrayList<>(16);
        Iterator<Map.Entry<Long, McStatus>> iterator = mcStatusMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, McStatus> entry = iterator.next();
            if (entry.getValue().getFlow().isSubmit()) {
                orgNameList.add(orgMap.get(entry.getKey()));
            }
        }
        if (orgNameList.size() > 0) {
            // %s组织已经提交或者归档，不允许进行公式取数。
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s组织已经提交或者归档，不允许进行公式取数。", "DataCollectedNewPlugin_8", "fi-bcm-formplugin", new Object[0]),
                            String.join(",", orgNameList)));
            return true;
        }
        return false;
    }

    /**
     * Applies when parameter CM042 is off and the scenario number is "MRpt", the year starts with
     * "FY" and the period starts with "M_M". Organization numbers map to dimension member values,
     * and that mapping is inverted. Each value returned by the ledger check drops the rows of
     * every organization mapped to it; for example, O1 and O2 both mapped to G1 are both dropped
     * when G1 is returned. If the check throws, a tip is shown and all rows are kept.
     */
    private int[] checkGlBookClosing(int[] selecRows) {
        long modelId = this.getModelId();
        String scenario = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.scenario)).getString(NUMBER);
        String year = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.year)).getString(NUMBER);
        String period = ((DynamicObject) getModel().getValue(DataCollectedNewPlugin.period)).getString(NUMBER);
        boolean beforeClosingConfig = ConfigServiceHelper.getBoolParam(modelId, "CM042");
        // 前期未结账点击总账取数的业务逻辑：管理报表场景，年度为FY开头，期间为 M_M。
        boolean isMonth = "MRpt".equals(scenario) && year != null && year.startsWith("FY") && period != null && period.startsWith("M_M");
        if (!beforeClosingConfig && isMonth) {
            HashMultimap<String, Integer> orgNumber2select = getOrg2SelectNumber(selecRows);
            Set<String> orgs = orgNumber2select.keySet();
            List<String> cantOrgNums = new ArrayList<>(16);
            Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, orgs, "Entity");
            HashMultimap<String, String> asstmember2bcms = HashMultimap.create();
            dimMemMapByNum.forEach((k, v) -> asstmember2bcms.put(v, k));
            // 找出不满足前期未结账配置的组织，进行取数时会进行提示（需要判断系统参数CM042）
            try {
                cantOrgNums = DataCollectCheckUtils.filterGlBookClosingOrg(modelId, scenario, year, period, asstmember2bcms.keys());
            } catch (Exception e) {
                String mes = ThrowableHelper.generatekernelMessageInfo(e, 10);
                // 总账接口异常, 跳过结账校验 : %s
                getView().showTipNotification(String.format(ResManager.loadKDString("总账接口异常, 跳过结账校验 : %s", "DataCollectedNewPlugin_42", "fi-bcm-formplugin", new Object[0]), mes));
                return selecRows;
            }
            for (String cantOrgNum : cantOrgNums) {
                if (asstmember2bcms.containsKey(cantOrgNum)) {
                    Set<String> orgNums = asstmember2bcms.get(cantOrgNum);
                    for (String org : orgNums) {
                        orgNumber2select.removeAll(org);
                    }
                }
            }
            if (!cantOrgNums.isEmpty()) {
                Collection<Integer> values = orgNumber2select.values();
                // 收集保留的行index
                Integer[] integers = values.toArray(new Integer[0]);
                // 集合转数组
                selecRows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
                // %s总账未结账, 不执行取数。
                getView()
                        .showTipNotification(String.format(ResManager.loadKDString("%s总账未结账, 不执行取数。", "DataCollectedNewPlugin_43", "fi-bcm-formplugin", new Object[0]),
                                String.join(",", cantOrgNums)));
            }
        }
        return selecRows;
    }

    /**
     * Groups row indexes by organization number, so that whole organizations can be removed from a
     * selection at once.
     */
    private HashMultimap<String, Integer> getOrg2SelectNumber(int[] selecRows) {
        HashMultimap<String, Integer> org2select = HashMultimap.create();
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            org2select.put(orgNumber, i);
        }
        return org2select;
    }

    /**
     * Opens the ordering confirm form modally. Its result comes back through closedCallBack under
     * the id "bcm_confirm_getdata".
     */
    private void showConfirm() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_confirm_getdata");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 操作确认
        param.setCaption(ResManager.loadKDString("操作确认", "DataCollectedNewPlugin_9", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_getdata"));
        this.getView().showForm(param);
    }

    /**
     * checkCollect keeps template rows that are neither executing nor ready and whose page members
     * are complete. The kept indexes are cached as JSON before the confirm dialog or the direct
     * run, so excuteCollect can read them in the request that the dialog answer triggers.
     */
    private void doExecuteCollect(int[] selecRows) {
        List<Integer> selectRow = new ArrayList<>();
        String messge = checkCollect(selecRows, selectRow);
        try {
            getPageCache().put("executecollect", JSONUtils.toString(selectRow));
            if (StringUtils.isNotEmpty(messge)) {
                this.getView().showConfirm(messge, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("collect_comfirm", this));
            } else {
                excuteCollect();
            }
        } catch (IOException e) {
            log.error("io error", e);
        }
    }

    /**
     * Collects the template ids of selected template rows and finds their groups. Returns true
     * when bcm_datacollectorder has any record for the cached model and those groups.
     */
    private boolean checkIsSetOrder(int[] selecRows) {
        List<Long> selectTempIds = new ArrayList<>(10);
        for (int i : selecRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0) {
                Long templateId = getModel().getEntryRowEntity(treeentryentity, i).getLong(ID);
                selectTempIds.add(templateId);
            }
        }
        Set<Long> groupIds = this.getGroupIds(selectTempIds);
        QFilter modelQFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(this.getPageCache().get(modelCacheKey)));
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_datacollectorder", "id,setorder", new QFilter[] { modelQFilter, groupQFilter }, null);
        return queryResult.size() > 0;
    }

    /**
     * Returns the distinct group ids of the given templates within the cached model.
     */
    private Set<Long> getGroupIds(List<Long> selectTempIds) {
        QFilter modelQFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(this.getPageCache().get(modelCacheKey)));
        QFilter idQFilters = new QFilter(ID, "in", selectTempIds);
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[] { modelQFilter, idQFilters }, null);

        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }

    /**
     * Adds the organization and template numbers of the selected rows to the parameter map, so the
     * log list can open already narrowed to them. Indexes without an entity are skipped.
     */
    private void delWhileFilterData(Map<String, Object> fmap) {
        TreeEntryGrid teg = this.getControl("treeentryentity");
        int[] sRows = teg.getSelectRows();
        Set<String> orgNumbers = new HashSet<>();
        Set<String> temNumbers = new HashSet<>();
        for (int i : sRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i) != null) {
                orgNumbers.add(getModel().getEntryRowEntity(treeentryentity, i).getString("orgnumber"));
                temNumbers.add(getModel().getEntryRowEntity(treeentryentity, i).getString("tempnumber"));
            }
        }
        fmap.put("orgNumbers", orgNumbers);
        fmap.put("temNumbers", temNumbers);
    }

    /**
     * Reuses an open log tab whose page id is built from the main page id and the app id. The tab
     * is activated and its parameters and model values are updated. Otherwise a new list tab is
     * opened in "_submaintab_" with the current selection as a filter. When there is no parent
     * view, it returns before writing the log.
     */
    private void showDatacollectLog() {
        DynamicObject yearObj = (DynamicObject) getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) getModel().getValue(period);
        DynamicObject sceneObj = (DynamicObject) getModel().getValue(scenario);
        IFormView mainPageView = getView().getMainView();
        IFormView childView = null;
        String pageId;
        if (mainPageView != null) {
            // 以主页面pageId拼接作为子页面key
            pageId = "datacollectlog" + mainPageView.getPageId() + getView().getFormShowParameter().getAppId();
            // 获取子页面视图
            childView = mainPageView.getView(pageId);
        } else {
            pageId = "datacollectlog" + getView().getFormShowParameter().getAppId();
        }
        if (childView != null) {
            // 已打开则激活并更新参数
            childView.activate();
            childView.getFormShowParameter().setCustomParam(modelCacheKey, this.getPageCache().get(modelCacheKey));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong(ID));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong(ID));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong(ID));

            // Expects the cached model id to be a numeric string, because it is parsed with
            // Long.valueOf.
            childView.getModel().setValue(model, Long.valueOf(this.getPageCache().get(modelCacheKey)));
            childView.getModel().setValue(scenario, sceneObj == null ? null : sceneObj.getLong(ID));
            childView.getModel().setValue(year, yearObj == null ? null : yearObj.getLong(ID));
            childView.getModel().setValue(period, periodObj == null ? null : periodObj.getLong(ID));
            getView().sendFormAction(childView);
        } else {
            // 如果不存在，则重新打开
            ListShowParameter parameter = new ListShowParameter();

            // 添加过滤条件
            Map<String, Object> fmap = new HashMap<>();
            delWhileFilterData(fmap);
            parameter.getCustomParams().putAll(fmap);
            parameter.setCustomParam(modelCacheKey, this.getPageCache().get(modelCacheKey));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong(ID));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong(ID));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong(ID));
            parameter.setBillFormId("bcm_datacollectlog");
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            // 执行日志列表
            parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
            IFormView appPageView = getView().getParentView();
            if (appPageView == null) {
                return;
            }
            appPageView.showForm(parameter);
            getView().sendFormAction(appPageView);
        }
        super.writeLog(
                // 查看采集日志
                ResManager.loadKDString("查看采集日志", "DataCollectedNewPlugin_10", "fi-bcm-formplugin", new Object[0]),
                // 查看采集日志
                ResManager.loadKDString("查看采集日志", "DataCollectedNewPlugin_10", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Stops when no suitable model exists. A missing or "0" modelID parameter restores the user's
     * last selection; otherwise the given model is cached and saved as the selection. It then
     * loads the tree, hides the leaf switch, and starts in leaf mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (!this.validator()) {
            return;
        }
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelID");
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
        } else {
            this.getPageCache().put(modelCacheKey, modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
        this.refrushBillList();
        getView().setVisible(false, "bar_showleaf");

        // The two sort buttons are kept mutually exclusive according to the saved preference,
        // which defaults to false.
        getView().setVisible(isVisible("isNumberOrderVisable", false), "bar_numberorder");
        getView().setVisible(!isVisible("isNumberOrderVisable", false), "bar_seqorder");
        getPageCache().put(ORGTYPE, "leaf");
    }

    /**
     * Builds the full tree only when model, scenario, year and period all have values. Otherwise
     * the grid stays as it is.
     */
    private void refrushBillList() {
        if (getModel().getValue(model) != null && getModel().getValue(scenario) != null && getModel().getValue(year) != null && getModel().getValue(period) != null) {
            this.refrushBillList(0);
        }
    }

    /**
     * Hides data still under approval in every F7 list. Only the screen plan picker also gets the
     * plan permission filter for the current model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        //去除查看审批中数据
        parameter.setShowApproved(false);
        @SuppressWarnings("unchecked" )
        List<QFilter> qFilters = listParameter.getQFilters();
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(SCREENLIST)) {
            qFilters.add(DataCollectUtil.getPermSceenQFilter(this.getModelId()));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * // 树形数据采集...
     */
    private void refrushBillList(int row) {
        // Rebuilds the whole tree without plan filters. It remembers which organization nodes were
        // expanded, clears the rows, and builds nodes for the permitted base organizations and
        // templates. It then fills their status, writes the rows and caches the nodes. The row
        // argument is not read.
        if (!this.checkRefleshEvn()) {
            return;
        }
        TreeEntryGrid tEntry = this.getControl(treeentryentity);
        List<String> expandIds = (List) tEntry.getExpandNodes();
        // 清除原有数据
        getModel().deleteEntryData(treeentryentity);
        // 查看组织
        DynamicObjectCollection orgs = getHavePermOrgSetWithShare();
        // 用户拥有的全部组织节点
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        // The copy keeps the full organization list. The base ids found from the filtered list are
        // then matched against this copy.
        orgsCopy.addAll(orgs);
        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue(model)).getLong(ID), ((DynamicObject) getModel().getValue(year)).getLong(ID),
                ((DynamicObject) getModel().getValue(period)).getLong(ID), ((DynamicObject) getModel().getValue(scenario)).getLong(ID));
        //单版本组织用基础组织的ID取模板，共享的组织则用，共享组织的ID取模板。
        Set<Long> orgIdSet = getBaseId(orgs);

        //只取基础组织
        List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong(ID)))
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString(NUMBER).toLowerCase(Locale.ENGLISH)))),
                        ArrayList::new));

        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);
        //基础组织树节点
        CollectDataBill billNodes = buildCollectDataNodes(baseOrgDys, hasPermTemplates(), true);
        fillExecuteStatus(billNodes, orgIdSet, null);
        // 拆分
        fill2TreeEntries(billNodes, orgIdSet, expandIds);
        getPageCache().remove("selectIndexes");
        this.cacheResult(billNodes);

        //无模板时给出明确提示
        if (isShowMerge() && billNodes.nodes.isEmpty()) {
            // 当前体系在当前情景财年期间下没有启用的无维度报表模板，合并节点没有可取数的报表
            getView().showTipNotification(ResManager.loadKDString("当前体系在当前情景财年期间下没有启用的无维度报表模板，合并节点没有可取数的报表", "DataCollectedNewPlugin_30",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // The page cache holds the serialized copy, so the in-memory list is cleared once caching
        // is done.
        billNodes.nodes.clear();
    }

    /**
     * The collator's primary strength ignores case and accent differences in numbers. Sequence
     * mode puts null sequences first and breaks ties by number; number mode sorts by number alone.
     */
    private void sortTemplates(List<TemplateModel> templates) {
        // 忽略大小写比较名称
        Collator collator = Collator.getInstance();//获取语言规则
        collator.setStrength(Collator.PRIMARY);
        if ("sequence".equals(getUserSelectSortMethod())) {
            //序号，先按序号进行升序排列，再按编码进行升序排列
            templates.sort(Comparator.comparing(TemplateModel::getSequence, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(DynaEntityObject::getNumber,
                    collator));

        } else if ("number".equals(getUserSelectSortMethod())) {
            //编码顺序
            templates.sort(Comparator.comparing(DynaEntityObject::getNumber, collator));
        }
    }

    /**
     * The saved "isNumberOrderVisable" flag, false by default, selects sequence order when true
     * and number order otherwise.
     */
    private String getUserSelectSortMethod() {
        if (isVisible("isNumberOrderVisable", false)) {
            return "sequence";
        }
        return  "number";
    }


    /**
     * Starts from the dispensed template ids, keeps those valid for the current year and period,
     * then keeps those the user may see, and sorts the result by the user's chosen order.
     */
    private List<TemplateModel> hasPermTemplates() {
        Long fyId = this.getModel().getDataEntity().getDynamicObject(year).getLong(ID);
        Long periodId = this.getModel().getDataEntity().getDynamicObject(period).getLong(ID);
        Long scId = this.getModel().getDataEntity().getDynamicObject(scenario).getLong(ID);
        List<TemplateModel> templates = TemplatePermCrossUtil.hasPermTemplates(filterTemplate(getTemplateModels()), this.getModelId(), fyId, scId, periodId);
        if (CollectionUtils.isNotEmpty(templates)) {
            sortTemplates(templates);
        }
        return templates;
    }

    /**
     * Saves a single-key configuration for the current model and application, attributed to the
     * current user.
     */
    private void saveUserSelect(String key, boolean isVisible) {
        UserSelectModel userSelectModel = new UserSelectModel();
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        userSelectModel.setModel(String.valueOf(this.getModelId()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);

    }

    /**
     * Returns the boolean stored under the key in the user's saved configuration JSON. The default
     * is returned when there is no saved record, no configuration, or no such key.
     */
    public boolean isVisible(String key, boolean isShow) {
        DynamicObject userSelect = queryUserSelect();
        if (userSelect == null) {
            return isShow;
        }
        String configJsonStr = userSelect.getString("config");
        if (StringUtils.isNotEmpty(configJsonStr)) {
            JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if (isShowMore != null) {
                // 序号 排序
                return (boolean) isShowMore;
            }
        }
        return isShow;
    }

    /**
     * Loads the "config" field of the user's saved selection for the current model and
     * application.
     */
    public DynamicObject queryUserSelect() {
        String selectFileds = "config";
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        return UserSelectUtil.getUserSelectById(String.valueOf(this.getModelId()), selectFileds, application);
    }

    /**
     * Uses the "copyfrom" id when it is non-zero, and the organization's own id otherwise. For
     * example, a shared copy with copyfrom 500 yields 500.
     */
    private Set<Long> getBaseId(DynamicObjectCollection orgs) {
        Set<Long> orgIdSet = new HashSet<>(16);
        for (DynamicObject org : orgs) {
            if (org.getLong("copyfrom") == 0) {
                orgIdSet.add(org.getLong(ID));
            } else {
                orgIdSet.add(org.getLong("copyfrom"));
            }
        }
        return orgIdSet;
    }

    /**
     * Includes shared organizations and passes leaf mode as a flag. getHavePermOrgSet is the
     * variant without sharing.
     */
    private DynamicObjectCollection getHavePermOrgSetWithShare() {
        return TemplateRangeService.getHavePermAllDataOrgSetWithShare(getPageCache().get(modelCacheKey), !isShowMerge());
    }

    /**
     * 支持版本化的过滤.
     * 
     * @param templateIds
     * @return
     */
    private List<Long> filterTemplate(List<Long> templateIds) {
        // Keeps the input order and drops ids that TemplateUtil does not return as valid for the
        // current model, year and period.
        Set<Long> templateIdSet = new HashSet<>(templateIds);
        Collection<Long> rigntids =
                TemplateUtil.getRightTplIdByVersioned(((DynamicObject) this.getModel().getValue(model)).getLong(ID),
                        ((DynamicObject) this.getModel().getValue(year)).getLong(ID), ((DynamicObject) this.getModel().getValue(period)).getLong(ID),
                        templateIdSet).values();
        List<Long> newTemplateIds = new ArrayList<>(10);
        for (Long templateId : templateIds) {
            if (rigntids.contains(templateId)) {
                newTemplateIds.add(templateId);
            }
        }
        return newTemplateIds;
    }

    /**
     * 多维过滤树形数据采集...
     * 
     * @param numberList
     * @param templateClassNameList
     * @param templateList
     */
    @SuppressWarnings("rawtypes" )
    private void refreshByParam(List<String> numberList, List templateClassNameList, List templateList, List execStatus) {
        // Builds the tree under a screen plan. Organizations are kept when their number is in
        // numberList, in numberList order. Templates are kept when their name value equals an
        // entry of templateList, and then when their catalog name is in templateClassNameList. An
        // empty filter list keeps everything at that step. execStatus is handed to
        // fillExecuteStatus, which drops non-matching template nodes.
        if (!this.checkRefleshEvn()) {
            return;
        }
        TreeEntryGrid tEntry = this.getControl(treeentryentity);
        List<String> expandIds = (List) tEntry.getExpandNodes();
        // 清除原有数据
        getModel().deleteEntryData(treeentryentity);
        // 模板数据准备
        List<TemplateModel> templates = hasPermTemplates();
        // 查看组织
        DynamicObjectCollection orgs = getHavePermOrgSetWithShare();
        // 用户拥有的全部组织节点
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        orgsCopy.addAll(orgs);

        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue(model)).getLong(ID), ((DynamicObject) getModel().getValue(year)).getLong(ID),
                ((DynamicObject) getModel().getValue(period)).getLong(ID), ((DynamicObject) getModel().getValue(scenario)).getLong(ID));
        // 查看组织
        DynamicObjectCollection orgsList = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(numberList) && CollectionUtils.isNotEmpty(orgs)) {
            for (String s : numberList) {
                for (DynamicObject org1 : orgs) {
                    if (s.equals(org1.getString(NUMBER))) {
                        orgsList.add(org1);
                    }
                }
            }
        } else {
            orgsList.addAll(orgs);
        }
        // 查看模板
        List<TemplateModel> tempList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(templateList) && CollectionUtils.isNotEmpty(templates)) {
            // Sizes are read once because the nested loop compares every template with every
            // filter entry. That is templates × entries comparisons.
            int templateListSize = templateList.size();
            int templatesSize = templates.size();

            for (int i = 0; i < templatesSize; i++) {
                for (int j = 0; j < templateListSize; j++) {
                    if (templates.get(i).get(NAME).equals(templateList.get(j))) {
                        tempList.add(templates.get(i));
                    }
                }
            }
        } else {
            tempList = templates;
        }
        List<TemplateModel> tempList2 = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(templateClassNameList) && CollectionUtils.isNotEmpty(tempList)) {
            tempList2 = tempList.stream().filter(template -> templateClassNameList.contains(((DynaEntityObject) template.get("templatecatalog")).getName()))
                    .collect(Collectors.toList());

        } else {
            tempList2.addAll(tempList);
        }

        Set<Long> orgIdSet = getBaseId(orgsList);

        // 构建树节点
        List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong(ID))).sorted(Comparator.comparing(e -> e.getString(NUMBER)))
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString(NUMBER).toLowerCase(Locale.ENGLISH)))),
                        ArrayList::new));
        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);

        CollectDataBill billNodes = buildCollectDataNodes(baseOrgDys, tempList2, false);
        // 构建执行状态
        fillExecuteStatus(billNodes, orgIdSet, execStatus);
        // 拆分树
        fill2TreeEntries(billNodes, orgIdSet, expandIds);
        getPageCache().remove("selectIndexes");
        this.cacheResult(billNodes);
    }

    /**
     * Checks model, year and period, but not scenario. The missing names are joined with commas
     * into one tip, and the method returns true only when nothing is missing.
     */
    private boolean checkRefleshEvn() {
        StringBuilder msg = new StringBuilder();
        boolean isNull = false;
        if (getModel().getValue(model) == null) {
            // 体系
            msg.append(ResManager.loadKDString("体系", "DataCollectedNewPlugin_11", "fi-bcm-formplugin", new Object[0]));
            isNull = true;
        }
        if (getModel().getValue(year) == null) {
            if (isNull) {
                msg.append(',');
            }
            // 财年
            msg.append(ResManager.loadKDString("财年", "DataCollectedNewPlugin_12", "fi-bcm-formplugin", new Object[0]));
            isNull = true;
        }
        if (getModel().getValue(period) == null) {
            if (isNull) {
                msg.append(',');
            }
            // 期间
            msg.append(ResManager.loadKDString("期间", "DataCollectedNewPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }
        if (msg.length() > 0) {
            // 请选择%s过滤条件。
            getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s过滤条件。", "DataCollectedNewPlugin_14", "fi-bcm-formplugin", new Object[0]), msg.toString()));
        }
        return msg.length() <= 0;
    }

    /**
     * Stores the page dimension text, the dispense map, and the nodes in chunks of three. For
     * example, 7 nodes give chunks 0 and 1 of three nodes and chunk 2 with the last node, with
     * billIndex "2". Six nodes also give billIndex "2", with chunk 2 empty. Zero nodes store no
     * chunks and billIndex "0".
     */
    private void cacheResult(CollectDataBill billNodes) {
        this.getPageCache().put(key_templatePageDimMsgSerial, this.toByteSerialized(getTemplatePageDimDefaultMsgCache()));
        this.getPageCache().put(key_templateDispenseMapSerial, this.toByteSerialized(this.getTemplateDispenseMap()));
        int n = 3, size = billNodes.nodes.size();
        int index = 0;
        if (size != 0) {
            index = size / n;
            for (int i = 0; i < index; i++) {
                List<CollectDataTreeNode> collectDataTreeNodes = billNodes.nodes.subList(n * i, n * (i + 1));
                this.getPageCache().put(key_collectDataTreeBillSerial + i, this.toByteSerialized(new ArrayList<>(collectDataTreeNodes)));
            }
            int count = size % n;
            List<CollectDataTreeNode> collectDataTreeNodes = billNodes.nodes.subList(index * n, index * n + count);
            this.getPageCache().put(key_collectDataTreeBillSerial + index, this.toByteSerialized(new ArrayList<>(collectDataTreeNodes)));

        }
        getPageCache().put("billIndex", String.valueOf(index));
    }

    /**
     * Writes every organization row, but adds template rows only under organizations whose id was
     * in the previous expanded list. Collapsed organizations get their rows later through
     * expandOneRow. Organization rows are marked as group nodes after the batch insert, using the
     * indexes counted while adding rows. Everything is then collapsed, and the remembered nodes
     * are expanded again.
     */
    private void fill2TreeEntries(CollectDataBill billNodes, Set<Long> orgIdList, List<String> expandIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();

        TableValueSetter vs = new TableValueSetter(
                new String[] { "orgnumber", "orgname", "tempcatalog", "tempnumber", "template", "executestatus", "id", "pid", "seq", "pagemember", "modifier",
                        "modifydate", "datacollectid" });

        int count = -1;

        // 为所有筛选的方案进行查询
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        // Page selections for all templates and the given organizations are loaded in one call.
        // getPageDimDefaultMembs then looks them up by "templateId_orgId" instead of querying per
        // row.
        Map<String, Object> temOrgNameMap = this.getAllselectPagesByCondition(templateIds, orgIdList);
        // 维度编码与简码映射
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", NUMBER, "shortnumber", this.getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        // 一次性汇总批量设置值
        ArrayList<Integer> groupNodeIndexs = new ArrayList<>(16);
        ArrayList<Integer> expandIndexs = new ArrayList<>(16);
        boolean expandIdsNotNull = expandIds != null;

        for (CollectDataTreeNode n : billNodes.nodes) {
            count++;
            groupNodeIndexs.add(count);
            // Organization rows use the organization id as their id, pid 0 and seq 1. Their
            // children use the template id, the organization id as pid, and a seq that counts from
            // 0.
            fillDynaEntryByVs(vs, n, false, 0, 1, false, templateIds, temOrgNameMap, dims, cube);
            if (expandIdsNotNull && expandIds.contains(n.orgId.toString())) {
                int seq = 0;
                expandIndexs.add(count);
                for (CollectDataTreeNode child : n.children) {
                    count++;
                    fillDynaEntryByVs(vs, child, true, n.orgId, seq++, child.isSaveByDim, templateIds, temOrgNameMap, dims, cube);
                }
            }
        }

        model.batchCreateNewEntryRow(treeentryentity, vs);
        model.endInit();
        // 再统一标记组织节点所在行
        DynamicObject rowObj = null;
        for (Integer groupNodeIndex : groupNodeIndexs) {
            rowObj = model.getEntryRowEntity(treeentryentity, groupNodeIndex);
            rowObj.set("isgroupnode", true);
        }
        TreeEntryGrid teg = this.getControl(treeentryentity);
        teg.setCollapse(true);
        if (!expandIndexs.isEmpty()) {
            int[] ints = expandIndexs.stream().mapToInt(Integer::intValue).toArray();
            teg.expand(ints);
        }
        this.getView().updateView(treeentryentity);
    }

    private Map<String, Object> getAllselectPagesByCondition(List<Long> templateIds, Set<Long> orgidList) {
        return DefaultPageDimSettingUtil.getAllselectPagesByCondition(MemberReader.findModelNumberById(getModelId()), templateIds, orgidList, false);
    }

    /**
     * The array positions must follow the column order given to the TableValueSetter. Only
     * template rows of templates saved by dimension get page member text; all other rows get null.
     */
    private void fillDynaEntryByVs(TableValueSetter vs, CollectDataTreeNode node, boolean isChild, Object pId, int seq, boolean isSaveByDim, List<Long> templateIds,
            Map<String, Object> temOrgNameMap, Map<Object, Object> dims, String cube) {
        Object[] values = new Object[13];
        values[0] = node.orgNum;
        values[1] = node.orgName;
        values[2] = node.templateCatalog;
        values[3] = node.templateNum;
        values[4] = node.templateName;
        values[5] = node.executeStatus;
        values[6] = isChild ? node.templateId : node.orgId;
        values[7] = pId;
        values[8] = seq;
        if (isChild && isSaveByDim) {
            values[9] = getPageDimDefaultMembs(node, templateIds, temOrgNameMap, dims, cube);

        } else {
            values[9] = null;
        }

        values[10] = node.collectModifier;
        values[11] = node.collectTime;
        values[12] = node.id;
        vs.addRow(values);
    }

    /**
     * Entity, year, period and scenario member trees are fixed by the page itself. They are
     * therefore not counted or shown as page dimensions to set.
     */
    private Set<String> excludeDims = Sets.newHashSet("bcm_entitymembertree", "bcm_fymembertree", "bcm_periodmembertree", "bcm_scenemembertree");

    private HashMultimap<Long, DynamicObject> dispenseMap;

    /**
     * Returns cached text for "templateNumber||orgNumber" when present. Otherwise it takes the
     * organization-specific selection "templateId_orgId", then the template-wide one
     * "templateId_0", then the template's default page members, built once per template per
     * request. An empty result is stored as the localized no-members text, which
     * showPageDimSetting checks for.
     */
    private String getPageDimDefaultMembs(CollectDataTreeNode node, List<Long> templateIds, final Map<String, Object> temOrgNameMap, final Map<Object, Object> dims,
            final String cube) {
        String tempalteNum = node.templateNum;
        String orgNum = node.orgNum;
        if (getTemplatePageDimDefaultMsgCache().containsKey(tempalteNum + "||" + orgNum)) {
            return getTemplatePageDimDefaultMsgCache().get(tempalteNum + "||" + orgNum);
        }
        StringBuilder msg = new StringBuilder();
        String tKey = node.templateId + "_" + node.orgId;
        if (temOrgNameMap.containsKey(tKey)) {
            msg.append(temOrgNameMap.get(tKey));
        } else if (temOrgNameMap.containsKey(node.templateId + "_" + 0L)) {
            msg.append(temOrgNameMap.get(node.templateId + "_" + 0L));
        }
        if (StringUtils.isEmpty(msg.toString())) {
            // The node stores the template id as an Object holding a Long, so the cast is needed
            // to key the per-template ThreadCache entry.
            Long tmpId = (Long) node.templateId;
            String pagedef = ThreadCache.get("pagedefcache" + tmpId, () -> {
                TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
                return DataCollectUtil.getTemplatePageDimDefaultMembInfo(t, excludeDims, dims, cube);
            });
            msg.append(pagedef);
        }
        getTemplatePageDimDefaultMsgCache().put(tempalteNum + "||" + orgNum,
                msg.length() <= 0 ? ResManager.loadKDString("无设置成员", "DataCollectedNewPlugin_16", "fi-bcm-formplugin", new Object[0]) : msg.toString());
        return getTemplatePageDimDefaultMsgCache().get(tempalteNum + "||" + orgNum);
    }

    /**
     * Compares the number of page dimensions the template needs with what is set. A count of 0, as
     * for a template not saved by dimension, means nothing is missing. With a stored page
     * selection, any difference in count means missing. Otherwise the comma-separated cached text
     * is counted: with 3 needed, "A,B" gives 2 and reports missing.
     */
    private boolean isExistNullDimMemb(String templateNum, Object orgid, String orgNum) {
        long tmpId = getTempNumToIds().get(templateNum);
        int pageselect = DataCollectUtil.getPageSelectNum(getModelId(), tmpId, orgid);
        int count = (int) ThreadCache.get("count" + tmpId, () -> getPageViewCount(tmpId));
        if (count == 0) {
            return false;
        }
        if (pageselect > 0) {
            return count != pageselect;
        } else {
            if (getTemplatePageDimDefaultMsgCache().get(templateNum + "||" + orgNum) == null
                    || getTemplatePageDimDefaultMsgCache().get(templateNum + "||" + orgNum).split(",").length != count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts page dimension and page property entries whose member entity is not excluded. A
     * template not saved by dimension returns 0.
     */
    private int getPageViewCount(long tmpId) {
        TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
        if (!t.isSaveByDim()) {
            return 0;
        }

        // A mutable holder is needed because the lambdas below cannot assign a local int.
        Counter counter = new Counter(0);
        t.getPageDimensionEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                counter.count++;
            }
        });
        t.getPagePropEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                counter.count++;
            }
        });
        return counter.count;
    }

    /**
     * Builds the template number to id map once per request through ThreadCache. It covers only
     * templates valid for the current model, year and period.
     */
    @SuppressWarnings("unchecked" )
    private Map<String, Long> getTempNumToIds() {
        Map<String, Long> nti = ThreadCache.get("TempNumToIds", () -> {
            Map<String, Long> map = new HashMap<>();
            DynamicObject[] nums = BusinessDataServiceHelper.load("bcm_templateentity", "id,number",
                    new QFilter[] { new QFilter(ID, "in", getFilterVersionTemplateIds()) });
            if (nums != null) {
                for (DynamicObject dy : nums) {
                    map.put(dy.getString(NUMBER), dy.getLong(ID));
                }
            }
            return map;
        });
        return nti;
    }

    /**
     * Returns the dispensed template ids that TemplateUtil reports as valid for the current year
     * and period.
     */
    private Collection<Long> getFilterVersionTemplateIds() {
        List<Long> ids = getTemplateModels();
        Collection<Long> rightids =
                TemplateUtil.getRightTplIdByVersioned(((DynamicObject) this.getModel().getValue(model)).getLong(ID),
                        ((DynamicObject) this.getModel().getValue(year)).getLong(ID), ((DynamicObject) this.getModel().getValue(period)).getLong(ID),
                        new HashSet<>(ids)).values();
        return rightids;
    }

    /**
     * Loads the text map from the page cache on first use in a request, or starts an empty map.
     * Callers that add entries must store it back, as cacheResultVirtual and closedCallBack do.
     */
    @SuppressWarnings("unchecked" )
    private Map<String, String> getTemplatePageDimDefaultMsgCache() {
        if (this.templatePageDimDefaultMsgCache == null) {
            String serial = this.getPageCache().get(key_templatePageDimMsgSerial);
            if (StringUtils.isNotEmpty(serial)) {
                this.templatePageDimDefaultMsgCache = (Map<String, String>) this.deSerializedBytes(serial);
            } else {
                this.templatePageDimDefaultMsgCache = new HashMap<>(16);
            }
        }
        return templatePageDimDefaultMsgCache;
    }

    /**
     * Loads every bcm_datacollect record of the period for the given organizations into a table
     * keyed by (organization, template). Each template node gets its status, record id and times
     * from that table. With a status filter, template nodes whose status code is not listed are
     * removed; a missing record counts as the not-executed code. Organization nodes left without
     * children are removed.
     */
    private void fillExecuteStatus(CollectDataBill billNodes, Set<Long> orgIdSet, List<Integer> execStatus) {
        Long modelId = LongUtil.toLong(this.getPageCache().get(modelCacheKey));
        Long fyId = ((DynamicObject) this.getModel().getDataEntity().get(year)).getLong(ID);
        Long periodId = ((DynamicObject) this.getModel().getDataEntity().get(period)).getLong(ID);
        Long scene = ((DynamicObject) this.getModel().getDataEntity().get(scenario)).getLong(ID);
        QFBuilder filter = new QFBuilder();
        filter.add(model, "=", modelId);
        filter.and(scenario, "=", scene);
        filter.and("fy", "=", fyId);
        filter.and(period, "=", periodId);
        // 组织id为基础组织Id
        filter.and("org", "in", orgIdSet);
        DynamicObjectCollection allstatus =
                QueryServiceHelper.query("bcm_datacollect", "id,org.id,template.id,collectstatus,modifydate,modifier, starttime", filter.toArray());
        Table<Long, Long, DynamicObject> statustable = HashBasedTable.create();
        for (DynamicObject obj : allstatus) {
            statustable.put(obj.getLong("org.id"), obj.getLong("template.id"), obj);
        }
        Iterator<CollectDataTreeNode> nodes = billNodes.nodes.iterator();
        while (nodes.hasNext()) {
            CollectDataTreeNode n = nodes.next();
            Date maxCollectTime = new Date(0);
            Object collectModifier = null;
            AtomicInteger allUnExecuting = new AtomicInteger(0);
            AtomicInteger allExecuted = new AtomicInteger(0);
            AtomicInteger allExecuting = new AtomicInteger(0);
            Iterator<CollectDataTreeNode> iterator = n.children.iterator();
            String toExcute = DataCollectRecordEnum.TOEXCUTE.getValue();
            String excuting = DataCollectRecordEnum.EXCUTING.getValue();
            String executed = DataCollectRecordEnum.EXECUTED.getValue();
            String breaked = DataCollectRecordEnum.BREAK.getValue();
            String ready = DataCollectRecordEnum.READY.getValue();
            while (iterator.hasNext()) {
                CollectDataTreeNode c = iterator.next();
                DynamicObject s = statustable.get(c.orgId, c.templateId);
                if (CollectionUtils.isNotEmpty(execStatus)) {
                    // The not-executed index is a digit character, so subtracting '0' gives its
                    // numeric code for comparison with the filter list.
                    if ((s != null && !execStatus.contains(s.getInt("collectstatus"))) || (s == null && !execStatus.contains(DataCollectRecordEnum.TOEXCUTE.index - '0'))) {
                        iterator.remove();
                        continue;
                    }
                }
                if (s != null && s.get("template.id").equals(c.templateId)) {
                    c.id = s.getLong(ID);
                    // Codes 1 to 5 mean not executed, executing, executed, broken and ready.
                    // Broken and ready count as executing when the parent status is worked out.
                    switch (s.getInt("collectstatus")) {
                        case 1:
                            c.executeStatus = toExcute;
                            allUnExecuting.incrementAndGet();
                            break;
                        case 2:
                            c.executeStatus = excuting;
                            allExecuting.incrementAndGet();
                            break;
                        case 3:
                            c.executeStatus = executed;
                            allExecuted.incrementAndGet();
                            break;
                        case 4:
                            c.executeStatus = breaked;
                            allExecuting.incrementAndGet();
                            break;
                        case 5:
                            c.executeStatus = ready;
                            allExecuting.incrementAndGet();
                            break;
                    }
                    // A record that is back at not executed shows no times or modifier, even if it
                    // ran before.
                    if (s.getString("collectstatus").equals("1")) {
                        // clear 执行时间
                        c.collectTime = null;
                        c.collectModifier = null;
                        c.startTime = null;
                    } else {
                        c.collectTime = s.getDate("modifydate");
                        c.collectModifier = s.get("modifier");
                        c.startTime = s.getDate("starttime");
                    }
                    // Tracks the latest collection time and its modifier among the children, for
                    // display on the organization row.
                    if (c.collectTime != null && c.collectTime.compareTo(maxCollectTime) > 0) {
                        maxCollectTime = c.collectTime;
                        collectModifier = c.collectModifier;
                    }
                }
            }
            if (n.children.size() == 0) {
                nodes.remove();
            } else {
                // All children executed gives executed. No child executed or executing gives not
                // executed. Any mix gives the weaving status; for example [executed, executed, not
                // executed] is mixed.
                if (allExecuted.get() == n.children.size()) {
                    n.executeStatus = executed;
                    n.collectTime = maxCollectTime;
                    n.collectModifier = collectModifier;
                    continue;
                }
                if (allExecuted.get() == 0 && allExecuting.get() == 0) {
                    n.executeStatus = toExcute;
                    continue;
                }
                n.executeStatus = DataCollectRecordEnum.WEAVING.getValue();
                n.collectTime = maxCollectTime;
                n.collectModifier = collectModifier;

            }
        }
    }

    /**
     * Creates one organization node per organization, in the given order, with a child node for
     * each template distributed to that organization and not marked as filtered for the user.
     * Organizations without children are left out. rowIndex is a running counter shared by parents
     * and children: org A with two templates takes 0, 1 and 2, and an org with none still uses up
     * 3.
     */
    private CollectDataBill buildCollectDataNodes(DynamicObjectCollection orgs, Collection<TemplateModel> templates, Boolean isTrue) {
        Map<String, Boolean> isFilterMap = TemplateUtil.getIsFilterMap(templates, this.getModelId(), Long.valueOf(RequestContext.get().getUserId()));
        CollectDataBill bill = new CollectDataBill();
        AtomicInteger rowIndex = new AtomicInteger();
        if (orgs != null && !templates.isEmpty()) {
            Set<Long> tplIdSet = new HashSet<>(16);
            templates.stream().mapToLong(t -> t.getId()).forEach(tplIdSet::add);
            // 批量查询模板分配组织
            Map<Long, Set<Long>> templateMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(this.getModelId(), tplIdSet);
            HashMap<Long, Map<String, String>> templateMaps = new HashMap<>();
            templates.forEach(t -> {
                HashMap<String, String> templatInfo = new HashMap<>(4);
                templatInfo.put("name", t.getName());
                templatInfo.put("catalogName", t.getTemplateCatalog().getName());
                templatInfo.put("templateNum", t.getNumber());
                templatInfo.put("isSaveByDim", t.get("issavebydim").toString());
                templateMaps.put(t.getId(), templatInfo);
            });

            orgs.forEach(e -> {
                CollectDataTreeNode pNode = new CollectDataTreeNode();
                pNode.rowIndex = rowIndex.getAndIncrement();
                String orgNum = e.getString(NUMBER);
                pNode.orgNum = orgNum;
                String orgName = e.getString(NAME);
                pNode.orgName = orgName;
                long orgId = e.getLong(ID);
                pNode.orgId = orgId;
                // 全部
                pNode.templateName = ResManager.loadKDString("全部", "DataCollectedNewPlugin_17", "fi-bcm-formplugin", new Object[0]);
                templates.forEach(t -> {
                    long templateId = t.getId();
                    // Skips templates with no distribution record or not distributed to this
                    // organization's id.
                    if (templateMap.get(templateId) == null || !templateMap.get(templateId).contains(e.getLong(ID))) {
                        return;
                    }
                    // 判断模板是否过滤
                    Boolean isFilter = isFilterMap.get(t.getNumber());
                    if (isFilter != null) {
                        if (isFilter) {
                            return;
                        }
                    }
                    Map<String, String> info = templateMaps.get(templateId);
                    CollectDataTreeNode childNode = new CollectDataTreeNode();
                    childNode.orgNum = orgNum;
                    childNode.orgName = orgName;
                    childNode.orgId = orgId;
                    childNode.templateCatalog = info.get("catalogName");
                    childNode.templateName = info.get("name");
                    childNode.templateNum = info.get("templateNum");
                    childNode.templateId = templateId;
                    Boolean isSaveByDim = Boolean.valueOf(info.get("isSaveByDim"));
                    childNode.isSaveByDim = isSaveByDim;
                    childNode.rowIndex = rowIndex.getAndIncrement();
                    pNode.children.add(childNode);
                });
                if (!pNode.children.isEmpty()) {
                    bill.add(pNode);
                }
            });
        }
        return bill;
    }

    private Set<DynamicObject> getTemplateDispense(TemplateModel t) {
        if (dispenseMap == null) {
            dispenseMap = HashMultimap.create();
            List<Long> dispenseTemplateIds = getTemplateModels();
            if (dispenseTemplateIds != null) {
                QFBuilder qfb = new QFBuilder();
                qfb.add(model, "=", t.getModelId());
                qfb.add("template", "in", dispenseTemplateIds);
                DynamicObjectCollection coll = QueryServiceHelper.query("bcm_distributionentity",
                        "template.id,entity.id,entity.number,entity.longnumber,definedpropertyvalue.number,definedpropertyvalue.id,definedpropertyvalue.longnumber,memrangdecombo",
                        qfb.toArray());
                coll.forEach(e -> {
                    dispenseMap.put(e.getLong("template.id"), e);
                });
            }
        }
        return dispenseMap.containsKey(t.getId()) ? dispenseMap.get(t.getId()) : new HashSet<>(0);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Returns the in-request map, else restores it from the page cache, else starts an empty map
     * that cacheResult will store.
     */
    @SuppressWarnings("unchecked" )
    private Map<String, Map<String, Boolean>> getTemplateDispenseMap() {
        if (this.templateDipenseMap != null) {
            return this.templateDipenseMap;
        }
        String serial = this.getPageCache().get(key_templateDispenseMapSerial);
        if (StringUtils.isNotEmpty(serial)) {
            this.templateDipenseMap = (Map<String, Map<String, Boolean>>) this.deSerializedBytes(serial);
        } else {
            this.templateDipenseMap = new HashMap<>(16);
        }
        return this.templateDipenseMap;
    }

    /**
     * Permitted organizations without shared copies; the flag passed is true in leaf mode.
     */
    private DynamicObjectCollection getHavePermOrgSet() {

        return TemplateRangeService.getHavePermOrgSet(this.getPageCache().get(modelCacheKey), !this.isShowMerge());
    }

    /**
     * 基础信息
     */
    @SuppressWarnings("unchecked" )
    private List<Long> getTemplateModels() {
        // Uses the instance list, then the cached serialized list, which is returned without being
        // stored in the field. Otherwise the dispensed template ids are loaded; in merge mode only
        // templates with issavebydim '0' are kept. The result is stored in the field and in the
        // page cache.
        if (this.templateIds == null) {
            String templateIdsSerial = this.getPageCache().get(key_templateModelSerial);
            if (StringUtils.isNotEmpty(templateIdsSerial)) {
                return (List<Long>) this.deSerializedBytes(templateIdsSerial);
            }
            Set<Long> ids = TemplateDistributionOrgUtil.getDispenseTemplateIds(this.getPageCache().get(modelCacheKey));
            if (isShowMerge()) {
                DynamicObjectCollection ts = QueryServiceHelper.query("bcm_templateentity", ID, new QFilter[] { new QFilter(ID, "in", ids),
                        // 去掉按维度保存的模板
                        new QFilter("issavebydim", "=", '0') });
                if (ts != null) {
                    ids.clear();
                    ts.forEach(o -> ids.add(o.getLong(ID)));
                }
            }
            this.templateIds = new ArrayList<>(ids);
            this.getPageCache().put(key_templateModelSerial, this.toByteSerialized(templateIds));
        }
        return this.templateIds;
    }

    /**
     * Clears the grid on any field change. A model change resets the dimensions, drops cached
     * dimension data, template and tree caches and plan filters, then refreshes. A scenario change
     * also clears the period. A dimension change refreshes only when propertyChangedDimUse returns
     * true. A plan change caches that plan's filters, while clearing the plan restores the
     * unfiltered tree.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        getModel().deleteEntryData(treeentryentity);
        TreeEntryGrid teg = this.getControl(treeentryentity);
        teg.getView().updateView();
        // 字段名
        String key = e.getProperty().getName();
        // 新值
        DynamicObject newValue = e.getChangeSet()[0].getNewValue() instanceof DynamicObject ? (DynamicObject) e.getChangeSet()[0].getNewValue() : null;
        // Non-entity new values become null, which the plan branch treats as a cleared plan.
        if (model.equals(key)) {
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            // 切换体系的时候清空缓存的双维度字段
            getPageCache().remove("dimCache");
            this.release();

            getView().setVisible(isVisible("isNumberOrderVisable", false), "bar_numberorder");
            getView().setVisible(!isVisible("isNumberOrderVisable", false), "bar_seqorder");

            // 切换体系的时候，清空流程的过滤条件。
            this.clearFilterCache();
            this.refrushByFilter();
        } else if (dimKeys.contains(key)) {
            if ("scenario".equals(key)) {
                getModel().setValue("period", null);
            }
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
            this.refrushByFilter();
        } else if (SCREENLIST.equals(key)) {
            if (newValue == null) {
                this.clearFilterCache();
                this.refrushBillList();
                return;
            }
            // 筛选方案查询逻辑。将筛选方案的组织、模板等信息存到缓存
            releaseBillCache();
            cacheParams(newValue.getLong(ID));
            this.refrushByFilter();
        }
    }

    /**
     * Reads the plan's organizations, catalogs, templates and statuses, and caches each list under
     * its own key for refrushByFilter. A true "check" flag marks a plan without effective
     * conditions: the user is told, and the empty lists are cached anyway.
     */
    private void cacheParams(Long planId) {
        Map<String, List> plan = kd.fi.bcm.business.util.DataCollectUtil.datacollectscreenById(planId);
        boolean check = (boolean) plan.get("check").get(0);
        if (check) {
            // 无效的筛选方案（未设置任何有效的过滤条件），不会过滤任何数据。
            getView().showTipNotification(ResManager.loadKDString("无效的筛选方案（未设置任何有效的过滤条件），不会过滤任何数据。", "DataCollectedNewPlugin_40",
                    "fi-bcm-formplugin", new Object[0]));
        }
        List<String> orgNums = plan.get("orgNums");
        List<Long> orgIdList = plan.get("orgIds");
        List<String> catalogNames = plan.get("catalogNames");
        List<Long> catalogIds = plan.get("catalogIds");
        List<String> templateNameList = plan.get("templateNums");
        List<Integer> execStatus = plan.get("status");

        // 各项筛选条件分开缓存
        getPageCache().put("numberList", toByteSerialized(orgNums));
        getPageCache().put("orgIdList", toByteSerialized(orgIdList));
        getPageCache().put("templateClassNameList", toByteSerialized(catalogNames));
        getPageCache().put("templateClassIdList", toByteSerialized(catalogIds));
        getPageCache().put("templateList", toByteSerialized(templateNameList));
        getPageCache().put("execStatus", toByteSerialized(execStatus));
    }

    private void collectPropertys(List<String> numberList, List<Long> idList, Map<Object, DynamicObject> dys, String property) {
        for (DynamicObject value : dys.values()) {
            numberList.add(value.getString(property));
            idList.add(value.getLong(ID));
        }
    }

    /**
     * Removes the tree chunks, the bare prefix key, the dispense map, the template id list and the
     * page dimension text from the page cache. The next refresh rebuilds them.
     */
    private void release() {
        this.releaseBillCache();
        this.getPageCache().remove(key_collectDataTreeBillSerial);
        this.getPageCache().remove(key_templateDispenseMapSerial);
        this.getPageCache().remove(key_templateModelSerial);
        this.getPageCache().remove(key_templatePageDimMsgSerial);

    }

    /**
     * Removes chunk keys 0 to billIndex inclusive. For example, billIndex "2" removes chunks 0, 1
     * and 2. The billIndex entry itself stays.
     */
    private void releaseBillCache() {
        String billIndex = this.getPageCache().get("billIndex");
        if (StringUtils.isEmpty(billIndex)) {
            return;
        }
        Integer index = Integer.valueOf(billIndex);
        for (Integer i = 0; i < index; i++) {
            this.getPageCache().remove(key_collectDataTreeBillSerial + i);
        }
        this.getPageCache().remove(key_collectDataTreeBillSerial + index);

    }

    /**
     * 校验
     */
    @SuppressWarnings("rawtypes" )
    private String checkCollect(int[] selecRows, List<Integer> selectRows) {
        // Walks template rows only. A row whose page member text is non-empty but whose page
        // dimensions are incomplete is left out and its template name is recorded. Executing or
        // ready rows are also left out, and every other row is added to selectRows. The returned
        // text is empty when no template is missing members; otherwise it lists the names and asks
        // for confirmation.
        Set<String> templateNames = null;
        for (int i : selecRows) {
            DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, i);
            String status = dy.getString("executestatus");
            if (dy.getLong("pid") != 0) {
                // An empty page member text means no plan was found. Such rows skip the
                // missing-member warning and go on to the status check.
                if (!StringUtil.equals(dy.getString("pagemember"), "")) { // 除去未找到方案的情况，不做提醒
                    if (isExistNullDimMemb(dy.getString("tempnumber"), dy.getLong("pid"), dy.getString("orgnumber"))) {
                        // 未设置页面维成员，加入提示
                        if (templateNames == null) {
                            templateNames = new HashSet<>();
                        }
                        templateNames.add(dy.getString("template"));
                        continue;
                    }
                }
                if (DataCollectRecordEnum.EXCUTING.getValue().equals(status) || DataCollectRecordEnum.READY.getValue().equals(status)) {
                    // 移除执行中和准备执行选中的行
                    continue;
                }
                selectRows.add(i);
            }
        }
        StringBuffer str = new StringBuffer();
        if (templateNames != null && !templateNames.isEmpty()) {
            str.append(Joiner.on(",").join(templateNames));
            str.append(ResManager.loadKDString("没有设置页面维成员，这些报表将无法采集到数据，确定继续执行数据采集？", "DataCollectedNewPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
        return str.toString();
    }

    /**
     * Keys each selected row as "templateId|orgId|currency", using the currency from its page
     * selection. The default is EC, and EC, DC or PC is turned into the organization's real
     * currency. Reports in status C or D drop their rows. When not recollecting, a status B report
     * drops its row unless that row was in the user's cached selection, so rows added only by
     * ordering are dropped.
     */
    private List<Integer> selectRowByReportStatus(List<Integer> selectRow, boolean isRecollect) {
        if (selectRow.isEmpty()) {
            return selectRow;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModelId()));
        builder.add(new QFilter("scene", "=",
                ((DynamicObject) this.getModel().getValue(DataCollectedNewPlugin.scenario)).getLong(ID)));
        builder.add(new QFilter("fyear", "=",
                ((DynamicObject) this.getModel().getValue(DataCollectedNewPlugin.year)).getLong(ID)));
        builder.add(new QFilter("period", "=",
                ((DynamicObject) this.getModel().getValue(DataCollectedNewPlugin.period)).getLong(ID)));
        CollectDataBill billNodes = getCollectDataBillFromCache();

        Map<String, Integer> map = new HashMap<>(16);

        Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = this.getComMemMaps(selectRow, billNodes);
        Set<Long> orgs = new HashSet<>(10);
        Set<Long> templates = new HashSet<>(10);
        for (int i : selectRow) {
            DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, i);
            templates.add(dy.getLong(ID));
            for (CollectDataTreeNode node : billNodes.nodes) {
                if (node.orgNum.equals(dy.getString("orgnumber"))) {
                    orgs.add(LongUtil.toLong(node.orgId));
                    // getComMemMaps returns an entry for this org number and template (empty when the
                    // template has no page selection).
                    Map<String, String> orgTempMap = comMemMapsMaps.get(node.orgNum).get(dy.getLong(ID));
                    // Templates with no currency in their page selection are treated as EC and
                    // then resolved like the other placeholder currencies.
                    String curNum = "EC";
                    if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                        curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
                    }
                    //取数公式【外】,样表公币币别特殊处理
                    if ("EC".equals(curNum) || "DC".equals(curNum) || "PC".equals(curNum)) {
                        //转成真实币
                        Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getCurModelNumber(), ((Long) node.orgId).longValue(), "EIRpt", curNum, 0L, 0L);
                        curNum = msg.p2;
                    }
                    // temp|orgid|currency
                    map.put(dy.getLong(ID) + "|" + node.orgId + "|" + curNum, i);
                }
            }
        }
        //释放内存
        billNodes.nodes.clear();

        builder.add(new QFilter("entity", "in", orgs));
        builder.add(new QFilter("template", "in", templates));

        List<Integer> needDel = new ArrayList<>();
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "entity,template,reportstatus, currency.number", builder.toArray());
        List<Integer> realSelect = new ArrayList<>(16);
        try {
            realSelect = (List<Integer>) JSONUtils.cast(getPageCache().get("executecollect"), List.class);
        } catch (IOException e) {
            log.error("io error", e);
        }
        for (DynamicObject dot : col) {
            String reportstatus = dot.getString("reportstatus");
            String key = "";
            if (reportstatus.equals("C") || reportstatus.equals("D")) {
                key = getReportKey(dot);
                // If a report has no matching row key, map.get yields null. The null is added to
                // the list, and removeAll ignores it.
                needDel.add(map.get(key));
            }
            // 审核中 -》 跳过
            if (!isRecollect && reportstatus.equals("B")) {
                if (StringUtil.isEmptyString(key)) {
                    key = getReportKey(dot);
                }
                if (!realSelect.contains(map.get(key))) {
                    needDel.add(map.get(key));
                }
            }
        }
        selectRow.removeAll(needDel);
        return selectRow;
    }

    /**
     * Must match the row keys built above: template id, organization id and currency number,
     * separated by "|".
     */
    private static String getReportKey(DynamicObject dot) {
        return dot.getString("template") + "|" + dot.getString("entity") + "|" + dot.getString("currency.number");
    }

    /**
     * Groups the selected template ids by organization number and asks for each organization's
     * page selections once. The result is keyed by organization number and then template id.
     */
    private Map<String, Map<Long, Map<String, String>>> getComMemMaps(List<Integer> selectRow, CollectDataBill billNodes) {
        Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMapWithExpectedSize(16);
        for (int i : selectRow) {
            DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, i);
            List<Long> tempIDList = orgNumTempIdMap.get(dy.getString("orgNumber"));
            if (CollectionUtils.isEmpty(tempIDList)) {
                tempIDList = Lists.newArrayList(dy.getLong(ID));
            } else {
                tempIDList.add(dy.getLong(ID));
            }
            orgNumTempIdMap.put(dy.getString("orgNumber"), tempIDList);
        }

        Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
            Map<Long, Map<String, String>> comMemMaps =
                    kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(this.getCurModelNumber(), entry.getKey(), entry.getValue());
            result.put(entry.getKey(), comMemMaps);
        }

        return result;
    }

    /**
     * 校验是否存在体系
     *
     * @return
     */
    @Override
    protected boolean validator() {
        // Needs a check only when no model id is cached. Without any model whose report type is
        // CM, or RPT or "5" for a report application, a tip is shown and false is returned, which
        // stops afterCreateNewData.
        String modulid = getPageCache().get(modelCacheKey);
        if (StringUtils.isEmpty(modulid)) {
            QFilter filter = new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
            if (this.isRPT()) {
                filter.or(new QFilter("ReportType", "=", ApplicationTypeEnum.RPT.getOIndex())).or(new QFilter("ReportType", "=", "5"));
            }
            if (!QueryServiceHelper.exists("bcm_model", new QFilter[] { filter })) {
                // 没有管理报表体系
                this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the page-dimension permission before opening the member setting for the clicked row.
     */
    private void hyperclick(HyperLinkClickEvent e) {
        checkPerm("pagedimmember");
        // 当前行是第几行
        int rowIndex = e.getRowIndex();
        showPageDimSetting(rowIndex);
    }

    /**
     * Keeps organization rows and their template rows selected together. Clicking an organization
     * row expands it and selects it with its children. Selecting every template of an organization
     * adds its organization row, and removing one takes it away. The previous selection is kept as
     * serialized bytes under "selectIndexes" and compared with the grid's current "selRows" to
     * tell whether rows were added, removed or clicked again.
     */
    private void rowClick(RowClickEvent evt) {
        if (checkFilterDims()) {
            return;
        }
        // 取当前选中行
        int rowIndex = getModel().getEntryCurrentRowIndex(treeentryentity);

        // 当前行实体
        DynamicObject rowObj = getModel().getEntryRowEntity(treeentryentity, rowIndex);

        if (rowObj == null) {
            return;
        }
        String orgNum = rowObj.getString("orgnumber");// 组织编码
        String id = String.valueOf(rowObj.getLong(ID));// 组织id
        int clickRow = evt.getRow();// 点击行下标

        List<Integer> selectlist = new ArrayList<>();
        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        Map<String, Object> map = treeentry.getEntryState().getState();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // 被选中行集合
            if ("selRows".equals(entry.getKey())) {
                @SuppressWarnings("unchecked" )
                List<Object> allrows = (List<Object>) entry.getValue();
                for (Object obj : allrows) {
                    String var = obj + "";
                    // Entries starting with "empty_rk" are not row indexes and would fail
                    // Integer.valueOf, so they are skipped.
                    if (!var.startsWith("empty_rk")) {
                        selectlist.add(Integer.valueOf(var));
                    }
                }
            }
        }
        int[] selects = new int[selectlist.size()];
        for (int i = 0; i < selectlist.size(); i++) {
            selects[i] = selectlist.get(i).intValue();
        }
        // A click outside a row, or a selection covering every row, is handled apart from the
        // rest. Select-all expands every organization, and anything else clears the remembered
        // selection.
        if (clickRow == -1 || selects.length == this.getModel().getEntryRowCount(treeentryentity)) {
            if (selects.length == this.getModel().getEntryRowCount(treeentryentity)) {
                this.expandAllRow();
            } else {
                getPageCache().remove("selectIndexes");
                getView().updateView(treeentryentity);
            }
            return;
        }
        // Chunk 0 exists only after a tree has been cached. Without it, the grid's own selection
        // is left as it is.
        String serial = getPageCache().get("collectDataTreeBillSerial0");
        if (StringUtils.isNotEmpty(serial)) {
            int[] extend;
            CollectDataBill bill = this.getCollectDataBillFromCache();
            String selectIndexesSerial = getPageCache().get("selectIndexes");
            if (StringUtils.isNotEmpty(selectIndexesSerial)) {
                // 有之前的选中状态
                int[] preSelectIndexes = (int[]) this.deSerializedBytes(selectIndexesSerial);
                // 单选
                if (selects.length == 1 && clickRow == selects[0]) {
                    if (Ints.contains(preSelectIndexes, clickRow)) {
                        // 取消的是已选中的
                        // 单选已选中时，选哪个反选哪个
                        if (preSelectIndexes.length == 2) {
                            // 取消的时候，考虑合并行状态，要和前一个状态一组，现应该为双选,减去，剩下的还是合并的情况
                            if (isSelectOrgNode(bill, clickRow) || (isSelectOrgNode(bill, preSelectIndexes[0]) && !isSelectOrgNode(bill, preSelectIndexes[1]))) {
                                treeentry.selectRows(new int[0], clickRow);
                                getPageCache().remove("selectIndexes");
                            } else {
                                selects = handleRemoveOrgNode(selects, clickRow);
                                treeentry.selectRows(selects, clickRow);
                                getPageCache().put("selectIndexes", toByteSerialized(selects));
                            }
                        } else {
                            treeentry.selectRows(preSelectIndexes, clickRow);
                        }
                        return;
                    }
                    // 选中其他
                    if (rowObj.getLong("pid") == 0) {
                        // 选中的是组织行，进行展开
                        expandOneRow(clickRow, orgNum, id);
                        // Uses the rowIndex values assigned when the tree was built, which cover
                        // the organization and all its children.
                        extend = collectNodeRowIndexes(this.findOrgNode(bill, clickRow), true);
                        selects = extend;
                    } else {
                        // 选中的是模板行，需要把组织行是否选中默认处理一下
                        selects = handleAddOrgNode(selects, clickRow);
                    }
                } else {
                    // A longer selection than before means rows were added. Added organization
                    // rows are expanded, and the indexes of later rows are shifted by the inserted
                    // children.
                    boolean isIncrease = selects.length - preSelectIndexes.length > 0;
                    if (isIncrease) {
                        // 合并状态，只针对单个和多个合并行的情况。ctrl+shift多选，shift多选跳过
                        // 展开，若已经展开的，则不再展开
                        if (isSelectOrgNodeVirtual(rowObj)) {
                            int newRowCount = expandOneRow(clickRow, orgNum, id);
                            extend = collectNodeRowIndexesVirtual(this.findOrgNodeVirtual(bill, orgNum), clickRow);
                            selects = getActualSelects(clickRow, preSelectIndexes, extend, newRowCount);
                        } else {
                            // 若是模板行，需要增加组织行
                            selects = handleAddOrgNode(selects, clickRow);
                        }
                    } else {
                        // 合并状态：只针对单个和多个合并行的情况。
                        // 子代表和组织代码：新数量肯定比原来的小，且能找到一个数组中存在而另一个数组不存在的元素。
                        // 直接合并状态判断是否合并情况，是否要取消勾选
                        List<Integer> bigList = new ArrayList<>(Ints.asList(preSelectIndexes));
                        // When exactly one row was removed and it is an organization row, its
                        // children are deselected with it. When it is a template row, the
                        // organization row is deselected.
                        boolean isRemoved = bigList.removeAll(Ints.asList(selects));
                        if (isRemoved && bigList.size() == 1) {
                            DynamicObject removedRowObj = getModel().getEntryRowEntity(treeentryentity, bigList.get(0).intValue());
                            String removedOrgNum = removedRowObj.getString("orgnumber");
                            if (isSelectOrgNodeVirtual(removedRowObj)) {
                                extend = collectNodeRowIndexesVirtual(this.findOrgNodeVirtual(bill, removedOrgNum), bigList.get(0));
                                bigList = new ArrayList<>(Ints.asList(preSelectIndexes));
                                bigList.removeAll(Ints.asList(extend));
                                // 减去已经点击的，就像没有点击过一样
                                selects = Ints.toArray(bigList);
                            } else {
                                selects = handleRemoveOrgNode(selects, bigList.get(0));
                            }
                        }
                    }
                }
            } else {
                // 没有之前的选中状态，属于第一次选择
                if (isSelectOrgNodeVirtual(rowObj)) {
                    // 展开，若已经展开的，则不再展开
                    expandOneRow(clickRow, orgNum, id);
                    extend = collectNodeRowIndexesVirtual(this.findOrgNodeVirtual(bill, orgNum), clickRow);
                    selects = extend;
                } else {
                    selects = handleAddOrgNode(selects, clickRow);
                }
            }
            bill.nodes.clear();
            // Indexes can repeat after merging the lists, so they are made distinct and sorted
            // before being applied. An empty result clears the remembered selection.
            Set<Integer> distinct = new HashSet<>(selects.length);
            for (int i : selects) {
                distinct.add(i);
            }
            selects = Ints.toArray(distinct);
            Arrays.sort(selects);
            treeentry.selectRows(selects, -1);
            if (selects.length == 0) {
                getPageCache().remove("selectIndexes");
            } else {
                getPageCache().put("selectIndexes", toByteSerialized(selects));
            }
        }
    }

    /**
     * Shifts earlier selections that lie after the clicked organization row by its number of
     * children, then adds the new block. For example, with pre [2,5], a click on row 3 and two
     * children inserted, extend is [3,4,5] and pre becomes [2,7]. The result [2,7,3,4,5] is sorted
     * later by rowClick. preSelectIndexes is changed in place.
     */
    private int[] getActualSelects(int clickRow, int[] preSelectIndexes, int[] extend, int newRowCount) {
        // 个数不一样，把选中量+节点数
        // 当前点击行不是最后展开的行，则需要看点击行是否在已选中range。如果不是最后展开的数量计算受影响
        int currentMaxIndex = preSelectIndexes[preSelectIndexes.length - 1];
        if (clickRow < currentMaxIndex && newRowCount > 0) {
            for (int i = 0; i < preSelectIndexes.length; i++) {
                if (preSelectIndexes[i] > clickRow) {
                    preSelectIndexes[i] = preSelectIndexes[i] + extend.length - 1;
                }
            }
        }
        return Ints.concat(preSelectIndexes, extend);
    }

    /**
     * Returns the node's own build-time rowIndex followed by its children's rowIndexes. A null
     * node yields an empty array.
     */
    private int[] collectNodeRowIndexes(CollectDataTreeNode node, boolean includeSelf) {
        List<Integer> selectedInds = new ArrayList<>();
        if (node != null) {
            selectedInds.add(node.rowIndex);
            node.children.forEach(e -> selectedInds.add(e.rowIndex));
        }
        return Ints.toArray(selectedInds);
    }

    /**
     * Assumes the children sit directly below the clicked row. For example, a click on row 4 with
     * three children gives [4,5,6,7].
     */
    private int[] collectNodeRowIndexesVirtual(CollectDataTreeNode node, int actClickRow) {
        List<Integer> selectedInds = new ArrayList<>(10);
        if (node != null) {
            selectedInds.add(actClickRow);
            for (CollectDataTreeNode child : node.children) {
                actClickRow++;
                selectedInds.add(actClickRow);
            }
        }
        return Ints.toArray(selectedInds);
    }

    /**
     * Reads the grid entry rather than the bill. pid 0 marks an organization row.
     */
    private boolean isSelectOrgNode(CollectDataBill bill, int selectRow) {
        return getModel().getEntryEntity(treeentryentity).get(selectRow).getLong("pid") == 0;
    }

    private boolean isSelectOrgNodeVirtual(DynamicObject rowObj) {
        return rowObj.getLong("pid") == 0;
    }

    /**
     * Matches on build-time rowIndex, and returns null when no organization node has it.
     */
    private CollectDataTreeNode findOrgNode(CollectDataBill bill, int selectRow) {
        for (CollectDataTreeNode node : bill.nodes) {
            if (node.rowIndex == selectRow) {
                return node;
            }
        }
        return null;
    }

    /**
     * Matches on organization number, and returns the first node or null.
     */
    private CollectDataTreeNode findOrgNodeVirtual(CollectDataBill bill, String orgNum) {
        for (CollectDataTreeNode node : bill.nodes) {
            if (node.orgNum.equals(orgNum)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Takes the first grid row of the clicked row's organization as the organization row (seq -
     * 1), and treats the following rows of the group as its children. If all of them are selected,
     * the organization index is put first. For example, org at 4 with rows 5, 6 and 7 turns
     * [5,6,7] into [4,5,6,7], but leaves [5,7] unchanged.
     */
    private int[] handleAddOrgNode(int[] selects, int clickRow) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
        DynamicObject clickRowDy = entryEntity.get(clickRow);
        Map<String, List<DynamicObject>> entryEntityByOrg = entryEntity.stream().collect(Collectors.groupingBy(dy -> dy.getString("orgnumber")));
        List<DynamicObject> nodes = entryEntityByOrg.get(clickRowDy.getString("orgnumber"));
        int pOrgNodeIndex = nodes.get(0).getInt("seq") - 1; // seq=rowindex+1
        if (Ints.contains(selects, pOrgNodeIndex)) {
            // 已经选中了，直接返回
            return selects;
        }
        boolean match = IntStream.rangeClosed(pOrgNodeIndex + 1, pOrgNodeIndex + nodes.size() - 1).allMatch(index -> Ints.contains(selects, index));
        if (match) {
            return Ints.concat(new int[] { pOrgNodeIndex }, selects);
        }
        return selects;
    }

    /**
     * Removes the organization row index of the clicked row's organization, if it is selected. All
     * other indexes stay.
     */
    private int[] handleRemoveOrgNode(int[] selects, int clickRow) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
        DynamicObject clickRowDy = entryEntity.get(clickRow);
        Map<String, List<DynamicObject>> entryEntityByOrg = entryEntity.stream().collect(Collectors.groupingBy(dy -> dy.getString("orgnumber")));
        List<DynamicObject> nodes = entryEntityByOrg.get(clickRowDy.getString("orgnumber"));
        int pOrgNodeIndex = nodes.get(0).getInt("seq") - 1; // seq=rowindex+1
        if (Ints.contains(selects, pOrgNodeIndex)) {
            List<Integer> s = new ArrayList<>(Ints.asList(selects));
            s.remove(Integer.valueOf(pOrgNodeIndex));
            selects = Ints.toArray(s);
        }
        return selects;
    }

    /**
     * 查看/设置页面维成员
     *
     * @param rowIndex 行索引
     */
    private void showPageDimSetting(int rowIndex) {
        // The row index is cached before the form opens, so updatePageSettingForSelectRow can
        // write the returned text to this row. A row showing the no-members text only gets a tip.
        // Otherwise it logs the action and opens the member form with the template id, model id,
        // organization id and number.
        getPageCache().put("pagedimsetting_selectrow", Integer.toString(rowIndex));
        DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, rowIndex);
        if (ResManager.loadKDString("无设置成员", "DataCollectedNewPlugin_16", "fi-bcm-formplugin", new Object[0]).equals(dy.getString("pagemember"))) {
            getView().showTipNotification(dy.getString("pagemember"));
            return;
        }

        String opdescriotione = String.format(ResManager.loadKDString("%1$s  %2$s  %3$s  %4$s模板成员选择页面展示", "DataCollectedNewPlugin_21", "fi-bcm-formplugin", new Object[0]),dy.getString("orgnumber"), dy.getString("orgname"),dy.getString("tempnumber"), dy.getString("template"));
        super.writeLog(ResManager.loadKDString("页面维成员选择", "DataCollectedNewPlugin_36", "fi-bcm-formplugin", new Object[0]), opdescriotione);

        // 跳转页面
        Map<String, Object> map = new HashMap<>(16);
        // 模板实体的主键id
        map.put("pkId", dy.getLong(ID));
        // 所属模型id
        map.put("modelId", ((DynamicObject) getModel().getValue(model)).getLong(ID));
        map.put("orgid", dy.getLong("pid"));
        map.put("orgnumber", dy.getString("orgnumber"));

        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_templatepagemember", ShowType.Modal, ResManager.loadKDString("页面维成员选择", "DataCollectedNewPlugin_36", "fi-bcm-formplugin", new Object[0]),
                new CloseCallBack(this, "bcm_templatepagemember"), null, map));
    }

    /**
     * 更新指定行的组织默认维度
     *
     * @param value
     */
    private void updatePageSettingForSelectRow(String value) {
        // Updates the single cached row in place and drops the cached index. When no row is
        // cached, it refreshes the whole grid instead.
        String row = getPageCache().get("pagedimsetting_selectrow");
        if (StringUtils.isEmpty(row)) {
            this.refrushByFilter();
        } else {
            this.getModel().setValue("pagemember", value, Integer.parseInt(row));
            getPageCache().remove("pagedimsetting_selectrow");
        }

    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }

    /**
     * Handles three callbacks. The member form returns "text||templateNumber||orgNumber"; for
     * example, "A,B||T01||O01" stores "A,B" under "T01||O01", caches the map and updates the row.
     * "refresh" re-caches the current plan if it still exists. The order confirm form, when OK,
     * stores its data in "reData" and runs doExecuteCollect on the current grid selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        String returnData = "";
        if ("bcm_templatepagemember".equals(actionId) && evt.getReturnData() != null) {
            returnData = evt.getReturnData().toString();
            String[] split = returnData.split("\\|\\|");
            this.getTemplatePageDimDefaultMsgCache().put(split[1] + "||" + split[2], split[0]);
            this.getPageCache().put(key_templatePageDimMsgSerial, this.toByteSerialized(getTemplatePageDimDefaultMsgCache()));
            this.updatePageSettingForSelectRow(split[0]);
        } else if ("refresh".equals(actionId)) {
            Object params = evt.getReturnData();
            if (params != null) {
                // 同时更新筛选方案
                if (getModel().getValue(SCREENLIST) != null) {
                    DynamicObject plan = (DynamicObject) getModel().getValue(SCREENLIST);
                    long id = plan.getLong(ID);
                    if (QueryServiceHelper.exists("bcm_datacollectplan", id)) {
                        cacheParams(id);
                    }
                }
                // 保存成功。
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataCollectedNewPlugin_31", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("bcm_confirm_getdata".equals(actionId) && evt.getReturnData() != null) {
            @SuppressWarnings("unchecked" )
            Map<String, Object> reData = (Map<String, Object>) evt.getReturnData();
            if ((boolean) (reData.get("is_btn_ok"))) {
                getPageCache().put("reData", SerializationUtils.toJsonString(reData));
                TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
                int[] selecRows = treeEntryGrid.getSelectRows();
                List<Long> alltmpIds = new ArrayList<>(selecRows.length);
                for (int i : selecRows) {
                    Long templateId = getModel().getEntryRowEntity(treeentryentity, i).getLong(ID);
                    alltmpIds.add(templateId);
                }
                doExecuteCollect(selecRows);
            }
        }
    }

    /**
     * Lazily inserts the template rows of an expanded organization from the cached tree. It then
     * re-applies the remembered selection, so expanding does not lose it.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // 检查过滤条件
        if (checkFilterDims()) {
            return;
        }
        int rowKey = treeNodeEvent.getRowKey();// 点击的组织行

        DynamicObject obj = getModel().getEntryRowEntity(treeentryentity, rowKey);
        String orgNum = obj.getString("orgnumber");// 组织编码
        String id = String.valueOf(obj.getLong(ID));// 组织id

        this.expandOneRow(rowKey, orgNum, id);

        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        String selectIndexesSerial = getPageCache().get("selectIndexes");
        if (StringUtils.isNotEmpty(selectIndexesSerial)) {
            // 有之前的选中状态
            int[] preSelectIndexes = (int[]) this.deSerializedBytes(selectIndexesSerial);
            treeentry.selectRows(preSelectIndexes, rowKey);
        }
    }

    /**
     * Parses "billIndex" and reads chunks 0 to that index inclusive, in order, so the nodes come
     * back in build order. It requires a tree to have been cached since the last release.
     */
    private CollectDataBill getCollectDataBillFromCache() {
        int n = Integer.parseInt(getPageCache().get("billIndex"));
        CollectDataBill billNodes = new CollectDataBill();
        for (int i = 0; i < n; i++) {
            billNodes.addAll((List<CollectDataTreeNode>) this.deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial + i)));
        }
        billNodes.addAll((List<CollectDataTreeNode>) this.deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial + n)));
        return billNodes;
    }

    /**
     * Expands every organization still collapsed by inserting its cached children below it, then
     * selects every row. count ends at total nodes minus one. The selection array holds 1 to count
     * with 0 in its last slot, which covers every index from 0 to count.
     */
    private void expandAllRow() {
        // 组织节点
        DynamicObjectCollection orgs = getHavePermOrgSet();
        // 筛选合并树结构,合并值
        FilterOrgStructParam param = new FilterOrgStructParam(((DynamicObject) getModel().getValue(model)).getLong(ID),
                ((DynamicObject) getModel().getValue(scenario)).getLong(ID), ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getLong(ID));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        // 组织id集合
        List<Long> orgIdAll = orgs.stream().map(e -> e.getLong(ID)).distinct().collect(Collectors.toList());
        Set<Long> orgIdSet = new HashSet<>(orgIdAll);
        // 维度编码与简码映射
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", NUMBER, "shortnumber", this.getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        // 为所有筛选的方案进行查询
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, Object> temOrgNameMap = this.getAllselectPagesByCondition(templateIds, orgIdSet);
        CollectDataBill billNodes = this.getCollectDataBillFromCache();
        int count = -1;
        for (CollectDataTreeNode node : billNodes.nodes) {
            count++;
            for (CollectDataTreeNode child : node.children) {
                count++;
            }
        }
        List<CollectDataTreeNode> childList = new ArrayList<>();
        getModel().beginInit();
        for (int rowKey = 0; rowKey < count; rowKey++) {
            DynamicObject row = getModel().getEntryRowEntity(treeentryentity, rowKey);
            if (row == null) {
                continue;
            }
            String orgNumber = row.getString("orgnumber");
            String rowId = String.valueOf(row.getLong(ID));

            if (row.getInt("pid") == 0) { // 组织行才展开
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
                int size = entryEntity.size();
                DynamicObject nextRow; // 下一行，用于判断是否已展开
                if ((rowKey + 1) >= size) {
                    nextRow = null;
                } else {
                    nextRow = getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
                }
                // A next row whose pid is this organization's id means it is already expanded, so
                // nothing is inserted for it.
                if (nextRow == null || nextRow.getLong("pid") != Long.parseLong(rowId)) {
                    for (CollectDataTreeNode node : billNodes.nodes) {
                        if (node.orgNum.equalsIgnoreCase(orgNumber)) {
                            childList = node.children;
                            break;
                        }
                    }
                    int[] insertRows = getModel().batchInsertEntryRow(treeentryentity, rowKey, childList.size());
                    int i = 0;
                    for (int insertRow : insertRows) { // 批量插入的模板行
                        DynamicObject newRow = getModel().getEntryRowEntity(treeentryentity, insertRow);
                        setData(newRow, childList, i, rowId, insertRows, temOrgNameMap, dims, cube);
                        i++;
                    }
                }
            }
        }
        getModel().endInit();
        int[] selects = new int[count + 1];
        for (int i = 0; i < count; i++) {
            selects[i] = i + 1;
        }
        getView().updateView(treeentryentity);
        TreeEntryGrid treeEntryGrid = this.getControl(treeentryentity);
        treeEntryGrid.selectRows(selects, 1);
        getPageCache().put("selectIndexes", toByteSerialized(selects));
        cacheResultVirtual();
    }

    /**
     * Inserts the organization's cached template rows unless the next row already belongs to it,
     * as when a collapse click arrives. Remembered selection indexes at or after the first
     * inserted row are moved down by the number inserted. For example, [2,6] with two rows
     * inserted at 4 becomes [2,8]. Returns the number of rows inserted.
     */
    private int expandOneRow(int rowKey, String orgNum, String id) {
        // 组织节点
        DynamicObjectCollection orgs = getHavePermOrgSet();
        // 筛选合并树结构,合并值
        FilterOrgStructParam param = new FilterOrgStructParam(((DynamicObject) getModel().getValue(model)).getLong(ID),
                ((DynamicObject) getModel().getValue(scenario)).getLong(ID), ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getLong(ID));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        // 组织id集合
        List<Long> orgIdAll = orgs.stream().map(e -> e.getLong(ID)).distinct().collect(Collectors.toList());
        Set<Long> orgIdSet = new HashSet<>(orgIdAll);
        // 维度编码与简码映射
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", NUMBER, "shortnumber", this.getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        // 为所有筛选的方案进行查询
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, Object> temOrgNameMap = this.getAllselectPagesByCondition(templateIds, orgIdSet);

        int[] insertRows = new int[0];
        // 折叠也是点击，也是回调该事件，但是应不做处理
        int size = getModel().getEntryEntity(treeentryentity).size();
        DynamicObject obj;
        if ((rowKey + 1) >= size) {
            obj = null;
        } else {
            obj = getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
        }
        if (obj == null || obj.getLong("pid") != Long.parseLong(id)) {
            List<CollectDataTreeNode> childList = new ArrayList<>();
            CollectDataBill billNodes = this.getCollectDataBillFromCache();
            for (CollectDataTreeNode node : billNodes.nodes) {
                if (node.orgNum.equalsIgnoreCase(orgNum)) {
                    childList = node.children;
                    break;
                }
            }
            getModel().beginInit();
            insertRows = getModel().batchInsertEntryRow(treeentryentity, rowKey, childList.size());
            int i = 0;
            for (int insertRow : insertRows) { // 批量插入的模板行
                DynamicObject row = getModel().getEntryRowEntity(treeentryentity, insertRow);
                setData(row, childList, i, id, insertRows, temOrgNameMap, dims, cube);
                i++;
            }
            getModel().endInit();
        }
        TreeEntryGrid treeEntryGrid = this.getControl(treeentryentity);
        getView().updateView(treeentryentity);
        String selectIndexesSerial = getPageCache().get("selectIndexes");
        if (StringUtils.isNotEmpty(selectIndexesSerial)) {
            // 有之前的选中状态
            if (insertRows.length > 0) {
                int[] preSelectIndexes = (int[]) this.deSerializedBytes(selectIndexesSerial);
                // 第一个插入行
                int insertRow = insertRows[0];
                int length = insertRows.length;
                int[] selects = Arrays.stream(preSelectIndexes).map(index -> {
                    if (index >= insertRow) {
                        return index + length;
                    }
                    return index;
                }).toArray();
                getPageCache().put("selectIndexes", toByteSerialized(selects));
            }
        }
        treeEntryGrid.focusCell(rowKey, "orgnumber");
        cacheResultVirtual();
        return insertRows.length;
    }

    /**
     * Copies one cached child node into an inserted grid row. The id column ends up holding the
     * template id, and pid the organization id. The modifier is set as a new bos_user object
     * carrying only the id. Page member text is filled only for templates saved by dimension.
     */
    private void setData(DynamicObject row, List<CollectDataTreeNode> childList, int index, String id, int[] insertRows, Map<String, Object> temOrgNameMap,
            Map<Object, Object> dims, String cube) {
        CollectDataTreeNode child = childList.get(index);
        row.set(ID, insertRows[index]);// 批量插入的行号
        row.set("orgnumber", child.orgNum);
        row.set("orgname", child.orgName);
        row.set("tempcatalog", child.templateCatalog);
        row.set("tempnumber", child.templateNum);
        row.set("template", child.templateName);
        row.set("executestatus", child.executeStatus);
        row.set(ID, child.templateId);
        row.set("pid", id);
        row.set("seq", index);
        if (child.isSaveByDim) {
            row.set("pagemember", getPageDimDefaultMembs(child, templateIds, temOrgNameMap, dims, cube));
        } else {
            row.set("pagemember", null);
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set(ID, child.collectModifier);
        row.set("modifier", user);
        row.set("modifydate", child.collectTime);
        row.set("startdate", child.startTime);
        row.set("datacollectid", child.id);
    }

    /**
     * Stores the page dimension text map after expansion may have added entries, so the next
     * request sees them.
     */
    private void cacheResultVirtual() {
        this.getPageCache().put(key_templatePageDimMsgSerial, this.toByteSerialized(getTemplatePageDimDefaultMsgCache()));
    }

    private void filterOrgs(DynamicObjectCollection orgs) {

        OrgServiceHelper.getMergeOrgListByParentDisable(orgs, ((DynamicObject) getModel().getValue(model)).getString(ID),
                ((DynamicObject) getModel().getValue(scenario)).getLong(ID), ((DynamicObject) getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) getModel().getValue(period)).getString(ID), null);
    }

    /**
     * Holds the ordered organization nodes. Instances are rebuilt from page-cache chunks and
     * cleared after use to release memory.
     */
    static class CollectDataBill implements Serializable {

        private static final long serialVersionUID = 1L;
        private List<CollectDataTreeNode> nodes = new ArrayList<>();

        void addAll(List<CollectDataTreeNode> nodeList) {
            this.nodes.addAll(nodeList);
        }

        void add(CollectDataTreeNode node) {
            this.nodes.add(node);
        }

        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

    /**
     * One tree node. An organization node has no template number and holds template nodes as
     * children. A template node carries the template, the bcm_datacollect record id, status and
     * times.
     */
    static class CollectDataTreeNode implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Id of the matching bcm_datacollect record, set by fillExecuteStatus. It stays null when
         * the template has no record.
         */
        private Long id;
        private String orgNum;
        private String orgName;
        /**
         * Holds a long id as an Object. Callers compare it through LongUtil.toLong or its string
         * form.
         */
        private Object orgId;
        private String templateCatalog;
        private String templateNum;
        // 模板名称
        private String templateName;
        // 模板ID
        private Object templateId;
        // 页面维成员
        private String pageDimName;
        // 执行状态
        private String executeStatus = ResManager.loadKDString("未执行", "DataCollectedNewPlugin_22", "fi-bcm-formplugin", new Object[0]);
        // 最后修改人 上次更新执行结束人
        private Object collectModifier;
        // 最后修改时间 上次采集时间
        private Date collectTime;
        // 开始执行时间 上次开始时间
        private Date startTime;

        /**
         * Position assigned at build time by the running counter in buildCollectDataNodes.
         * rowClick uses it to select an organization block.
         */
        private int rowIndex = 0;

        /**
         * True when the template stores data by dimension. Only such template rows get page
         * dimension text.
         */
        private boolean isSaveByDim;
        private List<CollectDataTreeNode> children = new ArrayList<>();

        CollectDataTreeNode() {
        }

        void addChild(CollectDataTreeNode child) {
            this.children.add(child);
        }

        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }

    }

    /**
     * Mutable int holder that lambdas can increment; getPageViewCount uses it to count page
     * dimensions.
     */
    static class Counter {
        private int count = 0;

        Counter(int initVal) {
            this.count = initVal;
        }
    }

}
