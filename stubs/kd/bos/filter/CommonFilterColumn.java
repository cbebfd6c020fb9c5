// Stand-in for the host platform: a field of the common (always shown) part of a filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private Object constantDefaultValue;

    public CommonFilterColumn() {
    }

    public Object getConstantDefaultValue() {
        return constantDefaultValue;
    }

    public void setConstantDefaultValue(Object constantDefaultValue) {
        this.constantDefaultValue = constantDefaultValue;
    }
}
