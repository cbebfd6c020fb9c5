// Stand-in for the host platform: a link shown in a message box.
package kd.bos.form;

import java.io.Serializable;

public class MessageBoxLink implements Serializable {
    private static final long serialVersionUID = 1L;
    private String text;
    private String url;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }



    @Override
    public String toString() {
        return text + (url == null ? "" : " <" + url + ">");
    }

    /** What the link stands for (a tab key, an action), told back when it is clicked. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
