/*
 * Codes the working paper kinds (simple, complete, user-defined) as text "1" to "3", with Chinese
 * display names.
 */
package kd.fi.bcm.common.enums;

public enum WorkPaperEnum {
    EASY("1", "简易底稿"),
    COMPLATE("2", "完整底稿"),
    USERDEFINED("3", "自定义底稿");

    public final String number;
    public final String name;

    WorkPaperEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
