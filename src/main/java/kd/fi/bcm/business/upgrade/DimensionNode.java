package kd.fi.bcm.business.upgrade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DimensionNode {
    private DynamicObject dyn;
    private long id;
    private String storageType;
    private Object memberId;
    private Object aggoprt;
    private Object modifyTime;
    private Object modifier;
    private Object longNumber;
    private Object nodeType;
    private boolean leaf;
    private Object parent;

    public static void updateLongNumber(DimensionTree<String,DimensionNode> tree) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:46; formplugin/dimension/util/TreeEntryNewUtil.java:104
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public void setId(long pid) {
        this.id = pid;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public static void refChildrenOfDim(DimensionTree<String,DimensionNode> rootSharedTree, DimensionTree<String,DimensionNode> tree, int index, String entityName) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:89
    }

    public Object getMemberId() {
        return memberId;
    }

    public String getStorageType() {
        return storageType;
    }

    public Object getAggoprt() {
        return aggoprt;
    }

    public Object getModifyTime() {
        return modifyTime;
    }

    public Object getModifier() {
        return modifier;
    }

    public Object getLongNumber() {
        return longNumber;
    }

    public String getPropExtend(String text) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:159; formplugin/dimension/batchimp/plugins/fieldsetting/AbstractDiffShowModel.java:191
        return null;
    }

    public Object getNodeType() {
        return nodeType;
    }

    public long getId() {
        return id;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public Object getParent() {
        return parent;
    }

    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] dynamicObjects) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:41; formplugin/dimension/util/TreeEntryNewUtil.java:75
        return null;
    }

    public Object getDseq() {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:49; formplugin/dimension/util/TreeEntryNewUtil.java:82
        return null;
    }

    public DimensionNode(DynamicObject rootStoredDyn) {
        // PENDING ctor formplugin/dimension/util/TreeEntryNewUtil.java:84
    }

    public void setLongNumber(String longnumber) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:103
    }

    public static List<DimensionCircleNode> checkDimTreeCircleWithPath(DynamicObject[] dynamicObjects) {
        // PENDING formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:210
        return null;
    }

    public Object getNumber() {
        // PENDING formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:409; formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:411
        return null;
    }

    public void setPropExtend(String text, String text2) {
        // PENDING formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:431
    }

}
