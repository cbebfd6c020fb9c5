// Stand-in for the host platform: the designer metadata of a flex panel.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {
    private String direction;
    private String overflow;

    public void setDirection(String direction) {
        this.direction = direction;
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
        put(map, "direction", direction);
        put(map, "overflow", overflow);
        return map;
    }
}
