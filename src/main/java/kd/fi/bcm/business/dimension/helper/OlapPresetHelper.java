package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class OlapPresetHelper {

    public static String getDeriveNum(String arg0) {
        // The cube number of an organisation member from its long number: "parent_member"; a root keeps its number.
        if (arg0 == null) {
            return null;
        }
        String[] parts = arg0.split("!");
        if (parts.length < 2) {
            return parts[0];
        }
        return parts[parts.length - 2] + "_" + parts[parts.length - 1];
    }

    public static String getDeriveNum(DynamicObject arg0, String arg1) {
        // The cube number of an organisation member under the parent numbered arg1: "parent_member".
        String number = arg0.getString("number");
        if (arg1 == null || arg1.trim().isEmpty()) {
            return number;
        }
        return arg1 + "_" + number;
    }
}
