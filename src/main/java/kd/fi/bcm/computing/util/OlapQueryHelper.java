package kd.fi.bcm.computing.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;

public class OlapQueryHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Runs the query on the connection's cube: one map a cell read, holding the member of each asked
     * dimension under the dimension number and each measure's value under the measure name.
     */
    public static List<Map<String, Object>> queryData(SelectCommandInfo selectCommandInfo, OlapConnection connection) {
        CellSet cells = new OlapCommand(connection, selectCommandInfo).executeSelect();
        String[] dims = cells.getDimensions();
        String[] measures = cells.getMeasures();
        List<Map<String, Object>> rows = new ArrayList<>(cells.getCount());
        for (String[] members : cells.getRows()) {
            Map<String, Object> row = new LinkedHashMap<>(dims.length + measures.length);
            for (int i = 0; i < dims.length; i++) {
                row.put(dims[i], members[i]);
            }
            for (String measure : measures) {
                row.put(measure, cells.get(members, measure));
            }
            rows.add(row);
        }
        return rows;
    }
}
