/*
 * Runs a document management page for a chosen consolidation model: a folder tree on the left
 * built from bcm_docmodel folder rows, and an entry grid on the right listing the children of the
 * focused node. The focused node id kept in the page cache is the shared state. Tree clicks,
 * modal-form callbacks, toolbar actions and refreshes all write it, then rebuild the tree, refocus
 * it and refill the grid. A level-one report compilation catalog is treated differently: its rows
 * are annotation attachments from bcm_chknoteinfo and bcm_chkattachment, filtered by page members
 * and permissions, and its editing actions are disabled. Catalog and document changes first pass a
 * write check for users without root permission on the model.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DateTextFormatUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.DocumentUtils;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 文档管理
 * 左边文档树，右边目录下文件列表
 */
public class DocumentManagePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
	/**
	 * Key of the model selector field. Changing it resets the entity filter, ensures the report
	 * catalog exists, rebuilds the tree and refocuses on the root.
	 */
	private static final String model = "model";//体系
	private static final String DOC_TREE = "doc_tree";
	private static final String FOCUS_NODE_ID = "focusnodeid";
	private static final String ACTION_NAME = "actionname";
	private static final String CATALOG_ID = "catalogid";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Permission item passed to checkPermission. When a user without root permission gets 0 back,
	 * the report compilation catalog is removed from both the tree query and the grid query.
	 */
	private static final String AUTH_REPORT = "2QAFPU2JQCQR";//报表编制权限项
	/**
	 * Scenario, year and period field keys. initialize registers them as leaf-only single-member
	 * selectors, and propertyChanged treats a change to any of them as a dimension change. Lists
	 * built from this HashSet have no fixed order.
	 */
	private static final Set<String> DIM_KEY = Sets.newHashSet("scenario","year","period");
	/**
	 * Values of the type column of bcm_docmodel rows and grid rows. Most branching uses them: only
	 * types 0 and 2 may be deleted, type 1 may not be moved, and only type 0 downloads directly.
	 */
	private static final String FILE = "0";//文件
	private static final String FOLDER = "1";//文件夹
	private static final String HYPERLINK = "2";//超链接
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DocumentManagePlugin.class);
	/**
	 * Temporary file cache, created lazily by the zip download and kept on the plugin instance for
	 * later downloads.
	 */
	TempFileCache cache;


	@Override
	public void initialize() {
		super.initialize();
		// 未选中目录或选中根节点时禁用相关按钮
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		if(StringUtil.isEmptyString(focusNodeId) || "0".equals(focusNodeId)){
			disableBtn(false, "btn_edit", "btn_delete", "btn_up", "btn_down");
		}

		// Each dimension key is mapped to the LEAF type before being passed to initSingleMemberF7.
		Map<String,SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(new ArrayList(DIM_KEY), SingleF7TypeEnum.LEAF,map);
		this.initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_add","btn_edit","btn_delete","btn_up","btn_down", "entitys");
		TreeView tview = this.getControl(DOC_TREE);
		tview.addTreeNodeClickListener(this);
		BasedataEdit basedataEdit = getControl(model);
		// The listener only reads the custom filter list and adds nothing to it.
		basedataEdit.addBeforeF7SelectListener(evt -> {
			evt.getCustomQFilters();
		});

		String entryentity = "entryentity";
		EntryGrid entryGrid = this.getView().getControl(entryentity);
		// Any hyperlink click in the grid goes to doOpen, which acts on the grid's focused row
		// rather than on event data.
		entryGrid.addHyperClickListener(event -> {
			doOpen();
		});

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ArrayList<String> dims = new ArrayList(DIM_KEY);
		// The order matters on a model change. Dependent dimension values are reset first, then
		// the entity filter is cleared with the field redrawn. Next the report catalog is ensured
		// and the tree rebuilt for the new model. Only then is focus set to the root, so the grid
		// lists root children.
		if(key.equals(model)){
			//切换体系时需要清空组织entitys
			propertyChangedModelUse(dims);
			removeEntitys(true);
			constructorData();
			getPageCache().put(FOCUS_NODE_ID, "0");
			refrushEntityList(0);
		}else if(dims.contains(key)){
			// Only the first change-set entry is read. propertyChangedDimUse decides whether the
			// change stands, and a false result leaves the grid untouched.
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			Boolean isSureReturn =  propertyChangedDimUse(key, newValue, false,false);
			if(!isSureReturn) {
				return;
			}
			refreshData();
		}else if("entitys".equals(key) && (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
			//组织清空成员后，需要刷新组织的展示
			removeEntitys(false);
			// This branch runs only when the entity field was emptied (null or empty text).
			// removeEntitys(false) drops the cached selection without touching the field, which
			// already shows empty.
			refreshData();
		}
	}

	/**
	 * Drops both cached entity selections, 'entitys' and 'selectentitys'. With isNeedUpdateView,
	 * the field is also set to null inside a beginInit/endInit pair and then redrawn.
	 */
	private void removeEntitys(boolean isNeedUpdateView) {
		getPageCache().remove("entitys");
		getPageCache().remove("selectentitys");
		//清空后，需要updateView下，让管理控制展示值为空。
		if(isNeedUpdateView) {
			this.getModel().beginInit();
			this.getModel().setValue("entitys",null);
			this.getModel().endInit();
			this.getView().updateView("entitys");
		}
	}

	/**
	 * Chooses the grid filler by the cached focus: report attachments for the report catalog,
	 * stored documents for anything else. Row 0 is reselected in both cases.
	 */
	private void refreshData() {
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		if(isReportCatalog(focusNodeId) ) {
			refreshReportEntityList(0);
		} else {
			refrushEntityList( 0);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// The id must be cached first, because showBtn and both grid fillers read the focus from
		// the page cache rather than from the event.
		getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
		showBtn(evt.getNodeId().toString());
	}

	private void showBtn(String nodeId) {
		// On the root, adding a child catalog is the only catalog button enabled. On the report
		// catalog, every catalog button is off. On any other catalog, all of them are on. Each
		// branch then refills the grid.
		if("0".equals(nodeId)){
			disableBtn(false, "btn_edit", "btn_delete", "btn_up", "btn_down");
			disableBtn(true, "btn_add");
			refrushEntityList(0);
		} else if(isReportCatalog(nodeId)) {
			disableBtn(false, "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
			refreshReportEntityList(0);
		} else{
			disableBtn(true, "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
			refrushEntityList(0);
		}
	}

	/**
	 * 判断节点是否为一级的“报表编制”目录
	 */
	private boolean isReportCatalog(Object nodeId) {
		// The report catalog is identified by id, level 1 and the localized name together, so a
		// same-named folder at a deeper level does not match.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("id","=",LongUtil.toLong(nodeId)));
		qfBuilder.add(new QFilter("level","=",1));
		qfBuilder.add(new QFilter("name","=",ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
				"fi-bcm-formplugin", new Object[0])));
		return QueryServiceHelper.exists("bcm_docmodel",qfBuilder.toArray());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Resolves the starting model id for the model field. An empty id means no usable model:
		// the cached model id is cleared, a tip is shown, and no tree or grid is built.
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
		if (kd.bos.util.StringUtils.isEmpty(modelId)) {
			//没有体系时，清空缓存
			getPageCache().put("KEY_MODEL_ID", null);
			getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "DocumentManagePlugin_2",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		getView().getModel().setValue(model, modelId);
		// The model id is also cached under KEY_MODEL_ID, as a string.
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

		ArrayList<String> dims = new ArrayList(DIM_KEY);
		// Fills the scenario, year and period fields before the tree and grid are built, so the
		// first grid fill already uses them.
		refreshBillByUserSelect(dims, false);
		getPageCache().put(FOCUS_NODE_ID, "0");
		constructorData();
		refrushEntityList(0);
	}

	/**
	 * 按钮点击事件响应
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opkey = evt.getItemKey();
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		// Every toolbar action works relative to the focus read from the page cache at click time.
		switch (opkey) {
			case "baritemap_upload":
				doOpenUpload(focusNodeId, true);
				break;
			case "baritemap_download":
				doDocDownloadZip();
				break;
			case "baritemap_delete":
				doDocDelete(false);
				break;
			case "baritemap_move":
				doMove();
				break;
			case "baritemap_refresh":
				// checkModel throws before anything changes if no model is chosen. focusOnNode
				// re-enters showBtn, which refills the grid for the restored focus.
				checkModel();
				//刷新树
				initLeftTree();
				//清空多选项
				getPageCache().remove("selectentitys");
				focusOnNode(getPageCache().get(FOCUS_NODE_ID));
				break;
			case "baritemap_exit":
				this.getView().close();
				break;
		}
	}
	/**
	 * 检查体系是否已经选择
	 */
	private void checkModel(){
		// A model id of 0 means no selection. The KDBizException aborts the action and shows its
		// message to the user.
		long modelId = this.getModelId();
		if(modelId == 0l){
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "DocumentManagePlugin_37",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	//文档删除
	private void doDocDelete(boolean confirm) {
		// Runs twice. With confirm false, it only checks that rows are selected and asks for
		// confirmation. OK in that dialog reaches confirmCallBack under baritemap_delete, which
		// calls back with confirm true to do the deletion.
		DynamicObjectCollection dynamicObjectCollection = getSelectRows();
		if(dynamicObjectCollection.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_3",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		if(!confirm){
			this.getView().showConfirm(ResManager.loadKDString("是否删除？", "DocumentManagePlugin_4",
					"fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("baritemap_delete", this));
			return;
		}

		// 按类型倒序排列
		dynamicObjectCollection = dynamicObjectCollection.stream()
				.sorted((v1, v2) -> v2.getString("type").compareTo(v1.getString("type")))
				.collect(Collectors.toCollection(DynamicObjectCollection::new));

		// Sorting by type in descending order puts links (2) before folders (1) before files (0).
		// Example: selected types 0, 1, 2 become 2, 1, 0. The link is deleted, the folder fails
		// the type check and ends the loop, and the file is kept.
		List<String> names = new ArrayList<>(10);
		for(int i=0;i<dynamicObjectCollection.size();i++){
			DynamicObject dynamicObject = dynamicObjectCollection.get(i);
			long id = dynamicObject.getLong("id");
			// A permission or type failure stops the loop partway. Records already deleted in
			// earlier iterations stay deleted, and the tree and log still reflect them.
			if (!ifCanWrite(id)) {
				break;
			}
			String type = dynamicObject.getString("type");
			if (!FILE.equals(type) && !HYPERLINK.equals(type)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_3",
						"fi-bcm-formplugin", new Object[0]));
				break;
			}
			// The row is re-read to get its stored url and to confirm it still exists. If it is
			// missing, the method returns at once, without the tree refresh and log below.
			DynamicObjectCollection list = QueryServiceHelper.query("bcm_docmodel","id,name,url",
					new QFilter[] { new QFilter("id", QCP.equals,id) });
			if(list.size() == 0){
				this.getView().showTipNotification(ResManager.loadKDString("要删除的文件已不存在或没有权限。", "DocumentManagePlugin_5",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// doDelete removes the row and its stored file. names collects what the operation log
			// lists.
			doDelete(list.get(0));
			names.add(list.get(0).getString("name"));
		}


		//刷新树
		initLeftTree();
		refrushEntityList(0);

		if (!names.isEmpty()) {
			String opName = ResManager.loadKDString("文档删除", "UploadDocumentPlugin_14",
					"fi-bcm-formplugin", new Object[0]);
			String opDescribe = String.format(ResManager.loadKDString("%s 文档删除成功", "UploadDocumentPlugin_15",
					"fi-bcm-formplugin", new Object[0]), String.join(";", names));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
		}
		// The success message appears only when every selected row was deleted. With three rows
		// and the loop stopping at the second, names.size() is 1 and no message is shown.
		if (names.size() == dynamicObjectCollection.size()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocumentManagePlugin_6",
					"fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * Returns the model's entry row objects for the grid's selected indexes, or an empty
	 * collection when nothing is selected.
	 */
	private DynamicObjectCollection getSelectRows() {
		String entryentity = "entryentity";
		EntryGrid entryGrid = this.getView().getControl(entryentity);
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection selectData = new DynamicObjectCollection();
		for (int selectRow : selectRows) {
			selectData.add(this.getModel().getEntryRowEntity(entryentity, selectRow));
		}
		return selectData;
	}

	/**
	 * The bcm_docmodel row is deleted first, then the file at its url is deleted through the
	 * attachment file service.
	 */
	private void doDelete(DynamicObject obj) {
		long id = obj.getLong("id");
		DeleteServiceHelper.delete("bcm_docmodel",
				new QFilter[] { new QFilter("id", QCP.equals, id) });

		String path = obj.getString("url");
		FileService fs = FileServiceFactory.getAttachmentFileService();
		fs.delete(path);
	}

	//打包下载选中的文档
	private void doDocDownloadZip(){
		// fails collects names that could not be resolved. A non-empty list turns the final
		// success notice into a tip that lists them.
		DynamicObjectCollection dynamicObjectCollection = getSelectRows();
		List<String> fails = Lists.newArrayListWithExpectedSize(16);
		if(dynamicObjectCollection.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要下载的文件。", "DocumentManagePlugin_7",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 判断可读
		if (!ifCanRead(dynamicObjectCollection)) {
			return;
		}

		// 单个文件
		if(dynamicObjectCollection.size() == 1){
			DynamicObject doc = QueryServiceHelper.queryOne("bcm_docmodel", "id,name,url",
					new QFilter[] { new QFilter("id", QCP.equals,dynamicObjectCollection.get(0).getLong("id")) });
			if (doc != null && dynamicObjectCollection.get(0).getString("type").equals("0")) {
				doDownload(doc);
				// 记录下载操作的日志
				String opName = ResManager.loadKDString("文档管理-下载", "DocumentManagePlugin_38",
						"fi-bcm-formplugin", new Object[0]);
				OperationLogUtil.writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName(), getModelId(), "bcm_docmodel");
				return;
			} else if (doc == null) {
				doc = QueryServiceHelper.queryOne("bcm_chkattachment", "name,url",
						new QFilter[] {new QFilter("noteinfo", QCP.equals,dynamicObjectCollection.get(0).getLong("id")),
								new QFilter("name", QCP.equals,dynamicObjectCollection.get(0).getString("name"))});
				if (doc != null) {
					doDownload(doc);
					return;
				} else {
					fails.add(dynamicObjectCollection.get(0).getString("name"));
				}
			}
		}

		// The temp file cache is created once per plugin instance and then reused.
		if(cache == null)
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOStream = new ZipOutputStream(outputStream)) {

			// The same nameCountMap is passed to every zip call for this archive, so a name
			// repeated across rows or folders gets a numbered suffix.
			Map<String, Integer> nameCountMap = Maps.newHashMapWithExpectedSize(16);
			for(int i=0;i<dynamicObjectCollection.size();i++){
				DynamicObject dynamicObject = dynamicObjectCollection.get(i);
				long id = dynamicObject.getLong("id");
				String type = dynamicObject.getString("type");
				String name = dynamicObject.getString("name");
				int isreport = dynamicObject.getInt("isreport");
				if(type.equals(FILE)){
					// 文档
					DynamicObject doc;
					// Report rows (isreport 1) carry the annotation id in their id field, so their
					// file is found in bcm_chkattachment by note id and name.
					if (isreport == 0) {
						doc = QueryServiceHelper.queryOne("bcm_docmodel", "name,url",
								new QFilter[] { new QFilter("id", QCP.equals,id) });
					} else {
						doc = QueryServiceHelper.queryOne("bcm_chkattachment", "name,url",
								new QFilter[] {new QFilter("noteinfo", QCP.equals,id),
										new QFilter("name", QCP.equals,name)});
					}
					if(doc == null){
						fails.add(dynamicObject.getString("name"));
						continue;
					}
					// Files land at the archive root under their stored name. A non-file row named
					// like the report catalog is replaced by all report attachments, and any other
					// non-file row is walked as a folder.
					zip(zipOStream, doc.getString("name"), doc.getString("url"), nameCountMap);
				}else if(ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
						"fi-bcm-formplugin", new Object[0]).equals(name)){
					// 报表
					collectReportAttachment(zipOStream, nameCountMap);
				}
				else{
					// 收集整个文件夹
					collectDocsByParent(zipOStream, id, name, nameCountMap);
				}
			}

			// finish writes the zip's central directory. It must run before toByteArray, or the
			// bytes would not form a complete archive.
			zipOStream.finish();

			// The archive name is the localized prefix with the server date as yyyyMMdd and .zip.
			// saveAsUrl keeps it with the timeout value 5000.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dateStr = sdf.format(TimeServiceHelper.now());
			// 保存、下载压缩包
			String orgZipUrl = cache.saveAsUrl(String.format(ResManager.loadKDString("文档管理%1$s%2$s",
					"DocumentManagePlugin_8", "fi-bcm-formplugin", new Object[0]), dateStr, ".zip"), outputStream.toByteArray(), 5000);
			this.getView().download(orgZipUrl);
			// 记录下载操作的日志
			String opName = ResManager.loadKDString("文档管理-下载", "DocumentManagePlugin_38",
					"fi-bcm-formplugin", new Object[0]);
			OperationLogUtil.writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName(), getModelId(), "bcm_docmodel");

		} catch (IOException e) {
			// An I/O failure while building the archive shows the message and skips both the
			// download and the final notice.
			log.warn(e.getMessage());
			this.getView().showErrorNotification(String.valueOf(e.getMessage()));
			return;
		}

		// Failed names are joined with a trailing space each, so a.txt and b.pdf give "a.txt b.pdf
		// " in the tip.
		if(fails.size()>0){
			StringBuilder sb = new StringBuilder();
			fails.stream().forEach(o -> {
				sb.append(o).append(' ');
			});
			this.getView().showTipNotification(String.format(ResManager.loadKDString("要下载的文件：%s已不存在或没有权限。",
					"DocumentManagePlugin_9", "fi-bcm-formplugin", new Object[0]), sb.toString()));
		}else{
			this.getView().showSuccessNotification(ResManager.loadKDString("下载完成。", "DocumentManagePlugin_10",
					"fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * 收集报表编制下的所有附件到压缩文件中
	 */
	private void collectReportAttachment(ZipOutputStream zipOStream, Map<String, Integer> nameCountMap) throws IOException {
		// Every attachment returned by getReportAttachments for the model is written under the
		// localized report folder prefix, grouped by annotation.
		Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> reportAttachments = getReportAttachments();
		Map<Long, List<DynamicObject>> attachments = reportAttachments.p2;
		if (attachments != null) {
			for(List<DynamicObject> attachmentList: attachments.values()) {
				for(DynamicObject attachment : attachmentList) {
					zip(zipOStream, String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_11",
									"fi-bcm-formplugin", new Object[0]), attachment.getString("name")),
							attachment.getString("url"), nameCountMap);
				}
			}
		} else {
			// With no attachments at all, one entry is written with the prefix and an empty name,
			// and a null url, so it has no content.
			zip(zipOStream, String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_11",
					"fi-bcm-formplugin", new Object[0]), ""), null, nameCountMap);
		}
	}


	/**
	 * Lists the direct children of parentId, skipping ids in the NO permission set for users
	 * without root permission. They are written under the path in name. A folder with no visible
	 * children still gets a "name/" entry so it appears empty in the archive.
	 */
	private void collectDocsByParent(ZipOutputStream zipOStream, long parentId, String name, Map<String, Integer> nameCountMap) throws IOException {
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
		QFilter qf = new QFilter("parentid", QCP.equals, parentId);
		if(!admin){
			qf.and(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO)));
		}
		DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,type,name,url",
				new QFilter[] {qf});

		if (nodes.size() == 0) {
			zip(zipOStream, name + '/', null, nameCountMap);
			return;
		}

		for (DynamicObject node : nodes) {
			long id = node.getLong("id");
			String type = node.getString("type");
			String nodeName = node.getString("name");
			if(type.equals(FOLDER)){
				// A subfolder is passed its full path under the parent, so nested files keep the
				// folder hierarchy in the archive.
				collectDocsByParent(zipOStream, id, name + "/" + nodeName, nameCountMap);
			}else{
				// Files take the parent path plus their own name. Folder A holding folder B
				// holding c.txt yields the entry A/B/c.txt.
				zip(zipOStream, name + "/" + node.getString("name"), node.getString("url"), nameCountMap);
			}
		}
	}

	private void zip(ZipOutputStream zipOStream, String name, String url, Map<String, Integer> nameCountMap)
			throws IOException {
		byte[] buffer = new byte[512];
        int readLength = 0;

		// 重名文件处理
		if(containsIgnoreCase(nameCountMap.keySet(), name)){
			int count = nameCountMap.getOrDefault(name, 0) + 1;
			nameCountMap.put(name, count);

			// 文件名
			String[] split = name.split("\\.");
			StringBuilder sb = new StringBuilder();
			if(split.length>1){
				for(int i=0;i<split.length-1;i++){
					sb.append(split[i]).append('.');
				}
				sb.append('(').append(count).append(')').append('.').append(split[split.length-1]);
				name = sb.toString();
			}else{
				name = name + '(' + count + ')';
			}

		}else{
			nameCountMap.put(name, 0);
		}

		ZipEntry docEntry = new ZipEntry(name);

		zipOStream.putNextEntry(docEntry);

		// 文件夹
		if(StringUtil.isEmptyString(url)){
			zipOStream.closeEntry();
			return;
		}
		// Copies the stored file in 512-byte chunks. A read failure is only logged: the entry is
		// closed with whatever was written, and the archive carries on.
		try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)){
			while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
				zipOStream.write(buffer, 0, readLength);
			}
		} catch (IOException e) {
			log.warn(e.getMessage());
		}

		zipOStream.closeEntry();
	}

	/**
	 * Linear scan over the names written so far, compared with equalsIgnoreCase.
	 */
	private boolean containsIgnoreCase(Collection<String> collection, String str) {
		for (String s : collection) {
			if (s.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the file's stream in the temp file cache under its display name, with timeout 1200,
	 * and sends the returned url to the browser.
	 */
	private void doDownload(DynamicObject obj){
		FileService fs = FileServiceFactory.getAttachmentFileService();
		TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String url = obj.getString("url");
		String name = obj.getString("name");
		InputStream is = fs.getInputStream(url);
		int timeout = 1200;
		String url1 = tfc.saveAsUrl(name, is, timeout);
		this.getView().download(url1);
	}

	/**
	 * 移动文档到指定目录
	 */
	private void doMove(){
		// Every selected row is checked before the picker opens. Any folder, or any row failing
		// the write check, stops the whole move.
		DynamicObjectCollection selectRows = getSelectRows();
		if(selectRows.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的文档。", "DocumentManagePlugin_12",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 判断可写
		for (DynamicObject selectRow : selectRows) {
			String type = selectRow.getString("type");
			if (FOLDER.equals(type)) {
				this.getView().showTipNotification(ResManager.loadKDString("不能移动文件夹。", "DocumentManagePlugin_13",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (!ifCanWrite(selectRow.getLong("id"))) {
				return;
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_doc_moveto");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// 批量移动
		List<Long> ids = selectRows.stream().map(v->v.getLong("id")).collect(Collectors.toList());
		showParameter.setCustomParam("ids", ids);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// bcm_doc_moveto receives the model and all selected ids. Its returned target id arrives
		// in closedCallBack, which focuses that catalog.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_moveto");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	//文件上传
	private void doOpenUpload(String focusNodeId, boolean isAddNew) {

		// ifCanWrite passes id 0, so uploading at the root is always allowed. The upload form gets
		// the catalog id and action name, and its returned id arrives in closedCallBack.
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}

		// 树形结构主键Id
		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", getModelId());
		long id = StringUtil.isEmptyString(focusNodeId)?0l:Long.parseLong(focusNodeId);
		params.put(CATALOG_ID, String.valueOf(id));
		params.put(ACTION_NAME, isAddNew?"addnew":"edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_uploads");
		//弹出页面
		showUploadForm(params, closeCallBack, true);

	}


	/**
	 * Besides params, the form receives the current scenario, year and period member ids when
	 * those fields are set. It also receives the member id of one selected organization, the first
	 * in the set's iteration order, when any is selected.
	 */
	private void showUploadForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {

		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_doc_uploads");
		param.setStatus(isAddNew?OperationStatus.ADDNEW:OperationStatus.EDIT);
		if (null != closeCallBack) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		if(this.getModel().getValue("scenario") != null) {
			param.setCustomParam("scenario", ((DynamicObject)this.getModel().getValue("scenario")).getLong("id"));
		}
		if(this.getModel().getValue("year") != null) {
			param.setCustomParam("year", ((DynamicObject)this.getModel().getValue("year")).getLong("id"));
		}
		if(this.getModel().getValue("period") != null) {
			param.setCustomParam("period", ((DynamicObject)this.getModel().getValue("period")).getLong("id"));
		}
		Set<String> selectOrgs = DocumentUtils.getSelectOrgs(getPageCache(), getModelId());
		if (!selectOrgs.isEmpty()) {
			param.setCustomParam("entity",
					MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()),
							selectOrgs.iterator().next()).getId());
		}
		this.getView().showForm(param);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
			case "btn_add":
				// 新增子目录
				addNewTreeNode(focusNodeId, true);
				break;
			case "btn_edit":
				// 编辑当前目录
				addNewTreeNode(focusNodeId, false);
				break;
			case "btn_up":
				moveTreeNode(focusNodeId, true);
				break;
			case "btn_down":
				moveTreeNode(focusNodeId, false);
			 	break;
			case "btn_delete":
				deleteTreeNode(focusNodeId);
				break;
			case "entitys":
				// Opens a multi-member picker on the model's entity dimension. Its result returns
				// through closedCallBack under the 'entitys' action.
				Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber());
            	String caption = String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16",
            			"fi-bcm-formplugin", new Object[0]), MemberReader.getDimensionNameById(dimensionId));
            	Map<String, Object> params = new HashMap<>(16);
        		params.put("KEY_MODEL_ID", Long.toString(getModelId()));
        		params.put("dimensionid", dimensionId);
        		params.put("sign", "entitys");
        		params.put("disableRateCls", true);
        		getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_mulmemberf7base_tem", ShowType.Modal,
        				caption, new CloseCallBack(this, "entitys"),null, params));
			break;
			default:
				break;
		}
	}

	private void moveTreeNode(String focusNodeId, boolean isUp) {
		// Permission is checked first. For the root '0', ifCanWrite passes and the root check
		// below then rejects the move.
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		// Only folder rows of the current model take part in ordering. Documents in the same
		// catalog are ignored.
		QFilter qf = new QFilter("model", QCP.equals, getModelId()).and("type", QCP.equals, '1');
		if(StringUtil.isEmptyString(focusNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的节点。", "DocumentManagePlugin_14",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if("0".equals(focusNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("不能移动根节点。", "DocumentManagePlugin_15",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		long id = Long.parseLong(focusNodeId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_docmodel");
		Long parentid;
		DynamicObjectCollection coll;
		// A null parent reference means a top-level catalog, whose siblings are queried with
		// parentid 0.
		if(null!=obj.getDynamicObject("parentid")){
			parentid = obj.getDynamicObject("parentid").getLong("id");
			coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq",
					new QFilter[] { new QFilter("parentid", QCP.equals, parentid), qf}, "fseq ASC");
		}else{
			parentid = 0L;
			coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq",
					new QFilter[] { new QFilter("parentid", QCP.equals, parentid), qf}, "fseq ASC");
		}
		// Ordering swaps fseq values rather than list positions. For siblings with fseq 0, 3 and
		// 5, moving the one at 5 up swaps it with the one at 3, the nearest smaller value.
		if(coll.size() <= 1){
			this.getView().showTipNotification(ResManager.loadKDString("当前目录下只有一个节点，无法移动。", "DocumentManagePlugin_16",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if(isUp){
			// The node counts as already first when its fseq is 1 or equals the first sibling's
			// fseq in ascending order.
			if(1l == obj.getLong("fseq") || coll.get(0).getLong("fseq") == obj.getLong("fseq")){
				this.getView().showTipNotification(ResManager.loadKDString("已经是最上面的节点，无法往上移动。", "DocumentManagePlugin_17",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qf1 = new QFilter("parentid", QCP.equals, parentid);
			QFilter qf2 = new QFilter("fseq", QCP.less_than, obj.getLong("fseq"));
			// The neighbour above is the sibling with the largest fseq below this node's. It is
			// loaded as a full entity so both rows can be saved after the swap.
			DynamicObject upperPlain = QueryServiceHelper.query("bcm_docmodel", "id,fseq",
					new QFilter[] { qf, qf1, qf2 }, "fseq DESC", 1).get(0);
			DynamicObject upper = BusinessDataServiceHelper.loadSingle(upperPlain.getLong("id"), "bcm_docmodel");
			swapDseq(obj, upper);
			// Both rows are saved with their swapped fseq, then the move is logged with both
			// names.
			BusinessDataWriter.save(obj.getDataEntityType(),new Object[] { obj });
			BusinessDataWriter.save(obj.getDataEntityType(),new Object[] { upper });
			String opName = ResManager.loadKDString("节点上移", "UploadDocumentPlugin_24",
					"fi-bcm-formplugin", new Object[0]);
			String opDescribe = String.format(ResManager.loadKDString("%1$s -> %2$s 节点上移成功",
					"UploadDocumentPlugin_25", "fi-bcm-formplugin", new Object[0]),
					obj.getString("name"), upper.getString("name"));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");


		}else{
			// The node counts as already last when its fseq equals the last sibling's. The
			// neighbour below is the sibling with the smallest larger fseq.
			if(coll.get(coll.size()-1).getLong("fseq") == obj.getLong("fseq")){
				this.getView().showTipNotification(ResManager.loadKDString("已经是最下面的节点，无法往下移动。", "DocumentManagePlugin_18",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qf1 = new QFilter("parentid", QCP.equals, parentid);
			QFilter qf2 = new QFilter("fseq", QCP.large_than, obj.getLong("fseq"));
			DynamicObject downerPlain = QueryServiceHelper.query("bcm_docmodel", "id,fseq",
					new QFilter[] { qf, qf1, qf2 }, "fseq ASC", 1).get(0);
			DynamicObject downer = BusinessDataServiceHelper.loadSingle(downerPlain.getLong("id"), "bcm_docmodel");
			swapDseq(obj, downer);
			BusinessDataWriter.save(obj.getDataEntityType(),new Object[] { obj });
			BusinessDataWriter.save(obj.getDataEntityType(),new Object[] { downer });
			String opName = ResManager.loadKDString("节点下移", "UploadDocumentPlugin_26",
					"fi-bcm-formplugin", new Object[0]);
			String opDescribe = String.format(ResManager.loadKDString("%1$s -> %2$s 节点下移成功",
					"UploadDocumentPlugin_27", "fi-bcm-formplugin", new Object[0]),
					obj.getString("name"), downer.getString("name"));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
		}
		//刷新树
		initLeftTree();
		focusOnNode(focusNodeId);
		refrushEntityList(0);
		this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "DocumentManagePlugin_19",
				"fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Swaps in memory only; the caller saves both objects.
	 */
	private void swapDseq(DynamicObject obj1, DynamicObject obj2) {
		long fseq = obj1.getLong("fseq");
		obj1.set("fseq", obj2.getLong("fseq"));
		obj2.set("fseq", fseq);
	}


	private void deleteTreeNode(String focusNodeId) {
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}

		if(StringUtil.isEmptyString(focusNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的节点。", "DocumentManagePlugin_20",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if("0".equals(focusNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("不能删除根节点。", "DocumentManagePlugin_21",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A child row of any type, folder or document, blocks the deletion.
		long id = Long.parseLong(focusNodeId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_docmodel", "id",
				new QFilter("parentid", QCP.equals, id).toArray());
		if(coll!=null && !coll.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("该节点下存在子节点或文档，无法删除。", "DocumentManagePlugin_22",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The deletion itself happens in confirmCallBack under btn_delete, using the focus id
		// cached when OK is pressed.
		this.getView().showConfirm(ResManager.loadKDString("是否删除？", "DocumentManagePlugin_4",
						"fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete", this));
	}

	//消息框处理
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Two confirmations share this handler and are told apart by callback id. btn_delete
		// removes the focused catalog, and baritemap_delete resumes deleting the selected rows.
		if ((MessageBoxResult.Yes == evt.getResult()) && "btn_delete".equals(evt.getCallBackId())) {
			String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
			long docId = Long.parseLong(focusNodeId);
			// The row is read before deletion so its parent and name are still available for
			// refocusing and the log.
			DynamicObject document = QueryServiceHelper.queryOne("bcm_docmodel", "id,parentid,name",
					getIdQfilter(docId).toArray());
			// 单个删除
			DeleteServiceHelper.delete("bcm_docmodel", getIdQfilter(docId).toArray());
			String parentid = "0";
			// A catalog already removed elsewhere has no document, and the focus falls back to the root.
			if (document != null && null != document.get("parentid")) {
				parentid = document.getString("parentid");
			}
			// Focus moves to the parent of the deleted catalog, and the rebuilt tree no longer
			// contains it.
			getPageCache().put(FOCUS_NODE_ID, parentid);
			initLeftTree();
			focusOnNode(parentid);
			refrushEntityList(0);
			// 记录文档目录删除操作的日志
			if (document != null) {
				String opName = ResManager.loadKDString("目录删除", "UploadDocumentPlugin_22",
						"fi-bcm-formplugin", new Object[0]);
				String opDescribe = String.format(ResManager.loadKDString("%s 删除成功",
						"UploadDocumentPlugin_23", "fi-bcm-formplugin", new Object[0]), document.getString("name"));
				OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DocumentManagePlugin_6",
					"fi-bcm-formplugin", new Object[0]));

		}
		if ((MessageBoxResult.Yes == evt.getResult()) && "baritemap_delete".equals(evt.getCallBackId())) {
			doDocDelete(true);
		}
	}

	/**
	 * Focuses a bare TreeNode carrying only the id, then applies button states through showBtn. So
	 * every caller also gets a grid refill.
	 */
	private void focusOnNode(String nodeId) {
		TreeView tree = this.getControl(DOC_TREE);
		TreeNode treeNode = new TreeNode();
		treeNode.setId(nodeId);
		tree.focusNode(treeNode);
		showBtn(nodeId);
	}


	//新增或编辑目录
	private void addNewTreeNode(String focusNodeId, boolean isAddNew) {
		// An empty focus counts as the root 0 here, which ifCanWrite always passes. The catalog id
		// and action name tell bcm_docmodel whether to add a child under the focused catalog or to
		// edit that catalog.
		if (!ifCanWrite(StringUtil.isEmptyString(focusNodeId) ? 0L : Long.parseLong(focusNodeId))) {
			return;
		}

		//树形结构主键Id
		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", getModelId());
		long id = StringUtil.isEmptyString(focusNodeId)?0l:Long.parseLong(focusNodeId);
		params.put(CATALOG_ID, String.valueOf(id));
		params.put(ACTION_NAME, isAddNew?"addnew":"edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_docmodel");
		//弹出页面
		showEditForm(params, closeCallBack, isAddNew);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object id = evt.getReturnData();
		// The returned data is an id to focus for the upload, catalog and move forms, and a member
		// collection for the entity picker.
		switch (actionId) {
			case "bcm_doc_uploads":
			case "bcm_docmodel":
				// An empty return keeps the current focus, but the grid is still refilled.
				if (!ObjectUtils.isEmpty(id)) {
					getPageCache().put(FOCUS_NODE_ID, id.toString());
					initLeftTree();
					focusOnNode(id.toString());
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DocumentManagePlugin_23",
							"fi-bcm-formplugin", new Object[0]));
				}
				refrushEntityList( 0);
				break;
			case "bcm_doc_moveto":
				if (!ObjectUtils.isEmpty(id)) {
					getPageCache().put(FOCUS_NODE_ID, id.toString());
					this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "DocumentManagePlugin_19",
							"fi-bcm-formplugin", new Object[0]));
					initLeftTree();
					focusOnNode(id.toString());
					refrushEntityList( 0);
				}
				break;
			case "entitys":
				// A null result with no okbtn entry in the thread cache changes nothing and
				// returns.
				DynamicObjectCollection doc = (DynamicObjectCollection)evt.getReturnData();
				if (doc == null && ThreadCache.get("okbtn")==null) {
					return;
				}
					// A non-empty result sets the field to the members' display text and caches
					// them as JSON under 'entitys'. An empty collection sets the field to a single
					// space and clears that cache entry. Both cases drop 'selectentitys'.
					if(doc!=null && doc.size()>0) {
						MultiF7Results results = MultiF7Results.buildParam(doc, getModelId());
						getModel().setValue(actionId,results.getShowText() );
						getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
						getPageCache().remove("selectentitys");
					} else if(doc!=null && doc.isEmpty()) {
						getModel().setValue(actionId," ");
						getPageCache().put(actionId,null);
						getPageCache().remove("selectentitys");
					}

				// The grid is also refilled when the result is null but okbtn is present in the
				// thread cache.
				refreshData();

			break;
			default:
				break;
		}
	}


	/**
	 * Opens bcm_docmodel modally, in add-new or edit status, with the given params.
	 */
	private void showEditForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {

		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_docmodel");
		param.setStatus(isAddNew?OperationStatus.ADDNEW:OperationStatus.EDIT);
		if (null != closeCallBack) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		this.getView().showForm(param);

	}

	/**
	 * The report catalog must exist before the tree query runs, so that it appears in the rebuilt
	 * tree.
	 */
	private void constructorData() {
		//初始化"报表编制"目录
		initReportCatalog();
		//左侧目录树
		initLeftTree();
	}

	/**
	 * 初始化"报表编制"目录
	 */
	private void initReportCatalog() {
		// Looks for a top-level folder of this model matched by number doc_report or by the
		// localized name. If none exists, it creates one with level 1, the level isReportCatalog
		// requires, and fseq 0.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model","=",getModelId()));
		qfBuilder.add(new QFilter("type","in",FOLDER));
		qfBuilder.add(new QFilter("parentid", "in", 0L));
		qfBuilder.add(new QFilter("number", QCP.equals,"doc_report").or(new QFilter("name","=",ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
				"fi-bcm-formplugin", new Object[0]))));
		DynamicObject[] docReports = BusinessDataServiceHelper.load("bcm_docmodel", "name, description",qfBuilder.toArray() );
		String reportName = ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
				"fi-bcm-formplugin", new Object[0]);
		if(docReports.length == 0) {
			//如果不存在则添加
			DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
			catalog.set("type", '1');
			catalog.set("name", reportName);
			catalog.set("level", 1);
			catalog.set("fseq", 0);
			catalog.set("description", ResManager.loadKDString("报表编制内上传的附件", "DocumentManagePlugin_24",
					"fi-bcm-formplugin", new Object[0]));
			catalog.set("model", getModelId());
			catalog.set("creator", UserUtils.getUserId());
			catalog.set("modifier", UserUtils.getUserId());
			catalog.set("createtime", new Date());
			catalog.set("modifytime", new Date());
			catalog.set("number","doc_report");
			SaveServiceHelper.save(new DynamicObject[] {catalog});
			return;
		}

  	}

	/**
	 * 初始化左侧文档树
	 */
	private void initLeftTree() {
		// Only folder rows of the current model become tree nodes. Users without root permission
		// lose folders in the NO permission set, and also lose the report catalog when the
		// permission item check returns 0.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model","=",getModelId()));
		qfBuilder.add(new QFilter("type","in",FOLDER));

		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()));
		if(!adminUserBol) {
			qfBuilder.add(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO)));
			int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(),getModelId(),
					AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
		    if(is == 0) {
				qfBuilder.add(new QFilter("name", QCP.not_equals,ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
						"fi-bcm-formplugin", new Object[0])));
			}
		}

		// Ordered by level and then fseq, so setEntryNode appends each parent's children in fseq
		// order.
		DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,name,type,parentid,fseq,url,description", qfBuilder.toArray(), "level asc, fseq asc");
		TreeNode catalog = new TreeNode();

		List<Map<String, String>> treeList = new ArrayList<>(10);
		if (!CollectionUtils.isEmpty(nodes)) {
			for (DynamicObject node : nodes) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", node.getString("id"));
				memberMap.put("name", node.getString("name"));
				memberMap.put("parentid", node.getString("parentid"));
				treeList.add(memberMap);
			}
		}

		// The root is a synthetic node with id '0'. Top-level folders store parentid 0, whose
		// string form links them to it in setEntryNode.
		catalog.setParentid("");
		catalog.setText(ResManager.loadKDString("根", "DocumentManagePlugin_25", "fi-bcm-formplugin", new Object[0]));
		catalog.setId("0");
		catalog.setIcon("kdfont kdfont-wenjianjia");

		setEntryNode(catalog, treeList,  catalog.getId());
		TreeView tree = this.getControl(DOC_TREE);
		// The whole tree is replaced each time. expandeAllSelectedNode then opens the path to the
		// cached focus, and the root is focused regardless.
		tree.deleteAllNodes();
		tree.addNode(catalog);

		expandeAllSelectedNode(catalog, tree);
		tree.expand(catalog.getId());
		tree.focusNode(catalog);
	}

	//打开文件、文件夹、超链接
	private void doOpen(){
		//判断下载权限
		checkPerm("baritemap_download");
		//获取焦点行
		EntryGrid eg = (EntryGrid)getControl(ENTRYENTITY);
		// checkPerm above applies the download permission first. The grid's focus row is used, and
		// -1 means no row is focused, so nothing opens.
		int row =eg.getEntryState().getFocusRow();
		if(row<0) return;
		DynamicObject obj = getModel().getEntryRowEntity(ENTRYENTITY,row);
		String type = obj.getString("type");
		int isreport = obj.getInt("isreport");
		long id = obj.getLong("id");
		// Stored files download directly. Report rows (isreport 1) are resolved in
		// bcm_chkattachment by annotation id and file name.
		if(FILE.equals(type)){
			DynamicObject dynamicObject;
			if (isreport == 0) {
				QFilter qFilter = new QFilter("id", QCP.equals,id);
				dynamicObject = QueryServiceHelper.queryOne("bcm_docmodel", "url, name", qFilter.toArray());
			} else {
				QFilter qFilter = new QFilter("noteinfo", QCP.equals, id);
				qFilter.and("name", QCP.equals, obj.getString("name"));
				dynamicObject = QueryServiceHelper.queryOne("bcm_chkattachment", "url, name", qFilter.toArray());
			}
			if (dynamicObject == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("要下载的文件：%s已不存在或没有权限。",
						"DocumentManagePlugin_9", "fi-bcm-formplugin", new Object[0]), obj.getString("name")));
				return;
			}

			doDownload(dynamicObject);
			this.getView().showSuccessNotification(ResManager.loadKDString("下载成功。", "DocumentManagePlugin_26",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A folder row opens by navigation: it becomes the focus, the tree is rebuilt, and
		// focusOnNode refills the grid with its children.
		if(FOLDER.equals(type)){
			getPageCache().put(FOCUS_NODE_ID, String.valueOf(id));
			initLeftTree();
			focusOnNode(String.valueOf(id));
			return;
		}
		// A link row opens its stored url in the browser.
		if(HYPERLINK.equals(type)){
			QFilter qFilter = new QFilter("id", QCP.equals, id);
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_docmodel", "url", qFilter.toArray());
			String url = dy.getString("url");
			this.getView().openUrl(url);
		}
	}

	private void refreshReportEntityList(int rowNum) {
		// Shows the dimension and source columns that report rows fill, and disables upload,
		// delete and move, since these rows are annotation attachments rather than bcm_docmodel
		// documents.
		this.getView().setVisible(true, new String[] { "scene", "org", "fyear", "perioddim","source" });
		this.getView().setEnable(false, new String[] { "baritemap_upload", "baritemap_delete", "baritemap_move" });
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);

		// 有组织过滤条件但没有选中的组织时，列表为空
		if (DocumentUtils.getSelectOrgs(getPageCache(),getModelId()).isEmpty() && getPageCache().get("entitys") != null) {
			this.getView().updateView();
			return;
		}

		Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = getReportAttachments();
		List<DynamicObject> chkNoteInfos = pair.p1;
		Map<Long, List<DynamicObject>> chkAttachments = pair.p2;
		if(chkAttachments == null){
			this.getView().updateView();
			return;
		}

		chkNoteInfos = filterDatas(chkNoteInfos, false, true);
		if (!CollectionUtil.isEmpty(chkNoteInfos)) {
			// Only attachments of the annotations that survive filterDatas become rows. size sums
			// their counts so the rows can be created in one batch: kept annotations with 2 and 3
			// attachments create 5 rows.
			List<Long> notInfosIds = chkNoteInfos.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
			AtomicInteger size = new AtomicInteger();
			chkAttachments.entrySet().stream().filter(e -> notInfosIds.contains(e.getKey()))
					.forEach(e -> size.addAndGet(e.getValue().size()));

			// Number-to-name maps for the four dimensions are read once and reused for every row.
			Map<String, String> entityMap = MemberReader.getMemberNumber2NameMap(getModelId(), DimEntityNumEnum.ENTITY.getNumber());
			Map<String, String> sceneMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.SCENARIO.getNumber());
			Map<String, String> yearMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.YEAR.getNumber());
			Map<String, String> periodMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.PERIOD.getNumber());

			model.batchCreateNewEntryRow(ENTRYENTITY, size.get());

			// index walks the pre-created rows across all annotations. Each row stores its
			// annotation id as id, and later lookups pair that id with the file name.
			int index = 0;
			for (DynamicObject row : chkNoteInfos) {
				long id = row.getLong("id");
				List<DynamicObject> attachments = chkAttachments.get(id);
				for(DynamicObject attachment : attachments) {
					model.getEntryRowEntity(ENTRYENTITY, index).set("id", id);
					// 附件名称
					String name = attachment.getString("name");
					model.setValue("name", name, index);
					// 附件描述
					model.setValue("description", attachment.getString("description") , index);
					// 创建时间
					model.setValue("createtime", DateTextFormatUtil.getFormatDateTime(attachment.get("modifydate")), index);
					// 类型=文件
					model.setValue("type", FILE, index);
					// catalog - 附件类型（文档管理大类）
					Object o2 = LanguageUtil.getValue("文件", "DocumentManagePlugin_36", "fi-bcm-formplugin");

					// The catalog column shows the file extension, so report.xlsx gives xlsx. A
					// name without a dot keeps the localized word for file.
					int lastIndexOf = name.lastIndexOf(".");
					if(lastIndexOf != -1) {
						o2 = name.substring(lastIndexOf + 1);
					}
					model.setValue("catalog", o2, index);
					// 创建者
					model.setValue("creator", attachment.getLong("modifier"), index);
					// 是否报表编制附件
					model.setValue("isreport",1, index);

					// 批注上传
					if (row.getString("attachmenttype").equals("1")) {
						// 维度字符串以逗号分隔各维度，维度与成员编码以竖线分隔
						generateInfoByDimensionStr(row.getString("dimensionstr"), model, index,entityMap,sceneMap, yearMap, periodMap);
						// For attachment type 1, members come from the dimension string, and the
						// source text shows the cell's dimension combination.
						model.setValue("source",
								String.format(ResManager.loadKDString("单元格维度组合：%s", "DocumentManagePlugin_27",
										"fi-bcm-formplugin", new Object[0]),
										DocumentUtils.getCellAttachmentSource(row.getString("dimensionstr"), getModelId()))
								, index);
					} else if (row.getString("attachmenttype").equals("2")) {
						// 报表上传
						model.setValue("scene", row.getString("scene.number")+'|'+row.getString("scene.name"), index);
						// For type 2, members come from the annotation's own scenario, entity,
						// year and period references as "number|name", and the source shows the
						// template name. Other types leave these columns empty.
						model.setValue("org", row.getString("entity.number")+'|'+row.getString("entity.name"), index);
						model.setValue("fyear", row.getString("year.number")+'|'+row.getString("year.name"), index);
						model.setValue("perioddim", row.getString("period.number")+'|'+row.getString("period.name"), index);
						model.setValue("source",
								String.format(ResManager.loadKDString("报表：%s", "DocumentManagePlugin_28",
										"fi-bcm-formplugin", new Object[0]), row.getString("template.name"))
								, index);
					}
					index ++;
				}
			}
		}
		this.getView().updateView();
		// The row is clicked when there are at least rowNum kept annotations. With rowNum 0, that
		// is whenever the list is non-null.
		if(chkNoteInfos != null && chkNoteInfos.size() >= rowNum) {
			EntryGrid grid = this.getControl(ENTRYENTITY);
			grid.entryRowClick(rowNum);
		}
	}

	/*
	 *根据批注维度组合填写场景、组织、年、期间的编码和名称
	 */
	private void generateInfoByDimensionStr(String dimensionstr, IDataModel model, int index,
											Map<String, String> entityMap, Map<String, String> sceneMap,
											Map<String, String> yearMap, Map<String, String> periodMap) {
		// Each comma-separated segment is split at '|' into a dimension number and a member
		// number. The dimension number is matched case-insensitively against the entity, scenario,
		// year and period numbers. The matching field gets "member|name", and a member missing
		// from its map gives the text null after the bar.
		String[] split = dimensionstr.split(",");
		for (String s : split) {
			String[] dimension = s.split("\\|");
			if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
				model.setValue("org", dimension[1] + '|' + entityMap.get(dimension[1]), index);
			} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
				model.setValue("scene", dimension[1] + '|' + sceneMap.get(dimension[1]), index);
			}  else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.YEAR.getNumber())) {
				model.setValue("fyear", dimension[1] + '|' + yearMap.get(dimension[1]), index);
			} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.PERIOD.getNumber())) {
				model.setValue("perioddim", dimension[1] + '|' + periodMap.get(dimension[1]), index);
			}
		}

	}

	private Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> getReportAttachments() {
		// 查询附件批注noteinfo信息
		QFilter modelQf = new QFilter("model", "=", getModelId());
		DynamicObjectCollection chkNoteInfos = QueryServiceHelper.query("bcm_chknoteinfo", "id,"
				+ "dimensionstr,scene,scene.number,scene.name,year,year.number,year.name,period,period.number,period.name,currency,entity,entity.id,entity.number,entity.name,template,template.name,"
				+ "attachmenttype",
				new QFilter[] { modelQf });

		Set<Long> ids = chkNoteInfos.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
		// 获取批注附件信息
		QFilter qf = new QFilter("noteinfo", "in", ids);
		DynamicObjectCollection chkAttachments = QueryServiceHelper.query("bcm_chkattachment",
				"noteinfo,name,url,uid,description,modifier,modifydate", new QFilter[] { qf });
		if(chkAttachments.size() == 0) {
			return Pair.onePair((List<DynamicObject>) null, (Map<Long, List<DynamicObject>>) null);
		}

		// Attachment descriptions come from bos_attachment rows whose number equals the attachment
		// uid. An attachment without a match gets a null description.
		Set<String> uids = chkAttachments.stream().map(o -> o.getString("uid")).collect(Collectors.toSet());
		QFilter uidFilter = new QFilter("FNUMBER", "in", uids);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_attachment",
				"FNUMBER,fdescription",
				new QFilter[] { uidFilter });

		Map<String, String> uidDesMap = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			uidDesMap.put(dynamicObject.getString("FNUMBER"), dynamicObject.getString("fdescription"));
		}

		// Attachments are grouped per annotation id in query order. idList then keeps only
		// annotations with at least one attachment.
		Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
		Map<Long, List<DynamicObject>> chkAttachmentMap = Maps.newHashMapWithExpectedSize(16);
		for(DynamicObject chkAttachment : chkAttachments) {
			long noteinfo = chkAttachment.getLong("noteinfo");
			String uid = chkAttachment.getString("uid");
			chkAttachment.set("description", uidDesMap.get(uid));

			idList.add(noteinfo);
			List<DynamicObject> atts = chkAttachmentMap.get(noteinfo);
			if(CollectionUtils.isEmpty(atts)){
				atts = Lists.newArrayList(chkAttachment);
			}else{
				atts.add(chkAttachment);
			}
			chkAttachmentMap.put(noteinfo, atts);
		}

		List<DynamicObject> chkNoteInfo = chkNoteInfos.stream().filter(o -> idList.contains(o.getLong("id")))
				.collect(Collectors.toList());

		return Pair.onePair(chkNoteInfo, chkAttachmentMap);
	}

	/**
	 * 按页面维度成员过滤数据，并过滤掉对用户没有权限的数据
	 */
	public List<DynamicObject> filterDatas(Collection<DynamicObject> dyos, boolean flag, boolean isReport){

		// Null or empty input returns a new empty list, never null.
		if(CollectionUtil.isEmpty(dyos)){
			return new ArrayList<>(16);
		}
		long modelId = getModelId();

		Map<String, Object> pageDimMemMap = DocumentUtils.getPageDimMemMap(getPageCache(), modelId, getModel());

		Predicate<DynamicObject> predicate = new Predicate<DynamicObject>() {
			@Override
			public boolean test(DynamicObject e) {
				// Report annotations must pass the organization permission check and the page
				// member match with flag false. Other rows pass if they are folders or match the
				// page members, with flag passed through.
				if (isReport) {
					// 报表编制附件使用单独的过滤逻辑 需要检查组织权限
					return !isNoOrgPerm(e.getLong("entity.id"), e.getString("dimensionstr"))
							&& DocumentUtils.isMatchDimMems(e, pageDimMemMap, false);
				}
				return FOLDER.equals(e.getString("type")) || DocumentUtils.isMatchDimMems(e, pageDimMemMap, flag);
			}
		};

		List<DynamicObject> filetDocs = dyos.stream().filter(predicate).collect(Collectors.toList());

		// 报表编制附件需要额外去除维度成员没有权限的数据 并去除无权限模板的数据
		if (isReport) {
			// dim2nums: 维度与成员编码集合映射;
			// dim2ids: 维度与成员ID集合映射;
			HashMultimap<String, String> dim2nums = HashMultimap.create();
			// A second pass runs for report annotations only. It collects their members, asks the
			// permission service which ones are denied, and drops annotations whose members or
			// template are denied.
			HashMultimap<String, Long> dim2ids = HashMultimap.create();
			// docId->{维度->成员编码}
			Map<Long, Map<String, String>> docId2DinMem = new HashMap<>(16);
			collectDimMems(filetDocs, dim2nums, dim2ids, docId2DinMem);
			// 没有权限的数据
			Pair<HashMultimap<String, Long>, HashMultimap<String, String>> noPermDimMems = collectNoPermDimMems(modelId, dim2nums, dim2ids);

			HashMultimap<String, String> noPermDim2nums = noPermDimMems.p2;
			HashMultimap<String, Long> noPermDim2ids = noPermDimMems.p1;
			Set<Long> noPermTemplateIds = DocumentUtils.getNoPermTemplateIds(modelId);

			filetDocs = filetDocs.stream().filter(permFilterPredicate(docId2DinMem, noPermDim2nums, noPermDim2ids, noPermTemplateIds)).collect(Collectors.toList());
		}
		return filetDocs;
	}

	/**
	 * 构建按无权限成员和无权限模板过滤的条件
	 */
	private static Predicate<DynamicObject> permFilterPredicate(Map<Long, Map<String, String>> docId2DinMem, HashMultimap<String, String> noPermDim2nums,
			HashMultimap<String, Long> noPermDim2ids, Set<Long> noPermTemplateIds) {
		// Template ids are tested first. One denied dimension is then enough to drop the
		// annotation.
		boolean hasNoPermTemplate = !noPermTemplateIds.isEmpty();
		return doc -> {
			if (hasNoPermTemplate && noPermTemplateIds.contains(doc.getLong("template"))) {
				return false;
			}
			// 有维度组合的数据按成员编码过滤，否则按成员ID过滤
			if (docId2DinMem.containsKey(doc.getLong("id"))) {
				for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
					if (noPermDim2nums.containsKey(dim)
							&& noPermDim2nums.get(dim).contains(docId2DinMem.get(doc.getLong("id")).get(dim))) {
						return false;
					}
				}
			} else {
				for (Map.Entry<String, String> entry : DocumentUtils.NEED_CHECKDIM.entrySet()) {
					String dim = entry.getKey();
					if (noPermDim2ids.containsKey(dim) && noPermDim2ids.get(dim).contains(doc.getLong(entry.getValue()))) {
						return false;
					}
				}
			}
			return true;
		};
	}

	/**
	 * 根据维度收集相应的无权限成员
	 * @return (dim->noPermIDs, dim->noPermNumbers)
	 */
	private static Pair<HashMultimap<String, Long>, HashMultimap<String, String>> collectNoPermDimMems(long modelId,
			HashMultimap<String, String> dim2nums, HashMultimap<String, Long> dim2ids) {
		// Denied members are resolved in one batch per dimension, once for member numbers and once
		// for member ids, so the predicate only does set lookups.
		PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
		HashMultimap<String, String> noPermDim2nums = HashMultimap.create();
		HashMultimap<String, Long> noPermDim2ids = HashMultimap.create();
		for (String dim : dim2nums.keySet()) {
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dim);
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			Set<String> nums = permissionService.matchNoPermMembersByNum(dimensionId, entieyNumByNumber, dim2nums.get(dim));
			noPermDim2nums.putAll(dim, nums);
		}

		for (String dim : dim2ids.keySet()) {
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dim);
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			Set<Long> ids = permissionService.matchNoPermMembers(dimensionId, entieyNumByNumber, dim2ids.get(dim));
			noPermDim2ids.putAll(dim, ids);
		}
		return new Pair<>(noPermDim2ids, noPermDim2nums);
	}

	/**
	 * 收集待检查权限的维度成员
	 * @param filetDocs 待收集的数据
	 * @param dim2nums 有维度组合字符串的数据, 维度与成员编码的映射
	 * @param dim2ids 没有维度组合字符串的数据, 维度与成员ID的映射
	 * @param docId2DinMem 有维度组合字符串的数据, 数据id与其维度成员编码的映射
	 */
	private static void collectDimMems(List<DynamicObject> filetDocs, HashMultimap<String, String> dim2nums, HashMultimap<String, Long> dim2ids,
			Map<Long, Map<String, String>> docId2DinMem) {
		for (DynamicObject doc : filetDocs) {
			String dimensionstr = doc.getString("dimensionstr");
			// An annotation with a dimension string contributes member numbers for the checked
			// dimensions, and is recorded in docId2DinMem when parsing yields anything. One
			// without a string contributes the ids in its reference fields, skipping 0, which
			// means unset.
			if (kd.bos.util.StringUtils.isNotEmpty(dimensionstr)) {
				Map<String, String> dim2mem = DocumentUtils.parseDocDimension(dimensionstr);
				for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
					String memNum = dim2mem.get(dim);
					if (kd.bos.util.StringUtils.isNotEmpty(memNum)) {
						dim2nums.put(dim, memNum);
					}
				}
				if (!dim2mem.isEmpty()) {
					docId2DinMem.put(doc.getLong("id"), dim2mem);
				}
			} else {
				DocumentUtils.NEED_CHECKDIM.forEach((dimNum, dimSelect) -> {
					long memId = doc.getLong(dimSelect);
					if (memId != 0) {
						dim2ids.put(dimNum, memId);
					}
				});
			}
		}
	}

	/*
	 * 根据组织成员或组织维度组合判断其对应组织是否没有相应权限 没有权限返回true
	 */
	private boolean isNoOrgPerm(long orgId, String dimensionStr) {
		long modelId = getModelId();
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		// A set entity reference decides directly. Otherwise the entity segment of the dimension
		// string is resolved to a member id and checked. With neither, the annotation counts as
		// denied.
		if (orgId != 0) {
			return PermissionServiceImpl.getInstance(modelId)
					.hasNoPerm(dimensionId, orgId);
		} else {
			String modelNum = MemberReader.findModelNumberById(modelId);
			// 维度字符串以逗号分隔各维度，维度与成员编码以竖线分隔
			String[] split = dimensionStr.split(",");
			for (String s : split) {
				String[] dimension = s.split("\\|");
				if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
					String memberNum = dimension[1];
					return PermissionServiceImpl.getInstance(modelId)
							.hasNoPerm(dimensionId, MemberReader.findEntityMemberByNum(modelNum, memberNum).getId());
				}
			}
		}
		return true;
	}
	private void refrushEntityList(int rowNum) {
		// Hides the source column and re-enables the upload, delete and move items that the report
		// view disables.
		getView().setVisible(false,new String[]{"source"});
		getView().setEnable(true,new String[]{"baritemap_upload", "baritemap_delete", "baritemap_move"});
		getModel().deleteEntryData(ENTRYENTITY);
		//当前目录下可见的文档
		DynamicObjectCollection coll = getViewableDynamicObjects();
		IDataModel model = this.getModel();
		Map<Long,String> permMap=getPermClassMap();
		// flag is true only when an organization filter is cached but resolves to no organization.
		// It is passed on to isMatchDimMems for non-folder rows.
		List<DynamicObject> filterCols = filterDatas(coll, DocumentUtils.getSelectOrgs(getPageCache(),getModelId()).isEmpty() && getPageCache().get("entitys") != null, false);
		if(!filterCols.isEmpty()) {

			Map<String, String> entityMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.ENTITY.getNumber());
			Map<String, String> sceneMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.SCENARIO.getNumber());
			Map<String, String> yearMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.YEAR.getNumber());
			Map<String, String> periodMap = MemberReader.getMemberNumber2NameMap(getModelId(),DimEntityNumEnum.PERIOD.getNumber());
			// Rows are created in one batch, and rowIndex maps list positions to entry row
			// indexes.
			int[] rowIndex = model.batchCreateNewEntryRow(ENTRYENTITY, filterCols.size());
			for (int i = 0; i < filterCols.size(); i++) {
				DynamicObject row = filterCols.get(i);
				String type = row.getString("type");
				String dims = row.getString("dims");
				// Only files and links with a dims string get dimension columns; folders leave
				// them empty.
				if ((FILE.equals(type) || HYPERLINK.equals(type)) && kd.bos.util.StringUtils.isNotEmpty(dims)) {
					generateInfoByDimensionStr(dims, model, rowIndex[i], entityMap, sceneMap, yearMap, periodMap);
				}
				model.getEntryRowEntity(ENTRYENTITY, rowIndex[i]).set("id", row.getLong("id"));
				// 附件名称
				model.setValue("name", row.getString("name"), rowIndex[i]);
				// 附件描述
				model.setValue("description", row.getString("description"), rowIndex[i]);
				// 创建时间
				model.setValue("createtime", DateTextFormatUtil.getFormatDateTime(row.get("createtime")), rowIndex[i]);
				// 类型
				model.setValue("type", type, rowIndex[i]);
				// The catalog column shows the extension for files, the localized link word for
				// links (whose description column then shows the url), and the localized folder
				// word for folders.
				Object o1 = LanguageUtil.getValue("文件夹", "DocumentManagePlugin_35", "fi-bcm-formplugin");
				Object o2 = LanguageUtil.getValue("文件", "DocumentManagePlugin_36", "fi-bcm-formplugin");
				Object o3 = LanguageUtil.getValue("链接", "DocumentManagePlugin_34", "fi-bcm-formplugin");
				if (FILE.equals(type)) {
					String name = row.getString("name");
					int lastIndexOf = name.lastIndexOf(".");
					if(lastIndexOf != -1) {
						o2 = name.substring(lastIndexOf + 1);
					}
					model.setValue("catalog", o2, rowIndex[i]);
				} else if (HYPERLINK.equals(type)) {
					model.setValue("catalog", o3, rowIndex[i]);
					model.setValue("description", row.getString("url"), rowIndex[i]);
				} else if (FOLDER.equals(type)) {
					model.setValue("catalog", o1, rowIndex[i]);
				}

				// permname is the row's permission class number, or empty when it has none.
				String permName = permMap.get(row.getLong("id"));
				model.setValue("permname",permName==null?"":permName, rowIndex[i]);
				long creator = row.getLong("creator");
				model.setValue("creator", creator, rowIndex[i]);
				model.setValue("isreport", 0, rowIndex[i]);
			}
		}
		this.getView().updateView();
		// The count compared with rowNum is the unfiltered query size, not the number of grid
		// rows.
		if(coll != null && coll.size() >= rowNum) {
			EntryGrid grid = this.getControl(ENTRYENTITY);
			grid.entryRowClick(rowNum);
		}
	}

	private DynamicObjectCollection getViewableDynamicObjects() {
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		// Returns children of the focused catalog in this model, both folders and documents,
		// ordered by fseq and then newest first. Users without root permission lose rows in the NO
		// permission set, and also lose the report catalog row when the permission item check
		// returns 0.
		QFilter qf = new QFilter("parentid","=", LongUtil.toLong(catalogid)).and("model", "=", getModelId());
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()));
		if(!admin) {
			qf.and(new QFilter("id",QCP.not_in,DocumentUtils.getPermIds(getModelId(),DataTypeEnum.NO)));
			int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(),getModelId(),
					AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
			if(is == 0) {
				qf.and(new QFilter("name", QCP.not_equals,ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
						"fi-bcm-formplugin", new Object[0])));
				}
		}
		return QueryServiceHelper.query("bcm_docmodel", "id,name,description,type,createtime,creator, dims, url",
				new QFilter[]{qf}, "fseq asc, createtime desc");
	}

	/**
	 * 展开文档树到当前焦点节点
	 */
	private void expandeAllSelectedNode(TreeNode catalog, TreeView tree) {
		// Expands the focused node, then each ancestor up to the root, by following parent ids in
		// the built tree. A root focus needs no expansion, and a focus not found in the tree skips
		// the ancestor walk.
		String nodeID = getPageCache().get(FOCUS_NODE_ID);
		if (!("0").equals(nodeID)) {
            TreeNode currentNode = catalog.getTreeNode(nodeID, 10);
            tree.expand(nodeID);
            if (null != currentNode && null != currentNode.getId()) {
                String parentid = currentNode.getParentid();
                while (!parentid.equals(catalog.getId())) {
                    tree.expand(parentid);
                    TreeNode parentNode = catalog.getTreeNode(parentid, 10);
                    parentid = parentNode.getParentid();
                }
            }
        }
	}
	/**
	 * 构建子节点树
	 *
	 * @param root
	 *            根节点
	 * @param rootNodeList
	 *            所有节点
	 * @param headId
	 *            根节点id
	 * @return 根节点
	 */
	private static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {

		// Groups the flat rows by parent id in one pass, then createNode builds the children
		// recursively from headId, keeping input order within each parent. Rows whose parent
		// cannot be reached from headId are left out.
		Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
		for (Map<String, String> node : rootNodeList) {
			String parentId = node.get("parentid");
			List<Map<String, String>> nodeList = nodeMap.get(parentId);
			if (nodeList == null) {
				nodeList = new ArrayList<>(10);
				nodeMap.put(parentId, nodeList);
			}
			nodeList.add(node);
		}
		root = createNode(root, nodeMap, headId);
		return root;
	}

	private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {

		// Depth first: each child's subtree is built before the child is appended to its parent.
		List<Map<String, String>> list = nodeMap.get(headId);
		if (list != null) {
			List<TreeNode> children = root.getChildren();
			if (children == null) {
				children = new ArrayList<>(list.size());
				root.setChildren(children);
			}
			for (Map<String, String> map : list) {
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));
				entry.setIcon("kdfont kdfont-wenjianjia");
				String entryHeadId = map.get("id");

				entry = createNode(entry, nodeMap, entryHeadId);
				children.add(entry);
			}
		}
		return root;
	}

	/**
	 * 设置按钮是否可用
	 */
	private void disableBtn(boolean flag, String ...strings){
		if(null != strings && strings.length>0){
			for(String string : strings){
				getView().setEnable(flag, new String[]{string});
			}
		}
	}

	/**
	 * Users with root permission always pass. For others, the first selected row in the NO
	 * permission set fails the check, and the tip names that row.
	 */
	private boolean ifCanRead(DynamicObjectCollection collect) {
		// 判断可读权限
		boolean flag = true;
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		DynamicObject obj = null;
		if (!admin) {
			Collection<Long> noRightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO);
			for (DynamicObject dynamicObject : collect) {
				long id = dynamicObject.getLong("id");
				if (noRightData.contains(id)) {
					flag = false;
					obj = dynamicObject;
					break;
				}
			}
		}
		if (!flag) {
			this.getView().showTipNotification(String.format(ResManager
					.loadKDString("您没有操作【%s】的权限", "DocumentManagePlugin_29", "fi-bcm-formplugin", new Object[0]),
					obj.getString("name")));
		}
		return flag;
	}

	private QFilter getIdQfilter(long id) {
		return new QFilter("id", QCP.equals, id);
	}

	/**
	 * Users with root permission, and id 0 (the root), always pass. Otherwise the row is re-read,
	 * and writing is refused when it or its direct parent is in the READ or NO permission set. So
	 * a read-only folder also blocks changes to its direct children.
	 */
	private boolean ifCanWrite(Long docId) {
		// 判断可写权限
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		boolean flag = true;
		DynamicObject dynamicObject = null;
		if (!admin && docId != 0L) {
			dynamicObject = QueryServiceHelper.queryOne("bcm_docmodel", "id,parentid,name", new QFilter[] { getIdQfilter(docId) });
			Collection<Long> rightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
			if (rightData.contains(dynamicObject.getLong("id"))
					|| (dynamicObject.get("parentid") != null && rightData.contains(dynamicObject.getLong("parentid")))) {
				flag = false;
			}
		}
		if (!flag) {
			this.getView().showTipNotification(String.format(ResManager
					.loadKDString("您没有操作【%s】的权限", "DocumentManagePlugin_29", "fi-bcm-formplugin", new Object[0]),
					dynamicObject.getString("name")));
		}
		return flag;
	}

	/**
	 * Maps document ids to permission class numbers for the ids the helper returns. An empty
	 * multimap gives an empty map. One query runs per multimap key, and a later key overwrites an
	 * earlier class for the same id.
	 */
	private Map<Long, String> getPermClassMap() {

		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_docmodel", String.valueOf(getModelId()),
				RequestContext.get().getUserId());

		if (map.size() == 0) {
			return new HashMap<>();
		}
		Map<String, Collection<Long>> permMap = map.asMap();
		Map<Long, String> newMap = new HashMap<>();
		for (Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
			Collection<Long> ids = entry.getValue();
			QueryServiceHelper.query("bcm_permclass_entity", "entityid,permclass.number",
					new QFilter[] {
							new QFilter("model", "=", getModelId()).and("entityid", "in", ids) })
					.forEach(e -> {
						newMap.put(e.getLong("entityid"), e.getString("permclass.number"));
					});
		}
		return newMap;
	}
}
