package kd.fi.bcm.business.scheme;

public class SimpleIDNumberTreeNode {
    private String number;
    private String name;
    private String dimNum;
    private long modelId;
    private Object id;
    private kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode parent;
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

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
