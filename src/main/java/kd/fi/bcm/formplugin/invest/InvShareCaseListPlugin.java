/*
 * Lists equity share cases, limited by the scope filter for the model chosen on the parent view.
 * When an edit opens, the case is shown read-only if its number is defaultInvest or the helper
 * reports it as read-only.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Modify;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @Description 股权方案
 */
public class InvShareCaseListPlugin extends AbstractBaseListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        IDataModel dataModel = this.getView().getParentView().getModel();
        DynamicObject modelDy = (DynamicObject) dataModel.getValue(getModelSign());
        // With no model selected on the parent view, id 0 is passed to getScopeFilter.
        long modelId = Objects.isNull(modelDy) ? 0 : modelDy.getLong("id");

        QFilter scopeFilter = InvShareCaseHelper.getScopeFilter(modelId);
        ArrayList<QFilter> filters = Lists.newArrayList(scopeFilter);

        List<QFilter> qFilters = e.getQFilters();
        // The scope filter is appended to the filters the event already carries.
        qFilters.addAll(filters);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof Modify) {
            this.modifyOp(source);
        }
    }

    private void modifyOp(Object source) {
        Modify modify = (Modify) source;
        ListSelectedRow listFocusRow = modify.getListFocusRow();
        // The focus row and its number are captured before the bill opens and are read later
        // inside the listener.
        String number = listFocusRow.getNumber();
        modify.addBeforeShowBillListener(param -> {
            // The model id is forwarded to the opened bill under the same key; the unboxing cast
            // throws if the parameter is absent.
            long modelId = (long) this.getFormCustomParam("KEY_MODEL_ID");
            param.setCustomParam("KEY_MODEL_ID", modelId);

            long id = (long) listFocusRow.getPrimaryKeyValue();
            // The case is reloaded by primary key so that the read-only check uses stored data,
            // not the list row.
            InvShareCase refresh = InvShareCaseHelper.getInvShareCaseById(id);


            if ("defaultInvest".equals(number) || InvShareCaseHelper.isReadOnly(refresh)) {
                param.setStatus(OperationStatus.VIEW);
            }

        });

    }
}
