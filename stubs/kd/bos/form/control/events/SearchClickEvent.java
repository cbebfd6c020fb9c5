// Stand-in for the host platform: event of the search button of a filter container.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterParameter filterParameter;
    private final List<QFilter> fastQFilters;
    private final Map<String, Object> filterValues;

    public SearchClickEvent(Object source, FilterParameter filterParameter, List<QFilter> fastQFilters) {
        this(source, filterParameter, fastQFilters, Collections.emptyMap());
    }

    public SearchClickEvent(Object source, FilterParameter filterParameter, List<QFilter> fastQFilters,
            Map<String, Object> filterValues) {
        super(source);
        this.filterParameter = filterParameter;
        this.fastQFilters = fastQFilters;
        this.filterValues = filterValues;
    }

    /** The values entered in the filter container, by filter ("schemefilter", ...). */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
