/*
 * Drives a spreadsheet editor for the member mappings of a data-integration scheme. The user picks
 * a model, then a scheme limited to that model; three tabs each hold a tree of that scheme's
 * dimension mappings, one tab per mapping type. Clicking a node builds a MemAndComVO for that
 * mapping and hands it to the sheet handler from MapViewManager, which draws and saves the grid.
 * The spread model, the VO, the last tab, tree and node, and the lock key live in the page cache
 * between requests. A "change" user object on sheet 0 marks unsaved edits: model, scheme and node
 * switches, refresh and close check it and open a confirm whose callback id steers
 * confirmCallBack. A per-scheme mutex decides whether the editing buttons are enabled.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.DIMemberMapExportImp;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapViewManager;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 集成成员映射界面
 */
public class DIMemberMappingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {
	private static final String TOOLBARAP = "toolbarap";
	private static final String TAB_SIMPLE ="simpletab";
	private static final String TAB_COMBO ="combotab";
	private static final String TAB_SPECIAL ="specialtab";
	private static final String TREE_SIMPLE ="simpletree";
	private static final String TREE_COMBO ="combotree";
	private static final String TREE_SPECIAL ="specialtree";
	private static final String SCHEME = "scheme";
	private static final String MODEL = "model";
	private static final String VERSION = "versionnum";
	private static final String COMMEM_SPREAD ="commemspread";
	/**
	 * Suffix on a tree node id that marks a custom-output node; changeNode cuts it off to recover
	 * the numeric mapping id and sets the formula flag.
	 */
	private static final String TAIL = "fomula";
	/**
	 * These keys record the tab, tree and node of the last successful changeNode, so a cancelled
	 * or saved switch can refocus the node whose edits are still open.
	 */
	private static final String CACHE_LASTTAB = "CACHE_LASTTAB";
	private static final String CACHE_LASTTREE = "CACHE_LASTTREE";
	/**
	 * Node id that initTree focuses again on rebuild; cleared on tab, model and scheme changes so
	 * the first mapping is focused instead.
	 */
	private static final String CACHE_SELECTNODE ="CACHE_SELECTNODE";
	private static final String CACHE_LASTNODE ="CACHE_LASTNODE";
	/**
	 * Holds the mutex key only while this page owns the lock; releaseLock, beforeClosed,
	 * checkChange, resetSeq and treeNodeClickDo read it to tell an editing page from a read-only
	 * one.
	 */
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	/**
	 * Serialized VO of the loaded node, so getMemAndComVO can rebuild it in later requests where
	 * the field is empty.
	 */
	private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";
	/**
	 * Previous model and scheme ids, kept while an unsaved-changes confirm is open so the Yes and
	 * Cancel branches can put the old value back.
	 */
	private static final String CACHE_MODEL = "cache_model";
	private static final String CACHE_SCHEME = "cache_scheme";
	/**
	 * Per-request memo of the spread model held in the page cache; cacheSpreadModel keeps the two
	 * in step.
	 */
	private SpreadManager spreadManager;
	private MemAndComVO memandcomvo;

