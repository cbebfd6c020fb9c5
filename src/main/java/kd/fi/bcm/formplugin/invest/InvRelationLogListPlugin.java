/*
 * Shows a log list of ownership-ratio records filtered by the model, scenario, year and period
 * chosen on the form, and exports them. The four F7 values are seeded from form custom parameters
 * in afterCreateNewData, and every property change refreshes the list, whose filter listener
 * builds the query only when all four are set. Toolbar clicks dispatch through itemClickAction to
 * export or refresh. Export either selects all rows or uses the current selection, and asks for
 * confirmation when it would produce more than one file. doExport then writes one file per batch
 * of up to BATCH_EXPORT rows and logs success or per-row failure.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 合并所有权比例日志列表
 *
 */
public class InvRelationLogListPlugin extends AbstractBaseListPlugin {

    /**
     * Scenario, year and period F7 keys; initialize registers them as leaf-only single-member
     * pickers, and a model change passes a copy of them to propertyChangedModelUse.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    private static final String EXPORT_ALL = "EXPORT_ALL";
    /**
     * Maximum rows per exported file, and the selection size above which exporting needs
     * confirmation.
     */
    private static final int BATCH_EXPORT = 500000;

    /**
     * Maps a toolbar item key to its handler; itemClick looks keys up here, so a new button needs
     * only an entry added in the constructor.
     */
    public Map<String, Consumer<ItemClickEvent>> itemClickAction = new HashMap<>(2);

