/*
 * Edits a calculation formula over the columns of an extended data area, with operator buttons
 * plus one generated button per column. On new data it caches the column-to-field map passed in by
 * the caller, builds the column button panel and loads any existing formula. Operator and column
 * buttons insert text at the cursor. The V and EXCRATE buttons open modal pickers, and the text
 * each picker returns is inserted at the cursor position saved before it opened. Confirm validates
 * the formula and returns it to the parent. Both mappings live serialized in the page cache, so
 * each read yields a new map that must be written back after changes.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.ButtonElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

public class ExtendCalLogicSettingPlugin extends AbstractTemplateBasePlugin implements DynamicPage {
	/** MAP/单号的映射缓存 */
	private static final String CODEMAPPINGMEMBER = "codemappingmember";
	/** 控件标识/单号映射更新 */
	private static final String CODEMAPPINGCONTROL = "codemappingcontrol";
	/** 面版标识 */
	private static final String OPTIONALCOLSPANEL = "optionalcolspanel";
	/**
	 * Used as close-callback action ids, so closedCallBack can tell picker results apart from
	 * other callbacks.
	 */
	private static final String OPENVFORMULA = "V";
    private static final String OPENEXCRATEFORMULA = "EXCRATE";
	private static final String EXTFOUMULAEDITTEXT = "extfoumulaedittext";

	/** 运算符集合 */
	private static final Map<String, String> operationCharacter = new ConcurrentHashMap<>();

	/**
	 * Returns a deserialized map from column number to its dimension or extended field entry, or
	 * an empty map when nothing is cached; edits to it persist only through updateNumberCache.
	 */
	private Map<String, DynaEntityObject> getNumberMap() {
		if (this.getPageCache().get(CODEMAPPINGMEMBER) != null) {
			return (Map) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CODEMAPPINGMEMBER));
		}
		return new LinkedHashMap<>(16);
	}

	/**
	 * Keys are lowercase control signs of the column buttons and values are the original column
	 * numbers; for example "c01" maps to "C01".
	 */
	private Map<String, String> getControlSignMap() {
		if (this.getPageCache().get(CODEMAPPINGCONTROL) != null) {
			return (Map) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CODEMAPPINGCONTROL));
		}
		return new HashMap<>(16);
	}

	/**
	 * The type argument is the page cache key under which the object is stored as serialized
	 * bytes.
	 */
	private void updateNumberCache(String type, Object obj) {
		this.getPageCache().put(type, ObjectSerialUtil.toByteSerialized(obj));
	}

	@Override
	public void initialize() {
		super.initialize();
		// The operator map is static and shared by all instances; each initialize repeats the same
		// puts with the same values.
		operationCharacter.put("btn_lastyearendof", "lastYearEndOf()");
		operationCharacter.put("btn_lastyearof", "lastYearOf()");
		operationCharacter.put("btn_lastperiodof", "lastPeriodOf()");
		operationCharacter.put("btn_curryear", "currYear()");
		operationCharacter.put("btn_currperiod", "currPeriod()");
		operationCharacter.put("btn_if", "if(,,)");
		operationCharacter.put("btn_abs", "abs()");
		operationCharacter.put("btn_round", "round(,)");
		operationCharacter.put("btn_and", "and(,)");
		operationCharacter.put("btn_or", "or(,)");
		operationCharacter.put("btn_add", "+");
		operationCharacter.put("btn_subtract", "-");
		operationCharacter.put("btn_multiply", "*");
		operationCharacter.put("btn_divide", "/");
		operationCharacter.put("btn_)", ")");
		operationCharacter.put("btn_(", "(");
		operationCharacter.put("btn_gq", ">=");
		operationCharacter.put("btn_lq", "<=");
		operationCharacter.put("btn_greaterthan", ">");
		operationCharacter.put("btn_lessthan", "<");
		operationCharacter.put("btn_notequal", "<>");
		operationCharacter.put("btn_equal", "=");	
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册click事件所有按钮监听
		this.addClickListeners("btn_confirm", "btn_add", "btn_subtract", "btn_multiply", "btn_divide", "btn_notequal",
				"btn_if", "btn_abs", "btn_round", "btn_and", "btn_or", "btn_equal", "btn_notequal", "btn_lq",
				"btn_gq", "btn_lessthan", "btn_greaterthan", "btn_)", "btn_(", "btn_lastyearendof", "btn_lastyearof",
				"btn_lastperiodof", "btn_curryear", "btn_currperiod", "btn_v", "btn_excrate");

		// Only controls already in the cached sign map get listeners here; loadData is what fills
		// that map.
		this.addDyClickListeners();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Must run before loadData, because fillValueElememt reads the cached number map to label
		// the column buttons.
		this.initExtMap();
		this.loadData();
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btn_confirm":
			// 校验公式并返回
			this.checkFormula();
			// checkFormula throws KDBizException on an invalid formula, so the return and close
			// below are skipped in that case.
			this.getView().returnDataToParent(this.getModel().getValue(EXTFOUMULAEDITTEXT));
			this.getView().close();
			break;
		case "btn_v":
		case "btn_excrate":
			// 打开公式编辑页
			this.openFormulaEdit(key);
			break;
		default:
			// Handles both the fixed operator buttons and the generated column buttons; an event
			// that is already cancelled is ignored.
			if (((BeforeClickEvent) evt).isCancel()) {
				return;
			}
			// 获取动态按钮及控件下标切换后的公式，在光标定位索引插入
			String character;
			Map<String, String> controlSignMap = this.getControlSignMap();
			// Column buttons are checked first, so key "c01" inserts EDFormulaUtil.EDC followed by
			// ("C01") instead of an operator.
			if (controlSignMap.containsKey(key)) {
				character = controlSignMap.get(key);
				// 动态列按钮以 EDC("列编码") 的形式插入
				character = EDFormulaUtil.EDC + "(\"" + character + "\")";
			} else {
				// 否则获取本身的运算字符
				character = operationCharacter.get(key);
			}
			// Inserts the text at the editor's cursor position, then cancels the click so it is
			// not processed again.
			FormulaEditHelper.insertExpression(this.getView(), key, EXTFOUMULAEDITTEXT, character);
			((BeforeClickEvent) evt).setCancel(true);
			break;
		}
	}

	/**
	 * An empty formula passes. A parse failure throws a generic parse error, and a parsed formula
	 * that references cells sets an error message.
	 */
	private void checkFormula() {
		String formula = (String) this.getModel().getValue(EXTFOUMULAEDITTEXT);
		if (StringUtil.isEmptyString(formula)) {
			return;
		}
		String message = "";
		try {

			Expression parse = ExcelFormulaPaserHelper.parse(formula);
			if (ExcelFormulaPaserHelper.isHavSpecialExpr(parse)) {
				message = ResManager.loadKDString("拓展数据区域中公式设置不允许设置引用单元格。",
						"ExtendCalLogicSettingPlugin_0", "fi-bcm-formplugin");
			}
		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadKDString("公式解析错误！", "MultiViewTemplateProcess_41", "fi-bcm-formplugin"));
		}

		// Column numbers reported by the checker for this formula against the available columns.
		// Only entries that are ExtFieldEntry contribute names to the message map.
		List<String> noDataCols = new FormulaCheckModel().getNoDataCols(formula, this.getCols());
		if (!noDataCols.isEmpty()) {
			Map<String, DynaEntityObject> numberMap = this.getNumberMap();
			Map<String, String> map = new HashMap<>(noDataCols.size());
			numberMap.forEach((key, value) -> {
				if (noDataCols.contains(key)) {
					String name = "";
					if ((Object) value instanceof ExtFieldEntry) {
						name = ((ExtFieldEntry) (Object) value).getExtField().getName();
						map.put(key, name);
					}
				}
			});
			// This message replaces any cell-reference message set above, so only one error is
			// reported.
			message = String.format(
					ResManager.loadKDString("公式中包含无效的拓展字段%s，请修改公式后重新保存。", "ExtendCalLogicSettingPlugin_1",
							"fi-bcm-formplugin"),
					TemplateExtendModelRefUtil.showNumberAndNameFromMap(map, noDataCols));
		}
		if (StringUtils.isNotEmpty(message)) {
			throw new KDBizException(message);
		}

	}
	/**
	 * addDyClickListeners:初始化动态点击事件监听. <br/>
	 */
	private void addDyClickListeners() {
		// Keys were lowercased when loadData stored them, so the lowercasing here leaves them
		// unchanged.
		Map<String, String> controlSignMap = this.getControlSignMap();
		if (controlSignMap.isEmpty()) {
			return;
		}
		controlSignMap.entrySet().forEach(entry -> {
			this.addClickListeners(entry.getKey().toLowerCase());
		});
	}

	/**
	 * openFormulaEdit:openFormulaEdit公式编辑页. <br/>
	 * 
	 * @param key 选择按钮标识
	 */
	private void openFormulaEdit(String key) {

		// 指标选择器-Dialog
		FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setShowType(ShowType.Modal);
		// The model id is passed to the picker and also kept in the page cache.
		para.setCustomParam("KEY_MODEL_ID", this.getFormCustomParam("KEY_MODEL_ID"));
		this.getPageCache().put("KEY_MODEL_ID", this.getFormCustomParam("KEY_MODEL_ID").toString());

		// closeCallBack关闭回调
		String actionId = "";

		if ("btn_v".equals(key)) {
			actionId = OPENVFORMULA;
			para.setFormId("bcm_vformula");
			// The "mustinput" parameter lists dimension numbers whose picker field gets a not-null
			// check.
			List<String> list = (List<String>) this.getFormCustomParam("mustinput");
			FormulaTicketer<DynamicObject> ticketer = buildTicketer(list);
			para.setCustomParam("FormulaTicketer", this.toByteSerialized(ticketer));
			para.setCustomParam("formulanumber", VFormula.getVName().toLowerCase(Locale.ENGLISH));
			para.setCustomParam("displayProp", "name");
		}
		if ("btn_excrate".equals(key)) {
			actionId = OPENEXCRATEFORMULA;
			Formula formula=ResourcesLoaderUtil.getFormulaByNumber("excrate");
			ShowFormulaUtil.selectGuidePage(formula, para, (Long) this.getFormCustomParam("KEY_MODEL_ID"));
		}

		// The cursor index is stored in the page cache so closedCallBack can insert the picker
		// result at that position.
		int cursorIndex = FormulaEditHelper.getCursorIndex(this.getView(), key, EXTFOUMULAEDITTEXT);
		this.getPageCache().put("selectindex", Integer.toString(cursorIndex));
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	private FormulaTicketer buildTicketer(List<String> list) {
		FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
		IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
		DynamicObjectCollection alldims = QueryDimensionServiceHelper
				.getDimensionBaseInfos(this.getModelId());
		// Each dimension adds one ticket. Dimensions listed in mustinput get NotNullValidate and a
		// TRUE third flag. User-defined member trees are keyed by sugarF7Key(entity, number), so
		// several of them sharing one entity each keep their own ticket; all others are keyed by
		// entity.
		for (DynamicObject obj : alldims) {
			String entity = obj.getString("membermodel");
			String number = obj.getString("number");
			String name = obj.getString("name");
			if (list.contains(number)) {
				String sign = entity;
				if ("bcm_userdefinedmembertree".equals(entity)) {
					sign = sugarF7Key(entity, number);
				}
				ticketer.addTicket(sign,
						new FTicket<>(entity, name, notnull, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE));
				continue;
			}
			if ("bcm_userdefinedmembertree".equals(entity)) {
				String sign = sugarF7Key(entity, number);
				ticketer.addTicket(sign,
						new FTicket<>(entity, name, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE));
				continue;
			}
			ticketer.addTicket(entity,
					new FTicket<>(entity, name, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE));

		}
		return ticketer;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Acts only on results from the two pickers and ignores a null return, such as a picker
		// closed without a choice.
		if ((OPENVFORMULA.equals(actionId) || OPENEXCRATEFORMULA.equals(actionId))&& evt.getReturnData() != null) {
			if (this.getPageCache().get("selectindex") != null) {
				// Inserts at the saved index, then removes it so a later callback cannot reuse a
				// stale position; without an index it falls back to the current cursor.
				int cursorIndex = Integer.parseInt(this.getPageCache().get("selectindex"));
				this.getModel().setValue(EXTFOUMULAEDITTEXT, FormulaEditHelper
						.insertCharacter((String) this.getModel().getValue(EXTFOUMULAEDITTEXT), evt.getReturnData().toString(), cursorIndex));
				this.getPageCache().remove("selectindex");
			} else {
				FormulaEditHelper.insertExpression(this.getView(), actionId, EXTFOUMULAEDITTEXT,
						evt.getReturnData().toString());
			}
		}
	}

	/**
	 * loadData:加载数据. <br/>
	 */
	private void loadData() {
		// Builds the column panel, registers its buttons in the sign map, renders the page and
		// then loads the starting formula.
		Page page = this.getPage(this.getView());
		// page不存在时新建
		page = page == null ? new Page() : page;
		// 可选列面板
		Area optionalcolsArea = new Area(OPTIONALCOLSPANEL);
		Map<String, String> controlSignMap = this.getControlSignMap();
		List<String> cols = this.getCols();
		// 由列编码构成按钮，添加到可选列面板中，并记录控件标识与列编码的映射
		if (cols != null && !cols.isEmpty()) {
			cols.forEach(colNumber -> {
				// The lowercase number serves as the control sign; an existing mapping for the
				// same sign is kept rather than replaced.
				String lowerCaseNumber = colNumber.toLowerCase();

				optionalcolsArea.addElement(this.fillValueElememt(colNumber, lowerCaseNumber));
				if (!controlSignMap.containsKey(lowerCaseNumber)) {
					controlSignMap.put(lowerCaseNumber, colNumber);
				}
			});
			// Written back because getControlSignMap returned a deserialized copy; without this,
			// later clicks could not resolve column buttons.
			if (!controlSignMap.isEmpty()) {
				updateNumberCache(CODEMAPPINGCONTROL, controlSignMap);
			}

		}
		// The area is added and the page stored and rendered before values are set, so the button
		// controls exist when they receive values.
		page.addArea(optionalcolsArea);
		this.setPage(this.getView(), page);
		page.updatePage(this.getView());

		// 各个控件赋值字段名称
		optionalcolsArea.getElementListList().forEach(element -> {
			// Each button's value is set to its field name, which is empty when the column has no
			// known entry.
			this.getModel().setValue(element.getSign(), element.getName());
		});

		// Prefills the editor with a formula passed in by the caller, if any.
		if (this.getFormCustomParam("formula") != null) {
			this.getModel().setValue(EXTFOUMULAEDITTEXT, this.getFormCustomParam("formula"));
		}
	}

	/**
	 * fillValueElememt: 构建按钮控件，显示字段名称 <br/>
	 * 
	 * @param number 列编码
	 * @param sign 控件标识
	 * @return 按钮控件
	 */
	private ButtonElement fillValueElememt(String number, String sign) {
		// The name is taken from the dimension for DimFieldEntry and from the extended field for
		// ExtFieldEntry; a missing or other entry gives an empty label.
		Map<String, DynaEntityObject> map = this.getNumberMap();
		DynaEntityObject value = map.get(number);
		String name = "";
		if ((Object) value instanceof DimFieldEntry) {
			name = ((DimFieldEntry) (Object) value).getDimension().getName();
		} else if ((Object) value instanceof ExtFieldEntry) {
			name = ((ExtFieldEntry) (Object) value).getExtField().getName();
		}
		ButtonElement element = new ButtonElement(sign, name);
		element.setShowLabel(Boolean.FALSE);
		element.setTextAlign("center");
		element.setFieldTextAlign("center");
		return element;
	}

	/**
	 * The "cols" parameter holds a Base64-serialized list of column numbers; when it is absent an
	 * empty list is returned.
	 */
	private List<String> getCols() {
		if (this.getFormCustomParam("cols") == null) {
			return new ArrayList<>(16);
		}
		return (List) SerializationUtils.deSerializeFromBase64((String) this.getFormCustomParam("cols"));
	}

	/**
	 * Copies the Base64 "extfieldmap" parameter into the page cache as the number map; when it is
	 * absent the cache stays empty and buttons get empty labels.
	 */
	private void initExtMap() {
		if (this.getFormCustomParam("extfieldmap") == null) {
			return;
		}
		this.updateNumberCache(CODEMAPPINGMEMBER,
				SerializationUtils.deSerializeFromBase64((String) this.getFormCustomParam("extfieldmap")));
	}

}
