/*
 * A concrete, empty subclass that makes AbstractDimMember's fields instantiable without adding
 * anything.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class DimMember extends AbstractDimMember {

}
