/*
 * Batch-export operator whose operation does no work and always reports success.
 */
package kd.fi.bcm.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportBatchOperator extends Operator {

	@Override
	public boolean doOperation(DynamicObject operator,Map<String,Object> paramMap ) {
		return true;
	}
}
