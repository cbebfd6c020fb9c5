// Stand-in for the host platform: a link shown in a message box.
package kd.bos.form;

import java.io.Serializable;

public class MessageBoxLink implements Serializable {
    private static final long serialVersionUID = 1L;
    private String text;
    private String url;
    private String linkKey;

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

    public String getLinkKey() {
        return linkKey;
    }

    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }

    @Override
    public String toString() {
        return text + (url == null ? "" : " <" + url + ">");
    }
}
