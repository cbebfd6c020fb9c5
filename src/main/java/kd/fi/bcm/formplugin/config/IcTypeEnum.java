/*
 * Defines three organisation types for the colour form, each with a localized label, an index from
 * 1 to 3 and an optional localized description. The index matches the typeN, descriptionN, colorN
 * and colorpickN keys the form builds from it. The private helpers load each text by resource key
 * in fi-bcm-formplugin, with the Chinese literal passed as the first argument.
 */
package kd.fi.bcm.formplugin.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 组织类型颜色配置枚举
 **/
public enum IcTypeEnum {
    ICTYPE_OUT(getICTYPE_OUT(), 1, getICTYPE_OUT_DES()),
    ICTYPE_WHITMERGER(getICTYPE_WHITMERGER(), 2, getICTYPE_WHITMERGER_DES()),
    /**
     * The stored description is empty, but getDescription returns a single space for this index.
     */
    ICTYPE_WHITOUTMER(getICTYPE_WHITOUTMER(), 3, "");

    public final String value;

    public final String description;

    public final int index;

    IcTypeEnum(String value, int index, String description) {
        this.value = value;
        this.description = description;
        this.index = index;
    }

    /**
     * Reloads the label through ResManager on each call rather than returning the value cached
     * when the enum was initialized; any index outside 1 to 3 falls back to that cached value.
     */
    public String getValue() {
        switch (index) {
            case 1:
                return getICTYPE_OUT();
            case 2:
                return getICTYPE_WHITMERGER();
            case 3:
                return getICTYPE_WHITOUTMER();
            default:
                return value;
        }
    }

    /**
     * Index 3 has no description and returns a blank text.
     */
    public String getDescription() {
        // An index outside 1 to 3 falls back to the label, not to a description.
        switch (index) {
            case 1:
                return getICTYPE_OUT_DES();
            case 2:
                return getICTYPE_WHITMERGER_DES();
            case 3:
                return " ";
            default:
                return value;
        }
    }

    public int getIndex() {
        return index;
    }

    private static String getICTYPE_OUT() {
        return ResManager.loadKDString("外部组织", "FloatColorConfigPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getICTYPE_WHITMERGER() {
        return ResManager.loadKDString("本合并范围内的组织", "FloatColorConfigPlugin_2", "fi-bcm-formplugin",
                new Object[0]);
    }

    private static String getICTYPE_WHITOUTMER() {
        return ResManager.loadKDString("本合并范围外的内部组织", "FloatColorConfigPlugin_3", "fi-bcm-formplugin",
                new Object[0]);
    }

    private static String getICTYPE_OUT_DES() {
        return ResManager.loadKDString("更改颜色时，需手工配置颜色。", "FloatColorConfigPlugin_4", "fi-bcm-formplugin",
                new Object[0]);
    }

    private static String getICTYPE_WHITMERGER_DES() {
        return ResManager.loadKDString("不参与合并组织参照（3）", "FloatColorConfigPlugin_5", "fi-bcm-formplugin",
                new Object[0]);
    }
}
