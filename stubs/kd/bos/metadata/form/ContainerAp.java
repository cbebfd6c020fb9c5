// Stand-in for the host platform: the designer metadata of a container and the controls in it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private int grow = -1;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    /** The container with the runtime controls of its items. */
    @Override
    public T buildRuntimeControl() {
        T container = super.buildRuntimeControl();
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "grow", grow < 0 ? null : grow);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        map.put(itemsName(), children);
        return map;
    }

    /** What the page calls the items: "items", or "columns" for a grid. */
    protected String itemsName() {
        return "items";
    }
}
