/*
 * Holds one dimension member entry of an ad hoc solution: owning solution id, a type code, the
 * dimension id and index, and the member string.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

public class AdHocSolutionDimMember {

    /**
     * The Long fields start null, so getId, getSolutionId, getDimensionId and getDimensionIndex
     * return null until set, and unboxing such a value to long throws NullPointerException.
     */
    private  Long id;

    private  Long solutionId;

    private  int type;

    private Long dimensionId;

    private String member;

    private Long dimensionIndex;

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long, so this setter can never put id back to null; the same holds for
     * setSolutionId and setDimensionId, while setDimensionIndex accepts a boxed value.
     */
    public void setId(long id) {
        this.id = id;
    }

    public Long getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(long solutionId) {
        this.solutionId = solutionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public Long getDimensionIndex() {
        return dimensionIndex;
    }

    public void setDimensionIndex(Long dimensionIndex) {
        this.dimensionIndex = dimensionIndex;
    }
}
