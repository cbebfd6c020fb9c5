/*
 * Finds dimension members that match a JSON search request and rebuilds a tree entry grid so that
 * the current match is shown and selected. The constructor gets the member tree from a shared
 * cache, or builds it there. It then walks the tree in pre-order and collects the long numbers of
 * matching nodes, with exact matches before partial ones. setSearchAtFindListIndex must move the
 * current position to a valid match before doSearch runs. doSearch fills the grid rows along the
 * path to that match and returns the row to focus, and expandSearchedMemberRow then expands and
 * selects that row.
 */
package kd.fi.bcm.formplugin.dimension.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class DimensionMemberSearch {

	/**
	 * Position of the current match in findList; -1 means no match has been chosen yet, which
	 * reSetFindListIndex restores.
	 */
	private int searchAtFindListIndex = -1;

	/**
	 * Long numbers of the matching nodes in pre-order, exact matches first, without duplicates.
	 */
	private List<String> findList = new ArrayList<>(10);

	private DimensionTree<String, DimensionNode> tree;

	/**
	 * The cache key comes from the first member, so the array must not be empty; the lambda builds
	 * the tree only when the key is absent, so entryFields affects only the first build for a key.
	 */
	public DimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText, String formId) {
		String key = getKeyOfTree(dimensionMembers[0], formId);
		tree = GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> buildTree(dimensionMembers, entryFields));
		findIndexListDeep(tree, searchText);
	}

	/**
	 * Example: formId "f", model 1, dimension 2 and no cslscheme property give "f_1_2_", while
	 * cslscheme 5 gives "f_1_2_5"; a cslscheme of 0 also leaves the suffix empty.
	 */
	private String getKeyOfTree(DynamicObject dimensionMember, String formId) {
		long modelId = dimensionMember.getLong("model");
		long dimId = dimensionMember.getLong("dimension");
		long cslId = 0L;
		if (dimensionMember.getDynamicObjectType().getProperties().stream().anyMatch(x -> x.getName().equals("cslscheme"))) {
			cslId = dimensionMember.getLong("cslscheme");
		}
		return formId + "_" + modelId + "_" + dimId + "_" + (cslId == 0L ? "" : cslId);
	}

	//根据每个tree搜索的结果，获取对应的数据索引等
	public int doSearch(AbstractFormDataModel pageDataModel, List<String> entryFields, String entryName) {
		// The order of showList is the order of the grid rows.
		List<DimensionTree<String, DimensionNode>> showList = new LinkedList<>();
		Map<String, Integer> focusId = new HashMap<>(16);
		//当前定位到findList中的第searchAtFindListIndex个
		searchByLongNumberAndExpandToList(tree, showList, findList.get(searchAtFindListIndex), focusId);
		fillPageEntries(pageDataModel, showList, entryFields, entryName);
		// Returns -1 when the tree walk never reached the target long number.
		return focusId.get("focus") != null ? focusId.get("focus") : -1;
	}

	private DimensionTree<String, DimensionNode> buildTree(DynamicObject[] dimensionMembers, List<String> entryFields) {
		DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dimensionMembers);
		// Long numbers are recomputed on the tree only when the grid shows the longnumber field.
		if (entryFields.contains("longnumber")) {
			DimensionNode.updateLongNumber(tree);
		}
		return tree;
	}

	/**
	 * 前序遍历树，收集匹配节点的长编码，完全匹配在前，模糊匹配在后
	 */
	private List<String> findIndexListDeep(DimensionTree<String, DimensionNode> dimensionTreeRoot, String searchText) {
		List<String> fullMatch = new ArrayList<>(10);
		List<String> fuzzyMatch = new ArrayList<>(10);
		// The root is tested here because preOrderTravel visits only children.
		addThisOneOrNot(dimensionTreeRoot, searchText, fullMatch, fuzzyMatch);
		//模拟树的前序遍历，分开完全匹配与模糊匹配两个集合，后续合并到一起
		preOrderTravel(dimensionTreeRoot, searchText, fullMatch, fuzzyMatch);
		// The LinkedHashSet keeps the first position of each long number, so a node that is both
		// an exact and a partial match stays among the exact ones.
		Set<String> merged = new LinkedHashSet<>(fullMatch);
		merged.addAll(fuzzyMatch);
		findList.addAll(merged);
		return findList;
	}

	private void preOrderTravel(DimensionTree<String, DimensionNode> tempTreeNode, String searchText, List<String> fullMatch, List<String> fuzzyMatch) {
		for (DimensionTree<String, DimensionNode> child : tempTreeNode.getChildren()) {
			addThisOneOrNot(child, searchText, fullMatch, fuzzyMatch);
			preOrderTravel(child, searchText, fullMatch, fuzzyMatch);
		}
	}

	/**
	 * 决策是否将此节点添加到集合中
	 */
	private void addThisOneOrNot(DimensionTree<String, DimensionNode> tempTreeNode, String searchText, List<String> fullMatch, List<String> fuzzyMatch) {
		DynamicObject dyn = tempTreeNode.getData().getDyn();
		String name = dyn.getString("name").toLowerCase(Locale.ENGLISH);
		String number = dyn.getString("number").toLowerCase(Locale.ENGLISH);
		// Expected shape: {"searchFields":[{"fieldName":["number"],"value":["ab"]}]}; the
		// lower-case key spellings are accepted as fallbacks.
		JSONObject searchContentJson = JSONObject.parseObject(searchText);
		JSONArray fields = searchContentJson.getJSONArray("searchFields");
		if (fields == null) {
			fields = searchContentJson.getJSONArray("searchfields");
		}
		for (Object searchJson : fields) {
			JSONObject searchJsonObj = (JSONObject) searchJson;
			JSONArray fieldName = searchJsonObj.getJSONArray("fieldName");
			if (fieldName == null) {
				fieldName = searchJsonObj.getJSONArray("fieldname");
			}
			String longNumber = tempTreeNode.getData().getLongNumber();
			JSONArray values = searchJsonObj.getJSONArray("value");
			for (Object value : values) {
				// The search value is lower-cased and trimmed, but name and number are only
				// lower-cased.
				String valueStr = ((String) value).toLowerCase(Locale.ENGLISH).trim();
				// With more than one field name, both name and number are tested whatever the
				// names are; with one, only "number" or "name" match anything. Example: value "10"
				// against number "1001" is not equal but is contained, so it is a partial match.
				if (fieldName.size() > 1) {
					if (name.equalsIgnoreCase(valueStr) || number.equalsIgnoreCase(valueStr)) {
						// A node can be added more than once if several values match it; the
						// repeats are dropped when the lists are merged.
						fullMatch.add(longNumber);
					} else if (name.contains(valueStr) || number.contains(valueStr)) {
						fuzzyMatch.add(longNumber);
					}
				} else {
					if ("number".equals(fieldName.getString(0))) {
						if (number.equalsIgnoreCase(valueStr)) {
							fullMatch.add(longNumber);
						} else if (number.contains(valueStr)) {
							fuzzyMatch.add(longNumber);
						}
					} else if ("name".equals(fieldName.getString(0))) {
						if (name.equalsIgnoreCase(valueStr)) {
							fullMatch.add(longNumber);
						} else if (name.contains(valueStr)) {
							fuzzyMatch.add(longNumber);
						}
					}
				}
			}
		}
	}

	/**
	 * 根据长编码搜索获取树的数据的展示列表
	 */
	private void searchByLongNumberAndExpandToList(DimensionTree<String, DimensionNode> root, List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
		// The root is always shown; if it is the target, its children are not added, so it stays
		// collapsed.
		showList.add(root);
		if (findAtCurrentLevel(root, showList, longNumber, focusId)) {
			return;
		}
		// The focus is computed before the children are appended, so it equals the child's final
		// row. Example: showList size 3 and the target as third child gives focus 5, and the
		// children take rows 3 to 5.
		if (findAtNextLevel(root, showList, longNumber, focusId)) {
			showList.addAll(root.getChildren());
		} else {
			// Children on the path to the target are expanded by recursion; the others are added
			// as single collapsed rows.
			for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
				// The prefix test ends at a level separator "!", so a sibling whose long number merely
				// begins with the same characters is not expanded.
				if ((longNumber + "!").startsWith(child.getData().getLongNumber() + "!")) {
					searchByLongNumberAndExpandToList(child, showList, longNumber, focusId);
				} else {
					showList.add(child);
				}
			}
		}
	}

	private boolean findAtCurrentLevel(DimensionTree<String, DimensionNode> root, List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
		// Long numbers are compared without regard to case.
		if (longNumber.equalsIgnoreCase(root.getData().getLongNumber())) {
			focusId.put("focus", showList.size() - 1);
			return true;
		} else {
			return false;
		}
	}

	private boolean findAtNextLevel(DimensionTree<String, DimensionNode> root, List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
		int offsetFocus = 0;
		for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
			if (longNumber.equalsIgnoreCase(child.getData().getLongNumber())) {
				focusId.put("focus", showList.size() + offsetFocus);
				return true;
			}
			offsetFocus++;
		}
		return false;
	}

	/**
	 * 清空并重新创建单据体行
	 */
	private void readyTreeEntriesRows(AbstractFormDataModel formPageModel, String entryName, int size) {
		formPageModel.getDataEntity(true);
		formPageModel.deleteEntryData(entryName);
		formPageModel.beginInit();
		// One row is created for each shown node, so row i is later filled from showList item i.
		formPageModel.batchCreateNewEntryRow(entryName, size);
		formPageModel.endInit();
	}

	private void fillPageEntries(AbstractFormDataModel dataModel, List<DimensionTree<String, DimensionNode>> treeList, List<String> entryFields, String entryName) {
		readyTreeEntriesRows(dataModel, entryName, treeList.size());
		// The property set comes from the first node; showList always holds the root, so the list
		// is not empty.
		DynamicObjectType type = treeList.get(0).getData().getDyn().getDynamicObjectType();
		DataEntityPropertyCollection properties = type.getProperties();
		int rowInx = 0;
		for (DimensionTree<String, DimensionNode> treeNode : treeList) {
			DynamicObject rowObj = dataModel.getEntryRowEntity(entryName, rowInx);
			//拷贝数据
			TreeEntryNewUtil.copyDynValue(entryFields, properties, treeNode.getData(), rowObj);
			rowInx++;
		}
	}

	/**
	 * 展开指定单据体中的指定行
	 */
	public void expandSearchedMemberRow(AbstractFormPlugin formPlugin, IDataModel dataModel, String entryName, int searchRowIdx) {
		// The grid is refreshed from the model before TreeEntryEntityUtil.focus supplies the ids
		// to expand for the row.
		formPlugin.getView().updateView(entryName);
		int[] needExpandIds = TreeEntryEntityUtil.focus(dataModel, searchRowIdx);
		TreeEntryGrid treeEntry = formPlugin.getControl(entryName);
		// Collapsing from row 0 first leaves only the path to the match expanded.
		treeEntry.collapse(0);
		treeEntry.expandOne(needExpandIds);
		treeEntry.selectRows(searchRowIdx);
		treeEntry.entryRowClick(searchRowIdx);
	}

	/**
	 * 1代表向前，-1代表向后搜索
	 */
	public String setSearchAtFindListIndex(int type) {
		// Returns null after a successful move, otherwise a localized message. Example: with 3
		// matches at position 2, type 1 gives 3, so the position stays the same; at position 0,
		// type -1 gives -1, which is clamped to 0.
		if (findList.size() < 1) {
			return ResManager.loadKDString("未找到匹配项。", "DimensionMemberSearch_0", "fi-bcm-formplugin", new Object[0]);
		} else {
			int result = searchAtFindListIndex + type;
			if (result >= findList.size()) {
				return ResManager.loadKDString("已无其他匹配项。", "DimensionMemberSearch_1", "fi-bcm-formplugin", new Object[0]);
			} else if (result < 0) {
				result = 0;
				searchAtFindListIndex = result;
				return ResManager.loadKDString("已无其他匹配项。", "DimensionMemberSearch_1", "fi-bcm-formplugin", new Object[0]);
			} else {
				searchAtFindListIndex = result;
				return null;
			}
		}
	}

	//重置当前匹配项索引
	public void reSetFindListIndex() {
		searchAtFindListIndex = -1;
	}
}
