/*
 * Adds no behaviour to the base member action; the constructor forwards all four arguments
 * unchanged.
 */
package kd.fi.bcm.formplugin.dimension.action;

/**
 * @Description 科目维度Action类
 */
public class AccountAction extends DimemberBaseAction {

	public AccountAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

}
