// Stand-in for the host platform: the inner spacing of a control.
package kd.bos.metadata.form;

public class Padding implements java.io.Serializable {
    private String top;
    private String right;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    @Override
    public String toString() {
        return top + " " + right + " - " + left;
    }
}
