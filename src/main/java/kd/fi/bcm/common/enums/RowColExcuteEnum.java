/*
 * Row and column insert and delete actions, each with a lowercase code, a camel-case method name
 * and a label.
 */
package kd.fi.bcm.common.enums;

public enum RowColExcuteEnum {
    INSERTROW("insertrow", "insertRow", "插入行"),
    DELETEROW("deleterow", "deleteRow", "删除行"),
    INSERTCOL("insertcol", "insertCol", "插入列"),
    DELETECOL("deletecol", "deleteCol", "删除列");

    public final String value;
    /**
     * The action's name in camel case, e.g. insertRow for the code insertrow.
     */
    public final String method;
    public final String name;

    RowColExcuteEnum(String value, String method, String name) {
        this.value = value;
        this.method = method;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }
}
