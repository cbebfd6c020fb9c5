/*
 * Turns flat investment ratio rows into a two-level forest. Rows at level 2 become roots. All
 * other rows are grouped by a composite key and hung under the root that has the same key. Roots
 * are ordered newest year and period first, then by investee, shareholder and change type name.
 * Children are ordered by investment date, newest first.
 */
package kd.fi.bcm.formplugin.tree.invest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.tree.ITreeNode;

public class InvDynRelationRatioTreeBuilder {

	public static List<ITreeNode<DynamicObject>> bulidTreeWithOrder(DynamicObjectCollection doc) {

		List<ITreeNode<DynamicObject>> trees = new ArrayList<>(16);
		Map<String, List<InvDynRelationRatioTreeNode>> childrenMap = new HashMap<>(16);
		for (DynamicObject dyn : doc) {
			InvDynRelationRatioTreeNode node = new InvDynRelationRatioTreeNode(dyn.getString("id"), dyn);
			// Any level other than 2 makes the row a child candidate, and a candidate whose key
			// matches no root is never attached or returned.
			if (dyn.getInt("level") == 2) {
				trees.add(node);
			} else {
				childrenMap.computeIfAbsent(getKey(dyn), k -> new ArrayList<>(16)).add(node);
			}
		}

		// Null year numbers sort last, while month and day are read with getInt and compared in
		// descending order.
		trees.sort(Comparator.comparing((ITreeNode<DynamicObject> e) -> e.getData().getString("year.number"),
				Comparator.nullsLast(Comparator.reverseOrder()))
				.thenComparing(e -> e.getData().getInt("period.expmonth"), Comparator.reverseOrder())
				.thenComparing(e -> e.getData().getInt("period.expday"), Comparator.reverseOrder())
				.thenComparing(e -> e.getData().getString("investeecompanynumber"),
						Comparator.nullsLast(String::compareTo))
				.thenComparing(e -> e.getData().getString("shareholdernumber"), Comparator.nullsLast(String::compareTo))
				.thenComparing(e -> e.getData().getString("invchangetypename"), Comparator.nullsLast(String::compareTo)));

		for (ITreeNode<DynamicObject> tree : trees) {
			List<InvDynRelationRatioTreeNode> children = childrenMap.get(getKey(tree.getData()));
			if (CollectionUtils.isEmpty(children)) {
				continue;
			}
			children.sort(Comparator.comparing(e -> e.getData().getDate("investdate"),
					Comparator.nullsLast(Comparator.reverseOrder())));
			for (InvDynRelationRatioTreeNode child : children) {
				child.setParent(tree);
				tree.addChild(child);
			}
		}

		return trees;
	}

	/**
	 * Rows are matched by year id, period id, investee number, shareholder number and change type
	 * id, so year 10, period 20, "C01", "S01" and type 5 give "10_20_C01_S01_5".
	 */
	private static String getKey(DynamicObject dyn) {
		return String.format("%s_%s_%s_%s_%s", dyn.getLong("year"), dyn.getLong("period"),
				dyn.getString("investeecompanynumber"), dyn.getString("shareholdernumber"),
				dyn.getLong("invchangetype.id"));
	}

}
