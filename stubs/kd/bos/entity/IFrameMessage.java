// Stand-in for the host platform: a message posted to an embedded page.
package kd.bos.entity;

import java.util.Map;

public class IFrameMessage {
    private String type;
    private String origin;
    private Map<Object, Object> content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Map<Object, Object> getContent() {
        return content;
    }

    public void setContent(Map<Object, Object> content) {
        this.content = content;
    }
}
