/*
 * Drives a form that edits the entries of one template record (bcm_papertemplate). A tree lists
 * the template's saved entries, and the record of the focused node is loaded into the form model
 * for editing. The page cache carries state between requests: FOCUSNODEID is the focused node,
 * TREELIST the node list, showorgtype the label format, IS_COPY a pending copy, and CACHE_DIM and
 * CACHE_DEFAULT_DIM the model's user-defined dimensions and default members. Opening runs
 * initBaseInfo, then initTree, then refrushEntryInfo; each step reads what the one before stored,
 * first the template on the model, then the focus id. A node with DEFAULT_ENTRY_ID stands for a
 * new unsaved entry, and the toolbar items add, copy, delete, save, refresh, import and export
 * entries, with confirm dialogs answered in confirmCallBack.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 权益底稿分录设置
 */
public class InvsheetEntrySetPlugin extends AbstractBaseFormPlugin implements IBillPlugin {

	/**
	 * Entity number of a single entry record, used to create, load, export and import entries.
	 */
	public static final String BCM_INVSHEETTPLENTRY = "bcm_invsheetttplentrys";
	/**
	 * Page cache key for the serialized map built by getDimKeyCache, read by onGetControl and
	 * geneDimDefaultId.
	 */
	private static final String CACHE_DIM = "cache_dim";
	/**
	 * Page cache key for the serialized default member ids per field built by geneDimDefaultId.
	 */
	private static final String CACHE_DEFAULT_DIM = "cache_default_dim";
	/**
	 * Key of the entry grid, and of the row collection inside an entry record, whose rows carry
	 * the ruleexpr and ruleexprdept columns.
	 */
	private static final String CTL_ENTRYENTITY = "invelimtplentry";
	public static final String ENTRYLISTTREE = "entrylisttree";
	/**
	 * Page cache key for the focused tree node id; DEFAULT_ENTRY_ID there means an unsaved new
	 * entry and ROOT_ENTRY_ID means the root.
	 */
	public static final String FOCUSNODEID = "focusnodeid";
	/**
	 * Page cache key for the JSON list of node maps, so add and copy can append a placeholder
	 * without querying entries again.
	 */
	public static final String TREELIST = "treelist";
	public static final String TOOLBARAP = "toolbarap";
	public static final String BTN_ADDENTRY = "btn_addentry";
	public static final String BTN_SAVE = "btn_save";
	public static final String BTN_DELETE = "btn_delete";
	public static final String BTN_COPYENTRY = "btn_copyentry";
	public static final String BTN_REFRESH = "btn_refresh";
	public static final String EXPORT_SETTING = "export_setting";
	/**
	 * Keys are F7 field keys fed to the single-member F7 setup. The userdefine slots start empty
	 * and are filled per model by getDimKeyCache, in a copy of its own. This map is static, so
	 * every instance of the form shares it.
	 */
	private static final Map<String, String> dimKeys = new HashMap<>();
	/**
	 * Maps the dimN codes returned by getDimensionNumMapped to the userdefineN field keys of the
	 * grid.
	 */
	private static final Map<String, String> userdefineMap2Nums = new HashMap<>();


	/**
	 * Id of the placeholder node for a new entry; while it is focused, checkHasSave returns false.
	 */
	public static final String DEFAULT_ENTRY_ID = "9999999999";
	/**
	 * Id of the tree root built in genListTreeRootNode, also used as parentid of every entry node.
	 */
	public static final String ROOT_ENTRY_ID = "0";
	public static final String BTN_REFRESH_CONFIRM = "btn_refresh_confirm";
	public static final String BTN_SAVE_CONFIRM = "btn_save_confirm";
	public static final String BTN_NODECHANGE_CONFIRM = "btn_nodechange_confirm";
	public static final String BTN_DELETE_CONFIRM = "btn_delete_confirm";
	/**
	 * Page cache flag that is "true" from a copy click until a save or a reload in
	 * refrushEntryInfo; it stops the debit and credit columns clearing each other and keeps the
	 * dirty flag on close.
	 */
	public static final String IS_COPY = "isCopy";
	public static final String BCM_FORMPLUGIN = "fi-bcm-formplugin";
	public static final String CB_PROCESSTXT = "cb_processtxt";
	public static final String IMPORT_SETTING = "import_setting";
	public static final String MYCOMPANY = "mycompany";
	public static final String INTERCOMPANY = "internalcompany";

	static {
		dimKeys.put("entity", "entity");
		dimKeys.put(MYCOMPANY, MYCOMPANY);
		dimKeys.put(INTERCOMPANY, INTERCOMPANY);
		dimKeys.put("process", "process");
		dimKeys.put("changetype", "changetype");
		dimKeys.put("audittrail", "audittrail");
		// Only the data source field has a page key that differs from its field key.
		dimKeys.put("datasource", "datasort");
		dimKeys.put("multigaap", "multigaap");
		dimKeys.put("userdefine1", "");
		dimKeys.put("userdefine2", "");
		dimKeys.put("userdefine3", "");
		dimKeys.put("userdefine4", "");
		dimKeys.put("userdefine5", "");
		dimKeys.put("userdefine6", "");

		userdefineMap2Nums.put("dim1", "userdefine1");
		userdefineMap2Nums.put("dim2", "userdefine2");
		userdefineMap2Nums.put("dim3", "userdefine3");
		userdefineMap2Nums.put("dim4", "userdefine4");
		userdefineMap2Nums.put("dim5", "userdefine5");
		userdefineMap2Nums.put("dim6", "userdefine6");
	}

