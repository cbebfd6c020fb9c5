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

    /** Member id, name, number (the order the callers pass them). */
    public DimMemberNode(Long arg0, String arg1, String arg2) {
        this.id = arg0;
        this.name = arg1;
        this.number = arg2;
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

    public Object getProperty(String arg0) {
        if (arg0 == null) {
            return null;
        }
        switch (arg0) {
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
            default:
                return null;
        }
    }

    public DimMemberNode getRedirectMemberNode(long arg0, String arg1) {
        // TODO behaviour
        return null;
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
}
