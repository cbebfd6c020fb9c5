package kd.fi.bcm.business.extdata.sql;

import java.util.HashMap;
import java.util.Map;

/** One row of extended data: its keys and its values by column (ext field or dimension number). */
public class EDRow {
    private String spkId;
    private Object pkId;
    private final Map<String, Object> values = new HashMap<>();

    public EDRow() {
    }

    /** A stored row: its id and its values by column. */
    public EDRow(Object pkId, Map<String, Object> values) {
        this.pkId = pkId;
        this.spkId = pkId == null ? null : pkId.toString();
        this.values.putAll(values);
    }

    public String getSpkId() {
        return spkId;
    }

    /** The value of the column as stored. */
    public Object getOriginalValue(String colNum) {
        return values.get(colNum);
    }

    public Object getPkId() {
        return pkId;
    }

    /** The value of the column as text (null when empty). */
    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

}
