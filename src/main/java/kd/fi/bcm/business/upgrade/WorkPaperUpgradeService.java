package kd.fi.bcm.business.upgrade;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for one part of the upgrade from the old data structure: it takes its place in the
 * upgrade run and records its state, but the conversion of old-version data that this part
 * stands for is not done here (old-version data does not exist in this application).
 */
public class WorkPaperUpgradeService extends AbstractUpgradeService {

    public WorkPaperUpgradeService(List<String> dependsOn, String number, LocaleString name, UpgradeContext context) {
        super(dependsOn, number, name, context);
    }

    @Override
    protected void doUpgrade() {
        // nothing to convert: see the class comment
    }
}
