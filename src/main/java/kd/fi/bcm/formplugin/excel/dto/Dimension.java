package kd.fi.bcm.formplugin.excel.dto;

/**
 * @Description 维度信息数据传输实体
 */
public class Dimension extends AbstractDimension {

}
