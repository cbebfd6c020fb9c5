/*
 * Turns flat account member rows into an AccountTreeNode hierarchy: rows are grouped by parent id,
 * the first row whose parent is "0" becomes the root, and createNode recurses depth-first from it,
 * marking each node opened and naming it "number name", with the child count appended for nodes
 * that have children.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AccountTreeBuilder {
	
	public static AccountTreeNode getAccountTreeNode(DynamicObjectCollection rootNodeList) {
	   return getAccountTreeRoot(rootNodeList);
	}


	private static AccountTreeNode getAccountTreeRoot(DynamicObjectCollection rootNodeList) {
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
			// Further rows with parent "0", and rows whose parent id matches no row, are never
			// reached; an empty collection yields null.
			if (nodeMap.get("0")!=null) {
				rootNode = nodeMap.get("0").get(0);
			}
			if (rootNode==null) {
				return null;
			}
		return createNode(rootNode, null, nodeMap);
	}

	private static AccountTreeNode createNode(DynamicObject map, AccountTreeNode parentNode, Map<String, List<DynamicObject>> nodeMap) {
		String id = map.getString("id");
		String name = map.getString("name");
		String number = map.getString("number");
		String storageType = map.getString("storagetype");
		String accounttype = map.getString("accounttype");
		AccountTreeNode curNode = new AccountTreeNode(id, name, number, storageType, accounttype);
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
			// Read after the loop, once every child went through addChild: number 1001, name Cash
			// and 3 children give "1001 Cash(3)", while a leaf stays "1001 Cash".
			curNode.setName(formatName+"(" + curNode.getChildsize() + ")");
		}else{
			curNode.setName(formatName);
		}
		return curNode;
	}

	
	
}
