// Stand-in for the host platform: the designer metadata of an entry grid and its columns.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {
    private boolean showSeq;

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    @Override
    protected EntryGrid createRuntimeControl() {
        return new EntryGrid();
    }

    @Override
    protected String itemsName() {
        return "columns";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("showSeq", showSeq);
        return map;
    }
}
