// Stand-in for the host platform: the modified-at field.
package kd.bos.entity.property;


public class ModifyDateProp extends FieldProp {
}
