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

    /** The key of one relation row of the sheet: unit org, shareholder, investee, relation type and category joined by "|". */
    public static String packRelaKey(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join("|", String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    public Tuple<Integer, Set<Long>, String> generate() {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:907
        return null;
    }

    /** As packRelaKey, for a relation row addressed by its elimination (entry) ids; joined by "_". */
    public static String packRelaKeyEid(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join("_", String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    public com.google.common.collect.Table<String, String, Object> getTemp2CalValueTable(String dataModel) {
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
