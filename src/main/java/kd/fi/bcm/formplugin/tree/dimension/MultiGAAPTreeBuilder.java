/*
 * Builds a tree of MultiGAAPTreeNode from a flat collection of rows, where each row carries its
 * own id and its parent's id in "parent". The rows are first grouped by parent id. The first row
 * whose parent is "0" is then expanded depth-first, and each call attaches the rows listed under
 * its own id as children. A node with children is named "number name(childcount)" and a leaf is
 * named "number name".
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MultiGAAPTreeBuilder {
    public MultiGAAPTreeBuilder() {
    }

    public static MultiGAAPTreeNode getMultiGAAPTreeNode(DynamicObjectCollection rootNodeList) {
        return MultiGAAPTreeBuilder.getMultiGAAPTreeRoot(rootNodeList);
    }

    private static MultiGAAPTreeNode getMultiGAAPTreeRoot(DynamicObjectCollection rootNodeList) {
        Map<String, List<DynamicObject>> nodeMap = new HashMap();

        DynamicObject node;
        List list;
        // The loop's update clause adds the row to its parent's list after the body has made sure
        // that list exists, so each list keeps the collection's order.
        for(Iterator nodeIterator = rootNodeList.iterator(); nodeIterator.hasNext(); list.add(node)) {
            node = (DynamicObject)nodeIterator.next();
            String parentId = node.getString("parent");
            list = (List)nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList();
                nodeMap.put(parentId, list);
            }
        }

        DynamicObject rootNode = null;
        // Only the first row with parent "0" becomes the root and any other such rows are ignored;
        // with none, the method returns null.
        if (nodeMap.get("0") != null) {
            rootNode = (DynamicObject)((List)nodeMap.get("0")).get(0);
        }

        if (rootNode == null) {
            return null;
        } else {
            return createNode(rootNode, (MultiGAAPTreeNode)null, nodeMap);
        }
    }

    /**
     * Only rows whose parent chain reaches the root are turned into nodes, and rows under any
     * other parent id are left out of the tree.
     */
    private static MultiGAAPTreeNode createNode(DynamicObject map, MultiGAAPTreeNode parentNode, Map<String, List<DynamicObject>> nodeMap) {
        String id = map.getString("id");
        String name = map.getString("name");
        String number = map.getString("number");
        String storageType=  map.getString("storagetype");
        MultiGAAPTreeNode curNode = new MultiGAAPTreeNode(id, name, number, storageType);
        List<DynamicObject> list = (List)nodeMap.get(id);
        curNode.SetIsOpened(true);
        String formatName = number + " " + name;
        if (parentNode != null) {
            curNode.setParent(parentNode);
            parentNode.addChild(curNode);
        }

        if (list != null) {
            Iterator childIterator = list.iterator();

            while(childIterator.hasNext()) {
                DynamicObject dnm = (DynamicObject)childIterator.next();
                createNode(dnm, curNode, nodeMap);
            }

            // The count is read after all children are attached, so number "A1", name "Cash" and
            // two child rows give "A1 Cash(2)".
            curNode.setName(formatName + "(" + curNode.getChildsize() + ")");
        } else {
            curNode.setName(formatName);
        }
        return curNode;
    }
}
