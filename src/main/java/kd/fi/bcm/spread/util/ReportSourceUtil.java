package kd.fi.bcm.spread.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Reads where a report cell's value came from. */
public class ReportSourceUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SOURCE_MEASURE = "FSOURCE";

    /**
     * The source mark (an OlapSourceEnum type) stored in the cube for the cell given by its dimension
     * numbers to member numbers; 0 when the cube records no sources or the cell has none.
     */
    public static long getSource(String cube, Map<String, String> dimToMember) {
        if (cube == null || dimToMember == null || dimToMember.isEmpty()
                || !OlapServiceHelper.checkMeasure(cube, SOURCE_MEASURE)) {
            return 0L;
        }
        SelectCommandInfo select = new SelectCommandInfo();
        for (Map.Entry<String, String> e : dimToMember.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            select.addDims(e.getKey());
            select.addFilter(e.getKey(), new String[]{e.getValue()});
        }
        select.addMeasures(SOURCE_MEASURE);
        CellSet cells = new OlapCommand(OlapServiceHelper.getOlapConnection(cube), select).executeSelect();
        if (cells == null) {
            return 0L;
        }
        List<String[]> rows = cells.getRows();
        for (String[] row : rows) {
            Object value = cells.get(row, SOURCE_MEASURE);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value != null && !value.toString().trim().isEmpty()) {
                try {
                    return Long.parseLong(value.toString().trim());
                } catch (NumberFormatException e) {
                    return 0L;
                }
            }
        }
        return 0L;
    }
}
