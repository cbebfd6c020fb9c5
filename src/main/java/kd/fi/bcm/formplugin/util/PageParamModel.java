/*
 * Bundles the current form view, page and entity identifiers, a model id, and the
 * FormShowParameter with its custom parameters, so they can be passed around together. Every
 * constructor needs a non-null param, since each reads from or writes to it. The five-argument
 * constructors take params from param.getCustomParams(). The six-argument constructor instead
 * starts a new map that holds only KEY_MODEL_ID and writes the same entry into param.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class PageParamModel {
    private IFormView thisView;
    private String modelId;
    private String appPageId;
    private String entityId;
    private Map<String, Object> params;
    private FormShowParameter param;

    public IFormView getThisView() {
        return thisView;
    }

    public void setThisView(IFormView thisView) {
        this.thisView = thisView;
    }

    public String getAppPageId() {
        return appPageId;
    }

    public void setAppPageId(String appPageId) {
        this.appPageId = appPageId;
    }

    public FormShowParameter getParam() {
        return param;
    }

    public void setParam(FormShowParameter param) {
        this.param = param;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * formId is stored as entityId, and modelId stays null.
     */
    public PageParamModel(IFormView thisView, String appPageId, String formId, FormShowParameter param) {
        this.thisView = thisView;
        this.appPageId = appPageId;
        this.entityId = formId;//entityname
        this.param = param;
        this.params = param.getCustomParams();
    }

    public PageParamModel(IFormView thisView, boolean isViewRefresh, String modelId, String appPageId, String formId, FormShowParameter param) {
        this.thisView = thisView;
        this.modelId = modelId;
        this.appPageId = appPageId;
        this.entityId = formId;//entityname
        this.param = param;
        // Both the new map and the FormShowParameter get KEY_MODEL_ID, so anyone reading either
        // one sees the model id.
        this.params=new HashMap<>();
        params.put("KEY_MODEL_ID",modelId);
        param.setCustomParam("KEY_MODEL_ID",modelId);
    }

    /**
     * Unlike the six-argument constructor, this one leaves modelId null and writes nothing into
     * param.
     */
    public PageParamModel(IFormView thisView, boolean isViewRefresh, String appPageId, String formId, FormShowParameter param) {
        this.thisView = thisView;
        this.appPageId = appPageId;
        this.entityId = formId;
        this.params = param.getCustomParams();
        this.param = param;
    }

}
