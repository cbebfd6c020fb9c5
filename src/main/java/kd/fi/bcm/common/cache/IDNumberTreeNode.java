/*
 * Holds one dimension member and resolves its place in the tree lazily. Nodes built by
 * MemberReader get setSource, which records the member entity, model, parent id and copy source
 * and marks the parent unloaded. After that, getParent, getChildren, getShareNodes,
 * getBaseTreeNode, getDimNumber and getProperty call back into MemberReader on first use. Most of
 * them keep what they read in fields, so repeat calls don't query again. getAllNodeFromCache
 * instead wires whole trees up front through linkParent and markChildrenLoaded, so no child lookup
 * reaches the store. A node with no entity name or a negative id, such as NotFoundTreeNode,
 * answers a null parent, empty lists and null properties without querying.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * One member of a dimension tree: id, number, name, place in the tree and storage type.
 * Nodes built by {@link MemberReader} know their member entity and model, so parent, children,
 * share nodes and other properties are read from the store when first asked for.
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Returned by the lookups when no member matches. */
    public static final IDNumberTreeNode NotFoundTreeNode =
            new IDNumberTreeNode(-1L, "", "", -1, -1, null, null, true, null, -1L, "");

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private int level;
    private int dSeq;
    /**
     * Null when the stored storage type matches no StorageTypeEnum index; isShare is then false.
     */
    private StorageTypeEnum storageType;
    private boolean leaf;
    private String currency;
    private Long dimId;
    private String dimNumber;
    private Long modelId;
    private String entityName;
    /**
     * Id of the parent row; null or 0 means none, and getParent then never queries.
     */
    private Long parentId;
    /**
     * Id of the member a share row copies; MemberReader stores null instead of 0.
     */
    private Long copyfromId;
    private String aggOprt;

    private IDNumberTreeNode parent;
    /**
     * True once parent holds the final answer, null included. setSource clears it so the first
     * getParent reads the store; linkParent and setSourceParent set it so no read is needed.
     */
    private boolean parentLoaded;
    /**
     * Null means not yet read; an empty list means read and empty, so leaves are not queried
     * again.
     */
    private List<IDNumberTreeNode> children;
    /**
     * Backs getProperty; a key mapped to null records a property already read as absent.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public IDNumberTreeNode(Long id, String number, String longNumber, int level, int dSeq, IDNumberTreeNode parent,
            StorageTypeEnum storageType, boolean isLeaf, String currency, Long dimId, String name) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.level = level;
        this.dSeq = dSeq;
        this.parent = parent;
        // A parent passed here, null included, is final: the store is only consulted if setSource
        // is called later.
        this.parentLoaded = true;
        if (parent != null) {
            this.parentId = parent.getId();
        }
        this.storageType = storageType;
        this.leaf = isLeaf;
        this.currency = currency;
        this.dimId = dimId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    public int getdSeq() {
        return dSeq;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getCurrency() {
        return currency;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        // Looked up by dimension id on first call. An id of 0 or less gives null, and a null
        // lookup result is queried again on the next call.
        if (dimNumber == null && dimId != null && dimId > 0) {
            dimNumber = MemberReader.getDimensionNumById(dimId);
        }
        return dimNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getCopyfromId() {
        return copyfromId;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public boolean isShare() {
        return storageType == StorageTypeEnum.SHARE;
    }

    /** The member a share node was copied from; any other node is its own base. */
    public IDNumberTreeNode getBaseTreeNode() {
        // Falls back to this node when the copy source is unset or no longer found, so callers
        // always get a usable node.
        if (isShare() && copyfromId != null && copyfromId != 0L && entityName != null) {
            IDNumberTreeNode base = MemberReader.findMemberById(modelId, entityName, copyfromId);
            if (base != IDNumberTreeNode.NotFoundTreeNode) {
                return base;
            }
        }
        return this;
    }

    /** The share nodes copied from this member. */
    public List<IDNumberTreeNode> getShareNodes() {
        // Not cached, unlike children: each call reads the current share rows.
        if (entityName == null || id == null || id < 0) {
            return new ArrayList<>(0);
        }
        return MemberReader.findShareNodes(modelId, entityName, id);
    }

    public IDNumberTreeNode getParent() {
        // The flag is set before the query, so a parent that can't be found leaves parent null and
        // is not looked up again.
        if (!parentLoaded) {
            parentLoaded = true;
            if (parentId != null && parentId != 0L && entityName != null) {
                IDNumberTreeNode p = MemberReader.findMemberById(modelId, entityName, parentId);
                parent = p == IDNumberTreeNode.NotFoundTreeNode ? null : p;
            }
        }
        return parent;
    }

    public List<IDNumberTreeNode> getChildren() {
        if (children == null) {
            // A node without entity or with a negative id caches an empty list instead of
            // querying.
            if (entityName == null || id == null || id < 0) {
                children = new ArrayList<>(0);
            } else {
                children = MemberReader.findChildren(modelId, entityName, this);
            }
        }
        return children;
    }

    /** All members below this one, depth first. */
    public List<IDNumberTreeNode> getAllChildren() {
        List<IDNumberTreeNode> result = new ArrayList<>();
        collectNodes(this, result, Integer.MAX_VALUE);
        return result;
    }

    /** The members at most {@code depth} levels below this one. */
    public List<IDNumberTreeNode> getAllChildren(int depth) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        collectNodes(this, result, depth);
        return result;
    }

    private static void collectNodes(IDNumberTreeNode node, List<IDNumberTreeNode> result, int depth) {
        // Example: depth 2 from a root adds each child followed by that child's own children;
        // depth 0 or less adds nothing.
        if (depth <= 0) {
            return;
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            result.add(child);
            collectNodes(child, result, depth - 1);
        }
    }

    /**
     * The number a formula uses for this organisation: its "parent_son" number when it hangs under a
     * parent (so a share member is told apart from its base), else its own number.
     */
    public String getVirtualEntity() {
        return getParent_SonNumber();
    }

    /** The text searches match against: number and name. */
    public String getSearchTxt() {
        return number + " " + name;
    }

    public List<Long> getChildrenIds() {
        List<Long> ids = new ArrayList<>();
        for (IDNumberTreeNode child : getChildren()) {
            ids.add(child.getId());
        }
        return ids;
    }

    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>();
        collectChildren(this, ids);
        return ids;
    }

    private static void collectChildren(IDNumberTreeNode node, Set<Long> ids) {
        for (IDNumberTreeNode child : node.getChildren()) {
            // A member already collected is not expanded again, which also ends the recursion if
            // parent links form a loop.
            if (ids.add(child.getId())) {
                collectChildren(child, ids);
            }
        }
    }

    /** "parentNumber_number", or the number alone for a root. */
    public String getParent_SonNumber() {
        IDNumberTreeNode p = getParent();
        // Example: number A under a parent numbered ORG01 gives ORG01_A; this may trigger the
        // parent's lazy load.
        return p == null ? number : p.getNumber() + "_" + number;
    }

    /** Any other field of the member (e.g. "cslscheme.id", "datatype"), read from the store when first asked. */
    public Object getProperty(String property) {
        // Uses containsKey rather than a null check, so a property read as null is cached too.
        if (!properties.containsKey(property)) {
            Object value = null;
            // NotFoundTreeNode and unsaved nodes (id 0 or less) get null without a query.
            if (entityName != null && id != null && id > 0) {
                value = MemberReader.readMemberProperty(entityName, id, property);
            }
            properties.put(property, value);
        }
        return properties.get(property);
    }

    void setProperty(String property, Object value) {
        properties.put(property, value);
    }

    void setSource(Long modelId, String entityName, Long parentId, Long copyfromId, String aggOprt, String dimNumber) {
        this.modelId = modelId;
        this.entityName = entityName;
        this.parentId = parentId;
        // Drops any parent set by the constructor so the next getParent resolves parentId within
        // the entity.
        this.parentLoaded = false;
        this.parent = null;
        this.copyfromId = copyfromId;
        this.aggOprt = aggOprt;
        this.dimNumber = dimNumber;
    }

    Long getParentId() {
        return parentId;
    }

    /**
     * Used by whole-tree loads. It also appends this node to the parent's child list, creating it
     * if unset, so the parent's getChildren returns the linked list without a query.
     */
    void linkParent(IDNumberTreeNode p) {
        this.parent = p;
        this.parentLoaded = true;
        if (p != null) {
            if (p.children == null) {
                p.children = new ArrayList<>();
            }
            p.children.add(this);
        }
    }

    /**
     * Unlike linkParent, leaves the parent's child list alone, because findChildren calls it while
     * building that very list.
     */
    void setSourceParent(IDNumberTreeNode p) {
        this.parent = p;
        this.parentLoaded = true;
    }

    void markChildrenLoaded() {
        // Only creates the list when absent, so children already added by linkParent are kept
        // whatever the load order.
        if (children == null) {
            children = new ArrayList<>();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IDNumberTreeNode)) {
            return false;
        }
        IDNumberTreeNode other = (IDNumberTreeNode) o;
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(number, other.number)
                && java.util.Objects.equals(entityName, other.entityName);
    }

    @Override
    public int hashCode() {
        // Uses id and number, a subset of what equals compares, so equal nodes hash alike.
        return java.util.Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number + "(" + id + ")";
    }
}
