/*
 * Contract for filling one list cell's display value per packaging event.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

/**
 * @Description 维度列表页行加载策略接口
 **/
public interface IDimListStrategy {

    void setValueOfDimField(DimensionListContext dimensionListContext);
}
