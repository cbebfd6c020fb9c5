package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.List;

/** The dimensions of a {@link MemberGroupKey}, in key order. */
public class DimGroupKey {

    private final List<String> dimensions;

    public DimGroupKey(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    /** The position of the dimension in the key, or -1. */
    public int getIndex(String dimension) {
        return dimensions.indexOf(dimension);
    }
}
