// Stand-in for the host platform: the form registry, read from forms.properties and forms/PART.properties on the class path.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * forms.properties holds, per form number:
 * <pre>
 * formNumber = plug-in class, plug-in class, ...
 * formNumber.type = form | bill | base | list | report   (default form)
 * formNumber.entity = entity number of its data           (default the form number)
 * formNumber.entitylist = true                             (a list that is its entity's own: the standard list of an entity with no page of its own shows it)
 * formNumber.controls = key:ControlClass, key:ControlClass (short names are looked up in the control packages)
 * formNumber.operations = operationKey:OperationClass, ...
 * formNumber.columns = grid:field field, ...               (an entry grid's column controls, in the layout's order)
 * formNumber.defaults = field:value, ...                   (the values a new data starts with: true/false, a decimal, else the text; entry:(row) one entry row, entry:(3 rows) three; entry.field:value a new entry row's value)
 * </pre>
 */
public class FormMetadataCache {
    private static final String RESOURCE = "forms.properties";
    private static Map<String, FormConfig> configs;

    private FormMetadataCache() {
    }

    /** The registered form, or null when the registry does not know the number. */
    public static FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        return load().get(formId);
    }

    /** The list metadata of a form: its number, entity and the control keys the registry names. */
    public static Map<String, Object> getListMeta(String formId) {
        FormConfig config = getFormConfig(formId);
        if (config == null) {
            return null;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("formId", formId);
        meta.put("entityId", config.getEntityTypeId());
        meta.put("controls", new LinkedHashMap<>(config.getControlTypes()));
        return meta;
    }

    /** The registered forms in the order of their numbers. */
    public static synchronized Map<String, FormConfig> getFormConfigs() {
        return new java.util.TreeMap<>(load());
    }

    public static synchronized void register(FormConfig config) {
        load().put(config.getFormId(), config);
    }

    private static synchronized Map<String, FormConfig> load() {
        if (configs != null) {
            return configs;
        }
        Map<String, FormConfig> result = new HashMap<>();
        Properties props = kd.bos.launcher.PartResources.load("forms", RESOURCE);
        for (String name : props.stringPropertyNames()) {
            if (name.indexOf('.') < 0) {
                result.put(name, new FormConfig(name));
            }
        }
        for (String name : props.stringPropertyNames()) {
            int dot = name.indexOf('.');
            String formId = dot < 0 ? name : name.substring(0, dot);
            FormConfig config = result.get(formId);
            if (config == null) {
                config = new FormConfig(formId);
                result.put(formId, config);
            }
            String value = props.getProperty(name).trim();
            String what = dot < 0 ? "" : name.substring(dot + 1);
            if (what.isEmpty()) {
                for (String plugin : value.split(",")) {
                    if (!plugin.trim().isEmpty()) {
                        config.getPlugins().add(plugin.trim());
                    }
                }
            } else if ("type".equals(what)) {
                config.setModelType(value);
            } else if ("entity".equals(what)) {
                config.setEntityTypeId(value);
            } else if ("entitylist".equals(what)) {
                config.setEntityList(Boolean.parseBoolean(value));
            } else if ("perrequest".equals(what)) {
                config.setPerRequest(Boolean.parseBoolean(value));
            } else if ("controls".equals(what) || "operations".equals(what) || "defaults".equals(what) || "tabs".equals(what) || "buttons".equals(what) || "columns".equals(what)) {
                Map<String, String> target = "controls".equals(what) ? config.getControlTypes() : "operations".equals(what) ? config.getOperations()
                        : "tabs".equals(what) ? config.getTabs() : "buttons".equals(what) ? config.getButtons()
                        : "columns".equals(what) ? config.getColumns() : config.getDefaults();
                for (String pair : value.split(",")) {
                    String[] kv = pair.trim().split(":", 2); // "field:" names an empty default
                    if (kv.length == 2) {
                        target.put(kv[0].trim(), kv[1].trim());
                    }
                }
            }
        }
        configs = result;
        return configs;
    }
}
