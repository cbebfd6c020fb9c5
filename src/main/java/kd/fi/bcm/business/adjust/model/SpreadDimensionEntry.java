package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class SpreadDimensionEntry {
    private String number;
    private String name;
    private int seq;
    private Dimension dimension;
    private long id;

    public SpreadDimensionEntry(RptAdjustTemplateModel arg0) {
    }

    public SpreadDimensionEntry(AdjustModel arg0) {
    }

    public SpreadDimensionEntry(DynaEntityObject arg0) {
    }

    public Dimension getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
