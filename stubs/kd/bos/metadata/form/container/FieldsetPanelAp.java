// Stand-in for the host platform: the designer metadata of a panel of fields.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Container> {
    private String alignItems;
    private String overflow;

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "alignItems", alignItems);
        put(map, "overflow", overflow);
        return map;
    }
}