	/**
	 * 方案加锁解锁
	 */
	private void mutexControl() {
		// Tries to take the lock only when both model and scheme are set. The five toolbar items
		// are then enabled exactly when the lock was obtained, so a second user on the same scheme
		// sees a view-only page. With either field empty the buttons keep their current state.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		if (model != null && scheme != null) {
			boolean success = requestMutex();
			this.getView().setEnable(success, new String[]{"bar_save", "btn_import", "btn_export", "btn_refresh", "btn_resetseq"});
		}
	}

	/**
	 * 集成方案加锁
	 */
	private boolean requestMutex() {
		// 请求互斥锁
		String mutexKey = this.getMutexKey();
		// Lock scoped to the scheme key, entity di_membermapping and operation edit; false means
		// another holder has it.
		boolean mutex = MutexServiceHelper.request(mutexKey, "di_membermapping", "edit");
		if (!mutex) {
			// 获取互斥锁信息
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "di_membermapping", "edit");
			// When the holder can be found the user is told who has the lock; the buttons are
			// disabled by mutexControl either way.
			if (lockInfo != null) {
				String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "DIMemberMappingPlugin_4",
						"fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
				this.getView().showTipNotification(tips, 3000);
			}
		} else {
			//记录锁信息
			this.getPageCache().put(PAGECACHE_LOCKED, mutexKey);
		}
		return mutex;
	}

	/**
	 * 获取互斥锁的key
	 */
	private String getMutexKey() {
		// Null when no scheme is chosen; forceReleaseMutex turns that into a tip, and mutexControl
		// only runs after checking the scheme.
		if(this.getModel().getValue(SCHEME) == null){
			return null;
		}
		long schemeId = ((DynamicObject)this.getModel().getValue(SCHEME)).getLong("id");
		// For scheme id 1001 this gives "DIMemberMappingPlugin1001", so every page of this class
		// on the same scheme competes for one key.
		return this.getClass().getSimpleName() + schemeId;
	}

	/**
	 * 释放锁
	 */
	private void releaseLock() {
		// Does nothing unless this page recorded a lock.
		if(StringUtils.isNotEmpty(this.getPageCache().get(PAGECACHE_LOCKED))){
			String lockedKey = this.getPageCache().get(PAGECACHE_LOCKED);
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockedKey, "di_membermapping", "edit");
			if (lockInfo != null) {
				// Releases only while the lock still belongs to the current user, so a lock forced
				// away and re-taken by someone else is left alone.
				if (lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
					MutexServiceHelper.release(lockedKey, "di_membermapping", "edit");
				}
			}
		}
		// The cache entry is dropped in every case, so the page counts as not editing afterwards.
		this.getPageCache().remove(PAGECACHE_LOCKED);
	}

	/**
	 * Opens the di_tableindex form modally; it is reached by method name through the shortcut
	 * registered in registSpreadShortcutKey.
	 */
	public void addTableIndex(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("di_tableindex");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}
	/**
	 * 强制解锁
	 */
	public void forceReleaseMutex() {
		//判断入口，是否选择方案
		String mutexKey = this.getMutexKey();
		// Without a scheme there is no key to unlock, so only a tip is shown.
		if(mutexKey == null){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择方案。",
					"DIMemberMappingPlugin_5",  "fi-bcm-formplugin", new Object[0]));
		}else {
			//判断入口，是否校验权限
			boolean hasPerm = checkOperationPermission("di_membermapping",  "3KB8R4GIHJ6B");
			// The permission check comes before any lock details are shown.
			if (!hasPerm) {
				this.getView().showTipNotification(ResManager.loadKDString("当前用户无“强制解锁”权限",
						"DIMemberMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "di_membermapping", "edit");
			if (lockInfo != null) {
				String tips = String.format(ResManager.loadKDString("已被 %s 锁定，是否强制解锁", "DIMemberMappingPlugin_7",
						"fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
				// The release itself happens in confirmCallBack under "forceReleaseMutex", once
				// the user answers Yes.
				this.getView().showConfirm(tips, MessageBoxOptions.YesNo, new ConfirmCallBackListener("forceReleaseMutex", this));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("方案未被锁定，无需解锁",
						"DIMemberMappingPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Closing the page drops the lock it holds, so the scheme is not left locked for others.
	 */
	@Override
	public void pageRelease(EventObject e) {
		// 关闭界面，释放编辑
		releaseLock();
	}

	@Override
	public String getSpreadKey() {
		return COMMEM_SPREAD;
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit model = (BasedataEdit)this.getControl(MODEL);
		model.addBeforeF7SelectListener(this);
		BasedataEdit scheme = (BasedataEdit)this.getControl(SCHEME);
		scheme.addBeforeF7SelectListener(this);
		addItemClickListeners(TOOLBARAP);
		// All three trees share one click handler; only the tree on the active tab holds nodes
		// after initTree.
		TreeView tree = this.getControl(TREE_SIMPLE);
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				treeNodeClickDo(evt);
			}
		});
		TreeView tree1 = this.getControl(TREE_COMBO);
		tree1.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				treeNodeClickDo(evt);
			}
		});
		TreeView tree2 = this.getControl(TREE_SPECIAL);
		tree2.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				treeNodeClickDo(evt);
			}
		});
		// Switching tabs rebuilds the tree of the newly active tab. The selected-node cache is
		// cleared first so the new tree focuses its first mapping, not a node id from another tab.
		Tab subTab = this.getControl("tabap");
		IPageCache pageCache = this.getPageCache();
		subTab.addTabSelectListener(tabSelectEvent -> {
			DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue("scheme");
			if (schemeDyn == null) {
				// Aborts the tab switch by exception when no scheme is chosen.
				throw new KDBizException(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", "fi-bcm-formplugin", new Object[0]));
			}
			pageCache.remove(CACHE_SELECTNODE);
			initTree(schemeDyn);
		});
		initSpreadListener();
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		BasedataEdit bs = (BasedataEdit) event.getSource();
		String key = bs.getKey();
		if (SCHEME.equals(key)) {
			if (this.getModel().getValue(MODEL)==null){
				throw new KDBizException(ResManager.loadKDString("请先选择体系",
						"AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
			}
			//根据体系过滤数据
			QFilter qFilter = new QFilter("model","=",this.getModelId());
			qFilter.and("issrc.number", "like", "DI%");
			qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.getModelId()));
			ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			listFilterParameter.setFilter(qFilter);
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String  key = e.getProperty().getName();
		if(MODEL.equals(key)){
			// The model branch runs between beginInit and endInit, so the scheme reset inside
			// modelChanged is done as initialization.
			getModel().beginInit();
			DynamicObject oldValue =(DynamicObject) e.getChangeSet()[0].getOldValue();
			// With unsaved edits the switch is not applied yet: the old model id is stashed, or
			// removed when there was none, and the "modelchange" confirm decides what follows.
			if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null){
				// 保存cache
				if (oldValue != null) {
					getPageCache().put(this.CACHE_MODEL, oldValue.getString("id"));
				} else {
					getPageCache().remove(this.CACHE_MODEL);
				}
				this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
						"ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("modelchange", this));
			}else{
				modelChanged();
			}
			getModel().endInit();
		}else if (SCHEME.equals(key)){
			// Same flow for the scheme: the old id goes to CACHE_SCHEME for the "schemechange"
			// confirm, otherwise schemeChanged builds tabs, tree and lock for the new value.
			DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null){
				// 保存cache
				if (oldValue != null) {
					getPageCache().put(this.CACHE_SCHEME, oldValue.getString("id"));
				} else {
					getPageCache().remove(this.CACHE_SCHEME);
				}
				this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
						"ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("schemechange", this));
			}else{
				schemeChanged(newValue);
			}

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DIUserSelectUtil.useSelectAfterCreateNewData(this.getView(), Collections.singletonList(MODEL));
		DynamicObject scheme = (DynamicObject)this.getModel().getValue(SCHEME);
		if (scheme != null){
			schemeChanged(scheme);
		}
		this.getView().setVisible(false, new String[]{VERSION});
		// 注册 快捷键
		registSpreadShortcutKey();
	}

	/**
	 * Registers M for forceReleaseMutex and P for addTableIndex on the spread control; the client
	 * calls the methods by name.
	 */
	protected void registSpreadShortcutKey() {
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "forceReleaseMutex", "M", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "addTableIndex", "P", true, true, true);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Prompts only when there are unsaved edits and this page holds the lock; a view-only page
		// closes without asking. The close is cancelled until the user answers.
		super.beforeClosed(e);
		String mutexKey = this.getPageCache().get(PAGECACHE_LOCKED);
		if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null && StringUtils.isNotEmpty(mutexKey)){
			e.setCancel(true);
			this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
					"ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId){
			case "change":
				// 变更成员
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					Tab subTab = this.getControl("tabap");
					subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					doSave();
				}else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
					String nodeid = getPageCache().get("nodeId");
					changeNode(nodeid);
				}else {
					Tab subTab = this.getControl("tabap");
					subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					return;
				}
				;break;
			// Yes saves but leaves the page open. No removes the change flag first, so
			// beforeClosed lets the close pass instead of asking again. Cancel keeps the page as
			// it is.
			case "close":
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					doSave();
				}else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
					getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
					this.getView().close();
				}
				;break;
			// Reloads the node recorded by beforeItemClick, throwing away the unsaved edits.
			case "refreshSpreadData":
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					String nodeid = getPageCache().get("nodeid");
					changeNode(nodeid);
				}
				break;
			// Reached from resetSeq when edits are unsaved: the edits are saved, and the reset
			// itself is not run.
			case "save":
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					doSave();
				}
				break;
			case "resetSeq":
				// The handler resets the sequence, then the node is reloaded so the grid shows the
				// new order.
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					getHandel().resetSeq();
					String nodeid = getPageCache().get("nodeid");
					changeNode(nodeid);
				}
				break;
			// Yes saves the current grid and then puts the old model back from CACHE_MODEL. Cancel
			// also puts the old model back, without saving. Only No goes on with the new model
			// through modelChanged.
			case "modelchange":
				// 变更体系
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					Tab subTab = this.getControl("tabap");
					subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					doSave();
					getModel().beginInit();
					getModel().setValue(MODEL, getPageCache().get(CACHE_MODEL));
					getModel().endInit();
					this.getView().updateView();
				}else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
					getModel().beginInit();
					modelChanged();
					getModel().endInit();
				}else {
					Tab subTab = this.getControl("tabap");
					subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					getModel().beginInit();
					getModel().setValue(MODEL, getPageCache().get(CACHE_MODEL));
					getModel().endInit();
					this.getView().updateView();
					return;
				}
				break;
			// Yes saves against the old scheme id, because the scheme field already holds the new
			// one, and then restores the old scheme. Cancel restores it without saving. No applies
			// the new scheme.
			case "schemechange":
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					Tab subTab = this.getControl("tabap");
					subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					doSave(getPageCache().get(CACHE_SCHEME));
					getModel().beginInit();
					getModel().setValue(SCHEME, getPageCache().get(CACHE_SCHEME));
					getModel().endInit();
					this.getView().updateView();
				}else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
					getModel().beginInit();
					schemeChanged((DynamicObject) this.getModel().getValue(SCHEME));
					getModel().endInit();
				}else {
					Tab subTab = this.getControl("tabap");
					subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
					TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
					tree.focusNode(new TreeNode("0",this.getPageCache().get(CACHE_LASTNODE),""));
					getModel().beginInit();
					getModel().setValue(SCHEME, getPageCache().get(CACHE_SCHEME));
					getModel().endInit();
					this.getView().updateView();
					return;
				}
				break;
			// After a forced release, mutexControl at once tries to take the lock for the current
			// user and sets the buttons to match.
			case "forceReleaseMutex":
				//强制解锁
				String mutexKey = this.getMutexKey();
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					MutexServiceHelper.release(mutexKey, "di_membermapping", "edit");
					mutexControl();
				}
				break;
				default:
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (!"close".equals(itemKey)) {
			if(this.getModel().getValue(MODEL)==null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
						"AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else if (this.getModel().getValue(SCHEME)==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10",
						"fi-bcm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			TreeView tree = getCurrentTree();
			String selectedNodeId = tree.getTreeState().getFocusNodeId();
			if (StringUtils.isNotEmpty(selectedNodeId)) {
				long selectId = Long.parseLong(selectedNodeId);
				checkDimMapping(selectId);
			}
		}
		switch (itemKey){
			case "btn_import" :
				DynamicObject scheme = (DynamicObject)this.getModel().getValue(SCHEME);
				String status = scheme.getString("status");
				// Import is allowed only while the scheme status is "0"; any other status cancels
				// the click.
				if (!"0".equals(status)){
					this.getView().showTipNotification(ResManager.loadKDString("方案状态为启用，不允许导入。",
							"ISDimMemberAndComSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
					evt.setCancel(true);
				}
				break;
			case "btn_refresh" :
			case "btn_resetseq" :
				// Refresh and reset-sequence remember the first selected node under "nodeid", so
				// the later reload in checkChange or confirmCallBack knows which node to rebuild.
				TreeView tree = getCurrentTree();
				List<String> selectedNodeId = tree.getTreeState().getSelectedNodeId();
				this.getPageCache().put("nodeid", selectedNodeId.get(0));
				break;
			default:
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey){
			case "bar_save" :
				doSave();
				break;
			case "btn_import" :
				// Import is refused while edits are unsaved, since the import callback rebuilds
				// the grid.
				if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null){
					this.getView().showTipNotification(ResManager.loadKDString("当前设置未保存。",
							"ISDimMemberAndComSettingPlugin_27", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					this.importDimMembers();
				}
				break;
			case "btn_export" :
				// Export first opens a modal multi-select list of this scheme's dimension
				// mappings. The selection comes back to closedCallBack under "dimMapCallBack".
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setBillFormId("di_dimmappingf7");
				showParameter.setMultiSelect(true);
				showParameter.setFormId("bos_listf7");
				showParameter.setLookUp(true);
				showParameter.setShowFilter(false);
				showParameter.setShowQuickFilter(false);
				Long schemeId = ((DynamicObject)this.getModel().getValue(SCHEME)).getLong("id");
				showParameter.setCustomParam("schemeId", schemeId);
				OpenStyle openStyle = showParameter.getOpenStyle();
				openStyle.setShowType(ShowType.Modal);
				StyleCss css = new StyleCss();
				css.setWidth("960");
				css.setHeight("580");
				openStyle.setInlineStyleCss(css);
				showParameter.setShowTitle(false);
				showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
				getView().showForm(showParameter);
				break;
			case "btn_refresh" :
				checkChange();
				break;
			case "btn_resetseq" :
				resetSeq();
				break;
			default:
		}
	}

	/**
	 * 刷新spread数据
	 */
	private void checkChange() {
		String mutexKey = this.getPageCache().get(PAGECACHE_LOCKED);
		if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null && StringUtils.isNotEmpty(mutexKey)) {
			this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？",
					"RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
		} else {
			String nodeId = getPageCache().get("nodeid");
			changeNode(nodeId);
		}
	}

	/**
	 *重置顺序
	 */
	private void resetSeq(){
		String mutexKey = this.getPageCache().get(PAGECACHE_LOCKED);
		if (StringUtils.isNotEmpty(mutexKey)) {
			if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null){
				this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
						"ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save", this));
			}else{
				this.getView().showConfirm(ResManager.loadKDString("重置顺序会清除自定义排序，是否执行？",
						"ISDimMappingPlugin_18", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("resetSeq", this));
			}
		}
	}

	/**
	 * 初始化spread监听
	 */
	private void initSpreadListener(){
		// Shows the value of the first selected cell in the status bar, or an empty string for an
		// empty cell.
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
			Cell cell = this.getSpreadManager().getBook().getSheet(0).getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
			StatusBarModel statusBarModel = new StatusBarModel();
			if (cell.getValue() != null) {
				statusBarModel.setCellNameStr(cell.getValue() + "");
			} else {
				statusBarModel.setCellNameStr("");
			}
			SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.getSpreadKey(), statusBarModel);
		});
		// Row and column inserts and removals are applied to the server-side model and set the
		// unsaved flag that all the prompts check.
		registerAfterEvent(EventConstant.ActionName.ADD_COL,e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
			this.updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
		});
		registerAfterEvent(EventConstant.ActionName.ADD_ROW ,e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
			this.updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
		});
		registerAfterEvent(EventConstant.ActionName.REMOVE_COL,e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
			this.updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
		});
		// Removing a preset row returns before the model is updated, so neither the rows nor the
		// change flag are touched.
		registerAfterEvent(EventConstant.ActionName.REMOVE_ROW,e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
			if (this.checkIsPreInsert(excuteinfo)) {
				return;
			}
			this.updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
		});
		// Value edits are passed to the sheet handler before and after the update.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			getHandel().beforeUpdateMulValue(e);
		});
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			getHandel().afterUpdataValue(e);
		});
	}

	/**
	 * 判断被删除的行列是否包含预置行列
	 */
	private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
		Integer[] preRow = new Integer[]{0,1};
		if (excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])){
			this.getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。",
					"ISDimMemberAndComSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 获取当前体系的编码
	 */
	@Override
	public String getModelNumber() {
		return MemberReader.findModelNumberById(getModelId());
	}

	/**
	 * 体系更换
	 */
	private void modelChanged() {
		DIUserSelectUtil.propertyChangedModelUse(this.getView(), Collections.emptyList());
		this.getModel().setValue(SCHEME, null);
		// 树也需要置空
		TreeView tree = getCurrentTree(); // 当前树
		tree.deleteAllNodes();
		if (this.getMemAndComVO() != null){
			getHandel().clearSpread();
		}
		SpreadManager sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0",
				"fi-bcm-formplugin", new Object[0]), null);
		this.cacheSpreadModel(sm);

		this.getPageCache().remove(this.CACHE_SELECTNODE);
		this.getPageCache().remove(this.CACHE_LASTNODE);
		this.getView().updateView();
		//清空锁
		releaseLock();
		mutexControl();
	}

	/**
	 * 集成方案变更后事件
	 * @param scheme 方案
	 */
	private void schemeChanged(DynamicObject scheme) {
		DIUserSelectUtil.propertyChangedUse(this.getView(), SCHEME, scheme, false, false);
		if (this.getMemAndComVO() != null){
			getHandel().clearSpread();
		}
		SpreadManager sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0",
				"fi-bcm-formplugin", new Object[0]), null);
		this.cacheSpreadModel(sm);

		this.getPageCache().remove(this.CACHE_SELECTNODE);
		this.getPageCache().remove(this.CACHE_LASTNODE);
		// 切换方案，重置树
		if(scheme==null){
			TreeView tree = getCurrentTree(); // 当前树
			tree.deleteAllNodes();
			this.getView().setVisible(false, new String[]{"combotab", "specialtab"});
		}else {
			setTabVisible(scheme);
			initTree(scheme);
		}
		//清空锁
		releaseLock();
		mutexControl();
	}

	/**
	 * 设置Tab页签是否显示
	 * @param scheme
	 */
	private void setTabVisible(DynamicObject scheme) {
		// The special tab follows a status looked up by the util. The combo tab shows only if
		// bcm_isdimmap holds a combo-type mapping for the scheme. The simple tab is never hidden
		// here.
		boolean hasSpecial = DIIntegrationUtil.getSpecialMappingStatus(scheme.getLong("id"));
		this.getView().setVisible(hasSpecial, new String[]{"specialtab"});
		QFilter filters = new QFilter("scheme", "=", scheme.getLong("id"));
		filters.and("mappedtype", "=", DimMappTypeEnum.COMBO.getCode());
		boolean existCombo = QueryServiceHelper.exists("bcm_isdimmap", filters.toArray());
		this.getView().setVisible(existCombo, new String[]{"combotab"});
	}

	/**
	 * 初始化树
	 * @param scheme
	 */
	private void initTree(DynamicObject scheme) {
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setText(ResManager.loadKDString("维度映射", "ISDimMemberAndComSettingPlugin_5",
				"fi-bcm-formplugin", new Object[0]));
		root.setParentid("");
		root.setIsOpened(true);
		List<TreeNode> children = root.getChildren();
		if (children == null) {
			children = new ArrayList(10);
			root.setChildren(children);
		}
		MappingContext context = new MappingContext(scheme);
		MappingService service = new MappingService(context);
		// 获取选中方案下的维度映射列表
		DynamicObject[] dimMappings = service.querySimpleDimmapping();
		List<DynamicObject> mappings = getMappings(dimMappings);
		for (DynamicObject mapping : mappings) {
			TreeNode temp = new TreeNode();
			temp.setId(mapping.getString("id"));
			if (StringUtils.isEmpty(mapping.getString("name"))){
				throw new KDBizException(ResManager.loadKDString("未维护维度映射，请维护", "DIMemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
			}
			String text = service.getDimMappingName(mapping.getString("number"));
			temp.setText(text);
			temp.setParentid(root.getId());
			children.add(temp);
		}
		TreeView tree = getCurrentTree(); // 当前树
		tree.deleteAllNodes();
		tree.addNode(root);
		tree.setRootVisible(false);
		TreeNode focusNode = children.size() > 0 ? children.get(0) : root;// 默认选中第一个维度映射节点
		if (this.getPageCache().get(this.CACHE_SELECTNODE) != null){
			focusNode = new TreeNode(root.getId(), this.getPageCache().get(this.CACHE_SELECTNODE), "");
		}
		tree.focusNode(focusNode);
		// 触发事件
		treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
	}

	private String getTreeNodeName(String number) {
		return "";
	}

	/**
	 * 显示目标维度模板或这是明细数据
	 * @param evt
	 */
	public void treeNodeClickDo(TreeNodeEvent evt) {
		String lastNode = this.getPageCache().get(this.CACHE_LASTNODE);
		String nodeId = (String) evt.getNodeId();
		String mutexKey = this.getPageCache().get(PAGECACHE_LOCKED);
		if (!nodeId.equals(lastNode)){
			if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null && StringUtils.isNotEmpty(mutexKey)){
				this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
						"ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
				this.getPageCache().put("nodeId",nodeId);
			}else{
				changeNode(nodeId);
			}

		}
	}

	/**
	 * 获取维度映射
	 * @param dimMappings
	 * @return
	 */
	private List<DynamicObject> getMappings(DynamicObject[] dimMappings) {
		String tab = getCurrentTab();
		Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
		if (TAB_SIMPLE.equals(tab)){
			for (DynamicObject mapping : dimMappings) {
				String dimType = mapping.getString("mappedtype");
				// 简单映射，有目标和来源的
				if (DimMappTypeEnum.SIMPLE.getCode().equals(dimType)){
					int targetSize = mapping.getDynamicObjectCollection("isdimmaptargentry").size();
					int srcSize = mapping.getDynamicObjectCollection("isdimmapsrcentry").size();
					if (targetSize == 0 || srcSize == 0){
						continue;
					}
					String targetDim = mapping.getString("number").split("-")[0];
					map.computeIfAbsent(targetDim, l -> new ArrayList<>());
					List<DynamicObject> mappings = map.get(targetDim);
					mappings.add(mapping);
				}
			}
		}else if (TAB_COMBO.equals(tab)){
			for (DynamicObject mapping : dimMappings) {
				String dimType = mapping.getString("mappedtype");
				// 组合映射
				if (DimMappTypeEnum.COMBO.getCode().equals(dimType)){
					String targetDim = mapping.getString("number");
					map.computeIfAbsent(targetDim, l -> new ArrayList<>());
					List<DynamicObject> mappings = map.get(targetDim);
					mappings.add(mapping);
				}
			}
		}else if (TAB_SPECIAL.equals(tab)){
			for (DynamicObject mapping : dimMappings) {
				String dimType = mapping.getString("mappedtype");
				if (DimMappTypeEnum.SPECIAL.getCode().equals(dimType)){
					String targetDim = mapping.getString("number");
					map.computeIfAbsent(targetDim, l -> new ArrayList<>());
					List<DynamicObject> mappings = map.get(targetDim);
					mappings.add(mapping);
				}
			}
		}
		List<DynamicObject> result = new ArrayList(10);
		map.forEach((k,v)->{
			result.addAll(v);
		});
		return result;
	}

	/**
	 * 导出成员映射
	 */
	private void exportDimMembers(List<Long> dimMapIds) {
		Long schemeid = ((DynamicObject)this.getModel().getValue(SCHEME))
				.getLong("id");
		String schemeName = ((DynamicObject)this.getModel().getValue(SCHEME))
				.getString("name");
		DIMemberMapExportImp exportService = new DIMemberMapExportImp();
		XSSFWorkbook workbook = exportService.exportData(schemeid, getModelNumber(), dimMapIds);
		try {
			String url = ImportAndExportUtil.writeFile(workbook,
					String.format(ResManager.loadKDString("%1$s_成员映射导出", "DIMemberMappingPlugin_1",
							"fi-bcm-formplugin", new Object[0]), schemeName));
			if (StringUtils.isNotEmpty(url)) {
				getClientViewProxy().addAction("download", url);
			}
			if(exportService.getErrors().size()>0){
				String errors = String.join(";", exportService.getErrors());
				this.getView().showTipNotification(errors);
			}
		} catch (IOException e) {
			log.error(e.getMessage());
			throw new KDBizException(ResManager.loadKDString("导出失败", "DIMemberMappingPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 导入Action
	 */
	private void importDimMembers() {
		Long schemeId = ((DynamicObject)this.getModel().getValue(SCHEME))
				.getLong("id");
		String schemeName = ((DynamicObject)this.getModel().getValue(SCHEME))
				.getString("name");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("di_memberimportstart");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("title", ResManager.loadKDString("成员映射", "DIMemberMappingPlugin_12",
				"fi-bcm-formplugin", new Object[0]));
		showParameter.setCustomParam("schemeId", schemeId);
		showParameter.setCustomParam("schemeName", schemeName);
		showParameter.setCustomParam("modelNumber", getModelNumber());
		showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The grid is rebuilt whenever the import form closes, whatever was imported.
		if (actionId.equals("importCloseCallBack")) {
			getHandel().buildSpread();
		}else if (actionId.equals("dimMapCallBack")){
			// A closed list with no return data, or with no keys, exports nothing; the keys are
			// turned into longs first.
			ListSelectedRowCollection dimMaps = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if (null == dimMaps) {
				return;
			}
			List<Long> dimMapIds = Arrays.stream(dimMaps.getPrimaryKeyValues()).map(x -> LongUtil.toLong(x))
					.collect(Collectors.toList());
			if(dimMapIds.size()==0){
				return;
			}
			exportDimMembers(dimMapIds);
		}
	}

	/**
	 * 切换树节点初始化
	 * @param nodeId
	 */
	private void changeNode(String nodeId){
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("请等待", "ISDimMemberAndComSettingPlugin_2",
				"fi-bcm-formplugin", new Object[0])));
		try {
			boolean isFomula = nodeId.contains(TAIL);
			long selectId;
			if (isFomula) {
				selectId = Long.parseLong(nodeId.substring(0, nodeId.length() - TAIL.length()));
			} else {
				selectId = Long.parseLong(nodeId);
			}
			if (selectId != 0) {
				checkDimMapping(selectId);
				log.startWatch();
				this.memandcomvo = geneMemVO(selectId, isFomula);
				log.warn("dimMemberAndCom: create memandcomvo");
				getHandel().buildSpread();
				log.warn("dimMemberAndCom: buildSpread");
			}
			this.getPageCache().put(CACHE_SELECTNODE, nodeId);
			this.getPageCache().put(this.CACHE_LASTTAB, this.getCurrentTab());
			this.getPageCache().put(this.CACHE_LASTTREE, this.getCurrentTree().getKey());
			this.getPageCache().put(this.CACHE_LASTNODE, nodeId);
		} finally {
			this.getView().hideLoading();
		}
	}

	/**
	 * 判断维度映射名称是否变化
	 * @param selectId
	 */
	private void checkDimMapping(long selectId) {
		// 单元测试体系不做校验
		if (this.getModelNumber().contains("930UnitTest12")){
			return;
		}
		TreeView treeView = getCurrentTree();
		Map<String, Object> node = treeView.getTreeState().getFocusNode();
		QFilter filters = new QFilter("id", "=", selectId);
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", "id, name, number", filters.toArray());
		if (dyn != null){
			MappingContext context = new MappingContext((DynamicObject)this.getModel().getValue(SCHEME));
			MappingService service = new MappingService(context);
			String name = service.getDimMappingName(dyn.getString("number"));
			if (!name.equals(node.get("text"))){
				throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。",
						"DIMemberMappingPlugin_13", "fi-bcm-formplugin", new Object[0]));
			}
		}else {
			throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。", "DIMemberMappingPlugin_13",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 保存按钮触发后台spread保存
	 */
	private void doSave() {
		DynamicObject schemeObj = (DynamicObject)this.getModel().getValue(SCHEME);
		boolean enable = schemeObj.getBoolean("enable");
		if (!enable){
			this.getView().showTipNotification(ResManager.loadKDString("请先配置维度映射。",
					"DIMemberMappingPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), COMMEM_SPREAD, params);
	}

	/**
	 * 保存按钮触发后台spread保存
	 */
	private void doSave(String schemeId) {
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "bcm_isscheme");
		boolean enable = scheme.getBoolean("enable");
		if (!enable){
			this.getView().showTipNotification(ResManager.loadKDString("请先配置维度映射。",
					"DIMemberMappingPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), COMMEM_SPREAD, params);
	}
	/**
	 * 最终保存
	 * @param spreadJson
	 */
	public void actionSave(String spreadJson) {
		getHandel().actionSave();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject scheme = dataEntity.getDynamicObject("scheme");
		scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, modifier, modifytime",
				QFilter.of("id = ?", scheme.getLong("id")).toArray());
		// 增加保存时更新最后修改人、最后修改时间
		scheme.set("modifier", RequestContext.get().getUserId());
		scheme.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{scheme});
	}

	/**
	 * 获取MappingContext
	 * @return
	 */
	private MappingContext getMappingContext(){
		DynamicObject scheme = (DynamicObject)this.getModel().getValue(SCHEME);
		MappingContext context = null;
		if (scheme != null){
			context = new MappingContext(scheme);
		}
		return context;
	}

	/**
	 * 根据选中的维度 制造数据
	 * @param selectId
	 * @param isFomula ：true：自定义输出，false：普通维度映射
	 */
	private MemAndComVO geneMemVO(Long selectId, boolean isFomula) {
		MemAndComVO generateMemAndComVO;
		try {
			generateMemAndComVO = MappingService.generateMemAndComVO(selectId);
		} catch (IllegalAccessError e) {
			throw new KDBizException(
					ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。", "DIMemberMappingPlugin_13", "fi-bcm-formplugin", new Object[0]));
		}
		if (generateMemAndComVO != null){
			if (generateMemAndComVO.getType() == MemAndComVO.VOEnum.M){
				// M类型保持原类型
			}else {
				if (isFomula){
					generateMemAndComVO.setType(MemAndComVO.VOEnum.C3);
				} else{
					MappingContext context = this.getMappingContext();
					if (context != null && context.isSrcNg()){
						generateMemAndComVO.setType(MemAndComVO.VOEnum.C2);
					}
				}
			}
		}
		this.getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(generateMemAndComVO));
		return generateMemAndComVO;
	}

	/**
	 * 获取memanadcomvo，用于获取当前展现哪个成员的数据
	 * @return
	 */
	public MemAndComVO getMemAndComVO(){
		if (this.memandcomvo != null){
			return this.memandcomvo;
		}
		String serial = this.getPageCache().get(CACHE_MEMANDCOMVO);
		if (StringUtils.isNotEmpty(serial)){
			this.memandcomvo = (MemAndComVO) deSerializedBytes(serial);
			return  this.memandcomvo;
		}
		return null;
	}

	/**
	 * The sheet handler comes from MapViewManager for this plugin; every grid build, save, reset
	 * and F7 call goes through it.
	 */
	private DiAbstractMemMapSheetHandel getHandel() {
		return MapViewManager.getDiViewHandel(this);
	}

	/**
	 * 获取spread
	 * @return
	 */
	public SpreadManager getSpreadManager() {
		if (spreadManager == null){
			String serial = getPageCache().get("KEY_SPREAD_MODEL");
			if (StringUtils.isNotEmpty(serial)) {
				spreadManager = JsonSerializerUtil.toSpreadManager(serial);
			} else {
				spreadManager = new SpreadManager(ResManager.loadKDString("数据集成成员映射", "DIMemberMappingPlugin_11",
						"fi-bcm-formplugin", new Object[0]), null);
				getPageCache().put("KEY_SPREAD_MODEL", this.getSpreadModelSerial(spreadManager));
			}
		}
		return spreadManager;
	}

	@Override
	public SpreadManager getSpreadModel() {
		return this.getSpreadManager();
	}

	/**
	 * Replacing the model must go through here so the field and the cached JSON stay in step;
	 * otherwise the next request would restore the old grid.
	 */
	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		this.spreadManager = spread;
		this.getPageCache().put("KEY_SPREAD_MODEL", this.getSpreadModelSerial(spread));
	}

	public String getSpreadModelSerial(SpreadManager spread) {
		return JsonSerializerUtil.toJson(spread);
	}

	/**
	 * 获取当前页签key
	 * @return
	 */
	private String getCurrentTab(){
		Tab subTab=getControl("tabap");
		return subTab.getCurrentTab();
	}

	/**
	 * 获取当前树
	 * @return
	 */
	private TreeView getCurrentTree(){
		String treeKey = null;
		switch (getCurrentTab()){
			case TAB_SIMPLE: treeKey = TREE_SIMPLE; break;
			case TAB_COMBO: treeKey = TREE_COMBO; break;
			case TAB_SPECIAL: treeKey = TREE_SPECIAL; break;
			default:
		}
		if(treeKey !=null){
			return this.getControl(treeKey);
		}else{
			// 报错
			throw new KDBizException("not find currentTree: " + getCurrentTab());
		}
	}

	/**
	 * Grid F7 lookups are passed on to the sheet handler.
	 */
	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		getHandel().spreadF7LookUpData(args);
	}

	/**
	 * F7 fill-back into a grid cell is also handled by the sheet handler.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		getHandel().setSpreadF7Item(arg);
	}
}
