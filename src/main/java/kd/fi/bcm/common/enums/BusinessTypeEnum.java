/*
 * Business types of adjustment and elimination entries. Each has a name equal to its constant
 * name, the catalog number of its process, a text index from "1" to "16", and a display text.
 * searchByName finds a constant by its name.
 */
package kd.fi.bcm.common.enums;

public enum BusinessTypeEnum {
    /**
     * processNumber is shared: IRpt by two constants and ADJ by eight, so it cannot select a
     * single business type.
     */
    RPTADJUSTSELFLEVEL("RPTADJUSTSELFLEVEL", "IRpt", "1", "报表调整本级", "报表调整本级"),
    ADJUSTSELFLEVEL("ADJUSTSELFLEVEL", "ADJ", "2", "调整本级", "调整本级"),
    ADJUSTSUBLEVEL("ADJUSTSUBLEVEL", "ADJ", "3", "调整下级", "调整下级"),
    ADJUSTCROSSLEVEL("ADJUSTCROSSLEVEL", "ADJ", "4", "跨级调整", "跨级调整"),
    ADJUSTLAYERLEVEL("ADJUSTLAYERLEVEL", "ADJ", "5", "逐级调整", "逐级调整"),
    ADJUSTOFFSETLEVEL("ADJUSTOFFSETLEVEL", "ADJ", "6", "调整抵销", "调整抵销"),
    ADJUSTCONTRIBUTIONLEVEL("ADJUSTCONTRIBUTIONLEVEL", "ADJ", "7", "贡献调整", "贡献调整"),
    OFFSETSELFLEVEL("OFFSETSELFLEVEL", "EJE", "8", "本级抵销", "本级抵销"),
    OFFSETEICA("OFFSETEICA", "EICA", "9", "往来抵销", "往来抵销"),
    OFFSETEIT("OFFSETEIT", "EIT", "10", "交易抵销", "交易抵销"),
    OFFSETEOE("OFFSETEOE", "EOE", "11", "权益抵销", "权益抵销"),
    OFFSETECF("OFFSETECF", "ECF", "12", "现金流抵销", "现金流抵销"),
    OFFSETEOther("OFFSETEOther", "EOther", "13", "其他抵销", "其他抵销"),
    RADJ("RADJ", "IRpt", "14", "报表调整", "报表调整"),
    EADJ("EADJ", "ADJ", "15", "抵销调整", "抵销调整"),
    PADJ("PADJ", "ADJ", "16", "过程调整", "过程调整");

    public final String name;
    public final String processNumber;
    public final String index;
    public final String text;
    public final String description;

    BusinessTypeEnum(String name, String processNumber, String index, String text, String description) {
        this.name = name;
        this.processNumber = processNumber;
        this.index = index;
        // text and description hold the same string in every constant.
        this.text = text;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    /** The constant whose name is the given one; null when none is. */
    public static BusinessTypeEnum searchByName(String name) {
        for (BusinessTypeEnum e : values()) {
            // The match is case-sensitive: "OFFSETEOther" matches but "OFFSETEOTHER" does not.
            // Null or unknown names give null.
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
