package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;

/** The skip-level copy: the copies go to the target organisation and template catalog as well. */
public class AdjustSkipOrgCopyOperaiton extends AdjustCopyOperation {
    private final AdjustCopySetParam param;

    public AdjustSkipOrgCopyOperaiton(long modelId, List<Long> adjustIds, AdjustCopySetParam param) {
        super(modelId, param.getTarScene(), param.getTarYear(), param.getTarPeriod(), adjustIds, false);
        this.param = param;
    }

    @Override
    protected void placeCopy(DynamicObject copy) {
        super.placeCopy(copy);
        if (!"bcm_rptadjust".equals(copy.getDataEntityType().getName())) {
            return;
        }
        if (param.getTarOrg() != null && param.getTarOrg() != 0L) {
            copy.set("entity", param.getTarOrg());
        }
        if (param.getTarCalLog() != null && param.getTarCalLog() != 0L) {
            copy.set("templatecatalog", param.getTarCalLog());
        }
        if (param.getNewInputCurrency() != null && param.getNewInputCurrency() != 0L) {
            copy.set("cvtbeforecurrency", param.getNewInputCurrency());
        }
    }
}
