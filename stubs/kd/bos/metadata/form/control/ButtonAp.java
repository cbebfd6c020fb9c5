// Stand-in for the host platform: the designer metadata of a button.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {
    private int buttonStyle;

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    @Override
    protected Button createRuntimeControl() {
        return new Button();
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("buttonStyle", buttonStyle);
        return map;
    }
}
