// Stand-in for the host platform: a list column whose text a plug-in supplies.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    private static final long serialVersionUID = 1L;

    public DynamicTextColumnDesc(String key, String fieldName) {
        super(key, fieldName);
    }
}
