/*
 * Carries one currency's amounts of an entry row: debit and credit as decimals, the sum as any
 * object, the rate that produced them, and the real values the sheet shows. The reader's resolving
 * and conversion set debit, credit and sum first and then pass the results to setReal. clear
 * resets every field so the node can be reused for the next row.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;

public class CurrencyMoneyNode {
    /**
     * In the shown code the real fields change only through setReal and clear; they are never
     * derived from debit or credit on read.
     */
    private Object realDebit;
    private Object realCredit;
    private Object realSummoney;
    /**
     * The reader looks up this account's drcrdirect: "2" flips the sum's sign, and a null account
     * counts as debit-side. A conversion's before node with no account takes the row's account.
     */
    private String accNum;
    private String currencyNumber;
    private BigDecimal debit;
    private BigDecimal credit;
    private boolean ischanged;
    /**
     * Kept as Object because an import row may give text; the reader parses it with new
     * BigDecimal(toString()) and treats blank text as no sum.
     */
    private Object summoney;
    /**
     * Null or zero means no rate was given, so the conversion looks up the period-end rate and
     * stores it here; for example, a debit of 100 at rate 7 becomes 700.
     */
    private BigDecimal rate;

    /** Empties the node for the next row. */
    public void clear() {
        realDebit = null;
        realCredit = null;
        realSummoney = null;
        accNum = null;
        currencyNumber = null;
        debit = null;
        credit = null;
        ischanged = false;
        summoney = null;
        rate = null;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public boolean isIschanged() {
        return ischanged;
    }

    /** The amounts as the sheet shows them after they are resolved. */
    public void setReal(Object realDebit, Object realCredit, Object realSummoney) {
        this.realDebit = realDebit;
        this.realCredit = realCredit;
        this.realSummoney = realSummoney;
    }

    public String getAccNum() {
        return accNum;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public BigDecimal getDebit() {
        return debit;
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

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public void setIschanged(boolean ischanged) {
        this.ischanged = ischanged;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setSummoney(Object summoney) {
        this.summoney = summoney;
    }
}
