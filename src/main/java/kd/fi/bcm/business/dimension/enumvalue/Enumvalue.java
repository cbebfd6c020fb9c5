package kd.fi.bcm.business.dimension.enumvalue;

public class Enumvalue {
    private Object name;
    private boolean id;
    private Object innerNum;

    public boolean getId() {
        return id;
    }

    public Object getInnerNum() {
        return innerNum;
    }

    public Object getName() {
        return name;
    }
}
