/*
 * Appends many rows to one entry table of a form in a single batch. Each element of the collection
 * becomes one row through the wrapper, and its values fill the fields named in the constructor.
 */
package kd.fi.bcm.formplugin.batch;

import java.util.Collection;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;

public class BatchInsertService<T> {

    private String[] fields;

    private String entryKey;

    public BatchInsertService(String entryKey, String... fillFields) {
        this.fields = fillFields;
        this.entryKey = entryKey;
    }

    /**
     * Each array from wrapper.wrapped must list its values in the same order and count as the
     * fillFields given to the constructor.
     */
    public void batchCreateNewEntryRow(IFormView view, Collection<T> fillList, IValuesWrapper<? super T> wrapper) {
        if (!(view.getModel() instanceof AbstractFormDataModel)) {
            throw new RuntimeException("not support class type :" + view.getModel().getClass().getName());
        }
        AbstractFormDataModel datamodel = (AbstractFormDataModel) view.getModel();
        // The rows are created between beginInit and endInit, then the entry is redrawn with
        // updateView so the new rows show on screen.
        datamodel.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        fillList.iterator().forEachRemaining(e -> vs.addRow(wrapper.wrapped(e)));
        datamodel.batchCreateNewEntryRow(this.entryKey, vs);
        datamodel.endInit();
        view.updateView(entryKey);
    }

}
