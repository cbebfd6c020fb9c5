package kd.fi.bcm.business.upgrade;


public class UpgradeServieceManager {

    public UpgradeServieceManager(Long upgradeid, UpgradeContext context) {
        // upgradeid
        // context
    }

    public boolean excuteUpgrade() {
        // PENDING formplugin/model/ModelUpgradeLogPlugin.java:242
        return false;
    }

}
