package kd.fi.bcm.business.invest.relation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

import java.util.Map;

public class InvRelationLogService {
    public static final String OperationEnum = "operationenum";

    public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext logContext) {
        // PENDING task/ShareHoldingCalcOprator.java:88; task/CopyInvestOperator.java:97
        return null;
    }

    public void logCopy(Map<String,Object> returnData) {
        // PENDING task/CopyInvestOperator.java:98
    }

    public static InvRelationLogService logWithStaticChange(InvRelationLogContext logContext) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:189
        return null;
    }

    public void logReCalculate(boolean flag, boolean flag2, int index, int index2, boolean flag3) {
        // PENDING task/ShareHoldingCalcOprator.java:89; formplugin/invest/InvRelationSearchPlugin.java:618
    }

    public Object logDynamicAddNew(DynamicObject newDynObject, DynamicObject changeTypeDy) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:218; formplugin/invest/InvDynamicStockRadioImportPlugin.java:228
        return null;
    }

    public Object logDynamicModify(DynamicObject newDynObject, DynamicObject dynamicObject, DynamicObject changeTypeDy) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:220; formplugin/invest/InvRelationSearchPlugin.java:2066
        return null;
    }

    public Object collectStaticChange(DynamicObject newDynObject, List<Object> list) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:234; formplugin/invest/InvRelationSearchImportNewPlugin.java:248
        return null;
    }

    public Object collectStaticChange(DynamicObject newDynObject, ArrayList<DynamicObject> arrayList) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:238
        return null;
    }

    public void collectStaticChange(DynamicObject dy, Object value) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:3738
    }

    public void collectStaticDelete(DynamicObject p) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:3775
    }

}
