// Stand-in for the host platform: a big integer field.
package kd.bos.entity.property;


public class BigIntProp extends FieldProp {
}
