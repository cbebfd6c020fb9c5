/*
 * Edits the four corner marks of a cell-mapping area and hands them back to the parent form.
 * afterCreateNewData splits the areaMarkStr parameter on ';' into lefttop, righttop, leftdown and
 * rightdown. On cli_ok the fields are joined back in the same order, each followed by ';', and
 * returned with the realArea parameter before the form closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ISSchemeCellMapppingAreaMarkPlugin extends AbstractBaseFormPlugin {

    private static String CLI_CANCEL = "cli_cancel";
    private static String CLI_OK = "cli_ok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setMark();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CLI_CANCEL, CLI_OK);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        if (CLI_OK.equals(key)) {

            Map<String, String> resMap = new HashMap<String, String>(16);
            resMap.put("realArea", (String) this.getFormCustomParam("realArea"));
            // A null field becomes an empty string, so the joined text always keeps four slots.
            // Example: only lefttop set to A1 gives "A1;;;;".
            String lefttop = (this.getModel().getValue("lefttop") == null) ? ""
                    : (String) this.getModel().getValue("lefttop");
            String righttop = (this.getModel().getValue("righttop") == null) ? ""
                    : (String) this.getModel().getValue("righttop");
            String leftdown = (this.getModel().getValue("leftdown") == null) ? ""
                    : (String) this.getModel().getValue("leftdown");
            String rightdown = (this.getModel().getValue("rightdown") == null) ? ""
                    : (String) this.getModel().getValue("rightdown");
            // The four corner marks are joined as "lefttop;righttop;leftdown;rightdown;"
            resMap.put("areaMarkStr", lefttop + ";" + righttop + ";" + leftdown + ";" + rightdown + ";");
            this.getView().returnDataToParent(resMap);

            this.getView().close();
            return;
        }
    }

    private void setMark() {
        String areaMarkStr = (String) this.getFormCustomParam("areaMarkStr");
        if (areaMarkStr != null) {
            // String.split drops trailing empty strings, so "A1;;;;" yields one element and only
            // lefttop is set. The length checks guard these shorter results.
            String[] split = areaMarkStr.split(";");
            if (split.length > 0) {
                this.getModel().setValue("lefttop", split[0]);
            }
            if (split.length > 1) {
                this.getModel().setValue("righttop", split[1]);
            }
            if (split.length > 2) {
                this.getModel().setValue("leftdown", split[2]);
            }
            if (split.length > 3) {
                this.getModel().setValue("rightdown", split[3]);
            }
        }
    }

}
