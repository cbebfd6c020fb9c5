/*
 * Lists the transfer kinds, each with an integer code. parse maps a code back to its constant.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * 模型迁移类型
 */
public enum ModelTransferType {
    /**
     * 本地复制
     */
    LOCAL_COPY(1),
    /**
     * 远程复制
     */
    REMOTE_COPY(2),
    /**
     * 导出
     */
    EXPORT(4),
    /**
     * 导入
     */
    IMPORT(5);

    private int code;

    ModelTransferType(int code) {
        this.code = code;
    }

    /**
     * Scans every constant linearly. The codes are 1, 2, 4 and 5, so a value such as 3 throws.
     */
    public static ModelTransferType parse(int value) {
        for (ModelTransferType type : values()) {
            if (value == type.code) {
                return type;
            }
        }
        throw new IllegalArgumentException("No model transfer type for code: " + value);
    }

    public int getCode() {
        return code;
    }
}
