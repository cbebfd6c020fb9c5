/*
 * The relation type and category are fixed at construction; the party fields and the type name are
 * set afterwards and keep their defaults, 0 or null, until then.
 */
package kd.fi.bcm.business.invest.sheet;

import java.io.Serializable;

/**
 * The head of one relation block of an investment elimination sheet: the relation type and
 * category, the shareholder and the invested company (id, number, name each) and the relation
 * type's name.
 */
public class InvLimSheetHeadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final: no setter changes the relation type or category after construction.
     */
    private final String relationType;
    private final String categorized;
    /**
     * 0 and null until setShareholder runs; each party's id, number and name are always set
     * together.
     */
    private long shareholderId;
    private String shareholderNumber;
    private String shareholderName;
    private long investedCompanyId;
    private String investedCompanyNumber;
    private String investedCompanyName;
    /**
     * Set apart from the type, through setRelationTypeName; null until then.
     */
    private String relationTypeName;

    public InvLimSheetHeadInfo(String relationType, String categorized) {
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    /**
     * Overwrites all three shareholder fields at once, so a later call replaces the previous party
     * entirely.
     */
    public void setShareholder(long id, String number, String name) {
        this.shareholderId = id;
        this.shareholderNumber = number;
        this.shareholderName = name;
    }

    public long getShareholderId() {
        return shareholderId;
    }

    public String getShareholderNumber() {
        return shareholderNumber;
    }

    public String getShareholderName() {
        return shareholderName;
    }

    /**
     * Same as setShareholder, for the invested company.
     */
    public void setInvestedCompany(long id, String number, String name) {
        this.investedCompanyId = id;
        this.investedCompanyNumber = number;
        this.investedCompanyName = name;
    }

    public long getInvestedCompanyId() {
        return investedCompanyId;
    }

    public String getInvestedCompanyNumber() {
        return investedCompanyNumber;
    }

    public String getInvestedCompanyName() {
        return investedCompanyName;
    }

    public String getRelationTypeName() {
        return relationTypeName;
    }

    public void setRelationTypeName(String name) {
        this.relationTypeName = name;
    }
}
