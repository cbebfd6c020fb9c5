/*
 * Drives the form that edits an equity-change mapping case. The form has header fields plus a
 * spreadsheet whose rows map source dimension members to target members, with a computation
 * relation between them. The server-side spreadsheet model lives in the page cache as JSON. It is
 * rebuilt from a 15-character string of 0/1 design flags, one per defaultDim entry, whose set
 * characters choose the dimension columns. Page-cache entries keyed by the model id hold the
 * column count per side and the design string; most handlers parse them, so initUserDefineNumber
 * and either buildSpread or initEditPage must run before any cell event. Saving asks the client
 * for its sheet JSON and finishes in actionSave, which writes the case, replaces its entry rows
 * and stores the permission class.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.invest.changecase.InvChangeCaseService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseProcessEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapSheetUtil;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 股权变动方案映射设置插件
 */
public class InvChangeDataCaseSettingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

	private static final String SPREAD_KEY = "spreadap";
	/**
	 * Design flags in defaultDim order. The three leading '1' characters select Currency, Process
	 * and AuditTrail, so cacheDimSize derives 3 from it. The string has 12 characters, so
	 * setEnableInfoByDesginDim assigns only the first 12 checkboxes from it.
	 */
	public static final String DESIGNDIM_DEFAULT = "111000000000";
	/**
	 * Serves both as the account-scope field key and as the close-callback action id of the
	 * account-scope selector.
	 */
	public static final String ACCOUNTSCOOPE = "accountscoope";
	/**
	 * Page-cache key for the Base64-serialized DimensionScope of the chosen accounts. When the key
	 * is absent there is no account scope.
	 */
	private static final String ACCOUNT_DIMENSION_SCOPE = "accountDimensionScope";
	/**
	 * Restored on demand from the page cache by getSpreadManager and replaced by cacheSpreadModel,
	 * which also writes it back, so the field and the cache stay in step.
	 */
	private SpreadManager spreadManager;
	private static final String COMMEM_SPREAD = "commemspread";
	private static final int MAX_ROW = 2000;
	/**
	 * Cache flag read by isModified. Edits set it; loading, saving and a confirmed close clear it.
	 */
	private static final String IS_MODIFY = "data_modify";
	/**
	 * Per-column cache of the header entity sign, filled by getSignByCol. A column whose header
	 * carries no sign is cached as null.
	 */
	protected Map<Integer, String> colSignIndex;
	/**
	 * Page-cache key for the serialized dimKeys map. buildSpread and setEnableInfoByDesginDim read
	 * it back through dimMapFromCache.
	 */
	private static final String CACHE_DIM = "cache_dim";
	/**
	 * SCENARIOSET names three things: the scenario text field, the close-callback id, and the
	 * page-cache key holding the serialized list of selected scenario items.
	 */
	public static final String SCENARIOSET = "scenarioset";
	public static final String SCENARIOS = "scenarios";

	/**
	 * Maps the field-mapping names dim1..dim6 reported for user-defined dimensions to the checkbox
	 * keys userdefine1..userdefine6.
	 */
	private final Map<String, String> userdefineMap2Nums = new HashMap<>(6);

	/**
	 * The six audit-trail member numbers a target audit-trail cell may hold. getMemberFilter also
	 * requires at least one of them to exist in the model before it offers members.
	 */
	private static final List<String> AUDIT_TRAIL = Arrays.asList("Sca","Scd","Nsca","Nscd","CprP","CprB");


	/**
	 * Lower-case checkbox key to the model's dimension number. An empty value means the model maps
	 * no dimension to that key, and setUserDefineVisible hides the key.
	 */
	private final Map<String, String> dimKeys = new HashMap<>(15);

	/**
	 * This order fixes the meaning of each position in the design string and the left-to-right
	 * order of dimension columns built by buildSpread. It must match the field order in
	 * getDesignDimStr.
	 */
	private final String[] defaultDim = {"Currency", "Process", "AuditTrail", "Account", "ChangeType", "MyCompany",
			"InternalCompany", "MultiGAAP", "DataSort","userdefine1", "userdefine2","userdefine3", "userdefine4", "userdefine5","userdefine6"};

	public InvChangeDataCaseSettingPlugin() {
		userdefineMap2Nums.put("dim1", "userdefine1");
		userdefineMap2Nums.put("dim2", "userdefine2");
		userdefineMap2Nums.put("dim3", "userdefine3");
		userdefineMap2Nums.put("dim4", "userdefine4");
		userdefineMap2Nums.put("dim5", "userdefine5");
		userdefineMap2Nums.put("dim6", "userdefine6");

		// Every defaultDim key starts with an empty number, so a dimension the model never maps
		// stays empty and its checkbox stays hidden.
		for(String dim : defaultDim) {
			dimKeys.put(dim.toLowerCase(Locale.ENGLISH), "");
		}
	}

	/**
	 * Listens to toolbar items and to clicks on the account-scope and scenario fields. The
	 * permission-class picker is filtered to this model.
	 */
	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("toolbarap");
		addClickListeners(ACCOUNTSCOOPE, "scenarioset");
		PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl("permclass"), getModelId());
	}


	public SpreadManager getSpreadManager() {
		// The field is null until first use, so the model is restored from KEY_SPREAD_MODEL. The
		// first time, a new empty manager is created and cached at once, so later calls restore
		// that same model instead of creating another.
		if (spreadManager == null) {
			String serial = getPageCache().get("KEY_SPREAD_MODEL");
			if (StringUtils.isNotEmpty(serial)) {

				this.spreadManager = JsonSerializerUtil.toSpreadManager(serial);
			}
			else {
				spreadManager = new SpreadManager(
						ResManager.loadKDString("股权变动方案映射","InvChangeDataCaseSettingPlugin_0",
								"fi-bcm-formplugin", new Object[0]), null);
				this.getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSeria(spreadManager));
			}
		}
		return spreadManager;
	}

	@Override
	public void click(EventObject e) {
		// Each branch opens a child form whose close callback carries the field key as action id;
		// closedCallBack handles the result.
		String f7Key = ((Control)e.getSource()).getKey();
		if (InvChangeDataCaseSettingPlugin.ACCOUNTSCOOPE.equals(f7Key)) {
			final String number = DimTypesEnum.ACCOUNT.getNumber();
			Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
			FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), modelId, number,
					null);
			DimensionScope dimensionScope = getAccountDimensionScope();
			// When the helper returns no show parameter, nothing is opened.
			if (para != null) {
				para.setCustomParam("sign", number);
				para.setCustomParam("showScopes",
						ObjectSerialUtil.toByteSerialized(new int[]
						{ 10, 90 }));
				// Passes the current selection as a JSON member list under the account dimension
				// number, or an empty JSON array when nothing is cached, so the selector opens
				// preselected.
				para.setCustomParam(number, dimensionScope != null ? SerializationUtils.toJsonString(dimensionScope.getdimMembers()) : "[]");
				CloseCallBack closeCallBack = new CloseCallBack(this, f7Key);
				para.setCloseCallBack(closeCallBack);
				this.getView().showForm(para);
			}
		}
		else if(SCENARIOSET.equals(f7Key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_templatemutiscenceset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("model", getModelId());
			// Passes the serialized selection cached under SCENARIOSET, or null when no selection
			// is cached.
			formShowParameter.setCustomParam("selecteditems", getPageCache().get(SCENARIOSET));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, f7Key));
			this.getView().showForm(formShowParameter);
		}
	}
	/**
	 * Returns null when no account scope is cached. Otherwise it restores the scope that
	 * initEditPage or closedCallBack serialized.
	 */
	private DimensionScope getAccountDimensionScope() {

		String accountScopeCache = this.getPageCache().get(ACCOUNT_DIMENSION_SCOPE);
		if (org.apache.commons.lang3.StringUtils.isEmpty(accountScopeCache)) {
			return null;
		}
		else {
			return (DimensionScope)SerializationUtils.deSerializeFromBase64(accountScopeCache);
		}
	}

	@Override
	public String getSpreadKey() {
		// The spreadsheet control key used by every client invoker in this class.
		return COMMEM_SPREAD;
	}

	@Override
	public SpreadManager getSpreadModel() {
		return getSpreadManager();
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		// Keeps the field and the page cache in step. Later requests restore the model from this
		// JSON, so handlers that change cells call this before they return.
		this.spreadManager = spread;
		this.getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSeria(spread));
	}

	/**
	 * Serializes the whole manager, including cell user objects such as entity signs and attached
	 * members, to the JSON kept in the page cache.
	 */
	public String getSpreadModelSeria(SpreadManager spread){
		return JsonSerializerUtil.toJson(spread);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initUserDefineNumber runs first because it fills the CACHE_DIM entry that
		// setEnableInfoByDesginDim and buildSpread read.
		super.afterCreateNewData(e);
		initUserDefineNumber();
		Long caseId = (Long)this.getFormCustomParam("caseID");
		Long model = (Long)this.getFormCustomParam("model");

		this.getModel().setValue("model", model);

		initProcessCommon();
		// Ensures KEY_SPREAD_MODEL holds a model before the sheet is built or loaded.
		cacheSpreadModel(getSpreadModel());
		// A non-zero caseID loads an existing case. A missing or zero id starts a new case with
		// the default design.
		if (caseId != null && caseId != 0L) {
			initEditPage(caseId);
		}
		else {
			// 获取视图的前端主键赋值到后端
			getModel().setValue("id", this.getFormCustomParam("caseID"));
			getModel().setValue("status", CHKFormulaStatusEnum.disable.getIndex());
			getModel().setValue("model", this.getFormCustomParam("model"));
			// A scenario passed by the caller becomes the only selected item, with scope "10" and
			// isexcept "0", both as display text and as the cached selection list.
			Object scenarioId = this.getFormCustomParam("scenario");
			if(Objects.nonNull(scenarioId)) {
				List<Map<String, Object>> selecteditems = new ArrayList<>(16);
				IDNumberTreeNode scenario = MemberReader.findScenaMemberById(getModelId(), (Long)scenarioId);
				selecteditems.add(MapInitHelper.ofMap("id", scenario.getId(), "scope", "10", "isexcept", "0"));
				getModel().setValue(SCENARIOSET, PaperTemplateSceneSettingHelper.formateDisplay(scenario.getNumber(), scenario.getName(),
						"10", "0"));
				getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
			}

			getModel().setValue("templatecatalog", this.getFormCustomParam("templatecatalog"));
			// buildSpread also writes the dimsize cache entry (through getMemAndComVO) that the
			// code after this branch parses.
			setEnableInfoByDesginDim(DESIGNDIM_DEFAULT);
			buildSpread(getDesignDimStr());

		}
		String status = (String)this.getModel().getValue("status");
		// In the edit branch cacheDimSize wrote this entry; in the new branch buildSpread wrote
		// it.
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		// An enabled case has its whole data area locked, starting at row 2 and spanning
		// 2*dimsize+1 columns: target columns, the computation column and source columns. With
		// dimsize 3 that is 7 columns.
		if (status.equals(CHKFormulaStatusEnum.enable.getIndex())) {
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
			invoker.lockCell(2, 0, 2000, dimsize + dimsize + 1);
		}
		setEnableInfoByStatus(status);
		// Loading assigns many fields itself, so the modified flag is reset last.
		setModified(false);
		// Turns off the workbook option that allows Excel styles to be copied and pasted into the
		// sheet.
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
				MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), Boolean.valueOf(false)));

	}

	/**
	 * Fills the process combo with leaf process members of the model whose number, or parent
	 * number, is among InvCaseProcessEnum's numbers, ordered by level. Each item's value is the
	 * enum index of the member number, and its text is number plus name.
	 */
	private void initProcessCommon() {
		ComboEdit ce = (ComboEdit)this.getControl("processcb");
		List<ComboItem> items = new ArrayList<>(10);
		List<String> ls = InvCaseProcessEnum.getAllNumber().stream().collect(Collectors.toList());
		QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
		qfBuilder.add("number","in", ls);
		qfBuilder.or("parent.number","in", ls);
		qfBuilder.add("isleaf","=", true);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree",
				"id,number,name,isleaf", qfBuilder.toArray(), "level");
		if (!CollectionUtils.isEmpty(doc)) {
			// Defaults to the member numbered EJE when the query returns one, otherwise to the
			// first row. Both processcb and the processbase id are set from it. An empty result
			// leaves the combo and both fields untouched.
			DynamicObject ejeProcess = doc.get(0);
			for (DynamicObject dy : doc) {
				final String number = dy.getString("number");
				final String name = dy.getString("name");
				if(number.equals("EJE")){
					ejeProcess = dy;
				}
				items.add(new ComboItem(new LocaleString(number + " " + name), InvCaseProcessEnum.getIndex(number) + ""));
			}
			if (CollectionUtils.isNotEmpty(items)) {
				ce.setComboItems(items);
				String index = InvCaseProcessEnum.getIndex(ejeProcess.getString("number"));
				this.getModel().setValue("processcb", index);
				this.getModel().setValue("processbase", ejeProcess.getLong("id"));
			}
		}
	}


	/**
	 * Enabled cases lock the editable header fields, hide save and leave only disable active. Any
	 * other status reverses this, except that changetypeset is not re-enabled here.
	 */
	private void setEnableInfoByStatus(String status) {
		if (status.equals(CHKFormulaStatusEnum.enable.getIndex())) {
			this.getView().setEnable(false, new String[]{"name", "description", "changetypeset", "permclass","chargeagainst"});
			this.getView().setVisible(false, new String[]{"btn_save"});
			this.getView().setEnable(false, new String[]{"btn_enable"});
			this.getView().setEnable(true, new String[]{"btn_disable"});
		}
		else {
			this.getView().setEnable(true, new String[]{"name", "description","permclass","chargeagainst"});
			this.getView().setVisible(true, new String[]{"btn_save"});
			this.getView().setEnable(true, new String[]{"btn_enable"});
			this.getView().setEnable(false, new String[]{"btn_disable"});
		}
	}

	private void setEnableInfoByDesginDim(String desginDim) {

		// Refreshes dimKeys and the CACHE_DIM entry before they are read back below.
		Map<String, String> dimensionNumMap = initUserDefineNumber();

		// The three leading dimensions are part of every design, so their checkboxes cannot be
		// changed by the user.
		this.getView().setEnable(false, new String[]{"Currency" .toLowerCase(Locale.ENGLISH), "Process" .toLowerCase(Locale.ENGLISH), "AuditTrail" .toLowerCase(Locale.ENGLISH)});
		// dimKeyFromDB holds the field-mapping names the model's dimensions report, such as dim1
		// for a user-defined dimension.
		Set<String> dimKeyFromDB = dimensionNumMap.entrySet().stream().map(m -> m.getValue()).collect(Collectors.toSet());

		Set<String> values = userdefineMap2Nums.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toSet());
		// Collects the dimension numbers cached for non-user-defined keys plus dim1..dim6. Any of
		// these the model does not report hides its checkbox, with dimN first translated to
		// userdefineN; for example, an unreported dim4 hides userdefine4.
		Set<String> dimKeyAll = dimMapFromCache().entrySet().stream()
				.filter(entry -> !values.contains(entry.getKey()))
				.map(Map.Entry::getValue).collect(Collectors.toSet());
		dimKeyAll.addAll(userdefineMap2Nums.keySet());

		dimKeyAll.forEach(dim -> {
			if (dimKeyFromDB.contains(dim)) {
				return;
			}
			String checkBoxName = userdefineMap2Nums.getOrDefault(dim, dim);
			this.getView().setVisible(false, new String[]{checkBoxName});
		});
		// Each character sets the checkbox at the same defaultDim position. For example,
		// "111000000000" checks currency, process and audittrail and clears the next nine. A null
		// or empty string leaves every checkbox as it is.
		if (!StringUtils.isEmpty(desginDim)) {
			char[] chars = desginDim.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				this.getModel().beginInit();
				this.getModel().setValue(this.defaultDim[i].toLowerCase(Locale.ENGLISH), '1' == chars[i]);
				this.getModel().endInit();
			}
		}
		this.getView().updateView();



	}

	/**
	 * Shows each key that has a dimension number and hides each key whose number is empty. This
	 * can include keys beyond the defaultDim checkboxes that initUserDefineNumber added.
	 */
	private void setUserDefineVisible(){
		dimKeys.forEach((k, v)-> getView().setVisible(!"".equals(v), new String[]{k}));

	}

	private Map<String, String> initUserDefineNumber() {
		// The returned map has dimension numbers as keys and field-mapping names as values. A
		// value from dim1..dim6 is stored under userdefine1..userdefine6; any other value is used
		// as the key itself. dimKeys therefore ends up as field key to dimension number.
		Map<String, String> dimensionNumMap = DimensionServiceHelper.getDimensionNumMapped(this.getFormCustomParam("model"));
		dimensionNumMap.forEach((k, v) -> {
			if (userdefineMap2Nums.containsKey(v)) {
				dimKeys.put(userdefineMap2Nums.get(v), k);
			}
			else {
				dimKeys.put(v, k);
			}
		});
		setUserDefineVisible();
		// Cached so that code reading dimMapFromCache sees the same map that was just built.
		getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeys));

		return dimensionNumMap;
	}
	/**
	 * Reads back the map written by initUserDefineNumber; its keys are the lower-case field keys.
	 */
	private Map<String, String> dimMapFromCache() {
		String cacheDim = getPageCache().get(CACHE_DIM);
		return (Map<String, String>)ObjectSerialUtil.deSerializedBytes(cacheDim);
	}
	/**
	 * Copies the stored case into the form and restores the sheet from both its client JSON
	 * (spreadjson) and its server model (data). It then reapplies the design flags and the dimsize
	 * cache. Opening an existing case, refresh and refresh-after-confirm all run this.
	 */
	private void initEditPage(Long caseId) {
		DynamicObject caseObject = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");
		this.getModel().setValue("id", caseId);
		this.getModel().setValue("number", caseObject.get("number"));
		this.getModel().setValue("name", caseObject.get("name"));
		this.getModel().setValue("description", caseObject.get("description"));
		this.getModel().setValue("changetypeset", caseObject.get("changetype"));
		this.getModel().setValue("chargeagainst", caseObject.get("chargeagainst"));
		this.getModel().setValue("status", caseObject.get("status"));
		this.getModel().setValue("templatecatalog", caseObject.get("templatecatalog"));
		this.getModel().setValue("model", caseObject.get("model"));
		final DynamicObjectCollection dynamicObjects = caseObject.getDynamicObjectCollection("scenarios");
		// A case without stored scenarios keeps whatever the scenario field and cache already
		// hold.
		if(Objects.nonNull(dynamicObjects)) {
			setScenarioset(dynamicObjects);
		}
		//过程
		DynamicObject bpObj = (DynamicObject)caseObject.get("process");
		if(bpObj!=null){
			// The case's process sets both the hidden processbase id and the combo value derived
			// from the member number.
			this.getModel().setValue("processbase", bpObj.getLong("id"));
			this.getModel().setValue("processcb", InvCaseProcessEnum.getIndex(bpObj.getString("number")));
		}
		//科目
		DynamicObjectCollection dimscopes = caseObject.getDynamicObjectCollection("dimscope");
		Map<Long, Integer> dimemMap = new HashMap<>(16);
		// Rebuilds the account scope from the stored memberid-to-scope rows, so the display text
		// and the cached scope have the same form closedCallBack produces after a selection.
		if (dimscopes != null && dimscopes.size() > 0) {
			dimscopes.stream().forEach(scope -> {
				dimemMap.put(scope.getLong("memberid"), scope.getInt("scope"));
			});
			SchemeContext schemeContext = new SchemeContext(this.getModelId());
			DimensionScope ds = new DimensionScope(Long.toString(this.getModelId()),
					schemeContext.getDimensionByNumber(DimTypesEnum.ACCOUNT.getNumber()), dimemMap);
			this.getModel().setValue("accountscoope", ds.toMultiPersonalString(MenuShowTypeEnum.NUMBERNDNAME));
			getPageCache().put(ACCOUNT_DIMENSION_SCOPE, SerializationUtils.serializeToBase64(ds));
		}
		// 关联取数权限分类
		DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity(caseObject);
		// The linked permission-class record, when present, supplies the permclass field.
		if (Objects.nonNull(permClass)) {
			this.getModel().setValue("permclass", permClass.get("permclass"));
		}
		// Number and change type cannot be edited once a case exists.
		this.getView().setEnable(false, new String[]{"number"});
		this.getView().setEnable(false, new String[]{"changetypeset"});
		String spreadjson = caseObject.getString("spreadjson");
		String data = caseObject.getString("data");
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), getSpreadKey());
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), getSpreadKey());
		SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), getSpreadKey());
		// The server model comes from the stored data field, not from the client JSON.
		// fillMemberId refreshes its ids before it is cached.
		spreadManager = JsonSerializerUtil.toSpreadManager(data);
		fillMemberId(spreadManager);
		cacheSpreadModel(spreadManager);
		String designDimStr = caseObject.getString("designdim");
		// Cases stored without a design string fall back to the default three-dimension design.
		designDimStr = StringUtils.isBlank(designDimStr) ? DESIGNDIM_DEFAULT : designDimStr;
		setEnableInfoByDesginDim(designDimStr);
		cacheDimSize(designDimStr);

	}

	/**
	 * Caches the selection as a list of maps with id, scope and isexcept, the same shape the
	 * scenario selector returns, and shows the joined display text. Clearing the data-changed flag
	 * keeps this load from counting as a user edit.
	 */
	private void setScenarioset(DynamicObjectCollection dynamicObjects) {
		List<Map<String, Object>> selecteditems = cvtDyToList(dynamicObjects);
		getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
		String stringJoiner = cvtMutiScenarioStr(dynamicObjects);
		getModel().setValue(SCENARIOSET, stringJoiner);
		getModel().setDataChanged(false);
	}

	/**
	 * Each stored scenario row becomes one map holding the scenario member id, its scope and its
	 * isexcept flag.
	 */
	private List<Map<String, Object>> cvtDyToList(DynamicObjectCollection dynamicObjects) {
		List<Map<String, Object>> selecteditems = new ArrayList<>(16);
		dynamicObjects.forEach(dy-> selecteditems.add(MapInitHelper.ofMap("id", dy.getLong("scenariomeb.id"), "scope", dy.getString("scenarioscope"),
				"isexcept", dy.getString("isexcept"))));
		return selecteditems;
	}

	/**
	 * An empty collection gives empty text. Otherwise each scenario is formatted from number,
	 * name, scope and isexcept, and the entries are joined with ";".
	 */
	private String cvtMutiScenarioStr(DynamicObjectCollection returnData) {
		if(CollectionUtil.isEmpty(returnData)) {
			return "";
		}
		StringJoiner stringJoiner = new StringJoiner(";");
		returnData.forEach(data -> {
			String number = data.getString("scenariomeb.number");
			String name = data.getString("scenariomeb.name");
			String isexcept = data.getString("isexcept");
			String scope = data.getString("scenarioscope");
			stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(number, name, scope, isexcept));
		});
		return stringJoiner.toString();
	}

	/**
	 * 刷新维度标识中的维度ID，并按编码回填单元格成员ID
	 */
	private void fillMemberId(SpreadManager spreadManager) {
		// Ids stored in the model are re-resolved by number against the current model, so a case
		// keeps pointing at the right dimensions and members. A null manager or book yields an
		// empty iterator, and nothing changes.
		Long model = (Long)this.getFormCustomParam("model");
		String modelNum = MemberReader.findModelNumberById(model);

		Iterator<Sheet> sheetIterator = Optional.ofNullable(spreadManager)
				.map(SpreadManager::getBook)
				.map(Book::iterator)
				.orElseGet(() -> new Iterator<Sheet>() {
					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public Sheet next() {
						return null;
					}
				});
		while(sheetIterator.hasNext()) {
			Sheet sheet = sheetIterator.next();
			int maxRowCount = sheet.getMaxRowCount();
			sheet.iteratorCells(cell -> {
				String entitySign = (String)cell.getUserObject("entitysign");
				if (StringUtils.isEmpty(entitySign)) {
					return;
				}
				// Only three-part signs (membermodel!number!id) are dimension headers. The
				// computation header "_enum_computeoprt" has no "!" and is skipped.
				String[] split = entitySign.split("!");
				if (split.length != 3) { // 非维度标识
					return;
				}
				Long dimensionId = MemberReader.getDimensionIdByNum(model, split[1]);

				// Only the id part is replaced, so a sign keeps its member model and number and
				// ends in the id the model now has for that dimension number.
				split[2] = String.valueOf(dimensionId);
				cell.setUserObject("entitysign", String.join("!", split));
				// Every cell below the header in the same column has each attached member's id
				// looked up again by member number within the header's dimension.
				for (int i = cell.getRow() + 1; i < maxRowCount; i++) {
					Cell DimCell = sheet.getCell(i, cell.getCol());
					List<?> dimMembers = (List<?>)DimCell.getUserObject("KEY_DIM_FLAG");
					if (dimMembers != null) {
						dimMembers.stream()
								.map(DimMember.class::cast)
								.forEach(dimMember -> {
											String number = dimMember.getNumber();
											IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, split[1], number);
											dimMember.setId(member.getId());
										}
								);
					}
				}
			});
		}
	}

	/**
	 * The design string is read as a binary number and its set bits are counted; for example,
	 * "111100000000000" gives 4 dimensions per side. The string itself is also cached for the
	 * refresh confirmation.
	 */
	private void cacheDimSize(String designDim) {
		long binary = Long.parseLong(designDim, 2);
		this.getPageCache().put(this.getFormCustomParam("model") + "dimsize", String.valueOf(Long.bitCount(binary)));
		this.getPageCache().put(this.getFormCustomParam("model") + "designdim", designDim);
	}

	/**
	 * Writes saved entry rows back into a freshly built layout. Each entry's sort is the sheet row
	 * it came from. Members are placed by matching their dimension number against the row-1 header
	 * sign of each column, so column order does not matter.
	 */
	private void buildSpreadRow(List<DynamicObject> entrys) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		for (int i = 2; i < entrys.size() + 2; i++) {
			DynamicObject entry = entrys.get(i - 2);
			int sort = entry.getInt("sort");
			DynamicObjectCollection dimEntry = entry.getDynamicObjectCollection("issinglemapentry");

			// issrc splits each entry's member rows into source and target, and tranEntryToNode
			// keys each side by dimension number.
			List<DynamicObject> srcEntry = dimEntry.stream().filter(e -> e.getBoolean("issrc")).collect(Collectors.toList());
			List<DynamicObject> trgEntry = dimEntry.stream().filter(e -> !e.getBoolean("issrc")).collect(Collectors.toList());
			Map<String, IDNumberTreeNode> srcNode = tranEntryToNode(srcEntry);
			Map<String, IDNumberTreeNode> trgNode = tranEntryToNode(trgEntry);

			for (int j = 0; j < dimsize; j++) {
				Cell cell = this.getSheet().getCell(sort, j);
				Cell dimcell = this.getSheet().getCell(1, j);
				String[] dimInfo = dimcell.getUserObject("entitysign").toString().split("!");

				String dimNumber = dimInfo[1];
				IDNumberTreeNode trgdim = trgNode.get(dimNumber);
				// A dimension absent from the entry, or a member that resolves to a "not found"
				// node, leaves the cell empty on the client and in the model. Columns of newly
				// added dimensions start empty this way.
				if(trgdim!=null && !trgdim.getNumber().contains("not found")){
					DimMember mem = setMembackToCell(cell, trgdim.getName(), trgdim.getNumber(), trgdim.getId());
					showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
				} else {
					invoker.updataValue(cell.getRow(), cell.getCol(),null);
					cell.clearMembersOfUserObject();
					cell.setValue(null);
				}
			}
			// Source columns start after the computation column. With dimsize 3, target columns
			// are 0–2, computation is 3 and source columns are 4–6.
			for (int j = dimsize + 1; j < dimsize + dimsize + 1; j++) {
				Cell cell = this.getSheet().getCell(sort, j);
				Cell dimcell = this.getSheet().getCell(1, j);
				String[] dimInfo = dimcell.getUserObject("entitysign").toString().split("!");
				String dimNumber = dimInfo[1];
				IDNumberTreeNode srcdim = srcNode.get(dimNumber);
				if(srcdim!=null && !srcdim.getNumber().contains("not found")){
					DimMember mem = setMembackToCell(cell, srcdim.getName(), srcdim.getNumber(), srcdim.getId());
					showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
				} else {
					invoker.updataValue(cell.getRow(), cell.getCol(),null);
					cell.clearMembersOfUserObject();
					cell.setValue(null);
				}

			}
			// The computation column shows the operation name while the model keeps its index. An
			// unknown or missing computetype clears only the model cell.
			Cell cell = this.getSheet().getCell(sort, dimsize);
			ComputeOprtEnum type = ComputeOprtEnum.getEnumByid(entry.getString("computetype"));
			if (type != null) {
				invoker.updataValue(cell.getRow(), cell.getCol(), type.getName());
				cell.clearMembersOfUserObject();
				cell.setValue(type.getIndex());
			} else {
				cell.clearMembersOfUserObject();
				cell.setValue(null);
			}
		}
		// Caches the model once after all rows are written, so client and cache agree.
		cacheSpreadModel(spreadManager);
	}

	/**
	 * Looks up each member by dimension number and member number in the current model. When two
	 * rows share a dimension number, the later one replaces the earlier.
	 */
	private Map<String, IDNumberTreeNode> tranEntryToNode(List<DynamicObject> entry){
		Map<String, IDNumberTreeNode> result = new HashMap<>(10);
		for (DynamicObject object : entry) {
			String dimNumber = object.getString("dimnumber");
			String memNumber = object.getString("memnumber");
			IDNumberTreeNode tempNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById((Long)this.getFormCustomParam("model")),
					dimNumber, memNumber);
			result.put(dimNumber, tempNode);
		}

		return result;
	}

	/**
	 * 按维度编码查询维度信息
	 */
	private DynamicObjectCollection getDimInfo(List<String> dimNumList) {
		// Returns the model's dimensions with the given numbers, ordered by dseq. The row count
		// becomes dimsize in getMemAndComVO.
		QFilter qFilter = new QFilter("model", "=", this.getFormCustomParam("model"));
		qFilter.and("number", "in", dimNumList);
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";

		return QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[] { qFilter },
				"dseq");
	}

	/**
	 * Minimal client JSON with a single sheet sized maxrow by maxcol. buildSpread uses 2000 rows
	 * and 40 columns.
	 */
	protected String getEmptyJson(int maxrow, int maxcol) {
		return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\""
				+ maxcol + "\"}}}";
	}

	/**
	 * 根据设计的维度来生产Spread维度单据
	 */
	private void buildSpread(String designDim) {

		// 初始化一个空的SpreadJson
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), getEmptyJson(2000, 40));
		// After the client sheet is reset, the toolbar, menu items, view switching and file upload
		// are locked on the client, as initEditPage does for stored cases.
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), getSpreadKey());
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), getSpreadKey());
		SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), getSpreadKey());

		// Each '1' position in the design becomes a dimension number through the cached dimKeys
		// map. For example, "111000000000" yields the numbers mapped to currency, process and
		// audittrail.
		List<String> dimNums = new ArrayList<>();
		char[] chars = designDim.toCharArray();
		Map<String, String> dimKeys = dimMapFromCache();
		for (int i = 0; i < chars.length; i++) {
			if ('1' == chars[i]) {
				dimNums.add(dimKeys.get(this.defaultDim[i].toLowerCase(Locale.ENGLISH)));
			}
		}

		MemAndComVO vo = getMemAndComVO(dimNums);

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		invoker.setBatch(true);
		// In row 0, the target label spans the first sourceCol columns. The source label starts at
		// column sourceCol and spans sourceCol+1 columns, covering the computation column and the
		// source columns. With 3 dimensions, target spans 0–2 and the source label spans 3–6.
		int sourceCol = vo.getSourcePro().size();
		invoker.setSpan(0, 0, 1, sourceCol);
		invoker.setSpan(0, sourceCol, 1, sourceCol + 1);
		invoker.updataValue(0, 0, ResManager.loadKDString("目标", "InvChangeDataCaseSettingPlugin_1",
				"fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, sourceCol, ResManager.loadKDString("源", "InvChangeDataCaseSettingPlugin_2",
				"fi-bcm-formplugin", new Object[0]));

		// Both header rows, across all 2*sourceCol+1 columns, get the header style and are locked,
		// so only data rows from row 2 can be edited.
		invoker.setStyle(0, 0, 2, sourceCol + sourceCol + 1, getStyleMap());
		invoker.lockCell(0, 0, 2, sourceCol + sourceCol + 1);
		invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
		int index = 0;
		// Column order follows defaultDim rather than the dseq order of the query: nodes are
		// looked up by each position's dimension number. Each row-1 header cell receives the
		// node's entity sign, which other methods split on "!" into member model, dimension number
		// and dimension id.
		Map<String, MemAndComVO.Node> targenodes = vo.getTargetPro().stream()
				.collect(Collectors.toMap(k -> k.getNumber(), v -> v));
		for (int i = 0; i < this.defaultDim.length; i++) {
			MemAndComVO.Node n = targenodes.get(dimKeys.get(this.defaultDim[i].toLowerCase(Locale.ENGLISH)));
			if (n != null) {
				invoker.updataValue(1, index, n.getName());
				invoker.setColumnsWidth(index, 100);
				invoker.setF7TypeCell(2, index, 2000, 1, 0, 0);
				this.getSheet().getCell(1, index).setUserObject("entitysign", n.getEntityName());
				index++;
			}
		}
		// The computation column sits right after the target columns. Its header sign
		// _enum_computeoprt routes lookups to setEnumValues and edits to the enum branch.
		invoker.updataValue(1, index, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5",
				"fi-bcm-formplugin", new Object[0]));
		this.getSheet().getCell(1, index).setUserObject("entitysign", "_enum_computeoprt");
		invoker.setF7TypeCell(2, index, 2000, 1, 0, 1);
		index++;

		// Source columns repeat the target dimensions in the same defaultDim order, so target
		// column i and source column i+dimsize+1 always belong to the same dimension.
		Map<String, MemAndComVO.Node> srcnodes = vo.getSourcePro().stream()
				.collect(Collectors.toMap(k -> k.getNumber(), v -> v));
		for (int i = 0; i < this.defaultDim.length; i++) {
			MemAndComVO.Node n = srcnodes.get(dimKeys.get(this.defaultDim[i].toLowerCase(Locale.ENGLISH)));
			if (n != null) {
				invoker.updataValue(1, index, n.getName());
				invoker.setColumnsWidth(index, 100);
				invoker.setF7TypeCell(2, index, 2000, 1, 0, 0);
				this.getSheet().getCell(1, index).setUserObject("entitysign", n.getEntityName());
				index++;
			}
		}

		// Sends all batched client commands in one call, then caches the model with its new header
		// signs.
		invoker.startToInvoke();
		cacheSpreadModel(spreadManager);
	}

	/**
	 * 获取表头样式
	 */
	protected Map<String,Object> getStyleMap(){
		// Builds the header style: a grey background, a thin black entry under "bl", and value 1
		// for both alignment keys. Applied to the two header rows.
		Map<String,Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
		Map<String,Object> styleMap0 = new HashMap<>();
		styleMap0.put("bls", new String[]{"thin"});
		styleMap0.put("blc", new String[]{"#000000"});
		styleMap.put("bl", styleMap0);
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

		return styleMap;
	}

	/**
	 * 设计用应用数据构造MemAndComVO
	 */
	private MemAndComVO getMemAndComVO(List<String> dimNumList) {
		// The cached dimsize is the number of dimensions actually found, which replaces the count
		// cacheDimSize derived from the flags. Each dimension is added to both sides with the sign
		// membermodel!number!id, so source and target have identical columns.
		DynamicObjectCollection dims = this.getDimInfo(dimNumList);

		this.getPageCache().put(this.getFormCustomParam("model") + "dimsize", String.valueOf(dims.size()));

		// 生成一个两边的Node基础数组
		MemAndComVO result = new MemAndComVO(dims.size(), dims.size(), MemAndComVO.VOEnum.M);
		for (DynamicObject dim : dims) {
			result.addSource(dim.getString("number"), dim.getString("name"),
					dim.getString("membermodel") + "!" + dim.getString("number") + "!" + dim.getLong("id"),
					dim.getLong("id"));

			result.addTarget(dim.getString("number"), dim.getString("name"),
					dim.getString("membermodel") + "!" + dim.getString("number") + "!" + dim.getLong("id"),
					dim.getLong("id"));
		}

		return result;

	}

	/**
	 * All sheet access in this class goes through sheet 0 of the cached manager.
	 */
	protected Sheet getSheet() {
		return getSpreadManager().getBook().getSheet(0);
	}

	/**
	 * 双击不可编辑区域
	 */
	@Override
	public void doubleClickLockedCell(int row, int col){
		// Shows a notice only for a saved case whose stored status reads as enabled. A case with
		// id 0 has not been saved and is ignored.
		Long caseId = (Long)this.getModel().getValue("id");
		if(caseId!=0L){
			DynamicObject thisCase = QueryServiceHelper.queryOne("bcm_invchangecaseentity", "status",
					new QFBuilder("id", "=", caseId).toArray());
			if(thisCase.getBoolean("status")){
				this.getView().showTipNotification(ResManager.loadKDString("方案已启用，不能修改。", "InvChangeDataCaseSettingPlugin_9",
						"fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	/**
	 * 单元格维度成员选择
	 */
	@Override
	public void spreadF7Click(int row, int col) {
		// Opens the single-member picker for dimension columns, limited to leaf members and to the
		// same rules typed input must meet through getMemberFilter. dimsize and col are passed as
		// custom parameters. The picker answers through closedCallBack with the action id cellF7.
		super.spreadF7Click(row, col);
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		Cell header = getHeader(col);
		if (header != null) { // 这个说明是维度列

			// The header sign's first part is the member model, used for the filter; its second
			// part is the dimension number, used to find the dimension id.
			String entity = header.getUserObject("entitysign").toString().split("!")[0];
			QFilter numberFilter =  new QFilter("number", "=", header.getUserObject("entitysign").toString().split("!")[1]);
			DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "id",
					new QFilter[]{new QFilter("model", "=", this.getModelId()), numberFilter});
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("dimsize", dimsize);
			customParam.put("col", col);
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
					this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellF7", null, true,
					SingleF7TypeEnum.LEAF, customParam);
			f7.setF7title(ResManager.loadKDString("成员选择", "InvChangeDataCaseSettingPlugin_8",
					"fi-bcm-formplugin", new Object[0]));
			f7.setCallBackClassName(this.getClass().getName());
			QFilter filter = getMemberFilter(col, dimsize, entity);

			// A null filter means the target audit-trail members are missing and a notice was
			// already shown, so the picker does not open.
			if(Objects.isNull(filter)){
				return;
			}
			f7.setCustomFilter(filter);
			f7.click();
		}
	}

	/**
	 * Rows 0 and 1 are the header rows. A row removal that touches either is answered with a
	 * notice and leaves the server model unchanged.
	 */
	private boolean checkIsDeleteRow(AskExcuteInfo excuteinfo){
		Integer[] preRow = {0,1};
		if(excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])){
			this.getView().showTipNotification(
					ResManager.loadKDString("包含预置的行不能删除。", "InvChangeDataCaseSettingPlugin_19",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}
	/**
	 * Same header-row rule as checkIsDeleteRow, applied to row inserts.
	 */
	private boolean checkIsAddRow(AskExcuteInfo excuteinfo){
		Integer[] preRow = {0,1};
		if(excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])){
			this.getView().showTipNotification(
					ResManager.loadKDString("包含预置的行不能插入新行。", "InvChangeDataCaseSettingPlugin_20",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}
	@Override
	public void initialize() {

		super.initialize();
		// Fills the change-type combo before the event handlers are registered.
		setCombo();
		// 行列增删及单元格值变更事件处理
		registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
			this.getView().showTipNotification(
					ResManager.loadKDString("包含预置的列不能插入新列。", "InvChangeDataCaseSettingPlugin_17",
							"fi-bcm-formplugin", new Object[0]));
		});
		registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
			this.getView().showTipNotification(
					ResManager.loadKDString("包含预置的列不能删除列。", "InvChangeDataCaseSettingPlugin_18",
							"fi-bcm-formplugin", new Object[0]));
		});
		registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
			// Row inserts and removals outside the header shift the server model through
			// updateRowAndCol and flag the sheet as changed.
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			if(checkIsAddRow(excuteinfo)){
				return;
			}
			updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);

		});
		registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			if(checkIsDeleteRow(excuteinfo)){
				return;
			}
			updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change", true);

		});

		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			// Each value typed on the client is copied into the server cell, and the cell's
			// previous members and user objects are dropped before the input is checked. Column
			// position decides the check: target columns 0..dimsize-1, computation at dimsize,
			// source columns after it. Anything at column 2*dimsize+1 or beyond is treated as
			// empty input.
			int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
			invoker.setBatch(true);
			Cell cell = this.getSheet().getCell(((Cell)e.getSource()).getRow(), ((Cell)e.getSource()).getCol());
			cell.setValue(((Cell)e.getSource()).getValue());
			cell.getDimensions().clear();
			cell.getUserObject().clear();

			Cell head = getHeader(((Cell)e.getSource()).getCol());

			Object input = cell.getValue();
			if(cell.getCol() >= dimsize + dimsize + 1){
				input = "";
			}
			final String inputString = String.valueOf(input);
			if (input != null && !StringUtils.isBlank(inputString)) { // 输入有值

				String sign = this.getSignByCol(cell.getCol());
				if (sign.startsWith("bcm")) { // 维度成员
					String[] entitySigns = head.getUserObject("entitysign").toString().split("!");
					String entity = entitySigns[1];
					// Text such as "number|name" keeps only the part before the first "|" as the
					// member number.
					String memberNumber = inputString.split("\\|")[0];
					IDNumberTreeNode dim = MemberReader.findMemberByNumber(
							MemberReader.findModelNumberById(getModelId()), entity,
							memberNumber);

					//条件逻辑判断
					boolean numberAndLeafMeetTheConditions = numberAndLeafCondition(entitySigns[0],
							cell.getCol() <= dimsize, dimNumber -> dimNumber.contains(dim.getNumber()),
							() -> dim.isLeaf(), () -> true);

					//基础判断
					if (dimCanBeFind(dim) && dimHavePerm(dim,entitySigns) && numberAndLeafMeetTheConditions) {
						DimMember mem = setMembackToCell(cell, dim.getName(), dim.getNumber(), dim.getId());
						showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
					} else{
						cell.clearMembersOfUserObject();
						cell.setValue(null);
						setCellChange(cell);
						DimMember mem = packMem("", "", "", "");
						showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
						invoker.updataValue(cell.getRow(), cell.getCol(), null);
					}

				}
				else if (sign.startsWith("_enum_")) { // 枚举类型
					// Enum input must match a ComputeOprtEnum name. The client shows the name
					// while the model stores the index that getEntryObject saves as computetype.
					ComputeOprtEnum c = ComputeOprtEnum.getEnumByName(inputString);
					if (c != null) {
						invoker.updataValue(cell.getRow(), cell.getCol(), c.getName());
						cell.setValue(c.getIndex());
						setCellChange(cell);
					}
					else {
						cell.clearMembersOfUserObject();
						cell.setValue(null);
						setCellChange(cell);
						invoker.updataValue(cell.getRow(), cell.getCol(), null);
					}
				}
			}
			else { // 输入无值
				// Empty input clears the value and removes the cell's entitysign user object; the
				// client update goes through the merged command list.
				cell.setValue(null);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
				cell.removeUserObject("entitysign");
			}
			// All client updates go out as one batch, then the model is cached and the form is
			// marked modified.
			invoker.startToInvoke();
			this.cacheSpreadModel(getSpreadModel());
			this.setModified(true);
		});
	}

	/**
	 * Takes the dimension id from the third part of the header sign. Returns true unless the
	 * permission service reports no permission on that member.
	 */
	private boolean dimHavePerm(IDNumberTreeNode dim,String[] entitySigns) {
		Long modelId = (Long)getFormCustomParam("model");
		PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
		Long memberId = dim.getId();
		long dimensionId = Long.parseLong(entitySigns[2]);
		//如果没有权限
		return !permissionService.hasNoPerm(dimensionId, memberId);
	}

	/**
	 * A null node, an empty number or id -1 all count as not found.
	 */
	private boolean dimCanBeFind(IDNumberTreeNode dim) {
		return dim != null && StringUtils.isNotEmpty(dim.getNumber()) && dim.getId() != -1L;
	}

	/**
	 * Holds the member rules shared by typed input, used as a boolean check, and by
	 * getMemberFilter, used as a QFilter. Currency in any column allows only DC. Target columns:
	 * process allows only the number chosen in processcb, audit trail only the six AUDIT_TRAIL
	 * numbers, and other dimensions leaf members only. Source columns: process is limited to the
	 * configured list when chargeagainst is "1"; everything else is unrestricted.
	 */
	private <T> T numberAndLeafCondition(String entity, boolean isTarget,Function<List<String>,T> numberResult, Supplier<T> leafResult, Supplier<T> defaultResult){
		if(SysDimensionEnum.Currency.getMemberTreemodel().equals(entity)) return numberResult.apply(Collections.singletonList("DC"));

		if(isTarget) {
			if (SysDimensionEnum.Process.getMemberTreemodel().equals(entity)) {
				String number = targetProcessCheckable();
				return numberResult.apply(Collections.singletonList(number));
			}
			if (SysDimensionEnum.AuditTrail.getMemberTreemodel().equals(entity)) {
				return numberResult.apply(AUDIT_TRAIL);
			}
			return leafResult.get();
		} else{
			if(getModel().getValue("chargeagainst").equals("1")
					&& SysDimensionEnum.Process.getMemberTreemodel().equals(entity))
				return numberResult.apply(InvestConstant.INV_CHANGE_CASE_SRCDIM_CHARGEAGAINST_PROCESS);
		}
		return defaultResult.get();
	}

	/**
	 * Offers every InvCaseChangeTypeEnum value as a change-type option, with the enum text as
	 * label and its index as value.
	 */
	private void setCombo() {
		ComboEdit comboEdit = (ComboEdit) this.getControl("changetypeset");
		List<ComboItem> comboItems = new ArrayList<>(InvCaseChangeTypeEnum.values().length);
		for (InvCaseChangeTypeEnum invCaseChangeTypeEnum : InvCaseChangeTypeEnum.values()) {
			comboItems.add(new ComboItem(new LocaleString(invCaseChangeTypeEnum.getText()), invCaseChangeTypeEnum.getIndex()));
		}
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * Stores the flag in the page cache so isModified reads the same value.
	 */
	private void setModified(boolean isModified) {
		this.cacheTrueOrFalseFlag(IS_MODIFY, isModified);
	}

	/**
	 * 属性改变事件处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Edits to the plain header texts only mark the form modified.
		if (Arrays.asList("number", "name", "changetypeset", "description").contains(key)) {
			setModified(true);
		}
		// Only the first change in the set is read, which carries processcb's old and new values.
		final ChangeData changeData = e.getChangeSet()[0];
		String status = (String)this.getModel().getValue("status");
		List<String> defaultDims = Arrays.asList(defaultDim).stream().map(dim -> dim.toLowerCase(Locale.ENGLISH))
				.collect(Collectors.toList());
		// Toggling a dimension checkbox rebuilds the sheet. Entries are read first, while the
		// cached dimsize still describes the old layout. The new size is then cached, the grid
		// rebuilt and the entries written back by dimension number, so members of dimensions still
		// in the design survive.
		if (defaultDims.contains(key)) {
			List<DynamicObject> entryObject = getPageEntryObject((Long)this.getModel().getValue("id"));
			String designDimStr = getDesignDimStr();
			cacheDimSize(designDimStr); // 根据维度缓存计算后的维度数量
			buildSpread(designDimStr); // 创建表格
			buildSpreadRow(entryObject); // 回填页面已有的分录行

			this.setModified(true);

			// An enabled case gets its rebuilt data area locked again over the new 2*dimSize+1
			// columns.
			int dimSize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
			if (StringUtils.isNotEmpty(status) && status.equals(CHKFormulaStatusEnum.enable.getIndex())) {
				SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
				invoker.lockCell(2, 0, 2000, dimSize + dimSize + 1);
			}
		} else if("processcb".equals(key)){

			// Clearing the combo is undone by restoring the old value inside beginInit.
			String newvalue = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
			this.getModel().beginInit();
			if(newvalue == null || newvalue.length()<=0){
				this.getModel().setValue("processcb",changeData.getOldValue());
				this.getModel().endInit();
				return;
			}
			// The new process is written into column 1 of every data row that already holds a
			// member there. With currency and process fixed in every design, column 1 is the
			// target process column, which getEntryObject requires to match the case process.
			DynamicObject process = getProcess(getModelId(), InvCaseProcessEnum.getNumber(changeData.getNewValue().toString()));
			if(process != null){
				this.getModel().setValue("processbase",process.getLong("id"));

				SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
				for (int row = 2; row < this.getSheet().getMaxRowCount(); row++) {
					Cell cell = this.getSheet().getCell(row, 1);
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if(CollectionUtils.isNotEmpty(memberFromUserObject)) {
						DimMember mem = setMembackToCell(cell, process.getString("name"), process.getString("number"), process.getLong("id"));
						showF7Value(row, 1, mem, invoker);
					}
				}
				invoker.startToInvoke();
			}
			this.getModel().endInit();
			cacheSpreadModel(spreadManager);
			this.setModified(true);
		} else if (SCENARIOSET.equals(key) && StringUtils.isBlank((String)getModel().getValue(SCENARIOSET))) {
			getPageCache().remove(SCENARIOSET);
		}

	}

	/**
	 * Returns one process member of the model matching any of the given numbers, or null when none
	 * matches.
	 */
	public DynamicObject getProcess(Long modelId,String ...processNumber) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("number","in", processNumber);
		return QueryServiceHelper.queryOne("bcm_processmembertree", "id,name,number", qfBuilder.toArray());
	}

	/**
	 * Reads the IS_MODIFY flag that setModified caches.
	 */
	protected boolean isModified() {
		return this.isTrueFlagInCache(IS_MODIFY);
	}

	/**
	 * 单元格下拉查找数据
	 */
	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		// Dimension columns get member suggestions filtered like typed input and restricted to the
		// column's dimension. When getMemberFilter returns null, the filter "1 = 2" matches no
		// rows, so the list stays empty.
		int col = args.getC();
		String sign = getSignByCol(col);
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		if (StringUtils.isNotEmpty(sign)) {
			if (sign.startsWith("_enum_")) {
				setEnumValues(args, sign);
			} else if (sign.startsWith("bcm")) {

				Long modelid = (Long)this.getFormCustomParam("model");
				String entity = sign.split("!")[0];
				String dimnum = sign.split("!")[1];

				QFilter qFilter = getMemberFilter(col, dimsize,entity);
				if(Objects.isNull(qFilter)){
					qFilter = new QFilter("1", "=", 2);
				}
				qFilter.and("dimension.number", "=", dimnum);
				SpreadUtils.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), entity, dimnum, args, modelid, qFilter, null, null, null);
			}
		}
	}

	/**
	 * The base filter keeps this model's members that are not of shared storage type; for the
	 * entity tree it also excludes exchange-rate members. The target audit-trail column (col <=
	 * dimsize) additionally needs at least one of the six AUDIT_TRAIL members to exist. If none
	 * exists, a notice lists the members to add and null is returned. The column rule from
	 * numberAndLeafCondition is then ANDed on.
	 */
	private QFilter getMemberFilter(int col, int dimsize, String entity) {
		QFilter qFilter = new QFilter("model", "=", this.getFormCustomParam("model"));
		qFilter.and("storagetype","!=", StorageTypeEnum.SHARE.index);
		if(SysDimensionEnum.Entity.getMemberTreemodel().equals(entity)) {
			qFilter.and("isexchangerate","=", "0");
		}
		if(SysDimensionEnum.AuditTrail.getMemberTreemodel().equals(entity)){
			if(col <= dimsize) {
				// 如果是目标的审计纬度,判断必须值的存在情况
				boolean isExistsAT = QueryServiceHelper.exists("bcm_audittrialmembertree", new QFBuilder("number", "in", AUDIT_TRAIL).add(qFilter).toArray());
				if (!isExistsAT) {
					getView().showTipNotification(
							ResManager.loadKDString("需在维度-审计线索-调整抵销下补充审计线索成员，编码和名称如下：Sca 同控新增、Scd 同控处置、Nsca 非同控新增、Nscd 非同控处置、CprP 同控共同父级反冲利润、CprB 同控共同父级反冲年初。","InvChangeDataCaseSettingPlugin_13",
									"fi-bcm-formplugin", new Object[0]));
					return null;
				}
			}
		}
		QFilter numberOrLeafCondition = numberAndLeafCondition(entity,
				col <= dimsize,
				dimNumber -> new QFilter("number", "in", dimNumber),
				() -> new QFilter("isleaf", "=", true),
				() -> new QFilter("1", "=", 1));
		qFilter.and(numberOrLeafCondition);
		return qFilter;
	}


	/**
	 * 根据选择取值
	 */
	private String targetProcessCheckable(){
		// The combo stores an InvCaseProcessEnum index. This turns it back into the process number
		// that target process cells must equal.
		String processcb = (String) this.getModel().getValue("processcb");
		return InvCaseProcessEnum.getNumber(processcb);
	}

	/**
	 * Sends rows of [index, number, name] for every ComputeOprtEnum to the client lookup at the
	 * requested cell. Any other sign sends an empty list.
	 */
	protected void setEnumValues(LookUpDataArgs args, String sign) {
		Map<String, Object> data = new HashMap<>(10);
		List<Object> arrs = new ArrayList<>(10);
		if ("_enum_computeoprt".equals(sign)) {
			for (ComputeOprtEnum co : ComputeOprtEnum.values()) {
				List<Object> arr = new ArrayList<>();
				arr.add(co.getIndex());
				arr.add(co.getNumber());
				arr.add(co.getName());
				arrs.add(arr);
			}
		}
		data.put("data", arrs);
		data.put("r", args.getR());
		data.put("c", args.getC());
		this.getClientViewProxy().invokeControlMethod(this.getSpreadKey(), "setLookupData",
				new Object[] { data });
	}

	/**
	 * f7选择回调
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// Fills a cell from a lookup choice. Dimension columns get the member attached; the
		// computation column shows the name and stores the chosen id as its value.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		Cell cell = this.getSheet().getCell(arg.getR(), arg.getC());
		String sign = getSignByCol(arg.getC());
		if (sign.startsWith("bcm")) {
			DimMember mem = setMembackToCell(cell, arg.getName(), arg.getNumber(), arg.getId());
			showF7Value(arg.getR(), arg.getC(), mem, invoker);
		} else if (sign.startsWith("_enum_")) {
			invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
			cell.setValue(arg.getId());
			setCellChange(cell);
		}

		this.setModified(true);
		invoker.startToInvoke();
		this.cacheSpreadModel(getSpreadManager());
	}

	/**
	 * Resolves a column's header sign once and reuses it on later calls. A column without a header
	 * sign returns null, which callers that call startsWith on the result do not expect.
	 */
	protected String getSignByCol(int col) {
		if (this.colSignIndex == null) {
			this.colSignIndex = new HashMap<>(10);

		}
		if (!this.colSignIndex.containsKey(col)) { // 找到对应的维度标识行，一般是第二行，某些情况可能不是
			Cell head = getHeader(col);
			if (head != null) {
				this.colSignIndex.put(col, head.getUserObject("entitysign").toString());
			}
			else {
				this.colSignIndex.put(col, null);
			}
		}
		return this.colSignIndex.get(col);
	}

	/**
	 * Scans down from row 1 and returns the first cell in the column that has an entitysign,
	 * normally the row-1 header. Returns null for columns without one.
	 */
	protected Cell getHeader(int col) {
		int maxrow = this.getSheet().getMaxRowCount();
		for (int i = 1; i < maxrow; i++) {
			Cell cell = this.getSheet().getCell(i, col);
			if (cell.getUserObject("entitysign") != null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * 页面关闭回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if ("cellF7".equals(key)) {
			Cell head = getHeader(getSpreadSelector().getStartCol());
			DynamicObject memberObject = (DynamicObject)closedCallBackEvent.getReturnData();
			if (memberObject == null) { // 没有找到数据, 不处理
				this.getPageCache().remove("f7select");
				return;
			}
			// The target cell comes from the selection recorded when the picker opened. That
			// record is dropped once read, and also when the picker returns nothing.
			int r = getF7SelectRow();
			int c = getF7SelectCol();
			this.getPageCache().remove("f7select");
			String entity = head.getUserObject("entitysign").toString().split("!")[0];
			// The returned id must still resolve in the header's member tree. Otherwise the id is
			// reported and the cell is left as it was.
			IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(), entity,
					memberObject.getLong("id"));
			if (node == IDNumberTreeNode.NotFoundTreeNode) {
				this.getView()
						.showMessage(
								String.format(
										ResManager.loadKDString("%s不合法；", "AbstractMemMapSheetHandel_1",
												"fi-bcm-formplugin", new Object[0]),
										memberObject.getLong("id")));
				return;
			}
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
			invoker.setBatch(true);
			// A target row at or beyond the model's last row first gets one row appended. For
			// example, 2000 rows and r = 2000 give leafrow 0 and one insert at index 2000.
			int leafrow = this.getSheet().getMaxRowCount() - r;
			leafrow = leafrow >= 0 ? leafrow : 0;
			if (1 > leafrow) { // 新增行
				insertRowFromInxdex(this.getSheet().getMaxRowCount(), 1 - leafrow);
			}
			Cell cell = this.getSheet().getCell(r, c);
			DimMember mem = setMembackToCell(cell, node.getName(), node.getNumber(), node.getId());
			showF7Value(r, c, mem, invoker);
			invoker.startToInvoke();
			this.cacheSpreadModel(spreadManager);
			setModified(true);
		} else if (ACCOUNTSCOOPE.equals(key)) {
			// A null return means the selector was closed without confirming, so the scope stays
			// as it was. An empty selection clears it.
			if (closedCallBackEvent.getReturnData() != null) {
				DynamicObjectCollection selectOrg = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
				if (selectOrg.isEmpty()) {
					this.getModel().setValue("accountscoope", null);
					getPageCache().remove(InvChangeDataCaseSettingPlugin.ACCOUNT_DIMENSION_SCOPE);
				} else {
					SchemeContext schemeContext = new SchemeContext(this.getModelId());
					DimensionScope ds = new DimensionScope(Long.toString(this.getModelId()),
							schemeContext.getDimensionByNumber(DimTypesEnum.ACCOUNT.getNumber()), selectOrg);
					this.getModel().setValue("accountscoope", ds.toMultiPersonalString(MenuShowTypeEnum.NUMBERNDNAME));
					getPageCache().put(InvChangeDataCaseSettingPlugin.ACCOUNT_DIMENSION_SCOPE,
							SerializationUtils.serializeToBase64(ds));
				}
			}

		} else if(SCENARIOSET.equals(key)){
			// The scenario selector returns a serialized map with "name" display text and an
			// "items" list. An empty list clears the field, the cached selection and the displayed
			// value.
			Map<String, Object> returnData = (Map<String, Object>)deSerializedBytes((String)closedCallBackEvent.getReturnData());
			if(Objects.nonNull(returnData)){
				String name = (String)returnData.get("name");
				List<Map<String, Object>> items = (List<Map<String, Object>>)returnData.get("items");
				if(CollectionUtil.isEmpty(items)) {
					getModel().setValue(SCENARIOSET, null);
					getPageCache().remove(SCENARIOSET);
					getView().updateView(SCENARIOSET);
					return;
				}
				getModel().setValue(SCENARIOSET, name);
				getPageCache().put(SCENARIOSET, toByteSerialized(items));

			}
		}
	}

	/**
	 * 在指定行位置插入num行
	 */
	public void insertRowFromInxdex(int row, int num) {
		// Inserting at the same index num times yields num new rows starting at row. The server
		// model is adjusted directly, and updateRowAndCol then applies the same operation's
		// follow-up.
		List<Integer> insertdata = new ArrayList<>(num);
		for (int i = 0; i < num; i++) {
			insertdata.add(row);
		}
		AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCon(true);
		SpreadDataModel.adjustSheet(excuteinfo, spreadManager);
		updateRowAndCol(excuteinfo);
	}

	/**
	 * Replaces any members in the cell with one member carrying the given id, sets the number as
	 * the model value and marks the row changed. Callers show the display text separately.
	 */
	protected DimMember setMembackToCell(Cell cell, String memname, String memnumber, long id) {
		cell.clearMembersOfUserObject();
		cell.setValue(memnumber);
		DimMember mem = packMem(memname, memnumber, "", "");
		mem.setId(id);
		cell.addDim2UserObject(mem);
		setCellChange(cell);
		return mem;
	}

	/**
	 * 标记单元格及所在行已改变
	 */
	protected void setCellChange(Cell cell) {
		// Marks the cell, the row's cell in the sequence column and the sheet itself as changed.
		cell.setChangeVal(true);
		int seqIndex = getSeqIndex();
		Cell seqCell = this.getSheet().getCell(cell.getRow(), seqIndex);
		seqCell.setUserObject("ischange", true);
		this.getSheet().putUserObject("change", true);
	}

	/**
	 * Uses the sheet's stored sequence-column index, or column 0 when none is stored.
	 */
	protected int getSeqIndex() {
		Object obj = this.getSheet().getUserObject("seqindex");
		if (obj != null) {
			return Integer.parseInt(obj.toString());
		}
		return 0;

	}

	/**
	 * Only the member name and number are filled; the dimension fields are blank, and callers set
	 * the id.
	 */
	protected DimMember packMem(String memname, String memnumber, String dimnum, String dimname) {
		IDimension dimension = new Dimension(dimname, dimnum, null);
		return new DimMember(memname, memnumber, null, dimension);
	}

	protected void showF7Value(int r, int c, DimMember mem, SpreadEasyInvoker invoker) {
		invoker.updataValue(r, c, getShowName(mem));
	}

	protected String getShowName(DimMember mem) {
		return this.getShowName(mem.getNumber(), mem.getName());

	}

	/**
	 * Display text for a member comes from MapSheetUtil, so it matches the member-mapping sheets.
	 */
	protected String getShowName(String number, String name) {
		return MapSheetUtil.getShowName(number, name);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		Long caseId = (Long) this.getModel().getValue("id");

		switch (key) {
            // After the checks pass, the client is asked for its sheet JSON, and actionSave runs
            // when the client answers through invokeAction. Number and change type are locked
            // right away.
            case "btn_save":
                if (checkBeforeSave()) {
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
                this.getView().setEnable(false, new String[]{"number", "changetypeset"});
                break;
            case "btn_enable":
                // Users without root permission on the model must hold the enable permission item;
                // a result of 0 aborts with an exception.
                if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(),String.valueOf(getModelId()))) {
                    int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                            AppMetadataCache.getAppInfo(getBizAppId()).getId(), "bcm_invchangesetting", "4730fc5d000000ac");
                    if (is == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("您没有此操作权限。", "PermissionClassFormPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                // Enabling needs a saved, unmodified case, because enableCheck and the status
                // write work on the stored record.
                if (caseId == null || caseId == 0L || isModified()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存当前方案。", "InvChangeDataCaseSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                statusChange(CHKFormulaStatusEnum.enable.getIndex());
                break;
            case "btn_disable":
                if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(),String.valueOf(getModelId()))) {
                    int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                            AppMetadataCache.getAppInfo(getBizAppId()).getId(), "bcm_invchangesetting", "47160c2b000000ac");
                    if (is == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("您没有此操作权限。", "PermissionClassFormPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                // Disabling needs only a saved case; unsaved edits do not block it.
                if (caseId == null || caseId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存当前方案。", "InvChangeDataCaseSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                statusChange(CHKFormulaStatusEnum.disable.getIndex());
                break;
            case "btn_refresh":
                if (caseId == null || caseId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存当前方案。", "InvChangeDataCaseSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The refresh is logged before any confirmation. With unsaved changes, the reload
                // waits for confirmCallBack; otherwise it happens now and the lock is reapplied
                // for enabled cases.
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                if (isModified()) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定刷新吗？",
                                    "InvChangeDataCaseSettingPlugin_22", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_confirm", this));
                }else {
                    initUserDefineNumber();
                    initEditPage((Long) this.getModel().getValue("id"));
                    String status = (String) this.getModel().getValue("status");
                    int dimsize = Integer
                            .parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
                    if (status.equals(CHKFormulaStatusEnum.enable.getIndex())) {
                        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
                        invoker.lockCell(2, 0, 2000, dimsize + dimsize + 1);
                    }
                    this.setModified(false);
                }
                break;
            case "btn_close":
                // On a new page with unsaved changes, the user must confirm first. In every other
                // case the flag is cleared before closing so beforeClosed lets the close through.
                if (this.isAddNewStatus()) {
                    if (this.isModified()) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定退出吗？",
                                        "InvChangeDataCaseSettingPlugin_23", "fi-bcm-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_confirm", this));
                        return;
                    }
                    this.setModified(false);
                    this.getView().close();
                    return;
                }
                this.setModified(false);
                this.getView().close();
                break;
            default:
                break;
        }
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// A confirmed refresh reloads the stored case and relocks enabled cases. It then reapplies
		// the design flags from the designdim entry that initEditPage just cached.
		if ("refresh_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			Long caseId = (Long) this.getModel().getValue("id");
			initEditPage(caseId);
			String status = (String) this.getModel().getValue("status");
			int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
			if (status.equals(CHKFormulaStatusEnum.enable.getIndex())) {
				SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
				invoker.lockCell(2, 0, 2000, dimsize + dimsize + 1);
			}
			String designDimStr = getPageCache().get(this.getFormCustomParam("model") + "designdim");
			setEnableInfoByDesginDim(designDimStr);
			this.setModified(false);
		} else if ("close_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			// Clearing the flag first stops beforeClosed from cancelling this close again.
			this.setModified(false);
			this.getView().close();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Any close with unsaved changes is cancelled and turned into a confirmation whose yes
		// answer closes through confirmCallBack.
		super.beforeClosed(e);
		if (isModified()) {
			this.getView().showConfirm(
					ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定退出吗？", "InvChangeDataCaseSettingPlugin_23",
							"fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_confirm", this));
			e.setCancel(true);
		}
	}

	private boolean checkBeforeSave() {
		// Returns true when saving must stop, after showing the reason. A sheet with only the two
		// header rows holds no mappings.
		if (this.getSheet().getMaxRowCount() == 2) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请至少填写一条维度映射记录。", "InvChangeDataCaseSettingPlugin_12",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		String number = (String)this.getModel().getValue("number");
		// An empty number skips the number-format rule.
		if(StringUtils.isNotEmpty(number) && !BCMNumberRule.checkNumber(number)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "InvChangeDataCaseSettingPlugin_25",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		// Another case of this model with the same number blocks the save. Excluding its own id
		// lets an existing case keep its number.
		Long thisId = (Long) this.getModel().getValue("id");
		QFilter filter = new QFilter("model", "=", this.getModelId());
		filter.and("number", "=", number);
		filter.and("id","!=", thisId);
		boolean isSameCase = QueryServiceHelper.exists("bcm_invchangecaseentity", filter.toArray());
		if(isSameCase) {
			this.getView().showTipNotification(
					ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。", "ISSchemeEditPlugin_1",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		// An account scope and an account dimension column cannot both be configured.
		String value = (String)this.getModel().getValue("accountscoope");
		if(StringUtils.isNotEmpty(value) && (boolean)this.getModel().getValue("account")){
			this.getView().showTipNotification(
					ResManager.loadKDString("科目条件维度与科目指定维度请选择一种方式配置。", "InvChangeDataCaseSettingPlugin_27",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		boolean allEmpty = true;
		// Every non-empty data row must have all target cells filled and a computation relation
		// that is neither null nor zero. Messages use 1-based positions, so the cell at row 2,
		// column 0 is reported as row 3, column 1.
		for (int row = 2; row < this.getSheet().getMaxRowCount(); row++) {
			boolean isAllEmpty = isAllEmpty(dimsize, row);
			if(!isAllEmpty){ // 有源值或都有目标后面的数据一定要填完
				allEmpty = false;
				for (int i = 0; i < dimsize; i++) {
					Cell tempCell = this.getSheet().getCell(row, i);
					if (tempCell.getValue() == null) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("请填写完整第%1$s行第%2$s列。", "InvChangeDataCaseSettingPlugin_4",
										"fi-bcm-formplugin", new Object[0]),
								row + 1, i + 1));
						return true;
					}
				}
				Cell calculateCell = this.getSheet().getCell(row, dimsize);
				if (calculateCell.getValue() == null || BigDecimal.ZERO.equals(calculateCell.getValue())) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("请选择第%s行计算关系。", "InvChangeDataCaseSettingPlugin_6",
									"fi-bcm-formplugin", new Object[0]),
							(row + 1)));
					return true;
				}
			}
 		}
		// A sheet whose data rows are all empty still counts as having no mapping.
		if (allEmpty) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请至少填写一条维度映射记录。", "InvChangeDataCaseSettingPlugin_12",
							"fi-bcm-formplugin", new Object[0]));
			return true;
		}

		return false;
	}

	/**
	 * Looks at columns 0 to 2*dimsize. For example, dimsize 3 checks columns 0 to 6.
	 */
	private boolean isAllEmpty(int dimsize, int row) {
		boolean isAllEmpty = true;
		for (int i = 0; i <= dimsize << 1; i++) {
			Cell tempCell = this.getSheet().getCell(row, i);
			if (!ObjectUtils.isEmpty(tempCell.getValue())) {
				isAllEmpty = false;
				break;
			}
		}
		return isAllEmpty;
	}

	/**
	 * Enabling first runs the service's enable check on the stored case and stops with its message
	 * when the check reports anything. Both directions log the operation, lock or unlock the data
	 * area, update the buttons and save only the status on the loaded record.
	 */
	private void statusChange(String status) {
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		String statusName = "";

		Long caseId = (Long) this.getModel().getValue("id");
		DynamicObject thisCase = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");

		if (status.equals(CHKFormulaStatusEnum.enable.getIndex())) {
			InvChangeCaseService caseService = new InvChangeCaseService(thisCase.getDynamicObject("model").getLong("id"));
			StringJoiner checkResult = caseService.enableCheck(Sets.newHashSet(thisCase));
			if(checkResult.length()>0) {
				this.getView().showTipNotification(checkResult.toString());
				return;
			}
			statusName = OpItemEnum.ENABLE.getName();
		 	writeOperationLog(statusName, (String) this.getModel().getValue("number"), this.getModel().getValue("name").toString(), ResultStatusEnum.SUCCESS.getName());
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
			invoker.lockCell(2, 0, 2000, dimsize + dimsize + 1);
		}
		else {
			statusName = OpItemEnum.DISABLE.getName();
			writeOperationLog(statusName, (String) this.getModel().getValue("number"), this.getModel().getValue("name").toString(), ResultStatusEnum.SUCCESS.getName());
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
			invoker.unlockCell(2, 0, 2000, dimsize + dimsize + 1);
		}
		setEnableInfoByStatus(status);
		thisCase.set("status", status);

		SaveServiceHelper.save(new DynamicObject[]
				{ thisCase });
		this.getView().showSuccessNotification(String.format(
				ResManager.loadKDString("%s成功。", "InvChangeDataCaseSettingPlugin_24", "fi-bcm-formplugin", new Object[0]),
				statusName));
		// The form's status field is updated last, after the record is saved.
		this.getModel().setValue("status", status);
	}

	/**
	 * The sheet filter is cleared before the model is serialized, so the stored data carries no
	 * filter. A new case gets a generated global id. Existing entries of the case are deleted
	 * after new ones are built and checked. The header is saved first, then the entries, then the permission
	 * class.
	 */
	public void actionSave(String spreadJson) {
		// Entry validation runs before the delete, so a rejected row leaves the stored entries
		// intact. Setting the id back on the model makes the next save an update of this case.
		SpreadManager spreadModel = getSpreadModel();
		spreadModel.setFilter(null);
		String serial = toByteSerialized(spreadModel);
		Long exitsid = (Long)this.getModel().getValue("id");
		final Long caseId = (exitsid != null && exitsid != 0L) ? exitsid : GlobalIdUtil.genGlobalLongId();
		Boolean isUpdate = (exitsid != null && exitsid != 0L) ? Boolean.TRUE : Boolean.FALSE;

		DynamicObject caseObject = getCaseObject(caseId, isUpdate, spreadJson, serial);

		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		ResultBox resultBox = getEntryObject(caseObject, dimsize);
		if(!resultBox.isSuccess()) {
			this.getView().showTipNotification(resultBox.getMessageText());
			return;
		}
		// Old entries are removed before the new set is saved, so entry rows are replaced rather
		// than merged.
		DeleteServiceHelper.delete("bcm_invchangecaseentry", new QFilter[]
				{ new QFilter("invchangecase", "=", caseId) });
		List<DynamicObject> entryObject = (List<DynamicObject>)resultBox.getData();
		if (isUpdate) {
			writeOperationLog(OpItemEnum.SAVE.getName(), caseObject.getString("number"),
					caseObject.getString("name"), ResultStatusEnum.SUCCESS.getName());
		} else {
			writeOperationLog(OpItemEnum.ADD.getName(), caseObject.getString("number"),
					caseObject.getString("name"), ResultStatusEnum.SUCCESS.getName());
		}
		SaveServiceHelper.save(new DynamicObject[]
				{ caseObject });
		SaveServiceHelper.save(entryObject.toArray(new DynamicObject[0]));
		DynamicObject model = (DynamicObject)this.getModel().getValue("model");
		PermClassEntityHelper.savePermClassAndLog(caseObject, model.getLong("id"), getBizAppId(),
				DataPermLogMultiLangEnum.INV_CHANGE_DATA_CASE_SETTING);
		this.getModel().setValue("id", caseId);
		this.setModified(false);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "InvChangeDataCaseSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Builds one entry per non-empty data row, with sort set to the row index and computetype
	 * taken from the computation column. Each target member in column i adds a row with issrc
	 * false. A value in the paired source column i+dimsize+1 adds a row with issrc true. The first
	 * rule violation returns the box with that error and no data.
	 */
	private ResultBox getEntryObject(DynamicObject caseObject, int dimsize){
		ResultBox resultBox = ResultBox.of();
		List<DynamicObject> entry = new ArrayList<>(10);
		for (int row = 2; row < this.getSheet().getMaxRowCount(); row++) {
			boolean isAllEmpty = isAllEmpty(dimsize, row);
			if(!isAllEmpty) {
				Long caseId = caseObject.getLong("id");
				boolean isChargeagainst = caseObject.getString("chargeagainst").equals("1");
				long processId = caseObject.getLong("process.id");
				DynamicObject tempObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangecaseentry");
				DynamicObjectCollection tempObjectEntry = tempObject.getDynamicObjectCollection("issinglemapentry");
				tempObject.set("model", getModel().getValue("model"));
				tempObject.set("invchangecase", caseId);
				tempObject.set("sort", row);
				Cell computetype = this.getSheet().getCell(row, dimsize);
				tempObject.set("computetype", computetype.getValue());
				for (int i = 0; i < dimsize; i++) {
					DynamicObject tempEntry = tempObjectEntry.addNew();
					Cell cell = this.getSheet().getCell(row, i);
					Cell dimcell = this.getSheet().getCell(1, i);
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if (CollectionUtils.isEmpty(memberFromUserObject)) {
						continue;
					}
					Long memberId = memberFromUserObject.get(0).getId();
					String memberNumber = memberFromUserObject.get(0).getNumber();
					String[] dimInfo = dimcell.getUserObject("entitysign").toString().split("!");
					Long dimId = Long.valueOf(dimInfo[2]);
					String dimNumber = dimInfo[1];
					// The target process member must be the case's process. This is why the
					// processcb handler rewrites column 1 when the process changes.
					if (dimNumber.equals(DimTypesEnum.PROCESS.getNumber()) && memberId != processId) {
						resultBox.addError(ResManager.loadKDString("分录行目标过程与方案过程配置不一致，请检查配置！",
								"InvChangeDataCaseSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
						return resultBox;
					}

					tempEntry.set("membid", memberId);
					tempEntry.set("dimid", dimId);
					tempEntry.set("dimnumber", dimNumber);
					tempEntry.set("memnumber", memberNumber);
					tempEntry.set("issrc", false);
					// Source cells pair with target cells by position: column i+dimsize+1 holds
					// the same dimension as column i.
					Cell sourceCell = this.getSheet().getCell(row, i + dimsize + 1);
					if(sourceCell!=null && sourceCell.getValue()!=null) {
						DynamicObject sourceTempEntry = tempObjectEntry.addNew();
						Cell sourceDimCell = this.getSheet().getCell(1, i + dimsize + 1);
						Long sourceMemberId = sourceCell.getMemberFromUserObject().get(0).getId();
						String sourceMemberNumber = sourceCell.getMemberFromUserObject().get(0).getNumber();
						String[] sourceDimInfo = sourceDimCell.getUserObject("entitysign").toString().split("!");
						Long sourceDimId = Long.valueOf(sourceDimInfo[2]);
						String sourceDimNumber = sourceDimInfo[1];


						// 抵消类型方案，源分录行过程，只能选择Rpt以下过程
						if (sourceDimNumber.equals(DimTypesEnum.PROCESS.getNumber())
								&& isChargeagainst
								&& !InvestConstant.INV_CHANGE_CASE_SRCDIM_CHARGEAGAINST_PROCESS.contains(sourceMemberNumber))
						{
							resultBox.addError(ResManager.loadKDString("抵消类型方案，分录行源过程只能选择Rpt以下过程,请检查配置！",
									"InvChangeDataCaseSettingPlugin_29", "fi-bcm-formplugin", new Object[0]));
							return resultBox;
						}

						sourceTempEntry.set("membid", sourceMemberId);
						sourceTempEntry.set("dimid", sourceDimId);
						sourceTempEntry.set("dimnumber", sourceDimNumber);
						sourceTempEntry.set("memnumber", sourceMemberNumber);
						sourceTempEntry.set("issrc", true);
					}
				}

				entry.add(tempObject);
			}
		}
		resultBox.setData(entry);
		return resultBox;
	}

	/**
	 * Does the same extraction as getEntryObject without validation, model or persistence; it
	 * carries rows across a layout rebuild. A target cell without members is skipped together with
	 * its paired source cell.
	 */
	private List<DynamicObject> getPageEntryObject(Long caseId){
		List<DynamicObject> entry = new ArrayList<>(10);
		int dimsize = Integer.parseInt(this.getPageCache().get(this.getFormCustomParam("model") + "dimsize"));
		for (int row = 2; row < this.getSheet().getMaxRowCount(); row++) {
			boolean isAllEmpty = isAllEmpty(dimsize, row);
			if(!isAllEmpty) {
				DynamicObject tempObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangecaseentry");
				DynamicObjectCollection tempObjectEntry = tempObject.getDynamicObjectCollection("issinglemapentry");
				tempObject.set("invchangecase", caseId);
				tempObject.set("sort", row);
				Cell computetype = this.getSheet().getCell(row, dimsize);
				tempObject.set("computetype", computetype.getValue());
				for (int i = 0; i < dimsize; i++) {
					Cell cell = this.getSheet().getCell(row, i);
					Cell dimcell = this.getSheet().getCell(1, i);
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if(CollectionUtils.isEmpty(memberFromUserObject)){
						continue;
					}
					Long memberId = memberFromUserObject.get(0).getId();
					String memberNumber = memberFromUserObject.get(0).getNumber();
					String[] dimInfo = dimcell.getUserObject("entitysign").toString().split("!");
					Long dimId = Long.valueOf(dimInfo[2]);
					String dimNumber = dimInfo[1];
					DynamicObject tempEntry = tempObjectEntry.addNew();
					tempEntry.set("membid", memberId);
					tempEntry.set("dimid", dimId);
					tempEntry.set("dimnumber", dimNumber);
					tempEntry.set("memnumber", memberNumber);
					tempEntry.set("issrc", false);
					Cell sourceCell = this.getSheet().getCell(row, i + dimsize +1);
					List<IDimMember> sourcememberFromUserObject = sourceCell.getMemberFromUserObject();
					if(CollectionUtils.isEmpty(sourcememberFromUserObject)){
						continue;
					}
					Cell sourceDimCell = this.getSheet().getCell(1, i + dimsize + 1);
					Long sourceMemberId = sourcememberFromUserObject.get(0).getId();
					String sourceMemberNumber = sourcememberFromUserObject.get(0).getNumber();
					String[] sourceDimInfo = sourceDimCell.getUserObject("entitysign").toString().split("!");
					Long sourceDimId = Long.valueOf(sourceDimInfo[2]);
					String sourceDimNumber = sourceDimInfo[1];
					DynamicObject sourceTempEntry = tempObjectEntry.addNew();
					sourceTempEntry.set("membid", sourceMemberId);
					sourceTempEntry.set("dimid", sourceDimId);
					sourceTempEntry.set("dimnumber", sourceDimNumber);
					sourceTempEntry.set("memnumber", sourceMemberNumber);
					sourceTempEntry.set("issrc", true);
				}

				entry.add(tempObject);
			}
		}
		return entry;
	}

	/**
	 * Audit fields for the creator are set only on new cases. An empty account scope clears the
	 * stored dimscope rows and the cached scope. Scenarios are replaced when the scenario
	 * text is non-empty and cleared otherwise.
	 */
	private DynamicObject getCaseObject(Long caseId, boolean isUpdate, String spreadJson, String serial) {
		// An existing case is loaded so that fields not set here keep their stored values. A new
		// case is created with the given id and creator details.
		DynamicObject caseObject;
		if (isUpdate) {
			caseObject = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");
		}
		else {
			caseObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangecaseentity");
			caseObject.set("id", caseId);
			caseObject.set("creater", RequestContext.get().getCurrUserId());
			caseObject.set("createdate", TimeServiceHelper.now());
		}

		caseObject.set("number", this.getModel().getValue("number"));
		caseObject.set("name", this.getModel().getValue("name"));
		caseObject.set("description", this.getModel().getValue("description"));
		caseObject.set("changetype", this.getModel().getValue("changetypeset"));
		caseObject.set("chargeagainst", this.getModel().getValue("chargeagainst"));
		caseObject.set("spreadjson", spreadJson);
		caseObject.set("data", serial);
		caseObject.set("status", this.getModel().getValue("status"));
		caseObject.set("templatecatalog", this.getModel().getValue("templatecatalog"));
		// The design string is taken from the current checkboxes, so initEditPage rebuilds the
		// same columns later.
		caseObject.set("designdim", this.getDesignDimStr());
		caseObject.set("model", this.getModel().getValue("model"));
		String scenarioset = (String)this.getModel().getValue("scenarioset");
		if (StringUtils.isNotEmpty(scenarioset)) {
			DynamicObjectCollection scenarios = scenariosToDyCollection();
			caseObject.set("scenarios", scenarios);
		}
		else {
			caseObject.getDynamicObjectCollection("scenarios").clear();
		}
		caseObject.set("process", this.getModel().getValue("processbase"));
		caseObject.set("modifier", RequestContext.get().getCurrUserId());
		caseObject.set("modifydate", TimeServiceHelper.now());
		String value = (String)this.getModel().getValue("accountscoope");
		if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(value)) {
			DynamicObjectCollection dimscopes = dimScopeToDyCollection();
			caseObject.set("dimscope", dimscopes);
		}
		else {
			caseObject.getDynamicObjectCollection("dimscope").clear();
			getPageCache().remove(ACCOUNT_DIMENSION_SCOPE);
		}

		// 权限分类
		caseObject.set("permclass", this.getModel().getValue("permclass"));
		return caseObject;
	}

	/**
	 * Builds fresh dimscope rows (dimension id, member id, scope) from the cached account scope.
	 * The result is empty when no scope is cached.
	 */
	private DynamicObjectCollection dimScopeToDyCollection() {
		// 科目条件
		DimensionScope dimensionScope = getAccountDimensionScope();
		DynamicObjectCollection dimscopes = BusinessDataServiceHelper.newDynamicObject("bcm_invchangecaseentity")
				.getDynamicObjectCollection("dimscope");
		if (dimensionScope != null) {
			// 科目维度已选成员
			List<AbstractDimensionMember> dimensionMembers = dimensionScope.getDimensionMembers();
			for (int i = 0; i < dimensionMembers.size(); i++) {
				AbstractDimensionMember dimensionMember = dimensionMembers.get(i);
				DynamicObject dimscope = new DynamicObject(dimscopes.getDynamicObjectType());
				dimscope.set("dimension", dimensionMember.getDimension().getId());
				dimscope.set("memberid", dimensionMember.getId());
				dimscope.set("scope", dimensionMember.getScope());
				dimscopes.add(dimscope);
			}
		}
		return dimscopes;
	}

	/**
	 * Builds fresh scenario rows from the cached selection list, using each item's id, scope and
	 * isexcept. The result is empty when nothing is cached.
	 */
	private DynamicObjectCollection scenariosToDyCollection() {
		String scenarioset = getPageCache().get(SCENARIOSET);
		List<Map<String, Object>> selecteditems = (List<Map<String, Object>>)deSerializedBytes(scenarioset);
		DynamicObjectCollection scenarios = BusinessDataServiceHelper.newDynamicObject("bcm_invchangecaseentity")
				.getDynamicObjectCollection("scenarios");
		if(CollectionUtils.isNotEmpty(selecteditems)) {
			for (int i = 0; i < selecteditems.size(); i++) {
				Map<String, Object> item = selecteditems.get(i);
				DynamicObject scenario = new DynamicObject(scenarios.getDynamicObjectType());
				scenario.set("scenariomeb_id", (Long)item.get("id"));
				scenario.set("scenarioscope", (String)item.get("scope"));
				scenario.set("isexcept", (String)item.get("isexcept"));
				scenarios.add(scenario);
			}
		}

		return scenarios;
	}

	/**
	 * Builds the 15-character flag string in defaultDim order. For example, checking currency,
	 * process, audittrail and mycompany gives "111001000000000".
	 */
	private String getDesignDimStr() {
		StringBuilder designDim = new StringBuilder();
		designDim.append((Boolean)this.getModel().getValue("currency") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("process") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("audittrail") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("account") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("changetype") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("mycompany") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("internalcompany") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("multigaap") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("datasort") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("userdefine1") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("userdefine2") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("userdefine3") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("userdefine4") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("userdefine5") ? 1 : 0);
		designDim.append((Boolean)this.getModel().getValue("userdefine6") ? 1 : 0);
		return designDim.toString();
	}

}
