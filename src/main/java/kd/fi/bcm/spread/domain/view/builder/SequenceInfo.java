package kd.fi.bcm.spread.domain.view.builder;

// AUTO-SKELETON
import java.io.Serializable;

public class SequenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String seqArea;
    private kd.fi.bcm.spread.domain.view.builder.SequenceInfo fromarea;
    private int endValue;
    private String dataArea;
    private Object oriSeqArea;

    public SequenceInfo(String p0) {
    }

    public SequenceInfo() {
    }

    public String getSeqArea() {
        return seqArea;
    }

    public kd.fi.bcm.spread.domain.view.builder.SequenceInfo getFromarea() {
        return fromarea;
    }

    public int getInitvalue() {
        return 0;
    }

    public boolean isExitEffectValue() {
        return false;
    }

    public int getEndValue() {
        return endValue;
    }

    public boolean isFixValue() {
        return false;
    }

    public String getFixValue() {
        return null;
    }

    public boolean isDirectHoriz() {
        return false;
    }

    public void setEndValue(int p0) {
        this.endValue = p0;
    }

    public int getDirect() {
        return 0;
    }

    public String getPrefix() {
        return null;
    }

    public String getSuffix() {
        return null;
    }

    public void setFromarea(Object p0) {
        this.fromarea = (kd.fi.bcm.spread.domain.view.builder.SequenceInfo) (Object) p0;
    }

    public void setFromarea(kd.fi.bcm.spread.domain.view.builder.SequenceInfo p0) {
        this.fromarea = p0;
    }

    public String getDataArea() {
        return dataArea;
    }

    public void setOriSeqArea(Object p0) {
        this.oriSeqArea = p0;
    }

    public void initAllValue(String p0, boolean p1, int p2, kd.fi.bcm.spread.domain.view.builder.SequenceInfo p3, String p4, String p5, int p6, String p7) {
        
    }

    public boolean isRecount() {
        return false;
    }

    public void setSeqArea(String p0) {
        this.seqArea = p0;
    }

    public void setDataArea(String p0) {
        this.dataArea = p0;
    }
}
