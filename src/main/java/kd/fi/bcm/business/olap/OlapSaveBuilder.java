package kd.fi.bcm.business.olap;

import java.util.Collection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;

public class OlapSaveBuilder {
    private String[] crossDimensions;
    private String[] measures;
    private Collection<Pair<String[],Object>> cellSet;
    private OlapSourceEnum sourceEnum;

    /** The cube (model number) written to, and the dimension -> member pairs fixed for every cell. */
    private final String cube;
    private final java.util.Map<String,String> fixedDimensions = new java.util.LinkedHashMap<>(8);

    public OlapSaveBuilder(String cube) {
        this.cube = cube;
    }

    public void addFixedDimension(String dimNumber, String memberNumber) {
        fixedDimensions.put(dimNumber, memberNumber);
    }

    public void doSave() {
        // Writes the cells (members of the cross dimensions -> value of the first measure) into the cube, with
        // the fixed dimensions added to every cell and the data source marked when the cube has that measure.
        if (cellSet == null || cellSet.isEmpty() || crossDimensions == null || measures == null || measures.length == 0) {
            return;
        }
        kd.bos.olap.dataSources.SaveCommandInfo info = new kd.bos.olap.dataSources.SaveCommandInfo();
        info.setDimensions(crossDimensions);
        info.setMeasures(measures);
        for (java.util.Map.Entry<String,String> fixed : fixedDimensions.entrySet()) {
            info.addfixedDimension(fixed.getKey(), fixed.getValue());
        }
        if (sourceEnum != null) {
            kd.fi.bcm.common.util.OlapCommandUtil.addSourceMeasure(cube, info, sourceEnum);
        }
        kd.bos.olap.common.CellSet cells = new kd.bos.olap.common.CellSet(crossDimensions, measures);
        cells.setFromQuery(false);
        for (Pair<String[],Object> cell : cellSet) {
            cells.set(cell.p1, measures[0], cell.p2);
        }
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.saveData(info, cells, cube);
    }

    public void setCellSet(Collection<Pair<String[],Object>> cellSet) {
        this.cellSet = cellSet;
    }

    public void setCrossDimensions(String[] crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }
}