	/**
	 * Localized status and operation labels written to the operation log after a successful
	 * export.
	 */
	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "InvLimListPlugin_2", BCM_FORMPLUGIN);
	}

	private String getOperationExport() {
		return ResManager.loadKDString("导出", "CheckUpChkListPlugin_5", BCM_FORMPLUGIN);
	}

	/**
	 * These three are set by initBaseInfo from the form's model, scenario and id parameters.
	 */
	private Long modelId;
	private Long scenarioId;
	private Long templateId;

	@Override
	public void initialize() {
		super.initialize();

		// Every key of dimKeys, the empty userdefine slots included, is registered as a
		// single-member picker of type LEAF before onGetControl asks for the controls.
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(new ArrayList<String>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		// Editing buttons are hidden when the form is opened in view status.
		getView().setVisible(!isViewStatus(), BTN_SAVE, BTN_ADDENTRY, BTN_COPYENTRY, BTN_DELETE, EXPORT_SETTING);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String f7Key = beforeF7SelectEvent.getProperty().getName();
		if ("account".equals(f7Key)) {
			List<QFilter> qFilters = new ArrayList<>();
			// The account picker is limited to leaf accounts of this model that have the offset
			// flag set and a storage type other than 3.
			qFilters.add(new QFilter("model.id", "=", getModelId()));
			qFilters.add(QFilter.of("accountpart.isaccountoffset = ?", true));
			qFilters.add(QFilter.of("storagetype != ?", "3"));
			qFilters.add(QFilter.of("isleaf =?", "1"));

			// The picker opens only if at least one such account exists; otherwise a business
			// exception stops the selection and asks for the accounts to be set up.
			if (!QueryServiceHelper.exists("bcm_accountmembertree", qFilters.toArray(new QFilter[3]))) {
				throw new KDBizException(ResManager.loadKDString("不存在参与抵销的科目，请在维度管理中对科目进行相关属性设置。", "InvsheetEntrySetPlugin_0", BCM_FORMPLUGIN));
			}
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setFormId("bos_listf7");
			formShowParameter.getListFilterParameter().setQFilters(qFilters);
		} else if ("audittrail".equals(f7Key)) {
			// The audit trail picker shows only members whose data source is 3, passed either as a
			// list filter or as a serialized custom filter, depending on the show parameter type.
			QFilter sourceFilter = new QFilter("datasource", "=", "3");
			if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(sourceFilter);
				formShowParameter.setFormId("bos_listf7");
				formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
			} else {
				FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
				formShowParameter.setFormId("bos_listf7");
				formShowParameter.setCustomParam("customFilter", sourceFilter.toSerializedString());
			}
		} else if (MYCOMPANY.equals(f7Key) || INTERCOMPANY.equals(f7Key)) {
			BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource();
			// Both company pickers offer the investment dimension system variables.
			source.setSystemVariables(SystemVarsEnum.getInvDimVars());
			// Only on the typed lookup and set-by-id paths, the existing list filters are folded
			// into one and OR-ed with the system variable members, so those values are accepted
			// there too.
			if ("getLookUpList".equals(beforeF7SelectEvent.getSourceMethod())
					|| "setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())) {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
				AtomicReference<QFilter> qFilter = new AtomicReference<>();
				// The first filter becomes the base and each later one is AND-ed into it.
				qFilters.stream().forEach(filter -> {
					if (!Optional.ofNullable(qFilter.get()).isPresent()) {
						qFilter.set(filter);
						return;
					}
					qFilter.get().and(filter);
				});
				// Example: with existing filters A and B the list matches (A and B), or
				// default-model members of the default dimension whose number is among the
				// investment variables.
				QFBuilder qfBuilders = new QFBuilder().add(new QFilter("model", "=", SystemVarsEnum.getDefaultModelId()).and("dimension", "=", SystemVarsEnum.getDefaultDimension()).and("number", "in", SystemVarsEnum.getInvDimVars())).or(qFilter.get());
				formShowParameter.getListFilterParameter().setQFilters(qfBuilders.toList());
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on the two combos and the description field are routed to click.
		addClickListeners("ruleexpr", "ruleexprdept", "description");

		TreeView tview = this.getControl(ENTRYLISTTREE);
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// Clicking the focused node does nothing. Otherwise, unsaved changes on a template
				// that is not enabled raise a save prompt, and confirmCallBack handles the answer
				// under BTN_NODECHANGE_CONFIRM.
				String focusnodeID = getPageCache().get(FOCUSNODEID);
				String selectedNodeID = evt.getNodeId().toString();

				if (!focusnodeID.equals(selectedNodeID)) {
					Long id = ((DynamicObject) getModel().getValue("sheettemplate")).getLong("id");
					DynamicObject invtemplation = BusinessDataServiceHelper.loadSingle(id, "bcm_papertemplate",
							"id,name,number,count,status");

					// When the template's status equals the enable code, changes are left unsaved
					// and the switch goes ahead without a prompt.
					if (getModel().getDataChanged() && invtemplation != null
							&& !invtemplation.get("status").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
						getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存数据?", "InvsheetEntrySetPlugin_6", BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_NODECHANGE_CONFIRM));

					} else {
						// Switching stores the new focus and its parent id before
						// refrushEntryInfo, which reads the focus from the page cache.
						TreeNodeClickListener.super.treeNodeClick(evt);
						getPageCache().put(FOCUSNODEID, selectedNodeID);
						getPageCache().put("parent", evt.getParentNodeId().toString());
						refrushEntryInfo();
					}
				}
			}
		});
		addItemClickListeners(TOOLBARAP);
		BasedataEdit account = this.getControl("account");
		BasedataEdit at = this.getControl("audittrail");
		BasedataEdit mycompany = this.getControl(MYCOMPANY);
		BasedataEdit intercompany = this.getControl(INTERCOMPANY);
		// These four pickers go through beforeF7Select; the relation type picker below has its own
		// handler.
		account.addBeforeF7SelectListener(this);
		at.addBeforeF7SelectListener(this);
		mycompany.addBeforeF7SelectListener(this);
		intercompany.addBeforeF7SelectListener(this);

		BasedataEditSingleMemberF7 dataSort = this.getControl("datasource");
		BasedataEditSingleMemberF7 multiGap = this.getControl("multigaap");
		BasedataEditSingleMemberF7 changeType = this.getControl("changetype");
		// Data source, multigaap and change type pickers get a filter of the members that the
		// current row's account allows; getDimMapFilter returns null when the row has no account.
		dataSort.setCustomFilter(getDimMapFilter(DimTypesEnum.DATASORT.getNumber(), "account"));
		multiGap.setCustomFilter(getDimMapFilter(DimTypesEnum.MULTIGAAP.getNumber(), "account"));
		changeType.setCustomFilter(getDimMapFilter(DimTypesEnum.CHANGETYPE.getNumber(), "account"));

		Map<String, String> dimKeyCache = getDimKeyCache();
		// Only user-defined slots that the model fills get such a filter.
		for (int i = 1; i <= 6; i++) {
			String userDefinedIndex = "userdefine" + i;
			String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
			if (StringUtils.isNotEmpty(userDefinedNumber)) {
				BasedataEditSingleMemberF7 userControl = this.getControl(userDefinedIndex);
				userControl.setCustomFilter(getDimMapFilter(userDefinedNumber, "account"));
			}
		}

		BasedataEdit invRelationType = getControl("relationtype");
		invRelationType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			Object id = ((DynamicObject) getModel().getValue("sheettemplate")).get("id");
			String baseDataId = String.join(".", "invrelationtype", "fbasedataid");
			// The allowed relation types are the ids in the template's invrelationtype
			// multi-select, read as one row per selected id.
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", baseDataId, new QFBuilder("id", "=", id).toArray());
			List<Long> collect = query.stream().map(dy -> dy.getLong(baseDataId)).collect(Collectors.toList());
			FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setCustomParam("pks", collect);
			// The category defaults to relation and follows the category of the current value when
			// one is set.
			String categorized = InvRelationTypeConstant.CatalogEnum.relation.getCode();
			DynamicObject relationtype = (DynamicObject) getModel().getValue("relationtype");
			if (Objects.nonNull(relationtype)) {
				formShowParameter.setCustomParam("invrelatypebase", relationtype);
				categorized = relationtype.getString("categorized");
			}
			QFilter qFilters = new QFilter("id", "in", collect);
			// The category filter is skipped on the lookup and set-by-id paths, so any relation
			// type of the template is accepted there.
			if (!"getLookUpList".equals(beforeF7SelectEvent.getSourceMethod())
					&& !"setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())) {
				qFilters.and(new QFilter("categorized", "=", categorized));
			}
			formShowParameter.setCustomParam("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
			beforeF7SelectEvent.addCustomQFilter(qFilters);
		});
		// The adjust catalog picker is filtered by the model id taken from the form parameters.
		AdjustCatalogUtil.setAdjustCatalogFilter(this.getControl("adjustcatalog"), String.valueOf((Long) getView().getFormShowParameter().getCustomParam("model")));
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		if ("description".equals(key)) {
			// Only the first selected row is edited; with no selection nothing opens.
			int[] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
			if (selectRows.length < 1) {
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_largertextedit");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			int selectRow = selectRows[0];
			formShowParameter.setCustomParam("textareafield", getModel().getValue("description", selectRow));
			Object billstatus = this.getModel().getValue("billstatus");
			// Entries in status C open the large text editor locked.
			if (billstatus != null && BillStatus.C.name().equals(billstatus)) {
				formShowParameter.setCustomParam("lock", Boolean.TRUE);
			}
			formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
			getView().showForm(formShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if ("description".equals(actionId) && e.getReturnData() != null) {
			// The text goes to the row selected when the editor closes, and an empty string is
			// used if the returned map has no text.
			int[] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
			if (selectRows.length < 1) {
				return;
			}
			int selectRow = selectRows[0];
			Map<String, String> returnData = (HashMap)e.getReturnData();
			this.getModel().setValue("description", returnData.getOrDefault("textareafield", ""), selectRow);
		} else if (IMPORT_SETTING.equals(actionId)) {
			// The display type is read before the reload and written back after the refresh, so
			// the imported entries show in the same format; the count is updated first so the
			// template matches the imported rows.
			String showOrgType = (String)this.getValue("showorgtype");
			updateEntryCount();
			initData();
			this.getView().invokeOperation("refresh");
			this.setValue("showorgtype", showOrgType);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		if (BTN_DELETE_CONFIRM.equals(event.getCallBackId())) {
			if (event.getResult() == MessageBoxResult.Yes) {
				String focusnodeID = getPageCache().get(FOCUSNODEID);
				// The placeholder has no stored record, so only a saved entry is deleted and
				// recounted. Either way, initTree no longer finds the old id and focuses the first
				// remaining entry, or a new placeholder when none remain.
				if (!DEFAULT_ENTRY_ID.equals(focusnodeID)) {
					DeleteServiceHelper.delete(getModel().getDataEntityType(),
							new Long[] { (Long)getModel().getValue("id") });
					updateEntryCount();
				}
				initTree();
				refrushEntryInfo();
				getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "InvsheetEntrySetPlugin_7", BCM_FORMPLUGIN, new Object[0]));
			}
		} else if (BTN_SAVE_CONFIRM.equals(event.getCallBackId())) {
			if (event.getResult() == MessageBoxResult.Yes) {
				// Only the save runs; the add or copy that raised the prompt has to be clicked
				// again.
				getView().invokeOperation("save");
			}
		} else if (BTN_NODECHANGE_CONFIRM.equals(event.getCallBackId())) {
			TreeView tview = (TreeView)this.getControl(ENTRYLISTTREE);
			// Here the tree state already points at the clicked node, while FOCUSNODEID still
			// holds the node being edited; the two are used either to move on or to go back.
			String focusNodeId = tview.getTreeState().getFocusNodeId();
			if (event.getResult() == MessageBoxResult.Yes) {
				OperationResult saveResult = this.getView().invokeOperation("save");
				// On a successful save the clicked node becomes the focus and is loaded; a failed
				// save puts the tree focus back on the old node and keeps its edits.
				if (saveResult.isSuccess()) {
					this.getPageCache().put(FOCUSNODEID, focusNodeId);
					tview.focusNode(new TreeNode("", focusNodeId, ""));
					refrushEntryInfo();
				} else {
					String oldNodeId = this.getPageCache().get(FOCUSNODEID);
					tview.focusNode(new TreeNode("", oldNodeId, ""));
				}
			} else {
				// Answering No drops the edits: the clicked node becomes the focus and initTree
				// rebuilds from saved entries, which also removes an unsaved placeholder.
				this.getPageCache().put(FOCUSNODEID, focusNodeId);
				initTree();
				refrushEntryInfo();
			}
		} else if (BTN_REFRESH_CONFIRM.equals(event.getCallBackId())) {
			if (event.getResult() == MessageBoxResult.Yes) {
				getView().invokeOperation("refresh");
			}
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		// Only the first change in the set is read, and its row index is used for every update
		// below.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		if ("account".equals(key)) {
			DynamicObject account = (DynamicObject)getModel().getValue("account", rowIndex);
			if (account == null) {
				return;
			}
			long accId = account.getLong("id");

			// For each dimension number, the member ids this account allows, looked up through the
			// page cache.
			Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), this.getPageCache());

			Map<String, String> dimNumberMap = getDimNumberMap();

			// Each mapped field is then auto-filled or cleared for this row by setDimMemFilter.
			for (Map.Entry<String, String> entry : dimNumberMap.entrySet()) {
				setDimMemFilter(rowIndex, map, entry.getKey(), entry.getValue());
			}
		} else if ("showorgtype".equals(key)) {
			// The new display type is cached and the tree is rebuilt so the node labels change.
			String showType = (String)this.getModel().getValue("showorgtype");
			getPageCache().put("showorgtype", showType);
			initTree();
		} else if ("ruleexpr".equals(key) || "ruleexprdept".equals(key)) {
			int[] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
			// Debit and credit exclude each other: setting one clears the other on the first
			// selected row. This is skipped while a copy is pending, so copied rows keep both
			// values.
			if (selectRows.length < 1 || Boolean.parseBoolean(getPageCache().get(IS_COPY))) {
				return;
			}
			int selectRow = selectRows[0];
			// The clearing runs between beginInit and endInit, so it is done as initialization
			// rather than as a user edit.
			this.getModel().beginInit();
			if ("ruleexpr".equals(key)) {
				this.getModel().setValue("ruleexprdept", "", selectRow);
			} else {
				this.getModel().setValue("ruleexpr", "", selectRow);
			}
			this.getView().updateView();
			this.getModel().endInit();
		}

	}

	public void beforeClosed(BeforeClosedEvent args) {
		super.beforeClosed(args);
		// For a saved entry that is not a pending copy, the dirty flag is cleared so closing does
		// not prompt; a placeholder or copy keeps the flag.
		if (!checkHasSave() && !Boolean.parseBoolean(getPageCache().get(IS_COPY))) {
			getModel().setDataChanged(false);
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		
		// Only a Save on an entry node is checked: at most one row may use the balance item bn,
		// and every extension dimension id used in the rows must still be in the template's
		// layout.
		if (source instanceof Save && !this.checkRootNode()) {
			DynamicObjectCollection invTemplateEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("invelimtplentry");
			Set<Long> collect = new HashSet<>(16);
			int bncount = 0;
			for (DynamicObject dynamicObject : invTemplateEntry) {
				String ruleexpr = (String) dynamicObject.get("ruleexpr");
				String ruleexprdept = (String) dynamicObject.get("ruleexprdept");
				// A row counts once toward the bn limit if either column is bn, and then adds no
				// id to the check even if its other column holds one. Example: one row with debit
				// bn and another with credit bn give a count of 2 and cancel the save.
				if ((!StringUtils.isEmpty(ruleexpr) && ruleexpr.equals("bn"))
						|| (!StringUtils.isEmpty(ruleexprdept) && ruleexprdept.equals("bn"))) {
					bncount++;
					if (bncount > 1) {
						getView().showErrorNotification(ResManager.loadKDString("分录行设置平衡数多于1行。", "InvsheetEntrySetPlugin_11", BCM_FORMPLUGIN, new Object[0]));
						args.setCancel(true);
						return;
					}
					continue;
				}
				
				if (!StringUtils.isEmpty(ruleexpr)) {
					// The debit id is taken first; the credit id is collected only when the debit
					// column is empty.
					collect.add(LongUtil.toLong(ruleexpr));
					continue;
				}

				if (!StringUtils.isEmpty(ruleexprdept)) {
					collect.add(LongUtil.toLong(ruleexprdept));
				}
			}
			
			QFBuilder qfBuilder = new QFBuilder("template.id", "=", ((DynamicObject) this.getModel().getValue("sheettemplate")).get("id"));
			// 拓展维数据的校验
			qfBuilder.add(new QFilter("extdimid.id", "in", collect));
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invsheetacclayout", "id,extdimid.id as extdimid,extdimid.name as name,extdimid.number as number", qfBuilder.toArray());
			Set<Long> extdimids = doc.stream().map(acc -> acc.getLong("extdimid")).collect(Collectors.toSet());
			// The ids used in rows but missing from the layout. Example: rows using 101 and 202
			// while the layout holds only 101 give {202}.
			Sets.SetView<Long> difference = Sets.difference(collect, extdimids);
			// 存在借贷方配置的拓展维数据已被删除
			if (difference.size() > 0) {
				// Each row's id is worked out again the same way, debit first and credit when the
				// debit gives null; the seq of every row whose id is in the difference goes into
				// the message, joined by commas in no fixed order.
				Set<String> numbers = invTemplateEntry.stream().filter((entry) -> difference.contains(LongUtil.toLong(entry.get("ruleexpr")) == null ? LongUtil.toLong(entry.get("ruleexprdept")) : LongUtil.toLong(entry.get("ruleexpr")))).map((dy) -> {
                    return dy.get("seq") + "";
                }).collect(Collectors.toSet());

                String numbermsg = String.join(",", numbers);
                String msg = String.format(ResManager.loadKDString("第[%s]分录行借贷配置项可能已经被删除，请刷新并重新选择。", "InvsheetEntrySetPlugin_9", BCM_FORMPLUGIN, new Object[0]), numbermsg);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			if (!checkHasSave()) {
				// A new entry or a copy is still on the placeholder, so the focus moves to the
				// saved primary key and the template count is refreshed; afterCopyData focused the
				// placeholder, so copies take this path too.
				getPageCache().put(FOCUSNODEID, args.getOperationResult().getSuccessPkIds().get(0) + "");
				updateEntryCount();
			}
			// initTree then rebuilds the tree and keeps the focus on the saved entry by its id.
			initTree();
			getPageCache().put(IS_COPY, "false");
			// The number stays editable only for a new or copied entry and is locked once it is
			// saved.
			getView().setEnable(false, new String[] { "number" });

		}

	}

	private void updateEntryCount() {
		// Counts the template's entries in storage and writes the total to the template's count
		// field, so it has to run after the save or delete has reached storage.
		long id = (long)((DynamicObject)getModel().getValue("sheettemplate")).get("id");
		int size = InvSheetTemplateService.getSheetEntryList(getModelId(), id).size();
		DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bcm_papertemplate");
		template.set("count", size);
		SaveServiceHelper.update(template);
	}

	public void onGetControl(OnGetControlArgs e) {
		String f7Key = e.getKey();
		// Controls are supplied only once CACHE_DIM exists. The cached map turns a field key into
		// the page key the member picker uses, for example datasource into datasort, or
		// userdefine1 into the dimension number cached for that slot.
		String cacheDim = getPageCache().get(CACHE_DIM);
		Control ctrl;
		if (!StringUtils.isEmpty(cacheDim)) {
			Map<String, String> cachDimKeys = (Map)ObjectSerialUtil.deSerializedBytes(cacheDim);
			
			String pagekey = cachDimKeys.get(f7Key);
			if (this.getDimKeysFromCache().containsKey(f7Key)) {
				SingleF7TypeEnum type = this.getDimKeysFromCache().get(f7Key);
				// Built pickers are kept in cacheControls and reused, so each field key gets its
				// picker built once.
				ctrl = this.cacheControls.get(f7Key);
				if (ctrl != null) {
					e.setControl(ctrl);
				} else {
					BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), pagekey, f7Key, (ev) -> {
						this.getSingleMemberF7Handle(Lists.newArrayList(this.getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev);
					}, false, type);
					f7.setDisplayProp("name");
					Map<String, Object> customData = f7.getCustomData();
					if (customData == null) {
						customData = new HashMap<>();
						f7.setCustomData(customData);
					}
					customData.put("isContainShare", false);
					e.setControl(f7);
					this.cacheControls.put(f7Key, f7);
				}
			}

		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initData();
	}

	/**
	 * Order matters: initBaseInfo puts the template on the model for initTree, and initTree sets
	 * the focus that refrushEntryInfo loads.
	 */
	private void initData() {
		try {
			this.initBaseInfo();
			this.initTree();
			refrushEntryInfo();
		} catch (NotificationException ex) {
			log.error(ex);
			getView().getParentView().showTipNotification(ex.getMessage());
			getView().getParentView().close();
			getView().close();
		}
	}

	public void itemClick(ItemClickEvent evt) {
		if (isViewStatus()) {
			return;
		}

		super.itemClick(evt);
		// Delete and copy are refused on the root node before any other check.
		if ((BTN_DELETE.equals(evt.getItemKey()) || BTN_COPYENTRY.equals(evt.getItemKey())) && this.checkRootNode()) {
			getView().showTipNotification(ResManager.loadKDString("根节点不允许删除或复制。", "InvsheetEntrySetPlugin_10", BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		if (BTN_ADDENTRY.equals(evt.getItemKey()) || BTN_COPYENTRY.equals(evt.getItemKey())) {
			// 未保存提示保存后再操作
			if(!this.checkHasSave()) {
				getView().showConfirm(ResManager.loadKDString("新增数据未保存，请先保存数据?", "InvsheetEntrySetPlugin_4", BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.Toast);
				return;
			}
			
			if (this.getModel().getDataChanged()) {
				getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存数据?", "InvsheetEntrySetPlugin_6", BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_SAVE_CONFIRM, this));
				return;
			}
		}
		
		// Refresh asks first while a placeholder is focused or the data is dirty; Yes runs the
		// refresh operation through confirmCallBack rather than initData.
		if (BTN_REFRESH.equals(evt.getItemKey()) && (!this.checkHasSave() || this.getModel().getDataChanged())) {
            getView().showConfirm(ResManager.loadKDString("数据未保存，是否继续刷新?", "InvsheetEntrySetPlugin_8", BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_REFRESH_CONFIRM, this));
            return;
		}
		
		if (BTN_ADDENTRY.equals(evt.getItemKey())) {
			// Appends the placeholder to the cached node list and focuses it, which puts
			// DEFAULT_ENTRY_ID into FOCUSNODEID so refrushEntryInfo creates a blank entry; the
			// longer list is not stored back in TREELIST.
			List<Map<String, String>> treeList = SerializationUtils.fromJsonStringToList(getPageCache().get(TREELIST), Map.class);
			treeList.add(addNewEntryNode());
			updateTreeView(DEFAULT_ENTRY_ID, treeList);
			refrushEntryInfo();
		} else if (BTN_DELETE.equals(evt.getItemKey())) {
			getView().showConfirm(ResManager.loadKDString("是否确认删除分录数据?", "InvsheetEntrySetPlugin_1", BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_DELETE_CONFIRM, this));
		} else if (BTN_COPYENTRY.equals(evt.getItemKey())) {
			// IS_COPY stays true until a save or a reload resets it; the copied data then gets its
			// name, number and tree node in afterCopyData.
			getPageCache().put(IS_COPY, "true");
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			((BaseModel)this.getModel()).copy(dataEntity.get("id"), true);
			getView().setEnable(true, new String[] { "number" });
		} else if (BTN_REFRESH.equals(evt.getItemKey())) {
			initData();
		}else if (EXPORT_SETTING.equals(evt.getItemKey())) {
			this.exportSetting();
		}else if (IMPORT_SETTING.equals(evt.getItemKey())) {
			String importTitle = ResManager.loadKDString("权益底稿分录设置", "InvsheetEntrySetPlugin_12", BCM_FORMPLUGIN, new Object[0]);
			// The import form reports back under IMPORT_SETTING, which closedCallBack handles by
			// recounting and reloading.
			super.invokeOperation(BCM_INVSHEETTPLENTRY, "kd.fi.bcm.formplugin.invest.InvSheetTemplatetSettingImportPlugin", importTitle, IMPORT_SETTING);
		}
	}

	private void exportSetting() {
		try {
			long templateId = (long)((DynamicObject)getModel().getValue("sheettemplate")).get("id");
			DynamicObjectCollection sheetEntryList = InvSheetTemplateService.getSheetEntryList(getModelId(), templateId);
			// Entries are exported from stored records of this template, not from the form, so
			// unsaved edits are left out.
			Object[] ids = sheetEntryList.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList()).toArray();
			Map<Object, DynamicObject> entryMaps = BusinessDataServiceHelper.loadFromCache(ids, BCM_INVSHEETTPLENTRY);
			DynamicObject[]  dys = entryMaps.values().stream().collect(Collectors.toList()).toArray(new DynamicObject[0]);
			 
			// With no stored entries a tip is shown and nothing is exported.
			if(CollectionUtils.isEmpty(entryMaps.values())) {
				this.getView().showTipNotification(ResManager.loadKDString("当前页面无分录设置", "InvsheetEntrySetPlugin_14", BCM_FORMPLUGIN, new Object[0]));
				 return;
			}
			
			Set<Long> extIds = new HashSet<>(16);
			Arrays.stream(dys).forEach(item -> {
				// 带出关系类型的分类
				 item.set("categorized",item.get("relationtype.categorized"));
			     DynamicObjectCollection entryDys = item.getDynamicObjectCollection("invelimtplentry");
				 entryDys.stream().forEach(entry ->{
					 String ruleexpr = entry.getString("ruleexpr");
					 String  ruleexprdept = entry.getString("ruleexprdept");
					 // Ids from both columns are gathered, skipping blanks and bn, so one query
					 // fetches every needed extension structure number.
					 if(!StringUtils.isBlank(ruleexpr) && !"bn".equals(ruleexpr)) {
						 extIds.add(LongUtil.toLong(ruleexpr));
					 }
					 if(!StringUtils.isBlank(ruleexprdept) && !"bn".equals(ruleexprdept)) {
						 extIds.add(LongUtil.toLong(ruleexprdept));
					 }
				 });
			});
			
			DynamicObjectCollection extDims = QueryServiceHelper.query("bcm_structofextend", "id,number", new QFilter[]{new QFilter("id", "in", extIds)});
			// Ids map to their structure rows; if an id repeats, the first row is kept.
			Map<Long, DynamicObject> extDimMaps = extDims.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v,(v1,v2) ->v1));
			
			Arrays.stream(dys).forEach(item -> {
			     DynamicObjectCollection entryDys = item.getDynamicObjectCollection("invelimtplentry");
				 entryDys.stream().forEach(entry ->{
					 String ruleexpr = entry.getString("ruleexpr");
					 String  ruleexprdept = entry.getString("ruleexprdept");
					 if(!StringUtils.isBlank(ruleexpr) && !"bn".equals(ruleexpr)) {
						 // Stored ids are replaced by structure numbers, so the exported file
						 // carries numbers; bn values are written as they are.
						 entry.set("ruleexpr", extDimMaps.get(LongUtil.toLong(ruleexpr)).getString("number"));
					 }
					 if(!StringUtils.isBlank(ruleexprdept) && !"bn".equals(ruleexprdept)) {
						 entry.set("ruleexprdept", extDimMaps.get(LongUtil.toLong(ruleexprdept)).getString("number"));
					 }
				 });
			});

			String routeAppId = getView().getFormShowParameter().getServiceAppId();
			String url = ExportUtil.export(dys, routeAppId, BCM_INVSHEETTPLENTRY);
			if (StringUtils.isNotEmpty(url)) {
				// The download starts and the log is written only when the export returns a
				// non-empty url.
				this.getClientViewProxy().addAction("download", url);
				this.writeOperationLog(getOperationExport(), getOperationStstusSuccess());// 写日志
			}
		} catch (Exception e) {
			// Any exception becomes a tip carrying its message instead of propagating.
			this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：%s", "InvsheetEntrySetPlugin_13", BCM_FORMPLUGIN, new Object[0]), e.getMessage())); // 反馈错误信息
		}
	}

	public boolean checkHasSave() {
		// Returns false only while the placeholder is focused; an unset focus counts as saved.
		String nodeId = this.getPageCache().get(FOCUSNODEID);
		if (DEFAULT_ENTRY_ID.equals(nodeId)) {
			return false;
		}
		return true;
	}
	
	public boolean checkRootNode() {
		// True only when the tree root is focused.
		String nodeId = this.getPageCache().get(FOCUSNODEID);
		if (ROOT_ENTRY_ID.equals(nodeId)) {
			return true;
		}
		return false;
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject modelDyn = (DynamicObject)this.getModel().getValue("model");
		this.initComboItems();
		EntryGrid grid = (EntryGrid)this.getControl(CTL_ENTRYENTITY);
		Map<String, String> dimKeyCache = getDimKeyCache();
		// Each user-defined column is shown, titled with its dimension name and made mandatory
		// only when the model fills that slot; empty slots are hidden.
		for (int i = 1; i <= 6; i++) {
			String userDefinedIndex = "userdefine" + i;
			String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
			if (StringUtils.isNotEmpty(userDefinedNumber)) {
				String userDefinedName = dimKeyCache.get(new StringBuilder().append(userDefinedIndex).append("name").toString());
				grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
				grid.setMustInput(userDefinedIndex, true);
				getView().setVisible(true, new String[] { userDefinedIndex });
			} else {
				getView().setVisible(false, new String[] { userDefinedIndex });
			}
		}
		// Data source and multigaap columns follow the model's support flags, and the mycompany
		// column follows whether the model has that dimension; a hidden column is also not
		// mandatory.
		boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
		getView().setVisible(isspptdatasort, new String[] { "datasource" });
		grid.setMustInput("datasource", isspptdatasort);
		boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
		getView().setVisible(isspptmultrule, new String[] { "multigaap" });
		grid.setMustInput("multigaap", isspptmultrule);
		boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong("id"));
		getView().setVisible(existsMyCompanyDim, new String[] { MYCOMPANY });
		grid.setMustInput(MYCOMPANY, existsMyCompanyDim);
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		this.fillEntryRow(rowDataEntities);
	}

	private void fillEntryRow(RowDataEntity[] rowDataEntities) {
		IDataModel model = this.getModel();
		DynamicObject modelDyn = (DynamicObject)model.getValue("model");
		// The debit and credit lists are rebuilt first; each new row then gets the default member
		// of every field from geneDimDefaultId, parsed from the cached string ids. With no model
		// set, rows stay empty.
		this.initDCCommon();
		if (modelDyn != null) {
			Map<String, String> dimDefaultId = geneDimDefaultId(modelDyn);
			for (RowDataEntity rowData : rowDataEntities) {
				for (Map.Entry<String, String> entry : dimDefaultId.entrySet()) {
					model.setValue(entry.getKey(), Long.valueOf(entry.getValue()), rowData.getRowIndex());
				}
			}
		}
	}

	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		String name = model.getDataEntity(true).getString("name");
		// The copy's name gets the suffix copy, so a source named Share becomes Sharecopy.
		model.setValue("name", name + "copy");

		String templateNumber = (String)this.getView().getFormShowParameter().getCustomParam("number");
		long templateId = (long)((DynamicObject)this.getModel().getValue("sheettemplate")).get("id");
		// The number is the template number followed by the next sequence string for this
		// template, as for a new entry in refrushEntryInfo.
		String seqStr = InvSheetTemplateService.getMaxEntrySeq(getModelId(), templateId, templateNumber);
		model.setValue("number", templateNumber + seqStr);

		// The display type comes from the page cache, where initBaseInfo and propertyChanged keep
		// it.
		String showOrgType = getPageCache().get("showorgtype");
		model.setValue("showorgtype", showOrgType);
		// A placeholder node is appended and focused, so FOCUSNODEID becomes DEFAULT_ENTRY_ID and
		// checkHasSave treats the copy as unsaved.
		List<Map<String, String>> treeList = SerializationUtils.fromJsonStringToList(getPageCache().get(TREELIST), Map.class);
		treeList.add(addNewEntryNode());
		updateTreeView(DEFAULT_ENTRY_ID, treeList);
	}

	public void afterLoadData(EventObject e) {
		IDataModel model = this.getModel();
		String status = (String)model.getValue("billstatus");
		initComboItems();
		// Only entries in status C are patched with missing user-defined members.
		if ("C".equals(status)) {
			int entryRowCount = model.getEntryRowCount(CTL_ENTRYENTITY);
			boolean modify = false;
			Map<String, String> dimDefaultId = null;
			DynamicObject modelDyn = (DynamicObject)model.getValue("model");

			// 自定义维度未设置时补充默认成员
			if (entryRowCount > 0) {
				Map<String, String> cachDimKeys = this.getDimKeyCache();
				// Slots are walked from userdefine1, and the walk stops at the first empty one.
				// Row 0 alone decides whether a slot is patched, and then every row gets the
				// default. Example: slots 1 and 2 are set and row 0 has no userdefine2, so
				// userdefine2 of all rows is set to the default id.
				for (int i = 1; i <= 6; i++) {
					String value = cachDimKeys.get("userdefine" + i);
					if (!StringUtils.isNotEmpty(value)) {
						break;
					}
					if (model.getValue("userdefine" + i, 0) == null) {
						for (int j = 0; j < entryRowCount; j++) {
							// Defaults are fetched only when a slot needs patching, and at most
							// once per load.
							if (dimDefaultId == null) {
								dimDefaultId = this.geneDimDefaultId(modelDyn);
							}
							if (Objects.nonNull(dimDefaultId.get("userdefine" + i))) {
								model.setValue("userdefine" + i, Long.valueOf(dimDefaultId.get("userdefine" + i)), j);
								modify = true;
							}
						}
					}
				}
			}
			// A patched entry is saved to storage at once instead of being left as an unsaved
			// change.
			if (modify) {
				SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)});
			}

		}

	}

	private void initBaseInfo() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		this.modelId = (Long)formShowParameter.getCustomParam("model");
		this.scenarioId = (Long)formShowParameter.getCustomParam("scenario");
		this.templateId = (Long)formShowParameter.getCustomParam("id");

		// Both model and template id are required; without them an error is shown and a
		// KDBizException aborts, which initData does not catch.
		if (this.modelId != null && this.templateId != null) {
			IDataModel model = this.getModel();
			model.setValue("model", this.modelId);
			model.setValue("scenario", this.scenarioId);
			DynamicObject dynamicObject;
			// A load failure clears the dirty flag and is rethrown as a NotificationException, so
			// initData can close the form.
			try {
				dynamicObject = BusinessDataServiceHelper.loadSingle(this.templateId, "bcm_papertemplate", "id,name,number,count");
			} catch (Exception e) {
				getModel().setDataChanged(false);
				throw new NotificationException(e);
			}

			model.setValue("sheettemplate", dynamicObject);
			String showType = getPageCache().get("showorgtype");
			// The display type falls back to 2, number and name, on first open and is then kept in
			// the page cache for rebuilds and new entries.
			showType = StringUtils.isEmpty(showType) ? "2" : showType;
			getPageCache().put("showorgtype", showType);
			model.setValue("showorgtype", showType);

		} else {
			String errorMeg = ResManager.loadKDString("体系或模板ID为空。", "InvsheetEntrySetPlugin_5", BCM_FORMPLUGIN, new Object[0]);
			this.getView().showErrorNotification(errorMeg);
			throw new KDBizException(errorMeg);
		}
	}

	private void refrushEntryInfo() {
		String nodeid = this.getPageCache().get(FOCUSNODEID);

		String showorgtype = this.getPageCache().get("showorgtype");
		DynamicObject dynamicObject = new DynamicObject();
		// The placeholder gets a new record: the template number plus the next sequence, or an
		// empty number when the form has no template number, journaltype 1, and the current
		// display type.
		if (nodeid.equals(DEFAULT_ENTRY_ID)) {

			String templateNumber = (String)getView().getFormShowParameter().getCustomParam("number");
			long id = (long)((DynamicObject)this.getModel().getValue("sheettemplate")).get("id");
			DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bcm_papertemplate");
			String seqStr = InvSheetTemplateService.getMaxEntrySeq(getModelId(), id, templateNumber);

			dynamicObject = BusinessDataServiceHelper.newDynamicObject(BCM_INVSHEETTPLENTRY);
			dynamicObject.set("number", (StringUtils.isNotEmpty(templateNumber) ? templateNumber + seqStr : ""));
			dynamicObject.set("journaltype", Integer.valueOf(1));
			dynamicObject.set("showorgtype", showorgtype);
			dynamicObject.set("sheettemplate", template);

			this.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.valueOf(true));
			this.getModel().createNewData(dynamicObject);
			// createNewData replaces the model's data, so initBaseInfo runs again to put the
			// model, scenario, template and display type back.
			this.initBaseInfo();
			this.getView().setEnable(true, new String[] { "number" });
		} else {
			try {
				// A saved node's record is loaded by the node id; a failure is only logged and the
				// form keeps what it showed before.
				dynamicObject = BusinessDataServiceHelper.loadSingle(nodeid, BCM_INVSHEETTPLENTRY);
				dynamicObject.set("showorgtype", showorgtype);
				this.getModel().setValue("id", dynamicObject.get("id"));
               
				this.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.valueOf(true));
				this.getModel().createNewData(dynamicObject);
				this.getView().setEnable(false, new String[] { "number" });
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}

		this.initComboItems();
		String cbProcessValue = (String) this.getView().getFormShowParameter().getCustomParam("cb_process_value");
		Long processId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("process"));
		// When a process id was passed but no text, the text is built as number, space, name of
		// that leaf process member.
		if(StringUtils.isBlank(cbProcessValue) && LongUtil.isvalidLong(processId)){
			DynamicObject process = getProcess(getModelId(),processId);
			cbProcessValue = process.getString("number") + " " +process.getString("name");
		}
		this.getModel().setValue(CB_PROCESSTXT,cbProcessValue);
		this.getModel().setValue("process",processId);

		this.getView().setEnable(false, new String[] { CB_PROCESSTXT });
		this.initDCCommon();
		this.getView().updateView();
		this.getModel().setDataChanged(false);
		// A placeholder is left dirty so switching or closing prompts, while a loaded entry starts
		// clean.
		if (nodeid.equals(DEFAULT_ENTRY_ID)) {
			this.getModel().setDataChanged(true);
		} else {
			this.getModel().setDataChanged(false);
		}
		// A loaded node ends any pending copy.
		this.getPageCache().put(IS_COPY, "false");

	}

	protected void initTree() {
		String nodeid = getPageCache().get(FOCUSNODEID);
		String showType = getPageCache().get("showorgtype");
		// The old focus id is read and then removed, so updateTreeView alone decides and stores
		// the new focus.
		getPageCache().remove(FOCUSNODEID);
		long templateId = (long)((DynamicObject)this.getModel().getValue("sheettemplate")).get("id");
		DynamicObjectCollection sheetEntryList = InvSheetTemplateService.getSheetEntryList(getModelId(), templateId);
		List<Map<String, String>> treeList = this.getEntryListTreeNode(sheetEntryList, showType);

		// A template without entries shows a single placeholder, so there is always a node to
		// edit.
		if (treeList.size() == 0) {
			LinkedHashMap<String, String> newEntryNode = addNewEntryNode();
			treeList.add(newEntryNode);
		}
		// TREELIST holds only saved entries or the lone placeholder; nodes added later by add and
		// copy are not written back.
		getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
		updateTreeView(nodeid, treeList);
	}

	private LinkedHashMap<String, String> addNewEntryNode() {
		// Placeholder node under the root with the fixed DEFAULT_ENTRY_ID and the localized
		// new-entry label.
		LinkedHashMap<String, String> memberMap = new LinkedHashMap<>();
		memberMap.put("id", DEFAULT_ENTRY_ID);
		memberMap.put("number", "number");
		memberMap.put("name", ResManager.loadKDString("新建分录", "InvsheetEntrySetPlugin_2", BCM_FORMPLUGIN, new Object[0]));
		memberMap.put("parentid", "0");
		return memberMap;
	}

	private void updateTreeView(String nodeid, List<Map<String, String>> treeList) {
		TreeNode treeRootNode = this.genListTreeRootNode(treeList);
		TreeView tree = (TreeView)this.getControl(ENTRYLISTTREE);
		tree.deleteAllNodes();
		tree.addNode(treeRootNode);
		// If the old id is no longer in the tree, as after a delete, focus falls to the first
		// entry, or to the root when there are none; the chosen id goes back into FOCUSNODEID.
		TreeNode fo = this.findFocusNodeById(nodeid, treeRootNode);
		if (fo == null) {
			if (treeRootNode.getChildren() != null && treeRootNode.getChildren().size() > 0) {
				fo = treeRootNode.getChildren().get(0);

			} else {
				fo = treeRootNode;
			}
		}
		getPageCache().put(FOCUSNODEID, fo.getId());
		tree.focusNode(fo);
	}

	/**
	 * Display types: "2" gives "number name", "3" gives "name currency", "4" gives "number name
	 * currency". Without a currency, type "3" shows only the name and type "4" the number and name.
	 * Any other value shows the name.
	 */
	private static String formatDisplayName(String showType, String name, String number, String currencyName) {
		String formatName = name;
		// An empty type counts as 2. getEntryListTreeNode passes an empty currency, so in the tree
		// type 4 shows number and name, for example E01 Share, and type 3 shows the name alone.
		showType = StringUtils.isEmpty(showType) ? "2" : showType;

		switch (showType) {
        case "2":
            formatName = number + " " + name;
            break;
        case "3":
            formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
            break;
        case "4":
            formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName : number + " " + name;
            break;
        default:
            break;
		}
		return formatName;
	}

	private TreeNode genListTreeRootNode(List<Map<String, String>> treeList) {
		// All nodes hang under a root with id 0, matching the parentid of entry and placeholder
		// nodes, and every node is expanded.
		TreeNode treeRootNode = new TreeNode();
		String headid = "0";
		String headName = ResManager.loadKDString("模板分录", "InvsheetEntrySetPlugin_3", BCM_FORMPLUGIN, new Object[0]);
		treeRootNode.setParentid("");
		treeRootNode.setId(headid);
		treeRootNode.setText(headName);
		BCMTreeUtils.setEntryNode(treeRootNode, treeList, headid);
		BCMTreeUtils.spreadAllNode(treeRootNode);
		return treeRootNode;
	}

	private List<Map<String, String>> getEntryListTreeNode(DynamicObjectCollection dcs, String showType) {
		// One node map per saved entry, labelled by formatDisplayName; a null or empty collection
		// gives an empty list.
		List<Map<String, String>> treeList = new ArrayList<>();
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>();
				memberMap.put("id", task.get("id").toString());
				String number = (String)task.get("number");
				memberMap.put("number", number);
				String name = (String)task.get("name");
				String displayName = formatDisplayName(showType, name, number, "");
				memberMap.put("name", displayName);
				memberMap.put("parentid", "0");
				treeList.add(memberMap);
			}

		}

		return treeList;
	}

	private Map<String, String> getDimNumberMap() {
		// Maps dimension numbers to the entry field they fill: data source and multigaap are
		// always included, change type only when the model has that dimension, and each filled
		// userdefine slot maps its dimension number to its field key.
		Map<String, String> dimNumberMap = new HashMap<>();
		dimNumberMap.put(DimTypesEnum.DATASORT.getNumber(), "datasource");
		dimNumberMap.put(DimTypesEnum.MULTIGAAP.getNumber(), "multigaap");
		if (this.isExistChangeTypeDimension()) {
			dimNumberMap.put(DimTypesEnum.CHANGETYPE.getNumber(), "changetype");
		}
		Map<String, String> dimKeyCache = getDimKeyCache();
		for (int i = 1; i <= 6; i++) {
			String userDefinedIndex = "userdefine" + i;
			String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
			if (StringUtils.isNotEmpty(userDefinedNumber)) {
				dimNumberMap.put(userDefinedNumber, userDefinedIndex);
			}
		}
		return dimNumberMap;
	}

	private void setDimMemFilter(int rowIndex, Map<String, Set<Long>> map, String dimNumber, String fieldName) {
		Collection<Long> dataSortIds = map.get(dimNumber);
		// A dimension missing from the account's map leaves the field alone. Otherwise the leaf
		// members among the allowed ids are read: exactly one is filled in, and with none or
		// several the current value is cleared only if it is not among them. Example: leaves {21,
		// 22} with current value 23 clear the field; leaf {21} alone sets 21.
		if (dataSortIds != null) {
			QFilter idFilter = new QFilter("id", "in", dataSortIds);
			QFilter leafFiler = new QFilter("isleaf", "=", "1");
			String dsEntityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
			DynamicObjectCollection dync = QueryServiceHelper.query(dsEntityId, "id,name,number,isleaf",
					new QFilter[] { idFilter, leafFiler });

			if (dync.size() == 1) {
				DynamicObject dynamicObject = dync.get(0);
				this.getModel().setValue(fieldName, Long.valueOf(dynamicObject.getLong("id")), rowIndex);
			} else {
				DynamicObject dyn = (DynamicObject)this.getModel().getValue(fieldName, rowIndex);
				if (dyn != null) {
					long id = dyn.getLong("id");
					List<Long> ids = (List)dync.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					if(!ids.contains(id)){
						this.getModel().setValue(fieldName, null, rowIndex);;
					}
				}
			}

		}

	}

	private QFilter getDimMapFilter(String dimNumber, String accKey) {
		IDataModel model = this.getModel();
		// Uses the account on the grid's current row and returns a filter of the members of this
		// dimension that the account allows; it returns null when that row has no account or the
		// account has no entry for the dimension.
		int index = model.getEntryCurrentRowIndex(CTL_ENTRYENTITY);
		DynamicObject acct = (DynamicObject)model.getValue(accKey, index);
		if (acct != null) {
			long accId = acct.getLong("id");
			Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), this.getPageCache());
			Collection<Long> ids = map.get(dimNumber);
			if (ids != null) {
				return new QFilter("id", "in", ids);
			}
		}

		return null;
	}

	private Map<String, String> geneDimDefaultId(DynamicObject modelDyn) {
		String defaultCache = this.getPageCache().get(CACHE_DEFAULT_DIM);
		Map dimDefaultId;
		// Defaults are worked out once per page and then served from CACHE_DEFAULT_DIM as member
		// ids in string form, keyed by field.
		if (StringUtils.isEmpty(defaultCache)) {
			boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
			boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
			dimDefaultId = new HashMap<>();
			Long modeId = modelDyn.getLong("id");
			QFilter modelFilter = QFilter.of("model = ?", modeId);
			DynamicObject queryOne;
			if (isspptdatasort) {
				// Data source defaults to the leaf member Actual and multigaap to the leaf
				// PRCGAAP, each only when the model supports it and the member exists.
				QFilter numberFilter = QFilter.of("number = ?", "Actual");
				numberFilter.and("isleaf", "=", "1");
				queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.DataSort.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
				if (queryOne != null) {
					dimDefaultId.put("datasource", queryOne.getString("id"));
				}
			}

			if (isspptmultrule) {
				QFilter numberFilter = QFilter.of("number = ?", "PRCGAAP");
				numberFilter.and("isleaf", "=", "1");
				queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.MultiGAAP.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
				if (queryOne != null) {
					dimDefaultId.put("multigaap", queryOne.getString("id"));
				}
			}

			// Company fields default to the members numbered MCNone and ICNone of this model, with
			// no leaf check.
			DynamicObject mcBaseMember = QueryServiceHelper.queryOne(SysDimensionEnum.MyCompany.getMemberTreemodel(), "id", new QFilter[] { new QFilter("number", "=", "MCNone").and("model", "=", modeId) });
			if (mcBaseMember != null) {
				dimDefaultId.put(MYCOMPANY, mcBaseMember.getString("id"));
			}

			DynamicObject icBaseMember = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id", new QFilter[] { new QFilter("number", "=", "ICNone").and("model", "=", modeId) });
			if (icBaseMember != null) {
				dimDefaultId.put(INTERCOMPANY, icBaseMember.getString("id"));
			}

			// User-defined defaults depend on CACHE_DIM already filled by getDimKeyCache. Each
			// slot's default is the leaf numbered with the dimension number plus None, such as
			// UD1None for dimension UD1, and the walk stops at the first empty slot.
			String cacheDim = getPageCache().get(CACHE_DIM);
			Map<String, String> cachDimKeys = (Map)ObjectSerialUtil.deSerializedBytes(cacheDim);
			for (int i = 1; i <= 6; i++) {
				String value = cachDimKeys.get("userdefine" + i);
				if (!StringUtils.isNotEmpty(value)) {
					break;
				}
				QFilter numberFilter = QFilter.of("number = ?", value + "None");
				numberFilter.and("isleaf", "=", "1");
				queryOne = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id",
						numberFilter.and(modelFilter).toArray());
				if (queryOne != null) {
					dimDefaultId.put("userdefine" + i, queryOne.getString("id"));
				}
			}
			getPageCache().put(CACHE_DEFAULT_DIM, toByteSerialized(dimDefaultId));

		} else {
			dimDefaultId = (Map)deSerializedBytes(defaultCache);
		}
		return dimDefaultId;
	}

	private TreeNode findFocusNodeById(String id, TreeNode tree) {
		// Depth-first search by id from the given node; an empty id, a null node or no match gives
		// null.
		if (!StringUtils.isEmpty(id) && tree != null) {
			if (id.equals(tree.getId())) {
				return tree;
			}
			if (tree.getChildren() != null) {
				for (TreeNode c : tree.getChildren()) {
					TreeNode fc = this.findFocusNodeById(id, c);
					if (fc != null) {
						return fc;
					}
				}
			}

			return null;
		} else {
			return null;
		}
	}

	private void initComboItems() {
		// Refills the two combo lists through the service after each data load or bind.
		InvElimTemplateService.initLinkCreateTypeCombo(this.getView());
		InvElimTemplateService.initBalanceTypeCombo(this.getView());
	}

	private void initDCCommon() {
		ComboEdit debit = (ComboEdit)this.getControl("ruleexpr");
		ComboEdit credit = (ComboEdit)this.getControl("ruleexprdept");

		// Debit and credit get the same list: one item per extension dimension in the template's
		// layout, labelled number and name with the id as a string value, then the balance item bn
		// last. beforeDoOperation and exportSetting parse these values back and treat bn on its
		// own.
		List<ComboItem> items = new ArrayList<>(10);

		Long templateId = ((DynamicObject)this.getModel().getValue("sheettemplate")).getLong("id");
		DynamicObject[] extdims = InvSheetTemplateService.getInvSheetAccLayout(templateId);

        for (DynamicObject dy : extdims) {
            String number = dy.getString("number");
            String name = dy.getString("name");
            long extdimId = dy.getLong("id");
            items.add(new ComboItem(new LocaleString(number + " " + name), extdimId + ""));
        }

		items.add(new ComboItem(new LocaleString(FormulaEnum.Bn.getCode() + " " + FormulaEnum.Bn.getText()), "bn"));

		debit.setComboItems(items);
		credit.setComboItems(items);

	}

    public DynamicObject getProcess(Long modelId,Long processId) {
        // Returns the model's leaf process member with that id, or whatever queryOne returns when
        // none matches.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id","=",processId);
        qfBuilder.add("isleaf", "=", true);
        return QueryServiceHelper.queryOne("bcm_processmembertree","id,number,name", qfBuilder.toArray());
    }
    
    public Map<String, String> getDimKeyCache() {
		String cacheDim = getPageCache().get(CACHE_DIM);
		Map<String, String> pageDimKeys = new HashMap<>(dimKeys);
		// The slots are cleared before filling, so dimensions left over from another model cannot
		// remain. When cached, the page's values are merged into a copy of the shared defaults,
		// which is returned.
		if (StringUtils.isEmpty(cacheDim)) {
			List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
			Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
			Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(), false);
			for (int i = 1; i <= 6; i++) {
				pageDimKeys.put(userdefineMap2Nums.get("dim" + i), "");
				pageDimKeys.put(new StringBuilder().append(userdefineMap2Nums.get(new StringBuilder().append("dim").append(i).toString())).append("name").toString(), "");
			}
			// numMapped turns a dimension number into a dimN code, and userdefineMap2Nums turns
			// that into a field slot. Example: dimension UD1 mapped to dim3 gives userdefine3 =
			// UD1 and userdefine3name = its name.
			for (int j = 0; j < userDefineds.size(); j++) {
				String userDefinedNumber = userDefineds.get(j);
				if (StringUtils.isNotEmpty(userDefinedNumber)) {
					pageDimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)), userDefinedNumber);
					pageDimKeys.put(new StringBuilder().append(userdefineMap2Nums.get(numMapped.get(userDefinedNumber))).append("name").toString(), userName.get(userDefinedNumber));
				}
			}
			// Stored serialized, so later requests on this page skip the dimension queries and
			// merge the cached values instead.
			getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(pageDimKeys));
		} else {
			pageDimKeys.putAll((Map)ObjectSerialUtil.deSerializedBytes(cacheDim));
		}
		return pageDimKeys;
	}   
   
}
