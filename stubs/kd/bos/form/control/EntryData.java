// Stand-in for the host platform: the rows a grid shows, as the page receives them.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final Map<String, Object> data;

    public EntryData(DynamicObject[] dataEntitys, int startIndex, Map<String, Object> data) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
        this.data = data;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** Index after the last row shown. */
    public int getEndIndex() {
        return startIndex + dataEntitys.length;
    }

    /** "rowcount" and "rows" (each row a list of its column values). */
    public Map<String, Object> getData() {
        return data;
    }
}
