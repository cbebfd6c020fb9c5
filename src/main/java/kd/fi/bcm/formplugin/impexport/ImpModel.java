package kd.fi.bcm.formplugin.impexport;

/**
 * 导入数据模型接口
 */
public interface ImpModel {
}
