package kd.fi.bcm.business.adjust.inputReader;

import java.util.Set;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

public class AdjustInputMemberReader {
    private AdjustOperationContext defaultctx;

    public AdjustInputMemberReader() {
    }

    public AdjustInputMemberReader(AdjustOperationContext arg0) {
    }

    public AdjustOperationContext getDefaultctx() {
        return defaultctx;
    }

    public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode arg0) {
        // TODO behaviour
        return null;
    }

    public Set<DimMemberNode> resolveDimMemInputValue(String arg0, Object arg1) {
        // TODO behaviour
        return null;
    }

    public void resolveInputMoney(ConvertMoneyNode arg0) {
        // TODO behaviour
    }

    public DimMemberNode resolveSingleDimMemInputValue(String arg0, Object arg1) {
        // TODO behaviour
        return null;
    }
}
