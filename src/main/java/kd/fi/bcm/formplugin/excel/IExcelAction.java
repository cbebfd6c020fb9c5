package kd.fi.bcm.formplugin.excel;

/**
 * 对外业务接口
 */
public interface IExcelAction {
    /**
     * 执行
     */
    Object execute();

    /**
     * 前置操作
     */
    default void before() {

    }

    /**
     * 后置操作
     */
    default void after() {

    }
}
