/*
 * Backs a list of business rules that are in the deleted state, from which the user can restore
 * selected rules or remove them for good. setFilter limits the list to the current model's deleted
 * rules. Restore runs straight from the click, while permanent delete first asks for confirmation
 * and runs only from confirmCallBack. Both actions read the grid's current selection and end by
 * refreshing the list and clearing the selection. Restore writes each field change through
 * updateBizRule.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 业务规则删除记录清单插件
 */
public class BizRuleDeleteRecordPlugin extends AbstractBaseListPlugin {

    private static final String billlistap = "billlistap";

    /**
     * 插件初始化
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar buttons whose clicks are routed to click below.
        this.addClickListeners("bar_exit", // 退出
                "bar_restore",// 恢复
                "bar_delete" // 彻底删除
        );
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 单击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        BillList billList = this.getControl(billlistap);
        switch (key) {
            case "bar_restore": //恢复
                restoreBizRule();
                break;
            case "bar_delete": { // 彻底删除
                ListSelectedRowCollection collection = billList.getSelectedRows();
                // With nothing selected no dialog appears. The callback id passed here is the one
                // confirmCallBack matches on, so the two strings must change together.
                if (!collection.isEmpty()) {
                    this.getView().showConfirm(ResManager.loadKDString("彻底删除后将无法恢复，是否彻底删除？", "BizRuleDeleteRecordPlugin_0", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("DELETE_BIZRULE_COMFIRM", this));
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("DELETE_BIZRULE_COMFIRM".equals(callBackId)) {
            // Only an explicit Yes deletes; cancelling leaves the rows untouched.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                deleteBizRule();
            }
        }
    }

    /**
     * 业务实体编号
     */
    @Override
    public String getBizEntityNumber() {
        return "bcm_bizruleentity";
    }

    /**
     * The rule numbers are queried and logged one entry per rule before the delete, because the
     * rows can no longer be read once they are removed.
     */
    private void deleteBizRule() {
        BillList billList = this.getControl(billlistap);
        ListSelectedRowCollection collection = billList.getSelectedRows();
        if (!collection.isEmpty()) {
            Object[] ids = collection.getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query("bcm_bizruleentity", "number", new QFilter[]{filter});
            for (DynamicObject object : ruleCollection) {
                super.writeSuccessLog(ResManager.loadKDString("彻底删除", "BizRuleDeleteRecordPlugin_1", "fi-bcm-formplugin", new Object[0]), object.getString("number"));
            }
            //删除
            DeleteServiceHelper.delete(billList.getEntityType(), ids);
            // Refreshing and then clearing the selection drops the deleted rows from view and
            // keeps their ids from reaching a later action.
            billList.refresh();
            billList.clearSelection();
        }
    }

    /**
     * Puts the selected rules back in service. It stamps the modifier and modify time, clears the
     * deleted flag and gives each rule a new executeseq at the end of its catalog.
     */
    private void restoreBizRule() {
        BillList billList = this.getControl(billlistap);
        ListSelectedRowCollection collection = billList.getSelectedRows();
        Object[] ids = collection.getPrimaryKeyValues();
        // The modifier and modify time are each set with a separate load and save of the same rows.
        // The deleted flag is cleared rule by rule below, so each rule counts those restored before it.
        this.updateBizRule(ids, "modifier", RequestContext.get().getUserId());
        this.updateBizRule(ids, "modifytime", TimeServiceHelper.getTimeStamp());

        for (Object id : ids) {
            this.updateBizRule(new Object[]{id}, "deletestatus", false);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_bizruleentity", "catalog");
            // Counts the other rules in the same catalog that are not deleted, leaving out this
            // rule itself.
            QFilter filter3 = new QFilter("id", "!=", id);
            QFilter filter4 = new QFilter("catalog", "=", obj.getDynamicObject("catalog").getLong("id"));
            QFilter filter5 = new QFilter("deletestatus", "=", false);
            DynamicObjectCollection otherBizRuleCollection = QueryServiceHelper.query("bcm_bizruleentity", "catalog, executeseq", new QFilter[]{
                    filter3,
                    filter4,
                    filter5
            }, "executeseq");
            if (otherBizRuleCollection != null) {
                // The new executeseq is the catalog name followed by the count plus one. For a
                // catalog named C with three other active rules it becomes C4, after those rules.
                updateBizRule(new Object[]{id},
                        "executeseq",
                        obj.getDynamicObject("catalog").getString("name") + (otherBizRuleCollection.size() + 1));
            }
        }
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * 清单查询条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Shows only rules of the model passed in KEY_MODEL_ID whose deletestatus is true, so
        // restored rules drop out of this list on refresh.
        super.setFilter(e);
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter statusFilter = new QFilter("deletestatus", "=", true);
        e.getQFilters().add(modelFilter);
        e.getQFilters().add(statusFilter);
    }

    /**
     * Loads only the named property for the given ids, sets the same value on every row and saves
     * them in one call using the first row's type. The length check skips the save when no row
     * matched, since there would be no first row.
     */
    private void updateBizRule(Object[] ids, String propertyName, Object value) {
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", propertyName, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject e : entitys) {
            e.set(propertyName, value);
        }
        if (entitys.length > 0) {
            BusinessDataServiceHelper.save(entitys[0].getDynamicObjectType(), entitys);
        }
    }
}
