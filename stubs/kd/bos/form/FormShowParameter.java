// Stand-in for the host platform: what to open (form number, how, with which parameters and callback).
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private boolean hasRight;
    private boolean showClose = true;
    private boolean lookUp;
    private boolean multiSelect;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private FormConfig formConfig;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption == null ? null : caption.toString();
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
        this.statusGiven = true;
    }

    /** Whether the opener set a status (a bill or base data form opened with a primary key and none loads it). */
    boolean isStatusGiven() {
        return statusGiven;
    }

    private boolean statusGiven;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }



    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }









    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** An array or a list arrives as a JSON array and a map as a JSON object (its collections as JSON arrays), as the platform carries custom parameters as JSON
     *  (query conditions as their property, compare operator and value). */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof kd.bos.orm.query.QFilter[] ? com.alibaba.fastjson.JSON.toJSON(value) : value instanceof Object[] ? new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<>(java.util.Arrays.asList((Object[]) value)))
                : value instanceof java.util.List && !(value instanceof com.alibaba.fastjson.JSONArray) ? new com.alibaba.fastjson.JSONArray((java.util.List<Object>) value)
                : value instanceof Map && !(value instanceof com.alibaba.fastjson.JSONObject) ? jsonObject((Map<String, Object>) value) : value);
    }

    /** A map as a JSON object, a collection among its values as a JSON array. */
    private static com.alibaba.fastjson.JSONObject jsonObject(Map<String, Object> map) {
        if (map.values().stream().noneMatch(value -> value instanceof java.util.Collection && !(value instanceof com.alibaba.fastjson.JSONArray))) {
            return new com.alibaba.fastjson.JSONObject(map);
        }
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(new java.util.LinkedHashMap<>(map));
        map.forEach((key, value) -> json.put(key, value instanceof java.util.Collection && !(value instanceof com.alibaba.fastjson.JSONArray)
                ? new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<>((java.util.Collection<?>) value)) : value));
        return json;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<String, Object>() : customParams;
    }

    /** Adds a plug-in class to the ones the registry names for the form, for this opening only. */
    public void addCustPlugin(String className) {
        if (!custPlugins.contains(className)) {
            custPlugins.add(className);
        }
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    /**
     * A parameter from a map: "formId", "pkId" (then a bill parameter, a base data one for a base data form),
     * "parentPageId", "pageId", "caption"; the other entries become custom parameters.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        Object pkId = map.get("pkId");
        FormShowParameter parameter;
        if (pkId != null || "base".equals(map.get("type"))) { // a base data page opened by type
            FormConfig form = FormMetadataCache.getFormConfig((String) map.get("formId"));
            kd.bos.bill.BillShowParameter bill = form != null && "base".equals(form.getModelType()) ? new kd.bos.base.BaseShowParameter()
                    : new kd.bos.bill.BillShowParameter();
            bill.setPkId(pkId);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("formId".equals(key)) {
                parameter.setFormId(value == null ? null : value.toString());
            } else if ("parentPageId".equals(key)) {
                parameter.setParentPageId(value == null ? null : value.toString());
            } else if ("pageId".equals(key)) {
                parameter.setPageId(value == null ? null : value.toString());
            } else if ("caption".equals(key)) {
                parameter.setCaption(value == null ? null : value.toString());
            } else if (!"pkId".equals(key)) {
                parameter.setCustomParam(key, value);
            }
        }
        return parameter;
    }

    /** The parameter as JSON: form, pages, caption, status and the custom parameters. */
    public static String toJsonString(FormShowParameter parameter) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("formId", parameter.formId);
        map.put("pageId", parameter.pageId);
        map.put("parentPageId", parameter.parentPageId);
        map.put("rootPageId", parameter.rootPageId);
        map.put("caption", parameter.caption);
        map.put("status", parameter.status == null ? null : parameter.status.name());
        map.put("customParams", parameter.customParams);
        return com.alibaba.fastjson.JSON.toJSONString(map);
    }

    /** The parameter of the page that is shown: this one. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

}
