/*
 * Assembles a DefineTreeNode hierarchy from flat rows: rows are indexed by parent id, the first
 * row whose parent is "0" is the root, and createNode walks down depth-first, opening each node
 * and naming it "number name" plus a child count when children exist.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DefineTreeBuilder {

	public static DefineTreeNode getDefineTreeNode(DynamicObjectCollection rootNodeList) {
	   return getDefineTreeRoot(rootNodeList);
	}


	private static DefineTreeNode getDefineTreeRoot(DynamicObjectCollection rootNodeList) {
		Map<String, List<DynamicObject>> nodeMap = new HashMap<>();
		for (DynamicObject node : rootNodeList) {
			String parentId = node.getString("parent");
			List<DynamicObject> list = nodeMap.get(parentId);
			if (list == null) {
				list = new ArrayList<>();
				nodeMap.put(parentId, list);
			}
			list.add(node);
		}
		DynamicObject rootNode = null;
			// Rows beyond the first with parent "0", and rows whose parent is not in the list, are
			// left out; an empty input returns null.
			if (nodeMap.get("0")!=null) {
				rootNode = nodeMap.get("0").get(0);
			}
			if (rootNode==null) {
				return null;
			}
		return createNode(rootNode, null, nodeMap);
	}

	private static DefineTreeNode createNode(DynamicObject map, DefineTreeNode parentNode, Map<String, List<DynamicObject>> nodeMap) {
		String id = map.getString("id");
		String name = map.getString("name");
		String number = map.getString("number");
		String storageType = map.getString("storagetype");
		DefineTreeNode curNode = new DefineTreeNode(id, name, number, storageType);
		List<DynamicObject> list = nodeMap.get(id);
		curNode.SetIsOpened(true);
		String formatName = number + " " + name;
		if (parentNode != null) {
			curNode.setParent(parentNode);
			parentNode.addChild(curNode);
		}
		if (list != null) {
			for (DynamicObject dnm : list) {
				createNode(dnm, curNode, nodeMap);
				
			}
			// The count is taken after all children were added, e.g. number D1 with 2 children
			// gives "D1 name(2)"; leaves get no count.
			curNode.setName(formatName+"(" + curNode.getChildsize() + ")");
		}else{
			curNode.setName(formatName);
		}
		return curNode;
	}

	
	
}
