/*
 * Drives the editing form for an RPA integration scheme record (bcm_isrpascheme), where the user
 * sets a model, source integration scheme, scenario, currency, organizations, report templates, an
 * RPA process with its robots, and file, sheet and INI naming rules, then saves. Binding builds a
 * dynamic organization field, reloads the stored organizations, and fills the process and robot
 * lists from the RPA business service. Dialog results come back through F7 listeners and
 * closedCallBack and are copied into the entry grids and the page cache. The page cache holds the
 * state shared between these steps: the organization JSON list, the process and robot lookup maps,
 * serialized file-rule models and code-rule flags. actionSave reads that cached state, validates
 * it and writes the scheme and its file rules inside one transaction.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.TipsLink;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Also implements DynamicPage, so the organization text field is added at runtime through
 * getPage/setPage and resolved again in onGetControl.
 */
public class IsRpaSchemePlugin extends AbstractBaseFormPlugin implements DynamicPage {

	public static final String SCOPE = "scope";
	public static final String REPORTENTRY = "reportentry";
	public static final String ENTITY = "entity";
	protected static final String NUMBER = "number";
	protected static final String MODEL = "model";
	protected static final String SCHEME = "scheme";
	/**
	 * Key of the runtime organization text field; it is also the page-cache key for the
	 * selected-organization JSON list and the callback id of the member dialog.
	 */
	protected static final String ENTITYACTION = "entity0";
	protected static final String IS_AUTO_CREATE_NUMBER = "isAutoCreateNumber";
	protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
	private static final String IS_ADD_VIEW = "isAddView";
	private static final String IS_MODIFIABLE = "isModifiable";
	private static final String SHOW_NUMBER = "showNumber";
	private static final String MULTITEMPLATE = "multitemplate";
	private static final String FILE_TYPE = "filetype";
	private static final String RPAPROCESS = "rpaprocess";
	private static final String RUNROBOT = "runrobot";
	private static final String FILEADDRESS = "";
	private static final String UNATTENDEDTYPE = "unattendedtype";
	/**
	 * Value of unattendedtype under which a robot must be chosen; any other value clears the robot
	 * fields on save.
	 */
	private static final String APPOINT = "1";
	private static final String DISTRIBUTION = "2";
	private static final String FILE_NAME_CLICK = "filenameclick";
	private static final String SHEET_NAME_CLICK = "reportnameclick";
	private static final String INI_CLICK = "iniclick";
	/**
	 * Separator used when INI rule names are joined for the INI label.
	 */
	private static final String JOIN_STR = "&";
	private static final String CON_CREATE_INI_FILE = "createinifile";
	private static final String CON_MERGE_INI_FILE = "mergeinifile";
	private static final String CON_FILE_ADDRESS = "fileaddress";
	private static final String CON_INI_ENTITY_CODERULE = "inientitycoderule";

	/**
	 * Page-cache keys holding the byte-serialized RpaFileModel for the file-name rule and the
	 * sheet-name rule.
	 */
	private static final String CACHE_KEY_FILENAME_MODEL = "CACHE_KEY_FILENAME_MODEL";
	private static final String CACHE_KEY_SHEETNAME_MODEL = "CACHE_KEY_SHEETNAME_MODEL";

	/**
	 * Rule types, also used as callback ids of the naming-rule dialog so closedCallBack can tell
	 * which model to update.
	 */
	private static final String TYPE_FILE = "1";
	private static final String TYPE_SHEET = "2";

