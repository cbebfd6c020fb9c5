// Stand-in for the host platform: a plain list column reading one field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    private static final long serialVersionUID = 1L;

    public ColumnDesc(String key, String fieldName) {
        super(key, fieldName);
    }
}
