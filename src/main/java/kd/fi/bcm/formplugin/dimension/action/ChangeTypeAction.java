/*
 * Adds no behaviour to the base member action; its constructor forwards all four arguments to the
 * base unchanged.
 */
package kd.fi.bcm.formplugin.dimension.action;

/**
 * @Description 变动类型维度Action类
 */
public class ChangeTypeAction extends DimemberBaseAction {

	public ChangeTypeAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}


}
