package kd.fi.bcm.business.olap.shield;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class ShieldRuleBulider {

    public ShieldRuleBulider(long arg0) {
    }

    public ShieldRuleBulider(String arg0) {
    }

    public List<ComboItem> getComboItem(String arg0) {
        // Not done: the shield (hidden-data) rule entity and its options are not named by any caller.
        return null;
    }

    public static String getRuleStrByMem(long arg0, Object arg1) {
        // Not done: the shield (hidden-data) rule entity and its options are not named by any caller.
        return null;
    }

    public static String getRuleStrByMem(String arg0, Object arg1) {
        // Not done: the shield (hidden-data) rule entity and its options are not named by any caller.
        return null;
    }

    public long getShieldRule(long arg0, String arg1) {
        // Not done: the shield (hidden-data) rule entity and its options are not named by any caller.
        return 0;
    }

    public void save(long arg0, long arg1, long arg2) {
        // Not done: the shield (hidden-data) rule entity and its options are not named by any caller.
    }

    public void saveDynOlapInfo(String arg0, String arg1, Long arg2, Long arg3, long arg4, String arg5, Boolean arg6) {
        // Not done: the shield (hidden-data) rule entity and its options are not named by any caller.
    }
}
