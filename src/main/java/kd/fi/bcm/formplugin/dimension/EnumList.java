/*
 * Drives a two-pane maintenance page for the enumerations of one dimension. A tree of enumeration
 * items from bcm_enumitem sits on the left, and a read-only grid on the right shows the
 * bcm_enumvalue rows of the focused item. The page cache is the shared state: it holds the
 * dimension and model ids from the opening parameters, the id of the selected item, and the JSON
 * ids queued between a delete button and the confirmation reply. Add and edit actions open modal
 * forms whose close callbacks rebuild the tree or reload the grid. Deletes pass validation and a
 * Yes/No confirm before confirmCallBack removes the records and writes an operation log.
 */
package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.strategy.EnumExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.EnumUtils;

public class EnumList extends AbstractBaseListPlugin {
 
	/**
	 * Page cache key for the dimension id, copied from the opening parameter of the same name.
	 */
	private String dimensionKey = "dimensionID"; 
    /**
     * Page cache key for the id of the item selected in the tree; grid loads, value adds and item
     * edits or deletes all act on this value, and a null entry means nothing is selected.
     */
    private String enumitemKey = "enumitemID"; // 枚举项
    
    /**
     * Field names used in queries and when reading returned rows for log text.
     */
    private String ID="id"; // 基础资料ID
    private String NAME="name"; // 名称
    private String ENUMVALUE="enumvalue";//枚举值
    
    /**
     * Key of the values grid; each row's entryid column carries the id of the stored bcm_enumvalue
     * record.
     */
    private static String ENTRY_ENTITY = "entryentity";
    /**
     * Tree whose single "root" node holds one child per enumeration item, each child's id being
     * the item's id.
     */
    private static String TREE_VIEW_AP = "treeviewap";
    
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(EnumList.class);

