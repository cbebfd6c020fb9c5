/*
 * Lists the batch export plans a user may pick for one model and export type, returns a picked
 * plan to the opening form, and deletes selected plans. On new data the grid is filled with the
 * user's personal plans followed by the model's shared plans, each row holding a plan reference.
 * Choosing a row, either by the confirm button with exactly one row selected or by its hyperlink,
 * sends the plan id and the id of the plan's linked detail record back to the parent and closes
 * the page. The deleteentry operation checks export permission, refuses to delete the plan the
 * parent has open, deletes the rest and writes one log per deleted row.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;

/**
 * 用途：批量导出列表
 */

public class BatchExportListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry grid, also written as a literal in getSelectedEntry, so both must change
     * together.
     */
    private static final String ENTITYNAME = "entryentity";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_CONFIRM = "btn_confirm";

    /**
     * Both buttons and the grid's hyperlinks are routed to this plugin's click and hyperLinkClick;
     * in click only the confirm key has handling.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册删除按钮
        Button btnDelete = this.getView().getControl(BTN_DELETE);
        btnDelete.addClickListener(this);
        //注册确认按钮
        Button btnConfirm = this.getView().getControl(BTN_CONFIRM);
        btnConfirm.addClickListener(this);
        //注册超链接
        EntryGrid entryGrid = this.getView().getControl(ENTITYNAME);
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    /**
     * Rebuilds the grid from the custom parameters model, userId and exporttype; without the
     * parameter map, or without a model or user, the grid is left as it was and the view is not
     * refreshed.
     */
    private void initData() {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object modelId = customParams.get("model");
            Object userId = customParams.get("userId");
            Object exporttype = customParams.get("exporttype");
            if (modelId == null || userId == null) {
                return;
            }
            // A missing export type falls back to 0 so both queries below still filter on one
            // type.
            if (exporttype == null) {
                exporttype = 0;
            }
            QFilter typeFilter = new QFilter("exporttype", "=", exporttype);
            QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId));
            filter.and("user", "=", ConvertUtil.convertObjToLong(userId));
            filter.and("applicationscope", "=", "1");
            // Personal plans are applicationscope "1" owned by the given user in this model; a
            // limit of -1 returns every match.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_batchexportplan", new QFilter[]{filter, typeFilter}, null, -1);
            // Shared plans are applicationscope "2" for the whole model with no user condition, so
            // other users' shared plans appear too.
            QFilter filter11 = new QFilter("applicationscope", "=", "2").and(
                    new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId)));
            List<Object> notDefaultIds =
                    QueryServiceHelper.queryPrimaryKeys("bcm_batchexportplan", new QFilter[]{filter11, typeFilter}, null, -1);
            // Personal ids come first, so the user's own plans are listed before shared ones; the
            // two scope values keep the lists disjoint.
            ids.addAll(notDefaultIds);
            int size = ids.size();
            // Old rows are removed even when nothing is found, so an empty result leaves an empty
            // grid.
            getModel().getEntryEntity(ENTITYNAME).clear();
            if (size > 0) {
                // Rows are created in one batch and row i gets ids.get(i) as its plan reference;
                // for example 2 personal ids and 1 shared id give three rows with the shared plan
                // last.
                model.beginInit();
                //模型填充模型id
                model.batchCreateNewEntryRow(ENTITYNAME, size);
                for (int i = 0; i < size; i++) {
                    model.setValue("plan", ids.get(i), i);
                }
                model.endInit();
            }

            getView().updateView();
        }
    }

    /**
     * Confirm closes without returning anything when no row is selected, or the first selected row
     * lacks a plan, or the plan lacks its linked detail, so the parent gets no data in those
     * cases.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_CONFIRM:
                List<DynamicObject> selectedEntry = getSelectedEntry();
                if (selectedEntry == null || selectedEntry.isEmpty() || selectedEntry.get(0) == null
                        || selectedEntry.get(0).getDynamicObject("plan") == null
                        || selectedEntry.get(0).getDynamicObject("plan").getDynamicObject("plan") == null) {
                    getView().close();
                    return;
                }
                //校验是否选中2条以上
                if (!checkData(BTN_CONFIRM)) {
                    // Reached only with two or more rows selected, since the empty case has
                    // already closed the page; checkData has shown its own notification before
                    // this exception.
                    throw new KDBizException(ResManager.loadKDString("请选中一行再进行操作。", "BatchExportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
                Map<String, Object> returnDataMap = new HashMap<>();
                // planDetailId is the plan's nested plan reference and planId the plan's own key;
                // hyperLinkClick returns the same two keys.
                returnDataMap.put("planDetailId", selectedEntry.get(0).getDynamicObject("plan").getDynamicObject("plan").getPkValue());
                returnDataMap.put("planId", selectedEntry.get(0).getDynamicObject("plan").getPkValue());
                this.getView().returnDataToParent(returnDataMap);
                getView().close();
                break;
            default:
                break;
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Uses the clicked row rather than the grid selection, and reloads the plan from the
        // database to read its linked detail.
        DynamicObject obj = this.getModel().getEntryEntity(ENTITYNAME).get(evt.getRowIndex());
        //方案id
        Object planId = obj.getDynamicObject("plan").getPkValue();
        DynamicObject planDetail = BusinessDataServiceHelper.loadSingle(planId, "bcm_batchexportplan");
        Map<String, Object> returnDataMap = new HashMap<>();
        returnDataMap.put("planDetailId", planDetail.getDynamicObject("plan").getPkValue());
        returnDataMap.put("planId", planId);
        this.getView().returnDataToParent(returnDataMap);
        getView().close();
    }

    /**
     * Returns false without a message when nothing is selected; for the confirm key it also fails,
     * with a notification, on more than one row, while for the delete key any non-empty selection
     * passes.
     */
    private boolean checkData(String opration) {
        boolean tag = true;
        //获取当前选中的表格行
        List<DynamicObject> selectedEntry = getSelectedEntry();
        if (selectedEntry == null || selectedEntry.isEmpty()) {
            tag = false;
        } else {
            if (BTN_CONFIRM.equals(opration)) {
                if (selectedEntry.size() > 1) {
                    tag = false;
                    getView().showErrorNotification(ResManager.loadKDString("确认方案不可选中多行。", "BatchExportListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
            } else if (BTN_DELETE.equals(opration)) {
                if (selectedEntry.isEmpty()) {
                    tag = false;
                    getView().showErrorNotification(ResManager.loadKDString("请选中要删除的方案。", "BatchExportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
            }

        }

        return tag;
    }


    /**
     * Never returns null: with no selected rows the list is empty, and rows are read from the
     * model in the order the grid reports them.
     */
    private List<DynamicObject> getSelectedEntry() {
        EntryGrid grid = getView().getControl("entryentity");
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        List<DynamicObject> entryEntitys = new ArrayList<>(16);
        for (int i : selectedRows) {
            entryEntitys.add(this.getModel().getEntryRowEntity("entryentity", i));
        }
        return entryEntitys;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the deleteentry form operation is intercepted; other operations pass through
        // untouched.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if ("deleteentry".equals(operateKey)) {
                Map customParams = getView().getFormShowParameter().getCustomParams();
                Long modelId = LongUtil.toLong(customParams.get("model"));
                // The permission check is skipped when actionSign is "intr"; otherwise the negated
                // isPrint flag is passed as the export flag and exporttype is compared with the
                // string "1".
                if (customParams.get("actionSign") == null || !"intr".equals(customParams.get("actionSign"))) {
                    QueryAnalysisPermHelper.checkModelFunctionPermForExport(modelId, this.getView().getFormShowParameter().getAppId(),
                            !Boolean.parseBoolean(customParams.get("isPrint").toString()), "1".equals(customParams.get("exporttype")));
                }
                // With no selection the method returns without cancelling and without deleting
                // anything.
                if (!checkData(BTN_DELETE)) {
                    return;
                }
                List<DynamicObject> selectedEntry = getSelectedEntry();
                List<String> ids = new ArrayList<>(16);
                for (DynamicObject obj : selectedEntry) {
                    ids.add(String.valueOf(obj.getDynamicObject("plan").getPkValue()));
                }
                // Ids were turned into strings so they can be matched against planId, the plan
                // open in the parent; any match cancels the whole deletion, not only that row.
                String planId = (String) this.getView().getFormShowParameter().getCustomParam("planId");
                if (planId != null && ids.contains(planId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不可删除当前已经打开的方案。",
                            "BatchExportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Deletes by primary key from bcm_batchexportplan; the new empty object only
                // supplies the entity type.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplan").getDynamicObjectType(),
                        ids.toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("方案删除成功。", "BatchExportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
                // Logs are written only when the parent is the batch export or batch print list;
                // from any other parent the deletion happens without a log.
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                    String pageDes = ResManager.loadKDString("编制批量导出方案", "BatchExportListPlugin_4", "fi-bcm-formplugin", new Object[0]);
                    writeOpDelLog(selectedEntry, pageDes);
                } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                    String pageDes = ResManager.loadKDString("编制批量打印方案", "BatchExportListPlugin_5", "fi-bcm-formplugin", new Object[0]);
                    writeOpDelLog(selectedEntry, pageDes);
                }
            }
        }

    }

    /**
     * Takes the model id from the parent view's model field and writes one log per selected row,
     * its text built from the page description, the plan name read from the row, and the delete
     * and success item names.
     */
    private void writeOpDelLog(List<DynamicObject> selectedEntry, String pageDes) {
        Long modelId = ((DynamicObject) getView().getParentView().getModel().getValue("model")).getLong("id");
        for (DynamicObject dy : selectedEntry) {
            String name = dy.getLocaleString("plan.name").getLocaleValue();
            String logs = String.format("%s %s，%s%s", pageDes, name, OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(getView(),
                    OpItemEnum.DELETEPLAN.getName(), logs, modelId);
        }
    }


}
