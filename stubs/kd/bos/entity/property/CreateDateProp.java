// Stand-in for the host platform: the created-at field.
package kd.bos.entity.property;


public class CreateDateProp extends FieldProp {
}
