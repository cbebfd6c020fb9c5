package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;

import java.util.Set;
import kd.fi.bcm.common.Tuple;

public class InvElimSpreadGenerateService {

    public InvElimSpreadGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        // modelId
        // sceneId
        // yearId
        // periodId
        // orgId
    }

    public static String packRelaKey(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:837; formplugin/invest/sheet/InvLimSheetPlugin.java:2295
        return null;
    }

    public Tuple<Integer, Set<Long>, String> generate() {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:907
        return null;
    }

    public static String packRelaKeyEid(String text, String text2, String text3, String text4, String text5) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1190; formplugin/invest/sheet/InvLimSheetPlugin.java:1392
        return null;
    }

    public Object getTemp2CalValueTable(String dataModel) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2369
        return null;
    }

    public InvElimSpreadGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId, List<DynamicObject> sheetList) {
        // PENDING ctor formplugin/invest/sheet/InvLimSheetPlugin.java:906
    }

    public static String getCategorized(Cell rltCell) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1338
        return null;
    }

}
