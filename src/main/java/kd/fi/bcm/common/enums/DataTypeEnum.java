package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Data types of values; oIndex is the stored "datatype" value, code the same as a number. */
public enum DataTypeEnum {
    DEFAULT(0, "0", "0", "默认"),
    CURRENCY(1, "1", "1", "货币"),
    UNCURRENCY(2, "2", "2", "非货币"),
    TXT(3, "3", "3", "文本"),
    DATETP(4, "4", "4", "日期"),
    PROPORTION(5, "5", "5", "比例"),
    ENUMTP(6, "6", "6", "枚举");

    public final int code;
    public final String oIndex;
    public final String index;
    public final String name;

    DataTypeEnum(int code, String oIndex, String index, String name) {
        this.code = code;
        this.oIndex = oIndex;
        this.index = index;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose oIndex is the given one; null when none is. */
    public static DataTypeEnum getDataTypeEnumByIndex(String oIndex) {
        for (DataTypeEnum e : values()) {
            if (e.oIndex.equals(oIndex)) {
                return e;
            }
        }
        return null;
    }

    /** The system dimensions whose members may carry their own data type, for the model. */
    public static List<String> getDataTypePerSetDims(Object modelId) {
        return new ArrayList<>(Arrays.asList("Account", "ChangeType", "AuditTrail", "DataSort", "MultiGAAP"));
    }
}
