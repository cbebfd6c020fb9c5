/*
 * Drives the list of base data mapping schemes (bcm_bdmapping). It limits the rows shown to models
 * of the current app that the user can reach. Toolbar buttons enable or disable the selected
 * schemes, deleting an enabled scheme is blocked, and enable, disable and delete are written to
 * the operation log. itemClick loads the selected rows and stores their numbers in the page cache
 * under "numbers"; afterDoOperation later reads that value for the delete log and then removes it.
 * Item clicks that finish without an early return also clear the shared "dim-basedata-mapping"
 * global cache.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * desc: 基础资料映射 列表
 */
public class SetMappingListPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setVisible(false, "bar_import", "bar_export");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        // Rows are reloaded as full objects so their status can be set and saved below; the null
        // and empty check that follows covers a click with nothing selected.
        DynamicObject[] dys = BusinessDataServiceHelper.load(ids, billList.getEntityType());
        String numbers = "";
        // The cached "numbers" is replaced only when at least one row loads; otherwise an earlier
        // value stays in the page cache.
        if(dys != null && dys.length > 0){
            numbers = getNumberList(dys);
            this.getPageCache().put("numbers", numbers);
        }
        if("bar_enable".equals(key)){
            if(ids.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
                return;
            }
            // At most one enabled scheme per model is allowed: invalidNum gathers the numbers of
            // rows that would break this, and repeat remembers which models already appear in the
            // selection.
            StringBuilder invalidNum = new StringBuilder();
            Map<String, String> repeat = new HashMap<>(16);
            for (DynamicObject obj : dys) {
                // A second selected row of the same model is rejected at once, e.g. rows A and B
                // both on model 5: A is checked against the database, while B is added to
                // invalidNum without a query.
                if (repeat.containsKey(obj.getString("model.id"))) {
                    if(invalidNum.length() > 0)
                        invalidNum.append(",");
                    invalidNum.append(obj.getString("number"));
                } else {
                    repeat.put(obj.getString("model.id"), obj.getString("number"));
                    QFilter filter = new QFilter("model", "=", obj.getLong("model.id"));
                    // The row itself is excluded, so a row that is already enabled does not clash
                    // with itself when enabled again.
                    filter.and(new QFilter("id", "!=", obj.getLong("id")));
                    filter.and(new QFilter("status", "=", "1"));
                    if (QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{filter})) {
                        if(invalidNum.length() > 0)
                            invalidNum.append(",");
                        invalidNum.append(obj.getString("number"));
                    }
                }
            }
            // Any clash aborts the whole batch before anything is saved, so no row of the
            // selection is enabled.
            if(invalidNum.length() > 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该体系存在已启用的方案。", "SetMappingEditPlugin_19", "fi-bcm-formplugin", new Object[0]), invalidNum.toString()));
                return;
            }
            // Status "1" marks a scheme as enabled and "0" as disabled, the same values the enable
            // check and beforeDoOperation query.
            Arrays.stream(dys).forEach(c -> c.set("status", "1"));
            SaveServiceHelper.save(dys);
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "TemplateListPlugin_48", "fi-bcm-formplugin", new Object[0]), 1000);
            writeLog(ResManager.loadKDString("启用", "SetMappingEditPlugin_4", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("“%s”启用映射关系成功。",
                            "SetMappingEditPlugin_5", "fi-bcm-formplugin", new Object[0]), numbers));
        } else if("bar_disable".equals(key)){
            // Disabling has no per-model check, so any mix of rows may be disabled together.
            if(ids.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
                return;
            }
            Arrays.stream(dys).forEach(c -> c.set("status", "0"));
            SaveServiceHelper.save(dys);
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "TemplateListPlugin_49", "fi-bcm-formplugin", new Object[0]), 1000);
            writeLog(ResManager.loadKDString("禁用", "SetMappingEditPlugin_6", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("“%s”禁用映射关系成功。",
                            "SetMappingEditPlugin_7", "fi-bcm-formplugin", new Object[0]), numbers));
        }
        // Reached after a successful enable or disable and after any other item click, but skipped
        // by the early returns above.
        GlobalCacheServiceHelper.invalidateCacheByKey("dim-basedata-mapping");
    }

    /**
     * Overridden with an empty body, so the base list's hyperlink handling is not run.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /**
     * Overridden with an empty body, so double-clicking a row runs no base list handling.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 条件过滤业务模型 当前应用
        QFilter qFilter = ModelUtil.getModelQfilterByApp(this.getView());

        // 添加业务模型过滤 1.当前登录人被分配了角色 2.授权
        Set<Long> modelIds = new HashSet<>(10);
        // Models where the current user holds a role in this app for the dimension manager
        // function are merged with models granted through member permissions; the set drops
        // duplicates.
        modelIds.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", ModelUtil.queryApp(this.getView()), "bcm_dimensionmanager", "47150e89000000ac"));
        modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
        if (CollectionUtils.isNotEmpty(modelIds)) {
            qFilter.and(new QFilter("model", "in", modelIds));
        } else {
            // With no model at all, an always-false condition makes the list show no rows instead
            // of dropping the model limit.
            qFilter.and(QFilter.of("1 != 1"));
        }
        e.getQFilters().add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Delete is cancelled if any selected id is still enabled; the query reads the stored
        // status, not the values shown in the list.
        if(args.getSource() instanceof Delete && args.getListSelectedData().size() > 0){
            Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            QFBuilder qf = new QFBuilder("id", "in", ids).and("status", "=", "1");
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_bdmapping", "id", qf.toArray());
            if(dys.size() > 0){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先设置为禁用状态，再执行删除操作。", "SetMappingListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Logged only when validation passes; numbers comes from the last itemClick that loaded
        // rows, so it is null if none did.
        if(args.getSource() instanceof Delete) {
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (isSuccess) {
                String numbers = this.getPageCache().get("numbers");
                writeLog(ResManager.loadKDString("删除", "SetMappingEditPlugin_8", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("“%s”删除映射关系成功。",
                                "SetMappingEditPlugin_9", "fi-bcm-formplugin", new Object[0]), numbers));
                // Removed so a later delete log cannot pick up these numbers unless itemClick
                // stores them again.
                this.getPageCache().remove("numbers");
            }
        }
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Each entry is tagged with the current model from getModelId() and with the bcm_bdmapping
        // entity.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(),
                "bcm_bdmapping");
        logService.addLog(logInfo);
    }

    /**
     * Joins the numbers with "、" and puts no separator after the last one, e.g. rows A, B, C give
     * "A、B、C" and a single row gives just its number.
     */
    private String getNumberList(DynamicObject[] dys){
        StringBuilder stringBuffer = new StringBuilder();
        IntStream.range(0, dys.length).forEach(i -> {
            stringBuffer.append(dys[i].get("number"));
            if(i != dys.length -1){
                stringBuffer.append("、");
            }
        });
        return stringBuffer.toString();
    }

}
