/*
 * Adds no behaviour to the base member action; the constructor forwards all four arguments
 * unchanged.
 */
package kd.fi.bcm.formplugin.dimension.action;

/**
 * @Description 稽核金额Action
 */
public class AuditTrialAction extends DimemberBaseAction {

	public AuditTrialAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}
}
