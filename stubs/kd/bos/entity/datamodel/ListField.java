// Stand-in for the host platform: a field a list shows, with the property it reads.
package kd.bos.entity.datamodel;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private String listFieldKey;
    private transient IDataEntityProperty fieldProp;
    private transient IDataEntityProperty srcFieldProp;
    private ListField controlField;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
        this.listFieldKey = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public ListField getControlField() {
        return controlField;
    }

    public void setControlField(ListField controlField) {
        this.controlField = controlField;
    }
}
