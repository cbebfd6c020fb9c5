/*
 * Builds a ChangeTypeTreeNode hierarchy from flat member rows by bucketing them under their parent
 * id, taking the first row with parent "0" as root and recursing depth-first from it; each node is
 * opened and named "number name", with its child count in parentheses when it has children.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ChangeTypeTreeBuilder {

	public static ChangeTypeTreeNode getChangeTypeTreeNode(DynamicObjectCollection rootNodeList) {
	   return getChangeTypeTreeRoot(rootNodeList);
	}


	private static ChangeTypeTreeNode getChangeTypeTreeRoot(DynamicObjectCollection rootNodeList) {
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
			// Only the first parent-"0" row counts; other such rows and rows with an unknown
			// parent stay out of the tree, and no rows means a null result.
			if (nodeMap.get("0")!=null) {
				rootNode = nodeMap.get("0").get(0);
			}
			if (rootNode==null) {
				return null;
			}
		return createNode(rootNode, null, nodeMap);
	}

	private static ChangeTypeTreeNode createNode(DynamicObject map, ChangeTypeTreeNode parentNode, Map<String, List<DynamicObject>> nodeMap) {
		String id = map.getString("id");
		String name = map.getString("name");
		String number = map.getString("number");
		String storageType = map.getString("storagetype");
		ChangeTypeTreeNode curNode = new ChangeTypeTreeNode(id, name, number, storageType);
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
			// Children are attached before this line, so the count is final: number 02 with 4
			// children becomes "02 name(4)".
			curNode.setName(formatName+"(" + curNode.getChildsize() + ")");
		}else{
			curNode.setName(formatName);
		}
		return curNode;
	}

	
	
}
