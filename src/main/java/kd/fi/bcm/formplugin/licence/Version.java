/*
 * Holds one row of the industry version table as read by `VersionService`: id, product number,
 * version text and upgrade time. `getVersion` and `setVersion` read and write the `ownVersion`
 * field.
 */
package kd.fi.bcm.formplugin.licence;

import java.util.Date;

public class Version {

    private String id;

    private String ownVersion;

    private String productNumber;

    private Date upgradeTime;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return ownVersion;
    }

    public void setVersion(String ownVersion) {
        this.ownVersion = ownVersion;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public Date getUpgradeTime() {
        return upgradeTime;
    }

    public void setUpgradeTime(Date upgradeTime) {
        this.upgradeTime = upgradeTime;
    }
}
