/*
 * Backs a list page that shows an integration scheme's dimension mappings as rows of the
 * entryentity grid, and lets users add, modify, delete, confirm and unconfirm them. Whenever a
 * scheme is set, from the "scheme" custom parameter or by editing the field, schemeChanged fills
 * in the model and the version label, and fillMappingData rebuilds the grid from stored
 * bcm_isdimmap records, creating preset mappings first when the scheme has none. Add, modify and
 * delete pass through checkEnableStatus, which blocks them once the scheme's enable flag is set.
 * Add and modify open the mapping bill modally, and closedCallBack reloads the grid when it
 * closes. Delete asks for confirmation first, and the rows are removed in confirmCallBack inside a
 * new transaction. For extension-table schemes, four extra columns are shown, their F7 lookups are
 * narrowed by the selected rows, and they are saved back to the mappings on confirm.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.DefaultMappingVO;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 集成方案维度映射序时簿
 */
public class ISDimMappingPlugin extends AbstractBaseFormPlugin {

	private static final String SCHEME = "scheme";
	private static final String MODEL = "model";
	private static final String ENTRYENTITY = "entryentity";

	/**
	 * Page-cache key read in confirmCallBack: the delete runs only when this entry is absent or
	 * parses as true.
	 */
	private static final String CACHE_FLAGE = "CACHE_FLAGE";

	/**
	 * Close-callback action id of the add-mapping popup.
	 */
	private static final String ADD_NEW_CALLBACK = "ADD_NEW_CALLBACK";

	/**
	 * Close-callback action id of the modify-mapping popup; it leads to the same full refresh as
	 * the add popup.
	 */
	private static final String MODIFY_CALLBACK = "MODIFY_CALLBACK";

	/**
	 * Callback id tying the delete confirmation box to the branch in confirmCallBack that does the
	 * delete.
	 */
	private static final String action_delete = "action_delete";

	/**
	 * Localized label used as the operation name when a confirm is logged.
	 */
	public static String operationEnable() {
		return ResManager.loadKDString("确认", "ISDimMappingPlugin_14", "fi-bcm-formplugin");
	}

	/**
	 * Localized label used as the operation name when an unconfirm is logged.
	 */
	public static String operationDisable() {
		return ResManager.loadKDString("反确认", "ISDimMappingPlugin_15", "fi-bcm-formplugin");
	}

