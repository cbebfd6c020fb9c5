// Stand-in for the host platform: the comparisons filters know, looked up by group and id.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();
    /** The operators a QFilter evaluates; a comparison is known by its operator. */
    private static final List<String> OPERATORS = Collections.unmodifiableList(Arrays.asList(
        "=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like", "in", "not in", "is null", "is not null"));

    private FilterMetadata() {
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The comparison of a group by its id, or null when it is none of the known operators. */
    public CompareType getCompareType(String groupId, String compareId) {
        if (compareId == null) {
            return null;
        }
        String op = compareId.trim().toLowerCase(java.util.Locale.ENGLISH);
        return OPERATORS.contains(op) ? new CompareType(compareId, op, op) : null;
    }

    public List<CompareType> getCompareTypes() {
        List<CompareType> types = new ArrayList<>();
        for (String op : OPERATORS) {
            types.add(new CompareType(op, op, op));
        }
        return types;
    }
}
