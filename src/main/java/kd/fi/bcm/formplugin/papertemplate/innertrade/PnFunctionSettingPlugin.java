/*
 * Lets the user set the four arguments of a Pn formula (start year, start period, end year and end
 * period), each either as an extension model plus one of its fields or as a built-in default. When
 * the form opens with a "formula" custom parameter, afterCreateNewData parses it, and getElInfo
 * turns each "number@fieldNumber" argument back into a model record and field, which setModelValue
 * writes into the model, field-id and text controls. Clicking a text control opens a picker, and
 * closedCallBack stores what the picker returns. Confirm runs validate, builds the formula text
 * and a readable name through getFormulaEl, returns both to the parent and closes the form.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * PN函数设置插件
 */
public class PnFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {

    // 右侧当前财年模型
    public static final String KEY_SYMODEL = "startyearmodel";
    // 右侧当前财年拓展维字段
    public static final String KEY_SYFILED = "startyearfieldid";
    // 右侧当前财年控件
    public static final String KEY_SYTEXT = "startyeartext";

    // 右侧当前期间模型
    public static final String KEY_SMMODEL = "startmonthmodel";
    // 右侧当前期间拓展维字段
    public static final String KEY_SMFILED = "startmonthfieldid";
    // 右侧当前期间控件
    public static final String KEY_SMTEXT = "startmonthtext";

    // 右侧当前财年模型
    public static final String KEY_EYMODEL = "endyearmodel";
    // 右侧当前财年拓展维字段
    public static final String KEY_EYFILED = "endyearfieldid";
    // 右侧当前财年控件
    public static final String KEY_EYTEXT = "endyeartext";

    // 右侧当前期间模型
    public static final String KEY_EMMODEL = "endmonthmodel";
    // 右侧当前期间拓展维字段
    public static final String KEY_EMFILED = "endmonthfieldid";
    // 右侧当前期间控件
    public static final String KEY_EMTEXT = "endmonthtext";

    // 确定按钮
    public static final String BTN_CONFIRM = "confirm";

    /**
     * key值对应
     */
    {
        // This block runs on every construction and puts the same four text-control-to-field-id
        // pairs into the shared static map, so repeated runs only overwrite identical entries.
        // click uses this map to tell a picker click apart from other clicks.
        KEY_CLICKMAP.put(KEY_SYTEXT, KEY_SYFILED);
        KEY_CLICKMAP.put(KEY_SMTEXT, KEY_SMFILED);
        KEY_CLICKMAP.put(KEY_EYTEXT, KEY_EYFILED);
        KEY_CLICKMAP.put(KEY_EMTEXT, KEY_EMFILED);
    }

