/*
 * Backs the modal that sets an initial year and period for the organisations passed in by the list
 * form. On creation, it fills the year and period drop-downs from the model id parameter. For a
 * single organisation with a known year, it also preselects the values sent by the caller. Saving
 * checks that both fields are filled and writes bcm_initperiod records for every organisation id
 * through batchUpdateStatus. It then returns "OK" to the parent and closes, which lets the
 * parent's close callback log and reload.
 */
package kd.fi.bcm.formplugin.initperiod;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class InitPeriodSetPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Without this listener on the toolbar, itemClick would not receive btn_save.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        List<ComboItem> fyitems = ModelUtil.getFYComboItemByCurrentModel(LongUtil.toLong(fsp.getCustomParam("modelId")));
        ComboEdit comboEdit = (ComboEdit) this.getControl("inityear");
        comboEdit.setComboItems(fyitems);
        List<ComboItem> perioditems = ModelUtil.getPeriodComboItemByModel(LongUtil.toLong(fsp.getCustomParam("modelId")));
        ComboEdit pComboEdit = (ComboEdit) this.getControl("initperiod");
        pComboEdit.setComboItems(perioditems);

        // orgIds arrives as a JSON array string; here only its size is used.
        List<Long> orgIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("orgIds"), List.class);
        // The list form sends the year and period of the first selected row; they are applied only
        // when exactly one organisation is selected and year is non-null, so a multi-selection
        // starts blank.
        if (orgIds.size() == 1 && fsp.getCustomParam("year") != null) {
            this.getModel().setValue("inityear", fsp.getCustomParam("year"));
            this.getModel().setValue("initperiod", fsp.getCustomParam("period"));
            this.getView().updateView();
        }

    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_save".equals(key)) {
            String inityear = (String) this.getModel().getValue("inityear");
            String initperiod = (String) this.getModel().getValue("initperiod");
            // Year and period must both be chosen; otherwise nothing is saved and the form stays
            // open.
            if(StringUtils.isEmpty(inityear)
            ||  StringUtils.isEmpty(initperiod)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要设置的年和期。",
                        "InitPeriodSetPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = this.getView().getFormShowParameter();
            List<Long> orgIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("orgIds"), List.class);
            this.batchUpdateStatus(LongUtil.toLong(fsp.getCustomParam("modelId")),
                    LongUtil.toLong(fsp.getCustomParam("scenarioId")),
                    orgIds);
            // "OK" is the value the caller's closedCallBack requires before it logs and reloads,
            // and it is sent before the form closes.
            this.getView().returnDataToParent("OK");
            this.getView().close();
        }

    }

    /**
     * Upserts one bcm_initperiod record per organisation id for the model and scenario. Existing
     * records get the new year, period, current user and current time; organisations without a
     * record get a new one with the same values plus model, scenario and org. Example: for ids [A,
     * B] where only A has a record, this gives one update and one insert.
     */
    private void batchUpdateStatus(Object modelId, Object scenarioId, List<Long> okIds) {
        List<DynamicObject> listToUpdate = new ArrayList(10);
        List<DynamicObject> listToAdd = new ArrayList(10);
        Object inityear = this.getModel().getValue("inityear");
        Object initperiod = this.getModel().getValue("initperiod");
        QFilter qcf = new QFilter("model", "=", modelId);
        qcf.and("scenario", "=", scenarioId);
        qcf.and("org", "in", okIds.toArray());
        // All matching records load in one call, and org.id is loaded so each record can be
        // matched to an id passed in.
        DynamicObject[] initPeriods = BusinessDataServiceHelper.load("bcm_initperiod", "org.id, id, inityear, initperiod, modifier, modifytime", new QFilter[]{qcf});
        Map<Long, DynamicObject> ipMap = new HashMap(16);
        for (DynamicObject tmp : initPeriods) {
            ipMap.put(tmp.getLong("org.id"), tmp);
        }

        for (Long orgId : okIds) {
            DynamicObject dyn = ipMap.get(orgId);
            if (dyn != null) {
                dyn.set("inityear", inityear);
                dyn.set("initperiod", initperiod);
                dyn.set("modifier", RequestContext.get().getCurrUserId());
                dyn.set("modifytime", TimeServiceHelper.now());
                listToUpdate.add(dyn);
            } else {
                DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("bcm_initperiod");
                tmp.set("model", modelId);
                tmp.set("scenario", scenarioId);
                tmp.set("org", orgId);
                tmp.set("inityear", inityear);
                tmp.set("initperiod", initperiod);
                tmp.set("modifier", RequestContext.get().getCurrUserId());
                tmp.set("modifytime", TimeServiceHelper.now());
                listToAdd.add(tmp);
            }
        }

        // The save type comes from the first element, so each list is saved only when it is
        // non-empty; updates and inserts are saved in two separate calls.
        if (listToUpdate.size() > 0) {
            SaveServiceHelper.save(listToUpdate.get(0).getDynamicObjectType(), listToUpdate.toArray());
        }

        if (listToAdd.size() > 0) {
            SaveServiceHelper.save(listToAdd.get(0).getDynamicObjectType(), listToAdd.toArray());
        }
    }
}
