package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/** Member storage types; index (also oIndex) is the stored "storagetype" value, as the member form lists them. */
public enum StorageTypeEnum {
    LABEL("1", "1", "标签"),
    STORAGE("2", "2", "存储"),
    SHARE("3", "3", "共享"),
    UNSHARE("4", "4", "非共享"),
    DYNAMIC("5", "5", "动态计算"),
    DEFAULT("0", "0", "默认");

    public final String index;
    public final String oIndex;
    public final String name;

    StorageTypeEnum(String index, String oIndex, String name) {
        this.index = index;
        this.oIndex = oIndex;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static StorageTypeEnum getStorageTypeEnumByIndex(String index) {
        for (StorageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose index is the given one; null when none is. */
    public static StorageTypeEnum stringToStorageType(String index) {
        for (StorageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    public static String getLABELStr() {
        return LABEL.index;
    }

    public static boolean isShare(String storageType) {
        return SHARE.index.equals(storageType);
    }

    /** The storage types whose members keep their own values. */
    public static List<String> getRealStorageEnumIndexs() {
        return Arrays.asList(STORAGE.index, UNSHARE.index, DEFAULT.index);
    }
}
