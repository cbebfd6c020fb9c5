/*
 * A cached form of a working paper column that keeps its organisation, process, audit trail and
 * currency as plain strings. They have only getters, so only the full constructor can set them,
 * and the no-argument constructor leaves them null.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

/**
 * A working paper column as kept in the page cache: the members are held by number.
 */
public class Column4Cache extends AbstractColumn {

    private static final long serialVersionUID = 1L;

    private String org;
    private String process;
    private String auditTrial;
    private String currency;

    public Column4Cache() {
    }

    /**
     * The four member numbers come between displayChild and formula, unlike in the base
     * constructor.
     */
    public Column4Cache(String number, String headerName, int colIndex, Boolean displayChild, String org,
            String process, String auditTrial, String currency, String formula, boolean loanShow) {
        super(number, headerName, colIndex, displayChild, formula, loanShow);
        this.org = org;
        this.process = process;
        this.auditTrial = auditTrial;
        this.currency = currency;
    }

    public String getOrg() {
        return org;
    }

    public String getProcess() {
        return process;
    }

    public String getAuditTrial() {
        return auditTrial;
    }

    public String getCurrency() {
        return currency;
    }
}
