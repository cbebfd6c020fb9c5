/*
 * Edit form plugin for project members, tying the shared member edit logic to the
 * bcm_eb_projectmember entity and its bcm_eb_projectmembertree tree. After data is loaded or a new
 * record is created, the changed flag is reset so those initial values are not treated as user
 * edits; the remaining overrides only delegate to the base class.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class ProjectMemberEdit extends DimensionMemberBaseEdit {
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected String getModelType() {
        return "bcm_eb_projectmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_eb_projectmembertree";
    }
}
