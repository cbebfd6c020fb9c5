// Stand-in for the host platform: the fields of a data set, in order.
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(List<Field> fields) {
        this.fields = fields.toArray(new Field[0]);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of a field by name (any case); -1 if absent and not required, else an error. */
    public int getFieldIndex(String name, boolean required) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias() != null && fields[i].getAlias().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (required) {
            throw new IllegalArgumentException("No field " + name + " in " + java.util.Arrays.toString(getFieldNames()));
        }
        return -1;
    }
}
