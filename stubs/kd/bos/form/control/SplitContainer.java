// Stand-in for the host platform: a container split into panels that can be hidden.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    private final Map<SplitDirection, Boolean> hidden = new EnumMap<>(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    @Override
    protected String state() {
        return "hiddenPanels=" + hidden;
    }
}
