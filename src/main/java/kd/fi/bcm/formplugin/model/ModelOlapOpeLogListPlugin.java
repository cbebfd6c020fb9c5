/*
 * Lists OLAP data operation log records for one model, newest first, and refreshes the list from
 * its toolbar. The model id comes from the custom parameter model, which both the list filter and
 * the new-data default read.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ModelOlapOpeLogListPlugin  extends AbstractBaseListPlugin {

    private final static String BILLLISTTAP = "billlistap";
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILLLISTTAP);
        billList.setBillFormId("bcm_olapdata_opelog");
        // Every list query gets a filter on the model custom parameter and is ordered by
        // createtime descending.
        billList.addSetFilterListener(evt->{
            List<QFilter> qFilters = evt.getQFilters();
            qFilters.add(new QFilter("model","=",this.getView().getFormShowParameter().getCustomParam("model")));
            evt.setOrderBy("createtime desc");

        });

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model parameter is unboxed from a Long, so it must be present and of that type here;
        // the field is then locked against editing.
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        this.getModel().setValue("model",modelId);
        this.getView().setEnable(false, "model");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getView().getControl(BILLLISTTAP);
        switch (key) {
            case "barrefresh":
                // Reloads the rows, then clears any selection so no stale rows stay selected.
                billList.refreshData();
                billList.clearSelection();
                break;
            default:
                break;
        }
    }


}
