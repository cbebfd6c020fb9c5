// Stand-in for the host platform: how a member's values add into its parent (factor 1 adds, -1 subtracts, 0 ignores).
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {
    private final String memberName;
    private final double factor;

    public AggFactorMetadataItem(String memberName, double factor) {
        this.memberName = memberName;
        this.factor = factor;
    }

    public String getMemberName() {
        return memberName;
    }

    public double getFactor() {
        return factor;
    }
}
