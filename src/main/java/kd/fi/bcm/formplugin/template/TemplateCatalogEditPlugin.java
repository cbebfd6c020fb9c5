/*
 * Runs the edit form for one template catalog node, using custom parameters from the opening view
 * (model, parent, catcalogType, scenario, type, entity) to fill the record and to decide which
 * fields can be edited. A parent of "0" marks a root node, which gets a fixed localized name that
 * cannot be changed; any other parent is stored, its name is shown as parent text, and a new node
 * gets the next sibling sequence. Save is cancelled on a duplicate number; a successful save
 * stores the permission class, writes the logs, returns the saved ids and closes the form.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * Supplies the app id, entity number and log writing that IOperationLog asks for; every
 * model-scoped lookup reads the "model" custom parameter through getModelId.
 */
public class TemplateCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog {
	/**
	 * Passed to DataPermLogHelper when the permission log is saved after a successful save.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateCatalogEditPlugin.class);

	private static final String MODEL = "model";
	private static final String PARENT = "parent";
	private static final String SEQUENCE= "sequence";
	@Override
	public void initialize() {
		super.initialize();

	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Limits the permclass picker to permission classes of the model given in the custom
		// parameters.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getModelId());
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// A null type becomes the text "null" in the checks below, so it matches neither "3" nor
		// "0".
		Object catcalogType = map.get("catcalogType");
		Object objParent = map.get("parent");
		// 方案分类可设到分组 当前节点是分组,按钮控制为不可用
		if (("3").equalsIgnoreCase(catcalogType+"") && "0".equals(objParent)) {
			// Only a root node (parent "0") of type "3" gets its permission class locked; every
			// other node loads it and checks rights to save.
			this.getView().setEnable(false , new String[] {"permclass"});
		} else {
			PermClassEntityHelper.loadPermClass(getModel(), getModelId(), false);
			// getModelId is cast to String here and converted to Long in writeLog, so the "model"
			// custom param is expected as a String.
			boolean modelManager = MemberPermHelper.isModelManager(Long.valueOf((String) getModelId()));
			boolean readOnlyPermClass = PermClassEntityHelper.isHasReadPerm(getModel().getDataEntity().getDataEntityType().getName(), Long.valueOf((String) getModelId()),Long.valueOf(this.getModel().getDataEntity().getLong("id")));
			// Save is disabled only for a user who is not a model manager and has read-only rights
			// on this record's permission class.
			if (!modelManager && readOnlyPermClass) {
				this.getView().setEnable(false , new String[] {"bar_save"});
			}
		}
		// A root node of type "0" also has its number locked.
		if ("0".equals(objParent) && "0".equalsIgnoreCase(catcalogType+"")) {
			this.getView().setEnable(false , new String[]{"number"});
		}
		// Clears the changed flag so that values set while loading are not treated as user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

		// The derived fields longnumber and level, plus their "_id" companions when they are
		// basedata, are marked unchanged so that they alone do not flag the record as modified on
		// close.
		String[] propKeys = {"longnumber", "level"};
		for (String propKey : propKeys) {
			IDataEntityProperty property = properties.get(propKey);
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), false);
				if (property instanceof BasedataProp) {
					property = properties.get(propKey+"_id");
					Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), false));
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get(MODEL);
		Object objParent = map.get(PARENT);
		Object catcalogType = map.get("catcalogType");
		Object scene = map.get("scenario");
		getModel().setValue(MODEL, objModel);
		if(!ObjectUtils.isEmpty(scene)){
			getModel().setValue("scenario",scene);
		}
		// Catalog type is copied only for non-root nodes here, while afterCreateNewData copies it
		// for roots too.
		if(!ObjectUtils.isEmpty(catcalogType)&&!"0".equals(objParent)){
			getModel().setValue("catalogtype",catcalogType);
		}
		if ("0".equals(objParent)) {
			if (catcalogType!=null&&("3").equalsIgnoreCase(catcalogType+"")) {
				getModel().setValue("name",ResManager.loadKDString("分录分类", "TemplateCatalogEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
			} else {
				getModel().setValue("name",ResManager.loadKDString("模板分类", "TemplateCatalogEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
			//判断是否是根节点，是根节点则名称不可变更
			getView().setEnable(false, new String[]{"name"});
		} else {
			getModel().setValue("parent", objParent);
			// With no model, or a null or empty parent, the name is locked and binding stops
			// before sequence and parent text are set.
			if (objModel == null || objParent==null || StringUtils.isEmpty(objParent.toString())) { //异常处理
				getView().setEnable(false, new String[]{"name"});
				this.getModel().setDataChanged(false);
				return;
			}
			// Only an add recomputes the sequence; an edit keeps its stored value.
			if ("add".equals(map.get("type"))) {
				int seq= getCurNodeSequence(map.get(MODEL).toString(),map.get(PARENT).toString());
				getModel().setValue(SEQUENCE,seq);
			}
			DynamicObject parent = (DynamicObject) getModel().getValue("parent");
			getModel().setValue("parenttext", parent.getString("name"));
			// An entry catalog (type "3") placed directly under the node numbered "root" shows the
			// localized entry-category label instead of that node's name.
			if (("3").equalsIgnoreCase(catcalogType+"")&&"root".equalsIgnoreCase(parent.getString("number"))) {
				getModel().setValue("parenttext", ResManager.loadKDString("分录分类", "TemplateCatalogEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
		this.getModel().setDataChanged(false);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get(MODEL);
		Object objParent = map.get(PARENT);
		Object catcalogType = map.get("catcalogType");
		Object scene = map.get("scenario");
		getModel().setValue(MODEL, objModel);
		if(!ObjectUtils.isEmpty(scene)){
			getModel().setValue("scenario",scene);
		}
		if(!ObjectUtils.isEmpty(catcalogType)){
			getModel().setValue("catalogtype",catcalogType);
		}

		// A null parent also enters this branch, since "0".equals(null) is false, but then returns
		// at the guard below with parent set to null.
		if (!"0".equals(objParent)) {
			getModel().setValue("parent", objParent);
			if (objModel == null || objParent==null) { //异常处理
				return;
			}

			// A new record always gets a sequence, whether or not the type parameter is "add".
			int seq= getCurNodeSequence(map.get(MODEL).toString(),map.get(PARENT).toString());
			getModel().setValue(SEQUENCE,seq);

			DynamicObject parent = (DynamicObject) getModel().getValue("parent");
			getModel().setValue("parenttext", parent.getString("name"));
			if (("3").equalsIgnoreCase(catcalogType+"")&&"root".equalsIgnoreCase(parent.getString("number"))) {
				getModel().setValue("parenttext", ResManager.loadKDString("分录分类", "TemplateCatalogEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Save is checked; when checkBeforeSave reports a duplicate the operation is
		// cancelled and status is left unchanged.
		if (args.getSource() instanceof Save) {
			if (checkBeforeSave()) {
				args.setCancel(true);
				return;
			}
			getModel().setValue("status", "C");
		}
	}

	/**
	 * 保存之前校验编码重复
	 */
	private boolean checkBeforeSave() {
		// Returns true, after showing a tip, when another record in the same model with the same
		// number exists under the same catalog prefix and, if one is given, the same catalog type.
		String number = (String)getModel().getValue("number");
		QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(getModelId()));
		// Leaving out the current id keeps an existing record from matching itself when it is
		// saved again.
		filter.and("id", "!=", getModel().getValue("id"));
		TemplateCatalogEnum prefixcatalog = PaperTemplateService.getCatalogEnumByLongnumber(this.getModel().getDataEntity().getString("parent.longnumber"));
		// If the parent's long number maps to no catalog enum, no check is made and the save goes
		// ahead.
		if(prefixcatalog==null){
			return false;
		}
		// Every record whose long number starts with the enum's long number is compared, so
		// numbers must be unique across that whole branch, not just among siblings.
		filter.and("longnumber", "like", prefixcatalog.getLongnumber()+"%");
		filter.and("number", "=", number);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		if (map!=null&&map.get("catcalogType")!=null){
			filter.and("catalogtype", "=",map.get("catcalogType").toString());
		}
		// This check always queries bcm_papertemplatecatalog, while getCurNodeSequence queries the
		// entity named by the "entity" parameter.
		DynamicObject cataLogs = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id", new QFilter[] { filter });