	public static final String STATUS = "status";
	public static final String ENTITYSCOPE = "entityscope";
	public static final String ENTRYENTITY = "entryentity";
	public static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	public static final String VALUE = "value";
	private static final String defalutDataType = "ERpt#ATTotal";

	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (getPage(getView()) != null) {
			Element c = getPage(getView()).findElementBySign(ctrlKey);
			// Text elements get a fresh TextEdit with this plugin as click listener, so a click on
			// the organization field reaches click() as ENTITYACTION.
			if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
				TextEdit edit = new TextEdit();
				edit.setKey(ctrlKey);
				edit.setModel(getModel());
				edit.setView(getView());
				edit.addClickListener(this);
				e.setControl(edit);
			} else if (c != null) {
				e.setControl(c.getControl(getView()));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Wires F7 hooks: scenario, scheme, templates and entity all get beforeF7Select, and the
		// template F7 also gets an after-select handler that rebuilds the report entry.
		super.registerListener(e);
		BasedataEdit scene = this.getControl("scenario");
		BasedataEdit multitemplate = this.getControl(MULTITEMPLATE);
		BasedataEdit scheme = this.getControl(SCHEME);
		scene.addBeforeF7SelectListener(this);
		scheme.addBeforeF7SelectListener(this);
		multitemplate.addBeforeF7SelectListener(this);
		multitemplate.addAfterF7SelectListener(afterF7SelectEvent -> {
			ListSelectedRowCollection returnData = afterF7SelectEvent.getListSelectedRowCollection();
			if (returnData == null) {
				return;
			}
			IDataModel model = this.getModel();
			// The returned selection is the full set, because beforeF7Select preselects the rows
			// already in the entry, so old rows are dropped first to avoid duplicates.
			model.deleteEntryData(REPORTENTRY);
			for (ListSelectedRow row : returnData) {
				int newEntryRow = model.createNewEntryRow(REPORTENTRY);
				model.setValue("basedatafield", row.getPrimaryKeyValue(), newEntryRow);
			}
		});
		scheme.addBeforeF7SelectListener(this);
		BasedataEdit entity = this.getControl(ENTITY);
		entity.addBeforeF7SelectListener(this);
		// These three labels open the file-name, sheet-name and INI rule dialogs.
		this.addClickListeners(FILE_NAME_CLICK, SHEET_NAME_CLICK, INI_CLICK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case ENTITYACTION:
			openMultiF7(ENTITYACTION, ENTITY);
			break;
		case FILE_NAME_CLICK:
			openRpaFileRule(TYPE_FILE);
			break;
		case SHEET_NAME_CLICK:
			openRpaFileRule(TYPE_SHEET);
			break;
		case INI_CLICK:
			openNameRule();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		DynamicObject model = (DynamicObject) (this.getModel()).getValue(MODEL);
		if (model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "IsRpaSchemePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilterList = new ArrayList();
		long modelId = getModelId();
		qFilterList.add(new QFilter(MODEL + ".id", "=", modelId));
		switch (key) {
		case "currency":
			// Currency list leaves out the members numbered PC and Currency; scenario list leaves
			// out the Scenario root member.
			qFilterList.add(new QFilter(NUMBER, "not in", new Object[]{"PC", "Currency"}));
			break;
		case "scenario":
			qFilterList.add(new QFilter(NUMBER, "!=", "Scenario"));
			break;
		case MULTITEMPLATE:
			// Template list leaves out the MSN template type and marks the templates already in
			// the report entry as selected.
			qFilterList.add(new QFilter("templatetype", "!=", TemplateTypeEnum.MSN.getType() + ""));
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				DynamicObjectCollection reportentry = this.getModel().getEntryEntity(REPORTENTRY);
			if (reportentry != null) {
				ListSelectedRowCollection listSelectedRowCollection = parameter.getListSelectedRowCollection();
				listSelectedRowCollection.clear();
				for (int i = 0; i < reportentry.size(); i++) {
					DynamicObject dynamicObject = reportentry.get(i);
					if (dynamicObject != null) {
						ListSelectedRow listSelectedRow = new ListSelectedRow(
								dynamicObject.getLong("basedatafield.id"), false);
						listSelectedRowCollection.add(listSelectedRow);
					}
				}
			}
			break;
		case SCHEME:
			// Scheme list is restricted to schemes whose source product is JQ or JQONLINE and
			// whose status is "1"; a null query result returns before any filter is set.
			DynamicObjectCollection source = QueryServiceHelper.query("bcm_isproduct", "id",
					new QFilter[] { new QFilter("number", "in", new String[] { "JQ", "JQONLINE" }) });
			if (source == null) {
				return;
			}
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
			Set<Long> ids = source.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toSet());
			qFilterList.add(new QFilter("issrc", "in", ids));
			qFilterList.add(new QFilter(STATUS, "=", "1"));
			break;
		// The standard entity F7 is replaced by the multi-member dialog, so this selection is
		// cancelled.
		case ENTITY:
			openMultiF7(ENTITYACTION, ENTITY);
			beforeF7SelectEvent.setCancel(true);
			break;
		default:
			break;
		}
		// Applies the collected filters; the model filter is always present for cases that reach
		// this line.
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initCodeRuleData();
		this.getView().setVisible(false, new String[] { CON_FILE_ADDRESS, MODEL });
		this.getView().setEnable(true, new String[] { CON_FILE_ADDRESS });
		this.getView().setVisible(false, new String[] { ENTITYACTION });
		this.getView().setVisible(false, new String[] { MULTITEMPLATE });
		this.getView().setVisible(false, new String[] { "runrobot" });
	}

	/**
	 * Fills the number from the bcm_isrpascheme code rule and caches the flags checkNotEmpty uses
	 * to decide whether a failed save must recycle the number.
	 */
	private void initCodeRuleData() {
		CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_isrpascheme");

		if (null == codeRuleInfo) {
			// Without a code rule the number is left blank and isUseCodeRule is cached as false.
			this.getPageCache().put("isUseCodeRule", String.valueOf(false));
			return;
		}

		Boolean isAddView = codeRuleInfo.getIsAddView();
		Boolean isModifiable = codeRuleInfo.getIsModifiable();

		String showNumber = CodeRuleUtil.readCodeRuleNumber("bcm_isrpascheme", null);

		// 校验编码是否重复
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (StringUtils.isNotEmpty(modelId)) {
			// When a model id was passed in, keeps asking the code rule for a new number until
			// none exists for that model; adjustNumberIsExist throws if a number comes back empty.
			while (adjustNumberIsExist(LongUtil.toLong(modelId), showNumber)) {
				// 编码重复重新生成
				showNumber = CodeRuleUtil.getCodeRuleNumber("bcm_isrpascheme", null);
			}
		}

		this.getModel().setValue("number", showNumber);
		this.getPageCache().put("isUseCodeRule", String.valueOf(true));
		// SHOW_NUMBER is compared with the number at save time; a match means the saved number is
		// the generated one.
		this.getPageCache().put(SHOW_NUMBER, showNumber);
		this.getPageCache().put(IS_ADD_VIEW, String.valueOf(isAddView));
		this.getPageCache().put(IS_MODIFIABLE, String.valueOf(isModifiable));
	}

	/**
	 * Adds an area "entityflex" holding one required text element with key ENTITYACTION bound to
	 * bcm_entitymembertree, reusing the stored page when there is one.
	 */
	private void getEntityF7() {
		Page page = getPage(this.getView());
		page = page == null ? new Page() : page;
		Area area = new Area("entityflex");
		area.setShowLabel(true);
		TextEditElement f7 = new TextEditElement(
				ResManager.loadKDString("组织", "IsRpaSchemePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]),
				ENTITYACTION, "bcm_entitymembertree");
		area.addElement(f7);
		f7.setWidth(new LocaleString("500px"));
		f7.setFieldTextAlign("left");
		f7.setLabelDirection("v");
		f7.setMustInput(true);
		page.addArea(area);
		page.updatePage(this.getView());
		// Storing the page is what lets onGetControl resolve the element later.
		setPage(this.getView(), page);

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getEntityF7();
		String addNew = (String) this.getView().getFormShowParameter().getCustomParam("addNew");
		// 新增时不加载已有方案数据
		if (StringUtils.isEmpty(addNew) || !"add_new".equals(addNew)) {

			String status = this.getModel().getValue(STATUS) != null
					? this.getModel().getValue(STATUS).toString()
					: "";
			// A status of "1" means the scheme is in force, so its three editing panels are
			// locked.
			if ("1".equals(status)) {
				this.getView().setEnable(false, "basicinfor");
				this.getView().setEnable(false, "executeparam");
				this.getView().setEnable(false, "rpainfo");
			}
			Long id = (Long) (this.getModel()).getValue("id");
			DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
			if (rpaScheme == null) {
				this.getView().showTipNotification(ResManager.loadKDString("所选方案内容为空。", "IsRpaSchemePlugin_13",
						FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				StringBuilder sb = new StringBuilder();
				DynamicObjectCollection entirys = (DynamicObjectCollection) rpaScheme.get(ENTRYENTITY);
				List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
				// Each organization row becomes a map of id, scope, number and name; the display
				// text takes only rows with both an id and a scope.
				for (DynamicObject entity : entirys) {
					Map<String, String> map = new HashMap<>();
					String entityStr = entity.getString("entity.id");
					String nameStr = entity.getString("entity.name");
					String scopeStr = entity.getString(ENTITYSCOPE);
					String numberStr = entity.getString("entity.number");
					map.put("id", entityStr);
					map.put(SCOPE, scopeStr);
					map.put("number", numberStr);
					map.put("name", nameStr);
					list.add(map);

					if (StringUtils.isEmpty(entityStr) || StringUtils.isEmpty(scopeStr)) {
						continue;
					}
					// The scope must be a numeric string, since Integer.parseInt throws otherwise.
					int scope = Integer.parseInt(scopeStr);
					buildPageViewShowName(sb, nameStr, scope);
				}
				// Each display name ends with a comma, so the last one is cut off; e.g. rows A
				// (scope 10) and B give "A,B…range," and then "A,B…range".
				if (StringUtils.isEmpty(sb.toString())) {
					this.setValue(ENTITYACTION, sb.toString());
				} else {
					this.setValue(ENTITYACTION, sb.substring(0, sb.length() - 1));
					// The list is cached only when some name was built; actionSave refuses to save
					// without this cache.
					this.getPageCache().put(ENTITYACTION, SerializationUtils.toJsonString(list));
				}
				Long schemeid = ((DynamicObject) (this.getModel()).getValue(SCHEME)).getLong("id");
				setIniLabel(schemeid);
				// The robot field is shown only when unattendedtype is "1".
				this.getView().setVisible("1".equals(rpaScheme.getString(UNATTENDEDTYPE)), new String[] { RUNROBOT });
			}
		}
		// loadComboItem must run first because getRpaRobotItem reads the processCatch map it
		// writes.
		loadComboItem();
		getRpaRobotItem();
		String agentid = this.getModel().getValue("agentid") != null ? this.getModel()
				.getValue("agentId").toString() : "";
		String proccode = this.getModel().getValue("proccode") != null ? this.getModel()
				.getValue("proccode").toString()
				: "";

		this.setValue(RPAPROCESS, proccode);
		this.setValue(RUNROBOT, agentid);
		// A model id passed by the caller overrides the model value on the form.
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		Long modelid = null;
		if (StringUtils.isNotEmpty(modelId)) {
			modelid = LongUtil.toLong(modelId);
			this.setValue(MODEL, modelid);
		}
		// Clears the dirty flag after the programmatic setValue calls, so closing without edits
		// does not ask to confirm.
		getModel().setDataChanged(false);
		getModel().updateCache();
		this.getView().setVisible(false, new String[] { ENTITYACTION });
		this.getView().setVisible(false, new String[] { MULTITEMPLATE });
		// Refreshes both naming-rule labels, initializing the cached rule models on first use.
		setFileNameClickLabel(TYPE_FILE, TYPE_SHEET);
	}

	/**
	 * Fills the process combo from the RPA service getProcessList for the current user and caches
	 * code → "code name id" in processCatch.
	 */
	private void loadComboItem() {
		ComboEdit processComboEdit = this.getControl(RPAPROCESS);
		Map<String, String> processCatch = new HashMap<>(16);
		try {
			List<Map<String, Object>> processList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"rpac", "rpacp", "RpaService", "getProcessList",
					new Object[] { RequestContext.get().getUserId(), null });
			if (CollectionUtils.isNotEmpty(processList)) {
				List<ComboItem> processComboItems = new ArrayList<>(processList.size());
				for (Map<String, Object> processMap : processList) {
					ComboItem processComboItem = new ComboItem();
					// Example: code P1, name N, id 9 gives caption "P1 N" and cache value "P1 N
					// 9"; later readers split that value on spaces.
					String processValue = processMap.get("procCode") + " " + processMap.get("procName");
					processComboItem.setCaption(new LocaleString(processValue));
					processComboItem.setValue((String) processMap.get("procCode"));
					processComboItems.add(processComboItem);
					// Items are set on each pass with the growing list, so after the loop the
					// combo holds every process.
					processComboEdit.setComboItems(processComboItems);
					processCatch.put((String) processMap.get("procCode"),
							processValue + " " + processMap.get("id"));
				}
			}
			// The map is cached even when the service returns no processes, so readers get an
			// empty map rather than null.
			getPageCache().put("processCatch", SerializationUtils.toJsonString(processCatch));
		} catch (Exception e) {
			ComboItem processComboItem = new ComboItem();
			processComboItem.setCaption(new LocaleString("GZW1 GZW1"));
			processComboItem.setValue("GZW1");
			List<ComboItem> processComboItems = new ArrayList<>(1);
			processComboItems.add(processComboItem);
			processComboEdit.setComboItems(processComboItems);
			processCatch.put("GZW1", "GZW1 GZW1 id1111");
			getPageCache().put("processCatch", SerializationUtils.toJsonString(processCatch));
			log.error("RPA loadComboItem error", e);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getModel().setDataChanged(false);
		this.getModel().updateCache();
		this.getView().setVisible(false, new String[] { MODEL });
		// 集成方案来源为JQ时，显示文件地址及INI相关控件
		String scheme = this.getModel().getValue(SCHEME) == null ? ""
				: ((DynamicObject) this.getModel().getValue(SCHEME)).getString("issrc.number");
		setJQControlShow("JQ".equals(scheme));
		this.getView().setEnable(true, new String[] { CON_FILE_ADDRESS });

		this.getPageCache().put("bcm_isrpascheme", "true");
	}

	/**
	 * Returns true when a scheme with this model and number already exists; an empty number throws
	 * instead.
	 */
	private boolean adjustNumberIsExist(Long modelId, String number) {
		if (StringUtils.isEmpty(number)) {
			throw new KDBizException(ResManager.loadKDString("编码为空，不能进行编码效验。", "IsRpaSchemePlugin_14", FI_BCM_FORMPLUGIN,
					new Object[0]));
		}
		QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
		qfBuilder.and(NUMBER, "=", number);

		return QueryServiceHelper.exists("bcm_isrpascheme", qfBuilder.toArray());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_save".equalsIgnoreCase(key)) {
			if (actionSave()) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "IsRpaSchemePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		} else if ("btn_close".equalsIgnoreCase(key)) {

			closeRpascheme();
		}
	}

	/**
	 * Default currency when none is chosen: the DC member of the current model, or EC when there
	 * is no DC; returns its id as a string.
	 */
	private String setCurrency() {
		QFBuilder qfBuilder = new QFBuilder(MODEL, "=", getModelId());
		qfBuilder.add(NUMBER, "=", "DC");
		DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name",
				qfBuilder.toArray());
		if (cyDy == null) {
			qfBuilder = new QFBuilder(MODEL, "=", getModelId());
			qfBuilder.add(NUMBER, "=", "EC");
			cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name",
					qfBuilder.toArray());
		}
		return String.valueOf(cyDy.getLong("id"));
	}

	/**
	 * Validates the form and writes the scheme, its entries and its file rules in one transaction;
	 * returns false after showing a tip when validation fails.
	 */
	private Boolean actionSave() {

		// The try-with-resources closes the transaction; on any exception the catch below marks
		// rollback and rethrows.
		try (TXHandle tx = TX.required()) {
			String name = getModel().getValue("name").toString();
			Long strId = ((Long) this.getModel().getValue("id"));
			try {
				// The organization JSON list cached by beforeBindData or closedCallBack; without
				// it the save stops with a tip.
				String cacheScope = this.getPageCache().get(ENTITYACTION);
				if (StringUtils.isNotEmpty(cacheScope)) {
					String modelid = UserSelectUtil.getF7SelectId(this.getView(), "model");
					String number = this.getModel().getValue("number").toString();
					String schemeStr = UserSelectUtil.getF7SelectId(this.getView(), "scheme");
					String description = this.getModel().getValue("description").toString();
					String scenarioStr = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
					String currencyStr = UserSelectUtil.getF7SelectId(this.getView(), "currency");
					if (currencyStr == null) {
						currencyStr = setCurrency();
					}
					Object reportdataObj = getModel().getValue("reportdata");
					// Also caches IS_AUTO_CREATE_NUMBER, which the catch block reads.
					if(!checkNotEmpty(number, name, scenarioStr, currencyStr, schemeStr,
							reportdataObj)) {
						return false;
					}
					Long scheme = LongUtil.toLong(schemeStr);
					Long scenario = LongUtil.toLong(scenarioStr);
					Long currency = LongUtil.toLong(currencyStr);
					String taskId = this.getModel().getValue("taskid") != null
							? this.getModel().getValue("taskid").toString()
							: "";
					String excstatus = "0";
					Long userId = LongUtil.toLong(RequestContext.get().getUserId());

					DynamicObject rpaScheme;
					// An id of null or 0 means a new record: the number must be unused in the
					// model, and creator, execution status "0", status 0 and create date are set.
					if (strId == null || strId == 0) {
						// 校验编码是否重复
						if (StringUtils.isNotEmpty(modelid) && adjustNumberIsExist(LongUtil.toLong(modelid), number)) {
							this.getView().showTipNotification(
									ResManager.loadKDString("编码已存在。", "IsRpaSchemePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
							return false;
						}
						rpaScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isrpascheme");
						rpaScheme.set("creator", userId);
						rpaScheme.set("excstatus", excstatus);
						rpaScheme.set(STATUS, 0);
						rpaScheme.set("createdate", TimeServiceHelper.now());
					} else {
						// An existing record is reloaded and cannot be saved once its status is
						// true.
						rpaScheme = BusinessDataServiceHelper.loadSingle(strId, "bcm_isrpascheme");
						if (rpaScheme != null && rpaScheme.getBoolean(STATUS)) {
							this.getView().showTipNotification(
									ResManager.loadKDString("方案已生效不能修改。", "IsRpaSchemePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));
							return false;
						}
					}

					if (rpaScheme == null) {
						return false;
					}
					String rpaprocess = (String) (this.getModel()).getValue(RPAPROCESS);
					// Looks up the chosen process in processCatch; the "code name id" value must
					// split into at least three parts before code, name and an empty version are
					// stored.
					Map<String, String> progressMap = JSON
							.parseObject(getPageCache().get("processCatch"), Map.class);
					if (progressMap != null) {
						String progressValue = progressMap.get(rpaprocess);
						if (StringUtils.isNotEmpty(progressValue)) {
							String[] rpaprocessList = progressValue.split(" ");
							if (rpaprocessList.length >= 3) {
								String proccode = rpaprocessList[0];
								String procname = rpaprocessList[1];
								String procver = "";
								if (rpaScheme != null) {
									rpaScheme.set(RPAPROCESS, rpaprocess);
									rpaScheme.set("procver", procver);
									rpaScheme.set("proccode", proccode);
									rpaScheme.set("procname", procname);
								}

							}
						}
					}

					String runrobot = (String) (this.getModel()).getValue(RUNROBOT);
					Object value = this.getModel().getValue(UNATTENDEDTYPE);
					// For assigned robots the multi-select value is trimmed of edge commas and
					// each id is looked up in robotCatch; e.g. ",7,8," becomes "7,8", and values
					// "R7 7" and "R8 8" give agentName "R7,R8".
					if (APPOINT.equals(value)) {
						Map<String, String> robotMap = JSON

								.parseObject(getPageCache().get("robotCatch"), Map.class);
						StringBuilder agentName = new StringBuilder();
						if (StringUtils.isNotEmpty(runrobot) && robotMap != null) {
							runrobot = IsRpaSchemeUtil.trimFirstAndLastChar(runrobot, ",");
							String[] robots = runrobot.split(",");
							for (String robot : robots) {
								String robotValue = robotMap.get(robot);
								if (StringUtils.isNotEmpty(robotValue)) {
									String[] rpaRunrobotList = robotValue.split(" ");

									// Only robot values that split into exactly two parts
									// contribute a name.
									if (rpaRunrobotList.length == 2) {
										agentName.append(rpaRunrobotList[0]).append(",");
									}
								}
							}
						}

						if (rpaScheme != null) {
							rpaScheme.set(RUNROBOT, runrobot);
							rpaScheme.set("agentid", runrobot);
							rpaScheme.set("agentName",
									agentName.length() > 0 ? agentName.substring(0, agentName.length() - 1) : "");
						}
					} else {
						// Any other unattended type clears robot, agent id and agent name.
						if (rpaScheme != null) {
							rpaScheme.set(RUNROBOT, "");
							rpaScheme.set("agentid", "");
							rpaScheme.set("agentName", "");
						}
					}

					if (rpaScheme == null) {
						return false;
					}
					rpaScheme.set(UNATTENDEDTYPE, value);
					rpaScheme.set(MODEL, modelid);
					rpaScheme.set(NUMBER, number);
					rpaScheme.set("name", name);
					rpaScheme.set(SCHEME, scheme);
					String fileaddress = this.getModel().getValue(CON_FILE_ADDRESS).toString();
					rpaScheme.set(CON_FILE_ADDRESS, fileaddress);
					rpaScheme.set("description", description);
					rpaScheme.set("scenario", scenario);
					rpaScheme.set("currency", currency);
					rpaScheme.set("taskId", taskId);
					rpaScheme.set("modifier", userId);
					rpaScheme.set("modifiydate", TimeServiceHelper.now());
					DynamicObjectCollection entrys = new DynamicObjectCollection();
					DynamicObject entity = null;
					List<Map<String, String>> list = JSON.parseObject(cacheScope, List.class);
					// Both entry collections are copied from the form model, so the grids as shown
					// are what gets saved.
					rpaScheme.set(REPORTENTRY, this.getModel().getEntryEntity(REPORTENTRY));
					rpaScheme.set(ENTRYENTITY, this.getModel().getEntryEntity(ENTRYENTITY));
					String entityFlowStatus = (this.getModel().getValue("entityflowstatus")).toString();
					// Multi-select values carry edge commas, which are trimmed before storing.
					entityFlowStatus = IsRpaSchemeUtil.trimFirstAndLastChar(entityFlowStatus, ",");
					rpaScheme.set("entityflowstatus", entityFlowStatus);
					String reportStatus = (this.getModel().getValue("reportstatus")).toString();
					reportStatus = IsRpaSchemeUtil.trimFirstAndLastChar(reportStatus, ",");
					rpaScheme.set("reportstatus", reportStatus);
					rpaScheme.set(FILE_TYPE, (this.getModel().getValue(FILE_TYPE)).toString());
					rpaScheme.set(CON_CREATE_INI_FILE, this.getModel().getValue(CON_CREATE_INI_FILE));
					rpaScheme.set(CON_MERGE_INI_FILE, this.getModel().getValue(CON_MERGE_INI_FILE));
					SaveServiceHelper.save(new DynamicObject[] { rpaScheme });
					// The generated id is written back to the form so a second save takes the
					// update path.
					if (strId == null || strId == 0) {
						getModel().setValue("id", rpaScheme.getPkValue());
					}

					// 保存文件规则信息
					saveRpaFileModel(LongUtil.toLong(rpaScheme.getPkValue()));

					writeLog(getOperationSave(strId), String.format(
							ResManager.loadKDString("%1$s:%2$s成功。", "IsRpaSchemePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]),
							name, getOperationSave(strId)));

					// Removing the flag keeps a later failure from recycling a number that is now
					// in use.
					removeCache(IS_AUTO_CREATE_NUMBER);
					this.getModel().setDataChanged(false);
					this.getModel().updateCache();

				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "IsRpaSchemePlugin_5",
							FI_BCM_FORMPLUGIN, new Object[0]));
					return false;
				}
				return Boolean.TRUE;
			} catch (Exception e) {
				// Gives the number back to the code rule only when it was the generated one, as
				// cached by checkNotEmpty.
				if (null != getPageCache().get(IS_AUTO_CREATE_NUMBER)
						&& BooleanUtils.toBoolean(getPageCache().get(IS_AUTO_CREATE_NUMBER))) {
					// 如果保存失败，释放已占用的单据编码
					CodeRuleUtil.recycleCodeRuleNumber("bcm_isrpascheme",
							getModel().getValue(NUMBER).toString());
				}
				tx.markRollback();
				writeLog(getOperationSave(strId), String.format(
						ResManager.loadKDString("%1$s:%2$s失败。", "IsRpaSchemePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]),
						name, getOperationSave(strId)));
				// The failure is logged first, then rethrown with the full exception text.
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
	}

	/**
	 * The log label is "modify" for an existing id and "save" for a new one.
	 */
	private String getOperationSave(Long strId) {
		return strId != null && strId != 0
				? ResManager.loadKDString("修改", "IsRpaSchemePlugin_17", FI_BCM_FORMPLUGIN, new Object[0])
				: ResManager.loadKDString("保存", "IsRpaSchemePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	/**
	 * Checks required fields in a fixed order and stops at the first gap with a matching tip; on
	 * success it caches whether the number is the generated code-rule number.
	 */
	private Boolean checkNotEmpty(String number, String name, String scenarioStr, String currencyStr, String schemeStr,
			Object reportdata) {
		if (StringUtils.isEmpty(number)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写编码。", "IsRpaSchemePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(name)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写名称。", "IsRpaSchemePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(scenarioStr)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择情景。", "IsRpaSchemePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(schemeStr)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择组织。", "IsRpaSchemePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (CollectionUtils.isEmpty(getModel().getEntryEntity(REPORTENTRY))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择报表。", "IsRpaSchemePlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		IDataModel model = getModel();
		Object entityflowstatus = model.getValue("entityflowstatus");
		if (entityflowstatus == null || StringUtils.isEmpty(entityflowstatus.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选组织流程状态。", "IsRpaSchemePlugin_25",
					FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		Object reportstatus = model.getValue("reportstatus");
        if (reportstatus == null || StringUtils.isEmpty(reportstatus.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选报表编制状态。", "IsRpaSchemePlugin_26",
					FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
        }
        if (getModel().getValue(FILE_TYPE) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择文件类型。", "IsRpaSchemePlugin_12",
					FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        // 如果是JQ模式，文件保存地址不能为空
		QFilter qf = new QFilter("id", "=", LongUtil.toLong(schemeStr));// 条件
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", qf.toArray());
		String source = dynamicObject == null ? null : dynamicObject.getString("issrc.number");
		if (dynamicObject != null && "JQ".equals(source)) {
			Object fileAddress = model.getValue(CON_FILE_ADDRESS);
			if (fileAddress == null || StringUtils.isEmpty(fileAddress.toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("文件保存地址不能为空。", "IsRpaSchemePlugin_27",
						FI_BCM_FORMPLUGIN, new Object[0]));
				return false;
			}
		}
		// True only when a code rule is in use and the number still equals SHOW_NUMBER.
		Boolean isAutoCreateNumber = null != getPageCache().get("isUseCodeRule")
				&& Boolean.parseBoolean(getPageCache().get("isUseCodeRule"))
				&& getPageCache().get(SHOW_NUMBER).equals(number);

		getPageCache().put(IS_AUTO_CREATE_NUMBER, isAutoCreateNumber.toString());
		return Boolean.TRUE;
	}

	/**
	 * Opens the multi-member dialog for the given key in modal mode, passing the key as sign and
	 * the current model id.
	 */
	private void openMultiF7(String key, String dim) {
		FormShowParameter para = new FormShowParameter();
		Map<String, Object> params = new HashMap(); // 传递多选参数
		// A null or empty field value clears both the field and its cached list before the dialog
		// opens.
		if (this.getModel().getValue(key) == null) {
			this.setValue(key, null);
			this.getPageCache().remove(key);
		} else if (StringUtils.isEmpty(this.getModel().getValue(key).toString())) {
			this.setValue(key, null);
			this.getPageCache().remove(key);
		}

		params.put("dimension", "1");
		params.put("sign", key);
		params.put("isUpDownBtn", true);
		params.put("KEY_MODEL_ID", String.valueOf(getModelId()));
		para.setCustomParams(params);
		// A dim of InternalCompany uses the IC dialog form; every other dim uses the base form.
		if ("InternalCompany".equalsIgnoreCase(dim)) {
			para.setFormId("bcm_mulmemberf7_tem_ic");// 显示表单
		} else {
			para.setFormId("bcm_mulmemberf7base_tem");// 显示表单
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCaption(ResManager.loadKDString("组织-成员选择", "IsRpaSchemePlugin_20", FI_BCM_FORMPLUGIN,
				new Object[0]));

		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		para.setCloseCallBack(closeCallBack);
		// Writes the current organization rows (number, scope, name, id, 1-based seq) under the
		// same key that is passed as sign.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
		List<Map<String, String>> cache = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(entryentity)) {
			int size = entryentity.size();
			for (int i = 0; i < size; i++) {
				DynamicObject entity = entryentity.get(i);
				if (entity == null) {
					continue;
				}
				Map<String, String> map = new HashMap<>();
				map.put("number", entity.getString("entity.number"));
				map.put(SCOPE, entity.getString(ENTITYSCOPE));
				map.put("name", entity.getString("entity.name"));
				map.put("id", entity.getString("entity.id"));
				map.put("seq", String.valueOf(i + 1));
				cache.add(map);
			}
		}
		getPageCache().put(key, SerializationUtils.toJsonString(cache));
		this.getView().showForm(para);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (actionId != null && ENTITYACTION.equals(actionId)) {
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			if (doc != null) {
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList(10);
				// Returned rows are read by column position: 1 seq, 2 number, 3 name, 4 id, 5
				// scope.
				for (DynamicObject dot : doc) {
					Map<String, String> map = new HashMap<>();
					map.put("id", dot.get(4).toString());
					map.put(SCOPE, dot.get(5).toString());
					map.put("number", dot.get(2).toString());
					map.put("name", dot.get(3).toString());
					map.put("seq", dot.get(1).toString());
					buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
					list.add(map);
				}
				// An empty result clears the field and removes the cache, which makes a later save
				// stop at the organization check.
				if (StringUtils.isEmpty(sb.toString())) {
					this.setValue(actionId, sb.toString());
					this.getPageCache().remove(actionId);
				} else {
					this.setValue(actionId, sb.substring(0, sb.length() - 1));
					this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
				}
				// The entity entry is then rebuilt from the same rows.
				setDataEntry(doc,ENTRYENTITY);
			}
		} else if (INI_CLICK.equals(actionId)) {
			List<String> returnData = (List<String>) closedCallBackEvent.getReturnData();
			Long schemeid = ((DynamicObject) (this.getModel()).getValue(SCHEME)).getLong("id");
	 
			// The rules are persisted for the scheme first; the label changes only when data was
			// returned.
			IntegrationUtil.saveIniRule(returnData,schemeid);
			if(returnData != null ) {
				String ruleNumbers =	returnData.stream().map(r->RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(JOIN_STR));
				Label iniclickLabel = (Label) this.getView().getControl(INI_CLICK);
				// Shows the rule names joined with "&", or the default caption when the joined
				// text is empty.
				iniclickLabel.setText(StringUtils.isEmpty(ruleNumbers)?ResManager.loadKDString("久其组织编码规则",
						"ISDimMemberAndComSettingPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]):ruleNumbers);
			}
		}else if (TYPE_FILE.equals(actionId) || TYPE_SHEET.equals(actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if(returnData == null ) {
				return;
			}
			// Updates the cached model of the matching type with the returned joiner, rule codes
			// and text, then refreshes that label.
			RpaFileModel rpaFileModel = getRpaFileModel(actionId);
			rpaFileModel.setJoinsymbol((String)returnData.get("joiner"));
			rpaFileModel.setCodeList((List<String>) returnData.get("ruleNumbers"));
			rpaFileModel.setTextvalue((String)returnData.get("txt"));
			setRpaFileModel(rpaFileModel);
			setFileNameClickLabel(actionId);
		}
	}

	/**
	 * Replaces every row of the entry with one row per returned member and reselects rows
	 * afterwards.
	 */
	private void setDataEntry(DynamicObjectCollection returnData, String dataType) {
		if (returnData == null) {
			return;
		}
		IDataModel model = this.getModel();
		EntryGrid entryGrid = (EntryGrid) getControl(dataType);
		// The selection is read before deleting, because deleteEntryData empties the grid.
		int[] selectRows = entryGrid.getSelectRows();
		Set<Integer> listRows = new HashSet<>(returnData.size());
		// 把原来的组织先删掉，以插入法的形式添加新选择的组织成员
		model.deleteEntryData(dataType);

		for (DynamicObject row : returnData) {
			int newEntryRow = model.createNewEntryRow(dataType);
			if (ENTRYENTITY.equals(dataType)) {
				// For the entity entry, mid1 gives the member and filltypevalue1 its scope; other
				// entries only take mid1 into basedatafield.
				model.setValue(ENTITY, row.get("mid1"), newEntryRow);
				model.setValue(ENTITYSCOPE, row.get("filltypevalue1"), newEntryRow);
			} else {
				model.setValue("basedatafield", row.get("mid1"), newEntryRow);
			}

			listRows.add(newEntryRow);
		}
		setDefaultSelectRows(entryGrid, listRows, selectRows);

	}

	/**
	 * Selects the union of the new row indices and the earlier selection; e.g. old [0] and new 0,1
	 * give {0,1}, and focus goes to the first index the set yields.
	 */
	private void setDefaultSelectRows(EntryGrid entryGrid, Set<Integer> listRows, int[] selectRows) {

		for (int selectRow : selectRows) {
			listRows.add(selectRow);
		}
		if (listRows.size() == 0) {
			return;
		}
		int[] rows = new int[listRows.size()];
		int index = 0;
		for (Integer row : listRows) {
			rows[index++] = row;
		}
		entryGrid.selectRows(rows, rows[0]);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// 新增行时，弹出组织或报表选择框
		if (args.getSource() instanceof NewEntry) {
			args.setCancel(true);
			if ("newentity".equals(operateKey)) {
				openMultiF7(ENTITYACTION, ENTITY);
				args.setCancel(true);
			} else if ("newreport".equals(operateKey)) {
				BasedataEdit multitemplate = (BasedataEdit) this.getView().getControl(MULTITEMPLATE);
				// The click runs beforeF7Select and then the after-select listener, which rebuild
				// the report entry.
				multitemplate.click();
				args.setCancel(true);
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Appends the name alone for range VALUE_10, otherwise the name, a joining word and the range
	 * name; every call ends with a comma, which callers cut off.
	 */
	private void buildPageViewShowName(StringBuilder sb, String name, int val) {

		if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {

			sb.append(name).append(',');
		} else {
			sb.append(name)
					.append(ResManager.loadKDString("的", "IsRpaSchemePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]))
					.append(RangeEnum.getRangeByVal(val).getName()).append(",");
		}

	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getBizEntityNumber());
		logService.addLog(logInfo);
	}

	/**
	 * Asks for confirmation when there are unsaved changes; the answer arrives in confirmCallBack
	 * under close_rpascheme.
	 */
	private void closeRpascheme() {
		if (this.getModel().getDataChanged()) {
			this.getView().showConfirm(ResManager.loadKDString("数据发生了变化未保存，是否确认退出？", "IsRpaSchemePlugin_22",
					FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_rpascheme", this));
		} else {
			this.getView().close();
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		if (key != null && "close_rpascheme".equals(key) && MessageBoxResult.Yes.equals(e.getResult())) {
			getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Scheme change: a JQ source adds an address tip and refreshes the INI label, EXCEL hides
		// the tip, and any other source leaves the tip unchanged.
		if (SCHEME.equals(key)) {
			boolean isJQ = false;
			String fileaddress = null;
			String schemeStr = UserSelectUtil.getF7SelectId(this.getView(), SCHEME);
			if (StringUtils.isNotEmpty(schemeStr)) {
				QFilter qf = new QFilter("id", "=", LongUtil.toLong(schemeStr));// 条件
				DynamicObject dynamicObject =QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", qf.toArray());
				String source = dynamicObject.getString("issrc.number");
				TextEdit edit = (TextEdit) this.getView().getControl(CON_FILE_ADDRESS);
				if (StringUtils.isNotEmpty(source) && source.equals("JQ")) {
					Tips tips = new Tips();
					StringBuilder content = new StringBuilder();
					int index = 0;
					content.append(ResManager.loadKDString("用于生成INI参数文件，导入久其的数据文件需要放入该目录下。", "IsRpaSchemePlugin_23",
							FI_BCM_FORMPLUGIN, new Object[0]));
					List<Map<String, Object>> linkData = Tips.createLinkData(new TipsLink(index,
							new LocaleString(
									ResManager.loadKDString("下一步", "IsRpaSchemePlugin_24", FI_BCM_FORMPLUGIN, new Object[0])),
							"next"));
					tips.setType("text");
					tips.setTitle(new LocaleString(""));
					tips.setContent(new LocaleString(content.toString()));
					tips.setLink(false);
					tips.setLinkData(linkData);

					edit.addTips(tips);
					isJQ = true;
					fileaddress = FILEADDRESS;
					setIniLabel(LongUtil.toLong(schemeStr));
				} else if (StringUtils.isNotEmpty(source) && source.equals("EXCEL")) {
					edit.hideTips();
				}
			}

			// Shows JQ controls only for JQ; the address is set to FILEADDRESS for JQ and null
			// otherwise.
			setJQControlShow(isJQ);
			this.getModel().setValue(CON_FILE_ADDRESS, fileaddress);

			// Setting createinifile runs the createinifile branch below, which shows or clears the
			// merge option.
			this.getModel().setValue(CON_CREATE_INI_FILE, isJQ);
		} else if (RPAPROCESS.equals(key)) {
			// A new process needs its own robot list.
			getRpaRobotItem();
		} else if (UNATTENDEDTYPE.equals(key)) {
			// Shows robots only for unattended type "1"; any other value also empties the robot
			// selection.
			String newValue = e.getChangeSet()[0].getNewValue().toString();
			boolean isAppoint = "1".equalsIgnoreCase(newValue);
			this.getView().setVisible(isAppoint, new String[] { RUNROBOT });
			if(!isAppoint) {
				this.getModel().setValue(RUNROBOT, null);
			}
		} else if ("reportdata".equals(key)) {
			// Looks up the chosen report data scheme by number and copies its currency and
			// scenario members when it defines them.
			String reportDataType = (String) e.getChangeSet()[0].getNewValue();
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			if(dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
				getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if(dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
				getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}
		} else if (CON_CREATE_INI_FILE.equals(key)) {
			// Turning INI creation off also turns merge off and hides it.
			Boolean createIniFileStatus = (Boolean) this.getModel().getValue(CON_CREATE_INI_FILE);
			if (!createIniFileStatus) {
				this.getModel().setValue(CON_MERGE_INI_FILE, Boolean.FALSE);
				this.getView().setVisible(Boolean.FALSE,new String[]{CON_MERGE_INI_FILE});
			}else {
				this.getView().setVisible(Boolean.TRUE,new String[]{CON_MERGE_INI_FILE});
			}
		}
	}

	/**
	 * Loads robots for the selected process from getRobotList and caches id → "agentName id" in
	 * robotCatch, which actionSave reads.
	 */
	private void getRpaRobotItem() {
		@SuppressWarnings("unchecked")
		Map<String, String> processMap = JSON.parseObject(getPageCache().get("processCatch"), Map.class);
		MulComboEdit robotComboEdit = this.getControl(RUNROBOT);
		Map<String, String> robotCatch = new HashMap<>(16);
		try {
			// Without a processCatch map nothing is loaded.
			if (processMap == null) {
				return;
			}
			String processValue = (String) (this.getModel()).getValue(RPAPROCESS);
			if (processValue != null) {
				String process = processMap.get(processValue);
				String[] processList = process.split(" ");
				// The cached "code name id" value must split into exactly three parts; the third
				// is the process id passed to the service.
				if (processList.length == 3) {
					String processId = processList[2];
					List<Map<String, Object>> robotList = (List<Map<String, Object>>) DispatchServiceHelper
							.invokeBizService("rpac", "rpacp", "RpaService", "getRobotList", new Object[] { processId });
					if (CollectionUtils.isNotEmpty(robotList)) {
						List<ComboItem> robotComboItems = new ArrayList<>(robotList.size());
						for (Map<String, Object> robotMap : robotList) {
							ComboItem robotComboItem = new ComboItem();
							String robotValue = robotMap.get("agentName") + " " + robotMap.get("id");
							robotComboItem.setCaption(new LocaleString(robotValue));
							robotComboItem.setValue(String.valueOf(robotMap.get("id")));
							robotComboItems.add(robotComboItem);
							robotComboEdit.setComboItems(robotComboItems);
							robotCatch.put(String.valueOf(robotMap.get("id")), robotValue);
						}

					}
					// robotCatch is replaced only on this path, so other early exits keep the
					// earlier map.
					getPageCache().put("robotCatch", SerializationUtils.toJsonString(robotCatch));
				}
			}
		} catch (Exception exception) {
			ComboItem robotComboItem = new ComboItem();
			robotComboItem.setCaption(new LocaleString("abcdefg 110"));
			robotComboItem.setValue("110");
			ComboItem robotComboItem2 = new ComboItem();
			robotComboItem2.setCaption(new LocaleString("xxxxx 111"));
			robotComboItem2.setValue("111");
			List<ComboItem> robotComboItems = new ArrayList<>(1);
			robotComboItems.add(robotComboItem);
			robotComboItems.add(robotComboItem2);
			robotComboEdit.setComboItems(robotComboItems);
			robotCatch.put("110", "abcdefg 110");
			robotCatch.put("111", "xxxxx 111");
			getPageCache().put("robotCatch", SerializationUtils.toJsonString(robotCatch));
			log.error("RPA getRpaRobotItem error", exception);
		}

	}

	/**
	 * Opens the naming-rule dialog with the cached model's joiner, text and serialized rule codes;
	 * the type is the callback id and chooses the caption.
	 */
	private void openRpaFileRule(String key) {
		 RpaFileModel rpaFileModel = getRpaFileModel(key);
		 if (rpaFileModel == null) {
			return;
		}
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_filesheetnamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		fp.setCloseCallBack(new CloseCallBack(this, key));
		Map<String, Object> params = new HashMap<>(16);
		params.put("filestyle", "C");
		params.put("connectstr", rpaFileModel.getJoinsymbol());
		params.put("txt", rpaFileModel.getTextvalue());
		params.put("defaultruleselect", toByteSerialized(rpaFileModel.getCodeList()));
		params.put("issheetclick", Boolean.FALSE);
		params.put("isRpaSchemeType", key);
		String captiong = TYPE_FILE.equals(key)
				? ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12",
				FI_BCM_FORMPLUGIN, new Object[0])
				: ResManager.loadKDString("文件命名规则-文件内sheet工作表名", "ReportMultiExportPlugin_13",
						FI_BCM_FORMPLUGIN, new Object[0]);
		fp.setCaption(captiong);
		fp.setCustomParams(params);
		this.getView().showForm(fp);
	}

	/**
	 * Opens the INI naming dialog for the chosen scheme; without a scheme it throws with a tip.
	 */
	private void openNameRule() {
		
		if(this.getModel().getValue(SCHEME) == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		Long schemeid = ((DynamicObject) (this.getModel()).getValue(SCHEME)).getLong("id");
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_isinienamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, INI_CLICK);
		fp.setCloseCallBack(closeCallBack);
		Map<String, Object> params = new HashMap<>(16);
		List<String> selectList = new LinkedList<String>();
		QFilter pf = new QFilter("scheme", "=", schemeid);
		// Preselects the scheme's saved rule values in ordernum order, or two default codes when
		// none are saved.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[] { pf }, "ordernum asc");
		if (load.length > 0) {
			for (int i = 0; i < load.length; i++) {
				DynamicObject dynamicObject = load[i];
				selectList.add(dynamicObject.getString(VALUE));
			}
		}else {
			// 默认生成ini
			selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
			selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
		}
		
		params.put("defaultruleselect", selectList);
		fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
		fp.setCustomParams(params);
		this.getView().showForm(fp);
	}
	
	/**
	 * Joins the names of the scheme's saved INI rules with "&", e.g. two rules give "NameA&NameB";
	 * a non-positive id or an empty result gives the default caption.
	 */
	private String getIniClickStr(Long schemeid) {
		String defaultStr = ResManager.loadKDString("本企业代码&报表类型码",
				"SingleMemMapSheetHandel_20", FI_BCM_FORMPLUGIN, new Object[0]);
		 
		if (schemeid > 0) {
			QFilter pf = new QFilter("scheme", "=", schemeid);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[] { pf },
					"ordernum asc");
			if (load != null) {
				String joinStr = Arrays.stream(load).map(r -> RpaIniFileEnum.getNameByCode(r.getString(VALUE)))
						.collect(Collectors.joining(JOIN_STR));
				if(StringUtil.isNotEmpty(joinStr)) {
					return joinStr;
				}
			}
		}
		return defaultStr;
	}

	private void setIniLabel(Long schemeid) {
		Label iniclickLabel = (Label) this.getView().getControl(INI_CLICK);
		iniclickLabel.setText(getIniClickStr(schemeid));
	}
	/**
	 * Shows or hides the five controls tied to a JQ source together.
	 */
	private void setJQControlShow(boolean isJQ) {
		this.getView().setVisible(isJQ, new String[] { CON_FILE_ADDRESS, CON_CREATE_INI_FILE,CON_INI_ENTITY_CODERULE,INI_CLICK,CON_MERGE_INI_FILE });
	}
	/**
	 * Builds both naming-rule models and caches them serialized; a saved record loads its type 1
	 * and 2 rows from bcm_isrpaschemerule, a new record gets empty models.
	 */
	private  Map<String, RpaFileModel> initFileRuleData() {
		IDataModel model = getModel();
		Object pkValue = model.getDataEntity().getPkValue();
		Map<String, RpaFileModel> result = new HashMap<>();
		RpaFileModel rpaFileModelFile = null;
		RpaFileModel rpaFileModelsheet = null;
		RpaFileModel rpaFileModel = null;
		if (pkValue != null && LongUtil.toLong(pkValue) > 0) {
			String selectProperties = "rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol,creater,createdate,modifier,modifydate";
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("rpascheme", "=", pkValue).add("type", "in", Sets.newHashSet("1", "2"));
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_isrpaschemerule", selectProperties,
					qfBuilder.toArray());
			rpaFileModelFile = RpaFileModel.getModelByDynamicObject(dys, TYPE_FILE);
			rpaFileModelsheet = RpaFileModel.getModelByDynamicObject(dys, TYPE_SHEET);

		} else {
			rpaFileModelFile = new RpaFileModel(TYPE_FILE);
			rpaFileModelsheet = new RpaFileModel(TYPE_SHEET);
		}
		getPageCache().put(CACHE_KEY_FILENAME_MODEL, toByteSerialized(rpaFileModelFile));
		getPageCache().put(CACHE_KEY_SHEETNAME_MODEL,toByteSerialized(rpaFileModelsheet));
		result.put(CACHE_KEY_FILENAME_MODEL, rpaFileModelFile);
		result.put(CACHE_KEY_SHEETNAME_MODEL, rpaFileModelsheet);
		return result;
	}

	/**
	 * Any type other than TYPE_FILE maps to the sheet cache key.
	 */
	private String getFileRulCacheByType(String type) {
		return TYPE_FILE.equals(type)?CACHE_KEY_FILENAME_MODEL:CACHE_KEY_SHEETNAME_MODEL;
	}

	/**
	 * Reads the cached model, or initializes both caches on first use and returns the requested
	 * one.
	 */
	private RpaFileModel getRpaFileModel(String type) {
		String cacheKey = getFileRulCacheByType(type) ;
		String cache = getPageCache().get(cacheKey);
		if (StringUtil.isNotEmpty(cache)) {
			return (RpaFileModel)deSerializedBytes(cache);
		} else { 
			Map<String, RpaFileModel> resultMap = initFileRuleData();
			return resultMap.get(cacheKey);
		}
	}

	/**
	 * A null model is ignored; otherwise it replaces the cache entry for its type.
	 */
	private void setRpaFileModel(RpaFileModel model) {
		if (model != null) {
				getPageCache().put(getFileRulCacheByType(model.getType()), toByteSerialized(model));
		}
	}

	/**
	 * Sets the file or sheet label text from each requested model; types without a model are
	 * skipped.
	 */
	private void setFileNameClickLabel(String... types) {
		for ( String type:types) {
			RpaFileModel model = getRpaFileModel(type);
			if (model == null) {
				continue;
			}
			String control = "";
			if (TYPE_FILE.equals(type)) {
				control = FILE_NAME_CLICK;
			} else {
				control = SHEET_NAME_CLICK;
			}
			Label nameClickLabel = (Label) this.getView().getControl(control);
			nameClickLabel.setText(RpaFileModel.getShowStr(model));
		}
	}

	/**
	 * Attaches the saved scheme id to each available model and hands the list to
	 * RpaFileModel.save.
	 */
	private void saveRpaFileModel(Long rpaschemeId) {
		 RpaFileModel fileModel = getRpaFileModel(TYPE_FILE);
		 List<RpaFileModel> models=new ArrayList<>();
		 if (fileModel!=null) {
			 fileModel.setRpascheme(rpaschemeId);
			 models.add(fileModel);
		 }
		 RpaFileModel sheetModel = getRpaFileModel(TYPE_SHEET);
		 if (sheetModel!=null) {
			 sheetModel.setRpascheme(rpaschemeId);
			 models.add(sheetModel);
		 }
		 RpaFileModel.save(rpaschemeId,models);
	}
}
