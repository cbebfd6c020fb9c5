package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.model.ResultBox;

public class ExtConvertServiceHelper {

    public static void clearExtGroupCache(Long arg0, long arg1) {
        // Extension groups are read from storage on every use here: no cache is kept to clear.
    }

    public static void clearExtModelCache(long arg0) {
        // Extension models are read from storage on every use here: no cache is kept to clear.
    }

    public static void clearStandardCvtPlanAuditTrail(long arg0) {
        // Standard conversion plans are read from storage on every use here: no cache is kept to clear.
    }

    public static ResultBox convertExtModels(ExecuteContext arg0, boolean arg1) {
        // A model without extension models (bcm_extendsmodel) has nothing to convert. Missing: the
        // conversion engine for extension data is not in this repo, so a model with extension
        // models gets an error instead of converted data.
        ResultBox box = ResultBox.of();
        Long modelId = arg0 == null || arg0.getModel() == null ? null : arg0.getModel().id;
        if (modelId != null && kd.bos.servicehelper.QueryServiceHelper.exists("bcm_extendsmodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            box.addError("Extension data conversion is not available.");
        }
        return box;
    }

    public static void convertIntrMergeData(Pair<Long,String> arg0, Pair<Long,String> arg1, IntrMergeParam arg2) {
        // Missing: the conversion engine for internal-trade merge data is not in this repo.
    }
}
