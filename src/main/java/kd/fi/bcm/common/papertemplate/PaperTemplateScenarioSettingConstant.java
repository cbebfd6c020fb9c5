package kd.fi.bcm.common.papertemplate;

import java.io.Serializable;

/** Codes of the scenario settings of paper templates. */
public class PaperTemplateScenarioSettingConstant implements Serializable {

    private static final long serialVersionUID = 1L;


    /** Whether a scenario setting applies to the members ("0") or excepts them ("1"): the "isexcept" field. */
    public static enum ExceptEnum {
        APPLICABLE("0");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The member range of a scenario setting (the "scope" field), by the RangeEnum values. */
    public static enum MemRangeEnum {
        ONLY_SELF("10"),
        ALL_SUB_BASE("90");

        private final String code;

        MemRangeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
