package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class NoPermAccess {

    public NoPermAccess(BizStatusContext bsCTX) {
    }

    public void encryptedSpreadModel(SpreadManager spreadModel) {
        // Not done: masking no-permission cells needs the business-status engine's permission query, not in this repo.
    }
}
