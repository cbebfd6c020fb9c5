/*
 * Carries one node of a tree of consolidation schemes between the server and the spreadsheet
 * client as a serializable bean. A node points to its parent by parentId and records its level,
 * whether it is a leaf, and its longNumber. Three boolean flags and the int nodeType describe its
 * state. No setter validates or cross-checks fields, so leaf, level and parentId can disagree if
 * callers set them inconsistently.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.Date;

/** A consolidation scheme node for the Excel add-in. */
public class CslScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long parentId;
    private boolean leaf;
    private int level;
    /**
     * Last modification time. The getter and setter pass the same mutable Date object, so changing
     * it after a set or get also changes this node.
     */
    private Date modifyTime;
    private String description;
    private boolean effectiveStatus;
    private boolean legalOrgView;
    private boolean enable;
    /**
     * Node kind as a bare int code. This class defines no allowed values, and a node whose kind
     * was never set reports 0.
     */
    private int nodeType;
    /**
     * Nothing here builds this from number or parentId, so the caller must supply it and keep it
     * in step with the tree.
     */
    private String longNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public boolean isLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
