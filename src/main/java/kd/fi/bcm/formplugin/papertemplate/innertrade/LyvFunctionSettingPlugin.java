/*
 * Builds an Lyv formula whose single argument is "modelNumber@fieldNumber" and returns it to the
 * parent. When it is opened with an existing "formula", the formula is parsed and the first
 * parameter is split on "@". The extends model is looked up by number within the current model,
 * and the field by number, to prefill the hidden model and field ids and the visible
 * "name@fieldName" text. Clicking the text opens a selection form filtered by "mergenode" and by
 * the data-type set of the caller's field; its result is written back through setExtendValue.
 * Confirm checks the text, then returns a map with "formula" and "name" to the parent and closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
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
 * @description 自定义函数上年期末函数
 */
public class LyvFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {

    /**
     * KEY_MODEL and KEY_FILED hold the chosen ids and are hidden; KEY_TEXT is both the visible
     * summary and the click target that opens the selector.
     */
    public static final String KEY_MODEL = "extendmodel";
    public static final String KEY_FILED = "fieldid";
    public static final String BTN_CONFIRM = "confirm";
    public static final String KEY_TEXT = "modeltext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_CONFIRM, KEY_TEXT);
        BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(KEY_MODEL);
        extendModelF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getFormCustomParam("formula") != null) {
            String formula = (String) getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
                // Only the first formula and its first parameter are used; "M01@F02" splits into
                // params[0]="M01" and params[1]="F02".
                ParamList paramList = pair.p2.get(0).getParamList();
                String[] params = paramList.get(0).toString().split("@");
                QFilter filter = new QFilter("model", "=", getModelId());
                DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name",
                        new QFilter[]{filter, new QFilter("number", "=", params[0])});
                // Any parse or lookup failure is caught, logged and shown to the user, which leaves
                // the fields empty.
                IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"), params[1]);

                this.getModel().setValue(KEY_MODEL, modelDyn.getLong("id"));
                // With no matching field, only the model id is filled and the text stays empty, so
                // validate will reject confirm.
                if (field != null) {
                    this.getModel().setValue(KEY_FILED, field.getId());
                    this.getModel().setValue(KEY_TEXT,modelDyn.getString("name") + "@" + field.getName());
                }
            } catch (Exception ex) {
                log.error("error",ex);
                this.getView().showTipNotification(ResManager.loadKDString("公式设置异常。", "LyvFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // Hidden whether or not a formula was supplied.
        this.getView().setVisible(false,KEY_MODEL, KEY_FILED);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (Objects.equals(BTN_CONFIRM, key) && validate()) {
            String modelNumber = ((DynamicObject) getValue(KEY_MODEL)).getString("number");
            String modelName = ((DynamicObject) getValue(KEY_MODEL)).getString("name");
            String fieldNumber = "";
            String fieldName = "";
            // fieldNumber and fieldName stay empty when no field matches, giving an argument such
            // as "M01@".
            Long fieldId = (Long)getValue(KEY_FILED);
            IntrField field  = ExtDimHelper.getTmpFieldById(fieldId);
            if(field!=null){
                fieldNumber = field.getNumber();
                fieldName = field.getName();
            }

            // For model number M01 and field number F02 the formula reads code("M01@F02"), and the
            // name reads text(modelName@fieldName).
            String formula = FormulaEnum.Lyv.getCode() + "(\"" + modelNumber + "@" + fieldNumber + "\")";
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", formula);
            map.put("name", String.format("%s(%s@%s)",FormulaEnum.Lyv.getText(),modelName,fieldName));
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (Objects.equals(KEY_TEXT, key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // The selector is limited to the "mergenode" model, and to the data-type set matching
            // the caller's "fieldId".
            formShowParameter.setCustomParam("filterModelId", getFormCustomParam("mergenode"));
            Long fieldId = (Long)getFormCustomParam("fieldId");
            Set<String> fieldDataType = getFieldDataType(fieldId);

            if(!CollectionUtils.isEmpty(fieldDataType)){
                formShowParameter.setCustomParam("filterDatatype", String.join(",",fieldDataType));
            }
            String caption = ResManager.loadKDString("上年期末数设置", "LyvFunctionSettingPlugin_1",
                    "fi-bcm-formplugin", new Object[]{});
            // Passes the current model, the caption and the three keys so that the selector can
            // fill them on return.
            setFormShowParameter(this.getModel(), formShowParameter, KEY_MODEL, caption, KEY_MODEL, KEY_FILED, KEY_TEXT);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Returns the whole digital data-type set when the field's extfield.datatype belongs to it;
     * otherwise, including when no record is found, it returns the text data-type set.
     */
    private Set<String> getFieldDataType(Long fieldId){
        DynamicObject filed = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extfield.name,extfield.id, extfield.datatype",new QFilter[]{new QFilter("id","=",fieldId)});
        if(filed != null){
            if(IntrConstant.DB_DIGITAL_DATA_TYPE.contains(filed.getString("extfield.datatype"))){
                return IntrConstant.DB_DIGITAL_DATA_TYPE;
            }
            else{
               return IntrConstant.DB_TEXT_DATA_TYPE;
            }
        }
        return  IntrConstant.DB_TEXT_DATA_TYPE;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The close callback's actionId and return data go to setExtendValue, which writes them
        // into the model.
        setExtendValue(this.getModel(), actionId, e.getReturnData());
    }

    /**
     * Only the text summary is checked; an empty text shows a tip and blocks confirm.
     */
    private boolean validate() {
        if (StringUtils.isEmpty((String) getValue(KEY_TEXT))) {
               this.getView()
                    .showTipNotification(ResManager.loadKDString("请设置“上年期末数”。", "LyvFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
