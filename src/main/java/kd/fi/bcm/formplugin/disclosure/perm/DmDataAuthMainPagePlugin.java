/*
 * Lists, edits and maintains the data-permission records (bcm_auth_info) of one disclosure model,
 * shown as rows of an entry grid. The model is checked against the models the user administers
 * when the page opens, and an empty model blocks every toolbar action. Toolbar clicks are routed
 * through itemClick to refresh, open a modal "new" form, save edited permissions, export, import,
 * delete after a confirm dialog, or set one permission on many rows at once. After each change the
 * grid is rebuilt from the database, so the grid row order and the hidden id column stay tied to
 * the stored records. State between events is kept in the page cache: the model id, the source
 * model id, the model type, and the editing and exit flags.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.perm.FIDMAuthExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.permissionclass.DataAuthMainPagePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 数据权限设置主界面
 */
public class DmDataAuthMainPagePlugin extends AbstractBaseDMListPlugin {

	private static final String BAR_REFRESH = "bar_refresh";
	private static final String BAR_DEL = "bar_del";
	private static final String BAR_NEW = "bar_new";
	private static final String BAR_BATCH = "bar_batch";
	private static final String BAR_SAVE = "bar_save";
	private static final String BAR_UNION = "bar_union";
	private static final String ENTRYENTITY = "entryentity";
	private static final String AUTH_NEW = "47156aff000000ac";
	private static final String AUTH_SAVE = "0=KX5+QVF5+R";
	private static final String BAR_IMPORT = "bar_import";
	private static final String BAR_EXPORT = "bar_export";
	/**
	 * Page-cache key for the editing flag: save sets it to "1" when at least one row's permission
	 * changed and to "" otherwise, and the exit confirm clears it.
	 */
	private static final String ROW_SELECT_CACHE = "rowEditing";
	private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";
	/**
	 * Set to "1" only when the exit confirm is answered Yes, and reset to "" whenever new data is
	 * created.
	 */
	private static final String EXIT_FLAG = "exit_flag";
	private static final String SAVE = "save";
	private static final String Exit = "exit";
	private static final String MODELTYPE = "modeltype";

	/**
	 * The three batch keys below are mapped in itemClick to the permission values "1", "2" and
	 * "3".
	 */
	private static final String BATCH_MOPERM = "batch_noperm";

	private static final String BATCH_READONLY = "batch_readonly";

	private static final String BATCH_READWRITE = "batch_readwrite";

	private static final String FIDMMODEL = "fidmmodel";

	private static final String MODEL = "model";
	private static final String ID = "id";

