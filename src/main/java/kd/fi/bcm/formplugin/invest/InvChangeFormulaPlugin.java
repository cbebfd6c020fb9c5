/*
 * Drives an editor for an investment-change formula held in the custom text control
 * invchangeformulatext. Toolbar buttons open modal picker forms or the V-formula panel. Their
 * close callbacks return a formula and a display name, which closedCallBack caches under a combo
 * sign in both the page cache and FormulaServiceHelper's cache, then inserts into the control.
 * Clicking an existing token raises an f(x) event that reopens the matching form with its cached
 * formula; the edited result replaces the cache entry under the same key and sets an ismodifer
 * flag, so the next getText rebuilds the display instead of closing. On confirm, getText cleans
 * and checks the text, translates it through the page cache into formula@@@name, parses it and
 * returns formula and name to the parent form.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NameExpr;

public class InvChangeFormulaPlugin extends AbstractBaseFormPlugin {
	/**
	 * Records the exception when translating a V formula's display name fails in closedCallBack,
	 * just before the generic check-formula error is raised.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvChangeFormulaPlugin.class);

	/**
	 * Custom-param key whose value "C" disables the confirm button here and, in showVPanel, every
	 * dimension ticket of the V panel; the value is also forwarded to that panel.
	 */
	private static final String ENABLE = "enable";
	/**
	 * Key used for the formula custom param passed in and out of forms and for the formula entry
	 * of the map returned to the parent.
	 */
	public static final String FORMULA = "formula";
	/**
	 * Custom-param key holding a JSON array of control keys that disableBtn hides.
	 */
	public static final String DISABLE_BTN = "disable_btn";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Keys here are dispatched by click; each picker form opened there gets a close callback
		// id that closedCallBack matches exactly.
		addClickListeners("v", "inv", "esp", "bn", "getinvper", "getinvact", "desp", "confirm", "cancel",
				"getjlentry");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// "v" opens the V-formula panel with no token key and no formula, so showVPanel sets it up
		// as a new insertion with callback formulacb.
		if ("v".equals(key)) {
			showVPanel("formula_fx_", null, null);
		} else if ("inv".equals(key)) {
			// Picker forms get the model id and a callback id equal to their prefix;
			// closedCallBack's exact-match branches treat such ids as new insertions that take a
			// fresh combo sign.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_invfunctionset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, "invformulacb");
			formShowParameter.setCloseCallBack(closeCallBack);
			getView().showForm(formShowParameter);
		} else if ("esp".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_espfunctionset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			// The esp form also gets is_draft, invrelationtype and the share scale type, which
			// defaults to "1" when absent; in view status it opens in this form's status.
			formShowParameter.setCustomParam("is_draft", getFormCustomParam("is_draft"));
			formShowParameter.setCustomParam("invrelationtype", getFormCustomParam("invrelationtype"));
			if (isViewStatus()) {
				formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
			}
			formShowParameter.setCustomParam("sharescaletype", getShareScaleType());
			CloseCallBack closeCallBack = new CloseCallBack(this, "espformulacb");
			formShowParameter.setCloseCallBack(closeCallBack);
			getView().showForm(formShowParameter);
		} else if ("bn".equals(key)) {
			// "bn" needs no picker: the fixed text Bn() and its localized name are cached under
			// the plain key "bn", not a combo sign, and the name is inserted into the control at
			// once.
			CustomControl custom = getView().getControl("invchangeformulatext");
			Map<String, String> dataCache = Maps.newHashMap();
			dataCache.put(key, "Bn()");
			dataCache.put(key + "name", ParamConstant.getBNFORMULACBName());
			// Both the page cache and FormulaServiceHelper's cache are updated, as in
			// closedCallBack, because getText later resolves tokens through the page cache.
			this.getPageCache().put(dataCache);
			FormulaServiceHelper.cacheFormula(dataCache);
			custom.setData(CheckedFormulaUtil.packAddText(key, ParamConstant.getBNFORMULACBName()));
		} else if ("confirm".equals(key)) {
			CustomControl custom = getView().getControl("invchangeformulatext");
			// Confirm does not close the form itself; it asks the control for its text, which
			// comes back as the getText custom event handled in customEvent.
			custom.setData(CheckedFormulaUtil.packGetText());
		} else if ("getinvper".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_invperformula");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, "getinvperformulacb");
			formShowParameter.setCloseCallBack(closeCallBack);
			if (isViewStatus()) {
				formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
			}
			getView().showForm(formShowParameter);
		} else if ("getinvact".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_invactformula");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, "getinvactformulacb");
			formShowParameter.setCloseCallBack(closeCallBack);
			if (isViewStatus()) {
				formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
			}
			getView().showForm(formShowParameter);
		} else if ("desp".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_despfunctionset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			formShowParameter.setCustomParam("is_draft", getFormCustomParam("is_draft"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "despformulacb");
			formShowParameter.setCloseCallBack(closeCallBack);
			if (isViewStatus()) {
				formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
			}
			getView().showForm(formShowParameter);
		} else if ("getjlentry".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_getjlentryformula_inv");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, "getjlentryformulacb");
			formShowParameter.setCloseCallBack(closeCallBack);
			if (isViewStatus()) {
				formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
			}
			getView().showForm(formShowParameter);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		disableBtn();
		if (!isExistChangeTypeDimension()) {
			getView().setVisible(Boolean.FALSE, new String[]{"inv"});
		}
		// A formula passed in by the parent is expanded by analyFullFormula, which is given the
		// page cache and model id, before it is shown in the control.
		if (this.getFormCustomParam(FORMULA) != null) {
			String invFormula = (String) getFormCustomParam(FORMULA);
			String fullFormula = FormulaServiceHelper.analyFullFormula(invFormula, getPageCache(), getModelId());
			CustomControl custom = getView().getControl("invchangeformulatext");
			custom.setData(FormulaServiceHelper.packUpdateText(fullFormula));
		}
		if (this.getFormCustomParam(ENABLE) != null) {
			String enableStatus = (String) this.getFormCustomParam(ENABLE);
			// "C" disables confirm; any other value, or none, leaves it enabled.
			if ("C".equals(enableStatus)) {
				getView().setEnable(Boolean.FALSE, new String[]{"confirm"});
			}
		}
	}

	/**
	 * Any custom-param value other than a JSON array is ignored, and each array entry is cast to
	 * String, so entries must be control keys given as strings. In view status "v" and "esp" are
	 * hidden as well.
	 */
	private void disableBtn() {
		Object disableBtn = getFormCustomParam(DISABLE_BTN);
		if (disableBtn instanceof JSONArray) {
			JSONArray array = (JSONArray) disableBtn;
			for (Object btn : array) {
				getView().setVisible(Boolean.FALSE, new String[]{(String) btn});
			}
		}

		if (isViewStatus()) {
			getView().setVisible(Boolean.FALSE, new String[]{"v", "esp"});
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// For f(x) the args carry the clicked token key, empty for a new V formula; for getText
		// they carry the control's whole text.
		String key = e.getEventArgs();
		switch (e.getEventName()) {
			case "f(x)":
				// An empty key starts a new V formula: a VFormula with an empty ParamList is
				// serialized as the panel's starting text.
				if (StringUtils.isEmpty(key)) {
					VFormula v = new VFormula();
					v.initParam(new ParamList());
					showVPanel("formula_fx_", null, v.toString());
				} else if (key.startsWith("formula_fx_")) {
					showVPanel("formula_fx_", key, getPageCache().get(key));
				} else if (key.startsWith("invformulacb")) {
					showVPanel("invformulacb", key, getPageCache().get(key));
				} else if (key.startsWith("espformulacb")) {
					showVPanel("espformulacb", key, getPageCache().get(key));
				} else if (key.startsWith("getinvperformulacb")) {
					showVPanel("getinvperformulacb", key, getPageCache().get(key));
				} else if (key.startsWith("getinvactformulacb")) {
					showVPanel("getinvactformulacb", key, getPageCache().get(key));
				} else if (key.startsWith("despformulacb")) {
					showVPanel("despformulacb", key, getPageCache().get(key));
				} else if (key.startsWith("getjlentryformulacb")) {
					showVPanel("getjlentryformulacb", key, getPageCache().get(key));
				}
				break;
			case "getText":
				String text = e.getEventArgs();
				Map<String, String> maps = Maps.newHashMap();
				// Empty text returns an empty formula and name and closes, skipping every check
				// below.
				if (StringUtil.isEmptyString(text)) {
					maps.put(FORMULA, "");
					maps.put("name", "");
					getView().returnDataToParent(maps);
					getView().close();
					return;
				}
				// 公式中包含\n或者\uFEFF,影响公式正常运行,走到这里是点击确定的时候,可以直接替换掉,避免抄公式,会带入\n等问题
				text = text.replaceAll("\n", "");
				// \p{C} covers Unicode control, format, private-use and unassigned characters, so
				// tabs, carriage returns and the byte-order mark are removed too.
				text = text.replaceAll("\\p{C}", "");

				// && binds tighter than ||: text containing {"bn"} is rejected unless it is
				// exactly {"bn"}, and any % is rejected. For example {"bn"} passes, while {"bn"}+1
				// and 10% fail.
				if (text.contains("{\"bn\"}") && !"{\"bn\"}".equals(text) || text.contains("%")) {
					throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
				}
				// ismodifer is set by closedCallBack after a token is re-edited; this getText
				// reply then only rebuilds the display from the page cache and clears the flag,
				// leaving the form open.
				if (this.getPageCache().get("ismodifer") != null) {
					String data = FormulaServiceHelper.rebuildFormula(text, this.getPageCache());
					this.getPageCache().remove("ismodifer");
					CustomControl custom = getView().getControl("invchangeformulatext");
					custom.setData(FormulaServiceHelper.packUpdateText(data));
					return;
				}
				// In view status the form closes here without returning data, so no validation
				// runs.
				if (isViewStatus()) {
					getView().close();
					return;
				}
				if (ChkCheckServiceHelper.isChinese(text)) {
					throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。", "InvChangeFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]));
				}

				// Entries held in the application cache under invchangeformulacache are merged
				// into the page cache so transFormula can resolve them as well.
				LinkedHashMap fullcache = (LinkedHashMap) AppCacheServiceHelper.get("invchangeformulacache");
				if (fullcache != null) {
					this.getPageCache().put(fullcache);
				}

				String str = FormulaServiceHelper.transFormula(text, this.getPageCache());
				String invFormula = "";
				String formulaName = "";
				// The result has the form formula@@@name. A bare @@@ leaves both parts empty;
				// otherwise part 0 is the formula and part 1 its name, and these overwrite the map
				// entries below.
				if ("@@@".equalsIgnoreCase(str)) {
					maps.put(FORMULA, "");
					maps.put("name", "");
				} else {
					String[] fs = str.split("@@@");
					invFormula = fs[0];
					formulaName = fs[1];
				}

				maps.put(FORMULA, invFormula);
				maps.put("name", formulaName);

				ExpressParser parser = new ExpressParser();
				EncoderService encoder = new EncoderService();
				// 表样公式中含有比较符号时报错
				ValidateFormula(invFormula);

				// parse checks the syntax and parse2 lists the expressions, and any NameExpr among
				// them is rejected. That throw is itself caught below, so every parse failure and
				// every NameExpr end in the same check-formula error and the form stays open.
				try {
					parser.parse(invFormula, encoder);
					List<Expression> expres = parser.parse2(invFormula, encoder);
					boolean hasStr = expres.stream().anyMatch(p -> p instanceof NameExpr);
					if (hasStr) {
						throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
					}
				} catch (Exception e1) {
					throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
				}

				// Only a formula that passes every check reaches here; the parent receives the
				// formula-and-name map and the form closes.
				getView().returnDataToParent(maps);
				getView().close();
				break;
			default:
				break;
		}
	}

	/**
	 * 表样公式的时候，不能是以下符号:"=",">","≥","<","≤","<>"
	 * @param invFormula 投资变动类型公式
	 */
	private void ValidateFormula(String invFormula) {
		// The cast needs is_draft to be a Boolean or absent; any other type would throw
		// ClassCastException.
		Boolean isInvSheet = (Boolean) getFormCustomParam("is_draft");
		// The pattern catches "=", ">", "<", "≥", "≤" and a backslash. "<>" is not in the
		// class; "<>" is caught through "<". It runs only when the form was opened with is_draft
		// set to Boolean TRUE, and a missing or false value skips the check.
		if (Boolean.TRUE.equals(isInvSheet) && invFormula.matches(".*[\\=\\>\\<\\\\≥≤].*")) {
			throw new KDBizException("表样公式不能使用符号：\"=\"、\">\"、\"≥\"、\"<\"、\"≤\"、\"<>\",请检查公式。");
		}
	}

	/**
	 * Builds one modal form for both new V formulas and re-edits. It starts as the V panel and is
	 * given the model id, is_draft, enable, the serialized dimension tickets and the formula
	 * param; the form id and callback are then chosen from type and key.
	 */
	private void showVPanel(String type, String key, Object param) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_invvformula");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		formShowParameter.setCustomParam("is_draft", getFormCustomParam("is_draft"));
		// enable is read from this form's params and forwarded; "C" disables every ticket before
		// the ticketer is serialized.
		String enable = (String) this.getView().getFormShowParameter().getCustomParam(ENABLE);
		formShowParameter.setCustomParam(ENABLE, enable);
		FormulaTicketer<DynamicObject> ticketer = buildTicketer(type, key);
		if ("C".equals(enable)) {
			ticketer.forEach((e) -> e.getValue().setEnable(false));
		}
		formShowParameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
		formShowParameter.setCustomParam(FORMULA, param);

		CloseCallBack closeCallBack;

		// With a key, a token is being re-edited: the form matching the type is opened and the
		// callback id is the key itself, so closedCallBack routes it by prefix. For "formula_fx_"
		// no branch matches and the V panel stays.
		if (key != null) {

			if ("invformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_invfunctionset");
			} else if ("espformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_espfunctionset");
			} else if ("getinvperformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_invperformula");
			} else if ("getinvactformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_invactformula");
			} else if ("despformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_despfunctionset");
			} else if ("getjlentryformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_getjlentryformula_inv");
			}
			closeCallBack = new CloseCallBack(this, key);
		} else {
			// Without a key a new token is inserted; "formula_fx_" keeps the V panel with callback
			// formulacb, which closedCallBack handles apart from the formula_fx_ prefix branch.
			if ("formula_fx_".equals(type)) {
				closeCallBack = new CloseCallBack(this, "formulacb");
			} else if ("espformulacb".equals(type)) {
				formShowParameter.setFormId("bcm_espfunctionset");
				closeCallBack = new CloseCallBack(this, "espformulacb");
			} else {
				formShowParameter.setFormId("bcm_invfunctionset");
				closeCallBack = new CloseCallBack(this, "invformulacb");
			}
		}

		if (isViewStatus()) {
			formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
		}
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Adds one ticket per dimension of the model, grouped by member model. Entity, ic, mycompany
	 * and currency models are keyed by model, with no validator and both flags false. Account,
	 * changetype, userdefined, audittrial and any unlisted model are keyed by sugarF7Key(model,
	 * number) and use the not-null validator. Scene, fy, period and process models are keyed by
	 * model, with no validator.
	 */
	private FormulaTicketer buildTicketer(String type, String key) {
		FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();

		IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
		DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());// 所有的维度

		for (DynamicObject obj : alldims) {
			String entity = obj.getString("membermodel");
			String number = obj.getString("number");
			String name = obj.getString("name");
			if ("bcm_entitymembertree".equals(entity) || "bcm_icmembertree".equals(entity)
					|| "bcm_mycompanymembertree".equals(entity) || "bcm_currencymembertree".equals(entity)) {
				ticketer.addTicket(entity, new FTicket<>(entity, name, null, false, false));
			} else if ("bcm_accountmembertree".equals(entity) || "bcm_changetypemembertree".equals(entity)
					|| "bcm_userdefinedmembertree".equals(entity) || "bcm_audittrialmembertree".equals(entity)) {
				String sign = sugarF7Key(entity, number);
				ticketer.addTicket(sign, new FTicket<>(entity, name, notnull, true, true, true));
			} else if ("bcm_scenemembertree".equals(entity) || "bcm_fymembertree".equals(entity)
					|| "bcm_periodmembertree".equals(entity) || "bcm_processmembertree".equals(entity)) {
				ticketer.addTicket(entity, new FTicket<>(entity, name, null, true, true));
			} else {
				String sign = sugarF7Key(entity, number);
				ticketer.addTicket(sign, new FTicket<>(entity, name, notnull, true, true, true));
			}
		}
		return ticketer;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String key = e.getActionId();
		CustomControl custom = getView().getControl("invchangeformulatext");
		Object data = e.getReturnData();
		// A null return leaves the control and both caches untouched.
		if (data != null) {
			Map<String, String> dataCache = Maps.newHashMapWithExpectedSize(16);
			// An exact callback id marks a new insertion: a fresh combo sign is taken for the
			// prefix, the returned formula and name are cached under sign and sign+"name", and the
			// name is added to the control.
			if (key.equals("invformulacb")) {
				String sign = FormulaServiceHelper.getComboSign("invformulacb");
				String invFormula = ((HashMap) data).get(FORMULA).toString();
				String invFormulaName = ((HashMap) data).get("name").toString();
				custom.setData(CheckedFormulaUtil.packAddText(sign, invFormulaName));
				dataCache.put(sign, invFormula);
				dataCache.put(sign + "name", invFormulaName);
			} else if (key.equals("espformulacb")) {
				String sign = FormulaServiceHelper.getComboSign("espformulacb");
				String espformula = ((HashMap) data).get(FORMULA).toString();
				String espformulaName = ((HashMap) data).get("name").toString();
				dataCache.put(sign, espformula);
				dataCache.put(sign + "name", espformulaName);
				custom.setData(CheckedFormulaUtil.packAddText(sign, espformulaName));
			} else if (key.equals("formulacb")) {
				// The V formula comes back as a plain string. If translating its display name
				// fails, the error is logged and the check-formula error is raised, so nothing is
				// cached and no text is added to the control.
				String sign = FormulaServiceHelper.getComboSign("formula_fx_");
				String vformula = data.toString();
				dataCache.put(sign, vformula);
				try {
					String returnData = InvestServiceHelper.translateInvformla(vformula, getModelId());
					dataCache.put(sign + "name", returnData);
					custom.setData(CheckedFormulaUtil.packAddText(sign, returnData));
				} catch (Exception e1) {
					log.error("error", e1);
					throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
				}
			} else if (key.equals("getinvperformulacb")) {
				String sign = FormulaServiceHelper.getComboSign("getinvperformulacb");
				String invFormula = ((HashMap) data).get(FORMULA).toString();
				String invFormulaName = ((HashMap) data).get("name").toString();
				custom.setData(CheckedFormulaUtil.packAddText(sign, invFormulaName));
				dataCache.put(sign, invFormula);
				dataCache.put(sign + "name", invFormulaName);
			} else if (key.equals("getinvactformulacb")) {
				String sign = FormulaServiceHelper.getComboSign("getinvactformulacb");
				String invFormula = ((HashMap) data).get(FORMULA).toString();
				String invFormulaName = ((HashMap) data).get("name").toString();
				custom.setData(CheckedFormulaUtil.packAddText(sign, invFormulaName));
				dataCache.put(sign, invFormula);
				dataCache.put(sign + "name", invFormulaName);
			} else if (key.equals("despformulacb")) {
				String sign = FormulaServiceHelper.getComboSign("despformulacb");
				String invFormula = ((HashMap) data).get(FORMULA).toString();
				String invFormulaName = ((HashMap) data).get("name").toString();
				custom.setData(CheckedFormulaUtil.packAddText(sign, invFormulaName));
				dataCache.put(sign, invFormula);
				dataCache.put(sign + "name", invFormulaName);
			} else if (key.equals("getjlentryformulacb")) {
				String sign = FormulaServiceHelper.getComboSign("getjlentryformulacb");
				// This form returns a plain string; the displayed name is always the fixed
				// localized label.
				String invFormula = data.toString();
				String invFormulaName = ResManager.loadKDString("分录数", "InvChangeFormulaPlugin_3",
						"fi-bcm-formplugin", new Object[0]);
				custom.setData(CheckedFormulaUtil.packAddText(sign, invFormulaName));
				dataCache.put(sign, invFormula);
				dataCache.put(sign + "name", invFormulaName);
			} else {
				// Any other id is a token key from a re-edit. The new formula replaces the cached
				// one under the same key and nothing is added to the control; ismodifer plus
				// packGetText then trigger a getText that rebuilds the display.
				if (key.startsWith("invformulacb")) {
					String invFormula = ((HashMap) data).get(FORMULA).toString();
					String invFormulaName = ((HashMap) data).get("name").toString();
					dataCache.put(key, invFormula);
					dataCache.put(key + "name", invFormulaName);
				} else if (key.startsWith("espformulacb")) {
					String espformula = ((HashMap) data).get(FORMULA).toString();
					String espformulaName = ((HashMap) data).get("name").toString();
					dataCache.put(key, espformula);
					dataCache.put(key + "name", espformulaName);
				} else if (key.startsWith("getinvperformulacb") || key.startsWith("getinvactformulacb")
						|| key.startsWith("despformulacb")) {
					String formula = ((HashMap) data).get(FORMULA).toString();
					String formulaName = ((HashMap) data).get("name").toString();
					dataCache.put(key, formula);
					dataCache.put(key + "name", formulaName);
				} else if (key.startsWith("formula_fx_")) {
					String vformula = data.toString();
					String vFormulaName;
					// If translating the name fails, the check-formula error is raised before
					// anything is cached, so the previous entry for this key stays.
					try {
						vFormulaName = InvestServiceHelper.translateInvformla(vformula, getModelId());
						dataCache.put(key, vformula);
						dataCache.put(key + "name", vFormulaName);
					} catch (Exception e1) {
						log.error("error", e1);
						throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
					}
				} else if (key.startsWith("getjlentryformulacb")) {
					String formula = data.toString();
					String formulaName = ResManager.loadKDString("分录数", "InvChangeFormulaPlugin_3",
							"fi-bcm-formplugin", new Object[0]);
					try {
						dataCache.put(key, formula);
						dataCache.put(key + "name", formulaName);
					} catch (Exception e1) {
						log.error("error", e1);
					}
				}
				dataCache.put("ismodifer", "1");
				custom.setData(CheckedFormulaUtil.packGetText());
			}
			// Both caches are written only after a branch completes; an exception above skips this
			// step.
			this.getPageCache().put(dataCache);
			FormulaServiceHelper.cacheFormula(dataCache);
		}
	}

	/**
	 * Returns the sharescaletype param, or "1" when it is null or empty.
	 */
	private String getShareScaleType() {
		String sharescaletype = (String) getFormCustomParam("sharescaletype");
		return StringUtils.isNotEmpty(sharescaletype) ? sharescaletype : "1";
	}

}
