/*
 * Dialog for two float display options of a model, stored as a user selection. On creation each
 * checkbox is loaded through TemplateFloatUtil.isTrue for its key, with false as the default, the
 * current application type and the model id. OK reads both checkboxes, saves them under the same
 * keys for the model and closes; cancel closes without saving. The model id comes from the
 * KEY_MODEL_ID form parameter.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @produce:浮动默认设置
 */
public class ReportListFloatDefaultsPlugin extends AbstractBaseListPlugin {

    /**
     * The same two keys are used to read in afterCreateNewData and to write in saveUserSelect, so
     * each checkbox value round-trips under its key.
     */
    private static final String ISHIDEFLOATTEXT = "isHideText";
    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("isshowfloattext", TemplateFloatUtil.isTrue(ISHIDEFLOATTEXT, false, getApplicationType(), String.valueOf(getModelId())));
        this.getModel().setValue("isshowfloatnullorzero", TemplateFloatUtil.isTrue(ISHIDEFLOATNULLORZERO, false, getApplicationType(), String.valueOf(getModelId())));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                // The checkbox values are cast and unboxed to boolean, so they must not be null.
                boolean isShowFloatText = (boolean) this.getModel().getValue("isshowfloattext");
                boolean isShowFloatNullOrZero = (boolean) this.getModel().getValue("isshowfloatnullorzero");
                saveUserSelect(isShowFloatText, isShowFloatNullOrZero);
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void saveUserSelect(boolean isShowFloatText, boolean isShowFloatNullOrZero) {
        UserSelectModel userSelectModel = new UserSelectModel();
        // The initial capacity of 2 fits the two entries put below.
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(ISHIDEFLOATTEXT, isShowFloatText);
        configObj.put(ISHIDEFLOATNULLORZERO, isShowFloatNullOrZero);
        userSelectModel.setConfig(configObj);
        // The application is taken from the view here, while loading uses getApplicationType().
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        userSelectModel.setModel(String.valueOf(this.getModelId()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        // The selection is recorded with the current request user as modifier.
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);
    }


    @Override
    public long getModelId() {
        // Overrides the base lookup so that loading and saving both use the KEY_MODEL_ID custom
        // parameter, converted with LongUtil.toLong.
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }


}
