package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Member;

public class CommDimensionEntry {
    private Dimension dimension;
    private Member member;
    private String number;
    private String name;
    private int seq;
    private long id;

    public CommDimensionEntry(AdjustModel arg0) {
    }

    public CommDimensionEntry(RptAdjustTemplateModel arg0) {
    }

    public CommDimensionEntry(DynaEntityObject arg0) {
    }

    public Dimension getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    public Member getMember() {
        return member;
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

    public void setMember(Member member) {
        this.member = member;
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
