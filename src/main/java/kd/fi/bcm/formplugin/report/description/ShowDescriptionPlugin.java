/*
 * Lists the description records that share one report record's dimensions, and lets the current
 * user delete their own latest one. Filtering runs through setFilter. The report record named by
 * the "reportRecordId" parameter is loaded. Its model, template, entity, scene, year and period,
 * plus a currency worked out for its organization, build a QFilter. The ids of the matching
 * bcm_rptdescriptionentity rows then restrict the list. The delete area is shown only when the
 * caller's entityId is bcm_report_list, and delete reuses the same dimension filter to find the
 * newest record.
 */
package kd.fi.bcm.formplugin.report.description;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class ShowDescriptionPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the list control that setFilter narrows and that delete reads selections from.
     */
    private static final String billlistap = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_delete");
        BillList billList = this.getView().getControl(billlistap);
        // Each time the list loads, setFilter restricts it to the descriptions of the report
        // record given in the form parameters.
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 判断按钮显示隐藏
        hideDeleteBtn();
        // 刷新列表
        refresh();
    }

    private void hideDeleteBtn() {
        String entityId = this.getView().getFormShowParameter().getCustomParam("entityId").toString();
        // Shown only for the bcm_report_list entity; any other entityId hides the flexp_del panel.
        this.getView().setVisible("bcm_report_list".equals(entityId), "flexp_del");
    }

    private void refresh() {
        BillList billList = this.getView().getControl(billlistap);
        billList.addSetFilterListener(this::setFilter);
        // The selection is cleared before reloading, so a row that was just deleted does not stay
        // selected.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The reportRecordId parameter must be a string that parses to a long.
        String reportRecordId = this.getView().getFormShowParameter().getCustomParam("reportRecordId").toString();
        QFilter filter = getFilter(Long.valueOf(reportRecordId));
        e.getQFilters().add(filter);
    }

    /**
     * Collects the ids of every matching description row into one "in" filter; when no description
     * matches, the id list is empty.
     */
    private QFilter getFilter(Long reportRecordId) {
        DynamicObjectCollection descriptions = getDescriptions(reportRecordId);
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject desc : descriptions) {
            ids.add(Long.valueOf(desc.getLong("id")));
        }
        return new QFilter("id", "in", ids);
    }

    private DynamicObjectCollection getDescriptions(Long reportRecordId) {
        // 根据报告记录id获取报告数据
        DynamicObject reportRecord = getReportRecord(reportRecordId);

        // 根据属性取得注释数据并设定过滤条件
        String selectFields = "id, report";

        // Descriptions are matched on the record's dimension values, not through a direct
        // reference to the record.
        QFilter qFilter = getQFilter(reportRecord);

        return QueryServiceHelper.query("bcm_rptdescriptionentity", selectFields, new QFilter[]{qFilter});
    }

    private DynamicObject getReportRecord(Long reportRecordId) {
        QFilter qFilter = new QFilter("id", "=", reportRecordId);

        String selectFileds = "id, model, template, entity, scene, fyear, period, currency, template.number, entity.number";
        DynamicObject rptRecord = QueryServiceHelper.queryOne("bcm_reportlistentity", selectFileds, new QFilter[]{qFilter});

        return rptRecord;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_delete".equals(key)) {
            delete();
        }
    }

    private void delete() {
        BillList billList = this.getView().getControl(billlistap);

        ListSelectedRowCollection coll = billList.getSelectedRows();
        if (coll.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择自己创建的最近一次注释数据。", "ShowDescriptionPlugin_1", "fi-bcm-formplugin"));
            return;
        }

        // The caller passes isCommit; once the report is reported or archived, deletion is refused
        // before any query runs.
        boolean isCommit = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCommit");
        if (isCommit) {
            this.getView().showTipNotification(ResManager.loadKDString("已上报、已归档不能删除数据。", "ShowDescriptionPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        // Only the first selected row is checked and deleted, even when several rows are selected.
        Object[] pKeyValues = coll.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "=", pKeyValues[0]);
        String selectFields = "id, model, template, entity, scene, fyear, period, currency, creator, createtime";
        DynamicObject select = QueryServiceHelper.queryOne("bcm_rptdescriptionentity", selectFields, new QFilter[]{filter});
        QFilter qFilter = getQFilter(select);
        // Loads every description with the same dimensions, newest first, so dys[0] is the latest
        // one.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_rptdescriptionentity", selectFields, new QFilter[]{qFilter}, "createtime desc");
        // Both values are compared as strings. For example, with rows created at 10:00 and 11:00
        // by the current user, only the 11:00 row passes; a row created by another user is always
        // refused.
        if (!select.getString("creator").equals(RequestContext.get().getUserId())
                || !select.getString("createtime").equals(dys[0].getString("createtime"))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅可删除自己创建的最近一次注释数据。", "ShowDescriptionPlugin_5", "fi-bcm-formplugin"));
            return;
        }

        DeleteServiceHelper.delete("bcm_rptdescriptionentity", new QFilter[]{filter});
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ShowDescriptionPlugin_4", "fi-bcm-formplugin"));
        refresh();
    }

    /**
     * Builds an equality filter on model, template, entity, scene, fyear and period from the given
     * object. The currency comes from DimensionUtil.getOrgCurrency, which is given the caller's
     * currency object and the object's entity, year and period; its result is turned into a Long
     * through its string form.
     */
    private QFilter getQFilter(DynamicObject object) {
        QFilter filter = new QFilter("model", "=", object.getLong("model"));
        filter.and(new QFilter("template", "=", object.getLong("template")));
        filter.and(new QFilter("entity", "=", object.getLong("entity")));
        filter.and(new QFilter("scene", "=", object.getLong("scene")));
        filter.and(new QFilter("fyear", "=", object.getLong("fyear")));
        filter.and(new QFilter("period", "=", object.getLong("period")));
        // The "currency" custom parameter holds a Base64-serialized DynamicObject.
        DynamicObject currencyObj = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("currency"));
        Object currency = DimensionUtil.getOrgCurrency(currencyObj, object.getLong("entity"), object.getLong("fyear"),
                object.getLong("period"));
        filter.and(new QFilter("currency", "=", Long.valueOf(currency.toString())));
        return filter;
    }
}
