/*
 * A concrete, empty subclass of AbstractDimProperty that adds no fields or methods.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class DimProperty extends AbstractDimProperty {
}
