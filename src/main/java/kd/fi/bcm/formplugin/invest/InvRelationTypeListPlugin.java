/*
 * Lists ownership-relation types and treats delete as disabling: the chosen rows are loaded, their
 * status is set to the disable code, and they are saved again. setFilter keeps only enabled rows,
 * so disabled ones drop out once the view updates. The list is ordered by category, then sequence
 * field, then number.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 合并所有权类型-列表
 *
 */
public class InvRelationTypeListPlugin extends AbstractBaseListPlugin {

    private static final String DELETE = "delete";
    private static final String BILL = "billlistap";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (DELETE.equals(itemKey)) {
            BillList control = this.getControl(BILL);
            ListSelectedRowCollection selectedRows = control.getSelectedRows();
            // An empty selection shows an error and stops before anything is loaded or saved.
            if (selectedRows.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一条", "InvRelationTypeListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_invrelatype");
            // Rows stay in storage; only their status changes.
            Object[] load = BusinessDataReader.load(primaryKeyValues, dataEntityType);
            for (Object o : load) {
                DynamicObject dy = (DynamicObject) o;
                dy.set("status", InvRelationTypeConstant.StatusEnum.DISABLE.getCode());
            }
            BusinessDataWriter.save(dataEntityType, load);
            // Reloads the view so the enabled-only filter hides the rows just disabled.
            this.getView().updateView();
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFBuilder qfBuilder = new QFBuilder("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode());
        List<QFilter> qFilters = e.getQFilters();
        qFilters.addAll(qfBuilder.toList());
        // Keeps rows of one category together, sorted by seqfield, with number breaking ties.
        e.setOrderBy(String.join(",", "categorized", "seqfield", "number"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
