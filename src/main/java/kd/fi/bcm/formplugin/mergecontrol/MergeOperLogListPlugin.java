/*
 * Drives the merge execution log list: it shows merge progress records filtered by the model,
 * scenario, year, period and entity selectors at the top of the form. It can soft-delete records,
 * request a stop of running merges, show failure messages and open the data setting log of a
 * record. A custom list data provider built in createListDataProvider captures the current
 * selector values as filters, caches the total count in the page cache under "realCount", and
 * fills the computed "datasource" and "speedtime" columns. Throughout the class the
 * create-provider listener is re-added just before each billList.refresh(). After binding and on
 * refresh, stale running records are checked and may be marked terminated. The page cache key
 * "KEY_MODEL_ID" and the setNewModel flag are shared between the handlers.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.ProcessStatusHeartBeatChecker;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @Description:合并执行日志
 */
public class MergeOperLogListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener, CreateListDataProviderListener {
    /**
     * Selector fields whose change refreshes the list; on a model change they are also dropped
     * from cacheControls.
     */
    private static final Set<String> f7KEYS = Sets.newHashSet("model", "scenario", "year", "period", "entity");
    /**
     * Registered as leaf-only single-member selectors in initialize; a change to any of them
     * reruns the org name conversion.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Used to restore the user's last selection when the form is not opened from a merge.
     */
    private static final List<String> alldimKeys = Arrays.asList("scenario", "year", "period", "entity");
    /**
     * Entity is registered as COMMON rather than LEAF, unlike the three dimensions above.
     */
    private static final List<String> noLeafKeys = Collections.singletonList("entity");

    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Normally true; it is set to false only while a cleared model is being reverted, so that the
     * revert does not also clear the dimension fields.
     */
    private boolean setNewModel = true;

    @Override
    public void initialize() {
        // Builds the field-to-selector-type map and hands it to the base class, which sets up the
        // single-member selectors.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    /**
     * Hooks this plugin into the bill list so that hyperlink clicks and list data provider
     * creation reach hyperLinkClick and createListDataProvider.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(BILL_LIST_AP);
        billList.addHyperClickListener(this);
        billList.addCreateListDataProviderListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object fromMergeObj = this.getFormCustomParam("fromMerge");
        // The parameter is parsed from its string form, so both a Boolean true and the text "true"
        // enable it; an absent or any other value gives false.
        boolean fromMerge = fromMergeObj != null && Boolean.parseBoolean(fromMergeObj.toString());
        if (fromMerge) {
            setDefaultValue();
        } else {
            // Outside the merge entry point, the saved user selection for all four dimensions is
            // restored instead of the passed parameters.
            refreshBillByUserSelect(alldimKeys, false);
        }

        // The listener is added again so that the first data load uses a provider built from the
        // values just set.
        BillList billList = getControl(BILL_LIST_AP);
        billList.addCreateListDataProviderListener(this);
    }

    /**
     * 弹出模型参数
     */
    private void setDefaultValue() {
        // The entity is read from the "selectedOrgid" parameter, while the other fields use
        // parameters of the same name; changeOrgName runs last because it needs all four dimension
        // values.
        setDefaultSingleValue("entity", "selectedOrgid");
        setDefaultSingleValue("model", "model");
        setDefaultSingleValue("scenario", "scenario");
        setDefaultSingleValue("year", "year");
        setDefaultSingleValue("period", "period");
        changeOrgName();
    }

