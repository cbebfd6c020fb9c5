// Stand-in for the host platform: the conditions entered in a filter grid (field, comparison, values).
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<SimpleFilterRow> filterRows = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRows;
    }

    public void addFilterRow(String fieldName, String compareType, Object... values) {
        filterRows.add(new SimpleFilterRow(fieldName, compareType, values));
    }

    /** One condition: all conditions are and-ed. */
    public static class SimpleFilterRow implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String fieldName;
        private final String compareType;
        private final List<Object> values = new ArrayList<>();

        public SimpleFilterRow(String fieldName, String compareType, Object... values) {
            this.fieldName = fieldName;
            this.compareType = compareType;
            if (values != null) {
                for (Object value : values) {
                    this.values.add(value);
                }
            }
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public List<Object> getValues() {
            return values;
        }
    }
}
