/*
 * Seven kinds of dimension member, each with an int index from 0 to 6 in declaration order and a
 * display name; there is no reverse lookup from an index.
 */
package kd.fi.bcm.common.enums.dimension;

public enum DimMemTypeEnum {
    UNSYSMEM(0, "非系统成员"),
    SYSMEM(1, "系统成员"),
    SHAREMEM(2, "共享成员"),
    IMPORTMEM(3, "导入成员"),
    ORGSEQMEMBER(4, "组织序列成员"),
    INTEGRATION(5, "集成成员"),
    FLOATMEM(6, "浮动成员");

    public final int index;
    public final String name;

    DimMemTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
