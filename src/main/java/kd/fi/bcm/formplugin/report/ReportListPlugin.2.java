package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener,TreeNodeClickListener,IRefreshList,MainPage  {

    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency", "entity");
    private boolean withoutOrgTree = false;
    private boolean isCTRoot = false;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = new QFilter("groupid", "=", gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));

        // Keeps only rows linked to a cycle table, and only when the cycle-table view is active
        // and status is shown.
        if(isCycleTablesView() && isShowCTStatus()){
            qFilter.and("cycletable","!=",0);
        }

        if(getModel().getValue("scenario") == null || getModel().getValue("year") == null
            || getModel().getValue("period") == null || getModel().getValue("currency") == null){
            // Adds an always-false condition, so the list stays empty until scenario, year, period
            // and currency are all chosen. Entity is not checked here.
            e.getQFilters().add(new QFilter("1", "=", 0));
        }
        e.getQFilters().add(qFilter);
        e.setOrderBy(getListEntryOrderBy());

    }

    private String getListEntryOrderBy() {
        return TemplateUtil.getListEntryOrderBy(false);
    }

    /**
	 * 切换tab页签事件
	 * 
	 * @param event
	 */
    @Override
    public void tabSelected(TabSelectEvent event) {
        // Captured before the new tab key is written to the page cache below.
        boolean fromTabUsertask = isTabUserTask();
        checkmodel(false);
        String currentTab = event.getTabKey();
        getPageCache().put("tabSelected", currentTab);
        refreshTabInfo(currentTab);
        if (!fromTabUsertask)
            refreshTree(null);
        else {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (isCycleTablesView()) {
            	// isCTRoot is true only while the cycle-table tree cache and report list are
            	// prepared, and is reset right after.
            	isCTRoot = true;
            	buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template");
            	doPrepareReportListByCt(f7IdMap);
            	isCTRoot = false;
            }

            refreshTree(null);
            refreshTreeAndBillList(f7IdMap);
        }
    }

    /**
     * 根据报表状态和打开来源控制列表列的显示
     * @param args
     */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		boolean isqueryreport = isFromReportQuery();
		for (IListColumn listColumn : columns) {
			// Every column is first made visible. The usage column is the only exception, shown
			// only for report query. The hiding rules below then run on this reset state.
			if (listColumn.toString().equals("template.usage")){
                if (!isqueryreport) listColumn.setVisible(0);
                else listColumn.setVisible(1);
			} else {
				listColumn.setVisible(1);
			}
		}
		String values = getPageCache().get("reportstatus");
		if(values != null){
			// The status values are a cached string, so contains() is a substring check. Modifier
			// columns are hidden only when none of the unweave, weaving or complete statuses is
			// selected.
			if (!values.contains(ReportStatusEnum.UNWEAVE.status())&& !values.contains(ReportStatusEnum.WEAVING.status())&& !values.contains(ReportStatusEnum.COMPLETE.status())) {
				cloumnsVisible(columns, "modifier", "modifytime");
			}
			if (!values.contains(ReportStatusEnum.COMMIT.status())) {
				cloumnsVisible(columns, "commitor", "committime", "firstcommittime");
			}
			if (!values.contains(ReportStatusEnum.BACK.status())) {
				cloumnsVisible(columns, "sendbacktimes", "sendbacker", "sendbacktime");
			}
			if (!values.contains(ReportStatusEnum.COMMIT.status())&& !values.contains(ReportStatusEnum.BACK.status())) {
				cloumnsVisible(columns, "committimes");
			}
		}

		if (isFromReportQuery()){
            //从个人报表进来,隐藏工作流,驳回和提交 及所有人
            cloumnsVisible(columns, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name",
                    "report.committime");
        }
        if (this.isCsl()){
            cloumnsVisible(columns, "process");
        }
        if(this.isCWPReport()) {
            cloumnsVisible(columns, "process", "reportstatus", "modifier.name", "modifytime", "sendbacktimes",
                    "sendbacker.name", "sendbacktime", "commitor.name", "committime", "firstcommittime",
                    "committimes", "template.usage", "checkresult", "modifier.name", "modifytime");

        }
        if(isShowCTStatus() && isCycleTablesView()){
            // The cycle-table status view hides template columns. Every other view hides
            // cycle-table columns.
            cloumnsVisible(columns,"template.name","template.number","template.usage","template.templatecatalog.name","template.versionnumber","checkresult");
        }else{
            cloumnsVisible(columns,"cycletable.number","cycletable.name","cycletable.belongtask");
        }
        // The description column appears only when model parameter CM037 is true.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
            cloumnsVisible(columns,"description");
        }
        // chkresult is always hidden, whatever the view.
        cloumnsVisible(columns,"chkresult");

        args.setListColumns(columns);
			}

    private  void cloumnsVisible(List<IListColumn> columns, String... column) {
        for(IListColumn listColumn  :columns){
            for (String col :column){
                // Matching is by substring, not equality. A key such as "modifier" also hides
                // "modifier.name", and "process" hides any column whose key contains it. The inner
                // break stops after the first match, and the column stays hidden.
                if ( listColumn.toString().contains(col)) {
                    listColumn.setVisible(0);
                    break;
		}
	}
		}
		}

	private boolean isCycleTablesView() {
		// A missing key, or any value other than "true", means the template view.
		return  this.getPageCache().get("is_cycletables_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_cycletables_view_key"));
	}

	private boolean isShowCTStatus() {
		// A missing showcttype counts as showing status. Only the exact value "templatestatus"
		// turns it off.
		return  !"templatestatus".equals(this.getPageCache().get("showcttype"));
	}

	private void initF7FromExternalPage() {
		FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
		this.getModel().beginInit();
		// 设置体系
		Long modelId = OpenReportListHelper.getIdFromParams("model", customParams);
		this.setSingleF7Value("model", modelId);
		SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());

		// 设置方案
		if (!this.isRPT()) {
			// Only non-RPT applications have a consolidation scheme.
			this.setSingleF7Value("cslscheme", OpenReportListHelper.getIdFromParams("cslscheme", customParams));
		}

		// 设置场景
		this.setSingleF7Value("scenario", OpenReportListHelper.getIdFromParams("scenario", customParams));

		// 设置年度
		this.setSingleF7Value("year", OpenReportListHelper.getIdFromParams("year", customParams));

		// 设置期间
		this.setSingleF7Value("period", OpenReportListHelper.getIdFromParams("period", customParams));

		// 设置币种
		this.setSingleF7Value("currency", OpenReportListHelper.getIdFromParams("currency", customParams));
        
        this.getModel().endInit();
	}

	private void setSingleF7Value(String key, Long memberId) {
		String entityName = "";
		String dimNum = "";
		// Read before the switch. Every case except "model" depends on the model id already being
		// in the page cache, so the model must be set first.
		String modelStr = getPageCache().get("model");
		switch(key) {
		case "model":
			this.getModel().setValue("model", memberId);
	        // memberId must be non-null here, because longValue() is called on it.
	        this.getPageCache().put("model", Long.toString(memberId.longValue()));
	        this.getPageCache().put("KEY_MODEL_ID", Long.toString(memberId.longValue()));
			return;
		case "cslscheme":
			// The scheme is set only if it belongs to the cached model and is not in the
			// no-permission set. Otherwise the field is left unchanged and nothing is reported.
			if (modelStr != null && QueryServiceHelper.exists("bcm_cslscheme",
                    QFilter.of("model = ? and id = ?", Long.parseLong(modelStr), memberId).toArray())) {
                Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelStr));
                if (!noPermCslSchemeIds.contains(memberId)) {
                    this.getModel().setValue("cslscheme", memberId);
        	        this.getPageCache().put("cslscheme", Long.toString(memberId.longValue()));
                }
            }
			return;
		case "scenario":
			entityName = "bcm_scenemembertree";
			dimNum = DimTypesEnum.SCENARIO.getNumber();
			break;
		case "year":
			entityName = "bcm_fymembertree";
			dimNum = DimTypesEnum.YEAR.getNumber();
			break;
		case "period":
			entityName = "bcm_periodmembertree";
			dimNum = DimTypesEnum.PERIOD.getNumber();
			break;
		case "currency":
			entityName = "bcm_currencymembertree";
			dimNum = DimTypesEnum.CURRENCY.getNumber();
			break;
		// An unknown key leaves entityName empty, so nothing is set below.
		default:
			break;
		}
		if (!StringUtils.isEmpty(entityName) && modelStr != null) {
			long modelId = Long.parseLong(modelStr);
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
			// The value is set only when the member exists in this model's tree and the user has
			// permission on it.
			if (MemberReader.findMemberById(modelId, entityName, memberId) != IDNumberTreeNode.NotFoundTreeNode && 
                    !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimensionId, entityName, Collections.singleton(memberId))) {
				getModel().setValue(key, memberId);
				getPageCache().put(key, Long.toString(memberId.longValue()));
			}
		}
	}

	/**
	 * 新建数据后处理
	 * 
	 * @param e
	 */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String isFromTaskManage = TaskOpenMenuHelper.getJumpFrom(getView().getFormShowParameter().getFormId());
        getPageCache().put("isFromTaskManage",isFromTaskManage);
		// Without the org tree, the entity tab and its panels are hidden, and the template or
		// cycle-table tab is selected instead.
		if (withoutOrgTree) {
			this.getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
			Tab tab = this.getControl("tabap");
			tab.selectTab(isCycleTablesView() ? "ctTabInfo"  : "tabpageap_template");
		} else {
			this.getView().setVisible(false, "entity");
		}
        // Only one of the template and cycle-table tabs is ever visible, matching the current
        // view.
        this.getView().setVisible(false,isCycleTablesView() ? "tabpageap_template":"tabpageap_cycletables");

        String showType = (String)this.getModel().getValue("showtmptype");
        getPageCache().put("showtmptype", showType);

        boolean isOpenReportList = false;
        String modelId = "";

        // An external open requires both lefttreetype and model. The model parameter must be a
        // Long.
        if (getFormCustomParam("lefttreetype") != null && getFormCustomParam("model") != null) {
            modelId = Long.toString((Long) getFormCustomParam("model"));
            isOpenReportList = true;
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
        }


        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            // Without a model, initialization stops after this tip. No tree or list is built.
            getPageCache().put("KEY_MODEL_ID", null);
            this.getView()
                .showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u4f53\u7cfb\u53ef\u4ee5\u4f7f\u7528\u3002", "ReportListPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
        } else {

            if(isFromReportQuery()){
                //从个人报表进来,隐藏工具栏按钮
                getView().setVisible(false, "baritemap_ok", "baritemap_cancel", "baritemap_submit",
                        "baritemap_return", "btn_delete","btn_convert", "initperiodlist", "btn_report_merge",
                        "btn_datacollect", "btn_report_calculate", "btn_stageback", "btn_stagecommit");

            }

            setAllCheckbox(true);// 初始化打开就全选checkbox
            setCheckbox("box_all", true);
            getPageCache().put("excludeRate", "true");

            if (isOpenReportList) {
                initF7FromExternalPage();
            } else {
                this.refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
                this.initCslschemeValue(modelId, false);
            }
            
            // Without a default currency, the tree, list and button setup below are all skipped.
            if (!dealCurrencyF7()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709\u9ed8\u8ba4\u5e01, \u8bf7\u5347\u7ea7\u4f53\u7cfb\u3002", "ReportListPlugin_5",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            
            // Read again from the cache because setSingleF7Value("model") writes KEY_MODEL_ID when
            // the list is opened from outside.
            modelId = this.getPageCache().get("KEY_MODEL_ID");
            if (isRPT()) {
                this.getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa", "btn_rpa_log","btn_rpadataimport");
            }
            if (isCsl()){
                this.getView().setVisible(false, "onekeymerge");
                getView().setVisible(false, "btn_batchexport");
            }
            if (isFromReportQuery()){
                this.getView().setVisible(false, "btn_saveversion","btn_rpadataimport", "btn_copyhis","btn_report_merge");//初始化隐藏多版本
            }
            getView().setVisible(isCycleTablesView(),"template_view");
            getView().setVisible(!isCycleTablesView(),"cycletable_view");
            String showOrgType = this.getModel().getValue("showorgtype").toString();
        
            getPageCache().put("showorgtype", showOrgType);
            if (!StringUtils.isEmpty(modelId)) {
                String currentTab = getPageCache().get("tabSelected");
                refreshTree(Long.valueOf(modelId));
                // When no tab is cached yet, the entity tab is the default. Without the org tree,
                // the default is the cycle-table or template tab, depending on the view.
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? (this.withoutOrgTree ? isCycleTablesView()
                            ? "tabpageap_cycletables" : "tabpageap_template" : "tabpageap_entity") : currentTab);
                if (isOpenReportList && getFormCustomParam("lefttreetype") != null) {
                    String tab = (String) getFormCustomParam("lefttreetype");
                    // The requested left tab is applied only on first open, and never for the
                    // entity tab, which is already the default.
                    if (StringUtil.isEmptyString(currentTab) && !"tabpageap_entity".equals(tab)) {
                        Tab tabAp = this.getControl("tabap");
                        tabAp.activeTab(tab);
                        tabAp.selectTab(tab);
                    }
                }

                //模板目录选中节点展示
                loadTemplateSelectNode();
                refreshBillList(getF7id(null));
            }

            // A failure to find the selected org node is logged and does not stop the remaining
            // setup.
            try {
                TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                final OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(getSelectTreeNodeId());
                if (orgNode != null)
                    setBtnVisableBySelectOrg(orgNode, getView().getEntityId());
            } catch (Exception exp) {
                log.error(exp);
            }


            checkGradeOrgScheme();
            this.getView().setEnable(false,"btn_rpadataimport");

            TaskReportHelper.showUsertaskTabpage(this.getView(),isCycleTablesView(), "tabpageap_usertask");
            // The task-manage flag cached earlier is used once and then removed.
            if (getPageCache().get("isFromTaskManage") != null){
                Tab tabAp = this.getControl("tabap");
                tabAp.activeTab("tabpageap_usertask");
                getPageCache().remove("isFromTaskManage");
            }
            // RPT体系更改按钮名称
            if (isRPT()) {
                Map<String, Object> map = new HashMap<String, Object>(2);
                map.put("text", new LocaleString(ResManager.loadKDString("\u6d41\u7a0b\u5904\u7406", "ReportListPlugin_168", "fi-bcm-formplugin", new Object[0])));
                this.getView().updateControlMetadata("btn_merge", map);
            }

        }
	}

    private void loadTemplateSelectNode() {
		String currentTab = getPageCache().get("tabSelected");
        // Applies only on the entity tab when a template node id was passed in.
        if (ReportLeftTreeTabEnum.ENTITY.getKey().equals(currentTab) && getFormCustomParam("templateselectedNodeId")!=null) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("\u6a21\u677f\uff1a", "ReportListPlugin_9",
                        "fi-bcm-formplugin", new Object[0]);
                treeNodeClickCache(OpenReportListHelper.getTemplateselectedNodeId(this.getView()),"treeview_template");
                TabInfo tabInfo = this.getTabInfo("tempTabInfo");
                //模板分类节点名称不展示
                if (!tabInfo.getName().equals(ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b",  "ReportListPlugin_0", "fi-bcm-formplugin",
                        new Object[0]))) {
                    orgLabel.setText(tempMessage + tabInfo.name);
                    this.getView().updateView("templatelabel");
                }
            }
        }
	}
    /**
     * 检查当前体系下是否存在默认币种
     * 
     * @return
     */
    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        // The default currency is the currency-dimension member numbered "DC" in the current
        // model.
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?",getModelId(),DimTypesEnum.CURRENCY.getNumber(), "DC");
        DynamicObject  cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[] { qf });
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    protected boolean isFromReportQuery() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "queryreport".equals(used);
    }
    private boolean isCWPReport() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "cwpreport".equals(used);
    }
    /**
     * 当前期间是否是叶子期间
     * 
     * @return
     */
    protected boolean isLeafPeriod() {
        // A period that is not set is treated as a non-leaf period.
        DynamicObject period = (DynamicObject) this.getValue("period");
        if (period == null) {
            return false;
        }
        return period.getBoolean("isleaf");
    }


    private void refreshTree(Long modelid) {
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
            if (modelDynamicObject != null)
                modelid = modelDynamicObject.getLong("id");
        }

        String currentTab = getPageCache().get("tabSelected");
        // Only the first call reads the tab from the control and records its tree key. Later calls
        // reuse the cached tab and tree key.
        if (currentTab == null) {
            Tab tab = (Tab) this.getControl("tabap");
            currentTab = tab.getCurrentTab();
            getPageCache().put("tabSelected", currentTab);
            getPageCache().put("treeEntity", getTabMap(currentTab).get("tree_key"));
        }
        if (modelid != null) {
            buildLeftTree(modelid, currentTab);
        } else {
            // With no model selected, the tree named by the cached tree key is cleared.
            TreeView tree = (TreeView) this.getControl(getPageCache().get("treeEntity"));
            tree.deleteAllNodes();
        }

    }

    private void buildLeftTree(Long modelid, String currentTab) {
        String formId = getView().getFormShowParameter().getFormId();
        AbstractTreeNode<Object> root = buildTreeCache(currentTab);
        if (root != null) {
            // Org real names are serialized into the page cache only for the entity tab of these
            // three list forms.
            if ("tabpageap_entity".equals(currentTab)
                    && formId != null && ("bcm_report_list".equals(formId) || "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
                Map<String, String> treeCacheMap = (Map) ThreadCache.get("orgrealnames", HashMap::new);
                getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
            }
            initTree(root, currentTab);
        } else if ("tabpageap_usertask".equals(currentTab)) {
            String orgScope = (String) getModel().getValue("combofield");
            TaskReportHelper.refreshUserTaskByImmediate(this,"tabpageap_usertask",getModelId(),getTabInfo("orgTabInfo").name,getTabInfo("orgTabInfo").id,isCycleTablesView(),getF7id(null),isShowCTStatus(), orgScope);
        }
    }

}
