/*
 * Adds no behaviour to the base member action; the constructor forwards all four arguments
 * unchanged.
 */
package kd.fi.bcm.formplugin.dimension.action;

/**
 * @Description 数据类型维度Action类
 */
public class DataSortAction extends DimemberBaseAction {

	public DataSortAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	

}
