/*
 * Drives the list page for equity elimination templates: it scopes the list to the selected model
 * and scenario, keeps a catalog tree beside it, and handles export, import, distribution, audit
 * and unaudit. On first load it sets up the filter container once and registers the scenario
 * picker as a leaf-only single-member F7. It also makes sure a root catalog exists before the tree
 * is built. Model or scenario changes refresh the tree and then the list, and setFilter limits
 * rows to templates that apply to that model and scenario. The methods share state through
 * page-cache keys such as KEY_MODEL_ID, focusnodeid, chooseBackModel and CACHE_INIT. Audit and
 * unaudit get a permission check before they run and an operation-log entry afterwards.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Copy;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * <h1> 权益抵消列表
 */
public class InvLimListPlugin extends AbstractTemplateListPlugin {

    /**
     * Page-cache key whose mere presence marks the filter container as already configured; the
     * stored value "false" is never read.
     */
    private static final String CACHE_INIT = "CACHE_INIT";
    private static final String FI_BCM_FORMPLUGIN  = "fi-bcm-formplugin";
    private static final String MODEL= "model";
	public static final String IMPORTDATABACK = "importdataback";
	public static final String BCM_INVELIMTEMPLATE = "bcm_invelimtemplate";
	private static final String CTL_BILLSTAP = "billlistap";
	/**
	 * Dimension keys handled by the shared F7 and property-change helpers; only "scenario" is
	 * listed. The set is static, so every instance of the plugin shares it.
	 */
	private  static Set<String> dimKeys = Sets.newHashSet("scenario");
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvLimListPlugin.class);

	//失败
	private String getOperationStstusFail(){
		// Each of these label getters loads its localized text on every call, and the result is
		// used as an operation or status text in log entries.
		return ResManager.loadKDString( "失败", "InvLimListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0] );
	}
	//成功
	private String getOperationStstusSuccess(){
		return ResManager.loadKDString( "成功", "InvLimListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0] );
	}
	//导出
	private String getOperationExport(){
		// The export label is loaded under a resource key belonging to CheckUpChkListPlugin, not
		// this plugin's own key series.
		return ResManager.loadKDString( "导出", "CheckUpChkListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0] );
	}
    //查看
	private String getOperationView(){
		return ResManager.loadKDString( "查看", "InvLimListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0] );
    }

    //复制
	private String getOperationCopy(){
		return ResManager.loadKDString("复制", "InvLimListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}


	@Override
    public void initialize() {
        super.initialize();
		// The filter container's bill form and title are set only on the first initialize of a
		// page; later calls find CACHE_INIT and skip that setup.
		if (getPageCache().get(CACHE_INIT) == null) {
			FilterContainer fc = getControl("filtercontainerap");
			fc.setBillFormId(BCM_INVELIMTEMPLATE);
			fc.setTitle(new LocaleString(
					ResManager.loadKDString("权益抵销", "InvLimListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0])));
			getPageCache().put(CACHE_INIT, "false");
		}


		// Unlike the guarded block above, the F7 registration runs on every initialize. Each key
		// in dimKeys is mapped to LEAF, so the scenario picker only accepts leaf members.
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);

    }

    @Override
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
        // 新增子分类 节点id+编号+父节点+是否新增:true
        Map<String, Object> params = new HashMap<>();
        params.put(MODEL, this.getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatecatalog");
        // When adding a child, nodeId must parse as a long, or Long.parseLong throws. The modal
        // catalog form gets the parent id, type "add" and the INVCATALOG catalog type, and its
        // close callback uses action "bcm_templatecatalog". Editing is handed to the base class.
        if (isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            params.put("type", "add");
            params.put("catcalogType", TemplateCatalogTypeEnum.INVCATALOG.getType());
            this.showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0L);
        } else {//编辑分类 有节点id+编号+父节点+是否新增:false
            super.newTemplateCatalog(nodeId, isAddNew);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
		// The user's saved dimension selection is restored before the tree and list refresh, so
		// both are built for the same model and scenario.
		refreshBillByUserSelect(new ArrayList<>(dimKeys), true);
        this.refrushTree();
        this.refreshList();
    }

    @Override
    protected void initTree() {
        // The root catalog has to exist before the base class reads catalogs to build the tree.
        updateOldCatalog();
        super.initTree();
    }

    @Override
    protected String getTemplateCataLogEntryEntity() {
        return "bcm_invtemplatecatalog";
    }

    @Override
    protected String getFormTemplateEntity() {
        return BCM_INVELIMTEMPLATE;
    }

    private void updateOldCatalog() {
        final String modelID = getPageCache().get("KEY_MODEL_ID");
        QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter ftype = new QFilter("parent.id", "=", 0);
        // Counts as existing when the model has any catalog with parent id 0. Only if there is
        // none is a root with number "root" and parent 0 saved. The model value is set from the
        // cached id string.
        boolean exists = QueryServiceHelper.exists(getTemplateCataLogEntryEntity(), fmodelid.and(ftype).toArray());
        if (!exists) {
            final DynamicObject rootCopy = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
            rootCopy.set("name", ResManager.loadKDString("模板分类", "InvLimListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            rootCopy.set("number", "root");
            rootCopy.set("parent", 0);
            rootCopy.set("model", modelID);
            SaveServiceHelper.save(new DynamicObject[] {rootCopy});
        }
    }

    @Override
    protected QFilter getCatalogtypeQFilter() {
        // The or-clause keeps the root in the tree. The root saved by updateOldCatalog sets no
        // catalogtype, so the INVCATALOG condition alone would not match it.
        return new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.INVCATALOG.getType()).or("parent.id", "=", 0);
    }

    /**
     * 打开单据前事件
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        IDataModel model = getModel();
        DynamicObject modelDyn = (DynamicObject) model.getValue(MODEL);
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        // Only a missing model cancels opening the bill; a missing scenario lets it open.
        if (modelDyn == null) {
            getView().showErrorNotification(ResManager.loadKDString("请输入体系或情景后再进行后续操作", "InvLimListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        BillShowParameter parameter = e.getParameter();
        // Only new bills receive the current context: the model pk, the scenario if one is chosen
        // (serialized), and the focused catalog node id from the page cache.
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setCustomParam(MODEL, modelDyn.getPkValue());
            if (Objects.nonNull(sceneDyn)) {
                parameter.setCustomParam("scenario", toByteSerialized(sceneDyn));
            }
            parameter.setCustomParam("templateCatalog", getPageCache().get("focusnodeid"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Changes to a non-null value that is not a DynamicObject are ignored. A cleared value
        // (null) continues into the handling below.
        if (e.getChangeSet()[0].getNewValue() != null && !(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
            return;
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (MODEL.equals(propName)) {
            // A chooseBackModel entry suppresses all handling. When the handling does run, the
            // finally block removes the flag even if the dimension reset throws.
            if (getPageCache().get("chooseBackModel") != null) {
                return;
            }
            if (newValue == null) {
                // Clearing the model puts back the old value's id, so the page always keeps a
                // model. This cast assumes the old value was a DynamicObject.
                getModel().setValue(MODEL, ((DynamicObject) e.getChangeSet()[0].getOldValue()).get("id"));
            }
            try {
				propertyChangedModelUse(new ArrayList<>(dimKeys));
            } finally {
                getPageCache().remove("chooseBackModel");
            }
            this.refrushTree();
            this.refreshList();
        } else if (dimKeys.contains(propName)) {
            // The helper's result decides whether the tree and list refresh; false stops here.
            Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
            if(!isSureReturn) {return;}
            this.refrushTree();
            this.refreshList();
        }
    }

    /**
     * 单据加载时进行过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IDataModel model = getModel();
        DynamicObject modelDyn = (DynamicObject) model.getValue(MODEL);
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        List<QFilter> qFilters = e.getQFilters();
        // With no model, the always-false "1!=1" filter makes the list empty instead of showing
        // every model's templates.
        if (modelDyn != null) {
            qFilters.add(QFilter.of("model = ?", modelDyn.getPkValue()));
        } else {
            qFilters.add(QFilter.of("1!=1"));
        }
        // Ids are restricted to the templates applicable to the current model and scenario. With
        // no scenario chosen, 0 is passed as the scenario id.
        qFilters.add(new QFilter("id", "in", CheckUtil.getApplySceneTmpls(Long.valueOf(getModelId()), Long.valueOf(sceneDyn != null ? sceneDyn.getLong("id") : 0L), BCM_INVELIMTEMPLATE)));
        e.setOrderBy(orderKey());
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Only the import form's close, tagged IMPORTDATABACK by the import button, triggers a
		// list refresh.
		if (StringUtils.equalsIgnoreCase(evt.getActionId(), IMPORTDATABACK)) {
			this.refreshList();
		}
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // These audit items return here. Their permission check happens in beforeDoOperation once
        // the operation is dispatched.
        if ("tblcheck".equals(evt.getItemKey()) || "tblunaudit".equals(evt.getItemKey())) {
            return;
        }
        if ("btn_distribute".equals(evt.getItemKey())) {
            openElimDistributePage();
        } else if ("btn_export".equals(evt.getItemKey())) {
            exportElimTpl();
        }else if ("btn_import".equals(evt.getItemKey())){
			String tplTitle = ResManager.loadKDString("权益抵销模板", "InvLimListPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]);
			// The import runs through the named import plugin class. Its close action
			// IMPORTDATABACK is what makes closedCallBack reload the list.
			super.invokeOperation(BCM_INVELIMTEMPLATE, "kd.fi.bcm.formplugin.invest.InvElimTemplatetImportPlugin", tplTitle, IMPORTDATABACK);
		}
    }

    private void exportElimTpl() {
        BillList billList = getControl(CTL_BILLSTAP);
        ListSelectedRowCollection ls = billList.getSelectedRows();
        try {
            // An empty selection only shows a tip; this return inside the try writes no log.
            if(ls.size() == 0){
                getView().showTipNotification(ResManager.loadKDString( "请选择记录。",
                        "InvLimListPlugin_17", FI_BCM_FORMPLUGIN, new Object[0] ));
                return ;
            }
            // Collecting primary keys into a set collapses duplicate rows before loading.
            Set<Object> set = new HashSet<>(16);
            for(ListSelectedRow row : ls){
                set.add(row.getPrimaryKeyValue());
            }
            Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache(BCM_INVELIMTEMPLATE, new QFilter("id", "in", set).toArray());
            // Rows are sorted by billno as strings, so "T10" comes before "T2".
            DynamicObject[] dys = fromCache.values().stream().sorted(Comparator.comparing(dy -> dy.getString(orderKey()))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            //处理模板数据
            Arrays.stream(dys).forEach(e -> {
                DynamicObject relationTypeDy = e.getDynamicObject("invrelatypebase");
                // Every exported template must have a shareholding-ratio type. If one is missing,
                // the KDBizException is caught below, which logs a failure for every selected row.
                KDAssert.assertTrue(relationTypeDy != null, () -> new KDBizException(String.format(ResManager.loadKDString("模板“%1$s”的持股比例类型不存在。", "InvLimListPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]), e.getString("billno"))));
                // The ratio type's number and categorized flag are copied onto the template
                // itself, so the exported data carries plain values instead of only the reference.
                e.set("invrelatypenum", relationTypeDy.getString("number"));
                e.set("categorized", relationTypeDy.getString("categorized"));
                //处理规则数据
                DynamicObjectCollection entryDys = e.getDynamicObjectCollection("invelimtplentry");
                entryDys.forEach(entry -> {
                    String ruleexpr = entry.getString("ruleexpr");
                    String ruleexprdept = entry.getString("ruleexprdept");
                    String ruleexprsource = entry.getString("ruleexprsource");
                    // A non-blank ruleexpr or ruleexprdept is replaced with ruleexprsource, so
                    // both may end up with the same source text. Blank expressions stay blank.
                    if (StringUtils.isNotBlank(ruleexpr)) {
                        entry.set("ruleexpr", ruleexprsource);
                    }
                    if (StringUtils.isNotBlank(ruleexprdept)) {
                        entry.set("ruleexprdept", ruleexprsource);
                    }
                });

            });
            String routeAppId = getView().getFormShowParameter().getServiceAppId();

            String url = ExportUtil.export(dys, routeAppId, BCM_INVELIMTEMPLATE);

            // The download and the success log happen only for a non-empty URL. An empty URL
            // produces neither a message nor a log entry.
            if (StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
                //记录操作日志
                writeOperationLog(getOperationExport(), getOperationStstusSuccess());
            }
        }catch (Exception e){
            // On any exception, one failure entry is written per selected row, using that row's
            // number and name, before the error tip is shown.
            for(ListSelectedRow row : ls){
                writeOperationLog(getOperationExport(),row.getNumber(), row.getName() ,getOperationStstusFail());
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("业务规则导出失败，错误信息：%s。", "InvRelationSearchPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]),
                    e.getMessage()));
        }

    }

    /**
     * The same billno key sets both the list order in setFilter and the export sort order.
     */
    private String orderKey() {
        return "billno";
    }

    private void openElimDistributePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invelim_distribution");
        formShowParameter.setCaption(ResManager.loadKDString("权益抵销分配", "InvLimListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long modelId = getModelId();
        Object scenarioId = getScenarioId();
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        if (Objects.nonNull(scenarioId)) {
            formShowParameter.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenarioId));
        }
        // Selected bill numbers are passed as "rows" only when at least one row is selected.
        Set<String> rows = getSelectTemplate();
        if (rows != null && rows.size() > 0) {
            formShowParameter.setCustomParam("rows", rows);
        }
        // The page id joins this page's id, the entity, the model id and the scenario id. With no
        // scenario, String concatenation adds "null", for example
        // "p1_bcm_invelimtemplate_12_null".
        formShowParameter.setPageId(getView().getPageId() + "_" + BCM_INVELIMTEMPLATE + "_" + modelId + "_" + scenarioId);
        if (getView().getMainView() != null) {
            IFormView view = getView().getMainView().getView(getView().getPageId() + "_" + BCM_INVELIMTEMPLATE + "_" + modelId + "_" + scenarioId);
            // If a distribution page with that id is already open in the main view, it is
            // activated before showForm runs.
            if (view != null) {
                view.activate();
            }
        }
        getView().showForm(formShowParameter);
    }

    private Set<String> getSelectTemplate() {
        Set<String> templateNumber = new HashSet<>();
        BillList billList = (BillList) getView().getControl(CTL_BILLSTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Values come from each row's bill number; duplicate numbers collapse in the set.
        rows.stream().forEach(p -> templateNumber.add(p.getBillNo()));
        return templateNumber;
    }

    private Object getScenarioId() {
        Object scenarioId = null;
        Object scenario = getModel().getValue("scenario");
        if (null != scenario) {
            // Returns the scenario's id, or null when no scenario is selected.
            scenarioId = ((DynamicObject) scenario).get("id");
        }
        return scenarioId;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String operateKey = "";
        BeforeDoOperationEventArgs newEvt = evt;
        // The operate key is read only from Audit or UnAudit sources; any other source leaves it
        // empty and reaches the default case.
        if (newEvt.getSource() instanceof Audit) {
            operateKey = ((Audit) newEvt.getSource()).getOperateKey();
        } else if (newEvt.getSource() instanceof UnAudit) {
            operateKey = ((UnAudit) newEvt.getSource()).getOperateKey();
        }
        switch (operateKey) {
            case "audit":
                // The toolbar permission check is skipped when isEPM() is true; the same rule
                // applies to unaudit below.
                if (!isEPM()) {
                    checkPerm("tblcheck");
                }
                break;
            case "unaudit":
                if (!isEPM()) {
                    checkPerm("tblunaudit");
                }
                break;
            default:
                break;
        }
    }


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		BillList billlistap = this.getView().getControl(CTL_BILLSTAP);
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

		String selectFiels = "billno,name";
		// The names and numbers of all selected rows are loaded before the switch, but only the
		// full-success branches use them.
		DynamicObjectCollection alls = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});

		List<String> opDescs = new ArrayList<>();

		switch (operateKey) {
			case "copy":
				// Copy logs the first row of the Copy source's selection, re-read by id, and
				// always records it as a success.
				ListSelectedRow listSelectedRow = ((Copy) afterDoOperationEventArgs.getSource()).getListSelectedData().get(0);
				Object id = listSelectedRow.getPrimaryKeyValue();
				QFilter qcf = new QFilter("id", "=", id);
				DynamicObject data = QueryServiceHelper.queryOne(BCM_INVELIMTEMPLATE, "name,billno", new QFilter[]{qcf});
				writeOperationLog(getOperationCopy(), data.getString("billno"), data.getString("name"), getOperationStstusSuccess());
				break;
			case "audit":
				List<Object> successPkIds = operationResult.getSuccessPkIds();
				// If the success count equals the selection count, every row gets the same suffix
				// chosen by isSuccess; for example, 3 selected and 3 succeeded gives three "billno
				// name启用成功" entries. If there are fewer successes, failed and succeeded ids are
				// queried separately and each gets its own text. The batch log is written in every
				// case, even with no entries.
				if (successPkIds.size() == selectedRows.size()) {
					String opDesc = operationResult.isSuccess() ? ResManager.loadKDString("启用成功", "InvLimListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]) : ResManager.loadKDString("启用失败", "InvLimListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]);
					alls.forEach(a -> opDescs.add(a.getString("billno") + " " + a.getString("name") + opDesc));
				} else if (successPkIds.size() < selectedRows.size()) {
					List<ListSelectedRow> failes = selectedRows.stream().filter(select -> !successPkIds.contains(select.getPrimaryKeyValue())).collect(Collectors.toList());
					List<Object> failIds = failes.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
					DynamicObjectCollection fail = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels, new QFilter[]{new QFilter("id", "in", failIds)});
					DynamicObjectCollection sucess = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels, new QFilter[]{new QFilter("id", "in", successPkIds)});
					fail.forEach(f -> opDescs.add(String.format(ResManager.loadKDString("%1$s %2$s启用失败", "InvLimListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]), f.getString("billno"), f.getString("name"))));
					sucess.forEach(s -> opDescs.add(String.format(ResManager.loadKDString("%1$s %2$s启用成功", "InvLimListPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), s.getString("billno"), s.getString("name"))));

				}
				OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("启用", "InvLimListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]), opDescs, Long.valueOf(getModelId()));
				break;
			case "unaudit":
				List<Object> successIds = operationResult.getSuccessPkIds();
				// Follows the audit branch, but with the disable texts, and builds entries by
				// concatenation instead of format strings.
				if (successIds.size() == selectedRows.size()) {
					String opDesc = operationResult.isSuccess() ? ResManager.loadKDString("禁用成功", "InvLimListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]) : ResManager.loadKDString("禁用失败", "InvLimListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
					alls.forEach(a -> opDescs.add(a.getString("billno") + " " + a.getString("name") + opDesc));
				} else if (successIds.size() < selectedRows.size()) {
					List<ListSelectedRow> failes = selectedRows.stream().filter(select -> !successIds.contains(select.getPrimaryKeyValue())).collect(Collectors.toList());
					List<Object> failIds = failes.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
					DynamicObjectCollection fail = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels, new QFilter[]{new QFilter("id", "in", failIds)});
					DynamicObjectCollection sucess = QueryServiceHelper.query(BCM_INVELIMTEMPLATE, selectFiels, new QFilter[]{new QFilter("id", "in", successIds)});
					fail.forEach(f -> opDescs.add(f.getString("billno") + " " + f.getString("name") + ResManager.loadKDString("禁用失败", "InvLimListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0])));
					sucess.forEach(s -> opDescs.add(s.getString("billno") + " " + s.getString("name") + ResManager.loadKDString("禁用成功", "InvLimListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])));

				}
				OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("禁用", "InvLimListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]), opDescs, Long.valueOf(getModelId()));
				break;
			default:
				break;
		}
	}

	@Override
    protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {
        // Only the key set of the loaded templates is used, turning the given filter into an id-in
        // filter.
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(BCM_INVELIMTEMPLATE,
                "id, number", qFilter1.toArray());
        return new QFilter("id", "in", templates.keySet());
    }

    @Override
    protected String getEntryEntity() {
        return BCM_INVELIMTEMPLATE;
    }

    @Override
    protected QFilter getCatalogqFilter(boolean isContainNull) {
        TreeView tview = (TreeView) getControl("templatecatalog");
        // With no focused node, parentid is the empty string, so the base class is asked to
        // include catalogs with no parent.
        String parentid = tview.getTreeState().getFocusNode() == null ? "" :tview.getTreeState().getFocusNode().get("parentid").toString();
        return super.getCatalogqFilter(StringUtil.isEmptyString(parentid));
    }

    @Override
    protected String getCatalogType() {
        // The enum's type is turned into a String by concatenating it with an empty string.
        return TemplateCatalogTypeEnum.INVCATALOG.getType() + "";
    }
}
