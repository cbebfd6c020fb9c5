package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class OlapPresetHelper {

    public static String getDeriveNum(String longnumber) {
        // The cube number of an organisation member from its long number: "parent_member"; a root keeps its number.
        if (longnumber == null) {
            return null;
        }
        String[] parts = longnumber.split("!");
        if (parts.length < 2) {
            return parts[0];
        }
        return parts[parts.length - 2] + "_" + parts[parts.length - 1];
    }

    public static String getDeriveNum(DynamicObject current, String parentNumber) {
        // The cube number of an organisation member under the parent numbered parentNumber: "parent_member".
        String number = current.getString("number");
        if (parentNumber == null || parentNumber.trim().isEmpty()) {
            return number;
        }
        return parentNumber + "_" + number;
    }
}
