/*
 * Bundles what the chart control is given: a root node, the drawing mode and whether small
 * holdings are shown.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.io.Serializable;

/** The data handed to the org chart control: the root org, drawing mode and holding display. */
public class OrganizationChartData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The defaults give an empty root, drawn from the root, with small holdings shown, so a field
     * is null only if a setter passes null.
     */
    private NodeModel rootNode = new NodeModel();
    private ChartDataConst.InitType type = ChartDataConst.InitType.init;
    private ChartDataConst.MinShareHolding showMinShareHolding = ChartDataConst.MinShareHolding.show;

    public NodeModel getRootNode() {
        return rootNode;
    }

    public void setRootNode(NodeModel nodeModel) {
        this.rootNode = nodeModel;
    }

    public ChartDataConst.InitType getType() {
        return type;
    }

    public void setType(ChartDataConst.InitType type) {
        this.type = type;
    }

    public ChartDataConst.MinShareHolding getShowMinShareHolding() {
        return showMinShareHolding;
    }

    public void setShowMinShareHolding(ChartDataConst.MinShareHolding showMinShareHolding) {
        this.showMinShareHolding = showMinShareHolding;
    }
}
