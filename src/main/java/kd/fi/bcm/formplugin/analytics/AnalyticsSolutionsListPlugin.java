/*
 * Shows the analysis solutions of one model in the "solutionslist" grid and lets the user hand one
 * back to the parent view, open one for editing, or delete selected ones. afterCreateNewData puts
 * the "model" custom parameter into the model field and then calls buildAllData. buildAllData
 * queries bcm_analyticssoluentry, and setSoluListInfo removes rows the user has no permission for,
 * resolves user names and refills the grid. Deleting is a two-step flow: askDeleteSolution shows a
 * confirm dialog with callback id BTN_DELETE, and confirmCallBack runs deleteSolution on Yes.
 * Closing the edit form opened by hyperLinkClick, or changing the model field, rebuilds the list.
 */
package kd.fi.bcm.formplugin.analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class AnalyticsSolutionsListPlugin extends AbstractBaseListPlugin {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AnalyticsSolutionsListPlugin.class);

    private String getOperationStstusDelete() {
        return ResManager.loadKDString("删除", "AnalyticsSolutionsListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "AnalyticsSolutionsListPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusDeleteCase() {
        return ResManager.loadKDString("删除方案", "AnalyticsSolutionsListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Page cache key under which afterCreateNewData stores the model id string.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_CHANGE = "btn_change";
    private static final String BTN_DELETE = "btn_delete";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        EntryGrid eg = this.getView().getControl("solutionslist");
        // Hyperlink cells in the grid route to hyperLinkClick, which opens the edit form for that
        // row.
        eg.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] btns = {BTN_CANCEL, BTN_CHANGE, BTN_DELETE};
        this.addClickListeners(btns);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass a "model" custom parameter, because toString on a missing value
        // throws.
        String modelId = getView().getFormShowParameter().getCustomParam("model").toString();
        // The model field is set between beginInit and endInit, and the changed flag is cleared,
        // so this counts as initialization and not as an unsaved edit. The list is then built
        // explicitly.
        this.getModel().beginInit();
        this.getModel().setValue("model", modelId);
        this.getPageCache().put(modelCacheKey, modelId);
        this.getModel().setDataChanged(false);
        this.getModel().endInit();
        buildAllData();

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_CANCEL.equals(key)) {
            getView().close();
        }

        if (BTN_CHANGE.equals(key)) {
            EntryGrid eg = this.getView().getControl("solutionslist");
            int[] selectRows = eg.getSelectRows();
            // Exactly one selected row is required. Zero or several rows fall through to the tip
            // and nothing is returned.
            if (selectRows.length == 1) {
                DynamicObject selectRowObj = this.getModel().getEntryEntity("solutionslist").get(selectRows[0]);
                // 切换体系时，重置此方案Id，改为当前体系
                DynamicObject md = (DynamicObject)getModel().getValue("model");
                // The parent's model parameters are overwritten with the model currently chosen in
                // this form, because the user may have switched models here.
                this.getView().getParentView().getFormShowParameter().setCustomParam("model", md.get("id"));
                this.getView().getParentView().getFormShowParameter().setCustomParam("modelNumber", md.get("number"));
                this.getView().returnDataToParent(selectRowObj.getLong("id"));
                // Loads the full solution entity so that its serialized bytes can be passed to the
                // parent as "solutionSerial" before this view closes.
                DynamicObject solution =
                        BusinessDataServiceHelper.loadSingle(selectRowObj.getLong("id"), "bcm_analyticssoluentry");
                this.getView().getParentView().getFormShowParameter().setCustomParam("solutionSerial",
                        toByteSerialized(solution));
                this.getView().close();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一个方案。", "AnalyticsSolutionsListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        if (BTN_DELETE.equals(key)) {
            // Runs the permission check for the delete item before the confirm dialog is shown.
            QueryAnalysisPermHelper.checkItemPerm(getModelId(),key, getBizAppId());
            askDeleteSolution();
        }
    }
    /**
     * 确认是否删除
     */
    private void askDeleteSolution() {
        EntryGrid eg = this.getView().getControl("solutionslist");
        int[] selectRows = eg.getSelectRows();
        // Deletion happens only after the user answers Yes, which is handled in confirmCallBack
        // through the BTN_DELETE callback id.
        if (selectRows.length > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DELETE);
            this.getView().showConfirm(
                    ResManager.loadKDString("确认要删除选中的方案吗？", "AnalyticsSolutionsListPlugin_5", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要删除的方案。", "AnalyticsSolutionsListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 确认删除
     */
    private void deleteSolution() {
        EntryGrid eg = this.getView().getControl("solutionslist");
        int[] selectRows = eg.getSelectRows();
        DynamicObjectCollection solutionslist = this.getModel().getEntryEntity("solutionslist");
        List<DynamicObject> dyos = new ArrayList<>(16);
        // beforeDeleteData fills dyos with the selected rows to go on with and returns tip text,
        // which is shown when it is not empty. The selected row count is kept so the result can be
        // compared with it later.
        String tips = QueryAnalysisPermHelper.beforeDeleteData(getPageCache(), selectRows, solutionslist, getModelId(), dyos);
        int selectRow = selectRows.length;
        if (StringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
        }
        // Nothing is left to process, so no delete, log or refresh happens.
        if (dyos.isEmpty()) {
            return;
        }
        // 当前在用的方案不能删除
        Long currentUseSolutionId = (Long)getView().getFormShowParameter().getCustomParam("solutionId");
        // A missing "solutionId" parameter becomes 0 so that the unboxed comparison below cannot
        // throw.
        if (currentUseSolutionId == null) {
            currentUseSolutionId = 0L;
        }
        Set<Long> ids = new HashSet<>(dyos.size());
        List<DynamicObject> deleteDyos = new ArrayList<>(dyos.size());
        for (DynamicObject obj : dyos) {
            long id = obj.getLong("id");
            String solutionName = obj.getString("solutionname");
            // The solution currently in use and the default solution are kept back with a tip.
            // Every other row is queued for deletion.
            if (id == currentUseSolutionId) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不可删除当前使用的方案。", "AnalyticsSolutionsListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            } else if (solutionName.equals(ResManager.loadKDString("默认方案", "AnalyticsSolutionsListPlugin_8", "fi-bcm-formplugin", new Object[0]))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不可删除默认方案。", "AnalyticsSolutionsListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            } else {
                ids.add(id);
                deleteDyos.add(obj);
            }
        }
        if (!ids.isEmpty()) {
            // All queued ids are deleted in one call, and a log entry is written for each deleted
            // row.
            DeleteServiceHelper.delete("bcm_analyticssoluentry", new QFilter("id", "in", ids).toArray());
            // 删除操作日志记录
            writeDelLog(deleteDyos);
            // Fewer deletions than selected rows means some were skipped. For example, with 3
            // selected and 1 refused, ids.size() is 2, which is not 3, so the partial-success tip
            // is shown.
            if (ids.size() != selectRow) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("执行完成，仅删除了有修改权限的方案。", "AnalyticsSolutionsListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "AnalyticsSolutionsListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            // The list is rebuilt only when something was deleted.
            buildAllData();
        }
    }

    /**
     * 消息提示框，点击后事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BTN_DELETE.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                deleteSolution();
            }
        }
    }

    private void writeDelLog(Collection<DynamicObject> del) {
        // 删除操作日志记录
        for (DynamicObject dy : del) {
            // Each entry logs the localized name followed by the "删除" and "成功" texts with no
            // separator, under the "删除方案" operation.
            String solutionName = dy.getLocaleString("solutionname").getLocaleValue();
            String log;
            log = String.format("%s%s%s", solutionName, getOperationStstusDelete(), getOperationStstusSuccess());
            this.writeLog(getOperationStstusDeleteCase(), log);
        }
    }

    /**
     * 方案信息表单关闭后刷新列表
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "refreshList" action id, which hyperLinkClick sets as the close callback,
        // triggers a rebuild.
        if (closedCallBackEvent.getActionId().equals("refreshList")) {
            buildAllData();
        }
    }

    /**
     * 构建列表
     */
    private void buildAllData() {
        DynamicObject md = (DynamicObject)getModel().getValue("model");
        // Without a model the grid keeps its previous rows and only a tip is shown.
        if (md == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("体系不能为空！", "AnalyticsSolutionsListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        QFilter qf = new QFilter("model", "=", md.get("id"));
        // 如果非体系管理员或创建者，不能查看标注为私有的方案
        if (!MemberPermHelper.isModelManager(getModelId())) {
            qf.and(new QFilter("scope", "in", AnalyticsSolutionScopeEnum.getScopValues())
                    .or(new QFilter("createuserid", "=", getUserId())));
        }
        // 排除 turnstatus 为 2 的方案
        qf.and(new QFilter("turnstatus", "!=", "2"));
        QFilter[] memberFilters = {qf};
        // The rows are sorted by updatetime descending, so the most recently changed solution
        // comes first in the grid.
        DynamicObjectCollection soluList = QueryServiceHelper.query("bcm_analyticssoluentry",
                "id,solutionnumber,solutionname," + "createuserid,createtime," + "updateuserid,updatetime,scope,explanation", memberFilters,
                "updatetime desc");
        setSoluListInfo(soluList);
    }

    /**
     * 初始化方案列表信息
     *
     * @param soluList
     */
    private void setSoluListInfo(DynamicObjectCollection soluList) {
        TableValueSetter values = new TableValueSetter();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 根据档案权限过滤无权方案
        setFilterByPermClass(soluList);
        // Creator and updater ids are collected into one set so that a single bos_user query
        // resolves every name.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject obj : soluList) {
            idSet.add(obj.getLong("createuserid"));
            idSet.add(obj.getLong("updateuserid"));
        }
        DynamicObjectCollection userList =
                QueryServiceHelper.query("bos_user", "id, name", new QFilter("id", "in", idSet).toArray());
        Map<Long, String> idNameMap = new HashMap<>(16);
        // Ids that bos_user does not return map to nothing, so those rows get null user names.
        userList.forEach(e -> idNameMap.put(e.getLong("id"), e.getString("name")));
        for (int i = 0; i < soluList.size(); i++) {
            DynamicObject obj = soluList.get(i);
            values.set("solutionname", obj.getString("solutionname"), i);
            values.set("solutionnumber", obj.getString("solutionnumber"), i);
            // The scope is stored as a number and shown as its enum display name. A non-numeric
            // value makes parseInt throw.
            values.set("scope", AnalyticsSolutionScopeEnum.getNameByKey(Integer.parseInt(obj.get("scope").toString())), i);
            values.set("explanation", obj.get("explanation"), i);
            values.set("lastusername", idNameMap.get(obj.getLong("updateuserid")), i);
            values.set("lasttime", sdf.format(obj.get("updatetime")), i);
            values.set("username", idNameMap.get(obj.getLong("createuserid")), i);
            values.set("createtime", sdf.format(obj.get("createtime")), i);
            // The id is written as a string. hyperLinkClick and click read it back with getLong.
            values.set("id", obj.getString("id"), i);
        }
        // The old rows are cleared and all rows are recreated in one batch, so the grid always
        // shows exactly the current query result.
        this.getModel().deleteEntryData("solutionslist");
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("solutionslist", values);
        // 回到第一页
        if (!soluList.isEmpty()) {
            EntryGrid entryGrid = this.getControl("solutionslist");
            // The grid returns to page 1 only when there is at least one row.
            entryGrid.setPageIndex(1);
        }
        this.getView().updateView("solutionslist");
    }

    /**
     * 根据档案权限过滤无权方案
     *
     * @param solutionList list
     */
    private void setFilterByPermClass(DynamicObjectCollection solutionList) {
        // Model managers skip permission-class filtering completely.
        if (MemberPermHelper.isModelManager(getModelId())) {
            return;
        }
        // The permissions for this entity and model are cached into the page cache first, and the
        // ids with NO permission are then read from that same cache.
        PermClassCache.cacheNewPermission(getPageCache(), "bcm_analyticssoluentry", Long.toString(getModelId()));
        List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), "bcm_analyticssoluentry", DataTypeEnum.NO);
        Iterator<DynamicObject> solutionIterator = solutionList.iterator();
        while (solutionIterator.hasNext()) {
            DynamicObject aSolution = solutionIterator.next();
            // The Iterator is used to remove rows safely while the collection is being walked.
            // Each long id is boxed to match the List<Long>.
            if (noPerms.contains(aSolution.getLong("id"))) {
                solutionIterator.remove();
            }
        }
    }

    /**
     * 打开方案基本信息表单
     *
     * @param e
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // e.getRowIndex() indexes the entry rows that setSoluListInfo wrote.
        DynamicObject obj = this.getModel().getEntryEntity("solutionslist").get(e.getRowIndex());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("solutionId", obj.getLong("id"));
        showParameter.setFormId("bcm_saveothersolution");
        showParameter.setCaption(
                ResManager.loadKDString("方案基本信息", "AnalyticsSolutionsListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        // The modal edit form closes with the "refreshList" action id, which closedCallBack
        // handles by rebuilding the list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshList"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 监听数据修改
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {

            // Clearing a field (new value null) writes the old object's id back so the field
            // cannot be left empty. Any other change rebuilds the list.
            if (e.getChangeSet()[0].getNewValue() == null) {
                DynamicObject obj = (DynamicObject)e.getChangeSet()[0].getOldValue();
                getModel().setValue(e.getProperty().toString(), obj.getLong("id"));
            } else {
                buildAllData();
            }

        } catch (Exception ex) {
            // Any exception here is logged and not rethrown, so the form stays open.
            log.error("property change error", ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

    }

}
