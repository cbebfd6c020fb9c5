/*
 * Holder that carries the packaging event, model id and dimension id from the list page to a
 * strategy.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * @Description 维度策略上下文
 **/
public class DimensionListContext {
    /** 列表数据打包事件 */
    private PackageDataEvent e;
    /** 模型ID */
    private long modelId;
    /** 维度ID */
    private long dimId;

    /**
     * All three values are set here only; among the shown strategies, only the user-defined one
     * reads the dimension id.
     */
    public DimensionListContext(PackageDataEvent e, long modelId, long dimId) {
        this.e = e;
        this.modelId = modelId;
        this.dimId = dimId;
    }

    public PackageDataEvent getE() {
        return e;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimId() {
        return dimId;
    }
}
