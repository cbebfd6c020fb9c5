/*
 * One method, called to finish a tree's special subtrees before use.
 */
package kd.fi.bcm.business.dimension.interfaces;

public interface IInitSpecialTree {

    void initSpecialTrees();
}
