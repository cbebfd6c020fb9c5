// Stand-in for the host platform: what the form registry knows about one form number.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String formId;
    private String entityTypeId;
    private String modelType = "form";
    private boolean entityList;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private final Map<String, String> defaults = new java.util.LinkedHashMap<>();
    private final Map<String, String> tabs = new LinkedHashMap<>();
    private final Map<String, String> buttons = new LinkedHashMap<>();
    private final Map<String, String> columns = new LinkedHashMap<>();
    private boolean perRequest;
    private LocaleString caption;
    private LocaleString height;
    private LocaleString width;

    public FormConfig(String formId) {
        this.formId = formId;
        this.entityTypeId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** form, bill, base, list or report: which kind of view opens it. */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** Whether this list is its entity's own list: the platform's standard list of the entity shows it. */
    public boolean isEntityList() {
        return entityList;
    }

    public void setEntityList(boolean entityList) {
        this.entityList = entityList;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** Control key to control class name, as the registry names them. */
    public Map<String, String> getControlTypes() {
        return controlTypes;
    }

    /** Field key to the default value (as text) that a new data of the form starts with. */
    public Map<String, String> getDefaults() {
        return defaults;
    }

    /** Tab control key to the page the layout shows first in it. */
    /** Whether the page's plug-ins start each request anew, as on the host (registry: <form>.perrequest=true). */
    public boolean isPerRequest() {
        return perRequest;
    }

    public void setPerRequest(boolean perRequest) {
        this.perRequest = perRequest;
    }

    public Map<String, String> getTabs() {
        return tabs;
    }

    /** Entry grid key to its column fields in the layout's order, space-separated (registry: <form>.columns=grid:field field). */
    public Map<String, String> getColumns() {
        return columns;
    }

    /** Button key to the operation the layout binds to the button (registry: <form>.buttons=button:opKey). */
    public Map<String, String> getButtons() {
        return buttons;
    }

    /** Operation key to the operation class, for operations the form defines itself. */
    public Map<String, String> getOperations() {
        return operations;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
