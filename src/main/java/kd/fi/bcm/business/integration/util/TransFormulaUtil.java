package kd.fi.bcm.business.integration.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TransFormulaUtil {

    /** The ledger's account field of a collected source row (the general ledger's account base data). */
    private static final String GL_ACCOUNT = "bd_accountview";

    /**
     * The ACCT formula of a general-ledger group: a source row that a collection took from the ledger, as
     * the link page shows it (the scheme's number, then its fields as JSON: the organisation "org", the account under the ledger's
     * account field, and book type, value type and currency where the row names them):
     * ACCT("org","booktype","account","valtype",0,0[,"currency"]), year and period 0 so that the link takes
     * the cell's own. Empty when the text is no such row (no organisation or no account).
     */
    public static String transGLGroup2Acct(String formulaStr) {
        int start = formulaStr == null ? -1 : formulaStr.indexOf('{');
        if (start < 0) {
            return "";
        }
        JSONObject row;
        try {
            row = JSON.parseObject(formulaStr.substring(start).trim());
        } catch (RuntimeException e) {
            return "";
        }
        String org = text(row, "org");
        String account = text(row, GL_ACCOUNT);
        if (org.isEmpty() || account.isEmpty()) {
            return "";
        }
        StringBuilder acct = new StringBuilder("ACCT(");
        acct.append(quote(org)).append(',').append(quote(text(row, "booktype"))).append(',').append(quote(account)).append(',')
                .append(quote(text(row, "valtype"))).append(",0,0");
        if (!text(row, "currency").isEmpty()) {
            acct.append(',').append(quote(text(row, "currency")));
        }
        return acct.append(')').toString();
    }

    private static String text(Map<String, Object> row, String field) {
        Object value = row.get(field);
        return value == null ? "" : value.toString().trim();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\"", "") + "\"";
    }

}
