// Stand-in for the host platform: base of the controllers that narrow which base data a user may pick.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {
    public AbstractBasedataController() {
    }

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
