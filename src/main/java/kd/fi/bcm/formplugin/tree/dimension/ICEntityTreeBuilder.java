/*
 * Builds an ICEntityTreeNode hierarchy from flat member rows and, unlike the other dimension
 * builders, keeps rows whose parent is missing from the list by hanging them under the root. Every
 * node it builds is opened and renamed to its name followed by its number in full-width
 * parentheses, with no child count.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ICEntityTreeBuilder {

	public static ICEntityTreeNode getICEntityTreeNode(DynamicObjectCollection rootNodeList) {
		return getICEntityTreeRoot(rootNodeList);
	}

	private static ICEntityTreeNode getICEntityTreeRoot(DynamicObjectCollection rootNodeList) {
		Map<String, List<DynamicObject>> nodeMap = new HashMap<>();
		Set<String> membIds=new HashSet<>();
		rootNodeList.forEach(node ->{
			membIds.add(node.getString("id"));
		});
		// "0" is added so the root row, whose parent is "0", is not taken for an orphan.
		membIds.add("0");
		for (DynamicObject node : rootNodeList) {
			String parentId = node.getString("parent");
			// 父节点不在列表中的成员挂到根节点下
			if (!membIds.contains(parentId)) {
				parentId="-1";
			}
			List<DynamicObject> list = nodeMap.get(parentId);
			if (list == null) {
				list = new ArrayList<>();
				nodeMap.put(parentId, list);
			}
			list.add(node);
		}
		DynamicObject rootNode = null;
		if (nodeMap.get("0") != null) {
			rootNode = nodeMap.get("0").get(0);
		}
		
		if (rootNode == null) {
			return null;
		}
		// Orphans follow the root's own children: rows R (parent 0), A (parent R) and B (parent
		// 77, absent) make A then B children of R.
		if (nodeMap.containsKey("-1")) {
			if (nodeMap.containsKey(rootNode.getString("id"))) {
				nodeMap.get(rootNode.getString("id")).addAll(nodeMap.get("-1"));
			}else {
				nodeMap.put(rootNode.getString("id"), nodeMap.get("-1"));
			}
		}
		return createNode(rootNode, null, nodeMap);
	}

	private static ICEntityTreeNode createNode(DynamicObject map, ICEntityTreeNode parentNode,
			Map<String, List<DynamicObject>> nodeMap) {
		String id = map.getString("id");
		String name = map.getString("name");
		String number = map.getString("number");
		String storageType = map.getString("storagetype");
		ICEntityTreeNode curNode = new ICEntityTreeNode(id, name, number, storageType);
		List<DynamicObject> list = nodeMap.get(id);
		curNode.SetIsOpened(true);
		if (parentNode != null) {
			curNode.setParent(parentNode);
			parentNode.addChild(curNode);
		}
		if (list != null) {
			for (DynamicObject dnm : list) {
				createNode(dnm, curNode, nodeMap);
			}
		} 
		// Runs for leaves and parents alike: name North with number N01 becomes "North（N01）".
		curNode.setName(curNode.getName()+"（"+ curNode.getNumber()+"）");
		return curNode;
	}

}
