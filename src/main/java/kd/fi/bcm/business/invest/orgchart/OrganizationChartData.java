package kd.fi.bcm.business.invest.orgchart;


public class OrganizationChartData {
    private NodeModel rootNode;

    public void setRootNode(NodeModel nodeModel) {
        this.rootNode = nodeModel;
    }

}
