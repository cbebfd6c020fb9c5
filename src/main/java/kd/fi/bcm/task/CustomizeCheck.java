/*
 * Single-method interface for a custom check against an operation data id.
 */
package kd.fi.bcm.task;

/**
 * @description 自定义检查
 */
public interface CustomizeCheck {

    boolean check(Long opDataId);

}