    /**
     * 控件对应的拓展维字段
     */
    private static Map<String,String> KEY_CLICKMAP = new ConcurrentHashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //控件点击
        this.addClickListeners(BTN_CONFIRM, KEY_SYTEXT,KEY_SMTEXT, KEY_EYTEXT, KEY_EMTEXT);
        this.addBeforeF7SelectListener(KEY_SYMODEL,KEY_SMMODEL, KEY_EYMODEL, KEY_EMMODEL);
    }

    private void addBeforeF7SelectListener(String ...keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化视图
        if (getFormCustomParam("formula") != null) {
            // The formula is expected to hold one function with four parameters in the order start
            // year, start period, end year, end period. Fewer than four raises an exception, which
            // is caught, logged and shown to the user, and the fields are left empty.
            String formulaText = (String) this.getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
                // Only the first parsed function is read. A formula text with no function makes
                // get(0) throw, which is handled by the catch below.
                IFormula formula = pair.p2.get(0);
                ParamList paramList = formula.getParamList();
                Pair<DynamicObject, IntrField> syPair = this.getElInfo(paramList.get(0).toString()); // 右侧当前财年 拓展维字段
                Pair<DynamicObject, IntrField> smPair = this.getElInfo(paramList.get(1).toString()); // 右侧当前期间 拓展维字段
                Pair<DynamicObject, IntrField> eyPair = this.getElInfo(paramList.get(2).toString()); // 右侧当前财年 拓展维字段
                Pair<DynamicObject, IntrField> emPair = this.getElInfo(paramList.get(3).toString()); // 右侧当前期间 拓展维字段
                this.setModelValue(syPair,"startyear");
                this.setModelValue(smPair,"startmonth");
                this.setModelValue(eyPair,"endyear");
                this.setModelValue(emPair,"endmonth");
            } catch (Exception ex) {
                log.error("error", ex);
                this.getView().showTipNotification(ResManager.loadKDString("公式设置异常。", "PnFunctionSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // This runs whether or not parsing succeeded, so only the four text controls stay visible
        // while the hidden model and field-id values carry the selection.
        this.getView().setVisible(false,  KEY_SYMODEL ,KEY_SYFILED,KEY_SMMODEL,KEY_SMFILED,KEY_EYMODEL,KEY_EYFILED,KEY_EMMODEL,KEY_EMFILED);
    }

    /**
     * The three control keys are built from the prefix: "startyear" gives startyearmodel,
     * startyearfieldid and startyeartext, which match the KEY_SY constants. The text shows the
     * model name and field name joined by "@". A null pair, as returned for a default keyword,
     * leaves the controls untouched.
     */
    private void setModelValue(Pair<DynamicObject, IntrField> pair,String prefix) {
        if (pair!=null && pair.p1!=null && pair.p2!=null) {
            this.getModel().setValue(String.format("%smodel", prefix), pair.p1.getLong("id"));
            this.getModel().setValue(String.format("%sfieldid", prefix),pair.p2.getId());
            this.getModel().setValue(String.format("%stext", prefix),pair.p1.getString("name")+"@"+pair.p2.getName());
        }
    }

    /**
     * Reverses getFormulaEl. The four default keywords give null, so the controls stay empty and a
     * later confirm produces the same keyword again. An argument such as "M1@F1" is split at "@",
     * the extension model numbered M1 is looked up within the current model, and field F1 is read
     * from that model. Any other text also gives null.
     */
    private Pair<DynamicObject, IntrField> getElInfo(String funStr) {
        if ("currentYear".equals(funStr) || "currentPeriod".equals(funStr) || "startYear".equals(funStr) || "startPeriod".equals(funStr)) {
            return null;
        }
        if(funStr.contains("@")){
            String[] params = funStr.split("@");
            QFilter filter = new QFilter("model", "=", this.getModelId());
            DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name",
                    new QFilter[]{filter,
                                    new QFilter("number", "=", params[0])});
            IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"), params[1]);
            return Pair.onePair(modelDyn,field);
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (Objects.equals(BTN_CONFIRM, key)) {
            if (!this.validate()) {
                return;
            }
            // Each position falls back to its own keyword when its model or field is empty, so
            // none of these pairs is null.
            Pair<String, String> sy = getFormulaEl(KEY_SYMODEL,KEY_SYFILED);
            Pair<String, String> sm = getFormulaEl(KEY_SMMODEL,KEY_SMFILED);
            Pair<String, String> ey = getFormulaEl(KEY_EYMODEL,KEY_EYFILED);
            Pair<String, String> em = getFormulaEl(KEY_EMMODEL,KEY_EMFILED);
            // With only the start year set (model M1, field F1), the formula is the Pn code
            // followed by ("M1@F1","startPeriod","currentYear","currentPeriod"). The name uses the
            // same order with display texts, and an en dash separates the start period from the
            // end year.
            String formula = String.format("%1$s(\"%2$s\",\"%3$s\",\"%4$s\",\"%5$s\")",
                    FormulaEnum.Pn.getCode(), sy.p1, sm.p1, ey.p1, em.p1);
            String formulaName = String.format("%1$s(%2$s,%3$s—%4$s,%5$s)",
                    FormulaEnum.Pn.getText(), sy.p2, sm.p2, ey.p2, em.p2);
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", formula);
            map.put("name", formulaName);
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (KEY_CLICKMAP.containsKey(key)) {
            // The sibling keys come from the field key: "startmonthfieldid" gives the prefix
            // "startmonth", and from it "startmonthtext" and "startmonthmodel".
            String fieldKey = KEY_CLICKMAP.get(key);
            String suf = fieldKey.replace("fieldid", "");
            String keyText = suf + "text";
            String keyModel = suf + "model";
            FormShowParameter formShowParameter = new FormShowParameter();
            // The picker receives the mergenode custom parameter as filterModelId.
            formShowParameter.setCustomParam("filterModelId", this.getFormCustomParam("mergenode"));
            this.setFormShowParameter(this.getModel(), formShowParameter, "extendmodel", null, keyModel, fieldKey, keyText);
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * Returns a pair of formula token and display text. When both model and field are set, the
     * token is "modelNumber@fieldNumber" and the display is "modelName@fieldName"; if the field id
     * no longer resolves, the field part is empty, e.g. "M1@". Otherwise each of the four model
     * keys maps to its own default keyword with a localized label, and any other key gives two
     * empty strings.
     */
    private Pair<String, String> getFormulaEl(String model,String field) {
        Object m = this.getValue(model);
        Object f = this.getValue(field);
        if (m != null && f != null) {
            DynamicObject mDy = (DynamicObject) m;
            Long fieldId = (Long) f;
            String fieldNumber = "";
            String fieldName = "";
            IntrField intrField = ExtDimHelper.getTmpFieldById(fieldId);
            if (intrField != null) {
                fieldNumber = intrField.getNumber();
                fieldName = intrField.getName();
            }
            return Pair.onePair(String.format("%1$s@%2$s", mDy.getString("number"), fieldNumber),
                    String.format("%1$s@%2$s", mDy.getString("name"), fieldName));
        }
        if (KEY_EYMODEL.equals(model)) {
            return Pair.onePair("currentYear", ResManager
                    .loadKDString("当前财年", "PnFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        } else if (KEY_EMMODEL.equals(model)) {
            return Pair.onePair("currentPeriod", ResManager
                    .loadKDString("当前期间", "PnFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        } else if (KEY_SYMODEL.equals(model)) {
            return Pair.onePair("startYear", ResManager
                    .loadKDString("当前财年", "PnFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
        } else if (KEY_SMMODEL.equals(model)) {
            return Pair.onePair("startPeriod", ResManager
                    .loadKDString("年初期间", "PnFunctionSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair("", "");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The picker's action id and returned data are handed, together with the model, to the
        // inherited setExtendValue.
        this.setExtendValue(this.getModel(), actionId, e.getReturnData());

    }

    /**
     * Clears the model and field id behind any text control the user emptied, so that getFormulaEl
     * treats them as unset and emits the default keyword. It never rejects input and always
     * returns true.
     */
    private boolean validate() {
        if (StringUtils.isEmpty(((String) this.getValue(KEY_SYTEXT)))) {
            this.getModel().setValue(KEY_SYMODEL, null);
            this.getModel().setValue(KEY_SYFILED, null);
        }
        if (StringUtils.isEmpty(((String) this.getValue(KEY_SMTEXT)))) {
            this.getModel().setValue(KEY_SMMODEL, null);
            this.getModel().setValue(KEY_SMFILED, null);
        }
        if (StringUtils.isEmpty(((String) this.getValue(KEY_EYTEXT)))) {
            this.getModel().setValue(KEY_EYMODEL, null);
            this.getModel().setValue(KEY_EYFILED, null);
        }
        if (StringUtils.isEmpty(((String) this.getValue(KEY_EMTEXT)))) {
            this.getModel().setValue(KEY_EMMODEL, null);
            this.getModel().setValue(KEY_EMFILED, null);
        }
        return true;
    }
}
