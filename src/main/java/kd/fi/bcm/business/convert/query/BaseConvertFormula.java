package kd.fi.bcm.business.convert.query;

public class BaseConvertFormula {
    private Object balance;
    private Object profitloss;
    private Object rights;
    private String convertAudittrial;
    private String cvtDiffAudittrial;

    /** The formula indexes of balance, profit-and-loss and equity accounts, and the numbers of the conversion and conversion-difference audit trail members. */
    public BaseConvertFormula(Object balance, Object profitloss, Object rights, String convertAudittrial, String cvtDiffAudittrial) {
        this.balance = balance;
        this.profitloss = profitloss;
        this.rights = rights;
        this.convertAudittrial = convertAudittrial;
        this.cvtDiffAudittrial = cvtDiffAudittrial;
    }

    public Object getBalance() {
        return balance;
    }

    public String getConvertAudittrial() {
        return convertAudittrial;
    }

    public String getCvtDiffAudittrial() {
        return cvtDiffAudittrial;
    }

    public Object getProfitloss() {
        return profitloss;
    }

    public Object getRights() {
        return rights;
    }
}