	// 操作结果成功
	private String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "ISDimMappingPlugin_16", "fi-bcm-formplugin");
	}

	/**
	 * Localized label used as both the operation name and part of the description when a delete is
	 * logged.
	 */
	public static String operationDel() {
		return ResManager.loadKDString("删除", "ISDimMappingPlugin_5", "fi-bcm-formplugin");
	}

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("toolbarap");
		EntryGrid entry = this.getControl(ENTRYENTITY);
		// A double-click opens the modify bill for that row, but only when a scheme is selected
		// and it is not confirmed.
		entry.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowDoubleClick(RowClickEvent evt) {
				// The localized "modify" label only fills the blocked-operation tip.
				if (checkEnableStatus(ResManager.loadKDString("修改", "ISDimMappingPlugin_0", "fi-bcm-formplugin"))) {
					openModifyWindow(evt.getRow());
				}
			}
		});

		// These two extension-table columns route their lookups through beforeF7Select so that
		// they can be narrowed by the selected rows.
		BasedataEdit inheritanceEdit = this.getControl("inheritancescheme");
		inheritanceEdit.addBeforeF7SelectListener(this);

		BasedataEdit dataFilterEdit = this.getControl("datafiltercondition");
		dataFilterEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// The property key picks the filter; F7 events from any other field reach the default
		// branch and leave the lookup unchanged.
		String key = event.getProperty().toString();

		switch (key) {
		case "datafiltercondition":
			dataFilter(event);
			break;
		case "inheritancescheme":
			schemeFilter(event);
			break;
		default:
			break;
		}
	}

	/**
	 * 继承方案过滤：同一模型下除当前方案外、状态为启用的扩展表方案，
	 * 且存在与选中行相同编码的维度映射，并排除当前用户无权限的方案
	 * @param event
	 */
	private void schemeFilter(BeforeF7SelectEvent event) {
		// Both model and scheme must already be set; if either is null, getLong throws here.
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		// 同模型&&启用方案,
		param.getListFilterParameter().getQFilters()
				.add(new QFilter("id", QCP.in, getSchemeIds(model.getLong("id"), scheme.getLong("id"))));
	}

	/**
	 * Gives the mapping's number, so that mappings in other schemes can be matched by number
	 * rather than by id.
	 */
	private String getDimMapNumberById(Long id) {
		QFilter filter = new QFilter("id", QCP.equals, id);
		return QueryServiceHelper.queryOne("bcm_isdimmap", "number", filter.toArray()).getString("number");
	}

	/**
	 * 1. 根据模型，获取当前模型下扩展表数据源产品、且为启用状态的集成方案 2. 根据选中的维度映射，过滤集成方案，如果映射关系不存在则排除该方案
	 * 3. 根据用户权限，过滤掉用户没有权限的方案
	 * 
	 * @param modelId
	 * @param schemeId
	 * @return
	 */
	private List<Long> getSchemeIds(Long modelId, Long schemeId) {
		// With no row selected this list stays empty, so no candidate scheme is queried at all.
		List<Long> schemeIds = new ArrayList<Long>(8);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
		if (selectRows != null && selectRows.length > 0) {
			// Each selected row narrows the candidates to schemes that hold a mapping with the
			// same number, e.g. candidates {A,B,C}, row 1 number found in A and C gives {A,C},
			// then row 2 number found only in C gives {C}.
			schemeIds = findSchemeIds(modelId, schemeId);
			for (int selectRow : selectRows) {
				Long dimMapId = (Long) entity.get(selectRow).get("dimmappingid");
				String dimMapNumber = getDimMapNumberById(dimMapId);
				schemeIds = getDimMapSchemeIds(schemeIds, dimMapNumber);
			}
		}
		// Drops the schemes of this model that the current user has no permission for, whichever
		// branch filled the list.
		schemeIds.removeAll(DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId));
		return schemeIds;
	}

	private List<Long> getDimMapSchemeIds(List<Long> schemeIds, String dimMapNumber) {
		QFilter filter = new QFilter("scheme", "in", schemeIds);
		QFilter filterNumber = new QFilter("number", "=", dimMapNumber);
		DynamicObjectCollection dyn = QueryServiceHelper.query("bcm_isdimmap", "scheme",
				new QFilter[] { filter, filterNumber });
		// A scheme id can appear more than once when that scheme holds several mappings with the
		// same number.
		return dyn.stream().map(k -> k.getLong("scheme")).collect(Collectors.toList());
	}

	/**
	 * Candidates are schemes in the same model, excluding the current scheme, with status "1" and
	 * whose source product is the extension-table product.
	 */
	private List<Long> findSchemeIds(Long modelId, Long schemeId) {
		// 在当前模型下找到以扩展表为产品的方案
		QFilter filter = new QFilter("model", "in", modelId).and("id", "!=", schemeId).and("status", "=", "1")
				.and("issrc", "=", this.getExtendsProductId());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_isscheme", "id", filter.toArray());
		return dynamicObjects.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 数据过滤条件过滤
	 * 
	 * @param event
	 */
	private void dataFilter(BeforeF7SelectEvent event) {
		IDataModel model = this.getModel();
		EntryGrid entry = this.getControl(ENTRYENTITY);
		// Only the first selected row decides the filter; with no selection the lookup stays
		// unfiltered.
		int[] selectRows = entry.getSelectRows();
		if (selectRows == null || selectRows.length <= 0)
			return;

		Long fid;
		// A row with a target default value holds a target-entry id in dimmappingid, so the owning
		// mapping id is looked up first; otherwise the value is already a mapping id.
		if (model.getValue("tagdimdefvalue", selectRows[0]) != null
				&& StringUtils.isNotEmpty((String) model.getValue("tagdimdefvalue", selectRows[0]))) {
			fid = getDimMapIdFromTarg((Long) model.getValue("dimmappingid", selectRows[0]));
		} else {
			fid = (Long) model.getValue("dimmappingid", selectRows[0]);
		}

		// 数值类型的维度映射，排除编码为5、6的过滤条件
		if (IsNumericField(fid)) {
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
			param.getListFilterParameter().getQFilters().add(new QFilter("number", QCP.not_in, new Object[] { "5", "6" }));
		}

	}

	/**
	 * 判断维度映射是不是数值类型的
	 * 
	 * @return
	 */
	private Boolean IsNumericField(Long mappingId) {
		// Numeric means datatype "2", compared ignoring case; an empty datatype or any other value
		// gives false.
		QFilter filter = new QFilter("id", QCP.equals, mappingId);
		DynamicObject dimMap = QueryServiceHelper.queryOne("bcm_isdimmap", "datatype", filter.toArray());

		if (!StringUtils.isNotEmpty(dimMap.getString("datatype"))) {
			return false;
		} else if ("2".equalsIgnoreCase(dimMap.getString("datatype"))) {
			return true;
		}
		return false;
	}

	/**
	 * 扩展表数据源产品id
	 * 
	 * @return
	 */
	private Long getExtendsProductId() {
		// Looks up the id of the product whose number is the extension-table enum number; the
		// query runs again on every call.
		DynamicObject productSrc = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[] { new QFilter("number", "=", IntegrateProductEnum.XExtendProduct.getNumber())});
		return productSrc.getLong("id");
	}

	/**
	 * 保存继承方案，数据过滤条件、过滤值和保留字段
	 */
	private void saveExtendsSetting() {
		// Writes the four extension columns of every grid row back to its mapping record, with one
		// update per row.
		EntryGrid entry = this.getControl(ENTRYENTITY);
		DynamicObject[] dimMap = entry.getEntryData().getDataEntitys();
		for (DynamicObject dim : dimMap) {
			Long fid;
			// Resolves the mapping id in the same way as dataFilter, but here dimmappingid is read
			// as a string and parsed.
			if (dim.getString("tagdimdefvalue") != null
					&& org.apache.commons.lang3.StringUtils.isNotEmpty(dim.getString("tagdimdefvalue"))) {
				fid = getDimMapIdFromTarg(Long.parseLong(dim.getString("dimmappingid")));
			} else {
				fid = Long.parseLong(dim.getString("dimmappingid"));
			}

            // Several grid rows can point to the same mapping through its target entries; each row
            // reloads and updates it, so the last such row's values win.
            DynamicObject saveDim = BusinessDataServiceHelper.loadSingle(fid, "bcm_isdimmap");

			// An unselected basedata cell reads as id 0 and is stored as null, which clears the
			// reference instead of pointing it at id 0.
			if ((Long) dim.get("inheritancescheme_id") == 0) {
				saveDim.set("inheritancescheme_id", null);
			} else {
				saveDim.set("inheritancescheme_id", dim.get("inheritancescheme_id"));
			}

			if ((Long) dim.get("datafiltercondition_id") == 0) {
				saveDim.set("datafiltercondition_id", null);
			} else {
				saveDim.set("datafiltercondition_id", dim.get("datafiltercondition_id"));
			}

			saveDim.set("filtervalue", dim.getString("filtervalue"));
			saveDim.set("reservedfield", dim.getString("reservedfield"));
			SaveServiceHelper.update(saveDim);

		}
	}

	/**
	 * Returns the first mapping that owns the given target-entry id; an empty result makes get(0)
	 * throw IndexOutOfBoundsException.
	 */
	private Long getDimMapIdFromTarg(Long tagdimmappingid) {
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
				new QFilter("isdimmaptargentry.id", QCP.in, tagdimmappingid).toArray(), null, -1);
		return (Long) queryPrimaryKeys.get(0);
	}

	private boolean isXExtendProduct(int row) {
		// 扩展表方案下，该行维度映射的映射类型为1时返回true
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		if (scheme == null || !IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
			return false;
		}
		// The row id is matched against either the mapping id or a target-entry id, because grid
		// rows can carry either one.
		Object rowId = getModel().getValue("dimmappingid", row);
		DynamicObject mappedtype = BusinessDataServiceHelper.loadSingleFromCache("bcm_isdimmap", "mappedtype", //
				QFilter.of("id = ?", rowId) //
						.or(QFilter.of("isdimmaptargentry.id = ?", rowId)) //
						.toArray());
		if ("1".equals(mappedtype.getString("mappedtype"))) {
			return true;
		}
		return false;
	}

	/**
	 * Rows can be built from a mapping, a target entry or a source entry, so the row id is matched
	 * against all three and the first match is opened.
	 */
	protected void openModifyWindow(int row) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bcm_isdimmap");// 维度映射

		Object rowId = getModel().getValue("dimmappingid", row);
		// 按主表、目标维分录或源维分录的id查找维度映射
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
				QFilter.of("id = ?", rowId) //
						.or(QFilter.of("isdimmaptargentry.id = ?", rowId)) //
						.or(QFilter.of("isdimmapsrcentry.id = ?", rowId)).toArray(),
				null, -1);
		// No match makes get(0) throw before the scheme check below runs.
		formShowParameter.setPkId(queryPrimaryKeys.get(0));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		// Passes the scheme id to the bill, and registers MODIFY_CALLBACK so that closedCallBack
		// reloads the grid once the bill closes.
		formShowParameter.setCustomParam("scheme", scheme.getLong("id"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, MODIFY_CALLBACK));
		formShowParameter.setCaption(
				ResManager.loadKDString("维度映射修改", "ISDimMappingPlugin_2", "fi-bcm-formplugin"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if ("addnew".equals(itemKey)) {
			if (checkEnableStatus(ResManager.loadKDString("新增", "ISDimMappingPlugin_3", "fi-bcm-formplugin"))) {
				openAddNewWindow();
			}
		} else if ("enable".equals(itemKey)) {
			// The grid is refreshed after the confirm attempt whether or not validation passed.
			checkDimCompletion();
			refreshEntity();
		} else if ("refresh".endsWith(itemKey)) {
			refreshEntity();
		} else if ("disable".equals(itemKey)) {
			disableDim();
			refreshEntity();
		} else if ("delete".equals(itemKey)) {
			EntryGrid entry = this.getControl(ENTRYENTITY);
			int[] selectRows = entry.getSelectRows();
			// At least one row must be selected before the prompt; the delete itself runs in
			// confirmCallBack under action_delete.
			if (selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的维度映射。",
						"ISDimMappingPlugin_4", "fi-bcm-formplugin"));
				return;
			}
			if (checkEnableStatus(ResManager.loadKDString("删除", "ISDimMappingPlugin_5", "fi-bcm-formplugin"))) {
				this.getView().showConfirm(ResManager.loadKDString("删除维度映射后无法恢复，确认要删除吗？",
						"ISDimMappingPlugin_6", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, //
						new ConfirmCallBackListener(action_delete, this));
			}
		}
	}

	/**
	 * Unconfirm requires a selected scheme whose status is false; a scheme with status true is
	 * rejected with an error.
	 */
	private void disableDim() {
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		if (scheme.getBoolean("status")) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("只有禁用状态的方案，维度映射才能进行反确认。", "ISDimMappingPlugin_7",
									"fi-bcm-formplugin"));
			return;
		}

		boolean isExtendstable = IntegrateProductEnum.XExtendProduct.getNumber()
				.equals(scheme.getString("issrc.number"));

		// The flag is set on the grid's copy, then the scheme is reloaded with only the listed
		// fields, and that copy is saved and also supplies the model name, number and name used
		// below.
		scheme.set("enable", false);
		scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme", "id, enable, status,model.name,number,name");
		scheme.set("enable", false);
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		// 反确认成功，记录操作日志

		String modelName = scheme.getString("model.name");
		String schemeNumber = scheme.getString("number");
		String result = String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,反确认成功。",
				"ISDimMappingPlugin_8", "fi-bcm-formplugin"), modelName, schemeNumber);
		this.writeLog(operationDisable(), result);

		// Schemes that are not extension-table schemes are switched to merge-import mode after
		// unconfirm.
		if (!isExtendstable) {

            ISImportModeUtil.updateImportMode(Tuple.create(scheme.getLong("id"), scheme.getString("number"), scheme.getString("name")), ISImpModeEnum.MERGEIMPORT);
		}
		// Deletes the clear-data configuration records that belong to this scheme.
		DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[] {
				new QFilter("isscheme", QCP.equals, scheme.getLong("id")) });

		this.getView()
				.showSuccessNotification(
						ResManager.loadKDString("反确认成功，集成方案维度映射修改可能会更改集成模式，请注意检查。",
								"ISDimMappingPlugin_17", "fi-bcm-formplugin"));
	}

	/**
	 * Re-runs schemeChanged on the current scheme so the grid is rebuilt from the database; with
	 * no scheme it only clears the model.
	 */
	private void refreshEntity() {
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		this.schemeChanged(scheme);
	}

	/**
	 * 未选方案或方案已确认时提示并返回false，operate为提示中的操作名称
	 */
	private boolean checkEnableStatus(String operate) {
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		IFormView view = this.getView();
		if (scheme == null) {
			view.showErrorNotification(
					ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin"));
			return false;
		}

		if (scheme.getBoolean("enable")) {
			view.showTipNotification(
					String.format(
							ResManager.loadKDString("已确认，不允许执行%s操作。", "ISDimMappingPlugin_9",
									"fi-bcm-formplugin"),
							operate),
					1500);
			return false;
		}

		return true;
	}

	/**
	 * Confirm needs a selected scheme; for extension-table schemes the grid edits are saved before
	 * checkDim, so they persist even when validation then fails.
	 */
	protected void checkDimCompletion() {
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		boolean isExtendsTable = IntegrateProductEnum.XExtendProduct.getNumber()
				.equals(scheme.getString("issrc.number"));
		if (isExtendsTable) {
			saveExtendsSetting();
		}
		MappingService service = new MappingService(scheme);
		List<String> error = service.checkDim();
		// The validation messages are joined with spaces into a single error notification, and the
		// scheme stays unconfirmed.
		if (error.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : error) {
				sb.append(s).append(" ");
			}
			this.getView().showErrorNotification(sb.toString());
		} else {
			scheme.set("enable", true);
			// Same reload-then-save pattern as disableDim, setting enable to true and logging with
			// the reloaded model name and number.
			scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme", "id, enable,model.name,name,number");
			scheme.set("enable", true);
			SaveServiceHelper.save(new DynamicObject[] { scheme });

			// 确认成功，记录操作日志
			String modelName = scheme.getString("model.name");
			String schemeNumber = scheme.getString("number");
			String result = String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,确认成功。", "ISDimMappingPlugin_10",
					"fi-bcm-formplugin"), modelName, schemeNumber);
			this.writeLog(operationEnable(), result);

			this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。",
					"ISDimMappingPlugin_11", "fi-bcm-formplugin"));
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes answer to the delete prompt acts; other callbacks and answers fall through.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (action_delete.equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				IDataModel model = this.getModel();
				EntryGrid entry = this.getControl(ENTRYENTITY);
				int[] selectRows = entry.getSelectRows();
				if (selectRows == null || selectRows.length <= 0) {
					return;
				}

				if (getPageCache().get(CACHE_FLAGE) == null || Boolean.parseBoolean(getPageCache().get(CACHE_FLAGE))) {
					Set<Long> deleteIds = new HashSet<>();
					Set<Long> deletetagIds = new HashSet<>();
					Set<Long> deletesrcIds = new HashSet<>();
					// Rows are sorted by kind: a target default value means a target-entry id, a
					// source default value means a source-entry id, and otherwise the id is a
					// whole mapping.
					for (int index : selectRows) {
						if (model.getValue("tagdimdefvalue", index) != null
								&& org.apache.commons.lang3.StringUtils.isNotEmpty((String) model.getValue("tagdimdefvalue", index))) {
							deletetagIds.add((Long) model.getValue("dimmappingid", index));
						} else if (model.getValue("srcdimdefvalue", index) != null
								&& org.apache.commons.lang3.StringUtils.isNotEmpty((String) model.getValue("srcdimdefvalue", index))) {
							deletesrcIds.add((Long) model.getValue("dimmappingid", index));
						} else {
							deleteIds.add((Long) model.getValue("dimmappingid", index));
						}
					}
					
					// Runs in a new transaction; the inner catch marks a rollback and rethrows,
					// and the outer catch shows the message and returns before grid rows are
					// removed, so the grid stays in step with the database.
					try(TXHandle tx = TX.requiresNew()) {
						try {
							// Entry deletes come first because deleteDefMapping adds a mapping to
							// deleteIds when its entries become empty, e.g. mapping M with target
							// entries T1 and T2, both rows selected, M is left with none and is
							// deleted below together with its single and group maps.
							if (deletetagIds.size() > 0) {
								deleteDefMapping(deleteIds, deletetagIds, "isdimmaptargentry");
							}
							if (deletesrcIds.size() > 0) {
								deleteDefMapping(deleteIds, deletesrcIds, "isdimmapsrcentry");
							}
							if (deleteIds.size() > 0) {
								DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", deleteIds).toArray());
								// 删除关联的单一映射和组合映射记录
								DeleteServiceHelper.delete("bcm_issinglemap", new QFilter("dimmapid", "in", deleteIds).toArray());
								DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter("dimmapid", "in", deleteIds).toArray());
							}
						} catch (Exception e) {
							tx.markRollback();
							throw e;
						}
					} catch (Exception e) {
						this.getView().showErrorNotification(String.valueOf(e.getMessage()));
						return;
					}
					
					// The grid rows are removed from the page model after the transaction block
					// completes without error.
					model.deleteEntryRows("entryentity", selectRows);
					model.updateCache();

					//记录操作日志
					Object schemeId = getView().getFormShowParameter().getCustomParam("scheme");
					if(Objects.nonNull(schemeId)) {
						DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
										"model.number,model.name,number", new QFilter[] { new QFilter("id", "=", schemeId) });
						String modelName = scheme.getString("model.name");
						String schemeNumber = scheme.getString("number");
						
						String result = "model: " + modelName + ", scheme: " + schemeNumber + ", " + operationDel() ;
						writeLog(operationDel(), result + getOperationStatusSuccess());
					}
					
				}
			}
		}
	}

	/**
	 * Loads every mapping holding one of the given ids in the named entry ("isdimmaptargentry" or
	 * "isdimmapsrcentry"); despite its name, deletetagIds also carries source-entry ids.
	 */
	private void deleteDefMapping(Set<Long> deleteIds, Set<Long> deletetagIds, String entry) {
		// 查出包含待删分录行的维度映射
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isdimmap");
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
				new QFilter(entry + ".id", QCP.in, deletetagIds) //
						.toArray(), null, -1);
		// 删完分录行之后
		// 如果分录为空，主表加入待删除集合
		// 统一保存
		DynamicObject[] loads = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), dataEntityType);

		for (DynamicObject load : loads) {
			DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection(entry);
			// Removes entries through the iterator, because removing from the collection while
			// looping over it directly would throw ConcurrentModificationException.
			for (Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext();) {
                DynamicObject next = iterator.next();
				if (deletetagIds.contains(next.getLong("id"))) {
					iterator.remove();
				}
			}
			// 分录为空时，将维度映射主表id加入deleteIds之后统一删除
			if (dynamicObjectCollection.size() <= 0) {
				deleteIds.add(load.getLong("id"));
			}
		}
		// All loaded mappings are saved, including ones whose entries are now empty, and those are
		// then deleted in confirmCallBack through deleteIds.
		SaveServiceHelper.save(loads);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object schemeId = formShowParameter.getCustomParam("scheme");
		// Without a scheme parameter the grid stays empty until the user picks a scheme.
		if (schemeId != null) {
			this.getModel().setValue(SCHEME, schemeId);

			DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
			if (scheme == null) {
				// Falls back to loading the scheme directly when the field did not resolve it.
				scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
			}
			String srcNumber = scheme.getString("issrc.number");
			// Auto-mappings are added only for confirmed schemes whose source product number is
			// not JQ, JQONLINE, EXCEL or XEXTEND, and this happens before the grid is filled.
			if (scheme.getBoolean("enable")
					&& !"JQ".equals(srcNumber)
					&& !"JQONLINE".equals(srcNumber)
					&& !"EXCEL".equals(srcNumber)
					&& !"XEXTEND".equals(srcNumber)) {
				MappingService service = new MappingService(scheme);
				// 将新增的自动映射加到已有映射中
				service.checkEnableDimAndAdd();
			}
			schemeChanged(scheme);

			DynamicObject dy = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "versionnumber");
			// Formats the freshly loaded version number to one decimal place, e.g. 3 becomes
			// "V3.0".
			getModel().setValue("versionnum", String.format("V%.1f", dy.getBigDecimal("versionnumber").floatValue()));
		}

		BasedataEdit baseEdit = (BasedataEdit) this.getControl(SCHEME);
		DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL);
		if (value != null) {
			// 模型下的方案
			this.getPageCache().put("KEY_MODEL_ID", value.getString("id"));
			baseEdit.setQFilter(QFilter.of("model = ?", new Object[] {value.getLong("id")}));
		}

		getModel().updateCache();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (SCHEME.equals(name)) {
			// A cleared scheme passes null, which makes schemeChanged blank the model field.
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			this.schemeChanged(newValue);
		}
	}

	/**
	 * Sets the model and the version label, rebuilds the grid, then hides the extension columns
	 * unless the scheme is an extension-table scheme.
	 */
	protected void schemeChanged(DynamicObject scheme) {
		if (scheme != null) {
			DynamicObject model = scheme.getDynamicObject(MODEL);
			if (model != null) {
				this.getModel().setValue(MODEL, model.get("id"));
			}
			BigDecimal versionnumber = scheme.getBigDecimal("versionnumber");
			this.getModel().setValue("versionnum", String.format("V%.1f", versionnumber.floatValue()));
			fillMappingData(scheme);

			boolean isExtendsTable = IntegrateProductEnum.XExtendProduct.getNumber()
					.equals(scheme.getString("issrc.number"));
			// 非扩展表方案隐藏继承方案等字段
			if (!isExtendsTable) {
				this.getView().setVisible(Boolean.FALSE,
						new String[] { "inheritancescheme", "datafiltercondition", "filtervalue", "reservedfield" });
			}
		} else {
			this.getModel().setValue(MODEL, "");
		}
	}

	/**
	 * 查询方案的维度映射填充分录，没有映射时先生成预置映射再填充
	 * 
	 * @param scheme
	 */
	private void fillMappingData(DynamicObject scheme) {

		QFilter[] filters = null;
		filters = new QFilter[] { new QFilter(SCHEME, QCP.equals, scheme.getPkValue()) };

		
		boolean isExtendsTable = IntegrateProductEnum.XExtendProduct.getNumber()
				.equals(scheme.getString("issrc.number"));
		DynamicObject[] dimmappings;
		// Extension-table schemes are read with a separate query that supplies the extra column
		// values.
		if (isExtendsTable) {
			dimmappings = MappingService.queryDimMappingExtendsTable(filters);
		} else {
			dimmappings = MappingService.queryDimmapping(filters);
		}
		if (MappingService.isDimNotEmpty(dimmappings)) {
			doFillMappingData(dimmappings, isExtendsTable);
		} else {
			MappingService service = new MappingService(scheme, true);
			dimmappings = service.insertDimPreData();
			if (MappingService.isDimNotEmpty(dimmappings)) {
				// After preset mappings are inserted, they are read back with queryDimmapping so
				// that the grid rows come from stored records.
				dimmappings = MappingService.queryDimmapping(filters);
				doFillMappingData(dimmappings, isExtendsTable);
			}

		}

	}

	/**
	 * One mapping can yield several row objects, so the entry collection is cleared and rebuilt
	 * with one row per generated object before the view is refreshed.
	 */
	private void doFillMappingData(DynamicObject[] dimmappings, boolean isExtendsTable) {
		IDataModel model = this.getModel();

		List<DefaultMappingVO> datas = new ArrayList<>();
		MappingService service = new MappingService();

		for (DynamicObject dimmapping : dimmappings) {
			String dimType = dimmapping.getString("mappedtype");
			datas.addAll(service.generateVO(dimmapping, dimType, isExtendsTable));
		} // 获得分录数据
		int size = datas.size();

		DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		entryEntity.clear();
		for (int i = 0; i < size; i++) {
			DynamicObject addNew = entryEntity.addNew();
			DefaultMappingVO dvo = datas.get(i);
			addNew.set("tagdim", dvo.getTargetName());
			addNew.set("tagdimdefvalue", dvo.getTargetDef());
			addNew.set("srcdim", dvo.getSourceName());
			addNew.set("srcdimdefvalue", dvo.getSourceDef());
			addNew.set("dimmappingid", dvo.getMappingid());
			if (isExtendsTable) {
				// A null or 0 id means no selection and clears the cell; otherwise the full record
				// is loaded, one load per row.
				if (dvo.getInheritanceScheme() != null && dvo.getInheritanceScheme() != 0) {
					addNew.set("inheritancescheme", getSchemeById(dvo.getInheritanceScheme()));
				} else {
					addNew.set("inheritancescheme", null);
				}

				if (dvo.getDataFilterCondition() != null && dvo.getDataFilterCondition() != 0) {
					addNew.set("datafiltercondition", getDataFilterConditionById(dvo.getDataFilterCondition()));
				} else {
					addNew.set("datafiltercondition", null);
				}

				addNew.set("filtervalue", dvo.getFilterValue());
				addNew.set("reservedfield", dvo.getReservedField());

				// A row is marked addable only when its datatype, target default value and source
				// default value are all empty.
				if (StringUtils.isEmpty(dvo.getDatatype())
						&& StringUtils.isEmpty(dvo.getTargetDef())
						&& StringUtils.isEmpty(dvo.getSourceDef())) {
					addNew.set("canadd", true);
				}
				if (StringUtils.isEmpty(dvo.getDatatype())) { // datatype为空表示保留字段
					addNew.set("isreservedfield", true);
				}

			}

		}
		this.getView().updateView(ENTRYENTITY);
	}

	private DynamicObject getSchemeById(Long schemeId) {
		return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
	}

	private DynamicObject getDataFilterConditionById(Long fid) {
		return BusinessDataServiceHelper.loadSingle(fid, "bcm_filtercondition");
	}

	private void openAddNewWindow() {
		// Opens the same bill as modify but without a record id, passing the scheme id and the
		// current row count as "sequence".
		FormShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bcm_isdimmap");// 维度映射
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		formShowParameter.setCustomParam("scheme", scheme.getLong("id"));
		formShowParameter.setCustomParam("sequence", this.getModel().getEntryRowCount(ENTRYENTITY));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_NEW_CALLBACK));
		formShowParameter.setCaption(
				ResManager.loadKDString("维度映射新增", "ISDimMappingPlugin_12", "fi-bcm-formplugin"));

		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (MODIFY_CALLBACK.equals(actionId)) {
			// Both popups lead to a full grid reload through fillReturnEntityData.
			fillReturnEntityData(closedCallBackEvent, true);
		} else if (ADD_NEW_CALLBACK.equals(actionId)) {
			fillReturnEntityData(closedCallBackEvent, false);
		}
	}

	/**
	 * Ignores both the event and the modify flag, and reloads the whole grid from the database.
	 */
	protected void fillReturnEntityData(ClosedCallBackEvent closedCallBackEvent, boolean modify) {
		refreshEntity();
	}

	// 记录操作日志
	@Override
	public void writeLog(String opName, String opDescriotion) {

		// 调用日志服务, 记录操作日志
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// Builds the log entry with the given name and description, 0L and this form's business
		// entity number, then hands it to the platform log service.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, 0L, this.getBizEntityNumber());
		logService.addLog(logInfo);

	}

}
