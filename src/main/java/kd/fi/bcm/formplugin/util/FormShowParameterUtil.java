/*
 * Builds a FormShowParameter from a form id, show type and optional caption, close callback, root
 * page id and custom parameters, setting each optional part only when it is non-empty or non-null.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;
import java.util.Objects;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;

public class FormShowParameterUtil {

    public static FormShowParameter getFormShowParameter(String formId, ShowType value, String caption, CloseCallBack closeCallBack, String rootPageId, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(value);
        if (StringUtils.isNotEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }

        if (Objects.nonNull(param)) {
            // A Map argument becomes the whole custom parameter map. Any other non-null value is
            // stored under both "KEY_MODEL_ID" and "model".
            if (param instanceof Map) {
                formShowParameter.setCustomParams((Map<String, Object>) param);
            } else {
                formShowParameter.setCustomParam("KEY_MODEL_ID", param);
                formShowParameter.setCustomParam("model", param);
            }
        }
        if (Objects.nonNull(closeCallBack)) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        if (StringUtils.isNotEmpty(rootPageId)) {
            formShowParameter.setRootPageId(rootPageId);
        }
        return formShowParameter;
    }

}
