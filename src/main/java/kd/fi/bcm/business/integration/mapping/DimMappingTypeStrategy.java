package kd.fi.bcm.business.integration.mapping;

import kd.bos.form.events.ClosedCallBackEvent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Stand-in for the per-mapping-type behaviour of the dimension mapping form: one strategy for all
 * mapping types that adds nothing of its own (no extra fields shown or filled on a type change,
 * no extra save checks, so saving is allowed).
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

    public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        // stand-in: no type-specific dialogs are opened, so none return
    }

    /** No type-specific checks: the save may go on. */
    public boolean validateSave(IFormView view, IDataModel model) {
        return true;
    }

}