    public InvRelationLogListPlugin() {
        itemClickAction.put("btn_export", evt -> export(evt));
        itemClickAction.put("btn_refresh", evt -> refresh(evt));
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        BillList billList = this.getControl("billlistap");
        billList.setOrderBy("createtime DESC");
        // Runs on each list query, so a refresh after an F7 change reads the current values.
        billList.addSetFilterListener(setFilterEvent -> {
            QFBuilder qfBuilder = new QFBuilder();
            consumerF7((model, scenario, year, period) -> qfBuilder.and("model", "=", model.getPkValue()).and("scenario", "=", scenario.getPkValue()).and("year", "=", year.getPkValue()).and("period", "=", period.getPkValue()));
            // consumerF7 adds nothing unless model, scenario, year and period are all set; the
            // condition 2 = 1 is never true, so the list stays empty instead of showing every log.
            if (qfBuilder.size() == 0) {
                qfBuilder.and("2", "=", 1);
            }
            setFilterEvent.getQFilters().addAll(qfBuilder.toList());
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Initial F7 values come from the caller's custom parameters under the keys modelId,
        // scenario, yearId and periodId.
        Object modelId = getFormCustomParam("modelId");
        Object scenarioId = getFormCustomParam("scenario");
        Object yearId = getFormCustomParam("yearId");
        Object periodId = getFormCustomParam("periodId");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", scenarioId);
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("period", periodId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys with no handler fall to a no-op consumer, so unmapped items get only the base class
        // handling.
        itemClickAction.getOrDefault(itemKey, clickEvent -> {
        }).accept(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("model".equals(propertyName)) {
            // Passes a fresh copy, so the shared static list itself is not handed out.
            propertyChangedModelUse(new ArrayList<>(dimKeys));
        }
        // 属性变化后直接刷新列表
        BillList billList = this.getControl("billlistap");
        // Refreshing re-runs the filter listener from initialize with the new values.
        billList.refresh();
    }

    /**
     * 导出操作
     */
    private void export(ItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection ls = billList.getSelectedRows();
        if (ls.isEmpty()) {
            //没有选中行，要求确认导出全部数据
            int dataCount = billList.queryBillDataCount();
            if (dataCount == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无数据导出", "InvRelationLogListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String msg = ResManager.loadKDString("当前%1$s行数据将导出%2$s个文件。", "InvRelationLogListPlugin_2", "fi-bcm-formplugin", new Object[0]);
            // The file count is a ceiling division: 1,200,000 rows gives 1,200,000 / 500,000 = 2,
            // plus 1 for the remainder, so 3 files; exactly 500,000 rows gives 1.
            int i = dataCount % BATCH_EXPORT != 0 ? 1 : 0;
            // doExport reads only the selection, so selecting all rows here is what makes the
            // export after a Yes in confirmCallBack cover the whole list.
            billList.selectAllRows();
            billList.refresh();
            this.getView().showConfirm(String.format(msg, dataCount, dataCount / BATCH_EXPORT + i),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(EXPORT_ALL, this));
            return;
        }
        // 导出选中
        int selectedRows = ls.size();
        // A selection of BATCH_EXPORT rows or fewer fits one file and is exported without asking;
        // a larger one goes through the same EXPORT_ALL confirmation first.
        if (selectedRows > BATCH_EXPORT) {
            //超过了最大记录，询问是否继续
            String msg = ResManager.loadKDString("当前选中%1$s行数据将导出%2$s个文件。", "InvRelationLogListPlugin_3",
                "fi-bcm-formplugin", new Object[0]);
            int i = selectedRows % BATCH_EXPORT != 0 ? 1 : 0;
            this.getView().showConfirm(String.format(msg, selectedRows, selectedRows / BATCH_EXPORT + i),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(EXPORT_ALL, this));
            return;
        }
        doExport(billList);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if (EXPORT_ALL.equals(key)) {
            // Only a Yes answer exports; No leaves the selection as it is.
            if (MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResultValue())) {
                BillList billList = this.getControl("billlistap");
                doExport(billList);
            }
        }
    }

    private void refresh(ItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 按批次导出选中行
     */
    private void doExport(BillList billList) {
        //当前操作所有对象
        Map<String, String> currentExport = new HashMap<>(16);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        EntityType entityType = billList.getEntityType();
        try {
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            Iterator<ListSelectedRow> iterator = selectedRows.iterator();
            while (iterator.hasNext()) {
                List<Object> idOrder = new LinkedList<>();
                // Takes up to BATCH_EXPORT rows and removes each from selectedRows once taken, so
                // after a failure that collection holds only the rows not yet reached.
                for (int i = 0; i < BATCH_EXPORT; i++) {
                    ListSelectedRow next = iterator.next();
                    currentExport.put(next.getNumber(), next.getName());
                    idOrder.add(next.getPrimaryKeyValue());
                    iterator.remove();
                    // Ends the batch early when rows run out, so next() is never called on an
                    // exhausted iterator and the outer loop stops.
                    if (!iterator.hasNext()) {
                        break;
                    }
                }
                // The cache load returns a map keyed by id, so the loop below restores the
                // selection order from idOrder and skips ids that did not load.
                Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(idOrder.toArray(), entityType);
                DynamicObject[] dys = new DynamicObject[load.size()];
                int i = 0;
                for (Object id : idOrder) {
                    DynamicObject dynamicObject = load.get(id);
                    if (dynamicObject != null) {
                        dys[i++] = dynamicObject;
                    }
                }
                String url = ExportUtil.export(dys, routeAppId, entityType.getName(), (format) -> {
                });
                if (StringUtils.isNotEmpty(url)) {
                    // Each batch that yields a non-empty URL becomes its own download.
                    getClientViewProxy().addAction("download", url);
                }
                idOrder.clear();
            }
            billList.clearSelection();
            billList.refresh();
            //日志相关
            this.writeOperationLog(getOperationExport(), getOperationStatusSuccess());
        } catch (Exception e) {
            //失败
            currentExport.forEach((number, name) -> this.writeOperationLog(getOperationExport(), number, name, getOperationStstusFail()));
            selectedRows.forEach((row) -> {
                this.writeOperationLog(getOperationExport(), row.getNumber(), row.getName(),
                    getOperationStstusFail());
            });
            this.getView().showTipNotification(String.format(ResManager.loadKDString("业务规则导出失败，错误信息：%s。","InvRelationSearchPlugin_17",
                "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    private void consumerF7(QuadraConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject> consumer) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // The consumer runs only when all four values are present; otherwise nothing happens.
        if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year) && Objects.nonNull(period)) {
            consumer.accept(model, scenario, year, period);
        }
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvRelationLogListPlugin_4", "fi-bcm-formplugin",
            new Object[0]);
    }

    private static String getOperationExport() {
        return ResManager.loadKDString("导出合并所有权-日志", "InvRelationLogListPlugin_5",
            "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "InvRelationLogListPlugin_6",
            "fi-bcm-formplugin", new Object[0]);
    }
}
