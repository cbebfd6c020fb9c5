// Stand-in for the host platform: an operation on the rows of an entry of a form.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;

public abstract class EntryGridOperate extends DefaultDynamicFormOperate {
    private String entryKey;

    /**
     * The entry it acts on: its own, which the form's registry names (key:Class@entry, set when it is made), else the one the
     * option names ("entryKey"), else the one the user last worked in (none yet: one the model used).
     */
    public String getEntryKey() {
        if (entryKey == null) {
            if (getOption() != null && getOption().containsVariable("entryKey")) {
                entryKey = getOption().getVariableValue("entryKey");
            } else {
                IDataModel model = getView().getModel();
                if (model instanceof AbstractFormDataModel && ((AbstractFormDataModel) model).getWorkedEntry() != null) {
                    entryKey = ((AbstractFormDataModel) model).getWorkedEntry();
                } else if (model instanceof AbstractFormDataModel && !((AbstractFormDataModel) model).getEntryKeys().isEmpty()) {
                    java.util.List<String> keys = ((AbstractFormDataModel) model).getEntryKeys(); // none worked in yet: one the model used
                    entryKey = keys.get(keys.size() - 1);
                }
            }
        }
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The rows chosen in the page's grid of the entry, as the client sends them with the operation (a page with no grid of it: the entry's current row). */
    protected int[] currentRows() {
        if (getView().getControl(getEntryKey()) instanceof kd.bos.form.control.EntryGrid) {
            return ((kd.bos.form.control.EntryGrid) getView().getControl(getEntryKey())).getSelectRows();
        }
        int row = getView().getModel().getEntryCurrentRowIndex(getEntryKey());
        return row < 0 ? new int[0] : new int[] {row};
    }

    /** The grid selects the entry's current row (a moved row at its new place), as the client does. */
    protected void selectCurrentRow() {
        if (getView().getControl(getEntryKey()) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) getView().getControl(getEntryKey())).selectRows(getView().getModel().getEntryCurrentRowIndex(getEntryKey()));
        }
    }
}
