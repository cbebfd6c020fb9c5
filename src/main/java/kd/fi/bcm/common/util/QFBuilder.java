package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters that all must hold (AND) and hands them to the query helpers as an array or list.
 * {@code or} joins the new condition with everything collected so far.
 */
public class QFBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(Collection<QFilter> filterList) {
        if (filterList != null) {
            for (QFilter f : filterList) {
                add(f);
            }
        }
        return this;
    }

    public QFBuilder add(QFilter[] filterArray) {
        if (filterArray != null) {
            for (QFilter f : filterArray) {
                add(f);
            }
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /** Adds all conditions of the other builder, joined into one filter. */
    public QFBuilder and(QFBuilder other) {
        if (other != null) {
            add(other.toOneFilter());
        }
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Replaces what is collected by (collected) OR filter; with nothing collected yet the filter is simply added. */
    public QFBuilder or(QFilter filter) {
        if (filter == null) {
            return this;
        }
        QFilter current = toOneFilter();
        filters.clear();
        filters.add(current == null ? filter : current.or(filter));
        return this;
    }

    public QFBuilder or(QFBuilder other) {
        if (other != null) {
            or(other.toOneFilter());
        }
        return this;
    }

    /** Like {@link #or(QFilter)}; a null filter is ignored. */
    public QFBuilder or_null(QFilter filter) {
        return or(filter);
    }

    /** All collected conditions as one filter (null when there are none). */
    public QFilter toOneFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public int size() {
        return filters.size();
    }

    public void clear() {
        filters.clear();
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
