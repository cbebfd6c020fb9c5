/*
 * A tree menu node that keeps its own id, parent id and text, plus a level, a sequence number, a
 * hidden flag and a map of custom parameters. Children are kept in a list that the addChild
 * methods create on first use. sort orders every level of the subtree by seq. getTreeNode and
 * getNodeLevel search depth-first for an id, ignoring case.
 */
package kd.fi.bcm.formplugin.tree;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeMenuNode;

public class AbstractTreeMenuNode extends TreeMenuNode implements Comparable<AbstractTreeMenuNode>, Serializable {

	private static final long serialVersionUID = -8458091176049949893L;

	private String id;

	private String parentId;

	private String name;

	private int level;
	
	protected int seq;

	/**
	 * Nodes start hidden until setHidden(false) is called.
	 */
	protected boolean hidden = true;

	private List<TreeMenuNode> children;
	
	protected Map<String, Object> customParam;

	public AbstractTreeMenuNode(String id, String parentid, String text) {
		super(parentid, id, text);
		this.id = id;
		this.parentId = parentid;
		this.name = text;
		this.level = 0;
		customParam = new HashMap<>();
	}
	
	public void addCustomParam(String key, Object value) {
	    customParam.put(key, value);
	}
	
	public Object getCustomParam(String key) {
	    return customParam.get(key);
	}

	public String get_Id() {
		return id;
	}

	public String get_Parentid() {
		return parentId;
	}

	public String get_Text() {
		return name;
	}

	/**
	 * Leaves id and customParam null, so addCustomParam needs setCustomParam first, and
	 * getTreeNode and getNodeLevel read id.
	 */
	protected AbstractTreeMenuNode() {

	}

	public void setName(String text) {
		name = text;
	}

	public List<TreeMenuNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeMenuNode> children) {
		this.children = children;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}

	/**
	 * Sorts each child's subtree first, then orders this level by seq ascending. Collections.sort
	 * is stable, so children with equal seq keep their insertion order. Every child must be an
	 * AbstractTreeMenuNode, or the cast throws ClassCastException.
	 */
	public void sort() {
		if (null == children || children.isEmpty()) {
			return;
		}
		List<AbstractTreeMenuNode> _children = Lists.newArrayList();
		children.forEach(c -> {
		    AbstractTreeMenuNode temp = (AbstractTreeMenuNode) c;
			temp.sort();
			_children.add(temp);
		});
		Collections.sort(_children);
		// Refills the same list object rather than replacing it, so anyone holding the list from
		// getChildren sees the new order.
		children.clear();
		children.addAll(_children);
	}

    @Override
	public int compareTo(AbstractTreeMenuNode o) {
		return Integer.compare(this.seq, o.seq);
	}
    
    public TreeMenuNode addChild(TreeMenuNode node) {
        if (this.getChildren() == null) {
            this.setChildren(new ArrayList<>());
        }
        if (node != null) {
            this.getChildren().add(node);
        }
        return this;
    }
    
    public TreeMenuNode addChild(int i, TreeMenuNode node) {
        if (this.children == null) {
            this.setChildren(new ArrayList<>());
        }
        if (node != null) {
            // An index at or past the end appends: with three children, i = 5 adds the node at
            // position 3.
            if (i < this.children.size()) {
                this.children.add(i, node);
            } else {
                this.children.add(node);
            }
        }
        return this;
    }
    
    public TreeMenuNode addChildren(List<TreeMenuNode> nodes) {
        if (this.getChildren() == null) {
            this.setChildren(new ArrayList<>());
        }
        if (nodes != null) {
            this.getChildren().addAll(nodes);
        }
        return this;
    }
    
    @Override
    public TreeMenuNode getTreeNode(String id, int maxLevel) {
        // Ids are compared ignoring case, and this node is checked before any child.
        if (this.id.equalsIgnoreCase(id)) {
            return this;
        }
        // maxLevel counts the depth that remains: 0 checks only this node and 1 also checks direct
        // children. The first match in depth-first order is returned.
        if (maxLevel > 0 && this.getChildren() != null) {
            for (TreeMenuNode child : this.getChildren()) {
                TreeMenuNode node = child.getTreeNode(id, maxLevel - 1);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }
    
    @Override
    public int getNodeLevel(String id, int startLevel) {
        // There is no depth limit: the result is startLevel plus the depth of the match, so a
        // grandchild of a root called with 0 gives 2, and an absent id gives -1.
        if (this.id.equalsIgnoreCase(id)) {
            return startLevel;
        }
        if (this.getChildren() != null) {
            for (TreeMenuNode child : this.getChildren()) {
                int currLevel = child.getNodeLevel(id, startLevel + 1);
                if (currLevel != -1) {
                    return currLevel;
                }
            }
        }
        return -1;
    }

}
