package kd.fi.bcm.business.adjust.inputReader;

import kd.fi.bcm.common.enums.StorageTypeEnum;

public class DimMemberNode {
    private Long id;
    private String number;
    private String name;
    private boolean leaf;
    private StorageTypeEnum storageType;
    private boolean showName;
    private boolean showNumber;
    /** The member tree entity the member is kept in (bcm_entitymembertree ...), whose fields the other properties read. */
    private String entityName;

    /** Member id, name, number (the order the callers pass them). */
    public DimMemberNode(Long memberId, String name, String number) {
        this.id = memberId;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getProperty(String field) {
        if (field == null) {
            return null;
        }
        switch (field) {
            case "id":
                return id;
            case "number":
                return number;
            case "name":
                return name;
            case "isleaf":
            case "leaf":
                return leaf;
            case "storagetype":
                return storageType == null ? null : storageType.index;
            case "parentnumber":
                return stored("parent.number");
            case "Currency":
                return stored("currency.number");
            case "cvtcurrency":
                // the currency (its number) an organisation converts into: its parent's, at the top of its view its own
                Object parentCurrency = stored("parent.currency.number");
                return parentCurrency == null || parentCurrency.toString().isEmpty() ? stored("currency.number") : parentCurrency;
            default:
                return stored(field.toLowerCase(java.util.Locale.ENGLISH));
        }
    }

    /** A field of the member as its tree entity keeps it; null where the entity is unknown or the member keeps none. */
    private Object stored(String field) {
        if (entityName == null || id == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(entityName, field + " value",
                new kd.bos.orm.query.QFilter("id", "=", id).toArray());
        return row == null ? null : row.get("value");
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The member this one stands for in an entry (AdjustDimRedirectHelper: a parent's only child, down to a detail member). */
    public DimMemberNode getRedirectMemberNode(long modelId, String dimNumber) {
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        String entityName = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, dimNumber);
        if (leaf || entityName == null || !kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper.isSupportRedirct(dimNumber)) {
            return this;
        }
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper.redirect(
                kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, entityName, id));
        if (node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode || node.getId().equals(id)) {
            return this;
        }
        DimMemberNode child = new DimMemberNode(node.getId(), node.getName(), node.getNumber());
        child.setLeaf(node.isLeaf());
        child.setStorageType(node.getStorageType());
        child.setShowName(showName);
        child.setShowNumber(showNumber);
        child.setEntityName(entityName);
        return child;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isShowName() {
        return showName;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    /** The member as a sheet cell shows it: "name|number" (as AdjustSpreadActionHandlerProxy.setDimensionCellValue writes it), or the one of them shown alone. */
    @Override
    public String toString() {
        return showName == showNumber ? name + "|" + number : showName ? name : number;
    }
}
