// Stand-in for the host platform: the editor of an item-class field, whose base-data type another field chooses.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
