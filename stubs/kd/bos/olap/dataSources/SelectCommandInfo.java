// Stand-in for the host platform: what a query reads: the dimensions to group by, the measures, the member filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, DimensionFilterItem> filters = new LinkedHashMap<>();
    private boolean includeDynamicMemberWhenNullFilter;

    public void addDims(String... dimensions) {
        dims.addAll(Arrays.asList(dimensions));
    }

    public List<String> getDims() {
        return dims;
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** Keeps only cells whose member of the dimension is one of the given ones (added to an earlier filter). */
    public void addFilter(String dimension, String[] members) {
        DimensionFilterItem old = filters.get(dimension);
        List<String> values = old == null ? new ArrayList<>() : new ArrayList<>(old.getValues());
        values.addAll(Arrays.asList(members));
        filters.put(dimension, new DimensionFilterItem(dimension, values));
    }

    /** Keeps only cells whose member of the dimension is one of the given ones (in place of an earlier filter). */
    public void setFilter(String dimension, String[] members) {
        filters.put(dimension, new DimensionFilterItem(dimension, Arrays.asList(members)));
    }

    public List<DimensionFilterItem> getFilter() {
        return new ArrayList<>(filters.values());
    }

    /** Whether cells of dynamically computed members count when a dimension has no filter. */
    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }

    public boolean isIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }
}
