// Stand-in for the host platform: one page of a tab container.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    private LocaleString text;

    public void setText(LocaleString text) {
        this.text = text;
    }

    @Override
    protected String state() {
        return "text=" + text + ", " + super.state();
    }
}
