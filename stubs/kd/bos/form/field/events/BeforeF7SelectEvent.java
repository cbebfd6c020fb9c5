// Stand-in for the host platform: event sent before a base-data field opens its pick list; listeners narrow or cancel it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final Object value;
    private FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;
    private String sourceMethod = "click";

    public BeforeF7SelectEvent(Object source, int row, Object value) {
        super(source);
        this.row = row;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    /** The field's value when the list opens. */
    public Object getOriginalValue() {
        return value;
    }

    /** What opened the list: "click" on the button, "getLookUpList" for typed text, ... */
    public String getSourceMethod() {
        return sourceMethod;
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
    }

    /** The property of the field whose pick list opens; null when the source is not a field. */
    public IDataEntityProperty getProperty() {
        return getSource() instanceof FieldEdit ? ((FieldEdit) getSource()).getProperty() : null;
    }

    /**
     * The base data the pick list shows: the field's base data, or else the bill form of the list
     * to open.
     */
    public String getRefEntityId() {
        IDataEntityProperty property = getProperty();
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (formShowParameter instanceof ListShowParameter) {
            return ((ListShowParameter) formShowParameter).getBillFormId();
        }
        return null;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
