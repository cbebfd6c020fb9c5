// Stand-in for the host platform: the designer metadata of a label.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    @Override
    protected Label createRuntimeControl() {
        return new Label();
    }
}
