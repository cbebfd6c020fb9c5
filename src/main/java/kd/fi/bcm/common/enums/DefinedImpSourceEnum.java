/*
 * Lists the base data that dimension members can be imported from. Each source has a code, a
 * display name, the entity whose records become members, and the entity that groups them. Staff
 * and bank accounts both use bos_org as their grouping entity, so the group entity alone does not
 * identify the source.
 */
package kd.fi.bcm.common.enums;

/** Base data that dimension members can be imported from. */
public enum DefinedImpSourceEnum {
    customer("1", "客户", "bd_customer", "bd_customergroup"),
    supplier("2", "供应商", "bd_supplier", "bd_suppliergroup"),
    staff("3", "人员", "bos_user", "bos_org"),
    accountbank("4", "银行账户", "bd_accountbanks", "bos_org");

    public final String index;
    public final String name;
    public final String entityNum;
    public final String groupEntityNum;

    DefinedImpSourceEnum(String index, String name, String entityNum, String groupEntityNum) {
        this.index = index;
        this.name = name;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }
}
