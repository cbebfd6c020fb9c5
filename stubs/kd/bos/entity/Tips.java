// Stand-in for the host platform: a tip shown next to a field (type, title, content, link).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements java.io.Serializable {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean link;
    private List<Map<String, Object>> linkData;

    public Tips() {
    }

    public Tips(String type, LocaleString title, LocaleString content, boolean link, List<Map<String, Object>> linkData) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.link = link;
        this.linkData = linkData;
    }

    /** The link data of the given links: index, text and action of each. */
    public static List<Map<String, Object>> createLinkData(TipsLink... links) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (TipsLink l : links) {
            Map<String, Object> m = new HashMap<>();
            m.put("index", l.getIndex());
            m.put("text", l.getText());
            m.put("action", l.getAction());
            data.add(m);
        }
        return data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public List<Map<String, Object>> getLinkData() {
        return linkData;
    }

    public void setLinkData(List<Map<String, Object>> linkData) {
        this.linkData = linkData;
    }
}
