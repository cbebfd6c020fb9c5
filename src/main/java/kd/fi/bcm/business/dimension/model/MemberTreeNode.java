/*
 * Declares an empty class, with no fields or methods of its own.
 */
package kd.fi.bcm.business.dimension.model;

public class MemberTreeNode {
}
