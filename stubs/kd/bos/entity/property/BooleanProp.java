// Stand-in for the host platform: a yes/no field.
package kd.bos.entity.property;


public class BooleanProp extends FieldProp {
}
