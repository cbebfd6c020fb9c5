/*
 * Functional interface whose only method, refreshList, takes no arguments and returns nothing, so
 * a lambda can implement it.
 */
package kd.fi.bcm.formplugin.common;

@FunctionalInterface
public interface IRefreshList {

    void refreshList();

}
