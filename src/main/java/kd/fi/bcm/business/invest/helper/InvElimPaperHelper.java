package kd.fi.bcm.business.invest.helper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InvElimPaperHelper {

    public static boolean isPaperGenerate(List<Object> templateIds) {
        // PENDING formplugin/invest/sheet/InvSheetRankPlugin.java:379; formplugin/papertemplate/PaperTemplateListPlugin.java:1411
        return false;
    }

    public static Object getElimSheetLocate(List<Object> list, Object value) {
        // PENDING formplugin/invest/sheet/InvSheetRankPlugin.java:385; formplugin/papertemplate/PaperTemplateListPlugin.java:1413
        return null;
    }

    public static DynamicObjectCollection queryElimSheetByEntityIds(List<Long> list, Object value) {
        // PENDING formplugin/dimension/deletemember/validator/InveLimSheetRefValidator.java:33
        return null;
    }

}
