// Stand-in for the host platform: the designer metadata of a column of an entry grid that holds other controls.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryFieldContainerAp extends ContainerAp<Container> {

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}
