// Stand-in for the host platform: how a list column reads and shows a field of the rows.
package kd.bos.entity.list.column;

import java.io.Serializable;

public abstract class AbstractColumnDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String fieldName;

    protected AbstractColumnDesc(String key, String fieldName) {
        this.key = key;
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }
}