	@Override
	public void initialize() {
		super.initialize();
		IPageCache pg = this.getPageCache();
		TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
		
		// Clicking a node caches its id as the selected item and reloads the grid with that item's
		// values; the synthetic root is skipped so its non-numeric id never reaches
		// Long.parseLong.
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeView.TreeState state = tree.getTreeState();
				String enumitemKeyID = state.getFocusNode().get("id").toString();
				if ("root".equals(enumitemKeyID)) {
					return;
				}
				pg.put(enumitemKey, enumitemKeyID);
				QFilter qFilter = new QFilter("enumitemid", QCP.equals,Long.parseLong(enumitemKeyID));
				addEnumValue(qFilter);
			}

		});
		
		EntryGrid eg = this.getControl(ENTRY_ENTITY);
		eg.addHyperClickListener(this::hyperEnumLinkClick);
		
		// Registers the buttons handled in click; grid toolbar items arrive through itemClick
		// instead.
		addClickListeners("btnedit", "btndel", "btnadd", "input", "output");
		
	}

	/**
	 * Replaces the grid rows with the values matching the filter, in ascending dseq order. Rows
	 * are created in one batch and then filled by index, so row n receives the nth query result.
	 * The datatype code becomes a display name through setDataTypeValue, and the record id goes
	 * into entryid for later edits, deletes and reordering. When nothing matches, the grid is left
	 * empty and the method returns before touching the grid's enabled state.
	 */
	private void addEnumValue(QFilter qFilter) {
		IDataModel model = this.getModel();
		// 首先清除数据
		model.deleteEntryData(ENTRY_ENTITY);
		DynamicObjectCollection dync = QueryServiceHelper.query("bcm_enumvalue",
				"id, enumvalue, name, datatype, enumitemid, dseq", qFilter.toArray(), "dseq");

		if (dync.size() == 0) {
			return;
		}
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dync.size());
		int row = 0;
		for (DynamicObject dyn : dync) {
			DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
			rowObj.set("enumvalue", dyn.getString("enumvalue"));
			rowObj.set("name", dyn.getString("name"));
			rowObj.set("datatype", setDataTypeValue(dyn.getString("datatype")));
			rowObj.set("dseq", dyn.getInt("dseq"));
			rowObj.set("entryid",dyn.getLong("id"));
			row++;
		}
		this.getView().updateView(ENTRY_ENTITY);
		// Disabling the grid keeps values read-only here; they change only through the modal value
		// form.
		this.getView().setEnable(false, new String[] { ENTRY_ENTITY });

	}
	
	/**
	 * Writes the grid order back as dseq after any operation. Each value id is mapped to its
	 * 1-based grid position, then the focused item's stored values are loaded in dseq order and
	 * compared with the grid index by index. Only records whose id differs from the grid row at
	 * that index get a new dseq and are saved. Example: stored A, B and grid B, A give B=1, A=2,
	 * so A is saved with dseq 2 and B with 1. The loaded array is indexed by grid row, so it must
	 * be at least as long as the grid.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRY_ENTITY);

		Map<Long, Integer> id2Seqs = new HashMap<>(entryEntitys.size());
		for (int i = 0; i < entryEntitys.size(); i++) {
			id2Seqs.put(entryEntitys.get(i).getLong("entryid"), i+1);
		}
		String enumitemId = ((TreeView) this.getControl(TREE_VIEW_AP)).getTreeState().getFocusNodeId();

		QFilter qf = new QFilter("enumitemid", QCP.equals, Long.parseLong(enumitemId));
		DynamicObject[] dync = BusinessDataServiceHelper.load("bcm_enumvalue", "id, dseq", qf.toArray(), "dseq");
		
		List<DynamicObject> needSaveDys = new ArrayList<>(16);
		for (int i = 0; i < entryEntitys.size(); i++) {
			DynamicObject afterOpDy = entryEntitys.get(i);
			DynamicObject beforeOpDy = dync[i];
			if(afterOpDy.getLong("entryid") != beforeOpDy.getLong("id")) {
				beforeOpDy.set("dseq", id2Seqs.get(beforeOpDy.getLong("id")));
				needSaveDys.add(beforeOpDy);
			}
		}
		
		SaveServiceHelper.save(needSaveDys.toArray(new DynamicObject[0]));
	}

	/**
	 * Caches the dimension and model ids from the opening parameters, builds the tree in the mode
	 * chosen by getTimer, then loads the grid for whatever item that build left cached.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String dimensionID = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("dimensionID"));
		this.getPageCache().put(dimensionKey, String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("dimensionID")));
		this.getPageCache().put("KEY_MODEL_ID",
				(String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// 左边树枚举项初始化
        searchProperty(getTimer(),dimensionID);
		refreshEntryEntity();

	}

	/**
	 * Dispatches the five registered buttons by key; item delete and edit first require a cached
	 * selection and otherwise only show a tip.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// 枚举项--新增
		if (evt.getSource() instanceof Button) {
			// New items are entered in a modal bcm_enumitem form; its "research" close callback
			// rebuilds the tree and focuses the last item when the form returns "addSuccess".
			if ("btnadd".equals(((Button) evt.getSource()).getKey())) {
				BaseShowParameter showparameter = new BaseShowParameter();
				showparameter.setFormId("bcm_enumitem");
				showparameter.setCustomParam("dimensionID",this.getView().getFormShowParameter().getCustomParams().get("dimensionID"));
				showparameter.setCustomParam("KEY_MODEL_ID",this.getPageCache().get("KEY_MODEL_ID"));
				showparameter.setStatus(OperationStatus.ADDNEW);
				showparameter.getOpenStyle().setShowType(ShowType.Modal);
				showparameter.setCaption(ResManager.loadKDString("枚举项-新增", "EnumList_0", "fi-bcm-formplugin", new Object[0]));
				
                 // 设置回调 
 				CloseCallBack closeCallBack = new CloseCallBack(this, "research");
 				showparameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showparameter); 
				
			}else if ("btndel".equals(((Button) evt.getSource()).getKey())) {
				// Deletion is refused, in this order, when no item is selected, when any value
				// still belongs to the item, when the item record is gone, when it is preset
				// (issysenumitem equal to 1), or when a dimension member refers to it. Only then
				// is the id stored under "pks1" and the confirm shown, so the actual delete
				// happens in confirmCallBack.
				String enumitemKeyID =this.getPageCache().get(enumitemKey);
				if (enumitemKeyID == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要删除的枚举项。", "EnumList_1", "fi-bcm-formplugin", new Object[0]));
				} else { // 验证枚举项下面是否存在枚举值
					QFilter qf = new QFilter("enumitemid", QCP.equals, Long.parseLong(enumitemKeyID));
			        QFilter[] qfs = { qf };
			        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(),
			                                                               "bcm_enumvalue",
			                                                               "id,"+NAME+",datatype",
			                                                               qfs,
			                                                               null);
			        if (dcs != null && dcs.size() > 0) {
			            // 枚举项中存在枚举值，删除失败
			            this.getView().showTipNotification(
			            		ResManager.loadKDString("枚举项中存在枚举值，删除失败。", "EnumList_2", "fi-bcm-formplugin", new Object[0]));
			            return;
			        }
			        QFilter qf1 = new QFilter(ID, QCP.equals, Long.parseLong(enumitemKeyID));
			        DynamicObject enumitem = QueryServiceHelper.queryOne("bcm_enumitem", "id,issysenumitem",qf1.toArray());

					if (enumitem == null) {
			            this.getView().showTipNotification(
			            		ResManager.loadKDString("要删除的枚举项不存在。", "EnumList_18", "fi-bcm-formplugin", new Object[0]));
						return;
					}
						
					if (1 == enumitem.getInt("issysenumitem")) {
			            this.getView().showTipNotification(
			            		ResManager.loadKDString("预置枚举项不能删除。", "EnumList_19", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					
					String msg = checkDimMemberRefer(enumitemKeyID);
					if (StringUtils.isNotEmpty(msg)) {
						this.getView().showTipNotification(msg);
						return;
					}
					// The id is kept as a one-element array because confirmCallBack reads it back
					// as Object[] and hands it straight to the delete service.
					Object[] pks1 = { enumitemKeyID };
			        this.getPageCache().put("pks1", SerializationUtils.toJsonString(pks1)); 
			        this.getView().showConfirm(
			        		ResManager.loadKDString("是否删除枚举项？", "EnumList_3", "fi-bcm-formplugin", new Object[0]),
			                                   MessageBoxOptions.YesNo,
			                                   new ConfirmCallBackListener("deleteenumitem"));
				}
			} else if ("btnedit".equals(((Button) evt.getSource()).getKey())) {
				// Editing opens the stored item by pkId; its "editresearch" callback rebuilds the
				// tree around the cached item in every case and also reloads the grid on
				// "editSuccess".
				String enumitemKeyID = this.getPageCache().get(enumitemKey);
				if (enumitemKeyID == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要修改的枚举项。", "EnumList_4", "fi-bcm-formplugin", new Object[0]));
				} else {
					Map<String,Object> openParameter=new HashMap<>();
					openParameter.put("pkId", enumitemKeyID);
					openParameter.put("formId", "bcm_enumitem");
					FormShowParameter showparameter = BaseShowParameter.createFormShowParameter(openParameter);
					// 设置回调 
     				CloseCallBack closeCallBack = new CloseCallBack(this, "editresearch");
     				showparameter.setCloseCallBack(closeCallBack);
     				showparameter.setCustomParam("enumitemKeyID", enumitemKeyID);
     				showparameter.setCustomParam("dimensionID",this.getView().getFormShowParameter().getCustomParams().get("dimensionID"));
     				showparameter.setStatus(OperationStatus.EDIT);
					
					showparameter.setCaption(ResManager.loadKDString("枚举-编辑", "EnumList_5", "fi-bcm-formplugin", new Object[0]));
					showparameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(showparameter);
				}
			} else if ("input".equals(((Button) evt.getSource()).getKey())) {
				importDatas();
			} else if ("output".equals(((Button) evt.getSource()).getKey())) {
				outputData();
			}
		}

	}

	/**
	 * Returns a message naming the members that use the item, or an empty string when none do. One
	 * model-and-item filter is run against five member tables in a fixed order: account, scenario,
	 * change type, user-defined, then extended structure. The first table with any match decides
	 * the message and stops the search. Its member numbers are joined with commas, so account
	 * members 1001 and 1002 yield "1001,1002" in the account message.
	 */
	private String checkDimMemberRefer(String enumitemKeyID) {
		Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("enumitem", QCP.equals, Long.parseLong(enumitemKeyID));
		
		DynamicObjectCollection accountDys = QueryServiceHelper.query("bcm_accountmembertree", "number", qFilter.toArray());
		if(accountDys.size() > 0) {
			String numbers = String.join(",",
					accountDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
			return String.format(ResManager.loadKDString("该枚举已被科目成员“%s”引用，不能删除。",
					"EnumList_25", "fi-bcm-formplugin", new Object[0]), numbers);
		}
		
		DynamicObjectCollection sceneDys = QueryServiceHelper.query("bcm_scenemembertree", "number", qFilter.toArray());
		if(sceneDys.size() > 0) {
			String numbers = String.join(",",
					sceneDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
			return String.format(ResManager.loadKDString("该枚举已被情景成员“%s”引用，不能删除。",
					"EnumList_26", "fi-bcm-formplugin", new Object[0]), numbers);
		}
		
		DynamicObjectCollection ctDys = QueryServiceHelper.query("bcm_changetypemembertree", "number", qFilter.toArray());
		if(ctDys.size() > 0) {
			String numbers = String.join(",",
					ctDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
			return String.format(ResManager.loadKDString("该枚举已被变动类型成员“%s”引用，不能删除。",
					"EnumList_27", "fi-bcm-formplugin", new Object[0]), numbers);
		}
		
		DynamicObjectCollection udeDys = QueryServiceHelper.query("bcm_userdefinedmembertree", "number", qFilter.toArray());
		if(udeDys.size() > 0) {
			String numbers = String.join(",",
					udeDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
			return String.format(ResManager.loadKDString("该枚举已被自定义维度成员“%s”引用，不能删除。",
					"EnumList_28", "fi-bcm-formplugin", new Object[0]), numbers);
		}
		
		DynamicObjectCollection extDys = QueryServiceHelper.query("bcm_structofextend", "number", qFilter.toArray());
		if(extDys.size() > 0) {
			String numbers = String.join(",",
					extDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
			return String.format(ResManager.loadKDString("该枚举已被拓展维成员“%s”引用，不能删除。",
					"EnumList_24", "fi-bcm-formplugin", new Object[0]), numbers);
		}
		
		return "";
	}
	
	/**
	 * Opens the import operation with a caption built from the dimensionName opening parameter;
	 * the "IMPORT_CLOSE" callback reloads the grid once the import page closes.
	 */
	private void importDatas() {
		String dimensionName = this.getView().getFormShowParameter().getCustomParams().get("dimensionName").toString();
		String msg = String.format(ResManager.loadKDString(
				"枚举-%s列表",
				"EnumList_17", "fi-bcm-formplugin", new Object[0]), dimensionName);
		invokeOperation("bcm_enum_import","kd.fi.bcm.formplugin.dimension.DemensionEnumImport",msg,"IMPORT_CLOSE");
	}
	
	/**
	 * Exports the dimension's enumerations with the first preset template id found under
	 * "bcm_enum_import_IMPT_S"; without any template only a tip is shown. The export receives the
	 * model and dimension ids from the page cache. A non-empty returned URL is pushed to the
	 * client as a download action, and an IOException from the export is logged rather than shown
	 * to the user.
	 */
	private void outputData() {
		
		List<Object> pkIds = EnumUtils.getPreTemplateOfEnum("bcm_enum_import_IMPT_S");
		if (pkIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。", "EnumList_7", "fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		try {
			Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
			FormView view = (FormView) this.getView();

			String entityName = "bcm_enum_import";

			String appId = view.getFormShowParameter().getServiceAppId();
			HashMap<String, Object> exportDataParms = new HashMap<String, Object>(16);
			exportDataParms.put("modelId", modelId);
			exportDataParms.put("dimensionId", Long.valueOf(this.getPageCache().get("dimensionID")));
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new EnumExportStrategy());
			String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName,
					exportDataParms);

			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				getClientViewProxy().addAction("download", url);
			}
			// The success log is written whenever the export call returns, whether or not a URL
			// came back.
			writeLog(OpItemEnum.ENUM.getName() + "-" + OpItemEnum.EXPORT.getName(),
					OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * Supplies outputData with the client proxy registered as a service on the current view.
	 */
	@Override
	public IClientViewProxy getClientViewProxy() {
		return this.getView().getService(IClientViewProxy.class);
	}

	/**
	 * Handles the grid toolbar: add value, delete values, refresh and exit.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// 枚举值--新增
		if ("baritemadd".equals(evt.getItemKey())) {
			// A value is always added under the selected item; the item's name and data type are
			// read first and passed to the modal form, whose "valueresearch" callback reloads the
			// grid however the form closes.
			String enumitemKeyID =this.getPageCache().get(enumitemKey);
			if (enumitemKeyID == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条枚举项。", "EnumList_8", "fi-bcm-formplugin", new Object[0]));
			} else {
				// 根据ID查询出枚举项的名称和数据类型
				QFilter q1 = new QFilter("id", QCP.equals, LongUtil.toLong(enumitemKeyID));
	            QFilter[] qfs1 = { q1 };
	            DynamicObjectCollection dcs1 = QueryServiceHelper.query(getClass().getName(),
	                                                                    "bcm_enumitem",
	                                                                    "name,datatype",
	                                                                    qfs1,
	                                                                    null);
	            // The first result row is read without a size check, so the cached item is
	            // expected to still exist.
	            Object enumitemname = (dcs1.get(0)).get(NAME);
	            Object datatype=  (dcs1.get(0)).get("datatype");
				// 新增枚举值
				BaseShowParameter parameter = new BaseShowParameter();
				CloseCallBack closeCallBack = new CloseCallBack(this, "valueresearch");
				parameter.setCloseCallBack(closeCallBack);
				parameter.setFormId("bcm_enumvalue");
				parameter.setCustomParam("enumitemKey",enumitemKeyID);
				parameter.setCustomParam("enumitemname",enumitemname);
				parameter.setCustomParam("datatype",datatype);
				parameter.setCustomParam("KEY_MODEL_ID",this.getPageCache().get("KEY_MODEL_ID"));
				parameter.setCustomParam("dimensionID",this.getPageCache().get(dimensionKey));
				parameter.setStatus(OperationStatus.ADDNEW);
				parameter.setCaption(ResManager.loadKDString("枚举值-新增", "EnumList_9", "fi-bcm-formplugin", new Object[0]));
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				
				this.getView().showForm(parameter);
			}

			// 枚举值--删除
		} else if ("baritemdel".equals(evt.getItemKey())) {
			
			// Selected row indices are turned into the stored value ids held in entryid; the set
			// collapses any duplicates.
			int[] nums = this.<EntryGrid>getControl(ENTRY_ENTITY).getSelectRows();
			if (nums.length==0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要删除的枚举值。", "EnumList_10", "fi-bcm-formplugin", new Object[0]));
			} else {
				
				List<DynamicObject> dysc = new ArrayList<>(10);
				for (int num : nums) {
					dysc.add(getModel().getEntryRowEntity(ENTRY_ENTITY, num));
				}
				Set<Long> ids = dysc.stream().map(x -> x.getLong("entryid")).collect(Collectors.toSet());
				QFilter qf1 = new QFilter("id", QCP.in, ids);
				// All selected values are checked for the preset flag; a preset value is taken if
				// present, and the item is looked up from that value's enumitemid.
				DynamicObjectCollection enumValues = QueryServiceHelper.query("bcm_enumvalue", "id,dimension,issysenumvalue,enumitemid",qf1.toArray());
				// The first preset value returned wins, so a single preset among the selection
				// decides the check below; otherwise the first returned value is checked. Example:
				// selected ids 11 and 12, with only 12 preset, make 12 the checked value.
				DynamicObject enumValue = enumValues.size() == 0 ? null : enumValues.get(0);
				for (DynamicObject value : enumValues) {
					if (1 == value.getInt("issysenumvalue")) {
						enumValue = value;
						break;
					}
				}
				if (enumValue == null) {
		            this.getView().showTipNotification(
		            		ResManager.loadKDString("要删除的枚举值不存在。", "EnumList_20", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				QFilter qf = new QFilter("id", QCP.equals, enumValue.getLong("enumitemid"));
				DynamicObject enumitem = QueryServiceHelper.queryOne("bcm_enumitem", "name", qf.toArray());
				// A preset value may be deleted only when its item's name equals the localized
				// text loaded under key ExtDimEditPlugin_8; for any other item a preset value
				// blocks the delete.
				String localeValue = ResManager.getLocaleString("业务类型", "ExtDimEditPlugin_8","fi-bcm-formplugin").getLocaleValue();// 国际化
				if(!enumitem.getString("name").equals(localeValue) && 1 == enumValue.getInt("issysenumvalue")) {
		            this.getView().showTipNotification(
		            		ResManager.loadKDString("拓展维预置枚举值不能删除。", "EnumItemEdit_7","fi-bcm-formplugin", new Object[0]));
					return;
				}
				// The value ids are cached as JSON so confirmCallBack can read them back as an
				// array.
				this.getPageCache().put("pks1", SerializationUtils.toJsonString(ids)); 
		        this.getView().showConfirm(
		        		ResManager.loadKDString("是否删除选择的枚举值？", "EnumList_11", "fi-bcm-formplugin", new Object[0]),
		                                   MessageBoxOptions.YesNo,
		                                   new ConfirmCallBackListener("deleteenumvalue"));
			}
		} else if ("bresearch".equals(evt.getItemKey())) {
			// 枚举值刷新
			refreshEntryEntity();
		} else if ("baritemexit".equals(evt.getItemKey())) {
			this.getView().close();
		}

	}

	/**
	 * Opens the clicked row's value in a modal edit form by its entryid; the "valueEditResearch"
	 * callback reloads the grid only when the form returns "ValueEditSuccess".
	 */
	private void hyperEnumLinkClick(HyperLinkClickEvent evt) {
		DynamicObject rowData = getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
		String enumitemKeyID = this.getPageCache().get(enumitemKey);
		Map<String,Object> openParameter=new HashMap<>();
		openParameter.put("pkId", rowData.getString("entryid"));
		openParameter.put("formId", "bcm_enumvalue");
		FormShowParameter showparameter = BaseShowParameter.createFormShowParameter(openParameter);
		// 设置回调 
		CloseCallBack closeCallBack = new CloseCallBack(this, "valueEditResearch");
		showparameter.setCloseCallBack(closeCallBack);
		showparameter.setCustomParam("enumvalueID", rowData.getString("entryid"));
		showparameter.setCustomParam("enumitemKeyID", enumitemKeyID);
		showparameter.setStatus(OperationStatus.EDIT);
		showparameter.setCaption(ResManager.loadKDString("枚举值-编辑", "EnumList_12", "fi-bcm-formplugin", new Object[0]));
		showparameter.getOpenStyle().setShowType(ShowType.Modal);
		showparameter.setStatus(OperationStatus.EDIT);
		this.getView().showForm(showparameter);
		
	}
 
	/**
	 * Rebuilds the tree from one dimension's items, falling back to the cached dimension id when
	 * none is passed. Callers clear old nodes first, since each call adds a fresh root. The mode
	 * picks the focus: "A" focuses and clicks the first item, "B" focuses and clicks the last, "C"
	 * only refocuses the cached item without reloading the grid, and any other value just shows
	 * the tree. With no items, the cached selection is cleared so grid actions report that nothing
	 * is selected.
	 */
	private void searchProperty(String time, String dimensionID) { 
		if(StringUtils.isEmpty(dimensionID)) {
			dimensionID =this.getPageCache().get(dimensionKey);
		}
		
        String selectFields = "id,"+NAME;
        QFilter fmodelid = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[] { fmodelid };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem",
                                                               selectFields,
                                                               filters);
        if (dcs != null && dcs.size() > 0) {
        	
            // 给左边树赋值
            TreeView tree = (TreeView)this.getView().getControl(TREE_VIEW_AP);
            TreeNode root = new TreeNode();
            root.setId("root");
            for (DynamicObject task : dcs) {
                TreeNode enumitemNode = new TreeNode();
                enumitemNode.setId(task.getString("id"));
                enumitemNode.setText((String) task.get("name"));
                enumitemNode.setData(task);
                root.addChild(enumitemNode);
            }
            tree.addNode(root);
            tree.expand("root");
            if ("A".equals(time)) {
                tree.focusNode(root.getChildren().get(0));
                this.getPageCache().put(enumitemKey, (root.getChildren().get(0)).getId());
                tree.treeNodeClick("root", root.getChildren().get(0).getId());
            }
            if ("B".equals(time)) {
                tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
                this.getPageCache().put(enumitemKey, (root.getChildren().get(0)).getId());
                tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId());
            }
            if ("C".equals(time)) {
                // searchTreeNode falls back to the first item when the cached id is not among the
                // children, so "C" still focuses a node.
                tree.focusNode(searchTreeNode(root,this.getPageCache().get(enumitemKey)));
            }
        } else {

            this.getPageCache().put(enumitemKey, null);
        }
    }
	
	/**
	 * Routes each modal close by action id, compared case-insensitively. String.valueOf turns null
	 * return data into "null", which matches none of the success strings and so takes the else
	 * branches.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		// "addSuccess" rebuilds the tree and selects the last item; anything else rebuilds it and
		// refocuses the cached item.
		if ("research".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if ("addSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
				TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
				// All nodes are removed before searchProperty because it adds a new root rather
				// than replacing the existing one.
				tree.deleteAllNodes();
				searchProperty("B",null);
			} else {
				TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
				tree.deleteAllNodes();
				searchProperty("C",null);
			}
		} else if ("valueresearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			refreshEntryEntity();

		} else if ("editresearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if ("editSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
				TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
				tree.deleteAllNodes();
				searchProperty("C",null);
				refreshEntryEntity();
			} else {
				TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
				tree.deleteAllNodes();
				searchProperty("C",null);
			}
		} else if ("valueEditResearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if ("ValueEditSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
				refreshEntryEntity();
			}

		} else if ("IMPORT_CLOSE".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			refreshEntryEntity();
		}

	}
	
	
	/**
	 * Reloads the grid for the cached item; with no item selected it does nothing, and the grid
	 * keeps its current rows.
	 */
	private void refreshEntryEntity() {
		String enumitemId = this.getPageCache().get(enumitemKey);
		if (enumitemId != null) {
			QFilter qFilter = new QFilter("enumitemid", QCP.equals,Long.parseLong(enumitemId));
			addEnumValue(qFilter);
		}
	}

	/**
	 * Returns "A" on the first call for this page and "B" afterwards, using the "isAlreadyInit"
	 * cache flag set by that first call; the tree therefore focuses the first item when the page
	 * opens and the last one on later new-data events.
	 */
	private String getTimer() {
    	// 当初始化加载树的时候，应该默认选中第一个树
    	boolean isAlreadyInit = StringUtils.isNotEmpty(this.getPageCache().get("isAlreadyInit"));
    	if (isAlreadyInit) {
    		return "B";
    	}
    	this.getPageCache().put("isAlreadyInit", "1");
		return "A";
    }
	
	/**
	 * Checks only the root's direct children, which is the whole depth of this tree, and returns
	 * the first child when no id matches.
	 */
	private TreeNode searchTreeNode(TreeNode root, String nodeId) {
		for (TreeNode node : root.getChildren()) {
			if(nodeId.equals(node.getId())) {
				return node;
			}
		}
		return root.getChildren().get(0);
	}
	 
	 /**
	  * On a Yes reply, deletes whatever the matching button stored under "pks1"; a No reply or any
	  * other callback id does nothing.
	  */
	 @Override
	    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	        super.confirmCallBack(messageBoxClosedEvent);
	        String callBackId = messageBoxClosedEvent.getCallBackId();
	        String result = messageBoxClosedEvent.getResultValue();
	        String dimensionName = (String)this.getView().getFormShowParameter().getCustomParams().get("dimensionName");
	        if ("deleteenumitem".equals(callBackId) && "Yes".equals(result)) {
	        	
	        	Object[] pks1 = SerializationUtils.fromJsonString(this.getPageCache().get("pks1"), Object[].class); 
	        	// The item's name is read before the delete because the log message needs it and
	        	// the record is gone afterwards.
	        	DynamicObject dy = QueryServiceHelper.queryOne("bcm_enumitem", "name", new QFilter[] {new QFilter(ID,QCP.equals, Long.parseLong(pks1[0].toString()))});
	        	IDataEntityType idt1 = EntityMetadataCache.getDataEntityType("bcm_enumitem");
	            DeleteServiceHelper.delete(idt1, pks1);
	            TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
	            this.getView().showSuccessNotification(
	            		ResManager.loadKDString("枚举项删除成功。", "EnumList_15", "fi-bcm-formplugin", new Object[0]));
	            tree.deleteAllNodes();
                // Rebuilding in mode "A" focuses and clicks the first remaining item, which
                // recaches the selection and reloads the grid.
                searchProperty("A",null);
	            writeLog(OpItemEnum.ENUM.getName()+"-"+dimensionName+"-"+OpItemEnum.DELETE.getName(),OpItemEnum.ENUMITEM.getName()+dy.getString(NAME)+OpItemEnum.DELETE.getName()+ ResultStatusEnum.SUCCESS.getName());
	        } else if ("deleteenumvalue".equals(callBackId) && "Yes".equals(result)) {
	        	Object[] pks1 = SerializationUtils.fromJsonString(this.getPageCache().get("pks1"), Object[].class); 
	            IDataEntityType idt1 = EntityMetadataCache.getDataEntityType("bcm_enumvalue");
	            // Only the first id's name and value go into the log, even when several values are
	            // removed at once.
	            DynamicObject dy = QueryServiceHelper.queryOne("bcm_enumvalue", "enumvalue,name", new QFilter[] {new QFilter(ID,QCP.equals, Long.parseLong(pks1[0].toString()))});
	            DeleteServiceHelper.delete(idt1, pks1);
	            this.getView().showSuccessNotification(
                        ResManager.loadKDString("枚举值删除成功。", "EnumList_16", "fi-bcm-formplugin", new Object[0]) );
	            writeLog(OpItemEnum.ENUM.getName()+"-"+dimensionName+"-"+OpItemEnum.DELETE.getName(),OpItemEnum.ENUMITEM.getName()+dy.getString(NAME)+" "+OpItemEnum.ENUMVALUE.getName()+dy.getString(ENUMVALUE)+","+OpItemEnum.DELETE.getName()+ ResultStatusEnum.SUCCESS.getName());
	            
	            // Reloads the grid so the deleted rows disappear.
	            refreshEntryEntity();
	        }
	    }
	 
	 /**
	  * Maps the stored datatype codes "1" to "5" onto the names of the DataTypeEnum constants
	  * CURRENCY through PROPORTION, in declaration order here. Any other code yields null, and a
	  * null code throws NullPointerException because a switch on String dereferences its argument.
	  */
	 private Object setDataTypeValue(String datatype) {
			switch (datatype) {
			case "1": {
				return DataTypeEnum.CURRENCY.getName();
			}
			case "2": {
				return DataTypeEnum.UNCURRENCY.getName();
			}
			case "3": {
				return DataTypeEnum.TXT.getName();
			}
			case "4": {
				return DataTypeEnum.DATETP.getName();
			}
			case "5": {
				return DataTypeEnum.PROPORTION.getName();
			}
			default:
				return null;
			}
		}
}
