// Stand-in for the host platform: the filter a list page is opened with.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private static final long serialVersionUID = 1L;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        super(qFilters, orderBy);
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        super(filter, orderBy);
    }

    public void setQFilter(QFilter filter) {
        setFilter(filter);
    }

    /** The filter given as text: a serialized filter ({...}) or an expression such as "status = 'C'". */
    public void setQFilter(String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            setFilter(null);
        } else {
            setFilter(filter.trim().startsWith("{") ? QFilter.fromSerializedString(filter) : QFilter.of(filter));
        }
    }
}
