package kd.fi.bcm.business.adjust.inputReader;

import java.util.Map;

public class ConvertMoneyNode extends CurrencyMoneyNode {
    private CurrencyMoneyNode cvtBeforMoneyNode;
    private Map<String,Long> dimComb;
    private Object errorMsg;
    private Map<String,CurrencyMoneyNode> otherMoneyNodeMap;
    private boolean autoGainNewRate;

    public ConvertMoneyNode() {
    }

    public void clear() {
        cvtBeforMoneyNode = null;
        errorMsg = null;
        if (otherMoneyNodeMap != null) {
            otherMoneyNodeMap.clear();
        }
        autoGainNewRate = false;
    }

    public CurrencyMoneyNode getCvtBeforMoneyNode() {
        return cvtBeforMoneyNode;
    }

    public Map<String,Long> getDimComb() {
        return dimComb;
    }

    public Object getErrorMsg() {
        return errorMsg;
    }

    public CurrencyMoneyNode getOtherMoneyNode(String number) {
        // Money node of another currency, keyed by currency number.
        return otherMoneyNodeMap == null ? null : otherMoneyNodeMap.get(number);
    }

    public Map<String,CurrencyMoneyNode> getOtherMoneyNodeMap() {
        return otherMoneyNodeMap;
    }

    public void setAutoGainNewRate(boolean autoGainNewRate) {
        this.autoGainNewRate = autoGainNewRate;
    }
}
