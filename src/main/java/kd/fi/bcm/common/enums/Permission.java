/*
 * Groups permission-related enums under one holder class that cannot be instantiated. They cover
 * data access levels, whether an entity is chosen by member or by permission class, whether a user
 * or a group is chosen, and the user-type codes with their entity names. The two enums with
 * lookups scan their constants and return null when nothing matches.
 */
package kd.fi.bcm.common.enums;

public final class Permission {
    /**
     * The private constructor keeps the class from being instantiated; it only carries nested
     * types.
     */
    private Permission() {
    }

    public static enum DataTypeEnum {
        /**
         * Unlike PermEnum, these string codes rise with access: "0" is none, "1" is read and "2"
         * is read-write.
         */
        NO("0", "无权限"),
        READ("1", "只读"),
        WRITEIN("2", "读写");

        public final String index;
        public final String name;

        DataTypeEnum(String index, String name) {
            this.index = index;
            this.name = name;
        }

        public String getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        /** The constant whose index is the given one; null when none is. */
        public static DataTypeEnum getDataTypeEnumByIndex(String index) {
            for (DataTypeEnum e : values()) {
                // equals is called on the constant's index, so a null argument returns null rather
                // than throwing.
                if (e.index.equals(index)) {
                    return e;
                }
            }
            return null;
        }
    }

    public static enum EntitySelectEnum {
        MEMBER("0", "成员"),
        CLASS("1", "权限类");

        public final String value;
        public final String name;

        EntitySelectEnum(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    public static enum UserSelectEnum {
        /**
         * Uses the same "0" and "1" coding as UserTypeEnum's integer index, but held as text.
         */
        USER("0", "用户"),
        GROUP("1", "用户组");

        public final String value;
        public final String name;

        UserSelectEnum(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /** A user or a user group; the name is the entity that holds it, as the permission rows keep it (usertype). */
    public static enum UserTypeEnum {
        USER(0, "bos_user"),
        USERGROUP(1, "bos_usergroup");

        public final int index;
        public final String name;

        UserTypeEnum(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        /** The constant whose index is the given one; null when none is. */
        public static UserTypeEnum getUserTypeEnumByIndex(int index) {
            for (UserTypeEnum e : values()) {
                // A lookup by integer index: 0 gives USER, 1 gives USERGROUP and anything else
                // gives null.
                if (e.index == index) {
                    return e;
                }
            }
            return null;
        }
    }
}
