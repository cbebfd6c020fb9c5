package kd.fi.bcm.business.convert.query;

public class BaseConvertFormula {
    private Object balance;
    private Object profitloss;
    private Object rights;
    private String convertAudittrial;
    private String cvtDiffAudittrial;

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
