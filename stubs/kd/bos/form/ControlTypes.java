// Stand-in for the host platform: builds a control from its JSON description.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public class ControlTypes {
    private ControlTypes() {
    }

    /**
     * The control a JSON object describes: "type" (class name, or a simple name of a control package),
     * "key"; a bill list also reads "entityId" and "pageRow".
     */
    public static Control fromJsonString(String json) {
        JSONObject obj = JSON.parseObject(json);
        String type = obj.getString("type");
        Control control;
        if (type == null || "BillList".equals(type)) {
            control = new BillList();
        } else {
            try {
                String name = type.indexOf('.') < 0 ? "kd.bos.form.control." + type : type;
                control = (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                control = new Control();
            }
        }
        control.setKey(obj.getString("key"));
        if (control instanceof BillList) {
            BillList list = (BillList) control;
            if (obj.containsKey("entityId")) {
                list.setEntityId(obj.getString("entityId"));
            }
            if (obj.containsKey("pageRow")) {
                list.setPageRow(obj.getIntValue("pageRow"));
            }
        }
        return control;
    }
}
