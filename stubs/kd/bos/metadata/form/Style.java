// Stand-in for the host platform: the style of a control: its margin and padding.
package kd.bos.metadata.form;

public class Style implements java.io.Serializable { // kept with the dynamic page in the page cache
    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    @Override
    public String toString() {
        return "margin=" + margin + (padding == null ? "" : ", padding=" + padding);
    }
}
