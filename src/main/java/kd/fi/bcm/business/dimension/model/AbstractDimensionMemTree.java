package kd.fi.bcm.business.dimension.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractDimensionMemTree {
    private DynamicObject model;
    private DynamicObject dimension;
    private String longnumber;
    private String number;
    private List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> children;
    private int dseq;
    private Long parent;

    public void actionSaveTreeMemAndOlap(boolean arg0, boolean arg1) {
        // TODO behaviour
    }

    public List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> getChildren() {
        return children;
    }

    public void setDimension(DynamicObject dimension) {
        this.dimension = dimension;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }
}
