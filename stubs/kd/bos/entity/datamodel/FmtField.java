// Stand-in for the host platform: a number field of a list and the field that says how to format it.
package kd.bos.entity.datamodel;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient IDataEntityProperty fieldProp;
    private final String fieldKey;
    private final String controlField;
    private String controlFieldKey;

    public FmtField(IDataEntityProperty fieldProp, String fieldKey, String controlField) {
        this.fieldProp = fieldProp;
        this.fieldKey = fieldKey;
        this.controlField = controlField;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getControlField() {
        return controlField;
    }

    public String getControlFieldKey() {
        return controlFieldKey;
    }

    public void setControlFieldKey(String controlFieldKey) {
        this.controlFieldKey = controlFieldKey;
    }
}
