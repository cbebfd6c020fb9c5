/*
 * Holds one entry row's amounts across currencies.
 * AdjustInputMemberReader.resolveConvertInputMoney first resolves the before-conversion node. It
 * then converts those amounts into this node and into each node of the other-currency map, and
 * writes any missing rates into the error message.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.Map;

public class ConvertMoneyNode extends CurrencyMoneyNode {
    /**
     * clear replaces this with a new node rather than emptying it, so a reference taken earlier
     * keeps the previous row's amounts.
     */
    private CurrencyMoneyNode cvtBeforMoneyNode = new CurrencyMoneyNode();
    /**
     * Maps a dimension number to a member id; the reader takes the "Entity" member as the
     * organisation whose rate plan supplies the rates.
     */
    private Map<String,Long> dimComb = new java.util.HashMap<>(16);
    private Object errorMsg;
    /**
     * Keeps insertion order, so the other currencies are converted, and named in a missing-rate
     * message, in the order they were first asked for.
     */
    private Map<String,CurrencyMoneyNode> otherMoneyNodeMap = new java.util.LinkedHashMap<>(4);
    /**
     * When true, each conversion looks up the period-end rate even where a node already carries
     * one.
     */
    private boolean autoGainNewRate;

    public ConvertMoneyNode() {
    }

    /** Empties the node, its amounts before conversion and in the other currencies, for the next row. */
    @Override
    public void clear() {
        super.clear();
        cvtBeforMoneyNode = new CurrencyMoneyNode();
        dimComb.clear();
        errorMsg = null;
        otherMoneyNodeMap.clear();
        autoGainNewRate = false;
    }

    public boolean isAutoGainNewRate() {
        return autoGainNewRate;
    }

    public void setErrorMsg(Object errorMsg) {
        this.errorMsg = errorMsg;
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
        // Money node of another currency, keyed by currency number (made on first use).
        return otherMoneyNodeMap.computeIfAbsent(number, k -> new CurrencyMoneyNode());
    }

    public Map<String,CurrencyMoneyNode> getOtherMoneyNodeMap() {
        return otherMoneyNodeMap;
    }

    public void setAutoGainNewRate(boolean autoGainNewRate) {
        this.autoGainNewRate = autoGainNewRate;
    }
}
