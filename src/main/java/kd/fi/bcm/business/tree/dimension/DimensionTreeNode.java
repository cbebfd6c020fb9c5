/*
 * Holds one dimension member with the data shown for it, plus the edit flags the share editor sets
 * on it. Tree links, id and name come from the base node class. The two static helpers work on
 * those nodes from outside: getStorage maps a storage type code to the label shown beside a
 * member, and deleteChild detaches a member from the tree under a given root and reports it in the
 * caller's removed set.
 */
package kd.fi.bcm.business.tree.dimension;


import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * Node of a dimension member tree as the share editor keeps it: besides the member data it
 * carries the flags for members added in the editor (to be saved, parent turned non-leaf).
 */
public class DimensionTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private String storagetype;

    private String copyfrom;

    private String share;

    private int dseq;

    private int level;

    /**
     * This is a stored count given at construction. It does not follow the live child list, so
     * deleteChild leaves it unchanged.
     */
    private int childCount;

    private boolean isleaf;

    private boolean ischanged;

    private boolean neadsave;

    private String longnumber;

    /**
     * Every member field keeps its default here: null strings, zero numbers and false flags.
     */
    public DimensionTreeNode(String id, String name) {
        super(id, name);
    }

    /**
     * Only this constructor sets dseq, level, childCount and longnumber, since those fields have
     * no setters.
     */
    public DimensionTreeNode(String id, String name, String number, String storagetype, String copyfrom, String share,
            int dseq, int level, int childCount, boolean isleaf, boolean ischanged, boolean neadsave,
            String longnumber) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        this.copyfrom = copyfrom;
        this.share = share;
        this.dseq = dseq;
        this.level = level;
        this.childCount = childCount;
        this.isleaf = isleaf;
        this.ischanged = ischanged;
        this.neadsave = neadsave;
        this.longnumber = longnumber;
    }

    /**
     * Text shown after a member's name for its storage type "1" to "4" (label, stored, shared,
     * not shared); null for any other code.
     */
    public static String getStorage(String storagetype) {
        // A switch on a null String throws NullPointerException, so null is answered before the
        // switch.
        if (storagetype == null) {
            return null;
        }
        switch (storagetype) {
            case "1":
                // Each label is loaded by resource key, so the text follows the user's language;
                // the literal is the default text.
                return ResManager.loadKDString("（标签）", "DimensionTreeNode_0", "fi-bcm-business");
            case "2":
                return ResManager.loadKDString("（存储）", "DimensionTreeNode_1", "fi-bcm-business");
            case "3":
                return ResManager.loadKDString("（共享）", "DimensionTreeNode_2", "fi-bcm-business");
            case "4":
                return ResManager.loadKDString("（不共享）", "DimensionTreeNode_3", "fi-bcm-business");
            // Any other code, such as "0", "5" or "", gets no label.
            default:
                return null;
        }
    }

    /**
     * Removes the node from its parent in the tree under root and records the removed node in
     * removed; returns root.
     */
    public static DimensionTreeNode deleteChild(DimensionTreeNode node, DimensionTreeNode root,
            Set<DimensionTreeNode> removed) {
        if (node == null || root == null) {
            return root;
        }
        // The node is looked up by id in root's own tree, so a different instance with the same id
        // still detaches the tree's node. When the lookup finds no DimensionTreeNode, the given
        // node is used.
        ITreeNode<Object> found = root.getTreeNode(node.getId(), Integer.MAX_VALUE);
        DimensionTreeNode target = found instanceof DimensionTreeNode ? (DimensionTreeNode) found : node;
        ITreeNode<Object> parent = target.getParent();
        // A node without a parent, such as root itself, is neither removed nor added to removed;
        // root comes back as it was.
        if (parent != null) {
            parent.removeChild(target);
            removed.add(target);
        }
        return root;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getCopyfrom() {
        return copyfrom;
    }

    public void setCopyfrom(String copyfrom) {
        this.copyfrom = copyfrom;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public int getDseq() {
        return dseq;
    }

    public int getLevel() {
        return level;
    }

    public int getChildCount() {
        return childCount;
    }

    public boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public boolean getIschanged() {
        return ischanged;
    }

    public void setIschanged(boolean ischanged) {
        this.ischanged = ischanged;
    }

    public boolean isNeadsave() {
        return neadsave;
    }

    public void setNeadsave(boolean neadsave) {
        this.neadsave = neadsave;
    }

    public String getLongnumber() {
        return longnumber;
    }
}
