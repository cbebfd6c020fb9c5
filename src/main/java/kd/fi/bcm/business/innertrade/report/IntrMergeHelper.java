package kd.fi.bcm.business.innertrade.report;

import kd.fi.bcm.business.innertrade.model.IntrMergeResult;

import java.util.List;
import kd.fi.bcm.business.innertrade.model.IntrRow;

import kd.fi.bcm.business.innertrade.model.IntrMergeParam;

public class IntrMergeHelper {

    /** The merged inner-trade table of the parameters' org, period and template. Missing: the merge engine is not in this repo; reports failure. */
    public static IntrMergeResult generateData(IntrMergeParam intrMergeParam) {
        return IntrMergeResult.fail("inner-trade data merge is not available");
    }

    /** The merged table recalculated from the given rows. Missing: the merge engine is not in this repo; reports failure. */
    public static IntrMergeResult caculateData(IntrMergeParam intrMergeParam, List<IntrRow> list) {
        return IntrMergeResult.fail("inner-trade data merge is not available");
    }

}
