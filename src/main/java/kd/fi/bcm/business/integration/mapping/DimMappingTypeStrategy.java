package kd.fi.bcm.business.integration.mapping;

import kd.bos.form.events.ClosedCallBackEvent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class DimMappingTypeStrategy {
    public void dimTypeChanged(IFormView view, IDataModel model) {
        // PENDING formplugin/intergration/scheme/ISDimMappingAddPlugin.java:121; formplugin/intergration/scheme/ISDimMappingAddPlugin.java:215
    }

    public void fillData(IDataModel model, DynamicObject dynamicObject) {
        // PENDING formplugin/intergration/scheme/ISDimMappingAddPlugin.java:216
    }

    public void closePage(IFormView view, IDataModel model) {
        // PENDING formplugin/intergration/scheme/ISDimMappingAddPlugin.java:555
    }

    public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        // PENDING formplugin/intergration/scheme/ISDimMappingAddPlugin.java:451
    }

    public boolean validateSave(IFormView view, IDataModel model) {
        // PENDING formplugin/intergration/scheme/ISDimMappingAddPlugin.java:515
        return false;
    }

}
