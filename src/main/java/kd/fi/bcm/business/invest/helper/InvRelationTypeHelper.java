package kd.fi.bcm.business.invest.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.field.ComboItem;

public class InvRelationTypeHelper {

    public static void consumeStaticRelationsType(Long value, Object value2) {
        // PENDING formplugin/invest/util/InvRelaTypeConfigUtil.java:27
    }

    public static Object allPkExists(HashSet<Object> hashSet) {
        // PENDING formplugin/invest/sheet/InvSheetTemplateEditPlugin.java:1203
        return null;
    }

    public static Map<Long, String> getIdsByNumber(long modelId, Set<String> numbers) {
        // PENDING formplugin/invest/InvChangeTypeListPlugin.java:133
        return null;
    }

    public static Object updateStaticRelationsType(long id, Object value) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:319
        return null;
    }

    public static List<ComboItem> getComboItems(Long value, Object value2) {
        // PENDING formplugin/invest/EspFunctionSettingPlugin.java:216
        return null;
    }

    public static Set<String> getEnableStaticTypeNumbers(long modelId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1413
        return null;
    }

    public static boolean haveUsingStaticRlt(long modelId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1786
        return false;
    }

}
