/*
 * Backs a formula editor for inner-trade fields, held in a custom text control, where each
 * function is added or edited through its own modal setting form. On new data the incoming formula
 * is split into plain text and function calls and rewritten into display form; some function
 * buttons are hidden depending on form parameters. When a setting form closes, its returned
 * formula and name go into the page cache under a token sign, and the token is inserted into the
 * control or the text is rebuilt. Clicking a token (the "f(x)" event) reopens its form with the
 * cached text. Confirm leads to the "getText" event, which translates the tokens through the page
 * cache, validates the result and returns formula and name to the parent form.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.NameExpr;

import org.apache.commons.lang.StringUtils;

public class InnerTradeFormulaPlugin extends AbstractBaseFormPlugin implements SubPage {
    /**
     * Custom parameter read from this form's own show parameter and passed on unchanged whenever a
     * token's setting form is reopened.
     */
    private static final String ENABLE = "enable";

    public static final String FORMULA = "formula";

    public static final String FORMULA_NAME = "formula_name";

    public static final String NAME = "name";
    /**
     * Key of the custom control that holds the editable formula text; all helper payloads are sent
     * to it.
     */
    private static final String FORMULA_TEXT = "formulatext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the six function buttons plus confirm and cancel; cancel has no case in click,
        // so clicking it only runs the base class handling.
        this.addClickListeners("mf", "gev", "esp", "lyv", "dvb", "pn", "confirm", "cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dvb button is hidden only when the "usage" parameter equals "1"; an absent parameter
        // leaves it visible.
        this.getView().setVisible(!"1".equals(this.getFormCustomParam("usage")), "dvb");
        // With no format arguments this is the literal "f(x)", the same name customEvent handles
        // when a function token is clicked.
        String hideFunctions = String.format("f(x)");
        CustomControl custom = this.getView().getControl(FORMULA_TEXT);
        String formulaText = (String) getFormCustomParam(FORMULA);
        if (StringUtils.isNotBlank(formulaText)) {
            // An existing formula is first converted into display form, with function calls
            // resolved to readable names, before it is loaded into the control.
            formulaText = buildFormulaDisplay(formulaText);
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide(formulaText, hideFunctions));
        } else {
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide(new JSONObject(), hideFunctions));
        }
        hideLyvFormula();
    }

    private void hideLyvFormula() {
        // Queries the extension model field by the "fieldId" parameter to learn its data type.
        Long fieldId = (Long) getFormCustomParam("fieldId");
        DynamicObject filed = QueryServiceHelper.queryOne("bcm_extmodelfield", "id, " + "extfield.datatype",
                new QFilter[]{new QFilter("id", "=", fieldId)});
        // The lyv button is hidden when the field is not found or when its data type is contained
        // in the text data types, so lyv stays available only for fields found with a non-text
        // type.
        if (filed == null || IntrConstant.DB_TEXT_DATA_TYPE.contains(filed.getString("extfield.datatype"))) {
            getView().setVisible(false, "lyv");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Context passed to every setting form opened from a button; the same values are passed
        // again by showVPanel when a token is reopened.
        Map<String, Object> params = new HashMap();
        params.put("KEY_MODEL_ID", getModelId());
        params.put("templateid", getFormCustomParam("templateid"));
        params.put("seller", getFormCustomParam("seller"));
        params.put("purchaser", getFormCustomParam("purchaser"));
        params.put("mergenode", getFormCustomParam("mergenode"));
        String formId;
        String actionId;
        switch (key) {
            case "esp":
                // Only esp opens in draft mode and gets a share scale type, which defaults to "1"
                // when not supplied.
                params.put("is_draft", true);
                params.put("sharescaletype", getSharescaletype());
                formId = "bcm_espfunctionset";
                // Each action id becomes the close callback id, so closedCallBack sees one of
                // these base ids when a new function is added.
                actionId = "espformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            case "gev":
                formId = "bcm_gevfunctionset";
                actionId = "gevformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            case "mf":
                formId = "bcm_mffunctionset";
                actionId = "mfformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            case "lyv":
                formId = "bcm_lyvfunctionset";
                actionId = "lyvformulacb";
                // Here only lyv receives fieldId, whereas showVPanel passes fieldId to every type.
                params.put("fieldId", getFormCustomParam("fieldId"));
                this.showFormulaPanel(formId, params, actionId);
                break;
            case "dvb":
                formId = "bcm_dvbfunctionset";
                actionId = "dvbformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            case "pn":
                formId = "bcm_pnfunctionset";
                actionId = "pnformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            case "confirm":
                CustomControl formulaControl = this.getView().getControl("formulatext");
                // Sends the control a get-text request; the "getText" branch of customEvent
                // handles the text that comes back.
                formulaControl.setData(FormulaServiceHelper.packGetText());
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventText = evt.getEventArgs();
        switch (evt.getEventName()) {
            // The event text is a token sign saved by closedCallBack; param is that token's cached
            // formula text. The prefix picks the setting form; none of the six prefixes starts
            // another, so the order of checks does not change the result.
            case "f(x)":
                if (StringUtils.isEmpty(eventText)) {
                    break;
                }
                String param = getPageCache().get(eventText);
                if (eventText.startsWith("mfformulacb")) {
                    this.showVPanel("mfformulacb", eventText, param);
                    break;
                } else if (eventText.startsWith("gevformulacb")) {
                    this.showVPanel("gevformulacb", eventText, param);
                    break;
                } else if (eventText.startsWith("espformulacb")) {
                    this.showVPanel("espformulacb", eventText, param);
                    break;
                } else if (eventText.startsWith("lyvformulacb")) {
                    this.showVPanel("lyvformulacb", eventText, param);
                    break;
                } else if (eventText.startsWith("dvbformulacb")) {
                    this.showVPanel("dvbformulacb", eventText, param);
                    break;
                } else if (eventText.startsWith("pnformulacb")) {
                    this.showVPanel("pnformulacb", eventText, param);
                    break;
                }
                // A sign with none of the known prefixes opens nothing.
                break;
            case "getText":
                // Empty text means the user cleared the formula: the parent receives an empty
                // formula and name, and the form closes.
                if (StringUtil.isEmptyString(eventText)) {
                    Map<String, String> map = Maps.newHashMap();
                    map.put(FORMULA, "");
                    map.put(NAME, "");
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                } else {
                    // Removes newlines, then every character in Unicode category C (control,
                    // format, private-use, surrogate, unassigned), before the text is translated.
                    eventText = eventText.replaceAll("\n", "");
                    eventText = eventText.replaceAll("\\p{C}", "");
                    // The "ismodifer" flag is set by closedCallBack after an existing token was
                    // edited; this round trip only rebuilds the control text and must not close
                    // the form.
                    if (this.getPageCache().get("ismodifer") != null) {
                        String data = FormulaServiceHelper.rebuildFormula(eventText, getPageCache());
                        // Clearing the flag lets the next getText, from confirm, take the normal
                        // return path.
                        this.getPageCache().remove("ismodifer");
                        CustomControl control = this.getView().getControl(FORMULA_TEXT);
                        control.setData(FormulaServiceHelper.packUpdateText(data));
                        return;
                    }
                    // The helper result is split on "@@@" into formula and name, e.g. "A@@@B"
                    // gives formula "A" and name "B"; a bare "@@@" leaves both empty.
                    String transFormula = FormulaServiceHelper.transFormula(eventText, getPageCache());
                    String formulaText = "";
                    String formulaName = "";
                    if (!"@@@".equalsIgnoreCase(transFormula)) {
                        String[] fs = transFormula.split("@@@");
                        formulaText = fs[0];
                        formulaName = fs[1];
                    }
                    // Validation throws a business exception, which stops the return and close
                    // below, so the editor stays open for correction.
                    validateFormula(formulaText);
                    Map<String, String> map = Maps.newHashMap();
                    map.put(FORMULA, formulaText);
                    map.put(NAME, formulaName);
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        CustomControl control = this.getView().getControl(FORMULA_TEXT);
        Object returnData = evt.getReturnData();
        // A null return means the setting form was closed without data, and the control and cache
        // stay unchanged.
        if (returnData != null) {
            Map<String, Object> returnMap = (HashMap<String, Object>) returnData;
            String formulaText = returnMap.get(FORMULA).toString();
            String formulaName = returnMap.get(NAME).toString();
            String sign = actionId;
            Map<String, String> dataCache = Maps.newHashMap();
            // No cache entry under the action id means it is a base id from click, so a new sign
            // is derived and a token labelled with the name is added. Otherwise the id is an
            // existing sign from showVPanel, so the flag is set and the text is requested for
            // rebuilding.
            if (this.getPageCache().get(actionId) == null) {
                sign = FormulaServiceHelper.getComboSign(actionId);
                control.setData(FormulaServiceHelper.packAddText(sign, formulaName));
            } else {
                dataCache.put("ismodifer", "1");
                control.setData(FormulaServiceHelper.packGetText());
            }
            // Two entries per token: the sign maps to the formula text and sign + "name" to its
            // name, e.g. sign S gives keys S and "Sname".
            dataCache.put(sign, formulaText);
            dataCache.put(sign + NAME, formulaName);
            this.getPageCache().put(dataCache);
        }
    }


    /**
     * Opens a setting form modally for a new function; actionId comes back as the close callback
     * id so closedCallBack can tell which function was set.
     */
    private void showFormulaPanel(String formId, Map<String, Object> params, String actionId) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reopens the setting form for an existing token, with its cached formula as the "formula"
     * parameter; type chooses the form and key, the token sign, becomes the callback id so
     * closedCallBack finds the cache entry.
     */
    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // Forwards this form's own "enable" parameter to the reopened form.
        String enable = (String) this.getView().getFormShowParameter().getCustomParam(ENABLE);
        formShowParameter.setCustomParam(ENABLE, enable);
        formShowParameter.setCustomParam(FORMULA, param);
        formShowParameter.setCustomParam("fieldId", getFormCustomParam("fieldId"));
        formShowParameter.setCustomParam("templateid", getFormCustomParam("templateid"));
        formShowParameter.setCustomParam("seller", getFormCustomParam("seller"));
        formShowParameter.setCustomParam("purchaser", getFormCustomParam("purchaser"));
        formShowParameter.setCustomParam("mergenode", getFormCustomParam("mergenode"));
        // Independent checks on type; a type matching none of them leaves the form id unset.
        if ("mfformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_mffunctionset");
        }

        if ("gevformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_gevfunctionset");
        }

        if ("espformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_espfunctionset");
            formShowParameter.setCustomParam("is_draft", true);
            formShowParameter.setCustomParam("sharescaletype", getSharescaletype());
        }

        if ("lyvformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_lyvfunctionset");
        }

        if ("dvbformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_dvbfunctionset");
        }

        if ("pnformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_pnfunctionset");
        }

        CloseCallBack closeCallBack;
        // The key from customEvent is never null because empty event text is skipped there, so the
        // type fallback applies only to other callers.
        if (key != null) {
            closeCallBack = new CloseCallBack(this, key);
        } else {
            closeCallBack = new CloseCallBack(this, type);
        }

        formShowParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(formShowParameter);
    }

    /**
     * Name resolver passed to analyFullFormula while the display text is built. Each keyword check
     * uses contains, so it matches when the parameter is a substring of the keyword, e.g. "Year"
     * matches "currentYear"; these four cases return a localized label.
     */
    private String getDisplayName(Object obj) {
        String formulaParam = (String) obj;
        if ("currentYear".contains(formulaParam)) {
            return ResManager.loadKDString("当前财年", "PnFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]);
        }
        if ("currentPeriod".contains(formulaParam)) {
            return ResManager.loadKDString("当前期间", "PnFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        if ("startYear".contains(formulaParam)) {
            return ResManager.loadKDString("当前财年", "PnFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]);
        }

        if ("startPeriod".contains(formulaParam)) {
            return ResManager.loadKDString("年初期间", "PnFunctionSettingPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }

        // Model id for the lookup below; it is read only after the keyword checks.
        long modelId = getModelId();
        if (StringUtils.isEmpty(formulaParam)) {
            return formulaParam;
        }
        StringBuilder displayName = new StringBuilder();
        // The parameter is expected as "model number@field number". For "M1@F2": if extension
        // model M1 exists in the current model, the result is its name, "@" and the field's name;
        // otherwise it is "M1@F2" unchanged.
        String[] params = formulaParam.split("@");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", params[0]);
        DynamicObjectCollection extendsModelList = QueryServiceHelper.query("bcm_extendsmodel", "id,number,name", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(extendsModelList)) {
            displayName.append(params[0]);
        } else {
            displayName.append(extendsModelList.get(0).getString(NAME));
        }
        displayName.append("@");
        if (CollectionUtils.isEmpty(extendsModelList)) {
            displayName.append(params[1]);
        } else {
            IntrField field = ExtDimHelper.getTmpFieldByNum(extendsModelList.get(0).getLong("id"), params[1]);
            // When the field is not found, the result ends with "@" and no field name.
            if (field != null) {
                displayName.append(field.getName());
            }
        }
        return displayName.toString();
    }

    /**
     * Rejects a formula that fails to parse or whose parsed parts include a NameExpr; the inner
     * exception is also caught, so every failure surfaces as the same message.
     */
    private void validateFormula(String invFormula) {
        try {
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            boolean hasStr = parser.parse2(invFormula, encoder).stream().anyMatch((p) -> {
                return p instanceof NameExpr;
            });
            if (hasStr) {
                throw new KDBizException(ResManager.loadKDString("请检查公式。", "InnerTradeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请检查公式。", "InnerTradeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /*
    * 获取 sharescaletype 参数，未传入时默认为 "1"
    * */
    private String getSharescaletype() {
        String sharescaletype = (String) this.getFormCustomParam("sharescaletype");
        sharescaletype = StringUtils.isNotEmpty(sharescaletype) ? sharescaletype : "1";
        return sharescaletype;
    }

    private String buildFormulaDisplay(String formula) {
        // Repeatedly strips one leading piece, either plain text or one function call, and appends
        // its display form until nothing remains. For "1+Esp(a)" the first pass appends "1+" and
        // returns "Esp(a)"; the second resolves "Esp(a)" and returns "".
        StringBuffer sb = new StringBuffer();
        String tempData = buildFormulaDisplayByChild(formula, sb);
        while (tempData.length() > 0) {
            tempData = buildFormulaDisplayByChild(tempData, sb);
        }
        return sb.toString();
    }

    private String buildFormulaDisplayByChild(String data, StringBuffer sb) {
        List<Integer> indexList = new ArrayList<>();
        // Position of each function name's first occurrence; after -1 values are dropped and the
        // list is sorted, the smallest is where the next function starts.
        indexList.add(data.indexOf(FormulaEnum.Esp.name()));
        indexList.add(data.indexOf(FormulaEnum.Gev.name()));
        indexList.add(data.indexOf(FormulaEnum.Lyv.name()));
        indexList.add(data.indexOf(FormulaEnum.Dvb.name()));
        indexList.add(data.indexOf(FormulaEnum.Mf.name()));
        indexList.add(data.indexOf(FormulaEnum.Pn.name()));
        indexList = indexList.stream().filter(e -> e > -1).collect(Collectors.toList());
        Collections.sort(indexList);
        int beginPosition = -1;
        if (indexList.size() > 0) {
            beginPosition = indexList.get(0);
        }
        // Three cases: text before the next function is appended and the rest returned; with no
        // function left, everything is appended; a function at index 0 is resolved below.
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            sb.append(data);
            return "";
        } else {
            try {
                // Only reached when a function name starts at index 0; the item runs to the first
                // ')' in the string, so a nested call inside the arguments would be cut short
                // there. On any parse failure the rest of the formula is shown as it is written.
                String item = data.substring(beginPosition, data.indexOf(')') + 1);
                // The helper resolves the call through the page cache and model, using
                // getDisplayName for readable names.
                sb.append(FormulaServiceHelper.analyFullFormula(item, getPageCache(), getModelId(), this::getDisplayName));
                // Returns what follows the first ')', so the loop continues after this call.
                return data.substring(data.indexOf(')') + 1);
            } catch (Exception e) {
                sb.append(data);
                return "";
            }

        }
    }

}
