/*
 * Holds one ad hoc solution as a mutable bean: identity, type and sequence fields, several int
 * option fields, the owning model id, creator and permission data, plus two child lists of
 * AdHocSolutionDimMember and AdHocSolutionTotal. The dimension member list starts as an empty
 * list, so getDimMembers returns a usable list on a fresh instance, while the totals list stays
 * null until setTotals is called. Nothing here checks values or ties the children to this
 * solution's id.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

import java.util.ArrayList;
import java.util.List;

public class AdHocSolution {

    private long id;

    private String number;

    private String name;

    private String type;

    private int dseq;

    /**
     * Capitalised field name, but the accessors are getScope and setScope, so bean-style tools see
     * a property called scope.
     */
    private int Scope;

    private String explanation;

    /**
     * The capacity 16 only sizes the backing array; the list starts empty. setDimMembers replaces
     * this list, and passing null makes getDimMembers return null.
     */
    private List<AdHocSolutionDimMember> dimMembers = new ArrayList<>(16);
    private long modelId;

    private int memberName;

    private int metaTable;

    private int hiderow;

    private int hidecol;

    /**
     * No initial value, unlike dimMembers, so callers must check for null before iterating.
     */
    private List<AdHocSolutionTotal> totals;

    private long creatorId;

    /**
     * Defaults to false, so a solution whose permission was never filled in reads as not writable.
     */
    private boolean hasWritePerm;

    /**
     * Id and number of the permission class are stored independently; setting one does not update
     * the other.
     */
    private long permClassId;

    private String permClassNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public int getScope() {
        return Scope;
    }

    public void setScope(int scope) {
        Scope = scope;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    /**
     * Returns the live list, so adding members through it changes this solution directly.
     */
    public List<AdHocSolutionDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<AdHocSolutionDimMember> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMemberName() {
        return memberName;
    }

    public void setMemberName(int memberName) {
        this.memberName = memberName;
    }

    public int getMetaTable() {
        return metaTable;
    }

    public void setMetaTable(int metaTable) {
        this.metaTable = metaTable;
    }

    public int getHiderow() {
        return hiderow;
    }

    public void setHiderow(int hiderow) {
        this.hiderow = hiderow;
    }

    public int getHidecol() {
        return hidecol;
    }

    public void setHidecol(int hidecol) {
        this.hidecol = hidecol;
    }

    public List<AdHocSolutionTotal> getTotals() {
        return totals;
    }

    public void setTotals(List<AdHocSolutionTotal> totals) {
        this.totals = totals;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * The getter keeps the has prefix after is, so tools going by accessor names see a property
     * called hasWritePerm.
     */
    public boolean isHasWritePerm() {
        return hasWritePerm;
    }

    public void setHasWritePerm(boolean hasWritePerm) {
        this.hasWritePerm = hasWritePerm;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }
}
