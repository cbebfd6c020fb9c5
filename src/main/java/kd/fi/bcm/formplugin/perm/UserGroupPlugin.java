/*
 * Declares an empty class with no fields, methods or base type.
 */
package kd.fi.bcm.formplugin.perm;

public class UserGroupPlugin {

}
