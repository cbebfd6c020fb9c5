package kd.fi.bcm.business.invest.orgchart;

public class NodeModel {
}
