package kd.fi.bcm.business.olap;

import java.util.Collection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;

public class OlapSaveBuilder {
    private String[] crossDimensions;
    private String[] measures;
    private Collection<Pair<String[],Object>> cellSet;
    private OlapSourceEnum sourceEnum;

    public OlapSaveBuilder(String arg0) {
    }

    public void addFixedDimension(String arg0, String arg1) {
        // TODO behaviour
    }

    public void doSave() {
        // TODO behaviour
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
