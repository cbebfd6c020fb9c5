/*
 * Builds TreeNode hierarchies for form trees out of query rows, and turns a JSON filter array into
 * a QFilter. getTreeList flattens rows into string maps (id, name, number, currencyName, parentid,
 * isleaf, orgcode), with a missing parent written as "0". getTree groups those maps by parentid
 * and, starting from the first map whose parent is "0", recursively builds nodes through
 * createNode, labelling each one with formatDisplayName. The two getTemplateTree overloads
 * recursively hang catalog entries under a given root id, and hang each catalog's template rows
 * beneath it. getCollection and getOrgCollectionForShare wrap QueryServiceHelper.query with fixed
 * field lists.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.annotation.SDKMark;

public class ReportListUtil {
	/**
	 * 组装树节点
	 * @param rootNodeList 需要组装的节点以及父节点
	 * @param showType 显示格式
	 * @param isAllOpen 是否展开
	 */
	public static TreeNode getTree(List<Map<String, String>> rootNodeList,String showType,boolean isAllOpen){
		// Empty input yields a bare TreeNode rather than null, so callers always get a node back.
		if(rootNodeList.isEmpty())
		{ 
			return new TreeNode();
		}
		// Keyed by parent id, with each list holding the children in input order, so sibling order
		// in the tree follows row order.
		Map<String ,List<Map<String, String>>> nodeMap = new HashMap<>();//各级子节点
		for(Map<String, String> node : rootNodeList)
		{//组装数节点Map
			String parentId = node.get("parentid");
			List<Map<String, String>> list = nodeMap.get(parentId);
			if(list == null)
			{
				list = new ArrayList<>();
				nodeMap.put(parentId, list);
			}
			list.add(node);
		}
		
		//树根结点
		Map<String, String> rootNode = null;
		// Only the first row with parent "0" becomes the root; for example, with two such rows the
		// second is never reached from the root.
		if(nodeMap.get("0") != null)
		{
			rootNode = nodeMap.get("0").get(0);
		}
		if(rootNode == null){
			return new TreeNode();
		}
		return createNode(rootNode, null, nodeMap, showType,isAllOpen);
	}
	//创建树节点
	private static TreeNode createNode(Map<String, String> map,TreeNode parentNode ,Map<String ,List<Map<String, String>>> nodeMap,String showType,boolean isOpen) {
		// Creates the node, attaches it to parentNode when one is given, then recurses depth-first
		// into the rows grouped under this id in nodeMap.
		String id = map.get("id");
		String name = map.get("name");
		String currencyName = map.get("currencyName");
		String number = map.get("number");
		String parentId = map.get("parentid");
		String formatName = formatDisplayName(showType,name,number,currencyName);
		
		TreeNode curNode = new TreeNode();
		curNode.setId(id);
		curNode.setData(map.get("number"));
		curNode.setText(formatName);
		List<Map<String, String>> list = nodeMap.get(id);
		curNode.setIsOpened(isOpen);
		// The root has no parent node, so its parentid is left unset and it is attached to
		// nothing.
		if(parentNode !=null){
			curNode.setParentid(parentId);//设置父节点ID
			parentNode.addChild(curNode);//设置父节点
		}
		if(list != null)
		{
			for(Map<String, String> dnm : list)
			{
				createNode(dnm,curNode,nodeMap,showType,isOpen);
			}
			// Appends the direct child count once the children are built; for example, a node
			// "East" with 3 children becomes "East(3)", and leaves get no suffix.
			curNode.setText(curNode.getText()+"("+curNode.getChildren().size()+")");
		}
		
		return curNode;
		
	}

	/**
	 * 返回对应格式的名称
	 * 
	 * @param showType
	 * @param name
	 * @param number
	 * @param currencyName
	 */
	private static String formatDisplayName(String showType, String name, String number,String currencyName) {
		String formatName = name;
		// A null or empty showType falls back to "2"; any value other than "2", "3" or "4" keeps
		// the plain name.
		showType = StringUtils.isEmpty(showType) ? "2" : showType;
		switch (showType) {
		case "2":// 名称+币种
			// For example, name "East" and currency "CNY" give "East CNY"; with no currency it
			// gives just "East".
			formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
			break;
		case "3":// 编码+名称
			formatName = number + " " + name ;
			break;
		case "4":// 编码+名称+币种
			// With no currency name this returns number plus name, as in case "3".
			formatName = StringUtils.isNotEmpty(currencyName) ? number+" "+ name + " " + currencyName : number + " " + name;
			break;
		default:
			break;
		}
		return formatName;
	}

	//获取树列表
	public static List<Map<String, String>> getTreeList(DynamicObjectCollection colls)
	{
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		// An empty collection returns an empty list, which getTree then turns into an empty
		// TreeNode.
		if(colls.size()!=0){
			for (int i = 0; i < colls.size(); i++) {
				DynamicObject row = colls.get(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", row.getString("id"));
				map.put("name", row.getString("name"));
				map.put("number", row.getString("number"));
				map.put("currencyName", row.getString("currency.name"));
				// The parent comes back as null (stored as "0", the root marker getTree looks
				// for), as a referenced DynamicObject (its id is used), or as a raw id value.
				Object parent = row.get("parent");
				if (parent == null) {
					map.put("parentid", "0");
				} else if(parent instanceof DynamicObject){
					map.put("parentid", row.getString("parent.id"));
				} else{
					// parent为ID时直接取值
					map.put("parentid", row.getString("parent"));
				}
				map.put("isleaf", row.getString("isleaf"));
				map.put("orgcode", row.getString("orgcode"));
				list.add(map);
			}
		}
		return list;
	}
	
	public static DynamicObjectCollection getCollection(String entityName,QFilter[] filters,String orderBys){
		// Uses the class name as the query's source key; the selected fields are fixed.
		return QueryServiceHelper.query(ReportListUtil.class.getName(), entityName, "id,name,number,parent,isleaf", filters, orderBys);
	}
	
	public static DynamicObjectCollection getOrgCollectionForShare(String entityName,String otherSelectFields, QFilter[] filters,String orderBys){
		String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
		// Extra fields are joined with a comma; for example, "a,b" makes the list end in
		// "longnumber,a,b".
		if(StringUtils.isNotEmpty(otherSelectFields)){
			selectFields = selectFields + "," + otherSelectFields;
		}
		return QueryServiceHelper.query(ReportListUtil.class.getName(), entityName, selectFields, filters, orderBys);
	}
	
	/**
	 * @description 模板目录树
	 * @param templatecatalogList
	 * @param templateColls
	 * @param templateNodeList
	 * @param rootid
	 * @param root
	 */
	public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,DynamicObjectCollection templateColls,List<TreeNode> templateNodeList,String rootid,TreeNode root)
	{
		// Each call attaches the template nodes prepared by its caller to root, then adds every
		// catalog whose parentid equals rootid and recurses with that catalog's id. Each entry
		// therefore receives its templates first and its subcatalogs after them.
		if(templateNodeList.size()!=0){
			root.setChildren(templateNodeList);
		}
		// With no catalogs, a fresh node is returned instead of root.
		if(templatecatalogList.size()==0){
			return new TreeNode();
		}
		Iterator<Map<String, String>> iter = templatecatalogList.iterator();
		String fieldId ="";
		String fieldName ="";
		String parentid = "";
		Map<String, String> map;
		while (iter.hasNext()) {
			map = iter.next();
			fieldId =map.get("id");
			fieldName=map.get("name");
			// 遍历parent 是根节点的 寻找(集合只告诉parent ID 重要)
			parentid = map.get("parentid");
			// Every catalog map needs a non-null parentid, or this comparison throws.
			if(parentid.equals(rootid)){
				if(templateColls!=null && templateColls.size()>0){
					// A fresh list is built for each matching catalog so that only templates whose
					// templatecatalog equals this catalog's id are handed to its recursive call.
					templateNodeList = new ArrayList<TreeNode>();
					Iterator<DynamicObject> templateIter = templateColls.iterator();
					while(templateIter.hasNext()){
						DynamicObject templateObject = templateIter.next();
						if(templateObject.get("templatecatalog").toString().equals(fieldId)){
							TreeNode templateNode = new TreeNode();
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());
							//版本号控制
							String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber")==null?"":String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
							templateNode.setText(templateObject.get("number").toString()+"   "+templateObject.get("name").toString()+"   "+versionnumber);
							templateNode.setData(null);
							templateNodeList.add(templateNode);
						}
					}
				}
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(map.get("number"));
				entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry);
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<>();
					root.setChildren(children);
				}
				// Here only entries that ended up with templates or subcatalogs are attached, so
				// catalogs with neither are left out.
				if (entry.getChildren() != null) {
					children.add(entry);
				}
				entry.setIsOpened(true);
			}
		}
		return root;
	}

	/**
	 * @description:模板目录树
	 */
	public static TreeNode getTemplateTree(DynamicObjectCollection templatecatalogColls,DynamicObjectCollection templateColls,List<TreeNode> templateNodeList,String rootid,TreeNode root)
	{
		// Same recursion as the list overload, but it reads catalogs directly from DynamicObjects,
		// and template nodes carry only the name, with no version and no data.
		if(templateNodeList.size()!=0){
			root.setChildren(templateNodeList);
		}
		if(templatecatalogColls.size()==0){
			return new TreeNode();
		}
		Iterator<DynamicObject> templatecatalogIter = templatecatalogColls.iterator();
		while (templatecatalogIter.hasNext()) {
			DynamicObject templatecatalog = templatecatalogIter.next();
			String fieldId = templatecatalog.getString("id");
			String fieldName = (String) templatecatalog.get("name");
			String parentid = templatecatalog.getString("parent");
			// 遍历parent 是根节点的 寻找(集合只告诉parent ID 重要)
			if(parentid.equals(rootid)){
				if(templateColls!=null && templateColls.size()>0){
					templateNodeList = new ArrayList<TreeNode>();
					Iterator<DynamicObject> templateIter = templateColls.iterator();
					while(templateIter.hasNext()){
						DynamicObject templateObject = templateIter.next();
						if(templateObject.get("templatecatalog").toString().equals(fieldId)){
							TreeNode templateNode = new TreeNode();
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());
							templateNode.setText(templateObject.get("name").toString());
							templateNodeList.add(templateNode);
						}
					}
				}
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(templatecatalog.getString("number"));
				entry = getTemplateTree(templatecatalogColls, templateColls, templateNodeList, fieldId, entry);
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<>();
					root.setChildren(children);
				}
				// Unlike the list overload, every matching catalog is attached, even one with no
				// templates or subcatalogs.
				children.add(entry);
				entry.setIsOpened(true);
			}
		}
		return root;
	}

	@SDKMark
	public static QFilter fromJsonArrayToQFilter(JSONArray jsonArray)
	{
		// Each element must be a JSONObject with property, cp and value; the first element creates
		// the filter, and each later one is passed to and() on it. A null array and an empty array
		// both return null.
		QFilter filter = null;
		if(jsonArray == null)
		{
			return null;
		}
		java.util.Iterator iter = jsonArray.iterator();
		while(iter.hasNext())
		{
			Object o = iter.next();
			if(filter == null)
			{
				filter = new QFilter(((JSONObject)o).getString("property"), ((JSONObject)o).getString("cp"),((JSONObject)o).get("value"));
			}
			else
			{
				filter.and(new QFilter(((JSONObject)o).getString("property"), ((JSONObject)o).getString("cp"),((JSONObject)o).get("value")));
			}
		}
		return filter;
	}
}
