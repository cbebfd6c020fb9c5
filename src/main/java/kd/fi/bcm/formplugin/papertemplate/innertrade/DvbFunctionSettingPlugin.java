/*
 * Dialog that builds a Dvb formula from an extended dimension member and a field. On opening, a
 * "formula" custom parameter, if present, is parsed to pre-fill the member, the field and the
 * display text. Clicking the text control opens a selector limited to digital data types and the
 * "seller" model id, and closedCallBack writes the choice back into the model. On confirm it
 * checks that the text is set, returns the formula and a display name to the parent, and closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * @Description 内部交易抵销报表模板-对端编码-扩展维成员-性质之间键入此函数带出的弹窗 dvb
 */
public class DvbFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {
    /**
     * 扩展维成员、性质、依据 控件
     */
    public static final String KEY_MODEL = "extendmodel";
    /**
     * Holds the field id as a Long; click reads it back with a cast.
     */
    public static final String KEY_FILED = "fieldid";
    public static final String KEY_BYMODEL = "byextendmodel";
    public static final String KEY_BYFILED = "byfieldid";
    public static final String BTN_CONFIRM = "confirm";
    public static final String KEY_TEXT = "modeltext";
    public static final String KEY_BYTEXT = "bymodeltext";

    @Override
    public void registerListener(EventObject e) {
        // Both text controls and the confirm button get click listeners. This plugin is the
        // before-F7 listener for both model edits.
        super.registerListener(e);
        addClickListeners(BTN_CONFIRM, KEY_TEXT, KEY_BYTEXT);
        BasedataEdit extendModelF7 = (BasedataEdit) getControl(KEY_MODEL);
        extendModelF7.addBeforeF7SelectListener(this);
        BasedataEdit byExtendModelF7 = (BasedataEdit) getControl(KEY_BYMODEL);
        byExtendModelF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //预填充 Dvb("modelNumber@FieldNumber")
        if (getFormCustomParam("formula") != null) {
            String formulaText = (String) this.getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                // Only the first formula's first parameter is used. Its text is split on "@": the
                // part before it is looked up as a model number, and the part after it as a field
                // number.
                Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
                ParamList paramList = pair.p2.get(0).getParamList();
                // A parameter without "@" makes params[1] throw. A missing model makes modelDyn
                // null. Both cases land in the catch, which logs and tells the user, so the form
                // opens empty.
                String[] params = paramList.get(0).toString().split("@");
                // Limits the member lookup to the current model.
                QFilter filter = new QFilter("model", "=", getModelId());
                //扩展维成员
                DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
                //性质
                IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"), params[1]);

                // The member is set even when no field matches; the field and display text are set
                // only when a field is found.
                getModel().setValue(KEY_MODEL, modelDyn.getLong("id"));
                if (field != null) {
                    getModel().setValue(KEY_FILED, field.getId());
                    getModel().setValue(KEY_TEXT, modelDyn.getString("name") + "@" + field.getName());
                }
            } catch (Exception ex) {
                log.error("error", ex);
                // Any failure during pre-filling ends here, and the dialog still opens with the
                // controls that were set.
                this.getView().showTipNotification(ResManager.loadKDString("公式设置异常。", "DvbFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // Hidden whatever the parsing result; the user works only through the text control, which
        // is the only thing validate checks.
        getView().setVisible(false, KEY_MODEL, KEY_FILED, KEY_BYMODEL, KEY_BYFILED, KEY_BYTEXT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // validate runs only for the confirm key. When it fails, the else-if does not match
        // either, so only the tip is shown.
        if (Objects.equals(BTN_CONFIRM, key) && validate()) {
            //扩展维成员  modelNumber
            String modelNumber = ((DynamicObject) getValue(KEY_MODEL)).getString("number");
            String modelName = ((DynamicObject) getValue(KEY_MODEL)).getString("name");
            String fieldNumber = "";
            String fieldName = "";
            //性质id
            Long fieldId = (Long) getValue(KEY_FILED);
            // If no field is found, number and name stay empty, so the formula ends with "@"
            // followed by nothing.
            IntrField field = ExtDimHelper.getTmpFieldById(fieldId);
            if (field != null) {
                fieldNumber = field.getNumber();
                fieldName = field.getName();
            }
            //内部交易抵销分录-对端编码-公式生成Dvb("modelNumber@FieldNumber")
            String formula = FormulaEnum.Dvb.getCode() + "(\"" + modelNumber + "@" + fieldNumber + "\")";
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", formula);
            // The display name uses names instead of numbers, for example the Dvb text followed by
            // (Member name@Field name).
            map.put("name", String.format("%s(%s@%s)", FormulaEnum.Dvb.getText(), modelName, fieldName));
            // The parent receives a map with the keys "formula" and "name"; the dialog closes only
            // after the data is returned.
            getView().returnDataToParent(map);
            getView().close();
        } else if (Objects.equals(KEY_TEXT, key)) {//点击扩展维成员
            FormShowParameter formShowParameter = new FormShowParameter();
            this.setFormShowParameter(this.getModel(), formShowParameter, KEY_MODEL, null, KEY_MODEL,
                    KEY_FILED, KEY_TEXT);
            // The selector receives the digital data types as one comma-joined string.
            formShowParameter.setCustomParam("filterDatatype", String.join(",", IntrConstant.DIGITAL_DATA_TYPE));
            //扩展维成员过滤条件modelId
            formShowParameter.setCustomParam("filterModelId", this.getFormCustomParam("seller"));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        //操作标识
        String actionId = e.getActionId();
        // The action id tells setExtendValue which picker closed, so the returned data goes to the
        // matching controls.
        setExtendValue(this.getModel(), actionId, e.getReturnData());
    }

    private boolean validate() {
        //点击抵销对端编码确定按钮时，维度成员、性质不能为空
        if (StringUtils.isEmpty((String) getValue(KEY_TEXT))) {
            getView().showTipNotification(ResManager.loadKDString("请设置“需分配的扩展维成员”。",
                    "DvbFunctionSettingPlugin_1", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

}