		if (cataLogs != null) {
			this.getView().showTipNotification(prefixcatalog.getName()+
					String.format(ResManager.loadKDString("已存在编码为%1$s的方案分类。", "TemplateCatalogEditPlugin_4", "fi-bcm-formplugin", new Object[0]), number));
			return true;
		}
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		Object number = getModel().getValue("number");
		Object name = getModel().getValue("name");

		if (e.getSource() instanceof Save && issuccess) {
			DynamicObject dyn = this.getModel().getDataEntity();
			// Read before savePermClass runs; both it and the form's permclass value are handed to
			// the permission log.
			DynamicObject entity = PermClassEntityHelper.getPermissionClassEntity(dyn);
			PermClassEntityHelper.savePermClass(dyn, ConvertUtil.convertObjToLong(getModelId()));
			String bizAppId = this.getBizAppId();
			String bizAppNumber = "";
			// Maps the two app ids that getBizAppId can return to short app numbers; any other id
			// leaves the number empty.
			if ("11H66HLOX4IC".equals(bizAppId)) {
				bizAppNumber = "cm";
			} else if ("L/B5N23NCFS".equals(bizAppId)) {
				bizAppNumber = "rpt";
			}
			DataPermLogMultiLangEnum permLogMultiLangEnum;
			permLogMultiLangEnum = DataPermLogMultiLangEnum.DistributeObject_TEMPLATE_CLASSIFICATION;
			// Records of the bcm_invtemplatecatalog type are logged under the inventory template
			// enum instead of the default one.
			if ("bcm_invtemplatecatalog".equals(dyn.getDynamicObjectType().getName())) {
				permLogMultiLangEnum = DataPermLogMultiLangEnum.DistributeObject_INVTEMPLATE_CLASSIFICATION;
			}
			DataPermLogHelper.saveDataPermissionLogs(ConvertUtil.convertObjToLong(getModelId()), name.toString(), (DynamicObject) getModel().getValue("permclass"), entity, permLogMultiLangEnum, log,bizAppNumber);
			// The saved ids go back to the parent before the form closes; the operation log after
			// this still uses this view.
			this.getView().returnDataToParent(ids);
			this.getView().close();
			if (isAdd()) {
				OperationLogUtil.writeOperationLog(getView(), ResManager.loadKDString("新增模板分类", "TemplateCatalogEditPlugin_2", "fi-bcm-formplugin", new Object[0]),
						String.format(ResManager.loadKDString("%1$s %2$s,新增成功", "TemplateCatalogEditPlugin_3", "fi-bcm-formplugin", new Object[0]), number.toString(), name.toString()), ConvertUtil.convertObjToLong(getModelId()));
			}else {
				OperationLogUtil.writeOperationLog(getView(), ResManager.loadKDString("保存", "TemplateCatalogEditPlugin_6", "fi-bcm-formplugin", new Object[0]),
						String.format(ResManager.loadKDString("%1$s %2$s,保存成功", "TemplateCatalogEditPlugin_7", "fi-bcm-formplugin", new Object[0]), number.toString(), name.toString()), ConvertUtil.convertObjToLong(getModelId()));
			}
		}
	}

	/**
	 * 获得同一父节点下新节点的顺序号（当前最大顺序号加一）
	 **/
	private int getCurNodeSequence(String modelId,String parentId) {
		// Long.valueOf throws NumberFormatException if either parameter is not numeric, and
		// callers do not catch it.
		QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
		QFilter parent = new QFilter("parent", "=", Long.valueOf(parentId));
		QFilter[] filters = new QFilter[] { model, parent };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getCATALOGEntity(), SEQUENCE, filters, "sequence desc");
		// Rows come sorted by sequence descending, so the first row holds the largest; siblings 1,
		// 2 and 5 give 6, an empty value counts as 0 and gives 1, and no siblings gives 1.
		if (dcs != null && !dcs.isEmpty()) {
			DynamicObject dyMaxSeq = dcs.iterator().next();
			String strSeq = dyMaxSeq.getString(SEQUENCE);
			int sequence= strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
			return sequence+1; //在最大的兄弟节点顺序号上加一
		}
		return 1;// 没有兄弟节点,首节点
	}
