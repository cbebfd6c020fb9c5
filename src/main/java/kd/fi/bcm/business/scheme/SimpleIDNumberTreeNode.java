package kd.fi.bcm.business.scheme;

public class SimpleIDNumberTreeNode {
    private Object number;
    private Object name;
    private String dimNum;
    private long modelId;
    private Object id;
    private Object parent;
    private boolean leaf;

    public String getDimNum() {
        return dimNum;
    }

    public Object getId() {
        return id;
    }

    public long getModelId() {
        return modelId;
    }

    public Object getName() {
        return name;
    }

    public Object getNumber() {
        return number;
    }

    public Object getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
