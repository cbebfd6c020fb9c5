/*
 * Codes which orgs a conversion covers: all subordinate orgs ("0") or only direct ones ("1").
 */
package kd.fi.bcm.common.enums.convert;

public enum ConvertOrgScopeEnum {
    ALL_SUB_ORG("0", "所有下级组织"),
    DIRECT_SUB_ORG("1", "直接下级组织");

    public final String scope;
    public final String name;

    ConvertOrgScopeEnum(String scope, String name) {
        this.scope = scope;
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }
}
