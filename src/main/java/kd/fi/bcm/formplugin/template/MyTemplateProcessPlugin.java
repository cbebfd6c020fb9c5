/*
 * Lets one organization customize a consolidation report template on top of the base template,
 * limited to formulas and cell locks. When the form is created, updateSpread loads the org's own
 * spread record, or falls back to the base template, and pushes it to the client spread.
 * refreshAcctFormula and, in the newer "my template" mode, loadNewMyTemplate then apply the stored
 * formulas and locks. Saving asks the client for its spread JSON, and actionSave writes it to an
 * org template row chosen by getOrgTemplate. The reset button deletes the org-specific records in
 * one transaction and reloads. The base org member id is cached in the page cache, and the
 * new-mode flag is cached per thread and model.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * <p>个性化模板设置</p>
 */
public class MyTemplateProcessPlugin extends MultiViewTemplateProcess {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class, together with
     * the keys MyTemplateProcessPlugin_0 to _7.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String TEMPLATE = "template";
    private static final String ORG_ID = "orgid";
    private static final String VERSION = "version";
    private static final String BTN_RESTACCTFORMULA = "btn_restacctformula";
    /**
     * The operation labels are loaded on each call, not kept in constants, and are used both as
     * log operation names and inside log text.
     */
    private static String getOperationReset() {
        return ResManager.loadKDString("还原", "MyTemplateProcessPlugin_0", FI_BCM_FORMPLUGIN,
            new Object[0]);
    }

    private static String getOperationSaveNew() {
        return ResManager.loadKDString("新增保存", "MyTemplateProcessPlugin_1", FI_BCM_FORMPLUGIN,
            new Object[0]);
    }

    private static String getOperationSave() {
        return ResManager.loadKDString("保存", "MyTemplateProcessPlugin_2", FI_BCM_FORMPLUGIN,
            new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MyTemplateProcessPlugin_3", FI_BCM_FORMPLUGIN,
            new Object[0]);
    }

    /**
     * Runs once per form open. refreshAcctFormula must come first because every later step reads
     * the spread model it caches.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Buttons that change dimensions, areas, members, layout, import or styles are disabled,
        // and report-level buttons are hidden, so only per-org content can be edited here.
        getView().setEnable(false, "btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_membmatch",
            "btn_floatposition", "btn_import", "btn_baseinfo", "btn_weaveinfo", "btn_stylesetting", "btn_preview");
        getView().setVisible(false, "btn_setreportdata", "btn_rptparam", "btn_component");
        refreshAcctFormula();
        cacheTrueOrFalseFlag("close_window",true);
		// Templates saved by dimension get row and column insert and delete locked in the toolbar
		// and hidden from the context menu.
		if (template.isSaveByDim()){
			invokeSpreadMenuItems(this.getClientViewProxy(), getSpreadKey(),true);
		}
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
		invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(),0);
		
		long templateId = template.getId();
		// New mode: cell ids are repaired both in the base template's stored data and in the
		// current model. Both columns are written back in a single update only if either one
		// changed, so an unchanged template causes no write.
		if(isUseNewMyTemplate()) {
			DynamicObject tem = BusinessDataServiceHelper.loadSingle("bcm_templateentity", "data,rptdata",
	                new QFilter[] { new QFilter("id", "=", templateId) });
			SpreadManager dataSpreadManager = JsonSerializerUtil.toSpreadManager(tem.getString("data"));
			boolean isDataChange = NewMyTemplateUtil.repairCellIdForSm(dataSpreadManager);

			SpreadManager sm = getSpreadModel();
			boolean isRptDataChange = NewMyTemplateUtil.repairCellIdForSm(sm);

			if (isDataChange || isRptDataChange) {
				tem.set("data", JsonSerializerUtil.toJson(dataSpreadManager));
				tem.set("rptdata", JsonSerializerUtil.toJson(sm));
				BusinessDataWriter.update(tem.getDataEntityType(), new Object[] { tem });
			}
			
			// Loads the stored per-org formulas and locks onto the model and the client once any
			// repair has been persisted.
			loadNewMyTemplate();
		}
		
		// Sends isHide false for the spread's context menu items.
		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(),
                "template_spread",
                MapInitHelper.ofMap("isHide", false));
    }
    
    @Override
    protected boolean isFromMyTemplate() {
    	return true;
    }
    
    @Override
	protected SpreadManager getOrgRptSpreadManager() {
    	return getSpreadModel();
    }
    
    
    /**
     * Concatenates the template id and the base org id as decimal text, because the empty string
     * forces string concatenation instead of long addition; template 12 and org 345 give "12345".
     */
    @Override
	public String getMutexKey() {
		return this.getTemplateModel().getId()+""+this.getOrgMemId();
	}
    
