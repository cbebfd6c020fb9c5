package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * A query on the cube of a model: the dimensions to return (one column each), the measures, and
 * member filters per dimension (fixed member lists, or lazy filters tested member by member).
 */
public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cubecatalog;
    private final List<String> selectFields = new ArrayList<>(16);
    private final List<String> measures = new ArrayList<>(2);
    private final List<Pair<String, String[]>> filters = new ArrayList<>(16);
    private final Map<String, ISqlLazyFilter> lazyFilters = new LinkedHashMap<>(4);
    private int top = -1;
    private boolean excludeNullData;
    private boolean excludeDynaData;
    private boolean checkPar_Son;
    private boolean cancel;

    /** @param cubecatalog the cube, that is the model number */
    public SQLBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    public void addSelectField(String... fields) {
        for (String field : fields) {
            if (!selectFields.contains(field)) {
                selectFields.add(field);
            }
        }
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public void addMeasures(String... names) {
        for (String name : names) {
            if (!measures.contains(name)) {
                measures.add(name);
            }
        }
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    /** Restricts the dimension to the given members (another filter on it narrows further). */
    public void addFilter(String dimension, String... members) {
        filters.add(Pair.onePair(dimension, members));
    }

    public void addLazyFilter(String dimension, ISqlLazyFilter filter) {
        lazyFilters.put(dimension, filter);
    }

    public Map<String, ISqlLazyFilter> getLazyFilters() {
        return lazyFilters;
    }

    public List<Pair<String, String[]>> getFilters() {
        return filters;
    }

    /** The first filter on the dimension, or null. */
    public Pair<String, String[]> getFilter(String dimension) {
        for (Pair<String, String[]> f : filters) {
            if (f.p1.equalsIgnoreCase(dimension)) {
                return f;
            }
        }
        return null;
    }

    /** Replaces the filters on the dimension by one with the given members. */
    public void replaceOrAddFilter(String dimension, String[] members) {
        filters.removeIf(f -> f.p1.equalsIgnoreCase(dimension));
        filters.add(Pair.onePair(dimension, members));
    }

    /** Adds the members to the filter on the dimension (or adds one with them). */
    public void mergeOrAddFilter(String dimension, Set<String> members) {
        Set<String> all = new LinkedHashSet<>(members);
        for (Iterator<Pair<String, String[]>> it = filters.iterator(); it.hasNext(); ) {
            Pair<String, String[]> f = it.next();
            if (f.p1.equalsIgnoreCase(dimension)) {
                all.addAll(Arrays.asList(f.p2));
                it.remove();
            }
        }
        filters.add(Pair.onePair(dimension, all.toArray(new String[0])));
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public boolean isCheckPar_Son() {
        return checkPar_Son;
    }

    public void setCheckPar_Son(boolean checkPar_Son) {
        this.checkPar_Son = checkPar_Son;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("select ").append(selectFields).append(' ').append(measures)
                .append(" from ").append(cubecatalog);
        for (Pair<String, String[]> f : filters) {
            sb.append(" where ").append(f.p1).append(" in ").append(Arrays.toString(f.p2));
        }
        return sb.toString();
    }
}