@SuppressWarnings("null")
	private String getCATALOGEntity() {
		String entity = (String)this.getView().getFormShowParameter().getCustomParam("entity");
		// With no "entity" parameter, or an empty one, the default bcm_templatecatalog is queried.
		return StringUtils.isEmpty(entity)?"bcm_templatecatalog":entity;
	}

	@Override
	public String getBizEntityNumber() {
		return null;
	}
	
	 @Override
	 public String getBizAppId(){
		 // Looks up the id of "cm", or of "rpt" when the view belongs to the RPT application; if
		 // the cache has no such app, the result is an empty string.
		 String appId = "";
		 String curAppId = "cm";//系统默认
			if (isRPT()) {
				curAppId = "rpt";
			}
		 AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
		 if(null != appInfo){
			 appId =  appInfo.getId();
		 }
		 return appId;
	 }
	 
		private boolean isRPT() {
			// ModelUtil resolves the application type from this view.
			ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
			if (ApplicationTypeEnum.RPT == sign) {
				return true;
			}
			return false;
		}
	 
	 @Override
	 public void writeLog(String opName,String opDescriotion) {

			ILogService logService = ServiceFactory.getService(ILogService.class);
			// Builds the log entry from the model id, then puts a fixed business object id on it
			// before handing it to ILogService.
			AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, ConvertUtil.convertObjToLong(this.getModelId()),this.getBizEntityNumber());
			logInfo.setBizObjID("bcm_rptadjust_list");
			logService.addLog(logInfo);
	 }


	private Object getModelId(){
		// Returns the raw "model" parameter, which may be null; callers cast it or convert it to a
		// Long.
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		return map.get(MODEL);
	}

	private boolean isAdd(){
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// True only when the "type" parameter is present and its text is exactly "add".
		return null != map.get("type") && map.get("type").toString().equals("add");
	}
}
