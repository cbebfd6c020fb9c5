/*
 * Returns a new operator for each dispatch type, so no operator state is shared between
 * dispatches. Any type without a case returns null, and callers must check for null before running
 * the result.
 */
package kd.fi.bcm.task;

import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.task.dimension.EaDataPushOperator;

/**
 * @Description 操作策略工厂类
 */
public class OperatorStrategy {
	public static Operator getStrategy(DispatchTypeEnum operatorType){
		// Passing a null type makes the enum switch throw a NullPointerException before any case
		// is tested.
		switch (operatorType){
			case MERGE:
				return new IntelligentMergeOperator();
			case CALCULATE:
				return new RuleComputeOperator();
			case INTEGRATION:
				return new DataIntegrationOperator();
			case FOMULAR:
				return new FormulaCollectionOperator();
			case PERIODMANAGE:
				return new PeriodManageOperator();
			case BATCHEXPORT:
				return new ReportBatchOperator();
			case BASEDATA:
				return new  BaseDataOperator();
			case MERGETASK:
				return new CheckUpChkOperator();
			case MERGEFLOW:
				return new MergeFlowOperator();
			case COPYINVEST:
				return new CopyInvestOperator();
			case SHAREHOLDINGCALC:
				return new ShareHoldingCalcOprator();
			case CONTINUE_ENTRY:
				return new RptContinueEntryOperator();
			case CREATE_AUTO_ADJUST:
				return new RptCreateAutoAdjust();
			case BEGIN_YEAR_CARRY:
				return new BeginYearCarry();
			case DATA_EXTRACTION:
				return new EaDataPushOperator();
			default:
				return null;
		}
	}


}
