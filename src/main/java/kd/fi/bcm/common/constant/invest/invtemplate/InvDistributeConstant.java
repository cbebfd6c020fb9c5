package kd.fi.bcm.common.constant.invest.invtemplate;

import java.io.Serializable;

import kd.fi.bcm.common.enums.RangeEnum;

/** Codes of distributing templates to organisations. */
public class InvDistributeConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The member ranges offered when distributing investment templates (those RangeEnum offers for template distribution). */
    public static enum MemRangeComboEnum {
        SELF(RangeEnum.VALUE_10),
        CHILDREN(RangeEnum.VALUE_20),
        SELF_AND_CHILDREN(RangeEnum.VALUE_30),
        DESCENDANTS(RangeEnum.VALUE_40),
        SELF_AND_DESCENDANTS(RangeEnum.VALUE_50),
        BASE(RangeEnum.VALUE_60),
        SELF_AND_BASE(RangeEnum.VALUE_70);

        private final RangeEnum range;

        MemRangeComboEnum(RangeEnum range) {
            this.range = range;
        }

        /** The range's name, as the combo shows it. */
        public String getName() {
            return range.getName();
        }

        /** The range value as text ("10", "20", ...), as "memrangdecombo" stores it. */
        public String getCode() {
            return String.valueOf(range.getValue());
        }
    }
}
