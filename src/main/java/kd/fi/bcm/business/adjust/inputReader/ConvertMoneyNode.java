package kd.fi.bcm.business.adjust.inputReader;

public class ConvertMoneyNode extends CurrencyMoneyNode {
    private CurrencyMoneyNode cvtBeforMoneyNode;
    private Object dimComb;
    private Object errorMsg;
    private Object rate;
    private Object otherMoneyNodeMap;
    private boolean autoGainNewRate;

    public ConvertMoneyNode() {
    }

    public void clear() {
        // TODO behaviour
    }

    public CurrencyMoneyNode getCvtBeforMoneyNode() {
        return cvtBeforMoneyNode;
    }

    public Object getDimComb() {
        return dimComb;
    }

    public Object getErrorMsg() {
        return errorMsg;
    }

    public CurrencyMoneyNode getOtherMoneyNode(String arg0) {
        // TODO behaviour
        return null;
    }

    public Object getOtherMoneyNodeMap() {
        return otherMoneyNodeMap;
    }

    public Object getRate() {
        return rate;
    }

    public void setAutoGainNewRate(boolean autoGainNewRate) {
        this.autoGainNewRate = autoGainNewRate;
    }
}
