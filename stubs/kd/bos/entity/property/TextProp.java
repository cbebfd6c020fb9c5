// Stand-in for the host platform: a text field (with its maximum length).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth = 255;
    private boolean mustInput;

    public TextProp() {
        setPropertyType(String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
