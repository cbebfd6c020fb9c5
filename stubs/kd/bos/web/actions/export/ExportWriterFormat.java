// Stand-in for the host platform: the columns of an export sheet, read from their JSON description.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A format lists its column keys in {@link #fields} and describes each in {@link #properties}
 * (display name, choices, and for an entry the entry's own format). Flex columns map a column to
 * the keys and the titles of its sub-columns.
 */
public class ExportWriterFormat {
    public String col;
    public String displayName;
    public List<Object> inputType;
    public List<String> fields = new ArrayList<>();
    public Map<String, ExportWriterFormat> properties = new LinkedHashMap<>();
    public Map<String, Object> flexColumn = new LinkedHashMap<>();
    public Map<String, Object> flexColumnDisplay = new LinkedHashMap<>();
}
