package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * Builds and restores the left trees of the report list for the entity, template and cycle table
 * tabs, keeping each tab's tree and selection in the page cache.
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
		IRefreshList,MainPage{
	
	
	
	/**
	 * 创建树节点列表
	 */
	private DynamicObjectCollection getTreeListORM(String currentTab,Long modelid) {
		DynamicObjectCollection doc = null;
		if("tabpageap_template".equals(currentTab) ){
			if(ConfigServiceHelper.getBoolParam(modelid, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && hasSelectOrg()){
				doc=TemplatePermCrossUtil.getCatalogDyos(modelid);
			}else{
				doc=TemplatePermCrossUtil.hasPermCatalogs(modelid,"bcm_templatecatalog",null);
			}
		}else if ("tabpageap_cycletables".equals(currentTab)) {
			QFilter rootFilter=new QFilter("model", "=", modelid).and("number", "=", "root");
			
			// If the model check throws, only the root cycle table row is returned, so the tab
			// shows an empty catalog instead of failing.
			try {
				checkmodel();
			} catch (Exception e) {
				return ReportListUtil.getCollection("bcm_cycletable",new QFilter[]{rootFilter},"sequence");
			}
			TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
			// A null model means no entity tree is cached for this page, which is read as the user
			// having no entity member permission; the caller then gets null.
			if (tm == null) {
				getView().showTipNotification(
						ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
				return null;
			}
			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
			Set<Long> orgIds = getSelectedOrgIds(orgroot);
			Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
			// From the task tab every cycle table of the model is listed; otherwise only those
			// distributed to the selected orgs' base members.
			Set<Long> cycleTablesSetDisByOrg =isTabUserTask()?TaskReportHelper.getAllCycleTables(modelid): CycleTablesServiceHelper.getCycleTablesSetDisByOrg(modelid, orgrange);
			// When nothing is distributed, null is returned, so cycle tables that only have
			// existing reports are not added either.
			if (cycleTablesSetDisByOrg == null || cycleTablesSetDisByOrg.isEmpty()) {
				return null;
			}
			// This adds to the set in place, so the id filter below also keeps cycle tables that
			// already hold reports for these orgs.
			getExitCtReport(orgrange, cycleTablesSetDisByOrg);
			QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);
			HashMap<String, Long> f7id = getF7id(null);
			if(f7id!=null) {
				qFilter.and("scenario", "=", f7id.get("scenariof7id"));
			}
			// The root row is OR-ed in after the scenario condition, so it is always returned even
			// when no cycle table matches the scenario.
			doc = TemplatePermCrossUtil.hasPermCatalogsByDB(modelid, "bcm_cycletable",qFilter.or(rootFilter));

		}
		return doc;
	}

	/**
	 * 把组织范围内已有周期表报表的周期表加入集合
	 */
	private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
		HashMap<String, Long> f7id = getF7id(null);
		IDataModel dataModel = this.getModel();
		DynamicObject currencyDyn = (DynamicObject)dataModel.getValue("currency");
		boolean isEcCurrency=false;
		if(null != currencyDyn) {
			DynamicObject currencyF7model = (DynamicObject)this.getModel().getValue("currency");
			currencyF7model.getLong("id");
			isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		}
		Map<Long, Pair<Long, String>>	orgId2CyDys=new HashMap<>(16);
		// Only for EC or DC currency are each org's own currency ids loaded; for any other
		// currency every matching report counts.
		if(isEcCurrency) {
			orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(this.getModelId(), orgrange.stream().collect(Collectors.toList()));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[] { getFilter(f7id), new QFilter("entity", "in", orgrange) });
		if(dynamicObjects != null && !dynamicObjects.isEmpty()) {
	        for(DynamicObject dyo : dynamicObjects ) {
	        	long orgId = dyo.getLong("entity");
	        	// Under EC or DC, a report in a currency other than its org's is skipped; orgs
	        	// missing from the map accept any currency.
	        	if(isEcCurrency && !orgId2CyDys.isEmpty() && orgId2CyDys.containsKey(orgId) && dyo.getLong("currency") != orgId2CyDys.get(orgId).p1 ) {
	        		continue;
	        	}
				cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
			}
    	}
	
	}
	
	
	
	/**
	 * 初始化树，构建树节点树，并关联到页面
	 */
	@SuppressWarnings("unchecked")
	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = (String) getPageCache().get("treeEntity");
		TreeView tree;
		try {
			tree = (TreeView) this.getControl(treeId);
		} catch (NullPointerException e) {

			return;
		}

		// The entity tree hides its root; other tabs disable data import, and the entity tab
		// enables it again only when a leaf is focused.
		if ("tabpageap_entity".equals(currentTab)) {
			tree.setRootVisible(false);
		} else {
			getView().setEnable(false, new String[] { "btn_rpadataimport" });
		}
		TreeNode rootTreeNode;
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			rootTreeNode = treemodel.buildEntryTree(tree);
			
			if(ConfigServiceHelper.getBoolParam(getModelId(), "isBuildOrgTreeNodeIcon")) {
				buildOrgTreeNodeIcon(root, treemodel, rootTreeNode);
			}
			
			// With a childless root the tree is built, but no node is focused and nothing is
			// written to the page cache.
			if(root.getChildren() == null || root.getChildren().isEmpty() ) {
				return;
			}
			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);
			if ("tabpageap_entity".equals(currentTab)) {
				selectnode = TaskReportHelper.getOrgFocusNode(getView(), getModelId(), rootTreeNode, selectnode, "selectorgs");
			}
			tree.focusNode(selectnode);
			if("bcm_report_list".equals(getView().getEntityId()) && selectnode.isLeaf()) {
				getView().setEnable(false, new String[] {"onekeymerge"});
			}
			if ("tabpageap_entity".equals(currentTab)) {
				if(selectnode.isLeaf()) {
					getView().setEnable(true, new String[] { "btn_rpadataimport" });
				}
				// The last field is true only when the focused node's parent id is "0", which
				// findCacheNode uses for the root.
				getPageCache().put("orgTabInfo",
						SerializationUtils.toJsonString(new TabInfo( Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
				getPageCache().put("entityselectedNodeId", selectnode.getId());
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treeentity");
			} else if ("tabpageap_template".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treetemplate");
				getPageCache().put("tempTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_cycletables".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treecycletables");
				getPageCache().put("ctTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}
		}
	}
	
	
	/**
	 * 组织树添加状态图标
	 */
	private void buildOrgTreeNodeIcon(AbstractTreeNode<Object> root,
			TreeModel<AbstractTreeNode<Object>> treemodel, TreeNode rootTreeNode) {
		if(!(root instanceof OrgTreeNode)) {
			return;
		}
		List<AbstractTreeNode<Object>> detailNodes = treemodel.seekAllChildren(root.getId(),n -> (n.getChildren()==null || n.getChildren().isEmpty()));
		List<AbstractTreeNode<Object>> notDetailNodes = treemodel.seekAllChildren(root.getId(),n -> (n.getChildren()!=null && !n.getChildren().isEmpty()));
		Set<Long> detailIds = detailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());
		Set<Long> notDetailIds = notDetailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());
		
		ReportListContextProvider provider = new ReportListContextProvider(this,false);
		ReportListContext context = provider.getReportListContext(this);
		if(context == null) {
			return;
		}
		Map<Long, McStatus> notDetailIdsStatus = McStatus.batchGetMcStatus(getModelId(), notDetailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));
		Map<Long, McStatus> detailIdsStatus = McStatus.batchGetMcStatus(getModelId(), detailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));
		DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
		
		String currencyNum = currencyF7model.getString("number");
		HashSet<Long> orgrange = Sets.newHashSet(notDetailIds);
		orgrange.addAll(detailIds); 
		Map<Long, DynamicObject> org_curr = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(context.modelId,orgrange);
		Map<Long, DynamicObject> org_ParentCurr = OrgCurrencyServiceHelper.getOrgParentCurrencys(context.modelId,orgrange);
		for(AbstractTreeNode<Object> notDetailNode: notDetailNodes) {
			McStatus status = notDetailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null || org_curr.get(Long.valueOf(notDetailNode.getId())) == null) {
				continue;
			}
			String orgCurrencyNum = org_curr.get(Long.valueOf(notDetailNode.getId())).getString("number");
			// If the chosen currency is neither DC nor EC and differs from the org's default
			// currency, the parent-currency flow decides, and only when the chosen currency equals
			// the parent currency; otherwise the icon is cleared.
			if(!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
				DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(notDetailNode.getId()));
				if(pcDy == null) {
					continue;//不能看到币种为上级有效币种的节点，则跳出
				}
				if(!currencyNum.equals(pcDy.getString("number"))){
					rootTreeNode.getTreeNode(notDetailNode.getId()).setIcon(null);
					continue;
				}
				if(status.getPcFlow().isSubmit()) {
					rootTreeNode.getTreeNode(notDetailNode.getId()).setIcon("kdfont kdfont-tongguo3");
				}
			}else {
				if(status.getFlow().isSubmit()) {
					rootTreeNode.getTreeNode(notDetailNode.getId()).setIcon("kdfont kdfont-tongguo3");
				}
			}
		}
		for(AbstractTreeNode<Object> notDetailNode: notDetailNodes) {
			McStatus status = detailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null) {
				continue;
			}
			if (notDetailNode.getParent() != null && StringUtils.isNotEmpty(rootTreeNode.getTreeNode(notDetailNode.getParent().getId()).getIcon())){//判断父节点是否有图标
				rootTreeNode.getTreeNode(notDetailNode.getParent().getId()).setIcon("kdfont kdfont-liebiaozhuangtailan");
			}
			
		}
		
		// A submitted leaf under a parent that already has an icon gets
		// kdfont-liebiaozhuangtailan, otherwise kdfont-tongguo3; the same currency rule as for
		// non-leaf nodes applies.
		for(AbstractTreeNode<Object> detailNode: detailNodes) {
			McStatus status = detailIdsStatus.get(Long.valueOf(detailNode.getId()));
			if(status==null) {
				continue;
			}
			DynamicObject cyDy = org_curr.get(Long.valueOf(detailNode.getId()));
			if(cyDy==null) {//不能看到币种为上级有效币种，则跳出
				continue;
			}
			String orgCurrencyNum = cyDy.getString("number");
			if(!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
				DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(detailNode.getId()));
				if(pcDy == null) {
					continue;//不能看到币种为上级有效币种的节点，则跳出
				}
				if(!currencyNum.equals(pcDy.getString("number"))){
					rootTreeNode.getTreeNode(detailNode.getId()).setIcon(null);
					continue;
				}
				if(status.getPcFlow().isSubmit()) {
					if (detailNode.getParent() != null && StringUtils.isNotEmpty(rootTreeNode.getTreeNode(detailNode.getParent().getId()).getIcon())){//判断父节点是否有图标
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-liebiaozhuangtailan");
					} else {
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-tongguo3");
					}
				}
			}else {
				if(status.getFlow().isSubmit()) {
					if (detailNode.getParent() != null && StringUtils.isNotEmpty(rootTreeNode.getTreeNode(detailNode.getParent().getId()).getIcon())){//判断父节点是否有图标
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-liebiaozhuangtailan");
					} else {
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-tongguo3");
					}
				}
			}
		}
	}
	
	
	/**
	 * 根据页面缓存查找当前树选中项节点
	 */
	@SuppressWarnings("unchecked")
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab,
			TreeModel<AbstractTreeNode<Object>> treemodel) {
		String selectnode = null;
		if ("tabpageap_entity".equals(currentTab)) {
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			// An org passed in the open parameters is used only if it exists as an entity member
			// and the user has some permission on it; otherwise the org saved for the user is
			// used.
			if(customParams.get("lefttreetype")!=null && customParams.get("entity")!=null) {
				long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
				long modelId = getModelId();
				if(MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId)) != IDNumberTreeNode.NotFoundTreeNode && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()), "bcm_entitymembertree", Collections.singleton(orgId))){
					selectnode = Long.toString(orgId);
				}
			}else{
				selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(),isCsl(),false);
			}
			
			// Orgs cached for this page take precedence, and the last one in the list wins; on
			// first use the chosen org is cached as a one-element list.
			if(getPageCache().get("selectorgs") != null) {
				List<String> selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
				selectnode = selects.get(selects.size() - 1);
			}else {
				List<String> selectnodes = new ArrayList<>();
				selectnodes.add(selectnode);
				getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if ("tabpageap_template".equals(currentTab)) {
			selectnode = OpenReportListHelper.getTemplateselectedNodeId(getView());
		}else if ("tabpageap_cycletables".equals(currentTab)) {
			selectnode = getPageCache().get("ctselectedNodeId");
		}
		if (selectnode != null) {
			// Breadth-first search for the cached id; the root is excluded first, so a matching
			// node always has a parent to take the id from.
			if (!selectnode.equals(root.getId())) {
				Queue<ITreeNode<Object>> queue = new LinkedList<>();
				queue.add(root);
				while (!queue.isEmpty()) {
					ITreeNode<Object> node = queue.poll();
					List<ITreeNode<Object>> children = node.getChildren();
					if (node.getId().equals(selectnode)) {
						boolean isleaf = children == null || children.isEmpty();
						TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
						result.setLeaf(isleaf);
						return result;
					}
					if (children != null && !children.isEmpty()) {
						for (ITreeNode<Object> child : children) {
							queue.add(child);
						}
					}
				}
				// When the cached id is no longer in the tree, the template or cycle table
				// selection is reset to the root so later reads agree with the focus.
				if(!"tabpageap_entity".equals(currentTab)) {
					getPageCache().put(this.isCycleTablesView()?"ctselectedNodeId":"templateselectedNodeId", root.getId());
				}
				return new TreeNode("0", root.getId(), root.getName());
			}
		}
		// With no usable selection, the entity tab focuses the first child because its root is
		// hidden; other tabs focus the root with parent id "0".
		if(root.getChildren() != null && !root.getChildren().isEmpty() && "tabpageap_entity".equals(currentTab)) {
			AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
			return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
		}else {
			return new TreeNode("0", root.getId(), root.getName());
		}
	}

	
	
	/**
	 * 根据当前树找到对应的选中项，并且展开最终选中节点其所有上级节点到树上
	 */
	@SuppressWarnings("unchecked")
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		// Every cached selected org has all its ancestors below the root expanded; the root itself
		// is never expanded.
		if ("treeview_entity".equals(treeView.getKey()) && getPageCache().get("selectorgs")!=null) { 
			List<String> selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
			if(treemodel.getRoot() instanceof OrgTreeNode) {
				OrgTreeNode root=(OrgTreeNode)treemodel.getRoot();
				for(String nodeid:selects) {
					OrgTreeNode node =(OrgTreeNode)treemodel.searchByNodeId(nodeid);
					if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
						String parentid = node.getParent().getId();
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							node = (OrgTreeNode) node.getParent();
							parentid = node.getParent().getId();
						}
					}
				}
				
			}
		} else if (("treeview_template".equals(treeView.getKey()) && getPageCache().get("templateselectedNodeId") != null)
				|| ("treeview_cycletables".equals(treeView.getKey()) && getPageCache().get("ctselectedNodeId") != null) ) {
			
			// The cache key follows the current view, matching the tree key checked above; nodes
			// that are not TemplateTreeNode are not expanded.
			AbstractTreeNode<Object> treeNode = (AbstractTreeNode<Object>) treemodel
					.searchByNodeId(getPageCache().get(
							this.isCycleTablesView() ? "ctselectedNodeId" : "templateselectedNodeId"));
			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				if (treemodel.getRoot() instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) treemodel.getRoot();
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						String parentid = tmplnode.getParent().getId(); 
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
							parentid = tmplnode.getParent().getId();
						}
					}
				}

			}
		}
	}

	
	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		// Delegates to the overload that takes the node id.
		String selectedNodeId = (String) event.getNodeId();
		treeNodeClick(selectedNodeId);
	}

}
