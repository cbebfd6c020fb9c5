// Stand-in for the host platform: the designer metadata of a multi-line text field.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
