package kd.fi.bcm.business.scheme;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class LossCarryScheme {
    private boolean repeat;
    private int rowIndex;
    private int seq;
    private Boolean open;
    private Map<Dimension,DynamicObject> afterDimenSopeInfo;
    private Map<Dimension,DimensionScope> schemeDetails;
    private DimensionScope applyEntityScope;
    private DimensionScope applySceneScope;
    private long model;

    public LossCarryScheme(DynamicObject arg0) {
    }

    public LossCarryScheme(long arg0) {
    }

    public Map<Dimension,DynamicObject> getAfterDimenSopeInfo() {
        return afterDimenSopeInfo;
    }

    public DimensionScope getApplyEntityScope() {
        return applyEntityScope;
    }

    public DimensionScope getApplySceneScope() {
        return applySceneScope;
    }

    public static List<Dimension> getDimensions(long arg0) {
        // Not done: which dimensions a loss-carry scheme uses is not shown by any caller.
        return null;
    }

    public static SchemeContext getLossCarryDimCtx(long arg0) {
        // Not done: needs getDimensions, see there.
        return null;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    @SuppressWarnings("rawtypes")
    public Map getSchemeDetails() {
        return schemeDetails;
    }

    public int getSeq() {
        return seq;
    }

    public Boolean isOpen() {
        return open;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setApplyEntityScope(DimensionScope applyEntityScope) {
        this.applyEntityScope = applyEntityScope;
    }

    public void setApplySceneScope(DimensionScope applySceneScope) {
        this.applySceneScope = applySceneScope;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public DynamicObject toDy() {
        // Not done: the loss-carry entity and its fields are not shown by any caller.
        return null;
    }
}
