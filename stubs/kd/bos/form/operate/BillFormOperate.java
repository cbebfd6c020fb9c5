// Stand-in for the host platform: an operation that opens the bill of a list or form (new, modify, copy).
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.form.AbstractFormView;
import kd.bos.form.plugin.IFormPlugin;

public abstract class BillFormOperate extends FormOperate {
    private final BillShowParameter parameter = new BillShowParameter();
    private final List<Consumer<BillShowParameter>> beforeShowBillListeners = new ArrayList<>();

    /** The custom parameters the bill is opened with; plug-ins add theirs before it opens. */
    public java.util.Map<String, Object> getParameter() {
        return parameter.getCustomParams();
    }

    public void addBeforeShowBillListener(Consumer<BillShowParameter> listener) {
        beforeShowBillListeners.add(listener);
    }

    /** The focused row of the list the operation runs on. */
    public ListSelectedRow getListFocusRow() {
        if (getView() instanceof IListView) {
            ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
            if (row != null) {
                return row;
            }
        }
        return getListSelectedData().isEmpty() ? null : getListSelectedData().get(0);
    }

    /** Sets status and key of the bill to open; false when it cannot open (the result says why). */
    protected abstract boolean prepare(BillShowParameter parameter, OperationResult result);

    @Override
    public OperationResult execute() {
        OperationResult result = success();
        String formId = getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : getView().getFormId();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (!prepare(parameter, result)) {
            return result;
        }
        for (Consumer<BillShowParameter> listener : new ArrayList<>(beforeShowBillListeners)) {
            listener.accept(parameter);
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        if (getView() instanceof AbstractFormView) {
            for (IFormPlugin plugin : ((AbstractFormView) getView()).getPlugins()) {
                if (plugin instanceof IListPlugin) {
                    ((IListPlugin) plugin).beforeShowBill(event);
                }
            }
        }
        if (!event.isCancel()) {
            getView().showForm(parameter);
        }
        return result;
    }
}
