package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;

public class ConvertMoneyNode {
    private CurrencyMoneyNode cvtBeforMoneyNode;
    private Object dimComb;
    private Object errorMsg;
    private Object realDebit;
    private Object realCredit;
    private Object realSummoney;
    private BigDecimal rate;
    private Object otherMoneyNodeMap;
    private boolean autoGainNewRate;
    private String currencyNumber;
    private Object debit;
    private Object credit;
    private Object summoney;

    public ConvertMoneyNode() {
    }

    public void clear() {
        // TODO behaviour
    }

    public Object getCredit() {
        return credit;
    }

    public CurrencyMoneyNode getCvtBeforMoneyNode() {
        return cvtBeforMoneyNode;
    }

    public Object getDebit() {
        return debit;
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

    public BigDecimal getRate() {
        return rate;
    }

    public Object getRealCredit() {
        return realCredit;
    }

    public Object getRealDebit() {
        return realDebit;
    }

    public Object getRealSummoney() {
        return realSummoney;
    }

    public Object getSummoney() {
        return summoney;
    }

    public void setAutoGainNewRate(boolean autoGainNewRate) {
        this.autoGainNewRate = autoGainNewRate;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
