// Stand-in for the host platform: a list column showing the text of a choice field.
package kd.bos.list;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboListColumn extends ListColumn {
    private IDataEntityProperty srcFieldProp;

    public ComboListColumn() {
    }

    public IDataEntityProperty getSrcFieldProp() {
        if (srcFieldProp == null) {
            srcFieldProp = new kd.bos.entity.property.ComboProp(); // the drop-down field the column shows
        }
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
