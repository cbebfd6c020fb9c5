package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

/**
 * The sequence (line number) column of a data area: where the numbers go (seqArea), the data area
 * they count, the first value, prefix and suffix, the direction (1 left to right), whether numbering
 * restarts, a fixed value instead of numbers, and the area whose numbering it continues (fromarea).
 */
public class SequenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataArea;
    private String seqArea;
    private String oriSeqArea;
    private boolean recount;
    private int initvalue = 1;
    private int endValue;
    private SequenceInfo fromarea;
    private String prefix;
    private String suffix;
    private int direct;
    private String fixValue;

    public SequenceInfo() {
    }

    public SequenceInfo(String dataArea) {
        this.dataArea = dataArea;
    }

    /** Sets all settings at once. */
    public void initAllValue(String seqArea, boolean recount, int initvalue, SequenceInfo fromarea, String prefix,
            String suffix, int direct, String fixValue) {
        this.seqArea = seqArea;
        this.oriSeqArea = seqArea;
        this.recount = recount;
        this.initvalue = initvalue;
        this.fromarea = fromarea;
        this.prefix = prefix;
        this.suffix = suffix;
        this.direct = direct;
        this.fixValue = fixValue;
    }

    public String getDataArea() {
        return dataArea;
    }

    public void setDataArea(String dataArea) {
        this.dataArea = dataArea;
    }

    public String getSeqArea() {
        return seqArea;
    }

    public void setSeqArea(String seqArea) {
        this.seqArea = seqArea;
    }

    public String getOriSeqArea() {
        return oriSeqArea;
    }

    public void setOriSeqArea(String oriSeqArea) {
        this.oriSeqArea = oriSeqArea;
    }

    public boolean isRecount() {
        return recount;
    }

    public int getInitvalue() {
        return initvalue;
    }

    /** The last number given; numbering of a following area continues after it. */
    public int getEndValue() {
        return endValue;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
    }

    /** Whether a previous number was given (the end value passed the first value). */
    public boolean isExitEffectValue() {
        return endValue >= initvalue;
    }

    public SequenceInfo getFromarea() {
        return fromarea;
    }

    public void setFromarea(SequenceInfo fromarea) {
        this.fromarea = fromarea;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getDirect() {
        return direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public boolean isFixValue() {
        return fixValue != null && !fixValue.isEmpty();
    }

    public String getFixValue() {
        return fixValue;
    }
}
