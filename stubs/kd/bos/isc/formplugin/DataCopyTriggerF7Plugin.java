// Stand-in for the host platform: the integration app's data-copy trigger picker (isc_data_copy_trigger_f7).
package kd.bos.isc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Lists the data-copy schemes (isc_data_copy: number, name, srcsys) of the source system whose number the opener
 * passes (params.ds_srcsys_number); btnok gives the picked ones back to the opener, each as its number and name.
 */
public class DataCopyTriggerF7Plugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        BillList list = getControl("billlistap");
        list.addSetFilterListener(event -> event.getQFilters().add(new QFilter("srcsys.number", "=", sourceSystemNumber())));
    }

    private Object sourceSystemNumber() {
        Map<?, ?> params = getView().getFormShowParameter().getCustomParam("params");
        return params == null ? null : params.get("ds_srcsys_number");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<Map<String, Object>> picked = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) getControl("billlistap")).getSelectedRows()) {
            DynamicObject copy = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "isc_data_copy", "number,name");
            Map<String, Object> data = new HashMap<>();
            data.put("number", copy.getString("number"));
            data.put("name", copy.getString("name"));
            picked.add(data);
        }
        getView().returnDataToParent(picked);
        getView().close();
    }
}