	/**
	 * Used for the IOException raised during export; other failures are shown to the user.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DataAuthMainPagePlugin.class);

	/**
	 * Empty override with no super call, so the parent's initialize does not run for this form.
	 */
	@Override
	public void initialize() {

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// Only the model field's F7 list is narrowed; every other F7 keeps the parent's behaviour.
		if (Objects.equals(beforeF7SelectEvent.getProperty().getName(), getModelSign())) {
			// Starts from the filters already on the control, or a new list when it has none, so
			// the model restriction is added to them rather than replacing them.
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
			if (Objects.isNull(qFilterList)) {
				qFilterList = Lists.newArrayListWithExpectedSize(16);
			}
			// Limits the selectable models to the ids returned by getDisModelAdmin for this form's
			// app.
			qFilterList.add(new QFilter("id", "in",
					MemberPermHelper.getDisModelAdmin(this.getView().getFormShowParameter().getAppId())));
			// Sets the filters on the list that is about to open, so the restriction applies to
			// this selection.
			ListShowParameter beforeF7FormShowParameter = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			beforeF7FormShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The preselected model is accepted only when it is among the models the user administers
		// for the current application.
		Long modelId = getUserSelect();
		this.getView().setVisible(false, new String[]{"id"});
		ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(getBizAppId());
		Set<Long> disModelAdmin = MemberPermHelper.getDisModelAdmin(application.getAppnum());
		// With no selection, an empty admin set, or a model outside that set, the model field is
		// cleared and the grid stays empty; itemClick then refuses every button until a model is
		// chosen.
		if (modelId == null || CollectionUtils.isEmpty(disModelAdmin)
				|| !disModelAdmin.contains(modelId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系", "DmDataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
			this.getModel().setValue("model", null);
			return;
		}
		this.getModel().setValue("model", modelId);
		// The accepted model id is stored in the page cache under "dmmodelid".
		this.getPageCache().put("dmmodelid", String.valueOf(modelId));
		buildEntry();
		// Both page flags start empty for a freshly opened page.
		this.getPageCache().put("rowEditing", "");
		this.getPageCache().put(EXIT_FLAG, "");
	}

	private void buildPage() {
	}

	/**
	 * Clears the grid, then queries bcm_auth_info for the current disclosure model and this form's
	 * app, ordered by id, and writes one grid row per record. The hidden "id" column holds each
	 * record's key, which save, delete, batch update and export read back.
	 */
	private void buildEntry() {
		this.getModel().deleteEntryData(ENTRYENTITY);
		QFBuilder qFBuilder = new QFBuilder();
		Long modelId = getDMModelId();
		qFBuilder.add(new QFilter(FIDMMODEL, "=", modelId));
		qFBuilder.add(new QFilter("authclass.app", "=", getView().getFormShowParameter().getAppId()));
		String selectFields = "id,users,username,usertype,data_auth,authclass.number";
		DynamicObjectCollection pks = QueryServiceHelper.query("bcm_auth_info", selectFields, qFBuilder.toArray(), "id");
		if (CollectionUtils.isEmpty(pks)) {
			return;
		}
		// All rows are created in one call and then filled by index, so grid row i always matches
		// query record i.
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, pks.size());
		for (int i = 0; i < pks.size(); i++) {
			this.getModel().setValue("id", pks.get(i).get("id"), i);
			this.getModel().setValue("user", pks.get(i).get("username"), i);
			this.getModel().setValue("auth_class", pks.get(i).get("authclass.number"), i);
			this.getModel().setValue("data_auth", pks.get(i).get("data_auth"), i);
			// Only usertype "bos_user" shows the user label; any other value, including null,
			// shows the user-group label.
			if ("bos_user".equals(pks.get(i).get("usertype"))) {
				this.getModel().setValue("usertype",
						ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]), i);
			} else {
				this.getModel().setValue("usertype",
						ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]), i);
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Every button, including refresh, needs a model value; without one only a tip is shown.
		if (getValue(MODEL) == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系", "DmDataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		switch (key) {
		case BAR_REFRESH:
			refreshBillList();
			break;
		case BAR_NEW:
			openNewPage();
			break;
		case BAR_SAVE:
			actionSaveOrExit(SAVE);
			break;
		case BAR_EXPORT:
			// Export is refused when the grid holds no loaded rows.
			EntryGrid entryentity = (EntryGrid) this.getControl(ENTRYENTITY);

			if (entryentity.getEntryData().getDataEntitys().length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出。",
						"DmDataAuthMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			exportDatas();
			break;
		case BAR_IMPORT:
			importDatas();
			break;
		case BAR_DEL:
			del();
			break;
		// Each batch button passes a fixed value: no permission "1", read-only "2", read-write
		// "3".
		case BATCH_MOPERM:
			batchUpdatePerm("1");
			break;
		case BATCH_READONLY:
			batchUpdatePerm("2");
			break;
		case BATCH_READWRITE:
			batchUpdatePerm("3");
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the grid state such as selected rows before rebuilding, so old selection indexes do
	 * not point into the new rows.
	 */
	private void refreshBillList() {
		EntryGrid entryentity = (EntryGrid) this.getControl(ENTRYENTITY);
		entryentity.clearEntryState();
		buildEntry();
	}

	/**
	 * Opens the "new" form modally with the source model id, the disclosure model id and the model
	 * type; its "close" callback rebuilds the grid when it closes.
	 */
	void openNewPage() {
		Long modelId = getOriModelId();
		Long dmModelId = getDMModelId();
		String modeltype = getModelType();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_data_auth_new");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam(MODEL, modelId);
		showParameter.setCustomParam(FIDMMODEL, dmModelId);
		showParameter.setCustomParam(MODELTYPE, modeltype);
		showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
		this.getView().showForm(showParameter);
	}

	/**
	 * Every caller in this class passes SAVE; with "exit" the rows are still checked and the
	 * editing flag is set, but nothing is written.
	 */
	private void actionSaveOrExit(String operationType) {
		boolean isSave = true;
		String modelType = getModelType();
		if (StringUtils.equals(Exit, operationType)) {
			isSave = false;
		}
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
		if (data.size() == 0) {
			return;
        }
        List<DynamicObject> dataList = new ArrayList<>(10);
        List<DynamicObject> logs = new ArrayList<>(10);
		String bizAppId = getBizAppId();
		// Each grid row must still exist in the database; the first missing one stops the whole
		// save before anything is written, so no partial update happens.
		for (int i = 0; i < data.size(); i++) {
			DynamicObject authData = data.get(i);
			long id = authData.getLong(ID);
			// 判断记录是否被删除
			QFilter qfilter = new QFilter(ID, "=", id);
			boolean exists = QueryServiceHelper.exists("bcm_auth_info",
					new QFilter[] { qfilter });
			if (!exists) {
				this.getView().showTipNotification(
						ResManager.loadKDString("部分记录已删除，请刷新。",
								"DataAuthAddPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObject updateObject = BusinessDataServiceHelper
					.loadSingle((Long) id, "bcm_auth_info");
            // Values are compared as strings, and a log entry is built only for rows whose
            // permission differs from the stored one.
            if (!StringUtils.equals(authData.getString("data_auth"), updateObject.getString("data_auth"))) {
			// The logged value is mapped from the grid value: 1 becomes "3", 2 stays "2", 3
			// becomes "1", and any other value gives "1".
			int perm = 1;
			if(authData.getInt("data_auth") == 1){
				perm = authData.getInt("data_auth") + 2;
			} else if(authData.getInt("data_auth") == 2) {
				perm = authData.getInt("data_auth");
			} else if(authData.getInt("data_auth") == 3) {
				perm = authData.getInt("data_auth") - 2;
			}
			String dataPerm = perm + "";
            DynamicObject log = DataPermLogHelper.newDataPermControlLog(getModelId(),
            dataPerm,updateObject.getString("authclass.number"),
                DataPermLogMultiLangEnum.DataPerm_MODIFY.getOperateName(),
                updateObject.getString("users.number"),
                updateObject.getString("users.name"),bizAppId);
                logs.add(log);
            }
            // Every row is copied onto its loaded record, changed or not, so the update writes all
            // rows on the grid.
            updateObject.set("data_auth", authData.getLong("data_auth"));
			dataList.add(updateObject);

		}

		// The flag records whether this save found any changed permission.
		if (logs.size() > 0) {
			getPageCache().put(ROW_SELECT_CACHE, "1");
		} else {
			getPageCache().put(ROW_SELECT_CACHE, "");
		}
		// Only a save writes; on success the grid is rebuilt and a success message is shown.
		if (isSave) {
			try {
				getPageCache().put("rowEditing", "");
                SaveServiceHelper.update(dataList.toArray(new DynamicObject[0]));
				// 日志记录
				if (logs.size() > 0 && "1".equals(modelType)) {
					DataPermLogHelper.batchInsertDataPermLog(logs);
				}
			} catch (KDException e) {
				log.error(e);
				this.getView().showErrorNotification(e.getMessage());
				return;
			}
			refreshBillList();
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
					"DataAuthMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Loads the selected records with only the fields needed, sets data_auth to the given value on
	 * each, and builds a text log per record. Example for perm "2": user type, user name,
	 * permission-class label and number, data-permission label, read label, then ", batch
	 * success".
	 */
	private void batchUpdatePerm(String perm) {

        List<Long> selectRowsId = getSelectRowsId();
        if (selectRowsId.size() == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择要批量操作的数据。", "DataAuthMainPagePlugin_9",
                                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectField = "usertype,username,authclass,data_auth";
        QFBuilder qfBuilder = new QFBuilder("id", "in", selectRowsId);
        DynamicObject[] updateObjectList = BusinessDataServiceHelper.load("bcm_auth_info", selectField, qfBuilder.toArray());
        for (DynamicObject updateObject : updateObjectList) {
            StringBuilder logs = new StringBuilder();
            Object usertype = updateObject.get("usertype");
            if ("bos_user".equals(usertype)) {
                logs.append(OpItemEnum.USER.getName());
            } else {
                logs.append(OpItemEnum.USERGROUP.getName());
            }
            logs.append(" ");
            logs.append(updateObject.getString("username"));
            logs.append(" ");
            logs.append(OpItemEnum.PERMCLASS.getName());
            logs.append(" ");
            DynamicObject authclass = (DynamicObject) updateObject.get("authclass");
            String authClassNumber = authclass.getString("number");
            logs.append(authClassNumber);
            logs.append(" ");
            logs.append(OpItemEnum.DATAPERM.getName());
            updateObject.set("data_auth", perm);
            if ("2".equals(perm)) {
                logs.append(OpItemEnum.READ.getName());
            } else if ("1".equals(perm)) {
                logs.append(OpItemEnum.NOPERM.getName());
            } else if ("3".equals(perm)) {
                logs.append(OpItemEnum.WRITE.getName());
            }
            logs.append(",");
            logs.append(OpItemEnum.BATCH.getName());
            logs.append(ResultStatusEnum.SUCCESS.getName());
            // Text logs are written only when isFIDM is false, but the update below runs either
            // way.
            if (!isFIDM()) {
                writeLog(OpItemEnum.BATCHPERM.getName(), logs.toString());
            }
        }

        // One update for all loaded records after the loop, then the grid is rebuilt from the
        // database.
        SaveServiceHelper.update(updateObjectList);
        refreshBillList();
    }

    /**
     * Turns selected grid indexes into record ids from the model's entry rows. Indexes at or
     * beyond the row count are skipped, so the list can be shorter than the selection, and it is
     * empty when nothing is selected.
     */
    List<Long> getSelectRowsId() {

        List<Long> ids = new ArrayList<>(10);
        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            if (index < data.size()) {
                long id = data.get(index).getLong(ID);
                ids.add(id);
            }

        }
        return ids;
    }

    /**
     * Needs an import template numbered "fidm_auth_import_IMPT"; without one a tip asks for it,
     * otherwise the first key found is used. The strategy gets the disclosure model id, the app
     * and, when rows are selected, their ids.
     */
    private void exportDatas() {
		String preEntityNameImp = "fidm_auth_import_IMPT";
		QFilter qFilter = new QFilter("number", "=", preEntityNameImp);
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
				new QFilter[] { qFilter }, "", -1);

		if (pkIds.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。",
							"DataAuthMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		try {
			long modelId = getDMModelId();
			FormView view = (FormView) this.getView();
			String entityName = "bcm_auth_import";
			String appId = view.getFormShowParameter().getServiceAppId();
			HashMap<String, Object> exportDataParms = new HashMap<>(16);
			exportDataParms.put("modelId", modelId);
			exportDataParms.put("app", this.getView().getFormShowParameter().getAppId());
			// 获取选中的行索引
			// 获取显示条数
			EntryGrid entryGrid = ((EntryGrid) this.getControl(ENTRYENTITY));
			int[] selectIndexs = entryGrid.getSelectRows();
			// With no selection "idList" is left out, so the strategy receives only the model and
			// the app.
			if (selectIndexs != null && selectIndexs.length > 0) {
				int pageRow = entryGrid.getPageRow();
				DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
				List<Long> ids = Lists.newArrayListWithExpectedSize(16);
				for (int row : selectIndexs) {
					// The remainder turns an absolute row index into a position within the grid's
					// loaded page data: with 20 rows per page, selected row 25 reads
					// dataEntities[5].
					int cur = row % pageRow;
					ids.add(dataEntities[cur].getLong(ID));
				}
				exportDataParms.put("idList", ids);
			}
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new FIDMAuthExportStrategy());
			String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityName, entityName,
					exportDataParms);
			// A download action is sent to the client only when the export returned a non-empty
			// URL.
			if (StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}
		} catch (IOException e) {
			logger.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}

	}

	/**
	 * Hands the import to AbsCommonImport with the auth import entity, the named import class, an
	 * "importdataback" close callback, the model id, the application type, this view and the list
	 * title.
	 */
	private void importDatas() {
		CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
		ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
		String listName = ResManager.loadKDString("数据权限列表", "DmDataAuthMainPagePlugin_3", "fi-bcm-formplugin",
				new Object[0]);
		AbsCommonImport.invokeOperation("bcm_auth_import",
				"kd.fi.bcm.formplugin.disclosure.perm.FidmDataAuthMainImport", closeCallBack, getModelId(), typeEnum,
				this.getView(), listName);
	}

	/**
	 * Only checks that rows are selected and asks for confirmation; deletion happens in
	 * confirmCallBack under the "del_confirm" id.
	 */
	private void del() {

		EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择需要删除的数据。", "DmDataAuthMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
			return;
		}
        String msg = ResManager.loadKDString("确认删除选中行吗？", "DmDataAuthMainPagePlugin_5", "fi-bcm-formplugin",
                new Object[0]);
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_confirm", this));

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callId = messageBoxClosedEvent.getCallBackId();

		String name = messageBoxClosedEvent.getResultValue();
		if ("del_confirm".equals(callId) && MessageBoxResult.Yes.name().equals(name)) {
			// The selection is read again when the dialog closes, so it reflects the grid at that
			// moment.
			List<Long> selectRowsId = getSelectRowsId();
			if (null == selectRowsId || selectRowsId.size() <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要删除的数据。", "DataAuthMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			String usertype = "";
			String username = "";
			String authnumber = "";
			QFilter qFilter = new QFilter(ID, "in", selectRowsId);
			// The rows are read before deletion so the text logs written after the delete still
			// have the user and class values.
			DynamicObjectCollection delObjs = QueryServiceHelper.query("bcm_auth_info",
					"username,usertype,authclass.number,data_auth,users", new QFilter[]{qFilter});
			try {
				// A second copy is loaded before the delete, and the structured logs are built
				// from it afterwards.
				Collection<DynamicObject> delDy = BusinessDataServiceHelper
						.loadFromCache("bcm_auth_info", new QFilter[] { qFilter }).values();
				DeleteServiceHelper.delete("bcm_auth_info", new QFilter[] { qFilter });
				if (!isFIDM()) {
					String bizAppId = getBizAppId();
                    ArrayList<DynamicObject> logs = new ArrayList<>(delDy.size());
					for (DynamicObject delObj : delDy) {
						// Same value mapping as in save: stored 1 is logged as "3", 2 as "2", 3 as
						// "1", anything else as "1".
						int perm = 1;
						if(delObj.getInt("data_auth") == 1){
							perm = delObj.getInt("data_auth") + 2;
						} else if(delObj.getInt("data_auth") == 2) {
							perm = delObj.getInt("data_auth");
						} else if(delObj.getInt("data_auth") == 3) {
							perm = delObj.getInt("data_auth") - 2;
						}
						String dataPerm = perm + "";
                        DynamicObject log = DataPermLogHelper.newDataPermControlLog(getModelId(), dataPerm,
                            delObj.getString("authclass.number"),
                        DataPermLogMultiLangEnum.DataPerm_DELETE.getOperateName(),
                                delObj.getString("users.number"),
                        delObj.getString("users.name"), bizAppId);
						logs.add(log);
					}
					if (logs.size() > 0) {
						DataPermLogHelper.batchInsertDataPermLog(logs);
                    }
				}

			} catch (KDException e) {
				log.error(e);
				this.getView().showErrorNotification(e.getMessage());
				return;
			}
			// One text log per deleted row, and only for "bos_user" or "bos_usergroup"; rows with
			// any other user type get no text log.
			if (!isFIDM()) {
				if (delObjs != null && delObjs.size() > 0) {
					for (DynamicObject dy : delObjs) {
						usertype = dy.getString("usertype");
						username = dy.getString("username");
						authnumber = dy.getString("authclass.number");
						if (StringUtils.equals(usertype, "bos_user"))
							writeLog(OpItemEnum.DELETE.getName(),
									OpItemEnum.USER.getName() + username + " " + OpItemEnum.PERMCLASS.getName()
											+ authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + ","
											+ ResultStatusEnum.SUCCESS.getName());
						if (StringUtils.equals(usertype, "bos_usergroup"))
							writeLog(OpItemEnum.DELETE.getName(),
									OpItemEnum.USERGROUP.getName() + username + " " + OpItemEnum.PERMCLASS.getName()
											+ authnumber + " " + OpItemEnum.DATAAUTHDELETE.getName() + ","
											+ ResultStatusEnum.SUCCESS.getName());
					}
				}
			}

			refreshBillList();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
					"DataAuthMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]));
		} else if (StringUtil.equals(BAR_EXIT_CONFIRM, messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			getPageCache().put(ROW_SELECT_CACHE, "");
			getPageCache().put(EXIT_FLAG, "1");
			this.getView().close();
		}

	}

	/**
	 * "batch" and "close" rebuild the grid, with a success message for "batch" only when the child
	 * form returned data; "IMPORT_CLOSE" also rebuilds; any other action id does nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getActionId().equals("batch")) {
			Object returnData = this.getView().getReturnData();
			if (null != returnData) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("批量操作成功。",
								"DataAuthMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
			refreshBillList();
		} else if (closedCallBackEvent.getActionId().equals("close")) {
			refreshBillList();
		}
		if (closedCallBackEvent.getActionId().equals("IMPORT_CLOSE")) {
			refreshBillList();
		}
	}

	/**
	 * @return modelId
	 * @description 获取当前体系的所属模型id
	 */
	private Long getOriModelId() {
		// The source model id is cached under "KEY_MODEL_ID"; on a miss it comes from
		// getSourceModelId and is cached only when it is a valid long, so an invalid value is
		// fetched again on the next call.
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		if (modelId != null) {
			return LongUtil.toLong(modelId);
		}
		Long dmmodelId = getSourceModelId();
		if (LongUtil.isvalidLong(dmmodelId)) {
			this.getPageCache().put("KEY_MODEL_ID", dmmodelId.toString());
		}
		return dmmodelId;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Choosing another model rebuilds the grid at once.
		if (MODEL.equals(key)) {
			refreshBillList();
		}
	}

	/**
	 * 
	 * @description 获取体系类型，并缓存到页面缓存中
	 * @return modelType
	 */
	private String getModelType() {
		// Served from the page cache after the first call; on a miss the disclosure model is
		// loaded through the cache and its modeltype field is stored for later calls.
		String modelType = getPageCache().get(MODELTYPE);
		if (modelType != null) {
			return modelType;
		}
		Long modelId = getDMModelId();
		DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
		modelType = dmmodel.getString(MODELTYPE);
		getPageCache().put(MODELTYPE, modelType);
		return modelType;
	}

}
