// Stand-in for the host platform: what a save writes: the cell set's dimensions, members fixed for all cells, the measures
// and measure values fixed for all cells.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo {
    private final List<String> dimensions = new ArrayList<>();
    private final Map<String, String> fixedDimensions = new LinkedHashMap<>();
    private String[] measures = new String[0];
    private final Map<String, Object> fixedMeasures = new LinkedHashMap<>();

    public void setDimensions(String... dims) {
        dimensions.clear();
        dimensions.addAll(Arrays.asList(dims));
    }

    public void setDimensions(List<String> dims) {
        dimensions.clear();
        dimensions.addAll(dims);
    }

    public void addDimensions(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    /** A dimension and its member, as a pair {dimension, member}, fixed for every cell saved. */
    public void addfixedDimension(String[] dimensionAndMember) {
        addfixedDimension(dimensionAndMember[0], dimensionAndMember[1]);
    }

    public void addfixedDimension(String dimension, String member) {
        fixedDimensions.put(dimension, member);
    }

    public Map<String, String> getFixedDimensions() {
        return fixedDimensions;
    }

    public void setMeasures(String... measures) {
        this.measures = measures.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    /** A measure and its value, written to every cell saved. */
    public void addFixedMeasure(String measure, Object value) {
        fixedMeasures.put(measure, value);
    }

    public Map<String, Object> getFixedMeasures() {
        return fixedMeasures;
    }

    @Override
    public String toString() {
        return "save dims " + dimensions + " fixed " + fixedDimensions + " measures " + Arrays.toString(measures)
                + (fixedMeasures.isEmpty() ? "" : " fixed measures " + fixedMeasures);
    }
}
