package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportListPlugin extends AbstractBaseListPlugin
		implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	
	// 注释列标题
	private String description;
	
	private IDataEntityProperty entitypro;
	private IDataEntityProperty currencypro;
	private IDataEntityProperty templatepro;
	private IDataEntityProperty template_grouppro;
	private Table<String, String, IDataEntityProperty>  form2key2DTProps = HashBasedTable.create();
	
	/**
	 * Mutates the caller's set: templates for which handleTemplateViewPageDim returns true are
	 * removed from rTempIds.
	 */
	private void handleTemplates(Set<Long> rTempIds) {
		List<Pair<String, String>> dimensionPairList = this.getDimensionPairList(false);
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds,getModelId(), false);
		for (TemplateModel templateModel : templateModelList) {
			boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			if (flag) {
				rTempIds.remove(templateModel.getId());
			}
		}
	}

	// 树为空时清空树并提示用户
	private void showNullTreeTip(String currentTab) {
		// The user task tab returns before any tree is cleared.
		if("tabpageap_usertask".equals(currentTab)) return;// 任务报表页，不提示
		Map<String, String> tabMap = getTabMap(currentTab);
		String treeId = this.getPageCache().get("treeEntity");
		treeId = StringUtil.isEmptyString(treeId) ? "treeview_entity" : treeId;
		TreeView tree = getControl(treeId);
		// getTabMap never returns null, so only the matching tree id decides whether nodes are
		// deleted.
		if (tabMap != null && treeId.equals(tabMap.get("tree_key"))) {
			tree.deleteAllNodes();
		}
		// The tip is shown at most once per thread, and never when the page cache holds
		// "isnotips".
		if(getPageCache().get("isnotips") == null && ThreadCache.get("istiped") == null){
			if ("treeview_entity".equals(currentTab)) {
				getView()
						.showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有任何套表的权限，请到报表模板页面完成相关设置。",
										"ReportListPlugin_144", "fi-bcm-formplugin", new Object[0])
								: ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12",
										"fi-bcm-formplugin", new Object[0]));
			} else {
				getView()
						.showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有任何套表的权限，请到报表模板页面完成相关设置。",
										"ReportListPlugin_144", "fi-bcm-formplugin", new Object[0])
								: ResManager.loadKDString("当前用户无可编制的报表。", "ReportListPlugin_143",
										"fi-bcm-formplugin", new Object[0]));
			}
			ThreadCache.put("istiped", 1);
		}

	}

	private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
		if (root == null) {
			return;
		}
		/** 缓存新根节点 */
		this.cacheTabInfo(root, currentTab);
		/** 缓存树节点 */
		root.SetIsOpened(true);
		TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
		// For an unknown tab the cache key is null.
		treemodel.ache2page(this.getPageCache(), this.getTabMap((currentTab)).get("cache_key"));
	}

	/**
	 * Returns whether EC or DC is selected, plus the currency filter; "1 = 1" matches every row.
	 * org_curr is filled in place.
	 */
	private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
		HashMap<String, Long> map = this.getF7id(null);
		boolean isEcCurrency = false;
		QFilter currencyfilter = new QFilter("1", "=", 1);
		// With no F7 ids or no currency selected, org_curr is left untouched and the filter stays
		// match-all.
		if (map != null) {
			IDataModel dataModel = this.getModel();

			DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
			if (currencyDyn != null) {
				DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
				isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
						|| CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
				// Any other currency maps every org in orgrange to that one currency and narrows
				// the filter to it; EC and DC instead look up each org's own currency, so orgs
				// with none get no entry.
				if (!isEcCurrency) {
					currencyfilter.clearNests();
					currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
					orgrange.forEach(id -> {
						Pair pair = org_curr.put(id, Pair.onePair(currencyF7model.getLong("id"), currencyF7model.getString("number")));
					});
				} else {
					Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"), orgrange,
							map.get("yearf7id"), map.get("periodf7id"));
					currencyDynasByModelId.entrySet().forEach(entry -> {
						DynamicObject dynamicObject = entry.getValue();
						org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"), dynamicObject.getString("number")));
					});
				}
			}
		}
		return Pair.onePair(isEcCurrency, currencyfilter);
	}

	private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
		TreeNode treeNode = findCacheNode(root, cacheTab, null);
		String cacheTabinfo = this.getTabMap(cacheTab).get("tabinfo_key");
		TabInfo tabInfo = this.getTabInfo(cacheTab);
		// A node whose id is "root" caches nothing; any other node id must parse as a long.
		if (!treeNode.getId().equals("root")) {
			tabInfo.id = Long.parseLong(treeNode.getId());
			tabInfo.name = treeNode.getText();
			try {
				this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
			} catch (KDException e) {
				log.error(e);
			}
			// On template and cycle-table tabs the label shows the cached tab info of whichever
			// view is active, not necessarily cacheTab; on the entity tab the "itemclick_refresh"
			// flag is read and removed, so the refresh runs once per flag.
			if (!"tabpageap_entity".equals(cacheTab)) {
				Label orgLabel = getView().getControl("templatelabel");
				if (orgLabel != null) {
					String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin",
							new Object[0]);
					String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin",
							new Object[0]);
					orgLabel.setText(
							(isCycleTablesView() ? ctMessage : tempMessage) + this.getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo").name);
				}
			} else if (ThreadCache.get("itemclick_refresh") != null) {
				this.refreshTabInfo(this.getPageCache().get("tabSelected"));
				ThreadCache.remove("itemclick_refresh");
			}
		}
	}

	/**
	 * An unknown tab name yields a map whose five values are all null; a null tab name throws in
	 * the switch.
	 */
	private Map<String, String> getTabMap(String tabpageap) {
		Map<String, String> map = new HashMap<String, String>(10);
		String tree = null, tabInfo = null, cache = null, rowcache = null, focus = null;
		switch (tabpageap) {
		case "tabpageap_template":
			tabInfo = "tempTabInfo";
			tree = "treeview_template";
			cache = "cache_treetemplate";
			rowcache = "rlist";
			focus = "rfocus";
			break;
		case "tabpageap_entity":
			tabInfo = "orgTabInfo";
			tree = "treeview_entity";
			cache = "cache_treeentity";
			rowcache = "llist";
			focus = "lfocus";
			break;
		case "tabpageap_cycletables":
			tabInfo = "ctTabInfo";
			tree = "treeview_cycletables";
			cache = "cache_treecycletables";
			rowcache = "clist";
			focus = "cfocus";
			break;
		case "tabpageap_usertask":
			tabInfo = "tabpageap_usertask_tabinfo";
			tree = "tabpageap_usertask_tree";
			cache = "tabpageap_usertask_cache";
			rowcache = "tabpageap_usertask_rowcache";
			focus = "tabpageap_usertask_focus";
			break;
		default:
			break;
		}
		map.put("tree_key", tree);
		map.put("tabinfo_key", tabInfo);
		map.put("cache_key", cache);
		map.put("focus_key", focus);
		map.put("rowcache_key", rowcache);
		return map;
	}

	/**
	 * With no organisation selected the check passes as true.
	 */
	private boolean checkMCStatus() {
		// 模型
		String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
		// 场景
		String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
		// 年
		String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
		// 期间
		String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
		// 组织
		DynamicObject orgDy = this.getSelectedEntity();
		boolean result = true;
		if (orgDy != null) {
			String orgId = orgDy.getString("id");
			// 获取模型状态
			McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
			result = mcStatus.getFlow().isSubmit();
		}
		return result;
	}

	private void setAllReportStatus4Import(List<DynamicObject> reportList) {
		// The key is cleared first so a stale map never survives this call.
		this.getPageCache().put("all4Import", null);
		Map<Long, String> all4Import = new HashMap<Long, String>(16);
		for (DynamicObject report : reportList) {
			if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus"))
					|| ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus"))
					|| ReportStatusEnum.BACK.status().equals(report.getString("reportstatus"))) {
				// Keyed by template id, so a later report with the same template overwrites the
				// earlier status; only unweaved, weaving and returned reports are kept.
				all4Import.put(report.getLong("template"), report.getString("reportstatus"));
			}
		}
		this.getPageCache().put("all4Import", JSON.toJSONString(all4Import));
	}
	
	/**
	 * Returns false at the first missing value in order model, scenario, year, period, then
	 * organisation when needOrg is set.
	 */
	private boolean checkDimOfUserSelected(boolean needOrg) {
		// model
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelid)) {
			return false;
		}
		IDataModel dataModel = this.getModel();
		// 场景
		DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
		if (scenceDyn == null) {
			return false;
		}
		// 年
		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		if (yearDyn == null) {
			return false;
		}
		// 期间
		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		if (periodDyn == null) {
			return false;
		}
		// 编制组织
		if (needOrg && getSelectedEntity() == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public void beforeExportFile(BeforeExportFileEvent e) {
		LocalDate now = LocalDate.now();
		// Month and day are not zero-padded: 5 March gives the suffix "35".
		String fileName = String.format(ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin", new Object[0]),
				now.getMonthValue(), now.getDayOfMonth());
		e.setFileName(fileName);
	}
	
	@Override
	public void afterExportFile(ExportFileEvent e) {
		File file = e.getFile();
		if (file == null) {
			return;
		}
		Workbook wb = null;
		FileOutputStream out = null;
		// The exported file is read, given header rows, and written back over itself.
		try (FileInputStream fis = new FileInputStream(file)) {
			wb = new XSSFWorkbook(fis);
			XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);
			PairList<String, String> exportPageInfo = this.getExportPageInfo();
			// 插入行
			SXSSFUtil.insertRows(sheet, 0, 2, 0, exportPageInfo.size());
			// 拼装值
			for (int i = 0; i < exportPageInfo.size(); i++) {
				String value = exportPageInfo.getPair(i).p1 + ":" + exportPageInfo.getPair(i).p2;
				sheet.getRow(0).getCell(i).setCellValue(value);
			}
			out = new FileOutputStream(file);
			wb.write(out);
			out.flush();
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		} finally {
			// The workbook and stream are closed and the export log is written even when the
			// export failed.
			SXSSFUtil.close(wb, out);
			writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("引出列表_报表编制", "ReportListPlugin_86", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	// 提供单页头部信息
	private PairList<String, String> getExportPageInfo() {
		// The organisation comes from the node id cached under "entityselectedNodeId", not from
		// the model.
		Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
		IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);
		// The insertion order of the pairs fixes the column order of the header.
		PairList<String, String> pageInfo = new PairList<>();
		pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin", new Object[0]),
				((DynamicObject) this.getModel().getValue("model")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
		pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
		return pageInfo;
	}
	
	/**
	 * The property is resolved from the first object passed and then reused for every later
	 * object, whatever its type.
	 */
	public IDataEntityProperty getEntitypro(DynamicObject obj) {
		if (entitypro == null) {
			entitypro = (IDataEntityProperty) (obj).getDataEntityType().getProperties().get("entity");
		}
		return entitypro;
	}

	public IDataEntityProperty getCurrencypro(DynamicObject obj) {
		if (currencypro == null) {
			currencypro = (IDataEntityProperty) (obj).getDataEntityType().getProperties().get("currency");
		}
		return currencypro;
	}

	public IDataEntityProperty getTemplate_grouppro(DynamicObject obj) {
		if (template_grouppro == null) {
			template_grouppro = (IDataEntityProperty) (obj).getDataEntityType().getProperties().get("template.group");
		}
		return template_grouppro;
	}

	public IDataEntityProperty getTemplatepro(DynamicObject obj) {
		if (templatepro == null) {
			templatepro = (IDataEntityProperty) (obj).getDataEntityType().getProperties().get("template");
		}
		return templatepro;
	}

	/**
	 * With obj null the property comes from the metadata of form; otherwise from obj's own entity
	 * type, so form serves only as the cache row.
	 */
	public IDataEntityProperty getDTProperty(String form,String key,DynamicObject obj){
		IDataEntityProperty ori_property;
		if(obj == null) {
			ori_property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		}else{
			ori_property = obj.getDataEntityType().getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		}
		// The cache key is the property key plus its ordinal, so the same key name at different
		// ordinals is cached separately; the property is resolved once just to build that key, and
		// findFirst().get() throws if the form has no property with that key.
		IDataEntityProperty property = form2key2DTProps.get(form,key + ori_property.getOrdinal());
		if (property == null) {
			if(obj == null) {
				property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
			}else{
				property = (IDataEntityProperty) obj.getDataEntityType().getProperties().get(key);
			}
			form2key2DTProps.put(form,key + property.getOrdinal(),property);
		}
		return property;
	}

	public String getDescription() {
		if (this.description == null) {
			this.description = ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin",
					new Object[0]);
		}
		return this.description;
	}
	
	/**
	 * 当前选中的是否为任务报表页签
	 */
	private boolean isTabUserTask() {
		return "tabpageap_usertask".equals(this.getPageCache().get("tabSelected"));
	}
	
	/**
	 * 取得模板树（或套表树）根节点的ID
	 */
	private String getTemplateTreeRootId() {
		TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),
				isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
		// Null when no template or cycle-table tree is cached yet.
		return null != treeModel ? treeModel.getRoot().getId() : null;
	}
	
	
	/**
	 * 设置用户任务过滤参数
	 */
	private void buildUserTaskParams(boolean toTemplateByCycle) {
		// Parameters go only through ThreadCache, so they reach only code running later on this
		// thread, and only on the user task tab.
		if(isTabUserTask()) {
			Map<String,Object> params = new HashMap<String,Object>(4);
			params.put("usertaskinfoId", TaskReportHelper.getUsertaskinfoId(this.getPageCache()));
			params.put("toTemplateByCycle", toTemplateByCycle);
			ThreadCache.put("ReportServiceHelper_userTaskInfo", params);
		}
	}
	
	@Override
	public void dealMsg(CommandParam com) {
		// 按用户任务设置模板，并刷新树和列表
		TaskReportHelper.setTemplateIdByUserTask(getView(), com, e -> refreshTreeAndBillList(this.getF7id(null)));
		// 按用户任务切换套表或模板的状态显示
		TaskReportHelper.updateShowCTTypeByUserTask(getView(), com, isCTStatus->this.setValue("combofield_ct", isCTStatus?"ctstatus":"templatestatus"));
	}

	/**
	 * Stored as JSON in the page cache under the tab's tabinfo key; the fields carry JsonProperty
	 * so they are written without relying on getter names.
	 */
	static class TabInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonProperty
		private long id;
		@JsonProperty
		private String name;
		@JsonProperty
		// 默认选中根节点
		private boolean isSelcectRoot = true;

		/**
		 * A new instance means the root is selected and is named after the template
		 * classification.
		 */
		TabInfo() {
			this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
		}

		/**
		 * isCt picks the cycle-table root name instead of the template classification name.
		 */
		TabInfo(boolean isCt) {
			this.name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
		}

		TabInfo(long id, String name, boolean isSelcectRoot) {
			this.id = id;
			this.name = name;
			this.isSelcectRoot = isSelcectRoot;
		}

		public static long getSerialVersionUID() {
			return serialVersionUID;
		}

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isSelcectRoot() {
			return this.isSelcectRoot;
		}

		public void setSelcectRoot(boolean isSelcectRoot) {
			this.isSelcectRoot = isSelcectRoot;
		}
	}
}
