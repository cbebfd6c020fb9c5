package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import java.util.List;
import java.util.StringJoiner;
import kd.fi.bcm.common.Pair;

public class InvLimSheetCopyFromService {
    private Pair<StringJoiner, StringJoiner> srcAndTargetTipNumber;

    public List<String> copyValidate() {
        // PENDING formplugin/invest/sheet/InvLimSheetCopyFromPlugin.java:76
        return null;
    }

    public Pair<StringJoiner, StringJoiner> getSrcAndTargetTipNumber() {
        return srcAndTargetTipNumber;
    }

    public Pair<String, String> doCopyAndReturn() {
        // PENDING formplugin/invest/sheet/InvLimSheetCopyFromPlugin.java:88; formplugin/invest/sheet/InvLimSheetCopyFromPlugin.java:128
        return null;
    }

    public InvLimSheetCopyFromService(Object[] selectIds, IDNumberTreeNode selectNode, FixedItem tarF7, FixedItem srcF7) {
        // PENDING ctor formplugin/invest/sheet/InvLimSheetCopyFromPlugin.java:149
    }

}