    /**
     * Sets the field only when the parameter is present, so missing parameters leave the field's
     * current value. For "model" it also stores the id as a string under "KEY_MODEL_ID".
     */
    private void setDefaultSingleValue(String fieldName, String paramName) {
        if (getView().getFormShowParameter().getCustomParam(paramName) != null) {
            this.getModel().setValue(fieldName, getView().getFormShowParameter().getCustomParam(paramName));
            if ("model".equals(fieldName))
                this.getPlugin().getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam(paramName).toString());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The list is reloaded first so that checkDeadProcess inspects fresh rows.
        if ("refresh".equals(itemKey)) {
            BillList billList = getControl(BILL_LIST_AP);
            billList.refresh();
            checkDeadProcess();
        } else if ("btn_delete".equals(itemKey)) {
            BillList billList = getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择要删除的记录。",
                        "MergeOperLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The actual delete happens in confirmCallBack under the "action_delete" callback id;
            // an empty selection is rejected before this prompt.
            getView().showConfirm(ResManager.loadKDString("请确认是否删除合并执行日志的记录？",
                    "MergeOperLogListPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_delete", this));
        } else if ("taskstop".equals(itemKey)) {
            BillList billList = getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择要终止的记录。",
                        "MergeOperLogListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Only records still in running status can be stopped. When none of the selected
            // records qualify, the list is refreshed, because the shown statuses may be out of
            // date.
            List<Long> ids = getRunRecorderIds(selectedRows);
            if (ids.isEmpty()) {
                billList.refresh();
                getView().showTipNotification(ResManager.loadKDString("请先选择运行中状态的记录。",
                        "MergeOperLogListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("请确定是否终止运行中的智能合并进程?",
                    "MergeOperLogListPlugin_4", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_taskstop", this));
        }
    }

    /**
     * 获取在运行的记录
     * @param selectedRows 选中的行
     */
    public List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
        // Collects the primary keys of the selected rows and delegates to the id-based overload.
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return getRunRecorderIds(ids);
    }

    /**
     * 获取在运行的记录
     * @param ids id的集合
     */
    protected List<Long> getRunRecorderIds(List<Object> ids) {
        // Returns the subset of the given ids whose stored fstatus is "1". For example, with ids
        // [10, 11, 12] and only 11 at status "1", the result is [11]; an empty result means
        // nothing is running.
        DynamicObjectCollection dos = MergeProgressHelper.queryProgress("id,fstatus", new QFBuilder().add("id", "in", ids).add("fstatus", "=", "1"));
        return dos.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The "viewlog" operation opens the business rule log of the current row in a new main
        // tab, passing its primary key as "pk".
        if ("viewlog".equals(e.getOperateKey())) {
            BillList billList = getControl(BILL_LIST_AP);
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_showbizruleloginfo");
            formShowParameter.setCustomParam("pk", primaryKeyValue);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            getView().showForm(formShowParameter);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("action_delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                BillList billList = getControl(BILL_LIST_AP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Soft delete: the rows are flagged with fdeletestatus = 1 and fstatus = 3, not
                // removed. For selected keys 101 and 102, the loop yields "...fid in (101,102,"
                // and the trailing comma is then replaced by ")".
                StringBuilder sql = new StringBuilder("update t_bcm_mergeprogress set fdeletestatus = 1,fstatus = 3 where fid in (");
                for (ListSelectedRow lr : selectedRows) {
                    sql.append(lr.getPrimaryKeyValue()).append(',');
                }
                sql.deleteCharAt(sql.length() - 1);
                sql.append(')');
                DB.update(BCMConstant.DBROUTE, sql.toString());
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "MergeOperLogListPlugin_5", "fi-bcm-formplugin", new Object[0]));
                OperationLogUtil.writeOperationLog(ResManager.loadKDString("删除合并执行日志",
                        "MergeOperLogListPlugin_6", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("删除成功",
                        "MergeOperLogListPlugin_7", "fi-bcm-formplugin", new Object[0]), getModelId(),
                        getView().getModel().getDataEntityType().getName());

                // After the update the selection is cleared and the list reloaded; the
                // deletestatus != 1 filter in geneQFilters then hides the flagged rows.
                billList.addCreateListDataProviderListener(this);
                billList.setClearSelection(true);
                billList.refresh();
            }
        } else if ("action_taskstop".equals(messageBoxClosedEvent.getCallBackId())) {
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                BillList billList = getControl(BILL_LIST_AP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Running ids are queried again at confirmation time, because statuses may have
                // changed while the prompt was open. Matching records get the TERMING status and
                // an abort flag, and the stop itself happens outside this form.
                List<Long> ids = getRunRecorderIds(selectedRows);
                if (!ids.isEmpty()) {
                    MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                    AbortThreadHelper.setMergerProcessAbortFlag(ids);
                }
                billList.addCreateListDataProviderListener(this);
                billList.refresh();
                getView().showSuccessNotification(ResManager.loadKDString("发起终止成功，请稍后刷新查看状态。",
                        "MergeOperLogListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // A model cannot be cleared. The old value is put back, and setNewModel is lowered
            // first so that, if the restore passes back through this handler, the dimension fields
            // are kept.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                setNewModel = false;
                this.getModel().setValue(key, e.getChangeSet()[0].getOldValue());
                getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "MergeOperLogListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            IDataModel model = this.getModel();
            if (setNewModel) {
                // On a real model change, the cached selector controls are dropped and the four
                // dimension fields are reset. The resets are made between beginInit and endInit,
                // so they are applied as initialization rather than as edits.
                for (String f7key : f7KEYS) {
                    cacheControls.remove(f7key);
                }
                model.beginInit();
                model.setValue("scenario", null);
                model.setValue("year", null);
                model.setValue("period", null);
                model.setValue("entity", null);
                model.endInit();
            }

            // Restores the default, so that the next model change clears the dimensions again.
            setNewModel = true;
            this.getView().updateView("flexpanelap");
            BillList billList = getControl(BILL_LIST_AP);
            billList.addCreateListDataProviderListener(this);
            billList.refresh();
            // Keeps "KEY_MODEL_ID" in line with the newly chosen model.
            DynamicObject modelDyn = (DynamicObject) model.getValue("model");
            if (modelDyn != null)
                getPageCache().put("KEY_MODEL_ID", modelDyn.getString("id"));
            return;
        }

        // A scenario, year or period change reruns the org name conversion. An entity change does
        // so only when it has a new value and its id differs from the old one.
        if (dimKeys.contains(key)) {
            changeOrgName();
        } else if ("entity".equals(key) && e.getChangeSet()[0].getNewValue() != null) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (oldValue == null || oldValue.getLong("id") != newValue.getLong("id")) {
                changeOrgName();
            }
        }

        // The model case returned earlier, so this refresh covers only scenario, year, period and
        // entity changes; the selection is cleared because the filtered rows change.
        if (f7KEYS.contains(key)) {
            BillList billList = getControl(BILL_LIST_AP);
            billList.addCreateListDataProviderListener(this);
            billList.refresh();
            billList.clearSelection();
        }
    }

    /**
     * 转换组织名称
     */
    private void changeOrgName() {
        // Acts only when scenario, year, period and entity are all set; the entity object's name
        // is converted for that year and period and the field is redrawn.
        DynamicObject scenario = (DynamicObject) this.getValue("scenario");
        DynamicObject year = (DynamicObject) this.getValue("year");
        DynamicObject period = (DynamicObject) this.getValue("period");
        DynamicObject org = (DynamicObject) this.getValue("entity");
        if (scenario != null && year != null && period != null && org != null) {
            OrgUtils.changeOrgName2Dy(getModelId(), year.getLong("id"), period.getLong("id"), Collections.singletonList(org), null, false);
            getView().updateView("entity");
        }
    }

    /**
     * Adds one filter for each selector that has a value, and always excludes soft-deleted rows.
     * For example, with model 5 and year 7 set and the rest empty, the filters are issueid = 5,
     * yearid = 7 and deletestatus != 1.
     */
    protected void geneQFilters(List<QFilter> qFilters, IDataModel dataModel) {
        geneBillListQfilter(qFilters, dataModel, "model", "issueid");
        geneBillListQfilter(qFilters, dataModel, "scenario", "scenarioid");
        geneBillListQfilter(qFilters, dataModel, "year", "yearid");
        geneBillListQfilter(qFilters, dataModel, "period", "periodid");
        geneBillListQfilter(qFilters, dataModel, "entity", "orgid");
        qFilters.add(new QFilter("deletestatus", "!=", 1));
    }

    /**
     * Empty selectors add no filter. The primary key is cast to long, so it must be a Long.
     */
    protected void geneBillListQfilter(List<QFilter> qFilters, IDataModel dataModel, String property, String qfield) {
        DynamicObject vModel = (DynamicObject) dataModel.getValue(property);
        if (vModel != null) {
            long id = (long) vModel.getPkValue();
            if ("entity".equals(property)) {
                // For an entity, the filter covers the base member and every share of it. If
                // shared node 200 belongs to base 100, whose shares are 200 and 300, the filter is
                // orgid in {100, 200, 300}, so records logged against any copy match.
                Set<Long> orgIds = new HashSet<>(16);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), id);
                IDNumberTreeNode baseOrg;
                if (orgNode.isShare()) {
                    baseOrg = orgNode.getBaseTreeNode();
                } else {
                    baseOrg = orgNode;
                }
                orgIds.add(baseOrg.getId());
                for (IDNumberTreeNode shareNode : baseOrg.getShareNodes()) {
                    orgIds.add(shareNode.getId());
                }
                qFilters.add(new QFilter(qfield, "in", orgIds));
            } else {
                qFilters.add(new QFilter(qfield, "=", id));
            }
        }
    }

    /**
     * Both links act on the row under the cursor: the status column shows the failure message and
     * the data source column opens the data setting log.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        BillList billList = getControl(BILL_LIST_AP);
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        if ("fstatus".equals(fieldName)) {
            DynamicObject queryResult = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "id, failedlog, fstatus, tasktype", new QFilter[]{QFilter.of("id=?", primaryKeyValue)});
            showErrorMessage(queryResult);
        } else if ("datasource".equals(fieldName)) {
            // 数据设置日志
            showDataSetting(primaryKeyValue);
        }
    }

    /**
     * 单击"数据设置"
     */
    private void showDataSetting(Object primaryKeyValue) {
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        // The page id combines this page id and the record key, so each log record gets at most
        // one tab; clicking again on an open one activates it instead of opening another.
        String pageId = view.getPageId() + primaryKeyValue;
        IFormView childView = view.getView(pageId);
        if (childView == null) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setPageId(pageId);
            listShowParameter.setBillFormId("bcm_mergedatasetlog");
            listShowParameter.setFormId("bos_list");
            listShowParameter.setCaption(ResManager.loadKDString("合并设置日志", "MergeOperLogListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Limits the data setting log list to entries whose logid is this record's key.
            qFilters.add(new QFilter("logid", "=", primaryKeyValue));
            listShowParameter.setListFilterParameter(listFilterParameter);

            // The form is shown through the parent view, and sendFormAction then pushes the
            // pending actions to that view.
            parentView.showForm(listShowParameter);
            view.sendFormAction(parentView);
        } else {
            childView.activate();
            view.sendFormAction(childView);
        }
    }

    private void showErrorMessage(DynamicObject obj) {
        // Only failed records have a message to show; any other status gets a tip instead.
        if (ProgressStatusEnum.FAIL.getCode().equals(obj.getString("fstatus"))) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_showmessage");
            String caption = ResManager.loadKDString("合并失败",
                    "MergeOperLogListPlugin_10", "fi-bcm-formplugin", new Object[0]);
            // The caption defaults to a general merge failure and is narrowed by task type for
            // calculation, conversion and contribution tasks.
            String tasktype = obj.getString("tasktype");
            if (Objects.equals(tasktype, MergeTaskTypeEnum.Calculate.getCode())) {
                caption = ResManager.loadKDString("报表计算失败",
                        "MergeOperLogListPlugin_17", "fi-bcm-formplugin", new Object[0]);
            } else if (Objects.equals(tasktype, MergeTaskTypeEnum.Convert.getCode())) {
                caption = ResManager.loadKDString("报表折算失败",
                        "MergeOperLogListPlugin_18", "fi-bcm-formplugin", new Object[0]);
            } else if (Objects.equals(tasktype, MergeTaskTypeEnum.Contribution.getCode())) {
                caption = ResManager.loadKDString("合并贡献失败",
                        "MergeOperLogListPlugin_19", "fi-bcm-formplugin", new Object[0]);
            }
            param.setCaption(caption);
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The stored failure log text is passed to the modal message form as "message".
            param.setCustomParam("message", obj.getString("failedlog"));
            getView().showForm(param);
        } else {
            getView().showTipNotification(ResManager.loadKDString("只有失败的记录可以进行查看。",
                    "MergeOperLogListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The filters are built once here, from the selector values at the moment the provider is
        // created, and are captured by the anonymous provider below.
        List<QFilter> filters = new ArrayList<>(10);
        IDataModel model = this.getModel();
        geneQFilters(filters, model);
        args.setListDataProvider(new ListDataProvider() {

            // Holder properties for the two computed columns; they are named in the initializer
            // block and bound to list fields in setKeyFields.
            private DynamicSimpleProperty dataSimpleProperty = new DynamicSimpleProperty();

            private DynamicSimpleProperty speedSimpleProperty = new DynamicSimpleProperty();

            {
                dataSimpleProperty.setName("datasource");
                speedSimpleProperty.setName("speedtime");
            }

            // Reads the count cached by getData; before any data load, or when the cache is empty,
            // it is 0.
            public int getRealCount() {
                return MergeOperLogListPlugin.this.getPageCache().get("realCount") != null
                        ? Integer.parseInt(MergeOperLogListPlugin.this.getPageCache().get("realCount")) : 0;
            }

            public DynamicObjectCollection getData(int startRow, int pageSize) {
                // Without a sort chosen by the user, the newest runs come first.
                if (this.getOrderByExpr() == null) {
                    this.setOrderByExpr("begintime desc");
                }
                // The plugin filters are appended to the provider's own filters. The count query
                // uses only the plugin filters and loads every matching id to count them.
                List<QFilter> qFilters = this.getQFilters();
                qFilters.addAll(filters);
                this.setQFilters(qFilters);
                int realCount = QueryServiceHelper.query("bcm_mergeprogressentity", "id", filters.toArray(new QFilter[0])).size();
                MergeOperLogListPlugin.this.getPageCache().put("realCount", String.valueOf(realCount));

                // The two computed properties are added to the row type of the first row so that
                // they can be set on each row; an empty page skips this.
                DynamicObjectCollection collection = super.getData(startRow, pageSize);
                if (!collection.isEmpty()) {
                    DataEntityPropertyCollection properties = collection.get(0).getDataEntityType().getProperties();
                    properties.add(dataSimpleProperty);
                    properties.add(speedSimpleProperty);
                }
                // A missing year or period is passed as 0 to the org name lookup.
                DynamicObject year = (DynamicObject) MergeOperLogListPlugin.this.getValue("year");
                DynamicObject period = (DynamicObject) MergeOperLogListPlugin.this.getValue("period");
                Map<Long, String> id2NumMap = OrgUtils.getOrgChangeName2Map(MergeOperLogListPlugin.this.getModelId(), year == null ? 0L : year.getLong("id")
                        , period == null ? 0L : period.getLong("id")
                        , collection.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList()));
                // Each row gets the data setting link text, a duration only when both begin and
                // end times exist, and a converted org name only when the lookup returns a
                // non-empty one.
                collection.forEach(v -> {
                    v.set("datasource", ResManager.loadKDString("数据设置",
                            "MergeOperLogListPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    Date beginTime = v.getDate("begintime");
                    Date endTime = v.getDate("endtime");
                    if (beginTime != null && endTime != null) {
                        String costTime = dealCostTime(beginTime, endTime);
                        v.set("speedtime", costTime);
                    }

                    String orgName = id2NumMap.get(v.getLong("orgid.id"));
                    if (StringUtils.isNotEmpty(orgName))
                        v.set("orgid.name", orgName);
                });
                return collection;
            }

            // Splits the elapsed time into whole hours, minutes and seconds; leftover milliseconds
            // are truncated. For example, 3,725 s gives hours 1, minutes 2 and seconds 5, shown as
            // "1 小时 2 分钟 5 秒". A zero hour or minute part is omitted, but seconds are always
            // shown, so 59 s gives "59 秒".
            private String dealCostTime(Date beginTime, Date endTime) {
                String costTimeStr = "";
                long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
                Long hours = costTalTime / 3600;
                Long min = (costTalTime - hours * 3600) / 60;
                Long second = costTalTime - hours * 3600 - min * 60;
                if (hours > 0) {
                    costTimeStr += String.format(ResManager.loadKDString("%s 小时 ",
                            "MergeOperLogListPlugin_13", "fi-bcm-formplugin", new Object[0]), hours);
                }
                if (min > 0) {
                    costTimeStr += String.format(ResManager.loadKDString("%s 分钟 ",
                            "MergeOperLogListPlugin_14", "fi-bcm-formplugin", new Object[0]), min);
                }
                costTimeStr += String.format(ResManager.loadKDString("%s 秒",
                        "MergeOperLogListPlugin_15", "fi-bcm-formplugin", new Object[0]), second);
                return costTimeStr;
            }

            public List<ListField> getKeyFields() {
                return super.getKeyFields();
            }

            // After the base key fields are set, the "datasource" and "speedtime" list fields are
            // bound to the holder properties; "datasource" also gets a source property named
            // "listdatasource".
            public void setKeyFields(List<ListField> keyFields) {
                super.setKeyFields(keyFields);
                List<ListField> listFields = this.getListFields();
                for (ListField field : listFields) {
                    String fieldName = field.getFieldName();
                    if ("datasource".equals(fieldName)) {
                        field.setFieldProp(dataSimpleProperty);
                        DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
                        sourceSimpleProperty.setName("listdatasource");
                        field.setSrcFieldProp(sourceSimpleProperty);
                    } else if ("speedtime".equals(fieldName)) {
                        field.setFieldProp(speedSimpleProperty);
                        DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
                        sourceSimpleProperty.setName("listspeedtime");
                    }
                }
            }
        });
    }

    /**
     * Each data binding also runs the stale-process check on the rows just loaded.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        checkDeadProcess();
    }

    /**
     * 检查死掉进程
     */
    private void checkDeadProcess() {
        // Only rows on the currently loaded page are checked. A row counts as stale when its
        // status is processing or terminating and it began more than 1,800,000 ms (30 minutes)
        // ago; a run started 40 minutes ago, at 2,400,000 ms, qualifies.
        BillList billList = getControl(BILL_LIST_AP);
        DynamicObjectCollection collection = billList.getListModel().getQueryResult().getCollection();
        if (collection != null) {
            long currentTime = System.currentTimeMillis();
            long deadtime = 1800000L;//30分钟
            List<DynamicObject> running = collection.stream().filter(p ->
                    (ProgressStatusEnum.PROCESSING.getCode().equals(p.getString("fstatus"))
                            || ProgressStatusEnum.TERMING.getCode().equals(p.getString("fstatus")))
                            && currentTime - p.getDate("begintime").getTime() > deadtime
            ).collect(Collectors.toList());

            List<Object> ids = Lists.transform(running, c -> c.get("id"));
            // The candidates are narrowed to those whose stored fstatus is still "1". These are
            // passed to ProcessStatusHeartBeatChecker.maybeAbortProcess, and the ids it returns
            // are set to TERMINATION before the list is reloaded.
            List<Long> runningIds = getRunRecorderIds(ids);
            if (runningIds != null && !runningIds.isEmpty()) {
                runningIds = ProcessStatusHeartBeatChecker.maybeAbortProcess(runningIds);
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMINATION.getCode(), runningIds);
                billList.refresh();
            }
        }
    }

    /**
     * Extra data for the entity selector: the year number and id, the period id read from the
     * selector and the scenario id, each only when set, plus the fuzzy search flag. Any other
     * selector key gets null.
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<String, Object>(16);
            DynamicObject yearDy = (DynamicObject) this.getValue("year");
            String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
            DynamicObject scenarioDy = (DynamicObject) this.getValue("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }

}
