// Stand-in for the host platform: a link inside a tip (its place, text and action).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class TipsLink {
    private final int index;
    private final LocaleString text;
    private final String action;

    public TipsLink(int index, LocaleString text, String action) {
        this.index = index;
        this.text = text;
        this.action = action;
    }

    public int getIndex() {
        return index;
    }

    public LocaleString getText() {
        return text;
    }

    public String getAction() {
        return action;
    }
}
