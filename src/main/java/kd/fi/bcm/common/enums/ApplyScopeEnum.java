/*
 * Two apply scopes, all organizations or only the own one, stored as the text codes "0" and "1"
 * with display names.
 */
package kd.fi.bcm.common.enums;

public enum ApplyScopeEnum {
    ALL("0", "全部"),
    SELF("1", "本组织");

    public final String index;
    public final String name;

    ApplyScopeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