	/**
	 * Builds two toolbar entries (delete and insert row/column) and six context menu entries
	 * (delete and insert rows/columns, including the "many" variants), all with the same flag, so
	 * true locks and hides every structural edit at once.
	 */
	private static void invokeSpreadMenuItems(IClientViewProxy view,String spreadKey, boolean lockinfo) {
		List<Map<String, Object>> toolbarItems = new ArrayList<Map<String, Object>>(10);
		toolbarItems.add(MapInitHelper.ofMap(
				SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
		toolbarItems.add(MapInitHelper.ofMap(
				SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
		SpreadClientInvoker.invokeLockToolbarItems(view, spreadKey, toolbarItems);
		List<Map<String, Object>> MenuItems = new ArrayList<Map<String, Object>>(10);
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),

				SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),

				SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),

				SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),

				SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),

				SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));

		SpreadClientInvoker.invokeHideContextMenuItems(view, spreadKey, MenuItems);
	}

    /**
     * Only the reset-formula button is handled here. Its confirm dialog uses the button key as
     * callback id, so confirmCallBack can route the answer back.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_RESTACCTFORMULA:
                this.getView().showConfirm(ResManager.loadKDString("是否还原取数公式,还原后将使用报表模板最新版本的取数公式？","MyTemplateProcessPlugin_4",FI_BCM_FORMPLUGIN,new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(BTN_RESTACCTFORMULA, this));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the formula viewer modally and passes the serialized current model, the caller's JSON,
     * the template id, the base org id as a string and the model id.
     */
    @Override
    public void showFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("templateId", this.getTemplateModel().getId());
        formShowParameter.setCustomParam("orgid", String.valueOf(this.getOrgMemId()));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * updateSpread returns false only when the org has no own template record. Only then, for
     * dimension-saved templates, are formulas collected and pushed to the client; otherwise the
     * org's saved data already holds them.
     */
    @SuppressWarnings("unchecked")
	protected void refreshAcctFormula() {
    	boolean flag = updateSpread();
        if (this.getTemplateModel().isSaveByDim() && !flag) {
            // Uses the raw orgid form parameter, not the base member id returned by getOrgMemId.
            Table table = TempFormulaUtil.collectFormulas(this.template, getSpreadModel(),(Long) this.getFormCustomParam("orgid"));
            if (table != null) {
                // Rebuilds the model from the collected table, and the "data" entry replaces
                // this.spread, which is cached at the end of this block.
                Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table,getSpreadModel(), this.template.getRptSpreadJson());
                this.spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));

                Map<Integer, Map<Integer, Object>> resultRowMap = table.rowMap();
                List<Map<String, Object>> formulapas = new ArrayList<>(table.size());
                // The table is keyed row then column; each cell becomes one formula entry for a
                // single client call.
                for (Map.Entry<Integer, Map<Integer, Object>> resultRow : resultRowMap.entrySet()) {
                    Map<Integer, Object> resultCVs = resultRowMap.get(resultRow.getKey());
                    for (Map.Entry<Integer, Object> resultCol : resultCVs.entrySet()) {

                        // A value whose text is "null" is sent as a null formula instead of the
                        // literal text.
                        formulapas.add(SpreadEasyInvoker.packedFormulaCellMap(resultRow.getKey(), resultCol.getKey(), resultCol.getValue().toString().equals("null")?null:resultCol.getValue().toString()));
                    }
                }
                SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", formulapas);
                this.cacheSpreadModel(this.spread);
            }
        }
        // In new mode, lock display is sent after the spread and formulas are in place.
        if(isUseNewMyTemplate()) {
        	sendShowLockCell();
        }
    }

    /**
     * Any Yes answer triggers a permission check for the callback id before the switch runs,
     * whichever dialog it came from.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 还原模板：验证对分配主体权限
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            this.checkPerm(e.getCallBackId());
        }
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BTN_RESTACCTFORMULA:
                if (MessageBoxResult.Yes == e.getResult()) {
                    // All four deletes and the reload run in one transaction. Any throwable marks
                    // a rollback and is rethrown, so the success notice and log are reached only
                    // when everything succeeded.
                    try (TXHandle tx = TX.required()) {
                        try {
                            QFilter qf1 = new QFilter("template", "=", this.getTemplateModel().getId());
                            // Integration and org template rows are matched by template id and
                            // base org id.
                            QFilter qf2 = new QFilter("org", "=", getOrgMemId());
                            //删除集成配置
                            DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[] { qf1, qf2 });
                            //清理报表模板数据                
                            DeleteServiceHelper.delete("bcm_orgrpttemplate", new QFilter[] { qf1, qf2 });
                            //清理公式数据
                            QFilter delFilter = new QFilter("model", "=", this.getModelId());
                            String orgNumber = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), this.getOrgMemId()).getNumber();
                            delFilter.and("orgnumber", "=", orgNumber);
                            DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{qf1,delFilter});
                            //清理单元格锁定数据
                            DeleteServiceHelper.delete("bcm_mytemplate_celllock", new QFilter[]{qf1,delFilter});
                            
                            // With the org rows gone, updateSpread falls back to the base template
                            // and returns false, so formulas are collected again from the latest
                            // template.
                            refreshAcctFormula();
                            this.getView().showSuccessNotification(ResManager.loadKDString("还原模板成功。", "MyTemplateProcessPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                            // Produces "number name,<reset><success>", with the two localized
                            // labels joined directly.
                            String log = String.format("%s %s,%s%s", this.getTemplateModel().getNumber(), this.getTemplateModel().getName(), getOperationReset(),
                                    getOperationStstusSuccess());
                            OperationLogUtil.writeOperationLog(getOperationReset(), log, this.getModelId(), "bcm_mytemplatemulview");
                        } catch (Throwable ex) {
                            tx.markRollback();
                            throw ex;
                        }
                    }

                }
                break;
            default:
                // Every other callback, including non-reset dialogs, goes to the base class.
                super.confirmCallBack(e);
        }

    }

    /**
     * Has three cases. With no org record, the base template's rptdata is used and the method
     * returns false. With an org record whose data is empty, the base rptdata is used with stored
     * per-org formulas and locks applied, and the load is marked as new. Otherwise the org
     * record's own data is used. The method returns true in both cases where an org record exists.
     */
    private boolean updateSpread() {
        DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(this.getTemplateModel(), this.getOrgMemId());
        boolean flag = true;
        boolean isNewTemplate = false;
        
        QFilter qf = new QFilter("id", "=", this.getTemplateModel().getId()).and("model", "=", getModelId());
        String data = " ";
        if (orgTmp == null) {
            flag = false;
            // rptdata is aliased as data so every branch reads getString("data"). spreadjson then
            // also comes from the base template row.
            orgTmp = QueryServiceHelper.queryOne("bcm_templateentity", "spreadjson,rptdata data", new QFilter[] { qf });
            data = orgTmp.getString("data");
        } else if (StringUtil.isEmptyString(orgTmp.getString("data"))){
        	orgTmp = QueryServiceHelper.queryOne("bcm_templateentity", "spreadjson,rptdata data", new QFilter[] { qf });
        	SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
        	SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager, this.getModelId(), template.getId(), this.getOrgMemId(), false);
        	data = JsonSerializerUtil.toJson(spreadManager);
        	isNewTemplate = true;
        } else {
        	data = orgTmp.getString("data");
        }
        
        String spreadjson = orgTmp.getString("spreadjson");
        // The client expects a base64 marker, so a value such as "abc" becomes "base64abc", while
        // an already prefixed value is left as is.
        if (!spreadjson.startsWith("base64")) {
            spreadjson = "base64" + spreadjson;
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread",spreadjson);
        // Colors are marked only when the model supports the new mode and the content came from
        // the base template, either with no org record or with an empty org record.
        if(ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportNewMytemplate") && (!flag || isNewTemplate)) {
			this.markColorForNewMyTemplate();
        }
		// Drops the in-memory model before the new JSON is put under KEY_SPREAD_MODEL and cached,
		// so the previous object does not stay in the field.
		this.spread = null;
        String key = KEY_SPREAD_MODEL;
        this.getPageCache().put(key, data);
        this.cacheSpreadModel();
        return flag;
    }
    
    /**
     * Only templates that are not old-style get the cell-select handler that shows the selected
     * cell's dimension cross info.
     */
    @Override
	protected void initSpreadListener() {
		super.initSpreadListener();
		if(!this.getTemplateModel().isOldTemplate()){
			registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
				displaySelectCellDimCrossInfoUsedByTemplate();
			});
		}
	}
    
	/**
	 * Saving never reads the model directly. It asks the client for its spread JSON and names
	 * invokeAction and actionSave as the callback.
	 */
	@Override
	protected void handleSaveEvent() {
		this.invokeSaveEvent();
	}

	private void invokeSaveEvent() {
		Map<String, String> params = new HashMap<String, String>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
	}
	
	/**
	 * The first call converts the orgid parameter to its base member and stores it under
	 * "baseOrgId", and later calls just parse that text. An id of 0 is returned as is and never
	 * cached, so the parameter is read again on each call.
	 */
	@Override
	protected long getOrgMemId() {
	    if (this.getPageCache().get("baseOrgId") != null) {
	        return Long.parseLong(this.getPageCache().get("baseOrgId"));
	    } else {
    		long orgId = (Long) this.getFormCustomParam(ORG_ID);
    		if (orgId != 0) {
    			orgId = MemberReader.change2BaseMember(MemberReader.findModelNumberById(this.getModelId()), orgId);
    			this.getPageCache().put("baseOrgId", Long.toString(orgId));
    		}
    		return orgId;
	    }
	}
	
	/**
	 * Receives the client's spread JSON, prepares it, then writes the org template row. In new
	 * mode the formulas and locks are saved per org number by NewMyTemplateUtil, and spreadjson
	 * and data are not set on the row here, so an empty data column keeps later loads in new mode.
	 */
	@Override
	public void actionSave(String spreadJson) {
		long modelId = getModelId();
		long templateId = template.getId();
		long orgId = getOrgMemId();
		boolean newMyTemplate = isUseNewMyTemplate();

		spreadJson = beforeSaveTemplate(spreadJson, false, new ArrayList<>(16));
		// Clears any filter on the model before it is serialized or saved.
		getSpreadModel().setFilter(null);

		TemplateModel template = getTemplateModel();

		DynamicObject orgTemplate = this.getOrgTemplate(templateId, orgId);
		if(newMyTemplate) {
			String orgNumber = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId).getNumber();
			SpreadManager sm = this.getSpreadModel();
			NewMyTemplateUtil.saveMyTemplateDyos(modelId, templateId, orgNumber, sm, false);
			this.cacheSpreadModel(sm);
		}
		else {
			String serial = JsonSerializerUtil.toJson(getSpreadModel());
			orgTemplate.set("spreadjson", spreadJson);
			orgTemplate.set("data", serial);
		}
		SaveServiceHelper.save(new DynamicObject[] { orgTemplate });
		// A non-null isNew form parameter selects the "save new" log label instead of "save".
		Object isNew = getFormCustomParam("isNew");
		if (null != isNew) {
			writeOperationLog(getOperationSaveNew(), template.getNumber(), template.getName(),
					getOperationStstusSuccess());

		} else {
			writeOperationLog(getOperationSave(), template.getNumber(), template.getName(),
					getOperationStstusSuccess());
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","MyTemplateProcessPlugin_6",FI_BCM_FORMPLUGIN,new Object[0]));
		
		// In new mode the colors are refreshed after saving so marked cells follow the stored
		// formulas and locks.
		if(newMyTemplate)
			markColorForNewMyTemplate();
	}
	
	/**
	 * Fetches the cells that carry stored per-org formulas or locks and sends them in at most
	 * three batched client calls, one each for formulas, locks and unlocks, skipping any that are
	 * empty. A cell with an empty formula is sent as null, and a cell counts for locking only when
	 * it has a "locked" user object.
	 */
	private void loadNewMyTemplate() {
    	List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(getSpreadModel(), this.getModelId(), this.getTemplateModel().getId(), getOrgMemId(), false);
        List<Map<String, Object>> formulapas = new ArrayList<>(cells.size());
        List<Map<String, Object>> cellLocks = new ArrayList<>(cells.size());
        List<Map<String, Object>> cellUnLocks = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
        	if (cell.getFormula() != null) {
    			formulapas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), StringUtils.isNotEmpty(cell.getFormula()) ? cell.getFormula() : null));
            }
        	
        	if (cell.getUserObject("locked") != null) {
	        	Map<String, Object> map = new HashMap<>(16);
	    		map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
				map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
				// Row count and column count of 1 make each lock or unlock entry a single-cell
				// range.
				map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
				map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
				
				if (cell.isLock())
					cellLocks.add(map);
				else
					cellUnLocks.add(map);
        	}
        }
        if (CollectionUtils.isNotEmpty(formulapas)) {
            SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", formulapas);
        }
        
        if (CollectionUtils.isNotEmpty(cellLocks)) {
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "template_spread", cellLocks);
        }
        
        if (CollectionUtils.isNotEmpty(cellUnLocks)) {
        	SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), "template_spread", cellUnLocks);
        }
        
        this.cacheSpreadModel();
        // Locks every toolbar item, then unlocks only LockCells. The order matters: the reverse
        // would leave LockCells locked.
        SpreadClientInvoker.invokeLockAllToolbarItems(getClientViewProxy(), getSpreadKey(), true);
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), getSpreadKey(), Collections.singletonList(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), false)));
    }
	
	/**
	 * Reloads the base template entity and replaces the cached template model, then rebuilds the
	 * view from it.
	 */
	@Override
    protected void refreshFromulas() {
		DynamicObject dyna = BusinessDataReader.loadSingle(this.getTemplateModel().getId(), EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        TemplateModel templateModel = new TemplateModel();
        templateModel.loadDynaObj2Model(dyna);
        this.template = null;
		this.cacheTemplateModel(templateModel);
		
		// New mode: resets the client and the cached model to the base template's spread and data,
		// then reapplies per-org formulas and locks, colors and lock display, and returns early.
		if (isUseNewMyTemplate()) {
			this.spread = null;
			SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", templateModel.getSpreadJson());
			this.cacheSpreadModel(JsonSerializerUtil.toSpreadManager(templateModel.getData()));
			loadNewMyTemplate();
			
			this.markColorForNewMyTemplate();
	        
	        this.sendShowLockCell();
	        return;
		}
		
		// Old mode reloads the org's own record only when both data and spreadjson are non-empty;
		// otherwise the view keeps its current content.
		DynamicObject dynamicObject = MyTemplateUtil.getOwnOrgTemplate(this.getTemplateModel(), this.getOrgMemId());
        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("data")) && StringUtils.isNotEmpty(dynamicObject.getString("spreadjson"))) {
        	this.cacheSpreadModel(JsonSerializerUtil.toSpreadManager(dynamicObject.getString("data")));
        	SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(),
                    "template_spread", dynamicObject.getString("spreadjson"));
        }
    }
	
	/**
	 * The color marking needs the org's number, so the member is looked up by id in the entity
	 * member tree.
	 */
	private void markColorForNewMyTemplate() {
		IDNumberTreeNode orgMember = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", getOrgMemId());
		TempFormulaUtil.markColor(getModelId(), getSpreadModel(), this.getClientViewProxy(), "template_spread", getTemplateModel().getId(), orgMember.getNumber());
	}
	
	/**
	 * True only when the model's isSupportNewMytemplate setting is on and the org has no own
	 * record or one with empty data. The ThreadCache key holds only the model id, so within one
	 * thread the first answer is reused for any template or org of that model.
	 */
	private boolean isUseNewMyTemplate() {
		return ThreadCache.get("isUseNewMyTemplate_" + this.getModelId(), () -> {
			if(ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportNewMytemplate")) {
				DynamicObject dyo = MyTemplateUtil.getOwnOrgTemplate(this.getTemplateModel(), this.getOrgMemId());
				if (dyo == null || StringUtil.isEmptyString(dyo.getString("data")))
					return true;
			}
			
			return false;
		});
	}

	/**
	 * Picks the newest non-updated org row within the template version's band, or builds a new
	 * one. Version v maps to the org versions strictly between v*100 and (v+1)*100; v=3 matches
	 * 301 to 399, and a new row starts at 301.
	 */
	private DynamicObject getOrgTemplate(long templateId, long orgId) {
		int version = this.template.getVersionNumber().intValue();
		QFilter versionfilter = new QFilter(VERSION, ">", version * 100).and(VERSION, "<", (version + 1) * 100);
        QFilter filter = new QFilter(TEMPLATE, "=", this.template.getId()).and("org", "=",this.getOrgMemId())
                .and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
		DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_orgrpttemplate",
				"spreadjson,data,modifier,modifytime,creator,createtime,isorgrpt, isupdate",
				 new QFilter[] { filter,versionfilter },"version desc");
		DynamicObject obj;
		if (docs.length > 0) {
			obj = docs[0];
			// A reused row gets modifier stamps, and creator stamps too when no creator is set.
			CommonSqlMsgUtil.modifi(obj);
			if (obj.get("creator") == null || obj.get("creator") == "0")
				CommonSqlMsgUtil.create(obj);
		} else {
			// The new row takes templateId and orgId from the arguments, while the query above
			// uses the template field and getOrgMemId.
			obj = BusinessDataServiceHelper.newDynamicObject("bcm_orgrpttemplate");
			obj.set("model", this.getModelId());
			obj.set(TEMPLATE, Long.valueOf(templateId));
			obj.set("org", Long.valueOf(orgId));
			obj.set(VERSION, version * 100 + 1);
			obj.set("status", Integer.valueOf(1));
            obj.set("isupdate", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
			CommonSqlMsgUtil.create(obj);
		}
		// Set on both the reused and the new row before it is returned.
		obj.set("isorgrpt", Integer.valueOf(1));
		return obj;
	}

	/**
	 * Member selection is refused in both F7 paths; members can only be changed in the base
	 * template.
	 */
	@Override
	public void spreadF7Click(int row, int col) {
		this.getView().showTipNotification(ResManager.loadKDString("不允许个性化修改成员，请到基础模板中修改。","MyTemplateProcessPlugin_7",FI_BCM_FORMPLUGIN,new Object[0]));
	}
	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		this.getView().showTipNotification(ResManager.loadKDString("不允许个性化修改成员，请到基础模板中修改。","MyTemplateProcessPlugin_7",FI_BCM_FORMPLUGIN,new Object[0]));
	}
}
