// Stand-in for the host platform: the editor of the field choosing which base-data type an item-class field points at.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
