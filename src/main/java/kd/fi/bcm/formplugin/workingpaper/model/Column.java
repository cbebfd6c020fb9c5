/*
 * A working paper column that holds the organisation, process, audit trail and currency it reads
 * as dimension-member pairs, each of which may stay null, plus a debit/credit text.
 * getAllDimensionMemberPair gathers the pairs that are set in a fixed order. copy builds a new
 * column through the shared constructor and then fills in the fields that constructor does not
 * take.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;

/**
 * A working paper column on the sheet, with the organisation, process, audit trail and currency
 * members it reads, and its debit/credit side.
 */
public class Column extends AbstractColumn {

    private static final long serialVersionUID = 1L;

    private Pair<Dimension, Member> org;
    private Pair<Dimension, Member> process;
    private Pair<Dimension, Member> auditTrial;
    private Pair<Dimension, Member> currency;
    private String debitCredit;

    public Column() {
    }

    /**
     * The member pairs and debitCredit start null here and are filled only through their setters.
     */
    public Column(String number, String headerName, int colIndex, Boolean displayChild, String formula,
            boolean loanShow) {
        super(number, headerName, colIndex, displayChild, formula, loanShow);
    }

    public Pair<Dimension, Member> getOrg() {
        return org;
    }

    public void setOrg(Pair<Dimension, Member> org) {
        this.org = org;
    }

    public Pair<Dimension, Member> getProcess() {
        return process;
    }

    public void setProcess(Pair<Dimension, Member> process) {
        this.process = process;
    }

    public Pair<Dimension, Member> getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(Pair<Dimension, Member> auditTrial) {
        this.auditTrial = auditTrial;
    }

    public Pair<Dimension, Member> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Dimension, Member> currency) {
        this.currency = currency;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    /** Organisation, process, audit trail and currency, those that are set. */
    public List<Pair<Dimension, Member>> getAllDimensionMemberPair() {
        // The order is org, process, audit trail, currency, and null pairs are skipped; with only
        // org and currency set, the list is [org, currency].
        List<Pair<Dimension, Member>> result = new ArrayList<>(4);
        addIfSet(result, org);
        addIfSet(result, process);
        addIfSet(result, auditTrial);
        addIfSet(result, currency);
        return result;
    }

    private static void addIfSet(List<Pair<Dimension, Member>> list, Pair<Dimension, Member> p) {
        if (p != null) {
            list.add(p);
        }
    }

    /** A copy with the same settings (the member pairs are shared). */
    public Column copy() {
        Column c = new Column(getNumber(), getHeaderName(), getColIndex(), getDisplayChild(), getFormula(), getLoanShow());
        // useDefault is copied separately because the constructor leaves it false; without this
        // step, a copy of a default-member column would lose that setting.
        c.setUseDefault(isUseDefault());
        c.org = org;
        c.process = process;
        c.auditTrial = auditTrial;
        c.currency = currency;
        c.debitCredit = debitCredit;
        return c;
    }
}
