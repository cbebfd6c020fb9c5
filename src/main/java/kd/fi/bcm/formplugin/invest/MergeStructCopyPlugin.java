/*
 * A dialog collects a target scenario, fiscal year and period, plus a set of copy-option
 * checkboxes, and hands them back to the form that opened it. The source model, scenario, year and
 * period arrive as custom parameters, and afterCreateNewData copies the model and scenario into
 * the fields. If the model's isMergeInfoStruct setting is off, the copy-all-structure option is
 * disabled. propertyChanged keeps merge structure and copy all structure from both being ticked.
 * On btn_ok, click checks three things in order: a target is chosen, it differs from the source,
 * and at least one option is ticked; only then does it return the map and close.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 获取复制目标情景、财年、期间信息
 */
public class MergeStructCopyPlugin extends AbstractBaseFormPlugin {

    /**
     * These field keys are each mapped to SingleF7TypeEnum.LEAF in initialize, which sets up their
     * single-member pickers.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> fieldName2EnumMap = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, fieldName2EnumMap);
        initSingleMemberF7(fieldName2EnumMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok", "mergestruct");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formParam = getView().getFormShowParameter();
        IDataModel model = this.getModel();
        model.setValue("model", formParam.getCustomParam("model"));
        model.setValue("scenario", formParam.getCustomParam("scenario"));
        // The isMergeInfoStruct flag is read for the model passed in by the caller;
        // propertyChanged checks it again on every change.
        if(!ConfigServiceHelper.getBoolParam((Long) formParam.getCustomParam("model"),"isMergeInfoStruct")){
            getView().setEnable(false,InvCopyModuleEnum.COPY_ALL_STRUCT.type());
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject year = (DynamicObject) model.getValue("year");
            DynamicObject period = (DynamicObject) model.getValue("period");
            DynamicObject scenario = (DynamicObject) model.getValue("scenario");
            // All three are required; scenario is prefilled from the caller but the user can still
            // clear it.
            if (scenario == null || year == null || period == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择目标情景、财年和期间。", "MergeStructCopyPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            FormShowParameter formParam = getView().getFormShowParameter();
            IFormView view = getView();
            // The caller must pass scenario, year and period as Long custom parameters, because
            // each one is unboxed for a numeric compare. Example: the source ids are 5/7/9 and the
            // target is 5/7/9, so it is rejected; a target of 5/7/10 passes.
            if (scenario.getLong("id") == (Long) formParam.getCustomParam("scenario") && year.getLong("id") == (Long) formParam.getCustomParam("year") && period.getLong("id") == (Long) formParam.getCustomParam("period")) {
                view.showTipNotification(ResManager.loadKDString("目标情景财年期间不能与源情景财年期间一致。", "MergeStructCopyPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Each checkbox value is cast to a primitive boolean, so each of these fields must
            // hold a Boolean.
            boolean isCopyMegNode = (boolean) this.getModel().getValue("mergenode");
            boolean isCopyMegStruct = (boolean) this.getModel().getValue("mergestruct");
            boolean isCopyAllStruct = (boolean) this.getModel().getValue("copyallstruct");
            boolean isCopyInvRef = (boolean) this.getModel().getValue("investref");
            boolean isCopyDyType = (boolean) this.getModel().getValue("dynamictype");
            // If all five options are false, a tip is shown and nothing is returned.
            if (!isCopyMegNode && !isCopyMegStruct && !isCopyInvRef && !isCopyDyType && !isCopyAllStruct) {
                view.showTipNotification(ResManager.loadKDString("至少选择一项合并信息或持股比例信息。", "DispatchParamSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }


            // The parent reads these keys. copyway is passed through without any check, and the
            // copy-all flag is stored under its enum type key.
            Map<String, Object> return_data = new HashMap<>();
            return_data.put("sceneId", scenario.getLong("id"));
            return_data.put("yearId", year.getLong("id"));
            return_data.put("yearName", year.getLocaleString("name").getLocaleValue());
            return_data.put("periodId", period.getLong("id"));
            return_data.put("periodName", period.getLocaleString("name").getLocaleValue());
            return_data.put("copyway", model.getValue("copyway"));
            return_data.put("mergenode", model.getValue("mergenode"));
            return_data.put("mergestruct", model.getValue("mergestruct"));
            return_data.put("investref", model.getValue("investref"));
            return_data.put("dynamictype", model.getValue("dynamictype"));
            return_data.put(InvCopyModuleEnum.COPY_ALL_STRUCT.type(), model.getValue(InvCopyModuleEnum.COPY_ALL_STRUCT.type()));
            // The data is handed to the parent before close so that the parent's closed callback
            // receives this map.
            view.returnDataToParent(return_data);
            view.close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        // Init mode stops the setValue calls below from raising propertyChanged again, so the two
        // options cannot flip each other in a loop; updateView is then needed to show the cleared
        // box.
        dataModel.beginInit();
        // This uses getModelId rather than the custom parameter, and it runs on every property
        // change, so the option stays off and disabled.
        if(!ConfigServiceHelper.getBoolParam(getModelId(),"isMergeInfoStruct")){
            getModel().setValue(InvCopyModuleEnum.COPY_ALL_STRUCT.type(),false);
            getView().setEnable(false,InvCopyModuleEnum.COPY_ALL_STRUCT.type());
        }
        // A change to either checkbox clears the other, even when the change is an untick.
        // Example: copyallstruct is true and the user ticks mergestruct, so copyallstruct becomes
        // false.
        if (InvCopyModuleEnum.MERGE_STRUCT.type().equals(propertyName)){
            getModel().setValue(InvCopyModuleEnum.COPY_ALL_STRUCT.type(),false);
            getView().updateView(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
        }else if (InvCopyModuleEnum.COPY_ALL_STRUCT.type().equals(propertyName)) {
            getModel().setValue(InvCopyModuleEnum.MERGE_STRUCT.type(), false);
            getView().updateView(InvCopyModuleEnum.MERGE_STRUCT.type());
        }
        dataModel.endInit();
    }
}
