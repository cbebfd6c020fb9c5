/*
 * Static helpers that a DI form plugin calls to keep a page's model, dimension members and scheme
 * in step with the user's saved choice in bcm_userselect. On new data, useSelectAfterCreateNewData
 * fills the page from the saved row. When the model changes, propertyChangedModelUse saves the new
 * model and clears the member fields. When a member or the scheme changes, propertyChangedUse
 * writes it back to the saved row. Both entry points that set a model also store its id in the
 * page cache under KEY_MODEL_ID. The scheme lives as JSON in the row's config, which
 * propertyChangedUse writes and savedSchemeId reads; getSchemeProp locates the page's scheme field
 * by its base entity.
 */
package kd.fi.bcm.formplugin.intergration.di.utils;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DIUserSelectUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The page's dimension keys are read from this row with getLong, and config carries the scheme
     * JSON that savedSchemeId parses.
     */
    private static final String SELECT_FIELDS = "id,model,entity,scenario,year,period,currency,cslscheme,version,config";

    /**
     * A DI page's first data: the model the user last chose (or the first one permitted), and, when the saved
     * choice is of that model, its members of the page's dimension fields and its scheme (kept as config
     * {"scheme": id}), set without change events.
     */
    public static void useSelectAfterCreateNewData(Object view, java.util.List<String> dimKeys) {
        IFormView formView = (IFormView) view;
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(formView, "model");
        // An empty id or "0" means no model is chosen or permitted, so the page stays as created
        // and nothing is cached.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            return;
        }
        formView.getPageCache().put("KEY_MODEL_ID", modelId);
        DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(SELECT_FIELDS, ModelUtil.queryApp(formView));
        IDataModel model = formView.getModel();
        // Every setValue from here to endInit runs inside init, and updateView afterwards shows
        // the values on the client.
        model.beginInit();
        model.setValue("model", Long.valueOf(modelId));
        // Ids are compared as text, so a row saved for model "123" restores members only when the
        // page's model is also "123".
        if (userSelect != null && modelId.equals(userSelect.getString("model"))) {
            for (String key : dimKeys) {
                // The model was set just above; a saved 0 means no member was kept for that
                // dimension, so the field keeps its default.
                if (!"model".equals(key) && userSelect.getLong(key) != 0L) {
                    model.setValue(key, userSelect.getLong(key));
                }
            }
            // Null when config is empty or has no scheme key; malformed JSON makes parseObject
            // throw.
            Long schemeId = savedSchemeId(userSelect);
            if (schemeId != null) {
                getSchemeProp(formView).ifPresent(prop -> model.setValue(prop.getName(), schemeId));
            }
        }
        model.endInit();
        formView.updateView();
    }

    /** The model changed: it becomes the page's and the user's model; the members chosen in the old model are cleared. */
    public static void propertyChangedModelUse(Object view, java.util.List<?> dimKeys) {
        IFormView formView = (IFormView) view;
        String modelId = UserSelectUtil.getF7SelectId(formView, "model");
        if (modelId == null) {
            return;
        }
        formView.getPageCache().put("KEY_MODEL_ID", modelId);
        // The new model becomes the user's saved choice before the member fields are cleared.
        UserSelectUtil.saveUserSelectWhenModelChange(formView, modelId);
        formView.getModel().beginInit();
        for (Object key : dimKeys) {
            // Each key is cast to String, so a non-String entry in dimKeys throws
            // ClassCastException.
            formView.getModel().setValue((String) key, null);
        }
        formView.getModel().endInit();
        // Each cleared field is refreshed separately, after endInit.
        for (Object key : dimKeys) {
            formView.updateView((String) key);
        }
    }

    public static void propertyChangedUse(Object view, String key, DynamicObject newValue, boolean isOnlyLeaf, boolean hasCurrency) {
        // Boxes the flags and delegates to the Boolean overload.
        propertyChangedUse(view, key, newValue, Boolean.valueOf(isOnlyLeaf), Boolean.valueOf(hasCurrency));
    }

    /**
     * A chosen member or scheme is kept as the user's choice of the page's model: the scheme as config, a member
     * of scenario, year, period, entity, consolidation scheme or version (currency only when hasCurrency; a
     * member that is no leaf not when isOnlyLeaf).
     */
    public static void propertyChangedUse(Object view, String key, DynamicObject newValue, Boolean isOnlyLeaf, Boolean hasCurrency) {
        IFormView formView = (IFormView) view;
        String modelId = UserSelectUtil.getF7SelectId(formView, "model");
        if (modelId == null) {
            return;
        }
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        // The scheme is checked first: a key equal to the scheme field's name is saved as config
        // and never reaches the member switch.
        if (getSchemeProp(formView).map(prop -> prop.getName().equals(key)).orElse(false)) {
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject("id,model", application);
            // With no saved row, or one for another model, a row holding only this model is saved
            // and then read again for its id.
            if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
                UserSelectUtil.savetUserSelectOnlyModel(modelId, application);
                userSelect = UserSelectUtil.getUserSelectDynamicObject("id", application);
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(userSelect.get("id"), "bcm_userselect");
            JSONObject config = new JSONObject();
            // Config is replaced by a new object holding only the scheme; clearing it stores null,
            // which fastjson leaves out, so "{}" is written and savedSchemeId reads back no
            // scheme.
            config.put("scheme", newValue == null ? null : newValue.getLong("id"));
            row.set("config", config.toJSONString());
            SaveServiceHelper.save(new DynamicObject[] { row });
            return;
        }
        // Applies only when the member's type has an isleaf property; a non-leaf member is then
        // ignored and nothing is saved.
        if (Boolean.TRUE.equals(isOnlyLeaf) && newValue != null && newValue.getDynamicObjectType().getProperty("isleaf") != null
                && !newValue.getBoolean("isleaf")) {
            return;
        }
        // A cleared field is saved as the empty id "".
        String memberId = newValue == null ? "" : newValue.getString("id");
        UserSelectModel userSelectModel = new UserSelectModel();
        switch (key) {
            case "scenario":
                userSelectModel.setScene(memberId);
                break;
            case "year":
                userSelectModel.setYear(memberId);
                break;
            case "period":
                userSelectModel.setPeriod(memberId);
                break;
            case "entity":
                userSelectModel.setOrg(memberId);
                break;
            case "cslscheme":
                userSelectModel.setCslScheme(memberId);
                break;
            case "version":
                userSelectModel.setVersion(memberId);
                break;
            case "currency":
                if (!Boolean.TRUE.equals(hasCurrency)) {
                    return;
                }
                userSelectModel.setCurrency(memberId);
                break;
            default:
                // Any other key, such as "model" or a field outside this list, is not saved.
                return;
        }
        userSelectModel.setModel(modelId);
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        // The saved row is stamped with the user of the current request.
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    private static Long savedSchemeId(DynamicObject userSelect) {
        String config = userSelect.getString("config");
        return StringUtils.isEmpty(config) ? null : JSONObject.parseObject(config).getLong("scheme");
    }

    // The page's scheme field: the first base data field of its model that references a scheme (bcm_isscheme).
    public static java.util.Optional<kd.bos.dataentity.metadata.IDataEntityProperty> getSchemeProp(Object view) {
        kd.bos.entity.MainEntityType type = ((kd.bos.form.IFormView) view).getModel().getDataEntityType();
        // With no entity type there is no scheme field, so isHasScheme gives false.
        if (type == null) {
            return java.util.Optional.empty();
        }
        // When several fields reference bcm_isscheme, only the first in property order counts.
        return type.getProperties().stream()
                .filter(prop -> prop instanceof kd.bos.entity.property.BasedataProp
                        && "bcm_isscheme".equals(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId()))
                .findFirst();
    }

    public static boolean isHasScheme(Object view) {
        return getSchemeProp(view).isPresent();
    }
}
