/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

public class DimMemberMulSelectF7V2 {
}
