// Stand-in for the host platform: turns the conditions of a filter grid into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** And-s the conditions; "in" and "not in" take all values, other comparisons the first. */
    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            CompareType type = FilterMetadata.get().getCompareType(null, row.getCompareType());
            String op = type == null ? "=" : type.getOperate();
            Object value;
            if ("in".equals(op) || "not in".equals(op)) {
                value = row.getValues();
            } else {
                value = row.getValues().isEmpty() ? null : row.getValues().get(0);
            }
            QFilter filter = new QFilter(row.getFieldName(), op, value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
