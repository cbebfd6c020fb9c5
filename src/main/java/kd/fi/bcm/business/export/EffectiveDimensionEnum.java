package kd.fi.bcm.business.export;

/**
 * The columns of a dimension import or export file that hold effective dimension combinations: one
 * column per dimension position (in the model's dimension order), named effectivedim1,
 * effectivedim2, ...
 */
public enum EffectiveDimensionEnum {
    DIM1(1), DIM2(2), DIM3(3), DIM4(4), DIM5(5), DIM6(6), DIM7(7), DIM8(8), DIM9(9), DIM10(10),
    DIM11(11), DIM12(12), DIM13(13), DIM14(14), DIM15(15), DIM16(16), DIM17(17), DIM18(18), DIM19(19),
    DIM20(20);

    public static final String COL_PREFIX = "effectivedim";

    private final int index;

    EffectiveDimensionEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getColName() {
        return COL_PREFIX + index;
    }

    /** The column at the given position (1-based); null beyond the last. */
    public static EffectiveDimensionEnum getByIndex(int index) {
        for (EffectiveDimensionEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
