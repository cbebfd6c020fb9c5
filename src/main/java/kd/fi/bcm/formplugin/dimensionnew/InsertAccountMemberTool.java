/*
 * Empty class with no fields or methods, so it holds no state and does nothing.
 */
package kd.fi.bcm.formplugin.dimensionnew;

public class InsertAccountMemberTool{

}
