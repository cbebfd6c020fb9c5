// Stand-in for the host platform: the editor of the parent field of a tree-shaped base data.
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}
