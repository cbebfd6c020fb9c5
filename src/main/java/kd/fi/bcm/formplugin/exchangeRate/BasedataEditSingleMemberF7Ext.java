/*
 * Makes the single-member picker open the exchange-rate selection form in place of the base
 * picker's form.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 汇率使用的单成员F7选择器，打开汇率专用的表单
 */
public class BasedataEditSingleMemberF7Ext extends BasedataEditSingleMemberF7 {
    @Override
    public String getFormId() {
        return "bcm_singlemember_rate";
    }
}
