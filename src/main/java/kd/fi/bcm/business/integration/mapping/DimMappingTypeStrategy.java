package kd.fi.bcm.business.integration.mapping;

import kd.bos.form.events.ClosedCallBackEvent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * The per-mapping-type behaviour of the dimension mapping form: one strategy for all mapping types (no extra
 * fields shown or filled on a type change, no extra save checks, so saving is allowed); the default members
 * picked for a row are kept on it.
 */
public class DimMappingTypeStrategy {
    public void dimTypeChanged(IFormView view, IDataModel model) {
        // stand-in: nothing type-specific to show or hide
    }

    public void fillData(IDataModel model, DynamicObject dynamicObject) {
        // stand-in: nothing type-specific to fill
    }

    public void closePage(IFormView view, IDataModel model) {
        // stand-in: nothing type-specific to clean up
    }

    /**
     * The default members picked on the member picker (SrcDimCommonModel: id, number, name) go to the focused row of
     * the side whose dimension the picker was opened for (dimDyn): a target row keeps each one's id, number and name
     * (isdimmaptargdefval), a source row its number and name (isdimmapsrcdefval); the row's default text shows the numbers.
     */
    public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        if (!(closedCallBackEvent.getReturnData() instanceof java.util.List)) {
            return;
        }
        DynamicObject dim = view.getFormShowParameter().getCustomParam("dimDyn");
        int targetRow = ((kd.bos.form.control.EntryGrid) view.getControl("isdimmaptargentry")).getEntryState().getFocusRow();
        DynamicObject targetDim = targetRow < 0 ? null : (DynamicObject) model.getValue("tagdimension", targetRow);
        boolean isTarget = dim != null && targetDim != null && dim.getLong("id") == targetDim.getLong("id");
        String entry = isTarget ? "isdimmaptargentry" : "isdimmapsrcentry";
        int row = isTarget ? targetRow : ((kd.bos.form.control.EntryGrid) view.getControl(entry)).getEntryState().getFocusRow();
        kd.bos.dataentity.entity.DynamicObjectCollection defaults = model.getEntryEntity(entry).get(row)
                .getDynamicObjectCollection(isTarget ? "isdimmaptargdefval" : "isdimmapsrcdefval");
        defaults.clear();
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (Object picked : (java.util.List<?>) closedCallBackEvent.getReturnData()) {
            kd.fi.bcm.business.integration.model.SrcDimCommonModel member = (kd.fi.bcm.business.integration.model.SrcDimCommonModel) picked;
            DynamicObject def = defaults.addNew();
            if (isTarget) {
                def.set("tagmemb", member.getId());
                def.set("targetmemnum", member.getNumber());
                def.set("tagmemname", member.getName());
            } else {
                def.set("soucememnum", member.getNumber());
                def.set("soucememname", member.getName());
            }
            def.set("seq", numbers.size() + 1);
            numbers.add(member.getNumber());
        }
        model.setValue(isTarget ? "tagdimdefvalue" : "srcdimdefvalue", String.join(",", numbers), row);
    }

    /** No type-specific checks: the save may go on. */
    public boolean validateSave(IFormView view, IDataModel model) {
        return true;
    }

}
