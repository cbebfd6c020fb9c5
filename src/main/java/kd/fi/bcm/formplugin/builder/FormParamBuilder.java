/*
 * A fluent builder that sets the form id, custom parameters and show type on one
 * FormShowParameter. build returns that same instance.
 */
package kd.fi.bcm.formplugin.builder;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class FormParamBuilder {
    /**
     * build hands out this one instance each time, so calling setters after build still changes
     * the object already returned.
     */
    private final FormShowParameter fsp = new FormShowParameter();

    public FormShowParameter build() {
        return fsp;
    }

    public FormParamBuilder customParams(Map<String, Object> params) {
        fsp.setCustomParams(params);
        return this;
    }

    public FormParamBuilder formId(String formId) {
        fsp.setFormId(formId);
        return this;
    }

    public FormParamBuilder showType(ShowType showType) {
        fsp.getOpenStyle().setShowType(showType);
        return this;
    }
}
