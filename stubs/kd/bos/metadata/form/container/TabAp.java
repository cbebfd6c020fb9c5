// Stand-in for the host platform: the designer metadata of a tab container.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Tab> {

    @Override
    protected Tab createRuntimeControl() {
        return new Tab();
    }
}
