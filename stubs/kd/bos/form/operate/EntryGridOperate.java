// Stand-in for the host platform: an operation on the rows of an entry of a form.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;

public abstract class EntryGridOperate extends FormOperate {
    private String entryKey;

    /** The entry it acts on: the one the option names ("entryKey"), or the one the user last worked in (none yet: one the model used). */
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

    protected int[] currentRows() {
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
