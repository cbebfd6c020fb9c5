/*
 * Status codes of a model's OLAP operation: begun (0), succeeded (1), failed (2) or interrupted
 * (3).
 */
package kd.fi.bcm.common.enums;

public enum ModelOlapOpResult {
    BEGIN("0", "开始"),
    SUCCESS("1", "成功"),
    FAIL("2", "失败"),
    INTERRUPT("3", "中断");

    public final String index;
    public final String name;

    ModelOlapOpResult(String index, String name) {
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
