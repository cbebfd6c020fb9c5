/*
 * Common models identified by fixed model ids. The only constant, the dimension variable model,
 * has id 0L.
 */
package kd.fi.bcm.common.enums;

public enum CommonModelEnum {
    DIMENSION_VAR(0L, "维度变量");

    public final long modelId;
    public final String name;

    CommonModelEnum(long modelId, String name) {
        this.modelId = modelId;
        this.name = name;
    }

    public long getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }
}
